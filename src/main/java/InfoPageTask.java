/**
 * Opens the info URL through the platform; if accepted, saves the slot and stops the loop.
 */
final class InfoPageTask implements Runnable {

    public final void run() {
        GameScreen.loadSettings();
        if (GameCanvas.platformRequest(GameScreen.infoUrl)) {
            GameScreen.saveCurrentSlot();
            GameScreen.stopLoop();
        }
    }
}
