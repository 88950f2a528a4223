/*
 * Walks into a trigger, which sets flag 10 and shows a line spoken by hero name 0 in game mode 6.
 * After the line, five frames on the trigger don't run it again, and the hero's rangedTarget is
 * trigger 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TriggerTest {
    @Test
    public void walkingIntoTheTriggerRunsItsBlockOnce() throws Exception {
        GameRunner.newGame();
        GameRunner.holdUntil(GameRunner.UP, () -> GameState.hero.y <= 500);
        GameRunner.holdUntil(GameRunner.RIGHT, () -> GameRunner.gameMode() == 6);
        assertEquals(1, ResourceLoader.itemCounts[10]);
        assertEquals(ResourceLoader.heroNames[0], GameRunner.field(DialogueBox.getInstance(), "speaker"));
        GameRunner.fireUntilPlay("the line");
        // Standing on the trigger for five frames would run it again if its condition still held.
        GameRunner.frames(5);
        assertEquals("still on the trigger, its condition no longer holds", 1, GameRunner.gameMode());
        assertEquals("trigger 0", 0, GameState.hero.rangedTarget.variant);
    }
}
