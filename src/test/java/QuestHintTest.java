/*
 * Key '0' in play opens the active quest's hint as a dialog in game mode 3, and fire closes it.
 * Once quest 1 is marked -1, no active quest is left and the key opens nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestHintTest {
    /**
     * A key code equals the character's value, so '0' is 48.
     */
    private static final int KEY_0 = '0';

    @Test
    public void keyZeroShowsTheActiveQuestsHintUntilAKeyClosesIt() throws Exception {
        GameRunner.newGame();
        assertEquals("the entry script starts quest 1", 1, ResourceLoader.itemCounts[1]);
        GameRunner.press(KEY_0);
        assertEquals(3, GameRunner.gameMode());
        assertTrue(PlayScreen.showDialog);
        GameRunner.fireUntilPlay("the hint to be typed out");
        assertFalse(PlayScreen.showDialog);

        ResourceLoader.itemCounts[1] = -1; // quest 1 done: no active quest is left
        GameRunner.press(KEY_0);
        assertEquals("nothing opens", 1, GameRunner.gameMode());
        assertFalse(PlayScreen.showDialog);
    }
}
