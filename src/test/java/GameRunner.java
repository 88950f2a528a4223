import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet the way the phone host does (MicroEmulator's headless starter),
 * presses keys through the canvas and waits on the game's own state.
 */
final class GameRunner {
    // MicroEmulator's key codes for the arrows, fire and the soft keys.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private GameRunner() {
    }

    static GameCanvas start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Midlet"});
        waitFor("the game thread runs", () -> GameCanvas.frameCount > 0);
        return GameCanvas.getInstance();
    }

    /** Starts the game, answers the music question with the given key and reaches the title menu. */
    static GameCanvas toTitleMenu(int musicAnswer) {
        GameCanvas canvas = start();
        waitFor("the music question", () -> splashPhase() == 2);
        press(musicAnswer);
        waitFor("the title prompt", () -> splashPhase() == 6);
        press(FIRE);
        waitFor("the title menu", () -> field(canvas, "currentScreen") == MenuScreen.getInstance());
        return canvas;
    }

    /** From the title menu's first item, starts a new game on an empty slot and waits for play. */
    static GameCanvas newGame() throws Exception {
        GameCanvas canvas = toTitleMenu(FIRE);
        TitleMenuItemsTest.select(1);
        press(FIRE);
        waitFor("play on stage 0", () -> gameMode() == 1);
        return canvas;
    }

    static int gameMode() throws Exception {
        return (Byte) field(GameScreen2.getInstance(), "mode");
    }

    /** Holds a key until the condition holds or the hero stops moving for five frames. */
    static void holdUntil(int key, Condition condition) throws Exception {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(key);
        int still = 0;
        while (!condition.holds() && still < 5) {
            int x = GameState.hero.x, y = GameState.hero.y;
            frames(1);
            still = GameState.hero.x == x && GameState.hero.y == y ? still + 1 : 0;
        }
        canvas.keyReleased(key);
        frames(2);
    }

    static void frames(int count) {
        int frame = GameCanvas.frameCount;
        waitFor(count + " frames", () -> GameCanvas.frameCount >= frame + count);
    }

    static int splashPhase() throws Exception {
        return (Integer) field(SplashScreen.class, "phase");
    }

    /** Holds a key until the game has run two frames, then lets it go. */
    static void press(int key) {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
    }

    /** Paints the canvas into an off-screen image and reads one pixel's colour. */
    static int screenPixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        GameCanvas.getInstance().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void waitFor(String what, Condition condition) {
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
    }

    /** Reads a field, private or not, of an object or (given a Class) a static one. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** From a new game, walks right from the start into the exit on the right wall and waits for stage 1. */
    static void toStageOne() throws Exception {
        newGame();
        holdUntil(RIGHT, () -> gameMode() != 1);
        waitFor("stage 1 loaded", () -> ResourceLoader.stageIndex == 1 && gameMode() == 6);
    }
}
