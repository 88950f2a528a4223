/*
 * Runs the in-game screen as a lazily created singleton whose update and render switch on a mode
 * byte. Mode 0 loads a stage one step per update and ends by entering mode 6, which runs the event
 * script. Mode 1 is live play, and modes 2, 3, 4 and 7 hand input and drawing to menus, dialogs,
 * the shop or a wait-for-key state, while repainting the scene only when needRedraw is set. Each
 * update sorts the world frames by depth and collects the visible ones, and render merges those
 * with the entity list before it draws overlays on top. The static camera position is shared with
 * other classes through adjustCamera, and other code feeds effects, progress, hit counts and
 * queued messages through public methods whose flags and counters render consumes.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScreen implements GameScreen {
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static PlayScreen instance;
    /**
     * Top-left world coordinate of the 240x320 view; adjustCamera sets it, the shake code offsets
     * it, and drawEffects and drawPanel subtract it to get screen positions.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Current mode; render and update both switch on it, and only changeMode writes it.
     */
    private byte mode = 0;
    /**
     * Indices of every world frame, kept in depth order from one frame to the next so the
     * insertion sort in sortSprites has little to move.
     */
    public short[] sortedIndex;
    /**
     * The on-screen subset of sortedIndex; only its first visibleCount entries are valid.
     */
    public short[] visibleIndex;
    public static int visibleCount;
    private ResourceLoader world;
    /**
     * Next loading step for mode 0, from 0 to 10; render passes it to the loading bar.
     */
    private byte loadStep;
    /**
     * Static flags shared with other classes; render reads them each frame to draw the caption,
     * dialogue box and shop above the scene.
     */
    public static boolean showBanner = false;
    public static boolean showDialog = false;
    /**
     * While set, modes 1 and 6 stop drawing the live scene and show the selection screen over the
     * last scene image.
     */
    public static boolean paused = false;
    public static boolean showMenu = false;
    public static boolean pendingClose = false;
    /**
     * Set by setParticleMode for any type other than -1; render only calls drawParticles while it
     * is true.
     */
    private boolean showEffects = false;
    public int bgColor = 0;
    public int overlayColor = 0;
    /**
     * When set, render covers the whole screen with overlayColor after the panels and before the
     * dialog and messages.
     */
    public static boolean showOverlay = false;
    private SpriteSheet monsterSprite;
    /**
     * Offset added to the camera by the current shake step; render subtracts it again on the next
     * frame before it picks a new one.
     */
    public int shakeDx;
    public int shakeDy;
    /**
     * Frames of shaking left; render counts it down, and loading step 0 clears it.
     */
    public int shakeTimer;
    /**
     * Pixel block used to shade item slots; enter fills it and dispose drops it.
     */
    private int[] overlayPixels;
    /**
     * Tip lines; changeMode(0) picks one at random by setting tipIndex.
     */
    public static final char[][] tipTexts = new char[][]{"\u53ef\u4ee5\u968f\u65f6\u901a\u8fc7\u968f\u8eab\u5546\u5e97\u8d2d\u4e70\u836f\u54c1\u548c\u88c5\u5907".toCharArray(), "\u7ea2\u5b9d\u7bb1\u4e2d\u7684\u7269\u54c1\u90fd\u662f\u96be\u5f97\u4e00\u89c1\u7684\u6781\u54c1\uff01".toCharArray(), "\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u52a0\u6d41\u7545".toCharArray(), "2\u500d\u7ecf\u9a8c\u53ef\u52a0\u5feb\u5347\u7ea7\u901f\u5ea6".toCharArray(), "\u6740\u6b7b\u767e\u592b\u957f\u53ef\u4ee5\u4f7f\u5f97\u8be5\u573a\u666f\u7684\u654c\u5175\u58eb\u6c14\u4e0b\u964d".toCharArray(), "\u51fb\u6740\u767e\u592b\u957f\u6240\u5f97\u5230\u7684\u7ecf\u9a8c\u503c\u66f4\u591a".toCharArray(), "\u6280\u80fd\u53ef\u4ee5\u6839\u636e\u4e2a\u4eba\u559c\u597d\u8bbe\u7f6e\u5feb\u6377\u952e".toCharArray(), "\u901a\u8fc7\u65a9\u51fb\u654c\u5175\uff0c\u53ef\u4ee5\u56de\u590d\u6012\u6c14".toCharArray(), "\u5730\u56fe\u4e2d\u6709\u8bb8\u591a\u9690\u85cf\u7684\u60ca\u559c".toCharArray()};
    public static byte tipIndex;
    /**
     * Set through markRedraw; modes that draw a menu over the scene repaint the scene once and
     * then clear it.
     */
    private static boolean needRedraw = false;
    /**
     * One row per particle; the meaning of each column depends on particleType (see
     * drawParticles).
     */
    private short[][] particles;
    private byte particleType;
    /**
     * For types 0 and 2 a fixed rate set in setParticleMode; type 1 overwrites it per particle as
     * scratch space for the inner disc size.
     */
    private int particleSpeed;
    private boolean effectsDirty = false;
    /**
     * Floating labels, one row each: remaining frames, icon type, color, world x, world y, x step
     * and y step per frame.
     */
    private int[][] effects = new int[10][7];
    private boolean barDirty = false;
    private int barValue;
    private int barMax;
    /**
     * Hits collected since the counter last expired; drawCounter turns them into energy.
     */
    private int hitCount = 0;
    private int hitCountTimer = 0;
    /**
     * Vertical offset of the top panel, between -30 (slid up) and 0.
     */
    private short panelY = 0;
    /**
     * While above zero, drawPanel draws the alternate panel frame and decrements it once per
     * frame.
     */
    public static byte pulseCount = 2;
    /**
     * Baseline of the item bar, between 320 (shown) and 350 (slid down).
     */
    private short itemBarY = 320;
    /**
     * Set when the open choice failed for lack of gold; handleDialog then opens the gold shop
     * after the message is dismissed.
     */
    private boolean insufficientFunds = false;
    private boolean showTreasure = false;
    private ToggleFrame chest;
    /**
     * Gold price of the current chest, summed by openTreasureDialog.
     */
    private int treasureCost;
    private byte lineCount = 0;
    private boolean showText = false;
    private byte selectedOption;
    /**
     * Wrapped lines of the two-option dialog; five entries, so showDialog text must wrap to at
     * most five lines.
     */
    private char[][] textLines = new char[5][];
    private String[] options = new String[2];
    /**
     * Ring buffer indices into messageQueue: head is the message on show, tail is the next free
     * slot, and head == tail means empty.
     */
    private byte queueHead = 0;
    private byte queueTail = 0;
    private int queueSize = 0;
    /**
     * Frames left for the head message, lowered each frame by the queue length.
     */
    private byte queueTimer = 25;
    /**
     * Forty slots, one always left free (see enqueueMessage), so up to 39 messages wait.
     */
    private short[][] messageQueue = new short[40][];
    /**
     * Row n is the icon sequence drawn for a message whose first element is n.
     */
    private static final short[][] iconIndexes = new short[][]{{14, 15, 110, 111}, {4, 5, 115, 116, 117}, {112, 113, 114, 62}, {20, 11}, {118, 69, 45}, {118, 69, 119, 120, 45}, {124, 3, 110, 111, 123}};

    /**
     * Lazy singleton; no synchronization, so the first call must come from a single thread.
     */
    public static PlayScreen getInstance() {
        if (instance == null) {
            instance = new PlayScreen();
        }
        return instance;
    }

    /**
     * Keeps the ResourceLoader singleton as world; frames and stage data are read through it.
     */
    private PlayScreen() {
        this.world = ResourceLoader.getInstance();
    }

    /**
     * After this, drawItemBar must not run until enter fills overlayPixels again.
     */
    public final void dispose() {
        this.overlayPixels = null;
    }

    public final void enter() {
        // 324 = 18*18, one row of 18 for each line of the item-slot shade. All entries hold the
        // same ARGB value, and drawRGB reads them with alpha processing. dispose clears the array,
        // so enter must run again before drawItemBar.
        this.overlayPixels = new int[324];
        for (int i = 0; i < this.overlayPixels.length; i++) {
            this.overlayPixels[i] = -1728053248;
        }
        changeMode(0);
    }

    /**
     * Clears to bgColor, draws the tile map if a map is loaded, then merges the depth-sorted
     * visible frames with the entities in entityList.order so that the one further back is painted
     * first.
     */
    private void drawSprites(Graphics g) {
        int spriteIndex;
        UiRenderer.fillRectColor(g, this.bgColor, 0, 0, 240, 320);
        if (TileMap.getInstance().mapId != 0) {
            TileMap.getInstance().moveView(cameraX, cameraY);
            TileMap.getInstance().render(g, 0, 0);
        }
        int entityIndex = 0;
        int spritesDrawn = 0;
        int entityCount = EntityList.getInstance().count;
        EntityList entityList = EntityList.getInstance();
        // Merge step: a frame's depth key is y plus 1024 per layer (mode << 10), and an entity's
        // key is posY + range; the smaller key is drawn first, so with a frame key of 300 and an
        // entity key of 280 the entity is painted before the frame.
        while (true) {
            spriteIndex = spritesDrawn;
            if (spriteIndex >= visibleCount || entityIndex >= entityCount) {
                break;
            } else if (entityList.entities[entityList.order[entityIndex]] == null) {
                entityIndex++;
            } else if (this.world.frames[this.visibleIndex[spriteIndex]].y + (this.world.frames[this.visibleIndex[spriteIndex]].mode << 10) < entityList.entities[entityList.order[entityIndex]].posY + entityList.entities[entityList.order[entityIndex]].range) {
                this.world.frames[this.visibleIndex[spriteIndex]].drawCurrent(g);
                spritesDrawn = spriteIndex + 1;
            } else {
                entityList.entities[entityList.order[entityIndex]].paint(g);
                entityIndex++;
            }
        }
        // One of the two lists has run out; the loops below draw whatever is left of the other.
        int spritesDrawn2 = spriteIndex;
        while (spritesDrawn2 < visibleCount) {
            this.world.frames[this.visibleIndex[spritesDrawn2]].drawCurrent(g);
            spritesDrawn2++;
        }
        int entityIndex2 = entityIndex;
        while (entityIndex2 < entityCount) {
            if (entityList.entities[entityList.order[entityIndex2]] == null) {
                entityIndex2++;
            } else {
                entityList.entities[entityList.order[entityIndex2]].paint(g);
                entityIndex2++;
            }
        }
    }

    /**
     * Static so other classes can ask for a scene repaint without holding the instance.
     */
    public static void markRedraw() {
        needRedraw = true;
    }

    /**
     * Layers are drawn in order, so later calls paint over earlier ones; the dialogue box and shop
     * at the end go on top in every mode.
     */
    public final void render(Graphics g) {
        switch (this.mode) {
            case 0:
                GameMenu.getInstance();
                GameMenu.drawLoadingBar(g, this.loadStep);
                break;
            case 1:
            case 6:
                // Each odd tick picks a new random offset and each even tick mirrors the last one,
                // so the view jumps back and forth; e.g. with a dy of 3 the camera moves down 3,
                // then up 3 from its base.
                if (this.shakeTimer > 0) {
                    cameraX -= this.shakeDx;
                    cameraY -= this.shakeDy;
                    if ((this.shakeTimer & 1) == 1) {
                        this.shakeDx = MathUtil.randomRange(-1, 1);
                        this.shakeDy = MathUtil.randomRange(3, 4);
                    } else {
                        this.shakeDx = -this.shakeDx;
                        this.shakeDy = -this.shakeDy;
                    }
                    cameraX += this.shakeDx;
                    cameraY += this.shakeDy;
                    this.shakeTimer--;
                }
                // While GameMenu is loading, only its text screen is drawn and the rest of this
                // case is skipped.
                if (GameMenu.loading) {
                    GameMenu.getInstance().drawTextScreen(g);
                } else {
                    if (!paused) {
                        UiRenderer.fillRectColor(g, 0, 0, 240, 320, 0);
                        drawSprites(g);
                        drawEffects(g);
                        if (this.showEffects) {
                            drawParticles(g);
                        }
                        // The monster sprite is drawn only in free play, not while the event
                        // script runs in mode 6.
                        if (this.mode == 1) {
                            this.monsterSprite.draw(g);
                            this.monsterSprite.reset();
                        }
                    } else {
                        // While paused, the scene is repainted only after markRedraw, and the
                        // selection screen is drawn on top.
                        if (needRedraw) {
                            drawSprites(g);
                            needRedraw = false;
                        }
                        GameMenu.getInstance().drawSelect(g);
                    }
                    drawProgressBar(g);
                    drawCounter(g);
                    switch (this.mode) {
                        case 1:
                            drawPanel(g);
                            drawItemBar(g);
                            break;
                        case 6:
                            EventScript.getInstance().render(g);
                            break;
                    }
                    if (showBanner) {
                        DialogueBox.getInstance().renderCaption(g);
                    }
                    // Full-screen fill in overlayColor, drawn above the panels but below the
                    // dialog and messages.
                    if (showOverlay) {
                        UiRenderer.fillRectColor(g, this.overlayColor, 0, 0, 240, 320);
                    }
                    if (this.showText) {
                        drawDialog(g);
                    }
                    drawMessages(g);
                    break;
                }
                break;
            // Modes 2, 3, 4 and 7 keep the scene from the last repaint and draw their own layer on
            // top.
            case 2:
                if (needRedraw) {
                    drawSprites(g);
                    needRedraw = false;
                }
                GameMenu.getInstance().render(g);
                break;
            case 3:
                if (needRedraw) {
                    drawSprites(g);
                    needRedraw = false;
                }
                if (this.showText) {
                    drawDialog(g);
                    break;
                }
                break;
            case 4:
                if (needRedraw) {
                    drawSprites(g);
                    needRedraw = false;
                    break;
                }
                break;
            case 7:
                if (needRedraw) {
                    drawSprites(g);
                    needRedraw = false;
                }
                GameMenu.getInstance().paint(g);
                break;
        }
        // Outside the mode switch, so the dialogue box and shop draw over any mode, loading
        // included.
        if (showDialog) {
            DialogueBox.getInstance().render(g);
        }
        if (showMenu) {
            SmsShop.getInstance().render(g);
        }
    }

    /**
     * Advances the mode by one tick; render should follow each call, since drawing consumes the
     * counters and flags set here.
     */
    public final void update() {
        switch (this.mode) {
            // Loading runs one step per update call and then advances loadStep, so the loading bar
            // drawn in render (which reads loadStep) moves between steps. The steps rely on this
            // order: the stage tables and frames must be loaded (steps 2 to 3) before the index
            // arrays are sized from frames (step 4), and the hero and camera must be placed (step
            // 5) before the tile map recenters (step 7).
            case 0:
                switch (this.loadStep) {
                    case 0:
                        GameCanvas.getInstance().fastMode = true;
                        setParticleMode((byte) -1);
                        MusicPlayer.stopMusic();
                        ResourceLoader.clearStageRects();
                        this.world.unloadStage();
                        GameCanvas.keyState = 0;
                        this.shakeTimer = 0;
                        break;
                    case 1:
                        GameCanvas.getInstance().collectGarbage();
                        ResourceLoader.ensureRecordsLoaded();
                        break;
                    case 2:
                        ResourceLoader.setStageIndex(ResourceLoader.stageLevel);
                        this.world.loadAllTables();
                        this.bgColor = 0;
                        break;
                    case 3:
                        this.world.loadStage(ResourceLoader.stageLevel);
                        break;
                    case 4:
                        ResourceLoader.loadEventScript(ResourceLoader.stageLevel);
                        // Frame indices start in load order (0, 1, 2, ...); sortSprites reorders
                        // sortedIndex in place from then on.
                        visibleCount = this.world.frames.length;
                        this.sortedIndex = new short[visibleCount];
                        this.visibleIndex = new short[visibleCount];
                        for (short j = 0; j < visibleCount; j++) {
                            this.sortedIndex[j] = j;
                        }
                        ResourceLoader.loadEffectSheet();
                        ResourceLoader.loadUiSheet();
                        break;
                    case 5:
                        // The hero and camera are placed only when a tile map is loaded (mapId not
                        // 0).
                        if (TileMap.getInstance().mapId != 0) {
                            GameState.hero.setPosition(ResourceLoader.posX, ResourceLoader.posY);
                            GameState.hero.setSequence(ResourceLoader.spawnSequence);
                            adjustCamera(ResourceLoader.posX, ResourceLoader.posY);
                            GameState.getInstance().refreshStats();
                            break;
                        }
                        break;
                    case 6:
                        EventScript.getInstance().jumpToFlagBlock();
                        if (TileMap.getInstance().mapId == 0) {
                        }
                        break;
                    case 7:
                        // Without a map the camera is pinned to the origin.
                        if (TileMap.getInstance().mapId != 0) {
                            TileMap.getInstance().clearBuffer();
                            TileMap.getInstance().recenter(cameraX, cameraY);
                            break;
                        } else {
                            cameraX = 0;
                            cameraY = 0;
                            break;
                        }
                    case 8:
                        GameState.getInstance().loadAttackScript();
                        EntityList.getInstance().clear();
                        // The monster sprite is loaded once and reused by later stage loads.
                        if (this.monsterSprite == null) {
                            this.monsterSprite = SpriteSheet.load("mon");
                            this.monsterSprite.setPosition(228, 317);
                            break;
                        }
                        break;
                    case 9:
                        clearEffects();
                        GameCanvas.getInstance().collectGarbage();
                        GameState.phase = (byte) 0;
                        break;
                    case 10:
                        // This is the last step. It switches to mode 6 and returns, so the loadStep
                        // increment below is skipped. The sort here fills visibleIndex before the
                        // first draw.
                        GameCanvas.getInstance().fastMode = false;
                        MusicPlayer.requestMusic(ResourceLoader.stageMusic);
                        this.loadStep = (byte) 0;
                        if (TileMap.getInstance().mapId != 0) {
                            DialogueBox.getInstance().showCaption((ResourceLoader.stageName + "").toString(), 40);
                        }
                        changeMode((byte) 6);
                        EventScript.getInstance().run();
                        sortSprites();
                        this.loadStep = (byte) 0;
                        return;
                }
                this.loadStep = (byte) (this.loadStep + 1);
                return;
            // Free play: update frames and game state, follow the hero with the camera, clean up
            // and update entities, then re-sort so render sees the current depth order.
            case 1:
                for (int i = 0; i < this.world.frames.length; i++) {
                    this.world.frames[i].update();
                }
                GameState.getInstance().update();
                adjustCamera(GameState.hero.x, GameState.hero.y);
                // In this mode the event script runs only when a skip has been asked for.
                if (EventScript.skipRequested) {
                    EventScript.getInstance().run();
                }
                // Dead entities are removed before updateAll, so updateAll only works on live
                // ones.
                EntityList.getInstance().removeDead();
                EntityList.getInstance().updateAll();
                sortSprites();
                for (int k = 0; k < visibleCount; k++) {
                    this.world.frames[this.visibleIndex[k]].reset();
                }
                return;
            case 2:
                GameMenu.getInstance().tick();
                return;
            case 3:
                // The shop comes first; handleKeys returning false means it closed, and the chosen
                // item decides the next mode.
                if (showMenu) {
                    if (!SmsShop.getInstance().handleKeys()) {
                        showMenu = false;
                        SmsShop.getInstance();
                        switch (SmsShop.getSelectedItem()) {
                            case 3:
                                // Item 3 with health at zero or below leads to mode 4 with a text
                                // message; otherwise play resumes in mode 1.
                                if (GameState.health <= 0) {
                                    markRedraw();
                                    DialogueBox.getInstance().startText(1, "\u6e38\u620f\u7ed3\u675f!".toCharArray());
                                    changeMode((byte) 4);
                                    return;
                                }
                                changeMode((byte) 1);
                                return;
                            default:
                                changeMode((byte) 1);
                                return;
                        }
                    }
                    break;
                }
                // A chest offer takes the input next; other dialogues only return to mode 1 once
                // the box has been dismissed.
                if (this.showTreasure) {
                    handleDialog();
                    return;
                }
                if (showDialog) {
                    DialogueBox.getInstance().handleConfirm();
                    if (!showDialog) {
                        changeMode((byte) 1);
                        return;
                    }
                }
                break;
            case 4:
                // Mode 4 waits for key 12304 while the box is up and then switches to the menu
                // screen.
                if (showDialog && GameCanvas.consumeKey(12304)) {
                    showDialog = false;
                    GameCanvas.getInstance().setNextScreen(MenuScreen.getInstance());
                    return;
                }
                break;
            // Event mode: the script runs first, and while GameMenu.soundOn is set nothing else
            // runs this tick.
            case 6:
                EventScript.getInstance().run();
                if (GameMenu.getInstance().soundOn) {
                    return;
                }
                if (showDialog) {
                    DialogueBox.getInstance().handleConfirm();
                }
                EventScript.getInstance().handleKeys();
                EntityList.getInstance().updateAll();
                sortSprites();
                for (int k2 = 0; k2 < visibleCount; k2++) {
                    this.world.frames[this.visibleIndex[k2]].reset();
                }
                return;
            case 7:
                GameMenu.getInstance().update();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the target within a band around the view centre, then clamps the camera to the map
     * edges.
     */
    public static void adjustCamera(int targetX, int targetY) {
        // Horizontal band: target - cameraX stays within 112..128; e.g. target 500 with cameraX
        // 300 gives a gap of 200, so cameraX becomes 372 and the gap 128.
        if (targetX - cameraX < 112) {
            cameraX = (targetX + 8) - 120;
        } else if (targetX - cameraX > 128) {
            cameraX = (targetX - 8) - 120;
        }
        // Vertically, a gap under 152 is set to 152 and a gap over 152 to 168; e.g. target 400
        // with cameraY 100 gives cameraY 232.
        if (targetY - cameraY < 152) {
            cameraY = (targetY + 8) - 160;
        } else if (targetY - cameraY > 152) {
            cameraY = (targetY - 8) - 160;
        }
        // Clamp to 0..(map size minus screen size); if the map is smaller than the screen the
        // upper bound is 0, so a map 200 wide keeps cameraX at 0.
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX > TileMap.getInstance().pixelWidth + -240 ? TileMap.getInstance().pixelWidth + -240 > 0 ? TileMap.getInstance().pixelWidth + -240 : 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY > TileMap.getInstance().pixelHeight + -320 ? TileMap.getInstance().pixelHeight + -320 > 0 ? TileMap.getInstance().pixelHeight + -320 : 0 : cameraY;
    }

    /**
     * Clears keyState on every switch so a key pressed in the old mode is not read again by the
     * new one.
     */
    public final void changeMode(int newMode) {
        switch (newMode) {
            case 0:
                this.loadStep = (byte) 0;
                tipIndex = (byte) MathUtil.randomRange(0, tipTexts.length - 1);
                break;
            case 2:
                GameMenu.getInstance().markRedraw();
                break;
            case 6:
                // Entering event mode resets GameState phases 1 and 3 to 0 first; other phases
                // switch directly.
                switch (GameState.phase) {
                    case 1:
                    case 3:
                        GameState.getInstance().setPhase((byte) 0);
                        break;
                    default:
                        GameCanvas.keyState = 0;
                        this.mode = (byte) newMode;
                        return;
                }
        }
        GameCanvas.keyState = 0;
        this.mode = (byte) newMode;
    }

    // Insertion sort of the sprite indices by depth (y plus layer offset), then collect the ones on screen.
    private void sortSprites() {
        // Builds the ordering in place: each element out of order with its successor is lifted and
        // moved back past every element with a larger key.
        for (short i = 0; i < this.sortedIndex.length - 1; i++) {
            // Key is y + (mode << 10), so the layer decides first; e.g. y 50 on layer 1 (1074)
            // sorts after y 900 on layer 0 (900).
            if (this.world.frames[this.sortedIndex[i]].y + (this.world.frames[this.sortedIndex[i]].mode << 10) > this.world.frames[this.sortedIndex[i + 1]].y + (this.world.frames[this.sortedIndex[i + 1]].mode << 10)) {
                short temp = this.sortedIndex[i + 1];
                // Scans back for the first element whose key is not larger than the lifted one,
                // then shifts the run after it up by one; equal keys keep their order.
                for (int j = i; j >= 0; j--) {
                    if (this.world.frames[temp].y + (this.world.frames[temp].mode << 10) >= this.world.frames[this.sortedIndex[j]].y + (this.world.frames[this.sortedIndex[j]].mode << 10)) {
                        for (int k = i + 1; k > j + 1; k--) {
                            this.sortedIndex[k] = this.sortedIndex[k - 1];
                        }
                        this.sortedIndex[j + 1] = temp;
                        break;
                    }
                    // No smaller key found, so the lifted element goes to the front after shifting
                    // everything up.
                    if (j == 0) {
                        for (int k = i + 1; k > j; k--) {
                            this.sortedIndex[k] = this.sortedIndex[k - 1];
                        }
                        this.sortedIndex[j] = temp;
                    }
                }
            }
        }
        // visibleIndex only ever holds on-screen frames, in depth order. visibleCount is the
        // number of its entries that are valid for drawSprites and for the reset loops in update().
        visibleCount = 0;
        for (short i = 0; i < this.sortedIndex.length; i++) {
            if (this.world.frames[this.sortedIndex[i]].isOnScreen()) {
                this.visibleIndex[visibleCount] = this.sortedIndex[i];
                visibleCount++;
            }
        }
    }

    /**
     * Type -1 turns particles off and drops the array; types 0 to 2 allocate 60 rows, and any
     * other type sets showEffects without allocating, leaving particles as before.
     */
    public final void setParticleMode(byte type) {
        if (type == (byte) -1) {
            this.showEffects = false;
            this.particles = null;
            return;
        }
        this.showEffects = true;
        this.particleType = type;
        switch (type) {
            case 0:
                this.particles = new short[60][4];
                this.particleSpeed = 6;
                break;
            // Type 1 leaves particleSpeed as it was, because drawParticles recomputes it for each
            // particle.
            case 1:
                this.particles = new short[60][5];
                break;
            // Type 2 is seeded right away so particles start spread over the screen rather than
            // all at the edge.
            case 2:
                this.particles = new short[60][5];
                this.particleSpeed = 6;
                for (int i = 0; i < this.particles.length; i++) {
                    this.particles[i][0] = (short) MathUtil.randomRange(300, 500);
                    this.particles[i][1] = (short) MathUtil.randomRange(1, 5);
                    this.particles[i][2] = (short) MathUtil.randomRange(0, 560);
                    // A single draw of 0..560 spans the top edge and then the right edge: below
                    // 240 it is x on the top (y 0), otherwise x is 240 and y is value - 240; e.g.
                    // 400 gives (240, 160).
                    this.particles[i][3] = this.particles[i][2] < 240 ? (short) 0 : (short) (this.particles[i][2] - 240);
                    this.particles[i][2] = this.particles[i][2] > 240 ? (short) 240 : this.particles[i][2];
                    this.particles[i][3] += MathUtil.randomRange(-30, 30);
                    this.particles[i][2] += MathUtil.randomRange(-30, 30);
                    this.particles[i][4] = this.particles[i][1];
                }
                break;
        }
    }

    /**
     * Moves and draws each particle once per frame; a row with counter 0 is re-seeded and not
     * drawn that frame, and a row that leaves the screen has its counter set to 0 so it re-seeds
     * next frame.
     */
    private void drawParticles(Graphics g) {
        switch (this.particleType) {
            // Type 0 columns: [0] frames left (13..17), [1] x, [2] y, [3] length and speed
            // (4..20).
            case 0:
                g.setColor(16777215);
                for (byte i2 = 0; i2 < this.particles.length; i2++) {
                    // Spawn along the top and right edges: r in 0..560 gives y = max(r - 240, 0)
                    // and x = r - y; e.g. r 100 gives (100, 0) and r 400 gives (240, 160).
                    if (this.particles[i2][0] == 0) {
                        this.particles[i2][0] = (short) MathUtil.randomRange(13, 17);
                        this.particles[i2][1] = (short) MathUtil.randomRange(0, 560);
                        this.particles[i2][2] = (short) (this.particles[i2][1] - 240);
                        this.particles[i2][2] = this.particles[i2][2] < 0 ? (short) 0 : this.particles[i2][2];
                        this.particles[i2][1] -= this.particles[i2][2];
                        this.particles[i2][3] = (short) MathUtil.randomRange(4, 20);
                    } else if (this.particles[i2][2] > 320 || this.particles[i2][1] < 0) {
                        this.particles[i2][0] = 0;
                    } else {
                        // In the last four frames the streak turns into an ellipse of width 2*(len
                        // >> count) and height len >> count, which grows as the counter falls;
                        // e.g. len 16 gives widths 2, 4, 8, 16 for counts 4 down to 1.
                        if (this.particles[i2][0] < 5) {
                            g.drawArc(this.particles[i2][1] - (this.particles[i2][3] >> this.particles[i2][0]), this.particles[i2][2] - ((this.particles[i2][3] >> this.particles[i2][0]) >> 1), (this.particles[i2][3] >> this.particles[i2][0]) << 1, this.particles[i2][3] >> this.particles[i2][0], 0, 360);
                        } else {
                            // Falling phase: a slanted line, then a step left of len*6/8 and down
                            // 2*len; e.g. len 8 moves 6 left and 16 down.
                            g.drawLine(this.particles[i2][1], this.particles[i2][2], this.particles[i2][1] + ((this.particles[i2][3] * this.particleSpeed) >> 4), this.particles[i2][2] - this.particles[i2][3]);
                            this.particles[i2][1] -= (this.particles[i2][3] * this.particleSpeed) >> 3;
                            this.particles[i2][2] += this.particles[i2][3] << 1;
                        }
                        this.particles[i2][0]--;
                    }
                }
                return;
            // Type 1 columns: [0] life (45 frames), [1] size and fall speed (4..8), [2] x, [3] y,
            // [4] sway counter.
            case 1:
                for (int i = 0; i < this.particles.length; i++) {
                    if (this.particles[i][0] == 0) {
                        this.particles[i][0] = (short) 45;
                        this.particles[i][1] = (short) MathUtil.randomRange(4, 8);
                        this.particles[i][2] = (short) MathUtil.randomRange(-30, 270);
                        this.particles[i][3] = (short) MathUtil.randomRange(-80, 0);
                        this.particles[i][4] = this.particles[i][1];
                    } else {
                        this.particles[i][3] += this.particles[i][1];
                        // After the first frame, x jumps by up to 2*size every fourth frame, as
                        // [4] counts 0, 1, 2, 3 and resets.
                        if (this.particles[i][4] > 2) {
                            this.particles[i][2] += MathUtil.randomRange(-(this.particles[i][1] << 1), this.particles[i][1] << 1);
                            this.particles[i][4] = (short) 0;
                        } else {
                            this.particles[i][4]++;
                        }
                        g.setColor(5592575);
                        g.fillArc(this.particles[i][2] - (this.particles[i][1] >> 1), this.particles[i][3] - (this.particles[i][1] >> 1), this.particles[i][1], this.particles[i][1], 0, 360);
                        g.setColor(16777215);
                        // Inner disc diameter is size - 2 - size/8; e.g. size 8 gives 5, drawn
                        // over the outer disc of 8.
                        this.particleSpeed = (byte) ((this.particles[i][1] - 2) - (this.particles[i][1] >> 3));
                        g.fillArc(this.particles[i][2] - (this.particleSpeed >> 1), this.particles[i][3] - (this.particleSpeed >> 1), this.particleSpeed, this.particleSpeed, 0, 360);
                        this.particles[i][0]--;
                        if (this.particles[i][3] > 320 || this.particles[i][2] < 0 || this.particles[i][2] > 240) {
                            this.particles[i][0] = (short) 0;
                        }
                    }
                }
                return;
            // Type 2 columns: [0] life (300..500), [1] size (1..5), [2] x, [3] y, [4] counter;
            // re-seeding uses the same edge split as setParticleMode, without the ±30 jitter.
            case 2:
                for (byte i4 = 0; i4 < this.particles.length; i4++) {
                    if (this.particles[i4][0] == 0) {
                        this.particles[i4][0] = (short) MathUtil.randomRange(300, 500);
                        this.particles[i4][1] = (short) MathUtil.randomRange(1, 5);
                        this.particles[i4][2] = (short) MathUtil.randomRange(0, 560);
                        this.particles[i4][3] = this.particles[i4][2] < 240 ? (short) 0 : (short) (this.particles[i4][2] - 240);
                        this.particles[i4][2] = this.particles[i4][2] > 240 ? (short) 240 : this.particles[i4][2];
                        this.particles[i4][4] = this.particles[i4][1];
                    } else {
                        // [4] is never reset here, so once it passes 2 the particle sways every
                        // frame, by up to 6*size/8; sizes 3 to 5 start out swaying.
                        if (this.particles[i4][4] > 2) {
                            this.particles[i4][2] = (short) (this.particles[i4][2] + MathUtil.randomRange(-((6 * this.particles[i4][1]) >> 3), (6 * this.particles[i4][1]) >> 3));
                        } else {
                            this.particles[i4][4] = (short) (this.particles[i4][4] + 1);
                        }
                        // Drift per frame is 3*size/8 left and size/2 down; e.g. size 4 moves 1
                        // left and 2 down.
                        this.particles[i4][2] -= (3 * this.particles[i4][1]) >> 3;
                        this.particles[i4][3] = (short) (this.particles[i4][3] + (this.particles[i4][1] >> 1));
                        this.particles[i4][0] = (short) (this.particles[i4][0] - 1);
                        // Each frame picks one of three colors at random, and the two rectangles
                        // below form a small cross.
                        switch (MathUtil.randomRange(0, 2)) {
                            case 0:
                                g.setColor(12679365);
                                break;
                            case 1:
                                g.setColor(7035029);
                                break;
                            case 2:
                                g.setColor(9004471);
                                break;
                        }
                        g.fillRect(this.particles[i4][2] + (this.particles[i4][1] >> 2), this.particles[i4][3], this.particles[i4][1] >> 1, this.particles[i4][1]);
                        g.fillRect(this.particles[i4][2], this.particles[i4][3] + (this.particles[i4][1] >> 2), this.particles[i4][1], this.particles[i4][1] >> 1);
                        if (this.particles[i4][2] < -20 || this.particles[i4][3] > 335) {
                            this.particles[i4][0] = (short) 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws each active label at its world position minus the camera, moves it by its step and
     * counts it down; effectsDirty stays true while any label is active, so once all expire this
     * returns at once until addEffect.
     */
    private void drawEffects(Graphics g) {
        if (!this.effectsDirty) {
            return;
        }
        this.effectsDirty = false;
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i][0] > 0) {
                UiRenderer.drawStatusLabel(g, this.effects[i][1], this.effects[i][2], this.effects[i][3] - cameraX, this.effects[i][4] - cameraY);
                this.effects[i][3] += this.effects[i][5];
                this.effects[i][4] += this.effects[i][6];
                this.effects[i][0]--;
                this.effectsDirty = true;
            }
        }
    }

    /**
     * Reuses the first row whose counter is 0 or less; if none is free, the table grows by five
     * rows and the new label takes the first added row.
     */
    public final void addEffect(int duration, int iconType, int colorVal, int posX, int posY, int vx, int vy) {
        this.effectsDirty = true;
        int i = 0;
        while (true) {
            if (i < this.effects.length) {
                if (this.effects[i][0] <= 0) {
                    this.effects[i][0] = duration;
                    this.effects[i][1] = iconType;
                    this.effects[i][2] = colorVal;
                    this.effects[i][3] = posX;
                    this.effects[i][4] = posY;
                    this.effects[i][5] = vx;
                    this.effects[i][6] = vy;
                    return;
                } else if (i == this.effects.length - 1) {
                    // Table full: grow it by five slots and use the first new one.
                    int[][] newEffects = new int[(this.effects.length + 5)][7];
                    for (int j = 0; j < this.effects.length; j++) {
                        newEffects[j] = this.effects[j];
                    }
                    this.effects = newEffects;
                    // The new row is the old length; e.g. with 10 full rows the table becomes 15
                    // and the label goes to index 10.
                    int next = i + 1;
                    this.effects[next][0] = duration;
                    this.effects[next][1] = iconType;
                    this.effects[next][2] = colorVal;
                    this.effects[next][3] = posX;
                    this.effects[next][4] = posY;
                    this.effects[next][5] = vx;
                    this.effects[next][6] = vy;
                    return;
                } else {
                    i++;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Only the counters are zeroed; the other columns stay until addEffect overwrites them.
     */
    private void clearEffects() {
        this.effectsDirty = false;
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i][0] = 0;
        }
    }

    /**
     * Takes effect on the next render only, since drawProgressBar clears barDirty after one draw.
     */
    public final void setProgress(int value, int max) {
        this.barValue = value;
        this.barMax = max;
        this.barDirty = true;
    }

    /**
     * Drawn only on the frame after setProgress; barMax must be nonzero and value within 0..barMax
     * to fill 0..206 px.
     */
    private void drawProgressBar(Graphics g) {
        if (!this.barDirty) {
            return;
        }
        this.barDirty = false;
        g.setColor(0);
        g.drawRect(16, 272, 207, 4);
        g.setColor(4473924);
        g.fillRect(17, 273, 206, 3);
        g.setColor(15874591);
        // Fill width is value*206/max; e.g. 50 of 100 gives 103 px, drawn as a 1 px top line and a
        // 2 px body.
        g.fillRect(17, 273, (this.barValue * 206) / this.barMax, 1);
        g.setColor(10299161);
        g.fillRect(17, 274, (this.barValue * 206) / this.barMax, 2);
    }

    /**
     * Each hit restarts the 25-frame display, so the count keeps growing while hits come within 25
     * frames of each other.
     */
    public final void showHitCount() {
        this.hitCount++;
        this.hitCountTimer = 25;
    }

    /**
     * Shows the count while the timer runs; once it expires the collected hits become energy and
     * the count resets, so a series pays out once.
     */
    private void drawCounter(Graphics g) {
        if (this.hitCountTimer > 0) {
            this.hitCountTimer--;
            ResourceLoader.uiSheet.draw(g, 3, 203, 63);
            UiRenderer.drawNumber(g, this.hitCount, 203, 63, 6, 24);
            return;
        }
        GameState.getInstance();
        // Base payout is hitCount/2 plus hitCount rounded down to a multiple of ten, times 6 if
        // barDirty is set; e.g. 23 hits give 11 + 20 = 31, and 0 hits add 0 each frame.
        GameState.addEnergy(((this.hitCount / 2) + ((this.hitCount / 10) * 10)) * (this.barDirty ? 6 : 1));
        this.hitCount = 0;
    }

    /**
     * Slides the top panel 6 px per frame: up to -30 while the hero is near the top-left of the
     * view (y under 80, x under 110), back to 0 otherwise.
     */
    private void drawPanel(Graphics g) {
        if (GameState.hero.y - cameraY < 80 && GameState.hero.x - cameraX < 110) {
            this.panelY = (this.panelY -= 6) < -30 ? (short) -30 : this.panelY;
        } else {
            this.panelY = (this.panelY += 6) > 0 ? (short) 0 : this.panelY;
        }
        if (pulseCount > 0) {
            ResourceLoader.uiSheet.draw(g, 1, 0, this.panelY);
            pulseCount = (byte) (pulseCount - 1);
        } else {
            ResourceLoader.uiSheet.draw(g, 0, 0, this.panelY);
        }
        // Each bar is 47 px wide at full; the fill is 47 * getOption(0, k) / getOption(1, k), e.g.
        // 30 of 60 gives 23 px, so getOption(1, k) must be nonzero.
        UiRenderer.drawRegionFit(g, ResourceLoader.uiSheet.image, 47, 82, (47 * GameState.getInstance().getOption(0, 0)) / GameState.getInstance().getOption(1, 0), 2, 0, 49, this.panelY + 17);
        UiRenderer.drawRegionFit(g, ResourceLoader.uiSheet.image, 0, 82, (47 * GameState.getInstance().getOption(0, 1)) / GameState.getInstance().getOption(1, 1), 2, 0, 49, this.panelY + 20);
    }

    /**
     * Slides the bar to 350 when the hero is within the bottom 30 px of the view and back to 320
     * otherwise, then draws four slots 26 px apart with a shade for any slot whose counter
     * (slots[i][2]) is above 0.
     */
    private void drawItemBar(Graphics g) {
        if (GameState.hero.y - cameraY > 290) {
            this.itemBarY = (this.itemBarY += 6) > 350 ? (short) 350 : this.itemBarY;
        } else {
            this.itemBarY = (this.itemBarY -= 6) < 320 ? (short) 320 : this.itemBarY;
        }
        GameMenu.getInstance().drawPanel(g, 7, 26, this.itemBarY - 25, 188, 25);
        ResourceLoader.uiSheet.draw(g, 2, 120, this.itemBarY);
        // Divisor for the shade width: type 8 reads it from hitTimes, other non-zero types use 50,
        // and type 0 keeps the value left by the slot before it.
        short slotMax = 1;
        for (int i = 0; i < 4; i++) {
            switch (GameState.slots[i][0]) {
                case 8:
                    slotMax = ResourceLoader.hitTimes[GameState.slots[i][1]][6];
                    // fall through
                case 0:
                    GameMenu.getInstance();
                    GameMenu.drawFrame(g, GameState.slots[i][0], GameState.slots[i][1], 81 + (i * 26), this.itemBarY - 15);
                    break;
                default:
                    (GameMenu.getInstance()).drawSlot(g, GameState.slots[i][0], GameState.slots[i][1], GameState.getInstance().getItemCount(GameState.slots[i][0], GameState.slots[i][1]), 81 + (i * 26), this.itemBarY - 15);
                    slotMax = 50;
                    break;
            }
            if (GameState.slots[i][2] > 0) {
                // Shade width is counter*18/slotMax; e.g. 25 of 50 gives 9 px. The counter drops
                // by one per drawn frame, so the shade shrinks until it is gone.
                g.drawRGB(this.overlayPixels, 0, 18, 72 + (i * 26), this.itemBarY - 24, (GameState.slots[i][2] * 18) / slotMax, 18, true);
                GameState.slots[i][2] = (short) (GameState.slots[i][2] - 1);
            }
            GameMenu.getInstance();
            GameMenu.drawIcon(g, 21 + i, 83 + (i * 26), this.itemBarY - 13);
        }
    }

    /**
     * Prices the chest from its drop table, opens the yes/no dialog and switches to mode 3, where
     * handleDialog takes input.
     */
    public final void openTreasureDialog(ToggleFrame item) {
        this.showTreasure = true;
        this.chest = item;
        this.treasureCost = 0;
        for (int i = 0; i < ResourceLoader.stageRects[item.dropTable].length; i++) {
            // Each row adds spriteData value * 20 * row count; e.g. a row with value 15 and count
            // 2 adds 600.
            this.treasureCost += GameData.spriteData[ResourceLoader.stageRects[item.dropTable][i][0]][ResourceLoader.stageRects[item.dropTable][i][1]][2] * 20 * ResourceLoader.stageRects[item.dropTable][i][2];
        }
        showDialog(new StringBuffer("\u662f\u5426\u82b1\u8d39").append(this.treasureCost).append("\u91d1\u94b1\u5f00\u542f\u795e\u79d8\u5b9d\u7bb1\uff0c\u83b7\u53d6\u5f3a\u529b\u9690\u85cf\u88c5\u5907").toString(), "\u662f", "\u5426");
        changeMode((byte) 3);
    }

    /**
     * Runs in mode 3 while the chest offer is open, in three states: a message box is up
     * (showDialog), cancel key 8192, or the yes/no choice.
     */
    private void handleDialog() {
        if (showDialog) {
            if (GameCanvas.consumeKey(12304)) {
                this.showTreasure = false;
                showDialog = false;
                this.showText = false;
                // After a failed purchase, dismissing the message opens the gold shop instead of
                // returning to play, as long as gold is still short.
                if (GameState.gold < this.treasureCost) {
                    if (this.insufficientFunds) {
                        SmsShop.getInstance().open(SmsShop.goldItemIds, 2);
                        showMenu = true;
                        return;
                    }
                    changeMode((byte) 1);
                    return;
                }
                changeMode((byte) 1);
            }
        } else if (GameCanvas.consumeKey(8192)) {
            changeMode((byte) 1);
            this.showTreasure = false;
            this.showText = false;
        } else {
            // pollChoice returns -1 until the choice is confirmed, so most frames fall through to
            // default.
            switch (pollChoice()) {
                case 0:
                    // Gold is taken before the drops spawn, and the chest's event flag is set
                    // after the spawn.
                    if (GameState.gold >= this.treasureCost) {
                        GameState.getInstance();
                        GameState.addGold(-this.treasureCost);
                        GameData.spawnDrops(this.chest.dropTable, this.chest);
                        EntityList.getInstance().spawn(this.chest, 6);
                        ResourceLoader.eventFlags[this.chest.variant] = true;
                        changeMode((byte) 1);
                        this.showTreasure = false;
                        return;
                    }
                    // Not enough gold: the message box opens and insufficientFunds is set, so its
                    // dismissal leads to the shop.
                    DialogueBox.getInstance().startText(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
                    this.insufficientFunds = true;
                    return;
                case 1:
                    // Declining shows what the chest held and clears insufficientFunds, so
                    // dismissal goes back to play.
                    DialogueBox.getInstance().showMissedItems(this.chest.dropTable);
                    this.insufficientFunds = false;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reads at most one key per call: 8 selects option 0, 4 selects option 1, 4112 confirms; it
     * returns the option only on confirm, which also hides the dialog.
     */
    public final int pollChoice() {
        if (GameCanvas.consumeKey(8)) {
            this.selectedOption = (byte) 0;
        } else if (GameCanvas.consumeKey(4)) {
            this.selectedOption = (byte) 1;
        } else if (!GameCanvas.consumeKey(4112)) {
            return -1;
        } else {
            this.showText = false;
            return this.selectedOption;
        }
        return -1;
    }

    /**
     * Wraps text at 152 px into textLines, stores the two option labels and shows the dialog with
     * option 0 selected; empty text gives zero lines.
     */
    public final void showDialog(String text, String confirm, String cancel) {
        char[] chars = text.toCharArray();
        int lineWidth = 0;
        int lineStart = 0;
        this.lineCount = (byte) 0;
        for (int i = 0; i < chars.length; i++) {
            // The character that first pushes the width past 152 starts the next line; e.g. with
            // 12 px characters 12 fit (144) and the 13th (156) wraps.
            if ((lineWidth += GameFont.font.charWidth(chars[i])) > 152) {
                this.textLines[this.lineCount] = new char[(i - lineStart)];
                for (int j = 0; j < this.textLines[this.lineCount].length; j++) {
                    this.textLines[this.lineCount][j] = chars[lineStart + j];
                }
                lineWidth = GameFont.font.charWidth(chars[i]);
                lineStart = i;
                this.lineCount = (byte) (this.lineCount + 1);
            }
            // The last character closes the current line, which also covers text that never
            // wrapped.
            if (i == chars.length - 1) {
                this.textLines[this.lineCount] = new char[((i - lineStart) + 1)];
                for (int j2 = 0; j2 < this.textLines[this.lineCount].length; j2++) {
                    this.textLines[this.lineCount][j2] = chars[lineStart + j2];
                }
                this.lineCount = (byte) (this.lineCount + 1);
            }
        }
        this.options[0] = confirm;
        this.options[1] = cancel;
        this.selectedOption = (byte) 0;
        this.showText = true;
    }

    /**
     * Draws the frame, the wrapped lines and both option panels, with the selected one in panel
     * style 5 and the other in style 6.
     */
    private void drawDialog(Graphics g) {
        GameMenu.getInstance().drawPanel(g, 7, 32, 58, 176, 204);
        GameMenu.getInstance().drawPanel(g, 1, 40, 74, 164, 98);
        g.setColor(16777215);
        for (byte i = 0; i < this.lineCount; i++) {
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is centred on x 120, with
            // fontHeight + 2 between lines.
            g.drawChars(this.textLines[i], 0, this.textLines[i].length, 120, 76 + (i * (GameFont.fontHeight + 2)), 17);
        }
        for (byte i2 = 0; i2 < 2; i2++) {
            GameMenu.getInstance().drawPanel(g, i2 == this.selectedOption ? 5 : 6, 40, 185 + (i2 * 34), 160, 24);
            g.setColor(16777215);
            g.drawString(this.options[i2], 120, ((185 + (i2 * 34)) + 12) - GameFont.halfHeight, 17);
        }
    }

    /**
     * Adds a message at the tail unless the ring already holds length - 1 entries, in which case
     * the message is dropped.
     */
    public final void enqueueMessage(short[] message) {
        // Size from the indices with wrap-around; e.g. head 38 and tail 2 give 2 + 40 - 38 = 4.
        if (this.queueTail > this.queueHead) {
            this.queueSize = this.queueTail - this.queueHead;
        } else {
            this.queueSize = (this.queueTail + this.messageQueue.length) - this.queueHead;
        }
        if (this.queueSize != this.messageQueue.length - 1) {
            this.messageQueue[this.queueTail] = message;
            this.queueTail = (byte) (this.queueTail + 1);
            this.queueTail = this.queueTail >= this.messageQueue.length ? (byte) 0 : this.queueTail;
        }
    }

    /**
     * Shows only the head message, laid out by its first element, and advances the head once
     * queueTimer drops below zero.
     */
    private void drawMessages(Graphics g) {
        if (this.queueHead == this.queueTail) {
            return;
        }
        GameMenu.getInstance().drawPanel(g, 7, 60, 256, 120, 20);
        switch (this.messageQueue[this.queueHead][0]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
                // Plain messages: the icon row picked by type, centred on x 120.
                UiRenderer.drawValues(g, iconIndexes[this.messageQueue[this.queueHead][0]], 0, 120, 266, 2);
                break;
            // Type 4 holds [1] and [2] for a colored icon and [3] for a number; the number is
            // placed after the icon at 12 px per entry of the matching frameData row.
            case 4:
                UiRenderer.drawValues(g, iconIndexes[4], 0, 70, 266, 1);
                GameMenu.getInstance();
                GameMenu.drawColorIcon(g, this.messageQueue[this.queueHead][1], this.messageQueue[this.queueHead][2], 106, 266, 1);
                UiRenderer.drawIcon(g, 3, 106 + (GameData.frameData[this.messageQueue[this.queueHead][1]][this.messageQueue[this.queueHead][2]].length * 12), 266, 1, 6);
                UiRenderer.drawNumber(g, this.messageQueue[this.queueHead][3], 113 + (GameData.frameData[this.messageQueue[this.queueHead][1]][this.messageQueue[this.queueHead][2]].length * 12), 266, 1, 6);
                break;
            // Type 5 shows a fixed icon row and the number in [1].
            case 5:
                UiRenderer.drawValues(g, iconIndexes[5], 0, 70, 266, 1);
                UiRenderer.drawNumber(g, this.messageQueue[this.queueHead][1], 130, 266, 1, 6);
                break;
        }
        if (this.queueTail > this.queueHead) {
            this.queueSize = this.queueTail - this.queueHead;
        } else {
            this.queueSize = (this.queueTail + this.messageQueue.length) - this.queueHead;
        }
        // A longer queue makes each message disappear faster.
        this.queueTimer -= this.queueSize > 25 ? 25 : this.queueSize;
        // The timer falls by min(size, 25) per frame from 25; e.g. one message lasts 26 frames,
        // while 25 or more queued last 2 frames each.
        if (this.queueTimer < 0) {
            this.queueHead = (byte) (this.queueHead + 1);
            this.queueHead = this.queueHead >= this.messageQueue.length ? (byte) 0 : this.queueHead;
            this.queueTimer = (byte) 25;
        }
    }
}
