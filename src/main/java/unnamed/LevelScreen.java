/*
 * Runs one room of a side-view platform game and, on screens 30 and up, a memory mini game.
 * loadLevel unpacks packed bit fields from MissionCanvas into terrain, collision, pickup, actor
 * and moving-platform arrays. paint is called once per frame: it advances the game through
 * updateGame and the per-actor behaviour, then draws. The key handlers only change the state byte,
 * lastKey and a few timers, which later frames act on. The player is the shared
 * MissionCanvas.board sprite, and per-room progress lives in MissionCanvas tables, so loadLevel
 * must run before a room is painted.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* 
here we handle level loading, main game updates and drawing etc
*/
class LevelScreen {

    /**
     * Each column's stop rows are tile rows 5, 10, 15 or 20 in ascending order, so a stop's pixel
     * y is its value times 10. Several platforms in one column are drawn 50 px apart below the
     * first and move together, so only the first platform's y is tracked.
     */
    private byte[][] blockLayout; // moving platform columns
    /**
     * Per column: [0] is the x tile times 8, [1] the pixel y of the first platform, and [2] the
     * starting stop index decoded at load. updateBlockLayout reads [2] back as an index into
     * blockLayout, and state 10 changes [1] in 5 px steps.
     */
    private int[][] blockPositions; // [column] = x pixel, y pixel, stop index
    // blockLayout[column]:
    // element 0 == number of platforms in this column
    // element 1 == X tile
    // element 2 == current stop index
    // element 3 and up == Y tile of each stop
    private boolean loaded = false;
    // level loaded successfully
    public void onPause() {
        // loaded is cleared at the start of loadLevel and set at its end, so a pause that arrives
        // while a room is being built skips the save call.
        if (loaded) {
            IM.instance.saveProgress();
        }
    } // save level state
    // level progress values
    protected static int roundSize = 3; // 3 to start
    /**
     * roundSize is the length of the next memory sequence; it grows by one after each won round
     * and, once it passes 7, returns to 3 and sets this flag. Both are static and carry over
     * between screens. Once this is true a win no longer clears freePlay, so rounds stop granting
     * boosts but can be started again without reloading the screen.
     */
    protected static boolean maxRoundReached = false; // true if we hit max size 7 and wrapped back to 3
    /**
     * Index into the MissionCanvas per-level tables; values of 30 and up select the memory-screen
     * branches in loadLevel, paint and keyPressed.
     */
    protected int level;
    /*
     * levels 30 and up are the memory mini game screens
     */
    protected boolean nokiaDevice; // remap keypad for the Nokia 3650 layout
    /**
     * Static, so the loaded sheets are shared by every LevelScreen and outlive a room change; each
     * is passed back to IM.loadImage as its current value when a room loads. tileSheet points at
     * one entry of tileSheets, and the ending rocket scene sets tileSheet and effectSprite to
     * null.
     */
    private static Image tileSheet, tileSheets[], mapTiles, objectSheet, effectImage, doorImage, platformImage,
            rocketImage;
    /**
     * One sprite per actorData entry, built by initActors. An actor whose levelKinds value is
     * below -5 when initActors runs gets no sprite, and paint skips the same actors, so null
     * entries are not drawn.
     */
    private static AnimatedSprite actors[], effectSprite;
    /**
     * Cache of actor sheets indexed by actor type 0 to 7. Types 6 and 7 share one image, so
     * loading either fills both slots.
     */
    private static Image cursorImage, images[] = new Image[8];
    /**
     * Set to true by every loadLevel. A won round clears it unless maxRoundReached; that lets the
     * end of the round award one boost and also blocks starting another round until the screen is
     * loaded again.
     */
    private boolean freePlay = true; // a memory round may be started, cleared once a round is won
    /**
     * Three-bit values from the level metadata. The entry y is ((column + 1) * 50) - 32, so column
     * 1 gives 68 and column 3 gives 168.
     */
    private int startCol, endCol;
    /**
     * Taken from the player's facing at load: not flipped means the player came in from the left
     * edge. Respawns use it to choose the x (0 or 290) and the facing, and room exits use it to
     * choose the changeRoom arguments.
     */
    private boolean startOnLeft;

    /**
     * Background tile layer, 4 rows by 8 columns, filled by the second MissionCanvas.loadLevel
     * call and drawn with tileSheet through viewOffset.
     */
    private byte[][] terrainMap;
    /**
     * Indices 0 and 1 are the scroll offsets added to every world x and y when drawing; they are
     * reset per room and moved through AnimatedSprite.clampToBounds. paint copies them into
     * tileOffset each frame so the collision layer scrolls with the background.
     */
    private int[] viewOffset = { 0, 0, 40, 50, 0, 0, 176, 210, 10 }; // view scroll offset and viewport values
    /**
     * Collision layer indexed [row][column], rows 10 px high and columns 8 px wide. The player and
     * the shot treat a nonzero cell as solid; moveActor sums three cells and treats a positive sum
     * as blocked.
     */
    private byte[][] collisionGrid;
    private int[] tileOffset = { 0, 0, 8, 10, 0, 0, 176, 210 }; // collision layer draw offset and viewport values
    /**
     * y is stored already raised by the frame height from MissionCanvas.frameTable, so the item's
     * bottom sits on its tile row. Frame id 0 marks a shop rather than a collectible.
     */
    private short[][] pickups; // [item number] = frame id, y pos, x pos
    private byte[][] actorData; // [actor number] = type, y tile, range start tile, range end tile, start x tile
    /**
     * [0] is the coordinate the actor patrols along: the x pixel for walkers, or the y pixel for a
     * type 7 whose y-tile field is 2. [1] is the direction, +1 or -1. [2] counts down from 3 after
     * a shot hit, and the sprite is drawn only when it is 0 or 2, which makes it blink.
     */
    private short[][] actorState; // [actor index] = actual x pixel, vel, hidden timer
    /**
     * Below 0 means no attack. An attack sets it to 10 and paint counts it down to 0; type 5 keeps
     * counting from -1 down to -10 before it may attack again.
     */
    private byte actorTimers[]; // attack countdown, negative when idle
    /**
     * For types 2 and 4, [0] is the phase 1 to 6 and [1] the frames left in it, taken from
     * frameDurations. Type 6 never runs the phase schedule, and moveActor reuses its [1] as a flag
     * meaning the actor was last pushed under a platform.
     */
    private byte animState[][];
    // [actor] 0 == current behaviour phase, 1 == phase delay

    private final byte frameDurations[][] = { { 0, 0 }, { 0, 0 }, { 0, 10, 1, 5, 5, 1, 4 }, { 0, 0 },
            { 0, 10, 1, 5, 1, 1, 4 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

    /**
     * -1 until the shop opens, which sets it to 0. The menu keys clamp it to 0..2, and paint draws
     * the marker at y 55 + index * 20.
     */
    private byte menuIndex = -1; // 0 speed, 1 shield, 2 continue
    /**
     * A nonzero time already in the past means the pause has ended but the turn-around is still
     * due. tickActor flips the velocity and the sprite on that tick and clears the field to 0.
     */
    private long actorPauseUntil[]; // 0 == automove, other == pause next move until
    protected static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // misc states
    private int cursorX = 48, cursorY = 40;
    // memory game cursor pos
    private long completionUntil = 0L;
    // wait until this to finish
    private int rocketY = 0; // rocket draw Y position
    /**
     * Static and recomputed on every regular-room paint. It is true when at least one uncollected
     * pickup with a nonzero frame id is on the map, so shops do not count.
     */
    protected static boolean touchingItem;
    // an uncollected item is shown
    // shake effects
    private byte shakeX = -1, shakeY = -1;
    /**
     * Static. It gains 100 per found item, 500 per completed group of nine, and a time bonus when
     * the door is entered.
     */
    protected static int score = 0;
    /**
     * Static. Each shot costs one coin and item 37 adds 12. coinText has to be rebuilt whenever
     * this changes, because paint draws the cached string.
     */
    protected static short coinCount = 24;
    private String coinText = "" + coinCount;
    // speed and shield config and temporary state
    protected static byte speedBoosts = 0; // stored boosts 0-9
    /**
     * Static. Won memory rounds and item 38 add one, clamped at 9. Spending one in the shop arms a
     * 10-second freeze.
     */
    protected static byte shieldBoosts = 0; // stored shields 0-9
    /**
     * Timestamp. While it is in the future, actors neither move nor animate and the player cannot
     * be hit. 0 means no freeze, and -100 means a shield was bought but starts only when the shop
     * is left through continue.
     */
    private long freezeUntil = 0L;
    // purchase and shield alert messages
    private long messageUntil = 0L;
    /**
     * Chooses between the success and failure lines of the purchase message, which shows for one
     * second.
     */
    private boolean purchaseOk = false;
    // states
    private byte state = 0; // 0 idle, 1 walking, 2 jumping, 3 collecting item,
    // 4 shot wind-up, 5 aiming, 6 shooting, 7 hit by enemy, 8 falling,
    // 9 respawn, 10 platform moving, 11 menu / memory round, 12 time out,
    // 14 leaving screen
    private int lastKey;
    /**
     * Column returned by findBlockAtCursor for the current platform move; -1 when the player
     * stands on none.
     */
    private byte selectedColumn; // block moves
    /**
     * Pickup index under the player, from findItemAtCursor; during state 3 it selects which
     * levelWidths entry shrinks.
     */
    private byte selectedItem; // collectible item inplay
    /**
     * Pixel y where the moving column's first platform stops, set from a stop row times 10. State
     * 10 ends when the column's y equals it exactly.
     */
    private int targetY; // block dest
    /**
     * True adds 5 px per frame to the column's y, moving it down the screen (key 8); false
     * subtracts 5 px (key 2).
     */
    private boolean movingUp; // direction
    // memory mini game [levels 30+]
    private long revealUntil = 0L;
    /**
     * Number of memoryOrder cells painted green. It starts at 1 when a round begins, and the
     * cursor appears only once it equals the sequence length.
     */
    private int revealedCount = 0;
    /**
     * Cell numbers 0 to 29 of the 6 by 5 board, in reveal order. Cell n is column n % 6 and row n
     * / 6, so 14 is column 2, row 2. The values are distinct because they are taken from a shuffle
     * of all 30 cells.
     */
    private int[] memoryOrder = null;
    /**
     * Board cell of the latest pick: the cursor pixel offset divided by 16; -1 before any pick.
     */
    private int pickCol = -1, pickRow = -1;
    /**
     * The picked cell is highlighted until this time, 400 ms after the pick.
     */
    private long pickFlashUntil = 0L;
    /**
     * pickCount is the number of picks in the current replay of the sequence. Each full correct
     * replay adds one to matchCount, and three replays win the round.
     */
    private int pickCount = 0, matchCount = 0;
    /**
     * -1 when no win is showing. On a win it starts at 0 and paint adds one per frame, so stage %
     * 6 gives three frames of inverted board and three of normal board until roundEndTime.
     */
    private int roundStage = -1;
    /**
     * End of the five-second win flash; the round closes on the first flash frame after this time.
     */
    private long roundEndTime = 0L;

    /**
     * Static, so completion survives room changes. loadLevel keeps the value 13, and only the
     * restart key in keyPressed clears it. In level 6 the value 13 opens the door and allows
     * entering it.
     */
    private static int gameFlag = 0;
    // 0 == not finished, 13 == all items collected

    private long phaseUntil = 0L;
    /**
     * The door sets 2. paint moves 2 to 3 after three seconds, 3 to 4 at once, and 4 to 5 after
     * five more seconds. Phase 5 waits for any key.
     */
    private byte endPhase = 0;
    // 0 playing, 2 door entered, 3 rocket scene init, 4 rocket scroll, 5 ranking
    private byte fallTimer;
    /**
     * Tile cell of the player's feet, recomputed by updateGame from the sprite: row = (posY + 32)
     * / 10 and column = posX / 8 + 1, so posY 68 and posX 40 give row 10, column 6. The key
     * handlers and findBlockAtCursor use the values from the last update.
     */
    private int playerRow, playerCol;
    /**
     * targetX is where the shot effect stops. It holds a tile index while the shot is resolved,
     * then a pixel x, and -100 when no shot is in flight. popupValue is handed to drawClipped with
     * statsIcons while effectTimer runs, and each pickup kind or boost sets its own value.
     */
    private int targetX, popupValue = 0;
    /**
     * jumpSpeed is -10 when no forward drift is active. A fall sets it to 7 and lowers it by 2
     * each frame, so the player drifts forward 5, 3 and 1 px. crouching is 1 during a jump after
     * its first frame and adds a pixel to the step, so a jump moves 7 px per frame instead of 6.
     */
    private byte jumpSpeed = -10, crouching = 0;
    /**
     * Actor hit by the current shot; -1 when the shot ends at a wall.
     */
    private byte pushedActor;
    /**
     * Number of frames the popup icon stays above the player; set to 7 and decremented by paint.
     */
    private byte effectTimer = 0;
    /**
     * Set nine seconds ahead the first time the time limit passes. paint shows the remaining whole
     * seconds until then, and both the game-over text and the restart key wait three seconds past
     * it.
     */
    private long countdownEnd = 0L;

    /**
     * Static, one flag per group of nine item IDs, so each group's 500-point bonus is given once.
     */
    protected static boolean bonusAwarded1, bonusAwarded2, bonusAwarded3, bonusAwarded4;

    /**
     * Puts every column back on the stop index decoded at load (blockPositions[c][2]) and records
     * that index as the current stop. The shop's speed purchase calls it. For example, x tile 5
     * and a stop at row 10 give x 40 and y 100.
     */
    private void updateBlockLayout() {
        for (int c = 0; c < blockLayout.length; c++) {
            blockPositions[c][0] = blockLayout[c][1] * 8; // pos x * cell size
            blockPositions[c][1] = blockLayout[c][blockPositions[c][2]] * 10; // pos y * cell size
            blockLayout[c][2] = (byte) blockPositions[c][2];
        }
    }

    /**
     * Puts every column on the stop index stored in MissionCanvas.levelSlots for this level, which
     * the room-exit code in updateGame writes, so platforms stay where the player left them. It is
     * called when the room loads and on each respawn.
     */
    private void resetBlockLayout() {
        for (int c = 0; c < blockLayout.length; c++) {
            blockPositions[c][0] = blockLayout[c][1] * 8;
            // restore saved stop
            blockPositions[c][1] = blockLayout[c][MissionCanvas.levelSlots[level][c]] * 10; // pos y * cell size
            blockLayout[c][2] = MissionCanvas.levelSlots[level][c];
        }
    }

    /**
     * Builds a sprite and runtime arrays for each actor in actorData. It runs again on every
     * respawn, which returns all living actors to their start positions, phases and idle attack
     * timers. Type 0 uses the first frame table, 1 the second, 2 to 5 the third, and 6 and 7 a
     * single frame. Every per-actor array is sized to actorData, so an index means the same actor
     * in all of them.
     */
    private void initActors() {
        int[][] FRAMES1 = { AnimatedSprite.packFrameData(0, 0, 23, 28, 2, 0),
                AnimatedSprite.packFrameData(23, 0, 16, 28, 6, 0), AnimatedSprite.packFrameData(39, 0, 16, 28, 6, 0),
                AnimatedSprite.packFrameData(55, 0, 16, 28, 6, 0), AnimatedSprite.packFrameData(71, 0, 23, 28, 3, 0),
                AnimatedSprite.packFrameData(94, 0, 28, 28, 0, 0) };
        byte[] SEQ1 = { 0, 1, 2, 3, 4, 5 };

        int[][] FRAMES2 = { AnimatedSprite.packFrameData(0, 0, 28, 24, 0, 0),
                AnimatedSprite.packFrameData(28, 0, 28, 24, 0, 0), AnimatedSprite.packFrameData(56, 0, 28, 24, 0, 0),
                AnimatedSprite.packFrameData(84, 0, 28, 24, 0, 0), AnimatedSprite.packFrameData(112, 0, 28, 24, 0, 0) };
        byte[][] SEQ2 = { { 4, 4, 4, 3, 2, -3, -4, -4, -4, -3, 2, 3 }, { 4, 3, 2, 1, 0 } };

        int[][] FRAMES3 = { AnimatedSprite.packFrameData(0, 0, 18, 26, 0, 0),
                AnimatedSprite.packFrameData(18, 0, 18, 26, 0, 0), AnimatedSprite.packFrameData(36, 0, 18, 26, 0, 0),
                AnimatedSprite.packFrameData(54, 0, 18, 26, 0, 0), AnimatedSprite.packFrameData(72, 0, 18, 26, 0, 0),
                AnimatedSprite.packFrameData(90, 0, 18, 26, 0, 0), AnimatedSprite.packFrameData(108, 0, 18, 26, 0, 0),
                AnimatedSprite.packFrameData(126, 0, 18, 26, 0, 0) };
        byte[][] SEQ3 = { { 4, 5, 6, 7, 6, 5 }, { 0, 1, 2, 3, 2, 1 } };

        int[][] FRAMES4 = { AnimatedSprite.packFrameData(0, 0, 20, 20, 0, 0) };
        byte[][] SEQ4 = { { 0 }, { 0 } };

        actors = new AnimatedSprite[actorData.length];
        actorState = new short[actorData.length][];
        actorTimers = new byte[actorData.length];
        animState = new byte[actorData.length][2];
        actorPauseUntil = new long[actorData.length];

        for (int c = 0; c < actorData.length; c++)
            actorPauseUntil[c] = 0L; // no auto move time

        // One resource path per actor type, indexed by actorData[c][0]; the last two entries are
        // the same.
        String[] IMG_NAMES = { "/m", "/n", "/o", "/x", "/y", "/z", "/g", "/g" };

        for (byte c = 0; c < actorData.length; c++) {
            // levelKinds holds the actor's life for this level: a positive value counts remaining
            // hits, 0 to -5 means its death effect is playing, and anything lower means it is
            // gone.
            if (MissionCanvas.levelKinds[level][c] >= -5) {
                animState[c][0] = 1; // frameset
                // Phases run 1 to 6 with lengths from frameDurations[type]. Only the rows for
                // types 2 and 4 hold nonzero lengths (type 2: 10, 1, 5, 5, 1, 4); every other type
                // starts with a length of 0.
                animState[c][1] = frameDurations[actorData[c][0]][animState[c][0]];
                // Each type's sheet is loaded only while its cache slot is null. A type 6 or 7
                // load fills both slots because they share the path.
                if (images[actorData[c][0]] == null) {
                    images[actorData[c][0]] = (IM.loadImage(images[actorData[c][0]], IMG_NAMES[actorData[c][0]]));
                    if (actorData[c][0] == 6)
                        images[7] = images[6];
                    else if (actorData[c][0] == 7)
                        images[6] = images[7];
                }
                if (actorData[c][0] == 0)
                    actors[c] = new AnimatedSprite(28, images[actorData[c][0]], SEQ1, FRAMES1, 0, 0);
                else if (actorData[c][0] == 1)
                    actors[c] = new AnimatedSprite(28, images[actorData[c][0]], SEQ2, FRAMES2, 0, 0);
                else if (actorData[c][0] < 6)
                    actors[c] = new AnimatedSprite(18, images[actorData[c][0]], SEQ3, FRAMES3, 0, 0);
                else {
                    // Types 6 and 7 are placed from their tiles here (y tile * 10, start x tile *
                    // 8). paint never locks a type 6 to its row, so moveActor starts from this
                    // position.
                    actors[c] = new AnimatedSprite(20, images[actorData[c][0]], SEQ4, FRAMES4, 0, 0);
                    actors[c].posY = (actorData[c][1] * 10);
                    actors[c].posX = (actorData[c][4] * 8);
                }
                // A type 7 starts its moving coordinate at its range start tile; other types start
                // at their start x tile. All actors begin with velocity +1 and a zero hide timer.
                if (actorData[c][0] == 7) {
                    actorState[c] = new short[] { (short) (actorData[c][2] * 8), 1, 0 }; // abs x or y, vel, hidden countdown
                } else {
                    actorState[c] = new short[] { (short) (actorData[c][4] * 8), 1, 0 };
                }
                actorTimers[c] = -1; // start actor without attack
            }
        }
    }

    /**
     * Reads the device's platform property once. nokiaDevice becomes true only on an exact match
     * with the constant, and a missing property leaves it false.
     */
    LevelScreen() {
        nokiaDevice = false;
        String NOKIA_PLATFORM = "Nokia3650"; // keypad device type string
        String devicePlatform = System.getProperty("microedition.platform");
        if (null != devicePlatform) {
            if (NOKIA_PLATFORM.compareTo(devicePlatform) == 0)
                nokiaDevice = true;
        }
    }

    /**
     * Returns the per-room fields to their declared start values before loading; gameFlag survives
     * only when it is 13.
     */
    protected void loadLevel(int levelId) {
        level = levelId;
        // coinCount is static and may have changed on another screen, so the cached text is
        // rebuilt here.
        coinText = "" + coinCount; // update count
        blockLayout = null;
        blockPositions = null;
        // Cleared first so that onPause does not save while the room is half built; it is set
        // again at the very end.
        loaded = false;
        startCol = 0;
        endCol = 0;
        startOnLeft = false;

        terrainMap = null;
        viewOffset = new int[] { 0, 0, 40, 50, 0, 0, 176, 210, 10 };

        collisionGrid = null;
        tileOffset = new int[] { 0, 0, 8, 10, 0, 0, 176, 210 };
        pickups = null;
        actorData = null;
        actorState = null;
        actorTimers = null;
        actorPauseUntil = null;
        animState = null;

        menuIndex = -1; // 0 speed, 1 shield, 2 continue
        cursorX = 48;
        cursorY = 40;
        rocketY = 0;
        touchingItem = false;

        shakeX = -1;
        shakeY = -1;
        freezeUntil = 0l;

        messageUntil = 0;
        purchaseOk = false;

        state = 0;
        lastKey = 0;
        selectedColumn = 0;
        selectedItem = 0;
        targetY = 0;
        movingUp = false;

        revealUntil = 0l;
        revealedCount = 0;
        memoryOrder = null;
        pickCol = -1;
        pickRow = -1;
        pickFlashUntil = 0l;
        pickCount = 0;
        matchCount = 0;
        roundStage = -1;
        roundEndTime = 0l;
        if (gameFlag != 13)
            gameFlag = 0;
        phaseUntil = 0l;
        endPhase = 0;
        fallTimer = 0;
        playerRow = 0;
        playerCol = 0;
        targetX = 0;
        popupValue = 0;
        jumpSpeed = -10;
        crouching = 0;
        pushedActor = 0;
        effectTimer = 0;

        countdownEnd = 0L;

        System.gc(); // cleanup old level

        // Memory screens load no map, actors, pickups or platforms. The player is placed at the
        // screen's exit edge, at y 178: x 146 on screen 30, which exits to the right, and x 0 on
        // the others, which exit to the left.
        if (levelId >= 30) {
            // free play memory mini game
            freePlay = true;
            cursorImage = IM.loadImage(cursorImage, "/cursor.png");
            MissionCanvas.board.posY = 178;
            if (levelId == 30)
                MissionCanvas.board.posX = 146;
            else
                MissionCanvas.board.posX = 0;
            state = 0;
            MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
        } else { // load regular level
            // level map
            collisionGrid = MissionCanvas.readRoomMap(levelId);
            // The first pass with null arrays returns only the packed metadata. Its fields at
            // offsets 11, 14 and 18 give the platform-column, actor and pickup counts for the
            // second pass, and offsets 5 and 8 give the entry columns.
            int levelMetaData = MissionCanvas.loadLevel(levelId, null, null, null, null);

            terrainMap = new byte[4][8];
            // blocks and actions
            short blockInfo[] = new short[AnimatedSprite.unpackBits(levelMetaData, 11, 3, false)];
            // extracted actor data = # in level
            int actorInfo[] = new int[AnimatedSprite.unpackBits(levelMetaData, 14, 4, false)];
            // pickups data
            short pickupInfo[] = new short[AnimatedSprite.unpackBits(levelMetaData, 18, 4, false)];

            // The second pass fills terrainMap and the three packed arrays sized above.
            MissionCanvas.loadLevel(levelId, terrainMap, blockInfo, actorInfo, pickupInfo);

            // Each actor int holds five fields at offsets 0, 5, 10, 16 and 22: type, y tile, range
            // start tile, range end tile and start x tile.
            actorData = new byte[AnimatedSprite.unpackBits(levelMetaData, 14, 4, false)][5];
            for (int c = 0; c < actorData.length; c++) {
                // type, y tile, range start tile, range end tile, start x tile
                actorData[c][0] = (byte) AnimatedSprite.unpackBits(actorInfo[c], 0, 5, false);
                actorData[c][1] = (byte) AnimatedSprite.unpackBits(actorInfo[c], 5, 5, false);
                actorData[c][2] = (byte) AnimatedSprite.unpackBits(actorInfo[c], 10, 6, false);
                actorData[c][3] = (byte) AnimatedSprite.unpackBits(actorInfo[c], 16, 6, false);
                actorData[c][4] = (byte) AnimatedSprite.unpackBits(actorInfo[c], 22, 6, false);
            }

            pickups = new short[AnimatedSprite.unpackBits(levelMetaData, 18, 4, false)][3]; // pickups
            // [item number] = frame id, y pos, x pos
            for (int c = 0; c < pickups.length; c++) {
                pickups[c][0] = (short) AnimatedSprite.unpackBits(pickupInfo[c], 16, 4, false); // frame id
                // y is the tile row times 10 minus the frame height. Row 10 with a 23 px frame
                // gives 77, so the item's bottom rests on the row.
                pickups[c][1] = (short) (AnimatedSprite.unpackBits(pickupInfo[c], 20, 5, false) * 10
                        - MissionCanvas.frameTable[pickups[c][0]][2]); // pos y

                pickups[c][2] = (short) (AnimatedSprite.unpackBits(pickupInfo[c], 25, 6, false) * 8); // pos x
            }

            blockLayout = new byte[AnimatedSprite.unpackBits(levelMetaData, 11, 3, false)][]; // block sets
            blockPositions = new int[blockLayout.length][3]; // block positions

            for (int c = 0; c < blockInfo.length; c++) {
                // create maximum blocks needed
                blockLayout[c] = new byte[4 + AnimatedSprite.unpackBits(blockInfo[c], 26, 2, false)];
                // Row layout: [0] is the platform count (field + 1), [1] the x tile, [2] the
                // current stop index from levelSlots, and stop rows start at index 3. The row
                // length is 4 plus a separate field.
                blockLayout[c][0] = (byte) (1 + AnimatedSprite.unpackBits(blockInfo[c], 16, 2, false)); // number of platforms
                blockLayout[c][1] = (byte) AnimatedSprite.unpackBits(blockInfo[c], 18, 6, false);
                blockLayout[c][2] = MissionCanvas.levelSlots[level][c]; // actual pos after load or save
                // The start stop index is 3 plus a two-bit field, so it points into the stop rows;
                // updateBlockLayout returns the column to it.
                blockPositions[c][2] = (byte) (3 + AnimatedSprite.unpackBits(blockInfo[c], 24, 2, false)); // start stop index

                // Each of the flag bits 28 to 31 that is set appends a stop row of 5, 10, 15 or
                // 20, in ascending order. Flags for rows 5 and 15 give stops 5 at index 3 and 15
                // at index 4.
                int offset = 3;
                for (int b = 3; b < 7; b++) { // add the 4 potential platform heights
                    if (1 == AnimatedSprite.unpackBits(blockInfo[c], 25 + b, 1, false))
                        blockLayout[c][offset++] = (byte) ((b - 3 + 1) * 5);
                }
            }
            // The stop rows must be filled before resetBlockLayout turns the saved stop index into
            // pixel positions.
            resetBlockLayout();

            initActors();
            // levels 20 and up use the first tile set

            if (tileSheets == null)
                tileSheets = new Image[2];

            tileSheets[0] = IM.loadImage(tileSheets[0], "/f");
            tileSheets[1] = IM.loadImage(tileSheets[1], "/d");
            // Levels 20 and up draw the background with the first sheet and the rest use the
            // second; both sheets are loaded every time.
            if (levelId >= 20)
                tileSheet = tileSheets[0];
            else
                tileSheet = tileSheets[1];
            mapTiles = IM.loadImage(mapTiles, "/p"); // collision tiles
            platformImage = IM.loadImage(platformImage, "/l");
            effectImage = IM.loadImage(effectImage, "/j");
            // Level 6 loads the door image instead of the object sheet; paint draws the door there
            // and no pickups.
            if (levelId == 6)
                doorImage = IM.loadImage(doorImage, "/it_door.png");
            else
                objectSheet = IM.loadImage(objectSheet, "/i"); // level objects
            int[][] EFFECT_FRAMES = { AnimatedSprite.packFrameData(0, 19, 3, 3, 16, 16),
                    AnimatedSprite.packFrameData(6, 15, 8, 8, 12, 12), AnimatedSprite.packFrameData(0, 0, 14, 14, 9, 9),
                    AnimatedSprite.packFrameData(14, 0, 20, 20, 6, 6), AnimatedSprite.packFrameData(34, 0, 26, 26, 3, 3),
                    AnimatedSprite.packFrameData(0, 19, 3, 3, 16, 16)
            };
            byte[] EFFECT_SEQ = { 0, 1, 2, 3, 4, 5 };

            // Created once and kept in a static field. The rocket scene sets it to null, and the
            // next regular room builds it again.
            if (effectSprite == null)
                effectSprite = new AnimatedSprite(32, IM.loadImage(null, "/k"), EFFECT_SEQ, EFFECT_FRAMES, -100, -100); // effect sprite

            state = 0;
            MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);

            startCol = AnimatedSprite.unpackBits(levelMetaData, 5, 3, false);
            endCol = AnimatedSprite.unpackBits(levelMetaData, 8, 3, false);
            // The board's facing at this point tells which side the player came in from.
            startOnLeft = !MissionCanvas.board.isFlipped();
            if (startOnLeft) {
                // Entry y comes from the entry column: (startCol + 1) * 50 - 32, so 2 gives 118.
                // The x is the left edge here and 290 on the right side.
                MissionCanvas.board.setPosition(0, ((startCol + 1) * 5 * 10) - 32); // Y
            } else {
                MissionCanvas.board.setPosition(290, ((endCol + 1) * 5 * 10) - 32); // Y
            }
            // Passes the offset that would move the player's screen position (posX +
            // viewOffset[0], posY + viewOffset[1]) to (73, 89), together with the map and the view
            // array.
            AnimatedSprite.clampToBounds(73 - MissionCanvas.board.posX - viewOffset[0],
                    89 - MissionCanvas.board.posY - viewOffset[1], terrainMap, viewOffset);
        }
        loaded = true;
    }

    // actor movement
    private void moveActor(int c) {
        // Moves a type 6 actor one step toward the player. It steps vertically when the two are 4
        // px or more apart in y, and otherwise horizontally; a blocked vertical step also falls
        // back to a horizontal one. wx and wy first hold the distances to the player and are then
        // reused as the candidate position.
        boolean moveVertical = true;
        int wx = MissionCanvas.board.posX + 4 - actors[c].posX;
        int wy = MissionCanvas.board.posY - actors[c].posY;

        // A y gap under 4 px counts as level and selects the horizontal step.
        if (wy < 4 && wy > -4) { // nearly level with the player
            moveVertical = false; // horizontal
            wy = 0;
        }

        // mx and my become -1 when the player is to the right or below, and 1 otherwise. The steps
        // subtract mx * 6 / 2 and my * 5 / 2, so a player to the right gives x + 3 and a player
        // below gives y + 2, because Java truncates -5 / 2 to -2.
        int mx = -1, my = -1;

        if (wx < 0) {
            wx *= -1;
            mx = 1;
        }
        if (wy < 0) {
            wy *= -1;
            my = 1;
        }
        // After being pushed below a platform, the actor re-checks all platforms (24 by 10 px
        // boxes). If it still overlaps one, it is snapped 15 px below that platform's top and does
        // not move this tick. The flag is kept while a platform is moving (state 10), so the snap
        // repeats as the platform moves.
        if (animState[c][1] == 1) { // last moved vertical = 1
            if (state != 10)
                animState[c][1] = 0;
            for (byte block = 0; block < blockPositions.length; block++) {
                for (byte pos = 0; pos < blockLayout[block][0]; pos++) {
                    if (actors[c].posX + 20 >= blockPositions[block][0] && actors[c].posX <= blockPositions[block][0] + 24
                            && actors[c].posY + 20 >= blockPositions[block][1] + ((pos) * 10 * 5)
                            && actors[c].posY <= blockPositions[block][1] + ((pos) * 10 * 5) + 10) {
                        wy = blockPositions[block][1] + ((pos) * 10 * 5) + 10 + 5; // below the block
                        actors[c].setPosition(actors[c].posX, wy);
                        return; // block collision
                    }
                }
            }
        }

        // Vertical step of 2 px. Moving down, it tests the row under the actor's 20 px height
        // across three 8 px columns; moving up, it tests the row at its top. A solid row stops the
        // actor and switches to the horizontal step. Otherwise an overlapped platform aligns the
        // actor 2 px inside its x and puts it on top (top - 20), or 15 px below when it is lower
        // than the top, setting the pushed flag.
        if (wy != 0) { // move along Y axis
            wx = actors[c].posX;
            wy = actors[c].posY - my * 5 / 2;
            if (my < 0) {
                int row = (wy + 20) / 10, col = wx / 8;
                if (collisionGrid[row][col] + collisionGrid[row][col + 1] + collisionGrid[row][col + 2] > 0) {
                    // Feet rest on the solid row: the top is at row * 10 - 20.
                    wy = row * 10 - 20; // stop on the cell above
                    moveVertical = false;
                } else {
                    // scan moving platforms
                    for (byte block = 0; block < blockPositions.length; block++) {
                        for (byte pos = 0; pos < blockLayout[block][0]; pos++) {
                            if (wx + 20 >= blockPositions[block][0] && wx <= blockPositions[block][0] + 24
                                    && wy + 20 >= blockPositions[block][1] + ((pos) * 10 * 5)
                                    && wy <= blockPositions[block][1] + ((pos) * 10 * 5) + 10) {
                                wx = blockPositions[block][0] + 2; // with buffer
                                if (wy > blockPositions[block][1] + ((pos) * 10 * 5)) {
                                    animState[c][1] = 1;
                                    wy = blockPositions[block][1] + ((pos) * 10 * 5) + 10 + 5;
                                } else {
                                    wy = blockPositions[block][1] + ((pos) * 10 * 5) - 20;
                                }
                            }
                        }
                    }
                }
            } else {
                int row = wy / 10, col = wx / 8;
                if (collisionGrid[row][col] + collisionGrid[row][col + 1] + collisionGrid[row][col + 2] > 0) {
                    // Head just under the solid row.
                    wy = (row + 1) * 10;
                    moveVertical = false;
                } else {
                    // scan moving platforms
                    for (byte block = 0; block < blockPositions.length; block++) {
                        for (byte pos = 0; pos < blockLayout[block][0]; pos++) {
                            if (wx + 20 >= blockPositions[block][0] && wx <= blockPositions[block][0] + 24
                                    && wy + 20 >= blockPositions[block][1] + ((pos) * 10 * 5)
                                    && wy <= blockPositions[block][1] + ((pos) * 10 * 5) + 10) {
                                wx = blockPositions[block][0] + 2; // with buffer
                                if (wy > blockPositions[block][1] + ((pos) * 10 * 5)) {
                                    animState[c][1] = 1;
                                    wy = blockPositions[block][1] + ((pos) * 10 * 5) + 10 + 5;
                                } else {
                                    wy = blockPositions[block][1] + ((pos) * 10 * 5) - 20;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Horizontal 3 px step, starting again from the sprite's current position. It tests the
        // column at the leading edge (x + 20 moving right, x moving left) over three 10 px rows. A
        // solid cell or an overlapped platform leaves the actor flush against it.
        if (moveVertical == false) { // move along X axis
            wx = actors[c].posX - mx * 6 / 2;
            wy = actors[c].posY;
            if (mx < 0) {
                int col = (wx + 20) / 8, row = wy / 10;
                if (collisionGrid[row][col] + collisionGrid[row + 1][col] + collisionGrid[row + 2][col] > 0) {
                    // Right edge against the blocking column: x = col * 8 - 20.
                    wx = col * 8 - 20; // blocked
                    moveVertical = false;
                } else {
                    // scan moving platforms
                    for (byte block = 0; block < blockPositions.length; block++) {
                        for (byte pos = 0; pos < blockLayout[block][0]; pos++) {
                            if (wx + 20 >= blockPositions[block][0] && wx <= blockPositions[block][0] + 24
                                    && wy + 20 >= blockPositions[block][1] + ((pos) * 10 * 5)
                                    && wy <= blockPositions[block][1] + ((pos) * 10 * 5) + 10) {
                                wx = col * 8 - 20; // blocked
                            }
                        }
                    }
                }
            } else {
                int col = wx / 8, row = wy / 10;
                if (collisionGrid[row][col] + collisionGrid[row + 1][col] + collisionGrid[row + 2][col] > 0) {
                    // Left edge just right of the blocking column.
                    wx = (col + 1) * 8;
                    moveVertical = false;
                } else {
                    // scan moving platforms
                    for (byte block = 0; block < blockPositions.length; block++) {
                        for (byte pos = 0; pos < blockLayout[block][0]; pos++) {
                            if (wx + 20 >= blockPositions[block][0] && wx <= blockPositions[block][0] + 24
                                    && wy + 20 >= blockPositions[block][1] + ((pos) * 10 * 5)
                                    && wy <= blockPositions[block][1] + ((pos) * 10 * 5) + 10) {
                                wx = (col + 1) * 8; // blocked
                            }
                        }
                    }
                }
            }
        }

        // Touching any living actor of types 0 to 5 sets this actor's life to 0, which starts its
        // death effect in paint.
        actors[c].setPosition(wx, wy);

        for (int o = 0; o < actorData.length; o++) {
            if (o != c) {
                if (MissionCanvas.levelKinds[level][o] > 0 && actorData[o][0] < 6) {
                    if (actors[c].collidesWith(actors[o])) {
                        MissionCanvas.levelKinds[level][c] = 0;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Advances one actor along its patrol for a frame; type 6 hands over to moveActor. Nothing
     * moves while the shield freeze or the actor's own end-of-range pause is running.
     */
    private void tickActor(byte actorID) {
        if (freezeUntil >= System.currentTimeMillis())
            return; // ignore
        if (actorPauseUntil[actorID] > System.currentTimeMillis())
            return; // ignore
        // A nonzero value here is a pause that has run out, so the actor turns around on this tick
        // and the field goes back to 0.
        if (actorPauseUntil[actorID] > 0) {
            actorState[actorID][1] *= -1; // turn around !
            actors[actorID].setFlipped(!actors[actorID].isFlipped());
            actorPauseUntil[actorID] = 0L;
        }
        // Pixels per tick: 2, doubled for a type 3 facing flipped and tripled for type 7.
        int speed = 2;
        if (actorData[actorID][0] == 3 && actors[actorID].isFlipped())
            speed *= 2; // fast direction
        else if (actorData[actorID][0] == 7)
            speed *= 3;
        actorState[actorID][0] += actorState[actorID][1] * speed; // * speed

        // Type 6 chases the player through moveActor. Reaching y 200 or more sets -10, which is
        // past the -5 limit, so the actor disappears without a death effect.
        if (actorData[actorID][0] == 6) {
            moveActor(actorID);
            if (actors[actorID].posY >= 200)
                MissionCanvas.levelKinds[level][actorID] = -10; // dead !
        } else {
            // A type 7 with y tile 2 runs vertically between range start * 10 and range end * 10 -
            // 20 and reverses at once, without a pause.
            if (actorData[actorID][0] == 7 && actorData[actorID][1] == 2) {
                if (actorState[actorID][0] > ((actorData[actorID][3] * 10) - 20)) {
                    actorState[actorID][0] = (short) ((actorData[actorID][3] * 10) - 20); // reached Y limit
                    actorState[actorID][1] *= -1; // reverse
                } else if (actorState[actorID][0] < (actorData[actorID][2] * 10)) {
                    actorState[actorID][0] = (short) (actorData[actorID][2] * 10); // reached Y start
                    actorState[actorID][1] *= -1; // reverse
                }
            } else if (actorState[actorID][0] > ((actorData[actorID][3] * 8 + 8) - 20)) {
                actorState[actorID][0] = (short) ((actorData[actorID][3] * 8 + 8) - 20); // reached X+ limit end
                actorPauseUntil[actorID] = System.currentTimeMillis() + 700l;
            } else if (actorState[actorID][0] < (actorData[actorID][2] * 8)) {
                actorState[actorID][0] = (short) (actorData[actorID][2] * 8); // reached X start
                actorPauseUntil[actorID] = System.currentTimeMillis() + 700l;
            }
        }
    }

    /**
     * True when every item ID 1 to 36 appears among the first puzzleCount entries of
     * MissionCanvas.solution, so a count of 0 gives false. A stored -128 is read as 128. paint
     * uses it to detect completion.
     */
    private boolean allItemsCollected() {
        // check solution against all collected
        int progress = MissionCanvas.puzzleCount;
        if (progress == -128)
            progress = 128;
        for (int neededID = 1; neededID <= 36; neededID++) { // for each of the needed items
            int foundMatch = 0;
            for (int c = 0; c < progress; c++) { // have we found a match ?
                if (neededID == MissionCanvas.solution[c]) {
                    foundMatch = 1;
                    break;
                }
            }
            if (foundMatch == 0)
                return false;
        }
        return true;
    }

    // draw actors : checks overlap with moving blocks
    public synchronized void paint(Graphics g) {
        // Per-frame entry point. End phases 4 and 5 and the memory screen draw and return early. A
        // regular room runs updateGame, then draws the layers, pickups, actors (running their
        // behaviour and hit tests), shot, player, platforms and HUD, and finally the time-out or
        // completion overlays.
        if (endPhase == 4) { // scroll rocket
            g.setColor(0);
            g.fillRect(0, 0, 176, 210);
            if (null != rocketImage)
                g.drawImage(rocketImage, 88, 210 + rocketY, Graphics.BOTTOM | Graphics.HCENTER);
            if (phaseUntil < System.currentTimeMillis())
                endPhase = 5;
            rocketY -= 4;
            return;
        } else if (endPhase == 5) { // ending ranking
            g.setColor(0);
            g.fillRect(0, 0, 176, 210);
            g.setColor(0xffffff);
            g.setFont(boldFont);
            g.drawString(IM.instance.texts[25], 88, 95, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(IM.instance.texts[26], 88, 115, Graphics.BOTTOM | Graphics.HCENTER);
            g.setFont(smallFont);
            g.drawString(IM.instance.texts[27] + score, 88, 65, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        } else if (level >= 30) { // memory mini game
            MissionCanvas.inputEnabled = true;
            g.setColor(0x222277);
            g.fillRect(0, 0, 176, 210);

            g.setColor(0xAAAAFF);
            g.fillRect(36, 105, 104, 88);
            g.setColor(0xAAAAFF);
            g.fillRect(40, 109, 96, 80);
            // <<< >>>
            g.setFont(boldFont);
            g.setColor(0xffffff);
            // The arrow marks the exit side: screen 30 is left through its right edge, the other
            // screens through their left edge.
            if (level == 30)
                g.drawString(">>>", 174, 208, Graphics.BOTTOM | Graphics.RIGHT);
            else
                g.drawString("<<<", 2, 208, Graphics.BOTTOM | Graphics.LEFT);

            // roundStage counts frames from the win. Stages with remainder 3 to 5 show the
            // inverted board and the rest show the normal board.
            if (roundStage >= 0)
                roundStage += 1;
            if (roundStage % 6 > 2) {
                if (roundEndTime > System.currentTimeMillis()) {
                    // flash everything when the round is won
                    for (int r = 0; r < 5; r++) {
                        for (int c = 0; c < 6; c++) {
                            if ((r + c) % 2 == 0)
                                g.setColor(0xffffff);
                            else
                                g.setColor(0);
                            g.fillRect(40 + c * 16, 109 + r * 16, 16, 16);
                        }
                    }
                } else { // round over
                    // The round closes on the first flash frame after roundEndTime, and a boost is
                    // granted only if the win cleared freePlay.
                    roundStage = -1;
                    state = 0;
                    MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
                    // award a random boost for a won round
                    if (!freePlay) {
                        // The last two digits of the millisecond clock choose between a speed and
                        // a shield boost, roughly evenly. The popup values 30 and 15 match those
                        // used for items 39 and 38.
                        if (System.currentTimeMillis() % 100 < 50) {
                            if (++speedBoosts > 9)
                                speedBoosts = 9;
                            popupValue = 30;
                            effectTimer = 7;
                        } else {
                            if (++shieldBoosts > 9)
                                shieldBoosts = 9;
                            popupValue = 15;
                            effectTimer = 7;
                        }
                    }
                }
            } else { // draw board
                for (int r = 0; r < 5; r++) {
                    for (int c = 0; c < 6; c++) {
                        if ((r + c) % 2 == 0)
                            g.setColor(0);
                        else
                            g.setColor(0xffffff);
                        g.fillRect(40 + c * 16, 109 + r * 16, 16, 16);
                    }
                }
            }

            if (state != 11) {
                if (state == 1) { // walking anim
                    // Walking on the memory screen moves 6 px per frame toward the facing side.
                    // Crossing the exit edge changes room; at the opposite edge the player just
                    // stops.
                    int newPos = MissionCanvas.board.posX + 6 * (MissionCanvas.board.isFlipped() ? -1 : 1);
                    if (level == 30) {
                        if (newPos > 146) {
                            IM.instance.changeRoom(0, 0, 0);
                            return; // exit screen
                        } else if (newPos >= 0) {
                            MissionCanvas.board.posX = newPos;
                        }
                    } else {
                        if (newPos < 0) {
                            IM.instance.changeRoom(-1, 0, 0);
                            return;
                        } else if (newPos < 146) {
                            MissionCanvas.board.posX = newPos;
                        }
                    }
                    MissionCanvas.board.nextFrame();
                }
            } else { // memory mini game in progress
                // While revealing, one more cell is added every 700 ms until the whole sequence is
                // green.
                if (revealUntil < System.currentTimeMillis() && revealUntil != 0) {
                    // if revealing, next cell
                    revealUntil = System.currentTimeMillis() + 700l;
                    if (revealedCount < memoryOrder.length) {
                        revealedCount++;
                    }
                }
                // reveal current cells
                g.setColor(0x007700);
                for (int c = 0; c < revealedCount; c++) {
                    g.fillRect(40 + memoryOrder[c] % 6 * 16, 109 + memoryOrder[c] / 6 * 16, 16, 16);
                }
                // move cursor while key held
                switch (lastKey) {
                    // lastKey stays set until release, so holding a direction moves the cursor 4
                    // px per frame, kept within 0..96 by 0..80.
                    case Canvas.KEY_NUM2:
                        cursorY -= 4;
                        if (cursorY < 0)
                            cursorY = 0;
                        break;
                    case Canvas.KEY_NUM4:
                        cursorX -= 4;
                        if (cursorX < 0)
                            cursorX = 0;
                        break;
                    case Canvas.KEY_NUM6:
                        cursorX += 4;
                        if (cursorX > 96)
                            cursorX = 96;
                        break;
                    case Canvas.KEY_NUM8:
                        cursorY += 4;
                        if (cursorY > 80)
                            cursorY = 80;
                        break;
                }

                // flash selected if still on going
                if (pickFlashUntil > System.currentTimeMillis()) {
                    // The pick highlight also ends the reveal, so the first pick freezes
                    // revealedCount where it is.
                    g.setColor(0xAA8888);
                    if (roundStage < 0) {
                        revealUntil = 0L; // stop revealing

                        g.fillRect(40 + pickCol * 16, 109 + pickRow * 16, 16, 16);
                    }
                }

                // cursor
                if (roundStage < 0) {
                    if (revealedCount == memoryOrder.length)
                        g.drawImage(cursorImage, 36 + cursorX, 105 + cursorY, Graphics.TOP | Graphics.LEFT);
                }

                // Checks the latest pick against the sequence entry at the same position; a
                // mismatch ends the attempt and returns to walking. For example, memoryOrder[0] =
                // 14 needs row 2, column 2, which is a cursor at 32..47 on both axes.
                if (pickCount > 0) {
                    if (memoryOrder[pickCount - 1] / 6 != pickRow || memoryOrder[pickCount - 1] % 6 != pickCol) {
                        // wrong . end turn
                        pickCount = 0;
                        revealedCount = 0;
                        matchCount = 0;
                        state = 0;
                        MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
                    }
                }

                // A complete correct replay counts as one match. revealedCount is left unchanged,
                // so the sequence stays shown while it is entered again from the start.
                if (pickCount == memoryOrder.length) {
                    pickCount = 0;
                    matchCount++;
                }

                // Three matches win: the flash starts, freePlay is cleared unless maxRoundReached
                // is set, and the next round is one cell longer, with 8 wrapping back to 3.
                if (matchCount == 3) {
                    roundStage += 1;
                    revealedCount = 0;
                    matchCount = 0;
                    roundEndTime = System.currentTimeMillis() + 5000;
                    if (!maxRoundReached)
                        freePlay = false;
                    if (++roundSize > 7) {
                        maxRoundReached = true;
                        roundSize = 3; // back to 3
                    }
                }
            }

            if (state != 14)
                MissionCanvas.board.draw(g, viewOffset[0], viewOffset[1]);
            // Shows the boost icon above the player until effectTimer runs out.
            if (effectTimer > 0) { // draw item effect
                effectTimer--;
                AnimatedSprite.drawClipped(g, MissionCanvas.statsIcons, false, popupValue, 0, 16, 16, viewOffset[0] + MissionCanvas.board.posX + 5,
                        viewOffset[1] + MissionCanvas.board.posY - 16);
            }
            return;
        }

        // After the countdown ends, the room is replaced by twelve effect-sprite frames. Three
        // seconds later the game-over text and score appear, and from then on keyPressed accepts a
        // restart. Before the countdown ends, this falls through to normal room drawing with the
        // countdown overlay added after it.
        if (state == 12) { // time out
            if (countdownEnd < System.currentTimeMillis()) { // time is up
                g.setColor(0);
                g.fillRect(0, 0, 176, 210);
                if (null != effectSprite) { // background effects
                    effectSprite.setPosition(0, 0);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 1, 1);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 65, 17);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 137, 19);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 24, 40);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 100, 57);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 33, 76);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 121, 90);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 9, 128);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 55, 131);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 121, 148);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 25, 177);
                    effectSprite.nextFrame();
                    effectSprite.draw(g, 88, 175);
                    effectSprite.nextFrame();
                }
                if (System.currentTimeMillis() - countdownEnd > 3000l) {
                    g.setClip(0, 0, 176, 210);
                    g.setColor(0xff0000);
                    g.setFont(boldFont);
                    g.drawString(IM.instance.texts[28], 88, 105, Graphics.BOTTOM | Graphics.HCENTER);
                    g.setFont(smallFont);
                    g.drawString(IM.instance.texts[27] + score, 88, 65, Graphics.BOTTOM | Graphics.HCENTER);
                }
                return;
            }
        } else if (mapTiles == null) {
            // No regular room has been loaded yet.
            return;
        }

        // anim curr state
        try {
            // Game logic runs before drawing, so each frame shows the state after this update.
            updateGame();

            // The collision layer takes the background's scroll each frame.
            tileOffset[0] = viewOffset[0];
            tileOffset[1] = viewOffset[1];

            g.setColor(0);
            // The shop menu replaces the room. It shows the purchase message for a second after a
            // confirm, and otherwise the three options with the marker.
            if (state == 11) {
                g.fillRect(0, 0, 176, 210);
                g.setColor(0xffffff);
                g.setFont(smallFont);

                g.drawString(IM.instance.texts[29] + (level + 1), 88, 20, Graphics.TOP | Graphics.HCENTER);
                if (messageUntil > System.currentTimeMillis()) {
                    g.setFont(boldFont);
                    g.drawString(IM.instance.texts[30], 88, 60,
                            Graphics.TOP | Graphics.HCENTER);
                    if (purchaseOk)
                        g.drawString(IM.instance.texts[31], 88, 80, Graphics.TOP | Graphics.HCENTER);
                    else
                        g.drawString(IM.instance.texts[32], 88, 80, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.setFont(smallFont);
                    g.drawString(IM.instance.texts[33], 88, 50, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(IM.instance.texts[34], 88, 70,
                            Graphics.TOP | Graphics.HCENTER);
                    g.drawString(IM.instance.texts[35], 88, 90,
                            Graphics.TOP | Graphics.HCENTER);
                    g.fillRect(10, 60 + (menuIndex * 20) - 5, 7, 7);
                }
                return;
            }

            // Blacks out the bottom 10 px strip.
            g.fillRect(0, 200, 176, 10);

            AnimatedSprite.drawTileMap(g, tileSheet, terrainMap, viewOffset);
            AnimatedSprite.drawTileMap(g, mapTiles, collisionGrid, tileOffset);

            g.setClip(0, 0, 176, 210);
            // Recomputed below from the visible pickups.
            touchingItem = false;

            // Level 6 draws its door instead of pickups, from a different source offset once
            // gameFlag is 13.
            if (level == 6) {
                if (gameFlag == 13)
                    AnimatedSprite.drawClipped(g, doorImage, false, 54, 0, 54, 35, 133 + viewOffset[0], 165 + viewOffset[1]);
                else
                    AnimatedSprite.drawClipped(g, doorImage, false, 0, 0, 54, 35, 133 + viewOffset[0], 165 + viewOffset[1]);
            } else {
                for (byte c = 0; c < pickups.length; c++) {
                    // A positive levelWidths entry means the pickup is still there. It is also the
                    // width of the collect bar, which updateGame shrinks by 3 each frame.
                    if (MissionCanvas.levelWidths[level][c] > 0) {
                        if (pickups[c][0] > 0)
                            touchingItem = true;
                        AnimatedSprite.drawClipped(g, objectSheet, false, MissionCanvas.frameTable[pickups[c][0]][0], 0,
                                MissionCanvas.frameTable[pickups[c][0]][1], MissionCanvas.frameTable[pickups[c][0]][2], pickups[c][2] + viewOffset[0],
                                pickups[c][1] + viewOffset[1]);

                        g.setClip(0, 0, 176, 210);
                        // The collect bar is drawn 6 px above the player and narrows as the
                        // pickup's width value runs down.
                        if (state == 3 && selectedItem == c) { // collect progress bar
                            g.setColor(0x308F8F);
                            g.fillRect(pickups[c][2] + viewOffset[0], MissionCanvas.board.posY + viewOffset[1] - 4 - 2,
                                    MissionCanvas.levelWidths[level][c], 4);
                        }
                    }
                }
            }

            int actorHeight;

            for (byte c = 0; c < actorData.length; c++) {
                // Actors past -5 are gone and skipped entirely.
                if (MissionCanvas.levelKinds[level][c] >= -5) {
                    // don't move actors while hit, respawning, at the door or timed out
                    if (state != 7 && state != 9 && endPhase != 2 && state != 12) {
                        // Dying actor: the shared effect sprite plays at its position while the
                        // counter runs from 0 down past -5, and the sprite is moved off screen
                        // whenever its frame wraps to 0.
                        if (MissionCanvas.levelKinds[level][c] <= 0) {
                            effectSprite.setPosition(actors[c].posX - 2, actors[c].posY);
                            MissionCanvas.levelKinds[level][c] -= 1;
                            effectSprite.nextFrame();
                            if (0 == effectSprite.frameIndex)
                                effectSprite.posX = -100;
                            continue; // do not paint actor
                        } else if (freezeUntil <= System.currentTimeMillis()) {
                            if (actorData[c][0] == 7) {
                                if (actorData[c][1] == 2)
                                    actors[c].setPosition(actorData[c][4] * 8, actorState[c][0]);
                                else
                                    actors[c].setPosition(actorState[c][0], actorData[c][4] * 10 - 10);
                            } else if (actorData[c][0] != 6) // moving actors stay locked vertical
                                actors[c].setPosition(actorState[c][0], actorData[c][1] * 10 - actors[c].height);
                        }

                    }

                    // Hide-timer values 3 and 1 skip drawing, so a hit actor blinks over three
                    // frames.
                    if (actorState[c][2] == 0 || actorState[c][2] == 2)
                        actors[c].draw(g, viewOffset[0], viewOffset[1]);

                    if (state != 7 && state != 9 && endPhase != 2 && state != 12) {

                        if (actorState[c][2] > 0) { // hidden timer ticker
                            actorState[c][2]--;
                        }

                        // reset sprite anim or trigger attack
                        if (actorData[c][0] == 1) {
                            // Type 1 does not walk. It starts an attack when its sprite shows
                            // frame 1 or 7, and otherwise resets its sprite while idle.
                            if (actorTimers[c] < 0 && (actors[c].frameIndex == 1 || actors[c].frameIndex == 7))
                                actorTimers[c] = 10;
                            else if (actorTimers[c] < 0) {
                                if (actorData[c][0] == 2 || actorData[c][0] == 4) {
                                    if (freezeUntil <= System.currentTimeMillis())
                                        actors[c].nextFrame();
                                } else
                                    if (freezeUntil <= System.currentTimeMillis())
                                    actors[c].reset();
                            }
                        } else if (actorData[c][0] == 5) {
                            // Type 5 may attack only once its timer has reached -10. A player
                            // within 36 px on either side starts an attack on frame 3; otherwise
                            // the actor patrols. Between attacks the timer runs from -1 down to
                            // -10, a nine-frame cooldown.
                            if (actorTimers[c] <= -10) {
                                // player to the left
                                if (freezeUntil <= System.currentTimeMillis()
                                        && MissionCanvas.board.overlaps(actors[c].posX - 36, actors[c].posY, 36, actors[c].height)) {
                                    actors[c].setFrame((byte) 3);
                                    actorTimers[c] = 10;
                                }
                                if (freezeUntil <= System.currentTimeMillis()) {
                                    // player to the right
                                    if (MissionCanvas.board.overlaps(actors[c].posX + actors[c].width, actors[c].posY, 36,
                                            actors[c].height)) {
                                        actors[c].setFrame((byte) 3);
                                        actorTimers[c] = 10;
                                    } else {
                                        tickActor(c);
                                    }
                                }
                                if (freezeUntil <= System.currentTimeMillis())
                                    actors[c].nextFrame();
                            } else if (actorTimers[c] <= 0)
                                actorTimers[c]--;
                        } else if (actorData[c][0] == 4 || actorData[c][0] == 2) {
                            // Types 2 and 4 follow the phase schedule only while not attacking, so
                            // an attack holds the current phase. Phase 1 patrols, phases 2 and 5
                            // turn around, and phase 4 attacks: type 4 always, type 2 only with
                            // the player within 56 px ahead. The other phases just animate.
                            if (actorTimers[c] < 0) {
                                if (animState[c][0] == 1)
                                    tickActor(c);
                                else if (animState[c][0] == 2 || animState[c][0] == 5) // turn around
                                    actors[c].setFlipped(!actors[c].isFlipped());

                                if (animState[c][0] == 4) {
                                    if (actorData[c][0] == 4) {
                                        actors[c].setFrame((byte) 3);
                                        actorTimers[c] = 10;
                                    } else if (actors[c].isFlipped()) {
                                        if (freezeUntil <= System.currentTimeMillis()
                                                && MissionCanvas.board.overlaps(actors[c].posX - 56, actors[c].posY, 56, actors[c].height)) {
                                            actors[c].setFrame((byte) 3);
                                            actorTimers[c] = 10;
                                        }
                                    } else {
                                        if (freezeUntil <= System.currentTimeMillis()
                                                && MissionCanvas.board.overlaps(actors[c].posX + actors[c].width, actors[c].posY, 56, actors[c].height)) {
                                            actors[c].setFrame((byte) 3);
                                            actorTimers[c] = 10;
                                        }
                                    }
                                } else if (freezeUntil <= System.currentTimeMillis())
                                    actors[c].nextFrame();
                                // Each frame uses up one frame of the phase, and after phase 6 the
                                // schedule restarts at 1. Type 2 therefore repeats 10 walking
                                // frames, a turn, 5 frames, 5 attack-phase frames, a turn and 4
                                // frames.
                                if (--animState[c][1] <= 0) {
                                    if (++animState[c][0] > 6)
                                        animState[c][0] = 1; // repeat anim order
                                    animState[c][1] = frameDurations[actorData[c][0]][animState[c][0]]; // reset
                                }
                            }
                        } else {
                            // Remaining types: type 0 only animates, and types 3, 6 and 7 also
                            // move through tickActor.
                            if (actorData[c][0] > 1)
                                tickActor(c); // moving left right
                            if (freezeUntil <= System.currentTimeMillis())
                                actors[c].nextFrame();
                        }

                        boolean overlap = false; // animate and collision check
                        // Attack in progress. At 0 the sprite returns to its idle animation. Above
                        // 0 the attack effect is drawn beside the actor on its facing side,
                        // clipped to 24 px wide and raised 12 px on odd counts, and its 24 by 12
                        // box is tested against the player. Type 1's effect sits 8 px lower in a
                        // 10 px clip.
                        if (actorTimers[c] >= 0) {
                            if (actorTimers[c] == 0) { // attack finished
                                if (actorData[c][0] == 2 || actorData[c][0] == 4) {
                                    if (freezeUntil <= System.currentTimeMillis())
                                        actors[c].nextFrame();
                                } else
                                    if (freezeUntil <= System.currentTimeMillis())
                                    actors[c].reset();
                            } else {
                                actorHeight = 0; // use standard
                                if (actorData[c][0] == 1) // shot offset
                                    actorHeight = 8;
                                if (actors[c].isFlipped()) { // left
                                    g.setClip(actorState[c][0] - (24) + 1 + viewOffset[0],
                                            3 + actorData[c][1] * 10 - actors[c].height + actorHeight + viewOffset[1],
                                            24, (actorHeight == 0) ? 12 : 10);

                                    if (freezeUntil <= System.currentTimeMillis())
                                        g.drawImage(effectImage, actorState[c][0] + viewOffset[0],
                                                actorData[c][1] * 10 - (actorTimers[c] % 2) * (12) + actorHeight + viewOffset[1],
                                                Graphics.BOTTOM | Graphics.RIGHT);
                                    overlap = MissionCanvas.board.overlaps(actorState[c][0] - (24) + 1, actorData[c][1] * 10 - actors[c].height,
                                            24, 12);
                                } else {
                                    g.setClip(actorState[c][0] + actors[c].width + viewOffset[0],
                                            3 + actorData[c][1] * 10 - actors[c].height + actorHeight + viewOffset[1],
                                            24, (actorHeight == 0) ? 12 : 10);

                                    if (freezeUntil <= System.currentTimeMillis())
                                        g.drawImage(effectImage, actorState[c][0] + actors[c].width + viewOffset[0],
                                                actorData[c][1] * 10 - (actorTimers[c] % 2) * (12) + actorHeight + viewOffset[1],
                                                Graphics.BOTTOM | Graphics.LEFT);
                                    overlap = MissionCanvas.board.overlaps(
                                            actorState[c][0] + actors[c].width, actorData[c][1] * 10 - actors[c].height,
                                            24, 12);
                                }
                            }
                            actorTimers[c]--;
                        }

                        // The player is hit by an attack box, or by touching a 5 px wide strip in
                        // the actor's lower half. This does not apply while frozen, moving a
                        // platform, already hit, respawning or leaving.
                        if (freezeUntil <= System.currentTimeMillis() // not frozen
                                && state != 10 && state != 7 && state != 9 && state != 14
                                && (overlap || MissionCanvas.board.overlaps(actors[c].posX + 10,
                                        actors[c].posY + (actors[c].height / 2), 5, actors[c].height / 2))) {
                            // hit detected
                            crouching = 0;
                            jumpSpeed = -10; // cancel fall speed
                            state = 7;
                            MissionCanvas.board.setFrameSets(MissionCanvas.routes[7]);
                            // Snaps the hit player down to the next floor y: 18, 68, 118 or 168,
                            // the same values the entry formula gives for columns 0 to 3. posY 50
                            // becomes 68, and a posY above 168 is left alone.
                            if (MissionCanvas.board.posY <= 18)
                                MissionCanvas.board.posY = 18;

                            else if (MissionCanvas.board.posY <= 68)
                                MissionCanvas.board.posY = 68;

                            else if (MissionCanvas.board.posY <= 118)
                                MissionCanvas.board.posY = 118;

                            else if (MissionCanvas.board.posY <= 168)
                                MissionCanvas.board.posY = 168;

                        }
                    }
                }
            }

            // The shot effect moves 50 px per frame in the facing direction and is parked at x
            // -100 once it passes targetX. With no shot both values are -100, and the test resets
            // them each frame.
            effectSprite.draw(g, viewOffset[0], viewOffset[1]);
            if (MissionCanvas.board.isFlipped()) {
                effectSprite.posX -= 50;
                if (targetX >= effectSprite.posX) {
                    effectSprite.posX = -100;
                    targetX = -100;
                }
            } else {
                effectSprite.posX += 50;
                if (targetX <= effectSprite.posX) {
                    effectSprite.posX = -100;
                    targetX = -100;
                }
            }

            // The player is hidden while leaving the room (state 14).
            if (state != 14)
                MissionCanvas.board.draw(g, viewOffset[0], viewOffset[1]);

            // Platforms are drawn after the player, so they cover it. Each column draws its
            // platform count, 50 px apart.
            g.setClip(0, 0, 176, 210);
            for (byte c = 0; c < blockPositions.length; c++) {
                for (byte pos = 0; pos < blockLayout[c][0]; pos++) {
                    g.setClip(0, 0, 176, 210);
                    g.drawImage(platformImage, blockPositions[c][0] + viewOffset[0],
                            blockPositions[c][1] + ((pos) * 10 * 5) + viewOffset[1], Graphics.TOP | Graphics.LEFT);
                }
            }

            AnimatedSprite.drawClipped(g, MissionCanvas.statsIcons, false, 0, 0, 16, 16, 0, 0);
            // draw coins count
            g.setClip(0, 0, 176, 210);
            g.setColor(0xffffff);
            g.setFont(boldFont);
            // A count of zero or below is shown as 0.
            if (coinCount > 0)
                g.drawString(coinText, 19, 0, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString("0", 19, 0, Graphics.TOP | Graphics.LEFT);

            if (effectTimer > 0) { // draw item effect
                effectTimer--;
                AnimatedSprite.drawClipped(g, MissionCanvas.statsIcons, false, popupValue, 0, 16, 16, viewOffset[0] + MissionCanvas.board.posX + 5,
                        viewOffset[1] + MissionCanvas.board.posY - 16);
            }

        } catch (Exception ex) {
            // try to stay alive
        }

        // Countdown overlay. The remaining seconds are 1 + (countdownEnd - now) / 1000, so 8.5 s
        // shows 9 and 0.4 s shows 1. Each frame then shakes the view.
        if (state == 12) { // time out scene
            g.setColor(0xffffff);
            g.fillRect(27, 80, 120, 40);
            g.setColor(0xff0000);
            int timeLeft = (int) (1 + (countdownEnd - System.currentTimeMillis()) / 1000l);
            g.setFont(boldFont);
            g.drawString(IM.instance.texts[36], 88, 95, Graphics.BASELINE | Graphics.HCENTER);
            g.drawString("" + timeLeft, 88, 112, Graphics.BASELINE | Graphics.HCENTER);

            viewOffset[0] += shakeX * 3;
            viewOffset[1] += shakeY * 3;

            if (shakeX == -1) { // shake the view
                if (shakeY == -1) {
                    shakeY = 1;
                    shakeX = 1;
                } else
                    shakeY = -1;
            } else {
                if (shakeY == -1) {
                    shakeX = -1;
                    shakeY = 1;
                } else
                    shakeY = -1;
            }

        } else if (gameFlag == 13 || allItemsCollected()) {
            // The first frame that sees all 36 items sets gameFlag and starts a three-second
            // message. After that, the door texts show while endPhase is 2. Three seconds later,
            // end phase 3 drops the tile sheet and effect sprite and loads the rocket for a
            // five-second scroll.
            if (completionUntil <= 0l && gameFlag != 13) {
                gameFlag = 13;
                completionUntil = System.currentTimeMillis() + 3000L;
            } else if (completionUntil > System.currentTimeMillis()) {
                g.setColor(0xffffff);
                g.setFont(boldFont);
                g.drawString(IM.instance.texts[37], 88, 95, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString(IM.instance.texts[38], 88, 105, Graphics.BASELINE | Graphics.HCENTER);
                g.drawString(IM.instance.texts[39], 88, 115, Graphics.TOP | Graphics.HCENTER);
            } else if (endPhase == 2) {
                g.setColor(0xff0000);
                g.setFont(boldFont);
                g.drawString(IM.instance.texts[40], 88, 95, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString(IM.instance.texts[41], 88, 115, Graphics.BOTTOM | Graphics.HCENTER);
                if (phaseUntil < System.currentTimeMillis()) {
                    endPhase = 3; // init
                    phaseUntil = System.currentTimeMillis() + 3000L;
                }
            } else if (endPhase == 3) { // init rocket
                tileSheet = null;
                effectSprite = null;
                rocketImage = IM.loadImage(rocketImage, "/rocket.png");
                endPhase = 4;
                phaseUntil = System.currentTimeMillis() + 5000L;
            }
        }

        // Re-enabled after every regular-room frame; the memory screen does the same at its start.
        MissionCanvas.inputEnabled = true;
    }

    // key release handler
    public void keyReleased(int kc) {
        // Clearing lastKey stops the held-key cursor movement and view scrolling. Otherwise the
        // key is remapped as in keyPressed. Releasing left or right ends walking, and any release
        // during collecting cancels it. The pickup keeps its shrunk width, so a later collect
        // continues from there.
        lastKey = 0;
        if (level >= 30 && state == 11) {
            // memory mini game input
        } else if (state == 11 || state == 2 || state == 8 || state == 7 || state == 9 || state == 10 || state == 12) {
            // busy states ignore releases
        } else { // normal game controls
            // Same rewrite as in keyPressed, so a press and its release resolve to the same key.
            if (nokiaDevice) {
                switch (kc) {
                    case Canvas.KEY_NUM0:
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM7:
                        kc = -666; // unused key
                        break;
                    case Canvas.KEY_NUM2:
                        kc = Canvas.KEY_NUM1;
                        break;
                    case Canvas.KEY_NUM3:
                        kc = Canvas.KEY_NUM7;
                        break;
                    case Canvas.KEY_NUM6:
                        kc = Canvas.KEY_NUM0;
                        break;
                    case Canvas.KEY_NUM8:
                        kc = Canvas.KEY_NUM9;
                        break;
                    case Canvas.KEY_NUM9:
                        kc = Canvas.KEY_NUM3;
                        break;
                }
            }

            switch (kc) { // map direction keys to number keys
                case -1: // move up
                    kc = Canvas.KEY_NUM2;
                    break;
                case -2: // move down
                    kc = Canvas.KEY_NUM8;
                    break;
                case -3: // move left
                    kc = Canvas.KEY_NUM4;
                    break;
                case -4: // move right
                    kc = Canvas.KEY_NUM6;
                    break;
            }
            // stop walking or collecting
            if (kc == Canvas.KEY_NUM4 || kc == Canvas.KEY_NUM6 || state == 3) {
                state = 0;
                MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
            }
        }
    }

    /**
     * Rewrites the key, stores it in lastKey for held-key handling, then dispatches on end phase,
     * screen and state. Most actions only set state and the player's frame set; updateGame and
     * paint carry them out on later frames.
     */
    public void keyPressed(int kc) {
        // On the matching device, 0, 1, 4 and 7 become -666, which no case handles. 2, 3, 6, 8 and
        // 9 become 1, 7, 0, 9 and 3, so 6 shoots and the other four scroll the view, and the
        // direction keys handle movement.
        if (nokiaDevice) {
            switch (kc) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM7:
                    kc = -666; // unused key
                    break;
                case Canvas.KEY_NUM2:
                    kc = Canvas.KEY_NUM1;
                    break;
                case Canvas.KEY_NUM3:
                    kc = Canvas.KEY_NUM7;
                    break;
                case Canvas.KEY_NUM6:
                    kc = Canvas.KEY_NUM0;
                    break;
                case Canvas.KEY_NUM8:
                    kc = Canvas.KEY_NUM9;
                    break;
                case Canvas.KEY_NUM9:
                    kc = Canvas.KEY_NUM3;
                    break;
            }
        }

        // Direction keys -1 to -4 become 2, 8, 4 and 6, so one set of cases serves both.
        switch (kc) { // map direction keys to number keys
            case -1: // move up
                kc = Canvas.KEY_NUM2;
                break;
            case -2: // move down
                kc = Canvas.KEY_NUM8;
                break;
            case -3: // move left
                kc = Canvas.KEY_NUM4;
                break;
            case -4: // move right
                kc = Canvas.KEY_NUM6;
                break;
        }

        lastKey = kc;
        // End state
        if (endPhase == 5 || (state == 12 && System.currentTimeMillis() - countdownEnd > 3000l)) {
            // Any key restarts once the ranking is shown, or three seconds after the time-out
            // countdown has ended. gameFlag and completionUntil are cleared here because loadLevel
            // does not reset them.
            IM.instance.finishGame();
            IM.instance.restartGame();

            gameFlag = 0;
            completionUntil = 0L;
        } else {
            // A jump in progress and the time-out countdown take no input.
            if (state == 2 || state == 12) {
                // do nothing
            } else {
                // In level 6, once the game is complete, up inside the door span ends the game
                // with a bonus of 21600 minus the seconds played, matching the six-hour limit; two
                // hours played adds 14400. Up is consumed here even outside the span.
                if (level == 6 && gameFlag == 13 && kc == Canvas.KEY_NUM2) {
                    if (MissionCanvas.board.posX > 133 && MissionCanvas.board.posX < 187) {
                        endPhase = 2; // door entered
                        score += 21600 - ((System.currentTimeMillis() - MissionCanvas.startTime) / 1000l);
                        phaseUntil = System.currentTimeMillis() + 3000L;
                    }
                    return;
                }

                if (level >= 30) {
                    // -7 leaves the round, and 5 or -8 records a pick at the cursor's cell. Other
                    // keys continue to the checks below.
                    if (state == 11) { // memory mini game
                        if (kc == -7) { // cancel round
                            state = 0;
                            MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
                            return;
                        } else if (kc == Canvas.KEY_NUM5 || kc == -8) {
                            pickCol = cursorX / 16;
                            pickRow = cursorY / 16;
                            pickCount += 1;
                            pickFlashUntil = System.currentTimeMillis() + 400L;
                            return; // action tap
                        }
                    } else {
                        // Starting a round needs freePlay. The 30 cells get random keys and are
                        // ordered by them with an exchange sort, which shuffles them. The first
                        // roundSize cells become the sequence, so no cell repeats.
                        if (kc == Canvas.KEY_NUM2) { // start a round
                            if (!freePlay)
                                return;
                            revealUntil = System.currentTimeMillis() + 700l;
                            // shuffle the 30 cells by sorting on random keys

                            Random r = new Random(System.currentTimeMillis());
                            int[][] order = new int[30][2];

                            // populate list
                            for (int c = 0; c < 30; c++) {
                                order[c][0] = r.nextInt();
                                order[c][1] = c;
                            }

                            // sort list
                            for (int inner, c = 0, value; c < 29; c++) {
                                for (inner = c + 1; inner < 30; inner++) {
                                    if (order[c][0] > order[inner][0]) {
                                        value = order[c][0];
                                        order[c][0] = order[inner][0];
                                        order[inner][0] = value;
                                        value = order[c][1];
                                        order[c][1] = order[inner][1];
                                        order[inner][1] = value;
                                    }
                                }
                            }

                            memoryOrder = new int[roundSize];
                            for (int c = 0; c < roundSize; c++)
                                memoryOrder[c] = order[c][1];
                            order = null;

                            pickCount = 0;
                            matchCount = 0;
                            roundStage = -1;

                            // One cell is shown at once, and the reveal adds the rest every 700
                            // ms.
                            revealedCount = 1;
                            state = 11;
                            MissionCanvas.board.setFrameSets(MissionCanvas.routes[3]);
                        }
                    }
                }

                // -7 outside a memory round leaves for screen 7.
                if (kc == -7 && state != 11) { // main level exit
                    System.gc();
                    IM.instance.showScreen((byte) 7);
                    IM.canvas.hideNotify();
                    return;
                }

                // States 10, 8 and 9 ignore keys until the platform move, fall or respawn
                // finishes.
                if (state == 12) { // level timer out
                    return;
                } else if (state == 10 || state == 8 || state == 9) {
                    // block moving
                } else if (state == 11) {
                    // Shop menu: 2 and 8 move the marker within 0..2, and 5, -6 or -8 confirm the
                    // marked option.
                    if (kc == Canvas.KEY_NUM2) {
                        menuIndex -= 1;
                        if (menuIndex < 0)
                            menuIndex = 0;
                    } else if (kc == Canvas.KEY_NUM8) {
                        menuIndex += 1;
                        if (menuIndex > 2)
                            menuIndex = 2;
                    } else if (kc == Canvas.KEY_NUM5 || kc == -6 || kc == -8) { // confirm
                        messageUntil = 0;
                        // Continue starts a bought shield's 10-second freeze and returns to play.
                        if (menuIndex == 2) { // continue
                            if (freezeUntil == -100)
                                freezeUntil = System.currentTimeMillis() + 10000l; // 10 secs of shield
                            state = 0;
                            MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
                            return;
                        } else if (menuIndex == 0) { // speed up
                            // Spending a speed boost moves every platform column back to its
                            // starting stop.
                            if (speedBoosts > 0) {
                                speedBoosts -= 1;
                                updateBlockLayout();
                                purchaseOk = true; // success
                            } else {
                                purchaseOk = false;
                            }
                            messageUntil = System.currentTimeMillis() + 1000L;
                        } else { // shield
                            // A bought shield is stored as the -100 marker and takes effect only
                            // when continue is chosen.
                            if (shieldBoosts > 0) {
                                shieldBoosts -= 1;
                                freezeUntil = -100;
                                purchaseOk = true; // success
                            } else {
                                purchaseOk = false;
                            }
                            messageUntil = System.currentTimeMillis() + 1000L;
                        }
                    }
                } else {
                    // Room play keys, accepted from idle or aiming unless noted.
                    switch (kc) {
                        case Canvas.KEY_NUM5:
                        case -8: // jump
                            if (level >= 30)
                                return;
                            // A jump starts only from idle or aiming.
                            if (state == 0 || state == 5) {
                                state = 2;
                                MissionCanvas.board.setFrameSets(MissionCanvas.routes[2]);
                            }
                            return;
                        case Canvas.KEY_NUM0: // shoot
                            if (level < 30) {
                                // The first press winds up (state 4, then state 5 once its
                                // animation ends). A press while aiming fires if a coin is left
                                // and costs one coin.
                                if (state == 0) {
                                    state = 4;
                                    MissionCanvas.board.setFrameSets(MissionCanvas.routes[4]);
                                    return;
                                }
                                if (state == 5 && coinCount > 0) {
                                    state = 6;
                                    MissionCanvas.board.setFrameSets(MissionCanvas.routes[6]);
                                    coinCount--;
                                    coinText = "" + coinCount;
                                    IM.instance.onCoinSpent();
                                }
                            }
                            return;
                        case Canvas.KEY_NUM2:
                            // A pickup with frame id 0 is a shop, and opening it cancels any
                            // running freeze. Any other pickup starts collecting from idle or
                            // aiming. With no pickup, or in another state, the case falls through
                            // to the platform move below with key 2.
                            selectedItem = findItemAtCursor();
                            if (selectedItem >= 0 && pickups[selectedItem][0] == 0) {
                                menuIndex = 0;
                                freezeUntil = 0;
                                // it is a shop
                                state = 11;

                                MissionCanvas.board.setFrameSets(MissionCanvas.routes[3]);
                                return;
                            } else if (selectedItem >= 0 && (state == 0 || state == 5)) { // get item
                                state = 3;
                                MissionCanvas.board.setFrameSets(MissionCanvas.routes[3]);
                                return;
                            }
                        case Canvas.KEY_NUM8:
                            if (level >= 30)
                                return;
                            selectedColumn = findBlockAtCursor();
                            if (selectedColumn >= 0 && (state == 0 || state == 5)) {
                                // stop1 is the highest stop. stop2 is the lowest row the first
                                // platform may reach so the column's last platform ends on the
                                // last stop; stops 5, 10, 20 with two platforms give 20 - 5 = 15.
                                byte stop1 = blockLayout[selectedColumn][3];
                                byte stop2 = (byte) (blockLayout[selectedColumn][blockLayout[selectedColumn].length
                                        - 1]
                                        - (blockLayout[selectedColumn][0] - 1) * 5); // last stop for the lowest platform
                                byte curPlatY = (byte) (blockPositions[selectedColumn][1] / 10);

                                // Up picks the nearest stop above the current y and down the
                                // nearest stop below; from row 10 with stops 5, 10, 20 they give
                                // 50 and 200. The stop index moves by one, and state 10 runs the
                                // move.
                                if (Canvas.KEY_NUM2 == kc && curPlatY > stop1) {
                                    for (int loop = blockLayout[selectedColumn].length - 1; loop >= 3; loop--) {
                                        if (blockLayout[selectedColumn][loop] * 10 < blockPositions[selectedColumn][1]) {
                                            targetY = blockLayout[selectedColumn][loop] * 10;
                                            break;
                                        }
                                    }
                                    movingUp = false;
                                    blockLayout[selectedColumn][2] -= 1;
                                    state = 10;
                                    MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
                                } else if (Canvas.KEY_NUM8 == kc && curPlatY < stop2) {
                                    for (int loop = 3; loop < blockLayout[selectedColumn].length; loop++) {
                                        if (blockLayout[selectedColumn][loop] * 10 > blockPositions[selectedColumn][1]) {
                                            targetY = blockLayout[selectedColumn][loop] * 10;
                                            break;
                                        }
                                    }
                                    movingUp = true;
                                    blockLayout[selectedColumn][2] += 1;
                                    state = 10;
                                    MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
                                }
                            }
                            return;
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM6:
                            // Walking starts only from idle or aiming; key 4 faces left.
                            if (state != 0 && state != 5)
                                return;
                            MissionCanvas.board.setFlipped(kc == Canvas.KEY_NUM4);
                            state = 1;
                            MissionCanvas.board.setFrameSets(MissionCanvas.routes[1]);
                            return;
                    }
                }
            }
        }
    }

    /**
     * Returns the first uncollected pickup whose 19 by 23 box at its stored position overlaps the
     * player, or -1.
     */
    private byte findItemAtCursor() {
        for (byte c = 0; c < pickups.length; c++) {
            if (MissionCanvas.levelWidths[level][c] > 0 && MissionCanvas.board.overlaps(pickups[c][2], pickups[c][1], 19, 23))
                return c;
        }
        return -1;
    }

    /**
     * Returns the column whose platform top (the first platform plus 50 px per further platform)
     * equals playerRow * 10 and whose x lies between (playerCol - 1) * 8 and playerCol * 8; a
     * platform at x 40 matches columns 5 and 6. -1 means none, which updateGame treats as no
     * footing.
     */
    private byte findBlockAtCursor() {
        for (byte c = 0; c < blockPositions.length; c++) {
            for (byte pos = 0; pos < blockLayout[c][0]; pos++) {
                if (playerRow * 10 == blockPositions[c][1] + ((pos) * 10 * 5)
                        && playerCol * 8 >= blockPositions[c][0]
                        && (playerCol - 1) * 8 <= blockPositions[c][0]) {
                    return c;
                }
            }
        }
        return -1;
    }

    /**
     * Group g needs IDs (g - 1) * 9 + 1 to g * 9 among the collected solution entries, so group 3
     * covers 19 to 27. -128 is read as 128, as in allItemsCollected.
     */
    private boolean isGroupCollected(int groupNum) { // 1, 2, 3, 4
        int progress = MissionCanvas.puzzleCount;
        if (progress == -128)
            progress = 128;
        for (int neededID = (groupNum - 1) * 9 + 1; neededID <= groupNum * 9; neededID++) {
            int foundMatch = 0;
            for (int c = 0; c < progress; c++) {
                if (neededID == MissionCanvas.solution[c]) {
                    foundMatch = 1;
                    break;
                }
            }
            if (foundMatch == 0)
                return false;
        }
        return true;
    }

    // game logic
    private void updateGame() {
        // One logic step per paint. States with their own animation (respawn, collect, hit,
        // wind-up, shooting, platform moving) handle themselves and mostly return. The remaining
        // states run feet tracking, falling, forward movement, room exits and view scrolling, in
        // that order.
        byte b, c;

        if (state == 13)
            return; // nothing to do

        // time limit
        if (MissionCanvas.startTime + 21600000l + 10 < System.currentTimeMillis()) {
            // The time-out begins 21,600,000 ms after startTime. countdownEnd is set only on the
            // first such frame, so the nine seconds are not restarted. Respawns move startTime
            // back, which brings this point nearer.
            if (state != 12)
                countdownEnd = System.currentTimeMillis() + 9000;
            state = 12;
            return; // nothing to do
        }

        // Respawn once the fall timer runs out: the player is turned and placed at the entry side,
        // the clock loses 10 minutes, platforms go back to the saved stops and actors are rebuilt.
        if (state == 9) { // respawn at room entry
            if (--fallTimer <= 0) {
                MissionCanvas.board.setFlipped(!startOnLeft);
                if (startOnLeft)
                    MissionCanvas.board.setPosition(0, ((startCol + 1) * 5 * 10) - 32);
                else
                    MissionCanvas.board.setPosition(290, ((endCol + 1) * 5 * 10) - 32);
                // Moving startTime back by 600,000 ms shortens the remaining time by ten minutes.
                MissionCanvas.startTime -= 10 * 60000; // 10 mins lost
                resetBlockLayout();
                initActors();
                state = 0;
                MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
                AnimatedSprite.clampToBounds(73 - MissionCanvas.board.posX - viewOffset[0],
                        89 - MissionCanvas.board.posY - viewOffset[1], terrainMap, viewOffset);
            }
            return;
        }

        // pickup animating
        if (state == 3) { // collecting item
            // Collecting shrinks the pickup's width by 3 per frame; a width of 19 finishes on the
            // seventh frame.
            MissionCanvas.levelWidths[level][selectedItem] -= 3;
            if (MissionCanvas.levelWidths[level][selectedItem] <= 0) {

                // check item effect
                int progress = MissionCanvas.puzzleCount;
                if (progress == -128)
                    progress = 128;
                // What is found depends on the next solution entry, not on which pickup was
                // opened. Entries 1 to 36 are the four groups of nine, each group with its own
                // popup. 37 gives 12 coins, and 38 and 39 give a shield or speed boost, clamped at
                // 9. 0 means nothing was found.
                if (MissionCanvas.solution[progress] != 0
                        && MissionCanvas.solution[progress] <= 9) { // group 1
                    popupValue = 45;
                } else if (MissionCanvas.solution[progress] <= 18) { // group 2
                    popupValue = 60;
                } else if (MissionCanvas.solution[progress] <= 27) { // group 3
                    popupValue = 75;
                } else if (MissionCanvas.solution[progress] <= 36) { // group 4
                    popupValue = 90;
                } else if (MissionCanvas.solution[progress] == 37) { // 12 coins
                    coinCount += 12;
                    coinText = "" + coinCount;
                    popupValue = 0;
                } else if (MissionCanvas.solution[progress] == 38) { // shield charge +1
                    shieldBoosts += 1;
                    if (shieldBoosts > 9)
                        shieldBoosts = 9;
                    popupValue = 15;
                } else if (MissionCanvas.solution[progress] == 39) { // speed charge +1
                    speedBoosts += 1;
                    if (speedBoosts > 9)
                        speedBoosts = 9;
                    popupValue = 30;
                }

                // A find scores 100 plus at most one newly completed group's 500 bonus. The
                // counter advances even when nothing was found.
                if (MissionCanvas.solution[progress] != 0) { // something was found
                    effectTimer = 7;
                    score += 100;
                    IM.instance.onItemCollected();
                    if (!bonusAwarded1 && isGroupCollected(1)) {
                        score += 500;
                        bonusAwarded1 = true;
                    } else if (!bonusAwarded2 && isGroupCollected(2)) {
                        score += 500;
                        bonusAwarded2 = true;
                    } else if (!bonusAwarded3 && isGroupCollected(3)) {
                        score += 500;
                        bonusAwarded3 = true;
                    } else if (!bonusAwarded4 && isGroupCollected(4)) {
                        score += 500;
                        bonusAwarded4 = true;
                    }
                }

                MissionCanvas.puzzleCount++;
                state = 0;
                MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
            }
        } else if (state == 7) { // hit anim
            // Plays the hit animation, then respawns 12 frames after its last frame.
            MissionCanvas.board.nextFrame();
            if (MissionCanvas.board.frameIndex >= MissionCanvas.routes[7][0].length - 1) { // on last
                state = 9; // respawn next
                fallTimer = 12;
            }
            return; // prevent further call
        } else if (state == 4) { // shot wind-up
            MissionCanvas.board.nextFrame();
            if (MissionCanvas.board.frameIndex >= MissionCanvas.routes[4][0].length - 1) { // on last
                state = 5;
                MissionCanvas.board.setFrameSets(MissionCanvas.routes[5]);
            }
            return; // prevent further call
        } else if (state == 6) { // shooting
            // The shot is resolved once, on its first frame. Facing left, the wall is the first
            // solid cell on the row above the feet from playerCol - 1 toward 0, or 0 if there is
            // none. Facing right, the search runs from playerCol + 2 to 39, or 39 if there is
            // none.
            if (MissionCanvas.board.frameIndex == 0) {
                if (MissionCanvas.board.isFlipped()) {
                    targetX = 0;
                    for (b = (byte) (playerCol - 1); b >= 0; b--) {
                        int wall = (playerRow - 1);
                        // find the nearest wall
                        if (collisionGrid[wall][b] != 0) {
                            targetX = b;
                            break;
                        }
                    }
                    effectSprite.setPosition(MissionCanvas.board.posX - 30, MissionCanvas.board.posY - 5);
                    // check actors
                    pushedActor = -1;
                    // Among living actors on the player's row whose column lies between the player
                    // and the wall, the nearest one wins; on this side that is the largest column.
                    short closestFoundPos = -1;
                    for (c = 0; c < actorData.length; c++) {
                        if (MissionCanvas.levelKinds[level][c] > 0 && actorData[c][1] == playerRow) {
                            byte actorCol = (byte) (actorState[c][0] / 8);
                            for (b = (byte) (playerCol - 1); b >= targetX; b--) {
                                if (actorCol == b) {
                                    if (closestFoundPos >= 0 && closestFoundPos >= actorCol)
                                        break;
                                    else {
                                        pushedActor = c;
                                        closestFoundPos = actorCol;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // check actor types 6 and 7
                    for (c = 0; c < actorData.length; c++) {
                        // Actors of types 6 and 7 are tested against the beam rectangle instead;
                        // the first one that overlaps replaces the row actor chosen above.
                        if (actorData[c][0] > 5 && MissionCanvas.levelKinds[level][c] > 0) {
                            if (actors[c].overlaps(targetX * 8, MissionCanvas.board.posY, (MissionCanvas.board.posX - targetX * 8), MissionCanvas.board.height)) {
                                pushedActor = c;
                                break;
                            }
                        }
                    }
                } else {
                    targetX = 39;
                    for (b = (byte) (playerCol + 2); b < 40; b++) {
                        int wall = (playerRow - 1);
                        // find the nearest wall
                        if (collisionGrid[wall][b] != 0) {
                            targetX = b;
                            break;
                        }
                    }
                    effectSprite.setPosition(MissionCanvas.board.posX + 30, MissionCanvas.board.posY - 5);

                    pushedActor = -1;
                    short closestFoundPos = -1;
                    // check actors
                    for (c = 0; c < actorData.length; c++) {
                        // Same search to the right, keeping the smallest column.
                        if (MissionCanvas.levelKinds[level][c] > 0 && actorData[c][1] == playerRow) {
                            byte actorCol = (byte) (actorState[c][0] / 8);
                            for (b = (byte) (playerCol + 2); b < targetX; b++) {
                                if (actorCol == b) {
                                    if (closestFoundPos >= 0 && closestFoundPos <= actorCol)
                                        break;
                                    else {
                                        pushedActor = c;
                                        closestFoundPos = actorCol;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // check actor types 6 and 7
                    for (c = 0; c < actorData.length; c++) {
                        if (actorData[c][0] > 5 && MissionCanvas.levelKinds[level][c] > 0) {
                            if (actors[c].overlaps(MissionCanvas.board.posX + 30, MissionCanvas.board.posY, targetX * 8 - (MissionCanvas.board.posX + 30), MissionCanvas.board.height)) {
                                pushedActor = c;
                                break;
                            }
                        }
                    }
                }
                effectSprite.setFrame((byte) 0);

                // A hit takes one life, starts the blink and stops the shot 4 px before the actor.
                // Otherwise the wall tile becomes pixels, so tile 3 gives 20.
                if (pushedActor >= 0) {
                    MissionCanvas.levelKinds[level][pushedActor]--;
                    actorState[pushedActor][2] = 3; // blink on hit
                    targetX = actorState[pushedActor][0] - 4; // apply margin
                } else {
                    targetX *= 8;
                    targetX -= 4; // apply margin
                }
            }
            // After the shot animation the player returns to aiming.
            MissionCanvas.board.nextFrame();
            if (MissionCanvas.board.frameIndex >= MissionCanvas.routes[6][0].length - 1) { // on last
                state = 5;
                MissionCanvas.board.setFrameSets(MissionCanvas.routes[5]);
            }
            return; // prevent further call
        } else if (state == 10) { // platform moving
            // Moves the selected column and the player by 5 px per frame until the column's y
            // equals targetY, recentring the view each step.
            int moveY = (movingUp) ? 5 : -5;
            blockPositions[selectedColumn][1] += moveY;
            MissionCanvas.board.posY += moveY; // player rides along

            if (blockPositions[selectedColumn][1] == targetY) {
                state = 0;
            }
            AnimatedSprite.clampToBounds(73 - MissionCanvas.board.posX - viewOffset[0],
                    89 - MissionCanvas.board.posY - viewOffset[1], terrainMap, viewOffset);
            return; // finished with updates
        }
        playerRow = (MissionCanvas.board.posY + 32) / 10; // feet row
        playerCol = MissionCanvas.board.posX / 8 + 1;
        // fall detection
        if (state != 2) {
            // Ground is the cell under the feet at playerCol and, below column 38, the cell next
            // to it. With neither ground nor a platform the player falls 10 px per frame, and
            // passing 205 with y + height respawns after 2 frames.
            int ground = collisionGrid[playerRow][(playerCol)];
            if (playerCol < 38)
                ground += collisionGrid[playerRow][playerCol + 1];
            if (0 == (ground) && findBlockAtCursor() < 0) {
                state = 8; // falls
                byte fallRoute[][] = { { 3 }, { 28 } };
                MissionCanvas.board.setFrameSets(fallRoute);
                MissionCanvas.board.posY += 10;
                if (MissionCanvas.board.posY + MissionCanvas.board.height > 205) {
                    jumpSpeed = -10; // fell out of the room
                    state = 9;
                    fallTimer = 2;
                    return;
                } else {
                    if (jumpSpeed == -10) { // starting falling
                        jumpSpeed = 7;
                    }
                    if (jumpSpeed > 0)
                        jumpSpeed -= 2;
                }
            } else if (state == 8) {
                jumpSpeed = -10; // landed
                if (ground != 0 || findBlockAtCursor() >= 0) {
                    state = 0;
                    MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
                }
            }
        }

        // walking, jumping or falling forward
        if (state == 1 || state == 2 || jumpSpeed > 0) {
            MissionCanvas.board.nextFrame();
            // The step is 6 px when walking, 7 during a jump after its first frame, or the drift
            // speed while falling. The tested cell is one row above the feet, just past the
            // player's two columns on the facing side, and the move happens only if that cell is
            // empty.
            byte dx = (byte) ((jumpSpeed < 0) ? 6 + crouching : jumpSpeed);
            if (MissionCanvas.board.isFlipped()) {
                dx *= -1;
                playerCol--; // tile toward the facing side
            } else {
                playerCol += 2; // tile toward the facing side
            }
            if (playerCol > 39)
                playerCol = 39;
            playerRow -= 1;
            if (collisionGrid[playerRow][(playerCol)] == 0) {
                MissionCanvas.board.move(dx, 0); // apply jump / run move
            }
            if (state == 2) { // jump up
                // Jump height follows the route: y rises while frameIndex is below half the route
                // length and falls after. With 8 frames, index 1 lifts the player 3 px and index 6
                // drops it 2 px.
                MissionCanvas.board.posY -= (MissionCanvas.routes[2][0].length / 2) - MissionCanvas.board.frameIndex;
                crouching = 1;
                if (MissionCanvas.board.frameIndex >= MissionCanvas.routes[2][0].length - 1) {
                    crouching = 0; // reset
                    state = 0;
                    MissionCanvas.board.setFrameSets(MissionCanvas.routes[0]);
                }
            }

            // Leaving either side saves each column's current stop into levelSlots, which
            // resetBlockLayout reads on return. The player is then hidden with state 14 and the
            // neighbouring room is requested.
            if (MissionCanvas.board.posX < 0) { // left the room on the left

                for (byte update = 0; update < blockLayout.length; update++) {
                    MissionCanvas.levelSlots[level][update] = blockLayout[update][2];
                }

                state = 14;
                if (startOnLeft)
                    IM.instance.changeRoom(-1, 0, 0);
                else
                    IM.instance.changeRoom(-1, startCol, endCol);
            } else if (MissionCanvas.board.posX > 305) { // left the room on the right

                for (byte update = 0; update < blockLayout.length; update++) {
                    MissionCanvas.levelSlots[level][update] = blockLayout[update][2];
                }

                state = 14;
                if (startOnLeft)
                    IM.instance.changeRoom(0, startCol, endCol);
                else
                    IM.instance.changeRoom(0, 0, 0);
            }
        }

        if (state != 1 && state != 2 && state != 8) {
            // scroll the view with keys
            if (state == 0 || state == 5) { // idle
                // A held key scrolls the view while idle or aiming: 7 and 9 by 10 px vertically, 1
                // and 3 by 16 px horizontally.
                switch (lastKey) {
                    case Canvas.KEY_NUM7:
                        AnimatedSprite.clampToBounds(0, -10, terrainMap, viewOffset);
                        break;
                    case Canvas.KEY_NUM9:
                        AnimatedSprite.clampToBounds(0, 10, terrainMap, viewOffset);
                        break;
                    case Canvas.KEY_NUM1:
                        AnimatedSprite.clampToBounds(16, 0, terrainMap, viewOffset);
                        break;
                    case Canvas.KEY_NUM3:
                        AnimatedSprite.clampToBounds(-16, 0, terrainMap, viewOffset);
                        break;
                }
            }
        } else {
            // While walking, jumping or falling, the view follows the player toward (73, 89), as
            // at load.
            AnimatedSprite.clampToBounds(73 - MissionCanvas.board.posX - viewOffset[0],
                    89 - MissionCanvas.board.posY - viewOffset[1], terrainMap, viewOffset);
        }

    } // updateGame

} // levelScreen
