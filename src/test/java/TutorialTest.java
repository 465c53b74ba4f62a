import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.startInTutorial();
    }

    static void readTheTask() {
        TestGame.frames(2);
        assertTrue(GameScreen.dialogOpen);
        GameScreen.instance.keyPressed(-5);
        assertFalse(GameScreen.dialogOpen);
        TestGame.frames(2);
    }

    // a first game: each task's text shows, only its target takes a tap, and the game is free
    // after the last one, even when the guide's marker ran out
    @Test
    public void aFirstGameWalksThroughTheTasks() {
        assertTrue(GameScreen.isTutorial());
        readTheTask();
        TownTest.tap(TownTest.building(11));
        assertEquals(-1, GameScreen.menu);
        TownTest.tap(Actor.findById(300, 0));
        assertEquals(-1, GameScreen.menu);
        int gold = Actor.goldCount;
        TownTest.tap(Actor.findById(100, 0));
        assertEquals(1, GameScreen.tasks[0][4]);

        readTheTask();
        TownTest.tap(Actor.findById(300, 0));
        assertEquals(18, GameScreen.menu);
        GameScreen.instance.keyPressed(-5);
        assertEquals(1, GameScreen.tasks[1][4]);
        readTheTask();
        // the marker runs out unused: the guide gives another
        TestGame.frames(1000);
        readTheTask();
        TownTest.tap(Actor.findById(300, 0));
        GameScreen.instance.keyPressed(-5);

        readTheTask();
        // a point on the marker and on the fields' guide: the travel tap ends at the marker
        TownTest.tapAt(64, 58);
        assertEquals(13, GameScreen.currentScreen);
        assertEquals(-1, GameScreen.menu);
        assertFalse(GameScreen.isTutorial());
        TestGame.frames(60);
        assertFalse(GameScreen.tutorialLocks[1]);
        assertFalse(GameScreen.hideReadyIcons);
        assertTrue(Actor.goldCount > gold);
    }
}
