/*
 * Saves a game in slot 0 after changing level, equipment, hotkeys, items, flags, gold, health and
 * energy. It checks that slot 1 still starts a fresh game and that continuing slot 0 restores
 * every changed value and lets play go on. Finally it checks that deleting slot 0, after a
 * confirmation, makes that slot start a new game again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Save slots on the title menu: an occupied slot offers continue and delete. */
public class ContinueTest {
    /** In play: the system menu's return entry, back to the title menu. */
    private static void toTitle() throws Exception {
        // Opens the system menu; the loop steps the cursor to entry 4 from wherever it starts, and
        // two fires follow.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        while (GameRunner.menu("cursor") != 4) GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE, GameRunner.FIRE);
        GameRunner.waitFor("the title menu", () -> GameRunner.field(GameCanvas.getInstance(), "currentScreen") == MenuScreen.getInstance());
    }

    /** On the title menu: the first item, then fire on save slot 0 or 1. */
    private static void chooseSlot(int slot) throws Exception {
        TitleMenuItemsTest.select(1);
        // Slot 0 is the first row, and one down reaches slot 1.
        if (slot == 1) GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
    }

    private static void waitForPlay() {
        GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);
    }

    @Test
    public void continueLoadsTheSavedGameAndDeleteEmptiesTheSlot() throws Exception {
        GameRunner.newGame(); // slot 0
        GameRunner.holdUntil(GameRunner.LEFT, () -> GameState.hero.x <= 200);
        GameState game = GameState.getInstance();
        // 130 experience makes level 2 with 10 left over, as the restore checks below.
        game.addExperience(130);
        game.addItem(1, 1, 1);
        // Equipping weapon 1 puts weapon 0 back into the bag, which the restore also checks.
        game.equip(1, 1);
        GameState.setSlot(3, 1, 0);
        GameState.ownedCounts[1] = 3;
        game.refreshStats();
        ResourceLoader.itemCounts[5] = 7;
        ResourceLoader.eventFlags[3] = true;
        GameState.gold = 777;
        GameState.health -= 10;
        GameState.energy = 55;
        int x = GameState.hero.x, y = GameState.hero.y, health = GameState.health;
        // Right soft, down to the second entry and two fires save into the slot the game was
        // started on.
        GameRunner.press(GameRunner.RIGHT_SOFT, GameRunner.DOWN, GameRunner.FIRE, GameRunner.FIRE);
        assertEquals("存档成功!", GameRunner.message());
        GameRunner.closeDialog();
        GameRunner.press(GameRunner.RIGHT_SOFT);
        toTitle();

        chooseSlot(1); // an empty slot: a new game
        waitForPlay();
        assertEquals(1, GameState.level);
        assertEquals(1000, GameState.gold);
        assertEquals("the hero looks as weapon 0 gives", (byte) 0, GameRunner.field(GameState.hero, "weaponLevel"));
        toTitle();

        chooseSlot(0);
        // subState 1 offers continue first, so fire continues.
        assertEquals("continue or delete", 1, GameRunner.title("subState"));
        GameRunner.press(GameRunner.FIRE);
        waitForPlay();
        assertEquals(0, ResourceLoader.stageIndex);
        assertEquals(x, GameState.hero.x);
        assertEquals(y, GameState.hero.y);
        assertEquals(2, GameState.level);
        assertEquals(10, GameState.exp);
        assertEquals(health, GameState.health);
        assertEquals(55, GameState.energy);
        assertEquals(777, GameState.gold);
        assertEquals(3, GameState.getItemCount(5, 0));
        assertEquals("weapon 0 back in the bag", 1, GameState.getItemCount(1, 0));
        assertArrayEquals(new short[] {1, 1}, GameState.equipped[1]);
        assertEquals((byte) 1, GameRunner.field(GameState.hero, "weaponLevel"));
        assertArrayEquals(new short[] {1, 0, 0}, GameState.slots[3]);
        assertEquals(3, GameState.ownedCounts[1]);
        assertEquals(7, ResourceLoader.itemCounts[5]);
        assertTrue(ResourceLoader.eventFlags[3]);
        assertEquals("attack 3 x 11 + 12 + 5 + 2 x 2", 54, GameState.getStat(4));
        GameRunner.holdUntil(GameRunner.DOWN, () -> GameState.hero.y >= y + 12);
        // The 12-pixel tolerance allows the hero to stop on either side of the target.
        assertEquals("play goes on", y + 12, GameState.hero.y, 12);
        toTitle();

        chooseSlot(0);
        // Down to delete opens the confirmation with no selected; up and fire below choose yes.
        GameRunner.press(GameRunner.DOWN, GameRunner.FIRE);
        assertEquals("the confirmation, on no", 2, GameRunner.title("subState"));
        GameRunner.press(GameRunner.UP, GameRunner.FIRE);
        assertEquals(0, ResourceLoader.saveSlots[0][0]);
        assertEquals("back on the slots", 0, GameRunner.title("subState"));
        // The emptied slot now starts a new game.
        GameRunner.press(GameRunner.FIRE);
        waitForPlay();
        assertEquals("a new game", 1, GameState.level);
        assertEquals(1000, GameState.gold);
    }
}
