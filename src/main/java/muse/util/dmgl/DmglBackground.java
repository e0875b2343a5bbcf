/*
 * Draws a background in one of two ways. In mosaic mode it is a grid of separately textured tiles;
 * in mirror mode it is one texture mirrored into four quadrants around a center point. Textures
 * are looked up through the frame's texture manager, either at construction or in
 * setModeAndTexture, and stored in textureGrid. Draw only binds the stored indices. In mosaic mode
 * the cell size is derived at draw time from the scaled size, or from the canvas size when the
 * scaled size is zero.
 */
package muse.util.dmgl;

import muse.util.Log;

public class DmglBackground extends DmglWidget implements muse.jni.dmgl.GL
{

   /**
    * Texture indices indexed [row][column]; mirror mode uses only [0][0]. Stays null until a load
    * succeeds.
    */
   private int[][] textureGrid;
   /**
    * Kept as float so draw divides sizes by them without integer truncation; while they are 0, the
    * mosaic loops in draw run zero times and nothing is drawn.
    */
   private float rowCount, columnCount;
   /**
    * Holds MOSAIC_MODE or MIRROR_MODE; its default of 0 equals MOSAIC_MODE.
    */
   private int mode;

   public static final byte MOSAIC_MODE = 0;
   public static final byte MIRROR_MODE = 1;


   public DmglBackground(DmglFrame frame, String fileName, int rowCount, int columnCount)
   {
      super(frame, BACKGROUND);
      this.frame.add(this);
      mode = MOSAIC_MODE;

      int extensionIndex;

      // The last dot splits the name, so "sky.tile.png" gives base "sky.tile" and extension
      // ".png", dot included.
      extensionIndex = fileName.lastIndexOf('.');

      if (extensionIndex != -1)
      {

         String extension = fileName.substring(extensionIndex);
         String base = fileName.substring(0, extensionIndex);

         this.rowCount = rowCount;
         this.columnCount = columnCount;

         setLocation(0,0,200);

         textureGrid = new int[rowCount][columnCount];

         // Tiles are named base + row + column + extension
         for (int row = 0; row < rowCount; row ++)
         {
            for (int column = 0; column < columnCount; column ++)
            {
               // Row and column are appended as decimal text, so base "sky", extension ".png", row
               // 1, column 2 looks up "sky12.png".
               textureGrid[row][column] =
                  this.frame.textureManager.lookupInt(base +
                     row + column + extension, 32);
            }

         }

      }
      else
      {
         // Without an extension nothing is loaded: textureGrid stays null and both counts stay 0.
         Log.logWarning(" Background image filename incorrect, filename: " + fileName);
      }

   }


   /**
    * Registers and names the widget but loads no textures; until setModeAndTexture runs, the
    * counts are 0 and draw renders nothing in the default mosaic mode.
    */
   public DmglBackground(DmglFrame frame, String name)
   {
      super(frame, BACKGROUND);
      this.frame.add(this);
      setName(name);
   }

   /**
    * For the widget loader, which sets the name, frame, mode and textures afterwards.
    */
   public DmglBackground()
   {
   }


   /**
    * Reads this.frame, so the frame must already be set when this is called. Any mode value other
    * than MOSAIC_MODE selects mirror mode.
    */
   public void setModeAndTexture(byte mode, String fileName, int rowCount, int columnCount)
   {
 
      int extensionIndex;

      if (mode == MOSAIC_MODE)
      {
         this.mode = MOSAIC_MODE;
         extensionIndex = fileName.lastIndexOf('.');

         if (extensionIndex != -1)
         {

            String extension = fileName.substring(extensionIndex);
            String base = fileName.substring(0, extensionIndex);

            this.rowCount = rowCount;
            this.columnCount = columnCount;
   
            setLocation(0,0,200);
   
            textureGrid = new int[rowCount][columnCount];
   
            for (int row = 0; row < rowCount; row ++)
            {
               for (int column = 0; column < columnCount; column ++)
               {
                  textureGrid[row][column] =
                     this.frame.textureManager.lookupInt(base +
                        row + column + extension, 32);
               }

            }

         }
         else
         {
            // On a name without an extension, the previous grid, counts and location are kept,
            // although mode has already been set to mosaic.
            Log.logWarning(" Background image filename incorrect, filename: " + fileName);
         }
      }
      else
      {
         // Mirror mode loads the file name whole, with no tile suffix, into a 1 by 1 grid, and
         // does not call setLocation.
         this.mode = MIRROR_MODE;
         this.rowCount = 1;
         this.columnCount = 1;

         textureGrid = new int[1][1];
         textureGrid[0][0] = this.frame.textureManager.lookupInt(fileName, 32);
      }
   }


   public void processStates()
   {


   }

   public void draw()
   {
      if (isVisible())
      {
         float cellWidth, cellHeight;

         // Float division: an 800-pixel canvas with 4 columns gives 200-pixel cells.
         if (scaledWidth != 0)
            cellWidth = scaledWidth / columnCount;
         else
            cellWidth = frame.window.getCanvasWidth() / columnCount;

         if (scaledHeight != 0)
            cellHeight = scaledHeight / rowCount;
         else
            cellHeight = frame.window.getCanvasHeight() / rowCount;

         // Blend state is set on every draw, so this widget's setting replaces whatever the
         // previously drawn widget left enabled.
         if (blending)
         {
            frame.window.enable(GL_BLEND);
         }
         else
         {
            frame.window.disable(GL_BLEND);
         }


         if (mode == MOSAIC_MODE)
         {

            for (int column = 0; column < columnCount; column ++)
            {
               for (int row = 0; row < rowCount; row ++)
               {


                  frame.window.bindTexture(GL_TEXTURE_2D, textureGrid[row][column]);

                  frame.window.begin(GL_TRIANGLES);
                  frame.window.texCoord(0, 0);
                  // Grid rows are flipped. With rowCount 3 and cellHeight 100, row 0 spans y 200
                  // to 300 and row 2 spans y 0 to 100, so row 0 gets the largest y. Each cell is
                  // two triangles sharing the diagonal from its origin corner to the opposite
                  // corner.
                  frame.window.vertex((column) * (cellWidth), (rowCount-row-1)*cellHeight);
                  frame.window.texCoord(1, 0);
                  frame.window.vertex((column) * (cellWidth) + cellWidth, (rowCount-row-1)*cellHeight);
                  frame.window.texCoord(1, 1);
                  frame.window.vertex((column) * (cellWidth) + cellWidth, (rowCount-row-1)*cellHeight + cellHeight);
                  frame.window.texCoord(1, 1);
                  frame.window.vertex((column) * (cellWidth) + cellWidth, (rowCount-row-1)*cellHeight + cellHeight);
                  frame.window.texCoord(0, 1);
                  frame.window.vertex((column) * (cellWidth), (rowCount-row-1)*cellHeight + cellHeight);
                  frame.window.texCoord(0, 0);
                  frame.window.vertex((column) * (cellWidth), (rowCount-row-1)*cellHeight);
                 frame.window.end();
              }
            }
         }
         else if (mode == MIRROR_MODE)
         {
             frame.window.bindTexture(GL_TEXTURE_2D, textureGrid[0][0]);

             // i and j are half extents computed with integer division, so a width of 401 gives i
             // = 200.
             int i = 0, j = 0;
             // These locals shadow the fields of the same name, so the canvas-center branch never
             // changes the stored pixel center.
             int pixelCenterX, pixelCenterY;
             // Pixel-positioned widgets use their own pixel size and center. Others use width and
             // height around the canvas center: an 800x600 canvas with a 400x300 widget gives
             // center (400,300), i 200 and j 150.
             if (pixelPositioned)
             {
                i = pixelWidth / 2;
                j = pixelHeight / 2;
                pixelCenterX = this.pixelCenterX;
                pixelCenterY = this.pixelCenterY;
             }
             else
             {
                i = width / 2;
                j = height / 2;
                pixelCenterX = frame.window.getCanvasWidth()  / 2;
                pixelCenterY = frame.window.getCanvasHeight() / 2;

             }
                

             // Eight triangles, two per quadrant, each with texture coordinate (0,0) at the center
             // and (1,1) at the outer corner. The texture's s axis follows the x distance from the
             // center and t the y distance. As a result, the quadrants left of or below the center
             // show the image flipped horizontally, vertically, or both.
             frame.window.begin(GL_TRIANGLES);
             // --
             frame.window.texCoord(0, 0);
             frame.window.vertex(pixelCenterX, pixelCenterY, 0);
             // -+
             frame.window.texCoord(1, 0);
             frame.window.vertex(pixelCenterX + i, pixelCenterY, 0);
             // ++
             frame.window.texCoord(1, 1);
             frame.window.vertex(pixelCenterX + i, pixelCenterY + j, 0);
             // --
             frame.window.texCoord(0, 0);
             frame.window.vertex(pixelCenterX, pixelCenterY, 0);
             // ++  -
             frame.window.texCoord(1, 1);
             frame.window.vertex(pixelCenterX + i, pixelCenterY + j, 0);
             // +-
             frame.window.texCoord(0, 1);
             frame.window.vertex(pixelCenterX, pixelCenterY + j, 0);
             // --
             frame.window.texCoord(0, 0);
             frame.window.vertex(pixelCenterX, pixelCenterY, 0);
             // +-
             frame.window.texCoord(0, 1);
             frame.window.vertex(pixelCenterX, pixelCenterY + j, 0);
             // ++
             frame.window.texCoord(1, 1);
             frame.window.vertex(pixelCenterX - i, pixelCenterY + j, 0);
             // --
             frame.window.texCoord(0, 0);
             frame.window.vertex(pixelCenterX, pixelCenterY, 0);
             // ++  --
             frame.window.texCoord(1, 1);
             frame.window.vertex(pixelCenterX - i, pixelCenterY + j, 0);
             // -+
             frame.window.texCoord(1, 0);
             frame.window.vertex(pixelCenterX - i, pixelCenterY, 0);
             // --
             frame.window.texCoord(0, 0);
             frame.window.vertex(pixelCenterX, pixelCenterY, 0);
             // ++  -+
             frame.window.texCoord(1, 1);
             frame.window.vertex(pixelCenterX + i, pixelCenterY - j, 0);
             // -+
             frame.window.texCoord(1, 0);
             frame.window.vertex(pixelCenterX + i, pixelCenterY, 0);
             // --
             frame.window.texCoord(0, 0);
             frame.window.vertex(pixelCenterX, pixelCenterY, 0);
             // +-
             frame.window.texCoord(0, 1);
             frame.window.vertex(pixelCenterX, pixelCenterY - j, 0);
             // ++
             frame.window.texCoord(1, 1);
             frame.window.vertex(pixelCenterX + i, pixelCenterY - j, 0);
             // --
             frame.window.texCoord(0, 0);
             frame.window.vertex(pixelCenterX, pixelCenterY, 0);
             // -+
             frame.window.texCoord(1, 0);
             frame.window.vertex(pixelCenterX - i, pixelCenterY, 0);
             // ++
             frame.window.texCoord(1, 1);
             frame.window.vertex(pixelCenterX - i, pixelCenterY - j, 0);
             // --
             frame.window.texCoord(0, 0);
             frame.window.vertex(pixelCenterX, pixelCenterY, 0);
             frame.window.texCoord(1, 1);
             frame.window.vertex(pixelCenterX - i, pixelCenterY - j, 0);
             // +-
             frame.window.texCoord(0, 1);
             frame.window.vertex(pixelCenterX, pixelCenterY - j, 0);

             frame.window.end();
         }
      }
   }
}
