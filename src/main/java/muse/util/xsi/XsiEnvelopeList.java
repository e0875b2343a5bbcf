/*
 * Reads an envelope count, then each nested object until readNextObject meets the block's closing
 * '}', keeping SI_Envelope objects as children and reporting any other type as an error; writing
 * logs only the count.
 */
package muse.util.xsi;

import java.io.IOException;

public class XsiEnvelopeList extends XsiObject
{
	public int envelopeCount;
	
	public XsiEnvelopeList()
	{	
	}
	
	public void readFrom( XsiFile stream ) throws IOException
	{
		envelopeCount = stream.readInt();

		for(;;)
		{
			XsiObject object = stream.readNextObject();
			if( object==null )
			{
				break;
			}
			
			if( object.getType().equals("SI_Envelope") )
			{
				addChild( object );
			}
			else
			{
				stream.reportError( getType() + " unknown object: [" + object.getType() + "]" );				
			}
		}
		
	}
	
	public void writeBody( XsiFile stream, int depth )
	{
		writeLine( stream, depth, "nEnvelopes=" + envelopeCount );
	}

}
