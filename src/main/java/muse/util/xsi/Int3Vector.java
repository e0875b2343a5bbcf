/*
 * Reads three integers into a new array and writes them as one bracketed line. For example, the
 * values 1, 2 and 3 give "[ 1 2 3]".
 */
package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent Int3Vector data from an XSI file.
 */
public class Int3Vector extends XsiObject
{
   public int[] values;

   public Int3Vector ()
   {
   }

   public void readFrom (XsiFile file) throws IOException
   {
      values = new int [3];
      file.readInts (values);

   }

   /**
    * values is null until readFrom has run, so writing before reading throws.
    */
   public void writeBody (XsiFile file, int tab)
   {
      String tempLine = "[";
      for (int counter=0; counter<3; counter++)
         tempLine += " " + values[counter];
      tempLine += "]";
      writeLine (file, tab, tempLine);
   }

}
