/*
 * All tests share one new game and start from wherever the last one left the hero. The first holds
 * each arrow in turn and checks direction, whole steps, the sign of the movement and the walk
 * sequence. The second pushes into the walls and the chest and checks that the camera clamps to
 * the map. The third checks that the visible sprites are sorted by a depth key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero walks stage 0: a 480x640 map walled all round, with a chest at (80, 320). */
public class WalkTest {
    @BeforeClass
    public static void startANewGame() throws Exception {
        GameRunner.newGame();
    }

    @Test
    public void theArrowsWalkTheHeroAStepAFrameWithItsWalkSequence() throws Exception {
        // Each row holds a key, the direction it should face, and the signs dx and dy should take.
        // For example RIGHT must face 3 and move x up with y unchanged.
        int[][] moves = {{GameRunner.DOWN, 1, 0, 1}, {GameRunner.RIGHT, 3, 1, 0}, {GameRunner.UP, 0, 0, -1}, {GameRunner.LEFT, 2, -1, 0}};
        for (int[] move : moves) {
            int x = GameState.hero.x, y = GameState.hero.y;
            // keyPressed with no keyReleased holds the key, so the hero keeps walking over the
            // following frames.
            GameCanvas.getInstance().keyPressed(move[0]);
            // 12 pixels counts as a few steps; x and y are locals that never change, so the lambda
            // can read them.
            GameRunner.waitFor("a few steps", () -> Math.abs(GameState.hero.x - x) + Math.abs(GameState.hero.y - y) >= 12);
            assertEquals(GameState.hero.resolveSequence(1), GameState.hero.sequence);
            GameCanvas.getInstance().keyReleased(move[0]);
            GameRunner.frames(2);
            int dx = GameState.hero.x - x, dy = GameState.hero.y - y;
            assertEquals(move[1], GameState.hero.direction);
            // Each move is along one axis, so dx + dy is the whole distance, and it must be a
            // whole number of steps.
            assertEquals(0, (dx + dy) % GameState.hero.stepSize);
            assertEquals(Integer.signum(dx), move[2]);
            assertEquals(Integer.signum(dy), move[3]);
        }
        assertEquals("standing again", GameState.hero.resolveSequence(0), GameState.hero.sequence);
    }

    @Test
    public void wallsAndTheChestStopTheHeroAndTheCameraStaysOnTheMap() throws Exception {
        // A condition that never holds keeps DOWN held for as long as holdUntil allows, so the
        // hero ends against the wall.
        GameRunner.holdUntil(GameRunner.DOWN, () -> false);
        int y = GameState.hero.y;
        assertTrue("the bottom wall row starts at 624", y + GameState.hero.getBound(5) < 624);
        GameRunner.holdUntil(GameRunner.DOWN, () -> false);
        assertEquals("walking into the wall leaves the hero where it was", y, GameState.hero.y);
        // The map is 640 high and the view 320, so the camera y stops at 320.
        assertEquals(640 - 320, PlayScreen.cameraY);

        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 320);
        int besideTheChest = GameState.hero.y;
        // The hero walks left until its y changes, the point where it slides off the chest.
        GameRunner.holdUntil(GameRunner.LEFT, () -> GameState.hero.y != besideTheChest);
        assertEquals("stopped at the chest's right edge, it slides off", 80 + 12 - GameState.hero.getBound(6), GameState.hero.x);
        GameRunner.holdUntil(GameRunner.LEFT, () -> false);
        // At the left edge the camera x clamps to 0.
        assertEquals(0, PlayScreen.cameraX);

        GameRunner.holdUntil(GameRunner.UP, () -> false);
        assertTrue("the top wall row ends at 16", GameState.hero.y + GameState.hero.getBound(4) >= 16);
        assertEquals(0, PlayScreen.cameraY);
    }

    @Test
    public void spritesAreDrawnInDepthOrder() throws Exception {
        GameRunner.holdUntil(GameRunner.RIGHT, () -> GameState.hero.x >= 240);
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 250);
        ResourceLoader world = ResourceLoader.getInstance();
        // visibleIndex holds frame indexes in drawing order, and only the first visibleCount of
        // them count.
        short[] order = (short[]) GameRunner.field(PlayScreen.getInstance(), "visibleIndex");
        assertTrue(PlayScreen.visibleCount >= 2);
        for (int i = 1; i < PlayScreen.visibleCount; i++) {
            Sprite above = world.frames[order[i - 1]], below = world.frames[order[i]];
            // The key is y plus mode times 1024, so on this 640-high map every sprite of a higher
            // mode draws after all lower ones. For example mode 1 at y 10 sorts at 1034, after
            // mode 0 at y 600.
            assertTrue(above.y + (above.mode << 10) <= below.y + (below.mode << 10));
        }
    }
}
