final class CleanupTask implements Runnable {

    public final void run() {
        GameScreen.loadSettings();
        if (GameCanvas.check(GameScreen.cachePath)) {
            GameScreen.saveCurrentSlot();
            GameScreen.clearTimerFlag();
        }
    }
}
