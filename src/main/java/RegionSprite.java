/*
 * Loads and draws a sprite built from rectangular regions of one image, described by a binary
 * ".hy" resource. load reads the region table, the frame part lists and the run-length coded
 * sequences, expands each sequence into one frame id per step, and attaches the image. draw
 * renders every part of the current frame, and updateAnimation, nextFrame and isAnimationEnd move
 * and test the frame index inside the current sequence.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionSprite extends Sprite {
    
    /**
     * Four shorts per region: entries 0 and 1 drive the anchor shifts in draw, and entries 2 and 3
     * are the first two values handed to drawRegionClipped.
     */
    public short[][] regions;
    
    /**
     * Per frame, a list of parts, each holding region index, transform, x offset and y offset.
     */
    public short[][][] frameParts;
    
    /**
     * Expanded sequences: one frame id per animation step, so a frame repeated three times appears
     * three times.
     */
    public short[][] frameSequences;
    
    private RegionSprite(Image image, short[][] regions, short[][][] frameParts, short[][] frameSequences) {
        super(image);
        this.regions = regions;
        this.frameParts = frameParts;
        this.frameSequences = frameSequences;
        super.type = 9;
    }
    
    @Override // Sprite
    public final void reset() {
        // This advances one tick rather than rewinding, so the frame index may change here.
        updateAnimation();
    }
    
    @Override // Sprite
    public final void readExtra(byte[] b) {
    }
    
    @Override // Sprite
    public final void update() {
    }
    
    @Override // Sprite
    public final boolean isOnScreen() {
        return !super.hidden;
    }
    
    /**
     * Returns null if reading throws an IOException.
     */
    public static RegionSprite load(String name) {
        RegionSprite sprite = null;
        try {
            DataInputStream dis = new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream(new StringBuffer().append(name).append(".hy").toString()));
            short[][] regions = new short[dis.readShort()][4];
            for (int i = 0; i < regions.length; i++) {
                for (int j = 0; j < 4; j++) {
                    regions[i][j] = dis.readShort();
                }
            }
            short[][][] frameParts = new short[dis.readShort()][][];
            for (int i2 = 0; i2 < frameParts.length; i2++) {
                int len = dis.readShort();
                frameParts[i2] = new short[len][4];
                for (int j2 = 0; j2 < len; j2++) {
                    for (int k = 0; k < 4; k++) {
                        frameParts[i2][j2][k] = dis.readShort();
                    }
                }
            }
            short[][] frameSequences = new short[dis.readShort()][];
            for (int i3 = 0; i3 < frameSequences.length; i3++) {
                // first half holds repeat counts, second half the matching frame ids
                short numFrames = dis.readShort();
                short[] frameIds = new short[numFrames];
                int numTotalFrames = 0;
                for (int j3 = 0; j3 < numFrames; j3++) {
                    frameIds[j3] = dis.readShort();
                    // Only the first half of the entries are summed, giving the expanded length;
                    // for example, entries [2,1,5,7] sum to 3.
                    if (j3 < numFrames >> 1) {
                        numTotalFrames += frameIds[j3];
                    }
                }
                frameSequences[i3] = new short[numTotalFrames];
                int seqFrameId = 0;
                // Continuing the example, frame 5 is written twice and frame 7 once, giving
                // [5,5,7]; with an odd count the last entry is ignored.
                for (int j4 = 0; j4 < numFrames >> 1; j4++) {
                    for (int k2 = 0; k2 < frameIds[j4]; k2++) {
                        frameSequences[i3][seqFrameId++] = frameIds[(numFrames >> 1) + j4];
                    }
                }
            }
            dis.close();
            Image img = MathUtil.loadImage(name);
            sprite = new RegionSprite(img, regions, frameParts, frameSequences);
        } catch (IOException e) {
        }
        return sprite;
    }
    
    @Override // Sprite
    public final void draw(Graphics graphics) {
        if (super.hidden) {
            return;
        }
        // Only the low 8 bits of the stored id are used as the frame index.
        int currentFrameId = frameSequences[super.sequence][super.frame] & 255;
        int i = 0;
        while (true) {
            int i2 = i;
            if (i2 >= frameParts[currentFrameId].length) {
                return;
            }
            int xPos = super.x + frameParts[currentFrameId][i2][2];
            int yPos = super.y + frameParts[currentFrameId][i2][3];
            // Transforms above 3 shift x by region entry 0 and y by entry 1, while lower
            // transforms use the swapped pair; e.g. transform 6 has bit 2 set, so its x shift is
            // cancelled again, and bit 1 is clear, so y is not moved.
            if (frameParts[currentFrameId][i2][1] > 3) {
                xPos -= regions[frameParts[currentFrameId][i2][0]][0];
                if ((frameParts[currentFrameId][i2][1] & 2) != 0) {
                    xPos += regions[frameParts[currentFrameId][i2][0]][0];
                }
                if ((frameParts[currentFrameId][i2][1] & 1) != 0) {
                    yPos -= regions[frameParts[currentFrameId][i2][0]][1];
                }
            } else {
                if ((frameParts[currentFrameId][i2][1] & 1) != 0) {
                    xPos -= regions[frameParts[currentFrameId][i2][0]][1];
                }
                if ((frameParts[currentFrameId][i2][1] & 2) != 0) {
                    yPos -= regions[frameParts[currentFrameId][i2][0]][0];
                }
            }
            UiRenderer.drawRegionClipped(graphics, super.image, regions[frameParts[currentFrameId][i2][0]][2], regions[frameParts[currentFrameId][i2][0]][3], regions[frameParts[currentFrameId][i2][0]][1], regions[frameParts[currentFrameId][i2][0]][0], frameParts[currentFrameId][i2][1], xPos, yPos);
            i = i2 + 1;
        }
    }
    
    @Override // Sprite
    public final int getFrameCount(int sequence) {
        return frameSequences[sequence].length;
    }
    
    @Override // Sprite
    public final void updateAnimation() {
        super.tick++;
        // A frame index past the end forces the tick to its limit, so the step below wraps it to 0
        // at once.
        if (super.frame >= frameSequences[super.sequence].length) {
            super.tick = super.ticksPerFrame;
        }
        if (super.tick >= super.ticksPerFrame) {
            super.tick = 0;
            nextFrame();
        }
    }
    
    @Override // Sprite
    public final boolean isAnimationEnd() {
        // An empty sequence gives a limit of -1, so this is then always true.
        return super.frame >= frameSequences[super.sequence].length - 1;
    }
    
    @Override // Sprite
    public final void nextFrame() {
        super.frame++;
        // Wraps to 0 after the last step, so sequences loop endlessly.
        super.frame = super.frame >= frameSequences[super.sequence].length ? 0 : super.frame;
    }
    
    @Override // Sprite
    public final void release() {
        this.regions = null;
        this.frameParts = null;
        this.frameSequences = null;
        super.image = null;
    }
}
