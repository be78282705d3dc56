import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RivalShadowTest {
    @Test
    public void theRivalsShadowIsCutAtTheObstacleItStandsOnWhereverThePlayerIs() {
        GameScreen race = GameHarness.toRace();
        GameHarness.frames(20);
        int i = 0;
        while (race.rivalObstacles[i].type != 7) {
            i++;
        }
        race.rival.posX = race.rivalObstacles[i].posX;
        race.player.posX = race.rival.posX + 300;
        GameHarness.frames(1);
        // the rival stands just past the obstacle's left edge: the cut lies within its shadow
        assertTrue(race.rival.overlap < 0 && race.rival.overlap > -GameData.frameWidths[47]);
    }
}
