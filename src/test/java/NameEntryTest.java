/*
 * Puts scores straight into the name-entry scene (10) and checks the stored table. 4200 enters as
 * record 2 and shifts BRAVO to 3 and DELTA to 4, so OMEGA drops out. 2400, below the fifth score
 * of 3000, leaves SIGMA in place.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {
    @Test
    public void aQualifyingScoreIsEnteredAndALowOneLeftOut() throws Exception {
        GameManager game = GameHarness.toMainMenu();
        GameManager.score = 4200;
        game.setScene((byte) 10);
        GameHarness.frames(2);
        // These four keys edit the default name into "C AAA", the name asserted below.
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-4);
        GameHarness.press(-1);
        GameHarness.press(-6);
        assertEquals(7, game.getSceneIndex());
        assertEquals("ALPHA 5000", HighScoreTest.entry(1));
        assertEquals("C AAA 4200", HighScoreTest.entry(2));
        assertEquals("BRAVO 4000", HighScoreTest.entry(3));
        assertEquals("SIGMA 3000", HighScoreTest.entry(5));

        GameManager.score = 2400;
        game.setScene((byte) 10);
        GameHarness.press(-6);
        assertEquals(7, game.getSceneIndex());
        assertEquals("SIGMA 3000", HighScoreTest.entry(5));
    }
}
