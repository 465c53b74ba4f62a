/*
 * Plays game sounds and polls which id sits in player slot 0, checking that a request reaches a
 * player and that a request made while muted is dropped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    // the audio thread drains the queues every 66 ms; a new player takes a while to prefetch
    static void dispatched() throws InterruptedException {
        Thread.sleep(1000);
    }

    /**
     * Polls up to 50 times at 100 ms and returns the slot-0 id either way, so a timeout shows up
     * as the wrong id in the assert.
     */
    static int playing(int id) throws InterruptedException {
        for (int i = 0; i < 50 && Animation.getPlayingSound(0) != id; i++) {
            Thread.sleep(100);
        }
        return Animation.getPlayingSound(0);
    }

    @Test
    public void aGameSoundReachesAPlayerInSlot0() throws Exception {
        GameCanvas.soundMuted = false;
        GameScreen.playSound(-1);
        GameScreen.playSound(55);
        assertEquals(55, playing(55));
    }

    @Test
    public void aMutedPlayIsConsumedWithoutPlaying() throws Exception {
        GameCanvas.soundMuted = false;
        GameScreen.playSound(22);
        assertEquals(22, playing(22));
        GameCanvas.soundMuted = true;
        GameScreen.playSound(44);
        dispatched();
        GameCanvas.soundMuted = false;
        dispatched();
        // Waiting once while muted and once after unmuting gives a held 44 its chance to play; 22
        // still playing shows it did not.
        assertEquals(22, Animation.getPlayingSound(0));
    }
}
