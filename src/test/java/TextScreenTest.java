import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextScreenTest {
    @Test
    public void opcode62ShowsTheTextScreenUntilItEndsAndTheScriptGoesOn() throws Exception {
        GameRunner.newGame();
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 440);
        GameRunner.holdUntil(GameRunner.RIGHT, () -> GameMenu.loading);
        assertEquals(6, GameRunner.gameMode());
        assertEquals("its picture", 0x203060, GameRunner.screenPixel(120, 50));
        GameRunner.waitFor("the screen to end by itself", () -> !GameMenu.loading);
        GameRunner.waitFor("play", () -> GameRunner.gameMode() == 1);
        assertEquals("the script went on", 1, ResourceLoader.itemCounts[13]);
    }
}
