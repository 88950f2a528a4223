/*
 * Works through a chain of script offers. It buys double experience (item 1), which sets counter 1
 * to -100, declines the unlock, skips on to +5 levels (item 4) and buys it, reaching level 6 and
 * saving to slot 1. Reloading settings from the spl_s store shows the purchase is kept, and a
 * fight then checks the experience gained.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScriptOfferTest {
    @Test
    public void aScriptOffersItemsPlusFiveLevelsRaisesTheHeroAndDoubleExperienceStaysBoughtAndDoublesEnemyExperience() throws Exception {
        SmsShop shop = GameRunner.toTheOffers();
        assertEquals("double experience", 1, GameRunner.offeredItem());
        assertEquals("its description pages", 1, shop.state);
        GameRunner.order(shop);
        assertEquals("bought", 3, shop.state);
        assertEquals(-100, SmsShop.statusViewPortCounts[1]);
        GameRunner.press(GameRunner.FIRE);

        assertEquals("opcode 98 copies bought into flag 22", 1, ResourceLoader.itemCounts[22]);
        assertEquals("unlock", 0, GameRunner.offeredItem());
        // Right soft declines the offer shown; counter 0 staying 0 shows the unlock was not
        // granted.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals("declined: nothing granted", 0, SmsShop.statusViewPortCounts[0]);
        while (GameRunner.offeredItem() != 4) GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.order(shop);
        assertEquals("+5 levels bought", 3, shop.state);
        assertEquals(6, GameState.level);
        assertEquals("the game saved in slot 1", 1, RecordStore.openRecordStore("spl_1", false).getNumRecords());
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);

        // Zeroing all ten counters before loadSettings proves that the -100 comes back from
        // storage, not from memory.
        SmsShop.statusViewPortCounts = new byte[10];
        ResourceLoader.loadSettings(); // as the next start reads the spl_s store
        assertEquals(-100, SmsShop.statusViewPortCounts[1]);

        // Walking down to y 500 brings enemy 0 within reach, and fight keeps going until it is
        // hidden.
        GameRunner.holdUntil(GameRunner.DOWN, () -> GameState.hero.y >= 500);
        Enemy enemy = GameRunner.enemy(0);
        GameRunner.fight(enemy, () -> enemy.hidden);
        assertEquals("240 experience, short of the 1320 that level 6 needs", 6, GameState.level);
        assertEquals(240, GameState.exp);
    }
}
