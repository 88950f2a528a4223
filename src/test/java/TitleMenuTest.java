/*
 * From row 0, UP wraps to the last item and DOWN wraps back to 0, then moves to 1. The item count
 * comes from MenuScreen.menuItems.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void upAndDownMoveTheHighlightAndWrapAtBothEnds() throws Exception {
        GameRunner.toTitleMenu(GameRunner.FIRE);
        int items = ((byte[]) GameRunner.field(MenuScreen.class, "menuItems")).length;
        assertEquals(0, GameRunner.title("selected"));

        GameRunner.press(GameRunner.UP);
        assertEquals(items - 1, GameRunner.title("selected"));
        GameRunner.press(GameRunner.DOWN);
        assertEquals(0, GameRunner.title("selected"));
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, GameRunner.title("selected"));
    }
}
