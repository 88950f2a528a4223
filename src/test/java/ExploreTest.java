import org.junit.Test;

public class ExploreTest {
    static int st() throws Exception { return (Integer) GameRunner.field(GameMenu.getInstance(), "state"); }
    static String s() throws Exception {
        GameMenu m = GameMenu.getInstance();
        return "mode=" + GameRunner.gameMode() + " state=" + st() + " sub=" + GameRunner.field(m, "subState") + " tab=" + GameRunner.field(m, "tabIndex")
            + " cur=" + GameRunner.field(m, "cursor") + " sel=" + GameRunner.field(m, "selected") + " subc=" + GameRunner.field(m, "subCursor") + " list=" + GameRunner.field(m, "listSize") + " dlg=" + GameScreen2.showDialog;
    }
    @Test
    public void explore() throws Exception {
        GameRunner.newGame();
        GameRunner.press(GameRunner.LEFT_SOFT);
        System.out.println(s());
        for (int i = 0; i < 6; i++) {
            GameMenu.needsRedraw = true;
            GameRunner.screenPixel(0, 0);
            System.out.println(s());
            GameRunner.press(GameRunner.RIGHT);
        }
        GameRunner.press(GameRunner.RIGHT_SOFT);
        System.out.println(s());
        GameRunner.press(GameRunner.RIGHT_SOFT);
        System.out.println(s());
        for (int i = 0; i < 6; i++) { GameRunner.press(GameRunner.DOWN); GameRunner.screenPixel(0, 0); System.out.println(s() + " sys=" + GameRunner.field(GameMenu.getInstance(), "cursor")); }
    }
}
