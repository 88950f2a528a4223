import javax.microedition.lcdui.Image;

/**
 * Decoration sprite that ignores extra data and never updates; reset refreshes animation.
 */
public final class DecorSprite extends Sprite {

	public DecorSprite(Image image, byte[][] bounds, byte[][][] sequences, byte[][] parts, short[][] boxes) {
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
