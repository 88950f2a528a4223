/*
 * Runs the title screen as a small state machine: state 0 is the main menu, and picking an item
 * moves to the state numbered by its id, such as slot selection, volume, map list, info list, quit
 * confirmation or opening a link. enter builds the item list once, loads the title image and save
 * slot data, then returns to state 0. update reads keys and changes state, while render draws
 * whatever the current state shows. setState resets the sub-state and cursor and requests a
 * redraw, so every state opens on its first option.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements GameScreen {
   /**
    * Indexed by menu item id; row 0 is a placeholder because ids start at 1.
    */
   public static final short[][] tileGroups = new short[][]{
      {0},
      {86, 87, 84, 85},
      {18, 19},
      {48, 49},
      {88, 89},
      {50, 37},
      {90, 91, 92, 93},
      {94, 8, 95, 93},
      {75, 75, 84, 85, 59, 96},
      {76, 77, 125, 126},
      {97, 98, 99, 100},
      {101, 102, 84, 85, 59, 96},
      {103, 104, 97, 98},
      {103, 104, 97, 98},
      {127, 128, 59, 96}
   };
   private static final byte[] frameOffsets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private byte state;
   private byte subState;
   private int cursor;
   private byte selected;
   private int tick;
   /**
    * Being static and built only while null, the list made on the first enter is kept for later
    * visits.
    */
   private static byte[] menuItems;
   private static MenuScreen instance;
   public static String[] infoTexts = new String[]{
      "<游戏名称>", "杀破狼", "版本：1.00", "", "<客服电话>", "000-0000", "0000-000", "<客服邮箱>", "help@stud", "io.example", "", "<监制>", "张三", "<策划>", "李四", "王五", "<程序>", "赵六", "<美术>", "孙七", "周八", "<音乐>", "吴九", "<测试>", "郑十", "钱一", "陈二", "何丁"
   };

   private MenuScreen() {
   }

   public static MenuScreen getInstance() {
      if (instance == null) {
         instance = new MenuScreen();
      }

      return instance;
   }

   /**
    * Only the hero image is released; enter() reloads it when it finds it null.
    */
   public final void dispose() {
      SplashScreen.heroImage = null;
   }

   public final void enter() {
      // Entries 6 and 7 are only shown when the matching link is configured
      if (menuItems == null) {
         if (SmsShop.channel.equals("")) {
            if (SmsShop.gameName.equals("")) {
               menuItems = new byte[]{1, 2, 3, 4, 5};
            } else {
               menuItems = new byte[]{1, 7, 2, 3, 4, 5};
            }
         } else if (SmsShop.gameName.equals("")) {
            menuItems = new byte[]{1, 6, 2, 3, 4, 5};
         } else {
            menuItems = new byte[]{1, 6, 7, 2, 3, 4, 5};
         }
      }

      if (SplashScreen.heroImage == null) {
         SplashScreen.heroImage = MathUtil.loadImage("/l/cv");
      }

      GameMenu.needsRedraw = true;
      ResourceLoader.getInstance().loadWorldNodes();
      ResourceLoader.getInstance().loadSlotData("spl_lv");
      this.setState(0);
   }

   public final void render(Graphics graphics) {
      switch (this.state) {
         case 0:
            // Clears the full 240 by 320 area before drawing the image centred at 120, 160.
            UiRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);
            if (SplashScreen.heroImage != null) {
               UiRenderer.drawImageClipped(graphics, SplashScreen.heroImage, 0, 120, 160, 3);
            }

            for(byte index = 0; index < menuItems.length; index = (byte)(index + 1)) {
               if (this.selected == index) {
                  GameMenu.getInstance();
                  // Items are spread over 180 pixels from 61; with five items the icons sit at 61,
                  // 97, 133, 169 and 205, and each label is drawn 10 pixels lower.
                  GameMenu.drawIcon(graphics, 7, 60, 61 + 180 * index / menuItems.length);
               } else {
                  GameMenu.getInstance();
                  GameMenu.drawIcon(graphics, 6, 60, 61 + 180 * index / menuItems.length);
               }

               UiRenderer.drawValues(graphics, tileGroups[menuItems[index]], frameOffsets[menuItems[index]], 120, 71 + 180 * index / menuItems.length, 2);
            }
            break;
         case 1:
            GameMenu.getInstance().drawSubMenu(graphics, this.subState, this.cursor);
            break;
         case 2:
            GameMenu.getInstance().drawVolumeScreen(graphics);
            break;
         case 3:
            GameMenu.getInstance().drawMapList(graphics, this.cursor);
            break;
         case 4:
            GameMenu.getInstance().drawInfoList(graphics, this.cursor);
            break;
         case 5:
            GameMenu.getInstance().drawPanel(graphics, 9, 32, 58, 176, 204);
            UiRenderer.drawValues(
               graphics,
               GameMenu.uiSprites[7][12],
               0,
               120,
               150,
               2
            );
      }
   }

   public final void update() {
      // Any held key forces a redraw for this frame.
      if (GameCanvas.keyState != 0) {
         GameMenu.needsRedraw = true;
      }

      // tick counts from 0 to 31 and then wraps.
      this.tick = ++this.tick > 31 ? 0 : this.tick;
      switch (this.state) {
         case 0:
            if (GameCanvas.consumeKey(8)) {
               // The selection wraps around at both ends of the list.
               this.selected = --this.selected < 0 ? (byte)(menuItems.length - 1) : this.selected;
            } else if (GameCanvas.consumeKey(4)) {
               this.selected = ++this.selected >= menuItems.length ? 0 : this.selected;
            } else if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(4096)) {
               // The item id is used directly as the next state, so ids 1 to 7 must match the
               // cases in render and update.
               this.setState(menuItems[this.selected]);
            }
            break;
         case 1:
            // subState 0 picks one of two save slots, 1 offers to continue or delete an occupied
            // slot, and 2 confirms the delete.
            switch (this.subState) {
               case 0:
                  if (GameCanvas.consumeKey(8)) {
                     this.cursor = 0;
                  } else if (GameCanvas.consumeKey(4)) {
                     this.cursor = 1;
                  } else if (GameCanvas.consumeKey(4112)) {
                     // The chosen slot index is kept in emptyMarker so that the later sub-states
                     // know which slot to load or clear.
                     ResourceLoader.emptyMarker = (byte)this.cursor;
                     // A zero first field marks the slot as empty, so a new game starts from
                     // freshly loaded config and a reset GameState.
                     if (ResourceLoader.saveSlots[ResourceLoader.emptyMarker][0] == 0) {
                        ResourceLoader.getInstance().loadConfig();
                        GameState.resetInstance();
                        GameCanvas.getInstance().setNextScreen(PlayScreen.getInstance());
                        PlayScreen.getInstance().changeMode(0);
                     } else {
                        this.cursor = 0;
                        this.subState = 1;
                     }
                  } else if (GameCanvas.consumeKey(8192)) {
                     this.setState(0);
                  }
                  break;
               case 1:
                  if (GameCanvas.consumeKey(8)) {
                     this.cursor = 0;
                  } else if (GameCanvas.consumeKey(4)) {
                     this.cursor = 1;
                  } else if (GameCanvas.consumeKey(8192)) {
                     this.subState = 0;
                     // Going back puts the cursor on the slot that was chosen.
                     this.cursor = ResourceLoader.emptyMarker;
                  } else if (GameCanvas.consumeKey(4112)) {
                     switch (this.cursor) {
                        case 0:
                           // Slot 0 loads spl_1 and slot 1 loads spl_2; any other marker starts
                           // play without loading slot data.
                           switch (ResourceLoader.emptyMarker) {
                              case 0:
                                 ResourceLoader.getInstance().loadSlotData("spl_1");
                                 break;
                              case 1:
                                 ResourceLoader.getInstance().loadSlotData("spl_2");
                           }

                           GameCanvas.getInstance().setNextScreen(PlayScreen.getInstance());
                           PlayScreen.getInstance().changeMode(0);
                           break;
                        case 1:
                           this.subState = 2;
                           // The confirmation opens with cursor 1, the option that returns without
                           // deleting.
                           this.cursor = 1;
                     }
                  }
                  break;
               case 2:
                  if (GameCanvas.consumeKey(8)) {
                     this.cursor = 0;
                  } else if (GameCanvas.consumeKey(4)) {
                     this.cursor = 1;
                  } else if (GameCanvas.consumeKey(8192)) {
                     this.cursor = 0;
                     this.subState = 1;
                  } else if (GameCanvas.consumeKey(4112)) {
                     switch (this.cursor) {
                        case 0:
                           // Clearing the first field marks the slot as empty; the slot table is
                           // then written under spl_lv, the name enter loads from.
                           ResourceLoader.saveSlots[ResourceLoader.emptyMarker][0] = 0;
                           ResourceLoader.getInstance().saveSlotData("spl_lv");
                           this.cursor = ResourceLoader.emptyMarker;
                           this.subState = 0;
                           break;
                        case 1:
                           this.subState = 1;
                           this.cursor = 1;
                     }
                  }
            }
            break;
         case 2:
            if (GameCanvas.consumeKey(12304)) {
               this.setState(0);
            }

            GameMenu.getInstance();
            // GameMenu handles the volume changes every frame while this state is shown.
            GameMenu.adjustVolume();
            break;
         case 3:
            if (GameCanvas.consumeKey(4)) {
               // The cursor is capped at the map count minus 8, or at 0 when there are 8 or fewer
               // maps; with 10 maps it tops out at 2.
               this.cursor = ++this.cursor > GameMenu.mapData.length - 8
                  ? (GameMenu.mapData.length - 8 > 0 ? (byte)(GameMenu.mapData.length - 8) : 0)
                  : this.cursor;
            } else if (GameCanvas.consumeKey(8)) {
               this.cursor = --this.cursor < 0 ? 0 : this.cursor;
            } else if (GameCanvas.consumeKey(8192)) {
               this.setState(0);
            }
            break;
         case 4:
            if (GameCanvas.consumeKey(4)) {
               // The cap here is the count minus 5, so the 28 info strings give a highest cursor
               // of 23.
               this.cursor = ++this.cursor > infoTexts.length - 5
                  ? (infoTexts.length - 5 > 0 ? (byte)(infoTexts.length - 5) : 0)
                  : this.cursor;
            } else if (GameCanvas.consumeKey(8)) {
               this.cursor = --this.cursor < 0 ? 0 : this.cursor;
            } else if (GameCanvas.consumeKey(8192)) {
               this.setState(0);
            }
            break;
         case 5:
            if (GameCanvas.consumeKey(4096) || GameCanvas.consumeKey(16)) {
               GameCanvas.getInstance().quit();
            } else if (GameCanvas.consumeKey(8192)) {
               this.setState(0);
            }
            break;
         case 6:
            // The link states draw nothing: update returns to the main menu first and then opens
            // the link if one is set.
            this.setState(0);
            if (SmsShop.channel != null && !SmsShop.channel.equals("")) {
               GameCanvas.getInstance().openUrl(SmsShop.channel);
            }
            break;
         case 7:
         case 8:
         case 11:
            this.setState(0);
            if (SmsShop.gameName != null && !SmsShop.gameName.equals("")) {
               GameCanvas.getInstance().openUrl(SmsShop.gameName);
            }
      }
   }

   private void setState(int newState) {
      GameMenu.needsRedraw = true;
      this.state = (byte)newState;
      this.subState = 0;
      this.cursor = 0;
   }
}
