/*
 * Reads three integers, one triangle's vertex indices for XsiTriangleList, and logs them on one
 * line in brackets, such as "[ 3 4 5 ]".
 */
package muse.util.xsi;

import java.io.IOException;

public class XsiVertexIndices extends XsiObject
{
	public int[] indices;
	
	public XsiVertexIndices()
	{	
	}
	
	public void readFrom( XsiFile stream ) throws IOException
	{
		indices = new int[3];
		stream.readInts( indices );
	}

	public void writeBody( XsiFile stream, int depth )
	{
		String str = "[";
		for( int i=0; i<3; i++)
		{
			str += " " + indices[i]; 
		}
		str += "]";
		writeLine( stream, depth, str );
	}	
	
}
