/*
 * A sprite whose sequence follows one event flag: 1 while ResourceLoader.eventFlags[variant] is
 * set, else 0. readExtra and each update call set it, and readExtra also takes dropTable from data
 * byte 11 and the lock or hazard state from byte 12.
 */
import javax.microedition.lcdui.Image;

public final class ToggleFrame
        extends Sprite {
    public int dropTable;
    public boolean isLocked = false;
    public boolean isHazard = false;

    // Constructor
    public ToggleFrame(Image image, byte[][] frameSizes, byte[][][] frameParts, byte[][] sequences, short[][] boundBoxes) {
        super(image, frameSizes, frameParts, sequences, boundBoxes);
    }

    public final void readExtra(byte[] data) {
        if (ResourceLoader.eventFlags[variant]) {
            sequence = 1;
        } else {
            sequence = 0;
        }
        dropTable = data[11];
        // Byte 12 equal to 1 locks the frame, 2 marks a hazard, and any other value leaves both
        // false.
        isLocked = data[12] == 1;
        isHazard = data[12] == 2;
    }

    public final void update() {
        if (ResourceLoader.eventFlags[variant]) {
            sequence = 1;
        } else {
            sequence = 0;
        }
    }

    public final void reset() {
        updateAnimation();
    }
}
