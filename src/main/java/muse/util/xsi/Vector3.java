/*
 * Reads three floats as x, y and z. writeBody writes them on one bracketed line, for example "[
 * 1.0 2.0 3.0]", with no space before the closing bracket.
 */
package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent Vector3 data from an XSI file.
 */
public class Vector3 extends XsiObject
{
   public float valueX;
   public float valueY;
   public float valueZ;

   public Vector3 ()
   {
   }

   public void readFrom (XsiFile file) throws IOException
   {
      valueX = file.readFloat();
      valueY = file.readFloat();
      valueZ = file.readFloat();

   }

   public void writeBody (XsiFile file, int tab)
   {
      writeLine (file, tab, "[ " + valueX + " " + valueY + " " + valueZ + "]");
   }


}
