/*
 * Shows in-game text boxes through one shared instance: a start method loads the characters and
 * layout counters and raises PlayScreen.showDialog, render is called each frame to reveal and draw
 * them, and handleConfirm pages through the text or closes the box. In the typed modes one visible
 * character appears per render call until a page fills, then the box waits for the confirm key.
 * resolveCode turns a group and code into a mode number and, for portrait lines, loads and aims
 * the shared portrait sprite in GameMenu. A separate caption banner runs through showCaption,
 * renderCaption, PlayScreen.showBanner and its own countdown.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one active text at a time. Each start method overwrites the previous text and counters,
 * picks a render mode and sets PlayScreen.showDialog.
 */
public final class DialogueBox {
    /**
     * Created lazily by getInstance, so every caller shares the same text and counters.
     */
    private static DialogueBox instance;
    /**
     * A backslash plus the code character after it form a colour switch that takes two chars but
     * is not drawn.
     */
    private char[] text;
    private char[] secondLine;
    private short[] glyphLine;
    private String message;
    private int pageCount;
    /**
     * Index into text just past the last revealed character; it equals text.length once everything
     * is out.
     */
    private int readPos;
    private int charsPerPage;
    private int charsPerLine;
    /**
     * Left padding that centres a full line inside the box width.
     */
    private int lineOffsetX;
    /**
     * 0 while characters are still being revealed, 1 while waiting for confirm.
     */
    private int state = 0;
    /**
     * Cycles 0 to 10 in state 1 and drives the blinking continue marker.
     */
    private int pauseTicks = 0;
    private int textColor = 0xFFFFFF;
    private int accentColor = 0xFFFFFF;
    /**
     * Colour from the last escape drawn; handleConfirm copies it into textColor when a new page
     * starts.
     */
    private int currentColor = 0xFFFFFF;
    /**
     * Counts revealed visible characters across all pages, so the modulo test against charsPerPage
     * finds each page end.
     */
    private int charsShown;
    /**
     * Text index where the current page starts; mode 9 stores the stage index here instead.
     */
    private int lineStart;
    private int boxHeight;
    public static byte[][] portraitTable;
    private byte mode = 0;
    /**
     * Drawn in modes -1 and 0 whenever it is not empty; only startSpeech changes it, so it stays
     * until replaced.
     */
    private String speaker = "";
    private int captionColor;
    /**
     * Frames left before renderCaption hides the banner.
     */
    private int captionTimer = 0;

    private DialogueBox() {
        // portraitTable is static, so the resource is read only once. The file holds one count byte
        // and then that many rows of 4 bytes. The count is a signed byte, so at most 127 rows fit.
        if (portraitTable == null) {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/nh.hy"));
            try {
                portraitTable = new byte[stream.readByte()][4];
                for (byte row = 0; row < portraitTable.length; row++) {
                    for (byte col = 0; col < 4; col++) {
                        portraitTable[row][col] = stream.readByte();
                    }
                }
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    public static DialogueBox getInstance() {
        if (instance == null) {
            instance = new DialogueBox();
        }
        return instance;
    }

    /**
     * Advances the reveal first, then draws by mode. Mode -1 falls through into 0, and 0 into 2
     * and 3, so a portrait line draws the portrait, the name panel and the main box; a mode with
     * no case draws nothing.
     */
    public final void render(Graphics graphics) {
        updateState();
        switch (mode) {
            case -1:
                if (GameMenu.portraitSprite != null) {
                    // Direction 0 places the portrait at x 0 and direction 1 at x 240; the name
                    // panel below goes to the opposite side.
                    switch (GameMenu.portraitSprite.direction) {
                        case 0:
                            GameMenu.portraitSprite.setPosition(0, 260);
                            break;
                        case 1:
                            GameMenu.portraitSprite.setPosition(240, 260);
                    }
                    GameMenu.portraitSprite.draw(graphics);
                    GameMenu.portraitSprite.updateAnimation();
                }

            case 0:
                if (!speaker.equals("")) {
                    if (GameMenu.portraitSprite != null) {
                        switch (GameMenu.portraitSprite.direction) {
                            case 0:
                                GameMenu.getInstance().drawPanel(graphics, 7, 160, 234, 80, 26);
                                UiRenderer.drawText(graphics, speaker, 200, 247 - GameFont.halfHeight, 17, 0xFFFFFF);
                                break;
                            case 1:
                                GameMenu.getInstance().drawPanel(graphics, 7, 0, 234, 80, 26);
                                UiRenderer.drawText(graphics, speaker, 40, 247 - GameFont.halfHeight, 17, 0xFFFFFF);
                        }
                    } else {
                        GameMenu.getInstance().drawPanel(graphics, 7, 0, 234, 80, 26);
                        UiRenderer.drawText(graphics, speaker, 40, 247 - GameFont.halfHeight, 17, 0xFFFFFF);
                    }
                }

            case 2:
            case 3:
                GameMenu.getInstance().drawPanel(graphics, 7, 0, 260, 240, 60);
                // drawIndex counts only visible characters, so escapes leave no gaps; its offset
                // from lineStart gives column and row.
                int drawIndex = lineStart;
                graphics.setColor(textColor);
                for (int i = lineStart; i < readPos; i++) {
                    // a backslash followed by a code character switches the text colour
                    if (text[i] == 92) {
                        currentColor = GameFont.getColor(text[i + 1], textColor);
                        graphics.setColor(currentColor);
                        // Steps over the backslash and its code, so the character after the escape
                        // is drawn in the new colour.
                        i += 2;
                    }
                    // Example with charsPerLine 17 and charWidth 12: the 20th visible character of
                    // a page has offset 19, so column 2 and row 1, giving x = 15 + 3 + 24 = 42 and
                    // a y 25 pixels below the first row.
                    graphics.drawChar(text[i], 15 + lineOffsetX + (drawIndex - lineStart) % charsPerLine * GameFont.charWidth, 277 - GameFont.halfHeight + (drawIndex - lineStart) / charsPerLine * 25, 20);
                    drawIndex++;
                }
                // pauseTicks runs 0 to 10, so the marker shows on 5 of every 11 frames and blinks
                // while waiting.
                if (state == 1 && pauseTicks > 5) {
                    graphics.setColor(65280);
                    graphics.fillTriangle(120, 315, 115, 312, 125, 312);
                }
                break;
            case 1:
                GameMenu.getInstance().drawPanel(graphics, 7, 0, 145, 240, 30);
                graphics.setColor(textColor);
                for (int i = 0; i < text.length; i++) {
                    if (text[i] == 92) {
                        currentColor = GameFont.getColor(text[i + 1], textColor);
                        graphics.setColor(currentColor);
                        i += 2;
                    }
                    // Centres on x 120 using text.length, which also counts escape characters.
                    graphics.drawChar(text[i], 120 - (GameFont.charWidth * text.length >> 1) + i * GameFont.charWidth, 160 - GameFont.halfHeight, 20);
                }
                break;
            case 4:
                GameMenu.getInstance().drawPanel(graphics, 7, 0, 135, 240, 50);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 120, 148 - GameFont.halfHeight, 17);
                graphics.drawChars(secondLine, 0, secondLine.length, 120, 172 - GameFont.halfHeight, 17);
                break;
            case 5:
                GameMenu.getInstance().drawPanel(graphics, 7, 33, 145, 174, 30);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 120, 160 - GameFont.halfHeight, 17);
                break;
            case 6:
                GameMenu.getInstance().drawPanel(graphics, 7, 33, 113, 174, 94);
                graphics.setColor(textColor);
                // No paging here: characters wrap every charsPerLine, one fontHeight per row.
                for (short s = 0; s < text.length; s++) {
                    graphics.drawChar(text[s], 40 + lineOffsetX + s % charsPerLine * GameFont.charWidth, 120 + s / charsPerLine * GameFont.fontHeight, 20);
                }
                break;
            case 7:
                GameMenu.getInstance().drawPanel(graphics, 7, 0, 135, 240, 50);
                graphics.setColor(textColor);
                graphics.drawChars(text, 0, text.length, 120, 148 - GameFont.halfHeight, 17);
                graphics.setColor(accentColor);
                UiRenderer.drawValues(graphics, glyphLine, -1, 120, 172, 2);
                break;
            case 9:
                // The box is centred on y 160; items sit two per row, 88 pixels apart, 13 pixels
                // per row below the heading.
                GameMenu.getInstance().drawPanel(graphics, 7, 32, 160 - (boxHeight >> 1), 176, boxHeight);
                graphics.setColor(16777215);
                graphics.drawString("\u771f\u53ef\u60dc,\u672a\u80fd\u83b7\u5f97:", 120, 160 - (boxHeight >> 1) + 4, 17);
                for (byte idx = 0; idx < ResourceLoader.stageRects[lineStart].length; idx++) {
                    GameMenu.getInstance().drawItemSlot(graphics, ResourceLoader.stageRects[lineStart][idx][0], ResourceLoader.stageRects[lineStart][idx][1], 40 + 88 * (idx & 1), 160 - (boxHeight >> 1) + 6 + GameFont.fontHeight + (idx >> 1) * 13, ResourceLoader.stageRects[lineStart][idx][2], 0);
                }
        }
    }

    /**
     * In state 0 it reveals one visible character, jumping over an escape so the colour code and
     * the character after it come out together; in state 1 it only ticks the blink counter.
     */
    private void updateState() {
        switch (state) {
            case 0:
                if (text[readPos] == 92) {
                    readPos += 2;
                }
                readPos++;
                charsShown++;
                // charsPerPage is twice charsPerLine, so a page stops after two lines' worth of
                // characters or at the end of the text.
                if (charsShown % charsPerPage != 0 && readPos != text.length) {
                    break;
                }

                // Example with charsPerPage 34: the box stops after the 34th and the 68th visible
                // characters, and at the end of the text.
                state = 1;
                break;
            case 1:
                pauseTicks = ++pauseTicks > 10 ? 0 : pauseTicks;
        }
    }

    /**
     * Acts only when GameCanvas.consumeKey(4112) returns true. While text is appearing it finishes
     * the current page at once with the same stepping as updateState; while waiting it either
     * closes the box at the end of the text or starts the next page.
     */
    public final void handleConfirm() {
        if (GameCanvas.consumeKey(4112)) {
            switch (state) {
                case 0:
                    do {
                        if (text[readPos] == 92) {
                            readPos += 2;
                        }
                        readPos++;
                        charsShown++;
                    } while (charsShown % charsPerPage != 0 && readPos != text.length);
                    state = 1;
                    break;
                case 1:
                    if (readPos == text.length) {
                        PlayScreen.showDialog = false;
                    }
                    // The next page begins at the first unrevealed character, and textColor takes
                    // the last escape's colour so a colour change survives the page break.
                    lineStart = readPos;
                    pageCount++;
                    textColor = currentColor;
                    state = 0;
            }
        }
    }

    /**
     * With a non-zero group, finds the first portraitTable row whose first two bytes match group
     * and code, sets up the shared portrait sprite and returns -1, or returns 0 if no row matches.
     * With group 0, codes 0, 1 and 2 give 2, 3 and 1, anything else 0; these results coincide with
     * mode numbers that render handles.
     */
    public static byte resolveCode(byte group, byte code, byte value) {
        if (group != 0) {
            for (int i = 0; i < portraitTable.length; i++) {
                if (portraitTable[i][0] == group && portraitTable[i][1] == code) {
                    // The sprite is reloaded from "/f/" plus column 2 only when none is loaded or
                    // its variant differs, so consecutive lines with the same portrait reuse it.
                    if (GameMenu.portraitSprite == null || GameMenu.portraitSprite.variant != portraitTable[i][2]) {
                        GameMenu.portraitSprite = RegionSprite.load("/f/" + portraitTable[i][2]);
                        GameMenu.portraitSprite.variant = portraitTable[i][2];
                    }
                    // value picks the animation sequence, and column 3 the direction render uses
                    // to place portrait and name panel.
                    GameMenu.portraitSprite.setSequenceFor(value);
                    GameMenu.portraitSprite.direction = portraitTable[i][3];
                    return -1;
                }
            }
            return 0;
        }
        switch (code) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * kind becomes the render mode; kinds 2 and 3 only pick a different text colour and otherwise
     * share the typed, paged setup below.
     */
    public final void startText(int kind, char[] text) {
        mode = (byte) kind;
        switch (kind) {
            case 2:
                textColor = 16711680;
                break;
            case 3:
                textColor = 16776960;
                break;
            // Kind 6 shows everything at once: state 1 with readPos at the end means nothing is
            // typed and the next confirm closes the box. Its line is 160 pixels wide, so charWidth
            // 12 gives 13 characters and 2 pixels of padding.
            case 6:
                textColor = 16777215;
                this.text = text;
                state = 1;
                pageCount = 0;
                readPos = text.length;
                pauseTicks = 0;
                charsShown = 0;
                charsPerLine = 160 / GameFont.charWidth;
                // Shift binds looser than subtraction, so the leftover width is halved.
                lineOffsetX = 160 - GameFont.charWidth * charsPerLine >> 1;
                charsPerPage = charsPerLine << 1;
                PlayScreen.showDialog = true;
                return;
            default:
                textColor = 16777215;
                break;
        }

        this.text = text;
        // Resetting currentColor stops an escape colour from the previous text from reaching this
        // text's second page.
        currentColor = textColor;
        charsShown = 0;
        pageCount = 0;
        readPos = 0;
        lineStart = 0;
        state = 0;
        pauseTicks = 0;
        charsPerLine = 210 / GameFont.charWidth;
        // With charWidth 12: 210/12 = 17 chars per line, offset (210-204)>>1 = 3, charsPerPage 34.
        lineOffsetX = 210 - GameFont.charWidth * charsPerLine >> 1;
        charsPerPage = charsPerLine << 1;
        PlayScreen.showDialog = true;
    }

    /**
     * Lists the items of ResourceLoader.stageRects[index] in mode 9. State 1 keeps updateState
     * from reading text, and lineStart carries the index to render.
     */
    public final void showMissedItems(int index) {
        mode = 9;
        state = 1;
        // One 14 pixel row per pair of items, rounded up, plus heading and margin: 3 items give 2
        // rows, so 28 + fontHeight + 12.
        boxHeight = (ResourceLoader.stageRects[index].length + 1 >> 1) * 14 + GameFont.fontHeight + 12;
        lineStart = index;
        PlayScreen.showDialog = true;
    }

    public final void startSpeech(int kind, char[] chars, String speakerName) {
        speaker = speakerName;
        startText(kind, chars);
    }

    /**
     * Mode 7 draws the text whole with glyphLine below it in the accent colour. The reveal still
     * runs through updateState, so confirm only closes once readPos reaches the end; lineStart and
     * charsShown keep their previous values.
     */
    public final void startAnimated(char[] text, short[] glyphLine, int accent) {
        mode = 7;
        pageCount = 0;
        readPos = 0;
        state = 0;
        pauseTicks = 0;
        this.text = text;
        this.glyphLine = glyphLine;
        textColor = 16777215;
        accentColor = accent;
        charsPerLine = 210 / GameFont.charWidth;
        charsPerPage = charsPerLine << 1;
        PlayScreen.showDialog = true;
    }

    /**
     * Mode 4 draws both arrays in full, centred on rows 24 pixels apart, with the same paging
     * setup as startAnimated.
     */
    public final void startTwoLines(char[] text, char[] second) {
        mode = 4;
        pageCount = 0;
        readPos = 0;
        state = 0;
        pauseTicks = 0;
        this.text = text;
        secondLine = second;
        textColor = 16777215;
        charsPerLine = 210 / GameFont.charWidth;
        charsPerPage = charsPerLine << 1;
        PlayScreen.showDialog = true;
    }

    /**
     * Starts a banner that renderCaption draws for timer frames, separate from the dialog box
     * state.
     */
    public final void showCaption(String message, int timer) {
        captionColor = 16777215;
        this.message = message;
        captionTimer = timer;
        PlayScreen.showBanner = true;
    }

    /**
     * Draws a panel eight characters wide centred on x 120, then counts the timer down; a timer of
     * 1 or less shows the message for this one frame before PlayScreen.showBanner is cleared.
     */
    public final void renderCaption(Graphics graphics) {
        GameMenu.getInstance().drawPanel(graphics, 7, 120 - (GameFont.charWidth << 2), 10, GameFont.charWidth << 3, 30);
        graphics.setColor(captionColor);
        graphics.drawString(message, 120, 25 - GameFont.halfHeight, 17);
        captionTimer--;
        if (captionTimer <= 0) {
            captionTimer = 0;
            PlayScreen.showBanner = false;
        }
    }
}
