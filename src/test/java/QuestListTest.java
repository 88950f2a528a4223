import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The quest tab (tab 3): active quests first, then finished ones; fire shows a quest's text. */
public class QuestListTest {
    @Test
    public void activeAndFinishedQuestsAreListedAndFireShowsTheirText() throws Exception {
        GameRunner.newGame();
        ResourceLoader.itemCounts[2] = -1; // quest 2 done, quest 1 active from the entry script
        GameRunner.openTab(3);
        assertEquals(4, GameRunner.menu("state"));
        // Active quest 1 comes first, then finished quest 2.
        assertArrayEquals(new short[] {1, 2}, (short[]) GameRunner.field(GameMenu.getInstance(), "questIds"));

        GameRunner.press(GameRunner.FIRE);
        // A quest's text is textStrings at its id.
        assertEquals(ResourceLoader.textStrings[1], GameRunner.message());
        GameRunner.closeDialog();
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        // From cursor 0, two down presses stop at 1, the last of the two quests.
        assertEquals("the cursor stops at the last quest", 1, GameRunner.menu("cursor"));
        GameRunner.press(GameRunner.FIRE);
        assertEquals(ResourceLoader.textStrings[2], GameRunner.message());
        GameRunner.closeDialog();
        // Closing the text returns to the quest tab, state 4.
        assertEquals(4, GameRunner.menu("state"));
    }
}
