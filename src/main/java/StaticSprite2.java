import javax.microedition.lcdui.Image;

/**
 * Sprite with no extra data and no per-tick behaviour; reset only refreshes animation.
 */
public final class StaticSprite2 extends Sprite {

	public StaticSprite2(Image image, byte[][] bounds, byte[][][] sequences, byte[][] parts, short[][] boxes) {
		super(image, bounds, sequences, parts, boxes);
	}

	public final void readExtra(byte[] data) {
	}

	public final void update() {
	}

	public final void reset() {
		this.updateAnimation();
	}
}
