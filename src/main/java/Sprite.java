/*
 * Models a map object that carries a position, an animation state and per-frame collision boxes,
 * and draws each animation frame as a list of image regions offset from an anchor point. The type
 * field routes shared calls: type 6 reads AnimatedSprite animations, the heroSequences table and
 * GameState buffs, while types 7 and 8 hand health, effects and teardown to Enemy. Movement goes
 * through moveAlong, which advances in chunks and after each one tests TileMap flags with
 * hitsTerrain and the visible type 3 to 5 sprites with hitsSprite, snapping back on contact and
 * optionally sliding sideways. drawFrame, drawCurrent and isOnScreen read the shared PlayScreen
 * camera, and all draw methods reuse one set of scratch fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for map objects. The type field selects the behaviour, and the casts require type 6
 * objects to be AnimatedSprite and types 7 and 8 to be Enemy. Types 3 to 5 are the ones that
 * block movement in hitsSprite.
 */
public abstract class Sprite {
    /**
     * Index into the current sequence; updateAnimation and nextFrame advance it and wrap it to 0.
     */
    public int frame;
    public Image image;
    /**
     * Static box edges relative to x and y, set by loadFromData; isOnScreen and collidesAt use
     * these, whereas the other collision tests read per-frame rows from boundBoxes through
     * getBound.
     */
    public short boundTop;
    public short boundLeft;
    public short boundRight;
    public short boundBottom;
    public int x;
    public int y;
    public int sequence;
    /**
     * Direction code: 0 to 3 are the axis moves used by moveAlong (0 toward negative y, 1 positive
     * y, 2 negative x, 3 positive x), and 4 to 7 are diagonals that only setDirection and
     * oppositeDirection map.
     */
    public byte direction;
    public byte type;
    /**
     * Facing in degrees; the default 270 is the angle setDirection gives direction 0, and
     * updateDirection and directionalSequence quantise it.
     */
    public int angle;
    public boolean hidden;
    /**
     * Rows of four bytes per image part; drawing passes entries 2, 3, 1 and 0 to
     * UiRenderer.drawRegionFit, read as 0 to 255, and uses entries 0 and 1 to offset flipped
     * parts.
     */
    private byte[][] frameSizes;
    /**
     * Indexed by frame and then part; each part row holds the frameSizes row index, the flip flags
     * passed to drawRegionFit, and the x and y offsets from the anchor point.
     */
    private byte[][][] frameParts;
    /**
     * sequences[s][f] names the frame shown at step f of sequence s; that same byte indexes
     * frameParts, read unsigned, and boundBoxes.
     */
    public byte[][] sequences;
    /**
     * One row per frame; getBound reads entries 4 to 7 as this sprite's box, used by hitsTerrain
     * and moveAlong as top, bottom, left and right, and collidesWith reads entries 0 to 3 of the
     * other sprite.
     */
    public short[][] boundBoxes;
    public byte variant;
    /**
     * Number of updateAnimation calls per frame; the default 2 advances the frame on every second
     * call.
     */
    public byte ticksPerFrame;
    public byte tick;
    public byte mode;
    /**
     * Scratch values overwritten by every draw method for each part; they carry nothing between
     * calls.
     */
    private byte flipFlags;
    private int drawX;
    private int drawY;
    private int spriteFrame;
    private int partIndex;
    /**
     * Set by moveAlong when a chunk hit terrain or a blocking sprite, and returned by it.
     */
    private boolean moveBlocked;
    /**
     * How far slideToFree probes sideways, in pixels.
     */
    private short probeRange;
    /**
     * Last blocking sprite found by hitsSprite; moveAlong reads it straight after a hit to align
     * with its box, so it only means something right after hitsSprite returns true.
     */
    public Sprite blocker;
    /**
     * Pixels per stepForward, and the largest sideways shift a single slideToFree call makes.
     */
    public int stepSize;
    /**
     * Overlay state for drawEffect: which faceSheet sequence runs, its current frame, the
     * GameCanvas.frameCount at which it stops, whether it is running, and a tick counter.
     */
    private byte effectId;
    private byte effectFrame;
    private int effectEndTime;
    private boolean effectActive;
    private byte effectTick;

    /**
     * Defaults: angle 270 matches direction 0, two ticks per frame, a 20 px probe range and 4 px
     * steps.
     */
    public Sprite() {
        this.angle = 270;
        this.hidden = false;
        this.type = 0;
        this.variant = 0;
        this.ticksPerFrame = 2;
        this.tick = 0;
        this.mode = 0;
        this.moveBlocked = false;
        this.probeRange = 20;
        this.stepSize = 4;
        this.effectId = 0;
        this.effectFrame = 0;
        this.effectActive = false;
        this.effectTick = 0;
    }

    /**
     * Keeps the given art arrays by reference, so sprites built by convertType share them with
     * their source sprite.
     */
    public Sprite(final Image image, final byte[][] frameSizes, final byte[][][] frameParts, final byte[][] sequences, final short[][] boundBoxes) {
        this();
        this.image = image;
        this.frameSizes = frameSizes;
        this.frameParts = frameParts;
        this.sequences = sequences;
        this.boundBoxes = boundBoxes;
    }

    /**
     * Leaves the art arrays null, so draw, getBound and the animation methods would fail until the
     * arrays are supplied.
     */
    public Sprite(final Image image) {
        this();
        this.image = image;
    }

    // Offsets a base sequence by the current angle; the mode tells how many facings the sequence set has.
    private int directionalSequence(int base, final int facingMode) {
        // Mode 1 adds 1 when angle is 180 or more; mode 2 adds 1 outside (90, 270]; mode 3 uses
        // quadrants, (45,135] +1, (135,225] +2, (225,315] +0, otherwise +3; mode 4 uses octants
        // with offsets +7, +1, +6, +2, +4, +0, +5 from (22,67] upward and +3 for the rest.
        // Example: mode 3 at angle 200 returns base + 2. Any other mode returns base.
        switch (facingMode) {
            case 1: {
                if (this.angle >= 180) {
                    ++base;
                }
                break;
            }
            case 2: {
                if (this.angle > 90 && this.angle <= 270) {
                    break;
                }
                ++base;
                break;
            }
            case 3: {
                if (this.angle > 45 && this.angle <= 135) {
                    ++base;
                    break;
                }
                if (this.angle > 135 && this.angle <= 225) {
                    base += 2;
                    break;
                }
                // The earlier tests already took (45, 225], so this one catches (225, 315] and
                // leaves base as it is.
                if (this.angle <= 315 && this.angle > 45) {
                    break;
                }
                base += 3;
                break;
            }
            case 4: {
                if (this.angle > 22 && this.angle <= 67) {
                    base += 7;
                    break;
                }
                if (this.angle > 67 && this.angle <= 112) {
                    ++base;
                    break;
                }
                if (this.angle > 112 && this.angle <= 157) {
                    base += 6;
                    break;
                }
                if (this.angle > 157 && this.angle <= 202) {
                    base += 2;
                    break;
                }
                if (this.angle > 202 && this.angle <= 247) {
                    base += 4;
                    break;
                }
                if (this.angle > 247 && this.angle <= 292) {
                    base += 0;
                    break;
                }
                if (this.angle > 292 && this.angle <= 337) {
                    base += 5;
                    break;
                }
                base += 3;
                break;
            }
            default: {
                break;
            }
        }
        return base;
    }

    /**
     * The tables hold a pair per logical sequence n, the base at 2n and the facing mode at 2n+1;
     * for n = 3 that is entries 6 and 7. Enemy types pick their table by variant, and all other
     * types use n unchanged.
     */
    public final int resolveSequence(final int n) {
        switch (this.type) {
            case 6: {
                return this.directionalSequence(ResourceLoader.heroSequences[n << 1], ResourceLoader.heroSequences[(n << 1) + 1]);
            }
            case 7:
            case 8: {
                return this.directionalSequence(ResourceLoader.enemySequences[this.variant][n << 1], ResourceLoader.enemySequences[this.variant][(n << 1) + 1]);
            }
            default: {
                return n;
            }
        }
    }

    public final void setSequenceFor(final int n) {
        this.setSequence(this.resolveSequence(n));
    }

    /**
     * Replaces angle with MathUtil.atan2Coarse of the two arguments; direction stays as it was
     * until updateDirection runs.
     */
    public final void setAngleFrom(final int n, final int n2) {
        this.angle = MathUtil.atan2Coarse(n, n2);
    }

    /**
     * Counts from sequences for every type, unlike updateAnimation, which uses
     * AnimatedSprite.animations for type 6.
     */
    public int getFrameCount(final int n) {
        return this.sequences[n].length;
    }

    public final void setPosition(int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Quantises angle to the axis codes: (45,135] gives 1, (135,225] gives 2, (225,315] gives 0,
     * and the rest, such as 0 or 350, give 3. For codes 0 to 3 this inverts setDirection.
     */
    public final void updateDirection() {
        if (this.angle > 45 && this.angle <= 135) {
            this.direction = 1;
            return;
        }
        if (this.angle > 135 && this.angle <= 225) {
            this.direction = 2;
            return;
        }
        if (this.angle <= 315 && this.angle > 45) {
            this.direction = 0;
            return;
        }
        this.direction = 3;
    }

    /**
     * Codes 0 to 3 set the axis angles 270, 90, 180 and 0, and codes 4 to 7 set the diagonals 225,
     * 315, 135 and 45; any other code is stored in direction but leaves angle unchanged.
     */
    public final void setDirection(final byte b) {
        this.direction = b;
        switch (this.direction) {
            case 0: {
                this.angle = 270;
                return;
            }
            case 1: {
                this.angle = 90;
                return;
            }
            case 2: {
                this.angle = 180;
                return;
            }
            case 3: {
                this.angle = 0;
                return;
            }
            case 4: {
                this.angle = 225;
                return;
            }
            case 5: {
                this.angle = 315;
                return;
            }
            case 6: {
                this.angle = 135;
                return;
            }
            case 7: {
                this.angle = 45;
                break;
            }
            default: {}
        }
    }

    /**
     * Record layout: the position comes from the short array. The byte array holds the start
     * sequence, a flag byte (bit 0 hidden, higher bits the type) and four 16-bit bounds, each
     * built from two bytes. Index 10 holds the variant, and readExtra takes whatever follows.
     */
    public final void loadFromData(final short[] array, final byte[] array2) {
        this.setPosition(array[0], array[1]);
        this.sequence = array2[0];
        this.hidden = ((array2[1] & 0x1) != 0x0);
        this.type = typeFromFlags(array2[1]);
        this.boundTop = (short)MathUtil.toInt16(array2[2], array2[3]);
        this.boundBottom = (short)MathUtil.toInt16(array2[4], array2[5]);
        this.boundLeft = (short)MathUtil.toInt16(array2[6], array2[7]);
        this.boundRight = (short)MathUtil.toInt16(array2[8], array2[9]);
        // A record whose four bounds are all zero gets a default box from -23 to 23 across and -35
        // to 8 down, so it still has an area for isOnScreen and collidesAt.
        if (this.boundTop == 0 && this.boundBottom == 0 && this.boundLeft == 0 && this.boundRight == 0) {
            this.boundBottom = 8;
            this.boundLeft = -23;
            this.boundRight = 23;
            this.boundTop = -35;
        }
        this.variant = array2[10];
        this.readExtra(array2);
    }
    
    /**
     * Returns one more than the lowest set bit among bits 1 to 7, so only 0 and 2 to 8 come out,
     * and bit 0, the hidden flag, is skipped. Example: 0x21 has bits 0 and 5 and gives type 6;
     * 0x01 gives 0.
     */
    public static byte typeFromFlags(final byte b) {
        for (int i = 1; i < 8; ++i) {
            if ((b & 0xFF & 1 << i) != 0x0) {
                return (byte)(i + 1);
            }
        }
        return 0;
    }
    
    /**
     * Called last by loadFromData with the same byte array, after the base fields have been read.
     */
    public abstract void readExtra(final byte[] p0);
    
    /**
     * Shifts the position without any collision test; moveAlong uses it and then corrects the
     * result.
     */
    public final void move(final int n, final int n2) {
        this.x += n;
        this.y += n2;
    }
    
    /**
     * Counts one tick per call and advances through nextFrame once tick reaches ticksPerFrame. If
     * frame already lies past the end of the sequence, for example after being set directly, tick
     * is forced to ticksPerFrame so nextFrame wraps it to 0 on this call. Type 6 measures length
     * in AnimatedSprite.animations, other types in sequences.
     */
    public void updateAnimation() {
        ++this.tick;
        switch (this.type) {
            default: {
                if (this.frame >= this.sequences[this.sequence].length) {
                    this.tick = this.ticksPerFrame;
                    break;
                }
                break;
            }
            case 6: {
                if (this.frame >= ((AnimatedSprite) this).animations[this.sequence].length) {
                    this.tick = this.ticksPerFrame;
                    break;
                }
                break;
            }
        }
        if (this.tick >= this.ticksPerFrame) {
            this.tick = 0;
            this.nextFrame();
        }
    }
    
    /**
     * Restarts at frame 0 with a fresh tick count; changeSequence calls this only when the
     * sequence differs, so a running animation is not restarted.
     */
    public final void setSequence(final int sequence) {
        this.sequence = sequence;
        this.frame = 0;
        this.tick = 0;
    }
    
    /**
     * True on the last frame or past it, measured in sequences for every type.
     */
    public boolean isAnimationEnd() {
        if (this.frame >= this.sequences[this.sequence].length - 1) {
            return true;
        }
        return false;
    }
    
    public final void changeSequence(final int n) {
        if (this.sequence != n) {
            this.setSequence(n);
        }
    }
    
    /**
     * Wraps to 0 after the last frame, so every sequence loops; type 6 measures the length in
     * AnimatedSprite.animations.
     */
    public void nextFrame() {
        switch (this.type) {
            default: {
                this.frame = ((++this.frame < this.sequences[this.sequence].length) ? this.frame : 0);
                break;
            }
            case 6: {
                this.frame = ((++this.frame < ((AnimatedSprite) this).animations[this.sequence].length) ? this.frame : 0);
                break;
            }
        }
    }
    
    /**
     * Draws step n2 of sequence n at world point (n3, n4), turned into screen space by subtracting
     * the PlayScreen camera. Each part is placed at its stored offset and then shifted by the flip
     * rules below before drawRegionFit draws its region.
     */
    public void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        this.spriteFrame = (this.sequences[n][n2] & 0xFF);
        for (int i = 0; i < this.frameParts[this.spriteFrame].length; ++i) {
            this.partIndex = this.frameParts[this.spriteFrame][i][0];
            this.flipFlags = this.frameParts[this.spriteFrame][i][1];
            this.drawX = n3 + this.frameParts[this.spriteFrame][i][2] - PlayScreen.cameraX;
            this.drawY = n4 + this.frameParts[this.spriteFrame][i][3] - PlayScreen.cameraY;
            // Flags above 3 move x left by size byte 0, bit 1 moves it back by that byte, and bit
            // 0 moves y up by byte 1. Flags 0 to 3 instead move x by byte 1 for bit 0 and y by
            // byte 0 for bit 1. Example: flags 6 with byte 0 equal to 16 shift x by -16 and then
            // +16, net 0.
            if (this.flipFlags > 3) {
                this.drawX -= (this.frameSizes[this.partIndex][0] & 0xFF);
                if ((this.flipFlags & 0x2) != 0x0) {
                    this.drawX += this.frameSizes[this.partIndex][0];
                }
                if ((this.flipFlags & 0x1) != 0x0) {
                    this.drawY -= this.frameSizes[this.partIndex][1];
                }
            }
            else {
                if ((this.flipFlags & 0x1) != 0x0) {
                    this.drawX -= this.frameSizes[this.partIndex][1];
                }
                if ((this.flipFlags & 0x2) != 0x0) {
                    this.drawY -= this.frameSizes[this.partIndex][0];
                }
            }
            UiRenderer.drawRegionFit(graphics, this.image, this.frameSizes[this.partIndex][2] & 0xFF, this.frameSizes[this.partIndex][3] & 0xFF, this.frameSizes[this.partIndex][1] & 0xFF, this.frameSizes[this.partIndex][0] & 0xFF, this.flipFlags, this.drawX, this.drawY);
        }
    }
    
    /**
     * Same part placement as drawFrame, but for the current sequence and frame at x and y. It does
     * not check hidden, and afterwards it draws any overlay started by startEffect.
     */
    public void drawCurrent(final Graphics graphics) {
        this.spriteFrame = (this.sequences[this.sequence][this.frame] & 0xFF);
        for (int i = 0; i < this.frameParts[this.spriteFrame].length; ++i) {
            this.partIndex = this.frameParts[this.spriteFrame][i][0];
            this.flipFlags = this.frameParts[this.spriteFrame][i][1];
            this.drawX = this.x + this.frameParts[this.spriteFrame][i][2] - PlayScreen.cameraX;
            this.drawY = this.y + this.frameParts[this.spriteFrame][i][3] - PlayScreen.cameraY;
            if (this.flipFlags > 3) {
                this.drawX -= (this.frameSizes[this.partIndex][0] & 0xFF);
                if ((this.flipFlags & 0x2) != 0x0) {
                    this.drawX += this.frameSizes[this.partIndex][0];
                }
                if ((this.flipFlags & 0x1) != 0x0) {
                    this.drawY -= this.frameSizes[this.partIndex][1];
                }
            }
            else {
                if ((this.flipFlags & 0x1) != 0x0) {
                    this.drawX -= this.frameSizes[this.partIndex][1];
                }
                if ((this.flipFlags & 0x2) != 0x0) {
                    this.drawY -= this.frameSizes[this.partIndex][0];
                }
            }
            UiRenderer.drawRegionFit(graphics, this.image, this.frameSizes[this.partIndex][2] & 0xFF, this.frameSizes[this.partIndex][3] & 0xFF, this.frameSizes[this.partIndex][1] & 0xFF, this.frameSizes[this.partIndex][0] & 0xFF, this.flipFlags, this.drawX, this.drawY);
        }
        this.drawEffect(graphics);
    }

    /**
     * Builds a new subclass instance that shares the source's art arrays; position, type and other
     * state are not carried over. Types 3 and 5 give DecorSprite, 4 ToggleFrame, and 7 and 8
     * Enemy; every other type, 6 included, gives null.
     */
    public static Sprite convertType(final int n, final Sprite sprite) {
        switch (n) {
            case 3: {
                return new DecorSprite(sprite.image, sprite.frameSizes, sprite.frameParts, sprite.sequences, sprite.boundBoxes);
            }
            case 4: {
                return new ToggleFrame(sprite.image, sprite.frameSizes, sprite.frameParts, sprite.sequences, sprite.boundBoxes);
            }
            case 5: {
                return new DecorSprite(sprite.image, sprite.frameSizes, sprite.frameParts, sprite.sequences, sprite.boundBoxes);
            }
            case 7:
            case 8: {
                return new Enemy(sprite.image, sprite.frameSizes, sprite.frameParts, sprite.sequences, sprite.boundBoxes);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Hidden sprites count as off screen unless their type is 2. Otherwise the static bounds must
     * overlap the 240 by 320 view at the camera under strict tests. Example: cameraX 0, x 250 and
     * boundLeft -23 give a left edge of 227, inside the 240 px width.
     */
    public boolean isOnScreen() {
        if (this.hidden && this.type != 2) {
            return false;
        }
        if (this.boundRight + this.x > PlayScreen.cameraX && this.boundLeft + this.x < PlayScreen.cameraX + 240 && this.boundTop + this.y < PlayScreen.cameraY + 320 && this.boundBottom + this.y > PlayScreen.cameraY) {
            return true;
        }
        return false;
    }

    public final void setVisible(final boolean b) {
        this.hidden = !b;
    }
    
    /**
     * Places this sprite's current frame box at (n, n2) and tests it against the other sprite's
     * static bounds; the comparisons are strict, so boxes that only touch do not collide.
     */
    public final boolean collidesAt(final int n, final int n2, final Sprite sprite) {
        if (this.getBound(4) + n2 < sprite.boundBottom + sprite.y && this.getBound(5) + n2 > sprite.boundTop + sprite.y && this.getBound(6) + n < sprite.boundRight + sprite.x && this.getBound(7) + n > sprite.boundLeft + sprite.x) {
            return true;
        }
        return false;
    }
    
    /**
     * Like collidesAt, but the other sprite contributes its current frame box too; hitsSprite
     * calls this with a candidate position.
     */
    public final boolean boxesOverlap(final int n, final int n2, final Sprite sprite) {
        if (this.getBound(4) + n2 < sprite.getBound(5) + sprite.y && this.getBound(5) + n2 > sprite.getBound(4) + sprite.y && this.getBound(6) + n < sprite.getBound(7) + sprite.x && this.getBound(7) + n > sprite.getBound(6) + sprite.x) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads entry n of the current frame's box row; for type 6 the row is chosen through
     * AnimatedSprite.animations, so those frame numbers must also index boundBoxes.
     */
    public final short getBound(final int n) {
        switch (this.type) {
            default: {
                return this.boundBoxes[this.sequences[this.sequence][this.frame]][n];
            }
            case 6: {
                return this.boundBoxes[((AnimatedSprite) this).animations[this.sequence][this.frame]][n];
            }
        }
    }
    
    /**
     * Same lookup for an arbitrary sequence n and step n2 instead of the current ones.
     */
    public final short getBoundOf(final int n, final int n2, final int n3) {
        switch (this.type) {
            default: {
                return this.boundBoxes[this.sequences[n][n2]][n3];
            }
            case 6: {
                return this.boundBoxes[((AnimatedSprite) this).animations[n][n2]][n3];
            }
        }
    }
    
    public abstract void update();
    
    public abstract void reset();
    
    /**
     * Draws the current frame without subtracting the camera, so x and y are used as given; hidden
     * sprites draw nothing, and no overlay is drawn.
     */
    public void draw(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        this.spriteFrame = (this.sequences[this.sequence][this.frame] & 0xFF);
        for (int i = 0; i < this.frameParts[this.spriteFrame].length; ++i) {
            this.flipFlags = this.frameParts[this.spriteFrame][i][1];
            this.partIndex = this.frameParts[this.spriteFrame][i][0];
            this.drawX = this.x + this.frameParts[this.spriteFrame][i][2];
            this.drawY = this.y + this.frameParts[this.spriteFrame][i][3];
            if (this.flipFlags > 3) {
                this.drawX -= (this.frameSizes[this.partIndex][0] & 0xFF);
                if ((this.flipFlags & 0x2) != 0x0) {
                    this.drawX += this.frameSizes[this.partIndex][0];
                }
                if ((this.flipFlags & 0x1) != 0x0) {
                    this.drawY -= this.frameSizes[this.partIndex][1];
                }
            }
            else {
                if ((this.flipFlags & 0x1) != 0x0) {
                    this.drawX -= this.frameSizes[this.partIndex][1];
                }
                if ((this.flipFlags & 0x2) != 0x0) {
                    this.drawY -= this.frameSizes[this.partIndex][0];
                }
            }
            UiRenderer.drawRegionFit(graphics, this.image, this.frameSizes[this.partIndex][2] & 0xFF, this.frameSizes[this.partIndex][3] & 0xFF, this.frameSizes[this.partIndex][1] & 0xFF, this.frameSizes[this.partIndex][0] & 0xFF, this.flipFlags, this.drawX, this.drawY);
        }
    }
    
    /**
     * Drops the art and image references, after which the draw, getBound and animation methods
     * must not be called; Enemy types also release their controller.
     */
    public void release() {
        this.frameSizes = null;
        this.frameParts = null;
        this.sequences = null;
        this.boundBoxes = null;
        this.image = null;
        switch (this.type) {
            default: {
                break;
            }
            case 7:
            case 8: {
                ((Enemy)this).releaseController();
                break;
            }
        }
    }
    
    /**
     * Draws a chosen sequence and step at the sprite's own position without a camera offset;
     * unlike draw, every size byte here is read unsigned.
     */
    public final void drawFrameAt(final Graphics graphics, final int n, final int n2) {
        if (this.hidden) {
            return;
        }
        this.spriteFrame = (this.sequences[n][n2] & 0xFF);
        for (int i = 0; i < this.frameParts[this.spriteFrame].length; ++i) {
            this.drawX = this.x + this.frameParts[this.spriteFrame][i][2];
            this.drawY = this.y + this.frameParts[this.spriteFrame][i][3];
            this.flipFlags = this.frameParts[this.spriteFrame][i][1];
            this.partIndex = this.frameParts[this.spriteFrame][i][0];
            if (this.flipFlags > 3) {
                this.drawX -= (this.frameSizes[this.partIndex][0] & 0xFF);
                if ((this.flipFlags & 0x2) != 0x0) {
                    this.drawX += (this.frameSizes[this.partIndex][0] & 0xFF);
                }
                if ((this.flipFlags & 0x1) != 0x0) {
                    this.drawY -= (this.frameSizes[this.partIndex][1] & 0xFF);
                }
            }
            else {
                if ((this.flipFlags & 0x1) != 0x0) {
                    this.drawX -= (this.frameSizes[this.partIndex][1] & 0xFF);
                }
                if ((this.flipFlags & 0x2) != 0x0) {
                    this.drawY -= (this.frameSizes[this.partIndex][0] & 0xFF);
                }
            }
            UiRenderer.drawRegionFit(graphics, this.image, this.frameSizes[this.partIndex][2] & 0xFF, this.frameSizes[this.partIndex][3] & 0xFF, this.frameSizes[this.partIndex][1] & 0xFF, this.frameSizes[this.partIndex][0] & 0xFF, this.flipFlags, this.drawX, this.drawY);
        }
    }
    
    /**
     * Looks up a display name by type b and index b2 in the ResourceLoader name tables; types
     * without a table give an empty string.
     */
    public static String getLabel(final byte b, final byte b2) {
        switch (b) {
            case 5: {
                return ResourceLoader.nameTable[b2];
            }
            case 6: {
                return ResourceLoader.heroNames[b2];
            }
            case 7:
            case 8: {
                return ResourceLoader.enemyNames[b2];
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * Tests this sprite's frame box, entries 4 to 7, against entries 0 to 3 of the other sprite's
     * frame box, both at their current positions; canInteract uses this for contact actions.
     */
    public final boolean collidesWith(final Sprite sprite) {
        if (this.getBound(4) + this.y < sprite.getBound(1) + sprite.y && this.getBound(5) + this.y > sprite.getBound(0) + sprite.y && this.getBound(6) + this.x < sprite.getBound(3) + sprite.x && this.getBound(7) + this.x > sprite.getBound(2) + sprite.x) {
            return true;
        }
        return false;
    }
    
    /**
     * Moves up to n2 pixels along axis direction b, flipping the direction for a negative
     * distance. Each chunk is followed by a terrain test and a sprite test at the new position.
     * With n equal to 1, a blocked chunk triggers slideToFree and the flag is cleared, so the
     * result is false; otherwise it returns true if any chunk was blocked. Diagonal codes 4 to 7
     * match no case, so the distance is used up without moving.
     */
    public final boolean moveAlong(final int n, byte b, int n2) {
        if (n2 < 0) {
            switch (b) {
                case 0: {
                    b = 1;
                    break;
                }
                case 1: {
                    b = 0;
                    break;
                }
                case 2: {
                    b = 3;
                    break;
                }
                case 3: {
                    b = 2;
                    break;
                }
            }
            n2 = -n2;
        }
        this.moveBlocked = false;
        while (n2 > 0) {
            int n4;
            if (n2 < TileMap.tileWidth) {
                n4 = n2;
            }
            else {
                n4 = (int) TileMap.tileWidth;
            }
            // Subtracting first ends the loop after the final partial chunk: for n2 of 20 and a
            // tileWidth of 16 the chunks are 16 and 4.
            n2 -= n4;
            switch (b) {
                case 0: {
                    this.move(0, -n4);
                    if (this.hitsTerrain(this.x, this.y)) {
                        // Pushes the top edge down to the next 16 px boundary; the added 16 keeps
                        // the remainder non-negative for a top edge as low as -16. Example: y 100
                        // and bound 4 of -10 give a top of 90 and a remainder of 10, so the sprite
                        // moves down 6 to a top of 96.
                        this.move(0, 16 - (this.getBound(4) + this.y + 16) % 16);
                        this.moveBlocked = true;
                    }
                    if (this.hitsSprite(this.x, this.y)) {
                        // Sets this sprite's top edge equal to the blocker's bottom edge, using
                        // the position left by any terrain snap.
                        this.move(0, this.blocker.y + this.blocker.getBound(5) - this.y - this.getBound(4));
                        this.moveBlocked = true;
                        break;
                    }
                    break;
                }
                case 1: {
                    this.move(0, n4);
                    if (this.hitsTerrain(this.x, this.y)) {
                        // The unary minus applies before the remainder, so a bottom edge at 100
                        // gives -4 - 1 and moves up to 95, one pixel above the boundary at 96.
                        this.move(0, -(this.y + this.getBound(5)) % 16 - 1);
                        this.moveBlocked = true;
                    }
                    if (this.hitsSprite(this.x, this.y)) {
                        this.move(0, this.blocker.y + this.blocker.getBound(4) - this.y - this.getBound(5));
                        this.moveBlocked = true;
                        break;
                    }
                    break;
                }
                case 2: {
                    this.move(-n4, 0);
                    if (this.hitsTerrain(this.x, this.y)) {
                        // Mirror of the upward snap on the x axis: the left edge is pushed right
                        // to the next 16 px boundary.
                        this.move(16 - (this.x + this.getBound(6) + 16) % 16, 0);
                        this.moveBlocked = true;
                    }
                    if (this.hitsSprite(this.x, this.y)) {
                        this.move(this.blocker.x + this.blocker.getBound(7) - this.x - this.getBound(6), 0);
                        this.moveBlocked = true;
                        break;
                    }
                    break;
                }
                case 3: {
                    this.move(n4, 0);
                    if (this.hitsTerrain(this.x, this.y)) {
                        // Mirror of the downward snap: the right edge ends one pixel left of the
                        // 16 px boundary it crossed.
                        this.move(-(this.x + this.getBound(7)) % 16 - 1, 0);
                        this.moveBlocked = true;
                    }
                    if (this.hitsSprite(this.x, this.y)) {
                        this.move(this.blocker.x + this.blocker.getBound(6) - this.x - this.getBound(7), 0);
                        this.moveBlocked = true;
                        break;
                    }
                    break;
                }
            }
            // Mode 1 slides around the obstacle and clears the flag so the next chunk carries on;
            // slideToFree probes along the direction field, not along b.
            switch (n) {
                case 1: {
                    if (this.moveBlocked) {
                        this.slideToFree();
                        this.moveBlocked = false;
                        break;
                    }
                    break;
                }
            }
        }
        return this.moveBlocked;
    }
    
    /**
     * Moves stepSize pixels along the current direction in sliding mode.
     */
    public final void stepForward() {
        this.moveAlong(1, this.direction, this.stepSize);
    }
    
    public final boolean hitsTerrain(final int n, final int n2) {
        // Visits every 16 px tile cell the frame box covers at (n, n2), columns from the left edge
        // to the right and rows from the top to the bottom, and returns true at the first solid
        // cell; later cells are not checked.
        for (int i = n + this.getBound(6) >> 4; i <= n + this.getBound(7) >> 4; ++i) {
            for (int j = n2 + this.getBound(4) >> 4; j <= n2 + this.getBound(5) >> 4; ++j) {
                final byte flagAt = TileMap.getInstance().flagAt(i, j);
                switch (flagAt) {
                    case -2:
                    case 0: {
                        return true;
                    }
                    case 1: {
                        // Flags 1 to 4 each make one tile edge solid: top, left, bottom and right.
                        // Flags 5 to 8 make two adjacent edges solid. Flags -2 and 0 are fully
                        // solid, and any other flag is open.
                        if (n2 + this.getBound(4) < j << 4) {
                            return true;
                        }
                        continue;
                    }
                    case 2: {
                        if (n + this.getBound(6) < i << 4) {
                            return true;
                        }
                        continue;
                    }
                    case 3: {
                        if (n2 + this.getBound(5) > j + 1 << 4) {
                            return true;
                        }
                        continue;
                    }
                    case 4: {
                        if (n + this.getBound(7) > i + 1 << 4) {
                            return true;
                        }
                        continue;
                    }
                    case 5: {
                        // Flag 5 lets the box through only if its left edge is at or right of the
                        // tile's left edge and its top is at or below the tile's top; for column 2
                        // and row 3 that means a left of at least 32 and a top of at least 48.
                        if (n + this.getBound(6) >= i << 4 && n2 + this.getBound(4) >= j << 4) {
                            continue;
                        }
                        return true;
                    }
                    case 6: {
                        if (n + this.getBound(6) >= i << 4 && n2 + this.getBound(5) <= j + 1 << 4) {
                            continue;
                        }
                        return true;
                    }
                    case 7: {
                        if (n2 + this.getBound(5) <= j + 1 << 4 && n + this.getBound(7) <= i + 1 << 4) {
                            continue;
                        }
                        return true;
                    }
                    case 8: {
                        if (n + this.getBound(7) <= i + 1 << 4 && n2 + this.getBound(4) >= j << 4) {
                            continue;
                        }
                        return true;
                    }
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17: {
                        // Flags 9 to 17 are solid for every type; for type 6 the flag is also
                        // passed to EventScript.jumpToEvent, which also happens during
                        // slideToFree's probes, since isBlocked calls this method.
                        switch (this.type) {
                            case 6: {
                                EventScript.getInstance().jumpToEvent(flagAt);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return true;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
        return false;
    }
    
    // After a blocked step, probes sideways for a free lane and shifts toward it.
    private void slideToFree() {
        // Both sides are probed at once, b for the positive side and b2 for the negative. A side
        // is dropped once the spot beside the sprite is blocked. A side wins when that spot and
        // the spot one stepSize ahead of it are both free; the sprite then moves by the offset,
        // capped at stepSize. The first offset is 0, where a win moves nothing.
        boolean b = true;
        boolean b2 = true;
        switch (this.direction) {
            case 0: {
                for (int i = 0; i < this.probeRange; i += 6) {
                    if (b) {
                        if (this.isBlocked(this.x + i, this.y)) {
                            b = false;
                        }
                        else if (!this.isBlocked(this.x + i, this.y - this.stepSize)) {
                            this.move((i > this.stepSize) ? this.stepSize : i, 0);
                            return;
                        }
                    }
                    if (b2) {
                        if (this.isBlocked(this.x - i, this.y)) {
                            b2 = false;
                        }
                        else if (!this.isBlocked(this.x - i, this.y - this.stepSize)) {
                            this.move((i > this.stepSize) ? (-this.stepSize) : (-i), 0);
                            return;
                        }
                    }
                    // Pulls the last probe onto probeRange - 1: with probeRange 20 the offsets run
                    // 0, 6, 12 and 18, then 18 is reset to 13 and the step gives 19 as the final
                    // offset.
                    if (i > this.probeRange - 6 - 1 && i < this.probeRange - 1) {
                        i = this.probeRange - 6 - 1;
                    }
                }
                return;
            }
            case 1: {
                for (int j = 0; j < this.probeRange; j += 6) {
                    if (b) {
                        if (this.isBlocked(this.x + j, this.y)) {
                            b = false;
                        }
                        else if (!this.isBlocked(this.x + j, this.y + this.stepSize)) {
                            this.move((j > this.stepSize) ? this.stepSize : j, 0);
                            return;
                        }
                    }
                    if (b2) {
                        if (this.isBlocked(this.x - j, this.y)) {
                            b2 = false;
                        }
                        else if (!this.isBlocked(this.x - j, this.y + this.stepSize)) {
                            this.move((j > this.stepSize) ? (-this.stepSize) : (-j), 0);
                            return;
                        }
                    }
                    if (j > this.probeRange - 6 - 1 && j < this.probeRange - 1) {
                        j = this.probeRange - 6 - 1;
                    }
                }
                return;
            }
            // The horizontal directions probe along y instead, testing ahead at x minus stepSize
            // here and at x plus stepSize for direction 3.
            case 2: {
                for (int k = 0; k < this.probeRange; k += 6) {
                    if (b) {
                        if (this.isBlocked(this.x, this.y + k)) {
                            b = false;
                        }
                        else if (!this.isBlocked(this.x - this.stepSize, this.y + k)) {
                            this.move(0, (k > this.stepSize) ? this.stepSize : k);
                            return;
                        }
                    }
                    if (b2) {
                        if (this.isBlocked(this.x, this.y - k)) {
                            b2 = false;
                        }
                        else if (!this.isBlocked(this.x - this.stepSize, this.y - k)) {
                            this.move(0, (k > this.stepSize) ? (-this.stepSize) : (-k));
                            return;
                        }
                    }
                    if (k > this.probeRange - 6 - 1 && k < this.probeRange - 1) {
                        k = this.probeRange - 6 - 1;
                    }
                }
                return;
            }
            case 3: {
                for (int l = 0; l < this.probeRange; l += 6) {
                    if (b) {
                        if (this.isBlocked(this.x, this.y + l)) {
                            b = false;
                        }
                        else if (!this.isBlocked(this.x + this.stepSize, this.y + l)) {
                            this.move(0, (l > this.stepSize) ? this.stepSize : l);
                            return;
                        }
                    }
                    if (b2) {
                        if (this.isBlocked(this.x, this.y - l)) {
                            b2 = false;
                        }
                        else if (!this.isBlocked(this.x + this.stepSize, this.y - l)) {
                            this.move(0, (l > this.stepSize) ? (-this.stepSize) : (-l));
                            return;
                        }
                    }
                    if (l > this.probeRange - 6 - 1 && l < this.probeRange - 1) {
                        l = this.probeRange - 6 - 1;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Scans the first PlayScreen.visibleCount entries of visibleIndex, which index
     * ResourceLoader.frames, and counts only types 3 to 5 as obstacles; the first one whose frame
     * box overlaps this sprite's box at (n, n2) becomes blocker.
     */
    private boolean hitsSprite(final int n, final int n2) {
        final PlayScreen instance = PlayScreen.getInstance();
        final ResourceLoader instance2 = ResourceLoader.getInstance();
        for (int i = 0; i < PlayScreen.visibleCount; ++i) {
            switch (instance2.frames[instance.visibleIndex[i]].type) {
                case 3:
                case 4:
                case 5: {
                    if (this.boxesOverlap(n, n2, instance2.frames[instance.visibleIndex[i]])) {
                        this.blocker = instance2.frames[instance.visibleIndex[i]];
                        return true;
                    }
                    continue;
                }
            }
        }
        return false;
    }
    
    /**
     * Terrain is tested first and short-circuits, so blocker is only updated when the terrain is
     * clear.
     */
    public final boolean isBlocked(final int n, final int n2) {
        if (!this.hitsTerrain(n, n2) && !this.hitsSprite(n, n2)) {
            return false;
        }
        return true;
    }
    
    /**
     * Mode 2 succeeds only for the sprite itself. Other modes need type 6 on one side and type 7
     * or 8 on the other, and this sprite must pass isReady. Mode 0 then also requires
     * collidesWith, mode 1 succeeds at any distance, and every other mode fails.
     */
    public final boolean canInteract(final int n, final Sprite sprite) {
        if (n == 2) {
            if (this == sprite) {
                return true;
            }
            return false;
        }
        else {
            switch (sprite.type) {
                case 6: {
                    if (this.type != 8 && this.type != 7) {
                        return false;
                    }
                    break;
                }
                case 7:
                case 8: {
                    if (this.type != 6) {
                        return false;
                    }
                    break;
                }
                default: {
                    return false;
                }
            }
            if (!this.isReady()) {
                return false;
            }
            switch (n) {
                case 0: {
                    if (this.collidesWith(sprite)) {
                        return true;
                    }
                    break;
                }
                case 1: {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Pairs 0 with 1, 2 with 3, 4 with 7 and 5 with 6, matching opposite angles from setDirection
     * such as 225 and 45; unknown codes give 1.
     */
    public static final byte oppositeDirection(final int n) {
        switch (n) {
            case 0: {
                return 1;
            }
            case 1: {
                return 0;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 2;
            }
            case 4: {
                return 7;
            }
            case 5: {
                return 6;
            }
            case 6: {
                return 5;
            }
            case 7: {
                return 4;
            }
            default: {
                return 1;
            }
        }
    }
    
    /**
     * Enemy types ask Enemy.getStat2, type 6 asks GameState for its maximum, and other types get
     * 0.
     */
    public final int getStat(final byte b) {
        switch (this.type) {
            default: {
                return 0;
            }
            case 7:
            case 8: {
                return ((Enemy)this).getStat2(b);
            }
            case 6: {
                return GameState.getInstance().getMaxStat(b);
            }
        }
    }
    
    /**
     * Adds n to health through Enemy or GameState; a negative change on type 6 also sets
     * PlayScreen.pulseCount to 2. checkDeath runs afterwards for every type.
     */
    public final void modifyStat(final int n) {
        switch (this.type) {
            default: {
                break;
            }
            case 7:
            case 8: {
                ((Enemy)this).adjustHealth(n);
                break;
            }
            case 6: {
                if (n < 0) {
                    PlayScreen.pulseCount = 2;
                }
                GameState.getInstance().addHealth(n);
                break;
            }
        }
        this.checkDeath();
    }
    
    /**
     * Type 6 health comes from GameState.getOption(0, 0); types other than 6, 7 and 8 report 0.
     */
    public final int getHealth() {
        switch (this.type) {
            default: {
                return 0;
            }
            case 7:
            case 8: {
                return ((Enemy)this).health;
            }
            case 6: {
                return GameState.getInstance().getOption(0, 0);
            }
        }
    }
    
    /**
     * Actions 1, 2 and 14 are refused while isStunned holds, and action 1 also when its slot value
     * already reaches n3. Action 14 switches to logical sequence 0, spawns an entity through
     * EntityList, applies action 1 with the same arguments and calls refresh. Each action that
     * passes these checks, 14 included, is then stored in the Enemy effect table or the GameState
     * buff table.
     */
    public final void performAction(final int n, final int n2, final int n3) {
        switch (n) {
            case 1: {
                if (this.isStunned()) {
                    return;
                }
                if (this.getStatValue(n) >= n3) {
                    return;
                }
                break;
            }
            case 2: {
                if (this.isStunned()) {
                    return;
                }
                break;
            }
            case 14: {
                if (this.isStunned()) {
                    return;
                }
                this.setSequenceFor(0);
                EntityList.getInstance().spawnAt(this, 2, n3);
                this.performAction(1, n2, n3);
                this.refresh();
                break;
            }
        }
        switch (this.type) {
            default: {
                break;
            }
            case 7:
            case 8: {
                ((Enemy)this).setEffect(n, n2, n3);
                break;
            }
            case 6: {
                GameState.getInstance().setBuff(n, n2, n3);
                break;
            }
        }
    }
    
    /**
     * First entry of slot n in the same effect or buff tables; other types give 0.
     */
    public final int getStatValue(final int n) {
        switch (this.type) {
            default: {
                return 0;
            }
            case 7:
            case 8: {
                return ((Enemy)this).effects[n][0];
            }
            case 6: {
                return GameState.getInstance().buffs[n][0];
            }
        }
    }
    
    public final void refresh() {
        switch (this.type) {
            default: {
                break;
            }
            case 7:
            case 8: {
                ((Enemy)this).onDeath();
                break;
            }
            case 6: {
                GameState.getInstance().rewindAttackScript();
                break;
            }
        }
    }
    
    /**
     * Types other than 6, 7 and 8 report health 0 and so always fail here; for types 6 and 7, slot
     * 0 of the effect or buff table must hold 0 or less.
     */
    public final boolean isReady() {
        if (!this.isOnScreen()) {
            return false;
        }
        if (this.getHealth() <= 0) {
            return false;
        }
        switch (this.type) {
            default: {
                return true;
            }
            case 8: {
                // The fall-through is deliberate: a type 8 sprite needs a nonzero bossMode and must
                // also pass the type 7 check below.
                if (((Enemy)this).bossMode == 0) {
                    return false;
                }
            }
            case 7: {
                if (((Enemy)this).effects[0][0] <= 0) {
                    return true;
                }
                return false;
            }
            case 6: {
                if (GameState.getInstance().buffs[0][0] <= 0) {
                    return true;
                }
                return false;
            }
        }
    }
    
    /**
     * Stunned while slot 3 of the effect or buff table holds a positive value.
     */
    public final boolean isStunned() {
        switch (this.type) {
            default: {
                return false;
            }
            case 7:
            case 8: {
                if (((Enemy)this).effects[3][0] > 0) {
                    return true;
                }
                return false;
            }
            case 6: {
                if (GameState.getInstance().buffs[3][0] > 0) {
                    return true;
                }
                return false;
            }
        }
    }
    
    /**
     * Runs only when getHealth returns exactly 0; enemies then clear their effects and call
     * onDeath if their script is active, and type 6 calls GameState.rest.
     */
    private void checkDeath() {
        if (this.getHealth() == 0) {
            switch (this.type) {
                case 7:
                case 8: {
                    this.resetEffects();
                    if (((Enemy)this).isScriptActive()) {
                        ((Enemy)this).onDeath();
                    }
                    return;
                }
                case 6: {
                    GameState.getInstance().rest();
                    return;
                }
            }
        }
    }
    
    /**
     * Each battleFormations row holds a percent chance at 0, a value passed as n3 at 1 and a pair
     * count at 2, followed by action and n2 pairs from index 3. Example row {30, 5, 2, 1, 10, 3,
     * 20}: when the roll is below 30, it applies performAction(1, 10, 5) and then performAction(3,
     * 20, 5).
     */
    public final void applyEffect(final int n) {
        if (MathUtil.randomRange(0, 99) < ResourceLoader.battleFormations[n][0]) {
            for (int i = 0; i < ResourceLoader.battleFormations[n][2]; ++i) {
                this.performAction(ResourceLoader.battleFormations[n][3 + (i << 1)], ResourceLoader.battleFormations[n][4 + (i << 1)], ResourceLoader.battleFormations[n][1]);
            }
        }
    }
    
    /**
     * Modifier kinds map to table slots: kinds 1, 2 and 8 to 10 add the slot's second entry (slots
     * 4, 5 and 11 to 13), and kinds 3 to 6 scale by it as a percentage (slots 6 to 9), only while
     * the slot's first entry is positive. Kind 7 and others pass n2 through. Example: kind 3, slot
     * 6 holding 150 and n2 of 40 give 40 * 150 / 100 = 60, with integer truncation.
     */
    public final int applyModifier(final int n, int n2) {
        short[][] array = null;
        switch (this.type) {
            default: {
                break;
            }
            case 7:
            case 8: {
                array = ((Enemy) this).effects;
                break;
            }
            case 6: {
                array = GameState.getInstance().buffs;
                break;
            }
        }
        switch (n) {
            case 1: {
                if (array[4][0] > 0) {
                    n2 += array[4][1];
                }
                return n2;
            }
            case 2: {
                if (array[5][0] > 0) {
                    n2 += array[5][1];
                }
                return n2;
            }
            case 3: {
                if (array[6][0] > 0) {
                    n2 = n2 * array[6][1] / 100;
                }
                return n2;
            }
            case 4: {
                if (array[7][0] > 0) {
                    n2 = n2 * array[7][1] / 100;
                }
                return n2;
            }
            case 5: {
                if (array[8][0] > 0) {
                    n2 = n2 * array[8][1] / 100;
                }
                return n2;
            }
            case 6: {
                if (array[9][0] > 0) {
                    n2 = n2 * array[9][1] / 100;
                }
                return n2;
            }
            case 8: {
                if (array[11][0] > 0) {
                    n2 += array[11][1];
                }
                return n2;
            }
            case 9: {
                if (array[12][0] > 0) {
                    n2 += array[12][1];
                }
                return n2;
            }
            case 10: {
                if (array[13][0] > 0) {
                    n2 += array[13][1];
                }
                return n2;
            }
            default: {
                return n2;
            }
        }
    }
    
    /**
     * Stops once GameCanvas.frameCount passes the end time or the frames run out, whichever comes
     * first. The overlay is drawn 53 px above y through faceSheet.drawFrame, which subtracts the
     * camera. The tick counter goes 1, 2 and then wraps to 0, and the frame advances when it
     * equals ticksPerFrame; with ticksPerFrame 2 that is on the second call and every third call
     * after it.
     */
    public final void drawEffect(final Graphics graphics) {
        if (this.effectActive) {
            if (this.effectEndTime < GameCanvas.frameCount) {
                this.effectActive = false;
                return;
            }
            if (this.effectFrame < ResourceLoader.faceSheet.getFrameCount(this.effectId)) {
                ResourceLoader.faceSheet.drawFrame(graphics, this.effectId, this.effectFrame, this.x, this.y - 53);
                this.effectTick = (byte)((++this.effectTick > ResourceLoader.faceSheet.ticksPerFrame) ? 0 : this.effectTick);
                if (this.effectTick == ResourceLoader.faceSheet.ticksPerFrame) {
                    ++this.effectFrame;
                    return;
                }
            }
            else {
                this.effectActive = false;
            }
        }
    }
    
    /**
     * The end time is the current frame count plus the remaining frames times ticksPerFrame, so 5
     * frames started at frame 1 with 2 ticks per frame end 8 counts later. It also sets the shared
     * faceSheet's own sequence and frame.
     */
    public final void startEffect(final int n, final int n2) {
        this.effectId = (byte)n;
        this.effectFrame = (byte)n2;
        this.effectActive = true;
        ResourceLoader.faceSheet.setSequence(n);
        ResourceLoader.faceSheet.frame = n2;
        this.effectEndTime = GameCanvas.frameCount + (ResourceLoader.faceSheet.getFrameCount(n) - n2) * ResourceLoader.faceSheet.ticksPerFrame;
    }
    
    /**
     * Length of sequence n in updateAnimation calls; 4 frames at 2 ticks per frame last 8.
     */
    public final int getTotalTicks(final int n) {
        if (this.type == 6) {
            return ((AnimatedSprite) this).animations[n].length * this.ticksPerFrame;
        }
        return this.sequences[n].length * this.ticksPerFrame;
    }
    
    /**
     * Empties the owning table, Enemy effects or GameState buffs; checkDeath calls this when an
     * enemy reaches 0 health.
     */
    public final void resetEffects() {
        switch (this.type) {
            default: {
                break;
            }
            case 7:
            case 8: {
                ((Enemy)this).clearEffects();
                break;
            }
            case 6: {
                GameState.getInstance().clearBuffs();
                break;
            }
        }
    }
}
