package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent Material2 data from an XSI file.
 * This class takes its information from the XSI Object structure.
 */
public class Material2 extends XsiObject
{

   public Material2 ()
   {

   }

   /**
    * The file fixes the field order: ambient color, alpha, diffuse, specular, specular power,
    * emissive, then nested objects. Only textures are kept.
    */
   public void readFrom (XsiFile file) throws IOException
   {

      // Dummy value reused to read in the color values
      XsiVector3 dummyColor = new XsiVector3();

      // Read ambient color
      Color2 ambientColor = new Color2();
      file.readObjectBody( ambientColor );

      // Read alpha value
      float alphaValue = file.readFloat();

      // Read diffuse coeffecient
      file.readObjectBody( dummyColor );

      // Read specular coeffecient
      file.readObjectBody( dummyColor );

      // Read specular power
      int specularPower = file.readInt();

      // Read emissive value
      file.readObjectBody( dummyColor );

      // Read materials
      while (true) {
         // Null marks the closing brace or end of input. Only SI_Texture2D becomes a child; any
         // other type is reported.
         XsiObject currentObject = file.readNextObject();
         if (currentObject == null) {
            break;
         }
         if (currentObject.getType().equals("SI_Texture2D")) {
            addChild (currentObject);
         } else {
            file.reportError( getType() +
                             " unknown object: [" + currentObject.getType() + "]" );
         }
      }

   }

}
