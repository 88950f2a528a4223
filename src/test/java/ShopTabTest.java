/*
 * Buys weapon 1 from the menu's shop tab through a quantity pop-up (sub-state 1). The total is
 * quantity times 20 times the price unit. The gold left after the first buy pays for one more
 * single buy, and a third buy fails with a shortage message. The paid shop then opens and closes
 * again, leaving the menu hidden and the gold and count unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The shop tab (tab 4): a grid of /d/shop.hy group 0 and a quantity pop-up. */
public class ShopTabTest {
    @Test
    public void buyAQuantityForTwentyTimesThePriceUnitEach() throws Exception {
        GameRunner.newGame();
        GameRunner.openTab(4);
        assertEquals(5, GameRunner.menu("state"));

        GameRunner.press(GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.FIRE); // the sixth, weapon 1: right stops there
        assertEquals(1, GameRunner.menu("subState"));
        GameRunner.press(GameRunner.LEFT);
        assertEquals("the quantity wraps from 1 to 100", 100, GameRunner.menu("subCursor"));
        // From 100 the first right wraps to 1 and the second steps to 2.
        GameRunner.press(GameRunner.RIGHT, GameRunner.RIGHT);
        assertEquals(2, GameRunner.menu("subCursor"));
        assertEquals("2 x 20 x price unit 15", 600, GameRunner.menu("amount"));
        // The gold before buying is read here, so the check holds whatever amount a new game
        // starts with.
        int gold = GameState.gold;
        GameRunner.press(GameRunner.FIRE);
        assertEquals("购买成功！", GameRunner.message());
        assertEquals(gold - 600, GameState.gold);
        assertEquals(2, GameState.getItemCount(1, 1));
        GameRunner.closeDialog();
        assertEquals(0, GameRunner.menu("subState"));

        GameRunner.press(GameRunner.FIRE, GameRunner.FIRE); // one more costs 300, with 400 left: bought
        // This fire closes the second buy's success message before the third attempt.
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE, GameRunner.FIRE); // 100 left
        assertEquals("金钱不足！", GameRunner.message());
        GameRunner.closeDialog();
        // Lacking gold leads to the paid shop, which closes again by itself because
        // SmsShop.canSendSms reports false.
        GameRunner.waitFor("the paid shop to close again", () -> GameRunner.menu("subState") == 0);
        assertFalse(PlayScreen.showMenu);
        // The numbers show that the starting gold was 1000: 1000 - 600 - 300 = 100.
        assertEquals(100, GameState.gold);
        assertEquals(3, GameState.getItemCount(1, 1));
    }
}
