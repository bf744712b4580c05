/*
 * Tests for saving and restoring a game, driven through Host key presses and read back from the
 * "IMM" record store. The tests run in name order because each builds on the records left by the
 * one before: a_ needs an empty store, b_ writes the first save, c_ fills and then overflows the
 * slots, and d_ replaces the next oldest.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save from the puzzle screen, Continue, the four slots and the save on a host pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    /**
     * The first '5' opens the puzzle screen and '2' moves its cursor. The second '5' sets the
     * canvas "deadline", which must lie more than 1.5 s ahead so that the '8' and '5' that follow
     * arrive before it passes.
     */
    private static void save() throws Exception {
        Host.key('5');
        Host.key('2');
        Host.key('5');
        assertTrue((Long) Host.get(IM.canvas, "deadline") > System.currentTimeMillis() + 1500);
        Host.key('8');
        Host.key('5');
    }

    /**
     * Reads the index store as name/data record pairs and takes the name from each odd record (1,
     * 3, 5, ...). Four records give two names.
     */
    private static String[] names() throws Exception {
        RecordStore store = RecordStore.openRecordStore("IMM", false);
        String[] names = new String[store.getNumRecords() / 2];
        for (int k = 0; k < names.length; k++)
            names[k] = new String(store.getRecord(1 + 2 * k));
        store.closeRecordStore();
        return names;
    }

    /**
     * This must run first, while no save exists: the Continue screen (6) ignores the select key
     * and only going back returns to the main menu (4).
     */
    @Test
    public void a_continueWithNothingSavedListsNothing() throws Exception {
        Host.key(-2);
        Host.key(-6);
        assertEquals(6, IM.currentScreen);
        Host.key(-6);
        assertEquals(6, IM.currentScreen);
        Host.key(-7);
        assertEquals(4, IM.currentScreen);
    }

    @Test
    public void b_saveThenContinueRestoresTheGame() throws Exception {
        Host.newGame();
        Host.walkOut('6');
        MissionCanvas.levelWidths[8][2] = 0; // searched
        Host.walkOut('4');
        LevelScreen.score = 1234;
        LevelScreen.coinCount = 30;
        LevelScreen.speedBoosts = 2;
        LevelScreen.shieldBoosts = 3;
        MissionCanvas.puzzleCount = 5;
        MissionCanvas.startTime = System.currentTimeMillis() - 3600000L;
        byte[] order = MissionCanvas.solution.clone();
        byte[][] map = new byte[6][];
        for (int row = 0; row < 6; row++)
            map[row] = MissionCanvas.tileState[row].clone();
        // The index must now hold exactly one entry, the current player "A".
        save();
        assertArrayEquals(new String[] { "A" }, names());

        // Starting a new game between the save and Continue replaces every value set above, so the
        // checks below can only pass if Continue restored them.
        IM.instance.showScreen((byte) 4);
        Host.newGame();
        IM.instance.showScreen((byte) 4);
        Host.key(-2);
        Host.key(-6);
        Host.key(-6);
        Host.waitFor(3000, () -> (Byte) Host.get(IM.canvas, "state") == 1);
        assertEquals("A", IM.playerName);
        assertEquals(1234, LevelScreen.score);
        assertEquals(30, LevelScreen.coinCount);
        assertEquals(2, LevelScreen.speedBoosts);
        assertEquals(3, LevelScreen.shieldBoosts);
        assertEquals(5, MissionCanvas.puzzleCount);
        assertArrayEquals(order, MissionCanvas.solution);
        assertArrayEquals(map, MissionCanvas.tileState);
        assertEquals(0, MissionCanvas.levelWidths[8][2]);
        assertEquals(2, MissionCanvas.levelSlots[8].length);
        assertNull(MissionCanvas.levelKinds[9]);
        // The restored start time must again lie an hour back; the 10 s window covers the time the
        // test takes to run.
        long played = System.currentTimeMillis() - MissionCanvas.startTime;
        assertTrue(played >= 3600000L && played < 3610000L);
    }

    @Test
    public void c_slotsTakeNewNamesKeepTheirOwnAndReplaceTheOldest() throws Exception {
        // The 20 ms sleeps give each save a distinct time. "A" already has a slot from b_, so it
        // keeps it, and B, C and D take the three free ones.
        for (String name : new String[] { "B", "A", "C", "D" }) {
            IM.playerName = name;
            Thread.sleep(20);
            save();
        }
        assertArrayEquals(new String[] { "A", "B", "C", "D" }, names());
        IM.playerName = "E"; // the index keeps each name's first save time: A's is the oldest
        save();
        assertArrayEquals(new String[] { "E", "B", "C", "D" }, names());
        // Each slot has its own store ("IM1" for the first), whose first record starts with the
        // name padded with spaces to 8 characters.
        RecordStore slot = RecordStore.openRecordStore("IM1", false);
        assertEquals("E       ", new String(slot.getRecord(1), 0, 8));
        slot.closeRecordStore();
    }

    @Test
    public void d_hostPauseInARoomSaves() throws Exception {
        // Pausing the host while the player is in a room saves by itself. B is now the oldest
        // first save, so F takes its slot, index 1.
        IM.playerName = "F";
        Host.walkOut('6');
        IM.instance.pauseApp();
        assertEquals("F", names()[1]); // replaced B, the oldest
    }
}
