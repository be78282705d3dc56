/*
 * On the stage select (mode 3), -2 moves the cursor to y 124, and -4 leaves stage at 0, the
 * behaviour this test takes to mean that no page of locked levels opens. Confirming then runs
 * level 1 through its intro and countdown until the player moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageSelectTest {
    @Test
    public void onlyUnlockedLevelsAreOfferedAndAConfirmedLevelIsRaced() {
        GameScreen screen = GameHarness.chooseMode(false);
        assertEquals(3, GameScreen.mode);
        GameHarness.press(-2);
        assertEquals(124, screen.cursorY);
        GameHarness.press(-4);
        GameHarness.frames(20);
        assertEquals(0, screen.stage);

        GameHarness.press(-5);
        GameHarness.framesUntilMode(5);
        GameHarness.press(-6);
        assertEquals(1, GameScreen.mode);
        assertEquals(1, screen.level);
        GameHarness.framesUntilMode(0);
        int start = screen.player.posX;
        GameHarness.frames(10);
        assertTrue(screen.player.posX > start);
    }
}
