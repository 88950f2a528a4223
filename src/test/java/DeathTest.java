/*
 * Reaches zero health with no potions, where the paid shop opens on item 3. Declining with right
 * soft shows the game-over message in mode 4, and repeated fire presses then return to the title
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
    @Test
    public void atZeroHealthTheReviveOfferOpensAndDecliningEndsTheGame() throws Exception {
        GameRunner.toTheReviveOffer();
        GameCanvas canvas = GameCanvas.getInstance();
        assertEquals(0, GameState.health);
        assertEquals(3, SmsShop.getSelectedItem());

        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.waitFor("the game-over message", () -> GameRunner.gameMode() == 4 && PlayScreen.showDialog);
        GameRunner.waitFor("the title menu", () -> {
            GameRunner.press(GameRunner.FIRE);
            return GameRunner.field(canvas, "currentScreen") == MenuScreen.getInstance();
        });
    }
}
