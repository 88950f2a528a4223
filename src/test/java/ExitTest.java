/*
 * Opens the exit entry of the title menu twice. Right soft backs out to state 0 with the canvas
 * still running, and fire destroys the MIDlet and stops the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstThenQuitsTheMidlet() throws Exception {
        GameCanvas canvas = GameRunner.toTitleMenu(GameRunner.FIRE);
        TitleMenuItemsTest.open(5);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(0, GameRunner.title("state"));
        assertEquals(Boolean.TRUE, GameRunner.field(canvas, "running"));

        TitleMenuItemsTest.open(5);
        // Calls keyPressed alone, without press's two-frame wait.
        canvas.keyPressed(GameRunner.FIRE);
        GameRunner.waitFor("the MIDlet to be destroyed", () -> Midlet.instance == null);
        assertEquals(Boolean.FALSE, GameRunner.field(canvas, "running"));
    }
}
