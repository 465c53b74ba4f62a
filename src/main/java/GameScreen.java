import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/*
 * The game: the Canvas the MIDlet shows, its loop, and the state and tables that Actor and
 * ScriptPlayer share. World positions are 8.8 fixed point; the town and map use a 16 by 8
 * isometric grid whose tile (0, 0) has its left corner at (0, originY).
 */
final class GameScreen extends Canvas implements Runnable {

    static GameScreen instance;
    private GloftGATP midlet;
    private Display display;
    private static boolean running;
    private static boolean paused;
    private Thread thread;

    // screen and camera
    static int currentScreen = 19;
    static int viewX;
    static int menuCount;
    static int frameCounter;
    static int[] tmpRect = new int[8];
    static int nextScreenParam;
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
    static int textOffsetY = -(20 << 8);
    static String infoText;
    static int infoTextId;
    static String dialogText;
    static int dialogTextId;

    // the iso map: tiles, blocking codes and the coarse (tile / 4) grid
    private static int mapW;
    private static int mapH;
    private static int originY;
    private static byte[] tiles;
    private static byte[] areas;

    // tables, rows as the callers read them
    // items: 0 id, 3 category (0 gold, 1 food), 4 name text, 8 value, 9 defence
    static short[][] itemInfo = {
        {3, 0, 0, 0, 100, 0, 0, 0, 0, 0},
        {4, 0, 0, 1, 101, 0, 0, 0, 0, 0}
    };
    // encounter types: 0 id, 5 travel cost, 9 text, 13 stationary (>= 0) or wandering (-1)
    static short[][] unitInfo = {
        {1, 0, 0, 0, 0, 5, 0, 0, 0, -1, 0, 0, 0, -1}
    };
    // building types: 0 id, 1 sheet, 2 frame, 3 category (0 decoration, 1 producer, 2 special),
    // 4 palette, 5 and 6 footprint tiles, 7 build seconds per level, 8 cooldown seconds,
    // 9 coins per level
    static short[][] buildingDefs = {
        {1, 0, 3, 1, 0, 3, 3, 20, 30, 10},
        {2, 0, 7, 0, 0, 2, 2, 10, 0, 0},
        {3, 0, 11, 2, 0, 3, 3, 30, 0, 0}
    };
    static int[] categoryTypes = new int[32];
    static int[][] activeBonuses = new int[0][2];
    static int[][] tasks = new int[0][5];
    static boolean[] tutorialLocks = new boolean[4];
    static boolean[] flags = new boolean[96];
    static int[] gameStats = new int[20];
    private static boolean[][] marks = new boolean[64][64];
    private static int[] variables = new int[64];

    // building slots: 0 actor id, 1 tile x, 2 tile y, 3 type, 4 level, 5 timer ms, 6 facing,
    // 7 state, 9 previous state
    private static int[][] buildingSlots = new int[32][10];
    static int nextBuildingSlot;
    static int[][] stateSlots = new int[64][2];
    private static int stateSlotCount;
    static boolean isLoading;

    // economy
    private static int[] resources = new int[8];
    private static int[] inventory = new int[64];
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
    static Actor placingActor;
    static int placingId = -1;
    static boolean placementValid;
    static Actor cursor;
    static Actor selectedUnit;
    static Actor hudMenu;
    static int[] extraPoints;
    static boolean firstTravel = true;
    static boolean travelAllowed = true;
    static int travelMode;
    static int portalTimer;
    static boolean hideReadyIcons;
    static boolean hideStatusIcons;
    static boolean battlePaused;
    static boolean allowRetarget;
    static boolean heroFell;
    static int baseScale = 1;

    // menus and dialogs
    private static int menu = -1;
    private static int menuReturn = -1;
    static boolean active;
    static ScriptPlayer focusedDialog;
    private static int dialogTextRef = -1;
    private static String message;
    private static int messageX;
    private static int messageY;

    // scripts and battles
    static ScriptPlayer activeBattle;
    static ScriptPlayer overlay;
    static ScriptPlayer battleScript;
    static Actor[] units = new Actor[8];
    static int unitCount;
    static Actor[] units2 = new Actor[5];
    static int battleResult;
    static int totalEnemyHp;
    static int remainingHpPercent;
    static long battleStartTime;
    static int counterA;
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

    // saving
    static String cacheName;
    static String cachePath;

    GameScreen(GloftGATP midlet, Display display) {
        instance = this;
        this.midlet = midlet;
        this.display = display;
        setFullScreenMode(true);
    }

    void init() {
        Actor.initPool();
        ScriptPlayer.initPool();
        ScriptPlayer.loadData(readResource("/script.bin"));
        Animation.initAudio(5);
        Animation.initLayers(128, 160, 48, 24);
        SpriteFont sheet = new SpriteFont();
        sheet.decodeFrames(readResource("/sheet.bin"), 0);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = sheet;
        }
        font = new SpriteFont();
        font.decodeFrames(readResource("/font.bin"), 0);
        byte[] tab = readResource("/font.tab");
        short[] glyphs = new short[tab.length / 2];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = GameCanvas.readShort(tab, i * 2);
        }
        font.loadGlyphTable(glyphs);
        font.cacheFrames(0, 0, -1, 0);
        SpriteFont tileset = new SpriteFont();
        tileset.decodeFrames(readResource("/tiles.bin"), 0);
        byte[] map = readResource("/map.bin");
        mapW = GameCanvas.readShort(map, 4);
        mapH = GameCanvas.readShort(map, 6);
        originY = 4 * mapW;
        tiles = new byte[mapW * mapH];
        areas = new byte[((mapW + 3) >> 2) * ((mapH + 3) >> 2)];
        int cells = GameCanvas.readShort(map, 0) * GameCanvas.readShort(map, 2);
        byte[] cover = new byte[cells];
        System.arraycopy(map, 8, cover, 0, cells);
        Animation.createBackLayer(0, 0, 0, 128, 160, 0);
        Animation.layerParams[0][4] = 0x3c8c3c;
        Animation.setupLayer(1, map, cover, null, tileset, false, 0, 0, 0);
        loadLevel();
        display.setCurrent(this);
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    static byte[] readResource(String name) {
        try {
            InputStream in = GameScreen.class.getResourceAsStream(name);
            byte[] buf = new byte[in.available()];
            int n = 0;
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
        paused = false;
        display.setCurrent(this);
    }

    void pause() {
        paused = true;
    }

    void pushScene(int scene) {
        menuReturn = currentScreen;
        switchTo(scene == 0 ? 19 : scene);
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            GameCanvas.frameDelta = (int) (now - last);
            last = now;
            if (!paused) {
                step();
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    // one frame of game time, GameCanvas.frameDelta long
    static void step() {
        frameCounter++;
        ScriptPlayer.tick();
        Actor.updateActors(currentScreen);
        countTimers();
    }

    private static void countTimers() {
        for (int i = 0; i < nextBuildingSlot; i++) {
            if (buildingSlots[i][5] > 0) {
                buildingSlots[i][5] -= GameCanvas.frameDelta;
            }
        }
        if (portalTimer > 0) {
            portalTimer -= GameCanvas.frameDelta;
        }
    }

    protected void paint(Graphics g) {
        GameCanvas.graphics = g;
        Actor.layoutActors(currentScreen);
        if (mapDirty) {
            Animation.layerParams[0][9] = 1;
        }
        Animation.setLayerOffset(0, viewX, menuCount);
        Animation.drawLayer(g, 0, 0, 0);
        Actor.drawAll(0, 0, viewX - 64, menuCount - 64, viewX + 192, menuCount + 224, mapDirty);
        mapDirty = false;
        Animation.drawLayer(g, 0, 0, 0);
        Animation.layerParams[1][13] = viewX;
        Animation.layerParams[1][14] = menuCount;
        Animation.drawLayer(g, 0, 0, 1);
        GameCanvas.graphics = g;
        Actor.dispatchEvent(currentScreen);
        Actor.drawSelection();
        drawHud(g);
    }

    private static void drawHud(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 0, 128, 14);
        font.drawText(g, "G " + GameCanvas.formatNumber(Actor.goldCount, language), 2, 3, 20);
        font.drawText(g, "F " + GameCanvas.formatNumber(Actor.foodCount, language), 66, 3, 20);
    }

    // input: the pointer taps what is under it and drags the camera; keys scroll and tap

    private static int pressX;
    private static int pressY;
    private static int dragX;
    private static int dragY;
    private static boolean dragged;
    private static Actor pressed;

    protected void pointerPressed(int x, int y) {
        pressX = dragX = x;
        pressY = dragY = y;
        dragged = false;
        pressed = actorAt(x, y);
        if (pressed != null) {
            pressed.handleEvent(8, currentScreen);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (abs(x - pressX) + abs(y - pressY) > 6) {
            dragged = true;
        }
        if (dragged) {
            scroll(dragX - x, dragY - y);
            dragX = x;
            dragY = y;
        }
    }

    protected void pointerReleased(int x, int y) {
        if (pressed != null) {
            pressed.handleEvent(9, currentScreen);
        }
        if (!dragged) {
            tap(x, y);
        }
        pressed = null;
    }

    // the front-most actor under the point: list 0 runs back to front
    private static Actor actorAt(int x, int y) {
        Actor hit = null;
        for (Actor a = Actor.layerLists[0]; a != null; a = a.next) {
            if (a.active && (a.checkHit(x, y) || a.checkInteract(x, y) || a.hitTest(x, y))) {
                hit = a;
            }
        }
        return hit;
    }

    private static void tap(int x, int y) {
        Actor a = actorAt(x, y);
        if (a != null) {
            selectedActor = a;
            a.handleEvent(6, currentScreen);
        } else {
            selectedActor = null;
        }
    }

    private static void scroll(int dx, int dy) {
        centerOn(viewX + 64 + dx, menuCount + 80 + dy);
    }

    protected void keyPressed(int key) {
        keyRepeated(key);
        if (key == -5) {
            tap(64, 80);
        } else if (key == -6 || key == -7) {
            menu = -1;
        }
    }

    protected void keyRepeated(int key) {
        if (key == -1) {
            scroll(0, -12);
        } else if (key == -2) {
            scroll(0, 12);
        } else if (key == -3) {
            scroll(-12, 0);
        } else if (key == -4) {
            scroll(12, 0);
        }
    }

    // lifecycle calls from the MIDlet and the cleanup tasks

    static void updateActors() {
    }

    static void saveCurrentSlot() {
    }

    static void loadSettings() {
    }

    static void clearTimerFlag() {
        running = false;
    }

    // fixed point and small maths

    static int shiftLeft8(int v) {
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
        return v < lo ? lo : v > hi ? hi : v;
    }

    static boolean pointInRect(int x, int y, int[] r) {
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
        for (int i = 0; i < dst.length && i < src.length; i++) {
            dst[i] = (short) src[i];
        }
    }

    static int readInt(byte[] b, int off) {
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
        return v >> 4;
    }

    static void worldToTile(int px, int py, int[] out) {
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
        int x = 8 * (tx + ty) + 8;
        int y = originY + 4 * (ty - tx);
        out[0] = x;
        out[1] = y;
    }

    static void tileToScreen(int tx, int ty, int[] out) {
        int x = 8 * (tx + ty) - viewX;
        int y = originY + 4 * (ty - tx) - menuCount;
        out[0] = x;
        out[1] = y;
    }

    static void screenToTile(int sx, int sy, int[] out) {
        worldToTile(sx + viewX, sy + menuCount, out);
    }

    static void projectPoint(int sx, int sy, int[] out) {
        out[0] = sx + viewX;
        out[1] = sy + menuCount;
    }

    static int mapWidth() {
        return mapW;
    }

    static int mapHeight() {
        return mapH;
    }

    static int getTile(int tx, int ty) {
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

    static boolean isBlockedScaled(int tx, int ty) {
        int t = getTile(tx, ty);
        return t != 0 && t != 1 && t != 13;
    }

    static boolean isWallAt(int tx, int ty) {
        return isBlockedScaled(tx, ty);
    }

    static void markArea(int tx, int ty, int w, int h, int v) {
        for (int y = ty; y < ty + h; y++) {
            for (int x = tx; x < tx + w; x++) {
                setTile(x, y, (byte) v);
            }
        }
    }

    static boolean isAreaFree(int cx0, int cy0, int cx1, int cy1) {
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
        viewX = clamp(px - 64, 0, 8 * (mapW + mapH) - 128);
        menuCount = clamp(py - 80, originY - 4 * mapW, originY + 4 * mapH - 160);
    }

    static void scrollCamera(int speed, int x, int y, int mode) {
        centerOn(x, y);
    }

    static void drawSprite(int layer, SpriteFont sheet, int frame, int x, int y, int flip, boolean force) {
        Animation.playerSetFrames(layer, sheet, frame, x, y, flip, force);
    }

    // tables

    static int unitIndexOf(int id) {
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
        for (int i = 0; i < activeBonuses.length; i++) {
            if (itemInfo[activeBonuses[i][0]][3] == type) {
                return i;
            }
        }
        return -1;
    }

    private static int findTask(int column, int value) {
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i][4] == 0 && tasks[i][column] == value) {
                return i;
            }
        }
        return -1;
    }

    static int findEnabledActor(int actorId) {
        return findTask(0, actorId);
    }

    static int findActorTask(int actorId) {
        return findTask(1, actorId);
    }

    static int findExtraTask(int actorId) {
        return findTask(2, actorId);
    }

    static int findMarkedTask(int actorId) {
        return findTask(3, actorId);
    }

    static int findPlaceTask(int place) {
        return findTask(3, place);
    }

    static boolean isTutorial() {
        return tasks.length > 0 && tasks[tasks.length - 1][4] == 0;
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
        return slotDef(slot)[7] * buildingSlots[slot][4];
    }

    static int getCooldown(int slot) {
        return slotDef(slot)[8];
    }

    static int getHarvestAmount(int slot) {
        return slotDef(slot)[9] * buildingSlots[slot][4];
    }

    static int getRentValue(int slot) {
        return slotDef(slot)[9] * buildingSlots[slot][4] * 5;
    }

    static void placeBuilding(int actorId, int tx, int ty, int type, int level, int state, int facing) {
        int slot = nextBuildingSlot++;
        int[] s = buildingSlots[slot];
        s[0] = actorId;
        s[1] = tx;
        s[2] = ty;
        s[3] = type;
        s[4] = level;
        s[5] = 0;
        s[6] = facing;
        s[7] = state;
        s[9] = 0;
        short[] def = slotDef(slot);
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
        a.placeAt(shiftLeft8(tmpRect[0] - 8), shiftLeft8(tmpRect[1]));
        a.setState(state);
    }

    static int findStateSlot(int actorId) {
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

    static void addResource(int res, int amount) {
        resources[res] += amount;
    }

    static boolean spend(int res, int amount) {
        if (resources[res] >= amount) {
            resources[res] -= amount;
            return true;
        }
        pendingValue = amount - resources[res];
        return false;
    }

    static int getPendingValue() {
        return pendingValue;
    }

    static void setPending(int kind, int value) {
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

    static boolean ensureSlot(int a, int b, int c, int v) {
        return ((variables[a] >> c & 1) == v) || (marks[a][b] == (v != 0));
    }

    static void addById(int a, int b, int c) {
        variables[a] |= 1 << c;
    }

    static void removeById_Uint32(int a, int b, int c) {
        variables[a] &= ~(1 << c);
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
        mapDirty = true;
    }

    // creates the level's actors from their records and activates them
    static void loadLevel() {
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
        Actor.updateAll();
        centerOn(8 * (mapW + mapH) / 2, originY);
        mapDirty = true;
    }

    static void addMapObject(int a, int b, int c, int d, int e, int f, int g, int h) {
    }

    static void addEffect(Actor target, Actor fx, int param) {
    }

    static void clearEffects() {
    }

    static void setPendingSeq(int seq) {
        pendingSeq = seq;
    }

    // screens, menus, dialogs, texts, sound

    static void switchTo(int screen) {
        currentScreen = screen;
    }

    static void openMenu(int id) {
        menuReturn = currentScreen;
        menu = id;
    }

    static void pushMenu(int id) {
        openMenu(id);
    }

    static void showDialog(int text, int speaker, int style, int place, boolean modal) {
        dialogTextRef = text;
        active = true;
    }

    static void closeDialog() {
        dialogTextRef = -1;
        active = false;
        focusedDialog = null;
    }

    static void setMessage(int x, int y, String text) {
        messageX = x;
        messageY = y;
        message = text;
    }

    static void closeBattleMessage() {
        message = null;
    }

    static void getHudRect(int[] out, int panel, int element) {
        int x = element == 25 ? 2 : element == 11 ? 44 : 86;
        out[0] = x;
        out[1] = 2;
        out[2] = x + 40;
        out[3] = 12;
    }

    static void animateHud(int panel, int element, int anim, int a, int b) {
    }

    static void setHudFrame(int panel, int element, int what, int value) {
    }

    static void spawnItem(int item, int amount, int flag, int fx, int fy) {
    }

    static void spawnPickupText(int fx, int fy, String label, int amount, int bonus, boolean flag) {
    }

    static void spawnText(String s, int ms, int a, int fx, int fy, int b, int color, int c, int d) {
    }

    static void playSound(int id) {
        if (id >= 0) {
            Animation.playSound(0, id, 1, 0, 0);
        }
    }

    // encounters, travel, battles

    static boolean canInteract(Actor a) {
        return menu < 0 && a.town == null;
    }

    static void startInteraction() {
    }

    static boolean skipFirstTravel() {
        return false;
    }

    static int encodeDestination(Actor marker) {
        return marker.sprite.anim >> 1;
    }

    static void proceed() {
    }

    static Actor createSpawnA(int kind) {
        return Actor.obtainActor();
    }

    static Actor createSpawnB(int kind) {
        return Actor.obtainActor();
    }

    static void resolveAttack() {
    }
}
