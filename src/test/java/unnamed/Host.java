package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and sends keys as the host does. */
class Host {

    /** Starts the host and waits through the splash for the main menu. */
    static void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.IM" });
        waitFor(20000, () -> IM.currentScreen == 4 && IM.mode == 2);
        IM.settings = 0; // no tones from a machine without sound
    }

    static void waitFor(long ms, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, leaving a few frames for the game to take it. */
    static void key(int code) throws Exception {
        hold(code, 200);
    }

    static void hold(int code, long ms) throws Exception {
        IM.canvas.keyPressed(code);
        Thread.sleep(ms);
        IM.canvas.keyReleased(code);
        Thread.sleep(100);
    }

    /** From the main menu: a new game for the player "A". */
    static void newGame() throws Exception {
        key(-6);
        key('2');
        key(-6);
        waitFor(3000, () -> IM.mode == 1 && MissionCanvas.startTime > 0);
    }

    /** Walks the way the key goes until the mode changes: into a room or out of one. */
    static void walkOut(int key) throws Exception {
        int mode = IM.mode;
        IM.canvas.keyPressed(key);
        waitFor(10000, () -> IM.mode != mode);
        IM.canvas.keyReleased(key);
        Thread.sleep(200);
    }

    /** Puts the shaft at a stop of a column, as the lift and the walk would. */
    static void toShaft(int column, int stop) {
        MissionCanvas.roomIndex = (byte) column;
        MissionCanvas.offsets[1] = -96 * stop;
        IM.mode = 1;
        IM.canvas.startLevel(0);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
