/*
 * Reads a transform block by handing its body to a new Transform, and writes by delegating to that
 * same Transform at the given depth.
 */
package muse.util.xsi;

import java.io.IOException;

public class XsiContainer extends XsiObject
{
	public Transform content;
	
	public XsiContainer()
	{	
	}
	
	public void readFrom( XsiFile stream ) throws IOException
	{
		content = new Transform();
		stream.readObjectBody( content );
	}

	public void writeBody( XsiFile stream, int depth )
	{
		content.write(stream, depth);
	}

}
