/*
 * Plays the last level through to its end. All nine levels are opened in the stage record, and
 * level 9 is chosen on the third stage page. The player is then moved near the finish, and the
 * test follows the win through the credits and the score tally back to the main menu, checking a
 * 500-point bonus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
    @Test
    public void winningLevelNineShowsTheCreditsAndTheBonusTally() {
        GameHarness.toMainMenu();
        GameManager.loadStage();
        // Nine zero bytes are stored, the value WinTest finds in the Stage record for a level just
        // opened, so every level can be chosen.
        GameManager.saveStage(new byte[9]);
        GameScreen screen = GameHarness.chooseMode(false);
        for (int stage = 1; stage <= 2; stage++) {
            GameHarness.press(-4);
            // Each -4 starts a page slide, and the wait ends once stage reaches the target and
            // counter is back at 0, so the next key meets a settled page.
            for (int i = 0; i < 60 && (screen.stage != stage || screen.counter != 0); i++) {
                GameHarness.frames(1);
            }
        }
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.framesUntilMode(5);
        GameHarness.press(-6);
        assertEquals(9, screen.level);
        GameHarness.framesUntilMode(0);

        // With 900 units left, the race finishes well inside the 300-frame cap.
        screen.player.posX = screen.trackLength - 900;
        for (int i = 0; i < 300 && !screen.finished; i++) {
            GameHarness.frames(1);
        }
        int raceScore = GameManager.score;
        assertTrue(screen.player.hasWon);
        GameHarness.framesUntilMode(6);
        // the credits scroll faster while Down is held
        GameHarness.game.keyPressed(-2);
        GameHarness.frames(100);
        GameHarness.game.keyReleased(-2);
        GameHarness.framesUntilMode(2);
        // The tally counts displayedScore up toward GameManager.score, so the score is read only
        // after both match on level 9.
        for (int i = 0; i < 600 && (screen.level < 9 || screen.displayedScore != GameManager.score); i++) {
            GameHarness.frames(1);
        }
        assertEquals(raceScore + 500, GameManager.score);
        GameHarness.press(-6);
        assertEquals(3, GameHarness.game.getSceneIndex());
    }
}
