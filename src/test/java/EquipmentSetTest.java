/*
 * Orders three set offers in the paid shop. Yes at state 7 equips set 0's weapon and armour, and
 * right soft keeps set 2 in the bag with its message. Set 1's level-5 weapon reaches state 8,
 * stays in the bag and leaves weapon 1 equipped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** /d/es.hy: set 0 (item 5) weapon 1 and three armour parts, set 2 (item 7) weapon 1, set 1 (item 6) weapon 2 of level 5. */
public class EquipmentSetTest {
    @Test
    public void aSetGoesToTheBagAndIsEquippedOnlyWhenAskedAndAllowed() throws Exception {
        SmsShop shop = GameRunner.toTheOffers();
        // Two right softs step the offer list to item 5.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(5, GameRunner.offeredItem());
        GameRunner.order(shop);
        assertEquals(7, shop.state);
        assertEquals("equip now?", 1, GameState.getItemCount(1, 1));
        GameRunner.press(GameRunner.FIRE);
        assertEquals("weapon 1 on", 1, GameState.equipped[1][1]);
        // Armour kinds 2 to 4 each hold an item entry equal to their kind.
        for (int kind = 2; kind <= 4; kind++) assertEquals(kind, GameState.equipped[kind][0]);
        GameRunner.press(GameRunner.FIRE);

        assertEquals(7, GameRunner.offeredItem());
        GameRunner.order(shop);
        assertEquals(7, shop.state);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        // Set 0's weapon 1 was equipped, so this count is set 2's copy.
        assertEquals("kept in the bag", 1, GameState.getItemCount(1, 1));
        assertEquals("物品已保存至背包", GameRunner.message());
        GameRunner.press(GameRunner.FIRE);

        assertEquals(6, GameRunner.offeredItem());
        GameRunner.order(shop);
        assertEquals(8, shop.state);
        assertEquals("等级不足无法装备", GameRunner.message());
        assertEquals("level 5 weapon 2 stays in the bag", 1, GameState.getItemCount(1, 2));
        assertEquals(1, GameState.equipped[1][1]);
    }
}
