import javax.microedition.lcdui.Graphics;

/**
 * Screen lifecycle: enter runs once when the screen becomes current, update runs every frame,
 * render draws, and dispose handles teardown.
 */
public interface GameScreen {

	public abstract void enter();

	public abstract void render(Graphics g);

	public abstract void update();

	public abstract void dispose();
}
