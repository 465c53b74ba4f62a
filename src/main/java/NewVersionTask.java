/**
 * Asks the platform to open the JAR URL; on success, saves and stops the loop.
 */
final class NewVersionTask implements Runnable {

    public final void run() {
        if (GameCanvas.platformRequest(GameScreen.jarUrl)) {
            GameScreen.saveCurrentSlot();
            GameScreen.stopLoop();
        }
    }
}
