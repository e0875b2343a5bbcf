/*
 * Reads child objects until readNextObject returns null, which happens at the parent's closing
 * brace or at end of input. SI_Shape and SI_TriangleList children are kept through addChild. A
 * child of any other type is still read in full but is passed to reportError, which makes
 * XsiReader.parse return false.
 */
package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent MeshContainer data from an XSI file.
 */
public class MeshContainer extends XsiObject
{

   public MeshContainer ()
   {

   }

   public void readFrom (XsiFile file) throws IOException
   {
      while (true)
      {
         XsiObject currentObject = file.readNextObject();
         if (currentObject == null)
            break;
         if ( currentObject.getType().equals( "SI_Shape" ) ||
              currentObject.getType().equals ("SI_TriangleList")) {
            addChild (currentObject);
         } else {
            file.reportError( getType() +
               " unknown object: [" + currentObject.getType() + "]" );
         }
      }
   }

   public void writeBody (XsiFile file, int tab)
   {
      writeLine (file, tab, "SI_Mesh output");
   }
}
