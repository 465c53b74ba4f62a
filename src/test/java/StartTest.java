/*
 * After the shared start, checks the first screen: screen 19, four kind-62 buildings on layer 0,
 * and pixel colours at a building and at two screen corners; then checks that key -3 moves the
 * view left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    @Test
    public void theTownShowsTheLevelsBuildingsAndTheHud() {
        TestGame.frames(2);
        Image img = TestGame.paint();
        assertEquals(19, GameScreen.currentScreen);
        int buildings = 0;
        for (Actor a = Actor.layerLists[0]; a != null; a = a.next) {
            if (a.kind == 62) {
                buildings++;
            }
        }
        assertEquals(4, buildings);
        // the first producer stands on tile (19, 16): world pixel (280, 308), drawn 48x32 above it
        assertEquals(0xc0c040, TestGame.pixel(img, 280 - GameScreen.viewX, 292 - GameScreen.viewY));
        // These two points are screen coordinates and are not shifted by the view.
        assertEquals(0x3c8c3c, TestGame.pixel(img, 2, 150));
        assertEquals(0x202020, TestGame.pixel(img, 127, 1));
    }

    @Test
    public void arrowKeysScrollTheView() {
        int x = GameScreen.viewX;
        GameScreen.instance.keyPressed(-3);
        assertTrue(GameScreen.viewX < x);
    }
}
