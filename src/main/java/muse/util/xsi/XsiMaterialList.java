/*
 * Reads a material count, then nested objects until the block's closing '}', keeping SI_Material
 * objects as children and reporting other types as errors; the count is stored as read, not
 * checked.
 */
package muse.util.xsi;

import java.io.IOException;

public class XsiMaterialList extends XsiObject
{
	public int materialCount;
	
	public XsiMaterialList()
	{	
	}
	
	public void readFrom( XsiFile stream ) throws IOException
	{
		materialCount = stream.readInt();

		for(;;)
		{
			XsiObject object = stream.readNextObject();
			if( object==null )
			{
				break;
			}
			
			if( object.getType().equals("SI_Material") )
			{
				addChild( object );
			}
			else
			{
				stream.reportError( getType() + " unknown object: [" + object.getType() + "]" );				
			}
		}
		
	}

}
