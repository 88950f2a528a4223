/*
 * Sets health at and below the thirty-percent line and watches potion kind 5, item 0 drop by one
 * per drink, with drinks at least 70 frames apart, then checks that an empty bag queues a single
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AutoPotionTest {
    @Test
    public void belowThirtyPercentTheWeakestPotionIsDrunkAtMostEverySeventySixUpdates() throws Exception {
        GameRunner.newGame();
        int max = GameState.getInstance().getMaxStat(3);
        GameState.health = max * 3 / 10;
        GameRunner.frames(80);
        // Exactly max * 3 / 10 must not trigger a drink, even after 80 frames.
        assertEquals("30% is not below 30%", 3, GameState.getItemCount(5, 0));

        GameState.health = 1;
        GameRunner.waitFor("a potion", () -> GameState.getItemCount(5, 0) == 2);
        int drunkAt = GameCanvas.frameCount;
        // 1 plus the potion's 50.
        assertEquals(51, GameState.health);
        GameState.health = 1;
        GameRunner.waitFor("the next potion", () -> GameState.getItemCount(5, 0) == 1);
        assertTrue(GameCanvas.frameCount - drunkAt >= 70);

        GameState.health = 1;
        GameRunner.waitFor("the last potion", () -> GameState.getItemCount(5, 0) == 0);
        int queued = GameRunner.queueTail();
        GameState.health = 1;
        GameRunner.waitFor("the no-potion message", () -> GameRunner.queueTail() != queued);
        assertEquals(6, GameRunner.queuedMessage(queued)[0]);
        GameRunner.frames(160);
        // Only one message was queued: the tail moved one place around the 40-entry ring, so 39
        // wraps to 0.
        assertEquals("shown once", (queued + 1) % 40, GameRunner.queueTail());
    }
}
