/*
 * Answering the splash's music question with the right soft key leaves the music volume at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicOffTest {
    @Test
    public void rightSoftAnswersNoAndTheMusicStaysOff() throws Exception {
        GameRunner.toTitleMenu(GameRunner.RIGHT_SOFT);
        assertEquals(0, MusicPlayer.enabled);
    }
}
