/*
 * Starts a new game and checks where stage 0's entry script leaves things: the hero at (240, 560),
 * the stage name in the dialogue box with its caption showing, and background colours sampled at
 * three screen points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void anEmptySlotStartsStageZeroAndItsEntryScriptPlacesTheHero() throws Exception {
        GameCanvas canvas = GameRunner.toTitleMenu(GameRunner.FIRE);
        // Item id 1 leads to slot choice, and sub-state 0 is the slot list; fire there picks the
        // highlighted slot.
        TitleMenuItemsTest.select(1);
        assertEquals("the two save slots", 0, GameRunner.title("subState"));
        GameRunner.press(GameRunner.FIRE);
        // Game mode 1 is play, which the other tests also wait for once a screen closes.
        GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);

        assertEquals(240, GameState.hero.x);
        assertEquals(560, GameState.hero.y);
        assertEquals("新手村", GameRunner.field(DialogueBox.getInstance(), "message"));
        assertTrue("the stage name shows as a caption", PlayScreen.showBanner);
        assertEquals(0x304050, GameRunner.screenPixel(1, 1));
        assertEquals("the hotkey bar", 0x304050, GameRunner.screenPixel(70, 318));
        assertEquals("the monster panel", 0x802020, GameRunner.screenPixel(226, 316));
    }
}
