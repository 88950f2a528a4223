/*
 * Kills one bandit while the other is held still. It then checks that the bandit is hidden with
 * zero health, that the experience lifts the hero to level 2 and refills health and energy, and
 * that gold rose and messages 5 and 3 were queued.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyDefeatTest {
    @Test
    public void aDefeatedEnemyVanishesAndGivesExperienceGoldAndALevel() throws Exception {
        GameRunner.newGame();
        GameRunner.walkToTheEnemies();
        Enemy enemy = GameRunner.enemy(1);
        int gold = GameState.gold, queued = GameRunner.queueTail();
        assertEquals(1, GameState.level);
        GameRunner.enemy(0).setEffect(1, 0, 30000); // the other bandit stands stunned
        // Zero energy makes the 200 checked below a refill rather than leftover energy.
        GameState.energy = 0;
        GameRunner.fight(enemy, () -> enemy.hidden);

        assertEquals(0, enemy.health);
        assertTrue("off the screen's sprite list", !enemy.isOnScreen());
        // (2 power + 2) x 30 = 120 experience: exactly level 1's 20 * 1 * 6
        assertEquals(2, GameState.level);
        assertEquals("health refilled", GameState.getInstance().getMaxStat(3), GameState.health);
        assertEquals("energy refilled", 200, GameState.energy);
        assertTrue("20 to 39 gold a bandit", GameState.gold - gold >= 20 && GameState.gold - gold <= 2 * 39);
        boolean goldMessage = false, levelMessage = false;
        // Walks the ring from the old tail to the new one, wrapping at 40, so entries queued
        // across the wrap are also read.
        for (int i = queued; i != GameRunner.queueTail(); i = (i + 1) % 40) {
            goldMessage |= GameRunner.queuedMessage(i)[0] == 5;
            levelMessage |= GameRunner.queuedMessage(i)[0] == 3;
        }
        assertTrue(goldMessage);
        assertTrue(levelMessage);
    }
}
