/*
 * Answers the first-start sound prompt with no and checks the stored values: record 1 is 0 and
 * record 2 is 1. Restart resets soundEnabled to true, so a false value afterwards shows the record
 * was read; the game still opens on scene 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundPromptTest {
    @Test
    public void theAnswerIsStoredAndReadAtTheNextStart() throws Exception {
        GameHarness.start();
        GameHarness.press(-7);
        assertEquals(1, GameHarness.game.getSceneIndex());
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(0, Storage.read("GameEffect", 1)[0]);
        assertEquals(1, Storage.read("GameEffect", 2)[0]);

        GameHarness.restart();
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(0, GameHarness.game.getSceneIndex());
    }
}
