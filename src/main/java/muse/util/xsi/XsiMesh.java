/*
 * Reads a shape's vertex data as a section count followed by one section per keyword: positions
 * and normals as vectors, texture coordinates as float pairs. Each section gives its own element
 * count, and reading stops early at end of input, so the stored counts are the lengths of the
 * arrays actually read. writeBody logs positions and normals but not UVs.
 */
package muse.util.xsi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XsiMesh extends XsiObject
{
	public int vertexCount;
	public Vector3[] positions;

	public int normalCount;
	public Vector3[] normals;
	
	public int uvCount;
	public float[][] uvs;

	public XsiMesh()
	{
	}
	
	public void readFrom( XsiFile stream ) throws IOException
	{
		int firstToken = stream.readInt();
		
		// The string after the section count is read and not kept.
		stream.readString();
		
		for( int i=0; i<firstToken; i++ )
		{
			int nsubtoken = stream.readInt();
			
			// Upper-cased, so the keyword matches in any letter case, e.g. "Normal" selects the
			// NORMAL section.
			String subtoken = stream.readString().toUpperCase();
			if( subtoken.equals("POSITION") )
			{
				List list = new ArrayList();
				for( int j=0; j<nsubtoken && !stream.isAtEnd(); j++ )
				{
					Vector3 position = new Vector3();
					stream.readObjects( new XsiObject[] { position } );
					list.add( position );
				}
				positions = (Vector3[]) list.toArray( new Vector3[list.size()] );
				vertexCount = positions.length;
			}
			else if( subtoken.equals("NORMAL") )
			{
				List list = new ArrayList();
				for( int j=0; j<nsubtoken && !stream.isAtEnd(); j++ )
				{
					Vector3 normal = new Vector3();
					stream.readObjects( new XsiObject[] { normal } );
					list.add( normal );
				}
				normals = (Vector3[]) list.toArray( new Vector3[list.size()] );
				normalCount = normals.length;
			}
			else if( subtoken.equals("TEX_COORD_UV") )
			{
				List list = new ArrayList();
				for( int j=0; j<nsubtoken && !stream.isAtEnd(); j++ )
				{
					// Each UV entry is two separate readFloat calls, without the extra separator
					// read that readObjects adds.
					float[] uv = new float[2];
					uv[0] = stream.readFloat();
					uv[1] = stream.readFloat();
					list.add( uv );
				}
				uvs = (float[][]) list.toArray( new float[list.size()][] );
				uvCount = uvs.length;
			}
			else
			{
				// Any other keyword ends the read with this exception, leaving the rest of the
				// block unread.
				throw new UnsupportedOperationException( "Unsupported keyword " + subtoken );
			}
		}
	}

	public void writeBody( XsiFile stream, int depth )
	{
		writeLine( stream, depth, "nVertices=" + vertexCount );
		for( int i=0; i<vertexCount; i++)
		{
			positions[i].write( stream, depth );
		}
		
		writeLine( stream, depth, "nNormals=" + normalCount );
		for( int i=0; i<normalCount; i++)
		{
			normals[i].write( stream, depth );
		}
	}
	
}
