/*
 * Gives the player item 10 and places it 100 units ahead of the rival. Confirming leaves a
 * projectile, which within 60 frames stuns the rival and is then gone.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrapTest {
    @Test
    public void aTrapLeftBehindKnocksTheRivalDown() {
        GameScreen race = GameHarness.toRace();
        GameHarness.frames(20);
        race.player.item = 10;
        race.player.posX = race.rival.posX + 100;
        GameHarness.press(-5);
        GameHarness.frames(1);
        assertTrue(race.player.hasProjectiles());
        for (int i = 0; i < 60 && !race.rival.stunned; i++) {
            GameHarness.frames(1);
        }
        assertTrue(race.rival.stunned);
        assertFalse(race.player.hasProjectiles());
    }
}
