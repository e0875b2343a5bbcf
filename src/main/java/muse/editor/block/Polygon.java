/*
 * Holds one polygon's corner coordinates and per-corner texture coordinates, copying the caller's
 * arrays into new ones. setVertices must run before setTexCoords, because setTexCoords requires
 * its count to equal numVertices and ends the program otherwise.
 */
package muse.editor.block;

public class Polygon
{
	public boolean inverted;
	
	public int numVertices;

    public int vertices[][];
	
	public float texCoords[][];

	public String name;

    public void setVertices(int _numVertices, int verts[][])
    {
        numVertices = _numVertices;
        // Only the first three values of each input row are copied, and verts needs at least
        // numVertices rows.
        vertices = new int[numVertices][3];
        for (int k = 0; k < numVertices; k++)
        {
            vertices[k][0] = verts[k][0];
            vertices[k][1] = verts[k][1];
            vertices[k][2] = verts[k][2];
        }
    }

   public void setTexCoords(int _numVertices, float ti[][])
   {
	   if(numVertices != _numVertices)
	   {
		   System.out.println("Poly:  numVertices is NOT equal to numOfVertices");
		   System.exit(-1);
	   }

	   texCoords = new float[_numVertices][2];
	   for (int k = 0; k < _numVertices; k++)
	   {
		   texCoords[k][0] = ti[k][0];
		   texCoords[k][1] = ti[k][1];
	   }
   }
}
