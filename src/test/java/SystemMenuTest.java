/*
 * Opens the system menu with the right soft key in play (game mode 7) and visits each entry by its
 * cursor index. Entry 0 is the paid shop, 1 saves to slot 1, 2 sets the sound, 3 shows the help
 * and 4 returns to the title menu. State 0 is the entry list. Saving shows state 1 and returns to
 * 0 after its message, and sound and help are left with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The system menu of the right soft key in play: paid shop, save, sound, help, return. */
public class SystemMenuTest {
    /** Moves the system menu's cursor to the entry and opens it. */
    private static void open(int entry) throws Exception {
        while (GameRunner.menu("cursor") != entry) GameRunner.press(GameRunner.DOWN);
        // Fire opens the entry that the loop above left highlighted.
        GameRunner.press(GameRunner.FIRE);
    }

    @Test
    public void saveSoundHelpAndReturnToTheTitleMenu() throws Exception {
        GameCanvas canvas = GameRunner.newGame();
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(7, GameRunner.gameMode());

        open(0); // the paid shop closes again at once: SmsShop.canSendSms reports false
        GameRunner.waitFor("the menu again", () -> GameRunner.menu("state") == 0);
        assertFalse(PlayScreen.showMenu);

        open(1);
        assertEquals(1, GameRunner.menu("state"));
        // Fire in state 1 confirms the save.
        GameRunner.press(GameRunner.FIRE);
        assertEquals("存档成功!", GameRunner.message());
        assertEquals("slot 1 holds a level-1 game on stage 0", "[1, 0, 1]", java.util.Arrays.toString(ResourceLoader.saveSlots[0]));
        GameRunner.closeDialog();
        assertEquals(0, GameRunner.menu("state"));

        open(2);
        // The volume is read first, so the check holds whatever volume earlier steps left.
        int volume = MusicPlayer.enabled;
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(volume + 1, MusicPlayer.enabled);
        // LEFT undoes the raise, and right soft then leaves the sound entry.
        GameRunner.press(GameRunner.LEFT, GameRunner.RIGHT_SOFT);
        assertEquals(volume, MusicPlayer.enabled);

        open(3);
        // Pressing DOWN until selected stops changing finds the last scroll position. Help shows
        // eight rows at a time, so the last top row is length - 8.
        int last;
        do {
            last = GameRunner.menu("selected");
            GameRunner.press(GameRunner.DOWN);
        } while (GameRunner.menu("selected") != last);
        assertEquals("as on the title menu, the last page shows the last row", GameMenu.mapData.length - 8, last);
        GameRunner.press(GameRunner.RIGHT_SOFT);

        open(4);
        // Fire confirms the return.
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("the title menu", () -> GameRunner.field(canvas, "currentScreen") == MenuScreen.getInstance());
        assertSame(MenuScreen.getInstance(), GameRunner.field(canvas, "currentScreen"));
    }
}
