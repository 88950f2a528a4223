import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tabbed menu of the left soft key: status, bag, skills, quests and shop. */
public class MenuTabsTest {
    @Test
    public void leftAndRightStepThroughFiveTabsEachPreviewingItsPage() throws Exception {
        GameRunner.newGame();
        GameState.getInstance().addExperience(130); // level 2 with 10 over
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(2, GameRunner.gameMode());
        assertEquals(0, GameRunner.menu("tabIndex"));
        // The status page reads what refreshStats gives: at level 2 attack 3 x (2 + 9), +5 from
        // weapon 0 and +5 from passive skill 1; health and its maximum 10 x 11.
        assertEquals(2, GameState.level);
        assertEquals(10, GameState.exp);
        // 3 x 11 = 33, plus 5 from the weapon and 5 from the passive skill, gives 43.
        assertEquals(43, GameState.getStat(4));
        assertEquals(110, GameState.getInstance().getOption(1, 0));
        assertEquals(110, GameState.getInstance().getOption(0, 0));

        // What each preview lists: weapons in the bag (none), skills, active quests, shop items.
        int[] listSizes = {0, 3, 1, 6};
        // listSizes[tab - 1] holds the expected size for tabs 1 to 4.
        for (int tab = 1; tab <= 4; tab++) {
            GameRunner.press(GameRunner.RIGHT);
            assertEquals(tab, GameRunner.menu("tabIndex"));
            assertEquals(listSizes[tab - 1], GameRunner.menu("listSize"));
        }
        // Tabs wrap around: right from 4 goes to 0 and left from 0 goes to 4.
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(0, GameRunner.menu("tabIndex"));
        GameRunner.press(GameRunner.LEFT);
        assertEquals(4, GameRunner.menu("tabIndex"));
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.waitFor("the status page with the hero's portrait", () -> {
            // Setting the flag forces a full redraw before each pixel read. The loop retries until
            // the portrait has been drawn.
            GameMenu.needsRedraw = true;
            return GameRunner.screenPixel(60, 110) == 0x60a060;
        });
        // The right soft key closes the menu back to play.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(1, GameRunner.gameMode());
    }
}
