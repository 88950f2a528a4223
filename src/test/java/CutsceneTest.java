/*
 * Enters stage 1 and follows its opening: the camera moves to (120, 0), the chief sprite walks
 * down to y 240, the screen shakes and the chief speaks. Fire closes the talk, after which item
 * count 20 records the scene as seen and the hero stands at (240, 400).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CutsceneTest {
    @Test
    public void stageOnesOpeningPansMovesTheChiefShakesTalksAndHandsPlayBack() throws Exception {
        GameRunner.toStageOne();
        Sprite chief = ResourceLoader.getInstance().frames[1];
        GameRunner.waitFor("the camera on the chief", () -> PlayScreen.cameraX == 120 && PlayScreen.cameraY == 0);
        GameRunner.waitFor("the chief walks down", () -> chief.y == 240);
        GameRunner.waitFor("the screen shakes", () -> PlayScreen.getInstance().shakeTimer > 0);
        GameRunner.waitFor("the chief talks", () -> PlayScreen.showDialog);
        assertEquals("村长", GameRunner.field(DialogueBox.getInstance(), "speaker"));
        GameRunner.fireUntilPlay("play");
        assertEquals("seen once", 1, ResourceLoader.itemCounts[20]);
        assertEquals(240, GameState.hero.x);
        assertEquals(400, GameState.hero.y);
    }
}
