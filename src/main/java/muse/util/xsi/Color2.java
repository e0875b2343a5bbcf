package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent Color data from an XSI file.
 */
public class Color2 extends XsiObject
{
   float red;
   float green;
   float blue;
   float alpha;

   public Color2 ()
   {
   }

   /**
    * Components are read in red, green, blue, alpha order. A missing or unparsable one becomes 0.
    */
   public void readFrom (XsiFile file) throws IOException
   {
      // Read red
      red = file.readFloat();

      // Read green
      green = file.readFloat();

      // Read blue
      blue = file.readFloat();

      // Read alpha
      alpha = file.readFloat();

   }

}
