/*
 * Runs the in-game menus. It reads one key per frame through GameCanvas.consumeKey, changes
 * GameState through purchases, sales, equipping and skill upgrades, and draws everything with
 * UiRenderer from one UI image and a sprite sheet. getInstance builds the object once, and init
 * must load the map list, images, sprite sheet and tile images before any drawing. The input
 * methods (update, tick, updateText, updateSelect) mostly just move the shared cursor fields, and
 * the drawing methods (paint, render, drawTextScreen, drawSelect) read those same fields back.
 * Outcomes are reported through DialogueBox.startText, and the handlers then wait on
 * PlayScreen.showDialog before they move on.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single menu object created through getInstance. It runs two independent menu machines that share
 * the state, subState and cursor fields. update/paint drives the entries in menuItems, and
 * tick/render drives the tabbed pages. The same fields also serve the text screen (startText,
 * updateText, drawTextScreen) and the standalone shop (setup, updateSelect, drawSelect).
 */
public final class GameMenu {
    /**
     * Created and initialised on the first getInstance call and reused afterwards.
     */
    private static GameMenu instance;
    /**
     * The meaning depends on which machine runs. For update/paint, 0 is the main list, 1 save, 2
     * volume, 3 map list, 4 options and 5 the SMS shop. For tick/render, 0 is the tab bar and 2 to
     * 5 are the bag, skill, quest and shop pages entered from tabs 1 to 4.
     */
    private int state;
    /**
     * The step inside a tick/render page: bag popups 0 to 5, skill steps 0 to 3, and shop steps 0
     * to 2. changeState leaves it alone, so it keeps its value between pages unless resetState
     * runs.
     */
    private int subState;
    
    /**
     * Rows of glyph values read from /s/h.hy by loadMapData. The field is static, so it is loaded
     * once and shared; drawMapList shows a window of 8 rows starting at the selected index.
     */
    public static short[][] mapData;


    /**
     * The highlighted tab, 0 to 4. render draws page tabIndex+1 as a preview, and the confirm key
     * enters state tabIndex+1.
     */
    private int tabIndex;
    /**
     * Reused by each page: the main list entry, the bag category 0 to 4 (inventory index
     * cursor+1), the skill row, the quest row, or the shop grid row.
     */
    private int cursor;
    /**
     * The bag grid row, the shop grid column, the skill button (0 or 1), or the chosen button in
     * the save and options dialogs.
     */
    private int selected;
    /**
     * The bag grid column 0 to 2, the quick-slot index 0 to 3 on the skill page, or the purchase
     * quantity 1 to 100 in the shops.
     */
    private int subCursor;
    /**
     * Either the highlighted option in a popup or the total price in a shop quantity dialog. Which
     * one depends on subState.
     */
    private int amount;
    /**
     * The sell quantity, the quick-slot index in bag popup 5, or a purchase/upgrade result flag.
     * After a DialogueBox message is closed, 1 means there was not enough money and 2 means
     * success.
     */
    private int value;
    /**
     * Scratch fields written while drawing. The bag page stores an item id in unitKind, and unitId
     * also holds a findIndex result in the stat comparison.
     */
    private int unitKind;
    private int unitId;
    /**
     * Position of the current stat in the candidate item's bonus list, or -1 if it has none.
     * Written by the bag comparison.
     */
    private int bonusValue;
    /**
     * The number of comparison rows drawn so far. It picks the column (rowCount&1) and the row
     * (rowCount/2) of the next entry.
     */
    private int rowCount;
    /**
     * The player's stat now, and what it would be after swapping in the highlighted item.
     */
    private int currentStat;
    private int nextStat;
    /**
     * The number of entries on the current page. It is set by resetPage, countSkills,
     * buildQuestList, countShopItems and setup. drawTextScreen also reuses it as the line position
     * within a text page.
     */
    private int listSize=0;
    /**
     * The first visible entry of a scrolled list. The bag page turns it into an item index by
     * multiplying by 3, and drawTextScreen reuses it as the first line of the current page.
     */
    private int scrollOffset=0;
    /**
     * Set when a bag popup opens or returns, so drawBag repaints the page beneath it once and then
     * clears the flag.
     */
    private boolean pendingRedraw=false;
    /**
     * Indices into textIndices, itemCounts and textStrings, in display order. Built by
     * buildQuestList and indexed by cursor.
     */
    private short[] questIds;
 
    /**
     * The state numbers reached from the update-machine main list, in display order. FIRE calls
     * setState(menuItems[cursor]), and drawMainMenu uses the same value to pick the label in
     * uiSprites[7].
     */
    private static final byte[] menuItems = {5, 1, 2, 3, 4};
    
    /**
     * Label data indexed as uiSprites[group][entry]. Each innermost array is passed whole to
     * UiRenderer.drawValues. Callers index groups 0 to 9 directly, so entries must keep their
     * positions.
     */
    public static final short[][][] uiSprites={{{0,1},{2,3},{4,5},{6,7},{8,9}},/*0 菜单tag*/
    									 {{11},{12,13},{14,15},{16,17}},/*1 菜单标题*/
										 {{63,14},{51,52},{53,54},{12,13},{55,54},{4,55},{56,57},{12,13},{54,58},{59,60},{61,62}},/*2属性*/
										 {{18,19},{20,11},{37,64,38},{41,42,45},{43,44,45},{18,19,21,22,23},{65,36,10,11},{39,40},{66,67},{68,69,10,11},{20,11,70,36,45},{71,63},{72}},/*3道具tag*/
										 {{24,25},{26,25},{27,28},{29,30},{31,32}},/*4背包标题*/
										 {{33,34},{37,38}},/*5出售*/
										 {{35,36},{21,22,23},{37,38}},/*6道具*/
										 {{},{46,47},{18,19},{48,49},{50,37},{139,140,8,9},{135,136,95,93},{48,49},{80,81,46,47,82},{80},{81},{83,42,18,19},{80,81,50,37,84,85,82}},/*7操作标题*/
										 {{86,87,84,85},{105,106,46,47},{107,84,85},{105,106,46,47,82},{108,109}},/*8菜单按钮*/
										 {{},{129,130,131,132},{137,138,121},{76,77,133,134},{135,136,127,128}}};/*9对话框*/
    /**精灵*/
	public static SpriteSheet sprite;
	public static RegionSprite portraitSprite;
	/**
	 * The single source image for drawIcon regions, the status bars and the panel corners.
	 */
	private static Image uiImage;
	/**
	 * The portrait drawn on the status page.
	 */
	private static Image heroImage;
	/**
	 * render returns at once while this is false and clears it after drawing. tick sets it
	 * whenever any key is down, and changeState and markRedraw also set it.
	 */
	public static boolean needsRedraw=true;
    /**属性显示顺序*/
    private static final byte[] slotIds = {4, 6, 5, 1, 2, 8, 9, 10};
    
    public boolean soundOn=false;
    
    /**菜单*/
    private boolean hold=false;
    /**
     * Colour rows indexed by drawPanel style. Row sizes match what each style reads: one colour
     * for styles 0 and 7, five for 1 and 2, four for 3 to 6, and up to six used from row 8.
     */
    private static final int[][] colors= {{3107190},
    									  {760041,30662,219267,274007,84328},
    									  {13099946,5805191,3107190,274007,211807},
    									  {760041,30662,219267,211807},
    									  {13099946,5805191,3107190,11333},
    									  {59078,15204095,49608,32945},
    									  {353435,623263,351121,278138},
    									  {595253},
    									  {5350857,15399421,5021894,3904199,1399974,3904199,3904199}};
    
    /**
     * True from startText until endText, while the text screen is active.
     */
    public static boolean loading=false;
    /**
     * Glyph rows of the text screen, loaded from /s/tt<map>.hy in the same layout as mapData.
     */
    private short[][] textLines;
    /**
     * Progress added per updateText call. Holding key 16 shifts it left by 2, which multiplies it
     * by 4.
     */
    private byte textSpeed=1;
    /**
     * Progress needed to finish, at 4 units per glyph over all lines. It is fixed at 60 when no
     * text file is loaded.
     */
    private short textLength=0;
    private short textProgress=0;
    /**
     * The text line being revealed and the last revealed glyph in it. Lines are shown in pages of
     * 4.
     */
    private byte lineIndex;
    private byte charIndex;
    private Image textImage;

    /**
     * 0 prices items at spriteData field 2 times 20 in gold. 1 prices them at field 2 times 1,
     * paid with inventory item kind 5, id 0.
     */
    private int currencyType;
    /**
     * Which row of ResourceLoader.shopItems the standalone shop lists. The tab shop page always
     * uses row 0.
     */
    private int shopIndex;

    /**
     * States 1 to 4 start with selected at 0. State 0 keeps cursor, so returning from a submenu
     * leaves the main highlight where it was. State 5 opens SmsShop with itemTypeIds in mode 0,
     * and then update and paint hand that state to SmsShop.
     */
    private void setState(int newState) {
        state = newState;
        switch (state) {
            case 0: break;
            case 1: case 2: case 3: case 4:
                selected = 0;
                break;
            case 5:
                SmsShop.getInstance().open(SmsShop.itemTypeIds, 0);
                break;
        }
    }

    /**
     * Clears only the update-machine fields. Unlike resetState, it leaves subState, tabIndex,
     * amount and value untouched.
     */
    public final void reset() {
        state = 0;
        cursor = 0;
        selected = 0;
        subCursor = 0;
    }

    /**
     * Handles at most one key per call, because each branch returns right after consuming its key.
     * Dialog checks come first in the states that have them, so an open dialog swallows all other
     * input.
     */
    public final void update() {
        switch (state) {
            case 0: // 主菜单

                // While a dialog shows, only FIRE or RIGHT_SOFT is taken, and it only closes the
                // dialog and asks PlayScreen to redraw.
                if (PlayScreen.showDialog) {
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                        PlayScreen.getInstance();
                        PlayScreen.markRedraw();
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    // The decrement runs inside the condition, so cursor is already changed when
                    // it is tested. Going below 0 wraps to the last entry: with 5 entries, 0
                    // becomes 4. Key 4 below wraps 4 back to 0 the same way.
                    cursor = (--cursor < 0) ? menuItems.length - 1 : cursor;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    cursor = (++cursor >= menuItems.length) ? 0 : cursor;
                    return;
                }
                if (GameCanvas.consumeKey(FIRE)) {
                    // Cursor 0 opens state 5, the SMS shop, and cursors 1 to 4 open states 1 to 4.
                    setState(menuItems[cursor]);
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    // 取消：返回游戏主画面
                    PlayScreen.getInstance().changeMode(1);
                    return;
                }
                break;

            case 1: // 存档菜单

                // After the save result message, closing the dialog returns to the main list.
                if (PlayScreen.showDialog) {
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                        setState(0); // 返回主菜单
                    }
                    return;
                }
                // Two fixed choices: key 8 picks 0 and key 4 picks 1, with no wrapping.
                if (GameCanvas.consumeKey(8)) {
                    selected = 0;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    selected = 1;
                    return;
                }
                if (GameCanvas.consumeKey(FIRE)) {
                    switch (selected) {
                        case 0: // 存档
                            // The slot name depends on ResourceLoader.emptyMarker: 0 gives
                            // "spl_1", anything else "spl_2". The success or failure text goes
                            // through DialogueBox, and the dialog branch at the top of this case
                            // takes the next key.
                            boolean ok = ResourceLoader.getInstance().saveSlotData((ResourceLoader.emptyMarker == 0) ? "spl_1" : "spl_2");
                            DialogueBox.getInstance().startText(
                               5, ok ? "存档成功!".toCharArray()
                                                          : "存档失败!".toCharArray());
                            break;
                        case 1: // 返回
                            setState(0);
                            break;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    setState(0);
                    return;
                }
                break;

            case 2: // 音量调节界面

                // Volume keys are checked before RIGHT_SOFT with no return in between, so the same
                // call can change the volume and leave the screen.
                adjustVolume();
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    setState(0);
                    return;
                }
                break;

            case 3: // 选择关卡界面

                if (GameCanvas.consumeKey(8)) {
                    selected = (--selected < 0) ? 0 : selected;
                    return;
                } else if (GameCanvas.consumeKey(4)) {
                    // The pre-increment is clamped to mapData.length-8, so the 8-row window never
                    // runs past the end. With 20 rows, selected stops at 12 and shows rows 12 to
                    // 19.
                    selected = (++selected >= mapData.length - 8) ? mapData.length - 8 : selected;
                    return;
                } else if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    setState(0); // 返回主菜单
                    return;
                }
                break;

            case 4: // 桌面模式界面

                if (GameCanvas.consumeKey(8)) {
                    selected = 0;
                    return;
                } else if (GameCanvas.consumeKey(4)) {
                    selected = 1;
                    return;
                } else if (GameCanvas.consumeKey(FIRE)) {
                    switch (selected) {
                        case 0: // 进入桌面
                            // Choice 0 hands control to MenuScreen through
                            // GameCanvas.setNextScreen, and choice 1 returns to the main list.
                            GameCanvas.getInstance().setNextScreen(MenuScreen.getInstance());
                            break;
                        case 1: // 返回
                            setState(0);
                            break;
                    }
                    return;
                } else if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    setState(0);
                    return;
                }
                break;
                
            case 5:
                // The state stays open while SmsShop.canSendSms is true, and drops back to the
                // main list as soon as it returns false.
                if (!SmsShop.getInstance().canSendSms()) {
                    setState(0);
                    return;
                }
                break;
        }
    }

    /**
     * Key masks for consumeKey. Callers OR them together, as in FIRE|RIGHT_SOFT, to accept either
     * key.
     */
    private static final int FIRE = 4112;
    private static final int RIGHT_SOFT = 8192;

    /**
     * A style 7 dialog titled uiSprites[7][12] with two buttons 18 px apart. The button at cursor
     * gets style 5 and the other style 6, with labels uiSprites[7][9] and [7][10].
     */
    private void drawOptions(Graphics g, int cursor) {

        drawPanel(g, 0x7, 70, 125, 100, 68);

        UiRenderer.drawValues(g, uiSprites[7][12], 0, 120, 139,2);

        for (byte i = 0; i < 2; ++i) {
            if (cursor == i) {
                drawPanel(g, 0x5, 90, 150 + i * 18, 60, 16);
            } else {
                drawPanel(g, 0x6, 90, 150 + i * 18, 60, 16);
            }
            UiRenderer.drawValues(g, uiSprites[7][9 + i], 0, 120, 159 + i * 18,2);
        }
    }

    /**
     * The same layout as drawOptions, with title uiSprites[7][8] and the button labels one pixel
     * higher.
     */
    private void drawSaveMenu(Graphics g, int cursor) {

        drawPanel(g, 0x7, 70, 125, 100, 68);

        UiRenderer.drawValues(g, uiSprites[7][8], 0, 120, 139,2);

        for (byte i = 0; i < 2; ++i) {
            if (cursor == i) {
                drawPanel(g, 0x5, 90, 150 + i * 18, 60, 16);
            } else {
                drawPanel(g, 0x6, 90, 150 + i * 18, 60, 16);
            }
            UiRenderer.drawValues(g, uiSprites[7][9 + i], 0, 120, 158 + i * 18,2);
        }
    }

    /**
     * Draws whatever update is driving. State 0 passes cursor, and the dialog states pass
     * selected.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0: drawMainMenu(g, cursor); break;

            case 1: drawSaveMenu(g, selected); break;

            case 2: drawVolumeScreen(g); break;

            case 3: drawMapList(g, selected); break;


            case 4: drawOptions(g, selected); break;

            case 5: SmsShop.getInstance().render(g); break;
        }
    }

    /**
     * Spreads the entries over 171 px with integer division: for 5 entries the button tops are 70,
     * 104, 138, 172 and 206, and each label is drawn 10 px lower. The highlighted entry uses icon
     * 7, the others icon 6, and entry value 5 is labelled with drawValues mode 2 instead of 0.
     */
    private void drawMainMenu(Graphics g, int cursor) {

        drawPanel(g, 9, 32, 58, 176, 204);

        for (byte i = 0; i < menuItems.length; ++i) {
            if (i == cursor) {
                drawIcon(g, 7, 61, 70 + 171 * i / menuItems.length);
            } else {
                drawIcon(g, 6, 61, 70 + 171 * i / menuItems.length);
            }

            if(menuItems[i] == 5)
            	UiRenderer.drawValues(g, uiSprites[7][menuItems[i]], 2, 120, 80 + 171 * i / menuItems.length,2);
            else
            	UiRenderer.drawValues(g, uiSprites[7][menuItems[i]], 0, 120, 80 + 171 * i / menuItems.length,2);
        }
    }

    /**
     * Mode 0 draws two save slots 75 px apart. A slot whose saveSlots[i][0] is 0 shows
     * uiSprites[8][2]; otherwise it shows the slot number i+1, saveSlots[i][2], and the worldNodes
     * entry chosen by saveSlots[i][1]. Mode 1 draws two buttons from uiSprites[8], and mode 2 is
     * the options dialog titled uiSprites[8][3].
     */
    public final void drawSubMenu(Graphics g, int mode, int sel) {
        switch (mode) {
            case 0: // 存档菜单
                drawPanel(g, 0x9, 32, 58, 176, 204);

                UiRenderer.drawValues(g, uiSprites[7][1], 0, 120, 82,3);

                for (byte i = 0; i < 2; ++i) {
                    drawPanel(g, 0x1, 40, 91 + i * 75, 160, 64);
                    if (i == sel) {
                        // The highlight rectangle starts one pixel outside the slot panel and is
                        // one pixel larger, so it frames the panel's edge.
                        g.setColor(0xf7ff5c);
                        g.drawRect(39, 90 + i * 75, 161, 65);
                    }
                    if (ResourceLoader.saveSlots[i][0] == 0) {
                        UiRenderer.drawValues(g, uiSprites[8][2], 0, 120, 123 + i * 75,2);
                    } else {
                        UiRenderer.drawValues(g, uiSprites[7][1], 0, 44, 95 + i * 75,0);

                        UiRenderer.drawNumber(g, i + 1, 70, 97 + i * 75,1,0);

                        UiRenderer.drawNumber(g, ResourceLoader.saveSlots[i][2], 170, 121 + i * 75,1,10);

                        UiRenderer.drawValues(g, uiSprites[1][0], 0, 173, 115 + i * 75,0);
                        UiRenderer.drawValues(g, ResourceLoader.worldNodes[ResourceLoader.saveSlots[i][1]], 1, 80, 115 + i * 75,0);
                    }
                }
                break;

            case 1: // 桌面菜单
                drawPanel(g, 0x7, 70, 125, 100, 68);

                for (byte i = 0; i < 2; ++i) {
                    if (sel == i) {
                        drawPanel(g, 0x5, 90, 142 + i * 20, 60, 16);
                    } else {
                        drawPanel(g, 0x6, 90, 142 + i * 20, 60, 16);
                    }
                    UiRenderer.drawValues(g, uiSprites[8][i], 0, 120, 151 + i * 20,2);
                }
                break;

            case 2: // 选项菜单
                drawPanel(g, 0x7, 70, 125, 100, 68);

                UiRenderer.drawValues(g, uiSprites[8][3], 0, 120, 139,2);

                for (byte i = 0; i < 2; ++i) {
                    if (sel == i) {
                        drawPanel(g, 0x5, 90, 150 + i * 18, 60, 16);
                    } else {
                        drawPanel(g, 0x6, 90, 150 + i * 18, 60, 16);
                    }
                    UiRenderer.drawValues(g, uiSprites[7][9 + i], 0, 120, 159 + i * 18,2);
                }

                break;
        }
    }

    /**
     * Private, so getInstance is the only way to create the object.
     */
    private GameMenu() { }

    /**
     * The first call builds and initialises the object. Later calls return the same instance
     * without running init again.
     */
    public static GameMenu getInstance() {
        if (instance == null) {
            instance = new GameMenu();
            instance.init();
        }
        return instance;
    }

    /**
     * Expects a short row count, then for each row a short length followed by that many shorts.
     * Any exception is printed and swallowed, so a missing resource leaves mapData null and a
     * short file leaves later rows unfilled.
     */
    private void loadMapData() {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
        try {
            mapData = new short[dis.readShort()][];
            for (short i = 0; i < mapData.length; ++i) {
                mapData[i] = new short[dis.readShort()];
                for (short j = 0; j < mapData[i].length; ++j) {
                    mapData[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The map list loads only while mapData is null, but the images, the sprite sheet "p" and the
     * tile images are reloaded on every call. resetState runs last, so every menu field starts at
     * 0. sprite must be loaded before drawFrame is used.
     */
    public final void init() {
        if (mapData == null) {
            if (mapData == null)
                loadMapData();
        }
        needsRedraw = true;
        heroImage=MathUtil.loadImage("/u/heroPic");
		uiImage = MathUtil.loadImage("/u/ut");
        sprite = SpriteSheet.load("p");
        ResourceLoader.getInstance().loadTileImages();
        resetState();
    }

    /**
     * Any held key marks the frame for redrawing, even when no handler consumes it. tabIndex 0
     * never enters a state, so there is no branch for state 1.
     */
    public final void tick() {
        if (GameCanvas.keyState != 0) {
            needsRedraw = true;
        }
        switch (state) {
            case 0: updateMainMenu(); break;
            case 2: updateItemMenu(); break;
            case 3: updateSkillSettings(); break;
            case 4: updateQuestList(); break;
            case 5: updateShop(); break;
        }
    }

    /**
     * Scans inventory[cursor+1] from the end for the last entry with a nonzero count in field 2,
     * so empty gaps before it still count. Counts {2,0,5,0,0} give listSize 3, and all zeros give
     * 0. The grid position and scroll return to the first cell.
     */
    private void resetPage() {
    	
        listSize = 0;
        for (int i = GameState.inventory[cursor+1].length - 1; i >= 0; --i) {
            if (GameState.inventory[cursor+1][i][2] != 0) {
                listSize = i + 1;
                break;
            }
        }
        scrollOffset = 0;
        selected = 0;
        subCursor=0;
    }
    /**
     * Bag steps: 0 picks a category, 1 moves in a 3-column grid where the item index is
     * selected*3+subCursor, 2 is the equip/sell popup, 3 is the use/quick-slot/sell popup for
     * category 4, 4 picks a sell quantity, and 5 picks a quick slot.
     */
    private void updateItemMenu() {
    	switch (subState) {
            case 0: // 子菜单选择模式
                if (GameCanvas.consumeKey(8)) {
                    // Key 8 on the first category leaves to the tab bar. Otherwise the category
                    // changes and resetPage recounts its entries.
                    if(cursor==0) {
                    	changeState(0);
                    	return;
                    }
                    cursor--;
                	resetPage();
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    cursor = (++cursor > 4) ? 4 : cursor;
                	resetPage();
                    return;
                }
                // Either FIRE or key 1 enters the grid of the current category.
                if (GameCanvas.consumeKey(FIRE|1)) {
                	setSubState(1);
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    changeState(0);
                    return;
                }
                break;
            case 1:
                if (GameCanvas.consumeKey(8)) {
                    selected = (--selected<0)?0:selected;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    // Moves down only when the cell below exists. With listSize 7 and selected 1,
                    // column 0 can move (index 6 < 7) but column 1 cannot (index 7).
                    if((selected+1)*3+subCursor<listSize)
                    	selected++;
                    return;
                }
                // Key 2 in column 0 leaves the grid and returns to category selection.
                if (GameCanvas.consumeKey(2)) {
                    subCursor--;
                    if(subCursor<0)
                    {
                    	subCursor=0;
                    	setSubState(0);
                    }
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    // Moves right only when the next index holds an entry, and never past column
                    // 2.
                    if(selected*3+subCursor<listSize-1)
                    	subCursor = (++subCursor > 2) ? 2 : subCursor;
                    return;
                }
                 // FIRE works only on a filled cell. Category 4 items open popup 3 only when their
                 // spriteData field 4, the bonus count used for drawing, is nonzero; all other
                 // categories open popup 2.
                 if (GameCanvas.consumeKey(FIRE) && selected*3+subCursor < listSize) {
                	switch(cursor)
                	{
                	case 4:
                    	if(GameData.spriteData[cursor+1][GameState.inventory[cursor+1][selected*3+subCursor][1]][4]!=0) {
                    		setSubState(3);
                    	}
                    	break;
                    default:	
                    	setSubState(2);
                    	break;
                	}
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    setSubState(0);
                    return;
                }
                break;
            case 2:
            	// Popup 2 and its result message: closing the message returns to the grid, and
            	// setSubState(1) then moves the grid position to the first cell if the old one has
            	// gone.
            	if (PlayScreen.showDialog) {
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                        setSubState(1);
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    amount =  (--amount<0)?0:amount;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                	amount=  (++amount > 1) ? 1 : amount;
                    return;
                }
                if (GameCanvas.consumeKey(FIRE)) {
                	switch(amount)
                	{
                	case 0:
                		// Equips only when field 1 of the item's spriteData is at most
                		// GameState.level. resetPage runs afterwards because equipping changes the
                		// inventory list.
                		if(GameData.spriteData[cursor+1][GameState.inventory[cursor+1][selected*3+subCursor][1]][1]<=GameState.level) {
                			GameState.getInstance().equip(cursor+1,GameState.inventory[cursor+1][selected*3+subCursor][1]);
                			resetPage();
                    		DialogueBox.getInstance().startText(
                    		        5, "装备成功！".toCharArray());
                		}
                		else
                		{
                			DialogueBox.getInstance().startText(
                	        5, "等级不足,无法装备！".toCharArray());
                		}
                    	break;
                	case 1:
                		setSubState(4);
                		break;
                	}
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    setSubState(1);
                    return;
                }
                break;
            case 3:
            	if (PlayScreen.showDialog) {
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                        setSubState(1);
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    amount =  (--amount<0)?0:amount;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                	amount=  (++amount > 2) ? 2 : amount;
                    return;
                }
                if (GameCanvas.consumeKey(FIRE)) {
                	switch(amount)
                	{
                	case 0:
                		// The item is used only while GameState.health is below getMaxStat(3).
                		// Otherwise the message is shown and nothing is consumed.
                		if(GameState.health<GameState.getInstance().getMaxStat(3)) {
                			GameState.getInstance().consumeItem(cursor+1,GameState.inventory[cursor+1][selected*3+subCursor][1]);
                			resetPage();
                    		DialogueBox.getInstance().startText(
                    		        5, "物品使用成功！".toCharArray());
                		}
                		else
                		{
                			DialogueBox.getInstance().startText(
                	        5, "生命值已满！".toCharArray());
                		}
                    	break;
                	case 1:
                		setSubState(5);
                		break;
                	case 2:
                		setSubState(4);
                		break;
                	}
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    setSubState(1);
                    return;
                }
                break;
            // Sell quantity. Closing the result message calls resetPage first, because removeItem
            // can empty the slot, and then setSubState(1) moves the grid position back into range.
            case 4:
                if (PlayScreen.showDialog) {
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                        resetPage();
                        setSubState(1);
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // value cycles through 1 to the stack count. With a count of 3, key 2 from 1
                    // wraps to 3, and key 1 from 3 wraps to 1.
                    value=  (--value < 1) ? GameState.inventory[cursor+1][selected*3+subCursor][2] : value;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                	value=  (++value > GameState.inventory[cursor+1][selected*3+subCursor][2]) ? 1 : value;
                    return;
                }
                if (GameCanvas.consumeKey(FIRE)) {
                	// Pays spriteData field 2 times 5 per item sold, against the shops' field 2
                	// times 20 per item bought. With field 2 at 10, selling 3 gives 150 gold.
                	GameState.getInstance().addGold(GameData.spriteData[cursor+1][GameState.inventory[cursor+1][selected*3+subCursor][1]][2]*value*5);
                	GameState.getInstance().removeItem(cursor+1, GameState.inventory[cursor+1][selected*3+subCursor][1], value);
                	DialogueBox.getInstance().startText(
                    5, "出售成功！".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                	// Returns to the popup that led here, with the highlight preset to its sell
                	// entry: index 2 in popup 3 and index 1 in popup 2. pendingRedraw repaints the
                	// page beneath.
                	pendingRedraw=true;
                	switch(cursor)
                	{
                	case 4:
                		setSubState(3);
                		amount=2;
                		break;
                	default:
                		setSubState(2);
                		amount=1;
                		break;
                	}
                    return;
                }
                break;
            case 5:
            	if (PlayScreen.showDialog) {
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                        setSubState(1);
                    }
                    return;
                }
                // Chooses quick slot 0 to 3 without wrapping. FIRE stores category cursor+1 and
                // the item id in that slot.
                if (GameCanvas.consumeKey(2)) {
                    value = (--value<0)?0:value;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                	value= (++value > 3) ? 3 : value;
                    return;
                }
                if (GameCanvas.consumeKey(FIRE)) {
                	GameState.getInstance().setSlot(value,cursor+1, GameState.inventory[cursor+1][selected*3+subCursor][1]);
                	DialogueBox.getInstance().startText(
                    5, "设置成功！".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                	pendingRedraw=true;
                    // Back to popup 3 with the quick-slot entry, index 1, highlighted.
                    setSubState(3);
                    amount=1;
                    return;
                }
                break;
        }
    }
    
    /**
     * Each entry resets the field its step edits. Step 1 falls back to the first cell when the
     * stored index is at or past listSize, for example after the last item was sold. updateShop
     * and updateSkillSettings assign subState directly and skip these resets.
     */
    private void setSubState(int subState) {
        this.subState = subState;
        switch (subState) {
            case 1:
            	if (selected*3+subCursor >= listSize) {
                    selected = 0;
                    subCursor=0;
                }
                break;
            case 2:amount=0;break;
            case 3:amount=0;break;
            case 4:value=1;break;
            case 5:value=0;
            pendingRedraw=true;
            break;
        }
    }
    
    private void updateQuestList() {
        // While a dialog is open, all keys go to DialogueBox instead of the list.
        if(! PlayScreen.showDialog) {
                if (GameCanvas.consumeKey(8)) {
                	if(cursor<=0) {
                		changeState(0);
                		return;
                	}
                	cursor--;
                    return;
                }
                if (GameCanvas.consumeKey(4) && listSize > 0) {
                	// After the increment, a cursor past the last entry is set to listSize-1, or
                	// to 0 if that is negative. The listSize > 0 guard keeps it within the list.
                	cursor = (++cursor > listSize - 1) ? listSize - 1<0?0:(byte)(listSize - 1) : cursor;
                    return;
                }
                if (GameCanvas.consumeKey(FIRE) && cursor < listSize) {
                	// Shows the full text for the highlighted entry,
                	// textStrings[questIds[cursor]], through DialogueBox mode 2.
                	DialogueBox.getInstance().startText(2,ResourceLoader.textStrings[questIds[cursor]].toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                	changeState(0);
                    return;
                }
        	}
        	else
        	{
        		// While a dialog is open, input goes to DialogueBox. PlayScreen is redrawn once
        		// the dialog has closed.
        		DialogueBox.getInstance().handleConfirm();
        		if(!PlayScreen.showDialog) {
        			PlayScreen.getInstance ().markRedraw ();
        	    }
        	}
    }

    /** 收集可显示的条目：先列出数量在1到98之间的，再列出标记为-1的 */
    private void buildQuestList() {
        // Counting first lets questIds be sized exactly. The counting condition is the union of
        // the two fill conditions below, so the array is filled completely. Index 0 is never
        // listed. Entries with a count of 1..98 come first, then those marked -1, each group in
        // descending index order. The byte counters require textIndices to have at most 127
        // entries. Example: counts {x, 3, -1, 5} give questIds {3, 1, 2}.
        listSize = 0;
        for (byte i = 1; i < ResourceLoader.textIndices.length; i++) {
            if (ResourceLoader.itemCounts[i] > 0 && ResourceLoader.itemCounts[i] < 99 || ResourceLoader.itemCounts[i] == -1) {
                listSize++;
            }
        }
        questIds = new short[listSize];
        int count = 0;
        for (byte i = (byte)(ResourceLoader.textIndices.length - 1); i > 0; i--) {
            if (ResourceLoader.itemCounts[i] > 0 && ResourceLoader.itemCounts[i] < 99) {
                questIds[count] = (short)i;
                count++;
            }
        }
        for (byte i = (byte)(ResourceLoader.textIndices.length - 1); i > 0; i--) {
            if (ResourceLoader.itemCounts[i] == -1) {
                questIds[count] = (short)i;
                count++;
            }
        }
    }

    /**
     * The tab shop always lists shopItems row 0.
     */
    private void countShopItems() {
        listSize = ResourceLoader.shopItems[0].length;
    }
    
    /**
     * Tab shop. The grid has 6 columns: cursor is the row, selected is the column, and the item
     * index is cursor*6+selected. Steps are 0 grid, 1 quantity, 2 waiting on SmsShop.
     */
    private void updateShop() {
        switch (subState) {
            case 0:
                if (GameCanvas.consumeKey(8)) {
                	if(cursor==0) {
                    	changeState(0);
                    	return;
                    }
                    cursor--;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                	// Moves down only when the cell directly below is filled.
                	if((cursor+1)*6+selected<listSize)
                		cursor++;
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Going left from column 0 wraps to column 5 only when cursor*6+5 is below
                    // listSize-1; otherwise it goes to 0.
                    selected = --selected < 0 ? cursor*6+5<listSize-1?5:0 : selected;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                	// Moves right while the current index is below listSize-1, wrapping from
                	// column 5 to column 0.
                	if(cursor*6+selected<listSize-1)
                		selected = ++selected > 5 ? 0 : selected;
                    return;
                }
                // Opens the quantity dialog at quantity 1, with amount set to the unit price,
                // spriteData field 2 times 20.
                if (GameCanvas.consumeKey(FIRE)&&cursor*6+selected<listSize) {
                	subState = 1;
                    subCursor = 1;
                    amount = GameData.spriteData[ResourceLoader.shopItems[0][cursor*6+selected][0]][ResourceLoader.shopItems[0][cursor*6+selected][1]][2]*20;
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                	changeState(0);
                	return;
                }
                break;
            case 1:
            	if (PlayScreen.showDialog) {
                    // Once the result message closes, value decides what follows. 1 (not enough
                    // gold) opens SmsShop with goldItemIds in mode 2, shows the payment menu and
                    // moves to step 2. 2 (bought) returns to the grid. Any other value stays in
                    // the dialog.
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                        switch(value) {
                        case 1: subState=0;SmsShop.getInstance().open(SmsShop.goldItemIds, 2);PlayScreen.showMenu=true;subState=2;return;
                        case 2: subState=0;return;
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                	// Quantity cycles 1 to 100 in both directions, and amount is recalculated each
                	// time. With field 2 at 3, a quantity of 4 costs 4*3*20 = 240.
                	subCursor =  (--subCursor<1)?100:subCursor;
                	amount = subCursor * GameData.spriteData[ResourceLoader.shopItems[0][cursor*6+selected][0]][ResourceLoader.shopItems[0][cursor*6+selected][1]][2]*20;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                	subCursor =  (++subCursor>100)?1:subCursor;
                   	amount = subCursor * GameData.spriteData[ResourceLoader.shopItems[0][cursor*6+selected][0]][ResourceLoader.shopItems[0][cursor*6+selected][1]][2]*20;
                   	return;
                }
             
                if (GameCanvas.consumeKey(FIRE)) {
                	// value records the outcome for the dialog branch above. Gold and items change
                	// only on success.
                	if(GameState.gold<amount)
                	{
	                	DialogueBox.getInstance().startText(
		                5, "金钱不足！".toCharArray());
	                	value=1;
                	}
                	else
                	{
	                	DialogueBox.getInstance().startText(
		                5, "购买成功！".toCharArray());
	                	GameState.getInstance().addGold(-amount);
	                	GameState.getInstance().addItem(ResourceLoader.shopItems[0][cursor*6+selected][0],ResourceLoader.shopItems[0][cursor*6+selected][1],subCursor);
	                    value=2;
                	}
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    subState=0;
                    return;
                }
                break;
            case 2:
                // 判断是否允许短信发送
                if (! SmsShop.getInstance().canSendSms()) {
                     PlayScreen.showMenu = false; // 退出支付菜单
                     PlayScreen.getInstance().markRedraw();
                     subState=0;
                }
                break;
        }
    }

    /**
     * Skill rows are hitTimes entries, and GameState.ownedCounts uses the same index.
     */
    private void countSkills() {
        listSize = ResourceLoader.hitTimes.length;
    }
    /**
     * Skill page steps: 0 picks a row and a button (0 quick slot, 1 upgrade), 1 picks a quick
     * slot, 2 confirms the upgrade price, and 3 waits on SmsShop.
     */
    private void updateSkillSettings() {
        switch (subState) {
            case 0:
                // 等待对话框被关闭
                if(PlayScreen.showDialog ) {
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                	if(cursor==0) {
                    	changeState(0);
                    	return;
                    }
                    cursor--;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    // cursor stops at the last skill.
                    cursor = (++cursor >= listSize) ? listSize-1 : cursor;
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    selected=0;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    selected=1;
                    return;
                }
                if (GameCanvas.consumeKey(FIRE)) {
                	// Any action needs hitTimes[cursor][1] at most GameState.level. A field 0 of
                	// -1 turns down quick-slot assignment with a message, and a count of 5 turns
                	// down upgrades, which matches the five pips drawPanel shows.
                	if(ResourceLoader.hitTimes[cursor][1]<=GameState.level) {
                    	switch(selected)
                    	{
                    	case 0:
                    		if(ResourceLoader.hitTimes[cursor][0]==-1) {
                    			DialogueBox.getInstance().startText(
                    	                5, "被动技无需设置！".toCharArray());
                    		}
                    		else {
                    			subState=1;
                    		}
                    		break;
                    	case 1:
                    		if(GameState.ownedCounts[cursor]>=5) {
                    			DialogueBox.getInstance().startText(
                	                5, "该技能已满级".toCharArray());
                    		}
                    		else {
                    			subState=2;
                    			amount=0;
                    		}
                    		break;
                    	}
                	}
                	else {
            			DialogueBox.getInstance().startText(
            	                5, "未习得该技能！".toCharArray());
            		}
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                	changeState(0);
                    return;
                }
                break;
            case 1:
                // 等待对话框被关闭
                if(PlayScreen.showDialog ) {
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                        subState=0;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                	// Quick slot 0 to 3, clamped without wrapping.
                	subCursor =  (--subCursor<0)?0:subCursor;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                	subCursor =  (++subCursor>3)?3:subCursor;
                	return;
                }
                if (GameCanvas.consumeKey(FIRE)) {
                	// Skills are put into slots as kind 8 with the skill index as id. drawFrame
                	// and drawQuickSlots both handle kind 8 separately from items.
                	GameState.getInstance().setSlot(subCursor,8,cursor);
                	DialogueBox.getInstance().startText(
                	                5, "设置成功！".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    subState=0;
                    return;
                }
                break;
            case 2:
                // 等待对话框被关闭
                if(PlayScreen.showDialog ) {
                    if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                        PlayScreen.showDialog = false;
                        subState=0;
                        // The purchased level is applied only when the success message closes:
                        // ownedCounts goes up by one, and stats are refreshed when field 0 is -1.
                        // value 1 instead opens SmsShop and moves to step 3.
                        switch(value) {
                        case 1: SmsShop.getInstance().open(SmsShop.goldItemIds, 2);subState=3;PlayScreen.showMenu=true;return;
                        case 2: GameState.ownedCounts[cursor]++;
                        		if(ResourceLoader.hitTimes[cursor][0]==-1) {GameState.getInstance().refreshStats();}
                        		break;
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                	amount =  0;
                    return;
                }
            	if (GameCanvas.consumeKey(4)) {
            		amount=  1;
                    return;
                }
                if (GameCanvas.consumeKey(FIRE)) {
                	switch(amount)
                	{
                	case 0:
                		// The price is the current count times hitTimes[cursor][7]. A count of 2
                		// with field 7 at 150 costs 300, and a count of 0 costs nothing.
                		if(GameState.gold<GameState.ownedCounts[cursor]*ResourceLoader.hitTimes[cursor][7]) {
                			DialogueBox.getInstance().startText(
                	                5, "金钱不足！".toCharArray());
                			value=1;
                    	}
                		else {
                			GameState.getInstance().addGold(-GameState.ownedCounts[cursor]*ResourceLoader.hitTimes[cursor][7]);
                			DialogueBox.getInstance().startText(
                    	                5, "技能升级成功！".toCharArray());
                    		value=2;
                		}
                		break;
                	case 1:
                		// Option 1 cancels back to the list without a message.
                		subState=0;
                		break;
                	}
                    return;
                }
                if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                    subState=0;
                    return;
                }
                break;
            case 3:
                // 判断是否允许短信发送
                if (! SmsShop.getInstance().canSendSms()) {
                     PlayScreen.showMenu = false; // 退出支付菜单
                     PlayScreen.getInstance().markRedraw();
                     subState=0;
                }
                break;
        }
    }
    /**
     * Keys 2 and 1 cycle tabIndex through 0 to 4 with wrapping, and recount listSize for the new
     * tab so render's preview and the page entered next see the right size. cursor is 0 in this
     * state, so resetPage counts inventory[1].
     */
    private void updateMainMenu() {//方向键切换按键
        if(GameCanvas.consumeKey(2) ) {//判断（状态）按键切换，到底跳到起始
        	tabIndex =  (--tabIndex<0)?4:tabIndex;//上一个
        	switch(tabIndex) {
    		case 1: resetPage();break;
        	case 2: countSkills();break;
        	case 3: buildQuestList();break;
    		case 4: countShopItems();break;
    		}
        	return;
        }
        if (GameCanvas.consumeKey(1)) {
        	tabIndex = (++tabIndex>4)?0:tabIndex;//下一个
        	switch(tabIndex) {
        	case 1: resetPage();break;
        	case 2: countSkills();break;
        	case 3: buildQuestList();break;
    		case 4: countShopItems();break;
    		}
        	return;
        }
        if(GameCanvas.consumeKey(RIGHT_SOFT)) {
        	PlayScreen.getInstance().changeMode(1);
        	return;
        }
        // Mask 4116 contains FIRE's bits plus bit 4. Tab 0, the status page, has nothing to enter.
        // Any other tab enters state tabIndex+1, where changeState zeroes the cursors but keeps
        // the listSize worked out above.
        if(GameCanvas.consumeKey(4116)) {
        	switch(tabIndex) {
        	case 0: return;
        	default:
        		changeState(tabIndex+1);
        		break;
        	}
        	return;
        }
    }
    /**
     * A static method, so it can be used without an instance. It handles key 1 (up) or key 2
     * (down), never both in one call.
     */
    public static void adjustVolume() {
        if (GameCanvas.consumeKey(1)) {
            // The volume level stays within 0..8, and playCurrent is called only when it changes.
            if(MusicPlayer.enabled<MAX_VOLUME_LEVELS) {
            	MusicPlayer.enabled++;
	            MusicPlayer.playCurrent();
            }
        } else if (GameCanvas.consumeKey(2)) {
        	if(MusicPlayer.enabled>MIN_VOLUME_LEVEL) {
        		 MusicPlayer.enabled--;
        		 MusicPlayer.playCurrent();
        	}
        }
    }

    // ---------------------------------------------------------------
    // 状态重置与事件处理

    private void resetState() {
        // Zeroes both machines' position fields. listSize and scrollOffset are not touched.
        state = 0;
        subState = 0;
        tabIndex = 0;
        cursor = 0;
        selected = 0;
        subCursor = 0;
        amount = 0;
        value = 0;
    }

    /**
     * Every state change starts with the cursors, amount and value zeroed. State 3 starts on the
     * second button. Entering state 0 also has PlayScreen redraw.
     */
    private void changeState(int newState) {
        state = (byte)newState;
        cursor = 0;
        selected = 0;
        subCursor = 0;
        amount = 0;
        value = 0;
        switch (newState) {
            case 0:
            	PlayScreen.getInstance().markRedraw();
            	break;
            case 3:
            	selected=1;
            	break;

        }
        needsRedraw = true;
    }
    /**
     * In state 0 it draws the page of the highlighted tab. Page drawers test state themselves to
     * decide whether to show a cursor and details, so the state-0 preview shows neither.
     */
    public final void render(Graphics g) {
        if (! needsRedraw) return;
        switch (state) {
            case 0:
                switch (tabIndex+1) {
                    case 1: drawStatusPage(g); break;
                    case 2: drawBag(g); break;
                    case 3: drawSkillPage(g); break;
                    case 4: drawQuestList(g); break;
                    case 5: drawShopPage(g); break;
                }
                break;
            case 1: drawStatusPage(g); break;
            case 2: drawBag(g); break;
            case 3: drawSkillPage(g); break;
            case 4: drawQuestList(g); break;
            case 5: drawShopPage(g); break;
        }
        needsRedraw = false;
    }

    public final void drawMapList(Graphics g, int selIndex) {
    	// markBusy must run before drawPanel style 9, which calls drawFooter, so that the footer
    	// skips icon 16 this frame.
    	markBusy();
        drawPanel(g, 0x9, 32, 58, 176, 204);

        UiRenderer.drawValues(g, uiSprites[7][7], 0,120,80,2);

        // The scroll range mapData.length-8 matches the clamp in update state 3, so the thumb
        // reaches the bottom at the last window.
        drawScrollBar(g, 140, selIndex, mapData.length-8, 190, 95);

        drawPanel(g, 0x1, 53, 95, 134, 140);
        g.setColor(0xffffff);
        for (byte i = 0; i < 8; ++i) {
            if (i + selIndex < mapData.length) {
                UiRenderer.drawValues(g, mapData[i + selIndex], -1, 61, 102 + i * 16,0);
            }
        }
    }


    public final void drawInfoList(Graphics g, int selIndex) {
    	markBusy();
        drawPanel(g, 0x9, 32, 58, 176, 204);

        // Shows 5 entries of MenuScreen.infoTexts, 25 px apart. Anchor 17 is
        // Graphics.HCENTER|Graphics.TOP, so each line is centred at x 120.
        UiRenderer.drawValues(g, MenuScreen.tileGroups[4], 0, 120, 80,2);

        drawScrollBar(g, 140, selIndex, MenuScreen.infoTexts.length-5, 190, 95);

        drawPanel(g, 0x1, 53, 95, 134, 140);

        g.setColor(0xffffff);
        for (byte i = 0; i < 5; ++i) {
            if (i + selIndex < MenuScreen.infoTexts.length) {
                g.drawString(MenuScreen.infoTexts[i + selIndex], 120, 100 + i * 25, 17);
            }
        }
    }
    /**
     * Step 0 draws a 6-by-4 grid of 24 px cells set 23 px apart, so neighbours share an edge. Item
     * i goes in column i%6 and row i/6.
     */
    private void drawShopPage(Graphics g) {
        switch (subState) {
            case 0:
        		drawHeader(g,4);
        		for(byte i=0;i<6;i++) {
        			for(byte j=0;j<4;j++) {
        				drawPanel(g,2,50+i*23,86+j*23,24,24);
        			}
        		}
        		for(byte i=0;i<listSize;i++) {
        			drawFrame(g,ResourceLoader.shopItems[0][i][0],ResourceLoader.shopItems[0][i][1],62+(i%6)*23,98+(i/6)*23);
        		}
                // 更新说明区域
                drawPanel(g, 0x1, 38, 185, 164, 51);
                // The cursor and the details are drawn only when the page has focus, in state 5.
                // The tab preview shows just the grid and the gold.
                if(state==5) {
                	 // 绘制光标
                    g.setColor(0xf7ff5c);
                    g.drawRect(49 + selected * 23, 85 + cursor * 23, 25, 25);
                    //物品说明
                    unitKind = ResourceLoader.shopItems[0][cursor*6+selected][0];
                    unitId = ResourceLoader.shopItems[0][cursor*6+selected][1];
                    drawColorIcon(g,unitKind, unitId, 43, 192, 0);
                    
                    UiRenderer.drawNumber(g, GameData.spriteData[unitKind][unitId][1], 120, 194,1,24);

                    UiRenderer.drawValues(g, uiSprites[1][0], 1, 122, 192,0);
                    UiRenderer.drawValues(g, uiSprites[3][8], 0, 140, 192,0);
                    UiRenderer.drawNumber(g, GameData.spriteData[unitKind][unitId][2]*20, 166, 198,1,6);
                    
                	// Bonus pairs sit at spriteData fields 5+2i (label index into uiSprites[2])
                	// and 6+2i (amount). They fill two columns, using i&1 for the column and i/2
                	// for the row, so i = 3 lands in the right column of the second row.
                	for(byte i=0;i<GameData.spriteData[unitKind][unitId][4];i++) {
                		
                    	UiRenderer.drawValues(g, uiSprites[2][GameData.spriteData[unitKind][unitId][5+(i<<1)]], 1, 53+(i&1)*70, 207+(i/2)*15,0);
                 	   
                    	UiRenderer.drawIcon(g, 1, 90+(i&1)*70, 213+(i/2)*15,2,10);
                    	UiRenderer.drawNumber(g, GameData.spriteData[unitKind][unitId][6+(i<<1)], 90+(i&1)*70, 213+(i/2)*15,2,6);
                	}
                    
                }
        		drawGold(g);
                break;
            // Shows the quantity in subCursor and the total price in amount, both kept by
            // updateShop.
            case 1: // 购买数量对话框
                drawPanel(g, 0x7, 59, 112, 122, 96);
                UiRenderer.drawValues(g, uiSprites[3][7], 1, 120, 134,3);

                UiRenderer.drawValues(g, GameData.frameData[ResourceLoader.shopItems[0][cursor*6+selected][0]][ResourceLoader.shopItems[0][cursor*6+selected][1]], 0,120, 156, 3);
                 // 单价
                UiRenderer.drawValues(g, uiSprites[3][3], 1, 82, 162,0);


                UiRenderer.drawValues(g, uiSprites[3][4], 1, 82,183,0);
                // 选择框
                drawIcon(g, 13, 117, 163);
                drawIcon(g, 14, 161, 163);
                UiRenderer.drawNumber(g,subCursor,144,168,1,3);
                // 金钱
                UiRenderer.drawNumber(g,amount,154,189,1,3);   
                break;
        }
    }
    
    private void drawQuestList(Graphics g) {
    	
    	drawHeader(g,3);
        // Keeps the cursor on the fourth of 6 rows by starting at cursor-3, clamped to
        // 0..listSize-6. With 10 entries and cursor 8, the start is 5, clamped to 4, so rows 4 to
        // 9 show.
        scrollOffset = cursor-3;
        scrollOffset = scrollOffset<=0?0:scrollOffset>listSize-6&&listSize-6>=0?listSize-6:scrollOffset;
        // 绘制关卡列表
    	drawList(g,1,(state==4)?true:false,cursor,scrollOffset,listSize,156,6,42,93);
        // 绘制关卡列表内容
        for (byte i = 0; i < 6; ++i) {
        	// Entries marked -1 are drawn grey and counted ones yellow. Rows past the list, or
        	// every row when the list is empty, show the filler label uiSprites[3][12].
        	if(listSize>0) {
        		if (scrollOffset + i < listSize) {
        			if(ResourceLoader.itemCounts[questIds[i+scrollOffset]]==-1) {
        				g.setColor(0x5d5d5d);
        			}
        			else {
        				g.setColor(0xffd233);
        			}
        			
        			UiRenderer.drawValues(g, ResourceLoader.textIndices[questIds[i+scrollOffset]], -1, 120,105+i*22,2); 
                }
        		else {
        			g.setColor(0xffffff);
        			UiRenderer.drawValues(g, uiSprites[3][12], -1, 120,105+i*22,2); 
        		}
        	}
        	else {
        		g.setColor(0xffffff);
        		UiRenderer.drawValues(g, uiSprites[3][12], -1, 120,105+i*22,2); 
        	}
        }
    }
    
    private void drawSkillPage(Graphics g) {
        switch (subState) {
            case 0:
                drawHeader(g,2);
                // A 3-row window that starts one row above the cursor, clamped like the quest
                // list. The loop reads hitTimes[scrollOffset+i] for i up to 2, so it needs at
                // least three skills.
                scrollOffset = cursor-1;
                scrollOffset = scrollOffset<=0?0:scrollOffset>listSize-3&&listSize-3>=0?listSize-3:scrollOffset;
                // 绘制技能列表
                drawList(g,0,(state==2)?true:false,cursor,scrollOffset,listSize,168,3,36,89);
                // 绘制技能列表内容
                for (byte i = 0; i < 3; ++i) {
                	drawFrame(g,8,scrollOffset+i,49,101+i*22);
                	for(byte j=0;j<2;j++) {
                		if(cursor==scrollOffset+i&&selected==j&&state==3)
                			drawPanel(g,0x5,61+j*38,92+i*22,36,16);
                		else 
                			drawPanel(g,0x6,61+j*38,92+i*22,36,16);
                		// Skills above the player's level get grey buttons drawn with mode -1. The
                		// five pips filled afterwards show ownedCounts.
                		if(GameState.level<ResourceLoader.hitTimes[scrollOffset+i][1]) {
                			g.setColor(0x575757);
                			UiRenderer.drawValues(g, uiSprites[3][j], -1, 79+j*38, 100+i*22,2);
                		}
                		else {
                    		UiRenderer.drawValues(g, uiSprites[3][j], 1, 79+j*38, 100+i*22,2);
                		}
                	}
                	for(byte j=0;j<5;j++) {
                		if(GameState.ownedCounts[scrollOffset+i]>j) {
                			drawIcon(g, 12, 137+j*11, 97+i*22);
                		}
                		else {
                			drawIcon(g, 11, 137+j*11, 97+i*22);
                		}
                	}
        		}
                // 更新说明区域
                drawPanel(g, 0x1, 36, 160, 168, 75);
            	// Description only when focused: the name from hitRects, the level from hitTimes
            	// field 1, then the hitOffsets glyphs in rows of 13, 12 px wide and 13 px apart.
            	// Glyph 14 falls in column 1 of row 1.
            	if(state==3) {
            		UiRenderer.drawValues(g, ResourceLoader.hitRects[cursor], 0,43,164,0);
            		UiRenderer.drawValues(g, uiSprites[3][9], 1, 120, 164,0);
            		UiRenderer.drawNumber(g, ResourceLoader.hitTimes[cursor][1], 172, 166,1,0);
            		for(int i=0;i<ResourceLoader.hitOffsets[cursor].length;i++) {
            			UiRenderer.drawGlyphs(g, ResourceLoader.hitOffsets[cursor][i], 1, 43+i%13*12,180+i/13*13);
            		}
                }
                break;
            case 1:
            	drawQuickSlots(g,110,subCursor);
                break;
            case 2:
            	drawPanel(g, 0x7, 65, 92, 110, 68);
                // 绘制标题图标
                UiRenderer.drawValues(g, uiSprites[3][10], 1, 73, 100,0);
                // The same price formula updateSkillSettings charges: the count times hitTimes
                // field 7.
                UiRenderer.drawNumber(g, GameState.ownedCounts[cursor]*ResourceLoader.hitTimes[cursor][7], 133, 102,1,0);
                for (byte i = 0; i < 2; ++i) {
                    if (i == amount) {
                        drawPanel(g, 0x5, 98, 116 + i * 20, 44, 16);
                    } else {
                        drawPanel(g, 0x6, 98, 116 + i * 20, 44, 16);
                    }
                    UiRenderer.drawValues(g, uiSprites[3][1+i*10],1,120, 124 + i * 20,2);
                }
                break;
        }
                
    }
    private void drawBag(Graphics g) {
        // Steps 0 and 1 always redraw the page. For the popup steps the page is repainted only
        // when pendingRedraw is set, and otherwise the labelled break skips straight to the popup,
        // leaving the last frame beneath it.
        mainPanel: {
        switch (subState) {
            case 0: // 正常模式
            case 1:
            	break;
            default:
            	// 弹出层下的界面只在需要时重绘
            	if(pendingRedraw) {
            		pendingRedraw=false;
            		break;
            	}
            	break mainPanel;
        }
                drawHeader(g,1);
                drawPanel(g, 0x1, 33, 188, 174, 50);
                for(byte i=0;i<5;i++) {
                    if(state==2&&cursor==i)
                        drawPanel(g,0x5, 39,83+i*21,37,16);
                    else
                        drawPanel(g,0x6, 39,83+i*21,37,16);
                    UiRenderer.drawValues(g, uiSprites[4][i], 1, 57, 91+i*21,2);
                }
                // Equipped items of categories 1 to 4 are drawn beside the first four category
                // buttons, one row of 21 px each.
                for(byte i=1;i<5;i++) {
                	drawFrame(g, GameState.equipped[i][0], GameState.equipped[i][1], 97, 73+i*21);
                }
                for(byte i=0;i<3;i++) {
                	for(byte j=0;j<4;j++) {
                		drawPanel(g,2, 118+i*23,85+j*23,24,24);
                	}
                }
                scrollOffset = selected-2;
                // Grid rows hold 3 items, so there are (listSize+2)/3 rows, rounded up, and 4 are
                // visible. The window starts two rows above selected, is clamped, and is then
                // turned into an item index. With 20 items (7 rows) and selected 5, the start row
                // 3 is already the maximum, giving scrollOffset 9.
                scrollOffset = scrollOffset<=0?0:scrollOffset>(listSize+2)/3-4&&(listSize+2)/3-4>=0?(listSize+2)/3-4:scrollOffset;
                scrollOffset*=3;
                for(int i=0;i<12;i++) {
                	if(scrollOffset+i<listSize)
                    	drawSlot(g, cursor+1, GameState.inventory[cursor+1][scrollOffset+i][1], GameState.inventory[cursor+1][scrollOffset+i][2], 130+i%3*23, 97+i/3*23);
                }
                
                // With 12 or fewer items everything fits, so the bar gets size 1 and drawScrollBar
                // draws no thumb.
                if(listSize>12)
                	drawScrollBar(g, 93, selected, (listSize+2)/3, 192, 84);
                else
                	drawScrollBar(g, 93, 0, 1, 192, 84);
                if(state==2) {
                    g.setColor(0xf7ff5c);
                switch(subState){
                case 0: if (cursor<4) g.drawRect(85, 82 + cursor * 21, 23, 23);
                		break;
                // The grid cursor's row is relative to the window: selected minus the first
                // visible row.
                default:g.drawRect(117 + subCursor * 23, 84 + (selected- scrollOffset/3) * 23, 25, 25);break;
                }}
                if(state==2) {
                switch (subState) {
                    case 0:
                    	// In category selection, shows details of the item equipped in categories
                    	// 0 to 3, if any.
                    	if(cursor<4&&GameState.equipped[cursor+1][0]!=0) {
                    		unitKind = GameState.equipped[cursor+1][1];
                            drawColorIcon(g,cursor+1, unitKind, 39, 192, 0);
                            UiRenderer.drawValues(g, uiSprites[3][6],0,123, 192,0);

                            UiRenderer.drawNumber(g, GameData.spriteData[cursor+1][unitKind][1], 184, 198,1,6);

                        	for(byte i=0;i<GameData.spriteData[cursor+1][unitKind][4];i++) {
                            	UiRenderer.drawValues(g, uiSprites[2][GameData.spriteData[cursor+1][unitKind][5+(i<<1)]], 1, 39+(i&1)*84, 207+(i/2)*15,0);
                            	UiRenderer.drawIcon(g, 1, 80+(i&1)*84, 213+(i/2)*15,2,10);
                            	UiRenderer.drawNumber(g, GameData.spriteData[cursor+1][unitKind][6+(i<<1)], 80+(i&1)*84, 213+(i/2)*15,2,6);
                        	}
                    	}
                        break;
                    case 1:
                    	if(GameState.inventory[cursor+1][selected*3+subCursor][0]!=0) {
                    		unitKind = GameState.inventory[cursor+1][selected*3+subCursor][1];
                    		drawColorIcon(g,cursor+1, unitKind, 39, 192, 0);
                            UiRenderer.drawValues(g, uiSprites[3][6],0,123, 192,0);
                            UiRenderer.drawNumber(g, GameData.spriteData[cursor+1][unitKind][1], 184, 198,1,6);
                        	switch(cursor) {
                        	case 4:
                        		for(byte i=0;i<GameData.spriteData[cursor+1][unitKind][4];i++) {
                                	UiRenderer.drawValues(g, uiSprites[2][GameData.spriteData[cursor+1][unitKind][5+(i<<1)]], 1, 39+(i&1)*84, 207+(i/2)*15,0);
                                	UiRenderer.drawIcon(g, 1, 80+(i&1)*84, 213+(i/2)*15,2,10);
                                	UiRenderer.drawNumber(g, GameData.spriteData[cursor+1][unitKind][6+(i<<1)], 80+(i&1)*84, 213+(i/2)*15,2,6);
                            	}
                        		break;
                        	default:
                        		// Compares the highlighted item with the equipped one for stat ids
                        		// 1 to 10. findIndex gives each item's position for that stat, or
                        		// -1, and stats neither item has are skipped. Next = now -
                        		// equipped bonus + candidate bonus, with stat 7 capped at
                        		// getMaxStat(3). For example, 50 - 10 + 15 = 55 shows the rising
                        		// icon 20.
                        		unitId=-1;rowCount=0;
                        		boolean equipe=(cursor<4&&GameState.equipped[cursor+1][0]!=0);
                        		for(byte i=1;i<11;i++) {
                        			if(equipe)
                            			unitId = GameData.getInstance().findIndex(cursor+1, GameState.equipped[cursor+1][1], i);
                            		bonusValue = GameData.getInstance().findIndex(cursor+1, unitKind, i);
                            		if(unitId==-1&&bonusValue==-1) {
                            			continue;
                            		}
                            		UiRenderer.drawValues(g, uiSprites[2][i], 1, 35+(rowCount&1)*85, 207+(rowCount/2)*15,0);
                            		nextStat=currentStat=GameState.getInstance().getStat(i);
                            		if(unitId!=-1) {
                            			nextStat-=GameData.spriteData[cursor+1][GameState.equipped[cursor+1][1]][6+(unitId<<1)];
                        			}
                        			if(bonusValue!=-1) {
                        				switch(GameData.spriteData[cursor+1][unitKind][5+(bonusValue<<1)]) {
                        				case 7:nextStat+=GameData.spriteData[cursor+1][unitKind][6+(bonusValue<<1)];
			                        		   if(nextStat>GameState.getInstance().getMaxStat(3))nextStat=GameState.getInstance().getMaxStat(3);
                        				       break;
                        				default:nextStat+=GameData.spriteData[cursor+1][unitKind][6+(bonusValue<<1)];break;
                        				}
                        			}
                            		UiRenderer.drawNumber(g, currentStat, 73+(rowCount&1)*85, 213+(rowCount/2)*15,2,3);
                            		UiRenderer.drawNumber(g, nextStat, 109+(rowCount&1)*85, 213+(rowCount/2)*15,2,3);
                            		if(currentStat<nextStat) {
                            			drawIcon(g, 20, 84+(rowCount&1)*85, 208+(rowCount/2)*15);
                            		}
                            		else if(currentStat>nextStat) {
                            			drawIcon(g, 18, 84+(rowCount&1)*85, 208+(rowCount/2)*15);
                            		}
                            		else {
                            			drawIcon(g, 19, 84+(rowCount&1)*85, 208+(rowCount/2)*15);
                            		}
                            		rowCount++;
                            	}
                        		break;
                        	}
                    	}
                        break;
                }
                }
        }
        // Popups are drawn after the page. Step 2 has two options from uiSprites[5], step 3 has
        // three from uiSprites[6], step 4 shows the sell quantity, and step 5 shows the quick
        // slots.
        switch(subState) {
        case 2:
        	drawPanel(g,7,90,135,60,50);
        	for (byte i = 0; i < 2; ++i) {
                if (amount == i)
                    drawPanel(g,5, 102,143+i*18,36,16);
                else
                	drawPanel(g,6, 102,143+i*18,36,16);
                UiRenderer.drawValues(g, uiSprites[5][i], 1, 120, 151+i*18,2);
            }
        	break;
        case 3:
        	drawPanel(g,0x7,90,135,60,68);
        	for (byte i = 0; i < 3; ++i) {
                if (amount == i)
                    drawPanel(g, 0x5, 100, 143 + i * 18, 40, 16);
                else
                	drawPanel(g, 0x6, 100, 143 + i * 18, 40, 16);
                UiRenderer.drawValues(g, uiSprites[6][i], 1, 120, 151+i*18,2);
            }
        	break;
        case 4:
        	// While the sale message shows, the quantity panel is not drawn.
        	if(PlayScreen.showDialog) {
        		return;
        	}
        	drawPanel(g, 0x7, 59, 112, 122, 96);
            // 绘制标题图标
            UiRenderer.drawValues(g, uiSprites[3][2], 1, 120, 134,3);

            drawColorIcon(g, cursor+1, GameState.inventory[cursor+1][selected*3+subCursor][1], 120, 156, 3);
            // 单价
            UiRenderer.drawValues(g, uiSprites[3][3], 1, 82, 162,0);
            UiRenderer.drawValues(g, uiSprites[3][4], 1, 82,183,0);
            // The minus and plus icons appear only when the stack holds more than one item.
            if(GameState.inventory[cursor+1][selected*3+subCursor][2]>1) {
	            // 选择框
	            drawIcon(g, 13, 117, 163);
	            drawIcon(g, 14, 161, 163);
            }
            UiRenderer.drawNumber(g,value,144,168,1,3);
            // The same payout updateItemMenu credits: field 2 times 5 times the quantity.
            UiRenderer.drawNumber(g,GameData.spriteData[cursor+1][GameState.inventory[cursor+1][selected*3+subCursor][1]][2]*5*value,144,189,1,3);   
            break;
            
        case 5:
        	drawQuickSlots(g,177,value);
        	break;
        }
    }
    private void drawQuickSlots(Graphics g,int y,int value) {
    	// Four slots 22 px apart. Kinds 0 (empty) and 8 (skill) are drawn with drawFrame and no
    	// count; any other kind goes through drawSlot with the live item count. Number icons 21 to
    	// 24 are drawn over the slots, and the chosen one is outlined.
    	drawPanel(g,7,65,y,110,50);
        // 绘制标题图标
    	UiRenderer.drawValues(g, uiSprites[3][5], 1, 120, y+17,3);
    	for(int i=0;i<4;i++) {
    		switch(GameState.slots[i][0])
    		{
    		case 0:
            case 8:drawFrame(g,GameState.slots[i][0], GameState.slots[i][1], 87+i*22, y+33);
            	break;
            default:drawSlot(g, GameState.slots[i][0], GameState.slots[i][1], GameState.getInstance().getItemCount(GameState.slots[i][0],GameState.slots[i][1]), 87+i*22, y+33);
            	break;
    		}
    	        drawIcon(g, 21+i, 87+i*22, y+33);
            if(value==i) {
        		g.setColor(0xf7ff5c);
                g.drawRect(75 + i * 22, y+21, 23, 23);
        	}
    	}
    }
    /**
	 * 渲染图块帧
	 * 
	 * @param g
	 *            图形对象
	 * @param kind
	 *            图块类型索引
	 * @param frame
	 *            动画帧索引
	 * @param x
	 *            绘制坐标X
	 * @param y
	 *            绘制坐标Y
	 */
	public static void drawFrame(Graphics g, int kind, int frame, int x, int y) {
		// The position is set before any frame is drawn. Kind 0 draws only frame 0. Kind 8 draws
		// frame 0 and then the hitTimes field 5 frame of skill `frame`. Other kinds draw
		// spriteData field 3 first and field 0 on top.
		sprite.setPosition(x, y);
		switch(kind) {
		case 0: sprite.drawFrameAt(g,0, 0);break;
		case 8:
			sprite.drawFrameAt(g,0, 0);
			sprite.drawFrameAt(g,ResourceLoader.hitTimes[frame][5], 0);
			break;
		default:
			sprite.drawFrameAt(g, GameData.spriteData[kind][frame][3],0);
			sprite.drawFrameAt(g, GameData.spriteData[kind][frame][0],0);
			break;
		}
	}
    /**
	 * 渲染道具
	 * 
	 * @param g图形对象
	 * @param kind类型ID
	 * @param frame动画帧ID
	 * @param count数量
	 * @param x逻辑坐标x
	 * @param y逻辑坐标y
	 */
	public final void drawSlot(Graphics g, int kind, int frame, int count, int x, int y) {
		// A count of 0 or less draws the empty cell and no number. Otherwise the count is drawn 9
		// px up and left of the frame.
		if(count>0) {
			drawFrame(g,kind,frame,x,y);
			UiRenderer.drawNumber(g,count,x-9,y-9,5,0);
		}
		else
		{
			drawFrame(g,0,0,x,y);
		}
	}

    private void drawGold(Graphics g) {
        drawIcon(g, 15, 90, 246);
        UiRenderer.drawNumber(g,GameState.gold, 108,252,1,6);
    }
    /**
     * Uses the same position as drawGold. The balance is the live count of item kind 5, id 0.
     */
    private void drawJadeBalance(Graphics g) { 
        drawIcon(g, 25, 90, 248);
        UiRenderer.drawNumber(g,GameState.getInstance().getItemCount(5, 0), 108,252,1,6);
    }

    /**
     * Each bar's fill width is its full width times current over max, from getOption(0, k) and
     * getOption(1, k). With 30 of 120, a 57 px bar fills 14 px. The experience bar is 114 px wide.
     * The eight stats in slotIds fill two columns, with i%2 picking the column and i>>1 the row.
     */
    private void drawStatusPage(Graphics g) {
    	markBusy();
        drawHeader(g,0);
        
        drawPanel(g, 0x1, 36, 85, 63, 59);
        UiRenderer.drawImageClipped(g, heroImage, 0, 38, 87,0);

        // 绘制角色状态
        drawPanel(g, 0x1, 105, 85, 99, 59);
        drawPanel(g, 0x1, 36, 161, 168, 75);
  

        UiRenderer.drawNumber(g, GameState.level, 178, 98,1,10);
        UiRenderer.drawValues(g, uiSprites[1][0], 0, 181, 92,0);
        UiRenderer.drawValues(g, uiSprites[1][1], 1, 114, 109,0);
        UiRenderer.drawValues(g, uiSprites[1][2], 1, 114,126,0);
        UiRenderer.drawValues(g, uiSprites[1][3], 0, 51, 147,0);
       
        g.setColor(0x91535);
        g.fillRect(139, 117, 57, 4);
        g.fillRect(139, 133, 57, 4);
        g.fillRect(81, 154, 114, 4);
        UiRenderer.drawStatus(g, GameState.getInstance().getOption(0, 0),GameState.getInstance().getOption(1, 0), 168, 116);
        UiRenderer.drawStatus(g, GameState.getInstance().getOption(0, 1),GameState.getInstance().getOption(1, 1), 168, 132);
        UiRenderer.drawStatus(g, GameState.exp, GameState.getInstance().getExpNeeded(), 138,153);
        UiRenderer.drawRegionFit(g, uiImage, 53,24,57*GameState.getInstance().getOption(0, 0)/GameState.getInstance().getOption(1, 0), 4, 0, 139,117);
        UiRenderer.drawRegionFit(g, uiImage, 53,28,57*GameState.getInstance().getOption(0, 1)/GameState.getInstance().getOption(1, 1), 4, 0, 139,133);
        UiRenderer.drawRegionFit(g, uiImage, 0,0,114*GameState.exp/GameState.getInstance().getExpNeeded(), 4, 0, 81, 154);

        for(byte i=0;i<8;i++) {
        	UiRenderer.drawValues(g, uiSprites[2][slotIds[i]], 1, 51+(i%2)*69, 167+(i>>1)*17,0);
        	UiRenderer.drawNumber(g, GameState.getInstance().getStat(slotIds[i]), 80+(i%2)*69, 173+(i>>1)*17,1,6);
        }

        drawGold(g);
    }
    
    /**
     * Each case copies a fixed region of uiImage through drawRegionFit with a transform argument.
     * Corner pieces 1 to 3 shift by 8 px so the given point is the outer corner, which is how
     * drawPanel style 7 places all four corners.
     */
    public static void drawIcon(Graphics g, int idx, int x, int y) {
		switch(idx) {
		case 0:
			UiRenderer.drawRegionFit(g, uiImage, 94, 52, 8, 8, 2, x, y);
			break;
		case 1:
			UiRenderer.drawRegionFit(g, uiImage, 94, 52, 8, 8, 3, x-8, y);
			break;
		case 2:
			UiRenderer.drawRegionFit(g, uiImage, 94, 52, 8, 8, 0, x, y-8);
			break;
		case 3:
			UiRenderer.drawRegionFit(g, uiImage, 94, 52, 8, 8, 1, x-8, y-8);
			break;
		case 4://标签
			UiRenderer.drawRegionFit(g, uiImage, 53, 32, 32, 15, 0, x, y);
			break;
		case 5://选中标签
			UiRenderer.drawRegionFit(g, uiImage, 86, 32, 32, 20, 0, x, y);
			break;
		case 6://未选中按钮
			UiRenderer.drawRegionFit(g, uiImage, 59, 4, 59, 20, 0, x, y);
			UiRenderer.drawRegionFit(g, uiImage, 59, 4, 59, 20, 1, x+59, y);
			break;
		case 7://选中按钮
			UiRenderer.drawRegionFit(g, uiImage, 0, 4, 59, 20, 0, x, y);
			UiRenderer.drawRegionFit(g, uiImage, 0, 4, 59, 20, 1, x+59, y);
			break;
		case 8:
			UiRenderer.drawRegionFit(g, uiImage, 86, 52, 8, 7, 2, x, y);
			break;
		case 9:
			UiRenderer.drawRegionFit(g, uiImage, 86, 52, 8, 7, 0, x, y-7);
			break;
		case 10://滚条中
			UiRenderer.drawRegionFit(g, uiImage, 0, 52, 8, 8, -4, x, y-4);
			break;
		case 11://空等级点
			UiRenderer.drawRegionFit(g, uiImage, 8, 52, 9, 9, -0, x, y);
			break;
		case 12://满等级点
			UiRenderer.drawRegionFit(g, uiImage, 17, 52, 9, 9, -0, x, y);
			break;
		case 13://-
			UiRenderer.drawRegionFit(g, uiImage, 26, 52, 10, 10, 0, x, y);
			break;
		case 14://+
			UiRenderer.drawRegionFit(g, uiImage, 36, 52, 10, 10, 0, x, y);
			break;
		case 15://金钱
			UiRenderer.drawRegionFit(g, uiImage, 53, 47, 13, 12, 0, x, y);
			break;
		case 16://双箭头
			UiRenderer.drawRegionFit(g, uiImage, 68, 47, 18, 13, 0, x, y);
			break;
		case 17://icon主背景
			UiRenderer.drawRegionFit(g, uiImage,0,24,53,28,0,x,y);
			break;
		case 18://下降
			UiRenderer.drawRegionFit(g, uiImage, 46, 60, 10, 10, -0, x, y);
			break;
		case 19://持平
			UiRenderer.drawRegionFit(g, uiImage, 66, 60, 11, 10, -0, x, y);
			break;
		case 20://上升
			UiRenderer.drawRegionFit(g, uiImage, 56, 60, 10, 10, -0, x, y);
			break;
		case 21://1
			UiRenderer.drawRegionFit(g, uiImage, 78, 60, 10, 10, 0, x, y);
			break;
		case 22://2
			UiRenderer.drawRegionFit(g, uiImage, 88, 60, 10, 10, 0, x, y);
			break;
		case 23://3
			UiRenderer.drawRegionFit(g, uiImage, 98, 60, 10, 10, 0, x, y);
			break;
		case 24://4
			UiRenderer.drawRegionFit(g, uiImage, 108, 60, 10, 10, 0, x, y);
			break;
		case 25://翡翠
			UiRenderer.drawRegionFit(g, uiImage, 37, 62, 8, 8, -0, x, y);
			break;
		}
	}
    /**
     * Unlike changeState, this zeroes subState and tabIndex too, through resetState, and forces
     * the next render.
     */
    public final void markRedraw() {
        resetState();
        needsRedraw = true;
    }
    /**
     * count panels spread over 150 px with integer division: count 3 puts them at 91, 141 and 191.
     */
    public final void drawStageList(Graphics g, int count, int selIndex) {

        drawPanel(g, 0x9, 32, 58, 176, 204);

        for (byte i = 0; i < count; ++i) {
            if (i == selIndex) {
                drawPanel(g, 0x5, 62, 91 + 150 * i / count, 116, 26);
            } else {
                drawPanel(g, 0x6, 62, 91 + 150 * i / count, 116, 26);
            }
        }
    }
    

    public final void drawVolumeScreen(Graphics g) {
    	markBusy();
        drawPanel(g, 0x9, 32, 58, 176, 204);

        UiRenderer.drawValues(g, uiSprites[7][11], 0, 96, 130,0);

        // 设置音量背景块
        for (int i = 0; i < MAX_VOLUME_LEVELS; i++) {
            // Bar i is (i+1)*2 px tall with its top at 146+(7-i)*2, so every bar ends at y 162 and
            // they rise left to right. Bars below the current level are yellow.
            int barHeight = (i + 1) * 2;
            UiRenderer.fillRectColor(g, (i < MusicPlayer.enabled) ? 0xffff00 : 0, 80 + i * 10 + 4, 146 + (MAX_VOLUME_LEVELS-1-i) * 2, 9, barHeight);
        }

        // 音量减少按钮
        if (MusicPlayer.enabled != MIN_VOLUME_LEVEL){
        	drawIcon(g, 13, 68, 149);
        }

        if (MusicPlayer.enabled != MAX_VOLUME_LEVELS) {
	        // 音量增加按钮
            drawIcon(g, 14, 168, 149);
        }
    }

    /**
     * Volume range used by adjustVolume and drawVolumeScreen. The minus and plus icons are hidden
     * at these limits.
     */
    private static final int MAX_VOLUME_LEVELS = 8;
    private static final int MIN_VOLUME_LEVEL = 0;

    /** 绘制头部导航条 */
    private void drawHeader(Graphics g,int tag) {
    	// 绘制背景边框
        drawPanel(g, 9, 32, 58, 176, 204);
        // 绘制标题区域
        g.setColor(0x8cd8de);
        // Five tab labels 34 px apart. The tab equal to tag gets the taller selected icon 5, the
        // rest icon 4.
        g.drawRect(33, 59, 173, 0);
        g.setColor(0x149bee);
        g.fillRect(33, 60, 174, 18);
        g.setColor(0x2f6976);
        g.drawRect(33, 78, 173, 0);
        // 绘制标题图标
    	for(byte i=0;i<5;i++)
    	{
    		drawIcon(g, i==tag?5:4, 36+i*34, 63);
    		UiRenderer.drawValues(g,uiSprites[0][i],0, 41+i*34, 66,0);
    	}
    }
    /** 标记固定 */
    private void markBusy() {
        // Makes the next drawFooter skip icon 16 once.
        hold = true;
    }
    
    /** 绘制页脚导航条 */
    private void drawFooter(Graphics g) {
    	// hold is cleared here, so a screen must call markBusy on every frame to keep icon 16
    	// hidden.
    	drawPanel(g, 8, 32, 242, 176, 20);
        if(!hold) {
        	drawIcon(g, 16, 37, 247);
        }
        else
        {
        	hold=false;
        }
        drawIcon(g, 17, 155, 234);
    }
    
    /** 绘制列表项目*/
    private void drawList(Graphics g, int style, boolean focused,int cursorPos,int listOffset,int listSize,int width,int itemCount,int x,int y) {
        // Draws itemCount row panels 22 px apart. Style 1 adds an inner button, highlighted only
        // for the cursor row and only when focused. The scroll bar is itemCount*22+1 px tall.
        for (byte i = 0; i < itemCount; ++i) {
        	drawPanel(g, 4, x, y + i * 22, width-11, 23);
            switch(style) {
            case 1:if (listOffset + i == cursorPos&&focused) {
                    drawPanel(g, 5, x+2, y + 2 + i * 22, width-15, 19);
                } else {
                	drawPanel(g, 6, x+2, y + 2 + i * 22, width-15, 19);
                }break;
            default:break;
            }
        }
        //绘制滚动条
        drawScrollBar(g, itemCount*22+1, cursorPos, listSize, x+width-8, y);
    }
    
    /** 绘制滚动条  */
    private void drawScrollBar(Graphics g,int barHeight,int cursorPos,int listSize,int x,int y) {
    	// The thumb moves along barHeight-14 px in proportion to cursorPos over listSize-1. With
    	// height 140, 13 entries and cursor 6, it sits 6*126/12 = 63 px below the track top. A
    	// list of one entry or none gets no thumb, so nothing divides by zero.
    	drawIcon(g, 8, x, y);
        drawIcon(g, 9, x, y+barHeight);
        g.setColor(0x2f6976);
        g.drawRect(x+2, y+7, 3, barHeight-15);
        g.setColor(0x91535);
        g.fillRect(x + 3, y+7, 2, barHeight-14);
        if((listSize-1)>0) drawIcon(g, 10, x,y+7+cursorPos*(barHeight-14)/(listSize-1));
    }
    
    /** 绘制边框 */
    public final void drawPanel(Graphics g, int style, int globalX, int globalY, int width, int height) {
        // Styles 1 and 2 are filled inset panels, 3 and 4 flat filled panels, and 5 and 6 buttons.
        // Style 7 draws style 4 and adds an inner border and four corners. Style 8 is a band of
        // stripes that leaves the colour set to colors[8][5]. Style 9 draws style 7 plus the
        // footer.
        switch (style) {
            case 0://方框
                g.setColor(colors[style][0]);
                g.drawRect(globalX, globalY, width - 1, height - 1);
                
                drawIcon(g, 0, globalX, globalY);
                drawIcon(g, 1, globalX+width, globalY);
                break;
                
            case 1: // 正凹面板
            case 2:
                g.setColor(colors[style][0]);
                g.drawRect(globalX, globalY, width - 1, height - 1);
                g.setColor(colors[style][1]);
                g.drawRect(globalX + 2, globalY, width - 5, height - 1);
                g.drawRect(globalX, globalY + 2, width - 1, height - 5);
                g.setColor(colors[style][2]);
                g.drawRect(globalX + 4, globalY, width - 9, height - 1);
                g.drawRect(globalX, globalY + 4, width - 1, height - 9);
                g.setColor(colors[style][3]);
                g.drawRect(globalX + 1, globalY + 1, width - 3, height - 3);
                g.setColor(colors[style][4]);
                g.fillRect(globalX + 2, globalY + 2, width - 4, height - 4);
                break;

            case 3: // 反凹面板
            case 4:
                g.setColor(colors[style][0]);
                g.drawRect(globalX, globalY, width - 1, height - 1);
                g.setColor(colors[style][1]);
                g.drawRect(globalX + 2, globalY, width - 5, height - 1);
                g.drawRect(globalX, globalY + 2, width - 1, height - 5);
                g.setColor(colors[style][2]);
                g.drawRect(globalX + 4, globalY, width - 9, height - 1);
                g.drawRect(globalX, globalY + 4, width - 1, height - 9);
                g.setColor(colors[style][3]);
                g.fillRect(globalX + 1, globalY + 1, width - 2, height - 2);
                break;

            case 5: // 选中光标
            case 6: // 未选中光标
                g.setColor(colors[style][0]);
                g.drawRect(globalX, globalY, width - 1, 2);
                g.setColor(colors[style][1]);
                g.drawLine(globalX + 1, globalY + 1, globalX + width - 2, globalY + 1);
                g.setColor(colors[style][2]);
                g.drawLine(globalX, globalY + 3, globalX + width - 1, globalY + 3);
                g.drawRect(globalX, globalY + 4, width - 1, height - 5);
                g.setColor(colors[style][3]);
                g.fillRect(globalX + 1, globalY + 5, width - 2, height - 6);
                break;

            case 7: // 对话框风格（带边框和角点）
                drawPanel(g, 4, globalX, globalY, width, height);
                g.setColor(colors[style][0]);
                g.drawRect(globalX + 1, globalY + 1, width - 3, height - 3);
                drawIcon(g, 0, globalX + 2, globalY + 2);
                drawIcon(g, 1, globalX + width - 2, globalY + 2);
                drawIcon(g, 2, globalX + 2, globalY + height - 2);
                drawIcon(g, 3, globalX + width - 2, globalY + height - 2);
                break;

            case 8: // 窗口头样式
                g.setColor(colors[style][0]);
                g.drawLine(globalX, globalY, globalX + width - 1, globalY);
                g.setColor(colors[style][1]);
                g.drawLine(globalX, globalY + 1, globalX + width - 1, globalY + 1);
                g.setColor(colors[style][2]);
                g.fillRect(globalX, globalY + 2, width , 2);
                g.setColor(colors[style][3]);
                g.fillRect(globalX, globalY + 4, width , 3);
                g.setColor(colors[style][4]);
                g.fillRect(globalX, globalY + 7, width , height - 7);
                g.setColor(colors[style][5]);
                break;

            case 9: // 主界面窗口风格
                drawPanel(g, 7, globalX, globalY, width, height);
                /** 页脚导航条 */
                drawFooter(g);
                break;
        }
    }
    /**
     * Sets the item's colour from GameData.getColor before drawing its frameData glyphs in mode
     * -1.
     */
    public static void drawColorIcon(Graphics g, int kind, int id,
			   int x, int y, int align) {
		g.setColor(GameData.getColor(kind, id));
		UiRenderer.drawValues(g,GameData.frameData[kind][id], -1, x, y, align);
	}
    
    /**
 	 * 渲染道具
 	 * 
 	 * @param g
 	 *            图形对象
 	 * @param kind
 	 *            类型ID
 	 * @param frame
 	 *            动画帧ID
 	 * @param count
 	 *            数量
 	 * @param x
 	 *            逻辑坐标x
 	 * @param y
 	 *            逻辑坐标y
 	 */
 	public final void drawItemSlot(Graphics g, int kind, int frame, int x, int y, int count, int align) {
 		// Align 1 moves the number up 6 px, and align 2 also moves it left 6 px per glyph. The
 		// count then goes 12 px past the glyphs, so 3 glyphs at align 0 put it at x+48.
 		drawColorIcon(g, kind, frame,  x, y, align);
     	switch(align) {
     	case 1: y-=6;break;
     	case 2: y-=6;x-=GameData.frameData[kind][frame].length*6;break;
     	}
     	x+=GameData.frameData[kind][frame].length*12;y+=6;
     	UiRenderer.drawIcon(g, 3, x+12,y,1,10);
     	UiRenderer.drawNumber(g, count, x+12,y,1,6);
 		
 	}
 	
	/**
	 * Clears a 240 by 320 area and wraps the current tip at 230/charWidth characters per row (19
	 * when charWidth is 12). The percentage shown is scaleFactor*10.
	 */
	public static void drawLoadingBar(Graphics g, int scaleFactor) {
		//背景
		UiRenderer.fillRectColor(g, 0, 0, 0, 240, 320);
		UiRenderer.drawText(g, "杀破狼", 120, 5, 17, 0xfada89);
		g.setColor(0xffffff);
		byte rowWidth = (byte)(230 / GameFont.charWidth);
		for(byte i=0;i<PlayScreen.tipTexts[PlayScreen.tipIndex].length;i++) {
			g.drawChar(PlayScreen.tipTexts[PlayScreen.tipIndex][i], 5+GameFont.charWidth*(i%rowWidth),10+GameFont.fontHeight+GameFont.fontHeight*(i/rowWidth), 20);
		}
		UiRenderer.drawText(g,"加载中     "+(scaleFactor*10)+"%", 235, 317-GameFont.fontHeight, 24,0x384d7a);
	}
    /**
     * A negative map loads no lines and sets textLength to 60, so updateText only waits for FIRE.
     * A negative image keeps textImage as it is, which is null after endText.
     */
    private void loadText(byte map,byte image) {
    	if(map>=0) {
	    	DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/s/tt"+map+".hy"));
	        try {
	            textLines = new short[dis.readShort()][];
	            for (short i = 0; i < textLines.length; ++i) {
	            	textLines[i] = new short[dis.readShort()];
	                for (short j = 0; j < textLines[i].length; ++j) {
	                	textLines[i][j] = dis.readShort();
	                }
	            }
	            dis.close();
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        this.textLength=0;
	        for(int i=0;i<textLines.length;i++) {
	        	// Each glyph costs 4 progress units, matching updateText, which reveals one glyph
	        	// per 4 units.
	        	this.textLength+=textLines[i].length*4;
	        }
	        this.lineIndex=0;
	        this.charIndex=0;
    	} else {
    		textLength=60;
    	}
        this.textProgress=0;
    	if(image>=0)
    		this.textImage = MathUtil.loadImage("/u/tt"+image);
    }
	/**
	 * loading is raised before the file is read.
	 */
	public final void startText(byte map,byte image) {
		loading = true;
    	loadText(map,image);
	}
	public final void drawTextScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if(textImage!=null) {
			UiRenderer.drawImageClipped(g, textImage, 0, 120, 0, Graphics.HCENTER|Graphics.TOP);
		}
    	if(textLines!=null) {
    		// Lines come in pages of 4. Lines before lineIndex%4 on the current page are drawn
    		// whole, and the current line up to charIndex. Each line is centred with 14 px per
    		// glyph, so a 10-glyph line starts at x 50.
    		listSize=lineIndex%4;
    		scrollOffset=(lineIndex/4)*4;
    		g.setColor(0xffffff);
    		for(int i=0;i<=listSize;i++) {
    			if(i==listSize) {
    				for(int j=0;j<=charIndex;j++) {
		    			UiRenderer.drawGlyphs(g, textLines[scrollOffset+i][j],-1,120-textLines[scrollOffset+i].length*7+j*14,124+i*20);
		    		}
    			}
	    		else {
	    			for(int j=0;j<textLines[scrollOffset+i].length;j++) {
		    			UiRenderer.drawGlyphs(g, textLines[scrollOffset+i][j],-1,120-textLines[scrollOffset+i].length*7+j*14,124+i*20);
		    		}
	    		}
	    	}
    	}
    	// The prompt uiSprites[8][4] appears once progress passes the total.
    	if(this.textProgress>this.textLength)
		{
			g.setColor(0xffffff);
			UiRenderer.drawValues(g, uiSprites[8][4], -1, 1, 307,0);
		}
	}
    public final void updateText() {
		// Past the total, a loaded text ends at once, while a screen without text waits for FIRE.
		if(this.textProgress>this.textLength)
		{
			if(textLines!=null) {
				endText();
				return;
			}
			if(GameCanvas.consumeKey(FIRE)) {
				endText();
				return;
			}
		}
		else
		{
			// Holding key 16 adds four times the speed and reveals one glyph per call. Otherwise a
			// glyph appears every time progress reaches a multiple of 4, which at speed 1 is every
			// fourth call.
			if(GameCanvas.isKeyHeld(16)&&textLines!=null) {
				textProgress+=textSpeed<<2;
				charIndex++;
			}
			else {
				textProgress+=textSpeed;
				if (textProgress%4==0) charIndex++;
			}
			if(textLines!=null&&charIndex>=textLines[lineIndex].length)
			{
				charIndex=0;
				lineIndex++;
				// At the end of each 4-line page, or after the last line, the calling thread
				// sleeps for one second so the full page stays visible. After the last line
				// endText runs first.
				if(lineIndex%4==0||lineIndex>=textLines.length)
				{
					if(lineIndex>=textLines.length) {
						endText();
					}
					try{Thread.sleep(1000);
				} catch (Exception e) {}
				}
			}
		}
    }
    /**
     * Clears loading and drops the image and lines. drawTextScreen and updateText check both for
     * null.
     */
    private void endText() {
		loading = false;
    	textImage=null;
		textLines=null;
	}

    /**
     * Opens the standalone shop and pauses PlayScreen. RIGHT_SOFT on the grid clears the pause.
     * listSize comes from shopItems[shopIndex], and resetState zeroes the cursors.
     */
    public final void setup(int currencyType, int shopIndex) {
    	// currencyType and shopIndex must be set before listSize, because updateSelect and
    	// drawSelect read all three.
    	this.currencyType = currencyType;
        this.shopIndex = shopIndex;
    	listSize = ResourceLoader.shopItems[shopIndex].length;
        resetState();
        PlayScreen.paused = true;
        subState = 0;
    }

    /**
     * The same grid rules as updateShop, except that key 8 on row 0 stays put instead of leaving,
     * and prices use the currencyType multiplier.
     */
    public final void updateSelect() {
        switch (subState) {
        case 0:
        	if (GameCanvas.consumeKey(8)) {
                cursor =  (--cursor<0)?0:cursor;
                return;
            }
            if (GameCanvas.consumeKey(4)) {
            	if((cursor+1)*6+selected<listSize)
            		cursor++;
                return;
            }
            if (GameCanvas.consumeKey(2)) {
                selected =  (--selected<0)?  cursor*6+5<listSize-1?5:0 : selected;
                return;
            }
            if (GameCanvas.consumeKey(1)) {
            	if(cursor*6+selected<listSize-1)
            		selected =  (++selected>5)?0:selected;
                return;
            }
            if (GameCanvas.consumeKey(FIRE)&&cursor*6+selected<listSize) {
            	subState=1;
                subCursor = 1;
                amount = GameData.spriteData[ResourceLoader.shopItems[shopIndex][cursor*6+selected][0]][ResourceLoader.shopItems[shopIndex][cursor*6+selected][1]][2]*(currencyType==0?20:1);
                return;
            }
            if (GameCanvas.consumeKey(RIGHT_SOFT)) {
            	PlayScreen.paused=false;
            	return;
            }
            break;
        case 1:
        	if (PlayScreen.showDialog) {
                if (GameCanvas.consumeKey(FIRE|RIGHT_SOFT)) {
                    PlayScreen.showDialog = false;
                    switch(value) {
	                case 1: subState=0;SmsShop.getInstance().open(SmsShop.goldItemIds, 2);PlayScreen.showMenu=true;subState=2;return;
	                case 2: subState=0;return;
                    }
                }
                return;
            }
            if (GameCanvas.consumeKey(2)) {
            	subCursor =  (--subCursor<1)?100:subCursor;
            	amount = subCursor * GameData.spriteData[ResourceLoader.shopItems[shopIndex][cursor*6+selected][0]][ResourceLoader.shopItems[shopIndex][cursor*6+selected][1]][2]*(currencyType==0?20:1);
                return;
            }
            if (GameCanvas.consumeKey(1)) {
            	subCursor =  (++subCursor>100)?1:subCursor;
               	amount = subCursor * GameData.spriteData[ResourceLoader.shopItems[shopIndex][cursor*6+selected][0]][ResourceLoader.shopItems[shopIndex][cursor*6+selected][1]][2]*(currencyType==0?20:1);
               	return;
            }
            if (GameCanvas.consumeKey(FIRE)) {
            	// Type 0 pays in gold and sets value 1 on a shortage, which leads to the SmsShop
            	// offer. Type 1 pays in item kind 5, id 0, and ends with value 2 whether or not it
            	// succeeded, so closing its message returns to the grid. Any other type returns
            	// without buying.
            	switch(currencyType) {
	            	case 0: 
	            		if(GameState.gold<amount)
	                	{
		                	DialogueBox.getInstance().startText(
			                5, "金钱不足！".toCharArray());
		                	value=1;
		                	return;
	                	}
	                	else
	                	{
		                	DialogueBox.getInstance().startText(
			                5, "购买成功！".toCharArray());
		                	GameState.getInstance().addGold(-amount);
		                	GameState.getInstance().addItem(ResourceLoader.shopItems[shopIndex][cursor*6+selected][0],ResourceLoader.shopItems[shopIndex][cursor*6+selected][1],subCursor);
	                	}
	            		break;
	            	case 1:
	            		// Type 1 spends inventory item kind 5, id 0. drawJadeBalance shows the count
	            		// of that same item as the balance.
	            		if(GameState.getInstance().hasItem(5, 0, amount)) {
		            		DialogueBox.getInstance().startText(
			                5, "购买成功！".toCharArray());
		            		GameState.getInstance().removeItem(5, 0, amount);
		                	GameState.getInstance().addItem(ResourceLoader.shopItems[shopIndex][cursor*6+selected][0],ResourceLoader.shopItems[shopIndex][cursor*6+selected][1],subCursor);
		            	}
		            	else
	                	{
		                	DialogueBox.getInstance().startText(
			                5, "翡翠不足！".toCharArray());
	                	}
	            		break;
	            	default:return;
	            	}
            	value=2;
                return;
            }
            if (GameCanvas.consumeKey(RIGHT_SOFT)) {
                subState=0;
                return;
            }
            break;
        case 2:
            // 判断是否允许短信发送
            if (! SmsShop.getInstance().canSendSms()) {
                 PlayScreen.showMenu = false; // 退出支付菜单
                 PlayScreen.getInstance().markRedraw();
                 subState=0;
            }
            break;
        }
    }

    /**
     * Like the tab shop's drawShopPage, but always focused, listing shopItems[shopIndex] in a
     * slightly taller panel, with the currency label, price multiplier and balance chosen by
     * currencyType.
     */
    public final void drawSelect(Graphics g) {
    	switch (subState) {
	        case 0:
	            // 更新说明区域
	        	drawPanel(g, 0x9, 32, 58, 176, 208);
	    		for(byte i=0;i<6;i++) {
	    			for(byte j=0;j<4;j++) {
	    				drawPanel(g,2,50+i*23,86+j*23,24,24);
	    			}
	    		}
	    		for(byte i=0;i<listSize;i++) {
	    			drawFrame(g,ResourceLoader.shopItems[shopIndex][i][0],ResourceLoader.shopItems[shopIndex][i][1],62+(i%6)*23,98+(i/6)*23);
	    		}
                drawPanel(g, 0x1, 38, 185, 164, 51);
               	 // 绘制光标
                g.setColor(0xf7ff5c);
                g.drawRect(49 + selected * 23, 85 + cursor * 23, 25, 25);
                //物品说明
                unitKind = ResourceLoader.shopItems[shopIndex][cursor*6+selected][0];
                unitId = ResourceLoader.shopItems[shopIndex][cursor*6+selected][1];
                drawColorIcon(g,unitKind, unitId, 43, 192, 0);
                
                UiRenderer.drawNumber(g, GameData.spriteData[unitKind][unitId][1], 120, 194,1,24);
                UiRenderer.drawValues(g, uiSprites[1][0], 1, 122, 192,0);
                switch(currencyType) {
                case 0:
                	UiRenderer.drawValues(g, uiSprites[3][8], 0, 140, 192,0);
                	break;
                case 1:
                	drawIcon(g, 25, 153, 194);
                	break;
                }
                UiRenderer.drawNumber(g, GameData.spriteData[unitKind][unitId][2]*(currencyType==0?20:1), 166, 198,1,6);
                
            	for(byte i=0;i<GameData.spriteData[unitKind][unitId][4];i++) {
            		
                	UiRenderer.drawValues(g, uiSprites[2][GameData.spriteData[unitKind][unitId][5+(i<<1)]], 1, 53+(i&1)*70, 207+(i/2)*15,0);
             	   
                	UiRenderer.drawIcon(g, 1, 90+(i&1)*70, 213+(i/2)*15,2,10);
                	UiRenderer.drawNumber(g, GameData.spriteData[unitKind][unitId][6+(i<<1)], 90+(i&1)*70, 213+(i/2)*15,2,6);
            	}
            	switch(currencyType) {
            	case 0:drawGold(g);break;
            	case 1:drawJadeBalance(g);break;
            	}
	            break;
	        
	        case 1: // 购买数量对话框
	            drawPanel(g, 0x7, 59, 112, 122, 96);
	            UiRenderer.drawValues(g, uiSprites[3][7], 1, 120, 134,3);
	
	            UiRenderer.drawValues(g, GameData.frameData[ResourceLoader.shopItems[shopIndex][cursor*6+selected][0]][ResourceLoader.shopItems[shopIndex][cursor*6+selected][1]], 0,120, 156, 3);
	             // 单价
	            UiRenderer.drawValues(g, uiSprites[3][3], 1, 82, 162,0);
	
	
	            UiRenderer.drawValues(g, uiSprites[3][4], 1, 82,183,0);
	            // 选择框
	            switch (currencyType) {
		            // For type 1, a small currency icon is drawn beside the total.
		            case 1:
		            	drawIcon(g, 25, 116, 183);
		            	break;
	            }
	            drawIcon(g, 13, 117, 163);
	            drawIcon(g, 14, 161, 163);
	            UiRenderer.drawNumber(g,subCursor,144,168,1,3);
	            // 金钱
	            UiRenderer.drawNumber(g,amount,155,189,1,3);   
	            break;
    	}
    }
}
