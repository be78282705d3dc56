/*
 * Checks that GameScreen.finishFlash, a static flag that outlives one race, is cleared when a race
 * left during its photo finish is followed by a new race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinishTest {
    @Test
    public void aRaceLeftInThePhotoFinishDoesNotFlashTheNext() {
        GameScreen race = GameHarness.toRace();
        GameHarness.frames(20);
        // Both runners are 60 short of finishX on the same frame, which sets the flash.
        race.player.posX = race.finishX - 60;
        race.rival.posX = race.finishX - 60;
        GameHarness.frames(1);
        assertTrue(GameScreen.finishFlash);
        GameHarness.press(-6);
        assertEquals(3, GameHarness.game.getSceneIndex());
        GameHarness.frames(12);

        GameHarness.toRace();
        assertFalse(GameScreen.finishFlash);
    }
}
