/*
 * Lets the rival win level 1 twice by moving it 300 units from the track's end. After the first
 * loss, -6 replays level 1 from its countdown (mode 1); after the second, -7 leaves for the main
 * menu (scene 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LossTest {
    @Test
    public void aLostLevelIsRetriedThenLeftForTheMainMenu() {
        GameScreen race = GameHarness.toRace();
        GameHarness.frames(50);
        race.rival.posX = race.trackLength - 300;
        GameHarness.framesUntilMode(2);
        assertFalse(race.player.hasWon);
        GameHarness.press(-6);
        assertEquals(1, GameScreen.mode);
        assertEquals(1, race.level);

        GameHarness.framesUntilMode(0);
        race.rival.posX = race.trackLength - 300;
        GameHarness.framesUntilMode(2);
        GameHarness.press(-7);
        assertEquals(3, GameHarness.game.getSceneIndex());
    }
}
