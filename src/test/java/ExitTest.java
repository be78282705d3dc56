/*
 * Checks that -7 on the main menu ends the MIDlet, seen when MicroEmulator's current MIDlet
 * changes within 40 waits of 50 ms.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitOnTheMainMenuDestroysTheMidlet() {
        GameHarness.toMainMenu();
        GameHarness.press(-7);
        for (int wait = 0; wait < 40 && MIDletBridge.getCurrentMIDlet() == GameHarness.midlet; wait++) {
            GameHarness.sleep(50);
        }
        assertNotSame(GameHarness.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
