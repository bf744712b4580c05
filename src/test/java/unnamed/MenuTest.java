/*
 * Checks the menus in the headless host, which all tests share without a reset, so each test ends
 * back on the main menu. Keys are the codes the canvas receives: -1 up, -2 down, -6 Select and -7
 * Back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the main menu, the settings and the help. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void startRunsTheSplashThenShowsTheMainMenu() throws Exception {
        // all three logos were shown before the menu
        assertEquals((byte) 3, Host.get(MissionCanvas.class, "splashIndex"));
        assertEquals(4, IM.currentScreen);
        assertEquals(2, IM.mode);
    }

    @Test
    public void mainMenuWrapsAtBothEndsAndOpensTheItem() throws Exception {
        Host.key(-1); // New game -> Exit
        Host.key(-1); // -> Help
        Host.key(-6);
        assertEquals(9, IM.currentScreen);
        Host.key(-7);
        Host.key(-1); // -> Exit
        Host.key(-2); // -> New game
        Host.key(-6);
        assertEquals(5, IM.currentScreen);
        Host.key(-7);
        assertEquals(4, IM.currentScreen);
    }

    @Test
    public void settingsToggleSoundAndVibration() throws Exception {
        // Starting from 0 makes each Select toggle from a known value: sound adds 4 and vibration
        // adds 2, so the checks expect 4, then 6, then 4.
        IM.settings = 0;
        // Two downs from New game reach Settings.
        Host.key(-2);
        Host.key(-2);
        Host.key(-6);
        assertEquals(8, IM.currentScreen);
        Host.key(-6);
        assertEquals(4, IM.settings);
        Host.key(-2);
        Host.key(-6);
        assertEquals(6, IM.settings);
        Host.key(-6);
        assertEquals(4, IM.settings);
        Host.key(-7);
        assertEquals(4, IM.currentScreen);
        // Settings go back to 0 so that no later test plays tones.
        IM.settings = 0;
    }

    @Test
    public void helpPagesUpAndDownAndGoesBack() throws Exception {
        Host.key(-1);
        Host.key(-1);
        Host.key(-6);
        assertEquals(9, IM.currentScreen);
        // Pixels of the first help page, compared after paging down and back up.
        int[] first = screen();
        Host.key(-2);
        assertFalse(Arrays.equals(first, screen()));
        Host.key(-1);
        assertTrue(Arrays.equals(first, screen()));
        Host.key(-7);
        assertEquals(4, IM.currentScreen);
    }

    private static int[] screen() {
        Image img = Image.createImage(176, 210);
        IM.menuScreen.paint(img.getGraphics());
        int[] rgb = new int[176 * 210];
        // Reads the pixels row by row, with a scan length of 176, into one flat array.
        img.getRGB(rgb, 0, 176, 0, 0, 176, 210);
        return rgb;
    }
}
