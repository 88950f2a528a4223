import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// ──────────────────────────────────────────────────────────────────────────
// EventScript
//
// A small bytecode interpreter for game cut-scenes and events.
// Opcodes vary in length; the instruction stream is held as an array of byte
// arrays indexed by a program counter.
// ──────────────────────────────────────────────────────────────────────────
public final class EventScript {

    // ── Interpreter state ────────────────────────────────────────────────
    private byte[][] bytecode;          // jagged bytecode program
    private int      pc;                // program counter (current instruction index)
    /**
     * Slot 0 is the frame countdown for most waiting opcodes. executeQueued treats a positive slot
     * 0 as a frame still running.
     */
    private int[]    operands = new int[10]; // per-opcode scratch operand slots

    // ── Parallel block support ───────────────────────────────────────────
    private boolean  loopMark  = false; // current instruction waits for per-frame updates?
    private boolean  loopBody  = false; // a parallel block (opcodes 51/52) is active?
    private boolean  running   = true;  // main interpreter loop active?
    private boolean  cloneMode = false; // replaying saved frames (state changes suppressed)?
    private byte     blockType = 0;     // mode selected by opcode 52

    // ── Saved frames of a parallel block ─────────────────────────────────
    private int[][]  savedFrames;       // operand frames of waiting block instructions (up to 20 entries)
    private byte[]   savedFrameOps;     // opcodes of the saved frames
    private int      savedFrameCount;   // count of valid saved frames

    // ── Text/strings ──────────────────────────────────────────────────────
    private String[] stringTable;

    // ── Singleton ─────────────────────────────────────────────────────────
    private static EventScript instance;

    // ── Sprite management ────────────────────────────────────────────────
    private ResourceLoader world;

    // ── Auxiliary slots ───────────────────────────────────────────────────
    private boolean[] slotActive;
    private String[]  slotText;
    private byte[]    slotMarker;
    private int[][]   levelMessages;    // experience / level-up messages to show

    // ── Static flags ──────────────────────────────────────────────────────
    public static boolean skipRequested = false;

    // ── Private constructor for singleton ─────────────────────────────────
    private EventScript() {
        world        = ResourceLoader.getInstance();
        // Two slots: 0 drawn at the left, 1 at the right.
        slotActive   = new boolean[2];
        slotText     = new String[2];
        slotMarker = new byte[2];
    }

    // ── Singleton accessor ────────────────────────────────────────────────
    public static EventScript getInstance() {
        // Created lazily on first call. The constructor reads the ResourceLoader instance, so that
        // must be usable by then.
        if (instance == null) {
            instance = new EventScript();
        }
        return instance;
    }

    // ── Housekeeping ──────────────────────────────────────────────────────

    /**
     * Clears all loaded script assets.
     */
    public final void reset() {
        // Only the assets are dropped. pc and the parallel block state keep their values.
        stringTable = null;
        bytecode    = null;
    }

    // ── Interpreter control ───────────────────────────────────────────────

    /** Advances pc by one without entering a blocking state. */
    private void advance() {
        // Suppressed during replay so saved frames can't move pc.
        if (cloneMode) return;
        loopMark = false;
        running  = true;
        pc++;
    }

    /** Halts the main loop without advancing pc. */
    private void halt() {
        if (cloneMode) return;
        running  = false;
        loopMark = false;
    }

    /** Enters a blocking wait (no advance). */
    private void waitForInput() {
        if (cloneMode) return;
        loopMark = true;
        running  = false;
    }

    /** Starts running the saved frames of a parallel block. */
    private void beginBlock() {
        loopBody = true;
        // A plain increment instead of advance, so loopMark is kept and the step is not skipped in
        // cloneMode.
        pc++;
        // blockType 0 stops the main loop until all saved frames finish. 1 lets the script
        // continue next to them. Any other value leaves running unchanged.
        switch (blockType) {
            case 0:
                running = false;
                break;
            case 1:
                running = true;
                break;
        }
    }

    // ── Main execution entry ──────────────────────────────────────────────

    /**
     * Executes the bytecode program. Runs in a loop until blocked.
     */
    public final void run() {
        while (running) {
            executeOpcode();
        }
        // The order matters: executeQueued rewrites loopMark before executeCurrent reads it.
        executeQueued();    // 1. Update all saved parallel frames
        executeCurrent();   // 2. Update the main waiting instruction for this frame
    }

    // ── Internal phases ───────────────────────────────────────────────────

    /**
     * Updates all saved frames of the active parallel block whose counter
     * is still positive.
     */
    private void executeQueued() {
        if (!loopBody) return;
        // While cloneMode is set, advance, halt and waitForInput return at once, so a replayed
        // frame can never move pc or change the main loop state that belongs to the instruction at
        // pc.
        cloneMode = true;
        boolean allDone = true;
        boolean savedLoopMark = loopMark;
        // Save the current main instruction state so we can restore after replay
        byte      savedOpcode   = bytecode[pc][0];
        int[]     savedOperands = operands;
        for (int i = 0; i < savedFrameCount; i++) {
            // A frame counts as finished once slot 0 is zero or negative, and is then skipped.
            if (savedFrames[i][0] > 0) {
                // Place the saved opcode back into the bytecode slot
                bytecode[pc][0] = savedFrameOps[i];
                // This is the saved frame array itself, not a copy, so the countdown it decrements
                // in slot 0 carries over to the next frame.
                operands = savedFrames[i];
                // Without this, executeCurrent would return at once.
                loopMark = true;
                executeCurrent();
                allDone = false;
            }
        }
        // Restore the main instruction state
        bytecode[pc][0] = savedOpcode;
        operands        = savedOperands;
        loopMark        = false;
        cloneMode       = false;
        // No saved frame had a positive counter, so the block is over. With blockType 0 the main
        // loop was stopped by beginBlock and resumes on the next run().
        if (allDone) {
            savedFrames    = null;
            savedFrameOps  = null;
            loopBody       = false;
            switch (blockType) {
                case 0:
                    running = true;
                    break;
            }
        }
        // The restore above left loopMark false. With blockType 1 the main script keeps going
        // alongside the block, so its own waiting instruction gets loopMark back and is updated by
        // executeCurrent right after. With blockType 0 loopMark stays false, so only the saved
        // frames advance.
        if (blockType == 1) {
            loopMark = savedLoopMark;
        }
    }

    /**
     * Updates the waiting instruction at the current pc.
     * Called every frame while in a blocking state.
     */
    private void executeCurrent() {
        if (!loopMark) return;
        switch (bytecode[pc][0]) {

            // ── Camera pan towards a position (41: towards a sprite) ──────
            case 41:
            case 1: {
                // Operands 1 and 2 already hold the top-left target. The step is the remaining
                // distance over the frames left, so the last frame covers the rest. For example,
                // from 0 to 100 over 3 frames the steps are 33, 33, 34.
                operands[3] = (operands[1] - PlayScreen.cameraX) / operands[0];
                operands[4] = (operands[2] - PlayScreen.cameraY) / operands[0];
                // Each step is clamped to 0..pixelWidth-240 and 0..pixelHeight-320 (0 when the map
                // is smaller than the 240x320 view). At a map edge the camera stops short, but the
                // countdown still ends the pan after the given frames.
                PlayScreen.cameraX += operands[3];
                PlayScreen.cameraY += operands[4];
                // Clamp camera to tile-map bounds
                PlayScreen.cameraX = (PlayScreen.cameraX < 0)
                        ? 0
                        : (PlayScreen.cameraX > TileMap.getInstance().pixelWidth - 240)
                            ? (TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0)
                            : PlayScreen.cameraX;
                PlayScreen.cameraY = (PlayScreen.cameraY < 0)
                        ? 0
                        : (PlayScreen.cameraY > TileMap.getInstance().pixelHeight - 320)
                            ? (TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0)
                            : PlayScreen.cameraY;
                operands[0]--;
                if (operands[0] <= 0) {
                    advance();
                }
                break;
            }

            // ── Dialogue: wait until closed, animating the face sheet ─────
            case 2: {
                // While a close is pending and sequence 8 plays, it switches to sequence 10 from
                // frame 0 once sequence 8 finishes.
                if (PlayScreen.pendingClose && ResourceLoader.faceSheet.sequence == 8) {
                    if (ResourceLoader.faceSheet.isAnimationEnd()) {
                        ResourceLoader.faceSheet.sequence = 10;
                        ResourceLoader.faceSheet.frame = 0;
                    }
                    ResourceLoader.faceSheet.nextFrame();
                }
                // The instruction ends only when the dialogue is gone. pendingClose is cleared so
                // it doesn't carry over to the next dialogue.
                if (!PlayScreen.showDialog) {
                    PlayScreen.pendingClose = false;
                    advance();
                }
                break;
            }

            // ── Reward message: wait until closed ─────────────────────────
            case 5: {
                if (!PlayScreen.showDialog) {
                    advance();
                }
                break;
            }

            // ── Sprite walk to a world position ───────────────────────────
            case 10:
            case 89: {
                // Same remaining-distance-over-frames-left step as the camera pan. Operands are 0
                // frames left, 1 sprite index, 2-3 target, 4 sequence, 5 follow flag, 6-7 this
                // frame's step.
                operands[6] = -(world.frames[operands[1]].x - operands[2]) / operands[0];
                operands[7] = -(world.frames[operands[1]].y       - operands[3]) / operands[0];
                world.frames[operands[1]].move(operands[6], operands[7]);
                // A follow flag of 0 keeps the camera on the sprite each frame.
                if (operands[5] == 0) {
                    PlayScreen.getInstance();
                    PlayScreen.adjustCamera(
                            world.frames[operands[1]].x,
                            world.frames[operands[1]].y);
                }
                operands[0]--;
                if (operands[0] <= 0) {
                    advance();
                }
                break;
            }

            // ── Sprite effect countdown ───────────────────────────────────
            case 13: {
                operands[0]--;
                if (operands[0] <= 0) {
                    advance();
                }
                break;
            }

            // ── Experience / level-up messages ────────────────────────────
            case 19: {
                if (!PlayScreen.showDialog) {
                    // One message per dialogue. Operand 0 is the next row of levelMessages and
                    // operand 1 the number of rows, so each closed box opens the next.
                    if (operands[0] < operands[1]) {
                        switch (levelMessages[operands[0]][0]) {
                            case 0:  // experience gained / lost
                                DialogueBox.getInstance().startTwoLines(
                                        ResourceLoader.heroNames[GameState.mode].toCharArray(),
                                        levelMessages[operands[0]][1] < 0
                                                ? ("失去经验:" + (-levelMessages[operands[0]][1])).toCharArray()
                                                : ("获得经验:" + levelMessages[operands[0]][1]).toCharArray());
                                break;
                            case 1:  // level gained
                                DialogueBox.getInstance().startTwoLines(
                                        ResourceLoader.heroNames[GameState.mode].toCharArray(),
                                        ("升级到:" + levelMessages[operands[0]][1] + "级！").toCharArray());
                                break;
                        }
                        operands[0]++;
                    } else {
                        levelMessages = null;
                        advance();
                    }
                }
                break;
            }

            // ── End of event: once the shake stops, rewind and halt ───────
            case 30: {
                // The shake comes from branchOnValues when no condition matched. Once it ends, the
                // script rewinds to 0 and stops.
                if (!GameCanvas.getInstance().wiping) {
                    PlayScreen.getInstance().changeMode(0);
                    pc = 0;
                    halt();
                }
                break;
            }

            // ── Camera scroll by a delta per frame ────────────────────────
            case 31: {
                PlayScreen.cameraX += operands[1];
                PlayScreen.cameraY += operands[2];
                // Clamped each frame like the pan, so scrolling stops at the map edge while the
                // counter keeps running.
                PlayScreen.cameraX = (PlayScreen.cameraX < 0)
                        ? 0 : PlayScreen.cameraX;
                PlayScreen.cameraX = (PlayScreen.cameraX > TileMap.getInstance().pixelWidth - 240)
                        ? (TileMap.getInstance().pixelWidth - 240 > 0 ? TileMap.getInstance().pixelWidth - 240 : 0)
                        : PlayScreen.cameraX;
                PlayScreen.cameraY = (PlayScreen.cameraY < 0)
                        ? 0 : PlayScreen.cameraY;
                PlayScreen.cameraY = (PlayScreen.cameraY > TileMap.getInstance().pixelHeight - 320)
                        ? (TileMap.getInstance().pixelHeight - 320 > 0 ? TileMap.getInstance().pixelHeight - 320 : 0)
                        : PlayScreen.cameraY;
                operands[0]--;
                if (operands[0] <= 0) {
                    advance();
                }
                break;
            }

            // ── Sprite move by a delta per frame ──────────────────────────
            case 32: {
                world.frames[operands[1]].move(operands[2], operands[3]);
                if (operands[5] == 0) {
                    PlayScreen.getInstance();
                    PlayScreen.adjustCamera(
                            world.frames[operands[1]].x,
                            world.frames[operands[1]].y);
                }
                operands[0]--;
                if (operands[0] <= 0) {
                    advance();
                }
                break;
            }

            // ── Screen shake: wait until it stops ─────────────────────────
            case 33: {
                if (GameCanvas.getInstance().wiping) {
                    break;
                }
                advance();
                break;
            }

            // ── Delay ─────────────────────────────────────────────────────
            case 39: {
                operands[0]--;
                if (operands[0] <= 0) {
                    advance();
                }
                break;
            }

            // ── Menu scene: update until no longer paused ─────────────────
            case 43: {
                if (!PlayScreen.paused) {
                    advance();
                } else {
                    GameMenu.getInstance().updateSelect();
                }
                break;
            }

            // ── Screen shake timer ────────────────────────────────────────
            case 60: {
                operands[0]--;
                if (operands[0] <= 0) {
                    advance();
                }
                break;
            }

            // ── Menu text: update while loading ───────────────────────────
            case 62: {
                if (GameMenu.getInstance().loading) {
                    GameMenu.getInstance().updateText();
                } else {
                    // After advancing, run() continues the script within this same call, including
                    // another executeQueued/executeCurrent pass for the new pc.
                    advance();
                    run();
                }
                break;
            }

            // ── Sprite walk to a position relative to the camera ──────────
            case 80: {
                // The target is stored relative to the camera and re-evaluated every frame, so a
                // camera that moves during the walk shifts the destination with it.
                operands[6] = -(world.frames[operands[1]].x
                        - operands[2] - PlayScreen.cameraX) / operands[0];
                operands[7] = -(world.frames[operands[1]].y
                        - operands[3] - PlayScreen.cameraY) / operands[0];
                world.frames[operands[1]].move(operands[6], operands[7]);
                if (operands[5] == 0) {
                    PlayScreen.getInstance();
                    PlayScreen.adjustCamera(
                            world.frames[operands[1]].x,
                            world.frames[operands[1]].y);
                }
                operands[0]--;
                if (operands[0] <= 0) {
                    advance();
                }
                break;
            }

            // ── Colour overlay countdown ──────────────────────────────────
            case 92: {
                operands[0]--;
                if (operands[0] <= 0) {
                    // The overlay set by opcode 92 is hidden when its countdown ends, then the
                    // script continues within this call.
                    PlayScreen.showOverlay = false;
                    advance();
                    run();
                }
                break;
            }

            // ── Shop: wait until closed ───────────────────────────────────
            case 97: {
                // handleKeys returning false means the shop closed.
                if (!SmsShop.getInstance().handleKeys()) {
                    PlayScreen.showMenu = false;
                    advance();
                }
                break;
            }

            // ── Choice: wait for an answer ────────────────────────────────
            case 117: {
                int result = PlayScreen.getInstance().pollChoice();
                // Option A sets the flag from bytes 1-2 to 1 and option B clears it. Any other
                // result keeps waiting.
                switch (result) {
                    case 0:  // Option A
                        ResourceLoader.itemCounts[
                                MathUtil.toInt16(bytecode[pc][1], bytecode[pc][2])] = 1;
                        advance();
                        break;
                    case 1:  // Option B
                        ResourceLoader.itemCounts[
                                MathUtil.toInt16(bytecode[pc][1], bytecode[pc][2])] = 0;
                        advance();
                        break;
                }
                break;
            }
        }
    }

    // ── Opcode setup helpers ──────────────────────────────────────────────

    /** Activates overlay slot index with its text and the marker to jump to. */
    private void setSlot(byte index, String text, byte pal) {
        slotActive[index]   = true;
        slotText[index]     = text;
        slotMarker[index] = pal;
    }

    /** Deactivates overlay slot index. */
    private void clearSlot(byte index) {
        slotActive[index] = false;
        slotText[index]   = null;
    }

    // ── Rendering ─────────────────────────────────────────────────────────

    /**
     * Renders any active overlay slots onto the screen.
     */
    public final void render(Graphics g) {
        if (slotActive[0]) {
            UiRenderer.drawText(g, slotText[0],   5, 315, 0x44,
                    16777215);   // white
            // Drawn twice one pixel apart, the second pass over the first. Slot 0 sits at the left
            // and slot 1 at the right, near the bottom of the 240x320 view.
            UiRenderer.drawText(g, slotText[0],   4, 314, 0x44,
                    12649224);   // red
        }
        if (slotActive[1]) {
            UiRenderer.drawText(g, slotText[1], 235, 315, 0x48,
                    16777215);   // white
            UiRenderer.drawText(g, slotText[1], 234, 314, 0x48,
                    12649224);   // red
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────

    /**
     * Checks the key bound to each active slot and jumps pc
     * to the linked marker if pressed.
     */
    public final void handleKeys() {
        // A pressed key jumps to the marker tag stored in slotMarker by setSlot.
        if (slotActive[0] && GameCanvas.consumeKey(4096)) {
            jumpToMarker(slotMarker[0]);
        }
        if (slotActive[1] && GameCanvas.consumeKey(8192)) {
            jumpToMarker(slotMarker[1]);
        }
    }

    // ── Script loading ────────────────────────────────────────────────────

    public final void loadScriptById(int id) {
        // Script id n reads strings from /s/dn.hy and bytecode from /s/en.hy.
        loadStringTable("d" + id);
        loadBytecode("e" + id);
    }

    private void loadStringTable(String name) {
        try {
            DataInputStream in = new DataInputStream(
                    this.getClass().getResourceAsStream("/s/" + name + ".hy"));
            // Layout: an int count, then that many readUTF strings. An IOException leaves the
            // table partly filled.
            int count = in.readInt();
            stringTable = new String[count];
            for (int i = 0; i < count; i++) {
                stringTable[i] = in.readUTF();
            }
            in.close();
        } catch (IOException ex) {
        }
    }

    private void loadBytecode(String name) {
        // pc stays -1 until one of the jump methods places it.
        pc = -1;
        try {
            DataInputStream in = new DataInputStream(
                    this.getClass().getResourceAsStream("/s/" + name + ".hy"));
            // Layout: an int instruction count, then for each instruction an unsigned length byte
            // (0..255) followed by that many bytes. The opcode is byte 0.
            bytecode = new byte[in.readInt()][];
            for (int i = 0; i < bytecode.length; i++) {
                int len = in.readUnsignedByte();
                bytecode[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    bytecode[i][j] = in.readByte();
                }
            }
            in.close();
        } catch (IOException ex) {
        }
    }

    // ── Browsing helpers ──────────────────────────────────────────────────

    /**
     * Scans the bytecode for the first trigger block (opcode 35) with id x
     * whose conditions are all met, and runs from there.
     */
    public final void jumpToTrigger(byte x) {
        for (int i = 0; i < bytecode.length; i++) {
            // Layout: [35, id, n, n times (flag hi, flag lo, value)]. Every condition must hold.
            if (bytecode[i][0] != 35 || bytecode[i][1] != x) {
                continue;
            }
            boolean allMet = true;
            for (int k = 0; k < bytecode[i][2]; k++) {
                if (ResourceLoader.itemCounts[
                        MathUtil.toInt16(bytecode[i][k * 3 + 3], bytecode[i][k * 3 + 4])]
                        != bytecode[i][k * 3 + 5]) {
                    allMet = false;
                    break;
                }
            }
            // pc is set to the header and advance() moves past it, so execution starts at the
            // instruction after the 35. If no block matches, nothing changes.
            if (allMet) {
                pc = i;
                PlayScreen.getInstance().changeMode(6);
                advance();
                return;
            }
        }
    }

    /**
     * Like jumpToTrigger but for opcode 37 blocks matching both x and y;
     * halts if none matches.
     */
    public final void jumpToTriggerPair(byte x, byte y) {
        for (int i = 0; i < bytecode.length; i++) {
            // Layout: [37, x, y, n, conditions from byte 4].
            if (bytecode[i][0] != 37 || bytecode[i][1] != x || bytecode[i][2] != y) {
                continue;
            }
            boolean allMet = true;
            for (int k = 0; k < bytecode[i][3]; k++) {
                if (ResourceLoader.itemCounts[
                        MathUtil.toInt16(bytecode[i][k * 3 + 4], bytecode[i][k * 3 + 5])]
                        != bytecode[i][k * 3 + 6]) {
                    allMet = false;
                    break;
                }
            }
            if (allMet) {
                pc = i;
                PlayScreen.getInstance().changeMode(6);
                advance();
                return;
            }
        }
        haltWithNotice();
    }

    /**
     * Scans for an opcode 30 entry whose first operand equals x, resets
     * the hero and the key state, and runs from there.
     */
    public final void jumpToEvent(byte x) {
        for (int i = 0; i < bytecode.length; i++) {
            if (bytecode[i][0] == 30 && bytecode[i][1] == x) {
                // One before the 30 so that advance() lands on it and the next run() executes the
                // branch itself.
                pc = i - 1;
                GameState.hero.setSequenceFor(1);
                GameCanvas.keyState = 0;
                PlayScreen.getInstance().changeMode(6);
                advance();
                break;
            }
        }
    }

    // ── Opcode dispatch ───────────────────────────────────────────────────

    /**
     * Executes the opcode at bytecode[pc] and advances pc (or sets the
     * blocking state) depending on the opcode class.
     */
    private void executeOpcode() {
        switch (bytecode[pc][0]) {

            // ── Camera operations ──────────────────────────────────────────
            // Move the camera to a world position
            case 1: {
                int x = MathUtil.toInt16(bytecode[pc][1], bytecode[pc][2]);
                int y = MathUtil.toInt16(bytecode[pc][3], bytecode[pc][4]);
                int duration = MathUtil.toInt16(bytecode[pc][5], bytecode[pc][6]);
                moveCamera(x, y, duration);
                break;
            }

            // Show a dialogue line
            case 2: {
                showDialog(bytecode[pc][1], bytecode[pc][2],
                        bytecode[pc][3], bytecode[pc][4],
                        stringTable[MathUtil.toInt16(bytecode[pc][5], bytecode[pc][6])]);
                break;
            }

            // Stop the script
            case 4: {
                haltWithNotice();
                break;
            }

            // Grant a reward
            case 5:
                grantReward((int) bytecode[pc][1], (int) bytecode[pc][2],
                        MathUtil.toInt16(bytecode[pc][3], bytecode[pc][4]));
                break;

            // ── Sprite operations ─────────────────────────────────────────
            // Set a sprite's sequence
            case 9: {
                setSpriteState(bytecode[pc][1], bytecode[pc][2],
                        bytecode[pc][3], bytecode[pc][4]);
                break;
            }

            // Place or walk a sprite to a world position
            case 10: {
                placeSprite(bytecode[pc][1], bytecode[pc][2],
                        MathUtil.toInt16(bytecode[pc][3], bytecode[pc][4]),
                        MathUtil.toInt16(bytecode[pc][5], bytecode[pc][6]),
                        bytecode[pc][7],
                        MathUtil.toInt16(bytecode[pc][8], bytecode[pc][9]),
                        bytecode[pc][10]);
                break;
            }

            // Play an effect on a sprite
            case 13: {
                playEffect(bytecode[pc][1], bytecode[pc][2], bytecode[pc][3]);
                break;
            }

            // Hide a sprite
            case 15: {
                hideSprite(bytecode[pc][1], bytecode[pc][2]);
                break;
            }

            // Gain experience
            case 19: {
                // A 24-bit unsigned value, 0..16777215. For example, bytes 1, 2, 3 give 66051.
                int value = (bytecode[pc][1] & 255) << 16
                        | (bytecode[pc][2] & 255) << 8
                        | (bytecode[pc][3] & 255);
                gainExperience(value);
                break;
            }

            // ── Branching ──────────────────────────────────────────────────
            // Branch on flag values
            case 30: {
                // Layout: [30, x, stageLevel, n, n times (flag hi, flag lo, value), posX(2),
                // posY(2), spawnSequence].
                short[][] conditions = new short[(int) bytecode[pc][3]][2];
                for (int k = 0; k < bytecode[pc][3]; k++) {
                    conditions[k][0] = (short) MathUtil.toInt16(
                            bytecode[pc][4 + k * 3], bytecode[pc][5 + k * 3]);
                    conditions[k][1] = bytecode[pc][6 + k * 3];
                }
                // For n = 2 the conditions fill bytes 4..9, posX is at 10-11, posY at 12-13 and
                // spawnSequence at 14.
                int successPathByte = MathUtil.toInt16(
                        bytecode[pc][bytecode[pc][3] * 3 + 4],
                        bytecode[pc][bytecode[pc][3] * 3 + 5]);
                int failPathByte = MathUtil.toInt16(
                        bytecode[pc][bytecode[pc][3] * 3 + 6],
                        bytecode[pc][bytecode[pc][3] * 3 + 7]);
                byte combineMode = bytecode[pc][bytecode[pc][3] * 3 + 8];
                branchOnValues(bytecode[pc][2], conditions,
                        successPathByte, failPathByte, combineMode);
                break;
            }

            // Scroll the camera by a delta per frame
            case 31: {
                startCameraScroll(bytecode[pc][1], bytecode[pc][2],
                        MathUtil.toInt16(bytecode[pc][3], bytecode[pc][4]));
                break;
            }

            // ── Autonomous entity movement ─────────────────────────────────
            // Move a sprite by a delta per frame
            case 32: {
                byte spriteTypeByte = bytecode[pc][1];
                byte spriteVariantByte = bytecode[pc][2];
                byte targetX = bytecode[pc][3];
                byte targetY = bytecode[pc][4];
                byte moveSize = bytecode[pc][5];
                // The deltas are signed bytes, so each frame moves -128..127 pixels.
                int speedValue = MathUtil.toInt16(bytecode[pc][6], bytecode[pc][7]);
                byte box = bytecode[pc][8];
                moveSpriteBy(spriteTypeByte, spriteVariantByte,
                        targetX, targetY, moveSize, speedValue, box);
                break;
            }

            // Screen shake
            case 33: {
                startWipe(bytecode[pc][1]);
                break;
            }

            // ── Flags / variables ──────────────────────────────────────────
            // Set a flag
            case 36: {
                int flagIdx = MathUtil.toInt16(bytecode[pc][1], bytecode[pc][2]);
                byte flagVal = bytecode[pc][3];
                setFlag(flagIdx, flagVal);
                break;
            }

            // Delay
            case 39: {
                int delay = MathUtil.toInt16(bytecode[pc][1], bytecode[pc][2]);
                startDelay(delay);
                break;
            }

            // Move the camera to a sprite
            case 41: {
                int spriteType = bytecode[pc][1];
                int spriteVariant = bytecode[pc][2];
                int index2 = findSprite(spriteType, spriteVariant);
                moveCamera(world.frames[index2].x,
                        world.frames[index2].y,
                        MathUtil.toInt16(bytecode[pc][3], bytecode[pc][4]));
                break;
            }

            // Open a menu scene
            case 43: {
                int key = bytecode[pc][1];
                int lineIdx = bytecode[pc][2];
                startScene((int) key, (int) lineIdx);
                break;
            }

            // Increment a flag
            case 45: {
                int flagIdx2 = MathUtil.toInt16(bytecode[pc][1], bytecode[pc][2]);
                incrementFlag(flagIdx2);
                break;
            }

            // Switch to the menu screen
            case 50: {
                GameCanvas.getInstance().setNextScreen(MenuScreen.getInstance());
                halt();
                break;
            }

            // Parallel block start
            case 51: {
                // Run each instruction up to opcode 52 and save the frames
                // of those that wait, so they can be updated together.
                if (savedFrames == null) {
                    savedFrames   = new int[20][10];
                    savedFrameOps = new byte[20];
                }
                int endIdx = pc + 1;
                // Each instruction between 51 and the closing 52 runs once, inline. This searches
                // to the next 52 regardless of nesting, and needs one to exist.
                while (bytecode[endIdx][0] != 52) {
                    pc = endIdx;
                    // Recursive call with pc set to the inline instruction, so its operands are
                    // read from that instruction.
                    executeOpcode();   // execute the instruction inline
                    // loopMark set means the instruction chose to wait, so its per-frame state
                    // must be kept for executeQueued.
                    if (loopMark) {
                        // Capture the executed opcode + operands into a free slot
                        for (byte k = 0; k < (byte) savedFrames.length; k++) {
                            // A slot is free when its counter is 0. A frame captured with a
                            // counter of 0 leaves the slot free. When all 20 slots are taken,
                            // further frames are not saved.
                            if (savedFrames[k][0] == 0) {
                                savedFrameOps[k] = bytecode[pc][0];
                                for (byte m = 0; m < 10; m++) {
                                    // Copied by value because the next inline instruction
                                    // overwrites the shared operands array.
                                    savedFrames[k][m] = operands[m];
                                }
                                break;
                            }
                        }
                    }
                    endIdx++;
                }
                // Count up to the last used frame
                for (byte n = (byte) (savedFrames.length - 1); n >= 0; n--) {
                    if (savedFrames[n][0] != 0) {
                        savedFrameCount = n + 1;
                        break;
                    }
                }
                // advance moves pc onto the closing 52 and clears running=false and loopMark left
                // by any inline waiting instruction, so the main loop goes on to execute the 52.
                pc = endIdx - 1;
                advance();
                break;
            }

            // Parallel block end
            case 52: {
                blockType = bytecode[pc][1];
                beginBlock();
                break;
            }

            // Set the scene's particle mode
            case 58: {
                PlayScreen.getInstance().setParticleMode(bytecode[pc][1]);
                advance();
                break;
            }

            // Screen shake timer
            case 60: {
                operands[0] = MathUtil.toInt16(bytecode[pc][1], bytecode[pc][2]);
                PlayScreen.getInstance().shakeTimer = operands[0];
                waitForInput();
                break;
            }

            // Menu text
            case 62: {
                int id = bytecode[pc][1];
                int param = bytecode[pc][2];
                GameMenu.getInstance().startText((byte)id, (byte)param);
                waitForInput();
                break;
            }

            // If flags match
            case 65: {
                boolean pass = true;
                for (int k = 0; k < bytecode[pc][2]; k++) {
                    if (ResourceLoader.itemCounts[
                            MathUtil.toInt16(bytecode[pc][3 + k * 3], bytecode[pc][4 + k * 3])]
                            != bytecode[pc][5 + k * 3]) {
                        pass = false;
                        break;
                    }
                }
                if (!pass) {
                    // Jump to matching end-if (67) or else (66)
                    for (int k2 = pc; k2 < bytecode.length; k2++) {
                        // The search starts at the 65 and matches by tag, not depth, so nested
                        // blocks need distinct tags.
                        if ((bytecode[k2][0] == 66 || bytecode[k2][0] == 67)
                                && bytecode[k2][1] == bytecode[pc][1]) {
                            pc = k2;
                            break;
                        }
                    }
                }
                // When the condition fails, pc sits on the matching 66 or 67, and advance steps
                // past it so the else body, or whatever follows the block, runs. Without a match,
                // the body runs.
                advance();
                break;
            }

            // Else
            case 66: {
                // Jump to matching end-if
                for (int k = pc; k < bytecode.length; k++) {
                    // Reached at the end of the then-body, so the else body is skipped.
                    if (bytecode[k][0] == 67 && bytecode[k][1] == bytecode[pc][1]) {
                        pc = k;
                        break;
                    }
                }
                advance();
                break;
            }

            // End-if
            case 67: {
                advance();
                break;
            }

            // Marker
            case 70: {
                advance();
                break;
            }

            // Jump to a marker
            case 71: {
                // Direction byte 2: 0 searches forward, 1 backward, 2 from the start. The search
                // matches byte 1 against marker tags.
                switch (bytecode[pc][2]) {
                    case 0:   // next
                        for (int k = pc + 1; k < bytecode.length; k++) {
                            if (bytecode[k][0] == 70 && bytecode[k][1] == bytecode[pc][1]) {
                                pc = k;
                                break;
                            }
                        }
                        break;
                    case 1:   // previous
                        if (pc > 0) {
                            for (int k = pc - 1; k >= 0; k--) {
                                if (bytecode[k][0] == 70 && bytecode[k][1] == bytecode[pc][1]) {
                                    pc = k;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2: { // first
                        for (int k = 0; k < bytecode.length; k++) {
                            if (bytecode[k][0] == 70 && bytecode[k][1] == bytecode[pc][1]) {
                                pc = k;
                                break;
                            }
                        }
                        break;
                    }
                }
                // Steps past the found marker. If none matched, pc is unchanged and this moves to
                // the next instruction.
                advance();
                break;
            }

            // Check for an item
            case 74: {
                byte cat = bytecode[pc][1];
                byte type = bytecode[pc][2];
                byte id = bytecode[pc][3];
                byte flagIdx = bytecode[pc][4];
                byte flagVal = bytecode[pc][5];
                byte flagVal2 = bytecode[pc][6];
                if (GameState.getInstance().hasItem(cat, type, id)) {
                    ResourceLoader.itemCounts[MathUtil.toInt16(flagIdx, flagVal)] = flagVal2;
                }
                advance();
                break;
            }

            // Remove an item
            case 75: {
                byte cat = bytecode[pc][1];
                byte type = bytecode[pc][2];
                byte id = bytecode[pc][3];
                GameState.getInstance().removeItem(cat, type, id);
                advance();
                break;
            }

            // Pay gold
            case 76: {
                byte cost1 = bytecode[pc][1];
                byte cost2 = bytecode[pc][2];
                byte flagIdx = bytecode[pc][3];
                byte flagVal = bytecode[pc][4];
                byte flagVal2 = bytecode[pc][5];
                int buy = MathUtil.toInt16(cost1, cost2);
                // Gold must exceed the cost strictly. With cost 100 and gold 100, nothing is paid
                // and the flag is left alone.
                if (GameState.gold > buy) {
                    GameState.gold -= buy;
                    ResourceLoader.itemCounts[MathUtil.toInt16(flagIdx, flagVal)] = flagVal2;
                }
                advance();
                break;
            }

            // Place or walk a sprite to a position on a screen cell
            case 80: {
                byte targetCol = bytecode[pc][3];
                // Cell index v picks column v % 3 and row v / 3 of 120x160 cells. For example, 4
                // gives base (120, 160) before the offsets are added.
                int col = targetCol % 3;
                int row = targetCol / 3;
                int pixelX = col * 120 + MathUtil.toInt16(bytecode[pc][4], bytecode[pc][5]);
                int pixelY = row * 160 + MathUtil.toInt16(bytecode[pc][6], bytecode[pc][7]);
                int speedValue = MathUtil.toInt16(bytecode[pc][8], bytecode[pc][9]);
                moveSprite(bytecode[pc][1], bytecode[pc][2],
                        pixelX, pixelY, (byte) -1,
                        speedValue, (byte) 1);
                break;
            }

            // Set the background colour
            case 81: {
                int r = bytecode[pc][1];
                int g = bytecode[pc][2];
                int b = bytecode[pc][3];
                // Each byte is masked to 0..255 so negative bytes don't sign-extend. For example,
                // bytes -1, 0, 0 give 0xFF0000.
                PlayScreen.getInstance().bgColor = (r & 255) << 16 | (g & 255) << 8 | (b & 255);
                advance();
                break;
            }

            // Set a sprite's mode
            case 82: {
                int spriteType = bytecode[pc][1];
                int spriteVariant = bytecode[pc][2];
                int spriteIdx = findSprite(spriteType, spriteVariant);
                world.frames[spriteIdx].mode = bytecode[pc][3];
                advance();
                break;
            }

            // Switch on a flag
            case 83: {
                // Operand 0 records whether a case matched. Operand 1 is the flag index from bytes
                // 2-3.
                operands[0] = 0;
                operands[1] = MathUtil.toInt16(bytecode[pc][2], bytecode[pc][3]);
                for (int k = pc + 1; k < bytecode.length; k++) {
                    if (bytecode[k][0] == 84 && bytecode[k][1] == bytecode[pc][1]
                            && bytecode[k][2] == ResourceLoader.itemCounts[operands[1]]) {
                        operands[0] = 1;
                        pc = k;   // jump into the matching case block
                        break;
                    }
                }
                // No case matched — jump to the matching default (87)
                if (operands[0] == 0) {
                    // No case value matched. The default with the same tag is used. If there is
                    // none, execution continues at the next instruction.
                    for (int k2 = pc + 1; k2 < bytecode.length; k2++) {
                        if (bytecode[k2][0] == 87 && bytecode[k2][1] == bytecode[pc][1]) {
                            pc = k2;
                            break;
                        }
                    }
                }
                advance();
                break;
            }

            // Case
            case 84: {
                // Case labels just advance, so execution falls through into later cases until a
                // 85.
                advance();
                break;
            }

            // Break
            case 85: {
                // Jump to the matching end-switch (86)
                for (int k = pc + 1; k < bytecode.length; k++) {
                    // Break jumps past the end-switch with the same tag. advance runs only when
                    // one is found.
                    if (bytecode[k][0] == 86 && bytecode[k][1] == bytecode[pc][1]) {
                        pc = k;
                        advance();
                        break;
                    }
                }
                break;
            }

            // End-switch
            case 86: {
                advance();
                break;
            }

            // Default
            case 87: {
                advance();
                break;
            }

            // Place or walk a sprite relative to another sprite
            case 89: {
                // Operand 6 briefly holds the reference sprite. The walk overwrites it with each
                // frame's step.
                operands[6] = findSprite(bytecode[pc][3], bytecode[pc][4]);
                placeSprite(bytecode[pc][1], bytecode[pc][2],
                        world.frames[operands[6]].x
                                + MathUtil.toInt16(bytecode[pc][5], bytecode[pc][6]),
                        world.frames[operands[6]].y
                                + MathUtil.toInt16(bytecode[pc][7], bytecode[pc][8]),
                        bytecode[pc][9],
                        MathUtil.toInt16(bytecode[pc][10], bytecode[pc][11]),
                        bytecode[pc][12]);
                break;
            }

            // Compare two flags
            case 90: {
                byte counter1 = bytecode[pc][1];
                byte counter2 = bytecode[pc][2];
                byte counter3 = bytecode[pc][3];
                byte counter4 = bytecode[pc][4];
                operands[1] = ResourceLoader.itemCounts[MathUtil.toInt16(counter1, counter2)]
                        - ResourceLoader.itemCounts[MathUtil.toInt16(counter3, counter4)];
                operands[2] = MathUtil.toInt16(bytecode[pc][5], bytecode[pc][6]);
                // Result in the target flag: -1 when the first flag is smaller, 0 when it is
                // larger, 1 when they are equal. For example, 3 against 5 stores -1.
                if (operands[1] < 0) {
                    ResourceLoader.itemCounts[operands[2]] = -1;
                } else if (operands[1] > 0) {
                    ResourceLoader.itemCounts[operands[2]] = 0;
                } else {
                    ResourceLoader.itemCounts[operands[2]] = 1;
                }
                advance();
                break;
            }

            // Colour overlay
            case 92: {
                int r = bytecode[pc][1];
                int g = bytecode[pc][2];
                int b = bytecode[pc][3];
                PlayScreen.getInstance().overlayColor = (r & 255) << 16 | (g & 255) << 8 | (b & 255);
                PlayScreen.showOverlay = true;
                operands[0] = MathUtil.toInt16(bytecode[pc][4], bytecode[pc][5]);
                waitForInput();
                break;
            }

            // Set an overlay slot
            case 93: {
                byte textIdx = bytecode[pc][1];
                byte textIdx2 = bytecode[pc][2];
                byte slotId = bytecode[pc][3];
                byte jumpMarker = bytecode[pc][4];
                setSlot(slotId, stringTable[MathUtil.toInt16(textIdx, textIdx2)], jumpMarker);
                advance();
                break;
            }

            // Cancel the parallel block
            case 94: {
                // executeQueued checks loopBody first, so the frames stop updating from the next
                // frame on.
                savedFrames   = null;
                savedFrameOps = null;
                loopBody = false;
                advance();
                break;
            }

            // Clear an overlay slot
            case 95: {
                byte slotId2 = bytecode[pc][1];
                clearSlot(slotId2);
                advance();
                break;
            }

            // Open the shop
            case 97: {
                PlayScreen.showMenu = true;
                SmsShop.getInstance().open(
                        new byte[]{bytecode[pc][1]}, 2);
                waitForInput();
                break;
            }

            // Check a shop entry's sent count
            case 98: {
                byte idx = bytecode[pc][1];
                byte dst1 = bytecode[pc][2];
                byte dst2 = bytecode[pc][3];
                if (SmsShop.statusViewPortCounts[idx] < 0) {
                    ResourceLoader.itemCounts[MathUtil.toInt16(dst1, dst2)] = 1;
                } else {
                    ResourceLoader.itemCounts[MathUtil.toInt16(dst1, dst2)] = 0;
                }
                advance();
                break;
            }

            // Set the level and clear experience
            case 99: {
                GameState.level = (short) bytecode[pc][1];
                GameState.getInstance().levelUp(0);
                GameState.exp = 0;
                advance();
                break;
            }

            // No operation
            case 100: {
                advance();
                break;
            }

            // Jump to a marker and request a skip
            case 106: {
                int jumpMarker = bytecode[pc][1];
                PlayScreen.getInstance().changeMode(1);
                jumpToMarker(jumpMarker);
                skipRequested = true;
                break;
            }

            // Jump to a marker in event mode
            case 107: {
                int jumpMarker2 = bytecode[pc][1];
                PlayScreen.getInstance().changeMode(6);
                jumpToMarker(jumpMarker2);
                break;
            }

            // Start a battle
            case 108: {
                byte battleId = bytecode[pc][1];
                PlayScreen.getInstance().changeMode(1);
                GameState.getInstance().startBattle(battleId);
                advance();
                break;
            }

            // Set a sprite's direction
            case 109: {
                byte spriteType2 = bytecode[pc][1];
                byte spriteVariant2 = bytecode[pc][2];
                byte heading = bytecode[pc][3];
                // Headings 0..3 map to 270, 90, 180 and 0. Any other value reuses whatever operand
                // 1 held.
                switch (heading) {
                    case 0:
                        operands[1] = 270;
                        break;
                    case 1:
                        operands[1] = 90;
                        break;
                    case 2:
                        operands[1] = 180;
                        break;
                    case 3:
                        operands[1] = 0;
                        break;
                }
                int spriteIdx2 = findSprite(spriteType2, spriteVariant2);
                world.frames[spriteIdx2].angle = operands[1];
                advance();
                break;
            }

            // Clear entities
            case 110: {
                EntityList.getInstance().clear();
                advance();
                break;
            }

            // Set a player sprite's mode
            case 111: {
                byte skillId = bytecode[pc][1];
                byte typeId = bytecode[pc][2];
                int idx3 = findSprite(8, skillId);
                ((Enemy) world.frames[idx3]).setMode(typeId);
                advance();
                break;
            }

            // Set the game mode
            case 112: {
                byte classIdx = bytecode[pc][1];
                GameState.mode = classIdx;
                advance();
                break;
            }

            // Add an item and equip it
            case 113: {
                // Add to inventory, then equip immediately
                GameState.getInstance().addItem(
                        bytecode[pc][1],
                        MathUtil.toInt16(bytecode[pc][2], bytecode[pc][3]), 1);
                GameState.getInstance().equip(
                        bytecode[pc][1],
                        MathUtil.toInt16(bytecode[pc][2], bytecode[pc][3]));
                advance();
                break;
            }

            // Turn one sprite to face another
            case 114: {
                int spriteType2 = bytecode[pc][1];
                int spriteVariant2 = MathUtil.toInt16(bytecode[pc][2], bytecode[pc][3]);
                int targetType = bytecode[pc][4];
                int targetVariant = MathUtil.toInt16(bytecode[pc][5], bytecode[pc][6]);
                // Store source + target indices in operands
                operands[1] = findSprite(spriteType2, spriteVariant2);
                operands[2] = findSprite(targetType, targetVariant);
                ResourceLoader.getInstance().frames[operands[1]].angle =
                        MathUtil.atan2Fine(
                                ResourceLoader.getInstance().frames[operands[2]].x
                                        - ResourceLoader.getInstance().frames[operands[1]].x,
                                ResourceLoader.getInstance().frames[operands[2]].y
                                        - ResourceLoader.getInstance().frames[operands[1]].y);
                ResourceLoader.getInstance().frames[operands[1]].updateDirection();
                ResourceLoader.getInstance().frames[operands[1]].setSequence(ResourceLoader.getInstance().frames[operands[1]].direction);
                advance();
                break;
            }

            // Refresh level data
            case 115: {
                GameState.getInstance().levelUp(0);
                advance();
                break;
            }

            // Save the game
            case 116: {
                ResourceLoader.getInstance().saveSlotData(
                        ResourceLoader.emptyMarker == 0 ? "spl_1" : "spl_2");
                advance();
                break;
            }

            // Show a choice
            case 117: {
                byte textIdx3 = bytecode[pc][3];
                byte textIdx4 = bytecode[pc][4];
                byte textIdx5 = bytecode[pc][5];
                byte textIdx6 = bytecode[pc][6];
                byte textIdx7 = bytecode[pc][7];
                byte textIdx8 = bytecode[pc][8];
                PlayScreen.getInstance().showDialog(
                        stringTable[MathUtil.toInt16(textIdx3, textIdx4)],
                        stringTable[MathUtil.toInt16(textIdx5, textIdx6)],
                        stringTable[MathUtil.toInt16(textIdx7, textIdx8)]);
                // Three string indices at bytes 3-8. The answer is polled by case 117 in
                // executeCurrent.
                waitForInput();
                break;
            }
        }
    }

    // ── Opcode implementations ────────────────────────────────────────────

    /** Jumps to the marker (opcode 70) whose tag is tag and runs from there. */
    public final void jumpToMarker(int tag) {
        for (int i = 0; i < bytecode.length; i++) {
            // Searches from the start for the first marker with this tag. If none is found, this
            // just advances, and does nothing in cloneMode.
            if ((int) bytecode[i][0] == 70 && (int) bytecode[i][1] == tag) {
                pc = i;
                break;
            }
        }
        advance();
    }

    // ── Reward ────────────────────────────────────────────────────────────

    /**
     * Grants a reward of the given category (cat).
     * cat 6 = gold; other values = items added to GameState.
     */
    private void grantReward(int cat, int id, int qty) {
        if (cat == 6) {
            // Gold reward
            GameState.getInstance();
            // The quantity is in hundreds. For example, qty 5 gives 500 gold and shows 500.
            GameState.addGold(qty * 100);
            DialogueBox.getInstance().startTwoLines(
                    "获得金钱:".toCharArray(),
                    ("" + qty * 100).toCharArray());
        } else {
            // Item reward
            GameState.getInstance().addItem(cat, id, qty);
            DialogueBox.getInstance().startAnimated(
                    ("获得×" + qty).toCharArray(),
                    GameData.frameData[cat][id],
                    GameData.getColor(cat, id));
        }
        // Waits with opcode 5's case until the message closes.
        waitForInput();
    }

    // ── Delay ─────────────────────────────────────────────────────────────

    /** Pause N frames. */
    private void startDelay(int frames) {
        operands[0] = frames;
        waitForInput();
    }

    // ── Dialogue ──────────────────────────────────────────────────────────

    /**
     * Shows a dialogue line with the speaker's label and waits for it.
     * Speakers other than types 0 and 6 also play effect 8 on their sprite.
     */
    private void showDialog(byte spriteType, byte spriteVariant,
                            byte delay, byte portraitMode, String text) {
        DialogueBox.getInstance();
        byte palette = DialogueBox.resolveCode(spriteType, spriteVariant, delay);
        DialogueBox.getInstance().startSpeech(
                (byte) palette, text.toCharArray(),
                Sprite.getLabel(spriteType, spriteVariant));
        // Speaker types 0 and 6 only wait. Other speakers also start effect 8 through playEffect.
        // Either way the opcode at pc is 2, so case 2 (dialogue closed) decides when the script
        // advances.
        if (spriteType == 6 || spriteType == 0) {
            waitForInput();
        } else {
            playEffect(spriteType, spriteVariant, (byte) 8);
        }
    }

    /** Plays effect q on a sprite and waits as long as the effect runs. */
    private void playEffect(byte type, byte variant, byte q) {
        // Loaded first because the effect length is read from its sequences.
        ResourceLoader.loadFaceSheet();
        // + binds tighter than <<, so this is 1 + 2*(len+1). For example, a sequence of 5 gives 13
        // frames.
        operands[0] = 1 + (ResourceLoader.faceSheet.sequences[q].length + 1 << 1);
        operands[1] = findSprite(type, variant);
        ResourceLoader.getInstance().frames[operands[1]].startEffect(q, 0);
        waitForInput();
    }

    // ── Stop ──────────────────────────────────────────────────────────────

    /** Switches the scene to mode 1 and halts the script. */
    private void haltWithNotice() {
        PlayScreen.getInstance().changeMode(1);
        halt();
    }

    // ── Sprite state ──────────────────────────────────────────────────────

    /**
     * Sets a sprite's sequence, optionally centres the camera on it
     * (when y is 0) and makes it visible.
     */
    private void setSpriteState(byte type, byte variant,
                                 byte sequence, byte y) {
        operands[0] = findSprite(type, variant);
        world.frames[operands[0]].sequence = sequence;
        world.frames[operands[0]].setSequence(sequence);
        // Like the walks, 0 means centre the camera on the sprite.
        if (y == 0) {
            PlayScreen.getInstance();
            PlayScreen.adjustCamera(world.frames[operands[0]].x,
                    world.frames[operands[0]].y);
        }
        world.frames[operands[0]].setVisible(true);
        advance();
    }

    // ── Hide sprite ───────────────────────────────────────────────────────

    /**
     * Flags a sprite as hidden.
     */
    private void hideSprite(byte type, byte variant) {
        operands[0] = findSprite(type, variant);
        world.frames[operands[0]].hidden = true;
        advance();
    }

    // ── Sprite move by delta ──────────────────────────────────────────────

    /**
     * Makes a sprite visible, optionally sets its sequence, and moves it
     * by (targetCol, targetRow) each frame for delay frames.
     */
    private void moveSpriteBy(byte type, byte variant, byte targetCol,
            byte targetRow, byte flag, int delay, byte y) {
        operands[1] = findSprite(type, variant);
        operands[2] = targetCol;
        operands[3] = targetRow;
        operands[4] = flag;
        operands[0] = delay;
        operands[5] = y;
        world.frames[operands[1]].setVisible(true);
        // A sequence of -1 keeps the sprite's current sequence.
        if (flag != -1) {world.frames[operands[1]].setSequence(flag);}
        waitForInput();
    }

    // ── Camera scroll ─────────────────────────────────────────────────────

    /**
     * Stores a per-frame camera scroll (dx, dy) and its duration,
     * then waits while it runs.
     */
    private void startCameraScroll(byte type, byte variant, int delay) {
        operands[1] = type;
        operands[2] = variant;
        operands[0] = delay;
        waitForInput();
    }

    // ── Flags ─────────────────────────────────────────────────────────────

    /**
     * Sets the state flag at flag to value and advances.
     */
    private void setFlag(int flag, byte value) {
        ResourceLoader.itemCounts[flag] = value;
        advance();
    }

    /** Increments the state flag at flag and advances. */
    private void incrementFlag(int flag) {
        ResourceLoader.itemCounts[flag]++;
        advance();
    }

    // ── Screen shake ──────────────────────────────────────────────────────

    /**
     * Starts a screen shake and waits until it stops.
     */
    private void startWipe(int s) {
        GameCanvas.getInstance().startWipe(s);
        waitForInput();
    }

    // ── Launch a scene ──────────────────────────────────────────────────

    private void startScene(int type, int p) {
        GameMenu.getInstance().setup(type, p);
        waitForInput();
    }

    // ── Camera move ───────────────────────────────────────────────────────

    /**
     * Centres the camera on world position (x, y).
     * If duration is 0 the camera snaps instantly.
     */
    private void moveCamera(int x, int y, int duration) {
        if (duration == 0) {
            // Centres a 240x320 view on (x, y). For example, x = 500 gives cameraX 380, which
            // becomes 360 on a 600-pixel-wide map.
            PlayScreen.cameraX = x - 120;
            PlayScreen.cameraY = y - 160;
            // The upper bound applies only when the map is at least 240 by 320.
            PlayScreen.cameraX = (PlayScreen.cameraX < 0)
                    ? 0
                    : (PlayScreen.cameraX > TileMap.getInstance().pixelWidth - 240
                                    && TileMap.getInstance().pixelWidth - 240 >= 0)
                            ? TileMap.getInstance().pixelWidth - 240
                            : PlayScreen.cameraX;
            PlayScreen.cameraY = (PlayScreen.cameraY < 0)
                    ? 0
                    : (PlayScreen.cameraY > TileMap.getInstance().pixelHeight - 320
                                    && TileMap.getInstance().pixelHeight - 320 >= 0)
                            ? TileMap.getInstance().pixelHeight - 320
                            : PlayScreen.cameraY;
            advance();
        } else {
            operands[1] = x - 120;
            operands[2] = y - 160;
            operands[0] = duration;
            waitForInput();
        }
    }

    // ── Experience ────────────────────────────────────────────────────────

    /**
     * Increases player experience by xpDelta and processes any level-up(s).
     * Results are stored in the levelMessages array for the message display.
     */
    private void gainExperience(int xpDelta) {
        // Room for the experience row plus nine level-up rows. Column 0 is the message kind and
        // column 1 its value.
        levelMessages = new int[10][2];
        operands[1] = 0;
        GameState.exp += xpDelta;
        // Experience never goes below 0, but the message still shows the full delta.
        if (GameState.exp < 0) {
            GameState.exp = 0;
        }
        levelMessages[operands[1]][0] = 0;
        levelMessages[operands[1]][1] = xpDelta;
        operands[1]++;
        // One large gain can raise several levels, each consuming the experience needed at that
        // level.
        while (true) {
            GameState.getInstance();
            int expNeeded = GameState.getExpNeeded();
            if (GameState.exp < expNeeded) {
                break;
            }
            GameState.exp -= expNeeded;
            GameState.getInstance().levelUp(1);
            levelMessages[operands[1]][0] = 1;
            levelMessages[operands[1]][1] = GameState.level;
            operands[1]++;
        }
        operands[0] = 0;
        waitForInput();
    }

    // ── Branch on flag values ─────────────────────────────────────────────

    /**
     * Checks whether any of the state flags in conditions[] holds its value.
     * On a match, skips two instructions per condition index (or halts when
     * stageLevel is -1). Without a match, stores the stage data and starts
     * a shake, unless stageLevel is -1.
     */
    private void branchOnValues(byte stageLevel, short[][] conditions,
            int posX, int posY, byte spawnSequence) {
        // Any single matching condition is enough. The first match wins.
        for (byte b = 0; b < conditions.length; b++) {
            if (ResourceLoader.itemCounts[conditions[b][0]] != conditions[b][1]) {
                continue;
            }
            if (stageLevel != -1) {
                // Condition b continues at pc + 2b + 1. For example, b = 0 runs the next
                // instruction and b = 1 skips two.
                pc += b * 2;
                advance();
            } else {
                haltWithNotice();
            }
            return;
        }
        // With stageLevel -1 the roles swap: a match halts, no match continues.
        if (stageLevel == -1) {
            advance();
            return;
        }
        ResourceLoader.posX = posX;
        ResourceLoader.posY = posY;
        ResourceLoader.spawnSequence = spawnSequence;
        ResourceLoader.stageLevel = stageLevel;
        PlayScreen.getInstance().setParticleMode((byte) -1);
        // A shake of -1 makes the instruction wait in case 30 until the shake ends, then rewind.
        startWipe(-1);
    }

    // ── Sprite move relative to the camera ────────────────────────────────

    /**
     * Places or smoothly moves a sprite to (x, y) relative to the camera.
     * If delay is 0 the sprite snaps; otherwise it walks there over
     * delay frames.
     */
    private void moveSprite(byte type, byte variant, int x, int y,
            byte flag, int delay, byte cameraMode) {
        operands[1] = findSprite(type, variant);
        world.frames[operands[1]].setVisible(true);
        // Delay 0 places the sprite at once. Otherwise case 80 walks it there from the
        // camera-relative target in operands 2-3.
        if (delay == 0) {
            world.frames[operands[1]].setPosition(PlayScreen.cameraX + x, PlayScreen.cameraY + y);
            if (flag != -1) {world.frames[operands[1]].setSequence(flag);}
            world.frames[operands[1]].frame = 0;
            if (cameraMode == 0) {
                PlayScreen.getInstance();
                PlayScreen.adjustCamera(x, y);
            }
            advance();
        } else {
            operands[2] = x;
            operands[3] = y;
            operands[4] = flag;
            operands[0] = delay;
            operands[5] = cameraMode;
            if (flag != -1) {world.frames[operands[1]].setSequence(flag);}
            world.frames[operands[1]].frame = 0;
            waitForInput();
        }
    }

    // ── Sprite placement ──────────────────────────────────────────────────

    /**
     * Places or smoothly moves a sprite to world position (x, y).
     * If delay is 0 the sprite snaps; otherwise it walks there over
     * delay frames.
     */
    private void placeSprite(byte type, byte variant, int x, int y,
            byte flag, int delay, byte cameraMode) {
        operands[1] = findSprite(type, variant);
        world.frames[operands[1]].setVisible(true);
        if (delay == 0) {
            world.frames[operands[1]].setPosition(x, y);
            if (flag != -1) {world.frames[operands[1]].setSequence(flag);}
            world.frames[operands[1]].frame = 0;
            if (cameraMode == 0) {
                PlayScreen.getInstance();
                PlayScreen.adjustCamera(x, y);
            }
            advance();
        } else {
            operands[2] = x;
            operands[3] = y;
            operands[4] = flag;
            operands[0] = delay;
            operands[5] = cameraMode;
            if (flag != -1) {world.frames[operands[1]].setSequence(flag);}
            world.frames[operands[1]].frame = 0;
            waitForInput();
        }
    }

    // ── Flag block ────────────────────────────────────────────────────────

    /**
     * Runs the first opcode 34 block whose flag conditions all hold;
     * halts if none does.
     */
    public final void jumpToFlagBlock() {
        for (int i = 0; i < bytecode.length; i++) {
            if (bytecode[i][0] != 34) {
                continue;
            }
            boolean allMet = true;
            // Layout: [34, n, n times (flag hi, flag lo, value)].
            for (int k = 0; k < bytecode[i][1]; k++) {
                if (ResourceLoader.itemCounts[
                        MathUtil.toInt16(bytecode[i][k * 3 + 2], bytecode[i][k * 3 + 3])]
                        != bytecode[i][k * 3 + 4]) {
                    allMet = false;
                    break;
                }
            }
            if (allMet) {
                // Same as advance(), written out so it also takes effect while cloneMode is set.
                pc = i;
                loopMark = false;
                running  = true;
                pc++;
                return;
            }
        }
        haltWithNotice();
    }

    // ── Sprite lookup ─────────────────────────────────────────────────────

    /**
     * Finds the first sprite in the world that matches the given
     * type and variant. For type 6 the variant is ignored.
     * Returns 0 if nothing matches.
     */
    private int findSprite(int type, int variant) {
        switch (type) {
            // For type 6 the first sprite of that type is taken, whatever its variant.
            case 6:
                for (int i = 0; i < world.frames.length; i++) {
                    if (world.frames[i].type == type) {
                        return i;
                    }
                }
                break;
            default:
                for (int i = 0; i < world.frames.length; i++) {
                    if (world.frames[i].type == type
                            && world.frames[i].variant == variant) {
                        return i;
                    }
                }
                break;
        }
        // Callers don't check this, so an unmatched type and variant acts on frame 0.
        return 0;
    }
}
