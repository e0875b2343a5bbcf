/*
 * Reads sixteen floats in row-major order into a new 4x4 array. writeBody writes each row on its
 * own line with commas between the four entries, for example "[1.0,0.0,0.0,0.0]".
 */
package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent Matrix data from an XSI file.
 */
public class Matrix4x4 extends XsiObject
{
   public float matrix [][];

   public Matrix4x4 ()
   {
   }

   public void readFrom (XsiFile file) throws IOException
   {
      matrix = new float [4][4];
      for ( int r = 0; r < 4; r++ ) {
         for ( int c = 0; c < 4; c++ ) {
            matrix[ r ][ c ] = file.readFloat();
         }
      }
   }

   public void writeBody(XsiFile file, int tab)
   {
      for (int x=0; x<4; x++)
      {
         String output = "[";
         // The first three entries of a row each take a trailing comma, and the fourth closes the
         // bracket.
         for (int y=0; y<3; y++)
            output += matrix[x][y] + ",";
         output += matrix[x][3] + "]";

         writeLine (file, tab, output);
      }
   }

}
