/**
 * Keeps map objects loaded from int records, plus actors spawned at run time, in five static
 * doubly linked lists chosen by listIndex. create puts record types 50, 51/52, 53 and 55 in lists
 * 1-4 and every other type in list 0, the only list that is updated and drawn. Each frame
 * layoutActors unlinks the actors near the view, depth-sorts them with compareDepth and relinks
 * them at the head of list 0. Actors it culls stay behind with sortKey Integer.MAX_VALUE, and the
 * drawing loops stop at the first of them. updateActors and drawActors then send events to
 * handleEvent, which branches on kind and drives the runState phases through setState.
 */
final class Actor {

    /**
     * Links within the list named by listIndex; unlink clears both and insertSorted, insertBefore,
     * insertAfter and pushFront rewrite them, so nothing else should touch them.
     */
    Actor next;
    Actor prev;
    private Actor target;
    /**
     * -1 means the actor is in no list: unlink then returns at once, and insertSorted skips its
     * own unlink.
     */
    int listIndex = -1;
    int actorId;
    /**
     * Chooses the branch in load, activate and handleEvent. -1 marks an actor that handleEvent
     * unlinks on its next update event; load, activate and the kind-62 update set it, as does
     * state 21 before unlinking.
     */
    int kind;
    // world position in 8.8 fixed point
    int worldX;
    int worldY;
    /**
     * Fixed-point velocity. step scales it by GameCanvas.frameDelta / 1000, while state 32 adds it
     * raw on each update.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Destination of the current move; moveTo stores it in screen or world units depending on its
     * flag, and projectiles keep their target here.
     */
    int destX;
    int destY;
    int targetX;
    int targetY;
    /**
     * Remaining time of the current leg, computed by moveTo as distance * 1000 / velocity and
     * counted down by frameDelta in the kind 20, 21 and 64 update branches.
     */
    private int moveTimer;
    /**
     * Accumulates frameDelta for kind 64 and is reset by every setState, so it measures time spent
     * in the current state; the idle roll in state 40 waits until it passes 5000.
     */
    private int idleTimer;
    /**
     * Pixel position relative to the view, (worldX >> 8) - GameScreen.viewX; it is refreshed by
     * updateScreenPos and by layoutActors for each actor in list 0.
     */
    int screenX;
    int screenY;
    /**
     * First criterion in compareDepth: an actor on a higher layer always sorts later and so is
     * painted over lower ones. load sets 1 by default, 2 for kind 21, and 0 or 3 for kind 60 by
     * stats[11].
     */
    int layer;
    /**
     * Snapshot of sortKey taken by insertSorted before it searches, so the comparison uses the key
     * the actor had on entry.
     */
    private int depthKey;
    /**
     * Position key in list 0. layoutActors sets Integer.MAX_VALUE on culled actors and 0 on
     * visible ones, and after a full sort it sets each visible actor's queue index. drawActors and
     * drawAll stop at the first MAX_VALUE.
     */
    private int sortKey;
    /**
     * Passed to the draw and bounds calls; bit 0 mirrors the frame horizontally, which
     * hitTestFrame and layoutActors reproduce by reflecting x offsets.
     */
    int facing;
    /**
     * Palette index for setPaletteIndex; when it is non-negative, load also sets bit frameParam in
     * GameScreen.paletteMask for the sheet.
     */
    int frameParam;
    /**
     * Per-kind record copied from the load data, with length fixed by kind (6 to 25 entries);
     * indices mean different things per kind, so read them only together with kind.
     */
    short[] stats;
    /**
     * Only pool actors get this int[4]. Projectiles keep their effect type in [0] and the start
     * point of their arc in [1] and [2].
     */
    private int[] extraData;
    /**
     * Animation used while frameIndex is negative; kinds 60-62 with a fixed frame draw from
     * GameScreen.sprites[sheetIndex] instead.
     */
    Animation sprite;
    /**
     * Index into GameScreen.sprites used by kinds 60-62 when hasFixedFrame is true.
     */
    int sheetIndex = 0;
    /**
     * drawAll paints only actors with this set, while kinds 60-63 paint themselves in the draw
     * event only while it is false, so each such actor is drawn by exactly one of the two passes.
     */
    boolean visible;
    /**
     * When false, kinds 20 and 64 skip their update branch entirely, and kind 62 turns itself into
     * kind -1 on the next update.
     */
    boolean collidable;
    /**
     * An inactive actor is not drawn by handleEvent (it returns -1 for the draw event), fails
     * hitTest and is culled by layoutActors.
     */
    boolean active;
    boolean unlinkOnRelease;
    /**
     * Non-negative means a single fixed frame (hasFixedFrame); -1 means the actor shows sprite's
     * current animation frame.
     */
    int frameIndex;
    /**
     * 0-7 come from the sixteen sectors of setFacing and 8/9 from its two-way mode;
     * directionalFrame adds it, minus 8 for the two-way values, to a base animation.
     */
    int direction;
    /**
     * Non-zero draws an animated icon above kinds 61 and 64 unless the actor is selected; values
     * 1, 3, 4, 5 and 6 pick icon animations 1, 2, 3, 4 and 6, anything else icon 1.
     */
    int attackMode;
    /**
     * Draws the pulsing marker above kinds 21, 23, 61, 62 and 64 while in view; load sets it when
     * GameScreen.findMarkedTask finds the actor id, and completing a tutorial task clears it.
     */
    boolean selectable;
    boolean interactive;
    /**
     * Latched by hasNearbyTarget once a fighting kind-64 actor comes within 100 px; after that the
     * method returns it without scanning.
     */
    private boolean nearTarget;
    /**
     * Set by the kind-64 update during a cutscene while the actor is active and in view; while
     * true it stops idle wandering.
     */
    private boolean inSafeZone;
    /**
     * Result of the visibility test in updateActors; it gates updates and drawing and is reused by
     * layoutActors on the next pass.
     */
    private boolean onScreen = false;
    /**
     * Head and tail of each of the five lists; insertion and unlink keep both in step, and an
     * empty list has both null.
     */
    static Actor[] layerLists = new Actor[5];
    static Actor[] layerTails = new Actor[5];
    /**
     * Holds the visible non-marker actors found by one layoutActors pass; it has room for 300, the
     * deferred queue for 64 markers.
     */
    private static Actor[] drawQueue = new Actor[300];
    private static int drawCount;
    private static Actor[] deferredQueue = new Actor[64];
    private static int deferredCount;
    /**
     * Head of list 0 after the last layout. If it is visible again, layoutActors takes the
     * incremental sort path starting from it.
     */
    private static Actor lastQueued;
    /**
     * Tile-space footprint from layoutActors: [0] and [2] are the x range and [3] and [1] the y
     * range, as updateFootprint loops from [0] to [2] and from [3] to [1].
     */
    public short[] corners = new short[4];
    public static final int[] noPoints = new int[0];
    /**
     * Eight ints holding four x,y points of the frame relative to the actor; layoutActors also
     * reuses it as the output of the tile conversions.
     */
    private static int[] scratchBounds = new int[8];
    public boolean hasHit;
    private static int walkFrameStep;
    /**
     * The initializer assigns walkFrameStep as a side effect, so walkFrameStep holds shiftLeft8(8)
     * * 3 / 2 and this field three times that; state 41 passes walkFrameStep to moveTo as its
     * walking speed.
     */
    private static int frameStepC = (walkFrameStep = GameScreen.shiftLeft8(8) * 3 / 2) * 3;
    private static int runFrameStep;
    /**
     * Same pattern: runFrameStep receives shiftLeft8(8) * 3 / 2, which state 41 uses for the
     * faster legs it picks 30% of the time.
     */
    private static int altFrameStepInit = (runFrameStep = GameScreen.shiftLeft8(8) * 3 / 2) * 3;
    /**
     * Each wander leg moves half of this diagonally in x and y, offset by 4500 in y, with the sign
     * alternating between legs.
     */
    private static int wanderStep = ConstantHolder.WANDER_STEP;
    public static Animation floatText = null;
    /**
     * Lazily sized to 36; actors entering state 20 register at index stats[6], and state 21 clears
     * that slot, so stats[6] must stay below 36.
     */
    public static Actor[] players;
    /**
     * Initial horizontal speed of a dropped item in state 32; jumpSpeed is its upward speed and
     * gravity is added to the vertical speed on each update.
     */
    private static int walkSpeed = GameScreen.scaleSpeed(10);
    private static int jumpSpeed = GameScreen.scaleSpeed(10);
    private static int gravity = GameScreen.scaleSpeed(20);
    /**
     * Speed for moveTo while an awarded item flies to its HUD target in state 34.
     */
    private static int flySpeed = GameScreen.shiftLeft8(500);
    static final int scanRange = GameScreen.shiftLeft8(48);
    /**
     * Running totals added by harvest; goldLevel and foodLevel are derived from them there and
     * resetCounters zeroes all four.
     */
    public static int goldCount = 0;
    public static int foodCount = 0;
    public static int goldLevel = 0;
    public static int foodLevel = 0;
    /**
     * Preallocated reusable actors. poolHead is the lowest occupied slot and poolTail the lowest
     * empty slot, each -1 when none exists, and obtainActor and releaseToPool keep both
     * invariants.
     */
    private static Actor[] pool;
    private static boolean poolReady;
    private static int poolHead;
    private static int poolTail;
    /**
     * Battle controller for this actor; it supplies the front and back rosters, opponent search
     * and per-actor slots.
     */
    ScriptPlayer script;
    /**
     * Current opponent in the battle states; state 102 picks one and also hands this actor to the
     * opponent when the opponent has none.
     */
    Actor targetActor;
    /**
     * Reset by setState and incremented on every handleEvent call that passes the gate, draw
     * events included, so thresholds such as 72 in state 110 count events, not frames.
     */
    int stateTicks;
    public int state;
    /**
     * State before the last change; storeState writes it to slot field 9 except while in state 16.
     */
    private int prevState;
    public int phase;
    int savedState;
    private int wanderX = 0;
    private int wanderY = 0;
    private boolean wanderFlip = false;
    // per attack type: type id, ranged flag, ..., wait range, attack animations, ...
    private static int[] typeTable = {
        3, 0, 1, 2, 7, 204, 204, 204, 50, 20,
        4, 0, 1, 2, 7, 212, 212, 212, 11, 20,
        5, 1, 1, 2, 7, 140, 156, 156, 3, 20,
        6, 1, 3, 0, 5, 172, 188, 188, 9, 20,
        7, 1, 5, 20, 25, 220, 220, 220, 12, 20,
        8, 1, 5, 2, 7, 294, 294, 294, 9, 20
    };
    /**
     * Same values as column 5 of typeTable, indexed by getTypeIndex, giving each type its first
     * attack animation.
     */
    private static int[] attackAnims = {
        204, 212, 140, 172, 220, 294
    };
    public static boolean enabled = true;
    /**
     * Counts opponents brought to zero hp that are not kind 20; penalizeParty credits its kills to
     * frontActors[0].
     */
    public int killCount = 0;
    /**
     * Number of stateTicks to wait in state 106, drawn from the wait range in columns 3 and 4 of
     * the type's typeTable row.
     */
    private int waitTimeBase;
    /**
     * Backup of the tiles under a kind-22 footprint: bytes 0-3 hold the tile rectangle and the
     * rest the old tile values, x outer and y inner, so at most 60 tiles fit.
     */
    private byte[] savedData;
    /**
     * Lazily created overlay for kind 23 that is drawn clipped to show how much of the encounter
     * timer has passed.
     */
    private Animation effectSprite;
    /**
     * A pinned kind-62 actor shows an info message instead of its menu when tapped, and hides its
     * ready icon in state 11.
     */
    public boolean pinned = false;
    /**
     * Marker actor spawned when state 10 moves to 11; updateTargetPos keeps it on this actor, and
     * collecting in state 11 unlinks it and clears the reference.
     */
    public Actor partner;
    /**
     * Set by spawnChild; layoutActors inserts each deferred marker right after its owner, so owner
     * must be linked in list 0 by then.
     */
    private Actor owner;
    /**
     * Pause before the next wander leg in state 41; while positive, the kind-64 idle roll is also
     * skipped.
     */
    private int wanderTimer;

    /**
     * Maps the record type in data[0] to a list: 50 to 1, 51 and 52 to 2, 53 to 3, 55 to 4,
     * anything else such as 62 to list 0.
     */
    public static Actor create(int[] data) {
        int list = 0;
        if (50 == data[0]) {
            list = 1;
        } else if (51 != data[0] && 52 != data[0]) {
            if (53 == data[0]) {
                list = 3;
            } else if (55 == data[0]) {
                list = 4;
            }
        } else {
            list = 2;
        }
        // load must run before insertSorted, and since sortKey is still 0 the new actor lands
        // before the first node whose key is at least 0, normally the head.
        Actor actor = new Actor();
        actor.load(data);
        insertSorted(actor, list);
        return actor;
    }

    /**
     * activate can reach setState and the state 21 enter code, which unlinks the actor, so each
     * next pointer is read before the call to keep the walk going.
     */
    static void activateAll() {
        for (int i1 = 0; i1 < 5; i1++) {
            Actor a1;
            Actor a2 = null;
            for (a1 = layerLists[i1]; a1 != null; a1 = a2) {
                a2 = a1.next;
                a1.activate();
            }
        }
    }

    /**
     * Only list 0 is updated. Inside the 128 x 160 view an actor counts as on screen directly;
     * outside a wider window it does not; in between a coarse box decides for kinds other than 61
     * and 62 and a bounds overlap test decides the rest.
     */
    static void updateActors(int i1) {
        Actor a1 = layerLists[0];
        while (a1 != null) {
            Actor a2 = a1.next;
            // Coarse window from -280 to 408 in x and above 0 up to 440 in y; outside it the actor
            // is off screen without a bounds test.
            if (a1.screenX > -280 && a1.screenX <= 408 && a1.screenY > 0 && a1.screenY <= 440) {
                if (a1.screenX >= 0 && a1.screenX <= 128 && a1.screenY >= 0 && a1.screenY <= 160) {
                    a1.onScreen = true;
                } else if (a1.kind != 61 && a1.kind != 62 && (a1.screenX <= -140 || a1.screenX > 198 || a1.screenY <= 0 || a1.screenY > 300)) {
                    a1.onScreen = false;
                } else {
                    a1.onScreen = a1.overlapsView(true, -140, -140, 198, 230);
                }
            } else {
                a1.onScreen = false;
            }
            // Off-screen actors are skipped unless they are kind 21 or in a battle state 100-140,
            // so falling items and fights keep running out of view.
            if (!a1.onScreen && a1.kind != 21 && (a1.state < 100 || a1.state > 140)) {
                a1 = a2;
                continue;
            }
            // Actors without a script that are not stationary, and any fighting actor, get the
            // full update event, which also advances the animation; the rest only advance the
            // animation.
            if ((a1.script == null && !a1.isStationary()) || (a1.state >= 100 && a1.state <= 140)) {
                a1.handleEvent(2, GameScreen.currentScreen);
            } else {
                a1.updatePlayback();
            }
            a1 = a2;
        }
    }

    /**
     * Walks list 0 in its sorted order, back to front, and stops at the first culled node, so only
     * actors placed by layoutActors receive draw events.
     */
    static void drawActors(int i1) {
        Actor a1;
        for (a1 = layerLists[0]; a1 != null && a1.sortKey != Integer.MAX_VALUE; a1 = a1.next) {
            if (a1.onScreen) {
                if (a1.active) {
                    a1.handleEvent(3, GameScreen.currentScreen);
                }
            }
        }
    }

    /**
     * Paints the frames of visible actors in list 0 up to the first culled node, skipping kind -1,
     * at their world pixel positions inside the rectangle left i3, top i4, right i5, bottom i6,
     * passing i2 and z to each drawSprite call. Kind 62 records with stats[18] == 2 outside state
     * 12 also get an icon and a centred label.
     */
    static void drawAll(int i1, int i2, int i3, int i4, int i5, int i6, boolean z) {
        Actor a1 = layerLists[0];
        while (a1 != null) {
            if (a1.sortKey == Integer.MAX_VALUE) {
                break;
            } else if (a1.visible && a1.overlapsView(false, i3, i4, i5, i6)) {
                if (a1.kind != -1) {
                    // Fixed-frame kinds 60-62 draw from the shared sheet at sheetIndex; every
                    // other actor draws from its own sprite's sheet.
                    if (a1.hasFixedFrame() && (a1.kind == 60 || a1.kind == 61 || a1.kind == 62)) {
                        GameScreen.sprites[a1.sheetIndex].setPaletteIndex(a1.frameParam);
                        GameScreen.drawSprite(i2, GameScreen.sprites[a1.sheetIndex], a1.frameIndex, GameScreen.getHighByte(a1.worldX), GameScreen.getHighByte(a1.worldY), a1.facing, z);
                    } else {
                        a1.sprite.sheet.setPaletteIndex(a1.frameParam);
                        GameScreen.drawSprite(i2, a1.sprite.sheet, a1.frameIndex, GameScreen.getHighByte(a1.worldX), GameScreen.getHighByte(a1.worldY), a1.facing, z);
                    }
                }
                if (a1.kind == 62 && a1.stats[18] == 2 && a1.state != 12) {
                    int[] ai = GameScreen.tmpRect;
                    a1.getBounds(ai, true);
                    // + binds tighter than >>, so this is the midpoint of left and right; the next
                    // line puts y a quarter of the height above the bottom, e.g. top 40 and bottom
                    // 80 give 70.
                    ai[0] = ai[0] + ai[2] >> 1;
                    ai[1] = ai[3] - (ai[3] - ai[1] >> 2);
                    GameScreen.projectPoint(GameScreen.tmpRect[0], GameScreen.tmpRect[1], GameScreen.tmpRect);
                    int i10 = GameScreen.tmpRect[0];
                    int i11 = GameScreen.tmpRect[1];
                    GameScreen.drawSprite(i2, GameScreen.sprites[8], 66, i10, i11, a1.facing, z);
                    GameScreen.font.setPaletteIndex(1);
                    // The label is the text for id 3220 followed by stats[13]; each glyph is given
                    // a third of its bounds width, and the total is measured first so the string
                    // can be centred on the icon.
                    String s1 = (new StringBuffer()).append(GameCanvas.getText(3220)).append(" ").append(a1.stats[13]).toString();
                    char[] ac = s1.toCharArray();
                    int[] ai1 = new int[ac.length];
                    int total = 0;
                    for (int i14 = 0; i14 < ac.length; i14++) {
                        int i15 = GameScreen.font.glyphLookup(ac[i14]);
                        ai1[i14] = GameScreen.font.getBoundsWidth(i15) / 3;
                        total += ai1[i14];
                    }

                    int i12 = 0;
                    for (int i17 = 0; i17 < ac.length; i17++) {
                        int j2 = GameScreen.font.glyphLookup(ac[i17]);
                        GameScreen.drawSprite(i2, GameScreen.font, j2, i10 - total / 2 + i12, i11 + 5, a1.facing, z);
                        i12 += ai1[i17];
                    }

                }
            }
            a1 = a1.next;
        }
    }

    /**
     * unlink on the head removes it and moves the head along, so the loop empties the list; the
     * tail is cleared afterwards as well.
     */
    static void clearLists() {
        for (int i1 = 0; i1 < 5; i1++) {
            while (layerLists[i1] != null) {
                layerLists[i1].unlink();
            }
            if (layerTails[i1] != null) {
                layerTails[i1] = null;
            }
        }

    }

    /**
     * Inserts a1 ahead of a2 in list i1 and makes it the head when a2 was first; it does not touch
     * the tail, which stays correct because a2 remains after it.
     */
    private static void insertBefore(Actor a1, Actor a2, int i1) {
        if (a2 == null) {
            // no culled actor ends the list: the actor goes last
            Actor a3 = layerLists[i1];
            // Appending walks from the head, so the list must hold at least one node; layoutActors
            // has always pushed one by the time it calls this.
            while (a3.next != null) {
                a3 = a3.next;
            }
            insertAfter(a1, a3, i1);
            return;
        }
        a1.listIndex = i1;
        a1.next = a2;
        a1.prev = a2.prev;
        if (a2.prev != null) {
            a2.prev.next = a1;
        }
        a2.prev = a1;
        if (a1.prev == null) {
            layerLists[i1] = a1;
        }
    }

    /**
     * Links a1 directly after a2 and updates the tail when a1 becomes last; a2 must already be in
     * list i1.
     */
    private static void insertAfter(Actor a1, Actor a2, int i1) {
        a1.listIndex = i1;
        if (a2.next != null) {
            a2.next.prev = a1;
        }
        a1.next = a2.next;
        a1.prev = a2;
        a2.next = a1;
        if (a1.next == null) {
            layerTails[i1] = a1;
        }
    }

    /**
     * Makes a1 the head of list i1; when the list was empty it also becomes the tail, otherwise
     * the tail is left as it was.
     */
    private static void pushFront(Actor a1, int i1) {
        a1.listIndex = i1;
        if (layerLists[i1] == null) {
            layerLists[i1] = a1;
            layerTails[i1] = a1;
            a1.next = null;
            a1.prev = null;
            return;
        }
        layerLists[i1].prev = a1;
        a1.next = layerLists[i1];
        a1.prev = null;
        layerLists[i1] = a1;
    }

    /**
     * Keeps list i1 ordered by sortKey: the actor goes before the first node whose key is at least
     * its own, so equal keys go ahead of existing ones, e.g. keys 0, 3, MAX plus a new 3 gives 0,
     * 3(new), 3, MAX.
     */
    static void insertSorted(Actor a1, int i1) {
        if (a1.listIndex != -1) {
            a1.unlink();
        }
        a1.listIndex = i1;
        a1.depthKey = a1.sortKey;
        Actor a3 = null;
        Actor a5;
        for (a5 = layerLists[i1]; a5 != null; a5 = a5.next) {
            if (a1.depthKey <= a5.sortKey) {
                break;
            }
            a3 = a5;
        }

        a1.prev = a3;
        a1.next = a5;
        if (a3 == null) {
            layerLists[i1] = a1;
        } else {
            a3.next = a1;
        }
        if (a5 != null) {
            a5.prev = a1;
        } else {
            layerTails[i1] = a1;
        }
    }

    /**
     * Linear scan of list i2 returning the first actor whose actorId is i1, or null.
     */
    static Actor findById(int i1, int i2) {
        for (Actor a1 = layerLists[i2]; a1 != null; a1 = a1.next) {
            if (a1.actorId == i1) {
                return a1;
            }
        }

        return null;
    }

    /**
     * Rebuilds the order of list 0 each frame. Visible actors are unlinked into the queues, their
     * tile footprints computed, then either relinked incrementally around last frame's head or
     * selection-sorted and pushed to the front; markers go after their owners and culled actors
     * stay at the back.
     */
    static void layoutActors(int i1) {
        Actor a1 = layerLists[0];
        drawCount = 0;
        deferredCount = 0;
        int i2 = Animation.screenConfig[2];
        int i3 = Animation.screenConfig[5];
        while (a1 != null) {
            Actor a2 = a1.next;
            a1.screenX = (a1.worldX >> 8) - GameScreen.viewX;
            a1.screenY = (a1.worldY >> 8) - GameScreen.viewY;
            // Far outside the view (x outside -280..268 or y outside -280..440) the actor stays in
            // the list as culled without any bounds work.
            if (a1.screenX <= -280 || a1.screenX > 268 || a1.screenY <= -280 || a1.screenY > 440) {
                a1.sortKey = Integer.MAX_VALUE;
            } else if ((a1.active && a1.onScreen) || (a1.active && a1.overlapsView(true, -i2, -i3, 128 + (i2 << 1), 160 + (i3 << 1)))) {
                a1.unlink();
                // markers drawn with their owner are placed after sorting
                if (a1.actorId != -119 && a1.actorId != -999) {
                    drawQueue[drawCount] = a1;
                    a1.sortKey = 0;
                    drawCount++;
                } else {
                    deferredQueue[deferredCount] = a1;
                    a1.sortKey = 0;
                    deferredCount++;
                }
            } else {
                a1.sortKey = Integer.MAX_VALUE;
            }
            a1 = a2;
        }
        // For each queued actor, fill scratchBounds with four frame points relative to the actor,
        // then turn points 0, 1 and 2 into tile coordinates for corners.
        for (int i4 = 0; i4 < drawCount; i4++) {
            Actor a5 = drawQueue[i4];
            int[] ai1 = scratchBounds;
            int i5 = a5.facing;
            boolean hasSheet;
            if (a5.hasFixedFrame() && (a5.kind == 60 || a5.kind == 61 || a5.kind == 62)) {
                hasSheet = GameScreen.sprites[a5.sheetIndex] != null;
            } else {
                hasSheet = a5.sprite != null && a5.sprite.sheet != null;
            }
            if (hasSheet) {
                SpriteFont sheet;
                if (a5.hasFixedFrame() && (a5.kind == 60 || a5.kind == 61 || a5.kind == 62)) {
                    sheet = GameScreen.sprites[a5.sheetIndex];
                } else {
                    sheet = a5.sprite.sheet;
                }
                boolean flag = false;
                if (a5.frameIndex >= 0) {
                    int[] ai3 = sheet.frameIndices(a5.frameIndex, ai1, 0, -1);
                    if (ai3 != null) {
                        flag = true;
                    }
                    if (flag && a5.kind == 62 && a5.stats[18] == 2) {
                        // points beyond the first three are kept for the building outline
                        GameScreen.extraPoints = new int[ai3.length - 6];
                        for (int i8 = 0; i8 < ai3.length / 2; i8++) {
                            if (i8 < 3) {
                                ai1[i8 << 1] = ai3[i8 << 1];
                                ai1[(i8 << 1) + 1] = ai3[(i8 << 1) + 1];
                            } else {
                                GameScreen.extraPoints[i8 - 3 << 1] = ai3[i8 << 1];
                                GameScreen.extraPoints[(i8 - 3 << 1) + 1] = ai3[(i8 << 1) + 1];
                            }
                        }

                    }
                    // Mirrored frames shift each point's x by the difference between the right and
                    // left extents, e.g. left 10 px and right 30 px from the anchor shift x by 20.
                    if (flag && (i5 & 1) != 0) {
                        a5.getBounds(GameScreen.tmpRect, true);
                        for (int k3 = 0; k3 < 4; k3++) {
                            ai1[k3 << 1] = ai1[k3 << 1] + (GameScreen.tmpRect[2] - a5.screenX) - (a5.screenX - GameScreen.tmpRect[0]);
                        }

                    }
                } else if (a5.sprite.anim >= 0) {
                    if (sheet.alignedBounds(a5.sprite.anim, a5.sprite.frame, ai1, 0, -1) != null) {
                        flag = true;
                    }
                    if (flag && (i5 & 1) != 0) {
                        a5.getBounds(GameScreen.tmpRect, true);
                        for (int l3 = 0; l3 < 4; l3++) {
                            ai1[l3 << 1] = ai1[l3 << 1] + (GameScreen.tmpRect[2] - a5.screenX) - (a5.screenX - GameScreen.tmpRect[0]);
                        }

                    }
                }
                // When no frame data was found, all four points are zeroed, so the footprint
                // collapses to the actor's own tile.
                if (!flag) {
                    for (int l3 = 0; l3 < 4; l3++) {
                        ai1[(l3 << 1) + 1] = 0;
                        ai1[l3 << 1] = 0;
                    }

                }
            }
            // Points are offset from the world pixel position before conversion; point 0 supplies
            // corners[0] and [1], point 1 only corners[3] and point 2 only corners[2].
            int l3 = a5.worldX >> 8;
            int l6 = a5.worldY >> 8;
            int j6 = l3 + scratchBounds[0];
            int i7 = l6 + scratchBounds[1];
            int k7 = l3 + scratchBounds[2];
            int j = l6 + scratchBounds[3];
            int k = l3 + scratchBounds[4];
            int l = l6 + scratchBounds[5];
            GameScreen.screenToIso(j6, i7, scratchBounds);
            GameScreen.isoToTile(scratchBounds[0], scratchBounds[1], scratchBounds);
            a5.corners[0] = (short) scratchBounds[0];
            a5.corners[1] = (short) scratchBounds[1];
            GameScreen.screenToIso(k7, j, scratchBounds);
            GameScreen.isoToTile(scratchBounds[0], scratchBounds[1], scratchBounds);
            a5.corners[3] = (short) scratchBounds[1];
            GameScreen.screenToIso(k, l, scratchBounds);
            GameScreen.isoToTile(scratchBounds[0], scratchBounds[1], scratchBounds);
            a5.corners[2] = (short) scratchBounds[0];
        }

        boolean flag1 = false;
        // Incremental path: if last frame's head is visible again, it is pushed to the front and
        // each later queue entry that sorts in front of the current chain end is linked after it.
        if (lastQueued != null) {
            int j1 = -1;
            for (int l1 = 0; l1 < drawCount; l1++) {
                if (drawQueue[l1] == lastQueued) {
                    j1 = l1;
                    break;
                }
            }

            if (j1 != -1) {
                Actor a7 = drawQueue[j1];
                pushFront(a7, 0);
                drawQueue[j1] = null;
                for (int i6 = j1 + 1; i6 < drawCount; i6++) {
                    Actor a3 = drawQueue[i6];
                    if (compareDepth(a7, a3) == 1) {
                        insertAfter(a3, a7, 0);
                        a7 = a3;
                        drawQueue[i6] = null;
                    }
                }

                // The remaining entries are inserted before the first linked node that sorts in
                // front of them, or before the first culled node, or last.
                for (int j2 = 0; j2 < drawCount; j2++) {
                    Actor a12;
                    if ((a12 = drawQueue[j2]) != null) {
                        Actor a15;
                        Actor a13;
                        for (a15 = layerLists[0]; a15 != null && a15.sortKey != Integer.MAX_VALUE; a15 = a13) {
                            a13 = a15.next;
                            if (compareDepth(a12, a15) == 1) {
                                break;
                            }
                        }

                        insertBefore(a12, a15, 0);
                    }
                }

                flag1 = true;
            }
        }
        // Full path: each pass moves the frontmost of entries 0..i6 into slot i6, so the queue
        // ends ordered back to front; pushing from the last entry down leaves list 0 in that same
        // order.
        if (!flag1) {
            for (int i6 = drawCount - 1; i6 >= 0; i6--) {
                Actor a4 = drawQueue[i6];
                int k2 = i6;
                for (int k5 = i6 - 1; k5 >= 0; k5--) {
                    Actor a10 = drawQueue[k5];
                    if (compareDepth(drawQueue[k2], a10) == 1) {
                        k2 = k5;
                    }
                }

                if (i6 != k2) {
                    drawQueue[i6] = drawQueue[k2];
                    drawQueue[k2] = a4;
                }
            }

            for (int j5 = drawCount - 1; j5 >= 0; j5--) {
                Actor a5;
                (a5 = drawQueue[j5]).sortKey = j5;
                pushFront(a5, 0);
            }

        }
        // Markers with ids -119 and -999 are linked right after their owners so they paint over
        // them; owner must be non-null and linked.
        for (int k1 = 0; k1 < deferredCount; k1++) {
            insertAfter(deferredQueue[k1], deferredQueue[k1].owner, 0);
        }

        lastQueued = layerLists[0];
    }

    /**
     * Returns 1 when a2 belongs in front of a1, -1 when a1 belongs in front and 0 for a tie. Layer
     * decides first; then, along whichever tile axis separates the footprint centres more, a
     * disjoint range decides, and worldY breaks what is left.
     */
    private static int compareDepth(Actor a1, Actor a2) {
        if (a2.layer > a1.layer) {
            return 1;
        }
        if (a2.layer < a1.layer) {
            return -1;
        }
        // Footprint centres; >> applies to the sum, so each is the midpoint of the range rounded
        // down.
        int i1 = a2.corners[0] + a2.corners[2] >> 1;
        int i2 = a2.corners[1] + a2.corners[3] >> 1;
        int i3 = a1.corners[0] + a1.corners[2] >> 1;
        int i4 = a1.corners[1] + a1.corners[3] >> 1;
        int i5 = Math.abs(i3 - i1);
        // Example: a1 spans x 2..3 and y 5..6, a2 spans x 2..3 and y 1..2; the y gap 4 is not
        // smaller than the x gap 0 and 5 > 2, so -1 puts a1 in front.
        if (Math.abs(i4 - i2) >= i5) {
            if (a1.corners[3] > a2.corners[1]) {
                return -1;
            }
            if (a2.corners[3] > a1.corners[1]) {
                return 1;
            }
            if (a2.worldY > a1.worldY) {
                return 1;
            }
            return a2.worldY >= a1.worldY ? 0 : -1;
        }
        // Along x a wholly smaller range sorts in front, while along y a wholly larger range does.
        if (a1.corners[2] < a2.corners[0]) {
            return -1;
        }
        if (a2.corners[2] < a1.corners[0]) {
            return 1;
        }
        // Ties fall back to fixed-point worldY, where the larger value sorts in front and equal
        // values return 0.
        if (a2.worldY > a1.worldY) {
            return 1;
        }
        return a2.worldY >= a1.worldY ? 0 : -1;
    }

    /**
     * Detaches the actor from its list, repairing head and tail when it was first or last; calling
     * it on an unlinked actor does nothing.
     */
    final void unlink() {
        if (listIndex == -1) {
            return;
        }
        if (next == null) {
            layerTails[listIndex] = prev;
        }
        if (prev != null) {
            prev.next = next;
        } else {
            layerLists[listIndex] = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        listIndex = -1;
        next = null;
        prev = null;
    }

    /**
     * Resets common fields from the record (kind, id, position shifted into fixed point, layer 1,
     * hidden, no fixed frame, state 0) and then copies kind-specific data into stats. Unknown
     * kinds become -1, inactive and non-collidable.
     */
    public final void load(int[] i) {
        kind = i[0];
        actorId = i[1];
        worldX = GameScreen.shiftLeft8(i[2]);
        worldY = GameScreen.shiftLeft8(i[3]);
        layer = 1;
        visible = false;
        frameIndex = -1;
        frameParam = -1;
        state = 0;
        direction = 1;
        attackMode = 0;
        // Actors listed by GameScreen.findMarkedTask start selectable, which draws the marker icon
        // over them.
        if (GameScreen.findMarkedTask(actorId) >= 0) {
            selectable = true;
        } else {
            selectable = false;
        }
        collidable = true;
        active = true;
        short sheet = -1;
        switch (kind) {
            case 20: // '\024'
                stats = new short[25];
                GameScreen.copyData(i, stats);
                sheet = stats[5];
                frameParam = stats[8];
                // Kinds 20, 60, 61, 62 and 64 are active and collidable only when their flag slot
                // is 1; kinds 60 and 61 also require stats[13] == -1.
                if (stats[7] == 1) {
                    collidable = true;
                    active = true;
                } else {
                    collidable = false;
                    active = false;
                }
                break;

            case 21: // '\025'
                stats = new short[8];
                GameScreen.copyData(i, stats);
                frameIndex = 0;
                layer = 2;
                break;

            case 50: // '2'
                stats = new short[6];
                GameScreen.copyData(i, stats);
                break;

            case 51: // '3'
                stats = new short[8];
                GameScreen.copyData(i, stats);
                break;

            case 52: // '4'
                stats = new short[8];
                GameScreen.copyData(i, stats);
                break;

            case 53: // '5'
                stats = new short[10];
                GameScreen.copyData(i, stats);
                break;

            case 55: // '7'
                stats = new short[15];
                GameScreen.copyData(i, stats);
                break;

            case 60: // '<'
                stats = new short[14];
                GameScreen.copyData(i, stats);
                sheet = stats[5];
                frameParam = stats[9];
                facing = stats[12];
                if (stats[8] == 1) {
                    if (stats[13] == -1) {
                        collidable = true;
                        active = true;
                    } else {
                        collidable = false;
                        active = false;
                    }
                } else {
                    collidable = false;
                    active = false;
                }
                if (stats[6] >= 0) {
                    visible = true;
                    frameIndex = stats[6];
                }
                // stats[11] of 1 moves the actor to layer 0 and 2 to layer 3, so it sorts behind
                // or ahead of every layer-1 actor.
                switch (stats[11]) {
                    case 1: // '\001'
                        layer = 0;
                        break;

                    case 2: // '\002'
                        layer = 3;
                        break;
                }
                break;

            case 61: // '='
                stats = new short[19];
                GameScreen.copyData(i, stats);
                sheet = stats[5];
                frameParam = stats[9];
                if (stats[8] == 1) {
                    if (stats[13] == -1) {
                        collidable = true;
                        active = true;
                        visible = true;
                    } else {
                        collidable = false;
                        active = false;
                    }
                } else {
                    collidable = false;
                    active = false;
                }
                if (stats[6] >= 0) {
                    frameIndex = stats[6];
                } else {
                    visible = false;
                }
                // Converts the stored unit id to an index with GameScreen.unitIndexOf;
                // getDataValue(1) returns it, and the draw and wander code uses it to index
                // GameScreen.unitInfo.
                stats[12] = (short) GameScreen.unitIndexOf(stats[12]);
                stats[15] = -1;
                stats[16] = -1;
                stats[17] = -1;
                stats[18] = stats[8];
                break;

            case 62: // '>'
                stats = new short[23];
                GameScreen.copyData(i, stats);
                sheet = stats[5];
                frameParam = stats[9];
                facing = stats[14];
                if (stats[8] == 1) {
                    collidable = true;
                    active = true;
                } else {
                    collidable = false;
                    active = false;
                }
                if (stats[6] >= 0) {
                    frameIndex = stats[6];
                }
                // Positive ids outside loading hand the building to GameScreen.placeBuilding at
                // its tile and become kind -1, so the actor itself is unlinked on its next update.
                if (actorId > 0) {
                    if (!GameScreen.isLoading) {
                        if (frameIndex >= 0) {
                            visible = true;
                        }
                        stats[19] = (short) GameScreen.nextBuildingSlot;
                        if (actorId == 371) {
                            // Id 371 is shifted left before the tile lookup by (defs[5] + defs[6])
                            // * (screenConfig[2] / 3) >> 2, e.g. 2 + 2 with screenConfig[2] 24
                            // gives 4 * 8 >> 2 = 8 px.
                            int offset = (GameScreen.buildingDefs[GameScreen.buildingDefIndex(stats[12])][5] + GameScreen.buildingDefs[GameScreen.buildingDefIndex(stats[12])][6]) * (Animation.screenConfig[2] / 3) >> 1 >> 1;
                            GameScreen.worldToTile(GameScreen.getHighByte(worldX) - offset, GameScreen.getHighByte(worldY), GameScreen.tmpRect);
                        } else {
                            GameScreen.worldToTile(GameScreen.getHighByte(worldX), GameScreen.getHighByte(worldY), GameScreen.tmpRect);
                        }
                        GameScreen.placeBuilding(actorId, GameScreen.tmpRect[0], GameScreen.tmpRect[1], stats[12], stats[13], 10, facing);
                        short slot = stats[19];
                        GameScreen.getWidthTiles(slot);
                        GameScreen.getHeightTiles(slot);
                        kind = -1;
                        break;
                    }
                    // While loading, a positive-id record with both coordinates non-zero also
                    // becomes kind -1.
                    if (worldX != 0 && worldY != 0) {
                        kind = -1;
                    }
                }
                break;

            case 63: // '?'
                stats = new short[8];
                GameScreen.copyData(i, stats);
                layer = 0;
                visible = true;
                frameParam = 0;
                sheet = 40;
                frameIndex = stats[5];
                // setState(20) always runs the state 20 enter code, registering the actor in
                // players; while loading, the saved state is then written directly without running
                // its enter code.
                int k = GameScreen.findStateSlot(actorId);
                int saved = k >= 0 ? GameScreen.stateSlots[k][1] : 20;
                setState(20);
                if (GameScreen.isLoading) {
                    if (k >= 0) {
                        state = saved;
                    }
                    break;
                }
                // Outside loading the state is written back to the actor's state slot, allocating
                // a slot keyed by actorId when none exists.
                int j3;
                if ((j3 = GameScreen.findStateSlot(actorId)) >= 0) {
                    GameScreen.stateSlots[j3][1] = state;
                } else {
                    int l3 = GameScreen.allocStateSlot();
                    GameScreen.stateSlots[l3][0] = actorId;
                    GameScreen.stateSlots[l3][1] = state;
                }
                break;

            case 64: // '@'
                stats = new short[25];
                GameScreen.copyData(i, stats);
                sheet = stats[5];
                frameParam = stats[9];
                if (stats[8] == 1) {
                    collidable = true;
                    active = true;
                } else {
                    collidable = false;
                    active = false;
                }
                // stats[24] holds current hp and starts at the maximum in stats[15]; stats[18] is
                // clamped to 3..7 because getBaseKind returns it as the typeTable key.
                stats[24] = stats[15];
                stats[18] = (short) Math.max(stats[18], 3);
                stats[18] = (short) Math.min(stats[18], 7);
                stats[12] = (short) GameScreen.unitIndexOf(stats[12]);
                stats[19] = -1;
                stats[20] = -1;
                stats[21] = -1;
                stats[22] = stats[8];
                break;

            default:
                kind = -1;
                collidable = false;
                active = false;
                break;
        }
        // Marks the sheet as needed and records which palettes it is drawn with, so only used
        // sheets and palettes are flagged in GameScreen.
        if (sheet >= 0) {
            GameScreen.sheetUsed[sheet] = true;
            if (frameParam >= 0) {
                GameScreen.paletteMask[sheet] |= 1 << frameParam;
            }
        }
    }

    /**
     * Builds the animation for each kind after load; kinds 62 and 63 call setState with their own
     * state, which reruns that state's enter code so a restored state takes effect. Screen
     * position is refreshed last.
     */
    public final void activate() {
        switch (kind) {
            case 20: // '\024'
                sprite = new Animation(GameScreen.sprites[stats[5]], screenX, screenY);
                sprite.setAnim(stats[6], -1);
                setState(50);
                break;

            case 21: // '\025'
                sprite = new Animation();
                setState(31);
                break;

            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 55: // '7'
                break;

            case 60: // '<'
                sheetIndex = stats[5];
                if (!hasFixedFrame()) {
                    sprite = new Animation(GameScreen.sprites[stats[5]], screenX, screenY);
                    sprite.setAnim(stats[7], -1);
                }
                break;

            case 61: // '='
                sheetIndex = stats[5];
                if (!hasFixedFrame()) {
                    sprite = new Animation(GameScreen.sprites[stats[5]], screenX, screenY);
                    short anim = stats[7];
                    // An animation id that setAnim rejects is logged with the actor id instead of
                    // aborting activation.
                    try {
                        sprite.setAnim(anim, -1);
                    } catch (Exception exception) {
                        GameCanvas.log((new StringBuffer()).append("PLZ check actor id = ").append(actorId).toString());
                    }
                }
                break;

            case 62: // '>'
                sheetIndex = stats[5];
                if (!hasFixedFrame()) {
                    sprite = new Animation(GameScreen.sprites[stats[5]], screenX, screenY);
                    sprite.setAnim(stats[7], -1);
                }
                setState(state);
                break;

            case 63: // '?'
                sprite = new Animation(GameScreen.sprites[40], screenX, screenY);
                setState(state);
                break;

            case 64: // '@'
                sprite = new Animation(GameScreen.sprites[stats[5]], screenX, screenY);
                sprite.setAnim(stats[7], -1);
                setState(40);
                break;

            default:
                kind = -1;
                break;
        }
        updateScreenPos();
    }

    /**
     * Tests whether the point hits the attack icon drawn over kinds 61 and 64, using the same icon
     * animation mapping and current icon frame as the draw code, so the hit area follows the
     * animation.
     */
    final boolean hitsAttackIcon(int i1, int i2) {
        if (attackMode == 0 || GameScreen.selectedActor == this) {
            return false;
        }
        switch (kind) {
            case 61: // '='
            case 64: // '@'
                getCenterBounds(GameScreen.tmpRect, true);
                int anim = 1;
                switch (attackMode) {
                    case 1: // '\001'
                        anim = 1;
                        break;

                    case 3: // '\003'
                        anim = 2;
                        break;

                    case 4: // '\004'
                        anim = 3;
                        break;

                    case 5: // '\005'
                        anim = 4;
                        break;

                    case 6: // '\006'
                        anim = 6;
                        break;
                }
                GameScreen.sprites[21].computeTransformedBounds(GameScreen.tmpRect, anim, GameScreen.frameCounter % GameScreen.sprites[21].getFrameCount(anim), GameScreen.tmpRect[0], GameScreen.tmpRect[1], 0);
                if (GameScreen.pointInRect(i1, i2, GameScreen.tmpRect)) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Brackets the selected actor with corner glyphs 39 to 42 of sheet 7 at the corners of its
     * first-frame bounds in screen space.
     */
    public static void drawSelection() {
        if (GameScreen.selectedActor != null) {
            GameScreen.selectedActor.getFirstFrameBounds(GameScreen.tmpRect, true);
            int[] ai = GameScreen.tmpRect;
            GameScreen.sprites[7].drawGlyph(GameCanvas.graphics, 39, ai[0], ai[1], 0, 0, 0);
            GameScreen.sprites[7].drawGlyph(GameCanvas.graphics, 41, ai[0], ai[3], 0, 0, 0);
            GameScreen.sprites[7].drawGlyph(GameCanvas.graphics, 40, ai[2], ai[1], 0, 0, 0);
            GameScreen.sprites[7].drawGlyph(GameCanvas.graphics, 42, ai[2], ai[3], 0, 0, 0);
        }
    }

    final void updateScreenPos() {
        screenX = (worldX >> 8) - GameScreen.viewX;
        screenY = (worldY >> 8) - GameScreen.viewY;
    }

    /**
     * flag true means the coordinates are already fixed point; otherwise they are whole pixels
     * shifted by 8.
     */
    final void setPosition(int i1, int i2, boolean flag) {
        worldX = flag ? i1 : i1 << 8;
        worldY = flag ? i2 : i2 << 8;
        // While this actor is being placed and its id is negative or 371, x is shifted so the
        // frame centres on the footprint diamond, with the same formula as the placement outline
        // in the kind-62 draw code.
        if (this == GameScreen.placingActor && (actorId < 0 || actorId == 371)) {
            int i3;
            int i4;
            if (hasFixedFrame()) {
                i3 = GameScreen.sprites[sheetIndex].getBoundsWidth(frameIndex);
                i4 = GameScreen.sprites[sheetIndex].getOffsetX(frameIndex);
            } else {
                i3 = sprite.sheet.getBoundsWidth(sprite.frame);
                i4 = sprite.sheet.getOffsetX(sprite.frame);
            }
            // Operator precedence gives ((w + h) * (screenConfig[2] / 3) / 2 - frame width) / 2;
            // e.g. 2 + 2 tiles, 24 and width 10 give (16 - 10) / 2 = 3, and offset -5 then moves x
            // by 8 px.
            int i6 = ((GameScreen.getWidthTiles(stats[19]) + GameScreen.getHeightTiles(stats[19])) * (Animation.screenConfig[2] / 3) >> 1) - i3 >> 1;
            worldX += i6 - i4 << 8;
        }
        updateScreenPos();
    }

    final void changeState(int i1) {
        setState(i1);
    }

    /**
     * Reads one 4-byte value per stats entry from offset i1 and narrows it to short; the buffer
     * must hold 4 * stats.length bytes from there, the layout writeData produces.
     */
    final void readData(byte abyte0[], int i1) {
        for (int j = 0; j < stats.length; j++) {
            stats[j] = (short) GameScreen.readInt(abyte0, i1);
            i1 += 4;
        }

    }

    final void writeData(byte abyte0[], int i1) {
        for (int j = 0; j < stats.length; j++) {
            GameScreen.writeInt(stats[j], abyte0, i1);
            i1 += 4;
        }

    }

    /**
     * Mode 2 picks two-way directions 8 or 9 by comparing x only. Otherwise the atan2 result is
     * treated as 256 units per turn, converted to degrees and then to one of sixteen sectors; mode
     * 4 snaps diagonal sectors to four directions, other modes use diagonals 4-7.
     */
    final void setFacing(int i1, int j1, int k1, int l1, int i2) {
        if (i2 == 2) {
            direction = k1 < i1 ? 8 : 9;
            return;
        }
        int i3 = GameCanvas.atan2(k1 - i1, l1 - j1);
        int j2 = (i3 * 360) >> 8;
        // Example: angle 0 gives 15 and direction 3, and 64 units gives 90 degrees, sector 11 and
        // direction 1; a sector outside 0-15 matches no case and leaves direction as it was.
        int k3 = 15 - (j2 << 4) / 360;
        switch (k3) {
            case 0: // '\0'
            case 15: // '\017'
                direction = 3;
                break;

            case 1: // '\001'
                if (i2 == 4) {
                    direction = 3;
                } else {
                    direction = 5;
                }
                break;

            case 2: // '\002'
                if (i2 == 4) {
                    direction = 0;
                } else {
                    direction = 5;
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                direction = 0;
                break;

            case 5: // '\005'
                if (i2 == 4) {
                    direction = 0;
                } else {
                    direction = 4;
                }
                break;

            case 6: // '\006'
                if (i2 == 4) {
                    direction = 2;
                } else {
                    direction = 4;
                }
                break;

            case 7: // '\007'
            case 8: // '\b'
                direction = 2;
                break;

            case 9: // '\t'
                if (i2 == 4) {
                    direction = 2;
                } else {
                    direction = 6;
                }
                break;

            case 10: // '\n'
                if (i2 == 4) {
                    direction = 1;
                } else {
                    direction = 6;
                }
                break;

            case 11: // '\013'
            case 12: // '\f'
                direction = 1;
                break;

            case 13: // '\r'
                if (i2 == 4) {
                    direction = 1;
                } else {
                    direction = 7;
                }
                break;

            case 14: // '\016'
                if (i2 == 4) {
                    direction = 3;
                } else {
                    direction = 7;
                }
                break;
        }
    }

    /**
     * Adds the facing offset to base animation i1; two-way directions 8 and 9 give offsets 0 and
     * 1.
     */
    final int directionalFrame(int i1) {
        if (direction > 7) {
            return direction - 8 + i1;
        } else {
            return direction + i1;
        }
    }

    /**
     * Faces the destination, sets state l1 and runs its enter phase again, then splits speed k1
     * into x and y velocity from the angle, with cosine of quarterTurn minus the angle for y.
     * Start and destination use screen coordinates when flag is true, world coordinates otherwise.
     */
    private void moveTo(boolean flag, int i1, int j1, int k1, int l1) {
        int i2 = flag ? screenX : worldX;
        int j2 = flag ? screenY : worldY;
        setFacing(i2, j2, i1, j1, 8);
        setState(l1);
        runState(l1, 0);
        destX = i1;
        destY = j1;
        int l2 = i1 - i2;
        int k3 = j1 - j2;
        int j3 = GameCanvas.atan2(l2, k3);
        velocityX = GameCanvas.mulFixed(k1, GameCanvas.cosine(j3));
        velocityY = GameCanvas.mulFixed(k1, GameCanvas.cosine(GameCanvas.quarterTurn - j3));
        // Duration is taken from whichever axis has velocity, e.g. dx 3000 at velocity 1500 gives
        // 2000; a zero-length move gives 0.
        if (velocityX != 0) {
            moveTimer = GameScreen.abs((l2 * 1000) / velocityX);
        } else if (velocityY != 0) {
            moveTimer = GameScreen.abs((k3 * 1000) / velocityY);
        } else {
            moveTimer = 0;
        }
    }

    private void step() {
        worldX += (velocityX * GameCanvas.frameDelta) / 1000;
        worldY += (velocityY * GameCanvas.frameDelta) / 1000;
    }

    final int getSortKey() {
        return sortKey;
    }

    /**
     * Writes left, top, right, bottom of the current frame into ai at screen (flag true) or world
     * pixel position. Fixed frames of kinds 60-62 use the shared sheet and others their own sheet;
     * animations 32 and 33 of sheet 41 always measure frame 0 so their box does not change during
     * playback. A fixed-frame actor whose sheet is missing leaves ai unchanged.
     */
    final void getBounds(int ai[], boolean flag) {
        if (hasFixedFrame()) {
            if (kind != 60 && kind != 61 && kind != 62) {
                if (sprite != null && sprite.sheet != null) {
                    sprite.sheet.boundsCoreSimple(ai, frameIndex, flag ? screenX : GameScreen.getHighByte(worldX), flag ? screenY : GameScreen.getHighByte(worldY), facing);
                    return;
                }
            } else if (GameScreen.sprites[sheetIndex] != null) {
                GameScreen.sprites[sheetIndex].boundsCoreSimple(ai, frameIndex, flag ? screenX : GameScreen.getHighByte(worldX), flag ? screenY : GameScreen.getHighByte(worldY), facing);
                return;
            }
        } else if (sprite.anim >= 0) {
            if (sprite.sheet == GameScreen.sprites[41] && (sprite.anim == 32 || sprite.anim == 33)) {
                sprite.sheet.computeTransformedBounds(ai, sprite.anim, 0, flag ? screenX : GameScreen.getHighByte(worldX), flag ? screenY : GameScreen.getHighByte(worldY), facing);
            } else {
                sprite.sheet.computeTransformedBounds(ai, sprite.anim, sprite.frame, flag ? screenX : GameScreen.getHighByte(worldX), flag ? screenY : GameScreen.getHighByte(worldY), facing);
            }
        } else {
            sprite.sheet.boundsCoreSimple(ai, 0, flag ? screenX : GameScreen.getHighByte(worldX), flag ? screenY : GameScreen.getHighByte(worldY), facing);
        }
    }

    /**
     * Same as getBounds but always measures frame 0 of the animation, giving selection brackets
     * and markers a steady box while the actor animates.
     */
    final void getFirstFrameBounds(int ai[], boolean flag) {
        if (hasFixedFrame()) {
            if (GameScreen.sprites[sheetIndex] != null) {
                GameScreen.sprites[sheetIndex].boundsCoreSimple(ai, frameIndex, flag ? screenX : GameScreen.getHighByte(worldX), flag ? screenY : GameScreen.getHighByte(worldY), facing);
            }
        } else if (sprite.anim >= 0) {
            sprite.sheet.computeTransformedBounds(ai, sprite.anim, 0, flag ? screenX : GameScreen.getHighByte(worldX), flag ? screenY : GameScreen.getHighByte(worldY), facing);
        } else {
            sprite.sheet.boundsCoreSimple(ai, 0, flag ? screenX : GameScreen.getHighByte(worldX), flag ? screenY : GameScreen.getHighByte(worldY), facing);
        }
    }

    /**
     * Only the x slot is replaced by the midpoint; ai[1] keeps the top edge, which is where icons
     * and spawned markers are anchored.
     */
    final void getCenterBounds(int ai[], boolean flag) {
        getBounds(ai, flag);
        ai[0] = ai[0] + ai[2] >> 1;
    }

    /**
     * Always uses world pixels whatever flag says, and returns the bottom-centre point in ai[0]
     * and ai[1].
     */
    final void getBottomBounds(int ai[], boolean flag) {
        getBounds(ai, false);
        ai[0] = ai[0] + ai[2] >> 1;
        ai[1] = ai[3];
    }

    /**
     * Arguments are left i1, top j1, right k1 and bottom l1. The actor overlaps unless its bounds
     * lie wholly outside one of the four edges; without a sheet to measure, it never overlaps.
     */
    private boolean overlapsView(boolean flag, int i1, int j1, int k1, int l1) {
        if (hasFixedFrame()) {
            if (GameScreen.sprites[sheetIndex] != null) {
                getBounds(GameScreen.tmpRect, flag);
                if (k1 < GameScreen.tmpRect[0]) {
                    return false;
                }
                if (i1 > GameScreen.tmpRect[2]) {
                    return false;
                }
                if (l1 < GameScreen.tmpRect[1]) {
                    return false;
                }
                if (j1 > GameScreen.tmpRect[3]) {
                    return false;
                }
                return true;
            }
        } else if (sprite != null && sprite.sheet != null) {
            getBounds(GameScreen.tmpRect, flag);
            if (k1 < GameScreen.tmpRect[0]) {
                return false;
            }
            if (i1 > GameScreen.tmpRect[2]) {
                return false;
            }
            if (l1 < GameScreen.tmpRect[1]) {
                return false;
            }
            if (j1 > GameScreen.tmpRect[3]) {
                return false;
            }
            return true;
        }
        return false;
    }

    final boolean isInView() {
        return overlapsView(true, 0, 0, 128, 160);
    }

    final boolean hasFixedFrame() {
        if (frameIndex >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rejects inactive actors and ones without a sheet, then tests the bounding box, grown by 6 px
     * on every side for kind 64 so small units are easier to tap. Kinds 61 and 62 with a footprint
     * larger than one tile also need a tile test and a per-pixel frame test.
     */
    public final boolean hitTest(int i1, int j1) {
        if (hasFixedFrame()) {
            if (GameScreen.sprites[sheetIndex] == null) {
                return false;
            }
            if (!active) {
                return false;
            }
        } else if (sprite == null || sprite.sheet == null) {
            return false;
        } else if (!active) {
            return false;
        }
        getBounds(GameScreen.tmpRect, true);
        if (kind == 64) {
            int ai[] = GameScreen.tmpRect;
            ai[0] -= 6;
            ai[1] -= 6;
            ai[2] += 6;
            ai[3] += 6;
        }
        if (GameScreen.pointInRect(i1, j1, GameScreen.tmpRect)) {
            if (kind == 61 || kind == 62) {
                short i2 = corners[2];
                short j2 = corners[1];
                if (corners[2] != corners[0] && corners[1] != corners[3]) {
                    int ai2[] = new int[2];
                    GameScreen.tileToScreen(i2, j2, ai2);
                    // One step per 8 px between the top of the bounds and the screen y of tile
                    // (corners[2], corners[1]). Each step moves the footprint rectangle by +l2 in
                    // x and -l2 in y and tests the tapped tile against it.
                    int k2 = (ai2[1] - GameScreen.tmpRect[1]) / 8;
                    GameScreen.screenToTile(i1, j1, ai2);
                    boolean flag = false;
                    for (int l2 = 0; l2 < k2; l2++) {
                        int i3 = corners[0] + l2;
                        int j3 = corners[3] - l2;
                        int k3 = corners[2] + l2;
                        int l3 = corners[1] - l2;
                        if (ai2[0] >= i3 && ai2[0] <= k3 && ai2[1] >= j3 && ai2[1] <= l3) {
                            flag = true;
                            break;
                        }
                    }

                    if (!flag) {
                        return false;
                    }
                    SpriteFont sheet = GameScreen.sprites[sheetIndex];
                    if (hasFixedFrame()) {
                        if (hitTestFrame(i1, j1, sheet, frameIndex)) {
                            return true;
                        }
                        return false;
                    }
                    if (sprite.anim >= 0) {
                        if (hitTestFrame(i1, j1, sheet, sheet.getCellGlyph(sprite.anim, sprite.frame))) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
                return true;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the point against each part of the glyph: nested frames recurse with the point shifted
     * by the part's offset, and other parts are boxes of the referenced frame's size. With facing
     * bit 0 set, offset 4 and width 10 mirror to the span -14..-4.
     */
    private boolean hitTestFrame(int i1, int j1, SpriteFont sheet, int j2) {
        int i2 = sheet.getGlyphCount(j2) & 0xff;
        for (int j = 0; j < i2; j++) {
            // flag 16 marks a nested frame
            if (sheet.getGlyphByte(j2, j) == 16) {
                int k2 = sheet.getGlyphValue(j2, j);
                if (hitTestFrame(i1 - sheet.getGlyphOffsetX(j2, j), j1 - sheet.getGlyphOffsetY(j2, j), sheet, k2)) {
                    return true;
                }
                continue;
            }
            int l2 = sheet.getGlyphOffsetX(j2, j);
            int i3 = sheet.getGlyphOffsetY(j2, j);
            int width = sheet.getFrameWidth(sheet.getGlyphValue(j2, j));
            int height = sheet.getFrameHeight(sheet.getGlyphValue(j2, j));
            if ((facing & 1) != 0) {
                l2 = -l2 - width;
            }
            if (GameScreen.pointInBox(i1, j1, screenX + l2, screenY + i3, screenX + l2 + width, screenY + i3 + height)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Centres the view on the midpoint of the actor's world-pixel bounds.
     */
    final void centerView() {
        getBounds(GameScreen.tmpRect, false);
        GameScreen.centerOn(GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1, GameScreen.tmpRect[1] + GameScreen.tmpRect[3] >> 1);
    }

    /**
     * Maps generic indices 0-5 onto stats slots: kind 61 uses 11, 12, 15, 16, 17, 18 and kind 64
     * uses 11, 12, 19, 20, 21, 22. Kind 62 answers only indices 2-4 (slots 20-22) and only when
     * stats[18] is 2; anything unmapped returns -1.
     */
    public final int getDataValue(int i1) {
        short i2 = -1;
        switch (kind) {
            case 61: // '='
                switch (i1) {
                    case 0: // '\0'
                        i2 = stats[11];
                        break;

                    case 1: // '\001'
                        i2 = stats[12];
                        break;

                    case 2: // '\002'
                        i2 = stats[15];
                        break;

                    case 3: // '\003'
                        i2 = stats[16];
                        break;

                    case 4: // '\004'
                        i2 = stats[17];
                        break;

                    case 5: // '\005'
                        i2 = stats[18];
                        break;
                }
                break;

            case 62: // '>'
                if (stats[18] == 2) {
                    switch (i1) {
                        case 2: // '\002'
                            i2 = stats[20];
                            break;

                        case 3: // '\003'
                            i2 = stats[21];
                            break;

                        case 4: // '\004'
                            i2 = stats[22];
                            break;
                    }
                }
                break;

            case 64: // '@'
                switch (i1) {
                    case 0: // '\0'
                        i2 = stats[11];
                        break;

                    case 1: // '\001'
                        i2 = stats[12];
                        break;

                    case 2: // '\002'
                        i2 = stats[19];
                        break;

                    case 3: // '\003'
                        i2 = stats[20];
                        break;

                    case 4: // '\004'
                        i2 = stats[21];
                        break;

                    case 5: // '\005'
                        i2 = stats[22];
                        break;
                }
                break;
        }
        return i2;
    }

    /**
     * Writes through the same index-to-slot mapping as getDataValue; unmapped kinds or indices are
     * ignored.
     */
    public final void setDataValue(int i1, short word0) {
        switch (kind) {
            case 61: // '='
                switch (i1) {
                    case 0: // '\0'
                        stats[11] = word0;
                        break;

                    case 1: // '\001'
                        stats[12] = word0;
                        break;

                    case 2: // '\002'
                        stats[15] = word0;
                        break;

                    case 3: // '\003'
                        stats[16] = word0;
                        break;

                    case 4: // '\004'
                        stats[17] = word0;
                        break;

                    case 5: // '\005'
                        stats[18] = word0;
                        break;
                }
                break;

            case 62: // '>'
                if (stats[18] == 2) {
                    switch (i1) {
                        case 2: // '\002'
                            stats[20] = word0;
                            break;

                        case 3: // '\003'
                            stats[21] = word0;
                            break;

                        case 4: // '\004'
                            stats[22] = word0;
                            break;
                    }
                }
                break;

            case 64: // '@'
                switch (i1) {
                    case 0: // '\0'
                        stats[11] = word0;
                        break;

                    case 1: // '\001'
                        stats[12] = word0;
                        break;

                    case 2: // '\002'
                        stats[19] = word0;
                        break;

                    case 3: // '\003'
                        stats[20] = word0;
                        break;

                    case 4: // '\004'
                        stats[21] = word0;
                        break;

                    case 5: // '\005'
                        stats[22] = word0;
                        break;
                }
                break;
        }
    }

    /**
     * One shared Animation serves all callers and each call advances it by one frameDelta; it
     * draws animation 7 of sheet 21 offset by (-8, -6). k1 is not used.
     */
    private static void showFloatingText(int i1, int j1, int k1) {
        if (floatText == null) {
            floatText = new Animation(GameScreen.sprites[21], i1, j1);
        }
        floatText.setAnim(7, -1);
        floatText.x = i1 - 8;
        floatText.y = j1 - 6;
        floatText.draw();
        floatText.advance(GameCanvas.frameDelta);
    }

    /**
     * Takes fixed-point coordinates as given, shows the fixed frame if there is one, and marks the
     * slot's footprint in GameScreen with value 3 using the origin in slot fields 1 and 2.
     */
    public final void placeAt(int i1, int j1) {
        short word0 = stats[19];
        worldX = i1;
        worldY = j1;
        updateScreenPos();
        if (frameIndex >= 0) {
            visible = true;
            GameScreen.mapDirty = true;
        } else {
            visible = false;
        }
        int k = GameScreen.getWidthTiles(word0);
        int l = GameScreen.getHeightTiles(word0);
        GameScreen.markArea(GameScreen.getSlotField(word0, 1), GameScreen.getSlotField(word0, 2), k, l, 3);
    }

    /**
     * Converts the footprint to coarser cells of four tiles, rounding the start up and the end
     * down, then asks GameScreen whether that area is free. Example: tile x 5 with width 3 gives
     * cells 1..2.
     */
    public final boolean isBlocked() {
        short word0 = stats[19];
        int k = GameScreen.getWidthTiles(word0);
        int l = GameScreen.getHeightTiles(word0);
        GameScreen.worldToTile(GameScreen.getHighByte(worldX), GameScreen.getHighByte(worldY), GameScreen.tmpRect);
        int i1 = GameScreen.tmpRect[0];
        int j1 = GameScreen.tmpRect[1];
        int k1 = i1 + k;
        int l1 = j1 + l;
        int j = (i1 + 2) >> 2;
        int i2 = (j1 + 2) >> 2;
        int i = (k1 + 1) >> 2;
        int j2 = (l1 + 1) >> 2;
        if (!GameScreen.isAreaFree(j, i2, i, j2)) {
            return true;
        }
        return false;
    }

    /**
     * Sends a collected item flying to its HUD counter: gold, food and category 26 aim at the
     * centre of HUD elements 25, 11 and 16, others at their own screen position. moveTo then puts
     * the actor in state 34 at flySpeed. Gold and food also apply an active bonus that state 34's
     * harvest will add.
     */
    private void awardItem() {
        short word0 = stats[5];
        int j2 = stats[6];
        int k2 = 0;
        int i3 = -1;
        String s1 = null;
        switch (GameScreen.itemInfo[word0][3]) {
            case 0: // '\0'
                GameScreen.getHudRect(GameScreen.tmpRect, 4, 25);
                destX = GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1;
                destY = GameScreen.tmpRect[1] + GameScreen.tmpRect[3] >> 1;
                s1 = GameCanvas.getText(99);
                i3 = GameScreen.findBonus(12);
                break;

            case 1: // '\001'
                GameScreen.getHudRect(GameScreen.tmpRect, 4, 11);
                destX = GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1;
                destY = GameScreen.tmpRect[1] + GameScreen.tmpRect[3] >> 1;
                s1 = GameCanvas.getText(100);
                i3 = GameScreen.findBonus(13);
                break;

            case 26: // '\032'
                GameScreen.getHudRect(GameScreen.tmpRect, 4, 16);
                destX = GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1;
                destY = GameScreen.tmpRect[1] + GameScreen.tmpRect[3] >> 1;
                s1 = GameCanvas.getText(442);
                break;

            default:
                destX = screenX;
                destY = screenY;
                short word1 = GameScreen.itemInfo[word0][4];
                s1 = GameCanvas.getText(word1);
                GameScreen.playSound(55);
                break;
        }
        moveTo(true, destX, destY, flySpeed, 34);
        // The bonus is a percentage of the amount, at least 1, e.g. 40 with 15% gives 6 and stores
        // 46 in stats[6]; the floating text shows the percentage, without the percent sign for
        // language 11.
        if (i3 >= 0) {
            int l2 = GameScreen.activeBonuses[i3][0];
            k2 = GameScreen.atLeast(1, (j2 * GameScreen.itemInfo[l2][8]) / 100);
            j2 += k2;
            stats[6] = (short) j2;
            String s2 = (new StringBuffer()).append("").append(GameCanvas.getText(112)).toString();
            s2 = (new StringBuffer()).append(s2).append(":").toString();
            s2 = (new StringBuffer()).append(s2).append(" ").toString();
            s2 = (new StringBuffer()).append(s2).append("+").toString();
            s2 = (new StringBuffer()).append(s2).append(" ").toString();
            s2 = (new StringBuffer()).append(s2).append(GameCanvas.formatNumber(GameScreen.itemInfo[l2][8], GameScreen.language)).toString();
            if (GameScreen.language != 11) {
                s2 = (new StringBuffer()).append(s2).append("%").toString();
            }
            GameScreen.spawnText(s2, 2000, 0, worldX + GameScreen.textOffsetX, worldY + GameScreen.textOffsetY, 0, GameScreen.textColor, 2, 5);
        }
        // Pickup text is offset by category so gold, food and category-26 messages stack apart:
        // food a line plus 20 px right, category 26 up and other items down by a line plus 12 px.
        if (GameScreen.itemInfo[word0][3] == 0) {
            GameScreen.spawnPickupText(worldX, worldY, s1, j2, k2, true);
        } else if (GameScreen.itemInfo[word0][3] == 1) {
            GameScreen.spawnPickupText(worldX + (GameScreen.font.getLineHeight() + 20 << 8), worldY, s1, j2, k2, true);
        } else if (GameScreen.itemInfo[word0][3] == 26) {
            GameScreen.spawnPickupText(worldX, worldY - (GameScreen.font.getLineHeight() + 12 << 8), s1, j2, k2, true);
        } else {
            GameScreen.spawnPickupText(worldX, worldY + (GameScreen.font.getLineHeight() + 12 << 8), s1, j2, k2, true);
        }
    }

    public static void resetCounters() {
        goldCount = 0;
        foodCount = 0;
        goldLevel = 0;
        foodLevel = 0;
    }

    /**
     * Credits a delivered item: gold and food add to the static counters and recompute their
     * level, category 26 adds to resource 3, and other items go to the inventory. Inside an event,
     * items whose category type is 2 are held in pendingItems[0] instead.
     */
    final void harvest() {
        short word0 = stats[5];
        switch (GameScreen.itemInfo[word0][3]) {
            case 0: // '\0'
                // awardItem has already added the gold bonus to stats[6]
                int i1 = stats[6];
                GameScreen.playSound(55);
                goldCount += i1;
                // Level is 1 below 10, rounded tens below 100 and truncated tens above, e.g. 47
                // gives 4 + 1 = 5 and 150 gives 15.
                if (goldCount < 10) {
                    goldLevel = 1;
                } else if (goldCount < 100) {
                    goldLevel = goldCount / 10 + (goldCount % 10 < 5 ? 0 : 1);
                } else {
                    goldLevel = goldCount / 10;
                }
                GameScreen.animateHud(4, 25, 14, 0, 512);
                GameScreen.setHudFrame(4, 25, 8, 1);
                break;

            case 1: // '\001'
                if (GameScreen.variant == 1 && stats[7] != 0) {
                    GameScreen.playSound(67);
                }
                foodCount += stats[6];
                if (foodCount < 10) {
                    foodLevel = 1;
                } else if (foodCount < 100) {
                    foodLevel = foodCount / 10 + (foodCount % 10 < 5 ? 0 : 1);
                } else {
                    foodLevel = foodCount / 10;
                }
                GameScreen.animateHud(4, 11, 14, 0, 514);
                GameScreen.setHudFrame(4, 11, 8, 1);
                if (stats[7] == 1) {
                    GameScreen.logEvent(30, 1, word0);
                }
                break;

            case 26: // '\032'
                GameScreen.playSound(55);
                GameScreen.addResource(3, stats[6]);
                GameScreen.animateHud(4, 16, 14, 0, 513);
                GameScreen.setHudFrame(4, 16, 8, 1);
                break;

            default:
                if (GameScreen.inEvent) {
                    GameScreen.beginBatch();
                    if (GameScreen.categoryTypes[GameScreen.itemInfo[word0][3]] == 2) {
                        GameScreen.pendingItems[0] = word0;
                    } else {
                        GameScreen.addItem(word0, 1);
                    }
                    GameScreen.endBatch();
                } else {
                    GameScreen.addItem(word0, 1);
                }
                GameScreen.logEvent(1, 1, word0);
                break;
        }
    }

    /**
     * Like harvest, but gold and food go straight to GameScreen resources 1 and 2 instead of the
     * counters. Gold applies its bonus here because awardItem has not run; food gets no bonus.
     */
    final void harvestOther() {
        short word0 = stats[5];
        switch (GameScreen.itemInfo[word0][3]) {
            case 0: // '\0'
                int i1 = stats[6];
                int i3;
                if ((i3 = GameScreen.findBonus(12)) >= 0) {
                    int bonusItem = GameScreen.activeBonuses[i3][0];
                    i1 += GameScreen.atLeast(1, (i1 * GameScreen.itemInfo[bonusItem][8]) / 100);
                }
                GameScreen.playSound(55);
                GameScreen.addResource(1, i1);
                GameScreen.animateHud(4, 25, 14, 0, 512);
                GameScreen.setHudFrame(4, 25, 8, 1);
                break;

            case 1: // '\001'
                if (GameScreen.variant == 1) {
                    GameScreen.playSound(67);
                }
                GameScreen.addResource(2, stats[6]);
                GameScreen.animateHud(4, 11, 14, 0, 514);
                GameScreen.setHudFrame(4, 11, 8, 1);
                if (stats[7] == 1) {
                    GameScreen.logEvent(30, 1, word0);
                }
                break;

            case 26: // '\032'
                GameScreen.playSound(67);
                GameScreen.addResource(3, stats[6]);
                GameScreen.animateHud(4, 16, 14, 0, 513);
                GameScreen.setHudFrame(4, 16, 8, 1);
                break;

            default:
                if (GameScreen.inEvent) {
                    GameScreen.beginBatch();
                    if (GameScreen.categoryTypes[GameScreen.itemInfo[word0][3]] == 2) {
                        GameScreen.pendingItems[0] = word0;
                    } else {
                        GameScreen.addItem(word0, 1);
                    }
                    GameScreen.endBatch();
                } else {
                    GameScreen.addItem(word0, 1);
                }
                GameScreen.logEvent(1, 1, word0);
                break;
        }
    }

    /**
     * Tests the view centre, 64 and 80 px from the view origin, against the four-vertex polygons
     * of kind-55 actors in list 4 and returns stats[5] of the first that contains it, or -1.
     */
    static int findActorAtPoint() {
        int i1 = GameScreen.viewX + 64;
        int j1 = GameScreen.viewY + 80;
        for (Actor a1 = layerLists[4]; a1 != null; a1 = a1.next) {
            boolean flag = false;
            if (a1.kind == 55) {
                int ai1[] = {
                    a1.stats[6], a1.stats[7], a1.stats[8], a1.stats[9], a1.stats[10], a1.stats[11], a1.stats[12], a1.stats[13]
                };
                // inside when the point lies on the same side of every polygon edge
                flag = true;
                for (int j = 0; j < ai1.length; j += 2) {
                    int px = ai1[j];
                    int py = ai1[j + 1];
                    // Cross-product sign per edge, with points on an edge counting as inside.
                    // Example: square (0,0),(10,0),(10,10),(0,10) and point (5,5) give 50 on every
                    // edge, so it is inside.
                    if ((j1 - py) * (ai1[(j + 2) % ai1.length] - px) - (ai1[(j + 3) % ai1.length] - py) * (i1 - px) >= 0) {
                        continue;
                    }
                    flag = false;
                    break;
                }

            }
            if (flag) {
                return a1.stats[5];
            }
        }

        return -1;
    }

    /**
     * Fills all 64 slots with actors that have extraData and an empty Animation, ids 10000 to
     * 10063, and sets poolHead 0 and poolTail -1 because no slot is empty.
     */
    public static void initPool() {
        pool = new Actor[64];
        for (int i1 = 0; i1 < 64; i1++) {
            Actor a1;
            (a1 = new Actor()).extraData = new int[4];
            a1.actorId = i1 + 10000;
            a1.sprite = new Animation();
            pool[i1] = a1;
        }

        poolHead = 0;
        poolTail = -1;
        poolReady = true;
    }

    static boolean isEnabled() {
        return enabled;
    }

    /**
     * Takes the lowest occupied slot, makes the emptied slot the lowest empty one when it is
     * lower, and moves poolHead to the next occupied slot or -1. More than 64 outstanding actors
     * would index slot -1 and throw.
     */
    public static Actor obtainActor() {
        if (!poolReady) {
            initPool();
        }
        Actor a1 = pool[poolHead];
        pool[poolHead] = null;
        if (poolTail == -1 || poolTail > poolHead) {
            poolTail = poolHead;
        }
        int i1 = poolHead + 1;
        while (true) {
            if (i1 >= pool.length) {
                poolHead = -1;
                break;
            }
            if (pool[i1] != null) {
                poolHead = i1;
                break;
            }
            i1++;
        }
        // Resets the fields a recycled actor may carry over; the caller still sets kind and layer
        // and links it, as the states that spawn projectiles and effects do.
        a1.next = null;
        a1.prev = null;
        a1.active = true;
        a1.frameIndex = -1;
        a1.sprite = new Animation();
        a1.setState(0);
        a1.frameParam = 0;
        a1.visible = false;
        a1.unlinkOnRelease = false;
        a1.collidable = true;
        a1.layer = 1;
        return a1;
    }

    /**
     * Creates a marker that follows a1: type 0 gets id -119 and sheet 28, type 1 id -999 and sheet
     * 6, the ids layoutActors defers past their owner. It starts at the owner's centre-top in
     * world pixels and goes into list 0; i2 is not used.
     */
    public static Actor spawnChild(int i1, Actor a1, int i2) {
        Actor a2;
        (a2 = new Actor()).owner = a1;
        a2.kind = 25;
        a2.next = null;
        a2.prev = null;
        a2.active = true;
        a2.frameIndex = -1;
        a2.sprite = new Animation();
        switch (i1) {
            case 0: // '\0'
                a2.actorId = -119;
                a2.sprite.setImage(GameScreen.sprites[28]);
                a2.sprite.setAnim(0, -1);
                break;

            case 1: // '\001'
                a2.actorId = -999;
                a2.sprite.setImage(GameScreen.sprites[6]);
                a2.sprite.setAnim(0, -1);
                break;
        }
        a2.setState(0);
        a2.frameParam = 0;
        a2.visible = false;
        a2.unlinkOnRelease = false;
        a2.collidable = true;
        a2.layer = 1;
        a1.getCenterBounds(GameScreen.tmpRect, false);
        a2.setPosition(GameScreen.tmpRect[0], GameScreen.tmpRect[1], false);
        insertSorted(a2, 0);
        return a2;
    }

    /**
     * Moves a1's partner marker to a1's current centre-top; a1.partner must be set.
     */
    public static void updateTargetPos(Actor a1) {
        Actor a2 = a1.partner;
        a1.getCenterBounds(GameScreen.tmpRect, false);
        a2.setPosition(GameScreen.tmpRect[0], GameScreen.tmpRect[1], false);
    }

    /**
     * Stores the actor in the lowest empty slot and advances poolTail to the next empty one, or -1
     * when the pool is full again. At least one actor must be outstanding, because poolTail -1
     * would index slot -1.
     */
    public static void releaseToPool(Actor a1) {
        pool[poolTail] = a1;
        if (poolHead == -1 || poolHead > poolTail) {
            poolHead = poolTail;
        }
        for (int i1 = poolTail + 1; i1 < pool.length; i1++) {
            if (pool[i1] == null) {
                poolTail = i1;
                return;
            }
        }

        poolTail = -1;
    }

    private void updatePlayback() {
        if (sprite != null) {
            sprite.advance(GameCanvas.frameDelta);
        }
    }

    /**
     * Re-entering the current state reruns only its enter phase; a real change runs the old
     * state's leave phase, records prevState and enters the new one. Enter code may itself call
     * setState (105 can move to 114), and the inner state then stands.
     */
    public final void setState(int i) {
        if (state == i) {
            runState(state, 0);
            stateTicks = 0;
            idleTimer = 0;
        } else {
            if (state >= 0) {
                runState(state, 1);
            }
            prevState = state;
            state = i;
            runState(state, 0);
            stateTicks = 0;
            idleTimer = 0;
        }
    }

    // j2: 0 enter, 1 leave, 2 update, 3 draw
    private void runState(int i1, int j2) {
        switch (i1) {
            default:
                break;

            case 0: // '\0'
                return;

            // Buildings: the update only acts when this actor is not the one being placed, has a
            // slot and stats[18] is neither 0 nor 2. When slot field 5 has run down to 0 or less,
            // a ready marker is spawned as partner and the state moves to 11.
            case 10: // '\n'
                if (j2 == 0) {
                    storeState(stats[19]);
                }
                if (j2 == 2 && GameScreen.placingId != actorId) {
                    short word0;
                    if ((word0 = stats[19]) == -1) {
                        break;
                    }
                    if (stats[18] == 0 || stats[18] == 2) {
                        break;
                    }
                    if (GameScreen.getSlotField(word0, 5) <= 0) {
                        partner = spawnChild(1, this, 0);
                        setState(11);
                    }
                }
                break;

            case 11: // '\013'
                if (j2 == 0) {
                    short word0 = stats[19];
                    GameScreen.setSlotField(word0, 5, 0);
                    storeState(word0);
                }
                break;

            // On enter the animated look is swapped for fixed frame stats[6] of sheet stats[5]. On
            // update, once slot field 5 has run out, the building returns to 10. Unless stats[18]
            // is 2 it also logs event 7 or 31 by slot field 4 and restarts field 5 at cooldown
            // seconds * 1000.
            case 12: // '\f'
                if (j2 == 0) {
                    short k3 = stats[19];
                    updateScreenPos();
                    if (hasFixedFrame()) {
                        frameIndex = -1;
                        sheetIndex = stats[5];
                    } else {
                        frameIndex = -1;
                        sprite.setImage(GameScreen.sprites[stats[5]]);
                    }
                    frameIndex = stats[6];
                    visible = true;
                    GameScreen.mapDirty = true;
                    storeState(k3);
                }
                short k3;
                if (j2 == 2 && (k3 = stats[19]) != -1 && GameScreen.getSlotField(k3, 5) <= 0) {
                    if (GameScreen.flags[39]) {
                        GameScreen.updateFlag(39, false, false);
                        GameScreen.setFlag(39, false);
                        GameScreen.openMenu(49);
                    }
                    if (stats[18] == 2) {
                        setState(10);
                    } else {
                        int k5 = GameScreen.getSlotField(k3, 3);
                        if (GameScreen.getSlotField(k3, 4) != 1) {
                            GameScreen.logEvent(31, 1, k5);
                        } else {
                            GameScreen.logEvent(7, 1, k5);
                        }
                        setState(10);
                        GameScreen.setSlotField(k3, 5, GameScreen.getCooldown(k3) * 1000);
                    }
                    GameScreen.mapDirty = true;
                }
                break;

            case 13: // '\r'
            case 14: // '\016'
                if (j2 == 0) {
                    storeState(stats[19]);
                }
                break;

            case 16: // '\020'
                if (j2 == 0) {
                    storeState(stats[19]);
                }
                break;

            case 20: // '\024'
                if (j2 == 0) {
                    frameIndex = stats[5];
                    visible = true;
                    if (players == null) {
                        players = new Actor[36];
                    }
                    players[stats[6]] = this;
                    saveStateRecord();
                }
                break;

            case 21: // '\025'
                if (j2 == 0) {
                    if (players == null) {
                        players = new Actor[36];
                    }
                    players[stats[6]] = null;
                    unlink();
                    kind = -1;
                    GameScreen.mapDirty = true;
                    saveStateRecord();
                }
                break;

            case 22: // '\026'
                if (j2 == 0) {
                    sprite.setAnim(0, -1);
                    saveStateRecord();
                }
                break;

            case 31: // '\037'
                break;

            // Dropped item: gold starts moving left, food right, category 26 at a random speed
            // between them and other items straight up, and the floor is set 7680 fixed-point
            // units (30 px) below the start.
            case 32: // ' '
                if (j2 == 0) {
                    if (GameScreen.itemInfo[stats[5]][3] == 0) {
                        velocityX = -walkSpeed;
                    } else if (GameScreen.itemInfo[stats[5]][3] == 1) {
                        velocityX = walkSpeed;
                    } else if (GameScreen.itemInfo[stats[5]][3] == 26) {
                        velocityX = GameCanvas.randomRange((-walkSpeed) + GameScreen.shiftLeft8(1), walkSpeed - GameScreen.shiftLeft8(1) + 1);
                    } else {
                        velocityX = 0;
                    }
                    velocityY = -jumpSpeed;
                    destY = worldY + 7680;
                }
                if (j2 == 2) {
                    worldX += velocityX;
                    worldY += velocityY;
                    velocityY += gravity;
                    // bounce with halved speed until it settles
                    if (worldY > destY && velocityY > 0) {
                        // With gravity 100, landing at 500 bounces at -250, then at -125, and 62
                        // settles into state 33.
                        velocityY >>= 1;
                        if (velocityY > gravity) {
                            velocityY = -velocityY;
                        } else {
                            velocityX = 0;
                            velocityY = 0;
                            setState(33);
                        }
                    }
                }
                break;

            // Each update calls awardItem, which moves the actor into state 34, so the award
            // happens once.
            case 33: // '!'
                if (j2 == 0) {
                    moveTimer = GameCanvas.randomRange(0, 500);
                }
                if (j2 == 2) {
                    awardItem();
                    selectable = false;
                }
                break;

            // Each update re-aims at the destination before stepping, and within 50 px in x and y
            // the item is credited (except category 19) and parked in state 31, which kind 21
            // unlinks.
            case 34: // '"'
                if (j2 == 2) {
                    step();
                    moveTo(true, destX, destY, flySpeed, 34);
                    if (GameScreen.abs(screenX - destX) < 50 && GameScreen.abs(screenY - destY) < 50) {
                        if (GameScreen.itemInfo[stats[5]][3] != 19) {
                            harvest();
                        }
                        setState(31);
                    }
                }
                break;

            case 40: // '('
                if (j2 == 0) {
                    playAction(40);
                }
                if (j2 == 2 && this == GameScreen.selectedActor) {
                    setState(44);
                }
                break;

            // Wander cycle: after a pause the walk animation plays; when a leg's timer ends, a
            // moving unit stops and pauses 1000-2000, and a standing one starts a new leg.
            // Selection always moves to state 44.
            case 41: // ')'
                if (j2 == 0) {
                    playAction(wanderTimer <= 0 ? 41 : 40);
                }
                if (j2 == 2) {
                    if (this == GameScreen.selectedActor) {
                        setState(44);
                    } else if (wanderTimer > 0) {
                        wanderTimer -= GameCanvas.frameDelta;
                        if (wanderTimer <= 0) {
                            playAction(41);
                        }
                    } else {
                        step();
                        if (moveTimer <= 0) {
                            if (velocityX != 0) {
                                wanderTimer = GameCanvas.randomRange(1000, 2000);
                                velocityX = 0;
                                playAction(40);
                            } else if (wanderTimer <= 0) {
                                // 30% of legs use the run speed. Legs alternate diagonally and the
                                // second reverses the first, so the unit paces between two points
                                // instead of drifting.
                                int i7 = GameCanvas.randomRange(0, 100);
                                int l7 = i7 >= 70 ? runFrameStep : walkFrameStep;
                                int j8 = wanderStep >> 1;
                                wanderX = wanderFlip ? worldX + j8 : worldX - j8;
                                wanderY = wanderFlip ? (worldY - j8) + 4500 : worldY + j8 - 4500;
                                wanderFlip = !wanderFlip;
                                moveTo(false, wanderX, wanderY, l7, 41);
                            }
                        }
                    }
                }
                break;

            case 42: // '*'
                if (j2 == 0) {
                    playAction(40);
                }
                if (j2 == 2 && this == GameScreen.selectedActor) {
                    setState(44);
                }
                break;

            case 44: // ','
                if (j2 == 0) {
                    playAction(44);
                }
                // Leaves the selected pose once the actor is neither focused nor selected and
                // input is enabled.
                if (j2 == 2 && this != GameScreen.focusedActor && this != GameScreen.selectedActor && GameScreen.inputEnabled) {
                    setState(40);
                }
                break;

            case 50: // '2'
                if (j2 == 0) {
                    velocityX = 0;
                    velocityY = 0;
                    int k = directionalFrame(0);
                    if (k != -1) {
                        sprite.setAnim(k, -1);
                    }
                }
                break;

            case 60: // '<'
                break;

            case 61: // '='
                break;

            case 62: // '>'
                break;

            // Battle start: faces the script's battle point, or uses animation 1 without a script,
            // and moves to target selection; the draw phase adds the health bar, as in most battle
            // states.
            case 100: // 'd'
                if (j2 == 2) {
                    if (script != null) {
                        setFacing(worldX, worldY, script.battleX, script.battleY, 8);
                        int i5 = directionalFrame(0);
                        sprite.setAnim(i5, -1);
                    } else {
                        sprite.setAnim(1, -1);
                    }
                    setState(102);
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            case 101: // 'e'
                if (j2 == 0) {
                    targetActor = null;
                }
                if (j2 == 2) {
                    setState(102);
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            // Keeps a living target; otherwise asks the script for an opponent and, when that
            // opponent has no target, makes this actor its target so pairs form. Without a target
            // the update goes back to 100.
            case 102: // 'f'
                if (j2 == 0) {
                    if (targetActor != null && !targetActor.isDead()) {
                        break;
                    }
                    targetActor = script.findOpponent(this);
                    if (targetActor != null && targetActor.targetActor == null) {
                        targetActor.targetActor = this;
                    }
                }
                if (j2 == 2) {
                    if (targetActor == null) {
                        setState(100);
                    } else {
                        setState(103);
                    }
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            case 103: // 'g'
                if (j2 == 2) {
                    setState(104);
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            case 104: // 'h'
                runAttack(j2);
                break;

            // Death: actors in script slots 30-34, or front-side actors while the focused actor's
            // unit id is 866 in variant 0, go to state 114 instead. Others face their target and
            // play animation 30 + direction once.
            case 105: // 'i'
                if (j2 == 0) {
                    boolean flag1 = false;
                    if (script != null) {
                        for (int i2 = 30; i2 <= 34; i2++) {
                            if (script.actors[i2] == this) {
                                flag1 = true;
                                break;
                            }
                        }

                    }
                    if (flag1) {
                        setState(114);
                        break;
                    }
                    flag1 = false;
                    if (GameScreen.activeBattle.isFront(this)) {
                        if (GameScreen.focusedActor.getDataValue(1) == 866 && GameScreen.variant == 0) {
                            flag1 = true;
                        } else {
                            GameScreen.focusedActor.getDataValue(2);
                            GameScreen.focusedActor.getDataValue(3);
                        }
                    }
                    if (flag1) {
                        setState(114);
                        break;
                    }
                    if (targetActor != null) {
                        setFacing(worldX, worldY, targetActor.worldX, targetActor.worldY, 2);
                    }
                    int i6 = directionalFrame(30);
                    sprite.setAnim(i6, 1);
                    if (GameScreen.heroes[0] != null && this == GameScreen.heroes[0]) {
                        GameScreen.heroFell = true;
                    }
                    GameScreen.playSound(42);
                }
                // When the first fall animation finishes, animation 32 + direction plays once;
                // when that one finishes, the actor turns inactive and stops drawing.
                if (j2 == 2 && sprite.isFinished()) {
                    if (getBaseAnim() == 30) {
                        int j6 = directionalFrame(32);
                        sprite.setAnim(j6, 1);
                    } else {
                        active = false;
                    }
                }
                break;

            // Waits a random number of stateTicks from the type's wait range while facing the
            // target, then attacks again; targetActor must be set.
            case 106: // 'j'
                if (j2 == 0) {
                    int k4 = getTypeIndex();
                    waitTimeBase = GameCanvas.randomRange(typeTable[k4 * 10 + 3], typeTable[k4 * 10 + 4]);
                    setFacing(worldX, worldY, targetActor.worldX, targetActor.worldY, 8);
                    int l6 = directionalFrame(0);
                    sprite.setAnim(l6, -1);
                }
                if (j2 == 2 && stateTicks >= waitTimeBase) {
                    setState(104);
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            case 107: // 'k'
                if (j2 == 2) {
                    setState(106);
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            // 3600 is 60 squared, so the attack starts within 60 px; if the target is in this same
            // state, the actor also falls back to state 103.
            case 108: // 'l'
                if (j2 == 0) {
                    setFacing(worldX, worldY, targetActor.worldX, targetActor.worldY, 8);
                    int k1 = directionalFrame(0);
                    sprite.setAnim(k1, -1);
                }
                if (j2 == 2) {
                    int k2 = GameScreen.getHighByte(worldX - targetActor.worldX) * GameScreen.getHighByte(worldX - targetActor.worldX) + GameScreen.getHighByte(worldY - targetActor.worldY) * GameScreen.getHighByte(worldY - targetActor.worldY);
                    if (targetActor.state == 108) {
                        setState(103);
                    }
                    if (3600 >= k2) {
                        setState(104);
                    }
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            case 109: // 'm'
                if (j2 == 2) {
                    setState(101);
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            // Waits 72 stateTicks facing a living target before attacking; with no living target
            // it first resets to state 100.
            case 110: // 'n'
                if (j2 == 0) {
                    if (targetActor != null && !targetActor.isDead()) {
                        setFacing(worldX, worldY, targetActor.worldX, targetActor.worldY, 8);
                    } else {
                        setState(100);
                    }
                    int j = directionalFrame(0);
                    sprite.setAnim(j, -1);
                }
                if (j2 == 2 && stateTicks > 72) {
                    setState(104);
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            // Moves toward the target's position captured on entry for at most about 10 stateTicks
            // or until arrival, then attacks and stores its tile in script slots 0 and 1.
            case 111: // 'o'
                if (j2 == 0) {
                    destX = targetActor.worldX;
                    destY = targetActor.worldY;
                }
                if (j2 == 2) {
                    boolean flag = ScriptPlayer.moveActorAnimated(this, destX, destY, 36, 12);
                    if (stateTicks > 10 || flag) {
                        setFacing(worldX, worldY, targetActor.worldX, targetActor.worldY, 8);
                        int j8 = directionalFrame(0);
                        sprite.setAnim(j8, -1);
                        setState(104);
                        GameScreen.worldToTile(GameScreen.getHighByte(worldX), GameScreen.getHighByte(worldY), GameScreen.tmpRect);
                        script.setSlot(this, 0, GameScreen.tmpRect[0]);
                        script.setSlot(this, 1, GameScreen.tmpRect[1]);
                    }
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            // Throw: with no living back actor getPlayerPosition returns (0, 0) and the attack
            // loop resumes at once. Otherwise, when the throw animation ends, a pooled kind-26
            // projectile starts 70 px above and arcs from 40 px above toward the last living back
            // actor; type 0 penalises on impact.
            case 112: // 'p'
                if (j2 == 0) {
                    GameScreen.playSound(49);
                    int ai[];
                    if ((ai = getPlayerPosition())[0] == ai[1] && ai[0] == 0) {
                        setState(104);
                        break;
                    }
                    setFacing(worldX, worldY, ai[0], ai[1], 8);
                    int i3 = directionalFrame(70);
                    sprite.setAnim(i3, 1);
                }
                if (j2 == 2 && sprite.isFinished()) {
                    GameScreen.playSound(44);
                    Actor a1 = obtainActor();
                    a1.kind = 26;
                    a1.layer = 1;
                    insertSorted(a1, 0);
                    a1.sprite.setImage(GameScreen.sprites[31]);
                    a1.sprite.setAnim(32, -1);
                    int ai1[] = getPlayerPosition();
                    a1.setPosition(worldX, worldY - GameScreen.shiftLeft8(70), true);
                    a1.destX = ai1[0];
                    a1.destY = ai1[1];
                    a1.extraData[0] = 0;
                    a1.extraData[1] = worldX;
                    a1.extraData[2] = worldY - GameScreen.shiftLeft8(40);
                    setState(104);
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            // Same throw as state 112 but with projectile type 1, which rallies on impact, and its
            // animation plays once instead of looping.
            case 113: // 'q'
                if (j2 == 0) {
                    GameScreen.playSound(49);
                    int ai2[];
                    if ((ai2 = getPlayerPosition())[0] == ai2[1] && ai2[0] == 0) {
                        setState(104);
                        break;
                    }
                    setFacing(worldX, worldY, ai2[0], ai2[1], 8);
                    int j3 = directionalFrame(70);
                    sprite.setAnim(j3, 1);
                }
                if (j2 == 2 && sprite.isFinished()) {
                    GameScreen.playSound(44);
                    Actor a2 = obtainActor();
                    a2.kind = 26;
                    a2.layer = 1;
                    insertSorted(a2, 0);
                    a2.sprite.setImage(GameScreen.sprites[31]);
                    a2.sprite.setAnim(33, 1);
                    int ai3[] = getPlayerPosition();
                    a2.setPosition(worldX, worldY - GameScreen.shiftLeft8(70), true);
                    a2.destX = ai3[0];
                    a2.destY = ai3[1];
                    a2.extraData[0] = 1;
                    a2.extraData[1] = worldX;
                    a2.extraData[2] = worldY - GameScreen.shiftLeft8(40);
                    setState(104);
                }
                if (j2 == 3) {
                    drawHealthBar();
                }
                break;

            case 115: // 's'
                if (j2 == 0) {
                    int i4 = directionalFrame(0);
                    sprite.setAnim(i4, -1);
                }
                if (j2 == 2) {
                    active = false;
                }
                break;
        }
    }

    /**
     * Writes the current state to slot field 7 and, except in state 16, the previous state to
     * field 9; negative slots are ignored.
     */
    private void storeState(int i1) {
        if (i1 >= 0) {
            if (state != 16) {
                GameScreen.setSlotField(i1, 9, prevState);
            }
            GameScreen.setSlotField(i1, 7, state);
        }
    }

    /**
     * Starts slot field 5 at the slot's duration in seconds times 1000; states 10 and 12 compare
     * that field against 0.
     */
    public final void startBuildTimer() {
        short word0 = stats[19];
        int i1 = GameScreen.getDuration(word0) * 1000;
        GameScreen.setSlotField(word0, 5, i1);
    }

    /**
     * Records the current state under actorId, allocating a state slot when none exists; load
     * reads it back while loading.
     */
    private void saveStateRecord() {
        int i1;
        if ((i1 = GameScreen.findStateSlot(actorId)) >= 0) {
            GameScreen.stateSlots[i1][1] = state;
        } else {
            int j1 = GameScreen.allocStateSlot();
            GameScreen.stateSlots[j1][0] = actorId;
            GameScreen.stateSlots[j1][1] = state;
        }
    }

    /**
     * Stops movement and picks an animation. For 40 and 44 with stats[7] in 0..7, sheets 41-44 get
     * the directional idle frame; other stats[7] values are used directly. For 41, sheets 41-44
     * get walk frames at offset 8.
     */
    private void playAction(int i1) {
        velocityX = 0;
        velocityY = 0;
        int j = -1;
        switch (i1) {
            case 40: // '('
            case 44: // ','
                if (stats[7] >= 0 && stats[7] <= 7 || stats[7] >= 0 && stats[7] <= 7) {
                    switch (stats[5]) {
                        case 41: // ')'
                            j = directionalFrame(0);
                            break;

                        case 42: // '*'
                            j = directionalFrame(0);
                            break;

                        case 43: // '+'
                            j = directionalFrame(0);
                            break;

                        case 44: // ','
                            j = directionalFrame(0);
                            break;
                    }
                    break;
                }
                j = stats[7];
                break;

            case 41: // ')'
                switch (stats[5]) {
                    case 41: // ')'
                        j = directionalFrame(8);
                        break;

                    case 42: // '*'
                        j = directionalFrame(8);
                        break;

                    case 43: // '+'
                        j = directionalFrame(8);
                        break;

                    case 44: // ','
                        j = directionalFrame(8);
                        break;
                }
                break;

            case 42: // '*'
                switch (stats[5]) {
                    case 41: // ')'
                        j = directionalFrame(36);
                        break;

                    case 42: // '*'
                        j = directionalFrame(8);
                        break;

                    case 43: // '+'
                        j = directionalFrame(36);
                        break;

                    case 44: // ','
                        j = directionalFrame(36);
                        break;
                }
                break;
        }
        if (j != -1) {
            sprite.setAnim(j, -1);
        }
    }

    /**
     * Key into typeTable: kind 64 uses stats[18], kind 20 the category of item stats[18] or 3 when
     * none, every other kind 3.
     */
    private int getBaseKind() {
        if (kind == 64) {
            return stats[18];
        }
        if (kind == 20) {
            short word0;
            if ((word0 = stats[18]) >= 0) {
                return GameScreen.itemInfo[word0][3];
            } else {
                return 3;
            }
        } else {
            return 3;
        }
    }

    /**
     * Finds the typeTable row whose first column equals the base kind, falling back to row 0.
     * Example: base 5 selects row 2, which is ranged with a wait of 2..7 and attacks 140, 156,
     * 156.
     */
    private int getTypeIndex() {
        int i1 = getBaseKind();
        for (int j = 0; j < typeTable.length / 10; j++) {
            if (i1 == typeTable[j * 10]) {
                return j;
            }
        }

        return 0;
    }

    private int getRangedFlag() {
        int i1 = getTypeIndex();
        return typeTable[i1 * 10 + 1];
    }

    private int getAttackSound() {
        int j1;
        if (kind == 20) {
            j1 = 50;
        } else {
            j1 = -1;
        }
        return j1;
    }

    /**
     * getAttackSound yields only 50 or -1, so this returns 51 for kind 20 and -1 for every other
     * kind.
     */
    public final int getMappedKind() {
        int i1;
        if ((i1 = getAttackSound()) == 50 || i1 == 62 || i1 == 53 || i1 == 74 || i1 == 71 || i1 == 29 || i1 == 60) {
            i1 = 51;
        }
        return i1;
    }

    public final int getAttackAnim() {
        int i1 = getTypeIndex();
        return attackAnims[i1];
    }

    public final int getCurrentHp() {
        if (kind == 64) {
            return stats[24];
        }
        if (kind == 20) {
            return stats[20];
        } else {
            return 0;
        }
    }

    public final int getMaxHp() {
        if (kind == 64) {
            return stats[15];
        }
        if (kind == 20) {
            return stats[14];
        } else {
            return 0;
        }
    }

    /**
     * Clamps to 0..max and stores into the kind's hp slot; kinds other than 20 and 64 are ignored.
     */
    public final void setCurrentHp(int i1) {
        int i2 = Math.max(0, i1);
        if (kind == 64) {
            stats[24] = (short) Math.min(i2, getMaxHp());
        } else if (kind == 20) {
            stats[20] = (short) Math.min(i2, getMaxHp());
        }
    }

    /**
     * Subtracts the damage with clamping; a surviving kind 20 plays a hurt sound 15% of the time.
     * At zero hp the actor enters the death state, and kind 20 needs a script here to check the
     * front roster.
     */
    private void takeDamage(int i1) {
        setCurrentHp(getCurrentHp() - i1);
        if (kind == 20 && getCurrentHp() > 0) {
            int i2 = GameCanvas.randomRange(0, 100);
            if (i2 < 15) {
                GameScreen.playSound(54);
            }
        }
        if (getCurrentHp() <= 0) {
            setState(105);
            if (kind == 20) {
                if (ScriptPlayer.allFinished(script.frontActors)) {
                    GameScreen.setQuestFlag(51, 40, false);
                    GameScreen.setQuestFlag(51, 3, false);
                    GameScreen.setQuestFlag(51, 4, false);
                    GameScreen.setQuestFlag(51, 16, false);
                    GameScreen.setQuestFlag(51, 28, false);
                }
                // The lead hero keeps its record; other kind-20 actors get stats[12] = 1 when
                // listed in heroes and 0 otherwise.
                if (this == GameScreen.heroes[0]) {
                    return;
                }
                stats[12] = 0;
                for (int j1 = 0; j1 < GameScreen.heroes.length; j1++) {
                    if (this == GameScreen.heroes[j1]) {
                        stats[12] = 1;
                        break;
                    }
                }

            }
        }
    }

    /**
     * Zero hp alone is not enough: the actor must also be in state 105, 114 or 115, so a hit actor
     * counts as alive until its death state begins.
     */
    public final boolean isDead() {
        if (getCurrentHp() > 0) {
            return false;
        }
        if (state == 105 || state == 114 || state == 115) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A 16 px bar 70 px above the anchor, blue (255) for the front side and green (0xFF00)
     * otherwise; a living actor always shows at least 1 px, e.g. 3 of 100 hp gives 0 and is raised
     * to 1.
     */
    private void drawHealthBar() {
        int i1 = screenX - 8;
        int j1 = screenY - 70;
        int k1 = script.isFront(this) ? 255 : 65280;
        int l1 = (16 * getCurrentHp()) / getMaxHp();
        if (l1 == 0 && getCurrentHp() > 0) {
            l1 = 1;
        }
        GameCanvas.graphics.setColor(0);
        GameCanvas.fillRect(GameCanvas.graphics, i1 - 1, j1 - 1, 18, 4, true);
        GameCanvas.graphics.setColor(0x9d9d9d);
        GameCanvas.fillRect(GameCanvas.graphics, i1, j1, 16, 2, true);
        GameCanvas.graphics.setColor(k1);
        GameCanvas.fillRect(GameCanvas.graphics, i1, j1, l1, 2, true);
    }

    /**
     * Attack state: on enter it checks range and picks a swing animation. On update, when the
     * swing ends, it deals damage and chooses the next state: ranged types reposition every third
     * hit and melee types wait in 106.
     */
    private void runAttack(int i1) {
        if (i1 == 0) {
            if (targetActor == null || targetActor.isDead()) {
                setState(102);
                return;
            }
            // Melee types (ranged flag 0) farther than 60 px, 3600 squared, return to state 103
            // instead of swinging.
            if (getRangedFlag() == 0 && 3600 < GameScreen.getHighByte(worldX - targetActor.worldX) * GameScreen.getHighByte(worldX - targetActor.worldX) + GameScreen.getHighByte(worldY - targetActor.worldY) * GameScreen.getHighByte(worldY - targetActor.worldY)) {
                setState(103);
                return;
            }
            setFacing(worldX, worldY, targetActor.worldX, targetActor.worldY, 8);
            Actor[] obj = script.isFront(this) ? script.backActors : script.frontActors;
            // first living member at least 120 pixels away
            Actor a2 = null;
            for (int k5 = 0; k5 < 5; k5++) {
                if (obj[k5] != null && !obj[k5].isDead()) {
                    int x0 = GameScreen.getHighByte(worldX);
                    int y0 = GameScreen.getHighByte(worldY);
                    int x1 = GameScreen.getHighByte(obj[k5].worldX);
                    int y1 = GameScreen.getHighByte(obj[k5].worldY);
                    if ((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) >= 14400) {
                        a2 = obj[k5];
                        break;
                    }
                }
            }

            // Base kind 7 with no opponent at least 120 px away uses the close swing 212, which
            // also needs the target within 60 px; otherwise a random attack animation from the
            // type row is used.
            if (a2 == null && getBaseKind() == 7) {
                if (!(3600 >= GameScreen.getHighByte(worldX - targetActor.worldX) * GameScreen.getHighByte(worldX - targetActor.worldX) + GameScreen.getHighByte(worldY - targetActor.worldY) * GameScreen.getHighByte(worldY - targetActor.worldY))) {
                    setState(103);
                    return;
                }
                int i5 = directionalFrame(212);
                sprite.setAnim(i5, 1);
                GameScreen.playSound(51);
            } else {
                int j5 = getTypeIndex();
                int j6 = directionalFrame(typeTable[j5 * 10 + GameCanvas.randomRange(5, 8)]);
                sprite.setAnim(j6, 1);
                GameScreen.playSound(getAttackSound());
            }
        }
        if (i1 == 2) {
            if (targetActor.isDead()) {
                setState(102);
                return;
            }
            if (sprite.isFinished()) {
                // A base-kind-7 hit that was not the close swing leaves a one-shot effect actor at
                // the target.
                if (getBaseKind() == 7 && getBaseAnim() != 212) {
                    Actor a3 = obtainActor();
                    a3.kind = 27;
                    a3.layer = 1;
                    insertSorted(a3, 0);
                    a3.sprite.setImage(GameScreen.sprites[31]);
                    a3.sprite.setAnim(23, 1);
                    GameScreen.playSound(44);
                    a3.setPosition(targetActor.worldX, targetActor.worldY, true);
                }
                Actor actor3 = targetActor;
                int j2;
                if (kind == 64) {
                    j2 = stats[16];
                } else if (kind == 20) {
                    int attack = stats[21];
                    int bonus;
                    if ((bonus = GameScreen.findBonus(10)) >= 0) {
                        attack += attack * GameScreen.itemInfo[GameScreen.activeBonuses[bonus][0]][8] / 100;
                    }
                    j2 = attack;
                } else {
                    j2 = 0;
                }
                int j3;
                if (actor3.kind == 64) {
                    j3 = actor3.stats[17];
                } else if (actor3.kind == 20) {
                    int defense = actor3.stats[22];
                    int bonus;
                    if ((bonus = GameScreen.findBonus(11)) >= 0) {
                        defense += defense * GameScreen.itemInfo[GameScreen.activeBonuses[bonus][0]][8] / 100;
                    }
                    j3 = defense;
                } else {
                    j3 = 0;
                }
                // Defence reduces attack hyperbolically: 50 attack against 100 defence gives 50 *
                // 200 / 300 = 33; kind-20 attackers and targets get their percentage bonuses
                // first.
                int k3 = (j2 * 200) / (j3 + 200);
                if (actor3 != null && !actor3.isDead()) {
                    actor3.takeDamage(k3);
                }
                if (targetActor.kind != 20 && targetActor.getCurrentHp() <= 0) {
                    killCount++;
                }
                if (targetActor.isDead()) {
                    setState(102);
                    return;
                }
                // Script slot 2 counts hits; for ranged types the third hit resets it and forces a
                // reposition in state 111.
                int j1 = script.getSlot(this, 2);
                script.setSlot(this, 2, j1 + 1);
                if (getRangedFlag() != 0) {
                    if (3 <= j1 + 1) {
                        script.setSlot(this, 2, 0);
                        setState(111);
                        return;
                    }
                    if (GameScreen.allowRetarget) {
                        // With retargeting allowed, a front-side non-kind-7 attacker reruns the
                        // enter logic on its second hit for an immediate follow-up, without
                        // resetting stateTicks.
                        if (script.isFront(this) && getBaseKind() != 7 && j1 == 1) {
                            runAttack(0);
                            return;
                        }
                        setState(107);
                        return;
                    }
                    setState(107);
                    return;
                }
                setState(106);
                return;
            }
        }
        if (i1 == 3) {
            drawHealthBar();
        }
    }

    /**
     * Recovers the base animation by removing the direction offset, after adding 1 on sheet 41
     * when mirrored. Example: animation 34 with direction 4 gives 30.
     */
    private int getBaseAnim() {
        int i1 = sprite.anim;
        if (sprite.sheet == GameScreen.sprites[41]) {
            int j1 = i1;
            if ((facing & 1) != 0) {
                i1 = j1 + 1;
            } else {
                i1 = j1;
            }
        }
        if (direction > 7) {
            return i1 - (direction - 8);
        }
        return i1 - direction;
    }

    /**
     * Returns the fixed-point position of the last living back-side actor, as later ones overwrite
     * earlier ones, or (0, 0) when none is alive.
     */
    private static int[] getPlayerPosition() {
        int ai[] = new int[2];
        Actor a1[] = GameScreen.activeBattle.backActors;
        for (int i1 = 0; i1 < 5; i1++) {
            if (a1[i1] != null && !a1[i1].isDead()) {
                ai[0] = a1[i1].worldX;
                ai[1] = a1[i1].worldY;
            }
        }

        return ai;
    }

    // j2: 1 init, 2 update, 3 draw, 6 tap, 8/9 press/release
    public final int handleEvent(int j2, int i2) {
        if (j2 == 3 && !active) {
            return -1;
        }
        if (j2 == 2) {
            updatePlayback();
        }
        if (j2 == 3 && state >= 100 && state <= 140 && script != null) {
            script.isFront(this);
        }
        int i4 = -1;
        // Kinds 20-22 and fighting actors always run; every other actor only while active and on
        // screen, and stateTicks counts every call that passes.
        if (kind == 21 || kind == 20 || kind == 22 || isFighting() || (active && onScreen)) {
            stateTicks++;
            dispatch:
            switch (kind) {
                case -1:
                    if (j2 == 2) {
                        unlink();
                    }
                    break;

                case 20:
                    if (j2 == 2) {
                        if (!collidable) {
                            break dispatch;
                        }
                        if (moveTimer > 0) {
                            moveTimer -= GameCanvas.frameDelta;
                        }
                        if (!isBattlePaused()) {
                            runState(state, 2);
                        }
                        updateScreenPos();
                    }
                    if (j2 == 3) {
                        if (active) {
                            if (script != null && script.actors[6] == this) {
                                if (sprite.anim != 100 && sprite.anim != 101) {
                                    showFloatingText(screenX, screenY, 7);
                                } else {
                                    getBounds(GameScreen.tmpRect, true);
                                    showFloatingText(GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1, GameScreen.tmpRect[3], 7);
                                }
                            }
                            sprite.sheet.setPaletteIndex(frameParam);
                            sprite.x = screenX;
                            sprite.y = screenY;
                            sprite.draw();
                            runState(state, 3);
                            if ((sprite.anim == 106 || sprite.anim == 107) && sprite.frame == 16) {
                                GameScreen.playSound(76);
                            }
                            if ((sprite.anim == 264 || sprite.anim == 265) && sprite.frame == 3) {
                                GameScreen.playSound(76);
                            }
                            if ((sprite.anim == 72 || sprite.anim == 73) && sprite.frame == 5) {
                                GameScreen.playSound(22);
                            }
                        }
                        runState(state, 3);
                    }
                    break;

                case 21:
                    if (j2 == 2) {
                        updateScreenPos();
                        if (state == 31) {
                            unlink();
                            break dispatch;
                        }
                        if (moveTimer > 0) {
                            moveTimer -= GameCanvas.frameDelta;
                        }
                        runState(state, 2);
                    }
                    if (j2 == 3 && state != 31) {
                        sprite.sheet.drawGlyph(GameCanvas.graphics, frameIndex, screenX, screenY, 0, 0, 0);
                    }
                    // Tapping a dropped item while it bounces or rests collects it at once,
                    // outside cutscenes and screen 42; the return value 0 marks the event as
                    // consumed.
                    if (j2 == 6 && (state == 32 || state == 33) && !GameScreen.isCutscene() && GameScreen.currentScreen != 42) {
                        switch (GameScreen.itemInfo[stats[5]][3]) {
                            case 0:
                            case 26:
                                GameScreen.playSound(55);
                                break;

                            case 1:
                                GameScreen.playSound(67);
                                break;
                        }
                        awardItem();
                        i4 = 0;
                    } else if (j2 == 8) {
                        i4 = 0;
                    }
                    break;

                // On init the saved tiles are restored and the backup dropped; each update
                // re-blocks the footprint, whose corners layoutActors has just refreshed.
                case 22:
                    if (j2 == 1) {
                        updateFootprint(true);
                        savedData = null;
                    }
                    if (j2 == 2) {
                        runState(state, 2);
                        updateFootprint(false);
                        updateScreenPos();
                    }
                    if (j2 == 3) {
                        sprite.sheet.setPaletteIndex(frameParam);
                        sprite.x = screenX;
                        sprite.y = screenY;
                        sprite.draw();
                        runState(state, 3);
                    }
                    if (j2 == 6 && i2 == 16 && GameScreen.activeBattle.isFront(this)) {
                        GameScreen.allowRetarget = true;
                    }
                    break;

                case 23:
                    if (j2 == 3) {
                        // blinks during the last part of the countdown
                        if (GameScreen.encounterTimer <= 7500 && GameScreen.encounterTimer / 500 % 2 == 0) {
                            break dispatch;
                        }
                        GameCanvas.cosine(GameScreen.baseScale * GameScreen.scaleFactor());
                        sprite.x = screenX;
                        sprite.y = screenY;
                        sprite.draw();
                        if (effectSprite == null) {
                            effectSprite = new Animation(sprite.sheet, screenX, screenY);
                        }
                        effectSprite.setAnim(9 + sprite.anim % 3, -1);
                        effectSprite.x = screenX;
                        effectSprite.y = screenY;
                        getBounds(GameScreen.tmpRect, true);
                        // The overlay shows a part of the height that grows as the timer runs down
                        // from 30000, e.g. height 40 at 15000 shows 20 px; the previous clip is
                        // restored afterwards.
                        int i5 = ((GameScreen.tmpRect[3] - GameScreen.tmpRect[1]) * (30000 - GameScreen.encounterTimer)) / 30000;
                        int j5 = GameScreen.tmpRect[2] - GameScreen.tmpRect[0];
                        int i6 = GameCanvas.getClipX(GameCanvas.graphics, true);
                        int j6 = GameCanvas.getClipY(GameCanvas.graphics, true);
                        int k6 = GameCanvas.getClipWidth(GameCanvas.graphics, true);
                        int l6 = GameCanvas.getClipHeight(GameCanvas.graphics, true);
                        GameCanvas.setClip(GameCanvas.graphics, GameScreen.tmpRect[0], GameScreen.tmpRect[1] - 2, j5, i5 + 4, true);
                        effectSprite.draw();
                        GameCanvas.setClip(GameCanvas.graphics, i6, j6, k6, l6, true);
                    }
                    // Pressing shifts the animation into the 15-and-above range and sets palette
                    // override 1; releasing shifts it back, so anim >> 1 again gives the place
                    // index used by the tutorial and findActorByPlace.
                    if (j2 == 8) {
                        int i7 = sprite.anim;
                        if (i7 < 15) {
                            i7 += 15;
                        }
                        sprite.setAnim(i7, -1);
                        sprite.paletteOverride = 1;
                        i4 = 0;
                    } else if (j2 == 9) {
                        int j7 = sprite.anim;
                        if (j7 >= 15) {
                            j7 -= 15;
                        }
                        sprite.setAnim(j7, -1);
                        sprite.paletteOverride = 0;
                        if (GameScreen.isTutorial() && GameScreen.tutorialLocks[3] && GameScreen.findPlaceTask(sprite.anim >> 1) < 0) {
                            GameScreen.playSound(63);
                            i4 = -1;
                        } else {
                            // Animation 3 must spend twice the unit's cost of resource 4; when
                            // that fails, the shortage menu opens and the release is not consumed.
                            if (3 == sprite.anim) {
                                int k7 = GameScreen.unitIndexOf(GameScreen.activeBattle.actorKind);
                                short cost = GameScreen.unitInfo[k7][5];
                                GameScreen.activeBattle.flags[3] = (byte) GameScreen.markerPlace(this);
                                GameScreen.travelMode = 1;
                                if (!GameScreen.spend(4, cost << 1)) {
                                    GameScreen.playSound(30);
                                    GameScreen.setPending(0, GameScreen.getPendingValue());
                                    GameScreen.openMenu(43);
                                    GameScreen.shortageTitle = 152;
                                    GameScreen.shortageAmount = GameScreen.getPendingValue();
                                    GameScreen.shortageShown = true;
                                    i4 = -1;
                                    break dispatch;
                                }
                                GameScreen.playSound(63);
                                GameScreen.proceed();
                            } else {
                                GameScreen.playSound(63);
                                GameScreen.activeBattle.flags[3] = (byte) GameScreen.markerPlace(this);
                                if (1 == sprite.anim) {
                                    GameScreen.travelMode = 0;
                                } else if (8 == sprite.anim) {
                                    GameScreen.travelMode = 2;
                                }
                                // On the first trip, animation 1, or 8 unless battle flag 5 is 1,
                                // shows dialog 585 instead of proceeding; skipFirstTravel can
                                // waive it.
                                if (GameScreen.firstTravel && GameScreen.skipFirstTravel()) {
                                    GameScreen.firstTravel = false;
                                }
                                if (GameScreen.firstTravel) {
                                    if (1 == sprite.anim) {
                                        GameScreen.travelAllowed = false;
                                        GameScreen.dialogTextId = 585;
                                        GameScreen.pushMenu(33);
                                        GameScreen.firstTravel = false;
                                    } else if (8 == sprite.anim) {
                                        if (GameScreen.activeBattle.flags[5] != 1) {
                                            GameScreen.travelAllowed = false;
                                            GameScreen.dialogTextId = 585;
                                            GameScreen.pushMenu(33);
                                            GameScreen.firstTravel = false;
                                        } else {
                                            GameScreen.proceed();
                                        }
                                    }
                                } else {
                                    GameScreen.proceed();
                                }
                            }
                            int k7;
                            if (GameScreen.isTutorial() && (k7 = GameScreen.findPlaceTask(sprite.anim >> 1)) >= 0) {
                                GameScreen.tasks[k7][4] = 1;
                                selectable = false;
                            }
                            i4 = 0;
                        }
                    }
                    break;

                case 26:
                    // When ScriptPlayer.moveActor reports arrival, a pooled impact effect is
                    // spawned and, unless every front actor has finished, the back side is
                    // penalised or rallied by type; the projectile then unlinks and returns itself
                    // to the pool.
                    if (j2 == 2 && ScriptPlayer.moveActor(this, destX, destY, 12)) {
                        Actor a1 = obtainActor();
                        a1.kind = 27;
                        a1.layer = 1;
                        insertSorted(a1, 0);
                        script = GameScreen.focusedActor.script;
                        a1.sprite.setImage(GameScreen.sprites[31]);
                        a1.setPosition(worldX, worldY, true);
                        if (extraData[0] == 0) {
                            a1.sprite.setAnim(23, 1);
                            if (!ScriptPlayer.allFinished(script.frontActors)) {
                                penalizeParty();
                            }
                        } else if (extraData[0] == 1) {
                            a1.sprite.setAnim(31, 1);
                            if (!ScriptPlayer.allFinished(script.frontActors)) {
                                rallyParty();
                            }
                        }
                        unlink();
                        releaseToPool(this);
                    }
                    if (j2 == 3) {
                        // projectile follows an arc from its start point to the target
                        int i8 = extraData[1];
                        int j8 = extraData[2];
                        int k8 = GameScreen.getHighByte(worldX - i8) * GameScreen.getHighByte(worldX - i8) + GameScreen.getHighByte(worldY - j8) * GameScreen.getHighByte(worldY - j8);
                        int l8 = GameScreen.getHighByte(i8 - destX) * GameScreen.getHighByte(i8 - destX) + GameScreen.getHighByte(j8 - destY) * GameScreen.getHighByte(j8 - destY);
                        // Angle grows with the fraction of the distance covered, scaled by
                        // arcAngle, and the sprite is lifted 60 times the sine of that angle,
                        // tracing the arc over the ground path.
                        int i9 = (GameCanvas.arcAngle * GameCanvas.sqrt(k8)) / GameCanvas.sqrt(l8);
                        int k9 = GameScreen.getHighByte(60 * GameCanvas.cosine(GameCanvas.quarterTurn - i9));
                        sprite.sheet.setPaletteIndex(frameParam);
                        sprite.x = screenX;
                        sprite.y = screenY - k9;
                        sprite.draw();
                    }
                    break;

                case 27:
                    // One-shot effect: unlinked and returned to the pool as soon as its animation
                    // finishes.
                    if (j2 == 2 && sprite.isFinished()) {
                        target = null;
                        unlink();
                        releaseToPool(this);
                    }
                    if (j2 == 3) {
                        sprite.sheet.setPaletteIndex(frameParam);
                        sprite.x = screenX;
                        sprite.y = screenY;
                        sprite.draw();
                    }
                    break;

                case 53:
                    i4 = -1;
                    break;

                case 60:
                    if (j2 == 2 && collidable) {
                        updateScreenPos();
                    }
                    if (j2 == 3 && !visible && active) {
                        GameScreen.sprites[sheetIndex].setPaletteIndex(frameParam);
                        if (hasFixedFrame()) {
                            GameScreen.sprites[sheetIndex].drawGlyph(GameCanvas.graphics, frameIndex, screenX, screenY, 0, 0, 0);
                        } else {
                            sprite.x = screenX;
                            sprite.y = screenY;
                            sprite.draw();
                        }
                    }
                    break;

                case 61:
                    if (j2 == 2 && collidable) {
                        updateScreenPos();
                    }
                    if (j2 == 3 && !visible && active) {
                        GameScreen.sprites[sheetIndex].setPaletteIndex(frameParam);
                        if (hasFixedFrame()) {
                            GameScreen.sprites[sheetIndex].drawGlyph(GameCanvas.graphics, frameIndex, screenX, screenY, facing, 0, 0);
                        } else if (GameScreen.selectedActor == this && kind == 61) {
                            int frame = sprite.sheet.getCellGlyph(sprite.anim, 0);
                            sprite.sheet.drawGlyph(GameCanvas.graphics, frame, screenX, screenY, facing, 0, 0);
                        } else {
                            sprite.anchor = facing;
                            sprite.x = screenX;
                            sprite.y = screenY;
                            sprite.draw();
                        }
                    }
                    // Tapping a collidable unit focuses it when input allows; i2 13 opens menu 18
                    // and 18 starts the interaction, while tutorial locks reject units without a
                    // task.
                    if (j2 == 6 && collidable && GameScreen.inputEnabled && GameScreen.canInteract(this)) {
                        if (GameScreen.isTutorial() && GameScreen.tutorialLocks[0] && GameScreen.findUnitTask(actorId) < 0) {
                            i4 = -1;
                        } else {
                            if (!GameScreen.flags[78]) {
                                GameScreen.playSound(63);
                            }
                            GameScreen.focusedActor = this;
                            if (i2 == 13) {
                                GameScreen.openMenu(18);
                            } else if (i2 == 18) {
                                GameScreen.startInteraction();
                            }
                            i4 = 0;
                        }
                    } else {
                        i4 = j2 == 8 && (i2 == 13 || i2 == 18) ? 0 : -1;
                    }
                    break;

                case 62:
                    if (j2 == 2) {
                        // A non-collidable building record turns into kind -1 and is unlinked on
                        // the next update.
                        if (!collidable) {
                            kind = -1;
                            break dispatch;
                        }
                        runState(state, 2);
                        updateScreenPos();
                    }
                    if (j2 == 3 && active) {
                        if (!visible) {
                            if (hasFixedFrame() && (kind == 60 || kind == 61 || kind == 62)) {
                                GameScreen.sprites[sheetIndex].setPaletteIndex(frameParam);
                            } else {
                                sprite.sheet.setPaletteIndex(frameParam);
                            }
                            if (this == GameScreen.placingActor) {
                                // outline of the building footprint while placing
                                int i1a;
                                int j1a;
                                if (hasFixedFrame()) {
                                    i1a = GameScreen.sprites[sheetIndex].getBoundsWidth(frameIndex);
                                    j1a = GameScreen.sprites[sheetIndex].getOffsetX(frameIndex);
                                } else {
                                    i1a = sprite.sheet.getBoundsWidth(sprite.frame);
                                    j1a = sprite.sheet.getOffsetX(sprite.frame);
                                }
                                int l1 = ((GameScreen.getWidthTiles(stats[19]) + GameScreen.getHeightTiles(stats[19])) * (Animation.screenConfig[2] / 3) >> 1) - i1a >> 1;
                                short slot = stats[19];
                                int tilesW = GameScreen.getWidthTiles(slot);
                                int tilesH = GameScreen.getHeightTiles(slot);
                                int k2 = screenX + j1a - l1;
                                int k3 = screenY;
                                // The outline is a diamond: the width edge runs tilesW * (8, -4)
                                // and the height edge tilesH * (8, 4). Example: start (100, 50)
                                // with 2 by 3 tiles gives corners (116, 42), (124, 62) and (140,
                                // 54). Each edge is drawn twice, offset by one pixel, for
                                // thickness.
                                int x1 = k2 + tilesW * 8;
                                int y1 = k3 + tilesW * -4;
                                int x2 = k2 + tilesH * 8;
                                int y2 = k3 + tilesH * 4;
                                int x3 = x1 + x2 - k2;
                                int y3 = y1 + y2 - k3;
                                // Green (0xFF00) when GameScreen reports the placement valid, red
                                // (0xFF0000) otherwise.
                                int l7 = GameScreen.placementValid ? 65280 : 16711680;
                                int l15 = GameScreen.getHighByte(0);
                                int l16 = GameScreen.getHighByte(0);
                                int k17 = k2 + l15;
                                int k18 = x3 - l15;
                                int i12 = y1 + l16;
                                int k19 = y2 - l16;
                                GameCanvas.graphics.setColor(l7);
                                GameCanvas.drawLine(GameCanvas.graphics, k17, k3, x1, i12, true);
                                GameCanvas.drawLine(GameCanvas.graphics, x1, i12, k18, y3, true);
                                GameCanvas.drawLine(GameCanvas.graphics, k18, y3, x2, k19, true);
                                GameCanvas.drawLine(GameCanvas.graphics, x2, k19, k17, k3, true);
                                GameCanvas.drawLine(GameCanvas.graphics, k17 + 1, k3, x1, i12 + 1, true);
                                GameCanvas.drawLine(GameCanvas.graphics, x1, i12 + 1, k18 - 1, y3, true);
                                GameCanvas.drawLine(GameCanvas.graphics, k18 - 1, y3, x2, k19 - 1, true);
                                GameCanvas.drawLine(GameCanvas.graphics, x2, k19 - 1, k17 + 1, k3, true);
                            }
                            if (hasFixedFrame()) {
                                if (kind != 60 && kind != 61 && kind != 62) {
                                    sprite.sheet.drawGlyph(GameCanvas.graphics, frameIndex, screenX, screenY, facing, 0, 0);
                                } else {
                                    GameScreen.sprites[sheetIndex].drawGlyph(GameCanvas.graphics, frameIndex, screenX, screenY, facing, 0, 0);
                                }
                            } else {
                                sprite.anchor = facing;
                                sprite.x = screenX;
                                sprite.y = screenY;
                                sprite.draw();
                            }
                        }
                        if (state == 12) {
                            // progress bar of the running timer
                            int l4 = GameCanvas.getClipX(GameCanvas.graphics, true);
                            int j5 = GameCanvas.getClipY(GameCanvas.graphics, true);
                            int k5 = GameCanvas.getClipWidth(GameCanvas.graphics, true);
                            int l5 = GameCanvas.getClipHeight(GameCanvas.graphics, true);
                            short slot = stats[19];
                            int k6 = GameScreen.getSlotField(slot, 5);
                            int l7 = GameScreen.getDuration(slot) * 1000;
                            getCenterBounds(GameScreen.tmpRect, true);
                            int l8 = GameScreen.sprites[0].getBoundsWidth(0);
                            int k9 = GameScreen.sprites[0].getBoundsHeight(0);
                            int i10 = GameScreen.tmpRect[0] - (l8 >> 1);
                            int j10 = GameScreen.tmpRect[1] - 20;
                            GameScreen.sprites[0].drawGlyph(GameCanvas.graphics, 0, i10, j10, 0, 0, 0);
                            // Fill width is the elapsed percentage of the duration, clamped to
                            // 0..100; e.g. 15000 remaining of 60000 shows 75% of the frame, drawn
                            // through a clip that is restored afterwards.
                            int l11 = GameScreen.clamp((l7 - k6) * 100 / l7, 0, 100) * l8 / 100;
                            GameCanvas.setClip(GameCanvas.graphics, i10, j10, l11, k9, true);
                            GameScreen.sprites[0].drawGlyph(GameCanvas.graphics, 1, i10, j10, 0, 0, 0);
                            GameCanvas.setClip(GameCanvas.graphics, l4, j5, k5, l5, true);
                        }
                        switch (state) {
                            case 11:
                                if (!pinned && (!GameScreen.isTutorial() || !GameScreen.hideReadyIcons)) {
                                    getCenterBounds(GameScreen.tmpRect, true);
                                    GameScreen.sprites[6].drawFrameTransformed(GameCanvas.graphics, 0, GameScreen.frameCounter % GameScreen.sprites[6].getFrameCount(0), GameScreen.tmpRect[0], GameScreen.tmpRect[1], 0, 0, 0);
                                }
                                break;

                            case 16:
                                getCenterBounds(GameScreen.tmpRect, true);
                                GameScreen.sprites[28].drawFrameTransformed(GameCanvas.graphics, 0, GameScreen.frameCounter % GameScreen.sprites[28].getFrameCount(0), GameScreen.tmpRect[0], GameScreen.tmpRect[1], facing, 0, 0);
                                break;
                        }
                    }
                    // Taps count only on screen 19 and not on the building being placed, and only
                    // when its area is free and no tutorial lock applies, unless a task targets
                    // this actor.
                    if (j2 == 6 && GameScreen.currentScreen == 19 && this != GameScreen.placingActor) {
                        if (!isBlocked() && (!GameScreen.isTutorial() || (!GameScreen.tutorialLocks[1] && (!GameScreen.tutorialLocks[2] || stats[18] != 2)) || GameScreen.findBuildingTask(actorId) >= 0 || GameScreen.findExtraTask(actorId) >= 0 || GameScreen.findMarkedTask(actorId) >= 0)) {
                            if (pinned) {
                                GameScreen.openMenu(30);
                                GameScreen.infoTextId = 155;
                                GameScreen.infoText = GameCanvas.getText(155);
                                int k10 = GameScreen.getSlotField(stats[19], 3);
                                short word0 = GameScreen.itemForBuilding(k10);
                                short word1 = GameScreen.itemInfo[word0][4];
                                GameScreen.infoText = GameCanvas.format(GameScreen.infoText, GameCanvas.getText(word1));
                                i4 = 0;
                            } else {
                                switch (GameScreen.currentScreen) {
                                    case 19:
                                        switch (state) {
                                            case 10:
                                            case 14:
                                                GameScreen.playSound(63);
                                                GameScreen.focusedActor = this;
                                                if (stats[18] == 2) {
                                                    int item;
                                                    if ((item = GameScreen.focusedActor.getDataValue(2)) >= 0) {
                                                        GameScreen.upgradeItem = GameScreen.itemForSlot(item);
                                                        GameScreen.upgradeLevel = GameScreen.focusedActor.getDataValue(3);
                                                    }
                                                    GameScreen.openMenu(56);
                                                } else if (stats[18] == 0) {
                                                    GameScreen.openMenu(50);
                                                } else {
                                                    GameScreen.openMenu(49);
                                                }
                                                break;

                                            case 11:
                                                GameScreen.playSound(63);
                                                // Collecting costs one unit of resource 4; it spawns
                                                // the harvest item above the building, logs it,
                                                // returns to state 10, restarts the cooldown and
                                                // removes the ready marker.
                                                if (GameScreen.spend(4, 1)) {
                                                    getBounds(GameScreen.tmpRect, false);
                                                    int l11 = GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1;
                                                    int i12 = GameScreen.tmpRect[1];
                                                    short slot = stats[19];
                                                    int j12 = GameScreen.getSlotField(slot, 3);
                                                    int k12 = GameScreen.getHarvestAmount(slot);
                                                    int l12 = GameScreen.getCooldown(slot);
                                                    GameScreen.spawnItem(GameScreen.itemForBuilding(3), k12, 1, GameScreen.shiftLeft8(l11), GameScreen.shiftLeft8(i12));
                                                    GameScreen.logEvent(29, 1, GameScreen.itemForBuilding(j12));
                                                    changeState(10);
                                                    GameScreen.setSlotField(slot, 5, l12 * 1000);
                                                    partner.unlink();
                                                    partner = null;
                                                } else {
                                                    GameScreen.setPending(0, GameScreen.getPendingValue());
                                                    GameScreen.openMenu(43);
                                                    GameScreen.playSound(30);
                                                    GameScreen.shortageText = 146;
                                                    GameScreen.shortageTitle = 152;
                                                    GameScreen.shortageAmount = GameScreen.getPendingValue();
                                                }
                                                break;

                                            case 12:
                                                GameScreen.playSound(63);
                                                GameScreen.focusedActor = this;
                                                if (stats[18] == 2) {
                                                    GameScreen.openMenu(60);
                                                } else {
                                                    GameScreen.openMenu(51);
                                                }
                                                break;

                                            case 16:
                                                GameScreen.focusedActor = this;
                                                GameScreen.openMenu(33);
                                                GameScreen.dialogTextId = 142;
                                                GameScreen.dialogText = GameCanvas.getText(142);
                                                int l10 = GameScreen.getRentValue(stats[19]);
                                                GameScreen.dialogText = GameCanvas.format(GameScreen.dialogText, (new StringBuffer()).append(GameCanvas.formatNumber(l10, GameScreen.language)).append(" ").append(GameCanvas.getText(538)).toString());
                                                break;
                                        }
                                        break;
                                }
                                // In the tutorial, tapping completes this actor's building or
                                // extra task, or else its marked task, and clears its marker.
                                if (GameScreen.isTutorial()) {
                                    int l11;
                                    if ((l11 = GameScreen.findBuildingTask(actorId)) < 0) {
                                        l11 = GameScreen.findExtraTask(actorId);
                                    }
                                    if (l11 >= 0) {
                                        GameScreen.tasks[l11][4] = 1;
                                        selectable = false;
                                    }
                                    if (l11 < 0) {
                                        l11 = GameScreen.findMarkedTask(actorId);
                                    }
                                    if (l11 >= 0) {
                                        GameScreen.tasks[l11][4] = 1;
                                        selectable = false;
                                    }
                                }
                                i4 = 0;
                            }
                        } else {
                            i4 = -1;
                        }
                    } else if (j2 == 8 && (i2 == 19 || i2 == 23)) {
                        i4 = 0;
                    } else {
                        i4 = -1;
                    }
                    break;

                case 63:
                    if (j2 == 2) {
                        updateScreenPos();
                    }
                    if (j2 == 3) {
                        if (!visible) {
                            if (hasFixedFrame()) {
                                sprite.sheet.drawGlyph(GameCanvas.graphics, frameIndex, screenX, screenY, 0, 0, 0);
                            } else {
                                sprite.x = screenX;
                                sprite.y = screenY;
                                sprite.draw();
                            }
                        }
                        if (state == 22) {
                            sprite.x = screenX;
                            sprite.y = screenY;
                            sprite.draw();
                        }
                    }
                    break;

                case 64:
                    if (j2 == 2) {
                        if (!collidable) {
                            break dispatch;
                        }
                        if (moveTimer > 0) {
                            moveTimer -= GameCanvas.frameDelta;
                        }
                        idleTimer += GameCanvas.frameDelta;
                        if (!isBattlePaused()) {
                            runState(state, 2);
                            boolean flag1 = false;
                            // Idle wandering applies only to kind 64 with stats[13] == 1, no
                            // script and no fight, whose unit entry 13 is negative, or which has
                            // no unit and is collidable and active.
                            if (kind == 64 && stats[13] == 1 && script == null && !isFighting()) {
                                int l1;
                                if ((l1 = getDataValue(1)) >= 0) {
                                    if (GameScreen.unitInfo[l1][13] < 0) {
                                        flag1 = true;
                                    }
                                } else if (collidable && active) {
                                    flag1 = true;
                                }
                            }
                            if (flag1) {
                                if (GameScreen.isCutscene() && !inSafeZone && isActive() && isInView()) {
                                    inSafeZone = true;
                                }
                                if (!inSafeZone && !hasNearbyTarget()) {
                                    if (isActive() && wanderTimer <= 0) {
                                        int l2 = -1;
                                        switch (state) {
                                            case 40:
                                                // After 5000 idle in state 40, or on every update in
                                                // state 41 when stats[23] is 1, a roll below 20
                                                // chooses standing and any other roll walking.
                                                if (idleTimer > 5000) {
                                                    l2 = GameCanvas.randomRange(0, 100);
                                                }
                                                break;

                                            case 41:
                                                if (stats[23] == 1) {
                                                    l2 = GameCanvas.randomRange(0, 100);
                                                }
                                                break;
                                        }
                                        if (l2 != -1) {
                                            int byte3;
                                            if (l2 < 20) {
                                                byte3 = 40;
                                            } else {
                                                byte3 = 41;
                                            }
                                            if (byte3 != state) {
                                                changeState(byte3);
                                                if (byte3 == 40) {
                                                    int i3 = -1;
                                                    int j3 = GameCanvas.randomRange(0, 100);
                                                    // Sheets 41, 43 and 44 pick one of three idle looks
                                                    // a third of the time each: the directional idle
                                                    // frame, or animation 76 or 64, one higher when a
                                                    // second roll is at least 50.
                                                    switch (stats[5]) {
                                                        case 41:
                                                            if (j3 < 33) {
                                                                i3 = directionalFrame(0);
                                                            } else if (j3 < 66) {
                                                                i3 = variantOf(GameCanvas.randomRange(0, 100), 76);
                                                            } else {
                                                                i3 = variantOf(GameCanvas.randomRange(0, 100), 64);
                                                            }
                                                            break;

                                                        case 42:
                                                            i3 = directionalFrame(0);
                                                            break;

                                                        case 43:
                                                            if (j3 < 33) {
                                                                i3 = directionalFrame(0);
                                                            } else if (j3 < 66) {
                                                                i3 = variantOf(GameCanvas.randomRange(0, 100), 76);
                                                            } else {
                                                                i3 = variantOf(GameCanvas.randomRange(0, 100), 64);
                                                            }
                                                            break;

                                                        case 44:
                                                            if (j3 < 33) {
                                                                i3 = directionalFrame(0);
                                                            } else if (j3 < 66) {
                                                                i3 = variantOf(GameCanvas.randomRange(0, 100), 76);
                                                            } else {
                                                                i3 = variantOf(GameCanvas.randomRange(0, 100), 64);
                                                            }
                                                            break;
                                                    }
                                                    if (i3 != -1) {
                                                        sprite.setAnim(i3, -1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        updateScreenPos();
                    }
                    if (j2 == 3) {
                        if (active) {
                            sprite.sheet.setPaletteIndex(frameParam);
                            sprite.x = screenX;
                            sprite.y = screenY;
                            sprite.draw();
                            runState(state, 3);
                        }
                        runState(state, 3);
                    }
                    if (j2 == 6) {
                        // Event code 16 only enables retargeting for front-side units and is never
                        // consumed; interactive units also decline taps.
                        if (i2 == 16) {
                            if (GameScreen.activeBattle.isFront(this)) {
                                GameScreen.allowRetarget = true;
                            }
                            i4 = -1;
                            break dispatch;
                        }
                        if (collidable && active && GameScreen.inputEnabled && GameScreen.canInteract(this)) {
                            if (GameScreen.isTutorial() && GameScreen.tutorialLocks[0] && GameScreen.findUnitTask(actorId) < 0) {
                                i4 = -1;
                                break dispatch;
                            }
                            GameScreen.focusedActor = this;
                            if (!interactive) {
                                if (i2 != 13 && i2 != 19) {
                                    if (i2 == 18) {
                                        GameScreen.startInteraction();
                                    }
                                } else {
                                    GameScreen.openMenu(18);
                                }
                                i4 = 0;
                                break dispatch;
                            }
                            i4 = -1;
                            break dispatch;
                        }
                    }
                    if (j2 == 8 && (i2 == 13 || i2 == 18)) {
                        i4 = 0;
                    } else {
                        i4 = -1;
                    }
                    break;

                default:
                    break;
            }
        }
        if (j2 == 3) {
            if (attackMode != 0 && GameScreen.selectedActor != this && !GameScreen.isCutscene() && (!GameScreen.isTutorial() || !GameScreen.hideStatusIcons)) {
                switch (kind) {
                    case 61: // '='
                    case 64: // '@'
                        getCenterBounds(GameScreen.tmpRect, true);
                        int j4 = 1;
                        switch (attackMode) {
                            case 1: // '\001'
                                j4 = 1;
                                break;

                            case 3: // '\003'
                                j4 = 2;
                                break;

                            case 4: // '\004'
                                j4 = 3;
                                break;

                            case 5: // '\005'
                                j4 = 4;
                                break;

                            case 6: // '\006'
                                j4 = 6;
                                break;
                        }
                        GameScreen.sprites[21].drawFrameTransformed(GameCanvas.graphics, j4, GameScreen.frameCounter % GameScreen.sprites[21].getFrameCount(j4), GameScreen.tmpRect[0], GameScreen.tmpRect[1], 0, 0, 0);
                        break;
                }
            }
            if (selectable) {
                switch (kind) {
                    case 21:
                    case 23:
                    case 61:
                    case 62:
                    case 64:
                        if (isInView()) {
                            int[] ai = GameScreen.tmpRect;
                            getFirstFrameBounds(ai, true);
                            ai[0] = ai[0] + ai[2] >> 1;
                            // Variant 1 raises the marker 10 px above the top of the first-frame
                            // bounds.
                            if (GameScreen.variant != 1) {
                                GameScreen.sprites[6].drawFrameTransformed(GameCanvas.graphics, 4, GameScreen.frameCounter % GameScreen.sprites[6].getFrameCount(4), GameScreen.tmpRect[0], GameScreen.tmpRect[1], 0, 0, 0);
                            } else {
                                GameScreen.sprites[6].drawFrameTransformed(GameCanvas.graphics, 4, GameScreen.frameCounter % GameScreen.sprites[6].getFrameCount(4), GameScreen.tmpRect[0], GameScreen.tmpRect[1] - 10, 0, 0, 0);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        return i4;
    }

    // saves the covered tiles and marks them blocked; restores them when moved or released
    private void updateFootprint(boolean flag) {
        // The old rectangle is restored first; with flag false and the same corners as saved, the
        // tiles are already blocked and nothing changes.
        if (savedData != null) {
            int i1 = savedData[0] & 0xff;
            int j1 = savedData[1] & 0xff;
            int k1 = savedData[2] & 0xff;
            int l1 = savedData[3] & 0xff;
            if (!flag && i1 == corners[0] && j1 == corners[3] && k1 == corners[2] && l1 == corners[1]) {
                return;
            }
            int i2 = 4;
            for (int j3 = i1; j3 <= k1; j3++) {
                for (int k2 = j1; k2 <= l1; k2++) {
                    GameScreen.setTile(j3, k2, savedData[i2]);
                    i2++;
                }

            }

        }
        if (flag) {
            return;
        }
        short word0 = corners[0];
        short word1 = corners[3];
        short word2 = corners[2];
        short word3 = corners[1];
        // A footprint of one tile is not blocked. Otherwise each tile is backed up and set to 3,
        // e.g. x 2..4 and y 5..6 store six bytes from offset 4; coordinates are kept as bytes and
        // read back masked to 0..255.
        if (word0 == word2 && word1 == word3) {
            return;
        }
        if (savedData == null) {
            savedData = new byte[64];
        }
        savedData[0] = (byte) word0;
        savedData[1] = (byte) word1;
        savedData[2] = (byte) word2;
        savedData[3] = (byte) word3;
        int l2 = 4;
        for (int k3 = word0; k3 <= word2; k3++) {
            for (int l3 = word1; l3 <= word3; l3++) {
                savedData[l2] = (byte) GameScreen.getTile(k3, l3);
                GameScreen.setTile(k3, l3, (byte) 3);
                l2++;
            }

        }

    }

    /**
     * Finds the first kind-23 actor whose anim >> 1 equals the place index, so anims 2k and 2k + 1
     * both match place k.
     */
    static Actor findActorByPlace(int i1) {
        for (Actor a1 = layerLists[0]; a1 != null; a1 = a1.next) {
            if (a1.kind == 23 && a1.sprite.anim >> 1 == i1) {
                return a1;
            }
        }

        return null;
    }

    public static boolean alwaysFalse() {
        return false;
    }

    /**
     * True when the point hits the animated ready icon above a kind-62 actor in state 11 on screen
     * 19, measured at the icon's current frame.
     */
    final boolean hitsReadyIcon(int i1, int j1) {
        if (GameScreen.currentScreen == 19 && state == 11) {
            switch (kind) {
                default:
                    break;

                case 62: // '>'
                    getCenterBounds(GameScreen.tmpRect, true);
                    GameScreen.sprites[6].computeTransformedBounds(GameScreen.tmpRect, 0, GameScreen.frameCounter % GameScreen.sprites[6].getFrameCount(0), GameScreen.tmpRect[0], GameScreen.tmpRect[1], 0);
                    if (GameScreen.pointInRect(i1, j1, GameScreen.tmpRect)) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * True when the actor's unit index from getDataValue(1) is set and that unit's entry 13 is
     * non-negative; such actors only advance their animation in updateActors unless fighting.
     */
    public final boolean isStationary() {
        int i1;
        if ((i1 = getDataValue(1)) >= 0 && GameScreen.unitInfo[i1][13] >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds 1 to the base animation when the roll is 50 or more, e.g. variantOf(73, 76) is 77.
     */
    private static int variantOf(int i1, int j1) {
        return j1 + (i1 >= 50 ? 1 : 0);
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Scans list 0 for another active kind-64 actor in a battle state within 100 px (10000 is 100
     * squared); the result latches and is returned without scanning when there is no battle or
     * this actor is inactive.
     */
    private boolean hasNearbyTarget() {
        if (GameScreen.activeBattle == null || GameScreen.activeBattle.sidesEmpty() || nearTarget || !active) {
            return nearTarget;
        }
        for (Actor actor1 = layerLists[0]; actor1 != null; actor1 = actor1.next) {
            if (actor1.actorId == actorId || actor1.kind != 64 || actor1.state < 100 || actor1.state > 140 || !actor1.active) {
                continue;
            }
            int i1 = GameScreen.getHighByte(worldX);
            int j1 = GameScreen.getHighByte(worldY);
            int l1 = GameScreen.getHighByte(actor1.worldX);
            int k2 = GameScreen.getHighByte(actor1.worldY);
            int i2 = (l1 - i1) * (l1 - i1) + (k2 - j1) * (k2 - j1);
            if (10000 >= i2) {
                nearTarget = true;
                break;
            }
        }

        return nearTarget;
    }

    /**
     * Battle states freeze only in the tutorial while GameScreen.battlePaused is set.
     */
    private boolean isBattlePaused() {
        if (GameScreen.isTutorial() && GameScreen.battlePaused && state >= 100 && state <= 140) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isFighting() {
        if (state >= 100 && state <= 140) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each living back-side actor loses half its maximum hp, e.g. 45 of 90, and every one this
     * brings to zero counts as a kill for the first front actor.
     */
    private static void penalizeParty() {
        Actor a1[] = GameScreen.activeBattle.backActors;
        for (int i1 = 0; i1 < 5; i1++) {
            if (a1[i1] != null && !a1[i1].isDead()) {
                int j1 = a1[i1].getMaxHp() * 50 / 100;
                a1[i1].takeDamage(j1);
                if (a1[i1].getCurrentHp() <= 0) {
                    GameScreen.activeBattle.frontActors[0].killCount++;
                }
            }
        }

    }

    /**
     * Sends every living back-side actor into state 110, which waits 72 stateTicks before
     * attacking again.
     */
    private static void rallyParty() {
        Actor a1[] = GameScreen.activeBattle.backActors;
        for (int i1 = 0; i1 < 5; i1++) {
            if (a1[i1] != null && !a1[i1].isDead()) {
                a1[i1].setState(110);
            }
        }

    }
}
