/*
 * Toggles both lines of the settings scene (4), starting from sound off as set by the harness's no
 * answer. Afterwards GameEffect record 1 (sound) holds 1 and record 2 (vibration) holds 0. Because
 * restart resets both statics to true, the values read after it must come from those records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void toggledSettingsAreKeptForTheNextStart() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.chooseMenuItem(2);
        GameHarness.framesUntilScene(4);
        GameHarness.frames(12);
        GameHarness.press(-5);
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.press(-7);
        GameHarness.framesUntilScene(3);
        assertEquals(1, Storage.read("GameEffect", 1)[0]);
        assertEquals(0, Storage.read("GameEffect", 2)[0]);

        GameHarness.restart();
        assertTrue(SoundManager.isSoundEnabled());
        assertFalse(SoundManager.isVibrationEnabled());
    }
}
