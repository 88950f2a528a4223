/*
 * An AnimatedSprite that finds the visible sprite under a point and swaps equipment frame sets
 * when the equipped record changes. create loads the frames, then parts 0 and 1, then the
 * equipment parts through updateIcons.
 */
import javax.microedition.lcdui.Graphics;

public final class TargetSelector extends AnimatedSprite {
   private byte weaponLevel = -1;
   private byte armorLevel = -1;
   public Sprite meleeTarget;
   public Sprite rangedTarget;

   public final void readExtra(byte[] data) {
   }

   public final void drawCurrent(Graphics g) {
      super.drawCurrent(g);
      this.drawEffect(g);
   }

   public final void update() {
   }

   public final void reset() {
      this.updateAnimation();
   }

   /**
    * Clears both results, then scans visibleIndex in order and stops at the first collision: type
    * 2 sets rangedTarget, and types 4 and 5 set meleeTarget, so at most one of them is non-null.
    */
   public final boolean hitsSprite(int px, int py) {
      PlayScreen battle = PlayScreen.getInstance();
      ResourceLoader map = ResourceLoader.getInstance();
      this.meleeTarget = null;
      this.rangedTarget = null;

      for(int i = 0; i < PlayScreen.visibleCount; ++i) {
         switch(map.frames[battle.visibleIndex[i]].type) {
         case 2:
            if(this.collidesAt(px, py, map.frames[battle.visibleIndex[i]])) {
               this.rangedTarget = map.frames[battle.visibleIndex[i]];
               return true;
            }
            break;
         case 4:
         case 5:
            if(this.collidesAt(px, py, map.frames[battle.visibleIndex[i]])) {
               this.meleeTarget = map.frames[battle.visibleIndex[i]];
               return true;
            }
         case 3:
         }
      }

      return false;
   }

   public static TargetSelector create(String basePath) {
      TargetSelector selector = new TargetSelector();
      selector.loadFrames(basePath);
      selector.loadParts();
      return selector;
   }

   private void loadParts() {
      this.setPart(0, FrameSet.load("h"));
      this.setPart(1, FrameSet.load("s"));
      this.updateIcons();
   }

   public final void updateIcons() {
      // Does nothing unless equipped[1][0] is non-zero; parts 2 and 3 reload only when the
      // record's byte differs from the cached level, and the starting -1 forces the first load for
      // any non-negative value.
      if(GameState.equipped[1][0] != 0) {
         if(GameData.recordData[GameState.equipped[1][1]][0] != this.weaponLevel) {
            this.weaponLevel = GameData.recordData[GameState.equipped[1][1]][0];
            this.setPart(2, FrameSet.load("w" + this.weaponLevel));
         }

         if(GameData.recordData[GameState.equipped[1][1]][1] != this.armorLevel) {
            this.armorLevel = GameData.recordData[GameState.equipped[1][1]][1];
            this.setPart(3, FrameSet.load("e" + this.armorLevel));
         }

      }
   }
}
