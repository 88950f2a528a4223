/*
 * Runs the splash from the start. Phase 2 asks about music with the volume at 0, and left soft
 * sets volume 2, picks track 2 and moves on to phase 3 or later. Phase 6 is the title prompt,
 * where fire leads to the MenuScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAsksForMusicAndLeftSoftTurnsItOnOnTheWayToTheTitleMenu() throws Exception {
        GameRunner.start();
        GameRunner.waitFor("the music question", () -> GameRunner.splashPhase() == 2);
        assertEquals(0, MusicPlayer.enabled);

        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(2, MusicPlayer.enabled);
        assertEquals(2, MusicPlayer.musicId);
        // The check accepts any later phase, as the splash may have moved on already.
        assertTrue(GameRunner.splashPhase() >= 3);

        GameRunner.waitFor("the title prompt", () -> GameRunner.splashPhase() == 6);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("the title menu",
                () -> GameRunner.field(GameCanvas.getInstance(), "currentScreen") == MenuScreen.getInstance());
    }
}
