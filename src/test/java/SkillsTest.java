/*
 * Works the skills tab. Raising passive skill 1 costs 100 gold for each copy owned and adds 2
 * attack per copy. The raise fails with no change when gold is short, and it stops at five copies.
 * A skill not yet learned can't be raised, a passive can't take a hotkey, and active skill 0 set
 * on key 7 leaves slots[2] as {8, 0}.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The skills tab (tab 2): per skill a hotkey button and a raise button, and five pips. */
public class SkillsTest {
    @Test
    public void raiseSkillsForGoldUpToFiveAndPutAnActiveOneOnAHotkey() throws Exception {
        GameRunner.newGame();
        GameRunner.openTab(2);
        assertEquals(3, GameRunner.menu("state"));
        assertEquals("the raise button", 1, GameRunner.menu("selected"));

        // Attack, stat 4, and gold are read before raising, so each change is measured from them.
        int attack = GameState.getStat(4), gold = GameState.gold;
        GameRunner.press(GameRunner.DOWN, GameRunner.FIRE, GameRunner.FIRE); // skill 1, a passive owned once: 100 gold
        assertEquals("技能升级成功！", GameRunner.message());
        assertEquals(gold - 100, GameState.gold);
        GameRunner.closeDialog();
        // Skill 1 was owned once, so one raise makes two copies.
        assertEquals(2, GameState.ownedCounts[1]);
        assertEquals("2 more attack per copy", attack + 2, GameState.getStat(4));

        GameState.gold = 150; // the next copy costs 2 x 100
        GameRunner.press(GameRunner.FIRE, GameRunner.FIRE);
        assertEquals("金钱不足！", GameRunner.message());
        GameRunner.closeDialog();
        GameRunner.waitFor("the paid shop to close again", () -> GameRunner.menu("subState") == 0);
        assertFalse(PlayScreen.showMenu);
        assertEquals(150, GameState.gold);
        assertEquals(2, GameState.ownedCounts[1]);

        GameState.gold = 10000;
        // With 10000 gold every raise up to the cap succeeds, and each adds one copy.
        for (int copies = 3; copies <= 5; copies++) {
            GameRunner.press(GameRunner.FIRE, GameRunner.FIRE);
            GameRunner.closeDialog();
            assertEquals(copies, GameState.ownedCounts[1]);
        }
        // A sixth raise is refused at once: one fire brings the message with no confirm step.
        GameRunner.press(GameRunner.FIRE);
        assertEquals("该技能已满级", GameRunner.message());
        GameRunner.closeDialog();
        // LEFT moves to the same skill's hotkey button.
        GameRunner.press(GameRunner.LEFT, GameRunner.FIRE);
        assertEquals("被动技无需设置！", GameRunner.message());
        GameRunner.closeDialog();

        GameRunner.press(GameRunner.DOWN, GameRunner.RIGHT, GameRunner.FIRE); // skill 2 comes at level 3
        assertEquals("未习得该技能！", GameRunner.message());
        GameRunner.closeDialog();
        assertEquals(0, GameState.ownedCounts[2]);

        // Fire on the hotkey button opens the key choice, and two rights then reach key 7.
        GameRunner.press(GameRunner.UP, GameRunner.UP, GameRunner.LEFT, GameRunner.FIRE, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.FIRE); // skill 0 on key 7
        assertEquals("设置成功！", GameRunner.message());
        assertEquals(8, GameState.slots[2][0]);
        assertEquals(0, GameState.slots[2][1]);
    }
}
