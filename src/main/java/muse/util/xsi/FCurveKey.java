/*
 * Holds one curve key: two floats read in order, keyId and then value. writeBody writes them back
 * on one line, such as "keyId=0.0 value=1.5".
 */
package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent FCurveKey data from an XSI file.
 */
public class FCurveKey extends XsiObject
{
   public float keyId;
   public float value;

   public FCurveKey ()
   {
   }

   public void readFrom (XsiFile file) throws IOException
   {
      keyId = file.readFloat();
      value = file.readFloat();

   }

   public void writeBody (XsiFile file, int tab)
   {
      writeLine (file, tab, "keyId=" + keyId + " value=" + value);
   }

}
