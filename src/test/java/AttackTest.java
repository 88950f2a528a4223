/*
 * Starts a game and fights the nearer bandit until one strike lands. It checks the damage against
 * the attack formula, that a floating number shows it, and that the hit counter turns into energy
 * once it times out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest {
    @Test
    public void fireStrikesAnEnemyInReachAndTheHitsTurnIntoEnergy() throws Exception {
        GameRunner.newGame();
        GameRunner.walkToTheEnemies();
        Enemy enemy = GameRunner.enemy(1);
        int full = enemy.health;
        GameRunner.fight(enemy, () -> enemy.health < full);

        // attack² / (defence + attack), times 85..115 % or, on a critical, 170..230 %
        int attack = GameState.getInstance().getMaxStat(4), base = attack * attack / (enemy.getStat2((byte) 6) + attack);
        int damage = full - enemy.health;
        assertTrue(damage + " from base " + base, damage >= base * 85 / 100 && damage <= base * 115 / 100
                || damage >= base * 85 / 50 && damage <= base * 115 / 50);
        boolean numberShown = false;
        for (int[] effect : (int[][]) GameRunner.field(PlayScreen.getInstance(), "effects")) {
            numberShown |= effect[0] > 0 && effect[2] == damage;
        }
        assertTrue("the damage number shows", numberShown);

        int hits = (Integer) GameRunner.field(PlayScreen.getInstance(), "hitCount");
        assertTrue(hits >= 1);
        GameState.energy = 0;
        GameRunner.waitFor("the counter to time out", () -> (Integer) GameRunner.field(PlayScreen.getInstance(), "hitCount") == 0);
        // Energy is zeroed first so only the converted hits count; 13 hits must give at least 6 +
        // 10 = 16.
        assertTrue("the hits became energy", GameState.energy >= hits / 2 + hits / 10 * 10);
    }
}
