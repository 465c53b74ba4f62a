/*
 * Lowers the hero's stats[20] and stats[21] to 2 and 1, runs the bandit fight to screen 17 and
 * checks the loss: battleResult -1, gameStats[1] at 1, gameStats[16] at 0 and the hero at 1 hit
 * point.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleLossTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    @Test
    public void aWeakHeroLosesAndIsRevived() {
        Actor hero = GameScreen.heroes[0];
        hero.stats[20] = 2;
        hero.stats[21] = 1;
        ScriptsTest.fightTheBandit();
        assertEquals(17, GameScreen.currentScreen);
        assertEquals(-1, GameScreen.battleResult);
        assertEquals(1, GameScreen.gameStats[1]);
        assertEquals(0, GameScreen.gameStats[16]);
        assertEquals(1, hero.getCurrentHp());
    }
}
