/*
 * Reads a triangle list: a face count, a keyword string naming which optional index sets follow,
 * and a label string. Then come per-face vertex indices and, when named, per-face normal, color
 * and UV index sets, in that fixed order. Each section reads one entry per face and stops early at
 * end of input. writeBody logs only the face count.
 */
package muse.util.xsi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XsiTriangleList extends XsiObject
{
	private static final String KEY_NORMAL = "NORMAL";
	private static final String KEY_COLOR = "COLOR";
	private static final String KEY_TEX_COORD_UV = "TEX_COORD_UV";
	
	public String label;	
	public int faceCount;
	
	public XsiVertexIndices[] vertexIndices;
	public XsiNormalIndices[] normalIndices;
	public XsiColorIndices[] colorIndices;
	public Int3Vector[] uvIndices;
	
	public XsiTriangleList()
	{	
	}
	
	public void readFrom( XsiFile stream ) throws IOException
	{
		faceCount = stream.readInt();
		
		// The flags come from substring tests on the upper-cased keyword, so a keyword containing
		// both NORMAL and COLOR turns on both sections whatever their order or case.
		String keyword = stream.readString().toUpperCase();
		
		boolean withNormals, withColors, withUvCoords;
		
		withNormals = (keyword.indexOf(KEY_NORMAL)!=-1);
		withColors = (keyword.indexOf(KEY_COLOR)!=-1);
		withUvCoords = (keyword.indexOf(KEY_TEX_COORD_UV)!=-1);

		label = stream.readString();
		List vertexList = new ArrayList();
		for( int i=0; i<faceCount && !stream.isAtEnd(); i++)
		{
			XsiVertexIndices element = new XsiVertexIndices();
			stream.readObjects( new XsiObject[] { element } );
			vertexList.add( element );
		}
		vertexIndices = (XsiVertexIndices[]) vertexList.toArray( new XsiVertexIndices[vertexList.size()] );
		// Reset to the number of vertex entries actually read, so the optional sections expect
		// that many entries; e.g. 10 declared but only 7 read before end of input gives 7.
		faceCount = vertexIndices.length;

		if( withNormals )
		{
			List normalList = new ArrayList();
			for( int i=0; i<faceCount && !stream.isAtEnd(); i++)
			{
				XsiNormalIndices element = new XsiNormalIndices();
				stream.readObjects( new XsiObject[] { element } );
				normalList.add( element );
			}
			normalIndices = (XsiNormalIndices[]) normalList.toArray( new XsiNormalIndices[normalList.size()] );
		}
		
		if( withColors )
		{
			List colorList = new ArrayList();
			for( int i=0; i<faceCount && !stream.isAtEnd(); i++)
			{
				XsiColorIndices element = new XsiColorIndices();
				stream.readObjects( new XsiObject[] { element } );
				colorList.add( element );
			}
			colorIndices = (XsiColorIndices[]) colorList.toArray( new XsiColorIndices[colorList.size()] );
		}
		
		if( withUvCoords )
		{
			List uvList = new ArrayList();
			for( int i=0; i<faceCount && !stream.isAtEnd(); i++)
			{
				Int3Vector element = new Int3Vector();
				stream.readObjects( new XsiObject[] { element } );
				uvList.add( element );
			}
			uvIndices = (Int3Vector[]) uvList.toArray( new Int3Vector[uvList.size()] );
		}
	}

	public void writeBody( XsiFile stream, int depth )
	{
		writeLine( stream, depth, "Triangle list nFaces=" + faceCount );
	}	
	
}
