import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlipsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        TestGame.start();
    }

    // Actor: a collected one-shot object keeps its saved state when the level is loaded again
    @Test
    public void aCollectedObjectStaysCollectedAfterLoading() {
        int k = GameScreen.allocStateSlot();
        GameScreen.stateSlots[k][0] = 701;
        GameScreen.stateSlots[k][1] = 21;
        GameScreen.isLoading = true;
        Actor a = Actor.create(new int[] {63, 701, 300, 160, 0, 5, 1, 0});
        GameScreen.isLoading = false;
        assertEquals(21, a.state);
    }

    // Actor: releasing travel marker 0 takes its highlight off and travels to place 0
    @Test
    public void aReleasedMarkerTravelsToItsOwnPlace() {
        GameScreen.activeBattle = new ScriptPlayer();
        Actor m = Actor.obtainActor();
        m.kind = 23;
        m.sprite.setImage(GameScreen.sprites[22]);
        m.sprite.setAnim(0, -1);
        m.setPosition(GameScreen.viewX + 64, GameScreen.viewY + 80, false);
        Actor.insertSorted(m, 0);
        TestGame.paint();
        Actor.updateActors(13);
        m.handleEvent(8, 13);
        assertEquals(15, m.sprite.anim);
        m.handleEvent(9, 13);
        assertEquals(0, m.sprite.anim);
        assertEquals(0, GameScreen.activeBattle.flags[3]);
        GameScreen.activeBattle = null;
        GameScreen.menu = -1;
    }

    // Actor: a gold bonus is credited once, as the pickup shows it
    @Test
    public void theGoldBonusIsCreditedOnce() {
        short[][] items = GameScreen.itemInfo;
        GameScreen.itemInfo = new short[][] {items[0], {90, 0, 0, 12, 0, 0, 0, 0, 50, 0}};
        GameScreen.activeBonuses = new int[][] {{1, 0}};
        int gold = Actor.goldCount;
        GameScreen.spawnItem(0, 10, 1, GameScreen.shiftLeft8(GameScreen.viewX + 64), GameScreen.shiftLeft8(GameScreen.viewY + 80));
        TestGame.frames(80);
        assertEquals(gold + 15, Actor.goldCount);
        GameScreen.itemInfo = items;
        GameScreen.activeBonuses = new int[0][2];
    }

    // SpriteFont: the separator takes no room when text is measured, as when it is drawn
    @Test
    public void theSeparatorIsNotMeasured() {
        SpriteFont font = GameScreen.font;
        font.measureText("AA", null);
        int plain = SpriteFont.maxWidth;
        font.measureText("A|A", null);
        assertEquals(plain, SpriteFont.maxWidth);
    }

    // SpriteFont: a direct frame index equal to the frame count falls back instead of throwing
    @Test
    public void wrappingAnOutOfRangeFrameDoesNotThrow() {
        SpriteFont font = GameScreen.font;
        short[] lines = font.wrapText("A\002" + (char) font.getGlyphTotal() + "A", 100, false);
        assertEquals(1, lines[0]);
    }
}
