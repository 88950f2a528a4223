/*
 * Walks the hero up until a melee target is set, then talks with fire. The talk runs in game mode
 * 6, shows the speaker's name with portrait mode -1 and portrait 0 drawn left of the box, and
 * pages through a long line. It then returns to play with the script having set flag 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NpcTalkTest {
    @Test
    public void fireOnTheChiefShowsHisLinesWithHisPortraitAndTheScriptGoesOn() throws Exception {
        GameRunner.newGame();
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.meleeTarget != null);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("the chief's first line", () -> PlayScreen.showDialog);
        assertEquals(6, GameRunner.gameMode());
        DialogueBox box = DialogueBox.getInstance();
        assertEquals("村长", GameRunner.field(box, "speaker"));
        // The field is read as a boxed Byte, so the cast to Byte and then to byte unboxes it for a
        // numeric comparison.
        assertEquals("the portrait mode", -1, (byte) (Byte) GameRunner.field(box, "mode"));
        assertEquals("portrait 0 of /s/nh.hy", 0, GameMenu.portraitSprite.variant);
        assertEquals("drawn left of the box", 0xc09060, GameRunner.screenPixel(30, 220));

        // A one-element array lets the lambda keep the largest page count seen, because a lambda
        // may capture only effectively final locals.
        int[] pages = {0};
        // Each poll presses fire once, so the same loop both turns the pages and watches for the
        // return to play.
        GameRunner.waitFor("the lines paged through", () -> {
            GameRunner.press(GameRunner.FIRE);
            pages[0] = Math.max(pages[0], (Integer) GameRunner.field(box, "pageCount"));
            return GameRunner.gameMode() == 1;
        });
        assertTrue("the long line took pages", pages[0] >= 2);
        assertEquals("the script went on after the last line", 1, ResourceLoader.itemCounts[11]);
    }
}
