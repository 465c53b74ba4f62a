/*
 * Runs the game: init loads the scripts, sounds, sprite sheets, map and the saved game, then a
 * thread steps the world and repaints every 40 ms until stopLoop. Almost all state is static and
 * shared with Actor and ScriptPlayer, which read and change the tables, building slots, flags and
 * menu fields here. Each step advances scripts, actors, building and encounter timers, and the
 * tutorial; paint then lays out and draws the map layers, actors, floating texts, HUD and menus.
 * Pointer and key input go first to the battle result screen, then an open dialog, a footprint
 * being placed, an open menu, and last the map. updateSaveData packs the game into one flat array
 * of big-endian ints and loadSlot reads it back in the same order, rebuilding the level around it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/*
 * The game: the Canvas the MIDlet shows, its loop, and the state and tables that Actor and
 * ScriptPlayer share. World positions are 8.8 fixed point; the town and map use a 16 by 8
 * isometric grid whose tile (0, 0) has its left corner at (0, originY).
 */
final class GameScreen extends Canvas implements Runnable {

    static GameScreen instance;
    private GloftGATP midlet;
    private Display display;
    /**
     * Cleared by stopLoop; the loop then ends and the MIDlet is destroyed.
     */
    private static boolean running;
    /**
     * While set, the loop keeps waking every 40 ms but neither steps nor repaints.
     */
    private static boolean paused;

    // screen and camera
    static int currentScreen = 19;
    /**
     * World pixel at the screen's top-left corner; centerOn keeps it inside the map and paint
     * draws everything relative to it.
     */
    static int viewX;
    static int viewY;
    static int frameCounter;
    /**
     * Scratch output for isoCenter and the other coordinate helpers; a value read from it lasts
     * only until the next call that writes it.
     */
    static int[] tmpRect = new int[8];
    static int battleOutcome;
    static int currentPage;
    static int dialogMode;
    static int variant;
    static int language;
    static boolean mapDirty;
    static boolean inputEnabled = true;

    // sprite sheets and texts
    static SpriteFont[] sprites = new SpriteFont[48];
    static SpriteFont font;
    static boolean[] sheetUsed = new boolean[48];
    static int[] paletteMask = new int[48];
    static int textColor = 0xffff00;
    static int textOffsetX;
    /**
     * -20 pixels in 8.8 fixed point.
     */
    static int textOffsetY = -(20 << 8);
    static String infoText;
    static int infoTextId;
    static String dialogText;
    static int dialogTextId;

    // the iso map: tiles, blocking codes and the coarse (tile / 4) grid
    private static int mapW;
    private static int mapH;
    /**
     * Set to 4 * mapW in init, which puts the top of the grid at y = 0: isoCenter of tile (mapW -
     * 1, 0) lands at y = 4.
     */
    private static int originY;
    private static byte[] tiles;
    /**
     * One byte per block of 4 by 4 tiles, rounded up; e.g. a 30 by 20 map has 8 by 5 blocks.
     */
    private static byte[] areas;

    // tables, rows as the callers read them
    // items: 0 id, 1 and 2 icon sheet and frame, 3 category (0 gold, 1 food, 3 weapon), 4 name text,
    // 8 value or attack, 9 defence; a building type is named by the item of the same id
    static short[][] itemInfo = {
        {3, 0, 48, 0, 99, 0, 0, 0, 0, 0},
        {4, 0, 53, 1, 100, 0, 0, 0, 0, 0},
        {10, 0, 3, 19, 130, 0, 0, 0, 0, 0},
        {11, 0, 7, 19, 131, 0, 0, 0, 0, 0},
        {12, 0, 11, 19, 132, 0, 0, 0, 0, 0},
        {20, 0, 48, 3, 147, 0, 0, 0, 10, 0}
    };
    // encounter types, by row: 0 kind code, 1 script, 3 attack mode icon, 5 travel cost,
    // 9 name text, 13 stationary (>= 0) or wandering (-1)
    static short[][] unitInfo = {
        {1, 0, 0, 0, 0, 5, 0, 0, 0, 140, 0, 0, 0, 0},
        {2, 1, 0, 1, 0, 0, 0, 0, 0, 141, 0, 0, 0, 0},
        {3, 1, 0, 3, 0, 0, 0, 0, 0, 143, 0, 0, 0, -1},
        {4, 2, 0, 0, 0, 0, 0, 0, 0, 144, 0, 0, 0, 0},
        {5, 1024, 0, 1, 0, 0, 0, 0, 0, 145, 0, 0, 0, 0}
    };
    // places a travel leads to: screen and the world pixel the view centres on
    private static final int[][] places = {{19, 328, 320}, {13, 648, 160}};
    // building types: 0 id, 1 sheet, 2 frame, 3 category (0 decoration, 1 producer, 2 special),
    // 4 palette, 5 and 6 footprint tiles, 7 build seconds per level, 8 cooldown seconds,
    // 9 coins per level, 10 price per level
    static short[][] buildingDefs = {
        {10, 0, 3, 1, 0, 3, 3, 20, 30, 10, 50},
        {11, 0, 7, 0, 0, 2, 2, 10, 60, 4, 30},
        {12, 0, 11, 2, 0, 3, 3, 30, 0, 0, 120}
    };
    static int[] categoryTypes = new int[32];
    /**
     * Rows start with an itemInfo index; with no rows, findBonus returns -1.
     */
    static int[][] activeBonuses = new int[0][2];
    // the tutorial's tasks, in order: 0 what the task waits for (0 a tap on an actor, 1 on a
    // building, 4 the release of a travel marker), 1 its actor id or place, 2 its text, 4 done
    static int[][] tasks = {
        {1, 100, 170, 0, 0},
        {0, 300, 171, 0, 0},
        {4, 1, 172, 0, 0}
    };
    /**
     * All four are set or cleared together by updateTutorial.
     */
    static boolean[] tutorialLocks = new boolean[4];
    static boolean[] flags = new boolean[96];
    static int[] gameStats = new int[20];
    private static boolean[][] marks = new boolean[64][64];
    /**
     * Bit sets per group, read by conditionHolds and changed one bit at a time.
     */
    private static int[] variables = new int[64];

    // building slots: 0 actor id, 1 tile x, 2 tile y, 3 type, 4 level, 5 timer ms, 6 facing,
    // 7 state, 9 previous state
    private static int[][] buildingSlots = new int[32][10];
    static int nextBuildingSlot;
    /**
     * Pairs with the actor id in column 0; rows are handed out in order and not freed, and the
     * used ones are saved.
     */
    static int[][] stateSlots = new int[64][2];
    private static int stateSlotCount;
    /**
     * Set for the whole of a saved game's rebuild and around each building actor's creation in
     * placeBuilding.
     */
    static boolean isLoading;

    // economy
    private static int[] hudFlash = new int[3];
    /**
     * A table of up to 8 floating texts; each textPos row is x, y, milliseconds left and colour.
     */
    private static String[] texts = new String[8];
    private static int[][] textPos = new int[8][4];
    private static int textCount;
    /**
     * Indexed by resource number; 1 and 2 are kept in Actor's counters, so resource and
     * addResource never touch those entries.
     */
    private static int[] resources = new int[8];
    /**
     * Counts by itemInfo row, as findItemIndex returns it.
     */
    private static int[] inventory = new int[64];
    /**
     * The amount still missing after the last failed spend, shown by the shortage menu.
     */
    private static int pendingValue;
    static short[] pendingItems = new short[4];
    static boolean inEvent;
    private static int batchDepth;
    static int shortageAmount;
    static boolean shortageShown;
    static int shortageText;
    static int shortageTitle;
    static int upgradeItem;
    static int upgradeLevel;

    // selection, placing, travel
    static Actor selectedActor;
    static Actor focusedActor;
    /**
     * The footprint being placed; while it is set, presses, drags and arrows move it instead of
     * the view.
     */
    static Actor placingActor;
    static int placingId = -1;
    /**
     * Recomputed by every movePlacing; confirmPlacing refuses to build while it is false.
     */
    static boolean placementValid;
    static Actor cursor;
    static Actor selectedUnit;
    static Actor hudMenu;
    static int[] extraPoints;
    static boolean firstTravel = true;
    static boolean travelAllowed = true;
    static int travelMode;
    /**
     * Milliseconds left in the running encounter; countTimers ends the encounter once it crosses
     * zero.
     */
    static int encounterTimer;
    static boolean hideReadyIcons;
    static boolean hideStatusIcons;
    static boolean battlePaused;
    static boolean allowRetarget;
    static boolean heroFell;
    static int baseScale = 1;

    // menus and dialogs
    private static final int BUILD_MENU = 1;
    private static final int SOUND_MENU = 2;
    /**
     * -1 means no menu; any value from 0 up sends keys and soft-key taps to the menu.
     */
    static int menu = -1;
    /**
     * The menu a pushMenu covered, brought back by closeMenu; -1 when nothing is below.
     */
    private static int menuBelow = -1;
    /**
     * The task whose text was shown last, so each task opens its dialog once.
     */
    private static int shownTask = -1;
    /**
     * A row of buildingDefs, not a type id, cycled by left and right in the build menu.
     */
    private static int buildType;
    // the options menu's page: sound, the info page, the new version
    private static int optionPage;
    /**
     * Tile under the footprint's corner, written by movePlacing and read by the arrows and
     * confirmPlacing.
     */
    private static int[] placeTile = new int[2];
    /**
     * Actor ids for new buildings count up from 1000 and are saved, so ids stay distinct across
     * sessions.
     */
    private static int nextBuildingId = 1000;
    static boolean dialogOpen;
    static ScriptPlayer focusedDialog;
    /**
     * Text id of the open dialog, -1 when none.
     */
    private static int dialogTextRef = -1;
    private static String message;
    private static int messageX;
    private static int messageY;

    // scripts and battles
    private static Actor[] effects = new Actor[8];
    /**
     * Parallel to effects: entry i is the actor that marker i stands over, and effectCount counts
     * both.
     */
    private static Actor[] effectTargets = new Actor[8];
    private static int effectCount;
    static ScriptPlayer activeBattle;
    static ScriptPlayer overlay;
    static ScriptPlayer battleScript;
    static Actor[] units = new Actor[8];
    static int unitCount;
    /**
     * Filled by loadLevel with the same kind-20 actors as units; each one saves 100 bytes.
     */
    static Actor[] heroes = new Actor[5];
    static int battleResult;
    static int totalEnemyHp;
    static int remainingHpPercent;
    static long battleStartTime;
    static int waitTimer;
    private static int pendingSeq = -1;
    static boolean actionFlag;
    static boolean activeAStatic_Bool;
    static boolean animating;
    static boolean arr_DT_bool;
    static boolean attackPending;
    static boolean battleActive;
    static boolean blockA;
    static boolean blockF;
    static boolean blockFlag;
    static boolean blockG;
    static boolean blockInput;
    static boolean busy;
    static boolean busy3;
    static boolean confirmed;
    static boolean cycleActive;
    static boolean fastMode;
    static boolean finished;
    static boolean flag_W;
    static boolean flagD;
    static boolean flagSetter;
    static boolean gapNext;
    static boolean hintFlag;
    static boolean inProgress;
    static boolean instantBattle;
    static boolean m_findFlag;
    static boolean pendingBlock;
    static boolean viewFlag;

    // the links the options menu opens: the suite's info page and its jar
    static String jarUrl;
    static String infoUrl;

    GameScreen(GloftGATP midlet, Display display) {
        // Registers the canvas as the shared instance and takes the full screen; resources wait
        // for init.
        instance = this;
        this.midlet = midlet;
        this.display = display;
        setFullScreenMode(true);
    }

    void init() {
        // Pools and script data come first because the sounds, sheets and the level's actors
        // loaded below depend on them.
        Actor.initPool();
        ScriptPlayer.initPool();
        ScriptPlayer.loadData(readResource("/script.bin"));
        Animation.initAudio(5);
        // one placeholder sound serves every sound id
        byte[] sound = readResource("/sound.wav");
        for (int i = 0; i < 82; i++) {
            Animation.loadSound(sound, 1, i, false, 0);
        }
        Animation.initLayers(128, 160, 48, 24);
        SpriteFont sheet = new SpriteFont();
        sheet.decodeFrames(readResource("/sheet.bin"), 0);
        // All 48 sheet slots share the one decoded sheet.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = sheet;
        }
        font = new SpriteFont();
        font.decodeFrames(readResource("/font.bin"), 0);
        byte[] tab = readResource("/font.tab");
        // font.tab holds big-endian shorts, one per glyph entry; an odd last byte is ignored.
        short[] glyphs = new short[tab.length / 2];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = GameCanvas.readShort(tab, i * 2);
        }
        font.loadGlyphTable(glyphs);
        font.cacheFrames(0, 0, -1, 0);
        font.cacheFrames(1, 0, -1, 0);
        SpriteFont tileset = new SpriteFont();
        tileset.decodeFrames(readResource("/tiles.bin"), 0);
        byte[] map = readResource("/map.bin");
        // map.bin starts with four shorts, the cover grid's width and height at offsets 0 and 2
        // and the tile map's width and height at 4 and 6.
        mapW = GameCanvas.readShort(map, 4);
        mapH = GameCanvas.readShort(map, 6);
        originY = 4 * mapW;
        tiles = new byte[mapW * mapH];
        areas = new byte[((mapW + 3) >> 2) * ((mapH + 3) >> 2)];
        // The cover grid is read from offset 8, one byte per cell.
        int cells = GameCanvas.readShort(map, 0) * GameCanvas.readShort(map, 2);
        byte[] cover = new byte[cells];
        System.arraycopy(map, 8, cover, 0, cells);
        Animation.createBackLayer(0, 0, 0, 128, 160, 0);
        Animation.layerParams[0][4] = 0x3c8c3c;
        Animation.setupLayer(1, map, cover, null, tileset, false, 0, 0, 0);
        // getAppProperty gives null for an attribute the descriptor lacks.
        infoUrl = midlet.getAppProperty("MIDlet-Info-URL");
        jarUrl = midlet.getAppProperty("MIDlet-Jar-URL");
        // Settings and the saved game load only after the map size is known, because loadSlot
        // places actors and centres the view on the map.
        loadSettings();
        loadSlot();
        display.setCurrent(this);
        running = true;
        // Each call to init starts one more loop thread.
        new Thread(this).start();
    }

    static byte[] readResource(String name) {
        try {
            // The whole resource is read into an array sized by available(); any failure,
            // including a missing resource whose stream is null, returns an empty array, not null.
            InputStream in = GameScreen.class.getResourceAsStream(name);
            byte[] buf = new byte[in.available()];
            int n = 0;
            // read can return fewer bytes than asked, so it is called until the buffer is full.
            while (n < buf.length) {
                n += in.read(buf, n, buf.length - n);
            }
            in.close();
            return buf;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    void resume() {
        // Sound slot 0 resumes and the canvas is shown again; frames start on the next loop pass.
        paused = false;
        Animation.resumeSlot(0);
        display.setCurrent(this);
    }

    void pause() {
        // The loop thread keeps running but skips step and repaint while paused.
        paused = true;
        Animation.pauseSlot(0);
    }

    void pushScene(int scene) {
        // The scene argument is ignored; the call only closes any open menu.
        openMenu(-1);
    }

    public void run() {
        // last moves on every pass, paused or not, so the first frame after a pause counts one
        // pass of time, not the whole pause.
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            GameCanvas.frameDelta = (int) (now - last);
            last = now;
            if (!paused) {
                step();
                repaint();
                // serviceRepaints waits for the paint to finish, so these steps and paints take
                // turns.
                serviceRepaints();
            }
            try {
                // A fixed 40 ms sleep on top of the frame's work; frameDelta measures the real
                // gap, so game timers follow wall time.
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after stopLoop clears running; the MIDlet is then destroyed from this
        // thread.
        midlet.notifyDestroyed();
    }

    // one frame of game time, GameCanvas.frameDelta long
    static void step() {
        frameCounter++;
        // Scripts advance first, so an encounter whose script ends this frame is cleaned up before
        // actors move.
        ScriptPlayer.tick();
        // an encounter whose script has ended takes its markers and bubble with it
        if (activeBattle != null && activeBattle.isEnded()) {
            clearEffects();
            closeBattleMessage();
            activeBattle = null;
        }
        Actor.updateActors(currentScreen);
        // Timers and the tutorial run after the actors, on this frame's delta.
        countTimers();
        updateTutorial();
    }

    // building timers count down; a decoration whose time is up asks for its rent (state 16)
    private static void countTimers() {
        for (int i = 0; i < nextBuildingSlot; i++) {
            // Only the rows in use are scanned, and a timer already at zero or below is left
            // alone.
            if (buildingSlots[i][5] > 0) {
                buildingSlots[i][5] -= GameCanvas.frameDelta;
                // Fires on the frame that crosses zero, for a slot in state 10 whose type is
                // category 0; e.g. 30 ms left and a 40 ms frame leaves -10 and fires once.
                if (buildingSlots[i][5] <= 0 && buildingSlots[i][7] == 10 && slotDef(i)[3] == 0) {
                    Actor.findById(buildingSlots[i][0], 0).setState(16);
                }
            }
        }
        if (encounterTimer > 0) {
            encounterTimer -= GameCanvas.frameDelta;
            if (encounterTimer <= 0) {
                endEncounter();
            }
        }
    }

    protected void paint(Graphics g) {
        GameCanvas.graphics = g;
        // Actors lay out before anything is drawn, so every draw below uses this frame's
        // positions.
        Actor.layoutActors(currentScreen);
        // A dirty map flags layer 0 for this paint; drawAll also gets the flag, and mapDirty is
        // then cleared.
        if (mapDirty) {
            Animation.layerParams[0][9] = 1;
        }
        Animation.setLayerOffset(0, viewX, viewY);
        Animation.drawLayer(g, 0, 0, 0);
        // Actors within a 64-pixel margin around the 128 by 160 view are drawn into the layer.
        Actor.drawAll(0, 0, viewX - 64, viewY - 64, viewX + 192, viewY + 224, mapDirty);
        mapDirty = false;
        Animation.drawLayer(g, 0, 0, 0);
        // The tile layer scrolls with the view through its params 13 and 14.
        Animation.layerParams[1][13] = viewX;
        Animation.layerParams[1][14] = viewY;
        Animation.drawLayer(g, 0, 0, 1);
        GameCanvas.graphics = g;
        Actor.drawActors(currentScreen);
        Actor.drawSelection();
        // the level badges leave the font on its dark palette; the other texts are white
        font.setPaletteIndex(0);
        drawTexts(g);
        if (message != null) {
            font.measureText(message, null);
            // The bubble is 6 pixels wider than the measured text, read from SpriteFont.maxWidth,
            // and sits 14 pixels above the message's world point.
            int w = SpriteFont.maxWidth + 6;
            g.setColor(0xffffff);
            g.fillRect(messageX - viewX - w / 2, messageY - viewY - 14, w, 13);
            // dark on the light bubble
            font.setPaletteIndex(1);
            font.drawText(g, message, messageX - viewX, messageY - viewY - 12, 17);
            font.setPaletteIndex(0);
        }
        // The HUD and menus come last so they cover the map.
        drawHud(g);
        drawMenu(g);
    }

    private static void drawHud(Graphics g) {
        // A 14-pixel bar in two 64-pixel halves, gold (text 99) on the left and food (text 100) on
        // the right; a half is tinted while its flash time is positive, and that time runs down
        // here, once per paint.
        g.setColor(0x202020);
        g.fillRect(0, 0, 128, 14);
        for (int i = 0; i < 2; i++) {
            if (hudFlash[i] > 0) {
                hudFlash[i] -= GameCanvas.frameDelta;
                g.setColor(0x806020);
                g.fillRect(i * 64, 0, 64, 14);
            }
        }
        font.drawText(g, GameCanvas.getText(99) + " " + GameCanvas.formatNumber(Actor.goldCount, language), 2, 3, 20);
        font.drawText(g, GameCanvas.getText(100) + " " + GameCanvas.formatNumber(Actor.foodCount, language), 66, 3, 20);
    }

    // input: the pointer taps what is under it and drags the camera; keys scroll and tap

    private static int pressX;
    /**
     * Press point, used to tell a drag from a tap.
     */
    private static int pressY;
    private static int dragX;
    /**
     * Last drag point; each drag scrolls by the move since it.
     */
    private static int dragY;
    /**
     * Set once the pointer strays more than 6 pixels from the press; a dragged release is no tap.
     */
    private static boolean dragged;
    /**
     * Actor that took event 8 at the press; it receives event 9 at the release.
     */
    private static Actor pressed;
    /**
     * Shared result buffer of actorsAt, refilled by each call.
     */
    private static Actor[] hits = new Actor[16];

    protected void pointerPressed(int x, int y) {
        pressX = dragX = x;
        pressY = dragY = y;
        dragged = false;
        pressed = null;
        // While placing, the press moves the footprint; with a menu open, no actor is pressed.
        if (placingActor != null) {
            movePlacing(x + viewX, y + viewY);
        } else if (menu < 0) {
            // Counting down tries the front-most hit first; the first whose handleEvent returns 0
            // takes the press.
            for (int i = actorsAt(x, y) - 1; i >= 0; i--) {
                if (hits[i].handleEvent(8, currentScreen) == 0) {
                    pressed = hits[i];
                    break;
                }
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        // Distance is x plus y from the press; e.g. 4 right and 3 down is 7, which counts as a
        // drag.
        if (abs(x - pressX) + abs(y - pressY) > 6) {
            dragged = true;
        }
        if (placingActor != null) {
            movePlacing(x + viewX, y + viewY);
        } else if (dragged && menu < 0) {
            // The view moves opposite to the pointer by the distance since the last drag event, so
            // the map follows the finger.
            scroll(dragX - x, dragY - y);
            dragX = x;
            dragY = y;
        }
    }

    // with a menu open or while placing, the soft key labels at the bottom take the taps
    // a release that takes the player to another screen is no tap there
    protected void pointerReleased(int x, int y) {
        if (pressed != null) {
            // The screen is kept before event 9 so that a release which changed the screen stops
            // here.
            int screen = currentScreen;
            pressed.handleEvent(9, screen);
            pressed = null;
            if (currentScreen != screen) {
                return;
            }
        }
        // On the battle result screen or with a dialog open, any release acts as the select key.
        if (currentScreen == 17 || dialogOpen) {
            keyPressed(-5);
        } else if (menu >= 0 || placingActor != null) {
            // Only an undragged release at y >= 140 picks a soft key: the left half sends -6, the
            // right half -7.
            if (y >= 140 && !dragged) {
                keyPressed(x < 64 ? -6 : -7);
            }
        } else if (!dragged) {
            tap(x, y);
        }
    }

    // the actors under the point, back to front as list 0 runs
    private static int actorsAt(int x, int y) {
        // At most 16 hits are collected; once the buffer is full, actors further down list 0 are
        // not tested.
        int n = 0;
        for (Actor a = Actor.layerLists[0]; a != null && n < hits.length; a = a.next) {
            // Inactive actors are skipped; an actor counts when the point hits its attack icon,
            // its ready icon or its body.
            if (a.active && (a.hitsAttackIcon(x, y) || a.hitsReadyIcon(x, y) || a.hitTest(x, y))) {
                hits[n++] = a;
            }
        }
        return n;
    }

    // the front-most actor that takes the tap is selected
    private static void tap(int x, int y) {
        // The selection is cleared first, so a tap on nothing selects nothing.
        selectedActor = null;
        for (int i = actorsAt(x, y) - 1; i >= 0; i--) {
            if (hits[i].handleEvent(6, currentScreen) == 0) {
                selectedActor = hits[i];
                return;
            }
        }
    }

    private static void scroll(int dx, int dy) {
        // Adds to the screen centre, 64 and 80 pixels in from the top-left, and lets centerOn
        // clamp.
        centerOn(viewX + 64 + dx, viewY + 80 + dy);
    }

    protected void keyPressed(int key) {
        // Keys route by priority: result screen, dialog, placing, menu, then the map. -1 to -4 are
        // up, down, left and right, -5 is select, and -6 and -7 are the left and right soft keys.
        if (currentScreen == 17) {
            // the battle's result: any key goes back to the fields
            switchTo(13);
        } else if (dialogOpen) {
            if (key == -5 || key == -6 || key == -7) {
                closeDialog();
            }
        } else if (placingActor != null) {
            if (key == -5 || key == -6) {
                confirmPlacing();
            } else if (key == -7) {
                cancelPlacing();
            } else {
                keyRepeated(key);
            }
        } else if (menu >= 0) {
            if (key == -5 || key == -6) {
                confirmMenu();
            } else if (key == -7) {
                closeMenu();
            } else if (menu == BUILD_MENU && (key == -3 || key == -4)) {
                // Wraps both ways: adding length - 1 steps back one without a negative remainder;
                // e.g. with 3 types, left from 0 gives 2.
                buildType = (buildType + (key == -4 ? 1 : buildingDefs.length - 1)) % buildingDefs.length;
            } else if (menu == SOUND_MENU && (key == -3 || key == -4)) {
                // The same wrap over the three option pages, where +2 is one step back.
                optionPage = (optionPage + (key == -4 ? 1 : 2)) % 3;
            }
        } else if (key == -6 && currentScreen == 19) {
            openMenu(BUILD_MENU);
        } else if (key == -7) {
            openMenu(SOUND_MENU);
        } else if (key == -5) {
            // Select taps the middle of the screen.
            tap(64, 80);
        } else {
            keyRepeated(key);
        }
    }

    // arrows scroll the view, or move a footprint being placed by a tile
    protected void keyRepeated(int key) {
        // Keys other than the four arrows give a zero step.
        int dx = key == -3 ? -1 : key == -4 ? 1 : 0;
        int dy = key == -1 ? -1 : key == -2 ? 1 : 0;
        if (placingActor != null) {
            // Steps from the current tile's centre by 16 pixels across or 8 down; e.g. right from
            // tile (2, 3) goes from x 48 to 64 at y originY + 4, which worldToTile reads as tile
            // (3, 4).
            isoCenter(placeTile[0], placeTile[1], tmpRect);
            movePlacing(tmpRect[0] + 16 * dx, tmpRect[1] + 8 * dy);
        } else {
            // The view moves 12 pixels per arrow press or repeat.
            scroll(12 * dx, 12 * dy);
        }
    }

    // lifecycle calls from the MIDlet and the link tasks

    // the saved game: counters, building slots, object states, inventory, flags and heroes,
    // as 4-byte integers in one record of the record store "game"
    private static byte[] saveData;
    /**
     * Byte position shared by put and get; each moves it 4 bytes, and loadSlot resets it before
     * reading.
     */
    private static int savePos;

    private static void put(int v) {
        writeInt(v, saveData, savePos);
        savePos += 4;
    }

    private static int get() {
        savePos += 4;
        return readInt(saveData, savePos - 4);
    }

    // brings the live state into the save data
    static void updateSaveData() {
        // The buffer is sized from the live counts: 10 ints per building slot, 2 per state slot,
        // one per inventory entry, flag and task, fixed ints for the counters, and 100 bytes per
        // hero.
        saveData = new byte[4 * (16 + nextBuildingSlot * 10 + stateSlotCount * 2 + inventory.length + flags.length + 1 + tasks.length) + 100 * heroes.length];
        savePos = 0;
        // The order below is the save format; loadSlot reads in exactly this order, so the two
        // change together.
        put(Actor.goldCount);
        put(Actor.foodCount);
        for (int i = 0; i < 8; i++) {
            put(resources[i]);
        }
        put(nextBuildingId);
        put(firstTravel ? 1 : 0);
        put(nextBuildingSlot);
        for (int i = 0; i < nextBuildingSlot; i++) {
            for (int f = 0; f < 10; f++) {
                put(buildingSlots[i][f]);
            }
        }
        put(stateSlotCount);
        for (int i = 0; i < stateSlotCount; i++) {
            put(stateSlots[i][0]);
            put(stateSlots[i][1]);
        }
        for (int i = 0; i < inventory.length; i++) {
            put(inventory[i]);
        }
        for (int i = 0; i < flags.length; i++) {
            put(flags[i] ? 1 : 0);
        }
        put(tasks.length);
        for (int i = 0; i < tasks.length; i++) {
            put(tasks[i][4]);
        }
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null) {
                // An empty hero slot leaves its 100 bytes zero but is still skipped over, keeping
                // the layout fixed.
                heroes[i].writeData(saveData, savePos);
            }
            savePos += 100;
        }
    }

    static void saveCurrentSlot() {
        // Writes the last snapshot from updateSaveData or loadSlot, so the live state needs
        // updateSaveData first; with no snapshot, only the settings are written.
        if (saveData != null) {
            writeRecord("game", saveData);
        }
        // Settings are two bytes: 1 if muted, then the language.
        writeRecord("settings", new byte[] {(byte) (GameCanvas.soundMuted ? 1 : 0), (byte) language});
    }

    static void loadSettings() {
        byte[] b = readRecord("settings");
        if (b != null) {
            GameCanvas.soundMuted = b[0] == 1;
            // The language byte is read signed.
            language = b[1];
        }
    }

    // a saved game comes back as it was; without one a new game starts
    static void loadSlot() {
        saveData = readRecord("game");
        if (saveData == null) {
            // A new game starts with 150 gold and 30 of resource 4, then builds the level fresh.
            Actor.goldCount = 150;
            resources[4] = 30;
            loadLevel();
            return;
        }
        savePos = 0;
        Actor.goldCount = get();
        Actor.foodCount = get();
        for (int i = 0; i < 8; i++) {
            resources[i] = get();
        }
        nextBuildingId = get();
        firstTravel = get() == 1;
        // Building rows go to a local copy, because loadLevel resets nextBuildingSlot and
        // placeBuilding rebuilds the live rows from this copy.
        int[][] slots = new int[get()][10];
        for (int i = 0; i < slots.length; i++) {
            for (int f = 0; f < 10; f++) {
                slots[i][f] = get();
            }
        }
        stateSlotCount = get();
        for (int i = 0; i < stateSlotCount; i++) {
            stateSlots[i][0] = get();
            stateSlots[i][1] = get();
        }
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = get();
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = get() == 1;
        }
        // The saved task count says how many done marks follow.
        for (int i = 0, n = get(); i < n; i++) {
            tasks[i][4] = get();
        }
        // isLoading stays set through loadLevel, the hero blocks and every placeBuilding below.
        isLoading = true;
        loadLevel();
        // Heroes exist only once loadLevel has run, so their blocks are read after it, from where
        // the earlier sections left savePos.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i] != null) {
                heroes[i].readData(saveData, savePos);
            }
            savePos += 100;
        }
        // a ready building is put back to count out its last moment, which shows its icon again
        for (int i = 0; i < slots.length; i++) {
            int[] s = slots[i];
            placeBuilding(s[0], s[1], s[2], s[3], s[4], s[7] == 11 ? 10 : s[7], s[6]);
            // Slot i is the row placeBuilding just filled, since loadLevel restarted the count at
            // 0; the saved timer and previous state replace the defaults it set.
            buildingSlots[i][5] = s[5];
            buildingSlots[i][9] = s[9];
        }
        isLoading = false;
    }

    private static byte[] readRecord(String name) {
        try {
            // Only record 1 is read; a missing store or any other error gives null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] b) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The first save adds record 1 and later saves overwrite it, so each store keeps a
            // single record; a failure is only logged.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCanvas.log("save failed: " + e);
        }
    }

    static void stopLoop() {
        running = false;
    }

    // fixed point and small maths

    static int shiftLeft8(int v) {
        // Whole pixels to 8.8 fixed point; getHighByte below goes back, flooring negatives.
        return v << 8;
    }

    static int getHighByte(int v) {
        return v >> 8;
    }

    // one device scale: the 128x160 screen is the base, so only the fixed-point step remains
    static int scaleSpeed(int v) {
        return v << 8;
    }

    static int scaleFactor() {
        return 1;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int atLeast(int a, int b) {
        return a > b ? a : b;
    }

    static int clamp(int v, int lo, int hi) {
        // lo is tested before hi.
        return v < lo ? lo : v > hi ? hi : v;
    }

    static boolean pointInRect(int x, int y, int[] r) {
        // Corners are inclusive, in left, top, right, bottom order.
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    static boolean pointInBox(int x, int y, int l, int t, int r, int b) {
        return x >= l && x <= r && y >= t && y <= b;
    }

    static void clearArray(int[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = 0;
        }
    }

    static void copyData(int[] src, short[] dst) {
        // Copies as far as the shorter array reaches, keeping the low 16 bits of each int.
        for (int i = 0; i < dst.length && i < src.length; i++) {
            dst[i] = (short) src[i];
        }
    }

    static int readInt(byte[] b, int off) {
        // Big-endian; writeInt below is its inverse, and the save data uses both.
        return (b[off] << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static void writeInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static void markStart(int id) {
    }

    static void markEnd(int id) {
    }

    // the iso grid

    private static int floorDiv16(int v) {
        // The arithmetic shift floors negatives too: -1 gives -1, so points left of the grid fall
        // on negative tiles.
        return v >> 4;
    }

    static void worldToTile(int px, int py, int[] out) {
        // The two tile axes are x - 2dy and x + 2dy, 16 units to a tile; e.g. (48, originY + 4)
        // gives 40 and 56, which is tile (2, 3).
        int dy = py - originY;
        out[0] = floorDiv16(px - 2 * dy);
        out[1] = floorDiv16(px + 2 * dy);
    }

    static void screenToIso(int px, int py, int[] out) {
        int dy = py - originY;
        out[0] = px - 2 * dy;
        out[1] = px + 2 * dy;
    }

    static void isoToTile(int u, int v, int[] out) {
        out[0] = floorDiv16(u);
        out[1] = floorDiv16(v);
    }

    static void isoCenter(int tx, int ty, int[] out) {
        // Inverse of worldToTile at the tile's middle; the +8 moves from the left corner to the
        // centre, e.g. tile (2, 3) gives (48, originY + 4).
        int x = 8 * (tx + ty) + 8;
        int y = originY + 4 * (ty - tx);
        out[0] = x;
        out[1] = y;
    }

    static void tileToScreen(int tx, int ty, int[] out) {
        // The tile's left corner less the view, i.e. where that corner lands on screen.
        int x = 8 * (tx + ty) - viewX;
        int y = originY + 4 * (ty - tx) - viewY;
        out[0] = x;
        out[1] = y;
    }

    static void screenToTile(int sx, int sy, int[] out) {
        worldToTile(sx + viewX, sy + viewY, out);
    }

    static void projectPoint(int sx, int sy, int[] out) {
        out[0] = sx + viewX;
        out[1] = sy + viewY;
    }

    static int mapWidth() {
        return mapW;
    }

    static int mapHeight() {
        return mapH;
    }

    static int getTile(int tx, int ty) {
        // Off-map tiles read as -1, which isTileBlocked counts as blocked and placement rejects.
        if (tx < 0 || ty < 0 || tx >= mapW || ty >= mapH) {
            return -1;
        }
        return tiles[ty * mapW + tx];
    }

    static void setTile(int tx, int ty, byte v) {
        if (tx >= 0 && ty >= 0 && tx < mapW && ty < mapH) {
            tiles[ty * mapW + tx] = v;
        }
    }

    static int collisionAt(int tx, int ty) {
        return getTile(tx, ty);
    }

    static boolean isTileBlocked(int tx, int ty) {
        int t = getTile(tx, ty);
        // Codes 0, 1 and 13 are passable; anything else, off-map included, blocks.
        return t != 0 && t != 1 && t != 13;
    }

    static boolean isWallAt(int tx, int ty) {
        return isTileBlocked(tx, ty);
    }

    static void markArea(int tx, int ty, int w, int h, int v) {
        // Cells off the map are skipped by setTile, and v is cut to a byte.
        for (int y = ty; y < ty + h; y++) {
            for (int x = tx; x < tx + w; x++) {
                setTile(x, y, (byte) v);
            }
        }
    }

    static boolean isAreaFree(int cx0, int cy0, int cx1, int cy1) {
        // Coordinates are in 4-tile blocks, both ends inclusive; a block that is off the map or
        // nonzero makes the whole area not free.
        int cw = (mapW + 3) >> 2;
        for (int y = cy0; y <= cy1; y++) {
            for (int x = cx0; x <= cx1; x++) {
                if (x < 0 || y < 0 || x >= cw || y >= (mapH + 3) >> 2 || areas[y * cw + x] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    static void centerOn(int px, int py) {
        // x may run from 0 to the grid's width 8 * (mapW + mapH) less the 128-pixel screen; y runs
        // from 0, since originY is 4 * mapW, to the grid's bottom less the 160-pixel screen.
        viewX = clamp(px - 64, 0, 8 * (mapW + mapH) - 128);
        viewY = clamp(py - 80, originY - 4 * mapW, originY + 4 * mapH - 160);
    }

    static void scrollCamera(int speed, int x, int y, int mode) {
        // Speed and mode are ignored: the view jumps straight to the point.
        centerOn(x, y);
    }

    static void drawSprite(int layer, SpriteFont sheet, int frame, int x, int y, int flip, boolean force) {
        Animation.drawSpriteToLayer(layer, sheet, frame, x, y, flip, force);
    }

    // tables

    static int unitIndexOf(int id) {
        // An unknown id falls back to row 0, as it does in buildingDefIndex.
        for (int i = 0; i < unitInfo.length; i++) {
            if (unitInfo[i][0] == id) {
                return i;
            }
        }
        return 0;
    }

    static int buildingDefIndex(int id) {
        for (int i = 0; i < buildingDefs.length; i++) {
            if (buildingDefs[i][0] == id) {
                return i;
            }
        }
        return 0;
    }

    static short findItemIndex(int id) {
        // Unlike the two lookups above, an unknown id gives -1.
        for (short i = 0; i < itemInfo.length; i++) {
            if (itemInfo[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    static short itemForBuilding(int type) {
        return findItemIndex(type);
    }

    static int itemForSlot(int value) {
        return findItemIndex(value);
    }

    static int findBonus(int type) {
        // Matches by the category of the bonus item, itemInfo column 3.
        for (int i = 0; i < activeBonuses.length; i++) {
            if (itemInfo[activeBonuses[i][0]][3] == type) {
                return i;
            }
        }
        return -1;
    }

    private static int currentTask() {
        // The first task not yet done; -1 once all are done, which ends the tutorial.
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i][4] == 0) {
                return i;
            }
        }
        return -1;
    }

    // the current task, when it waits for this kind of target
    private static int findTask(int type, int value) {
        // E.g. with task 0 done, findUnitTask(300) gives 1, since task 1 waits for a tap on actor
        // 300; any other target gives -1.
        int k = currentTask();
        return k >= 0 && tasks[k][0] == type && tasks[k][1] == value ? k : -1;
    }

    static int findUnitTask(int actorId) {
        return findTask(0, actorId);
    }

    static int findBuildingTask(int actorId) {
        return findTask(1, actorId);
    }

    static int findExtraTask(int actorId) {
        return findTask(2, actorId);
    }

    static int findMarkedTask(int actorId) {
        return findTask(3, actorId);
    }

    static int findPlaceTask(int place) {
        return findTask(4, place);
    }

    static boolean isTutorial() {
        return currentTask() >= 0;
    }

    // the locks and hidden icons last as long as the tutorial; each task shows its text once, and
    // a tutorial battle waits while a text shows; a travel task whose marker is gone hands the
    // player back to the task that gave it
    private static void updateTutorial() {
        int k = currentTask();
        // E.g. with task 2 current and no encounter running, task 1's done mark is cleared, so
        // task 1 is current again.
        if (k > 0 && tasks[k][0] == 4 && activeBattle == null) {
            tasks[--k][4] = 0;
        }
        // Locks and icon hiding change only when the tutorial starts or ends, tested against lock
        // 0.
        if (tutorialLocks[0] != k >= 0) {
            for (int i = 0; i < 4; i++) {
                tutorialLocks[i] = k >= 0;
            }
            hideReadyIcons = hideStatusIcons = k >= 0;
        }
        // A task's text waits until no dialog is open.
        if (k >= 0 && k != shownTask && !dialogOpen) {
            shownTask = k;
            showDialog(tasks[k][2], 0, 0, 0, true);
        }
        // Anything reading battlePaused sees the dialog state of this frame.
        battlePaused = dialogOpen;
    }

    static boolean isCutscene() {
        return blockInput;
    }

    // building slots and saved object states

    static int getSlotField(int slot, int field) {
        return buildingSlots[slot][field];
    }

    static void setSlotField(int slot, int field, int v) {
        buildingSlots[slot][field] = v;
    }

    private static short[] slotDef(int slot) {
        return buildingDefs[buildingDefIndex(buildingSlots[slot][3])];
    }

    static int getWidthTiles(int slot) {
        return slotDef(slot)[5];
    }

    static int getHeightTiles(int slot) {
        return slotDef(slot)[6];
    }

    static int getDuration(int slot) {
        // Build seconds per level times the level; e.g. type 10 at level 2 takes 20 * 2 = 40
        // seconds.
        return slotDef(slot)[7] * buildingSlots[slot][4];
    }

    static int getCooldown(int slot) {
        return slotDef(slot)[8];
    }

    static int getHarvestAmount(int slot) {
        // Coins per level times the level; e.g. type 10 at level 2 gives 20.
        return slotDef(slot)[9] * buildingSlots[slot][4];
    }

    static int getRentValue(int slot) {
        // Five times the harvest amount; e.g. type 11 at level 1 gives 4 * 1 * 5 = 20 gold.
        return slotDef(slot)[9] * buildingSlots[slot][4] * 5;
    }

    static void placeBuilding(int actorId, int tx, int ty, int type, int level, int state, int facing) {
        // The row takes its type before slotDef reads it, since slotDef looks the type up through
        // the row.
        int slot = nextBuildingSlot++;
        int[] s = buildingSlots[slot];
        s[0] = actorId;
        s[1] = tx;
        s[2] = ty;
        s[3] = type;
        s[4] = level;
        // Only a category-0 type starts with its cooldown running, in milliseconds; e.g. type 11
        // starts at 60000.
        s[5] = slotDef(slot)[3] == 0 ? slotDef(slot)[8] * 1000 : 0;
        s[6] = facing;
        s[7] = state;
        s[9] = 0;
        short[] def = slotDef(slot);
        // A kind-62 actor record holding the sheet and frame from the type, the type, level and
        // facing, and in column 19 the slot, which drawMenu and upgrade read back as stats[19].
        int[] record = new int[23];
        record[0] = 62;
        record[1] = actorId;
        record[5] = def[1];
        record[6] = def[2];
        record[7] = -1;
        record[8] = 1;
        record[9] = def[4];
        record[12] = type;
        record[13] = level;
        record[14] = facing;
        record[18] = def[3];
        record[19] = slot;
        // a building record read while loading keeps its kind and stays where placeAt puts it
        boolean loading = isLoading;
        isLoading = true;
        Actor a = Actor.create(record);
        isLoading = loading;
        a.activate();
        isoCenter(tx, ty, tmpRect);
        // Moving 8 pixels left of the centre puts the actor on the tile's left corner, in 8.8.
        a.placeAt(shiftLeft8(tmpRect[0] - 8), shiftLeft8(tmpRect[1]));
        a.setState(state);
    }

    static int findStateSlot(int actorId) {
        // Linear search over the rows handed out so far; -1 when the actor has none.
        for (int i = 0; i < stateSlotCount; i++) {
            if (stateSlots[i][0] == actorId) {
                return i;
            }
        }
        return -1;
    }

    static int allocStateSlot() {
        return stateSlotCount++;
    }

    // economy

    // resource 1 is gold, 2 food, 3 gems and 4 energy
    static int resource(int res) {
        // Resources 1 and 2 read Actor's gold and food counters; the others read resources.
        return res == 1 ? Actor.goldCount : res == 2 ? Actor.foodCount : resources[res];
    }

    static void addResource(int res, int amount) {
        if (res == 1) {
            Actor.goldCount += amount;
        } else if (res == 2) {
            Actor.foodCount += amount;
        } else {
            resources[res] += amount;
        }
    }

    static boolean spend(int res, int amount) {
        // On failure nothing is taken and the shortfall is kept; e.g. 30 gold against a price of
        // 50 leaves pendingValue 20.
        if (resource(res) >= amount) {
            addResource(res, -amount);
            return true;
        }
        pendingValue = amount - resource(res);
        return false;
    }

    static int getPendingValue() {
        return pendingValue;
    }

    static void setPending(int kind, int value) {
        // kind is ignored.
        pendingValue = value;
    }

    static void addItem(int item, int count) {
        inventory[item] += count;
    }

    static void changeItemCount(int item, int delta) {
        addItem(item, delta);
    }

    static void beginBatch() {
        batchDepth++;
    }

    static void endBatch() {
        batchDepth--;
    }

    static void applyItem(int id) {
        addItem(findItemIndex(id), 1);
    }

    // applyEffect (op 86), logEvent (Actor), addMapObject (op 82) and the empty calls of ops 13,
    // 29, 33 and 43 below: what they change is not visible in their callers, so they change nothing
    static void applyEffect(int id) {
    }

    static void addStat(int idx, int v) {
        gameStats[idx] += v;
    }

    static void logEvent(int event, int count, int id) {
    }

    static void setVariable(int a, int b) {
        variables[a] = b;
    }

    // flags and world state

    static void setFlag(int idx, boolean v) {
        flags[idx] = v;
    }

    static void updateFlag(int idx, boolean v, boolean notify) {
        flags[idx] = v;
    }

    static void setQuestFlag(int group, int id, boolean v) {
        marks[group][id] = v;
    }

    static void setMarked(int group, int id, boolean notify) {
        marks[group][id] = true;
    }

    static void clearMarked(int group, int id, boolean notify) {
        marks[group][id] = false;
    }

    static boolean conditionHolds(int group, int id, int bit, int value) {
        // True when either the bit of variables[group] or the mark at [group][id] matches value;
        // e.g. value 1 holds if the bit is set or the mark is true.
        return ((variables[group] >> bit & 1) == value) || (marks[group][id] == (value != 0));
    }

    static void setVariableBit(int group, int id, int bit) {
        // id is ignored; only the group's bit changes.
        variables[group] |= 1 << bit;
    }

    static void clearVariableBit(int group, int id, int bit) {
        variables[group] &= ~(1 << bit);
    }

    static void setLayerItem(int a, int b, int c, int d, int e) {
    }

    static void initObject(int id, boolean a, boolean b) {
    }

    static void resetGesture() {
    }

    static void setPhaseTwo() {
    }

    static void stopAmbient() {
    }

    static void resetSpeedTimer() {
    }

    static void clearSlots() {
    }

    static void refreshScene() {
        // paint clears it after the next frame redraws the actors.
        mapDirty = true;
    }

    // creates the level's actors afresh from their records and activates them
    static void loadLevel() {
        // Clears markers and actor lists first, then reads /level.bin: a short actor count, then
        // for each actor a short length and that many shorts as its record.
        clearEffects();
        Actor.clearLists();
        unitCount = 0;
        nextBuildingSlot = 0;
        byte[] level = readResource("/level.bin");
        int pos = 2;
        for (int n = GameCanvas.readShort(level, 0); n > 0; n--) {
            int[] record = new int[GameCanvas.readShort(level, pos)];
            pos += 2;
            for (int i = 0; i < record.length; i++) {
                record[i] = GameCanvas.readShort(level, pos);
                pos += 2;
            }
            Actor.create(record);
        }
        // Every actor is activated before the pass below reads their data.
        Actor.activateAll();
        for (Actor a = Actor.layerLists[0]; a != null; a = a.next) {
            // Kinds 61 and 64 take their attack icon from unitInfo column 3, using their data
            // value 1 as the row; kind-20 actors fill heroes and units in list order.
            if (a.kind == 61 || a.kind == 64) {
                a.attackMode = unitInfo[a.getDataValue(1)][3];
            } else if (a.kind == 20 && unitCount < units.length) {
                heroes[unitCount] = a;
                units[unitCount++] = a;
            }
        }
        // The view starts centred on the first place's pixel.
        centerOn(places[0][1], places[0][2]);
        mapDirty = true;
    }

    static void addMapObject(int a, int b, int c, int d, int e, int f, int g, int h) {
    }

    // effect actors (travel markers) stand over the actor they belong to
    static void addEffect(Actor target, Actor fx, int param) {
        // The marker starts 24 + param pixels above its target, in 8.8; e.g. param 0 puts it 24
        // pixels up.
        effectTargets[effectCount] = target;
        effects[effectCount++] = fx;
        fx.setPosition(target.worldX, target.worldY - shiftLeft8(24 + param), true);
    }

    static void clearEffects() {
        // Markers are unlinked and returned to the pool newest first, leaving no effects.
        while (effectCount > 0) {
            Actor fx = effects[--effectCount];
            fx.unlink();
            Actor.releaseToPool(fx);
        }
    }

    static void setPendingSeq(int seq) {
        pendingSeq = seq;
    }

    // screens, menus, dialogs, texts, sound

    // a new screen starts with no fighter picked for a chained attack
    static void switchTo(int screen) {
        currentScreen = screen;
        allowRetarget = false;
    }

    static void openMenu(int id) {
        // Opening replaces anything stacked, so closing it afterwards leaves no menu.
        menu = id;
        menuBelow = -1;
    }

    // a dialog over the open menu, which comes back when the dialog closes
    static void pushMenu(int id) {
        menuBelow = menu;
        menu = id;
    }

    private static void closeMenu() {
        menu = menuBelow;
        menuBelow = -1;
    }

    private static String buildingName(int type) {
        return GameCanvas.getText(itemInfo[itemForBuilding(type)][4]);
    }

    // a script's dialog shows its text until a key or a tap closes it
    private static void drawDialog(Graphics g) {
        // A lower panel with the dialog text wrapped to 116 pixels; text 1 sits at the bottom
        // left, over the left soft key.
        g.setColor(0x182838);
        g.fillRect(2, 110, 124, 48);
        g.setColor(0x80a0c0);
        g.drawRect(2, 110, 123, 47);
        String text = GameCanvas.getText(dialogTextRef);
        font.drawWrapped(g, text, font.wrapText(text, 116, false), 6, 114, 0, -1, 20, 0, false);
        font.drawText(g, GameCanvas.getText(1), 6, 146, 20);
    }

    private static void drawMenu(Graphics g) {
        if (dialogOpen) {
            drawDialog(g);
        }
        if (currentScreen == 17) {
            g.setColor(0x302818);
            g.fillRect(14, 60, 100, 40);
            // Text 160 when battleOutcome is positive, else 161, with text 1 beneath.
            font.drawText(g, GameCanvas.getText(battleOutcome > 0 ? 160 : 161), 64, 70, 17);
            font.drawText(g, GameCanvas.getText(1), 64, 86, 17);
        }
        if (menu < 0) {
            return;
        }
        String title = null;
        String line = null;
        // The focused building's slot, or -1 when the focused actor is not kind 62; the building
        // menus below index buildingSlots with it, so they need a building focused.
        int slot = focusedActor == null || focusedActor.kind != 62 ? -1 : focusedActor.stats[19];
        switch (menu) {
            case 49:
            case 50:
            case 56:
                title = buildingName(buildingSlots[slot][3]) + " " + GameCanvas.getText(3220) + " " + buildingSlots[slot][4];
                // Menu 50 shows the name and level without a price.
                if (menu != 50) {
                    line = GameCanvas.getText(120) + " " + upgradePrice(slot);
                }
                break;

            case 51:
            case 60:
                title = buildingName(buildingSlots[slot][3]);
                // Progress is 100 less the time left as a share of the whole build; the +1 keeps a
                // zero duration from giving a zero divisor. E.g. 10000 ms left of 20 s gives 100 *
                // 10000 / 20001 = 49, shown as 51%.
                line = GameCanvas.getText(121) + " " + (100 - clamp(100 * buildingSlots[slot][5] / (getDuration(slot) * 1000 + 1), 0, 100)) + "%";
                break;

            case 30:
                title = infoText;
                break;

            case 33:
                title = dialogText;
                break;

            case 43:
                title = GameCanvas.getText(shortageTitle);
                line = GameCanvas.getText(shortageText) + " " + shortageAmount;
                break;

            case 18:
                title = GameCanvas.getText(unitInfo[focusedActor.getDataValue(1)][9]);
                break;

            case SOUND_MENU:
                // Page 0 shows text 124 when muted and 123 otherwise; pages 1 and 2 show 125 and
                // 126.
                title = GameCanvas.getText(optionPage > 0 ? 124 + optionPage : GameCanvas.soundMuted ? 124 : 123);
                break;

            case BUILD_MENU:
                title = GameCanvas.getText(122) + " " + buildingName(buildingDefs[buildType][0]);
                line = GameCanvas.getText(120) + " " + buildingDefs[buildType][10];
                break;
        }
        g.setColor(0x302818);
        g.fillRect(2, 100, 124, 58);
        g.setColor(0xc0a060);
        g.drawRect(2, 100, 123, 57);
        // A second line appears only when the case set one.
        String text = line == null ? title : title + "\n" + line;
        font.drawWrapped(g, text, font.wrapText(text, 116, false), 6, 104, 0, -1, 20, 0, false);
        font.drawText(g, GameCanvas.getText(1), 6, 146, 20);
        // Text 2 is right-aligned at the right edge, over the right soft key.
        font.drawText(g, GameCanvas.getText(2), 122, 146, 24);
    }

    // the menu's choice does what its caller prepared it for
    private static void confirmMenu() {
        int id = menu;
        // The menu closes before the action, so a menu the action opens, such as the shortage
        // menu, stays open.
        closeMenu();
        switch (id) {
            case 49:
            case 56:
                upgrade(focusedActor);
                break;

            case 33:
                // A dialog menu collects rent for text 142, travels for 585 and otherwise just
                // closes.
                if (dialogTextId == 142) {
                    collectRent(focusedActor);
                } else if (dialogTextId == 585) {
                    proceed();
                }
                break;

            case 18:
                startInteraction();
                break;

            case BUILD_MENU:
                startPlacing(buildType);
                break;

            case SOUND_MENU:
                if (optionPage == 0) {
                    GameCanvas.soundMuted = !GameCanvas.soundMuted;
                } else {
                    // the phone opens the link; the game saves and stops when it must exit first
                    updateSaveData();
                    new Thread(optionPage == 1 ? new InfoPageTask() : new NewVersionTask()).start();
                }
                break;
        }
    }

    private static int upgradePrice(int slot) {
        // Price per level times the next level; e.g. type 10 at level 1 costs 50 * 2 = 100.
        return slotDef(slot)[10] * (buildingSlots[slot][4] + 1);
    }

    private static void shortage() {
        setPending(0, getPendingValue());
        // Shows the shortfall that spend left in pendingValue, with texts 152 and 146 and sound
        // 30.
        openMenu(43);
        playSound(30);
        shortageText = 146;
        shortageTitle = 152;
        shortageAmount = getPendingValue();
    }

    // an upgrade is paid now and built over getDuration seconds at the new level
    static void upgrade(Actor a) {
        int slot = a.stats[19];
        if (!spend(1, upgradePrice(slot))) {
            shortage();
            return;
        }
        // The level rises only once paid; stats[13] follows it, as record column 13 held the level
        // at creation.
        buildingSlots[slot][4]++;
        a.stats[13] = (short) buildingSlots[slot][4];
        a.setState(12);
        a.startBuildTimer();
    }

    static void collectRent(Actor a) {
        int slot = a.stats[19];
        addResource(1, getRentValue(slot));
        // Element 25 flashes the gold half of the HUD.
        animateHud(4, 25, 14, 0, 512);
        a.setState(10);
        // The cooldown restarts in milliseconds; when countTimers runs it out with the building in
        // state 10, the building asks for rent again.
        buildingSlots[slot][5] = getCooldown(slot) * 1000;
    }

    // placing a new building: the footprint follows the pointer or the arrows until confirmed
    static void startPlacing(int type) {
        // type is a row of buildingDefs here, whereas placeBuilding takes a type id.
        short[] def = buildingDefs[type];
        // The type goes into the next free row so the footprint's slot getters work;
        // nextBuildingSlot does not advance, so the row stays free.
        buildingSlots[nextBuildingSlot][3] = def[0];
        placingActor = Actor.create(new int[] {62, -1, 0, 0, 0, def[1], def[2], -1, 1, def[4], 0, 0, def[0], 1, 0, 0, 0, 0, def[3], nextBuildingSlot, 0, 0, 0});
        placingActor.activate();
        placingId = -1;
        // The footprint starts under the screen centre.
        movePlacing(viewX + 64, viewY + 80);
    }

    static void movePlacing(int px, int py) {
        worldToTile(px, py, placeTile);
        int slot = placingActor.stats[19];
        int w = getWidthTiles(slot);
        int h = getHeightTiles(slot);
        // Snaps the footprint to the tile's left corner, in 8.8.
        placingActor.setPosition(shiftLeft8(8 * (placeTile[0] + placeTile[1])), shiftLeft8(originY + 4 * (placeTile[1] - placeTile[0])), true);
        placementValid = !placingActor.isBlocked();
        // Every footprint tile must have code 0; off-map tiles read -1 and fail.
        for (int y = placeTile[1]; y < placeTile[1] + h; y++) {
            for (int x = placeTile[0]; x < placeTile[0] + w; x++) {
                if (getTile(x, y) != 0) {
                    placementValid = false;
                }
            }
        }
    }

    static void confirmPlacing() {
        // An invalid spot only plays sound 30 and keeps the footprint.
        if (!placementValid) {
            playSound(30);
            return;
        }
        int type = placingActor.stats[12];
        // Priced at column 10, the level-1 price; a failed payment drops the footprint before the
        // shortage menu opens.
        if (!spend(1, slotDef(placingActor.stats[19])[10])) {
            cancelPlacing();
            shortage();
            return;
        }
        cancelPlacing();
        // The new building's record holds the corner pixel, the type id and level 1.
        Actor.create(new int[] {62, nextBuildingId++, 8 * (placeTile[0] + placeTile[1]), originY + 4 * (placeTile[1] - placeTile[0]), 0, 0, 0, -1, 1, 0, 0, 0, type, 1, 0});
        logEvent(7, 1, type);
        mapDirty = true;
    }

    static void cancelPlacing() {
        placingActor.unlink();
        placingActor.kind = -1;
        placingActor = null;
    }

    static void showDialog(int text, int speaker, int style, int place, boolean modal) {
        // Only the text is kept; speaker, style, place and modal are ignored.
        dialogTextRef = text;
        dialogOpen = true;
    }

    static void closeDialog() {
        dialogTextRef = -1;
        dialogOpen = false;
        focusedDialog = null;
    }

    static void setMessage(int x, int y, String text) {
        // World pixels; paint places the bubble relative to the view.
        messageX = x;
        messageY = y;
        message = text;
    }

    static void closeBattleMessage() {
        message = null;
    }

    static void getHudRect(int[] out, int panel, int element) {
        // Element 25 maps to x 0, 11 to 64 and anything else to 96; each box is 32 by 14.
        int x = element == 25 ? 0 : element == 11 ? 64 : 96;
        out[0] = x;
        out[1] = 0;
        out[2] = x + 32;
        out[3] = 14;
    }

    // a counter that was just credited flashes for half a second
    static void animateHud(int panel, int element, int anim, int a, int b) {
        // The same element mapping picks one of the three flash counters.
        hudFlash[element == 25 ? 0 : element == 11 ? 1 : 2] = 500;
    }

    static void setHudFrame(int panel, int element, int what, int value) {
    }

    // coins or goods pop out of (fx, fy) and are picked up by a tap or on their own
    static void spawnItem(int item, int amount, int flag, int fx, int fy) {
        // A kind-21 actor carries the item and amount; item is an itemInfo row, which gives the
        // icon sheet and frame.
        Actor a = Actor.create(new int[] {21, -1, 0, 0, 0, item, amount, flag});
        a.sprite = new Animation();
        a.sprite.setImage(sprites[itemInfo[item][1]]);
        a.frameIndex = itemInfo[item][2];
        a.setPosition(fx, fy, true);
        a.setState(32);
    }

    static void spawnPickupText(int fx, int fy, String label, int amount, int bonus, boolean flag) {
        spawnText(label + " +" + amount, 1500, 0, fx, fy, 0, 0xffffff, 2, 5);
    }

    // a text that rises from a world position for ms milliseconds
    static void spawnText(String s, int ms, int a, int fx, int fy, int b, int color, int c, int d) {
        // Once all 8 entries are used, each new text overwrites entry 0.
        int i = textCount < texts.length ? textCount++ : 0;
        texts[i] = s;
        // fx and fy are 8.8 and are stored as whole pixels.
        textPos[i][0] = fx >> 8;
        textPos[i][1] = fy >> 8;
        textPos[i][2] = ms;
        textPos[i][3] = color;
    }

    private static void drawTexts(Graphics g) {
        for (int i = 0; i < textCount; i++) {
            int[] t = textPos[i];
            // Each text rises one pixel per paint, not per millisecond; spent entries stay in the
            // table but are skipped.
            if (t[2] > 0) {
                t[2] -= GameCanvas.frameDelta;
                t[1] -= 1;
                g.setColor(t[3]);
                font.drawText(g, texts[i], t[0] - viewX, t[1] - viewY, 17);
            }
        }
    }

    // sound effects play once on slot 0, which pause and resume hold and release
    static void playSound(int id) {
        // Negative ids play nothing.
        if (id >= 0) {
            Animation.playSound(0, id, 1, 0, 0);
        }
    }

    // encounters, travel, battles

    // no open menu, no script on the actor and not in a fight
    static boolean canInteract(Actor a) {
        // States 100 to 140 count as fighting; e.g. 120 blocks, 141 does not.
        return menu < 0 && a.script == null && (a.state < 100 || a.state > 140);
    }

    // the focused actor's script runs as the encounter; its travel markers last 30 seconds
    static void startInteraction() {
        // A tap on the tutorial's current target marks that task done first.
        int k = findUnitTask(focusedActor.actorId);
        if (k >= 0) {
            tasks[k][4] = 1;
        }
        // Any earlier encounter ends before a script player is acquired for this one.
        endEncounter();
        ScriptPlayer sp = ScriptPlayer.acquire();
        sp.reset();
        sp.setActor(focusedActor);
        activeBattle = sp;
        encounterTimer = 30000;
        // The script comes from unitInfo column 1 of the actor's row.
        sp.play(unitInfo[focusedActor.getDataValue(1)][1], -1);
    }

    private static void endEncounter() {
        // Ending clears the markers and releases the script players.
        if (activeBattle != null) {
            clearEffects();
            ScriptPlayer.releaseAll();
            activeBattle = null;
        }
    }

    static boolean skipFirstTravel() {
        return false;
    }

    static int markerPlace(Actor marker) {
        // The marker's animation number halved is the place; e.g. animations 2 and 3 both give
        // place 1.
        return marker.sprite.anim >> 1;
    }

    // travel to the place the encounter's marker stored in its flags[3]
    static void proceed() {
        // flags[3] indexes places; the encounter ends before the screen changes and the view
        // centres on the place.
        int[] place = places[activeBattle.flags[3]];
        firstTravel = false;
        travelAllowed = true;
        endEncounter();
        switchTo(place[0]);
        centerOn(place[1], place[2]);
        mapDirty = true;
    }

    static Actor createSpawnA(int kind) {
        // kind is ignored; both spawners return whatever Actor.obtainActor gives.
        return Actor.obtainActor();
    }

    static Actor createSpawnB(int kind) {
        return Actor.obtainActor();
    }

    static void resolveAttack() {
    }
}
