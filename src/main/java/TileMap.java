/*
 * Draws a two-layer map of 16-pixel tiles through an off-screen ring buffer a little larger than
 * the 240x320 viewport. loadMap reads the cell data and tile images and marks the buffer for a
 * full repaint. moveView is then given each new view position: after a reload or a large jump it
 * repaints everything through recenter, and otherwise it draws only the tile columns and rows that
 * scrolled into view, at wrapped buffer positions. render copies the buffer to the screen in up to
 * four pieces so the wrap seam never shows. One shared instance comes from getInstance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   public byte mapId;
   /**
    * Two bytes per map cell, one for each layer.
    */
   private byte[] tileData;
   /**
    * One flag byte per map cell, read through flagAt.
    */
   private byte[] tileFlags;
   private int mapWidth;
   private int mapHeight;
   private int atlasColumns;
   private int overlayColumns;
   public static byte tileWidth;
   public static byte tileHeight;
   public int pixelWidth;
   public int pixelHeight;
   public String terrainPath;
   public String overlayPath;
   public Image terrainImage;
   public Image overlayImage;
   private static TileMap instance;
   /**
    * Tile-aligned map pixel position of the buffer's first column and row; moveView keeps lastX
    * within bufferOffsetX pixels to the right of viewX, and lastY within bufferOffsetY pixels
    * below viewY.
    */
   private int viewX;
   private int viewY;
   private int viewportWidth;
   private int viewportHeight;
   private int bufferPixelWidth;
   private int bufferPixelHeight;
   private int bufferTilesX;
   private int bufferTilesY;
   /**
    * The last requested view position, not tile-aligned, from which render starts copying.
    */
   private int lastX;
   private int lastY;
   /**
    * Pixel width and height of the extra columns and rows beyond the viewport, which give room to
    * scroll before new tiles are needed.
    */
   private int bufferOffsetX;
   private int bufferOffsetY;
   private Graphics bufferGraphics;
   private Image buffer;
   private boolean needsRedraw = true;

   // the two high bits of a tile byte select its transform
   private static int decodeTransform(int raw) {
      // Bit 128 alone gives 1, bit 64 alone gives 2, both give 3, and neither gives 0; the result
      // is passed through as the draw transform.
      if((raw & 128) != 0) {
         if((raw & 64) != 0) {
            return 3;
         }

         return 1;
      } else {
         if((raw & 64) != 0) {
            return 2;
         }

         return 0;
      }
   }

   private void createBuffer(int extraColumns, int extraRows) {
      this.viewportWidth = 240;
      this.viewportHeight = 320;
      // Rounds the viewport to whole tiles and adds the margin: with 16-pixel tiles and margins of
      // 2, this gives (240+8)/16+2 = 17 columns (272 px) and (320+8)/16+2 = 22 rows (352 px).
      this.bufferTilesX = (this.viewportWidth + (tileWidth >> 1)) / tileWidth + extraColumns;
      this.bufferTilesY = (this.viewportHeight + (tileHeight >> 1)) / tileHeight + extraRows;
      this.bufferPixelWidth = this.bufferTilesX * tileWidth;
      this.bufferPixelHeight = this.bufferTilesY * tileHeight;
      this.bufferOffsetX = extraColumns * tileWidth;
      this.bufferOffsetY = extraRows * tileHeight;
      this.buffer = Image.createImage(this.bufferPixelWidth, this.bufferPixelHeight);
      this.bufferGraphics = this.buffer.getGraphics();
   }

   public final void moveView(int x, int y) {
      // Division-free test of |dx|/bufferWidth + |dy|/bufferHeight > 1; with a 272x352 buffer, a
      // 300-pixel horizontal jump forces a full repaint.
      if(Math.abs(x - this.lastX) * this.bufferPixelHeight + Math.abs(y - this.lastY) * this.bufferPixelWidth > this.bufferPixelHeight * this.bufferPixelWidth) {
         this.needsRedraw = true;
      }

      if(this.needsRedraw) {
         this.recenter(x, y);
         this.needsRedraw = false;
      } else {
         this.lastX = x;
         this.lastY = y;
         if(x > this.viewX + this.bufferOffsetX) {
            // Each new column on the right is one full buffer width ahead of viewX, so it goes
            // into the buffer column that the leftmost tile is leaving.
            while(this.lastX > this.viewX + this.bufferOffsetX) {
               this.drawColumn(this.nextColumn(), this.tileRow(), this.tilesToBottomEdge(), this.bufferX(), this.bufferY());
               this.viewX += tileWidth;
            }
         } else if(x < this.viewX) {
            do {
               // Moving left steps viewX back first, so the column drawn is the one now at the
               // left edge.
               this.viewX -= tileWidth;
               this.drawColumn(this.tileColumn(), this.tileRow(), this.tilesToBottomEdge(), this.bufferX(), this.bufferY());
            } while(this.lastX < this.viewX);
         }

         if(y > this.viewY + this.bufferOffsetY) {
            while(this.lastY > this.viewY + this.bufferOffsetY) {
               // Same as for columns: the incoming row lies one buffer height below viewY and
               // replaces the top row's place in the buffer.
               int row = this.nextRow();
               this.drawRow(this.tileColumn(), row, this.tilesToRightEdge(), this.bufferX(), this.bufferY());
               this.viewY += tileHeight;
            }
         } else if(y < this.viewY) {
            do {
               this.viewY -= tileHeight;
               this.drawRow(this.tileColumn(), this.tileRow(), this.tilesToRightEdge(), this.bufferX(), this.bufferY());
            } while(this.viewY > this.lastY);
         }

      }
   }

   // the buffer wraps around, so a column is drawn in two parts
   private void drawColumn(int column, int row, int firstCount, int destX, int destY) {
      int drawY;
      // The first firstCount tiles run from destY down to the buffer's bottom, and the rest wrap
      // to y = 0. Example: with 22 rows and destY 320 in a 352-pixel buffer, two tiles land at 320
      // and 336, and twenty start from the top.
      for(int i = 0; i < firstCount; ++i) {
         drawY = destY + i * tileHeight;
         this.drawTile(this.bufferGraphics, 0, row + i, column, destX, drawY);
         this.drawTile(this.bufferGraphics, 1, row + i, column, destX, drawY);
      }

      for(int i = firstCount; i < this.bufferTilesY; ++i) {
         drawY = (i - firstCount) * tileHeight;
         this.drawTile(this.bufferGraphics, 0, row + i, column, destX, drawY);
         this.drawTile(this.bufferGraphics, 1, row + i, column, destX, drawY);
      }

   }

   private void drawRow(int column, int row, int firstCount, int destX, int destY) {
      int drawX;
      for(int i = 0; i < firstCount; ++i) {
         drawX = destX + i * tileWidth;
         this.drawTile(this.bufferGraphics, 0, row, column + i, drawX, destY);
         this.drawTile(this.bufferGraphics, 1, row, column + i, drawX, destY);
      }

      // Tiles after firstCount wrap to buffer x = 0, as in drawColumn.
      for(int i = firstCount; i < this.bufferTilesX; ++i) {
         drawX = (i - firstCount) * tileWidth;
         this.drawTile(this.bufferGraphics, 0, row, column + i, drawX, destY);
         this.drawTile(this.bufferGraphics, 1, row, column + i, drawX, destY);
      }

   }

   private int tileColumn() {
      return this.viewX / tileWidth;
   }

   private int tileRow() {
      return this.viewY / tileHeight;
   }

   /**
    * Where map pixel viewX falls in the wrapping buffer, and where a newly drawn column or row
    * starts.
    */
   private int bufferX() {
      return this.viewX % this.bufferPixelWidth;
   }

   private int bufferY() {
      return this.viewY % this.bufferPixelHeight;
   }

   /**
    * Number of whole tiles between that wrapped position and the buffer's right edge, i.e. the
    * size of the first, unwrapped part.
    */
   private int tilesToRightEdge() {
      return (this.bufferPixelWidth - this.viewX % this.bufferPixelWidth) / tileWidth;
   }

   private int tilesToBottomEdge() {
      return (this.bufferPixelHeight - this.viewY % this.bufferPixelHeight) / tileHeight;
   }

   private int nextColumn() {
      return (this.viewX + this.bufferPixelWidth) / tileWidth;
   }

   private int nextRow() {
      return (this.viewY + this.bufferPixelHeight) / tileHeight;
   }

   public final void render(Graphics g, int x, int y) {
      // Four pieces: from the wrapped start to the buffer edges, the wrapped left strip, the
      // wrapped top strip, and the corner. Example: srcX 250 in a 272-pixel buffer gives
      // rightWidth 22, so 218 pixels come from buffer x = 0 and are drawn at x + 22.
      int srcX = this.lastX % this.bufferPixelWidth;
      int srcY = this.lastY % this.bufferPixelHeight;
      int rightWidth = this.bufferPixelWidth - srcX;
      int bottomHeight = this.bufferPixelHeight - srcY;
      this.drawClipped(g, this.buffer, srcX, srcY, rightWidth, bottomHeight, 0, x, y);
      this.drawClipped(g, this.buffer, 0, srcY, this.viewportWidth - rightWidth, bottomHeight, 0, x + rightWidth, y);
      this.drawClipped(g, this.buffer, srcX, 0, rightWidth, this.viewportHeight - bottomHeight, 0, x, y + bottomHeight);
      this.drawClipped(g, this.buffer, 0, 0, this.viewportWidth - rightWidth, this.viewportHeight - bottomHeight, 0, x + rightWidth, y + bottomHeight);
   }

   public final void clearBuffer() {
      UiRenderer.fillRectColor(this.bufferGraphics, 0, 0, 0, this.bufferPixelWidth, this.bufferPixelHeight);
   }

   public final void recenter(int x, int y) {
      // Every cell is drawn at its map pixel position modulo the buffer size, so later column and
      // row updates from moveView line up with it.
      int firstRow = y / tileHeight;
      int firstColumn = x / tileWidth;
      int endRow = firstRow + this.bufferTilesY;
      int endColumn = firstColumn + this.bufferTilesX;

      for(int row = firstRow; row < endRow; ++row) {
         int drawY = tileHeight * row % this.bufferPixelHeight;

         for(int column = firstColumn; column < endColumn; ++column) {
            int drawX = tileWidth * column % this.bufferPixelWidth;
            this.drawTile(this.bufferGraphics, 0, row, column, drawX, drawY);
            this.drawTile(this.bufferGraphics, 1, row, column, drawX, drawY);
         }
      }

      // The view origin is rounded down to a tile boundary, while lastX and lastY keep the exact
      // position for render.
      this.viewX = x / tileWidth * tileWidth;
      this.viewY = y / tileHeight * tileHeight;
      this.lastX = x;
      this.lastY = y;
   }

   private void drawClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      // Pieces with no width or height, as happens when the view lands exactly on the seam, are
      // skipped, and sizes are capped at the viewport.
      if(width > 0 && height > 0) {
         if(width > this.viewportWidth) {
            width = this.viewportWidth;
         }

         if(height > this.viewportHeight) {
            height = this.viewportHeight;
         }

         UiRenderer.drawRegionFit(g, image, srcX, srcY, width, height, transform, x, y);
      }
   }

   private TileMap() {
      tileWidth = 16;
      tileHeight = 16;
   }

   public static TileMap getInstance() {
      if(instance == null) {
         instance = new TileMap();
      }

      return instance;
   }

   private void drawTile(Graphics g, int layer, int row, int column, int x, int y) {
      // Cells outside the map are not drawn, so that part of the buffer keeps whatever it held
      // before.
      if(row >= 0 && row < this.mapHeight && column >= 0 && column < this.mapWidth) {
         byte raw;
         // the low six bits hold the tile index, 63 means empty
         byte tile = (byte)((raw = this.tileValue(column, row, layer)) & 63);
         switch(layer) {
         case 0:
            // An empty base cell is filled black, while an empty overlay cell is skipped so the
            // base tile shows through.
            if(tile == 63) {
               g.setColor(0);
               UiRenderer.fillRectColor(g, 0, x, y, tileWidth, tileHeight);
            } else {
               // Finds the tile in the atlas by row and column; tile 13 in an 8-column atlas comes
               // from x 80, y 16.
               UiRenderer.drawRegionClipped(g, this.terrainImage, tile % this.atlasColumns * tileWidth, tile / this.atlasColumns * tileHeight, tileWidth, tileHeight, decodeTransform(raw), x, y);
            }
            break;
         case 1:
            if(tile != 63) {
               UiRenderer.drawRegionClipped(g, this.overlayImage, tile % this.overlayColumns * tileWidth, tile / this.overlayColumns * tileHeight, tileWidth, tileHeight, decodeTransform(raw), x, y);
            }
         }

      }
   }

   public final void loadMap() {
      // Images must be loaded first because the atlas column counts are taken from their widths.
      this.loadImages();
      this.readMapFile(new StringBuffer().append("/m/").append(this.mapId).append(".hy").toString());
      this.atlasColumns = this.terrainImage.getWidth() / tileWidth;
      this.overlayColumns = this.overlayImage.getWidth() / tileWidth;
   }

   private void loadImages() {
      // With mapId 0 the previous images are kept; the buffer is created only once and reused for
      // later maps.
      if(this.mapId != 0) {
         this.terrainImage = MathUtil.loadImage(new StringBuffer().append("/m/").append(this.terrainPath).toString());
         this.overlayImage = MathUtil.loadImage(new StringBuffer().append("/m/").append(this.overlayPath).toString());
      }

      if(this.buffer == null) {
         this.createBuffer(2, 2);
      }

      this.needsRedraw = true;
   }

   // tile data stores two bytes per cell, one for each layer
   private byte tileValue(int column, int row, int layer) {
      // Index is (row × width + column) × 2 + layer, since << binds after +; in a 10-wide map, row
      // 2, column 3 on layer 1 gives 47.
      if(column >= 0 && row >= 0 && column < this.mapWidth && row < this.mapHeight) {
         switch(layer) {
         case 0:
            return this.tileData[(row * this.mapWidth + column << 1) + 0];
         case 1:
            return this.tileData[(row * this.mapWidth + column << 1) + 1];
         default:
            return 0;
         }
      } else {
         return 0;
      }
   }

   public final byte flagAt(int column, int row) {
      // Returns -2 for any cell outside the map.
      return column >= 0 && row >= 0 && column < this.mapWidth && row < this.mapHeight?this.tileFlags[row * this.mapWidth + column]:-2;
   }

   private final void readMapFile(String path) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
         // Width and height are unsigned bytes, so maps are at most 255 cells on a side. The tile
         // bytes come next, followed by the flag bytes.
         this.mapWidth = in.readByte() & 255;
         this.mapHeight = in.readByte() & 255;
         tileWidth = 16;
         tileHeight = 16;
         this.pixelWidth = tileWidth * this.mapWidth;
         this.pixelHeight = tileHeight * this.mapHeight;
         this.tileData = new byte[this.mapWidth * this.mapHeight << 1];
         this.tileFlags = new byte[this.mapWidth * this.mapHeight];
         in.readFully(this.tileData);
         in.readFully(this.tileFlags);
         in.close();
      } catch (Exception e) {
         ;
      }
   }
}
