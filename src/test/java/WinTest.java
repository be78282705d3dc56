/*
 * Wins level 1 by moving the player 900 units from the end. It checks that the score equals
 * timeLeft times 10, that two presses of -6 start level 2, and that byte 1 of Stage record 1 is
 * then 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest {
    @Test
    public void aWonLevelAddsTheTimeLeftAndUnlocksTheNext() {
        GameScreen race = GameHarness.toRace();
        GameHarness.frames(50);
        race.player.posX = race.trackLength - 900;
        for (int i = 0; i < 300 && !race.finished; i++) {
            GameHarness.frames(1);
        }
        assertTrue(race.player.hasWon);
        assertEquals(race.timeLeft * 10, GameManager.score);
        GameHarness.framesUntilMode(2);
        GameHarness.press(-6);
        GameHarness.press(-6);
        assertEquals(1, GameScreen.mode);
        assertEquals(2, race.level);
        assertEquals(0, Storage.read("Stage", 1)[1]);

        GameManager game = GameHarness.game;
        // With lock reset to 0, the stage select's -2 moves the cursor to y 145, where
        // StageSelectTest finds 124.
        game.setLock((byte) 0);
        game.setScene((byte) 11);
        GameScreen next = (GameScreen) game.scenes[11];
        GameHarness.press(-2);
        assertEquals(145, next.cursorY);
    }
}
