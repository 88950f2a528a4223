import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
    private static int selected() throws Exception {
        return (Byte) GameRunner.field(MenuScreen.getInstance(), "selected");
    }

    @Test
    public void upAndDownMoveTheHighlightAndWrapAtBothEnds() throws Exception {
        GameRunner.toTitleMenu(GameRunner.FIRE);
        int items = ((byte[]) GameRunner.field(MenuScreen.class, "menuItems")).length;
        assertEquals(0, selected());

        GameRunner.press(GameRunner.UP);
        assertEquals(items - 1, selected());
        GameRunner.press(GameRunner.DOWN);
        assertEquals(0, selected());
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, selected());
    }
}
