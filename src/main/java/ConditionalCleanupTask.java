final class ConditionalCleanupTask implements Runnable {

    public final void run() {
        if (GameCanvas.check(GameScreen.cacheName)) {
            GameScreen.saveCurrentSlot();
            GameScreen.clearTimerFlag();
        }
    }
}
