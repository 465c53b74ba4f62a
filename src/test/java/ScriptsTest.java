import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    // the mill's visit: the camera goes to the mill, two dialogs wait for the player, a bubble
    // names the mill, gives the hero a sword to carry, and hands the mill back when it ends
    @Test
    public void theMillsCutscenePlaysToItsEnd() {
        int attack = GameScreen.heroes[0].stats[21];
        GameScreen.switchTo(13);
        GameScreen.centerOn(328, 320);
        Actor mill = Actor.findById(301, 0);
        GameScreen.focusedActor = mill;
        GameScreen.startInteraction();
        TestGame.frames(2);
        assertEquals(mill.worldX >> 8, GameScreen.viewX + 64, 64);
        assertEquals(mill, GameScreen.activeBattle.actors[1]);
        assertTrue(GameScreen.dialogOpen);
        TestGame.frames(10);
        assertTrue(GameScreen.dialogOpen);
        GameScreen.instance.keyPressed(-5);
        TestGame.frames(2);
        assertTrue(GameScreen.dialogOpen);
        GameScreen.instance.keyPressed(-5);
        assertFalse(GameScreen.dialogOpen);
        TestGame.frames(3);
        assertEquals(GameScreen.activeBattle, mill.script);
        // the bubble names the mill in dark letters on its light box
        Image img = TestGame.paint();
        int dark = 0;
        for (int y = 16; y < 160; y++) {
            for (int x = 1; x < 128; x++) {
                if (TestGame.pixel(img, x, y) == 0x202020 && TestGame.pixel(img, x - 1, y) == 0xffffff) {
                    dark++;
                }
            }
        }
        assertTrue(dark > 0);
        TestGame.frames(60);
        assertNull(GameScreen.activeBattle);
        assertNull(mill.script);
        assertEquals(GameScreen.findItemIndex(20), GameScreen.heroes[0].stats[18]);
        assertEquals(attack + 10, GameScreen.heroes[0].stats[21]);
        assertEquals(5, GameScreen.gameStats[3]);
    }

    // the bandit's encounter: the hero and the bandit take their sides on screen 16 and fight
    // until one side is down, then the result screen 17 shows
    static void fightTheBandit() {
        meetTheBandit();
        for (int i = 0; i < 3000 && GameScreen.currentScreen != 17; i++) {
            TestGame.frames(1);
        }
    }

    static void meetTheBandit() {
        GameScreen.switchTo(13);
        GameScreen.centerOn(8 * 80 + 8, 320 - 4 * 52);
        TestGame.frames(2);
        GameScreen.focusedActor = Actor.findById(402, 0);
        GameScreen.startInteraction();
        TestGame.frames(2);
        assertEquals(16, GameScreen.currentScreen);
    }

    @Test
    public void theHeroWinsAgainstTheBandit() {
        fightTheBandit();
        assertEquals(17, GameScreen.currentScreen);
        assertEquals(1, GameScreen.battleResult);
        assertEquals(1, GameScreen.gameStats[0]);
        assertEquals(0, Actor.findById(402, 0).getCurrentHp());
        GameScreen.instance.keyPressed(-5);
        assertEquals(13, GameScreen.currentScreen);
    }
}
