import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ReviveTest {
    @Test
    public void orderingTheReviveBringsTheHeroBackThreeLevelsUpAndSaves() throws Exception {
        GameRunner.newGame();
        GameState.getInstance().removeItem(5, 0, 3);
        GameState.health = 1;
        GameRunner.walkToTheEnemies();
        GameRunner.waitFor("the revive offer", () -> GameRunner.gameMode() == 3 && GameScreen2.showMenu);
        SmsShop shop = SmsShop.getInstance();
        assertEquals("its description pages", 1, shop.state);

        GameRunner.press(GameRunner.LEFT_SOFT);
        GameRunner.waitFor("the order to go through", () -> shop.state == 3);
        assertEquals(4, GameState.level);
        assertEquals(GameState.getInstance().getMaxStat(3), GameState.health);
        assertEquals("buff 0 for 75 ticks", 75, GameState.getInstance().buffs[0][0], 2);
        assertEquals("the game saved in slot 1", 1, RecordStore.openRecordStore("spl_1", false).getNumRecords());
        assertEquals(0, SmsShop.statusViewPortCounts[3]);

        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);
    }
}
