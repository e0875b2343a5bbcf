/*
 * Reads an animation curve record from the reader: three quoted strings (object name, curve name
 * and interpolation), then three integers, then keyCount key records, each one parsed by FCurveKey
 * through the reader's readObjects. The only interpolation string accepted is LINEAR. Any other
 * value ends reading with an IllegalStateException before any numeric field has been read.
 */
package muse.util.xsi;

import java.io.IOException;

import muse.util.Log;

/**
 * Class to represent FCurve data from an XSI file.
 */
public class FCurve extends XsiObject
{
   public String objectName;
   public String fcurveName;
   public String interpolation;
   public int order;
   public int keyCount;
   public int mode;

   public FCurveKey[] keys;

   public FCurve()
   {
   }

   public void readFrom( XsiFile file ) throws IOException
   {
      objectName = file.readString();
      fcurveName = file.readString();
      interpolation = file.readString();

      if (!interpolation.equals( "LINEAR" )) {
         throw new IllegalStateException( "Bad interpolation \"" + interpolation + "\" " +
                                          "found for object " + objectName + " " +
                                          "for fcurve " + fcurveName + ". Only LINEAR " +
                                          "interpolation is supported." );
      }

      // Read order
      order = file.readInt();

      // Read mode
      mode = file.readInt();

      // Read keyCount
      keyCount = file.readInt();

      // A zero count is only logged. keys becomes an empty array and reading continues.
      if (keyCount == 0) {
         Log.logWarning( "SI_FCurve: no interpolation keys were found - could be a problem" );
      }

      // Read keys
      keys = new FCurveKey[ keyCount ];
      // readObjects fills existing elements and does not create them, so each slot must hold an
      // instance before the call.
      for (int x = 0; x < keyCount; x++) {
         keys[ x ] = new FCurveKey();
      }
      file.readObjects( keys );
   }

   public void writeBody( XsiFile file, int tab )
   {
      writeLine( file, tab, "SI_FCurve output" );
   }
}
