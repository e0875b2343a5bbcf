/*
 * Reads three floats in x, y, z order, each ended by ',' or ';', and adds no body lines when
 * written.
 */
package muse.util.xsi;

import java.io.IOException;

public class XsiVector3 extends XsiObject
{
	float valueX;
	float valueY;
	float valueZ;
	
	public XsiVector3()
	{		
	}
	
	public void readFrom( XsiFile stream ) throws IOException
	{
		valueX = stream.readFloat();
		valueY = stream.readFloat();
		valueZ = stream.readFloat();		
	}
}
