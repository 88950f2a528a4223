/*
 * Loads item and record tables from bundled resources and uses them to apply item bonuses, look up
 * colours and spawn stage drops. Each spriteData entry holds a frame id in slot 0, a palette index
 * in slot 3 and a pair count n in slot 4, followed by n key/value pairs starting at slot 5.
 * loadFrames must run before any of the static lookups. spawnDrops both adds items to GameState
 * and queues a visual effect in EntityList.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {
   public static short[][][] spriteData;
   public static short[][][] frameData;
   public static final int[] palette = new int[]{16777215, 65280, 13138687, 16770841, 0};
   public static byte[][] recordData;
   private static GameData instance;

   private GameData() {
   }

   public static GameData getInstance() {
      if (instance == null) {
         instance = new GameData();
      }

      return instance;
   }

   /**
    * item[0] is a group and item[1] an entry, and group 0 is the placeholder set up by loadFrames,
    * so a zero group adds nothing; each pair adds its value to the stat its key names.
    */
   public static void applyBonus(short[] item) {
      if (item[0] != 0) {
         for(int i = 0; i < spriteData[item[0]][item[1]][4]; i++) {
            GameState.stats[spriteData[item[0]][item[1]][i * 2 + 5]] += spriteData[item[0]][item[1]][i * 2 + 6];
         }
      }
   }

   public final void loadRecords() {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d/we.hy"));

      try {
         // A short count of records is followed by three bytes per record; if a read fails the
         // method returns and recordData stays partly filled.
         recordData = new byte[stream.readShort()][3];

         for(int i = 0; i < recordData.length; i++) {
            for(byte j = 0; j < 3; j = (byte)(j + 1)) {
               recordData[i][j] = stream.readByte();
            }
         }
         stream.close();
      } catch (IOException e) {
         return;
      }
   }

   public final void loadFrames() {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d/i.hy"));
         spriteData = new short[7][][];
         frameData = new short[7][][];
         // Group 0 is not read from the stream; it holds a single zero entry so that index 0 can
         // stand for an empty item.
         frameData[0] = new short[][]{{0}};
         spriteData[0] = new short[][]{{0}};

         for(int group = 1; group < 7; group++) {
            // Counts are read with the signed readByte, so a group holds at most 127 entries; the
            // reads must match the file layout exactly, with all frame tables of a group first and
            // then its sprite tables.
            frameData[group] = new short[stream.readByte()][];

            for(int i = 0; i < frameData[group].length; i++) {
               frameData[group][i] = new short[stream.readShort()];

               for(short j = 0; j < frameData[group][i].length; j++) {
                  frameData[group][i][j] = stream.readShort();
               }
            }

            spriteData[group] = new short[frameData[group].length][];

            for(int i = 0; i < frameData[group].length; i++) {
               spriteData[group][i] = new short[stream.readByte()];

               for(int j = 0; j < spriteData[group][i].length; j++) {
                  spriteData[group][i][j] = stream.readShort();
               }
            }
         }

         stream.close();
      } catch (IOException e) {
      }
   }

   public static int findIndex(int group, int entry, int key) {
      // Returns the pair index, not the array slot; the matching value sits at 6 + 2 * result.
      for(int i = 0; i < spriteData[group][entry][4]; i++) {
         if (spriteData[group][entry][5 + i * 2] == key) {
            return i;
         }
      }

      return -1;
   }

   public static int getColor(int group, int entry) {
      return palette[spriteData[group][entry][3]];
   }

   public static void spawnDrops(int stage, Sprite source) {
      for(int i = 0; i < ResourceLoader.stageRects[stage].length; i++) {
         int roll;
         // Each entry drops with a chance of entry[3] per thousand
         if ((roll = MathUtil.randomRange(0, 999)) < ResourceLoader.stageRects[stage][i][3]) {
            // Each drop is placed at a random angle and a radius of 10 to 20 around the source,
            // and the products with the trig results are divided by 1024 through the shift.
            int radius = MathUtil.randomRange(10, 20);
            int angle = MathUtil.randomRange(0, 359);
            // Group 6 always uses frame 42, while other groups take the frame from slot 0 of their
            // entry.
            short frame = ResourceLoader.stageRects[stage][i][0] == 6
               ? 42
               : spriteData[ResourceLoader.stageRects[stage][i][0]][ResourceLoader.stageRects[stage][i][1]][0];
            // The lifetime is the animation length plus four ticks per entry index, so the third
            // entry (i = 2) stays 8 ticks longer.
            Projectile effect;
            (
                  effect = new Projectile(
                     GameMenu.sprite,
                     frame,
                     0,
                     0,
                     source.x + (radius * MathUtil.cosDegrees(angle) >> 10),
                     source.y + (radius * MathUtil.sinDegrees(angle) >> 10),
                     GameMenu.sprite.getTotalTicks(frame) + (i << 2),
                     0
                  )
               )
               .setAction(3, 2, 0, 0);
            // The amount ranges from base up to just under twice the base, scaled by how high the
            // roll came within the chance; with base 4, chance 200 and roll 150 it is 4*150/200 +
            // 4 = 7.
            int amount = ResourceLoader.stageRects[stage][i][2] * roll / ResourceLoader.stageRects[stage][i][3] + ResourceLoader.stageRects[stage][i][2];
            GameState.getInstance().addItem(ResourceLoader.stageRects[stage][i][0], ResourceLoader.stageRects[stage][i][1], amount);
            effect.setCell(ResourceLoader.stageRects[stage][i][0], ResourceLoader.stageRects[stage][i][1], amount);
            EntityList.getInstance().add(effect);
         }
      }
   }
}
