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

    /**
     * Conditions may throw, so they can read fields by reflection. waitFor turns any exception
     * into an AssertionError.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    private GameRunner() {
    }

    static GameCanvas start() {
        // The 240 x 320 device size matches the off-screen image that screenPixel paints into.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Midlet"});
        // The first counted frame shows the game thread is running, so getInstance returns the
        // live canvas.
        waitFor("the game thread runs", () -> GameCanvas.frameCount > 0);
        return GameCanvas.getInstance();
    }

    /** Starts the game, answers the music question with the given key and reaches the title menu. */
    static GameCanvas toTitleMenu(int musicAnswer) {
        GameCanvas canvas = start();
        // Splash phase 2 is the music question and phase 6 is the title prompt.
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
        // Mode 1 is play. Every helper that waits for play checks the same value.
        waitFor("play on stage 0", () -> gameMode() == 1);
        return canvas;
    }

    static int gameMode() throws Exception {
        return (Byte) field(PlayScreen.getInstance(), "mode");
    }

    /** Holds a key until the condition holds or the hero stops moving for five frames. */
    static void holdUntil(int key, Condition condition) throws Exception {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(key);
        // Counts consecutive frames in which the hero has not moved. Any movement resets it to 0.
        int still = 0;
        // The loop also ends when the hero is blocked by a wall, a dialog or a mode change.
        // Callers that need the condition must assert it again.
        while (!condition.holds() && still < 5) {
            int x = GameState.hero.x, y = GameState.hero.y;
            frames(1);
            still = GameState.hero.x == x && GameState.hero.y == y ? still + 1 : 0;
        }
        canvas.keyReleased(key);
        // The two frames after release let the game see the key go up before the next step.
        frames(2);
    }

    static void frames(int count) {
        // The frame number is captured before waiting. A count of 0 returns at once.
        int frame = GameCanvas.frameCount;
        waitFor(count + " frames", () -> GameCanvas.frameCount >= frame + count);
    }

    static int splashPhase() throws Exception {
        return (Integer) field(SplashScreen.class, "phase");
    }

    /** Holds each key in turn until the game has run two frames, then lets it go. */
    static void press(int... keys) {
        GameCanvas canvas = GameCanvas.getInstance();
        for (int key : keys) {
            canvas.keyPressed(key);
            // The key stays down for two whole frames, so the game loop sees it pressed at least
            // once.
            frames(2);
            canvas.keyReleased(key);
        }
    }

    /** Presses fire until play (mode 1) goes on. */
    static void fireUntilPlay(String what) {
        waitFor(what, () -> {
            press(FIRE);
            return gameMode() == 1;
        });
    }

    /** The caption the play screen shows, when it shows this text. */
    static Condition caption(String text) {
        return () -> PlayScreen.showBanner && text.equals(field(DialogueBox.getInstance(), "message"));
    }

    /** Reads one of MenuScreen's number fields (state, subState, selected, cursor). */
    static int title(String name) throws Exception {
        return ((Number) field(MenuScreen.getInstance(), name)).intValue();
    }

    /** Paints the canvas into an off-screen image and reads one pixel's colour. */
    static int screenPixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        GameCanvas.getInstance().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so results compare against plain 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    static void waitFor(String what, Condition condition) {
        // Allows 30 seconds in total, polling every 5 ms.
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (!condition.holds()) {
                // fail throws an Error, not an Exception, so the catch below does not wrap the
                // timeout.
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
        // A null receiver reads a static field.
        return f.get(owner instanceof Class ? null : owner);
    }

    /** The two bandits of stage 0 (its last two records), which wait in the south-west. */
    static Enemy enemy(int n) {
        Sprite[] frames = ResourceLoader.getInstance().frames;
        // n is 0 or 1. With 10 records, n = 0 gives index 8 and n = 1 gives index 9.
        return (Enemy) frames[frames.length - 2 + n];
    }

    /** Walks left from the start towards the bandits until they notice the hero. */
    static void walkToTheEnemies() throws Exception {
        holdUntil(LEFT, () -> GameState.hero.x <= 160);
    }

    /** Turns the hero towards the enemy once its last strike is over and strikes, until the condition holds. */
    static void fight(Enemy enemy, Condition until) throws Exception {
        waitFor("the fight to end", () -> {
            // Waits for the previous strike to finish, so the turn and the next fire press both
            // take effect.
            waitFor("the strike to end", () -> GameState.phase == 0);
            int dx = enemy.x - GameState.hero.x, dy = enemy.y - GameState.hero.y;
            // Faces along the axis with the larger distance. A tie picks up or down.
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            GameCanvas.getInstance().keyPressed(key);
            // Holding the direction for one frame turns the hero before fire strikes.
            frames(1);
            GameCanvas.getInstance().keyReleased(key);
            press(FIRE);
            return until.holds();
        });
    }

    /** The end of the play screen's message queue (a ring of 40); queuedMessage reads an entry. */
    static int queueTail() throws Exception {
        // The field is a byte, so it is unboxed as Byte.
        return (Byte) field(PlayScreen.getInstance(), "queueTail");
    }

    static short[] queuedMessage(int position) throws Exception {
        return ((short[][]) field(PlayScreen.getInstance(), "messageQueue"))[position];
    }

    /** Reads one of GameMenu's int fields (state, subState, tabIndex, cursor, selected...). */
    static int menu(String name) throws Exception {
        return (Integer) field(GameMenu.getInstance(), name);
    }

    /** From play, opens the tabbed menu with the left soft key, steps right to the tab and opens it with fire. */
    static void openTab(int tab) {
        press(LEFT_SOFT);
        for (int i = 0; i < tab; i++) press(RIGHT);
        press(FIRE);
    }

    /** Presses fire until the open message has closed. */
    static void closeDialog() {
        waitFor("the message to close", () -> {
            press(FIRE);
            return !PlayScreen.showDialog;
        });
    }

    /** The text of the message box last opened. */
    static String message() throws Exception {
        return new String((char[]) field(DialogueBox.getInstance(), "text"));
    }

    /** From a new game, walks right from the start into the exit on the right wall and waits for stage 1. */
    static void toStageOne() throws Exception {
        newGame();
        // Walking stops as soon as play ends, which happens on entering the exit.
        holdUntil(RIGHT, () -> gameMode() != 1);
        // A stage index of 1 alone is not enough. The test also waits until the mode shows the new
        // stage has started.
        waitFor("stage 1 loaded", () -> ResourceLoader.stageIndex == 1 && gameMode() == 6);
    }

    /** From a new game, walks into trigger 4 of stage 0, which offers items of the paid shop. */
    static SmsShop toTheOffers() throws Exception {
        newGame();
        // The route to trigger 4 goes up to y 200, then left until the offer menu shows.
        holdUntil(UP, () -> GameState.hero.y <= 200);
        holdUntil(LEFT, () -> PlayScreen.showMenu);
        return SmsShop.getInstance();
    }

    /** From a new game, with no potion and 1 health, walks to the bandits until the revive offer opens. */
    static SmsShop toTheReviveOffer() throws Exception {
        newGame();
        // Removes the three starting potions of item type 5, so nothing heals the hero
        // automatically.
        GameState.getInstance().removeItem(5, 0, 3);
        // With 1 health, the bandits' first hit brings up the revive offer.
        GameState.health = 1;
        walkToTheEnemies();
        waitFor("the revive offer", () -> gameMode() == 3 && PlayScreen.showMenu);
        return SmsShop.getInstance();
    }

    /** Left soft on the offered item's pages until its messages are sent (one per press, each through state 5). */
    static void order(SmsShop shop) {
        waitFor("the order", () -> {
            press(LEFT_SOFT);
            // State 5 lasts while a message is sent. Checking right after the press could still
            // see state 5.
            waitFor("the message sent", () -> shop.state != 5);
            // State 1 is the description pages. Any other state ends the order.
            return shop.state != 1;
        });
    }

    static int offeredItem() throws Exception {
        // Only the first offered item is read.
        return ((byte[]) field(SmsShop.class, "items"))[0];
    }
}
