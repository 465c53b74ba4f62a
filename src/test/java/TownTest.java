/*
 * Exercises the town through the same pointer and key calls the canvas receives: collecting from a
 * producer, upgrading, collecting rent, running short of a resource and placing a new building.
 * All tests share the one game from TestGame.start, so each reads the slot, gold or resources it
 * needs before acting, and some put resources back afterwards. Time advances through
 * TestGame.frames at 40 ms a frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TownTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    /**
     * Closes any menu the previous test left open and runs a frame and a paint, so each test
     * starts from a drawn town.
     */
    @Before
    public void closeMenus() {
        GameScreen.menu = -1;
        TestGame.frames(1);
        TestGame.paint();
    }

    static Actor building(int type) {
        for (Actor a = Actor.layerLists[0]; a != null; a = a.next) {
            // The actor being placed is skipped so that a footprint on the move is not taken for a
            // standing building; null when nothing matches.
            if (a.kind == 62 && a.stats[12] == type && a != GameScreen.placingActor) {
                return a;
            }
        }
        return null;
    }

    // a tap through the canvas' pointer calls, at the middle of the actor's frame
    static void tap(Actor a) {
        a.getBounds(GameScreen.tmpRect, true);
        // Addition binds before the shift, so each coordinate is the halved sum of two rect
        // entries: 40 and 88 give 64.
        tapAt(GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1, GameScreen.tmpRect[1] + GameScreen.tmpRect[3] >> 1);
    }

    // a tap on the ready icon over a building
    static void tapReadyIcon(Actor a) {
        a.getCenterBounds(GameScreen.tmpRect, true);
        // Eight pixels above the first corner of the actor's center bounds.
        tapAt(GameScreen.tmpRect[0], GameScreen.tmpRect[1] - 8);
    }

    static void tapAt(int x, int y) {
        GameScreen.instance.pointerPressed(x, y);
        GameScreen.instance.pointerReleased(x, y);
    }

    // a producer counts down, turns ready, and a tap on it pays one energy for its coins
    @Test
    public void collectingFromAReadyProducerCreditsItsCoins() {
        Actor farm = building(10);
        int slot = farm.stats[19];
        // Field 5 at 100 outlasts one 40 ms frame but not four, so the farm is still in state 10
        // after one frame and in 11 after three more.
        GameScreen.setSlotField(slot, 5, 100);
        farm.setState(10);
        TestGame.frames(1);
        assertEquals(10, farm.state);
        TestGame.frames(3);
        assertEquals(11, farm.state);
        int gold = Actor.goldCount;
        int energy = GameScreen.resource(4);
        tapReadyIcon(farm);
        assertEquals(10, farm.state);
        assertEquals(energy - 1, GameScreen.resource(4));
        // Collecting restarts field 5 at the cooldown times 1000 and brings up a kind-21 actor;
        // the gold has risen by the harvest amount 60 frames later.
        assertEquals(GameScreen.getCooldown(slot) * 1000, GameScreen.getSlotField(slot, 5));
        assertNotNull(TestGame.find(21));
        TestGame.frames(60);
        assertEquals(gold + GameScreen.getHarvestAmount(slot), Actor.goldCount);
    }

    @Test
    public void anUpgradeIsPaidBuiltAndEndsOneLevelHigher() {
        Actor farm = building(10);
        int slot = farm.stats[19];
        farm.setState(10);
        // 5000 in field 5 keeps production from ending during the test; for a level of 1, the
        // upgrade costs 50 * 2 = 100 and leaves 900 gold.
        GameScreen.setSlotField(slot, 5, 5000);
        int level = GameScreen.getSlotField(slot, 4);
        Actor.goldCount = 1000;
        tap(farm);
        assertEquals(49, GameScreen.menu);
        GameScreen.instance.keyPressed(-5);
        assertEquals(-1, GameScreen.menu);
        assertEquals(12, farm.state);
        assertEquals(1000 - 50 * (level + 1), Actor.goldCount);
        assertEquals(level + 1, GameScreen.getSlotField(slot, 4));
        tap(farm);
        assertEquals(51, GameScreen.menu);
        GameScreen.instance.keyPressed(-7);
        // At 40 ms a frame, 25 frames make one second, so this runs the building time plus one
        // frame.
        TestGame.frames(GameScreen.getDuration(slot) * 25 + 1);
        assertEquals(10, farm.state);
    }

    @Test
    public void aDecorationAsksForRentAndConfirmingCollectsIt() {
        Actor statue = building(11);
        int slot = statue.stats[19];
        // 40 in field 5 runs out within one 40 ms frame, after which the statue is in state 16.
        GameScreen.setSlotField(slot, 5, 40);
        TestGame.frames(1);
        assertEquals(16, statue.state);
        int gold = Actor.goldCount;
        tap(statue);
        assertEquals(33, GameScreen.menu);
        GameScreen.instance.keyPressed(-6);
        assertEquals(gold + GameScreen.getRentValue(slot), Actor.goldCount);
        assertEquals(10, statue.state);
    }

    @Test
    public void aShortageOpensMenu43WithTheMissingAmount() {
        Actor farm = building(10);
        farm.setState(11);
        // Spending all of resource 4 leaves none for the collection's one point, so the shortage
        // is 1; 10 are added back for the later tests.
        GameScreen.spend(4, GameScreen.resource(4));
        tapReadyIcon(farm);
        assertEquals(43, GameScreen.menu);
        assertEquals(1, GameScreen.shortageAmount);
        assertEquals(11, farm.state);
        GameScreen.addResource(4, 10);
    }

    @Test
    public void aNewBuildingIsPlacedOnFreeGroundAndPaidFor() {
        Actor.goldCount = 500;
        GameScreen.instance.keyPressed(-6);
        assertEquals(1, GameScreen.menu);
        GameScreen.instance.keyPressed(-5);
        assertNotNull(GameScreen.placingActor);
        // The touch at (60, 80) moves the footprint; the slot about to be used is nextBuildingSlot
        // as read before confirming.
        GameScreen.instance.pointerPressed(60, 80);
        assertTrue(GameScreen.placementValid);
        int slots = GameScreen.nextBuildingSlot;
        int x = GameScreen.placingActor.worldX;
        int y = GameScreen.placingActor.worldY;
        GameScreen.instance.keyPressed(-5);
        assertEquals(null, GameScreen.placingActor);
        // the building stands where its footprint stood
        for (Actor a = Actor.layerLists[0]; a != null; a = a.next) {
            if (a.kind == 62 && a.stats[19] == slots) {
                assertEquals(x, a.worldX);
                assertEquals(y, a.worldY);
            }
        }
        assertEquals(slots + 1, GameScreen.nextBuildingSlot);
        // 500 down to 450 shows the building cost 50, and its tile becomes 3.
        assertEquals(450, Actor.goldCount);
        int tx = GameScreen.getSlotField(slots, 1);
        int ty = GameScreen.getSlotField(slots, 2);
        assertEquals(3, GameScreen.getTile(tx, ty));
        // the same ground is taken now
        GameScreen.instance.keyPressed(-6);
        GameScreen.instance.keyPressed(-5);
        GameScreen.instance.pointerPressed(60, 80);
        assertFalse(GameScreen.placementValid);
        // Backing out with -7 leaves no actor being placed.
        GameScreen.instance.keyPressed(-7);
        assertEquals(null, GameScreen.placingActor);
    }
}
