/*
 * Reaches the paid revive offer, orders it and checks its effects: shop state 3, level 4, health
 * at getMaxStat(3), about 75 ticks on buff 0, one record in the spl_1 store and counter 3 back at
 * 0. Fire then returns to play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ReviveTest {
    @Test
    public void orderingTheReviveBringsTheHeroBackThreeLevelsUpAndSaves() throws Exception {
        SmsShop shop = GameRunner.toTheReviveOffer();
        assertEquals("its description pages", 1, shop.state);

        GameRunner.order(shop);
        assertEquals("bought", 3, shop.state);
        assertEquals(4, GameState.level);
        assertEquals(GameState.getInstance().getMaxStat(3), GameState.health);
        // A delta of 2 accepts any value from 73 to 77.
        assertEquals("buff 0 for 75 ticks", 75, GameState.getInstance().buffs[0][0], 2);
        assertEquals("the game saved in slot 1", 1, RecordStore.openRecordStore("spl_1", false).getNumRecords());
        assertEquals(0, SmsShop.statusViewPortCounts[3]);

        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);
    }
}
