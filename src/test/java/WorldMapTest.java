/*
 * JUnit tests that drive one running game through static GameScreen state to check travel between
 * screens 19 and 13, the energy cost of travel, wandering villagers, site encounters and the
 * canInteract guard. The game starts once per class and the menu is reset before each test, but
 * the screen, resources and flags carry over, so most tests switch screen and center the view
 * first. Taps go through TownTest.tap, a menu choice is confirmed with keyPressed(-5), and a few
 * frames let the game update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorldMapTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    @Before
    public void closeMenus() {
        GameScreen.menu = -1;
    }

    static Actor byId(int id) {
        return Actor.findById(id, 0);
    }

    // the guide's encounter puts a travel marker over it
    static Actor encounterMarker() {
        GameScreen.selectedActor = null;
        TownTest.tap(byId(300));
        assertEquals(18, GameScreen.menu);
        // keyPressed(-5) confirms menu 18 and starts the encounter; two frames pass before
        // TestGame.find(23) looks up the marker.
        GameScreen.instance.keyPressed(-5);
        assertNotNull(GameScreen.activeBattle);
        TestGame.frames(2);
        return TestGame.find(23);
    }

    @Test
    public void aPaidTravelTakesTheGuidesMarkerToTheFields() {
        GameScreen.switchTo(19);
        GameScreen.centerOn(328, 320);
        TestGame.frames(2);
        int energy = GameScreen.resource(4);
        Actor marker = encounterMarker();
        assertEquals(3, marker.sprite.anim);
        TownTest.tap(marker);
        assertEquals(13, GameScreen.currentScreen);
        // A paid travel takes 10 of resource 4, while the return road in the next test leaves it
        // unchanged.
        assertEquals(energy - 10, GameScreen.resource(4));
        assertNull(GameScreen.activeBattle);
        assertNull(TestGame.find(23));
        assertFalse(GameScreen.firstTravel);
    }

    @Test
    public void theRoadBackIsAFreeTravelToTheTown() {
        // Clearing firstTravel here makes the result the same whichever test ran before.
        GameScreen.firstTravel = false;
        GameScreen.switchTo(13);
        // Centers the view at (576, 200).
        GameScreen.centerOn(8 * 71 + 8, 320 - 120);
        TestGame.frames(2);
        int energy = GameScreen.resource(4);
        TownTest.tap(byId(303));
        GameScreen.instance.keyPressed(-5);
        TestGame.frames(2);
        Actor marker = TestGame.find(23);
        assertEquals(0, marker.sprite.anim);
        TownTest.tap(marker);
        assertEquals(19, GameScreen.currentScreen);
        assertEquals(energy, GameScreen.resource(4));
    }

    @Test
    public void withoutEnergyTheTravelOpensTheShortageMenu() {
        GameScreen.switchTo(19);
        GameScreen.centerOn(328, 320);
        TestGame.frames(2);
        Actor marker = encounterMarker();
        // Spending all of resource 4 leaves less than the 10 the travel costs, so the shortage
        // menu 43 opens.
        GameScreen.spend(4, GameScreen.resource(4));
        TownTest.tap(marker);
        assertEquals(19, GameScreen.currentScreen);
        assertEquals(43, GameScreen.menu);
        assertEquals(10, GameScreen.shortageAmount);
        // Refills 30 so later tests in the shared game still have energy.
        GameScreen.addResource(4, 30);
    }

    @Test
    public void villagersWanderOnTheFields() {
        GameScreen.switchTo(13);
        GameScreen.centerOn(648, 160);
        TestGame.frames(2);
        Actor v = byId(400);
        int x = v.worldX;
        int y = v.worldY;
        // Stops as soon as the villager moves, with at most 1000 frames of waiting.
        for (int i = 0; i < 1000 && v.worldX == x && v.worldY == y; i++) {
            TestGame.frames(1);
        }
        assertTrue(v.worldX != x || v.worldY != y);
    }

    @Test
    public void aTapOnASiteOpensMenu18AndItsChoiceStartsTheEncounter() {
        GameScreen.switchTo(13);
        GameScreen.centerOn(648, 160);
        TestGame.frames(2);
        TownTest.tap(byId(301));
        assertEquals(18, GameScreen.menu);
        assertEquals(byId(301), GameScreen.focusedActor);
        GameScreen.instance.keyPressed(-5);
        assertNotNull(GameScreen.activeBattle);
        assertEquals(byId(301), GameScreen.activeBattle.currentActor);
        // Confirms each open dialog for up to 200 frames until the battle ends.
        for (int i = 0; i < 200 && GameScreen.activeBattle != null; i++) {
            if (GameScreen.dialogOpen) {
                GameScreen.instance.keyPressed(-5);
            }
            TestGame.frames(1);
        }
        assertNull(GameScreen.activeBattle);
    }

    @Test
    public void canInteractRefusesOpenMenusScriptsAndFights() {
        Actor v = byId(401);
        assertTrue(GameScreen.canInteract(v));
        GameScreen.menu = 43;
        assertFalse(GameScreen.canInteract(v));
        // Each refusal is checked alone, so the previous condition is undone before the next one
        // is set.
        GameScreen.menu = -1;
        v.script = new ScriptPlayer();
        assertFalse(GameScreen.canInteract(v));
        v.script = null;
        v.state = 105;
        assertFalse(GameScreen.canInteract(v));
        v.state = 40;
    }
}
