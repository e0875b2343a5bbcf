package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent keyframe data from an XSI file.
 */
public class Keyframe extends XsiObject
{
   public int frame;
   public float value;

   public Keyframe ()
   {
   }

   public void readFrom (XsiFile file) throws IOException
   {
      frame = file.readInt();
      value = file.readFloat();

   }

   public void writeBody (XsiFile file, int tab)
   {
      // Prints as frame and value joined by a colon, e.g. frame 12 with value 0.5 gives "12:0.5".
      writeLine (file, tab, "" + frame + ":" + value);
   }

}
