/*
 * Walks to the locked chest and presses fire with gold below its price. This leads from the price
 * question through a too-little-gold message to the gold pack offer, and buying the pack adds
 * 30000. With 1000 gold, two fires then pay 200, drop weapon 0, set event flag 1 and return to
 * play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockedChestTest {
    @Test
    public void aLockedChestAsksItsPriceAndWithTooLittleGoldOffersTheGoldPack() throws Exception {
        GameRunner.newGame();
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 320);
        GameRunner.holdUntil(GameRunner.RIGHT, GameRunner.caption("上锁宝箱"));

        GameState.gold = 100; // the price is 200
        GameRunner.press(GameRunner.FIRE);
        assertEquals("the price question", 3, GameRunner.gameMode());
        GameRunner.press(GameRunner.FIRE);
        assertTrue("too little gold", PlayScreen.showDialog);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("the paid shop opens", PlayScreen.showMenu);
        // It must be the same array instance, not just an equal one.
        assertSame(SmsShop.goldItemIds, GameRunner.field(SmsShop.class, "items"));
        GameRunner.press(GameRunner.LEFT_SOFT);
        // The pack adds to the 100 already held rather than replacing it.
        GameRunner.waitFor("the gold pack", () -> GameState.gold == 100 + 30000);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);

        GameState.gold = 1000;
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("yes pays", 800, GameState.gold);
        assertEquals("and drops weapon 0", 1, GameState.getItemCount(1, 0));
        assertTrue(ResourceLoader.eventFlags[1]);
        assertEquals(1, GameRunner.gameMode());
    }
}
