import javax.microedition.lcdui.Image;

// Starts the game as the MIDlet does, then stops its loop so that tests step frames themselves.
final class TestGame {

    static GloftGATP midlet;

    // a new game past its tutorial
    static void start() throws Exception {
        startInTutorial();
        for (int i = 0; i < GameScreen.tasks.length; i++) {
            GameScreen.tasks[i][4] = 1;
        }
        frames(1);
        GameScreen.closeDialog();
    }

    static void startInTutorial() throws Exception {
        EmulatorDevice.init();
        midlet = new GloftGATP();
        midlet.startApp();
        GameScreen.stopLoop();
        Thread.sleep(200);
    }

    // frames as the loop runs them: a step, then a paint
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.frameDelta = 40;
            GameScreen.step();
            paint();
        }
    }

    static Image paint() {
        Image img = Image.createImage(128, 160);
        GameScreen.instance.paint(img.getGraphics());
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Actor find(int kind) {
        for (Actor a = Actor.layerLists[0]; a != null; a = a.next) {
            if (a.kind == kind) {
                return a;
            }
        }
        return null;
    }
}
