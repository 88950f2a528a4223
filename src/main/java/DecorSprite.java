/*
 * Sprite with no extra data and no per-frame behavior; reset only refreshes its animation through
 * updateAnimation.
 */
import javax.microedition.lcdui.Image;

public final class DecorSprite extends Sprite {

	public DecorSprite(Image image, byte[][] frameSizes, byte[][][] frameParts, byte[][] sequences, short[][] boundBoxes) {
		super(image, frameSizes, frameParts, sequences, boundBoxes);
	}

	public final void readExtra(byte[] data) {
	}

	public final void update() {
	}

	public final void reset() {
		this.updateAnimation();
	}
}
