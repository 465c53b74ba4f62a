/*
 * Sets the hero's and the bandit's stats so that a hit has a known size, starts the encounter and
 * steps one frame at a time to watch the bandit's hit points and the battle screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    // a hit deals attack * 200 / (defence + 200); a fallen bandit ends the battle only after
    // its death has played out
    @Test(timeout = 60000)
    public void hitsFollowTheDamageFormulaAndASideFallsOnlyOnceItsDeathHasPlayed() {
        Actor hero = GameScreen.heroes[0];
        Actor bandit = Actor.findById(402, 0);
        hero.stats[21] = 100;
        bandit.stats[15] = 150;
        bandit.stats[17] = 200;
        ScriptsTest.meetTheBandit();
        // With 100 in hero.stats[21] and 200 in bandit.stats[17], the formula gives 100 * 200 /
        // (200 + 200) = 50, so the first hit takes 150 down to 100.
        while (bandit.getCurrentHp() == 150) {
            TestGame.frames(1);
        }
        assertEquals(100, bandit.getCurrentHp());
        while (bandit.getCurrentHp() > 0) {
            TestGame.frames(1);
        }
        // At 0 hit points the bandit is still active and the battle stays on screen 16 with no
        // result; screen 17 and result 1 come one frame after it turns inactive.
        assertTrue(bandit.active);
        assertEquals(16, GameScreen.currentScreen);
        assertEquals(0, GameScreen.battleResult);
        while (bandit.active) {
            TestGame.frames(1);
        }
        TestGame.frames(1);
        assertEquals(17, GameScreen.currentScreen);
        assertEquals(1, GameScreen.battleResult);
    }
}
