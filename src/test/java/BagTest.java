/*
 * Opens the bag tab of a new game and works through its item actions. It equips a weapon, is
 * refused one above the hero's level, uses a potion at full and then reduced health, puts the
 * potion on a hotkey slot and sells the rest. Each step checks stats, counts, gold and the message
 * shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The bag tab (tab 1): item kinds down the left, a grid of the kind's items on the right. */
public class BagTest {
    @Test
    public void equipUseSetAndSellFromTheBag() throws Exception {
        GameRunner.newGame();
        GameState.getInstance().addItem(1, 1, 1); // weapon 1 (attack +12) and weapon 2 (level 5), as a shop or chest gives them
        GameState.getInstance().addItem(1, 2, 1);
        GameRunner.openTab(1);
        // The two added kind-1 items make two grid entries; weapon 0 is equipped, so it is not
        // listed.
        assertEquals(2, GameRunner.menu("state"));
        assertEquals("weapons 1 and 2", 2, GameRunner.menu("listSize"));

        int attack = GameState.getStat(4);
        Object script = GameRunner.field(GameState.getInstance(), "attackScript");
        GameRunner.press(GameRunner.RIGHT, GameRunner.FIRE, GameRunner.FIRE); // into the grid, weapon 1, equip
        assertEquals("装备成功！", GameRunner.message());
        assertEquals(1, GameState.equipped[1][1]);
        assertEquals("attack +12 instead of +5", attack + 7, GameState.getStat(4));
        assertEquals("the hero's look follows /d/we.hy row 1", (byte) 1, GameRunner.field(GameState.hero, "weaponLevel"));
        assertNotSame("the attack script is reloaded", script, GameRunner.field(GameState.getInstance(), "attackScript"));
        assertEquals("weapon 0 is back in the bag", 1, GameState.getItemCount(1, 0));
        GameRunner.closeDialog();

        GameRunner.press(GameRunner.RIGHT, GameRunner.FIRE, GameRunner.FIRE); // weapon 2 needs level 5
        assertEquals("等级不足,无法装备！", GameRunner.message());
        assertEquals(1, GameState.equipped[1][1]);
        GameRunner.closeDialog();

        // Right soft leaves the grid, four downs step the kinds list to index 4, and right enters
        // that kind's grid.
        GameRunner.press(GameRunner.RIGHT_SOFT, GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, GameRunner.RIGHT);
        assertEquals("potions", 4, GameRunner.menu("cursor"));
        GameRunner.press(GameRunner.FIRE, GameRunner.FIRE); // use at full health
        assertEquals("生命值已满！", GameRunner.message());
        assertEquals(3, GameState.getItemCount(5, 0));
        GameRunner.closeDialog();
        // Losing 100 leaves room for the full 50 the potion heals.
        GameState.health -= 100;
        int health = GameState.health;
        GameRunner.press(GameRunner.FIRE, GameRunner.FIRE);
        assertEquals("物品使用成功！", GameRunner.message());
        assertEquals(health + 50, GameState.health);
        assertEquals(2, GameState.getItemCount(5, 0));
        GameRunner.closeDialog();

        // Slot index 2 is hotkey 7, and the stored pair {5, 0} is potion kind 5, item 0.
        GameRunner.press(GameRunner.FIRE, GameRunner.DOWN, GameRunner.FIRE, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.FIRE); // set on hotkey 7
        assertEquals("设置成功！", GameRunner.message());
        assertEquals(5, GameState.slots[2][0]);
        assertEquals(0, GameState.slots[2][1]);
        GameRunner.closeDialog();

        int gold = GameState.gold;
        // Two potions are left after the use, so selling both empties the kind.
        GameRunner.press(GameRunner.FIRE, GameRunner.DOWN, GameRunner.DOWN, GameRunner.FIRE, GameRunner.RIGHT, GameRunner.FIRE); // sell 2
        assertEquals("出售成功！", GameRunner.message());
        assertEquals("5 x price unit 2 each", gold + 20, GameState.gold);
        assertEquals(0, GameState.getItemCount(5, 0));
        GameRunner.closeDialog();

        assertEquals("the potion page is empty", 0, GameRunner.menu("listSize"));
        GameRunner.press(GameRunner.FIRE);
        // subState 1 is still the grid, and no message opens.
        assertEquals("fire on the empty grid does nothing", 1, GameRunner.menu("subState"));
        assertFalse(PlayScreen.showDialog);
    }
}
