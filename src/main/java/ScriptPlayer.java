/**
 * Plays timed, keyframed scripts that drive groups of actors. A pool of 32 players is linked into
 * a free list and an active list through the shared next/prev fields. loadData reads every script
 * tree and the node graph from one blob into static tables. play, startWithActors or restart then
 * pick either a tree to play directly or a graph node, bind actors to numbered slots through
 * applyLinks, setActorAt or resolveActor, and start the first tree. Each tick, updateList calls
 * stepFrame on every active player; stepFrame runs the events of each line's keyframe, holds the
 * frame until every line reports done, then moves to the next frame or to the first child node
 * whose flag test passes, and ended players release their slot actors and return to the pool.
 * Event 57 runs a battle between a front side and a back side of up to five actors each, served by
 * the formation helpers at the end.
 */
public final class ScriptPlayer
{
    /**
     * Text id last shown by event 68, or -1 before any message; it holds the unit's text id, or
     * 4301 when dialog mode 1 forced that text.
     */
    public static int lastMessageId = -1;

    // Script trees
    private static int      treeCount;
    /**
     * Per tree, per line: a short array whose element 0 is the actor slot the line drives,
     * followed from index 1 by keyframes laid out as time, event count, payload byte length, then
     * the payload shorts. For example a keyframe at index 1 with payload length 8 has its 4 event
     * shorts at indexes 4 to 7, and the next keyframe starts at index 8.
     */
    public static short[][][]      treeChildren;

    /**
     * Per tree, the actor entries as triples of shorts; only the first short of each triple is
     * read, as the slot number that startTree resolves.
     */
    private static short[][] treeNodes;
    /**
     * Per tree, its frame count; stepFrame leaves the tree once frameTime reaches this value.
     */
    private static short[] treeLengths;
    /**
     * Byte cursor into the blob being loaded; loadData resets it to 0 and readShort moves it on by
     * 2 per value.
     */
    private static int       readPos;
    /**
     * Rows of shorts from the last section of the blob, each stored with its own length in shorts.
     */
    private static short[][] extraTable;

    // Cinematic graph nodes
    private static int       nodeCount;
    /**
     * Per graph node, entries addressed by short index: at entry offset o, o holds the tree to
     * play, o+1 and o+2 the flag index and value that guard the entry, o+3 the child count, and
     * o+4 onward the children as byte offsets that are halved before use.
     */
    private static short[][] nodeData;
    private static short[][] nodeExclusions;
    /**
     * Per graph node, 1 when the node counts as active for isActive, which picks the rectangle
     * search for slots 21 and 45 and is published to GameScreen.fastMode by startTree.
     */
    private static byte[]    nodeActive;
    /**
     * Per graph node, a kind byte narrowed from the short stored in the blob.
     */
    private static byte[]    nodeKind;

    // Script pool & active list
    private static boolean       releasingAll;
    /**
     * Head of the free list of idle players; since both lists link through next/prev, a player
     * belongs to exactly one list at a time.
     */
    private static ScriptPlayer poolHead;
    /**
     * Head of the list stepped by updateList; acquire pushes players at its front and recycle
     * unlinks them.
     */
    public static ScriptPlayer   activeHead;

    // Doubly-linked node chain
    public ScriptPlayer          next;
    /**
     * Previous player in whichever list, pool or active, currently holds this one; null at a list
     * head.
     */
    private ScriptPlayer         prev;

    // Instance fields
    public Actor              currentActor;
    /** Script flags read by the node graph to choose the next node; flags[2] holds the battle result. */
    public byte[]          flags;
    /**
     * Actor slots 0 to 104, addressed by the slot numbers in lines, tree entries and link actors.
     * resolveActor stores each result here, null included, though a null slot is resolved again on
     * the next request.
     */
    public Actor[]         actors;
    /**
     * The tree index when directMode is set, otherwise the graph node whose data, exclusion list
     * and active flag apply.
     */
    private int            currentNode;
    /**
     * Tree whose lines stepFrame runs; it must be set before startTree or advanceTo, both of which
     * read its lines.
     */
    public int             treeIndex;
    /**
     * Frame reached within the current tree; a keyframe fires when its stored time equals this
     * value.
     */
    public int             frameTime;
    /**
     * Number of stepFrame calls already spent on the current frame; it is 0 on the first pass, so
     * events 10 and 67 act only once even when the frame is held for many ticks.
     */
    private int            waitCounter;
    /**
     * Unit kind looked up by setActor from GameScreen.unitInfo, or -1; passed to the spawn
     * factories for slots 30 and 71 to 75.
     */
    public int             actorKind;
    /**
     * Per line of the current tree, index of its next keyframe; with 32 entries a tree can have at
     * most 32 lines.
     */
    public int[]           nodePos;
    /**
     * Short index of the current entry in nodeData[currentNode]; 0 is the root entry, whose
     * children resetSlots tries first.
     */
    private int            nodeOffset;
    /**
     * Set by startTree when a slot the tree needs is empty and not excluded; a blocked tree runs
     * no events and is left on the next stepFrame.
     */
    private boolean        blocked;
    /**
     * Result of findBestRect in tiles: posX, posY, endX, endY, then edge A x and y, then edge B x
     * and y. Event 57 centres the battle on the first four values.
     */
    private int[]          bestRect = new int[8];
    /**
     * Set when setMode got a plain tree index; exclusions and the node's active flag are then
     * ignored, and the script ends with its tree instead of following the graph.
     */
    private boolean        directMode;
    /**
     * While set, stepFrame returns at once without running events or counting ticks; updateList
     * clears it on the overlay when the active battle ends.
     */
    public boolean         paused;
    /**
     * Same effect on stepFrame as paused; reset clears it.
     */
    public boolean         suspended;
    /** Skipping frames to required point **/
    private static boolean fastMode;
    /**
     * Set by event 51 and cleared only by clearActors; waitUntilDone returns once it is set.
     */
    private boolean        waiting;
    /**
     * Frame to jump to at the end of the current stepFrame, or -1 for none; set by event 0.
     */
    private int pendingJump = -1;
    /**
     * Set when the script has run out of tree and graph; updateList then releases the player's
     * actors and returns it to the pool.
     */
    private boolean ended;

    /**
     * Cleared by reset; stepFrame sets and clears it within one step when it leaves a graph tree.
     */
    private boolean endPending;
    /**
     * True from the start of an event of kind 80 until the next event begins, since every event
     * first resets it.
     */
    public static boolean sceneFlag = false;
    /**
     * Number of actors added to the front side, and the index addActor fills next.
     */
    private int frontCount;
    /**
     * Front battle side: actors from slots 6 to 10 added by addActor, or placed by placeActor.
     */
    public Actor[] frontActors = new Actor[5];
    /**
     * Per front actor, three ints from initSlot: target tile x and y, then the value read by
     * getSlot and written by setSlot; created in phase 0 of event 57 and dropped by resetCounters.
     */
    private int[][] frontPos;
    /**
     * Number of actors on the back side, capped at 5 by addActor.
     */
    private int backCount;
    /**
     * Back battle side: actors from any slot outside 6 to 10 added by addActor.
     */
    public Actor[] backActors = new Actor[5];
    /**
     * Per back actor, the same three-int slot data as frontPos.
     */
    private int[][] backPos;
    /**
     * World x,y pairs for up to five back actors, recorded when addActor takes them; static, so
     * shared by all players.
     */
    private static int[] spawnPos = new int[10];
    /**
     * World x of the battle centre, derived from bestRect in phase 0 of event 57.
     */
    public int battleX;
    /**
     * World y of the battle centre, set with battleX.
     */
    public int battleY;
    /**
     * Tile offset pairs dx, dy tried in order when placing slots 17 to 20, starting with (-1, -1);
     * its 33 entries give 33 >> 1 = 16 pairs, and dx is negated when the current actor has the
     * larger worldX.
     */
    private static int[] neighborOffsets = {
        -1, -1, 1, 0, 0, 1, 0, 2, 1, 1, 2, 0, 2, 1, 1, 2,
        2,  2, 1, -1, 2, -1, 1, -2, 2, -2, 0, -2,
        -1, 0, 2, -1, -2 
    };
    /**
     * Battle phase of event 57: 0 sets the sides up, 1 checks each pass for a winner;
     * resetCounters sets it back to 0.
     */
    private int phase = 0;

    // ---- Static readers ----

    private static short readShort(byte[] bs)
    {
        // GameCanvas.readShort decodes the two bytes at the shared cursor, which then moves past
        // them.
        short v = GameCanvas.readShort(bs, readPos);
        readPos += 2;
        return v;
    }

    private static int treeNodeCount(int treeIdx)
    {
        // Entries are stored as triples, so the entry count is the array length divided by 3; 12
        // shorts make 4 entries.
        return treeNodes[treeIdx].length / 3;
    }

    private static int getTreeNode(int treeIdx, int nodeIdx)
    {
        // Returns the slot number held in the first short of entry nodeIdx's triple; entry 2
        // starts at index 6.
        return treeNodes[treeIdx][nodeIdx * 3];
    }

    // ---- Tick dispatch ----

    public final boolean isActive()
    {
        // With no graph node in direct mode, nothing counts as active.
        if (directMode)
        {
            return false;
        }
        else if (nodeActive[currentNode] == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Linear search of the current node's exclusion list; direct mode and nodes without a list
     * exclude nothing.
     */
    private boolean isExcluded(int value)
    {
        if (directMode)
        {
            return false;
        }

        short[] exclusions = nodeExclusions[currentNode];

        if (exclusions != null)
        {
            int len = exclusions.length;
            for (int k = 0; k < len; k++)
            {
                if (exclusions[k] == value)
                {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- Data loading ----

    /**
     * Loads the script trees, the cinematic node graph and the extra
     * index table from one blob of big-endian shorts.
     */
    public static void loadData(byte[] data)
    {
        // --- Part 1: script trees ---
        readPos = 0;
        treeCount = readShort(data);

        treeChildren = new short[treeCount][][];
        treeLengths = new short[treeCount];
        treeNodes = new short[treeCount][];

        for (int i = 0; i < treeCount; i++)
        {
            // A leading short per tree is read and discarded so the cursor reaches the entry
            // count.
            readShort(data);

            // Count of actor entries, each stored as three shorts.
            short nodeEntryCount = readShort(data);

            // Each actor entry takes 3 shorts
            treeNodes[i] = new short[nodeEntryCount * 3];

            for (int j = 0; j < nodeEntryCount * 3; j++)
            {
                treeNodes[i][j] = readShort(data);
            }

            // The tree's frame count comes after its entries and before its lines.
            treeLengths[i] = readShort(data);

            short lineCount = readShort(data);
            treeChildren[i] = new short[lineCount][];

            for (int j = 0; j < lineCount; j++)
            {
                // Line lengths are stored in bytes and halved to a short count; a length of 10
                // gives a 5-short line.
                int length = readShort(data) >> 1;
                treeChildren[i][j] = new short[length];

                for (int k = 0; k < length; k++)
                {
                    treeChildren[i][j][k] = readShort(data);
                }
            }
        }

        // --- Part 2: cinematic graph nodes ---
        nodeCount = readShort(data);
        nodeData = new short[nodeCount][];
        nodeExclusions = new short[nodeCount][];
        nodeActive = new byte[nodeCount];
        nodeKind = new byte[nodeCount];

        for (int i = 0; i < nodeCount; i++)
        {
            // A leading short per node is read and discarded.
            readShort(data);

            // Exclusion count; zero leaves the node's list null, which isExcluded treats as empty.
            short length = readShort(data);

            if (length > 0)
            {
                nodeExclusions[i] = new short[length];

                for (int j = 0; j < length; j++)
                {
                    nodeExclusions[i][j] = readShort(data);
                }
            }

            // Both values are stored as shorts and narrowed to bytes.
            nodeActive[i] = (byte) readShort(data);
            nodeKind[i] = (byte) readShort(data);

            short dataLength = readShort(data);
            nodeData[i] = new short[dataLength];

            // dataLength is treated as a byte count, so dataLength >> 1 shorts are read into the
            // front of the array; 20 reads 10 shorts into indexes 0 to 9.
            int half = dataLength >> 1;

            for (int j = 0; j < half; j++)
            {
                nodeData[i][j] = readShort(data);
            }
        }

        // --- Part 3: extra index table ---
        short extraCount = readShort(data);
        extraTable = new short[extraCount][];

        for (int i = 0; i < extraCount; i++)
        {
            // Unlike the other sections, row lengths here count shorts rather than bytes.
            short rowLen = readShort(data);
            extraTable[i] = new short[rowLen];

            for (int j = 0; j < rowLen; j++)
            {
                extraTable[i][j] = readShort(data);
            }
        }
    }

    /**
     * Releases the actors of every active player and returns each player to the pool, leaving
     * activeHead null.
     */
    public static void releaseAll()
    {
        // While set, cleanupActor leaves each actor's state as it is instead of restoring the
        // state saved in startTree.
        releasingAll = true;
        ScriptPlayer sp = activeHead;

        while (sp != null)
        {
            // The successor is read first because recycle rewrites sp.next when it links sp into
            // the pool.
            ScriptPlayer next = sp.next;
            sp.clearAll();
            recycle(sp);
            sp = next;
        }
        releasingAll = false;
    }

    /**
     * Line count of the tree in treeIndex.
     */
    private int getLineCount()
    {
        return treeChildren[treeIndex].length;
    }

    private short[] getLine(int i)
    {
        return treeChildren[treeIndex][i];
    }

    // ---- Pool and node accessors ----

    public static void initPool()
    {
        // Both list heads are cleared, then 32 new players are pushed one by one onto the free
        // list, so the last one created ends up as its head.
        poolHead = null;
        activeHead = null;

        for (int i = 0; i < 32; i++)
        {
            ScriptPlayer sp = new ScriptPlayer();

            if (poolHead == null)
            {
                poolHead = sp;
            }
            else
            {
                poolHead.prev = sp;
                sp.next = poolHead;
                poolHead = sp;
            }
        }
    }

    /**
     * Clears the end and suspension state; acquire does not touch these fields, so a reused player
     * keeps them until this runs.
     */
    public final void reset()
    {
        endPending = false;
        suspended = false;
        ended = false;
    }

    /**
     * Pops the head of the free list and pushes it at the front of the active list. The pool must
     * hold at least one player; fields other than the links keep their values from the player's
     * last use.
     */
    public static ScriptPlayer acquire()
    {
        ScriptPlayer sp = poolHead;
        poolHead = sp.next;

        if (poolHead != null)
        {
            poolHead.prev = null;
        }

        if (activeHead == null)
        {
            activeHead = sp;
            sp.prev = null;
            activeHead.next = null;
        }
        else
        {
            sp.next = activeHead;
            activeHead.prev = sp;
            sp.prev = null;
            activeHead = sp;
        }

        return sp;
    }

    /**
     * Returns a ScriptPlayer back to the pool
     * after its playback has completed.
     */
    private static void recycle(ScriptPlayer sp)
    {
        // Unlinks the player from the active list, moving activeHead on when it was the head, then
        // pushes it onto the free list. Actors are not released here; updateList and releaseAll
        // call clearAll first.
        if (sp.prev != null)
        {
            sp.prev.next = sp.next;
        }
        else
        {
            activeHead = sp.next;
        }

        if (sp.next != null)
        {
            sp.next.prev = sp.prev;
        }

        if (poolHead == null)
        {
            poolHead = sp;
            sp.next = null;
            sp.prev = null;
        }
        else
        {
            sp.next = poolHead;
            poolHead.prev = sp;
            sp.prev = null;
            poolHead = sp;
        }
    }

    /**
     * Binds the script's owning actor and derives actorKind from a unit index: data value 4 when
     * data value 2 is non-negative, otherwise data value 1. A negative index gives -1.
     */
    public final void setActor(Actor actor)
    {
        currentActor = actor;

        int value = currentActor.getDataValue(2);
        int s = currentActor.getDataValue(1);

        if (value >= 0)
        {
            s = currentActor.getDataValue(4);
        }

        // For example data value 2 of 0 and data value 4 of 7 set actorKind to unitInfo[7][0].
        if (s >= 0)
        {
            actorKind = GameScreen.unitInfo[s][0];
        }
        else
        {
            actorKind = -1;
        }
    }

    public final Actor getActor()
    {
        return currentActor;
    }

    /**
     * Six flags, 105 actor slots and 32 line cursors per player, allocated once since players are
     * reused from the pool.
     */
    public ScriptPlayer()
    {
        flags = new byte[6];
        actors = new Actor[105];
        nodePos = new int[32];
    }

    /**
     * Flags are bytes, so a guard value read from node data outside -128 to 127 never matches.
     */
    private boolean flagEquals(int index, int value)
    {
        if (flags[index] == value)
        {
            return true;
        }

        return false;
    }

    /**
     * Moves every line's cursor to its first keyframe whose time is at or after the given one,
     * scanning each line from its start, so it serves both forward steps and backward jumps set by
     * event 0. It also zeroes waitCounter because a new frame begins.
     */
    private void advanceTo(int time)
    {
        frameTime = time;
        waitCounter = 0;
        int count;

        for (int i = 0; i < getLineCount(); i++)
        {
            nodePos[i] = 0;
        }

        // Walk each sub-tree entry and skip to the first keyframe >= time
        count = getLineCount();
        for (int i = 0; i < count; i++)
        {
            short[] data = getLine(i);
            int pos = nodePos[i];

            // Index 0 holds the line's slot, so the first keyframe is at 1; since the cursors were
            // just zeroed, every line is scanned from there.
            if (pos == 0)
            {
                pos = 1;
            }

            while (pos < data.length)
            {
                short t;
                t = data[pos];

                if (t < frameTime)
                {
                    // Skips one keyframe: past the time and count, then half the payload byte
                    // length, then the length short itself. With payload length 6 the keyframe at
                    // 1 is followed by one at 1 + 2 + 3 + 1 = 7.
                    pos += 2;
                    pos += data[pos] >> 1;
                    pos++;
                }
                else
                {
                    break;
                }
            }

            nodePos[i] = pos;
        }
    }

    /**
     * Resolves every actor slot used by the given tree, marks the script
     * as blocked when a required actor is missing, then runs the first frame.
     */
    private void startTree(int tree)
    {
        // Cursors are rewound to frame 0 before anything runs; the caller must already have put
        // this tree in treeIndex.
        advanceTo(0);

        int actorCount = treeNodeCount(tree);

        blocked = false;

        for (int i = 0; i < actorCount; i++)
        {
            int curr_Actor = getTreeNode(tree, i);
            // Recorded before resolution, so only actors newly placed in the slot are activated;
            // actors carried over from an earlier tree keep their active flag.
            boolean firstAssign = actors[curr_Actor] == null;
            resolveActor(tree, curr_Actor);

            // An empty slot blocks the tree only when it is not excluded and is not slot 0, which
            // may stay empty.
            if (actors[curr_Actor] != null || !isExcluded(curr_Actor))
            {
                if (actors[curr_Actor] == null && curr_Actor != 0)
                {
                    blocked = true;
                }
                else if (curr_Actor != 0)
                {
                    // Actors of kinds 61, 64 and 20 are made collidable when the tree takes them.
                    if ((61 == actors[curr_Actor].kind) || (64 == actors[curr_Actor].kind)
                            || (20 == actors[curr_Actor].kind))
                    {
                        actors[curr_Actor].collidable = true;
                    }

                    if (firstAssign)
                    {
                        actors[curr_Actor].active = true;
                    }
                }
            }

            if (actors[curr_Actor] != null)
            {
                actors[curr_Actor].script = this;
                // The prior state is saved so cleanupActor can restore it when the script lets the
                // actor go; every kind except 62 is then reset to state 0.
                actors[curr_Actor].savedState = actors[curr_Actor].state;

                if (actors[curr_Actor].kind != 62)
                {
                    actors[curr_Actor].setState(0);
                }
            }
        }

        // Publishes whether the current node is active to GameScreen.fastMode, which is separate
        // from this class's own fastMode.
        GameScreen.fastMode = isActive();

        // The first frame runs within the same call that started the tree.
        stepFrame();
    }

    /**
     * Starts the tree named by the entry at nodeOffset; callers move nodeOffset to the chosen
     * child first.
     */
    private void executeNode()
    {
        GameScreen.clearArray(nodePos);
        short[] data = nodeData[currentNode];
        treeIndex = data[nodeOffset + 0];
        startTree(treeIndex);
    }

    /**
     * Resolves an actor slot of a tree, creating helper actors
     * where the slot is derived from another one.
     */
    private Actor resolveActor(int tree, int child)
    {
        // A filled slot is returned as it is, so anchors resolved earlier in a chain are reused.
        // Each case below may first resolve its anchor slot by recursion and then build a result;
        // whatever it yields, null included, is stored in the slot at the end. Kinds 22 and 24
        // made here are returned to the actor pool by cleanupActor.
        if (actors[child] != null)
        {
            return actors[child];
        }

        Actor result = null;

        if (currentActor != null)
        {
            GameScreen.getHighByte(currentActor.worldX);
            GameScreen.getHighByte(currentActor.worldY);
        }

        switch (child)
        {
            case 1:
            {
                // Slot 1 is the script's own current actor, which is also pointed back at this
                // script.
                if (currentActor != null)
                {
                    result = currentActor;
                    result.script = this;
                }

                break;
            }

            // Slot 6 takes heroes[0] placed on slot 11. When that hero belongs to the active
            // battle, null is returned before the store, so slot 6 stays empty and a later call
            // tries again.
            case 6:
            {
                resolveActor(tree, 11);
                Actor anchor = actors[11];

                if ((result = GameScreen.heroes[0]) != null)
                {
                    if ((GameScreen.activeBattle != null) && (result.script == GameScreen.activeBattle))
                    {
                        return null;
                    }

                    // The hero is removed from any slot of its previous script before being placed
                    // at the anchor; unlinkOnRelease is set only for a non-zero actorId.
                    detachActor(result);
                    result.unlinkOnRelease = result.actorId != 0;
                    result.setPosition(anchor.worldX, anchor.worldY, true);
                    Actor.insertSorted(result, 0);
                    break;
                }

                // spawn helper actor used for the animation
                if (!isExcluded(child))
                {
                    Actor spawn = Actor.obtainActor();
                    spawn.kind = 22;
                    spawn.sprite.setImage(GameScreen.sprites[41]);
                    spawn.sprite.setAnim(0, -1);
                    spawn.frameParam = -1;
                    spawn.frameParam = 0;
                    spawn.setPosition(anchor.worldX, anchor.worldY, true);
                    Actor.insertSorted(spawn, 0);
                    result = spawn;
                }

                break;
            }

            // Slots 7 to 10 take heroes 1 to 4 (child - 6) placed on slot 6; slot 9 takes
            // heroes[3].
            case 7:
            case 8:
            case 9:
            case 10:
            {
                resolveActor(tree, 6);
                Actor anchor = actors[6];

                if ((result = GameScreen.heroes[child - 6]) != null)
                {
                    if ((GameScreen.activeBattle != null) && (result.script == GameScreen.activeBattle))
                    {
                        return null;
                    }

                    detachActor(result);
                    result.unlinkOnRelease = result.actorId != 0;
                    result.setPosition(anchor.worldX, anchor.worldY, true);
                    Actor.insertSorted(result, 0);

                    // A hero without an animation or sheet gets sprite 41 and animation 0, and is
                    // placed on the anchor again after the image is set.
                    if (result.sprite == null)
                    {
                        result.sprite = new Animation();
                    }

                    if (result.sprite.sheet == null)
                    {
                        result.sprite.setImage(GameScreen.sprites[41]);
                        result.sprite.setAnim(0, -1);
                        result.frameParam = 0;
                        result.setPosition(anchor.worldX, anchor.worldY, true);
                    }
                    break;
                }

                // spawn helper actor used for the animation
                if (!isExcluded(child))
                {
                    Actor spawn = Actor.obtainActor();
                    spawn.kind = 22;
                    spawn.sprite.setImage(GameScreen.sprites[41]);
                    spawn.sprite.setAnim(0, -1);
                    spawn.frameParam = 0;
                    spawn.setPosition(anchor.worldX, anchor.worldY, true);
                    Actor.insertSorted(spawn, 0);
                    result = spawn;
                }

                break;
            }

            // Slot 11 exists only when slot 21 does, though its position comes from the current
            // actor's footprint.
            case 11:
            {
                resolveActor(tree, 28);
                resolveActor(tree, 21);

                if (actors[21] != null)
                {
                    Actor self = currentActor;
                    short left = self.corners[0];
                    short top = self.corners[1];
                    short right = self.corners[2];
                    int[] center = new int[2];

                    // With equal left and right corners the base centre of the first frame's
                    // bounds is used; since + binds before >>, tmpRect entries 0, 2 and 3 of 40,
                    // 60 and 90 give (50, 90). Otherwise the tile one past the middle column and
                    // top row is used.
                    if (left == right)
                    {
                        self.getFirstFrameBounds(GameScreen.tmpRect, false);
                        center[0] = GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1;
                        center[1] = GameScreen.tmpRect[3];
                    }
                    else
                    {
                        GameScreen.isoCenter((left + right >> 1) + 1, top + 1, center);
                    }

                    // The pixel point is shifted left by 8 because toTileCenter shifts its input
                    // right by 8 before looking up the tile.
                    int[] pos = toTileCenter(center[0] << 8, center[1] << 8);

                    if (pos != null)
                    {
                        Actor spawn = Actor.obtainActor();
                        spawn.kind = 24;

                        // In this class, positions from getHighByte, isoCenter or toTileCenter are
                        // passed to setPosition with false, world coordinates with true. A cursor
                        // of kind 64 offsets this spot by 5 on both axes.
                        if (GameScreen.cursor != null && GameScreen.cursor.kind == 64)
                        {
                            spawn.setPosition(pos[0] + 5, pos[1] + 5, false);
                        }
                        else
                        {
                            spawn.setPosition(pos[0], pos[1], false);
                        }
                        result = spawn;
                    }
                }
                break;
            }

            // Slot 16 sits 16 across and 8 down from slot 21's pixel position, so (100, 50) gives
            // (116, 58).
            case 16:
            {
                resolveActor(tree, 21);
                Actor anchor = actors[21];

                if (anchor != null)
                {
                    int[] anchorPos = new int[2];
                    anchorPos[0] = GameScreen.getHighByte(anchor.worldX) + 16;
                    anchorPos[1] = GameScreen.getHighByte(anchor.worldY) + 8;
                    Actor spawn = Actor.obtainActor();
                    spawn.kind = 24;
                    spawn.setPosition(anchorPos[0], anchorPos[1], false);
                    result = spawn;
                }
                break;
            }

            // Slots 17 to 20 each take a free tile around slot 16: offset pairs are tried in order
            // from the anchor's tile, and a tile counts when it is not a wall and no actor in
            // slots 17 to 19 stands on it. If all 16 pairs fail, the anchor's own pixel position
            // is used.
            case 17:
            case 18:
            case 19:
            case 20:
            {
                resolveActor(tree, 16);
                Actor anchor = actors[16];

                if (anchor != null)
                {
                    Actor self = currentActor;
                    int[] pos = new int[2];
                    GameScreen.worldToTile(GameScreen.getHighByte(anchor.worldX), GameScreen.getHighByte(anchor.worldY), pos);
                    int pairCount = neighborOffsets.length >> 1;
                    int step = 0;

                    // Search the neighbouring tiles for one that is free and not taken by slots 17-19
                    while (true)
                    {
                        if (step >= pairCount)
                        {
                            pos[0] = GameScreen.getHighByte(anchor.worldX);
                            pos[1] = GameScreen.getHighByte(anchor.worldY);
                            break;
                        }

                        // x offsets are mirrored when the current actor has the larger worldX:
                        // pair (-1, -1) from tile (10, 10) then gives (11, 9).
                        int tx = pos[0] + (self.worldX > anchor.worldX ? -1 : 1) * neighborOffsets[step << 1];
                        int ty = pos[1] + neighborOffsets[(step << 1) + 1];

                        if (!GameScreen.isWallAt(tx, ty))
                        {
                            boolean free = true;

                            for (int k = 17; k < 20; k++)
                            {
                                if (actors[k] != null)
                                {
                                    GameScreen.worldToTile(GameScreen.getHighByte(actors[k].worldX),
                                            GameScreen.getHighByte(actors[k].worldY), GameScreen.tmpRect);

                                    if (GameScreen.tmpRect[0] == tx && GameScreen.tmpRect[1] == ty)
                                    {
                                        free = false;
                                    }
                                }
                            }

                            if (free)
                            {
                                // isoCenter overwrites pos, so from here it holds the pixel centre
                                // rather than the tile.
                                GameScreen.isoCenter(tx, ty, pos);
                                break;
                            }
                        }

                        step++;
                    }

                    Actor spawn = Actor.obtainActor();
                    spawn.kind = 24;
                    spawn.setPosition(pos[0], pos[1], false);
                    result = spawn;
                }
                break;
            }

            // Slots 21 and 45 need a current actor. In an active node the spot is edge B of the
            // best open rectangle near it, 6 by 10 tiles for slot 21 and 3 by 3 for slot 45; a
            // kind 61 actor searches around slot 104 instead and leaves the slot empty when 104
            // cannot be resolved. Otherwise the spot is the actor's pixel position, or the middle
            // column of its footprint's top row.
            case 21:
            case 45:
            {
                if (currentActor != null)
                {
                    int[] pos_Fire;

                    if (isActive())
                    {
                        int width = 6;
                        int height = 10;

                        if (45 == child)
                        {
                            width = 3;
                            height = 3;
                        }

                        Actor self = currentActor;
                        int[] rect;

                        if (self.kind == 61)
                        {
                            Actor.isEnabled();
                            Actor target = resolveActor(tree, 104);

                            if (target == null)
                            {
                                break;
                            }
                            // The rectangle stays in bestRect, where event 57 later reads it as
                            // the battle area.
                            rect = findBestRect(target, width, height);
                        }
                        else
                        {
                            rect = findBestRect(self, width, height);
                        }

                        pos_Fire = new int[2];
                        pos_Fire[0] = rect[6];
                        pos_Fire[1] = rect[7];
                        GameScreen.isoCenter(pos_Fire[0], pos_Fire[1], pos_Fire);
                    }
                    else
                    {
                        Actor self = currentActor;
                        short left = self.corners[0];
                        short top = self.corners[1];
                        short right = self.corners[2];

                        pos_Fire = new int[2];

                        if (left == right)
                        {
                            pos_Fire[0] = GameScreen.getHighByte(self.worldX);
                            pos_Fire[1] = GameScreen.getHighByte(self.worldY);
                        }
                        else
                        {
                            GameScreen.isoCenter(left + right >> 1, top, pos_Fire);
                        }
                    }

                    if (pos_Fire != null)
                    {
                        Actor spawn = Actor.obtainActor();
                        spawn.kind = 24;
                        spawn.setPosition(pos_Fire[0], pos_Fire[1], false);
                        result = spawn;
                    }
                }
                break;
            }

            // Slot 26 only makes slot 27 resolve; slot 26 itself stays empty.
            case 26:
            {
                resolveActor(tree, 27);
                break;
            }

            // Slot 27 goes to the far end of the longest straight walkable run from slot 28's
            // tile, trying +x, -x, +y and -y. A run blocked at offset 5 gives bestDist 4; only a
            // strictly longer run replaces the best, so ties keep the earlier direction, and if
            // the anchor tile itself fails every direction no spot is made.
            case 27:
            {
                resolveActor(tree, 28);
                Actor anchor = actors[28];

                if (anchor != null)
                {
                    int[] iso = new int[2];
                    GameScreen.worldToTile(GameScreen.getHighByte(anchor.worldX), GameScreen.getHighByte(anchor.worldY), iso);
                    int bestDist = -1;
                    int bestDir = -1;

                    // Find the direction with the longest walkable run from the anchor
                    for (int dir = 0; dir < 4; dir++)
                    {
                        int pushX = 1;
                        int pushY = 0;

                        switch (dir)
                        {
                            case 1:
                                pushX = -1;
                                pushY = 0;
                                break;
                            case 2:
                                pushX = 0;
                                pushY = 1;
                                break;
                            case 3:
                                pushX = 0;
                                pushY = -1;
                                break;
                            default:
                                break;
                        }

                        if (dir == 2)
                        {
                            GameCanvas.logDebug("j == 2");
                        }

                        int dist = 0;
                        while (dist < 16)
                        {
                            int staX = iso[0] + dist * pushX;
                            int staY = iso[1] + dist * pushY;

                            for (Actor acs = Actor.layerLists[0]; (acs != null) && (acs.getSortKey() != Integer.MAX_VALUE); acs = acs.next)
                            {
                                if (acs.isActive())
                                {
                                    Actor.isEnabled();
                                }
                            }

                            // A tile continues the run when collisionAt gives 1 or 13; offset 15
                            // always stops it, capping the run at 14.
                            if (15 != dist && (GameScreen.collisionAt(staX, staY) == 1 || GameScreen.collisionAt(staX, staY) == 13)
                                    && GameScreen.collisionAt(staX, staY) != -1)
                            {
                                dist++;
                                continue;
                            }

                            if (dist - 1 > bestDist)
                            {
                                bestDist = dist - 1;
                                bestDir = dir;
                            }
                            break;
                        }
                    }

                    // The chosen tile is turned into its pixel centre, reusing iso.
                    int[] pos_Fire;
                    switch (bestDir)
                    {
                        case 0:
                            GameScreen.isoCenter(iso[0] + bestDist, iso[1] + 0, iso);
                            pos_Fire = iso;
                            break;
                        case 1:
                            GameScreen.isoCenter(iso[0] + -bestDist, iso[1] + 0, iso);
                            pos_Fire = iso;
                            break;
                        case 2:
                            GameScreen.isoCenter(iso[0] + 0, iso[1] + bestDist, iso);
                            pos_Fire = iso;
                            break;
                        case 3:
                            GameScreen.isoCenter(iso[0] + 0, iso[1] + -bestDist, iso);
                            pos_Fire = iso;
                            break;
                        default:
                            pos_Fire = null;
                            break;
                    }

                    if (pos_Fire != null)
                    {
                        Actor spawn = Actor.obtainActor();
                        spawn.kind = 24;
                        spawn.setPosition(pos_Fire[0], pos_Fire[1], false);
                        result = spawn;
                    }
                }
                break;
            }

            // Slot 29 is a marker on slot 27's world position.
            case 29:
            {
                resolveActor(tree, 27);
                Actor anchor = actors[27];

                if (anchor != null)
                {
                    Actor spawn = Actor.obtainActor();
                    spawn.kind = 24;
                    spawn.setPosition(anchor.worldX, anchor.worldY, true);
                    result = spawn;
                }
                break;
            }

            // Slot 30 is a unit from createSpawnA for actorKind, placed on slot 35;
            // unlinkOnRelease makes cleanupActor unlink it later.
            case 30:
            {
                resolveActor(tree, 35);
                Actor anchor = actors[35];
                Actor spawn = GameScreen.createSpawnA(actorKind);
                spawn.unlinkOnRelease = true;
                spawn.setPosition(anchor.worldX, anchor.worldY, true);
                Actor.insertSorted(spawn, 0);
                result = spawn;
                break;
            }

            // Slot 35 takes the tile centre under slot 48, or under slot 45 when slot 48 is empty.
            case 35:
            {
                resolveActor(tree, 48);
                Actor anchor = actors[48];

                if (anchor == null)
                {
                    resolveActor(tree, 45);
                    anchor = actors[45];
                }

                if (anchor != null)
                {
                    int[] pos = toTileCenter(anchor.worldX, anchor.worldY);

                    if (pos != null)
                    {
                        Actor spawn = Actor.obtainActor();
                        spawn.kind = 24;
                        spawn.setPosition(pos[0], pos[1], false);
                        result = spawn;
                    }
                }
                break;
            }

            // Slot 40 is a marker on slot 45's pixel position.
            case 40:
            {
                resolveActor(tree, 45);
                Actor anchor = actors[45];

                if (anchor != null)
                {
                    int[] pos_Fire = new int[2];
                    pos_Fire[0] = GameScreen.getHighByte(anchor.worldX);
                    pos_Fire[1] = GameScreen.getHighByte(anchor.worldY);
                    Actor spawn = Actor.obtainActor();
                    spawn.kind = 24;
                    spawn.setPosition(pos_Fire[0], pos_Fire[1], false);
                    result = spawn;
                }
                break;
            }

            // Slots 41 to 44 start on slot 40 and move to a tile picked by findFreeSpot, which is
            // given slots 40 to 44 and slot 6 as the group.
            case 41:
            case 42:
            case 43:
            case 44:
            {
                resolveActor(tree, 40);
                Actor anchor = actors[40];

                if (anchor != null)
                {
                    Actor spawn = Actor.obtainActor();
                    spawn.kind = 24;
                    Actor[] group = new Actor[6];

                    for (int k = 40; k <= 44; k++)
                    {
                        group[k - 40] = this.actors[k];
                    }

                    group[5] = this.actors[6];
                    spawn.setPosition(anchor.worldX, anchor.worldY, true);
                    int[] pos_Fire = findFreeSpot(spawn, group);
                    // findFreeSpot returns world coordinates, hence the true flag.
                    spawn.setPosition(pos_Fire[0], pos_Fire[1], true);
                    result = spawn;
                }
                break;
            }

            case 49:
            {
                resolveActor(tree, 47);
                Actor anchor = actors[47];

                if (anchor != null)
                {
                    Actor spawn = Actor.obtainActor();
                    spawn.kind = 24;
                    spawn.setPosition(anchor.worldX, anchor.worldY, true);
                    result = spawn;
                }
                break;
            }

            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            {
                Actor spawn = Actor.obtainActor();
                spawn.kind = 22;
                spawn.sprite.setImage(GameScreen.sprites[43]);
                spawn.sprite.setAnim(0, -1);
                spawn.frameParam = GameCanvas.randomInt(0, 3);
                spawn.setPosition(0, 0, true);
                Actor.insertSorted(spawn, 0);
                result = spawn;
                break;
            }

            // Slots 71 to 75 are units from createSpawnB placed on slot 1 unless the node excludes
            // them; startWithActors fills these slots directly instead.
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            {
                resolveActor(tree, 1);
                Actor anchor = actors[1];

                // spawn helper actor used for characters
                if (!isExcluded(child))
                {
                    Actor spawn = GameScreen.createSpawnB(actorKind);
                    spawn.setPosition(anchor.worldX, anchor.worldY, true);
                    Actor.insertSorted(spawn, 0);
                    result = spawn;
                }
                break;
            }

            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            {
                // Each of slots 76 to 80 follows the slot five below it, so 78 uses 73; when that
                // slot is empty the marker goes to the tile centre under slot 1.
                int leaderSlot = child + 71 - 76;
                resolveActor(tree, leaderSlot);
                Actor anchor = actors[leaderSlot];

                if (anchor == null)
                {
                    resolveActor(tree, 1);
                    Actor self = actors[1];
                    int[] pos_Fire;

                    if (self != null && (pos_Fire = toTileCenter(self.worldX, self.worldY)) != null)
                    {
                        Actor spawn = Actor.obtainActor();
                        spawn.kind = 24;
                        spawn.setPosition(pos_Fire[0], pos_Fire[1], false);
                        result = spawn;
                    }
                    break;
                }

                Actor spawn = Actor.obtainActor();
                spawn.kind = 24;
                spawn.setPosition(anchor.worldX, anchor.worldY, true);
                result = spawn;
                break;
            }

            // Slot 92 is a marker on slot 91's world position.
            case 92:
            {
                resolveActor(tree, 91);
                Actor anchor = actors[91];
                Actor spawn = Actor.obtainActor();
                spawn.kind = 24;
                spawn.setPosition(anchor.worldX, anchor.worldY, true);
                result = spawn;
                break;
            }

            case 95:
            case 96:
            {
                Actor spawn = Actor.obtainActor();
                spawn.kind = 22;
                spawn.sprite.setImage(GameScreen.sprites[41]);
                spawn.sprite.setAnim(0, -1);
                spawn.frameParam = 1;
                spawn.setPosition(0, 0, true);
                Actor.insertSorted(spawn, 0);
                result = spawn;
                break;
            }

            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            {
                Actor spawn = Actor.obtainActor();
                spawn.kind = 22;
                spawn.sprite.setImage(GameScreen.sprites[31]);
                spawn.sprite.setAnim(0, -1);
                spawn.frameParam = 0;
                spawn.setPosition(0, 0, true);
                Actor.insertSorted(spawn, 0);
                result = spawn;
                break;
            }

            // Slot 104 marks the iso centre of slot 1's first two corners, passed through
            // getHighByte.
            case 104:
            {
                resolveActor(tree, 1);
                Actor anchor = actors[1];

                if (anchor != null)
                {
                    int[] iso = new int[2];
                    GameScreen.isoCenter(anchor.corners[0], anchor.corners[1], iso);
                    int[] pos_Fire = new int[2];
                    pos_Fire[0] = GameScreen.getHighByte(iso[0]);
                    pos_Fire[1] = GameScreen.getHighByte(iso[1]);
                    Actor spawn = Actor.obtainActor();
                    spawn.kind = 24;
                    spawn.setPosition(pos_Fire[0], pos_Fire[1], false);
                    result = spawn;
                }

                break;
            }

            default:
                break;
        }

        // Stored even when null, which a later call treats as unresolved.
        this.actors[child] = result;
        return result;
    }

    /**
     * Converts world coordinates to the pixel centre of their tile: the low 8 bits are dropped,
     * worldToTile gives the tile and isoCenter its centre, both writing the same new array.
     */
    public static int[] toTileCenter(int worldX, int worldY)
    {
        int tx = worldX >> 8;
        int ty = worldY >> 8;
        int[] iso = new int[2];

        GameScreen.worldToTile(tx, ty, iso);
        GameScreen.isoCenter(iso[0], iso[1], iso);
        return iso;
    }

    /**
     * Scans the row and column through the actor's tile for the rectangle
     * (in four orientations) with the most free cells and stores it in bestRect.
     */
    private int[] findBestRect(Actor actor, int width, int height)
    {
        // Candidates are the 21 tiles on the row and column through the actor's tile within 5
        // tiles (11 + 11 - 1). For each, four rectangles open away from the point: side 0 toward
        // -y, side 1 toward +y, side 2 toward +x, side 3 toward -x, width across and height along
        // that axis. Edge A is the tile next to the point and edge B the tile just inside the far
        // end.
        int fx = GameScreen.getHighByte(actor.worldX);
        int fy = GameScreen.getHighByte(actor.worldY);
        int[] origin = new int[2];
        GameScreen.worldToTile(fx, fy, origin);

        int halfLen = width >> 1;
        int best = 0;

        int sx = origin[0] - 5;
        int sy = origin[1] - 5;
        int ex = origin[0] + 5;
        int ey = origin[1] + 5;

        for (int x = sx; x <= ex; x++)
        {
            for (int y = sy; y <= ey; y++)
            {
                // Only points on the actor's own row or column are used.
                if (x == origin[0] || y == origin[1])
                {
                    for (int side = 0; side < 4; side++)
                    {
                        int posX = x - halfLen;
                        int posY = y - height;
                        int endX = posX + width;
                        int endY = posY + height;
                        int edgeAX = x;
                        int edgeAY = endY - 1;
                        int edgeBX = x;
                        int edgeBY = posY + 1;

                        if (side == 1)
                        {
                            posX = x - halfLen;
                            posY = y;
                            endX = posX + width;
                            endY = posY + height;
                            edgeAX = x;
                            edgeAY = posY + 1;
                            edgeBX = x;
                            edgeBY = endY - 1;
                        }

                        if (side == 2)
                        {
                            posX = x;
                            posY = y - halfLen;
                            endX = posX + height;
                            endY = posY + width;
                            edgeAX = posX + 1;
                            edgeAY = y;
                            edgeBX = endX - 1;
                            edgeBY = y;
                        }

                        if (side == 3)
                        {
                            posX = x - height;
                            posY = y - halfLen;
                            endX = posX + height;
                            endY = posY + width;
                            edgeAX = endX - 1;
                            edgeAY = y;
                            edgeBX = posX + 1;
                            edgeBY = y;
                        }

                        // A rectangle is scored only when both of its edge tiles lie inside the
                        // map.
                        if (edgeAX >= 0 && edgeAY >= 0 && edgeBX >= 0 && edgeBY >= 0
                                && edgeAX < GameScreen.mapWidth() && edgeAY < GameScreen.mapHeight()
                                && edgeBX < GameScreen.mapWidth() && edgeBY < GameScreen.mapHeight())
                        {
                            int freeCells = 0;

                            // Bounds are inclusive, so a 6 by 10 rectangle counts up to 7 × 11 =
                            // 77 free cells.
                            for (int cx = posX; cx <= endX; cx++)
                            {
                                for (int cy = posY; cy <= endY; cy++)
                                {
                                    if (!GameScreen.isTileBlocked(cx, cy))
                                    {
                                        freeCells++;
                                    }
                                }
                            }

                            // Only a strictly higher count replaces the best, and the running best
                            // starts at 0, so bestRect keeps its earlier contents when no
                            // rectangle has a free cell.
                            if (freeCells > best)
                            {
                                best = freeCells;
                                bestRect[0] = posX;
                                bestRect[1] = posY;
                                bestRect[2] = endX;
                                bestRect[3] = endY;
                                bestRect[4] = edgeAX;
                                bestRect[5] = edgeAY;
                                bestRect[6] = edgeBX;
                                bestRect[7] = edgeBY;
                            }
                        }
                    }
                }
            }
        }

        return bestRect;
    }

    /**
     * Bits 10 and 11 of mode (mask 3072) choose the start: both clear means the low 10 bits name a
     * tree to play directly, otherwise they name a graph node. For example 5 plays tree 5, while
     * 1029 = 1024 + 5 starts graph node 5.
     */
    private void setMode(int mode)
    {
        if ((mode & 3072) == 0)
        {
            int node = mode & 1023;
            directMode = true;
            currentNode = node;
        }
        else
        {
            currentNode = mode & 1023;
            directMode = false;
        }

        // Flag defaults for a new run: flags 0, 2 and 4 become 1, 0 and -1, while flags 1, 3 and 5
        // keep their values.
        for (int i = 0; i < 6; i++)
        {
            switch (i)
            {
                case 0:
                    flags[i] = 1;
                    break;
                case 2:
                    flags[i] = 0;
                    break;
                case 4:
                    flags[i] = -1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops every slot reference without cleanupActor, so the actors keep their script pointer and
     * state; also clears the wait and any pending jump.
     */
    private void clearActors()
    {
        waiting = false;
        pendingJump = -1;
        for (int i = 0; i < actors.length; i++)
        {
            actors[i] = null;
        }
    }

    /**
     * Links pre-existing dynamic actors to their script roles
     * by walking the actor chain starting at the given actor ID.
     */
    private void applyLinks(int link)
    {
        // Walks a chain of link actors found with Actor.findById(id, 2), each naming the next by
        // stats[7]; the walk ends at a negative next id, an unknown id or a kind other than 51 and
        // 52. A kind 51 link puts into slot stats[6] the actor with id stats[5], or the link
        // itself when that id is -1, releasing the earlier occupant. A kind 52 link with stats 5,
        // 6 and 7 of 1, 2 and -1 sets flags[2] to 1 and ends the chain.
        if (link == -1)
        {
            return;
        }

        short nextId;

        for (Actor lm = Actor.findById(link, 2); lm != null; lm = Actor.findById(nextId, 2))
        {
            nextId = -1;
            if (lm.kind == 51)
            {
                short refId = lm.stats[5];
                short slot = lm.stats[6];
                nextId = lm.stats[7];

                if (this.actors[slot] != null)
                {
                    cleanupActor(this.actors[slot]);
                }

                if (refId != -1)
                {
                    this.actors[slot] = Actor.findById(refId, 0);
                }
                else
                {
                    this.actors[slot] = lm;
                }
                // A linked actor is always made collidable and active.
                actors[slot].collidable = true;
                actors[slot].active = true;
            }
            else if (lm.kind == 52)
            {
                short value = lm.stats[5];
                short slot = lm.stats[6];
                nextId = lm.stats[7];
                flags[slot] = (byte) value;
            }

            if (nextId < 0)
            {
                break;
            }
        }
    }

    /**
     * Puts an actor into slot i and releases the earlier occupant; a null actor leaves the slot
     * unchanged. Clearing unlinkOnRelease keeps cleanupActor from unlinking it later, except for
     * kinds 22, 23 and 24, which cleanupActor always pools.
     */
    private void setActorAt(int i, Actor lm)
    {
        if (lm == null)
        {
            return;
        }

        if (actors[i] != null)
        {
            cleanupActor(actors[i]);
        }

        actors[i] = lm;
        actors[i].collidable = true;
        actors[i].active = true;
        actors[i].unlinkOnRelease = false;
    }

    /**
     * Points every held actor at this script, rewinds to the root entry at offset 0 and starts
     * playing. In direct mode the tree named by currentNode starts at once; otherwise the first
     * child of the root whose flag test passes starts, and nothing starts when none passes.
     */
    private void resetSlots()
    {
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i] != null)
            {
                actors[i].script = this;
            }
        }
        nodeOffset = 0;
        GameScreen.clearArray(nodePos);

        if (directMode)
        {
            treeIndex = currentNode;
            startTree(currentNode);
            return;
        }

        short[] data = nodeData[currentNode];
        short childCount = data[nodeOffset + 3];

        // Try the children in order and use the first whose flag condition matches
        for (int i = 0, slotId = 4; i < childCount; i++, slotId++)
        {
            // Child values are byte offsets halved into short indexes: a value of 24 points at
            // entry 12, whose flag index and value sit at 13 and 14. A flag index of 0 makes the
            // child unconditional.
            short value = data[nodeOffset + slotId];
            int target = value >> 1;
            short flagIndex = data[target + 1];
            short flagType = data[target + 2];
            if (flagIndex == 0 || flagEquals(flagIndex, flagType))
            {
                nodeOffset = target;
                executeNode();
                break;
            }
        }
    }

    // ---- Lifecycle ----

    /**
     * Plays a cinematic sequence by ID with the given actor context.
     */
    public final void play(int cinematicId, int linkId)
    {
        // Order matters: setMode picks the start and resets flags, clearActors empties the slots,
        // applyLinks then binds actors and may overwrite flags, and resetSlots starts the tree
        // with those bindings.
        GameCanvas.logDebug("Cinematic ID : " + cinematicId
                + " Asigned actor : " + linkId
                + " SEE : SCRIPT_TREE_INFOS.lst");

        setMode(cinematicId);
        clearActors();
        applyLinks(linkId);
        resetSlots();
    }

    /**
     * Starts a scripted event using pre-assembled actor groups
     * instead of discovering actors from the dynamic chain.
     */
    public final void startWithActors(int scriptId, Actor[] allies, Actor enemy)
    {
        // allies must have at least five entries; a null entry leaves its slot among 71 to 75
        // empty, which resolveActor may later fill with a spawned unit.
        setMode(scriptId);
        clearActors();
        int i = 0;

        for (i = 0; i < 5; i++)
        {
            setActorAt(i + 71, allies[i]);
        }

        setActorAt(1, enemy);
        resetSlots();
    }

    /**
     * Restarts a previous event with a new script ID,
     * releasing the actors of slots 6-10 before linking.
     */
    public final void restart(int scriptId, int linkId)
    {
        // Unlike play, other slots keep their actors; slot 1 and slots 6 to 10 are dropped without
        // cleanupActor, and waiting and pendingJump keep their values.
        int i = 0;
        setMode(scriptId);
        actors[1] = null;

        for (i = 6; i <= 10; i++)
        {
            if (actors[i] != null)
            {
                actors[i].script = null;
                actors[i] = null;
            }
        }

        applyLinks(linkId);
        resetSlots();
    }

    // ---- increase time -----
    public static void tick()
    {
        // Steps every active player once, bracketed by GameScreen.markStart(6) and markEnd(6).
        GameScreen.markStart(6);
        updateList();
        GameScreen.markEnd(6);
    }

    /**
     * Two passes: every player is stepped from head to tail, then the list is walked back from the
     * tail, and players that ended are released and recycled. A player acquired during the first
     * pass is linked in front of the old head, so it is first stepped on the next tick.
     */
    private static void updateList()
    {
        ScriptPlayer sp = activeHead;
        ScriptPlayer prev = null;
        ScriptPlayer next = null;

        while (sp != null)
        {
            prev = sp;
            sp.stepFrame();
            sp = sp.next;
        }

        while (prev != null)
        {
            // The previous link is read before recycle rewrites it.
            next = prev.prev;

            if (prev.ended == true)
            {
                prev.clearAll();
                recycle(prev);

                // When the ended player was the active battle and an overlay script waits, the
                // overlay resumes: it is unpaused and unsuspended, takes back its actors and the
                // HUD menu, and GameScreen.overlay is cleared.
                if (GameScreen.overlay != null && prev == GameScreen.activeBattle)
                {
                    GameScreen.overlay.paused = false;
                    GameScreen.overlay.suspended = false;

                    for (int i = 0; i < GameScreen.overlay.actors.length; i++)
                    {
                        if (GameScreen.overlay.actors[i] != null)
                        {
                            GameScreen.overlay.actors[i].script = GameScreen.overlay;
                        }
                    }

                    GameScreen.hudMenu.script = GameScreen.overlay;
                    GameScreen.overlay = null;
                }
            }

            prev = next;
        }
    }

    /**
     * Blocks until this script has ended or is waiting,
     * updating actors and scripts each round.
     */
    public final void waitUntilDone()
    {
        // Runs actor updates and script steps in a loop on the calling thread, stepping every
        // active player; it returns only once this player has ended or reached an event 51 wait.
        while (true)
        {
            if (ended || waiting)
            {
                return;
            }

            Actor.updateActors(0);
            updateList();
        }
    }

    /**
     * Fast-forwards until frameTime reaches targetFrame or the script ends. Because fastMode marks
     * every frame done, each step moves one frame even where events would hold; events still run
     * once per step.
     */
    public final void runUntil(int targetFrame)
    {
        fastMode = true;
        while (true)
        {
            if (ended == true)
            {
                break;
            }
            if (frameTime >= targetFrame)
            {
                break;
            }

            stepFrame();
            // GameScreen.dialogOpen is cleared after every fast step.
            GameScreen.dialogOpen = false;
        }

        fastMode = false;

    }

    // ---- Frame step and node helpers ----

    /** Runs the events of the current frame and advances the timeline when all of them are done. */
    public final void stepFrame()
    {
        // A paused or suspended player neither runs events nor counts wait ticks.
        if (paused)
        {
            return;
        }

        if (suspended)
        {
            return;
        }

        // done starts true and each line that fires this frame ands its result in, so one
        // unfinished line holds the frame for all.
        boolean done = true;

        // A blocked tree skips every event; done stays true, so the code below leaves the tree on
        // this step.
        if (!blocked)
        {
            int maxI = getLineCount();
            for (int i = 0; i < maxI; i++)
            {
                short[] sd = getLine(i);
                short s = treeChildren[treeIndex][i][0];
                int pos;

                // A line runs when its slot holds an actor, or when it is slot 0 and not excluded,
                // and its next keyframe's time equals frameTime; other lines are not waited on.
                if ((actors[s] != null || !isExcluded(s)) && (actors[s] != null || s == 0)
                        && (pos = nodePos[i]) < sd.length && sd[pos] == frameTime)
                {
                    boolean previous = done;
                    int ni = pos + 1;
                    Actor lm = actors[s];
                    boolean lineDone;

                    if (lm == null && s != 0)
                    {
                        lineDone = true;
                    }
                    else
                    {
                        boolean ok = true;
                        // ni starts at the event count; skipping it and the payload byte length
                        // reaches the first event.
                        short eventCount = sd[ni];
                        ni += 2;
                        // actionFlag is reset for each keyframe; event 49 may set it again.
                        GameScreen.actionFlag = false;

                        // Events run in order and each moves ni past its whole size, kind short
                        // included; an added kind must consume exactly its own size or the rest of
                        // the keyframe is misread. An event that sets ok false holds the frame,
                        // which then runs again on the next tick.
                        for (int ev = 0; ev < eventCount; ev++)
                        {
                            short kind = sd[ni];
                            sceneFlag = false;
                            if (kind == 80)
                            {
                                sceneFlag = true;
                            }

                            switch (kind)
                            {
                                // Holds the frame and records the target; stepFrame applies it
                                // through advanceTo after the frame logic.
                                case 0: // Jump to a frame
                                {
                                    short d = sd[ni + 1];
                                    ni += 2;
                                    pendingJump = d;
                                    ok = false;
                                    break;
                                }

                                // Turns lm toward the actor in slot sd[ni+1] with 8 directions, or
                                // to direction 0 when both stand on the same spot, and sets
                                // state's directional frame, restarting the animation only when
                                // the index changes.
                                case 2:
                                {
                                    short state = sd[ni + 2];
                                    short targetSlot = sd[ni + 1];
                                    short loops = sd[ni + 3];
                                    ni += 4;
                                    Actor target = actors[targetSlot];

                                    if (lm.worldX == target.worldX && lm.worldY == target.worldY)
                                    {
                                        Actor.isEnabled();
                                        lm.direction = 0;
                                    }
                                    else
                                    {
                                        lm.setFacing(lm.worldX, lm.worldY, target.worldX, target.worldY, 8);
                                    }

                                    int frame = lm.directionalFrame(state);
                                    if (frame != lm.sprite.anim)
                                    {
                                        lm.sprite.setAnim(frame, loops);
                                    }
                                    break;
                                }

                                // Switches GameScreen to screen 52; the event has no arguments.
                                case 3:
                                    ni++;
                                    GameScreen.switchTo(52);
                                    break;

                                // Centres the view on the middle of the bounds of the actor with
                                // the given id; an unknown id does nothing.
                                case 4:
                                {
                                    short actorId = sd[ni + 1];
                                    ni += 2;
                                    Actor found = Actor.findById(actorId, 0);

                                    if (found != null)
                                    {
                                        found.getBounds(GameScreen.tmpRect, false);
                                        GameScreen.centerOn(GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1,
                                                GameScreen.tmpRect[1] + GameScreen.tmpRect[3] >> 1);
                                    }
                                    break;
                                }

                                // Centres the view on the pixel centre of the given tile.
                                case 5:
                                {
                                    short tx = sd[ni + 1];
                                    short ty = sd[ni + 2];
                                    ni += 3;
                                    GameScreen.isoCenter(tx, ty, GameScreen.tmpRect);
                                    GameScreen.centerOn(GameScreen.tmpRect[0], GameScreen.tmpRect[1]);
                                    break;
                                }

                                case 6:
                                    ni++;
                                    GameScreen.viewFlag = false;
                                    break;

                                case 7:
                                {
                                    short value = sd[ni + 1];
                                    ni += 2;
                                    lm.frameParam = value;
                                    break;
                                }

                                // scrollCamera receives the third argument first, then the first,
                                // second and fourth.
                                case 9:
                                {
                                    short p1 = sd[ni + 3];
                                    short p2 = sd[ni + 1];
                                    short p3 = sd[ni + 2];
                                    short p4 = sd[ni + 4];
                                    ni += 5;
                                    GameScreen.scrollCamera(p1, p2, p3, p4);
                                    break;
                                }

                                // Sound plays only on the first pass over the frame, never on
                                // screens 16 and 58, never for ids 19 to 22, and ids 50, 62, 53,
                                // 74, 71, 29 and 60 play 51 instead. The event spans three shorts;
                                // the last is unread.
                                case 10:
                                {
                                    short soundId = sd[ni + 1];
                                    ni += 3;

                                    if (waitCounter > 0)
                                    {
                                        break;
                                    }

                                    if (16 == GameScreen.currentScreen || 58 == GameScreen.currentScreen)
                                    {
                                        soundId = -1;
                                    }

                                    if (soundId == 22)
                                    {
                                        soundId = -1;
                                    }

                                    if (soundId < 0)
                                    {
                                        break;
                                    }

                                    if (soundId != 19 && soundId != 20 && soundId != 21)
                                    {
                                        if (soundId == 50 || soundId == 62 || soundId == 53 || soundId == 74
                                                || soundId == 71 || soundId == 29 || soundId == 60)
                                        {
                                            soundId = 51;
                                        }
                                        GameScreen.playSound(soundId);
                                    }
                                    break;
                                }

                                // Most of events 11 to 31 take one short and set or clear a single
                                // GameScreen flag; pairs such as 11/12, 15/16 and 30/31 are
                                // opposites.
                                case 11:
                                    ni++;
                                    GameScreen.blockF = false;
                                    break;

                                case 12:
                                    ni++;
                                    GameScreen.blockF = true;
                                    break;

                                case 13:
                                    ni++;
                                    GameScreen.blockG = false;
                                    // Clearing blockG also restarts the speed timer.
                                    GameScreen.resetSpeedTimer();
                                    break;

                                case 14:
                                    ni++;
                                    GameScreen.blockG = true;
                                    break;

                                case 15:
                                    ni++;
                                    GameScreen.blockInput = true;
                                    break;

                                case 16:
                                    ni++;
                                    GameScreen.blockInput = false;
                                    break;

                                case 17:
                                    ni++;
                                    GameScreen.animating = false;
                                    break;

                                case 18:
                                    ni++;
                                    GameScreen.animating = true;
                                    break;

                                // Passes its one argument to GameScreen.setPendingSeq.
                                case 19:
                                {
                                    short d = sd[ni + 1];
                                    ni += 2;
                                    GameScreen.setPendingSeq(d);
                                    break;
                                }

                                case 20:
                                    ni++;
                                    GameScreen.blockA = false;
                                    break;

                                case 21:
                                    ni++;
                                    GameScreen.blockA = true;
                                    break;

                                case 22:
                                    ni++;
                                    GameScreen.flagD = true;
                                    break;

                                case 23:
                                    ni++;
                                    GameScreen.flagD = false;
                                    break;

                                case 24:
                                    ni++;
                                    GameScreen.arr_DT_bool = false;
                                    break;

                                case 25:
                                    ni++;
                                    GameScreen.arr_DT_bool = true;
                                    break;

                                case 26:
                                    ni++;
                                    GameScreen.inProgress = true;
                                    break;

                                case 27:
                                    ni++;
                                    GameScreen.inProgress = false;
                                    break;

                                case 28:
                                    ni++;
                                    GameScreen.m_findFlag = false;
                                    GameScreen.flagSetter = false;
                                    break;

                                case 29: // Restart world controls
                                    ni++;
                                    GameScreen.m_findFlag = false;
                                    GameScreen.flagSetter = true;
                                    // Resets a fixed set of marks in group 10 and initialises
                                    // object 23 before the battle checks below.
                                    GameScreen.setMarked(10, 20, false);
                                    GameScreen.setMarked(10, 21, false);
                                    GameScreen.setMarked(10, 14, false);
                                    GameScreen.clearMarked(10, 19, false);
                                    GameScreen.setMarked(10, 15, false);
                                    GameScreen.setMarked(10, 1, false);
                                    GameScreen.clearMarked(10, 18, false);
                                    GameScreen.setLayerItem(10, 14, 13, 39, -1);
                                    GameScreen.initObject(23, false, true);
                                    GameScreen.resetGesture();
                                    GameScreen.busy3 = false;

                                    // A running battle is resumed; when an attack was pending, it
                                    // is resolved with selectedUnit standing in as the cursor,
                                    // which is cleared afterwards.
                                    if (GameScreen.battleActive)
                                    {
                                        GameScreen.battleScript.paused = false;
                                        GameScreen.battleActive = false;

                                        if (GameScreen.attackPending)
                                        {
                                            GameScreen.attackPending = false;
                                            GameScreen.cursor = GameScreen.selectedUnit;
                                            GameScreen.instance.pushScene(0);
                                            GameScreen.resolveAttack();
                                            GameScreen.cursor = null;
                                        }
                                    }

                                    // On page 64 outside an instant battle, this also marks
                                    // GameScreen finished.
                                    if ((GameScreen.currentPage == 64) && (GameScreen.instantBattle == false))
                                    {
                                        GameScreen.finished = true;
                                    }

                                    GameScreen.setPhaseTwo();
                                    GameScreen.gapNext = false;
                                    GameScreen.stopAmbient();
                                    break;

                                case 30:
                                    ni++;
                                    GameScreen.flag_W = false;
                                    break;

                                case 31:
                                    ni++;
                                    GameScreen.flag_W = true;
                                    break;

                                case 32:
                                    ni++;
                                    break;

                                // Clears activeAStatic_Bool, restarts the speed timer and loads
                                // the level.
                                case 33:
                                    ni++;
                                    GameScreen.activeAStatic_Bool = false;
                                    GameScreen.resetSpeedTimer();
                                    GameScreen.loadLevel();
                                    break;

                                // Four shorts, the last unread; an animation already at the given
                                // index keeps running untouched.
                                case 34: // Set sprite frame
                                {
                                    short sIndex = sd[ni + 1];
                                    short efType = sd[ni + 2];
                                    ni += 4;

                                    if (sIndex != lm.sprite.anim)
                                    {
                                        lm.sprite.setAnim(sIndex, efType);
                                    }
                                    break;
                                }

                                // Events 35 and 40 hide and show lm by clearing or setting both
                                // collidable and active; events 44 and 63 change only active.
                                case 35:
                                    lm.collidable = false;
                                    lm.active = false;
                                    ni++;
                                    break;

                                // Closes the battle message; one short.
                                case 38:
                                    ni++;
                                    GameScreen.closeBattleMessage();
                                    break;

                                // Creates a kind 23 actor on layer 3 with sprite 22 and animation
                                // frameSet × 3, so frame set 2 plays animation 6; nothing happens
                                // when the target slot is empty.
                                case 39: // Add effect on an actor
                                {
                                    short frameSet = sd[ni + 2];
                                    short effectParam = sd[ni + 3];
                                    short targetSlot = sd[ni + 1];
                                    ni += 4;

                                    if (actors[targetSlot] != null)
                                    {
                                        Actor vt = Actor.obtainActor();
                                        vt.kind = 23;
                                        vt.sprite.setImage(GameScreen.sprites[22]);
                                        vt.sprite.setAnim(frameSet * 3, -1);
                                        vt.layer = 3;
                                        GameScreen.addEffect(actors[targetSlot], vt, effectParam);
                                        Actor.insertSorted(vt, 0);
                                    }
                                    break;
                                }

                                case 40:
                                    lm.collidable = true;
                                    lm.active = true;
                                    ni++;
                                    break;

                                // Moves lm onto the world position of the actor in the given slot.
                                case 41:
                                {
                                    short targetSlot = sd[ni + 1];
                                    ni += 2;
                                    Actor target = actors[targetSlot];
                                    lm.setPosition(target.worldX, target.worldY, true);
                                    break;
                                }

                                // Holds the frame every time it runs, so the line moves on only
                                // through a jump or fastMode.
                                case 42:
                                    ni++;
                                    ok = false;
                                    break;

                                // Calls GameScreen.clearSlots; one short.
                                case 43:
                                    ni++;
                                    GameScreen.clearSlots();
                                    break;

                                case 44:
                                    if (lm.active)
                                    {
                                        lm.active = false;
                                    }
                                    ni++;
                                    break;

                                // Holds the frame while GameScreen.cycleActive is set.
                                case 45: // Wait
                                    ok &= !GameScreen.cycleActive;
                                    ni++;
                                    break;

                                // Closes the dialog only when this player claimed it through event
                                // 71.
                                case 48:
                                    ni++;
                                    if (GameScreen.focusedDialog == this)
                                    {
                                        GameScreen.closeDialog();
                                    }
                                    break;

                                // Each rule spans seven shorts, of which group, id, bit and value
                                // are read, and all must pass GameScreen.conditionHolds. A pending
                                // block becomes blockFlag, and blockFlag and actionFlag stay set
                                // while the rules fail and are cleared once they pass. Rule group
                                // 5 id 767 sets GameScreen.busy and group 0 id 34 sets actionFlag,
                                // whatever the rule's result.
                                case 49: // All conditions must hold
                                {
                                    if (GameScreen.pendingBlock)
                                    {
                                        GameScreen.pendingBlock = false;
                                        GameScreen.blockFlag = true;
                                    }

                                    short ruleCount = sd[ni + 1];
                                    ni += 2;
                                    boolean allMet = true;

                                    for (int r = 0; r < ruleCount; r++)
                                    {
                                        short group = sd[ni];
                                        short id = sd[ni + 1];
                                        short bit = sd[ni + 2];
                                        short value = sd[ni + 3];
                                        ni += 7;

                                        allMet &= GameScreen.conditionHolds(group, id, bit, value);

                                        if ((group == 5) && (id == 767))
                                        {
                                            GameScreen.busy = true;
                                        }

                                        if ((group == 0) && (id == 34))
                                        {
                                            GameScreen.actionFlag = true;
                                        }
                                    }

                                    if (!(ok &= allMet) && !blocked)
                                    {
                                        break;
                                    }

                                    GameScreen.blockFlag = false;
                                    GameScreen.actionFlag = false;
                                    break;
                                }

                                // The sheet and animation are replaced only when either differs;
                                // the image is set to null before the new one.
                                case 50: // Replace sprite image
                                {
                                    short imgIdActor = sd[ni + 1];
                                    short loops = sd[ni + 3];
                                    short frameIndex = sd[ni + 2];
                                    ni += 4;

                                    boolean isDifferent_ = !(GameScreen.sprites[imgIdActor] == lm.sprite.sheet
                                            && frameIndex == lm.sprite.anim);

                                    if (isDifferent_)
                                    {
                                        lm.sprite.setImage(null);
                                        lm.sprite.setImage(GameScreen.sprites[imgIdActor]);
                                        lm.sprite.setAnim(frameIndex, loops);
                                    }
                                    break;
                                }

                                // Sets waiting, which lets waitUntilDone return, and holds the
                                // frame; only clearActors clears waiting.
                                case 51: // Wait
                                    ni++;
                                    waiting = true;
                                    ok = false;
                                    break;

                                // Waits for lm's animation to finish; an animation with negative
                                // repeatsLeft counts as finished at once.
                                case 52:
                                    if (lm.sprite.repeatsLeft < 0)
                                    {
                                        ok &= true;
                                    }
                                    else
                                    {
                                        ok &= lm.sprite.isFinished();
                                    }
                                    ni++;
                                    break;

                                // The flag index is at ni+1 and the value at ni+3, with ni+2
                                // unread; the value is cut to a byte.
                                case 53: // Set flag
                                {
                                    short key_ = sd[ni + 1];
                                    short val_ = sd[ni + 3];
                                    ni += 4;
                                    flags[key_] = (byte) val_;
                                    break;
                                }

                                // Faces lm toward the target with two directions; the frame is
                                // baseFrame for direction 8 and baseFrame + 1 otherwise, so base
                                // 10 gives 10 or 11. In tree 86 the current actor's direction is
                                // swapped between 8 and 9 after turning, and a target on the same
                                // spot keeps the old direction.
                                case 54: // Face another actor
                                {
                                    short baseFrame = sd[ni + 2];
                                    short targetSlot = sd[ni + 1];
                                    short loops = sd[ni + 3];
                                    ni += 4;

                                    Actor target = actors[targetSlot];
                                    if (lm.worldX != target.worldX || lm.worldY != target.worldY)
                                    {
                                        lm.setFacing(lm.worldX, lm.worldY, target.worldX, target.worldY, 2);

                                        if ((this.treeIndex == 86) && (lm == currentActor))
                                        {
                                            if (lm.direction == 8)
                                            {
                                                lm.direction = 9;
                                            }
                                            else
                                            {
                                                lm.direction = 8;
                                            }
                                        }
                                    }

                                    int newIndex_ = baseFrame + (lm.direction == 8 ? 0 : 1);
                                    if (newIndex_ != lm.sprite.anim)
                                    {
                                        lm.sprite.setAnim(newIndex_, loops);
                                    }
                                    break;
                                }

                                // Turns lm toward the centre of the current actor's footprint and
                                // plays its attack animation, restarting it with a sound each time
                                // it finishes; the event never holds the frame.
                                case 55:
                                {
                                    int state = lm.getAttackAnim();
                                    ni += 3;
                                    short left = currentActor.corners[0];
                                    short right = currentActor.corners[2];
                                    short top = currentActor.corners[1];
                                    short bottom = currentActor.corners[3];
                                    GameScreen.isoCenter((left + right) / 2, (top + bottom) / 2, GameScreen.tmpRect);
                                    int tx = GameScreen.shiftLeft8(GameScreen.tmpRect[0]);
                                    int ty = GameScreen.shiftLeft8(GameScreen.tmpRect[1]);
                                    lm.setFacing(lm.worldX, lm.worldY, tx, ty, 8);

                                    int frame = lm.directionalFrame(state);
                                    if (frame != lm.sprite.anim)
                                    {
                                        lm.sprite.setAnim(frame, 1);
                                        GameScreen.playSound(lm.getMappedKind());
                                    }

                                    if (lm.sprite.isFinished())
                                    {
                                        lm.sprite.setAnim(frame, 1);
                                        GameScreen.playSound(lm.getMappedKind());
                                    }
                                    break;
                                }

                                // Events 56, 61, 75 and 76 only move past their 4, 2, 1 and 2
                                // shorts.
                                case 56:
                                    ni += 4;
                                    break;

                                // Held until one side loses; each pass over the frame runs one
                                // phase.
                                case 57: // Battle
                                {
                                    ni++;

                                    // With slot 71 empty, slot 1 fills it, joins the back side
                                    // when the tree lists slot 71, and slot 76 is moved onto it.
                                    if (actors[71] == null)
                                    {
                                        actors[71] = actors[1];
                                        int tree = treeIndex;
                                        int entries = treeNodeCount(tree);
                                        boolean used = false;

                                        for (int k = 0; k < entries; k++)
                                        {
                                            if (getTreeNode(tree, k) == 71)
                                            {
                                                used = true;
                                                break;
                                            }
                                        }

                                        if (used)
                                        {
                                            addActor(71, actors[71]);
                                        }

                                        if (actors[76] != null)
                                        {
                                            Actor leader = actors[71];
                                            actors[76].setPosition(leader.worldX, leader.worldY, true);
                                        }
                                    }

                                    boolean battleOver;

                                    // Phase 0 centres the battle on bestRect's corner midpoints.
                                    // Each side's actors get a free target tile nearby, state 101
                                    // and fresh slot data, and back actors are healed to full with
                                    // their maximum HP summed into totalEnemyHp.
                                    if (phase == 0)
                                    {
                                        int cx = bestRect[0] + bestRect[2] >> 1;
                                        int cy = bestRect[1] + bestRect[3] >> 1;
                                        int[] center = new int[2];
                                        GameScreen.isoCenter(cx, cy, center);
                                        battleX = GameScreen.shiftLeft8(center[0]);
                                        battleY = GameScreen.shiftLeft8(center[1]);
                                        frontPos = new int[5][];
                                        backPos = new int[5][];

                                        for (int k = 0; k < 5; k++)
                                        {
                                            if (frontActors[k] != null)
                                            {
                                                int[] spot = findFreeSpot(frontActors[k], frontActors);
                                                frontActors[k].targetX = spot[0];
                                                frontActors[k].targetY = spot[1];
                                                frontActors[k].setState(101);
                                                frontActors[k].active = true;
                                                frontActors[k].collidable = true;
                                                initSlot(frontActors[k], frontPos, k);
                                                frontActors[k].stateTicks = 0;
                                            }
                                        }

                                        GameScreen.totalEnemyHp = 0;

                                        for (int k = 0; k < 5; k++)
                                        {
                                            if (backActors[k] != null)
                                            {
                                                int[] spot = findFreeSpot(backActors[k], backActors);
                                                backActors[k].targetX = spot[0];
                                                backActors[k].targetY = spot[1];
                                                backActors[k].setState(101);
                                                backActors[k].active = true;
                                                backActors[k].collidable = true;
                                                initSlot(backActors[k], backPos, k);
                                                backActors[k].stateTicks = 0;
                                                backActors[k].setCurrentHp(backActors[k].getMaxHp());
                                                GameScreen.totalEnemyHp += backActors[k].getMaxHp();
                                            }
                                        }

                                        phase = 1;
                                        GameScreen.battleStartTime = System.currentTimeMillis();
                                        battleOver = false;
                                    }
                                    else if (1 == phase)
                                    {
                                        // A back side all dead and inactive is a win:
                                        // gameStats[16] rises and caps at 99, gameStats[0] rises,
                                        // gameStats[2] rises once when any back actor died, and
                                        // flags[2] and battleResult become 1.
                                        if (allDone(backActors))
                                        {
                                            GameScreen.gameStats[16]++;
                                            if (GameScreen.gameStats[16] > 99)
                                            {
                                                GameScreen.gameStats[16] = 99;
                                            }
                                            GameScreen.gameStats[0]++;

                                            for (int k = 0; k < 5; k++)
                                            {
                                                if (backActors[k] != null && backActors[k].isDead())
                                                {
                                                    GameScreen.gameStats[2]++;
                                                    break;
                                                }
                                            }

                                            flags[2] = 1;
                                            GameScreen.battleResult = 1;
                                            resetCounters();
                                            battleOver = true;
                                        }
                                        else if (allDone(frontActors))
                                        {
                                            // A front side all dead and inactive is a loss:
                                            // gameStats[16] is zeroed, gameStats[1] rises, and
                                            // remainingHpPercent is the back side's HP left as a
                                            // share of totalEnemyHp, so 50 of 200 gives 25.
                                            GameScreen.gameStats[16] = 0;
                                            GameScreen.gameStats[1]++;

                                            for (int k = 0; k < 5; k++)
                                            {
                                                if (backActors[k] != null && backActors[k].isDead())
                                                {
                                                    GameScreen.gameStats[2]++;
                                                    break;
                                                }
                                            }

                                            int remaining = 0;
                                            for (int k = 0; k < 5; k++)
                                            {
                                                if (backActors[k] != null)
                                                {
                                                    remaining += backActors[k].getCurrentHp();
                                                }
                                            }

                                            GameScreen.remainingHpPercent = remaining * 100 / GameScreen.totalEnemyHp;
                                            flags[2] = -1;
                                            GameScreen.battleResult = -1;
                                            resetCounters();
                                            battleOver = true;
                                        }
                                        else
                                        {
                                            battleOver = false;
                                        }
                                    }
                                    else
                                    {
                                        battleOver = false;
                                    }

                                    if (battleOver)
                                    {
                                        resetCounters();
                                    }

                                    // The battle screen 16 is switched to on every pass when
                                    // another screen is showing.
                                    if (GameScreen.currentScreen != 16)
                                    {
                                        GameScreen.switchTo(16);
                                    }

                                    // The frame is held until battleOver turns true.
                                    ok &= battleOver;
                                    break;
                                }

                                // Sets a variable bit from the first three arguments; the event
                                // spans five shorts.
                                case 58:
                                {
                                    short p1 = sd[ni + 1];
                                    short p2 = sd[ni + 2];
                                    short p3 = sd[ni + 3];
                                    ni += 5;
                                    GameScreen.setVariableBit(p1, p2, p3);
                                    break;
                                }

                                // Records the outcome and switches to screen 17.
                                case 59:
                                {
                                    short param = sd[ni + 1];
                                    ni += 2;
                                    GameScreen.battleOutcome = param;
                                    GameScreen.switchTo(17);
                                    break;
                                }

                                case 61:
                                    ni += 2;
                                    break;

                                // Applies the item with the given id through GameScreen.applyItem.
                                case 62:
                                {
                                    short itemId = sd[ni + 1];
                                    ni += 2;
                                    GameScreen.applyItem(itemId);
                                    break;
                                }

                                case 63:
                                    if (lm.active == false)
                                    {
                                        lm.active = true;
                                    }
                                    ni++;
                                    break;

                                case 64: // Equip item on the first unit
                                {
                                    short itemId = sd[ni + 1];
                                    ni += 2;
                                    // The item's category, itemInfo[index][3], picks equipment
                                    // stat 18 for categories 3 to 8 and 19 for 9; other categories
                                    // do nothing. If heroes[0] already holds the item nothing
                                    // changes; otherwise the old item returns to inventory with
                                    // its itemInfo 8 and 9 bonuses taken off stats 21 and 22, and
                                    // the new one leaves inventory with its bonuses added, so
                                    // swapping bonus 3 for bonus 5 raises stats[21] by 2.
                                    short index = GameScreen.findItemIndex(itemId);

                                    if (index >= 0)
                                    {
                                        int equipSlot = -1;

                                        switch (GameScreen.itemInfo[index][3])
                                        {
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                            case 8:
                                                equipSlot = 18;
                                                break;
                                            case 9:
                                                equipSlot = 19;
                                                break;
                                            default:
                                                break;
                                        }

                                        short previousItem;
                                        if (equipSlot >= 0 && (previousItem = GameScreen.heroes[0].stats[equipSlot]) != index)
                                        {
                                            GameScreen.heroes[0].stats[equipSlot] = (short) index;

                                            if (previousItem >= 0)
                                            {
                                                GameScreen.changeItemCount(previousItem, 1);
                                                GameScreen.heroes[0].stats[21] -= GameScreen.itemInfo[previousItem][8];
                                                GameScreen.heroes[0].stats[22] -= GameScreen.itemInfo[previousItem][9];
                                            }

                                            if (index >= 0)
                                            {
                                                GameScreen.changeItemCount(index, -1);
                                                GameScreen.heroes[0].stats[21] += GameScreen.itemInfo[index][8];
                                                GameScreen.heroes[0].stats[22] += GameScreen.itemInfo[index][9];
                                            }
                                        }
                                    }
                                    break;
                                }

                                // GameScreen.waitTimer is shared: the first pass loads it with the
                                // duration and holds, later passes subtract frameDelta until it
                                // reaches 0. With 500 and a delta of 100 the event passes on the
                                // sixth pass.
                                case 65: // Timed wait
                                {
                                    short d = sd[ni + 1];
                                    ni += 2;

                                    if (GameScreen.waitTimer <= 0)
                                    {
                                        GameScreen.waitTimer = d;
                                        ok = false;
                                        break;
                                    }

                                    GameScreen.waitTimer -= GameCanvas.frameDelta;
                                    ok &= GameScreen.waitTimer <= 0;
                                    break;
                                }

                                // Adds the value to stat 3, except while fast-forwarding.
                                case 66:
                                {
                                    short value = sd[ni + 1];
                                    ni += 2;

                                    if (!fastMode)
                                    {
                                        GameScreen.addStat(3, value);
                                    }
                                    break;
                                }

                                // Only on the first pass over the frame; makes a kind 25 actor on
                                // the given layer with the given sprite and animation, at the
                                // anchor's position plus the offsets shifted left by 8.
                                case 67: // Spawn particle next to an actor
                                {
                                    short spriteId = sd[ni + 2];
                                    short loops = sd[ni + 4];
                                    short frameIndex = sd[ni + 3];
                                    short offsetX = sd[ni + 5];
                                    short offsetY = sd[ni + 6];
                                    short anchorSlot = sd[ni + 1];
                                    short layer = sd[ni + 7];
                                    ni += 8;

                                    if (waitCounter > 0)
                                    {
                                        break;
                                    }

                                    Actor anchor = actors[anchorSlot];
                                    Actor pa = Actor.obtainActor();
                                    pa.kind = 25;
                                    pa.layer = layer;
                                    Actor.insertSorted(pa, 0);
                                    pa.sprite.setImage(GameScreen.sprites[spriteId]);
                                    pa.sprite.setAnim(frameIndex, loops);
                                    pa.setPosition(anchor.worldX + GameScreen.shiftLeft8(offsetX),
                                            anchor.worldY + GameScreen.shiftLeft8(offsetY), true);
                                    break;
                                }

                                // Skipped while cycleActive is set or the active battle has no
                                // current actor. The text sits at that actor's pixel position, or
                                // above slot 6's bounds when that slot is set: with tmpRect
                                // entries 1 and 3 of 20 and 60, mid is 40 and y is 40 - 40 = 0.
                                // dialogMode 1 forces text 4301, and a negative text id shows
                                // null.
                                case 68: // Show the battle unit's message
                                {
                                    if (!GameScreen.cycleActive && GameScreen.activeBattle.currentActor != null)
                                    {
                                        int x = GameScreen.getHighByte(GameScreen.activeBattle.currentActor.worldX);
                                        int y = GameScreen.getHighByte(GameScreen.activeBattle.currentActor.worldY);
                                        Actor enemy;

                                        if ((enemy = GameScreen.activeBattle.actors[6]) != null)
                                        {
                                            enemy.getBounds(GameScreen.tmpRect, false);
                                            x = GameScreen.tmpRect[0] + GameScreen.tmpRect[2] >> 1;
                                            int mid = GameScreen.tmpRect[1] + GameScreen.tmpRect[3] >> 1;
                                            y = mid - (GameScreen.tmpRect[3] - GameScreen.tmpRect[1]);
                                        }

                                        int unit = GameScreen.unitIndexOf(GameScreen.activeBattle.actorKind);
                                        short textId = GameScreen.unitInfo[unit][9];
                                        String str;

                                        if (GameScreen.dialogMode == 1)
                                        {
                                            str = GameCanvas.lookupText(4301);
                                            textId = 4301;
                                        }
                                        else if (textId >= 0)
                                        {
                                            str = GameCanvas.lookupText(textId);
                                        }
                                        else
                                        {
                                            str = null;
                                        }

                                        GameScreen.setMessage(x, y, str);
                                        lastMessageId = textId;
                                    }
                                    ni++;
                                    break;
                                }

                                // Clears a variable bit from the first three arguments; five
                                // shorts.
                                case 69:
                                {
                                    short group = sd[ni + 1];
                                    short id = sd[ni + 2];
                                    short bit = sd[ni + 3];
                                    ni += 5;
                                    GameScreen.clearVariableBit(group, id, bit);
                                    break;
                                }

                                // Holds the frame while fastMode, an open dialog or one of the
                                // listed screens prevents showing. Arguments are reordered as for
                                // event 9, followed by a boolean from the sixth short.
                                case 70: // Show dialog when the current screen allows it
                                {
                                    if (!fastMode && !GameScreen.dialogOpen && GameScreen.currentScreen != 10
                                            && GameScreen.currentScreen != 24 && GameScreen.currentScreen != 27
                                            && GameScreen.currentScreen != 28 && GameScreen.currentScreen != 61
                                            && GameScreen.currentScreen != 33 && GameScreen.currentScreen != 62
                                            && GameScreen.currentScreen != 30 && GameScreen.currentScreen != 63
                                            && GameScreen.currentScreen != 65)
                                    {
                                        short p1 = sd[ni + 3];
                                        short p2 = sd[ni + 1];
                                        short p3 = sd[ni + 2];
                                        short p4 = sd[ni + 4];
                                        boolean p5 = sd[ni + 5] != 0;
                                        ni += 6;
                                        GameScreen.showDialog(p1, p2, p3, p4, p5);
                                        break;
                                    }

                                    ok = false;
                                    break;
                                }

                                // Claims GameScreen.focusedDialog for this player when no one
                                // holds it.
                                case 71:
                                    ni++;
                                    if (GameScreen.focusedDialog == null)
                                    {
                                        GameScreen.focusedDialog = this;
                                    }
                                    break;

                                case 72:
                                    ni++;
                                    GameScreen.activeAStatic_Bool = true;
                                    break;

                                case 73:
                                    ni++;
                                    GameScreen.viewFlag = true;
                                    break;

                                // Refreshes the scene; one short.
                                case 74:
                                    ni++;
                                    GameScreen.refreshScene();
                                    break;

                                case 75:
                                    ni++;
                                    break;

                                case 76:
                                    ni += 2;
                                    break;

                                // Events 78 and 79 set and clear GameScreen.hintFlag.
                                case 78:
                                    ni++;
                                    GameScreen.hintFlag = true;
                                    break;

                                case 79:
                                    ni++;
                                    GameScreen.hintFlag = false;
                                    break;

                                // Same seven-short rule layout as event 49; passes when at least
                                // one rule holds, so zero rules hold the frame.
                                case 80: // Any condition may hold
                                {
                                    short ruleCount = sd[ni + 1];
                                    ni += 2;
                                    boolean anyMet = false;

                                    for (int r = 0; r < ruleCount; r++)
                                    {
                                        short group = sd[ni];
                                        short id = sd[ni + 1];
                                        short bit = sd[ni + 2];
                                        short value = sd[ni + 3];
                                        ni += 7;
                                        anyMet |= GameScreen.conditionHolds(group, id, bit, value);
                                    }

                                    ok &= anyMet;
                                    break;
                                }

                                case 81:
                                    ni++;
                                    GameScreen.clearEffects();
                                    break;

                                // addMapObject takes the tenth, fourth, fifth, sixth, second,
                                // third, eighth and ninth shorts in that order, counting the kind
                                // as the first; the seventh is unread.
                                case 82:
                                {
                                    short p1 = sd[ni + 9];
                                    short p2 = sd[ni + 3];
                                    short p3 = sd[ni + 4];
                                    short p4 = sd[ni + 5];
                                    short p5 = sd[ni + 1];
                                    short p6 = sd[ni + 2];
                                    short p7 = sd[ni + 7];
                                    short p8 = sd[ni + 8];
                                    ni += 10;
                                    GameScreen.addMapObject(p1, p2, p3, p4, p5, p6, p7, p8);
                                    break;
                                }

                                // The line's own slot picks the side: slots 6 to 10 join the front
                                // with their offsets, others the back.
                                case 83: // Add actor to a battle side
                                    addActor(s, lm);
                                    ni++;
                                    break;

                                // Centres the view on the actor with the given id when it exists.
                                case 84:
                                {
                                    short itemOwner = sd[ni + 1];
                                    ni += 2;
                                    Actor found = Actor.findById(itemOwner, 0);

                                    if (found != null)
                                    {
                                        found.centerView();
                                    }
                                    break;
                                }

                                // Sets a game variable from two arguments.
                                case 85:
                                {
                                    short p1 = sd[ni + 1];
                                    short p2 = sd[ni + 2];
                                    ni += 3;
                                    GameScreen.setVariable(p1, p2);
                                    break;
                                }

                                // Applies the effect with the given id.
                                case 86:
                                {
                                    short p1 = sd[ni + 1];
                                    ni += 2;
                                    GameScreen.applyEffect(p1);
                                    break;
                                }

                                // Unknown kinds are treated as one short with no arguments.
                                default:
                                    ni++;
                                    break;
                            }
                        }

                        lineDone = ok;
                    }

                    // Lines that did not fire this frame leave done unchanged.
                    done = previous & lineDone;
                }
            }

            // Fast-forwarding counts every frame as done.
            if (fastMode)
            {
                done = true;
            }
        }

        // Counts passes over the frame; zeroed again below when the frame advances.
        waitCounter++;

        // On an advance, frames with no keyframe on any line take one tick each.
        if (done || blocked)
        {
            frameTime++;
            waitCounter = 0;

            // While inside the tree, the cursors are recomputed for the next frame.
            if (frameTime < treeLengths[treeIndex] && !blocked)
            {
                advanceTo(frameTime);
            }
            else if (directMode)
            {
                // A directly played tree ends the script after its last frame.
                ended = true;
            }
            else
            {
                // In graph mode the children of the entry just finished are tried as in
                // resetSlots, and the script ends when no flag test passes; flags written by
                // events 53 and 57 during the tree steer this choice.
                endPending = true;

                if (endPending)
                {
                    endPending = false;

                    // Try the children in order and use the first whose flag condition matches
                    boolean advanced = false;
                    short[] data = nodeData[currentNode];
                    short childCount = data[nodeOffset + 3];

                    for (int i = 0; i < childCount; i++)
                    {
                        short value = data[nodeOffset + i + 4];
                        int target = value >> 1;
                        short flagIndex = data[target + 1];
                        short flagType = data[target + 2];
                        if (flagIndex == 0 || flagEquals(flagIndex, flagType))
                        {
                            nodeOffset = target;
                            executeNode();
                            advanced = true;
                            break;
                        }
                    }

                    if (advanced == false)
                    {
                        ended = true;
                    }
                }
            }
        }

        // Applied after the normal advance, so a jump wins over it.
        if (pendingJump != -1)
        {
            advanceTo(pendingJump);
            pendingJump = -1;
        }
    }

    public final boolean isEnded()
    {
        return ended;
    }

    /**
     * Undoes a script's hold on an actor: the state saved by startTree is restored unless it is 0
     * or releaseAll is running, the script link is cleared, and kinds 22, 23 and 24 are unlinked
     * and returned to the actor pool. Other actors are unlinked only when unlinkOnRelease is set,
     * and kind 64 moves back to the position in its stats 2 and 3.
     */
    private static void cleanupActor(Actor lm)
    {
        if (!releasingAll && lm.savedState != 0)
        {
            lm.setState(lm.savedState);
        }

        lm.script = null;

        if (lm.kind == 22 || lm.kind == 24 || lm.kind == 23)
        {
            lm.unlink();
            Actor.releaseToPool(lm);
        }
        else if (lm.unlinkOnRelease)
        {
            lm.unlink();
        }

        if (lm.kind == 64)
        {
            lm.setPosition(lm.stats[2], lm.stats[3], false);
        }
    }

    /**
     * Frees an actor for use by this script: the same unlink rules as cleanupActor without
     * restoring state, and the actor is removed from the first slot of its previous script that
     * holds it.
     */
    private static void detachActor(Actor lm)
    {
        if (lm.kind == 22 || lm.kind == 24 || lm.kind == 23)
        {
            lm.unlink();
            Actor.releaseToPool(lm);
        }
        else if (lm.unlinkOnRelease)
        {
            lm.unlink();
        }

        if (lm.script == null)
        {
            return;
        }
        for (int i = 0; i < lm.script.actors.length; i++)
        {
            if (lm.script.actors[i] == lm)
            {
                lm.script.actors[i] = null;
                break;
            }
        }

        lm.script = null;
    }

    /**
     * Releases all actors held by this script.
     */
    private void clearAll()
    {
        // Releases every slot through cleanupActor and zeroes the line cursors; updateList and
        // releaseAll call it before recycle.
        int i;

        for (i = 0; i < actors.length; i++)
        {
            if (actors[i] != null)
            {
                cleanupActor(actors[i]);
                actors[i] = null;
            }
        }

        GameScreen.clearArray(nodePos);
    }

    /**
     * Moves an actor one step toward the given position, turning it
     * and setting the walking frame for the given state.
     */
    public static boolean moveActorAnimated(Actor lm, int x, int y, int state, int speed)
    {
        // Takes one step toward (x, y) in world units. The actor is turned only when its pixel
        // position differs from the target's, so the last sub-pixel steps keep the facing, and the
        // walk frame for state is set only when the index changes. The step length is speed
        // shifted left by 8; true means the actor stands on the target.
        Actor.isEnabled();
        int[] pos = new int[]
                {
                    lm.worldX, lm.worldY
                };
        int[] target = new int[]
                {
                    x, y
                };

        // If we are already at the destination, complete immediately
        if (pos[0] == target[0] && pos[1] == target[1])
        {
            return true;
        }

        if (GameScreen.getHighByte(lm.worldX) != GameScreen.getHighByte(x)
                || GameScreen.getHighByte(lm.worldY) != GameScreen.getHighByte(y))
        {
            lm.setFacing(lm.worldX, lm.worldY, x, y, 8);
        }

        int frameNumber = lm.directionalFrame(state);
        if (frameNumber != lm.sprite.anim)
        {
            lm.sprite.setAnim(frameNumber, -1);
        }

        boolean arrived = stepPosition(pos, GameScreen.shiftLeft8(speed), target);
        lm.setPosition(pos[0], pos[1], true);
        return arrived;
    }

    /**
     * Moves an actor one step toward the given position without changing its animation.
     */
    public static boolean moveActor(Actor lm, int x, int y, int speed)
    {
        // The same step as moveActorAnimated, without turning or animating.
        int[] pos = new int[]
                {
                    lm.worldX, lm.worldY
                };
        int[] target = new int[]
                {
                    x, y
                };

        // If we are already at the destination, complete immediately.
        if (pos[0] == target[0] && pos[1] == target[1])
        {
            return true;
        }

        boolean arrived = stepPosition(pos, GameScreen.shiftLeft8(speed), target);
        lm.setPosition(pos[0], pos[1], true);
        return arrived;
    }

    /**
     * Steps one coordinate axis toward the destination
     * by the given pixel speed. Snaps to destination when overshooting.
     */
    private static int stepToward(int i, int i1, int target)
    {
        // Moves i by the magnitude of i1 toward target and clamps at the target: from 100 with
        // step 30 toward 120 the result is 120, toward 200 it is 130. A zero step leaves i
        // unchanged.
        if (i == target)
        {
            return i;
        }

        boolean positive = i < target;
        int speed;
        int absSpeed = Math.abs(i1);

        if (positive)
        {
            speed = absSpeed;
        }
        else
        {
            speed = -absSpeed;
        }

        int result = i + speed;
        if (positive && result >= target)
        {
            return target;
        }

        if (!positive && result <= target)
        {
            return target;
        }

        return result;
    }

    /**
     * Moves a position one step toward a target by the given fixed-point increment.
     */
    private static boolean stepPosition(int[] pos, int increment, int[] target)
    {
        // Moves pos along the straight line toward target by increment, using GameCanvas
        // fixed-point helpers to normalise the direction and scale it; each axis is then clamped
        // by stepToward, and the result tells whether both axes arrived.
        int[] direction = new int[]
                {
                    target[0] - pos[0], target[1] - pos[1]
                };

        // normalize direction
        int distance;
        // Axis-aligned moves take the absolute offset as the distance and skip the square root.
        if (direction[0] == 0)
        {
            distance = Math.abs(direction[1]);
        }
        else if (direction[1] == 0)
        {
            distance = Math.abs(direction[0]);
        }
        else
        {
            // integer square root of the squared length
            long rem = (long) direction[0] * direction[0] + (long) direction[1] * direction[1];
            // The squares are summed as longs so large offsets cannot overflow, and the loop is a
            // bitwise integer square root starting at the highest power of four a signed long
            // holds; offsets 3 and 4 give 25 and a root of 5.
            long root = 0L;
            for (long bit = 1L << 62; bit > 0L; bit >>= 2)
            {
                if (rem >= root + bit)
                {
                    rem -= root + bit;
                    root = (root >> 1) + bit;
                }
                else
                {
                    root >>= 1;
                }
            }
            distance = (int) root;
        }

        // A zero distance leaves the direction, and so the step, at zero.
        if (distance != 0)
        {
            direction[0] = GameCanvas.divideFixed(direction[0], distance);
            direction[1] = GameCanvas.divideFixed(direction[1], distance);
        }
        else
        {
            direction[0] = 0;
            direction[1] = 0;
        }

        direction[0] = GameCanvas.scaleFixed(direction[0], increment);
        direction[1] = GameCanvas.scaleFixed(direction[1], increment);

        // Absolute components are passed because stepToward takes the sign from where the target
        // lies.
        pos[0] = stepToward(pos[0], Math.abs(direction[0]), target[0]);
        pos[1] = stepToward(pos[1], Math.abs(direction[1]), target[1]);

        return pos[0] == target[0] && pos[1] == target[1];
    }

    // ---- Wave / formation ----
    public final int getSlot(Actor actor, int v)
    {
        // Returns the third value of the actor's slot data on its side, the one setSlot writes, or
        // -1 when the actor is on neither side. The slot arrays exist only after phase 0 of event
        // 57.
        Actor[] axActors;
        int[][] apositions;
        int i;
        boolean front = isFront(actor);
        axActors = front ? frontActors : backActors;
        apositions = front ? frontPos : backPos;

        for (i = 0; i < 5; i++)
        {
            if (axActors[i] == actor)
            {
                return apositions[i][2];
            }

        }

        return -1;
    }

    public final void setSlot(Actor actor, int index, int value)
    {
        // Writes value at position index of the actor's slot data; an actor not on its side is
        // ignored.
        Actor[] axActors;
        int[][] apositions;
        int i;
        boolean front = isFront(actor);
        axActors = front ? frontActors : backActors;
        apositions = front ? frontPos : backPos;

        for (i = 0; i < 5; i++)
        {
            if (axActors[i] == actor)
            {
                apositions[i][index] = value;
                return;
            }

        }

    }

    /**
     * Initializes a formation slot for the given actor with the tile
     * of its target position.
     */
    private static void initSlot(Actor lm, int[][] slots, int index)
    {
        // Slot data is the tile under the actor's target position plus a third value starting at
        // 0.
        slots[index] = new int[3];
        int[] sd = new int[2];
        GameScreen.worldToTile(GameScreen.getHighByte(lm.targetX), GameScreen.getHighByte(lm.targetY), sd);
        slots[index][0] = sd[0];
        slots[index][1] = sd[1];
        slots[index][2] = 0;
    }

    /** Clears both battle sides and revives units left without hit points. */
    private void resetCounters()
    {
        // Both sides' actors return to state 0; side arrays, slot data, counts and phase are
        // cleared; any of GameScreen's units at 0 HP or below is left with 1; and
        // GameScreen.confirmed is set.
        int i;

        for (i = 0; i < 5; i++)
        {
            if (frontActors[i] != null)
            {
                frontActors[i].setState(0);
            }

            frontActors[i] = null;
            if (backActors[i] != null)
            {
                backActors[i].setState(0);
            }

            backActors[i] = null;
        }

        frontPos = null;
        backPos = null;
        frontCount = 0;
        backCount = 0;
        this.phase = 0;

        for (i = 0; i < GameScreen.unitCount; i++)
        {
            if (GameScreen.units[i].getCurrentHp() <= 0)
            {
                GameScreen.units[i].setCurrentHp(1);
            }

        }

        GameScreen.confirmed = true;
    }

    /** Returns true when neither battle side holds an actor. */
    public final boolean sidesEmpty()
    {
        // The counts are only cleared by resetCounters, so this reports whether any actor was
        // added since the last battle ended.
        if ((frontCount != 0) || (backCount != 0))
        {
            return false;
        }

        return true;
    }

    /** Adds an actor to the front side (slots 6-10, shifted by slot) or else to the back side. */
    private void addActor(int i, Actor e)
    {
        // Actors from slots 7 to 10 are displaced diagonally by 1280 world units on each axis:
        // slot 7 by (+, +), 8 by (+, -), 9 by (-, -), 10 by (-, +); slot 6 stays put. The back
        // side takes at most five actors and records each one's world position in spawnPos.
        if (i == 6 || i == 7 || i == 8 || i == 9 || i == 10)
        {
            if (i == 7)
            {
                e.worldX += 1280;
                e.worldY += 1280;
            }
            else if (i == 8)
            {
                e.worldX += 1280;
                e.worldY -= 1280;
            }
            else if (i == 9)
            {
                e.worldX -= 1280;
                e.worldY -= 1280;
            }
            else if (i == 10)
            {
                e.worldX -= 1280;
                e.worldY += 1280;
            }

            frontActors[frontCount] = e;
            frontCount++;
        }
        else if (backCount < 5)
        {
            backActors[backCount] = e;
            spawnPos[backCount << 1] = e.worldX;
            spawnPos[(backCount << 1) + 1] = e.worldY;
            backCount++;
        }
    }

    /** Check if given tile coordinates are the target tile of an actor in the given array */
    private boolean isOccupied(int i, int i1, Actor[] lms)
    {
        // A tile counts as occupied when it is the target tile of one of the first five non-null
        // entries in lms.
        int[] tile = new int[2];

        for (int k = 0; k < 5; k++)
        {
            if (lms[k] != null)
            {
                GameScreen.worldToTile(GameScreen.getHighByte(lms[k].targetX), GameScreen.getHighByte(lms[k].targetY), tile);
                if (i == tile[0] && i1 == tile[1])
                {
                    return true;
                }
            }
        }

        for (Actor lm = Actor.layerLists[0]; (lm != null) && (lm.getSortKey() != Integer.MAX_VALUE); lm = lm.next)
        {
            if (lm.isActive())
            {
                Actor.isEnabled();
            }
        }

        return false;
    }

    /** Return true when a blocked tile lies on the row or column between the two points */
    private static boolean isBlockedLine(int i, int i1, int i2, int i3)
    {
        // Scans ascending x from i to i2 along row i1, then ascending y from i1 to i3 along column
        // i, stopping at the first blocked tile.
        int i4;

        for (i4 = i; i4 <= i2; i4++)
        {
            if (GameScreen.isTileBlocked(i4, i1))
            {
                return true;
            }

        }

        for (i4 = i1; i4 <= i3; i4++)
        {
            if (GameScreen.isTileBlocked(i, i4))
            {
                return true;
            }

        }

        return false;
    }

    /** Returns a free position near the actor that is not occupied or blocked, trying a random tile first */
    public final int[] findFreeSpot(Actor lm, Actor[] lms)
    {
        // Works in tiles around lm's current tile. An offset from GameCanvas.randomInt(-2, 3) on
        // each axis is tried first; a tile passes when it is not blocked, is not a target tile in
        // lms and has no blocked tile on its row and column path. Otherwise the 5 by 5 block is
        // scanned from offset (-2, -2), x outer, and the first passing tile is taken; when none
        // passes, the last candidate at (+2, +2) is used. The result is that tile's centre in
        // world coordinates.
        int[] ai = new int[2];

        GameScreen.worldToTile(GameScreen.getHighByte(lm.worldX), GameScreen.getHighByte(lm.worldY), ai);

        int i = ai[0] + GameCanvas.randomInt(-2, 3);
        int k = ai[1] + GameCanvas.randomInt(-2, 3);

        if (!isOccupied(i, k, lms) && !GameScreen.isTileBlocked(i, k) && !isBlockedLine(ai[0], ai[1], i, k))
        {
            GameScreen.isoCenter(i, k, ai);
            ai[0] = GameScreen.shiftLeft8(ai[0]);
            ai[1] = GameScreen.shiftLeft8(ai[1]);
            return ai;
        }

        boolean flag1 = false;
        for (int dx = -2; dx <= 2; dx++)
        {
            for (int dy = -2; dy <= 2; dy++)
            {
                i = ai[0] + dx;
                k = ai[1] + dy;
                if (!GameScreen.isTileBlocked(i, k) && !isOccupied(i, k, lms) && !isBlockedLine(ai[0], ai[1], i, k))
                {
                    flag1 = true;
                    break;
                }
            }

            if (flag1)
            {
                break;
            }
        }

        GameScreen.isoCenter(i, k, ai);
        ai[0] = GameScreen.shiftLeft8(ai[0]);
        ai[1] = GameScreen.shiftLeft8(ai[1]);
        return ai;
    }

    /** Returns true when the front side has an empty or reusable slot */
    public final boolean hasFreeSlot()
    {
        // Uses the same reuse test as placeActor: a front index is free when empty or when its
        // actor is dead and inactive.
        for (int i = 0; i < 5; i++)
        {
            if (frontActors[i] == null)
            {
                return true;
            }

            if (!frontActors[i].active && frontActors[i].isDead())
            {
                return true;
            }

        }

        return false;
    }

    /**
     * Adds an actor to the front side of a running battle. It takes the first front index that is
     * empty or holds a dead, inactive actor, releases that actor, then finds in slots 6 to 10 an
     * empty slot for an empty index, or the slot still holding the released actor. With no
     * matching slot, the next front index is tried.
     */
    public final void placeActor(Actor actor)
    {
        if (actor.sprite == null)
        {
            actor.sprite = new Animation();
        }

        if (actor.sprite.sheet == null)
        {
            actor.sprite.setImage(GameScreen.sprites[41]);
            actor.sprite.setAnim(0, -1);
        }

        boolean flag;
        for (int i = 0; i < 5; i++)
        {
            flag = frontActors[i] == null;

            if (!flag)
            {
                flag |= !frontActors[i].active && frontActors[i].isDead();
            }

            if (!flag)
            {
                continue;
            }

            if (frontActors[i] != null)
            {
                cleanupActor(frontActors[i]);
            }

            for (int j = 6; j <= 10; j++)
            {
                // An empty front index pairs with an empty slot; a reused index pairs with the
                // slot that still holds the same actor.
                if (((actors[j] == null) && (frontActors[i] == null))
                        || ((actors[j] == frontActors[i]) && (frontActors[i] != null)))
                {
                    actors[j] = actor;
                    frontActors[i] = actor;
                    actor.script = this;
                    actor.unlinkOnRelease = actor.actorId != 0;
                    Actor.insertSorted(actor, 0);
                    Actor lm = actors[11];
                    // Position is copied from slot 11 directly, without setPosition, so
                    // findFreeSpot searches around slot 11.
                    actor.worldX = lm.worldX;
                    actor.worldY = lm.worldY;
                    int ai[] = findFreeSpot(frontActors[i], frontActors);
                    frontActors[i].targetX = ai[0];
                    frontActors[i].targetY = ai[1];
                    actor.collidable = true;
                    actor.active = true;
                    // frontPos must already exist, so placement works only after phase 0 of event
                    // 57.
                    initSlot(frontActors[i], frontPos, i);
                    actor.setState(109);
                    actor.stateTicks = 0;
                    return;
                }
            }

        }

    }

    /**
     * Identity test against the five front entries; an actor on neither side counts as back for
     * getSlot, setSlot and findOpponent.
     */
    public final boolean isFront(Actor lm)
    {
        for (int i = 0; i < 5; i++)
        {
            if (frontActors[i] == lm)
            {
                return true;
            }
        }

        return false;
    }

    public final boolean isBack(Actor lm)
    {
        for (int i = 0; i < 5; i++)
        {
            if (backActors[i] == lm)
            {
                return true;
            }

        }

        return false;
    }

    public final Actor findOpponent(Actor lm)
    {
        // Searches the opposing side: first an alive actor with no targetActor, then any alive
        // one, and null when all are dead or empty.
        Actor[] opp = isFront(lm) ? backActors : frontActors;

        for (int i = 0; i < 5; i++)
        {
            if (opp[i] != null && opp[i].targetActor == null && !opp[i].isDead())
            {
                return opp[i];
            }
        }

        for (int i = 0; i < 5; i++)
        {
            if (opp[i] != null && !opp[i].isDead())
            {
                return opp[i];
            }
        }

        return null;
    }

    /** Check if all actors in the given array are dead and inactive */
    private static boolean allDone(Actor[] lms)
    {
        // An entry is done only when it is both dead and inactive; empty entries are skipped, so
        // an all-empty side counts as done.
        boolean flag = true;
        for (int i = 0; i < 5; i++)
        {
            if ((lms[i] != null) && ((!lms[i].isDead()) || (lms[i].active)))
            {
                flag = false;
                break;
            }
        }

        return flag;
    }

    /** Returns true if no actor in the given array is both active and alive. */
    public static boolean allFinished(Actor[] lms)
    {
        // Looser than allDone: an entry only needs to be dead or inactive, not both, and empty
        // entries are skipped.
        boolean flag = true;
        for (int i = 0; i < 5; i++)
        {
            if (lms[i] == null)
            {
                continue;
            }
            if (lms[i].active && !lms[i].isDead())
            {
                flag = false;
                break;
            }
        }

        return flag;
    }
}
