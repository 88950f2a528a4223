/*
 * Walks until the chest's caption shows while the hero is still right of x 100. It then walks to x
 * 240 and up until the caption for name 0 shows below the NPC at y 120. caption gives a condition
 * that holdUntil polls, and holds() checks it again after the key is released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TouchCaptionTest {
    @Test
    public void standingAgainstTheChestOrTheNpcShowsItsCaption() throws Exception {
        GameRunner.newGame();
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 320);
        GameRunner.holdUntil(GameRunner.LEFT, GameRunner.caption("宝箱"));
        assertTrue(GameRunner.caption("宝箱").holds());
        assertTrue("beside the chest at x 80", GameState.hero.x >= 100);

        GameRunner.holdUntil(GameRunner.RIGHT, () -> GameState.hero.x >= 240);
        GameRunner.holdUntil(GameRunner.UP, GameRunner.caption(ResourceLoader.nameTable[0]));
        assertTrue(GameRunner.caption(ResourceLoader.nameTable[0]).holds());
        assertTrue("below the NPC at y 120", GameState.hero.y > 120);
        assertEquals("村长", ResourceLoader.nameTable[0]);
    }
}
