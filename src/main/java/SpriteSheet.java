/*
 * Loads an image-based Sprite from a resource of byte-sized tables and adds no behaviour beyond a
 * visibility check and an animation reset. load reads region sizes, frame parts and run-length
 * encoded sequences, then the image, and hands them all to the Sprite constructor with null as the
 * last argument.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSheet extends Sprite {
   private SpriteSheet(Image image, byte[][] frameSizes, byte[][][] frameParts, byte[][] sequences) {
      super(image, frameSizes, frameParts, sequences, null);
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

   public static SpriteSheet load(String resourceName) {
      SpriteSheet fx = null;

      try {
         // Each count is one unsigned byte, so there are at most 255 regions, frames and
         // sequences, and each frame and sequence holds at most 255 entries. An IOException leaves
         // fx null and isn't reported.
         DataInputStream in = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/n/" + resourceName + ".hy"));
         int len = in.readUnsignedByte();
         byte[][] frameSizes = new byte[len][4];

         for(int k = 0; k < len; ++k) {
            for(int l = 0; l < 4; ++l) {
               frameSizes[k][l] = in.readByte();
            }
         }

         // Each frame is stored as its part count followed by rows of four signed bytes.
         len = in.readUnsignedByte();
         byte[][][] frameParts = new byte[len][][];

         for(int k = 0; k < frameParts.length; ++k) {
            len = in.readUnsignedByte();
            frameParts[k] = new byte[len][4];

            for(int l = 0; l < len; ++l) {
               for(int j = 0; j < 4; ++j) {
                  frameParts[k][l][j] = in.readByte();
               }
            }
         }

         len = in.readUnsignedByte();
         byte[][] sequences = new byte[len][];

         for(int k = 0; k < len; ++k) {
            // Sequences are run-length encoded. For example, span 4 with bytes [2,1,7,9] expands
            // to [7,7,9]. With an odd span, the last byte is read but never used.
            int partSpan = in.readUnsignedByte();
            byte[] tempData = new byte[partSpan];
            int numParts = 0;

            // first half holds run lengths, second half the values to repeat
            for(int j = 0; j < partSpan; ++j) {
               tempData[j] = in.readByte();
               if(j < partSpan >> 1) {
                  // numParts sums only the run lengths, so the array fits the expansion exactly.
                  numParts += tempData[j];
               }
            }

            sequences[k] = new byte[numParts];
            int writeIndex = 0;

            // partSpan >> 1 rounds down, so the value for run j sits at index half plus j.
            for(int j = 0; j < partSpan >> 1; ++j) {
               for(int n = 0; n < tempData[j]; ++n) {
                  sequences[k][writeIndex++] = tempData[(partSpan >> 1) + j];
               }
            }
         }

         in.close();
         Image resImage = MathUtil.loadImage("/n/" + resourceName);
         fx = new SpriteSheet(resImage, frameSizes, frameParts, sequences);
      } catch (IOException e) {
      }

      return fx;
   }
}
