/*
 * Goes through the exit on stage 0's right wall into stage 1. The stage name and map id change,
 * the hero stands at (240, 400), and two sprite frames are loaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageChangeTest {
    @Test
    public void theExitOnTheRightWallLoadsStageOneAndPlacesTheHero() throws Exception {
        GameRunner.toStageOne();
        assertEquals("山道", ResourceLoader.stageName);
        assertEquals(2, TileMap.getInstance().mapId);
        assertEquals("the exit block's place", 240, GameState.hero.x);
        assertEquals(400, GameState.hero.y);
        assertEquals(2, ResourceLoader.getInstance().frames.length);
    }
}
