/*
 * Walks to two chests of stage 0 and opens each with fire. The first sets event flag 0, adds gold
 * and a potion and switches to its open frame; a second press yields nothing and starts no strike.
 * The jade chest sets flag 2 and adds potions, and its caption stays hidden once it is open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChestTest {
    @Test
    public void fireOnAClosedChestDropsItsGroupIntoTheBagOnceAndTheJadeCaptionGoesWhenOpened() throws Exception {
        GameRunner.newGame();
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 320);
        GameRunner.holdUntil(GameRunner.LEFT, GameRunner.caption("宝箱"));
        Sprite chest = GameState.hero.meleeTarget;
        int gold = GameState.gold, potions = GameState.getItemCount(5, 0);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("its event flag", ResourceLoader.eventFlags[0]);
        assertTrue("50-99 gold", GameState.gold >= gold + 50 && GameState.gold < gold + 100);
        assertEquals("1 potion", potions + 1, GameState.getItemCount(5, 0));
        // Waiting for a tail of 2 covers both pickup messages before the open frame is checked.
        GameRunner.waitFor("the two pickup messages", () -> GameRunner.queueTail() == 2);
        assertEquals("shown open", 1, chest.sequence);

        gold = GameState.gold;
        GameRunner.press(GameRunner.FIRE);
        GameRunner.frames(2);
        assertEquals("an opened chest gives nothing more", gold, GameState.gold);
        assertEquals(potions + 1, GameState.getItemCount(5, 0));
        // Phase 0 is the idle phase that fight waits for, so fire started no strike.
        assertEquals("and fire does not attack", 0, GameState.phase);

        GameRunner.holdUntil(GameRunner.RIGHT, () -> GameState.hero.x >= 240);
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 260);
        GameRunner.holdUntil(GameRunner.RIGHT, GameRunner.caption("翡翠"));
        assertTrue(GameRunner.caption("翡翠").holds());
        GameRunner.press(GameRunner.FIRE);
        assertTrue(ResourceLoader.eventFlags[2]);
        // This is the first chest's one potion plus at least two from this one.
        assertTrue("2-3 potions", GameState.getItemCount(5, 0) >= potions + 3);
        GameRunner.waitFor("the caption to go", () -> !PlayScreen.showBanner);
        // Twelve more frames show the caption does not come back while the hero stands next to the
        // chest.
        GameRunner.frames(12);
        assertFalse("an opened jade chest shows no caption", PlayScreen.showBanner);
        assertEquals(2, GameState.hero.meleeTarget.variant);
    }
}
