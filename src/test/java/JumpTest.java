/*
 * Checks the jump against low obstacles, those of type 2 or 7. A runner put 100 units before one
 * runs into it, is stunned and consumes it. A runner who presses -1 within 40 units of the next
 * one passes it unstunned and leaves it unconsumed.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JumpTest {
    /**
     * Returns the first obstacle in array order that lies past x and is low; if there is none, the
     * test fails.
     */
    static Actor lowObstacleAfter(GameScreen race, int x) {
        for (int i = 0; i < race.playerObstacles.length; i++) {
            Actor obstacle = race.playerObstacles[i];
            if (obstacle.posX > x && (obstacle.type == 2 || obstacle.type == 7)) {
                return obstacle;
            }
        }
        throw new AssertionError("no low obstacle after " + x);
    }

    @Test
    public void aJumpClearsTheObstacleThatCrashesARunnerRunningIntoIt() {
        GameScreen race = GameHarness.toRace();
        Runner player = race.player;
        GameHarness.frames(50);
        // Searching from 150 past the runner picks an obstacle the runner has not yet reached.
        Actor first = lowObstacleAfter(race, player.posX + 150);
        player.posX = first.posX - 100;
        for (int i = 0; i < 40 && !player.stunned; i++) {
            GameHarness.frames(1);
        }
        assertTrue(player.stunned);
        assertTrue(first.consumed);

        GameHarness.frames(50);
        Actor second = lowObstacleAfter(race, player.posX + 150);
        player.posX = second.posX - 100;
        // Frames run until the gap is 40 or less, so the jump starts at that distance.
        while (second.posX - player.posX > 40) {
            GameHarness.frames(1);
        }
        GameHarness.press(-1);
        for (int i = 0; i < 30; i++) {
            GameHarness.frames(1);
            assertFalse(player.stunned);
        }
        assertFalse(second.consumed);
        // Being more than 30 past the obstacle shows the runner got over it, not just stopped
        // short.
        assertTrue(player.posX > second.posX + 30);
    }
}
