/*
 * Checks that a saved game survives a restart, and what a restart without a save gives. A restart
 * loads the game's classes again in a new class loader, so their static state starts over while
 * the emulator and its record stores, loaded by the parent, carry on. The restarted game is read
 * through reflection because its classes are not the ones the test was compiled against. The last
 * test checks when opening a link from the options menu saves the game and stops its loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    // a new start of the program: the game's classes loaded again, the record stores kept
    static ClassLoader newStart() throws Exception {
        URL classes = GameScreen.class.getProtectionDomain().getCodeSource().getLocation();
        // Child-first for names without a dot: the game's default-package classes are defined anew
        // from the game's location, while dotted names such as MIDP's and the emulator's go to the
        // parent, which is why the record stores are shared with the first run.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, SaveTest.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.indexOf('.') >= 0) {
                    return super.loadClass(name, resolve);
                }
                // A class this loader has already defined is handed back, since defining it a
                // second time would throw a LinkageError.
                Class<?> c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        };
        // startApp is called by reflection on the new copy of the MIDlet class; then, as in
        // TestGame.startInTutorial, the loop is stopped and given 200 ms to end, and one step is
        // run by hand.
        Class<?> midlet = loader.loadClass("GloftGATP");
        midlet.getMethod("startApp").invoke(midlet.newInstance());
        java.lang.reflect.Method stop = loader.loadClass("GameScreen").getDeclaredMethod("stopLoop");
        stop.setAccessible(true);
        stop.invoke(null);
        Thread.sleep(200);
        java.lang.reflect.Method step = loader.loadClass("GameScreen").getDeclaredMethod("step");
        step.setAccessible(true);
        step.invoke(null);
        return loader;
    }

    /**
     * Reads a static field of the class as the given loader defines it; primitives come back
     * boxed, so the asserts compare them with boxed ints.
     */
    static Object get(ClassLoader loader, String cls, String field) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void theGameComesBackAsItWasLeft() throws Exception {
        Actor farm = TownTest.building(10);
        TownTest.tapReadyIcon(farm);
        TestGame.frames(60);
        Actor.goldCount = 400;
        GameScreen.upgrade(TownTest.building(11));
        TestGame.find(63).setState(21);
        TestGame.frames(1);
        // Fields 3, 4 and 7 of each slot are noted before destroyApp so that the restarted game
        // can be held to them.
        int[][] slots = new int[GameScreen.nextBuildingSlot][];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new int[] {GameScreen.getSlotField(i, 3), GameScreen.getSlotField(i, 4), GameScreen.getSlotField(i, 7)};
        }
        TestGame.midlet.destroyApp(true);

        ClassLoader again = newStart();
        assertEquals(Actor.goldCount, get(again, "Actor", "goldCount"));
        int[][] loaded = (int[][]) get(again, "GameScreen", "buildingSlots");
        assertEquals(slots.length, get(again, "GameScreen", "nextBuildingSlot"));
        for (int i = 0; i < slots.length; i++) {
            assertEquals(slots[i][0], loaded[i][3]);
            assertEquals(slots[i][1], loaded[i][4]);
            // a ready building (11) is one whose production timer has run out (10)
            assertEquals(slots[i][2] == 11 ? 10 : slots[i][2], loaded[i][7] == 11 ? 10 : loaded[i][7]);
        }
        Field next = again.loadClass("Actor").getDeclaredField("next");
        Field kind = again.loadClass("Actor").getDeclaredField("kind");
        next.setAccessible(true);
        kind.setAccessible(true);
        // No kind-63 actor is on layer 0 after the restart, so the one put into state 21 before
        // the save does not come back.
        for (Object a = ((Object[]) get(again, "Actor", "layerLists"))[0]; a != null; a = next.get(a)) {
            assertEquals(false, kind.getInt(a) == 63);
        }
    }

    @Test
    public void anActorsDataComesBackFromItsRecord() {
        Actor a = TownTest.building(12);
        // Four bytes are allowed per stats entry; -7 checks a negative value, and writing 3 over
        // it before readData makes the read prove it restores it.
        byte[] b = new byte[4 * a.stats.length];
        a.stats[13] = -7;
        a.writeData(b, 0);
        short[] kept = a.stats.clone();
        a.stats[13] = 3;
        a.readData(b, 0);
        assertEquals(kept[13], a.stats[13]);
        assertEquals(kept[12], a.stats[12]);
    }

    @Test
    public void withoutASavedGameANewGameStarts() throws Exception {
        // With the game record store removed, the restart must begin a new game: no saveData, 150
        // gold and four building slots.
        javax.microedition.rms.RecordStore.deleteRecordStore("game");
        ClassLoader fresh = newStart();
        assertNull(get(fresh, "GameScreen", "saveData"));
        assertEquals(150, get(fresh, "Actor", "goldCount"));
        assertEquals(4, get(fresh, "GameScreen", "nextBuildingSlot"));
    }

    // the options menu's link pages: the game saves and stops only when the phone must exit first
    @Test
    public void aLinkSavesAndStopsTheGameOnlyWhenThePhoneMustExit() throws Exception {
        // running is set true first so that its drop to false can show the second link stopped the
        // loop.
        Field running = GameScreen.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, true);
        // Opening with create set to true before deleting gives deleteRecordStore a store to
        // remove, so it cannot throw RecordStoreNotFoundException.
        javax.microedition.rms.RecordStore.openRecordStore("game", true).closeRecordStore();
        javax.microedition.rms.RecordStore.deleteRecordStore("game");
        Actor.goldCount = 777;
        GameScreen.jarUrl = "http://localhost/new.jar";
        openLink(-3);
        assertEquals("http://localhost/new.jar", EmulatorDevice.requested);
        assertEquals(true, running.get(null));
        // With mustExit false the URL reaches the phone, the loop keeps running and nothing is
        // saved, so savedGold finds no store and gives 0.
        assertEquals(0, savedGold());

        EmulatorDevice.mustExit = true;
        GameScreen.infoUrl = "http://localhost/info";
        openLink(-3);
        for (int i = 0; i < 100 && (Boolean) running.get(null); i++) {
            Thread.sleep(20);
        }
        assertEquals(false, running.get(null));
        assertEquals(777, savedGold());
    }

    private static int savedGold() throws Exception {
        try {
            javax.microedition.rms.RecordStore game = javax.microedition.rms.RecordStore.openRecordStore("game", false);
            // The gold is taken as the int at offset 0 of record 1, the first id a MIDP record
            // store gives out.
            return GameScreen.readInt(game.getRecord(1), 0);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return 0;
        }
    }

    // the options menu, one page to the left, confirmed; waits until the phone is asked
    private static void openLink(int key) throws Exception {
        // Cleared first so that a URL from an earlier request cannot end the wait, which gives up
        // after 100 polls of 20 ms.
        EmulatorDevice.requested = null;
        GameScreen.instance.keyPressed(-7);
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyPressed(-5);
        for (int i = 0; i < 100 && EmulatorDevice.requested == null; i++) {
            Thread.sleep(20);
        }
    }
}
