/*
 * A Sprite that hides itself in readExtra and does nothing on update, reset or draw.
 */
import javax.microedition.lcdui.Graphics;

public final class StaticSprite extends Sprite {
   public final void readExtra(byte[] data) {
      this.hidden = true;
   }

   public final void update() {
   }

   public final void reset() {
   }

   public final void drawCurrent(Graphics g) {
   }
}
