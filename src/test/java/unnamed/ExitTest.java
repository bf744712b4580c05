package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit shows the copyright screen for 3 s, then the MIDlet ends. */
public class ExitTest {

    @Test
    public void exitShowsTheCopyrightThenEnds() throws Exception {
        Host.start();
        Host.key(-1); // Exit
        Host.key(-6);
        Thread.sleep(2000);
        assertSame(IM.instance, MIDletBridge.getCurrentMIDlet());
        Host.waitFor(3000, () -> MIDletBridge.getCurrentMIDlet() != IM.instance);
        assertNotSame(IM.instance, MIDletBridge.getCurrentMIDlet());
    }
}
