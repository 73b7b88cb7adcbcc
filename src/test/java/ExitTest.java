/*
 * Starts the MIDlet in the emulator, presses Exit on the menu, and checks that MicroEmulator's
 * bridge no longer holds a context for the running instance.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ExitTest {

    @Test
    public void exitOnTheMenuEndsTheMIDlet() {
        Host.start();
        assertNotNull(MIDletBridge.getMIDletContext(Star.instance));
        Host.press(Star.menuList, "cmdExit");
        assertNull(MIDletBridge.getMIDletContext(Star.instance));
    }
}
