/*
 * Feeds ScriptPlayer small hand-built scripts and checks how their events are read. Each test
 * packs shorts into a blob, loads it, acquires a player, resets it and plays it, then looks at the
 * flags or game state the events changed. The cases cover the table after the events, opcodes read
 * as a single short or with several values, reuse of a pooled player that has ended, and a level
 * reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptSlipsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    /**
     * Packs each value as a big-endian 16-bit pair, high byte first: 300 becomes 0x01 then 0x2C,
     * and bits above the low 16 are dropped.
     */
    static byte[] blob(int... shorts) {
        byte[] b = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            b[2 * i] = (byte) (shorts[i] >> 8);
            b[2 * i + 1] = (byte) shorts[i];
        }
        return b;
    }

    // one tree of one step: a slot-0 line whose keyframe at 0 runs the given events
    static ScriptPlayer playEvents(int count, int... events) {
        // head[8] holds the count of events, head[9] twice the number of event values, and head[5]
        // twice the shorts from head[6] to the last event; for 28, 53, 1, 0, 9 that gives 18 and
        // 10. The two trailing zeros sit where the table test puts 0, 2 and its rows.
        int[] head = {1, 0, 0, 1, 1, 2 * (4 + events.length), 0, 0, count, 2 * events.length};
        int[] all = new int[head.length + events.length + 2];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(events, 0, all, head.length, events.length);
        ScriptPlayer.loadData(blob(all));
        ScriptPlayer sp = ScriptPlayer.acquire();
        sp.reset();
        sp.play(0, -1);
        return sp;
    }

    @Test
    public void theExtraTableIsReadByRowLength() {
        // a line that sets flag 1 to 4, then two extra rows of one value each
        ScriptPlayer.loadData(blob(1, 0, 0, 1, 1, 16, 0, 0, 1, 8, 53, 1, 0, 4, 0, 2, 1, 7, 1, 8));
        ScriptPlayer sp = ScriptPlayer.acquire();
        sp.reset();
        sp.play(0, -1);
        assertEquals(4, sp.flags[1]);
    }

    @Test
    public void opcodes28And29StepOverThemselves() {
        // With a count of 2, flag 1 reaches 9 only if 28 is read as one short and 53 then starts
        // the second event.
        assertEquals(9, playEvents(2, 28, 53, 1, 0, 9).flags[1]);
        assertEquals(7, playEvents(2, 29, 53, 1, 0, 7).flags[1]);
    }

    @Test
    public void aHeldOpcode42LetsTheRestOfItsKeyframeRun() {
        assertEquals(5, playEvents(2, 42, 53, 1, 0, 5).flags[1]);
    }

    @Test
    public void aDialogEventStepsOverItsSixValues() {
        // The dialog is closed before and after so that its open state does not carry into other
        // tests sharing the game.
        GameScreen.closeDialog();
        ScriptPlayer sp = playEvents(2, 70, 1, 2, 3, 4, 0, 53, 1, 0, 6);
        assertTrue(GameScreen.dialogOpen);
        assertEquals(6, sp.flags[1]);
        GameScreen.closeDialog();
    }

    @Test
    public void aPooledScriptPlaysAgainAfterEnding() {
        ScriptPlayer first = playEvents(1, 32);
        TestGame.frames(3);
        assertTrue(first.isEnded());
        ScriptPlayer again = ScriptPlayer.acquire();
        again.reset();
        assertEquals(false, again.isEnded());
    }

    // op 33 loads the level again: its buildings and its hero once, not twice
    @Test
    public void opcode33LoadsTheLevelAfresh() {
        // 99 goes into the hero's stats[21] so that a reload that rebuilt the hero can be told
        // from one that kept it; four buildings and slot count 4 match a new game.
        GameScreen.heroes[0].stats[21] = 99;
        playEvents(1, 33);
        assertEquals(4, count(62));
        assertEquals(1, count(20));
        assertEquals(4, GameScreen.nextBuildingSlot);
        assertTrue(GameScreen.heroes[0].stats[21] != 99);
    }

    /**
     * Counts across the first five layer lists.
     */
    private static int count(int kind) {
        int n = 0;
        for (int i = 0; i < 5; i++) {
            for (Actor a = Actor.layerLists[i]; a != null; a = a.next) {
                n += a.kind == kind ? 1 : 0;
            }
        }
        return n;
    }
}
