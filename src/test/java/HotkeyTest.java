/*
 * Presses digit keys in play. The potion hotkey heals and starts a cooldown that blocks a second
 * use, and the skill hotkey spends energy, starts its own cooldown and damages enemies. Too little
 * energy spends nothing and queues message 0, and an empty slot does nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hotkeys 1, 3, 7 and 9 use hotkey slots 0 to 3; /d/init.hy puts skill 0 on 1 and potion 0 on 3. */
public class HotkeyTest {
    @Test
    public void potionAndSkillSlotsSpendAndCoolDownAndAnEmptySlotDoesNothing() throws Exception {
        GameRunner.newGame();
        GameState.health = 20;
        // The character '3' is passed as the key code.
        GameRunner.press('3');
        assertEquals("healed by the potion's 50", 70, GameState.health);
        assertEquals(2, GameState.getItemCount(5, 0));
        assertTrue(GameState.slots[1][2] > 40);
        GameRunner.press('3');
        assertEquals("cooling down", 70, GameState.health);

        GameRunner.walkToTheEnemies();
        Enemy enemy = GameRunner.enemy(0);
        // regen is what energy may gain during one press, so each energy check also accepts the
        // value with it added once.
        int regen = GameState.getInstance().getMaxStat(0), enemyHealth = enemy.health;
        GameState.energy = 100;
        GameRunner.press('1');
        assertTrue("skill 0 costs 20", GameState.energy == 80 || GameState.energy == 80 + regen);
        assertTrue(GameState.slots[0][2] > 20);
        GameRunner.waitFor("the skill's magic hit on every enemy on screen", () -> enemy.health < enemyHealth);
        GameRunner.waitFor("the cooldown", () -> GameState.slots[0][2] == 0);

        GameState.energy = 10;
        int queued = GameRunner.queueTail();
        GameRunner.press('1');
        assertTrue("not enough energy: nothing spent", GameState.energy == 10 || GameState.energy == 10 + regen);
        // The cooldown stays 0, so the skill never started.
        assertEquals(0, GameState.slots[0][2]);
        assertEquals(0, GameRunner.queuedMessage(queued)[0]);

        queued = GameRunner.queueTail();
        int potions = GameState.getItemCount(5, 0);
        GameRunner.press('7');
        assertEquals("slot 2 is empty", potions, GameState.getItemCount(5, 0));
        assertEquals(0, GameState.slots[2][2]);
        // An unchanged tail means no message was queued.
        assertEquals(queued, GameRunner.queueTail());
    }
}
