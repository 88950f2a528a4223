/*
 * Loads a sprite image with two short tables from a binary resource and draws one frame as a list
 * of parts cut from that image. The first table holds four values per region, and the second lists
 * each frame's parts as rows of region index, flags and x and y offsets. load builds the instance,
 * and draw walks one frame's rows; release drops all three references.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {
   /**
    * One row of four shorts per region: columns 2 and 3 go first to drawRegionFit, then columns 1
    * and 0, and columns 0 and 1 also shift the draw point.
    */
   private short[][] framePositions;
   private short[][][] frameParts;
   public Image image;
   /**
    * flags, drawX, drawY and partIndex are scratch values that draw rewrites for each part.
    */
   private short flags;
   private int drawX;
   private int drawY;
   private int partIndex;

   private FrameSet(Image image, short[][] framePositions, short[][][] frameParts) {
      this.framePositions = framePositions;
      this.frameParts = frameParts;
      this.image = image;
   }

   public static FrameSet load(String resourceName) {
      FrameSet sprite = null;
      // Read order is region count, four shorts per region, frame count, then for each frame a
      // part count and four shorts per part; an IOException is printed and load returns null.
      DataInputStream in = new DataInputStream(GameCanvas.getInstance().getClass().getResourceAsStream("/c/" + resourceName + ".hy"));

      try {
         int len = in.readUnsignedByte();
         short[][] framePositions = new short[len][4];

         for(int i = 0; i < len; ++i) {
            for(int j = 0; j < 4; ++j) {
               framePositions[i][j] = in.readShort();
            }
         }

         len = in.readUnsignedByte();
         short[][][] frameParts = new short[len][][];

         for(int i = 0; i < frameParts.length; ++i) {
            int len2 = in.readUnsignedByte();
            frameParts[i] = new short[len2][4];

            for(int j = 0; j < len2; ++j) {
               for(int k = 0; k < 4; ++k) {
                  frameParts[i][j][k] = in.readShort();
               }
            }
         }

         in.close();
         Image resImage = MathUtil.loadImage("/c/" + resourceName);
         sprite = new FrameSet(resImage, framePositions, frameParts);
      } catch (IOException e) {
         e.printStackTrace();
      }

      return sprite;
   }

   public final void draw(Graphics g, int frameIndex, int x, int y) {
      for(int i = 0; i < this.frameParts[frameIndex].length; ++i) {
         this.partIndex = this.frameParts[frameIndex][i][0];
         this.flags = this.frameParts[frameIndex][i][1];
         this.drawX = x + this.frameParts[frameIndex][i][2];
         this.drawY = y + this.frameParts[frameIndex][i][3];
         // Flags above 3 and flags 0 to 3 shift by different columns: flags 2 at y 100 with offset
         // 10 and column 0 of 16 draws at y 94, while flags 6 leave x unchanged because column 0
         // is taken off and then added back.
         if(this.flags > 3) {
            this.drawX -= this.framePositions[this.partIndex][0];
            if((this.flags & 2) != 0) {
               this.drawX += this.framePositions[this.partIndex][0];
            }

            if((this.flags & 1) != 0) {
               this.drawY -= this.framePositions[this.partIndex][1];
            }
         } else {
            if((this.flags & 1) != 0) {
               this.drawX -= this.framePositions[this.partIndex][1];
            }

            if((this.flags & 2) != 0) {
               this.drawY -= this.framePositions[this.partIndex][0];
            }
         }

         UiRenderer.drawRegionFit(g, this.image, this.framePositions[this.partIndex][2], this.framePositions[this.partIndex][3], this.framePositions[this.partIndex][1], this.framePositions[this.partIndex][0], this.flags, this.drawX, this.drawY);
      }

   }

   public final void release() {
      this.image = null;
      this.framePositions = null;
      this.frameParts = null;
   }
}
