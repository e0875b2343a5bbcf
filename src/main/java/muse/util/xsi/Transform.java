/*
 * Reads nine floats in a fixed order: three for scale, three for rotation, three for translation.
 * The constructor allocates the arrays and readFrom fills them in place, so a second readFrom
 * overwrites the values. writeBody writes one labelled line per group with the values separated by
 * commas, for example "scale: 1.0, 1.0, 1.0".
 */
package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent Transform data from an XSI file.
 */
public class Transform extends XsiObject
{
   public float[] scale;
   public float[] rotation;
   public float[] translation;

   public Transform ()
   {
      scale = new float [3];
      rotation = new float [3];
      translation = new float [3];
   }

   public void readFrom (XsiFile file) throws IOException
   {
      for (int count=0; count<3; count++ ) {
         scale[count] = file.readFloat();
      }

      for (int count=0; count<3; count++ ) {
         rotation[count] = file.readFloat();
      }

      for (int count=0; count<3; count++ ) {
         translation[count] = file.readFloat();
      }

   }

   public void writeBody (XsiFile file, int tab)
   {
      StringBuffer buffer;
      String tempString = "scale: ";

      buffer = new StringBuffer (tempString);
      for (int count=0; count<3; count++ ) {
         buffer.append (scale[count]);
         // The separator is left off after the third value, so the line does not end with a comma.
         if (count<2)
            buffer.append (", ");
      }
      writeLine (file, tab, buffer.toString());

      tempString = "rotation: ";
      buffer = new StringBuffer (tempString);
      for (int count=0; count<3; count++ ) {
         buffer.append (rotation[count]);
         if (count<2)
            buffer.append (", ");
      }
      writeLine (file, tab, buffer.toString());

      tempString = "translation: ";
      buffer = new StringBuffer (tempString);
      for (int count=0; count<3; count++ ) {
         buffer.append (translation[count]);
         if (count<2)
            buffer.append (", ");
      }
      writeLine (file, tab, buffer.toString());
   }

}
