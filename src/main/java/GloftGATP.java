/*
 * Drives one GameScreen through the MIDlet lifecycle: it is built once, resumed on each start,
 * paused, then saved and stopped on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftGATP extends MIDlet {

    public static GloftGATP instance;
    private static GameScreen game;
    
    public GloftGATP() {
        instance = this;
    }

    public final void startApp() {
        // Only the first start builds and initializes it; later starts just resume.
        if (game == null) {
            game = new GameScreen(this, Display.getDisplay(this));
            game.init();
        }
        game.resume();
    }

    public final void pauseApp() {
        game.pause();
    }

    public final void destroyApp(boolean flag) {
        if (game != null) {
            // Save data is refreshed before the slot is written.
            GameScreen.updateSaveData();
            GameScreen.saveCurrentSlot();
            GameScreen.stopLoop();
        }
    }
}
