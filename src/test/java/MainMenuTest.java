/*
 * Checks that NEW GAME, the first main-menu item, opens the mode choice (scene 12) and resets
 * GameManager.score, here from 700 to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void theTitleLeadsToTheMenuAndNewGameToTheModeChoice() {
        GameManager game = GameHarness.toMainMenu();
        assertEquals(3, game.getSceneIndex());
        GameManager.score = 700;
        GameHarness.chooseMenuItem(0);
        GameHarness.framesUntilScene(12);
        assertEquals(0, GameManager.score);
    }
}
