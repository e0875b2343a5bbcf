/*
 * Filters movement events for a patrol-style behaviour: onMoveTo throttles bursts of move events
 * and, for a behaviour named GoalPatrol, turns a long burst into a 20011 stop with the REMUND
 * animation, while onStopMoving maps the reached waypoint's type flag to 20011 or 20004.
 */
package media.prod.kvs.ai.residence;

import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.WorldEvent;
import muse.locale.Waypoint;
import muse.server.a.behavior.Behavior;
import muse.server.ai.AbstractMoveBehaviour;
import muse.util.TimeKeeper;

public class PatrolMovementHandler extends AbstractMoveBehaviour
{
		
	/**
	 * Updated on every event, so the interval measures the gap between consecutive events, not the
	 * time since a burst began.
	 */
	private long        lastEventTime      = 0;
	private final long  minEventIntervalMillis = 1000; 
	
	private int         repeatCount        = 0;
	private final int   maxRepeats         = 4;
	
	
	public PatrolMovementHandler( Behavior behaviour, Entity entity, LocaleCore locale, int[] states, List skipWords, String pathName )
	{
		super();

		this.behaviour      = behaviour;
		this.skipWords      = skipWords;
		this.pathName       = pathName;
		
		super.attach( entity, locale, states );
	}
	
	public String getName()
	{
		return( "PatrolMovementHandler" );
	}

	
	// too many move events in a short time interrupt a patrol
	protected void onMoveTo( WorldEvent event )
	{
		// Events with bit 8 of paramC set are dropped without touching the counters.
		if( ( event.paramC & 8 ) > 0 )
		{
			return;
		}
		
		long now = TimeKeeper.getGameTime();
		if( now - this.lastEventTime > this.minEventIntervalMillis )
		{
			this.lastEventTime = now;
			this.repeatCount = 0;
			super.onMoveTo( event );	
		}
		else
		{
			this.lastEventTime = now;
			// Example: after one event, five more each within 1000 ms raise repeatCount to 5,
			// which exceeds maxRepeats and interrupts; other behaviours, such as GoalVisit, always
			// get the event forwarded.
			this.repeatCount++;
			if( this.behaviour.getName().equals( "GoalPatrol" ) && this.repeatCount > this.maxRepeats )
			{
				this.repeatCount = 0;
				behaviour.stateTransition( null, 20011, "REMUND" );
			}
			else
			{
				super.onMoveTo( event );	
			}
		}
	}
	

	protected void onStopMoving( WorldEvent event )
	{
		List waypointList = locale.getLocaleData().getWaypointList();
		
		Waypoint waypoint = null;
		// paramC is used as an index into the waypoint list; out-of-range values take the 20004
		// path.
		if( event.paramC >= 0 && event.paramC < waypointList.size() )
		{
			waypoint  = (Waypoint) waypointList.get( event.paramC );
		}

		if( waypoint != null && waypoint.hasTypeFlag( 4L ))
		{
			behaviour.stateTransition( null, 20011, "PATROL" );
		}
		else
		{
			behaviour.stateTransition( null, 20004, null );
		}
	}

} // end PatrolMovementHandler
