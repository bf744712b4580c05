/*
 * Tests for name entry, starting a new game, riding the shaft, the puzzle screen and both kinds of
 * pause, all driven by Host key presses. The order of these tests is not fixed, so each one starts
 * its own game and the @After method returns to the main menu (screen 4).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Name entry, a new game, the shaft, the puzzle screen and pause. */
public class ShaftTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @After
    public void toMainMenu() throws Exception {
        // Screen 4 is the main menu; returning to it after each test keeps one test's screen from
        // leaking into the next.
        IM.instance.showScreen((byte) 4);
    }

    @Test
    public void nameEntryTypesByMultiTapDeletesAndKeepsEightLetters() throws Exception {
        Host.key(-6);
        Host.key(-6); // no name: stays
        assertEquals(5, IM.currentScreen);
        Host.key('2');
        Host.key('2'); // B
        Host.key('3'); // another key commits: BD
        assertEquals("BD", Host.get(IM.menuScreen, "buffer").toString());
        Host.key(-7);
        assertEquals("B", Host.get(IM.menuScreen, "buffer").toString());
        // The buffer holds "B", and the loop types A and D five times, which would make 11
        // letters. Only 8 are kept, so the buffer stops at "BADADADA".
        for (int i = 0; i < 5; i++) {
            Host.key('2');
            Host.key('3');
        }
        assertEquals("BADADADA", Host.get(IM.menuScreen, "buffer").toString());
        Host.key(-6);
        assertEquals("BADADADA", IM.playerName);
        assertEquals(1, IM.mode);
    }

    @Test
    public void newGameStartsFreshEachTime() throws Exception {
        Host.newGame();
        byte[] order = MissionCanvas.solution;
        LevelScreen.score = 900;
        LevelScreen.coinCount = 3;
        LevelScreen.shieldBoosts = 2;
        LevelScreen.bonusAwarded2 = true;
        MissionCanvas.puzzleCount = 7;
        // Dirty the state that a new game must reset: score, coins, boosts, bonus flag, puzzle
        // count, room data and the map.
        MissionCanvas.levelKinds[3] = new byte[2];
        MissionCanvas.tileState[5][5] = 4;
        IM.instance.showScreen((byte) 4);
        Thread.sleep(50);
        Host.newGame();
        assertEquals(0, LevelScreen.score);
        // A fresh game starts with 24 coins and the player at x = 73. A new solution array is
        // built each time, so the old reference must differ.
        assertEquals(24, LevelScreen.coinCount);
        assertEquals(0, LevelScreen.shieldBoosts);
        assertEquals(false, LevelScreen.bonusAwarded2);
        assertEquals(0, MissionCanvas.puzzleCount);
        assertNull(MissionCanvas.levelKinds[3]);
        assertEquals(0, MissionCanvas.tileState[5][5]);
        assertNotNull(MissionCanvas.solution);
        assertNotSame(order, MissionCanvas.solution);
        assertEquals(73, MissionCanvas.board.posX);
    }

    @Test
    public void shaftWalksRidesToTheNextOpeningAndMarksTheMap() throws Exception {
        Host.newGame();
        // the map marks the shaft where the player stands
        assertEquals(7, MissionCanvas.tileState[0][1]);
        Host.key('8');
        // the lift rides past the closed stop to the next one with an opening
        Host.waitFor(3000, () -> MissionCanvas.offsets[1] == -288);
        // Checking again after 300 ms proves the lift stopped at -288 and did not pass it.
        Thread.sleep(300);
        assertEquals(-288, MissionCanvas.offsets[1]);
        // The map now marks the shaft one row lower, at row 1, where the player arrived.
        assertEquals(5, MissionCanvas.tileState[1][1]);
        Host.key('2');
        Host.waitFor(3000, () -> MissionCanvas.offsets[1] == 0);
        Host.key('4');
        // From the start x of 73, '4' moves the player left and '6' moves back right.
        int x = MissionCanvas.board.posX;
        assertTrue(x < 73);
        Host.key('6');
        assertTrue(MissionCanvas.board.posX > x);
    }

    @Test
    public void puzzleScreenMovesItsCursorAndGoesBack() throws Exception {
        Host.newGame();
        Host.key('5');
        assertEquals((byte) 2, Host.get(IM.canvas, "state"));
        assertEquals((byte) 6, Host.get(IM.canvas, "cursorRow"));
        Host.key('2');
        Host.key('2');
        assertEquals((byte) 4, Host.get(IM.canvas, "cursorRow"));
        // The cursor is held at row 6: the three presses go 4, 5, 6 and then stay at 6.
        Host.key('8');
        Host.key('8');
        Host.key('8');
        assertEquals((byte) 6, Host.get(IM.canvas, "cursorRow"));
        Host.key('5');
        assertEquals((byte) 1, Host.get(IM.canvas, "state"));
    }

    @Test
    public void pauseContinuesPastThePauseOrGoesToTheMainMenu() throws Exception {
        Host.newGame();
        long start = MissionCanvas.startTime;
        Host.key(-7);
        assertEquals(7, IM.currentScreen);
        assertEquals(2, IM.mode);
        // A 1 s pause must move startTime forward by at least 1 s so the paused time is not
        // counted as play time.
        Thread.sleep(1000);
        Host.key(-6);
        assertEquals(1, IM.mode);
        assertTrue(MissionCanvas.startTime - start >= 1000);
        // Pausing again, moving the selection and confirming leaves for the main menu.
        Host.key(-7);
        Host.key(-2);
        Host.key(-6);
        assertEquals(4, IM.currentScreen);
    }

    @Test
    public void hostPauseAndStartGoOnWithTheSameGame() throws Exception {
        Host.newGame();
        MissionCanvas canvas = IM.canvas;
        // Stopping and starting the app keeps the same canvas object. It reopens on the pause menu
        // (7), and resuming lets the player walk again.
        IM.instance.pauseApp();
        IM.instance.startApp();
        Thread.sleep(300);
        assertSame(canvas, IM.canvas);
        // the canvas was hidden and shown again: the pause menu goes on with the game
        assertEquals(7, IM.currentScreen);
        Host.key(-6);
        assertEquals(1, IM.mode);
        Host.key('4');
        assertTrue(MissionCanvas.board.posX < 73);
    }
}
