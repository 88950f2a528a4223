/*
 * Hides and shows the canvas on the title menu, as the platform does on an interruption. The pause
 * screen then covers the title picture, and the next key only clears awaitingKey, leaving the
 * highlight at row 1. Only the key after that moves the highlight, from 1 to 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingShowsThePauseScreenAndTheFirstKeyOnlyDismissesIt() throws Exception {
        GameCanvas canvas = GameRunner.toTitleMenu(GameRunner.FIRE);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, GameRunner.title("selected"));

        canvas.hideNotify();
        canvas.showNotify();
        assertTrue((Boolean) GameRunner.field(canvas, "awaitingKey"));
        assertEquals("the pause screen covers the title picture", 0, GameRunner.screenPixel(120, 160));

        // The pause screen swallows this DOWN: selected stays 1 and the title picture's colour
        // comes back at the centre.
        GameRunner.press(GameRunner.DOWN);
        assertFalse((Boolean) GameRunner.field(canvas, "awaitingKey"));
        assertEquals(1, GameRunner.title("selected"));
        assertEquals(0x305070, GameRunner.screenPixel(120, 160));
        GameRunner.press(GameRunner.DOWN);
        assertEquals(2, GameRunner.title("selected"));
    }
}
