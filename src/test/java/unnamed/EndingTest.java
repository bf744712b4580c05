/*
 * Drives the game's endings in the headless host. Before each test the main menu is forced and a
 * new game is started, because every test shares the static game state held by IM and
 * MissionCanvas. Private fields are read and set through Host's reflection helpers, and play time
 * is simulated by moving MissionCanvas.startTime back instead of waiting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** All pieces found, the exit door, the time-out and a new game after them. */
public class EndingTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Before
    public void newGame() throws Exception {
        // Forcing screen 4 first lets newGame's key presses start from the main menu, whatever the
        // previous test left.
        IM.instance.showScreen((byte) 4);
        Host.newGame();
    }

    private static Object room(String name) throws Exception {
        return Host.get(IM.levelScreen, name);
    }

    private static void findAllPieces() {
        // Gives each of the first 36 slots a nonzero piece number, from 1 to 36, and sets the
        // count to match.
        for (int i = 0; i < 36; i++)
            MissionCanvas.solution[i] = (byte) (i + 1);
        MissionCanvas.puzzleCount = 36;
    }

    /** Into room 6 by its lower left door, robots frozen. */
    private static void enterExitRoom() throws Exception {
        Host.toShaft(4, 7);
        Host.walkOut('6');
        assertEquals(6, IM.levelScreen.level);
        // A minute of freeze keeps a robot hit from sending the player back during the test.
        Host.set(IM.levelScreen, "freezeUntil", System.currentTimeMillis() + 60000L);
    }

    @Test
    public void allPiecesShowTheMessageForThreeSecondsThenTheExitEnds() throws Exception {
        enterExitRoom();
        findAllPieces();
        Host.waitFor(1000, () -> (Integer) Host.get(LevelScreen.class, "gameFlag") == 13);
        long left = (Long) room("completionUntil") - System.currentTimeMillis();
        // About 3 s must remain, which leaves up to 500 ms for the wait above and the frame that
        // set the deadline.
        assertTrue(left > 2500 && left <= 3000);
        // Short steps to the right until x 140, where the exit door is.
        while (MissionCanvas.board.posX < 140)
            Host.hold('6', 80);
        MissionCanvas.startTime = System.currentTimeMillis() - 7200000L; // two hours played
        Host.key('2');
        assertEquals((byte) 2, room("endPhase"));
        assertEquals(14400, LevelScreen.score, 2);
        Host.key('5'); // no key ends the game before the ranking
        Host.waitFor(10000, () -> (Byte) room("endPhase") == 5);
        // Kept to check that the next game deals a different piece order.
        byte[] order = MissionCanvas.solution.clone();
        Host.key('5');
        assertEquals(4, IM.currentScreen);
        assertEquals(2, IM.mode);

        // a new game after the ending starts fresh, and can be completed again
        LevelScreen.bonusAwarded1 = true;
        Host.newGame();
        assertEquals(0, LevelScreen.score);
        assertEquals(24, LevelScreen.coinCount);
        assertEquals(0, LevelScreen.speedBoosts + LevelScreen.shieldBoosts);
        assertEquals(false, LevelScreen.bonusAwarded1);
        assertNotEquals(Arrays.toString(order), Arrays.toString(MissionCanvas.solution));
        assertNull(MissionCanvas.levelKinds[6]);
        // The new game's clock was restarted less than 2 s ago.
        assertTrue(System.currentTimeMillis() - MissionCanvas.startTime < 2000);
        enterExitRoom();
        assertEquals(0, Host.get(LevelScreen.class, "gameFlag"));
        findAllPieces();
        Host.waitFor(1000, () -> (Integer) Host.get(LevelScreen.class, "gameFlag") == 13);
    }

    @Test
    public void timeOutCountsDownShowsTheScoreThenTheMainMenu() throws Exception {
        Host.walkOut('6');
        // 21600000 ms is six hours, the full time allowed.
        MissionCanvas.startTime = System.currentTimeMillis() - 21600000L;
        Host.waitFor(1000, () -> (Byte) room("state") == 12);
        long left = (Long) room("countdownEnd") - System.currentTimeMillis();
        // The countdown has about 9 s left.
        assertTrue(left > 8000 && left <= 9000);
        Host.waitFor(10000, () -> (Long) room("countdownEnd") < System.currentTimeMillis());
        Host.key('5'); // the time-up screen waits 3 s for a key
        assertEquals(0, IM.mode);
        // Waits out the 3 s in which the time-up screen ignores keys.
        Thread.sleep(3000);
        Host.key('5');
        assertEquals(4, IM.currentScreen);
        assertEquals(2, IM.mode);
    }
}
