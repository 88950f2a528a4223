/*
 * Starts once with music on and, before each test, presses right soft until the title state is 0,
 * the menu itself. select finds an item by id in MenuScreen.menuItems and fires on it, and open
 * also checks that the item's screen opened. The tests cover the volume from 0 to 8, help
 * scrolling eight rows at a time, about scrolling five lines, and a link that pauses the game
 * until one key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's items, each opened from the menu and left with the right soft key. */
public class TitleMenuItemsTest {
    /**
     * Shared by every test in the class and set once in startWithMusic.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void startWithMusic() {
        // Left soft answers yes to music, so the volume starts at 2, as the sound test expects.
        canvas = GameRunner.toTitleMenu(GameRunner.LEFT_SOFT);
    }

    @Before
    public void backToTheMenu() throws Exception {
        while (GameRunner.title("state") != 0) GameRunner.press(GameRunner.RIGHT_SOFT);
    }

    /** Moves the highlight to the item with this id and selects it with fire. */
    static void select(int itemId) throws Exception {
        // menuItems maps each row to an item id, so the loop compares the id at the highlighted
        // row. The id must be in the array, since DOWN wraps and the loop would never end.
        // NewGameTest also uses select.
        byte[] items = (byte[]) GameRunner.field(MenuScreen.class, "menuItems");
        while (items[GameRunner.title("selected")] != itemId) GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
    }

    /**
     * The title state becomes the item id only for items that show a screen. The link item stays
     * at state 0, so its test calls select directly.
     */
    static void open(int itemId) throws Exception {
        select(itemId);
        assertEquals(itemId, GameRunner.title("state"));
    }

    /** Presses down until the cursor stops moving; returns where it stopped. */
    private static int scrollToTheEnd() throws Exception {
        // The do-while reads the cursor before each press, so once a press no longer moves it,
        // last holds the final position.
        int last;
        do {
            last = GameRunner.title("cursor");
            GameRunner.press(GameRunner.DOWN);
        } while (GameRunner.title("cursor") != last);
        return last;
    }

    @Test
    public void soundSettingsRaiseAndLowerTheVolumeWithinZeroToEight() throws Exception {
        // The volume starts at 2, so two lefts bring it to 0 and a third leaves it there.
        open(2);
        assertEquals(2, MusicPlayer.enabled);
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(GameRunner.LEFT);
        assertEquals(0, MusicPlayer.enabled);
        assertNull("down to 0 releases the player", GameRunner.field(MusicPlayer.class, "player"));
        GameRunner.press(GameRunner.LEFT);
        assertEquals(0, MusicPlayer.enabled);

        // One right from 0 restarts the track at 1. Eight more would reach 9, but the volume stops
        // at 8.
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, MusicPlayer.enabled);
        assertNotNull("up from 0 starts the track", GameRunner.field(MusicPlayer.class, "player"));
        for (int i = 0; i < 8; i++) GameRunner.press(GameRunner.RIGHT);
        assertEquals(8, MusicPlayer.enabled);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(0, GameRunner.title("state"));
    }

    @Test
    public void helpScrollsItsRowsEightAtATimeAndStopsAtBothEnds() throws Exception {
        open(3);
        // UP on the first row stays at 0 instead of wrapping, unlike the title menu.
        GameRunner.press(GameRunner.UP);
        assertEquals(0, GameRunner.title("cursor"));
        assertEquals(GameMenu.mapData.length - 8, scrollToTheEnd());
        // One UP from the end moves the top row back one, to length - 9.
        GameRunner.press(GameRunner.UP);
        assertEquals(GameMenu.mapData.length - 9, GameRunner.title("cursor"));
    }

    @Test
    public void aboutScrollsItsLinesFiveAtATime() throws Exception {
        open(4);
        GameRunner.press(GameRunner.UP);
        assertEquals(0, GameRunner.title("cursor"));
        // About shows five lines at a time, so its last top line is length - 5.
        assertEquals(MenuScreen.infoTexts.length - 5, scrollToTheEnd());
    }

    @Test
    public void aLinkGoesToTheHostAndTheGamePausesUntilAKey() throws Exception {
        select(6);
        GameRunner.waitFor("the pause after the link", () -> (Boolean) GameRunner.field(canvas, "awaitingKey"));
        assertEquals(0, GameRunner.title("state"));
        // A black pixel at the centre is the pause screen.
        assertEquals(0, GameRunner.screenPixel(120, 160));
        int linkRow = GameRunner.title("selected");
        GameRunner.press(GameRunner.FIRE);
        assertFalse((Boolean) GameRunner.field(canvas, "awaitingKey"));
        // Once the key is taken, hidden is false again as well.
        assertFalse((Boolean) GameRunner.field(canvas, "hidden"));
        assertEquals("the dismissing key opens nothing", 0, GameRunner.title("state"));
        GameRunner.press(GameRunner.DOWN);
        // Only the next key moves the highlight.
        assertEquals("the game runs again", linkRow + 1, GameRunner.title("selected"));
    }
}
