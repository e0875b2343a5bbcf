/*
 * Holds the inputs for a path search: the departure and destination waypoints, an entity whose
 * cell links the destination into the network and which is passed to the direct ray cast, and
 * whether that direct two-point path may be tried.
 */
package muse.server.a.path;

import java.util.List;

import muse.entity.Entity;
import muse.locale.Waypoint;

public class PathRequest
{
	private float[] startPos;
	private float[] endPos;
	private String typeName;
	private List path;
	private int mode;
	private Waypoint departWP;
	private Waypoint destWP;
	private Entity entity;
	private boolean allowDetour;

	public PathRequest()
	{
		startPos=new float[3];
		endPos=new float[3];
	}

	public void setEndpoints(final Waypoint departWP,final Waypoint destWP,
			final Entity entity)
	{
		// Plain setEndpoints always allows the direct path.
		setEndpointsWithDetour(departWP,destWP,entity,true);
	}

	public void setEndpointsWithDetour(final Waypoint departWP,final Waypoint destWP,
			final Entity entity,final boolean allowDetour)
	{
		this.departWP=departWP;
		this.destWP=destWP;
		this.entity=entity;
		this.allowDetour=allowDetour;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public void copyStartPos(final float[] dst)
	{
		// dst must hold at least three elements, and the same holds for copyEndPos.
		dst[0]=startPos[0];
		dst[1]=startPos[1];
		dst[2]=startPos[2];
	}

	public void copyEndPos(final float[] dst)
	{
		dst[0]=endPos[0];
		dst[1]=endPos[1];
		dst[2]=endPos[2];
	}

	public int getMode()
	{
		return mode;
	}

	public Waypoint getDepartWP()
	{
		return departWP;
	}

	public Waypoint getDestWP()
	{
		return destWP;
	}

	public List getPath()
	{
		return path;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public boolean isAllowDetour()
	{
		return allowDetour;
	}
}
