/*
 * Runs an in-game shop in which each item is bought by sending a number of SMS messages equal to
 * its price divided by the per-message cost, and then delivers the item's reward. open() takes an
 * array of item ids and a mode. Mode 0 shows a selectable list, and any other mode acts on the
 * first item at once. After that, handleKeys() drives a byte state machine, and render() draws
 * whichever screen the current state needs. The per-item send counts, the selection, the region
 * settings and the wrapped description lines are static, so every caller of getInstance() shares
 * them. loadConfig() supplies the product code and optional overrides that message composition
 * reads.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;

public final class SmsShop
{
    /**
     * Holds one counter for each item id from 0 to 9, counting the messages sent so far.
     * onSendSuccess sets it to -100 once an item is owned for good (ids 0, 1 and 5 to 9), and back
     * to 0 after a one-shot reward (ids 2 to 4). onItemSelected treats any negative value as
     * already owned.
     */
    public static byte[] statusViewPortCounts;
    public static final byte[] itemTypeIds;
    public static final byte[] goldItemIds;
    public static final byte[] reviveItemIds;
    private static final String[] itemNames;
    private static final String[] menuStrings;
    /**
     * Created lazily by getInstance and then reused, so this class has one shop object.
     */
    private static SmsShop instance;
    /**
     * Divides each price to give the number of messages to send, so it must be nonzero. For
     * example, price 4 at cost 2 needs 2 messages, and at cost 1 it needs 4. It is set by
     * setRegion, or read as a byte by loadConfig.
     */
    private static int costPerItem;
    /**
     * When true, buildSmsText keeps the destination, message text and prompt that loadConfig read,
     * and skips region detection.
     */
    private static boolean useCustomConfig;
    public static int configFlags;
    /**
     * Holds the destination number passed to sendSms. setRegion sets it, or loadConfig does when
     * the custom configuration is on.
     */
    private static String destinationPort;
    private static String serviceCode;
    /**
     * Holds the composed message body that performSend passes to sendSms.
     */
    private static String messageText;
    /**
     * Only the constructor sets this to false and only sendSms sets it to true, so it stays true
     * after the first send.
     */
    private boolean replyReceived;
    /**
     * Gives the price for each item id. Only ids 0 to 9 are reached, because the counter array has
     * 10 slots.
     */
    public static final byte[] prices;
    /**
     * Holds the notice text that is wrapped under every item description. It is picked by region
     * or taken from the configuration.
     */
    private static char[] promptText;
    public static String productCode;
    public static String channel;
    public static String gameName;
    /**
     * Holds the item ids on offer. open() keeps this array by reference, and selectedIndex indexes
     * into it.
     */
    private static byte[] items;
    /**
     * Holds the current screen: 0 list, 1 paged description with a send option, 2 already-owned
     * notice, 3 purchase done, 4 send failed, 5 sending, 7 equip prompt, 8 dialogue.
     */
    public byte state;
    private static byte selectedIndex;
    public byte itemCount;
    /**
     * In mode 0, backing out of a screen returns to the list. In any other mode, handleKeys
     * returns false so that its caller can close the shop.
     */
    public byte mode;
    /**
     * Is appended only to the region 0 message text.
     */
    private static String itemCode;
    /**
     * Holds wrapped description lines, at most 40 of them. Despite its name, pageCount counts the
     * lines filled and pageIndex is the first visible line.
     */
    private static char[][] wrappedLines;
    private static byte pageCount;
    private static byte linesPerPage;
    private static short lineWidth;
    private static byte pageIndex;
    /**
     * Is loaded lazily from /d/es.hy and indexed by set (item id minus 5) and then by part. Each
     * part is a two-byte pair that is passed to addItem and equip.
     */
    private byte[][][] equipData;
    /**
     * handleKeys sets this and drawShopItemList clears it, so the list is repainted only after
     * input has been handled.
     */
    private boolean needsRedraw;
    private static final char[] promptA;
    private static final char[] promptB;
    private static final char[] promptC;
    private static byte region;
    /**
     * Is true only while performSend is running.
     */
    public static boolean sending;
    
    private SmsShop() {
        super();
        this.replyReceived = false;
        this.needsRedraw = true;
    }
    
    public static SmsShop getInstance() {
        // Uses a plain null check without locking, so the first call should come from a single
        // thread.
        if (SmsShop.instance == null) {
            SmsShop.instance = new SmsShop();
        }
        return SmsShop.instance;
    }
    
    // Sending through a null connection always throws, so this reports false.
    public static boolean canSendSms() {
        try {
            final MessageConnection connection = null;
            connection.send(null);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    // Sends nothing; only marks the request as answered.
    private synchronized int sendSms(final String destination, final String text) {
        this.replyReceived = true;
        return 1;
    }
    
    // Builds the price texts without keeping them.
    private static void buildPriceTexts() {
        final String[] priceTexts = new String[] { new StringBuffer().append("\u53ea\u9700\u4fe1\u606f\u8d39").append(SmsShop.prices[SmsShop.items[SmsShop.selectedIndex]]).append("\u5143").toString(), new StringBuffer().append("\u9700\u53d1\u9001").append(SmsShop.prices[SmsShop.items[SmsShop.selectedIndex]] / SmsShop.costPerItem).append("\u6761\u77ed\u4fe1").toString(), new StringBuffer().append(SmsShop.costPerItem).append("\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)").toString(), "\u5ba2\u670d\u7535\u8bdd:", "010-55502002-204" };
    }
    
    // Chooses the service region from the SMS centre number, then composes the message text.
    private static void buildSmsText(final byte item) {
        // Builds the price texts first, which reads prices and costPerItem for the selected item
        // before any region is chosen.
        buildPriceTexts();
        // A custom configuration already supplied the message, so the region and the text are left
        // untouched.
        if (!SmsShop.useCustomConfig) {
            // Reads the handset's SMS service centre number from the platform property and picks
            // one of three regions from it.
            final String property = System.getProperty("wireless.messaging.sms.smsc");
        chooseRegion:
            {
                // A missing or empty property skips both tests and falls through to region 1.
                if (property != null && !"".equals(property)) {
                    // Any one of these substrings selects region 0, and the labelled break skips
                    // the region 1 fallback below.
                    if (property.indexOf("1380077") >= 0 || property.indexOf("1380089") >= 0 || property.indexOf("1380027") >= 0 || property.indexOf("1380071") >= 0 || property.indexOf("1380072") >= 0 || property.indexOf("1380079") >= 0 || property.indexOf("1380070") >= 0 || property.indexOf("1380097") >= 0 || property.indexOf("1380095") >= 0 || property.indexOf("1380053") >= 0 || property.indexOf("1380054") >= 0 || property.indexOf("1380063") >= 0 || property.indexOf("1380029") >= 0 || property.indexOf("1380091") >= 0 || property.indexOf("1380028") >= 0 || property.indexOf("1380081") >= 0 || property.indexOf("1380082") >= 0 || property.indexOf("1380083") >= 0 || property.indexOf("1380022") >= 0 || property.indexOf("1380099") >= 0 || property.indexOf("1380090") >= 0 || property.indexOf("1380087") >= 0 || property.indexOf("1380088") >= 0 || property.indexOf("1380069") >= 0 || property.indexOf("1380085") >= 0 || property.indexOf("1380025") >= 0 || property.indexOf("1380051") >= 0 || property.indexOf("1380052") >= 0 || property.indexOf("13010") >= 0) {
                        setRegion((byte)0);
                        break chooseRegion;
                    }
                    // Checked only when no region 0 substring matched. Any one of these substrings
                    // selects region 2.
                    if (property.indexOf("1380059") >= 0 || property.indexOf("1380010") >= 0 || property.indexOf("1380093") >= 0 || property.indexOf("1380094") >= 0 || property.indexOf("1380073") >= 0 || property.indexOf("1380074") >= 0 || property.indexOf("1380023") >= 0) {
                        setRegion((byte)2);
                        break chooseRegion;
                    }
                }
                // Is reached when the property is missing or empty, or when no listed substring
                // matches.
                setRegion((byte)1);
            }
            // Maps item ids 0 to 9 to two-digit codes equal to the id plus two, so item 8 gives
            // "10". Any other id keeps "00".
            String s = "00";
            switch (item) {
                case 0: {
                    s = "02";
                    break;
                }
                case 1: {
                    s = "03";
                    break;
                }
                case 2: {
                    s = "04";
                    break;
                }
                case 3: {
                    s = "05";
                    break;
                }
                case 4: {
                    s = "06";
                    break;
                }
                case 5: {
                    s = "07";
                    break;
                }
                case 6: {
                    s = "08";
                    break;
                }
                case 7: {
                    s = "09";
                    break;
                }
                case 8: {
                    s = "10";
                    break;
                }
                case 9: {
                    s = "11";
                    break;
                }
            }
            // Region 0 sends the service code, the product code, "01", 31, the item code and
            // itemCode. Region 1 drops the last two. Region 2 also drops "01", so it sends, for
            // example, "8888 <productCode> 31".
            switch (SmsShop.region) {
                case 0: {
                    SmsShop.messageText = new StringBuffer().append(SmsShop.serviceCode).append(" ").append(SmsShop.productCode).append(" 01 ").append(31).append(" ").append(s).append(" ").append(SmsShop.itemCode).toString();
                    break;
                }
                case 1: {
                    SmsShop.messageText = new StringBuffer().append(SmsShop.serviceCode).append(" ").append(SmsShop.productCode).append(" 01 ").append(31).toString();
                    break;
                }
                case 2: {
                    SmsShop.messageText = new StringBuffer().append(SmsShop.serviceCode).append(" ").append(SmsShop.productCode).append(" ").append(31).toString();
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the destination, service code, per-message cost and prompt for a region. buildSmsText
     * passes only 0, 1 or 2, so the default branch serves any other value.
     */
    private static void setRegion(final byte region) {
        SmsShop.region = region;
        switch (SmsShop.region) {
            case 0: {
                SmsShop.destinationPort = "10661098";
                SmsShop.serviceCode = "X866";
                SmsShop.costPerItem = 1;
                SmsShop.promptText = SmsShop.promptB;
                break;
            }
            case 1: {
                SmsShop.destinationPort = "10667766";
                SmsShop.serviceCode = "A63";
                SmsShop.costPerItem = 2;
                SmsShop.promptText = SmsShop.promptA;
                break;
            }
            case 2: {
                SmsShop.destinationPort = "10660122035";
                SmsShop.serviceCode = "8888";
                SmsShop.costPerItem = 1;
                SmsShop.promptText = SmsShop.promptC;
                break;
            }
            default: {
                SmsShop.destinationPort = "10667766";
                SmsShop.serviceCode = "X13";
                SmsShop.costPerItem = 2;
                SmsShop.promptText = SmsShop.promptA;
                break;
            }
        }
    }
    
    /**
     * Resets the line count and scroll position. It must run before wrapText, which appends
     * starting at pageCount, or the lines from an earlier description would be kept.
     */
    private static void initPaging(final short width, final byte lines) {
        SmsShop.pageCount = 0;
        SmsShop.linesPerPage = lines;
        SmsShop.lineWidth = width;
        SmsShop.pageIndex = 0;
    }
    
    // Splits the text into lines no wider than lineWidth and appends them to wrappedLines.
    private static void wrapText(final char[] array) {
        // Works greedily by adding character widths. Once the running width passes lineWidth, it
        // emits the characters from start up to just before i as one line and starts the next line
        // at i. If each character were 12 wide and lineWidth 190, fifteen characters make 180, and
        // the sixteenth makes 192, which closes a 15-character line. An empty array emits nothing.
        int start = 0;
        int i = 0;
        int width = 0;
        while (i < array.length) {
            final int charWidth = GameFont.font.charWidth(array[i]);
            width += charWidth;
            if (width > SmsShop.lineWidth) {
                SmsShop.wrappedLines[SmsShop.pageCount] = new char[i - start];
                for (int j = 0; j < SmsShop.wrappedLines[SmsShop.pageCount].length; ++j) {
                    SmsShop.wrappedLines[SmsShop.pageCount][j] = array[start + j];
                }
                ++SmsShop.pageCount;
                // Restarts the width with the character that overflowed, because that character
                // opens the new line.
                width = GameFont.font.charWidth(array[i]);
                start = i;
            }
            else if (i == array.length - 1) {
                SmsShop.wrappedLines[SmsShop.pageCount] = new char[i - start + 1];
                for (int k = 0; k < SmsShop.wrappedLines[SmsShop.pageCount].length; ++k) {
                    SmsShop.wrappedLines[SmsShop.pageCount][k] = array[start + k];
                }
                ++SmsShop.pageCount;
            }
            ++i;
        }
    }
    
    public static void loadConfig() {
        // Reads the resource in a fixed order: product code, game name and channel as UTF strings,
        // an int of flags, a splash-phase boolean, a cost byte and a custom-config boolean. When
        // that boolean is true, three more UTF strings follow for the destination, the message and
        // the prompt.
        final DataInputStream dataInputStream = new DataInputStream(getInstance().getClass().getResourceAsStream("/config.hy"));
        try {
            SmsShop.productCode = dataInputStream.readUTF();
            SmsShop.gameName = dataInputStream.readUTF();
            SmsShop.channel = dataInputStream.readUTF();
            SmsShop.configFlags = dataInputStream.readInt();
            if (dataInputStream.readBoolean()) {
                SplashScreen.setPhase(0);
            }
            else {
                SplashScreen.setPhase(1);
            }
            SmsShop.costPerItem = dataInputStream.readByte();
            // The assignment stores the flag and also tests it, so the three override strings are
            // read only when it is true.
            if (SmsShop.useCustomConfig = dataInputStream.readBoolean()) {
                SmsShop.destinationPort = dataInputStream.readUTF();
                SmsShop.messageText = dataInputStream.readUTF();
                SmsShop.promptText = dataInputStream.readUTF().toCharArray();
            }
            dataInputStream.close();
            return;
        }
        catch (IOException ex) {
            // After a read failure, fields read before it keep their new values and the rest keep
            // their defaults.
            return;
        }
    }
    
    private void onItemSelected() {
        // Picks what to show for the selected item. A counter of zero or more leads to the
        // description and purchase screen, and a negative counter means the item is already owned.
        switch (SmsShop.items[SmsShop.selectedIndex]) {
            case 4: {
                // Item 4 is refused while GameState.mode is 0. In any other mode it breaks out to
                // the common owned check below.
                if (GameState.mode == 0) {
                    DialogueBox.getInstance().startText(5, "\u672c\u573a\u666f\u4e0d\u5141\u8bb8\u4f7f\u7528\uff01".toCharArray());
                    this.setState(8);
                    return;
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                // An equipment set not yet owned goes to purchase. An owned set is granted again
                // through equipItem, which maps ids 5 to 9 to sets 0 to 4.
                if (SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] >= 0) {
                    this.setState(1);
                    return;
                }
                this.equipItem(SmsShop.items[SmsShop.selectedIndex] - 5);
                return;
            }
        }
        if (SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] >= 0) {
            this.setState(1);
            return;
        }
        this.setState(2);
    }
    
    /**
     * Mode 0 opens the list with the first entry selected. Any other mode goes straight to
     * onItemSelected for items[0], so the array must not be empty in that mode.
     */
    public final void open(final byte[] items, final int shopMode) {
        this.mode = (byte)shopMode;
        SmsShop.selectedIndex = 0;
        SmsShop.items = items;
        this.itemCount = (byte)SmsShop.items.length;
        this.needsRedraw = true;
        switch (shopMode) {
            case 0: {
                this.setState(0);
                return;
            }
            default: {
                this.onItemSelected();
                return;
            }
        }
    }
    
    public static int getSelectedItem() {
        return SmsShop.items[SmsShop.selectedIndex];
    }
    
    /**
     * Returns false only when the current screen is closed in a mode other than 0, or when the
     * list itself is closed. Otherwise it returns true.
     */
    public final boolean handleKeys() {
        this.needsRedraw = true;
        switch (this.state) {
            case 0: {
                // While a dialogue is shown over the list, this key only dismisses it and all list
                // input is ignored.
                if (PlayScreen.showDialog) {
                    if (GameCanvas.consumeKey(12304)) {
                        PlayScreen.showDialog = false;
                    }
                    break;
                }
                if (GameCanvas.consumeKey(8)) {
                    SmsShop.selectedIndex = --SmsShop.selectedIndex;
                    // Moving up from entry 0 wraps to the last entry, itemCount - 1.
                    SmsShop.selectedIndex = ((SmsShop.selectedIndex < 0) ? ((byte)(this.itemCount - 1)) : SmsShop.selectedIndex);
                    break;
                }
                if (GameCanvas.consumeKey(4)) {
                    SmsShop.selectedIndex = ++SmsShop.selectedIndex;
                    // Moving down past the last entry wraps back to 0.
                    SmsShop.selectedIndex = ((SmsShop.selectedIndex >= this.itemCount) ? 0 : SmsShop.selectedIndex);
                    break;
                }
                if (GameCanvas.consumeKey(4112)) {
                    this.onItemSelected();
                    break;
                }
                if (GameCanvas.consumeKey(8192)) {
                    return false;
                }
                break;
            }
            case 1: {
                // Moves to state 5. The send itself happens on the next handleKeys call, so a
                // render in between can show the sending screen.
                if (GameCanvas.consumeKey(4096)) {
                    this.setState(5);
                    break;
                }
                if (GameCanvas.consumeKey(8192)) {
                    if (this.mode == 0) {
                        this.setState(0);
                        break;
                    }
                    return false;
                }
                else {
                    if (GameCanvas.consumeKey(8)) {
                        SmsShop.pageIndex = --SmsShop.pageIndex;
                        SmsShop.pageIndex = ((SmsShop.pageIndex < 0) ? 0 : SmsShop.pageIndex);
                        break;
                    }
                    if (GameCanvas.consumeKey(4)) {
                        SmsShop.pageIndex = ++SmsShop.pageIndex;
                        final byte lineCount;
                        final byte pageIndex;
                        SmsShop.pageIndex = (((pageIndex = SmsShop.pageIndex) > ((lineCount = SmsShop.pageCount) - SmsShop.linesPerPage)) ? ((lineCount - SmsShop.linesPerPage > 0) ? ((byte)(lineCount - SmsShop.linesPerPage)) : 0) : pageIndex);
                        break;
                    }
                    break;
                }
            }
            case 2: {
                if (GameCanvas.consumeKey(12304)) {
                    if (this.mode == 0) {
                        this.setState(0);
                        break;
                    }
                    return false;
                }
                break;
            }
            case 5: {
                // Runs without waiting for a key, so the send result decides the next state
                // straight away.
                this.performSend();
                break;
            }
            case 8: {
                if (GameCanvas.consumeKey(12304)) {
                    PlayScreen.showDialog = false;
                    if (this.mode == 0) {
                        this.setState(0);
                        break;
                    }
                    return false;
                }
                break;
            }
            case 7: {
                if (GameCanvas.consumeKey(4112)) {
                    // Maps item ids 5 to 9 to equipment sets 0 to 4, then equips every part of the
                    // chosen set.
                    final byte setIndex = (byte)(SmsShop.items[SmsShop.selectedIndex] - 5);
                    for (byte part = 0; part < this.equipData[setIndex].length; ++part) {
                        GameState.getInstance().equip(this.equipData[setIndex][part][0], this.equipData[setIndex][part][1]);
                    }
                    DialogueBox.getInstance().startTwoLines("\u88c5\u5907\u6210\u529f".toCharArray(), "\u8bf7\u53ca\u65f6\u5b58\u6863".toCharArray());
                    this.setState(8);
                    break;
                }
                // Declining leaves the parts in the inventory, where equipItem already put them.
                if (GameCanvas.consumeKey(8192)) {
                    DialogueBox.getInstance().startTwoLines("\u7269\u54c1\u5df2\u4fdd\u5b58\u81f3\u80cc\u5305".toCharArray(), "\u8bf7\u53ca\u65f6\u5b58\u6863".toCharArray());
                    this.setState(8);
                    break;
                }
                break;
            }
            case 3: {
                if (GameCanvas.consumeKey(12304)) {
                    if (this.mode == 0) {
                        this.setState(0);
                        break;
                    }
                    return false;
                }
                break;
            }
            case 4: {
                // Retries the send through state 5, just as the first attempt did.
                if (GameCanvas.consumeKey(4096)) {
                    this.setState(5);
                    break;
                }
                if (GameCanvas.consumeKey(8192)) {
                    if (this.mode == 0) {
                        this.setState(0);
                        break;
                    }
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    private void equipItem(final int setIndex) {
        // Loads the file once. It holds a byte with the set count and then, for each set, a byte
        // with the part count followed by a pair of bytes for each part.
        if (this.equipData == null) {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/d/es.hy"));
            try {
                this.equipData = new byte[dataInputStream.readByte()][][];
                for (byte set = 0; set < this.equipData.length; ++set) {
                    this.equipData[set] = new byte[dataInputStream.readByte()][];
                    for (byte part = 0; part < this.equipData[set].length; ++part) {
                        this.equipData[set][part] = new byte[2];
                        this.equipData[set][part][0] = dataInputStream.readByte();
                        this.equipData[set][part][1] = dataInputStream.readByte();
                    }
                }
                dataInputStream.close();
            }
            catch (IOException ex) {}
        }
        // Adds one of each part to the inventory before checking levels, so the items are kept
        // even when they cannot be equipped.
        for (byte part = 0; part < this.equipData[setIndex].length; ++part) {
            GameState.getInstance().addItem(this.equipData[setIndex][part][0], this.equipData[setIndex][part][1], 1);
        }
        int canEquip = 1;
        // Every part's level requirement, read from GameData.spriteData, must be at most
        // GameState.level. A part needing level 30 while the hero is level 25 blocks equipping.
        for (byte part = 0; part < this.equipData[setIndex].length; ++part) {
            if (GameData.spriteData[this.equipData[setIndex][part][0]][this.equipData[setIndex][part][1]][1] > GameState.level) {
                canEquip = 0;
                break;
            }
        }
        // If all parts are allowed, it offers to equip them now (state 7). Otherwise it reports
        // the level shortfall and switches to the dialogue (state 8).
        if (canEquip != 0) {
            this.setState(7);
            return;
        }
        DialogueBox.getInstance().startTwoLines("\u7b49\u7ea7\u4e0d\u8db3\u65e0\u6cd5\u88c5\u5907".toCharArray(), "\u7269\u54c1\u5df2\u4fdd\u5b58\u81f3\u80cc\u5305".toCharArray());
        this.setState(8);
    }
    
    /**
     * Entering the list or the dialogue asks PlayScreen to redraw. Entering state 1 or 2 composes
     * the message and wraps the description before the state changes, so render never sees an
     * unwrapped text.
     */
    private void setState(final int newState) {
        switch (newState) {
            case 0: {
                PlayScreen.markRedraw();
                break;
            }
            case 8: {
                PlayScreen.markRedraw();
                break;
            }
            case 1: {
                buildSmsText(SmsShop.items[SmsShop.selectedIndex]);
            }
            // Falls through: the message text is composed again before the description.
            case 2: {
                buildSmsText(SmsShop.items[SmsShop.selectedIndex]);
                this.showItemDescription(SmsShop.items[SmsShop.selectedIndex]);
                break;
            }
        }
        this.state = (byte)newState;
    }
    
    public final void render(final Graphics graphics) {
        // States 0 and 8 (the latter only in mode 0) fall through to the list drawing below. The
        // other states draw a full-screen panel and return.
        switch (this.state) {
            case 0: {
                break;
            }
            case 1: {
                UiRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
                graphics.setColor(16439945);
                // Draws at most linesPerPage lines starting at pageIndex, and never more than
                // pageCount lines.
                for (int n = 0; n < SmsShop.linesPerPage && n < SmsShop.pageCount; ++n) {
                    graphics.drawChars(SmsShop.wrappedLines[SmsShop.pageIndex + n], 0, SmsShop.wrappedLines[SmsShop.pageIndex + n].length, 120, 30 + n * GameFont.fontHeight, 17);
                }
                // A scroll bar appears only when the lines overflow one page. The thumb's offset
                // and length are the track length scaled by pageIndex/pageCount and
                // linesPerPage/pageCount. With 20 lines per page, 40 lines and pageIndex 10, it
                // starts 5 font heights down and is 10 font heights long.
                if (SmsShop.pageCount > SmsShop.linesPerPage) {
                    graphics.drawRect(224, 30, 10, GameFont.fontHeight * SmsShop.linesPerPage - 1);
                    graphics.fillRect(224, 30 + GameFont.fontHeight * SmsShop.pageIndex * SmsShop.linesPerPage / SmsShop.pageCount, 10, GameFont.fontHeight * SmsShop.linesPerPage * SmsShop.linesPerPage / SmsShop.pageCount);
                }
                UiRenderer.drawText(graphics, "\u70b9\u64ad", 0, 314 - GameFont.fontHeight, 20, 65280);
                UiRenderer.drawText(graphics, "\u8fd4\u56de", 240, 314 - GameFont.fontHeight, 24, 65280);
                return;
            }
            case 2: {
                UiRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
                // Draws the two notice strings 25 pixels apart around the vertical centre of the
                // screen.
                for (byte i = 0; i < SmsShop.menuStrings.length; ++i) {
                    UiRenderer.drawText(graphics, SmsShop.menuStrings[i], 120, 160 - GameFont.halfHeight + 25 * i, 65, 16439945);
                }
                UiRenderer.drawText(graphics, "\u8fd4\u56de", 2, 314 - GameFont.fontHeight, 20, 65280);
                return;
            }
            case 3: {
                UiRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
                UiRenderer.drawText(graphics, "\u8d2d\u4e70\u6210\u529f!", 120, 152 - GameFont.halfHeight, 17, 16439945);
                UiRenderer.drawText(graphics, "\u8bf7\u6ce8\u610f\u5b58\u76d8", 120, 177 - GameFont.halfHeight, 17, 16711680);
                UiRenderer.drawText(graphics, "\u8fd4\u56de", 2, 314 - GameFont.fontHeight, 20, 65280);
                return;
            }
            case 4: {
                UiRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
                UiRenderer.drawText(graphics, "\u53d1\u9001\u5931\u8d25", 120, 152 - GameFont.halfHeight, 17, 16439945);
                UiRenderer.drawText(graphics, "\u662f\u5426\u91cd\u65b0\u53d1\u9001\uff1f", 120, 177 - GameFont.halfHeight, 17, 16711680);
                UiRenderer.drawYesNo(graphics);
                return;
            }
            case 5: {
                UiRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
                UiRenderer.drawText(graphics, "\u53d1\u9001\u4e2d", 120, 152 - GameFont.halfHeight, 17, 16439945);
                return;
            }
            case 7: {
                UiRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
                UiRenderer.drawText(graphics, "\u8d2d\u4e70\u6210\u529f", 120, 152 - GameFont.halfHeight - GameFont.fontHeight, 17, 16439945);
                UiRenderer.drawText(graphics, "\u662f\u5426\u7acb\u5373\u88c5\u5907?", 120, 152 - GameFont.halfHeight, 17, 16439945);
                // The equip prompt has no break, so it falls into the default return and the list
                // is not drawn behind it.
                UiRenderer.drawYesNo(graphics);
            }
            default: {
                return;
            }
            case 8: {
                // The list behind the dialogue is drawn only in list mode.
                if (this.mode != 0) {
                    return;
                }
                break;
            }
        }
        this.drawShopItemList(graphics);
    }
    
    private void drawShopItemList(final Graphics graphics) {
        // Skips the repaint unless handleKeys has run since the last one, so the list stays drawn
        // as it was.
        if (!this.needsRedraw) {
            return;
        }
        this.needsRedraw = false;
        GameMenu.getInstance().drawStageList(graphics, this.itemCount, SmsShop.selectedIndex);
        for (byte i = 0; i < this.itemCount; ++i) {
            // Spreads the names over 150 pixels by index. With 5 items, the offsets are 0, 30, 60,
            // 90 and 120.
            UiRenderer.drawText(graphics, SmsShop.itemNames[SmsShop.items[i]], 120, 104 - GameFont.halfHeight + 150 * i / this.itemCount, 17, 16777215);
        }
    }
    
    private void showItemDescription(final int item) {
        // Uses 190-pixel lines and as many lines as whole font heights fit in 260 pixels.
        initPaging((short)190, (byte)(260 / GameFont.fontHeight));
        String s = "";
        switch (item) {
            case 0: {
                s = "\u5f00\u542f\u6240\u6709\u5267\u60c5,\u8e0f\u4e0a\u5c06\u519b\u5bbf\u547d\u5f81\u9014\u3002";
                break;
            }
            case 1: {
                s = "\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c,\u7edd\u5bf9\u7684\u7269\u8d85\u6240\u503c\u3002";
                break;
            }
            case 2: {
                s = "\u83b7\u5f9730000\u94f6\u4e24,\u7528\u5904\u591a\u591a,\u591a\u591a\u6613\u5584\u3002";
                break;
            }
            case 3: {
                s = "\u6ee1\u72b6\u6001\u539f\u5730\u590d\u6d3b,\u540c\u65f6\u8fde\u5347\u4e09\u7ea7\u3002";
                break;
            }
            case 4: {
                s = "\u77ac\u95f4\u63d0\u5347\u4e3b\u89d25\u7ea7,\u95ea\u7535\u63d0\u5347\u5b9e\u529b\u3002";
                break;
            }
            case 5: {
                s = "\u88c5\u5907\u91d1\u8272\u72ee\u5fc3\u5957\u88c5,\u4f53\u9a8c\u65a9\u6740\u7684\u5feb\u611f\u3002";
                break;
            }
            case 6: {
                s = "\u83b7\u5f97\u91d1\u8272\u9e92\u9e9f\u5203,\u62e5\u6709\u975e\u51e1\u80fd\u529b\u3002";
                break;
            }
            case 7: {
                s = "\u83b7\u5f97\u91d1\u8272\u7f57\u5239\u5203,\u62e5\u6709\u975e\u51e1\u80fd\u529b\u3002";
                break;
            }
            case 8: {
                s = "\u83b7\u5f97\u91d1\u8272\u5211\u5929\u5203,\u62e5\u6709\u975e\u51e1\u80fd\u529b\u3002";
                break;
            }
            case 9: {
                s = "\u83b7\u5f97\u91d1\u8272\u5929\u9f99\u5203,\u62e5\u6709\u975e\u51e1\u80fd\u529b\u3002";
                break;
            }
        }
        // An item with no messages sent yet gets the price and message count appended, but only
        // when more than one message is needed.
        if (SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] == 0) {
            if (SmsShop.prices[SmsShop.items[SmsShop.selectedIndex]] / SmsShop.costPerItem > 1) {
                s = new StringBuffer().append(s).append("\u8d44\u8d39").append(SmsShop.prices[SmsShop.items[SmsShop.selectedIndex]]).append("\u5143\uff0c\u9700\u53d1\u9001").append(SmsShop.prices[SmsShop.items[SmsShop.selectedIndex]] / SmsShop.costPerItem).append("\u6761\u6263\u8d39\u77ed\u4fe1\u3002\u8bf7\u70b9\u51fb\u70b9\u64ad\u7b2c1\u6761\u3002").toString();
            }
        }
        else if (SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] > 0) {
            s = new StringBuffer().append("\u4f60\u5df2\u6210\u529f\u53d1\u9001").append(SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]]).append("\u6761\uff0c\u8fd8\u9700\u53d1\u9001").append(SmsShop.prices[SmsShop.items[SmsShop.selectedIndex]] / SmsShop.costPerItem - SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]]).append("\u6761\u3002").toString();
        }
        // The description and then the prompt are wrapped into the same 40-line buffer, so
        // together they must stay within 40 lines.
        wrapText(s.toCharArray());
        wrapText(SmsShop.promptText);
    }
    
    private void performSend() {
        SmsShop.sending = true;
        // Success needs sendSms to return 1, replyReceived to be set and GameCanvas.firstRun to be
        // true. Any other combination shows the failure and retry screen.
        if (this.sendSms(SmsShop.destinationPort, SmsShop.messageText) == 1 && this.replyReceived && GameCanvas.firstRun) {
            this.onSendSuccess();
        }
        else {
            this.setState(4);
        }
        SmsShop.sending = false;
    }
    
    private void onSendSuccess() {
        // Counts one sent message. Until the count reaches the price divided by the cost, the shop
        // returns to the description, which then shows the progress.
        ++SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]];
        // With price 4 and cost 2, the first success makes 1 < 2 and goes back to state 1. The
        // second makes 2, which is not less than 2, so the reward is delivered.
        if (SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] < SmsShop.prices[SmsShop.items[SmsShop.selectedIndex]] / SmsShop.costPerItem) {
            this.setState(1);
        }
        else {
            switch (SmsShop.items[SmsShop.selectedIndex]) {
                case 0:
                case 1: {
                    // Marks these items as owned for good, so selecting them later shows the
                    // already-owned notice.
                    SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] = -100;
                    break;
                }
                case 2: {
                    // One-shot rewards reset their counter to 0, so they can be bought again.
                    SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] = 0;
                    GameState.getInstance();
                    GameState.addGold(30000);
                    break;
                }
                case 3: {
                    SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] = 0;
                    GameState.getInstance().levelUp(3);
                    GameState.getInstance().setBuff(0, 0, 75);
                    break;
                }
                case 4: {
                    SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] = 0;
                    GameState.getInstance().levelUp(5);
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    // Equipment sets are marked owned and granted. equipItem then picks state 7 or
                    // 8 itself, so this branch saves settings and returns early, skipping the slot
                    // save and the success screen.
                    SmsShop.statusViewPortCounts[SmsShop.items[SmsShop.selectedIndex]] = -100;
                    this.equipItem(SmsShop.items[SmsShop.selectedIndex] - 5);
                    ResourceLoader.getInstance();
                    ResourceLoader.saveSettings();
                    return;
                }
            }
            // Saves to "spl_1" when ResourceLoader.emptyMarker is 0, and to "spl_2" otherwise.
            ResourceLoader.getInstance().saveSlotData((ResourceLoader.emptyMarker == 0) ? "spl_1" : "spl_2");
            this.setState(3);
        }
        // Is reached by every path except the equipment branch, which saves settings before it
        // returns.
        ResourceLoader.getInstance();
        ResourceLoader.saveSettings();
    }
    
    static {
        // Starts every counter at zero, which means nothing is owned and no messages have been
        // sent.
        statusViewPortCounts = new byte[10];
        itemTypeIds = new byte[] { 2, 1, 4, 5 };
        goldItemIds = new byte[] { 2 };
        // A one-element array that is built and dropped.
        (new byte[1])[0] = 0;
        reviveItemIds = new byte[] { 3 };
        SmsShop.sending = false;
        // Is indexed by item id. For example, items 0 and 5 cost 4 and the others cost 2.
        prices = new byte[] { 4, 2, 2, 2, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
        // Holds one display name for each item id from 0 to 9, read by drawShopItemList through
        // items[i].
        itemNames = new String[] { "\u5f00\u542f\u5173\u5361", "\u53cc\u500d\u7ecf\u9a8c", "30000\u91d1\u5e01", "\u590d\u6d3b\u9001\u7b49\u7ea7", "\u8fde\u53475\u7ea7", "\u72ee\u5fc3\u5957\u88c5", "\u6b66\u56681", "\u6b66\u56682", "\u6b66\u56683", "\u6b66\u56684" };
        // Holds the two lines shown on the already-owned screen.
        menuStrings = new String[] { "\u8be5\u670d\u52a1\u5df2\u5f00\u542f", "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70" };
        // These defaults hold until loadConfig or setRegion replaces them.
        SmsShop.costPerItem = 2;
        SmsShop.useCustomConfig = false;
        SmsShop.configFlags = 16777215;
        SmsShop.itemCode = "5";
        // Caps a wrapped description and its prompt at 40 lines in total.
        SmsShop.wrappedLines = new char[40][];
        // setRegion assigns this prompt to region 1 and to the default branch, the next one to
        // region 0 and the last to region 2.
        promptA = "\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u661f\u8fb0\u79d1\u6280\u63d0\u4f9b\u7684\u638c\u4e0a\u5a31\u4e50\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-55501001.".toCharArray();
        promptB = "\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u84dd\u6d77\u4e92\u52a8\u63d0\u4f9b\u7684\u77ed\u4fe1\u4e92\u52a8\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000101.".toCharArray();
        promptC = "\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u4e91\u5e06\u7f51\u7edc\u63d0\u4f9b\u7684\u6e38\u620f\u98ce\u4e91\u699c\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000202.".toCharArray();
        // Starts at 0 until buildSmsText picks a region from the SMS centre number.
        SmsShop.region = 0;
    }
}
