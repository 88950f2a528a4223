/*
 * Walks the hero to a spot whose script runs opcode 62: a text screen over a picture in game mode
 * 6, with GameMenu.loading set. Its lines end by themselves and textLines becomes null. Once
 * textProgress passes 60, the picture waits for a key, and fire returns to play with flag 13 set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreenTest {
    @Test
    public void opcode62ShowsTextScreensThatEndByThemselvesOrOnAKeyAndTheScriptGoesOn() throws Exception {
        GameRunner.newGame();
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 440);
        GameRunner.holdUntil(GameRunner.RIGHT, () -> GameMenu.loading);
        assertEquals(6, GameRunner.gameMode());
        assertEquals("its picture", 0x203060, GameRunner.screenPixel(120, 50));
        GameRunner.waitFor("its lines to end by themselves, then the picture alone",
                () -> GameRunner.field(GameMenu.getInstance(), "textLines") == null && GameMenu.loading);
        GameRunner.waitFor("it waits for a key", () -> (Short) GameRunner.field(GameMenu.getInstance(), "textProgress") > 60);
        // Five idle frames show that the screen stays up without a key.
        GameRunner.frames(5);
        assertTrue(GameMenu.loading);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);
        assertEquals("the script went on", 1, ResourceLoader.itemCounts[13]);
    }
}
