package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent Texture2D (Texture) data from an XSI file.
 */
public class Texture2D extends XsiObject
{
   public String fileName;

   public Texture2D ()
   {
   }

   /**
    * Fields are read in file order. Only the file name is kept; the rest are read to keep the
    * reader aligned with the fields that follow.
    */
   public void readFrom (XsiFile file) throws IOException
   {
      // readString drops the token's first and last characters, the quotes around the name.
      fileName = file.readString();

      // The array lengths set how many values each readInts or readFloats call consumes, so
      // changing one shifts every later field.
      int[] crop = new int [2];
      int[] clamp = new int [4];
      int[] blendType = new int [2];
      int[] alphaBlendType = new int [2];
      float[] blendStrength = new float [2];
      float[] alphaBlendStrength = new float [2];
      Matrix4x4 matrix = new Matrix4x4();

      // Read fileType
      file.readInt();

      // Read crop
      file.readInts (crop);

      // Read clamp
      file.readInts (clamp);

      // Read mipmap
      file.readInt();

      // Read blendType
      file.readInts (blendType);

      // Read alphaBlendType
      file.readInts (alphaBlendType);

      // Read blendStrength
      file.readFloats (blendStrength);

      // Read alphaBlendStrength
      file.readFloats (alphaBlendStrength);

      // Read matrix
      file.readObjectBody (matrix);

      // Read texType
      file.readInt();

      // Seven trailing float values, read and discarded
      file.readFloat();

      file.readFloat();

      file.readFloat();

      file.readFloat();

      file.readFloat();

      file.readFloat();

      file.readFloat();
   }

   public void writeBody (XsiFile file, int tab)
   {
      writeLine (file, tab, "fileName=" + fileName);
   }

}
