/*
 * On stage 1, where GameState.mode is 0, talks to the chief twice. The first talk buys offer item
 * 1, and the second finds it already bought (shop state 2). Each time the +5 levels offer (item 4)
 * follows and is refused with a message, which one key closes, returning to play with the level
 * unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageOneOfferTest {
    @Test
    public void aBoughtItemSaysSoAndPlusFiveLevelsIsRefusedInAGameModeZeroStageUntilAKey() throws Exception {
        GameRunner.toStageOne();
        // Fire pages through the stage's opening so the hero can move again.
        GameRunner.fireUntilPlay("the opening to end");
        assertEquals(0, GameState.mode);
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.meleeTarget != null);
        SmsShop shop = SmsShop.getInstance();
        // The second pass sees the purchase made in the first, which is why the same talk runs
        // twice.
        for (int talk = 0; talk < 2; talk++) {
            GameRunner.press(GameRunner.FIRE);
            GameRunner.waitFor("the chief's offer", () -> PlayScreen.showMenu);
            assertEquals(1, GameRunner.offeredItem());
            if (talk == 0) {
                GameRunner.order(shop);
                assertEquals("bought", 3, shop.state);
            } else {
                assertEquals("该服务已开启 / 无需重复购买", 2, shop.state);
            }
            // Fire leaves the bought or already-bought screen and brings up the next offer.
            GameRunner.press(GameRunner.FIRE);
            assertEquals(4, GameRunner.offeredItem());
            assertTrue(PlayScreen.showDialog);
            assertEquals("本场景不允许使用！", GameRunner.message());
            int level = GameState.level;
            GameRunner.press(GameRunner.FIRE);
            GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);
            assertFalse("the key closed the refusal", PlayScreen.showDialog);
            assertEquals(level, GameState.level);
        }
    }
}
