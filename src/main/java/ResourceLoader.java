/*
 * Reads game tables and stage layouts from packaged .hy resources through one shared
 * DataInputStream, and keeps settings and saved games in MIDP record stores. Tables live in static
 * fields and are mostly read lazily, while still null. readStage reads a stage's record list, then
 * buildFrame turns each record into a Sprite, reusing earlier frames or images whose ids match.
 * Saving writes serializeGame's bytes to "spl_1" or "spl_2" and then the two-slot summary to
 * "spl_lv". Loading reads them back through readGame and readSaveSlots, which must keep the same
 * field order. Only one resource can be read at a time, since openResource replaces the shared
 * reader.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Singleton resource loader and save-game store
public final class ResourceLoader {
    /**
     * First UTF string of the stage file read by readStage.
     */
    public static String stageName;
    /**
     * Byte read right after the stage name.
     */
    public static byte stageMusic;
    /**
     * Picks "/d/s<index>.hy" in loadStageRects, is stored in a save slot's summary, and is written
     * by serializeGame as a single byte.
     */
    public static short stageIndex;
    /**
     * Seven images, loaded from "/u/n0" to "/u/n6" by loadTileImages.
     */
    public static Image[] tileImages = new Image[7];
    public static SpriteSheet faceSheet;
    public static SpriteSheet effectSheet;
    public static FrameSet uiSheet;
    /**
     * Filled from "/s/n.hy" by loadStringTable.
     */
    public static String[] nameTable = null;
    /**
     * Read from "/d/hs.hy" together with hitTimes and hitOffsets, one row of each per entry, and
     * each row has its own length.
     */
    public static short[][] hitRects = null;
    /**
     * Column 1 of each row is compared with GameState.level in loadHitTable, so every row needs at
     * least two values.
     */
    public static short[][] hitTimes = null;
    public static short[][] hitOffsets = null;
    public static String[] enemyNames = null;
    /**
     * One row per enemy name, all rows with the same column count taken from the file.
     */
    public static short[][] enemyStats = null;
    public static short[][] enemySequences = null;
    public static String[] heroNames = null;
    public static short[] heroLevels = null;
    public static short[] heroSequences = null;
    public static short[][] battleFormations = null;
    /**
     * Three levels deep, each level with its own byte-sized count from "/d/shop.hy".
     */
    public static byte[][][] shopItems = null;
    /**
     * Same length as textStrings; loadTexts reads every index row first and then every string, in
     * the same order.
     */
    public static short[][] textIndices = null;
    public static String[] textStrings = null;
    /**
     * These two shorts open the stage rects file, ahead of the rect groups.
     */
    public static short enemyLevelMin;
    public static short enemyLevelMax;
    /**
     * Indexed as [group][rect][4 shorts].
     */
    public static short[][][] stageRects = null;
    /**
     * frameIds, framePositions and frameFlags are parallel arrays, one entry per stage record, all
     * sized from the same count in readStage.
     */
    private short[] frameIds;
    private short[][] framePositions;
    private byte[][] frameFlags;
    /**
     * 256 entries, written and read whole by serializeGame and readGame; loadConfig replaces it
     * with a zeroed array.
     */
    public static byte[] itemCounts;
    /**
     * 150 flags, each saved as one boolean byte; loadConfig replaces it with an all-false array.
     */
    public static boolean[] eventFlags;
    /**
     * posX and posY come from a loaded save and place the hero when buildFrame handles a record
     * with bit 0x20.
     */
    public static int posX;
    public static int posY;
    public static int spawnSequence;
    /**
     * Set from "/s/arg.hy" by loadConfig, and by readGame to the saved stage index.
     */
    public static int stageLevel;
    /**
     * Same indexing as frameIds; filled in index order by buildFrame and emptied by unloadStage.
     */
    public Sprite[] frames;
    private static ResourceLoader instance;
    /**
     * The one stream in use; openResource replaces it and closeReader closes it and sets it to
     * null.
     */
    private DataInputStream reader;
    public static short[][] worldNodes;
    /**
     * Shared by every save and load method, each of which opens its own store and closes it again.
     */
    private static RecordStore recordStore;
    public static byte emptyMarker = -1;
    /**
     * One row per game slot: column 0 becomes 1 once the slot is saved, column 1 holds the stage
     * index and column 2 the level, as set by captureSlot.
     */
    public static short[][] saveSlots = {{0, 0, 0}, {0, 0, 0}};
    /**
     * Row of saveSlots picked from the store name in saveSlotData.
     */
    private byte saveSlot = 0;

    private void openResource(String path) {
        // A missing resource gives a null stream, and the first read then throws
        // NullPointerException rather than IOException.
        reader = new DataInputStream(getClass().getResourceAsStream(path));
    }

    private void closeReader() throws IOException {
        reader.close();
        // Clearing the field means that reading without a new openResource fails instead of
        // reading a stale stream.
        reader = null;
    }

    // Private constructor
    private ResourceLoader() {
        // The first getInstance call therefore reads "/s/arg.hy" and allocates the item and event
        // arrays.
        loadConfig();
    }

    /**
     * Calling this again later discards all item counts and event flags, because both arrays are
     * replaced with zeroed ones.
     */
    public final void loadConfig() {
        itemCounts = new byte[256];
        eventFlags = new boolean[150];
        openResource("/s/arg.hy");
        try {
            stageLevel = reader.readByte();
            closeReader();
        } catch (IOException localIOException) {}
    }

    /**
     * Created on first use; later calls return the same object.
     */
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public static void loadFaceSheet() {
        if (faceSheet == null) {
            faceSheet = SpriteSheet.load("face");
        }
    }

    public static void loadUiSheet() {
        if (uiSheet == null) {
            uiSheet = FrameSet.load("ui");
        }
    }

    public static void loadEffectSheet() {
        if (effectSheet == null) {
            effectSheet = SpriteSheet.load("effect");
        }
    }

    public static void setStageIndex(int index) {
        // The int is narrowed to a short, so only values that fit in 16 bits survive.
        stageIndex = (short) index;
    }

    public final void loadStage(int stage) {
        readStage(stage);
    }

    public static void loadEventScript(int id) {
        EventScript.getInstance().loadScriptById(id);
    }

    public static void loadTileImages() {
        // Only empty slots are loaded, so repeated calls reuse images that are already in memory.
        for (byte idx = 0; idx < tileImages.length; idx++) {
            if (tileImages[idx] == null) {
                tileImages[idx] = MathUtil.loadImage("/u/n" + idx);
            }
        }
    }

    /**
     * Stage file layout: name, music byte, map id byte, two map bytes, an unsigned record count,
     * then per record a short id, two short positions, and a byte-counted flag array.
     */
    private void readStage(int stage) {
        openResource("/w/" + stage + ".hy");
        try {
            stageName = reader.readUTF();
            stageMusic = reader.readByte();
            TileMap.getInstance().mapId = reader.readByte();
            if (TileMap.getInstance().mapId != 0) {
                // The bytes become text path parts, so bytes 3 and 5 give "3m" and "5c".
                TileMap.getInstance().terrainPath = reader.readByte() + "m";
                TileMap.getInstance().overlayPath = reader.readByte() + "c";
                TileMap.getInstance().loadMap();
            } else {
                // Without a map the size is fixed at 1000 by 1000, and the two unused bytes are
                // still read so the records start at the same offset.
                TileMap.getInstance().pixelWidth = 1000;
                TileMap.getInstance().pixelHeight = 1000;
                reader.readByte();
                reader.readByte();
            }
            // Read unsigned, so up to 255 records.
            int count = reader.readUnsignedByte();
            frameIds = new short[count];
            framePositions = new short[count][2];
            frameFlags = new byte[count][];
            for (int idx = 0; idx < count; idx++) {
                frameIds[idx] = reader.readShort();
                framePositions[idx][0] = reader.readShort();
                framePositions[idx][1] = reader.readShort();
                byte flagCount = reader.readByte();
                // A negative count throws, which the catch below swallows, leaving the remaining
                // records unread.
                frameFlags[idx] = new byte[flagCount];
                for (int sub = 0; sub < flagCount; sub++) {
                    frameFlags[idx][sub] = reader.readByte();
                }
            }
            // The stage file is read in full before any frame is built, because buildFrame opens
            // each frame file through the same reader.
            closeReader();
        } catch (Exception localException) {}
        frames = new Sprite[frameIds.length];
        for (int idx = 0; idx < frameFlags.length; idx++) {
            buildFrame(idx);
        }
    }

    /**
     * The bits of flag byte 1 choose the kind: 0x02 gives a StaticSprite, 0x20 the hero, and
     * otherwise an earlier frame with the same id is reused, or the "/n/<id>.hy" file is read.
     * Frames are built in index order, so every look-back sees only frames that already exist.
     */
    private void buildFrame(int i) {
        if ((frameFlags[i][1] & 2) != 0) {
            frames[i] = new StaticSprite();
            frames[i].loadFromData(framePositions[i], frameFlags[i]);
            return;
        }
        if ((frameFlags[i][1] & 0x20) != 0) {
            GameState.getInstance();
            // The hero comes from GameState, not from a frame file.
            frames[i] = GameState.getHero();
            frames[i].loadFromData(framePositions[i], frameFlags[i]);
            // Called last, so the hero stands at posX and posY once the record data has been
            // applied.
            frames[i].setPosition(posX, posY);
            return;
        }
        Image image = null;
        // Scans backwards, so the nearest earlier record with an equal id is the one converted.
        int prev = i - 1;
        while (prev >= 0) {
            if (frameIds[i] == frameIds[prev]) {
                frames[i] = Sprite.convertType(Sprite.typeFromFlags(frameFlags[i][1]), frames[prev]);
                // Bits 0x40 and 0x80 mark controller frames, which take their script from an
                // earlier controller with the same flag byte 11.
                if ((frameFlags[i][1] & 0x40) != 0 || (frameFlags[i][1] & 0x80) != 0) {
                    linkSharedFrame(i);
                }
                frames[i].loadFromData(framePositions[i], frameFlags[i]);
                return;
            }
            prev--;
        }
        prev = i - 1;
        while (prev >= 0) {
            // Integer division groups ids by tens: ids 123 and 127 both give 12 and share one
            // image, loaded once from "/n/12".
            if ((frameIds[i] / 10) == (frameIds[prev] / 10)) {
                image = frames[prev].image;
                break;
            }
            prev--;
        }
        openResource("/n/" + frameIds[i] + ".hy");
        try {
            // Frame file layout: parts of 4 bytes, frames of 4-byte part entries, run-length
            // sequence data, then signed-short bound boxes.
            byte[][] parts = new byte[reader.readUnsignedByte()][4];
            for (int idx = 0; idx < parts.length; idx++) {
                for (int col = 0; col < 4; col++) {
                    parts[idx][col] = reader.readByte();
                }
            }
            byte[][][] frameParts = new byte[reader.readUnsignedByte()][][];
            for (int idx = 0; idx < frameParts.length; idx++) {
                int subCount = reader.readUnsignedByte();
                frameParts[idx] = new byte[subCount][4];
                for (int sub = 0; sub < subCount; sub++) {
                    for (int col = 0; col < 4; col++) {
                        frameParts[idx][sub][col] = reader.readByte();
                    }
                }
            }
            int frameCount = reader.readUnsignedByte();
            byte[][] sequences = new byte[frameCount][];
            for (int idx = 0; idx < frameCount; idx++) {
                // Run-length data: first half holds repeat counts, second half the values
                byte[] raw = new byte[reader.readUnsignedByte()];
                int total = 0;
                for (int k = 0; k < raw.length; k++) {
                    raw[k] = reader.readByte();
                    if (k < raw.length >> 1) {
                        total += raw[k];
                    }
                }
                sequences[idx] = new byte[total];
                int pos = 0;
                for (int half = 0; half < raw.length >> 1; half++) {
                    for (int rep = 0; rep < raw[half]; rep++) {
                        sequences[idx][pos++] = raw[(raw.length >> 1) + half];
                    }
                }
            }
            // This count and each row length are signed shorts, unlike the unsigned byte counts
            // above.
            short[][] boundBoxes = new short[reader.readShort()][];
            for (int idx = 0; idx < boundBoxes.length; idx++) {
                boundBoxes[idx] = new short[reader.readShort()];
                for (int sub = 0; sub < boundBoxes[idx].length; sub++) {
                    boundBoxes[idx][sub] = reader.readShort();
                }
            }
            closeReader();
            // The image is loaded only when no earlier frame in the same group of ten supplied
            // one.
            if (image == null) {
                image = MathUtil.loadImage("/n/" + (frameIds[i] / 10));
            }
            // The bits are tested in this order, so a record with both 0x08 and 0x04 becomes a
            // ToggleFrame. With none of the bits 0x08, 0x04, 0x40, 0x80 or 0x10 set, frames[i]
            // stays null and the next call throws, which the catch prints.
            if ((frameFlags[i][1] & 8) != 0) {
                frames[i] = new ToggleFrame(image, parts, frameParts, sequences, boundBoxes);
            } else if ((frameFlags[i][1] & 4) != 0) {
                frames[i] = new DecorSprite(image, parts, frameParts, sequences, boundBoxes);
            } else if ((frameFlags[i][1] & 0x40) != 0 || (frameFlags[i][1] & 0x80) != 0) {
                frames[i] = new Enemy(image, parts, frameParts, sequences, boundBoxes);
                linkSharedFrame(i);
            } else if ((frameFlags[i][1] & 0x10) != 0) {
                frames[i] = new DecorSprite(image, parts, frameParts, sequences, boundBoxes);
            }
            frames[i].loadFromData(framePositions[i], frameFlags[i]);
            return;
        } catch (Exception e) {
            // The stack trace is printed and the frame is left as it was; building carries on with
            // the next record.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Links to the nearest earlier controller frame (bit 0x40 or 0x80) whose byte 11 matches,
     * copying its script id and script. Both frames are cast to Enemy. With no match the frame
     * stays unlinked.
     */
    private void linkSharedFrame(int i) {
        int prev = i - 1;
        while (prev >= 0) {
            if (((frameFlags[prev][1] & 0x40) != 0 || (frameFlags[prev][1] & 0x80) != 0)
                    && frameFlags[i][11] == frameFlags[prev][11]) {
                ((Enemy) frames[i]).setScript(((Enemy) frames[prev]).scriptId, ((Enemy) frames[prev]).getScript());
                return;
            }
            prev--;
        }
    }

    /**
     * After this, frames and the per-stage record arrays are null, and PlayScreen's sorted and
     * visible index arrays are cleared with them. readStage must run again before any of them is
     * used.
     */
    public final void unloadStage() {
        if (frames != null) {
            for (int idx = 0; idx < frames.length; idx++) {
                if (frames[idx] != null) {
                    // Each frame is released before its slot is cleared.
                    frames[idx].release();
                    frames[idx] = null;
                }
            }
        }
        frames = null;
        PlayScreen.getInstance().sortedIndex = null;
        PlayScreen.getInstance().visibleIndex = null;
        frameIds = null;
        framePositions = null;
        frameFlags = null;
        // Also clears the event script state, so stage scripts do not outlive the stage.
        EventScript.getInstance().reset();
    }

    public static void clearStageRects() {
        // loadAllTables reads the rects again on every call, from the current stageIndex.
        stageRects = null;
    }

    /**
     * Reads "/d/s<stageIndex>.hy", so stageIndex 3 reads "/d/s3.hy". After the two level shorts
     * come a byte-counted list of groups, each a byte-counted list of 4-short rects.
     */
    private void loadStageRects() {
        openResource("/d/s" + stageIndex + ".hy");
        try {
            enemyLevelMin = reader.readShort();
            enemyLevelMax = reader.readShort();
            stageRects = new short[reader.readByte()][][];
            for (byte idx = 0; idx < stageRects.length; idx++) {
                stageRects[idx] = new short[reader.readByte()][4];
                for (byte sub = 0; sub < stageRects[idx].length; sub++) {
                    for (byte col = 0; col < 4; col++) {
                        stageRects[idx][sub][col] = reader.readShort();
                    }
                }
            }
            closeReader();
        } catch (Exception localException) {}
    }

    /**
     * A short-counted list of rows, each a byte-counted list of shorts. loadAllTables does not
     * call this, and each call reads the file again.
     */
    public final void loadWorldNodes() {
        openResource("/w/wn.hy");
        try {
            worldNodes = new short[reader.readShort()][];
            for (short idx = 0; idx < worldNodes.length; idx++) {
                worldNodes[idx] = new short[reader.readByte()];
                for (byte sub = 0; sub < worldNodes[idx].length; sub++) {
                    worldNodes[idx][sub] = reader.readShort();
                }
            }
            closeReader();
        } catch (Exception localException) {}
    }

    /**
     * "/d/bf.hy" holds a byte-counted list of formations, each a byte-counted list of shorts.
     */
    private void loadFormations() {
        openResource("/d/bf.hy");
        try {
            battleFormations = new short[reader.readByte()][];
            for (byte idx = 0; idx < battleFormations.length; idx++) {
                battleFormations[idx] = new short[reader.readByte()];
                for (byte sub = 0; sub < battleFormations[idx].length; sub++) {
                    battleFormations[idx][sub] = reader.readShort();
                }
            }
            closeReader();
        } catch (IOException localIOException) {}
    }

    /**
     * Three independent lists: byte-counted UTF names, byte-counted levels and short-counted
     * sequence values.
     */
    private void loadHeroes() {
        openResource("/d/hero.hy");
        try {
            heroNames = new String[reader.readByte()];
            for (byte idx = 0; idx < heroNames.length; idx++) {
                heroNames[idx] = reader.readUTF();
            }
            heroLevels = new short[reader.readByte()];
            for (byte idx = 0; idx < heroLevels.length; idx++) {
                heroLevels[idx] = reader.readShort();
            }
            heroSequences = new short[reader.readShort()];
            for (short idx = 0; idx < heroSequences.length; idx++) {
                heroSequences[idx] = reader.readShort();
            }
            closeReader();
        } catch (IOException localIOException) {}
    }

    private void loadEnemies() {
        openResource("/d/enemy.hy");
        try {
            enemyNames = new String[reader.readShort()];
            for (short idx = 0; idx < enemyNames.length; idx++) {
                enemyNames[idx] = reader.readUTF();
            }
            // The column count is read once and applies to every enemy row.
            enemyStats = new short[enemyNames.length][reader.readShort()];
            for (short idx = 0; idx < enemyStats.length; idx++) {
                for (short col = 0; col < enemyStats[idx].length; col++) {
                    enemyStats[idx][col] = reader.readShort();
                }
            }
            // Unlike the stats, each sequence row has its own short length.
            enemySequences = new short[enemyNames.length][];
            for (short idx = 0; idx < enemySequences.length; idx++) {
                enemySequences[idx] = new short[reader.readShort()];
                for (short col = 0; col < enemySequences[idx].length; col++) {
                    enemySequences[idx][col] = reader.readShort();
                }
            }
            closeReader();
        } catch (IOException localIOException) {}
    }

    private void loadShops() {
        openResource("/d/shop.hy");
        try {
            shopItems = new byte[reader.readByte()][][];
            for (byte idx = 0; idx < shopItems.length; idx++) {
                shopItems[idx] = new byte[reader.readByte()][];
                for (byte sub = 0; sub < shopItems[idx].length; sub++) {
                    shopItems[idx][sub] = new byte[reader.readByte()];
                    for (byte col = 0; col < shopItems[idx][sub].length; col++) {
                        shopItems[idx][sub][col] = reader.readByte();
                    }
                }
            }
            closeReader();
        } catch (IOException localIOException) {}
    }

    public final void loadHitTable() {
        // The file is read only while one of the three tables is missing; the owned counts below
        // are rebuilt on every call.
        if (hitRects == null || hitOffsets == null || hitTimes == null) {
            openResource("/d/hs.hy");
            try {
                hitRects = new short[reader.readShort()][];
                hitOffsets = new short[hitRects.length][];
                hitTimes = new short[hitRects.length][];
                for (short idx = 0; idx < hitRects.length; idx++) {
                    hitRects[idx] = new short[reader.readByte()];
                    for (byte sub = 0; sub < hitRects[idx].length; sub++) {
                        hitRects[idx][sub] = reader.readShort();
                    }
                    hitOffsets[idx] = new short[reader.readByte()];
                    for (byte sub = 0; sub < hitOffsets[idx].length; sub++) {
                        hitOffsets[idx][sub] = reader.readShort();
                    }
                    hitTimes[idx] = new short[reader.readByte()];
                    for (byte sub = 0; sub < hitTimes[idx].length; sub++) {
                        hitTimes[idx][sub] = reader.readShort();
                    }
                }
                closeReader();
            } catch (IOException localIOException) {}
        }
        // A new array replaces the old one, and readGame later reads saved owned counts into an
        // array of exactly this length, so this must run before a game is loaded. With level 5, an
        // entry whose time value is 3 becomes 1 and one whose value is 8 stays 0.
        GameState.ownedCounts = new byte[hitTimes.length];
        for (byte idx = 0; idx < hitTimes.length; idx++) {
            if (hitTimes[idx][1] <= GameState.level) {
                GameState.ownedCounts[idx] = 1;
            }
        }
    }

    /**
     * "/s/t.hy" gives a short count, then every index row, each with its own short length, then
     * one UTF string per row.
     */
    private void loadTexts() {
        openResource("/s/t.hy");
        try {
            textIndices = new short[reader.readShort()][];
            textStrings = new String[textIndices.length];
            for (short idx = 0; idx < textIndices.length; idx++) {
                textIndices[idx] = new short[reader.readShort()];
                for (short sub = 0; sub < textIndices[idx].length; sub++) {
                    textIndices[idx][sub] = reader.readShort();
                }
            }
            for (short idx = 0; idx < textStrings.length; idx++) {
                textStrings[idx] = reader.readUTF();
            }
            closeReader();
        } catch (IOException localIOException) {}
    }

    /**
     * Returns null if the file cannot be opened or its count cannot be read, and a partly filled
     * array if a later string fails.
     */
    private String[] loadStringTable(String name) {
        String[] names = null;
        openResource("/s/" + name + ".hy");
        try {
            names = new String[reader.readUnsignedByte()];
            for (int idx = 0; idx < names.length; idx++) {
                names[idx] = reader.readUTF();
            }
            closeReader();
        } catch (Exception localException) {}
        return names;
    }

    public static void ensureRecordsLoaded() {
        // Loads the records only while GameData.recordData is still null.
        if (GameData.recordData == null) {
            GameData.getInstance().loadRecords();
        }
    }

    /**
     * Each table is read only while its field is null, except the stage rects, which are read on
     * every call, so stageIndex must be set first.
     */
    public final void loadAllTables() {
        if (battleFormations == null) {
            loadFormations();
        }
        if (heroLevels == null) {
            loadHeroes();
        }
        if (enemyStats == null) {
            loadEnemies();
        }
        if (GameData.spriteData == null) {
            GameData.getInstance().loadFrames();
        }
        if (textStrings == null) {
            loadTexts();
        }
        if (nameTable == null) {
            nameTable = loadStringTable("n");
        }
        if (shopItems == null) {
            loadShops();
        }
        loadStageRects();
    }

    /**
     * The "spl_s" store keeps SmsShop.statusViewPortCounts as record 1. The first save adds it and later
     * saves overwrite record id 1.
     */
    public static boolean saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("spl_s", true);
            boolean first = false;
            if (recordStore.getNumRecords() < 1) {
                first = true;
            }
            if (first) {
                recordStore.addRecord(SmsShop.statusViewPortCounts, 0, SmsShop.statusViewPortCounts.length);
            } else {
                recordStore.setRecord(1, SmsShop.statusViewPortCounts, 0, SmsShop.statusViewPortCounts.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns false for an empty store, an empty record 1 or any exception; on success the
     * settings array is replaced by the record's bytes.
     */
    public static boolean loadSettings() {
        try {
            recordStore = RecordStore.openRecordStore("spl_s", true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            if (recordStore.getRecordSize(1) == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            SmsShop.statusViewPortCounts = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * "spl_1" and "spl_2" save the game into row 0 or 1 of saveSlots, and any other name stores
     * the slot summary. After writing any store other than "spl_lv", the method calls itself once
     * for "spl_lv", so the summary follows each game save; it returns false if either write fails.
     */
    public final boolean saveSlotData(String slot) {
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(slot, true);
            boolean first = false;
            if (recordStore.getNumRecords() < 1) {
                first = true;
            }
            if (slot.equals("spl_1")) {
                saveSlot = 0;
                // The game bytes are taken before captureSlot marks the row, and the marked row
                // reaches storage through the later "spl_lv" save.
                data = serializeGame();
                captureSlot(saveSlot);
            } else if (slot.equals("spl_2")) {
                saveSlot = 1;
                data = serializeGame();
                captureSlot(saveSlot);
            } else {
                data = serializeSaveSlots();
            }
            // In a new store the first added record gets id 1, which later saves overwrite through
            // setRecord.
            if (first) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // On failure the summary store is not written.
            return false;
        }
        if (!slot.equals("spl_lv") && !saveSlotData("spl_lv")) {
            return false;
        }
        return true;
    }

    /**
     * Returns false for an empty store or an empty record 1. The readers catch their own
     * IOExceptions, so a short record still returns true with the fields read so far changed.
     */
    public final boolean loadSlotData(String slot) {
        try {
            recordStore = RecordStore.openRecordStore(slot, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            if (recordStore.getRecordSize(1) == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            byte[] record = null;
            record = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Only "spl_lv" holds the slot summary; every other name is read as a full game.
            if (slot.equals("spl_lv")) {
                readSaveSlots(dataStream);
            } else {
                readGame(dataStream);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Writes the rows in order as shorts, 2 by 3 values giving 12 bytes; returns null if writing
     * fails.
     */
    private static byte[] serializeSaveSlots() {
        byte[] result = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (byte row = 0; row < saveSlots.length; row++) {
                for (byte col = 0; col < saveSlots[row].length; col++) {
                    out.writeShort(saveSlots[row][col]);
                }
            }
            result = bytes.toByteArray();
            out.close();
            bytes.close();
        } catch (IOException localIOException) {}
        return result;
    }

    private static void captureSlot(int slot) {
        // Column 0 set to 1 marks the slot as used.
        ResourceLoader.saveSlots[slot][0] = 1;
        ResourceLoader.saveSlots[slot][1] = stageIndex;
        ResourceLoader.saveSlots[slot][2] = GameState.level;
    }

    /**
     * Layout: stage byte, hero x, y and sequence, 256 item bytes, 150 flag bytes, mode, exp,
     * level, health and energy, making a fixed 428-byte head. The slot rows, owned counts, gold,
     * equipped pairs and a short-counted inventory list per row follow.
     */
    private static byte[] serializeGame() {
        byte[] result = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Only the low 8 bits are kept, and readGame reads the byte back signed, so stage 200
            // would come back as -56.
            out.writeByte(stageIndex);
            out.writeShort(GameState.hero.x);
            out.writeShort(GameState.hero.y);
            out.writeShort(GameState.hero.sequence);
            for (short idx = 0; idx < itemCounts.length; idx++) {
                out.writeByte(itemCounts[idx]);
            }
            for (short idx = 0; idx < eventFlags.length; idx++) {
                out.writeBoolean(eventFlags[idx]);
            }
            out.writeByte(GameState.mode);
            out.writeInt(GameState.exp);
            out.writeShort(GameState.level);
            out.writeInt(GameState.health);
            out.writeInt(GameState.energy);
            for (byte row = 0; row < GameState.slots.length; row++) {
                for (byte col = 0; col < 3; col++) {
                    out.writeShort(GameState.slots[row][col]);
                }
            }
            for (byte row = 0; row < GameState.ownedCounts.length; row++) {
                out.writeByte(GameState.ownedCounts[row]);
            }
            out.writeInt(GameState.gold);
            for (byte row = 0; row < GameState.equipped.length; row++) {
                for (byte col = 0; col < 2; col++) {
                    out.writeShort(GameState.equipped[row][col]);
                }
            }
            for (byte row = 0; row < GameState.inventory.length; row++) {
                // Each inventory row starts with its own entry count, which readGame uses to size
                // the new row.
                out.writeShort(GameState.inventory[row].length);
                for (short idx = 0; idx < GameState.inventory[row].length; idx++) {
                    for (byte col = 0; col < 3; col++) {
                        out.writeShort(GameState.inventory[row][idx][col]);
                    }
                }
            }
            result = bytes.toByteArray();
            out.close();
            bytes.close();
        } catch (IOException localIOException) {}
        return result;
    }

    private static void readSaveSlots(DataInputStream input) {
        try {
            for (byte row = 0; row < saveSlots.length; row++) {
                for (byte col = 0; col < saveSlots[row].length; col++) {
                    saveSlots[row][col] = input.readShort();
                }
            }
        } catch (IOException localIOException) {}
    }

    private static void readGame(DataInputStream input) {
        GameState.getInstance();
        try {
            // One byte sets both the stage index and the stage level.
            stageLevel = (stageIndex = input.readByte());
            posX = input.readShort();
            posY = input.readShort();
            // The saved hero sequence lands in spawnSequence. buildFrame uses only posX and posY.
            spawnSequence = input.readShort();
            // Array lengths come from the arrays already in memory, so itemCounts, eventFlags,
            // slots, ownedCounts, equipped and inventory must have the sizes used when the game
            // was saved.
            for (short idx = 0; idx < itemCounts.length; idx++) {
                itemCounts[idx] = input.readByte();
            }
            for (short idx = 0; idx < eventFlags.length; idx++) {
                eventFlags[idx] = input.readBoolean();
            }
            GameState.mode = input.readByte();
            GameState.exp = input.readInt();
            GameState.level = input.readShort();
            GameState.health = input.readInt();
            GameState.energy = input.readInt();
            for (byte row = 0; row < GameState.slots.length; row++) {
                for (byte col = 0; col < 3; col++) {
                    GameState.slots[row][col] = input.readShort();
                }
            }
            for (byte row = 0; row < GameState.ownedCounts.length; row++) {
                GameState.ownedCounts[row] = input.readByte();
            }
            GameState.gold = input.readInt();
            for (byte row = 0; row < GameState.equipped.length; row++) {
                for (byte col = 0; col < 2; col++) {
                    GameState.equipped[row][col] = input.readShort();
                }
            }
            for (byte row = 0; row < GameState.inventory.length; row++) {
                // Rows are reallocated from the saved count; the number of rows stays that of the
                // existing array.
                GameState.inventory[row] = new short[input.readShort()][3];
                for (short idx = 0; idx < GameState.inventory[row].length; idx++) {
                    for (byte col = 0; col < 3; col++) {
                        GameState.inventory[row][idx][col] = input.readShort();
                    }
                }
            }
        } catch (IOException localIOException) {}
    }
}
