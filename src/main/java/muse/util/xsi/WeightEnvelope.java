/*
 * Reads two quoted names, then a count, then that many frame and value pairs, each parsed as a
 * Keyframe. writeBody writes the names and the count, then each pair through the Keyframe's own
 * write at the same indent.
 */
package muse.util.xsi;

import java.io.IOException;

/**
 * Class to represent WeightEnvelope data from an XSI file.
 */
public class WeightEnvelope extends XsiObject
{
   public String frameName;
   public String envelopeName;
   public int vertexWeightCount;

   public Keyframe[] vertexWeights;


   public WeightEnvelope ()
   {
   }

   public void readFrom (XsiFile file) throws IOException
   {
      frameName = file.readString();
      envelopeName = file.readString();

      // Read nVertexWeights
      vertexWeightCount = file.readInt();
      // A count of zero gives an empty array. A negative count makes this allocation throw
      // NegativeArraySizeException.
      vertexWeights = new Keyframe [vertexWeightCount];

      for (int counter=0; counter<vertexWeightCount; counter++) {
         vertexWeights[counter] = new Keyframe ();
      }

      // Read vertexWeights
      file.readObjects( vertexWeights );

   }

   public void writeBody (XsiFile file, int tab)
   {
      writeLine (file, tab, "frameName=" + frameName );
      writeLine (file, tab, "envelopName=" + envelopeName );
      writeLine (file, tab, "nVertexWeights=" + vertexWeightCount );

      // The loop runs to vertexWeightCount, which equals the array length after readFrom. Before
      // readFrom the array is null.
      for (int counter=0; counter<vertexWeightCount; counter++) {
         vertexWeights[counter].write (file, tab);
      }
   }

}
