import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
    @Test
    public void atZeroHealthTheReviveOfferOpensAndDecliningEndsTheGame() throws Exception {
        GameCanvas canvas = GameRunner.newGame();
        GameState.getInstance().removeItem(5, 0, 3); // no potion to drink
        GameState.health = 1;
        GameRunner.walkToTheEnemies();
        GameRunner.waitFor("the revive offer", () -> GameRunner.gameMode() == 3 && GameScreen2.showMenu);
        assertEquals(0, GameState.health);
        assertEquals(3, SmsShop.getSelectedItem());

        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.waitFor("the game-over message", () -> GameRunner.gameMode() == 4 && GameScreen2.showDialog);
        GameRunner.waitFor("the title menu", () -> {
            GameRunner.press(GameRunner.FIRE);
            return GameRunner.field(canvas, "currentScreen") == MenuScreen.getInstance();
        });
    }
}
