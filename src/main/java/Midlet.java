/*
 * Entry point that shows the shared GameCanvas and runs it on its own thread; pause and destroy
 * only report the state change to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {
    public static Midlet instance;
    private GameCanvas mGameCanvas;

    public Midlet() {
        instance = this;
    }

    public void startApp() throws MIDletStateChangeException {
        // startApp can run again after a pause; the check keeps a second canvas thread from
        // starting.
        if (mGameCanvas == null) {
            mGameCanvas = GameCanvas.getInstance();
            Display.getDisplay(this).setCurrent(mGameCanvas);
            new Thread(mGameCanvas).start();
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
