/*
 * Reuses the patrol move throttling but ends every stop the same way: the goal enters its wait
 * state 20012 and the NPC idles.
 */
package media.prod.kvs.ai.residence;

import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.util.TimeKeeper;

public class VisitMovementHandler extends PatrolMovementHandler
{

	public VisitMovementHandler( Behavior behaviour, Entity entity, LocaleCore locale, int[] states, List skipWords, String pathName )
	{
		super( behaviour, entity, locale, states, skipWords, pathName );
	}
	
	
	protected void onStopMoving( WorldEvent event )
	{
		// The transition comes before the idle stop; GoalVisit ignores a repeated 20012 while
		// already waiting.
		behaviour.stateTransition( null, 20012, null );
		((NPCMind) this.entity ).stopMoving( "IDLE", true, TimeKeeper.getGameTime() );
	}
	
	
	public String getName()
	{
		return( "VisitMovementHandler" );
	}
	
} // end VisitMovementHandler
