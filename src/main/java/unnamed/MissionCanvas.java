/*
 * Runs the splash sequence on its own thread, then the room-column view and its puzzle and stats
 * screen, drawing each frame into a 176x210 back buffer that paint copies to the display. paint
 * and keyPressed route by IM.mode: mode 0 goes to IM.levelScreen, mode 2 to IM.menuScreen, and
 * mode 1 to this class. keyReleased routes modes 0 and 1 the same way. In mode 1 the byte state
 * picks the splash (100, 101, 111), the column view (1), the puzzle and stats screen (2) or a
 * notice (55, 56). Static tables hold per-room data read from map2.dat and room2.dat, the puzzle
 * order and the HUD tile states, and saveGame writes them to record stores. startLevel must run
 * first: while running is false it starts the splash thread, whose begin sets running and calls
 * loadAssets, which records gameClass for later resource reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas that also serves as the splash thread's Runnable, so run, paint and the
 * key callbacks all share the fields below.
 */
class MissionCanvas
    extends GameCanvas
    implements Runnable
{

    /**
     * Checked by keyPressed, handleKeyPress and updateScroll; while false, key presses are dropped
     * and a held left or right key no longer steps the player.
     */
    public static boolean inputEnabled = true;
    /**
     * Lets drawFrame record startTime only on the first column-view frame, and only if no start
     * time was set before.
     */
    static boolean firstRun = true;

    private Image logoImage;
    private Image backgroundImage;
    private Image bannerImage;
    /**
     * Guards begin so the splash-to-game switch and its loadAssets call happen once; being static,
     * a later splash thread does not repeat it.
     */
    private static volatile boolean started = false;
    private int screenWidth = 176;
    private int screenHeight = 210;
    /**
     * With the sizes above this gives 88, and halfHeight gives 105; drawSplash centres images and
     * text on these.
     */
    private int halfWidth = screenWidth >> 1;
    private int halfHeight = screenHeight >> 1;
    /**
     * leftEdge and rightEdge are set in startLevel from the banner width. For a banner 120 pixels
     * wide, leftEdge = 88 - 60 = 28 and rightEdge = 28 + 120 - 10 = 138.
     */
    private int rightEdge;
    private int leftEdge;
    /**
     * bannerY is halfHeight - 17 = 88, the top of the 35-pixel banner strip. bannerOverflow is the
     * banner height beyond those 35 rows, the area where drawSplash draws its spreading lines.
     */
    private int bannerY;
    private int bannerOverflow;
    private static final Font font
	= Font.getFont(Font.FACE_PROPORTIONAL, 
		       Font.STYLE_PLAIN, Font
		       .SIZE_SMALL);
    /**
     * Horizontal position of the banner head. run starts it at the right screen edge and moves it
     * 6 pixels left per step. setState puts Integer.MIN_VALUE here to make drawSplash draw the
     * banner standing still.
     */
    private int scrollX = screenWidth;
    private byte state = 100;
    /**
     * Static count of splash images already shown (0 to 3), so a later run of the thread skips the
     * images that were shown.
     */
    private static byte splashIndex = 0;
    /**
     * Back buffer: paint clears it, lets the current screen draw into it, then copies it to the
     * display with a vertical offset.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Set by begin. setState clears it so that startLevel starts a new splash thread instead of
     * loading assets. releaseKey and handleKeyPress ignore keys while it is false.
     */
    private static boolean running = false;
    /**
     * Set by hideNotify. showNotify calls IM.instance.resume only while it is set, and startLevel
     * clears it.
     */
    protected boolean paused = false;
    /**
     * Play-clock origin in milliseconds. showNotify moves it forward by the time the canvas was
     * hidden, so the stats clock skips that time. saveGame stores it.
     */
    protected static long startTime;
    /**
     * Player sprite, built once in loadAssets. Its posX decides scrolling in updateScroll, the
     * neighbour cell in redrawBoard and room exits in stepPlayer.
     */
    protected static AnimatedSprite board;
    protected static Image statsIcons;
    /**
     * Vertical shift, between 0 and 24, of the side-strip tiles. drawFrame changes it by 2 per
     * frame while a scroll runs, so the strips appear to move.
     */
    private int scrollOffset = 0;
    private static Image tilesImage;
    private static Image puzzleMenuImage;
    private static Image cursorImage;
    private static Image frameImage;
    private static Image overlayImage;
    private static Image stripImage;
    private static Image blueGreenPuzzleImage;
    private static Image yellowRedPuzzleImage;
    private static Image selectorImage;
    private static Image hudImage;
    private static Image spriteSheet;
    private static Image currentPuzzleImage;
    private static Image titleBackgroundImage;
    private Graphics hudGraphics;
    /**
     * Ten rows of three shorts. loadLevel reads column 1 of the row picked by a 4-bit field as a
     * level width, so frame index 2 yields 27.
     */
    protected static final short[][] frameTable = new short[][] { { 0, 16, 16 }, { 16, 36, 23 }, { 52, 27, 24 }, { 79, 16, 24 }, { 95, 16, 24 }, { 111, 24, 24 }, { 135, 31, 24 }, { 166, 26, 24 }, { 192, 19, 24 }, { 211, 24, 24 } };
    /**
     * These three tables hold one entry for each of 30 rooms. loadLevel fills a room's entry only
     * on the first read of that room, and saveGame writes all three out.
     */
    protected static byte[][] levelSlots = new byte[30][];
    protected static byte[][] levelWidths = new byte[30][];
    protected static byte[][] levelKinds = new byte[30][];
    /**
     * Set by loadAssets. loadLevel and readRoomMap load resources through it, so called earlier
     * they throw inside their try blocks and return 0 or an empty map.
     */
    private static Class gameClass = null;
    /**
     * 128-byte puzzle order from buildPuzzleOrder: 0 marks an empty entry and 1 to 39 mark pieces.
     * It stays null until the first loadAssets, which keeps an existing order.
     */
    protected static byte[] solution = null;
    /**
     * Number of solution entries the puzzle screen scans. It is a byte, so drawFrame reads -128 as
     * 128 to cover the whole array after the count wraps.
     */
    protected static byte puzzleCount = 0;
    protected long pausedAt = 0;
    protected static long elapsed = 0;
    /**
     * Raised around drawTileMap and markTile calls; redrawBoard waits until it is false before
     * marking its HUD tile.
     */
    boolean updating = false;
    /**
     * Passed to drawTileMap and clampToBounds. offsets[1] is the vertical scroll and is 0 or
     * negative: -offsets[1] / 32 is the grid row and one more division by 6 is the HUD row. For
     * -192 that gives grid row 6 and HUD row 1. Multiples of 96 are the stops where the player may
     * walk.
     */
    protected static int[] offsets = new int[] { 0, 0, 24, 32, 28, 0, 120, 160 };
    /**
     * 39 rows of 5 tile indexes for the current column: redrawBoard fills six rows per moveMap row
     * (36 rows) and three more from spriteMaps[6].
     */
    private byte[][] grid = new byte[39][5];
    /**
     * Static column index, shifted by the argument of startLevel. The moveMap column for the
     * current column is roomIndex * 2 + 1.
     */
    protected static byte roomIndex = 0;
    /**
     * Six rows of nine values. On a room exit, stepPlayer reads the row currentRoom at roomIndex
     * (left) or roomIndex + 1 (right) and passes the value minus one to enterRoom.
     */
    private final byte[][] tileLayout = new byte[][] { { 0, 9, 18, 0, 0, 6, 0, 2, 17 }, { 0, 30, 4, 24, 11, 27, 15, 0, 0 }, { 25, 0, 0, 0, 20, 0, 8, 0, 32 }, { 0, 12, 28, 14, 22, 7, 29, 3, 0 }, { 0, 19, 0, 16, 31, 0, 0, 0, 13 }, { 0, 0, 23, 1, 10, 26, 5, 21, 0 } };
    /**
     * Six rows of 17 values. Odd columns hold 2 to 11: minus 2 they index spriteMaps, and minus 1
     * they pick the 6-pixel sprite frame that markTile draws. Even columns hold 0 or 1;
     * redrawBoard marks a neighbouring cell only where this is above 0.
     */
    private final byte[][] moveMap = new byte[][] { { 0, 7, 1, 10, 1, 3, 0, 8, 0, 7, 1, 6, 0, 5, 1, 9, 1 }, { 0, 5, 1, 2, 1, 10, 1, 7, 1, 9, 1, 11, 1, 3, 0, 8, 0 }, { 1, 6, 0, 8, 0, 8, 0, 7, 1, 6, 0, 7, 1, 8, 0, 5, 1 }, { 0, 7, 1, 9, 1, 2, 1, 10, 1, 9, 1, 5, 1, 9, 1, 3, 0 }, { 0, 7, 1, 3, 0, 7, 1, 6, 1, 3, 0, 8, 0, 8, 0, 5, 1 }, { 0, 8, 0, 7, 1, 10, 1, 9, 1, 2, 1, 10, 1, 10, 1, 6, 0 } };
    /**
     * Pairs of frame-index sequences handed to the player sprite: routes[0] when it is built and
     * when a left or right key is released, routes[1] while walking.
     */
    protected static final byte[][][]
	routes
	= new byte[][][] { 
	    {
		{ 0 },
		{ 25 }
	    },
	    {
		{ 1, 2, 3, 4, 5, 6 },
		{ 26, 27, 28, 29, 30, 31 }
	    },
	    {
		{ 7, 8, 8, 9, 9, 10, 11, 11, 12, 13, 13, 14 },
		{ 32, 33, 33, 34, 34, 35, 36, 36, 37, 38, 38, 39 }
	    },
	    {
		{ 15 },
		{ 40 }
	    },
	    {
		{ 16, 16, 17, 18 },
		{ 41, 41, 42, 43 }
	    },
	    {
		{ 18 },
		{ 43 }
	    },
	    {
		{ 19, 19, 19, 18 },
		{ 44, 44, 44, 43 }
	    },
	    {
		{ 20, 21, 22, 23, 24 },
		{ 45, 46, 47, 48, 49 }
	    }
	};
    /**
     * Ten entries of six 5-byte rows. redrawBoard copies one entry per moveMap row into grid,
     * picked by the moveMap value minus 2, plus the first three rows of entry 6. Entry 2 is empty,
     * so it can only be chosen by a moveMap value that never appears in the odd columns.
     */
    private final byte[][][]
	spriteMaps
	= new byte[][][] { 
	    { {10,11,3,12,13}, {10,11,3,14,15}, {10,11,3,16,17},
	      { 1,2,3,4,5 }, { 6,7,3,4,5 }, { 8,9,3,4,5 } },
	    { { 10,11,3,4,5 }, { 10,11,3,4,5 }, { 10,11,3,4,5 },
	      { 1,2,3,4,5 }, { 6,7,3,4,5 },
	      { 8,9,3,4,5 } },
	    new byte[0][],
	    { { 10,11,3,4,5 }, { 10,11,3,4,5 }, { 10,11,3,4,5 },
	      { 10,11,3,12,13 }, { 10,11,3,14,15 },
	      { 10,11,3,16,17 } },
	    { { 1,2,3,4,5 }, { 6,7,3,4,5 }, { 8,9,3,4,5 }, { 10,11,3,4,5 },
	      { 10,11,3,4,5 },
	      { 10,11,3,4,5 } },
	    { { 10,11,3,12,13 }, {10,11,3,14,15 }, {10,11,3,16,17 },
	      { 10,11,3,4,5 }, { 10,11,3,4,5 },
	      { 10,11,3,4,5 } },
	    { { 10,11,3,4,5 }, { 10,11,3,4,5 }, { 10,11,3,4,5 },
	      { 10,11,3,4,5 }, { 10,11,3,4,5 },
	      { 10,11,3,4,5 } },
	    { { 10,11,3,4,5 }, { 10,11,3,4,5 }, { 10,11,3,4,5 },
	      { 1,2,3,12,13 }, { 6,7,3,14,15 },
	      { 8,9,3,16,17 } },
	    { { 1,2,3,12,13 }, { 6,7,3,14,15 }, { 8,9,3,16,17 },
	      { 10,11,3,4,5 }, { 10,11,3,4,5 },
	      { 10,11,3,4,5 } },
	    { { 1,2,3,4,5 }, { 6,7,3,4,5 }, { 8,9,3,4,5 },
	      { 10,11,3,12,13 }, { 10,11,3,14,15 },
	      { 10,11,3,16,17 } }
	};
    /**
     * Set two seconds ahead after a successful save; while it lies in the future the puzzle screen
     * shows texts[24] in place of its content.
     */
    private long deadline = 0;
    /**
     * Last key press after remapping. releaseKey zeroes it and room exits clear it. updateScroll
     * keeps stepping the player while it is NUM4 or NUM6, and a held NUM2 or NUM8 lets a scroll
     * pass its stops.
     */
    private int lastKey;
    /**
     * Puzzle-screen cursor, kept between 0 and 6. Rows 0 to 3 show puzzle pieces, and rows 4 to 6
     * show the stats. Row 5 saves and row 6 returns to the column view when confirmed. 6 is also
     * the start value.
     */
    private byte cursorRow = 6;
    /**
     * True when the player stands at x 44 or less, or 102 or more; drawFrame then draws
     * selectorImage.
     */
    private static boolean edgeFlag = false;
    /**
     * 1 after NUM2 and -1 after NUM8, 0 when no scroll runs. A positive value moves offsets[1] by
     * +12 per frame, a negative one by -12, and the side strips the opposite way.
     */
    private static byte scrollDirection = 0;
    /**
     * HUD cell states, in the same six rows of 17 as moveMap. markTile copies the moveMap value
     * into a cell, redrawBoard writes 1, 12 or 13 into a neighbour, and saveGame stores all 102
     * bytes.
     */
    protected static byte[][] tileState = new byte[6][17];
    /**
     * HUD row of the scroll position when the player last left through a side; it picks the rows
     * of tileLayout, moveMap and tileState that redrawBoard uses.
     */
    protected static int currentRoom;
    /**
     * Text handed to IM.instance.handleMessage on each paint while state is 56.
     */
    private String message = "";

    public void drawSplash(Graphics g) {
	if ((100 != state)
		&& (111 != state)) {
	    // The logo is dropped after drawing, so a later paint before run loads the next image
	    // shows only the black fill.
	    if (101 == state) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 210);

		if (null != logoImage) {
		    g.drawImage(logoImage, 88, 105,
				Graphics.HCENTER | Graphics.VCENTER);
		    logoImage = null;
		}
	    }

	    return;
	}

	g.setColor(0);
	g.fillRect(0, 0, screenWidth, screenHeight);

	g.drawImage(backgroundImage, halfWidth, halfHeight,
		    Graphics.HCENTER | Graphics.VCENTER);

	if (111 == state) {
	    g.setColor(0xffffff);
	    g.setFont(font);
	    g.drawString("studio.example/ImpossibleMission", halfWidth,
			 screenHeight - (halfHeight >> 2), Graphics.BOTTOM
			 | Graphics.HCENTER);
	    g.drawString("\u00a92004 Example Games Ltd", halfWidth, halfHeight
			 >> 2, Graphics.TOP | Graphics.HCENTER);
	}

	// Limits drawing to the 35-pixel banner strip; the branches below widen the clip where they
	// need the overflow area.
	g.setClip(0, bannerY, screenWidth, 35);

	// While the head is still right of leftEdge, the centred banner shows only from scrollX + 38
	// to rightEdge. Its first 40 columns are drawn at scrollX, so a 40-pixel head slides left and
	// uncovers the banner behind it.
	if (scrollX >= leftEdge) {
	    g.clipRect(scrollX + 38, bannerY, rightEdge - (scrollX + 38),
		       35);
	    g.drawImage(bannerImage, halfWidth, bannerY, Graphics.TOP
			| Graphics.HCENTER);
	    g.setClip(0, bannerY, screenWidth, 35);
	    g.clipRect(scrollX, bannerY, 40, 35);
	    g.drawImage(bannerImage, scrollX, bannerY,
			Graphics.TOP | Graphics.LEFT);
	} else if (scrollX == Integer.MIN_VALUE) {
	    g.drawImage(bannerImage, halfWidth, bannerY, Graphics.TOP
			| Graphics.HCENTER);
	} else if (leftEdge - scrollX < halfWidth) {
	    g.drawImage(bannerImage, halfWidth, bannerY, Graphics.TOP
			| Graphics.HCENTER);

	    // With no overflow area there are no lines to draw. scrollX jumps a further halfWidth
	    // left, so the following frames take the last branch.
	    if (bannerOverflow == 0) {
		scrollX -= halfWidth;
		return;
	    }

	    g.setColor(0xffffff);
	    g.setClip(halfWidth - (leftEdge - scrollX), bannerY + 35, 1
		      + ((leftEdge - scrollX) << 1), bannerOverflow);
	    g.fillRect(halfWidth - (leftEdge - scrollX), bannerY + 35, 1,
		       bannerOverflow);
	    g.fillRect(halfWidth + (leftEdge - scrollX), bannerY + 35, 1,
		       bannerOverflow);
	    g.drawImage(bannerImage, halfWidth, bannerY, Graphics.TOP
			| Graphics.HCENTER);
	} else {
	    // After the lines have spread past half the width, the banner is drawn whole, including
	    // its overflow rows.
	    g.setClip(0, bannerY, screenWidth, 35 + bannerOverflow);
	    g.drawImage(bannerImage, halfWidth, bannerY, Graphics.TOP
			| Graphics.HCENTER);
	}
    }

    /**
     * Runs on the splash thread while it holds the canvas monitor: marks the game as started and
     * running, tells IM the splash is over and loads the game content.
     */
    private void begin() {
	if (!started) {
	    started = true;
	    running = true;

	    IM.instance.onSplashFinished();
	    loadAssets();
	}
    }

    /**
     * Body of the thread started by startLevel. In state 111 it waits three seconds and hands over
     * to IM. Otherwise it scrolls the banner, pauses, shows the three splash images and calls
     * begin.
     */
    public void run() {
	if (111 == state) {
	    // Show the copyright screen for three seconds
	    try {
		Thread.sleep(3000L);
	    } catch (InterruptedException ex) {
	    }

	    IM.instance.onCopyrightShown();
	    return;
	}

	// Scroll the banner in
	scrollX = screenWidth;
	// Paints the first frame at once, with the banner head at the right screen edge.
	repaint();
	serviceRepaints();

	// Moves the head from 176 down past -88 in 6-pixel steps, 45 steps of 80 ms. Each step
	// repaints only the banner strip and its overflow rows.
	while (scrollX >= -(halfWidth)) {
	    try {
		Thread.sleep(80L);
	    } catch (InterruptedException ex) {
	    }

	    repaint(0, bannerY, screenWidth, 35 + bannerOverflow);
	    scrollX -= 6;
	}

	// Wait at least 1 second
	long start = System.currentTimeMillis();
	long diff = System.currentTimeMillis() - start;

	if (diff < 1000L) {
	    try {
		Thread.sleep(1000L - diff);
	    } catch (InterruptedException ex) {
	    }
	}

	// Show the splash images, two seconds each
	state = 101;
	backgroundImage = null;
	bannerImage = null;

	IM.instance.onBannerDone();

	// Resource names of the splash images, shown in this order.
	String[] numbers = new String[] { "b", "a", "c" };

	// The canvas monitor is held through the images and begin, so loadAssets also runs under it.
	synchronized (this) {
	    while (splashIndex < 3) {
		try {
		    // A failed load is swallowed. The previous logo was cleared by its paint, so that slot
		    // shows black for its two seconds.
		    logoImage = Image.createImage("/" + numbers[splashIndex]);
		} catch (Exception ex) {
		}

		repaint();
		serviceRepaints();

		try {
		    Thread.sleep(2000L);
		} catch (InterruptedException ex) {
		}

		// splashIndex is static, so the images already shown are skipped by later runs of this
		// thread.
		++splashIndex;
	    }

	    begin();
	}
    }

    protected void setState(byte newState) {
	scrollX = Integer.MIN_VALUE;

	state = newState;
	running = false;
	startLevel(0);
    }

    /** The construction method; sets up the game. */
    MissionCanvas(int level) {
	// Key events are not suppressed
	super(false);

	// Set up the buffer
	buffer = Image.createImage(176, 210);
	// The buffer keeps the 176x210 game size; paint places it 5 pixels down or at the top of the
	// display.
	bufferGraphics = buffer.getGraphics();
	// Set the canvas to full screen mode
	setFullScreenMode(true);
	// running is still false here, so this starts the splash thread rather than loading the game.
	startLevel(level);
    }

    /**
     * Resets the play state; loads the game content, or starts the splash thread if the game is not running yet.
     */
    protected void startLevel(int level) {
	// The argument is added to the current column, so startLevel(0) keeps the column and only
	// resets the play fields below.
	roomIndex += level;

	paused = false;
	scrollOffset = 0;
	deadline = 0;
	lastKey = 0;
	cursorRow = 6;
	message = "";

	// Garbage collection
	System.gc();

	// Once begin has set running, the game content is reloaded directly. Before that, the banner
	// images and their geometry are set up and a new splash thread is started; each call in that
	// case starts another thread.
	if (running) {
	    // Load content
	    loadAssets();
	} else {
	    backgroundImage = IM.loadImage(backgroundImage, "/mf0");
	    bannerImage = IM.loadImage(bannerImage, "/mf1");
	    // For a banner 45 pixels tall this is 10 overflow rows below the 35-pixel strip.
	    bannerOverflow = bannerImage.getHeight() - 35;
	    bannerY = halfHeight - 17;
	    leftEdge = halfWidth - (bannerImage.getWidth() >> 1);
	    rightEdge = leftEdge + bannerImage.getWidth() - 10;
	    new Thread(this).start();
	}
    }

    /** Reads the header and the block data of a level from map2.dat. */
    protected static int loadLevel(
				   int room,
				   byte[][] map,
				   short[] blockInfo,
				   int[] actorInfo,
				   short[] pickupInfo) {
	int header = 0;

	try {
	    DataInputStream dis
		= new DataInputStream(gameClass.getResourceAsStream(
								    "/map2.dat"));
	    // The file starts with one short per room. Skipping room * 2 bytes and reading that short
	    // gives an offset counted from just after it. For room 3 the short sits at bytes 6 and 7,
	    // and the skip starts at byte 8.
	    dis.skipBytes(room << 1);
	    dis.skipBytes(dis.readShort());

	    // Header bits: 5-7 and 8-10 the bands of the left and right doors, 11-13 slot count, 14-17
	    // kind count, 18-21 width count. Only the last three size the reads below, so blockInfo,
	    // actorInfo and pickupInfo must hold that many entries.
	    header = dis.readInt();
	    byte slotCount = (byte) AnimatedSprite.unpackBits(header,
							      11, 3,
							      false);
	    byte kindCount = (byte) AnimatedSprite.unpackBits(header, 14, 4,
							      false);
	    byte widthCount = (byte) AnimatedSprite.unpackBits(header, 18, 4,
							       false);

	    // A null map reads only the header; that is the returned value, and the buffers are left
	    // untouched.
	    if (map != null) {
		// Four rows of eight bytes come first, before the three variable-length lists sized by the
		// header.
		for (byte z = 0; z < 4; z++) {
		    for (int y = 0; y < 8; y++) {
			map[z][y] = dis.readByte();
		    }
		}

		boolean firstRead = false;

		// Level data is created only the first time a level is read
		if (levelKinds[room] == null) {
		    firstRead = true;
		    levelSlots[room] = new byte[slotCount];
		    levelWidths[room] = new byte[widthCount];
		    levelKinds[room] = new byte[kindCount];
		}

		// Read the platform columns
		for (byte y = 0; y < slotCount; y++) {
		    blockInfo[y] = dis.readShort();

		    if (firstRead) {
			// Each slot value is 3 plus the 2-bit field read from the entry at bit 24.
			levelSlots[room][y] = (byte) (3 + AnimatedSprite
						      .unpackBits(blockInfo[y],
								  24, 2,
								  false));
		    }
		}

		for (byte y = 0; y < kindCount; y++) {
		    actorInfo[y] = dis.readInt();

		    // Convert the block's type (bits 0-4) to a kind
		    if (firstRead) {
			// The 5-bit type indexes this eight-entry table, so types 0, 1 and 5 give kind 5 and
			// types 6 and 7 give kind 1.
			byte[] kinds = new byte[] { 5, 5, 2, 3, 4, 5, 1, 1 };
			levelKinds[room][y] = kinds[AnimatedSprite
						    .unpackBits(actorInfo[y],
								0, 5,
								false)];
		    }
		}

		for (byte y = 0; y < widthCount; y++) {
		    pickupInfo[y] = dis.readShort();

		    // Set the width (index 1) from frameTable based on
		    // the frame index
		    if (firstRead) {
			levelWidths[room][y] = (byte) frameTable[AnimatedSprite
								 .unpackBits(pickupInfo[y],
									     16, 4,
									     false)][1];
		    }
		}
	    }

	    // An exception is swallowed and leaves the buffers and level tables as far as they were
	    // filled; the header read so far is still returned.
	    dis.close();
	} catch (Exception ex) {
	}

	return header;
    }

    /** Inserting tile indexes in the room matrix according to the route structure read from room routes. */
    private static void applyRouteTiles(
					byte tileType,
					byte[][] map,
					byte[][] routeData) {
	// Type 2 fills column x from row y to end with 2, then marks the top with 1 and the bottom
	// with 3. A route whose start equals its end ends up as a single 3.
	if (tileType == 2) {
	    for (byte z = 0; z < routeData.length; z++) {
		byte x = routeData[z][0];
		byte y = routeData[z][1];
		byte end = routeData[z][2];

		for (int i = y; i <= end; i++) {
		    map[i][x] = 2;
		}

		map[y][x] = 1;
		map[end][x] = 3;
	    }
	} else if (tileType == 3) {
	    // Type 3 fills row x from column y to end. Columns that are multiples of 5 get 6 and the
	    // others 5, the start gets 4 (or 6 on a multiple of 5), and the end gets 7. For y = 3 and
	    // end = 6 the row reads 4, 5, 6, 7.
	    for (byte z = 0; z < routeData.length; z++) {
		byte x = routeData[z][0];

		byte y = routeData[z][1];
		byte end = routeData[z][2];

		for (int i = y; i <= end; i++) {
		    map[x][i] = (byte) (i % 5 == 0 ? 6 : 5);
		}

		map[x][y] = (byte) (y % 5 == 0 ? 6 : 4);
		map[x][end] = 7;
	    }
	} else if (tileType == 0) {
	    // Type 0 fills a column run with 25 and type 1 fills a row run with 25, with no end
	    // markers.
	    for (byte z = 0; z < routeData.length; z++) {
		byte x = routeData[z][0];
		byte y = routeData[z][1];
		byte end = routeData[z][2];

		for (int i = y; i <= end; i++) {
		    map[i][x] = 25;
		}
	    }
	} else if (tileType == 1) {
	    for (byte z = 0; z < routeData.length; z++) {
		byte x = routeData[z][0];
		byte y = routeData[z][1];
		byte end = routeData[z][2];

		for (int i = y; i <= end; i++) {
		    map[x][i] = 25;
		}
	    }
	}
    }

    /**
     * Builds the tile map of a room from the routes stored in room2.dat.
     */
    protected static byte[][] readRoomMap(int room) {
	// Fresh 21x40 map on each call; on any read error the tiles placed so far are returned.
	byte[][] map = new byte[21][40];

	try {
	    // Map to be loaded from resource
	    DataInputStream dis
		= new DataInputStream(gameClass.getResourceAsStream(
								    "/room2.dat"));
	    // Same offset-table lookup as in loadLevel: the room's short gives the distance to its
	    // data from just after that short.
	    dis.skipBytes(room << 1);
	    dis.skipBytes(dis.readShort());

	    int routeBitmap = dis.readInt();
	    byte[] counts = new byte[5];

	    // The first 8 bits are read but not used below; the four 6-bit fields give the route
	    // counts for types 0 to 3.
	    counts[0] = (byte) AnimatedSprite.unpackBits(routeBitmap, 0, 8,
							 false);
	    counts[1] = (byte) AnimatedSprite.unpackBits(routeBitmap, 8, 6,
							 false);
	    counts[2] = (byte) AnimatedSprite.unpackBits(routeBitmap, 14, 6,
							 false);
	    counts[3] = (byte) AnimatedSprite.unpackBits(routeBitmap, 20, 6,
							 false);
	    counts[4] = (byte) AnimatedSprite.unpackBits(routeBitmap, 26, 6,
							 false);

	    byte[][][] route = new byte[4][][];

	    // Types are read and applied in order 0, 1, 2, 3, so a later type overwrites tiles where
	    // runs cross, and type 3 wins last.
	    for (byte y = 0; y < 4; y++) {
		route[y] = new byte[counts[y + 1]][];

		for (int z = 0; z < route[y].length; z++) {
		    // Each route takes three bytes from the stream, so the counts must match the data or
		    // the following routes are read out of step.
		    route[y][z] = new byte[3];

		    for (int i = 0; i < 3; i++) {
			route[y][z][i] = dis.readByte();
		    }
		}

		applyRouteTiles(y, map, route[y]);
	    }

	    dis.close();
	} catch (Exception ex) {
	}

	return map;
    }

    /** The method that initiates the loading of game content. */
    private void loadAssets() {
	// Switches drawFrame to the column view; startTime is taken on the first frame drawn in this
	// state.
	state = 1;

	// Garbage collection
	System.gc();

	// Remember the class for loading resources
	gameClass = getClass();

	// Create a new puzzle order for the game,
	// if one isn't already in progress
	if (solution == null) {
	    // Only a missing order is built, so an order already in the static field is kept across
	    // reloads.
	    solution = buildPuzzleOrder();
	    puzzleCount = 0;
	}

	// Only build the board once

	if (board == null) {
	    // Per-frame data of the player sprite, packed once here and handed to the sprite below.
	    int[][] frameTable
		= new int[][] { AnimatedSprite.packFrameData(0, 1, 20,
							     31, 5, 1), AnimatedSprite.packFrameData(20, 2,
												     18, 30, 6, 2), AnimatedSprite.packFrameData(38, 0, 25, 32,
																 2, 0), AnimatedSprite.packFrameData(63, 1, 26,
																				 31, 1, 1), AnimatedSprite.packFrameData(89, 2, 18, 30,
																													 5, 2), AnimatedSprite.packFrameData(107, 0, 26, 32,
																																	     2, 0), AnimatedSprite.packFrameData(133, 1,
																																									 24, 31, 1, 0), AnimatedSprite.packFrameData(157, 3, 15, 29,
																																																		 8, 3), AnimatedSprite.packFrameData(172, 2,
																																																												     27, 30, 2, 2), AnimatedSprite.packFrameData(199, 2, 28,
																																																																		 21, 2, 2), AnimatedSprite.packFrameData(227, 0, 20, 22,
																																																																									 5, 0), AnimatedSprite.packFrameData(235, 23, 22, 20, 3, 0), AnimatedSprite.packFrameData(0, 32, 28, 21, 1, 0), AnimatedSprite.packFrameData(31, 32, 21, 30, 2, 0), AnimatedSprite.packFrameData(52, 37, 19, 27, 11, 5), AnimatedSprite.packFrameData(71, 32, 25, 32, 2, 0), AnimatedSprite.packFrameData(96, 33, 24, 31, 6, 1), AnimatedSprite.packFrameData(120, 33, 22, 31, 7, 1), AnimatedSprite.packFrameData(142, 33, 24, 31, 6, 1), AnimatedSprite.packFrameData(166, 32, 21, 32, 6, 0), AnimatedSprite.packFrameData(187, 32, 12, 32, 10, 0), AnimatedSprite.packFrameData(199, 35, 17, 29, 10, 3), AnimatedSprite.packFrameData(216, 39, 19, 25, 10, 7), AnimatedSprite.packFrameData(235, 43, 26, 21, 10, 11), AnimatedSprite.packFrameData(0, 55, 30, 9, 10, 23), AnimatedSprite.packFrameData(0, 65, 20, 31, 5, 1), AnimatedSprite.packFrameData(20, 66, 18, 30, 6, 2), AnimatedSprite.packFrameData(38, 64, 25, 32, 2, 0), AnimatedSprite.packFrameData(63, 65, 26, 31, 1, 1), AnimatedSprite.packFrameData(89, 66, 18, 30, 5, 2), AnimatedSprite.packFrameData(107, 64, 26, 32, 2, 0), AnimatedSprite.packFrameData(133, 65, 24, 31, 1, 0), AnimatedSprite.packFrameData(157, 67, 15, 29, 8, 3), AnimatedSprite.packFrameData(172, 66, 27, 30, 2, 2), AnimatedSprite.packFrameData(199, 66, 28, 21, 2, 2), AnimatedSprite.packFrameData(227, 64, 20, 22, 5, 0), AnimatedSprite.packFrameData(235, 87, 22, 20, 3, 0), AnimatedSprite.packFrameData(0, 96, 28, 21, 1, 0), AnimatedSprite.packFrameData(31, 96, 21, 30, 2, 0), AnimatedSprite.packFrameData(52, 101, 19, 27, 11, 5), AnimatedSprite.packFrameData(71, 96, 25, 32, 2, 0), AnimatedSprite.packFrameData(96, 97, 24, 31, 6, 1), AnimatedSprite.packFrameData(120, 97, 22, 31, 7, 1), AnimatedSprite.packFrameData(142, 97, 24, 31, 6, 1), AnimatedSprite.packFrameData(166, 96, 21, 32, 6, 0), AnimatedSprite.packFrameData(187, 96, 12, 32, 10, 0), AnimatedSprite.packFrameData(199, 99, 17, 29, 10, 3), AnimatedSprite.packFrameData(216, 103, 19, 25, 10, 7), AnimatedSprite.packFrameData(235, 107, 26, 21, 10, 11), AnimatedSprite.packFrameData(0, 119, 30, 9, 10, 23)
							    };

	    board = new AnimatedSprite(30, IM.loadImage(null, "/h"),
				       routes[0], frameTable, 73, 31);

	    statsIcons = IM.loadImage(statsIcons, "/is");
	}

	// These images are reloaded on each call, after the one-time setup above.
	tilesImage = IM.loadImage(tilesImage, "/s");
	spriteSheet = IM.loadImage(spriteSheet, "/u");
	frameImage = IM.loadImage(frameImage, "/v");
	overlayImage = IM.loadImage(overlayImage, "/w");
	stripImage = IM.loadImage(stripImage, "/strip.png");
	selectorImage = IM.loadImage(selectorImage, "/r");
	puzzleMenuImage = IM.loadImage(puzzleMenuImage, "/pb");
	cursorImage = IM.loadImage(cursorImage, "/cursor.png");
	// Needs board and spriteSheet from above, since it reads the player position and draws HUD
	// tiles from the sheet.
	redrawBoard();

    }

    /**
     * Canvas-hidden callback, also called by handleKeyPress for the -7 key: notes the time and
     * pauses. Outside menu mode and the splash states it opens screen 7.
     */
    public void hideNotify() {
	pausedAt = System.currentTimeMillis();
	paused = true;

	if (IM.mode != 2
	    && (state != 101
		&& (state != 111 && state != 100))) {
	    IM.instance.showScreen((byte) 7);
	}

	repaint();
	serviceRepaints();
    }

    /**
     * Shifts startTime by the hidden span so the play clock excludes it. Hidden at 10,000 ms and
     * shown at 15,000 ms moves startTime 5,000 ms later. pausedAt is zeroed so a second call adds
     * nothing.
     */
    public void showNotify() {
	if (pausedAt > 0) {
	    startTime += System.currentTimeMillis() - pausedAt;
	}

	pausedAt = 0;

	if (paused) {
	    IM.instance.resume();
	}

	repaint();
	serviceRepaints();
    }

    /** Rebuilds the HUD map image and the grid of the current room column. */
    protected void redrawBoard() {
	titleBackgroundImage = IM.loadImage(titleBackgroundImage, "/t");

	// The 120x48 HUD image is allocated once and redrawn in place on later calls.
	if (hudImage == null) {
	    hudImage = Image.createImage(120, 48);
	}

	hudGraphics = hudImage.getGraphics();
	hudGraphics.drawImage(titleBackgroundImage, 0, 0, Graphics.TOP
			      | Graphics.LEFT);

	// Right of the centre (x above 88) the cell after the current odd column is updated, otherwise
	// the cell before it. For roomIndex 0, column 1 is current and cell 2 or 0 is updated.
	if (board.posX > 88) {
	    int y = (roomIndex * 2) + 1;

	    // Only a cell whose moveMap flag is set changes: 13 where tileLayout holds 7 at that
	    // cell's place, otherwise 12, or 1 while LevelScreen.touchingItem is true.
	    if (y < 16 && (moveMap[currentRoom][y + 1] > 0)) {
		if (tileLayout[currentRoom][(y + 1) / 2] == 7) {
		    tileState[currentRoom][y + 1] = 13;
		} else if (!LevelScreen.touchingItem) {
		    tileState[currentRoom][y + 1] = 12;
		} else {
		    tileState[currentRoom][y + 1] = 1;
		}
	    }
	} else {
	    int y = (roomIndex * 2) + 1;

	    // y is odd, so y - 1 is at least 0 here.
	    if (y > 0 && (moveMap[currentRoom][y - 1] > 0)) {
		if (tileLayout[currentRoom][(y - 1) / 2] == 7) {
		    tileState[currentRoom][y - 1] = 13;
		} else if (!LevelScreen.touchingItem) {
		    tileState[currentRoom][y - 1] = 12;
		} else {
		    tileState[currentRoom][y - 1] = 1;
		}
	    }
	}

	int[] offsetsArr = new int[] { 0, 0, 6, 6, 9, 6, 102, 36 };
	updating = true;
	AnimatedSprite.drawTileMap(hudGraphics, spriteSheet, tileState,
				   offsetsArr);
	AnimatedSprite.drawTileMap(hudGraphics, spriteSheet, tileState,
				   offsetsArr);
	updating = false;

	// Draw the moveMap into the matrix
	for (byte y = 0; y < moveMap.length; y++) {
	    // Each moveMap row supplies six grid rows from the spriteMaps entry its current-column
	    // value picks. arraycopy copies the row references, so grid rows share their arrays with
	    // spriteMaps.
	    System.arraycopy(spriteMaps[moveMap[y][(roomIndex * 2)
						   + 1] - 2], 0, grid,
			     y * 6, 6);
	}

	// The last three grid rows, 36 to 38, come from the first three rows of spriteMaps[6].
	System.arraycopy(spriteMaps[6], 0, grid, 36, 3);

	// Wait for drawTileMap to finish
	while (updating) {
	}

	// -offsets[1] / 32 / 3 / 2 is the HUD row: -192 gives grid row 6 and HUD row 1.
	markTile(-offsets[1] / 32 / 3 / 2, (roomIndex * 2) + 1);
    }

    /** 
     * Draws the current screen through the back buffer.
     */
    public void paint(Graphics g) {
	// Clear the clipping area from previous redraw
	bufferGraphics.setClip(0, 0, 176, 210);

	// Clear the canvas from remains of previous frame
	bufferGraphics.setColor(0);
	bufferGraphics.fillRect(0, 0, 176, 210);

	// Draw to the back buffer
	switch (IM.mode) {
	case 0:
	    IM.levelScreen.paint(bufferGraphics);
	    break;
	case 1:
	    drawFrame(bufferGraphics);
	    g.setColor(0xff0000);
	    break;
	case 2:
	    IM.menuScreen.paint(bufferGraphics);
	    break;
	default:
	    break;
	}

	// Draw the back buffer to current graphics target
	if (IM.mode == 1
	    && state >= 100) {
	    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

	    g.setColor(0);
	    g.fillRect(0, 210, 176, 10);
	} else {
	    g.drawImage(buffer, 0, 5, Graphics.TOP | Graphics.LEFT);

	    g.setColor(0);
	    g.fillRect(0, 0, 176, 5);
	    g.fillRect(0, 215, 176, 5);
	}
    }

    /**
     * 
     * @param g
     *
     * Renders the game screen into the back buffer. Called from paint.
     */
    private void drawFrame(Graphics g) {
	// The notice is drawn on one frame only. State 56 then calls handleMessage on every following
	// paint until the state changes.
	if (state == 55) {
	    g.setColor(0);
	    g.fillRect(0, 0, 176, 210);
	    g.setColor(0xffffff);
	    g
		.drawString(IM.instance.texts[23], 88, 105, Graphics
			    .BOTTOM
			    | Graphics.HCENTER);
	    state = 56;
	    return;
	}

	if (state == 56) {
	    IM.instance.handleMessage(message);
	}

	if (state >= 100) {
	    drawSplash(g);
	    return;
	}

	// tilesImage is only set by loadAssets, so the frames before it show the cleared buffer.
	if (tilesImage == null) { // If image hasn't finished loading
	    return;
	}

	// Any exception ends the frame where it happened and leaves the rest of it undrawn.
	try {
	    // Update scrolling and player movement
	    updateScroll();

	    if (state != 1) {
		if (state == 2) {
		    g.setColor(0);
		    g.fillRect(0, 0, 176, 210);

		    g.setColor(0x333333);
		    g.fillRect(36, 60, 90, 90);
		    g.drawImage(puzzleMenuImage, 129, 60, Graphics.TOP
				| Graphics.LEFT);

		    // Vertical offsets of the cursor beside the menu image, one for each cursorRow from 0
		    // to 6.
		    byte[] cursorPos
			= new byte[] { 6, 15, 29, 41, 59, 70, 83 };

		    g.drawImage(cursorImage, 129,
				60 + cursorPos[cursorRow], Graphics.TOP
				| Graphics.LEFT);

		    if (deadline > System.currentTimeMillis()) {
			g.setColor(0xffffff);
			g
			    .drawString(IM.instance.texts[24], 38,
					105, Graphics.BOTTOM
					| Graphics.LEFT);
		    } else {
			switch (cursorRow) {
			case 0:
			case 1:
			case 2:
			case 3:
			    // Draws the pieces found so far for the selected puzzle. A value v lies in row (v
			    // - 1) / 9 and column v % 9. For v = 12 that is row 1 and column 3, the 30-pixel
			    // cell at x 66, y 60. Values 37 to 39 give row 4 and are not drawn here.
			    int count = puzzleCount;

			    if (count == -128) {
				count = 128;
			    }

			    for (int idx = 0; idx < count; ++idx) {
				if (solution[idx] != 0) {
				    int row = (solution[idx] - 1) / 9;

				    if (row == cursorRow) {
					int col = solution[idx] % 9;
					g
					    .setClip(36 + (30 * (col / 3)),
						     60 + (30 * (col % 3)), 30, 30);

					if (currentPuzzleImage != null) {
					    // Rows 2 and 3 draw the same image 90 pixels further left, so their cells
					    // show the image's second 90-pixel area.
					    if (cursorRow > 1) {
						g
						    .drawImage(currentPuzzleImage,
							       -54,
							       60, Graphics.TOP | Graphics.LEFT);
					    } else {
						g
						    .drawImage(currentPuzzleImage,
							       36,
							       60, Graphics.TOP | Graphics.LEFT);
					    }
					}
				    }
				}
			    }

			    // Frame of the 3x3 grid of 30-pixel cells.
			    g.setClip(0, 0, 176, 210);
			    g.setColor(0xffffff);
			    g.drawRect(36, 60, 90, 90);
			    g.drawRect(36, 90, 90, 30);
			    g.drawRect(66, 60, 30, 90);
			    break;
			default: // Time/Stats
			    {
				g.setColor(0xffffff);
				int y, m, h;

				// Elapsed play time, shown as a clock
				// starting at 12:00:00
				y
				    = (int) ((System.currentTimeMillis()
					      - startTime) / 1000L);
				m = y / 60;
				h = m / 60;
				m = m - (h * 60);
				y = y % 60;
				h = 12 + h;

				String time = h + ":" + (m < 10 ? "0" : "");
				time += (m + ":") + (y < 10 ? "0" : "");
				time += y;
				g.drawString(time, 39, 63, Graphics.TOP
					     | Graphics.LEFT);

				// Negative coin counts are reset in LevelScreen itself before they are shown.
				if (LevelScreen.coinCount < 0) {
				    LevelScreen.coinCount = 0;
				}

				g
				    .drawString((LevelScreen.coinCount < 10 ? "0" : "")
						+ LevelScreen.coinCount, 65,
						85, Graphics.TOP
						| Graphics.LEFT);

				g
				    .drawString((LevelScreen.shieldBoosts < 10 ? "0" : "")
						+ LevelScreen.shieldBoosts, 65,
						104, Graphics.TOP
						| Graphics.LEFT);

				g
				    .drawString((LevelScreen.speedBoosts < 10 ? "0" : "")
						+ LevelScreen.speedBoosts, 65,
						123, Graphics.TOP
						| Graphics.LEFT);

				// The three 16x16 icons come from x 0, 15 and 30 of statsIcons, one beside each
				// count.
				AnimatedSprite.drawClipped(g, statsIcons,
							   false, 0, 0, 16,
							   16, 39, 85);
				AnimatedSprite.drawClipped(g, statsIcons,
							   false, 15, 0, 16,
							   16, 39, 104);
				AnimatedSprite.drawClipped(g, statsIcons,
							   false, 30, 0, 16,
							   16, 39, 123);
			    }
			    break;
			}
		    }
		}
	    } else {
		// Record the game's start time
		if (firstRun && startTime == 0) {
		    startTime = System.currentTimeMillis();
		}

		firstRun = false;
		// Column view: tiles under the scroll offset, the frame, the selector when the player is
		// near an edge, and the player.
		AnimatedSprite.drawTileMap(g, tilesImage, grid, offsets);
		g.setClip(0, 0, 176, 210);
		g.drawImage(frameImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
		if (edgeFlag) {
		    g.drawImage(selectorImage, 88, 28, Graphics.TOP | Graphics.HCENTER);
		}
		board.draw(g, 0, 0);

		g.setClip(0, 0, 176, 210);

		// The overlay sits at the top while the view is at its top. It comes back from below once
		// offsets[1] / 32 + 30 is negative, at y = offsets[1] + 1162, so -992 puts it at y 170.
		if (offsets[1] >= 0) {
		    g.drawImage(overlayImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
		} else if ((offsets[1] / 32) + 30 < 0) {
		    g.drawImage(overlayImage, 88, (154 + ((offsets[1] + 1024) - 16)), Graphics.TOP | Graphics.HCENTER);
		}

		// Draw the hudImage
		g.setClip(0, 0, 176, 210);
		g.drawImage(hudImage, 28, 160, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);

		// Position marker on the HUD map
		g.fillRect(43 + roomIndex * 2 * 6 + 2, 168 - (offsets[1] / 32) - 2, 2, 2);

		// Draw screen edges
		g.setClip(0, 0, 176, 210);
		g.setColor(0);
		g.fillRect(24, 0, 4, 210);
		g.fillRect(148, 0, 4, 210);

		// Draw stripImage over edges
		for (int y = -24; y < 258; y += 24) {
		    AnimatedSprite
			.drawClipped(g, stripImage, false, 0, 0, 24,
				     24, 0, y + scrollOffset);
		    AnimatedSprite
			.drawClipped(g, stripImage, true, 0, 0, 24,
				     24, 152, y + scrollOffset);
		}

		// Do the scroll offset animation
		if (scrollDirection != 0) {
		    // Moves 2 pixels per frame and wraps within 24, the height of one strip tile, so the
		    // pattern repeats without a jump.
		    scrollOffset += scrollDirection > 0 ? -2 : 2;

		    if (scrollOffset >= 24) {
			scrollOffset = 0;
		    } else if (scrollOffset <= 0) {
			scrollOffset = 24;
		    }
		}
	    }
	} catch (Exception ex) {
	}
    }

    public void keyReleased(int keyCode) {
	switch (IM.mode) {
	case 0:
	    IM.levelScreen.keyReleased(keyCode);
	    break;
	case 1:
	    releaseKey(keyCode);
	    break;
	default:
	    break;
	}
    }

    /**
     * Key release in the column view: after the same remapping as handleKeyPress, it stops
     * stepping and puts the standing frame set back on a left or right release.
     */
    private void releaseKey(int keyCode) {
	if (!running) {
	    return;
	}

	// Alternative key layout; -666 marks an ignored key
	if (IM.levelScreen.nokiaDevice) {
	    switch (keyCode) {
	    case Canvas.KEY_NUM1:
	    case Canvas.KEY_NUM4:
	    case Canvas.KEY_NUM7:
		keyCode = -666;
		break;

	    case Canvas.KEY_NUM2:
		keyCode = Canvas.KEY_NUM1;
		break;

	    case Canvas.KEY_NUM3:
		keyCode = Canvas.KEY_NUM7;
		break;

	    case Canvas.KEY_NUM6:
		keyCode = Canvas.KEY_NUM0;
		break;

	    case Canvas.KEY_NUM8:
		keyCode = Canvas.KEY_NUM9;
		break;

	    case Canvas.KEY_NUM9:
		keyCode = Canvas.KEY_NUM3;
		break;
	    }
	}

	// Map the direction keys onto the number keys
	switch (keyCode) {
	case -4:
	    keyCode = Canvas.KEY_NUM6;
	    break;

	case -3:
	    keyCode = Canvas.KEY_NUM4;
	    break;

	case -2:
	    keyCode = Canvas.KEY_NUM8;
	    break;

	case -1:
	    keyCode = Canvas.KEY_NUM2;
	    break;
	}

	lastKey = 0;
	if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6) {
	    board.setFrameSets(routes[0]);
	}

    }

    /**
     * @param keyCode
     *
     * The callback method for key presses; the soft key -7 is handled first, then the key is passed on to the
     * current screen.
     */
    public void keyPressed(int keyCode) {
	// The -7 key is handled before the other keys. In menu mode it acts only while the menu shows
	// a right label: screen 9 goes to screen 4, menu text entry (mode 1) deletes a character while
	// text is present, and any other menu screen goes to IM.nextScreen.
	if (!inputEnabled) {
	    return;
	}

	if (keyCode == -7) {
	    switch (IM.mode) {
	    case 0:
		IM.levelScreen.keyPressed(-7);
		return;
	    case 1:
		handleKeyPress(-7);
		return;
	    case 2:

		if (IM.menuScreen.rightLabel.length() > 0) {
		    if (IM.currentScreen == 9) {
			IM.instance.showScreen((byte) 4);
		    } else if (IM.menuScreen.mode == 1
			       && IM.menuScreen.length > 0) {
			IM.menuScreen.backspace();
		    } else {
			IM.instance.showScreen(IM.nextScreen);
		    }
		}

		return;
	    default:
		break;
	    }
	}

	switch (IM.mode) {
	case 0:
	    IM.levelScreen.keyPressed(keyCode);
	    break;
	case 1:
	    handleKeyPress(keyCode);
	    break;
	case 2:
	    IM.menuScreen.handleKey(keyCode);
	    break;
	default:
	    break;
	}
    }

    /**
     * Column-view key handling: after the same remapping as releaseKey it stores the key, then
     * drives the puzzle screen in state 2 or scrolling, facing and walking otherwise.
     */
    private void handleKeyPress(int keyCode) {
	if (!running) {
	    return;
	}
	if (!inputEnabled) {
	    return;
	}
	if (keyCode == -7) {
	    // Pauses the play clock through hideNotify and opens screen 7, which hideNotify may
	    // already have done.
	    hideNotify();
	    IM.instance.showScreen((byte) 7);
	    return;
	}

	// Alternative key layout; -666 marks an ignored key
	if (IM.levelScreen.nokiaDevice) {
	    switch (keyCode) {
	    case Canvas.KEY_NUM1:
	    case Canvas.KEY_NUM4:
	    case Canvas.KEY_NUM7:
		keyCode = -666;
		break;

	    case Canvas.KEY_NUM2:
		keyCode = Canvas.KEY_NUM1;
		break;

	    case Canvas.KEY_NUM3:
		keyCode = Canvas.KEY_NUM7;
		break;

	    case Canvas.KEY_NUM6:
		keyCode = Canvas.KEY_NUM0;
		break;

	    case Canvas.KEY_NUM8:
		keyCode = Canvas.KEY_NUM9;
		break;

	    case Canvas.KEY_NUM9:
		keyCode = Canvas.KEY_NUM3;
		break;
	    }
	}

	// Map the direction keys onto the number keys
	switch (keyCode) {
	case -4:
	    keyCode = Canvas.KEY_NUM6;
	    break;

	case -3:
	    keyCode = Canvas.KEY_NUM4;
	    break;

	case -2:
	    keyCode = Canvas.KEY_NUM8;
	    break;

	case -1:
	    keyCode = Canvas.KEY_NUM2;
	    break;
	}

	lastKey = keyCode;

	// On the puzzle screen, 2 and 8 move the cursor within 0 to 6. Each key then selects the
	// puzzle image for the row; the two images are loaded on first use and kept.
	if (state == 2) {
	    switch (keyCode) {
	    case Canvas.KEY_NUM2:
		if (--cursorRow < 0) {
		    cursorRow = 0;
		}
		break;
	    case Canvas.KEY_NUM8:
		if (++cursorRow > 6) {
		    cursorRow = 6;
		}
		break;
	    }

	    try {
		currentPuzzleImage = null;
		switch (cursorRow) {
		case 0:
		case 2:
		    if (null == yellowRedPuzzleImage) {
			yellowRedPuzzleImage = IM.loadImage(yellowRedPuzzleImage, "/puz_y_r.png");
		    }

		    currentPuzzleImage = yellowRedPuzzleImage;
		    break;
		case 1:
		case 3:
		    if (null == blueGreenPuzzleImage) {
			blueGreenPuzzleImage = IM.loadImage(blueGreenPuzzleImage, "/puz_b_g.png");
		    }

		    currentPuzzleImage = blueGreenPuzzleImage;
		    break;
		// Rows 5 and 6 act only on 5, -6 or -8: row 5 saves and row 6 returns to the column view.
		// Other keys leave currentPuzzleImage null.
		case 5:
		    if (keyCode != Canvas.KEY_NUM5
			&& (keyCode != -6 && keyCode != -8)) {
			return;
		    }

		    saveGame();
		    break;
		case 6:
		    if (keyCode != Canvas.KEY_NUM5
			&& (keyCode != -6 && keyCode != -8)) {
			return;
		    }

		    state = 1;
		    break;
		default:
		    break;
		}
	    } catch (Exception ex) {
	    }

	    return;
	}

	switch (keyCode) {
	case -8:
	case Canvas.KEY_NUM5: // Open the puzzle screen
	    state = 2;
	    cursorRow = 6;
	    break;

	// A new scroll starts only when none runs; updateScroll clears scrollDirection at a stop or
	// when the player is outside the centre.
	case Canvas.KEY_NUM2:
	    if (scrollDirection != 0) {
		return;
	    }

	    scrollDirection = 1;
	    break;

	// Left and right set the facing and the walking frame set; the movement itself happens in
	// stepPlayer while lastKey stays set.
	case Canvas.KEY_NUM4:
	    board.setFlipped(true);
	    board.setFrameSets(routes[1]);
	    break;

	case Canvas.KEY_NUM6:
	    board.setFlipped(false);
	    board.setFrameSets(routes[1]);
	    break;

	case Canvas.KEY_NUM8:
	    if (scrollDirection != 0) {
		return;
	    }

	    scrollDirection = -1;
	    break;
	}
    }

    /** Saves the game: the index store IMM keeps the names, and a slot store per name the game. */
    protected void saveGame() {
	String prefix = "IM";
	String slotName = prefix;
	RecordStore store = null;

	try {
	    store
		= RecordStore.openRecordStore("IMM", true);
	    int recordCount
		= store.getNumRecords();
	    int nameRecord = 0;

	    // Records alternate between player name and save time
	    for (int idx = 1; idx < recordCount; idx += 2) {
		String playerName = new String(store
						   .getRecord(idx));

		if (IM.playerName.equals(playerName)) {
		    nameRecord = idx;
		    break;
		}
	    }

	    // name not found in list, add a new one at the end
	    if (nameRecord == 0) {
		// The index keeps at most four name/time pairs (8 records). The slot number
		// follows the pair's position, so recordCount 0 gives "IM1" and recordCount 6 gives
		// "IM4".
		if (recordCount < 8) {
		    byte[] record = IM.playerName.getBytes();
		    store.addRecord(record, 0, record.length);
		    record = new byte[8];
		    writeLong(record, 0, System.currentTimeMillis());
		    store.addRecord(record, 0, 8);
		    slotName = prefix + ((recordCount / 2) + 1);
		} else {
		    // no place, replace the oldest save
		    long[] saveTimes = new long[4];

		    // Save times sit in records 2, 4, 6 and 8.
		    for (int idx = 0; idx < 4; ++idx) {
			saveTimes[idx] = readLong(store
						      .getRecord(2 + (idx * 2)), 0);
		    }

		    int oldest = 0;

		    // The comparison is strict, so among equal times the earliest pair wins. Pair 3 maps
		    // to record 7 and slot IM4.
		    for (int idx = 0; idx < 4; ++idx) {
			if (saveTimes[oldest] > saveTimes[idx]) {
			    oldest = idx;
			}
		    }

		    int oldestRecord = 1 + (oldest << 1);
		    byte[] record = IM.playerName.getBytes();
		    store
			.setRecord(oldestRecord, record, 0, record.length);
		    record = new byte[8];
		    writeLong(record, 0, System.currentTimeMillis());
		    store.setRecord(oldestRecord + 1, record, 0, 8);
		    slotName = prefix + ((oldestRecord / 2) + 1);
		}
	    } else {
		// nameRecord is an odd record ID, so nameRecord 3 gives "IM2".
		slotName = prefix + ((nameRecord / 2) + 1);
	    }

	    store.closeRecordStore();
	} catch (Exception ex) {
	    // If the index store cannot be read or written, nothing is saved and no confirmation
	    // appears. A store that was opened is closed again.
	    if (store != null) {
		try {
		    store.closeRecordStore();
		} catch (Exception e) {
		}
	    }
	    return;
	}

	try {
	    try {
		// The old slot store is deleted first so the new store holds a single record.
		RecordStore.deleteRecordStore(slotName);
	    } catch (Exception ex) {
	    }

	    // The fixed part takes 266 bytes. Bytes 0-7 hold the name, 8-15 the save time, 16-23
	    // startTime, 24 the skill level, 25-152 the solution and 153 puzzleCount. After that come
	    // 154-255 tileState, 256-259 coins, 260 speed boosts, 261 shield boosts and 262-265 the
	    // score.
	    byte[] sav
		= new byte[266];

	    byte[] bytes = IM.playerName.getBytes();
	    System.arraycopy(bytes, 0, sav, 0, bytes.length);

	    // Pad the name with spaces to eight bytes
	    for (int length = bytes.length; length < 8; ++length) {
		sav[length] = 32;
	    }

	    bytes = new byte[8];
	    writeLong(bytes, 0, System.currentTimeMillis());
	    System.arraycopy(bytes, 0, sav, 8, bytes.length);
	    writeLong(bytes, 0, startTime);
	    System.arraycopy(bytes, 0, sav, 16, bytes.length);

	    sav[24] = IM.skillLevel;

	    System.arraycopy(solution, 0, sav, 25, 128);
	    sav[25 + 128] = puzzleCount;

	    for (int row = 0; row < 6; ++row) {
		System.arraycopy(tileState[row], 0, sav, 25 + 128 + 1 + row * 17, 17);
	    }

	    bytes = new byte[4];
	    writeInt(bytes, 0, LevelScreen.coinCount);
	    System.arraycopy(bytes, 0, sav,
			     154 + 102, bytes.length);
	    sav[154 + 106] = LevelScreen.speedBoosts;
	    sav[154 + 107] = LevelScreen.shieldBoosts;
	    bytes = new byte[4];
	    writeInt(bytes, 0, LevelScreen.score);
	    System.arraycopy(bytes, 0, sav,
			     154 + 108, bytes.length);

	    // Per level: index, the three lengths, then the data
	    bytes = new byte[1024];
	    int i = 0;

	    for (int room = 0; room < 30; ++room) {
		byte slotCount = 0;
		byte kindCount = 0;
		byte widthCount = 0;

		if (levelWidths[room] != null) {
		    widthCount = (byte) levelWidths[room].length;
		}

		if (levelSlots[room] != null) {
		    slotCount = (byte) levelSlots[room].length;
		}

		if (levelKinds[room] != null) {
		    kindCount = (byte) levelKinds[room].length;
		}

		bytes[i++] = (byte) room;
		bytes[i++] = widthCount;
		bytes[i++] = slotCount;
		bytes[i++] = kindCount;

		for (int k = 0; k < widthCount; ++k) {
		    bytes[i++]
			= levelWidths[room][k];
		}

		for (int k = 0; k < slotCount; ++k) {
		    bytes[i++]
			= levelSlots[room][k];
		}

		for (int k = 0; k < kindCount; ++k) {
		    bytes[i++]
			= levelKinds[room][k];
		}
	    }

	    byte[] saveRecord = new byte[sav.length + i];
	    System.arraycopy(sav, 0, saveRecord, 0, sav.length);
	    System.arraycopy(bytes, 0, saveRecord, sav.length, i);
	    store = RecordStore.openRecordStore(slotName, true);
	    store.addRecord(saveRecord, 0, saveRecord.length);
	    store.closeRecordStore();
	    // Only a completed write starts the two-second confirmation on the puzzle screen.
	    deadline = System.currentTimeMillis() + 2000L;
	} catch (Exception ex) {
	    // Closes a slot store that a failed write left open. Before the slot store opens, store
	    // is the index store, already closed, and the close only throws.
	    try {
		store.closeRecordStore();
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * @param row - the row on the HUD map
     * @param col - the column on the HUD map
     *
     * Marks a tile on the hudImage graphics buffer.
     */
    private void markTile(int row, int col) {
	// setClip replaces the clip set just before, leaving the 6x6 cell at x 9 + 6 * col and y 6 + 6
	// * row.
	hudGraphics.clipRect(9 + (col * 6), 6 + (row * 6), 6, 6);
	hudGraphics.setClip(9 + (col * 6), 6 + (row * 6), 6, 6);

	// translate the moveMap value to the frame in the sprite sheet
	hudGraphics
	    .drawImage(spriteSheet, 9 + (col * 6)
		       - ((moveMap[row][col] - 1) * 6), 6
		       + (row * 6), Graphics
		       .TOP | Graphics.LEFT);

	tileState[row][col] = moveMap[row][col];
    }

    /**
     * Scrolls the room vertically while a scroll is in progress and moves the player on the left and right keys.
     */
    private void updateScroll() {
	switch (state) {
	case 1:
	    if (scrollDirection != 0
		&& (board.posX > 66 && board.posX < 80)) {
		int y = offsets[1];
		AnimatedSprite
		    .clampToBounds(0, scrollDirection > 0 ? 12
				   : (-12), grid, offsets);

		// When clampToBounds leaves the offset unchanged, scrolling stops; off a 96-pixel stop the
		// offset is stepped back by 4.
		if (y == offsets[1]) {
		    // Could not move any further; stop scrolling
		    scrollDirection = 0;

		    if (offsets[1] % 96 != 0) {
			offsets[1] -= 4;
		    }
		} else if (offsets[1] % 96 == 0) {
		    y = -offsets[1] / 32;

		    if ((grid[y][1] == 2
			 || grid[y][3] == 12)
			&& (lastKey != Canvas.KEY_NUM2
			    && lastKey != Canvas.KEY_NUM8)) {
			scrollDirection = 0;
		    }
		}

		updating = true;
		markTile(-offsets[1] / 32 / 3 / 2, (roomIndex * 2) + 1);
		updating = false;
	    } else {
		scrollDirection = 0;
	    }

	    switch (lastKey) {
	    case Canvas.KEY_NUM4:
	    case Canvas.KEY_NUM6:
		if (!inputEnabled) {
		    return;
		}
		stepPlayer();
		return;
	    default:
		return;
	    }
	default:
	    break;
	}
    }

    /**
     * Advances the player animation on each call, but moves only while the view rests on a
     * 96-pixel stop.
     */
    private void stepPlayer() {
	board.nextFrame();

	if (offsets[1] % 96 == 0) {

	    byte step = 6;

	    if (board.isFlipped()) {
		step
		    = (byte) (-step);
	    }

	    int x
		= board.posX + step;
	    int row
		= (-offsets[1] / 32);

	    // A 6-pixel step is allowed toward the left side when grid cell 1 of the row is 2, toward
	    // the right side when cell 3 is 12, or inside the centre between 66 and 80. From 72 facing
	    // left the target is 66, so it needs cell 1 to be 2.
	    if (x < 80
		&& grid[row][1] == 2) {
		board.move(step, 0);
	    } else if (x > 66
		       && grid[row][3] == 12) {
		board.move(step, 0);
	    } else if (x > 66
		       && x < 80) {
		board.move(step, 0);
	    }

	    x = board.posX;
	    edgeFlag = x <= 72 - 28
		|| x >= 72 + 30;

	    // The player leaves left when posX drops below 12 and right when it passes 132. lastKey is
	    // cleared so walking stops, and enterRoom gets the tileLayout value minus one and the side
	    // (0 left, 1 right).
	    if (x + 12 < 24) {
		// Left the room on the left side
		currentRoom
		    = -offsets[1] / 32 / 3 / 2;
		lastKey = 0;
		IM
		    .instance.enterRoom(tileLayout[currentRoom][roomIndex] - 1, 0);
	    } else if (x > 132) {
		// Left the room on the right side
		currentRoom
		    = -offsets[1] / 32 / 3 / 2;
		lastKey = 0;
		IM
		    .instance.enterRoom(tileLayout[currentRoom][roomIndex + 1] - 1, 1);
	    }
	}
    }

    // Big-endian conversion between numbers and byte arrays

    protected static void writeLong(
				    byte[] data,
				    int offset,
				    long value) {
	// If offset + 7 exceeds the array length, nothing is written. 0x0102 is stored as six zero
	// bytes followed by 1 and 2.
	if (offset + 7 > data.length) {
	    return;
	}

	data[offset] = (byte) ((value >> 56) & 0x00ff);
	data[offset + 1] = (byte) ((value >> 48) & 0x00ff);
	data[offset + 2] = (byte) ((value >> 40) & 0x00ff);
	data[offset + 3] = (byte) ((value >> 32) & 0x00ff);
	data[offset + 4] = (byte) ((value >> 24) & 0x00ff);
	data[offset + 5] = (byte) ((value >> 16) & 0x00ff);
	data[offset + 6] = (byte) ((value >> 8) & 0x00ff);
	data[offset + 7] = (byte) (value & 0x00ff);
    }

    protected static long readLong(
				   byte[] data,
				   int offset) {
	if (offset + 7 > data.length) {
	    return 0;
	}

	// Each byte is masked after shifting to cancel sign extension, so a last byte of -1
	// contributes 255, not -1.
	long val1
	    = ((long) data[offset] << 56) & 0xff00000000000000L;
	long val2
	    = ((long) data[offset + 1] << 48) & 0x00ff000000000000L;
	long val3
	    = ((long) data[offset + 2] << 40) & 0x0000ff0000000000L;
	long val4
	    = ((long) data[offset + 3] << 32) & 0x000000ff00000000L;
	long val5
	    = ((long) data[offset + 4] << 24) & 0x00000000ff000000L;
	long val6
	    = ((long) data[offset + 5] << 16) & 0x0000000000ff0000L;
	long val7
	    = ((long) data[offset + 6] << 8) & 0x000000000000ff00L;
	long val8
	    = (long) data[offset + 7] & 0x00000000000000ffL;
	return (val1 | val2 | val3 | val4 | val5 | val6 | val7 | val8);
    }

    protected static void writeInt(
				   byte[] data,
				   int offset,
				   int value) {
	// Same layout in four bytes: 300 is stored as 0, 0, 1, 44, and nothing is written when offset
	// + 3 exceeds the length.
	if (offset + 3 > data.length) {
	    return;
	}

	data[offset] = (byte) ((value >> 24) & 0x00ff);
	data[offset + 1] = (byte) ((value >> 16) & 0x00ff);
	data[offset + 2] = (byte) ((value >> 8) & 0x00ff);
	data[offset + 3] = (byte) (value & 0x00ff);
    }

    protected static int readInt(
				 byte[] data,
				 int offset) {
	if (offset + 3 > data.length) {
	    return 0;
	}

	// Masks cancel sign extension as in readLong, so 0, 0, 1, 44 reads back as 300.
	int val1
	    = (data[offset] << 24) & 0xff000000;
	int val2
	    = (data[offset + 1] << 16) & 0x00ff0000;
	int val3
	    = (data[offset + 2] << 8) & 0x0000ff00;
	int val4
	    = data[offset + 3] & 0x000000ff;
	return val1 | val2 | val3 | val4;
    }

    /**
     * Builds the 128-entry puzzle order seeded from the clock: 16 groups of eight, each holding
     * four empty entries and four pieces in random order. Values 1 to 36 occur once each, 37 ten
     * times and 38 and 39 nine times each, 64 pieces in all.
     */
    private byte[] buildPuzzleOrder() {
	Random random = new Random(System.currentTimeMillis());
	int[][] pieces = new int[4 * 16][2];

	for (int i = 0; i < 4 * 16; ++i) {
	    pieces[i][0] = random.nextInt();
	    pieces[i][1] = i;
	}

	// Shuffle the 64 pieces by sorting on random keys
	for (int i = 0; i < (4 * 16) - 1; ++i) {
	    for (int j = i + 1; j < 4 * 16; ++j) {
		if (pieces[i][0] > pieces[j][0]) {
		    int swap = pieces[i][0];
		    pieces[i][0] = pieces[j][0];
		    pieces[j][0] = swap;
		    swap = pieces[i][1];
		    pieces[i][1] = pieces[j][1];
		    pieces[j][1] = swap;
		}
	    }
	}

	// 16 groups of 8 entries: 4 empty ones and 4 pieces
	int[][][] groups = new int[1 << 4][1 << 3][2];

	for (int i = 0; i < 1 << 4; ++i) {
	    for (int j = 0; j < 1 << 3; ++j) {
		groups[i][j][0] = random.nextInt();

		if (j < (1 << 2)) {
		    groups[i][j][1] = 0;
		} else {
		    // Group i takes shuffled pieces i * 4 to i * 4 + 3 and adds 1, giving values 1 to 64
		    // before folding.
		    groups[i][j][1] = 1
			+ pieces[(i << 2) + j - (1 << 2)][1];
		    // Pieces above 36 are folded into the values 37 to 39
		    if (groups[i][j][1] > 36
			&& groups[i][j][1] <= 46) {
			groups[i][j][1] = 37;
		    } else if (groups[i][j][1] > 46
			       && groups[i][j][1] <= 55) {
			groups[i][j][1] = 38;
		    } else if (groups[i][j][1] > 55
			       && groups[i][j][1] <= 64) {
			groups[i][j][1] = 39;
		    }
		}
	    }
	}

	// Shuffle each group by sorting on random keys
	for (int i = 0; i < 1 << 4; ++i) {
	    for (int j = 0; j < (1 << 3) - 1; ++j) {
		for (int k = j + 1; k < 1 << 3; ++k) {
		    if (groups[i][j][0] > groups[i][k][0]) {
			int swap = groups[i][j][0];
			groups[i][j][0] = groups[i][k][0];
			groups[i][k][0] = swap;
			swap = groups[i][j][1];
			groups[i][j][1] = groups[i][k][1];
			groups[i][k][1] = swap;
		    }
		}
	    }
	}

	byte[] order = new byte[(1 << 4) * (1 << 3)];

	for (int i = 0; i < (1 << 4) * (1 << 3); ++i) {
	    // Group i fills entries i * 8 to i * 8 + 7 of the result.
	    order[i] = (byte) groups[i >> 3][i % (1 << 3)][1];
	}

	return order;
    }

    /**
     * Stores the text for handleMessage. With showNotice it shows the notice screen for one frame
     * before the message state; otherwise it returns to the column view.
     */
    protected void setMessage(boolean showNotice, String message) {
	this.message = message;
	if (showNotice) {
	    state = 55;
	} else {
	    state = 1;
	}
    }
}
