/*
 * Walks the hero to a spot whose script opens a shop with opcode 43 and pauses play. Buying weapon
 * 0 costs 200 gold, 20 times its price unit of 10, and adds one to group 1, index 0. The right
 * soft key closes the shop and unpauses play, and the script goes on to set flag 15.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ScriptShopTest {
    @Test
    public void opcode43OpensTheShopWhereBuyingTakesGoldUntilTheRightSoftKeyClosesIt() throws Exception {
        GameRunner.newGame();
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 380);
        GameRunner.holdUntil(GameRunner.RIGHT, () -> PlayScreen.paused);
        int gold = GameState.gold;
        GameRunner.press(GameRunner.FIRE); // weapon 0, the first item
        GameRunner.press(GameRunner.FIRE); // buy one
        assertEquals("price unit 10 x 20", gold - 200, GameState.gold);
        // Group 1 holds the weapons, and index 0 is the first of them.
        assertEquals(1, GameState.getItemCount(1, 0));
        GameRunner.press(GameRunner.FIRE); // close the message
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);
        assertFalse(PlayScreen.paused);
        assertEquals("the script went on", 1, ResourceLoader.itemCounts[15]);
    }
}
