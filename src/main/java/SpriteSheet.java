import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Sprite loaded from a "/n/" resource. It has no per-tick behaviour, and it counts as on screen
 * whenever it is not hidden.
 */
public final class SpriteSheet extends Sprite {
   private SpriteSheet(Image image, byte[][] boundingBoxes, byte[][][] sequences, byte[][] frameParts) {
      super(image, boundingBoxes, sequences, frameParts, null);
   }

   public final void reset() {
      this.updateAnimation();
   }

   public final void readExtra(byte[] data) {
   }

   public final void update() {
   }

   public final boolean isOnScreen() {
      if(!this.hidden) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns null if reading throws IOException. Every count in the file is an unsigned byte, so
    * each table holds at most 255 entries.
    */
   public static SpriteSheet load(String resourceName) {
      SpriteSheet fx = null;

      try {
         DataInputStream in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/n/" + resourceName + ".hy"));
         int len = in.readUnsignedByte();
         byte[][] boundingBoxes = new byte[len][4];

         for(int k = 0; k < len; ++k) {
            for(int l = 0; l < 4; ++l) {
               boundingBoxes[k][l] = in.readByte();
            }
         }

         // Each sequence is stored as its own count followed by rows of four signed bytes.
         len = in.readUnsignedByte();
         byte[][][] sequences = new byte[len][][];

         for(int k = 0; k < sequences.length; ++k) {
            len = in.readUnsignedByte();
            sequences[k] = new byte[len][4];

            for(int l = 0; l < len; ++l) {
               for(int j = 0; j < 4; ++j) {
                  sequences[k][l][j] = in.readByte();
               }
            }
         }

         len = in.readUnsignedByte();
         byte[][] frameParts = new byte[len][];

         for(int k = 0; k < len; ++k) {
            // Frame parts are run-length encoded. For example, span 4 with bytes [2,1,7,9] expands
            // to [7,7,9]. With an odd span, the last byte is read but never used.
            int partSpan = in.readUnsignedByte();
            byte[] tempData = new byte[partSpan];
            int numParts = 0;

            // first half holds run lengths, second half the values to repeat
            for(int j = 0; j < partSpan; ++j) {
               tempData[j] = in.readByte();
               if(j < partSpan >> 1) {
                  numParts += tempData[j];
               }
            }

            frameParts[k] = new byte[numParts];
            int writeIndex = 0;

            for(int j = 0; j < partSpan >> 1; ++j) {
               for(int n = 0; n < tempData[j]; ++n) {
                  frameParts[k][writeIndex++] = tempData[(partSpan >> 1) + j];
               }
            }
         }

         in.close();
         // The image is loaded only after the whole table file has been parsed.
         Image resImage = MathUtil.loadImage("/n/" + resourceName);
         fx = new SpriteSheet(resImage, boundingBoxes, sequences, frameParts);
      } catch (IOException e) {
      }

      return fx;
   }
}
