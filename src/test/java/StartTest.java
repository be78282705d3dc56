/*
 * Checks that after start and five frames the game still shows scene 0, the sound prompt.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsOnTheSoundPrompt() {
        GameManager game = GameHarness.start();
        GameHarness.frames(5);
        assertEquals(0, game.getSceneIndex());
    }
}
