/*
 * Provides the small system font with its derived metrics, and maps inline colour-code characters
 * to RGB values for text drawing.
 */
import javax.microedition.lcdui.Font;

public final class GameFont {
   /**
    * In MIDP, face 0, style 0 and size 8 are the system face, plain style and small size; the
    * width of a CJK character gives the full-width cell size.
    */
   public static final Font font = Font.getFont(0, 0, 8);
   public static final byte fontHeight = (byte)font.getHeight();
   public static final byte charWidth = (byte)font.charWidth('我');
   public static final byte halfHeight = (byte)(fontHeight >> 1);

   // Maps a colour code character to an RGB value, falling back to the given default
   public static final int getColor(char code, int defaultColor) {
      switch (code) {
         case '0':
            return 16777215;
         case '1':
            return 16711680;
         case '2':
            return 16776960;
         case '3':
            return 1113706;
         case '4':
            return 11710458;
         case '5':
            return 65280;
         case '6':
            return 13138687;
         case '7':
            return 16770841;
         case 'd':
            return defaultColor;
         default:
            return defaultColor;
      }
   }
}
