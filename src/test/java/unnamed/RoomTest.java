package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rooms on the shipped data files. Each test starts a new game and walks right from the first
 * stop of shaft 0 into room 8, whose two doors are upper ones (band 0), with a robot on band 0.
 */
public class RoomTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Before
    public void enterRoom8() throws Exception {
        IM.instance.showScreen((byte) 4);
        Host.newGame();
        Host.walkOut('6');
    }

    private static Object room(String name) throws Exception {
        return Host.get(IM.levelScreen, name);
    }

    private static void freezeRobots() throws Exception {
        Host.set(IM.levelScreen, "freezeUntil", System.currentTimeMillis() + 60000L);
    }

    @Test
    public void enterWalkJumpLookFallAndPause() throws Exception {
        assertEquals(0, IM.mode);
        assertEquals(8, IM.levelScreen.level);
        assertEquals(0, MissionCanvas.board.posX);
        assertEquals(18, MissionCanvas.board.posY);
        assertEquals(1, MissionCanvas.roomIndex);
        freezeRobots();
        Host.hold('6', 150);
        assertTrue(MissionCanvas.board.posX > 0);
        Host.key('5');
        assertEquals((byte) 2, room("state"));
        Host.waitFor(3000, () -> (Byte) room("state") == 0);
        assertEquals(18, MissionCanvas.board.posY);
        Host.hold('3', 400);
        int view = ((int[]) room("viewOffset"))[0];
        assertTrue(view < 0);
        Host.key('1');
        assertTrue(((int[]) room("viewOffset"))[0] > view);
        // scrolled to x 69, the floor tile of column 8 shows its last 3 px and column 9 stays empty
        int[] scroll = ((int[]) room("tileOffset")).clone();
        scroll[0] = -69;
        Image img = Image.createImage(176, 210);
        AnimatedSprite.drawTileMap(img.getGraphics(), (Image) Host.get(LevelScreen.class, "mapTiles"),
                (byte[][]) room("collisionGrid"), scroll);
        int[] px = new int[2];
        img.getRGB(px, 0, 2, 2, 55, 2, 1);
        assertTrue(px[0] != px[1]);
        // a fall through a lift's shaft leaves the room: back at the door, ten minutes later
        long start = MissionCanvas.startTime;
        MissionCanvas.board.setPosition(72, 68);
        Host.waitFor(3000, () -> MissionCanvas.board.posY == 18 && MissionCanvas.board.posX == 0);
        assertEquals(start - 600000L, MissionCanvas.startTime);
        // pause in a room comes back to the room
        Host.key(-7);
        assertEquals(7, IM.currentScreen);
        Host.key(-6);
        assertEquals(0, IM.mode);
    }

    @Test
    public void searchRideLeaveAndComeBack() throws Exception {
        freezeRobots();
        // pickup 1 stands at x 128 on the entry floor
        while (MissionCanvas.board.posX < 110)
            Host.hold('6', 80);
        Host.hold('2', 1500);
        assertTrue(MissionCanvas.levelWidths[8][1] <= 0);
        assertEquals(1, MissionCanvas.puzzleCount);
        assertEquals(MissionCanvas.solution[0] == 0 ? 0 : 100, LevelScreen.score);
        // on along the floor: down the open shaft of lift 1 onto its platform, one band lower
        while (MissionCanvas.board.posY < 68)
            Host.hold('6', 80);
        Host.waitFor(2000, () -> (Byte) room("state") == 0);
        assertEquals(68, MissionCanvas.board.posY);
        Host.key('2');
        Host.waitFor(3000, () -> MissionCanvas.board.posY == 18 && (Byte) room("state") == 0);
        Host.walkOut('6');
        assertEquals(1, IM.mode);
        assertEquals(1, MissionCanvas.roomIndex);
        assertEquals(18, MissionCanvas.board.posX);
        assertEquals(1, MissionCanvas.tileState[0][2]); // the room, pickups left
        Host.walkOut('4');
        assertEquals(8, IM.levelScreen.level);
        assertEquals(290, MissionCanvas.board.posX);
        // the lift stays at the stop it was left at, the pickup stays searched
        assertEquals(50, ((int[][]) room("blockPositions"))[1][1]);
        assertTrue(MissionCanvas.levelWidths[8][1] <= 0);
    }

    @Test
    public void shotsDestroyTheRobotForGood() throws Exception {
        freezeRobots();
        Host.key('0');
        Host.waitFor(2000, () -> (Byte) room("state") == 5);
        for (int shot = 1; shot <= 5; shot++) {
            Host.key('0');
            assertEquals(24 - shot, LevelScreen.coinCount);
            Host.waitFor(2000, () -> (Byte) room("state") == 5);
            if (shot < 5)
                assertEquals(5 - shot, MissionCanvas.levelKinds[8][0]);
        }
        Host.waitFor(2000, () -> MissionCanvas.levelKinds[8][0] < -5);
        Host.walkOut('4');
        Host.walkOut('6');
        assertTrue(MissionCanvas.levelKinds[8][0] < -5);
        assertNull(((AnimatedSprite[]) Host.get(LevelScreen.class, "actors"))[0]);
    }

    @Test
    public void robotHitRespawnsAtTheDoorTenMinutesLater() throws Exception {
        long start = MissionCanvas.startTime;
        IM.canvas.keyPressed('6');
        Host.waitFor(10000, () -> (Byte) room("state") == 7);
        IM.canvas.keyReleased('6');
        Host.waitFor(5000, () -> (Byte) room("state") == 0);
        assertEquals(0, MissionCanvas.board.posX);
        assertEquals(18, MissionCanvas.board.posY);
        assertTrue(MissionCanvas.startTime <= start - 600000L);
    }

    @Test
    public void chaserFollowsDownTheShaftHitsAndIsShotForGood() throws Exception {
        // room 21 by its lower right door; the chaser (actor 1) waits on band 2
        Host.toShaft(4, 7);
        Host.walkOut('4');
        assertEquals(21, IM.levelScreen.level);
        assertEquals(6, ((byte[][]) room("actorData"))[1][0]);
        Host.waitFor(8000, () -> chaser().posY > 160); // down through a lift's shaft
        // it comes on along the bottom floor while the player walks about, and the frames go on
        int x = chaser().posX;
        Host.set(IM.levelScreen, "effectTimer", (byte) 100);
        Host.hold('4', 300);
        assertTrue(chaser().posX > x);
        assertTrue((Byte) room("effectTimer") < 100);
        Host.waitFor(8000, () -> (Byte) room("state") == 7);
        Host.waitFor(5000, () -> (Byte) room("state") == 0);
        Host.waitFor(8000, () -> chaser().posY > 160);
        freezeRobots();
        Host.key('0');
        Host.waitFor(2000, () -> (Byte) room("state") == 5);
        Host.key('0');
        Host.waitFor(2000, () -> MissionCanvas.levelKinds[21][1] < -5);
        Host.walkOut('6');
        Host.walkOut('4');
        assertNull(((AnimatedSprite[]) Host.get(LevelScreen.class, "actors"))[1]);
    }

    @Test
    public void chaserIsShotFromAfarAndStaysBesideALiftItIsUnder() throws Exception {
        // room 21 with its lifts left at band 1 (lift 0) and band 0 (lift 1)
        Host.toShaft(4, 7);
        Host.walkOut('4');
        Host.walkOut('6');
        MissionCanvas.levelSlots[21] = new byte[] { 4, 3 };
        Host.walkOut('4');
        // under lift 0 with its flag set, as moveActor leaves it after rising into the platform;
        // the player stands by the lower right door
        MissionCanvas.board.setPosition(276, 168);
        chaser().setPosition(58, 115);
        ((byte[][]) room("animState"))[1][1] = 1;
        Thread.sleep(300);
        assertTrue(chaser().posX < 100);
        // a shot to the right reaches it from the far end of the band 2 floor
        freezeRobots();
        chaser().setPosition(150, 120);
        MissionCanvas.board.setPosition(16, 118);
        Host.hold('6', 80);
        Host.key('0');
        Host.waitFor(2000, () -> (Byte) room("state") == 5);
        Host.key('0');
        assertTrue(MissionCanvas.levelKinds[21][1] <= 0);
    }

    private static AnimatedSprite chaser() throws Exception {
        return ((AnimatedSprite[]) Host.get(LevelScreen.class, "actors"))[1];
    }

    @Test
    public void terminalResetsLiftsAndFreezesRobots() throws Exception {
        Host.hold('6', 150);
        Host.key('2');
        assertEquals((byte) 11, room("state"));
        Host.key('5'); // speed, none stored
        assertFalse((Boolean) room("purchaseOk"));
        LevelScreen.speedBoosts = 1;
        int[][] lifts = (int[][]) room("blockPositions");
        lifts[1][1] = 200;
        Host.key('5');
        assertTrue((Boolean) room("purchaseOk"));
        assertEquals(0, LevelScreen.speedBoosts);
        assertEquals(100, lifts[1][1]);
        LevelScreen.shieldBoosts = 1;
        Host.key('8');
        Host.key('5');
        assertEquals(0, LevelScreen.shieldBoosts);
        Host.key('8');
        Host.key('5'); // continue: the freeze starts
        assertEquals((byte) 0, room("state"));
        long freeze = (Long) room("freezeUntil") - System.currentTimeMillis();
        assertTrue(freeze > 9000 && freeze <= 10000);
    }

    @Test
    public void leftDoorLeadsBackAndCrossingMovesTheLiftStop() throws Exception {
        Host.walkOut('4');
        assertEquals(1, IM.mode);
        assertEquals(0, MissionCanvas.roomIndex);
        assertEquals(126, MissionCanvas.board.posX);
        assertTrue(MissionCanvas.board.isFlipped());
        assertEquals(1, MissionCanvas.tileState[0][2]);
        // room 17 is entered by its upper left door and left by its lower right one
        Host.toShaft(1, 0);
        Host.walkOut('6');
        assertEquals(17, IM.levelScreen.level);
        MissionCanvas.board.setPosition(300, 168);
        Host.walkOut('6');
        assertEquals(2, MissionCanvas.roomIndex);
        assertEquals(-96, MissionCanvas.offsets[1]);
    }

    @Test
    public void memoryRoomRoundsCancelsAndPays() throws Exception {
        Host.toShaft(4, 9);
        Host.walkOut('4');
        assertEquals(30, IM.levelScreen.level);
        Host.key('2');
        assertEquals((byte) 11, room("state"));
        int[] order = (int[]) room("memoryOrder");
        pick(order[0] == 0 ? 1 : 0); // wrong
        assertEquals((byte) 0, room("state"));
        Host.key('2');
        Host.key(-7);
        assertEquals((byte) 0, room("state"));
        Host.key('2');
        order = (int[]) room("memoryOrder");
        int x = (Integer) room("cursorX");
        Host.hold('6', 300);
        assertTrue((Integer) room("cursorX") > x);
        for (int round = 0; round < 3; round++)
            for (int cell : order)
                pick(cell);
        assertTrue((Integer) room("roundStage") >= 0);
        Host.waitFor(7000, () -> LevelScreen.speedBoosts + LevelScreen.shieldBoosts == 1);
        assertEquals(4, LevelScreen.roundSize);
        Host.walkOut('6');
        assertEquals(4, MissionCanvas.roomIndex);
        assertEquals(18, MissionCanvas.board.posX);
    }

    private static void pick(int cell) throws Exception {
        Host.set(IM.levelScreen, "cursorX", cell % 6 * 16);
        Host.set(IM.levelScreen, "cursorY", cell / 6 * 16);
        Host.key('5');
    }

    @Test
    public void everyDoorMeetsAShaftOpening() throws Exception {
        byte[][] layout = (byte[][]) Host.get(IM.canvas, "tileLayout");
        byte[][] moves = (byte[][]) Host.get(IM.canvas, "moveMap");
        byte[][][] shafts = (byte[][][]) Host.get(IM.canvas, "spriteMaps");
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                int room = layout[row][col] - 1;
                if (room < 0 || room >= 30)
                    continue;
                int header = MissionCanvas.loadLevel(room, null, null, null, null);
                byte[][] walls = MissionCanvas.readRoomMap(room);
                for (int side = 0; side < 2; side++) {
                    // the left door meets the right side of the shaft before, the right door the left
                    // side of the shaft after
                    int shaft = col - 1 + side;
                    int opening = -1;
                    for (int stop = 0; shaft >= 0 && shaft < 8 && stop < 2; stop++) {
                        byte[] cells = shafts[moves[row][shaft * 2 + 1] - 2][stop * 3];
                        if (side == 0 ? cells[3] == 12 : cells[1] == 2)
                            opening = stop;
                    }
                    int band = AnimatedSprite.unpackBits(header, 5 + 3 * side, 3, false);
                    int x = side == 0 ? 0 : 39;
                    String where = "room " + room + " side " + side;
                    if (opening < 0) {
                        assertTrue(where, walls[5 * band + 4][x] != 0);
                    } else {
                        assertEquals(where, opening, band / 2);
                        assertEquals(where, 0, walls[5 * band + 4][x]);
                    }
                }
            }
        }
    }
}
