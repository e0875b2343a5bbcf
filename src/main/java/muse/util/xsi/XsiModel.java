/*
 * Reads a model block by collecting nested objects until its closing '}': a fixed set of known
 * types and SI_Null become children, while other types are reported through the stream as errors.
 * Seeing an SI_Null also sets hasNull.
 */
package muse.util.xsi;

import java.io.IOException;

public class XsiModel extends XsiObject
{
	private boolean hasNull = false;

	public XsiModel()
	{
	}
	
	public boolean hasNull()
	{
		return hasNull;
	}
	
	/**
	 * True when the upper-cased name contains BONE or BIP, e.g. "LeftBone2" and "bip01" both
	 * match.
	 */
	public boolean isBone()
	{
		return (getName().toUpperCase().indexOf("BONE") !=-1 || getName().toUpperCase().indexOf("BIP") != -1);
	}
	
	public void readFrom( XsiFile stream ) throws IOException
	{
		for(;;)
		{
			XsiObject object = stream.readNextObject();
			
			if( object==null )
			{
				break;
			}
			
			// known child types
			if( object.getType().equals("SI_Model") ||
					object.getType().equals("SI_GlobalMaterial") ||
					object.getType().equals("SI_Visibility") ||
					object.getType().equals("SI_FCurve") ||
					object.getType().equals("SI_Mesh") ||
					object.getType().equals("SI_Cluster") ||
					object.getType().equals("SI_Transform") )
			{
				addChild( object );
			}
			// a null node also marks the model as containing nulls
			else if( object.getType().equals("SI_Null") )
			{
				addChild( object );
				hasNull = true;
			}
			// anything else is reported
			else
			{
				stream.reportError( getType() + " unknown object: [" + object.getType() + "]" );				
			}
			
		}
		
	}
}
