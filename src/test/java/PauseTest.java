/*
 * Pauses a race twice and checks that the same GameScreen object goes on moving. The first time,
 * the race is resumed by confirming in the pause menu (scene 6). The second time, the test leaves
 * for the main menu and takes its first item, which resumes the kept race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pausedRacesResumeFromThePauseMenuAndFromTheTitle() {
        GameScreen race = GameHarness.toRace();
        GameManager game = GameHarness.game;
        GameHarness.frames(20);
        GameHarness.press(-7);
        assertEquals(6, game.getSceneIndex());
        int x = race.player.posX;
        // The position is taken before ten paused frames, so the later check shows movement only
        // after the resume.
        GameHarness.frames(10);
        GameHarness.press(-5);
        assertSame(race, game.scenes[11]);
        assertEquals(11, game.getSceneIndex());
        assertEquals(0, GameScreen.mode);
        GameHarness.frames(5);
        assertTrue(race.player.posX > x);

        GameHarness.press(-7);
        // Down twice then confirm in the pause menu leads to the main menu, scene 3.
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertEquals(3, game.getSceneIndex());
        x = race.player.posX;
        GameHarness.frames(12);
        // While a game is kept, item 0 is RESUME GAME, as chooseMode also assumes when it picks
        // index 1 for NEW GAME.
        GameHarness.press(-5);
        GameHarness.framesUntilScene(11);
        assertSame(race, game.scenes[11]);
        GameHarness.frames(5);
        assertTrue(race.player.posX > x);
    }
}
