/*
 * Checks that a bandit stays at its home point for 30 frames while the hero is far away. Once the
 * hero walks near, health must drop from a strike and at least one of the two bandits must have
 * left home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyStrikeTest {
    @Test
    public void enemiesComeToTheHeroAndStrikeIt() throws Exception {
        GameRunner.newGame();
        Enemy enemy = GameRunner.enemy(1);
        GameRunner.frames(30);
        assertEquals("it waits while the hero is far", enemy.homeX, enemy.x);
        GameRunner.walkToTheEnemies();
        int full = GameState.health;
        GameRunner.waitFor("a strike", () -> GameState.health < full);
        Enemy other = GameRunner.enemy(0);
        assertTrue("it came at the hero", enemy.x != enemy.homeX || enemy.y != enemy.homeY || other.x != other.homeX || other.y != other.homeY);
    }
}
