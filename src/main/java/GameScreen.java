import javax.microedition.lcdui.Graphics;

/**
 * Screen lifecycle: tick advances state, render draws, reset and dispose handle teardown.
 */
public interface GameScreen {

	public abstract void tick();

	public abstract void render(Graphics g);

	public abstract void reset();

	public abstract void dispose();
}
