/*
 * Walks the hero up to y 200 and then right until phase becomes 2, while game mode stays 1. Flag
 * 17 marks the battle script, whose action is sequence 2, and once phase is 0 again the hero walks
 * more than 20 pixels left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptBattleTest {
    @Test
    public void theBattleOpcodeRunsABattleScriptOnTheHeroAndPlayResumes() throws Exception {
        GameRunner.newGame();
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 200);
        GameRunner.holdUntil(GameRunner.RIGHT, () -> GameState.phase == 2);
        assertEquals(1, GameRunner.gameMode());
        GameRunner.waitFor("the battle script", () -> ResourceLoader.itemCounts[17] == 1);
        assertEquals("its attack action", GameState.hero.resolveSequence(2), GameState.hero.sequence);
        GameRunner.waitFor("its end", () -> GameState.phase == 0);
        // The start x goes into a local that never changes, so the lambda can read it.
        int x = GameState.hero.x;
        GameRunner.holdUntil(GameRunner.LEFT, () -> GameState.hero.x < x - 20);
        assertTrue("the hero walks again", GameState.hero.x < x - 20);
    }
}
