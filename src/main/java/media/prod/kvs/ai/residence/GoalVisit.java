/*
 * Drives one NPC on a visit. execute takes the reason string, picks a walk animation and announces
 * the visit with a world event; stateTransition then runs a state machine fed by world events, by
 * the PathFinder subtask and by the movement handler. Entering 20001 or 30000 has findTarget map
 * the NPC's cell and reason to a waypoint group, door and wait time, and queues the PathFinder on
 * AIManager with pathRequest and pathNodes. Once the path arrives the NPC walks it (20006),
 * opening the assigned door on the way, then waits (20012) until the timeout sends 10003, which is
 * reported to the listener. update is the polling side that injects door, timeout and retry
 * events.
 */
package media.prod.kvs.ai.residence;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.locale.Waypoint;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathFinder;
import muse.server.a.path.PathRequest;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**
 * GoalVisit sends an NPC of the residence to a waypoint group chosen from the
 *    cell it is in and the reason for the visit (e.g. "BATHROOM").
 */

public class GoalVisit extends Behavior
{
	
	/**
	 * Sent as paramA of the visit notice when no entity of type 1 is found.
	 */
	private final int            noneId               = 0;

	
	/**
	 * Passed to the movement handler, startMoving and setPath as the movement mode.
	 */
	private String               walkMode             = "WALK";
	private String               walkAnimation;
	
	/**
	 * Scratch vectors reused by findTarget, selectTriggerEntity and update; targetPosition is
	 * overwritten by each of them, so its value only holds within one call.
	 */
	private float[]              currentPosition       = new float[3];
	private float[]              rotation              = new float[3];
	
	private float[]              targetPosition        = new float[3];
	private float[]              scratchPosition       = new float[3];

	private long                 lastMoveTime;
	/**
	 * Wait in milliseconds after arrival for any reason but BATHROOM, which gets 30000; findTarget
	 * copies one of them into waitTimeout.
	 */
	private final long           defaultWaitTime      = 20000;
	
	private long                 lastCheckTime;
	/**
	 * While in state 30000, update re-requests a path once more than this many milliseconds have
	 * passed since lastCheckTime.
	 */
	private final long           checkIntervalMillis    = 2000;
	
	
	private String               visitReason;
	
	private Waypoint               targetGroup;
	
	/**
	 * Door set by findTarget for ff and sf cells; update marks it open on approach, and null means
	 * no door check.
	 */
	private Entity               targetDoor;
	
	/**
	 * Entity chosen by selectTriggerEntity; its name is handed out as options when the goal enters
	 * 10003, then cleared.
	 */
	private Entity               triggeredEntity;
	
	/**
	 * Zero disables the timeout in state 20012; set by findTarget and reset to zero once it fires,
	 * so it fires once.
	 */
	private long                 waitTimeout;
	private long                 waitStartTime;
	
	/**
	 * Filled by the PathFinder task, then given to setPath when walking starts.
	 */
	private List                 pathNodes;
	/**
	 * Waypoints with group id 100 or more, gathered by initialize; findTarget scans them in list
	 * order.
	 */
	private List                 candidateWaypoints;
	
	private Vector               entityScratch         = new Vector(200);
	
	private final int            stairsGroupId        = 200;
	private final int            stairsBathroomGroupId = 201;

	/**
	 * The bs and ff pairs carry the same ids, so both cells resolve to groups 100 or 101 in
	 * findTarget and differ only in the door chosen.
	 */
	private final int            bsGroupId            = 100;
	private final int            bsBathroomGroupId    = 101;
	
	private final int            ffGroupId            = 100;
	private final int            ffBathroomGroupId    = 101;
	
	private final int            sfGroupId            = 200;
	private final int            sfBathroomGroupId    = 201;
	
	private final int            atGroupId            = 300;
	private final int            atBathroomGroupId    = 301;
	
	
	public GoalVisit( Entity owner, LocaleCore core, AIEventListener listener )
	{
		this.owner    = owner;
		this.listener = listener;
		
		event         = new AIEvent();
		pathRequest   = new PathRequest();
		pathNodes     = new ArrayList();
		
		candidateWaypoints = new ArrayList();
		
		int[] states = { 20006 };
		List skipWords = new ArrayList();
		skipWords.add( "_trap_" );
		// Only state 20006 is passed in as the handler's state list; its onStopMoving moves this
		// goal to 20012 when the NPC stops.
		motion = new VisitMovementHandler( this, this.owner, core, states, skipWords, walkMode );
		
		motion.setFlag( false );
		
		// Must run after candidateWaypoints is created, since initialize clears and refills it.
		this.initialize( core );
	}
	
	
	
	
	public void initialize( LocaleCore core )
	{
		super.initialize(core);
		
		// The PathFinder becomes subtask 0, which findSubTask returns for states 20001 and 30000.
		addSubTask( new PathFinder( this.owner, core, this ) );

		// collect the waypoints of group 100 and above
		candidateWaypoints.clear();
		List waypointList = locale.getLocaleData().getWaypointList();
		for( int i = 0; i < waypointList.size(); i++  )
		{
			Waypoint waypoint = (Waypoint) waypointList.get( i );
			if( waypoint.getGroupID() >= 100 )
			{
				candidateWaypoints.add( waypoint );
			}
		}
	}
	
	
	public void execute( Object object, Object options )
	{
		// Event types 5, 7 and 25 are the world events stateTransition handles: 5 picks a trigger
		// entity, 7 and 25 can start the wait.
		locale.registerForEvent( this, 5, 0 );
		locale.registerForEvent( this, 7, 0 );
		locale.registerForEvent( this, 25, 0 );
		
		DebugLog.debugPrint( "(" + owner.getEntityName() + ") " + getName() + ".execute: previous state: " + state );
		
		// object must be a non-null String, since equals is called on it right away.
		visitReason   = (String) object;	
		waitTimeout   = 0;

		if( visitReason.equals( "BATHROOM" ) )
		{
			walkAnimation = "WGRAB";
			owner.getAnimationEngine().setWalkAnimation( walkAnimation );
		}
		else
		{
			walkAnimation = "WSLEEP";
			owner.getAnimationEngine().setWalkAnimation( walkAnimation );
		}
		
		// find the companion NPC
		Entity other = null;
		// The first entity of type 1 in the locale list becomes the companion; the buffer is
		// cleared afterwards so it holds no entity references between calls.
		locale.getEntitys( entityScratch );
		for( int i = 0; i < entityScratch.size(); i++ )
		{
			Entity candidate = (Entity) entityScratch.get( i );
			if( candidate.isType( 1 ) )
			{
				other = candidate;
				break;
			}
		}
		entityScratch.clear();
		
		// tell the other NPC we are going to visit
		WorldEvent notice = locale.getEmptyWorldEvent( 25, 13 );
		// The notice names this NPC as producer and the companion id, or noneId, as paramA, and
		// carries the name and reason as text.
		notice.producerEID = owner.getEntityID();
		if( other != null )
		{
			notice.paramA  = other.getEntityID();
		}
		else
		{
			notice.paramA  = noneId;
		}
		notice.paramG      = owner.getEntityName();
		notice.paramH      = visitReason;
		locale.disperseWorldEvent( notice );
		
		super.execute( object, options );
		
	} // end execute()
	
	
	/**
	 * Releases the references held for the current locale.
	 */
	public void unloadLocale( boolean now )
	{
		// Drops locale references; candidateWaypoints stays empty until initialize runs again.
		visitReason = null;
		targetDoor  = null;
		targetGroup = null;
		
		triggeredEntity = null;
		
		pathNodes.clear();
		candidateWaypoints.clear();
		
		super.unloadLocale( now );
		
	} // end unloadLocale()
	
	
	/**
	 * Event processing logic for holding all state transition rules of this goal.
	 */
	public int stateTransition( WorldEvent event, int eventType, Object object )
	{
		// Global event rules run first; state rules are consulted only when no global rule handled
		// the event.
		boolean handled     = false;
		int     oldState    = state;
		
		if( event != null )
		{
			// A world event's own type overrides the eventType argument, so update and the
			// handlers pass null to inject an event type directly.
			eventType = event.getType();
		}
		
		NPCMind npc = (NPCMind) this.owner;
		
		
		/*
		 * process global goal-event transition rules
		 */
		switch( eventType )
		{
			// These event types become the new state directly, whatever the current state.
			case -10000:
			case -9999:
			case 10002:			// restart
				enterState( eventType, object );
				handled  = true;
				
				break;
	
			case 7:
			case 25:
				
				// our own event in the cell of the target group: wait there
				if( targetGroup != null )
				{
					// Only this NPC's own event whose paramB equals the target group's cell starts
					// the wait; events 7 and 25 count as handled either way.
					if( event.producerEID == owner.getEntityID() && event.paramB == targetGroup.getCellID() )
					{
						enterState( 20012, object );
					}
				}
				
				handled   = true; 
				
				break;		

			default :
				
				break;
				
		} // end switch
		
		/*
		 * process state-specific goal transition rules
		 */
		if( !handled )
		{
			switch( state )
			{
				// parent state transitions
				case -10000:
				case -9999:
				case 10001:		
					
					// States owned by the base behaviour defer to it, and its result is returned
					// without the listener report below.
					return super.stateTransition( event, eventType, null );
					
				
				case 10000:
				case 10002:
				case 10003:
				
					switch( eventType )
					{
						case 10001:
							
							// The 10001 event starts the visit by requesting a path.
							enterState( 20001, object );
							
							break;
						
						default :
							
							break;
							
					} // end switch
					
					break;		

					
				// choose a path to the target area
				case 20001:			    // TASK_GET_PATH
				{
					switch( eventType )
					{
						case 5:
							// Trigger events never change state here; they only update
							// triggeredEntity.
							selectTriggerEntity( event );
							
							break;

						case 10003:
							
							// Moves to 20006, whose entry rule starts walking along pathNodes.
							enterState( 20006, object );
							
							break;
							
						case 20000:

							// The NPC turns around: heading plus 180, wrapped when above 360, e.g.
							// 270 becomes 450 and then 90, while a sum of exactly 360 stays 360.
							// It then enters 30000 to ask for a new path after the check interval.
							this.owner.getRotation( rotation );
							rotation[1] += 180;
							if( rotation[1] > 360 )
							{
								rotation[1] -= 360;
							}
							
							npc.steer( 200, rotation[1] );
							
							enterState( 30000, object );
							
							break;

						case 20008:
						case 20011:
						case 20012:
							
							enterState( eventType, object );
							
							break;
							
						default: 
							
							// Unexpected events are logged with a stack trace and leave the state
							// unchanged.
							DebugLog.warnWithException( "(" + owner.getEntityName() + ") Unhandled state transition - goalState: " + state + " (TASK_GET_PATH) eventType: " + eventType, new Throwable() );
							
							break;
							
					} // end switch
				}
				break;
				
				
				case 20006:		// TASK_REACH_WAYPOINT
				{
					// While walking, the goal leaves only for a new path request, the door stop, a
					// movement stop or the wait.
					switch( eventType )
					{
						case 5:
							selectTriggerEntity( event );
							break;
						
						case 20001:
						case 20008:
						case 20011:
						case 20012:
							enterState( eventType, object );
							break;

						default: 
							DebugLog.warnWithException( "(" + owner.getEntityName() + ") Unhandled state transition - goalState: " + state + " (TASK_REACH_WAYPOINT) eventType: " + eventType, new Throwable() );
							break;
							
					} // end switch
				}
				break;
				
				
				case 20008:
				{
					switch( eventType )
					{
						case 5:
							selectTriggerEntity( event );
							break;
						
						case 20008:
						case 20012:
							enterState( eventType, object );
							break;
							
						default: 
							break;
							
					} // end switch
				}
				break;
				
				
				case 20011:
				{
					switch( eventType )
					{
						case 5:
							selectTriggerEntity( event );
							break;
						
						case 20011:
						case 20012:
							enterState( eventType, object );
							break;
							
						default: 
							break;
							
					} // end switch
				}
				break;
				
				
				case 20012:
				{
					// While waiting, only 10003 from the timeout in update ends the visit, and
					// 10003 is a state the listener is told about.
					switch( eventType )
					{
						case 5:
							selectTriggerEntity( event );
							break;
							
						case 10003:
							enterState( eventType, object );
							break;
							
						default: 
							break;
							
					} // end switch
				}
				break;
				
				
				// Retry state: update sends 20001 every check interval, and path results are
				// handled as in 20001.
				case 30000:		// SCHEDULE_TASK_GET_PATH
					
					switch( eventType )
					{
						case 5:
							selectTriggerEntity( event );
							break;
							
						case 10003:
							enterState( 20006, object );
							break;
							
						case 20000:
							
							this.owner.getRotation( rotation );
							rotation[1] += 180;
							if( rotation[1] > 360 )
							{
								rotation[1] -= 360;
							}
							
							npc.steer( 200, rotation[1] );
							
							enterState( 30000, object );
							break;
							
						case 20001:
							enterState( 20001, object );
							break;
							
						case 20008:
						case 20011:
						case 20012:
							enterState( eventType, object );
							break;
							
						default: 
							DebugLog.warnWithException( "(" + owner.getEntityName() + ") Unhandled state transition - goalState: " + state + " (SCHEDULE_TASK_GET_PATH) eventType: " + eventType, new Throwable() );
							break;
							
					} // end switch
					
					break;
					
				default:
					// subType -9999 marks that the call carried no world event.
					int subType = -9999;
					if( event != null )
					{
						subType = event.getSubType();
					}
					DebugLog.warnWithException( "Unhandled state transition - goalState: " + state + " eventType: " + eventType + " subType: " + subType, new Throwable() );
			}
		}
		
		
		// report the state change to the listener
		if( state != oldState )
		{
			// Only the listed states are reported; event.set gets the old and new state plus
			// options, which enterState sets to the trigger entity's name on 10003.
			if( listener != null )
			{
				switch( state )
				{
					case -10000:
					case -9999:
					case 10003: 	
					case 20000:   		
						
						this.event.set( oldState, state, options );
						listener.processAIEvent( this.event );
						break;
						
					default:
				}
			}
		}

		return state;
	}

	
	/**
	 * Returns the subTask that runs in the given state, or null if there is none.
	 */
	protected PathTask findSubTask( int state ) 
	{
		// Only the path states 20001 and 30000 have a subtask, always the PathFinder at index 0.
		PathTask subTask = null;
		
		switch( state )
		{
			case 20001:
			case 30000:
			
				subTask = (PathTask) this.subTasks.get( 0 );
				break;
			
			default:
				break;
										
		}
		return subTask;
	}
	

	/**
	 * Transition into a new state in the pseudo state machine controlled by this class.
	 */
	private void enterState( int newState, Object object )
	{
		NPCMind npc     = (NPCMind) this.owner;
	
		// stop subTasks
		PathTask oldTask = this.findSubTask( this.state );
		// The task is looked up for the state being left, so this has to come before setState.
		if( oldTask != null )
		{
			oldTask.stop();
		}
		
		// update our internal state
		this.setState( newState );
		
		// process entry rules for this state
		PathTask task = this.findSubTask( this.state );
		if( task != null )
		{
			switch( state )
			{
				case 20001:
				case 30000:
				
					// findTarget fills pathRequest and sets waitTimeout and targetDoor; pathNodes
					// is emptied for the task's output, and lastCheckTime restarts the 30000 retry
					// clock.
					this.findTarget( pathRequest, this.visitReason );
					pathNodes.clear();
					this.lastCheckTime = TimeKeeper.getGameTime();
					
					// add the runnable to the threadPool queue
					if( !AIManager.getInstance().addTask( task, task.executeInCurrentThread(), pathRequest, pathNodes ) )
					{
						DebugLog.debugPrint( "(" + owner.getEntityName() + ") " + getName() + ".doTask: state=" + newState + " task=" + task.getName() + "@" + task.hashCode()+ " NOT added to AIManager task queue!" );
					}
					break;
							
				default :
					break;
										
			} // end switch
		}
		else
		{
			// run any behavior entry rules
			switch( state )
			{
				case 10003:
					
					// Hands the trigger entity's name out through options and forgets it, so each
					// trigger is reported once.
					if( this.triggeredEntity != null )
					{
						options = this.triggeredEntity.getEntityName();
						this.triggeredEntity = null;
					}
					else
					{
						options = null;
					}
					break;
				
				case 20006:
				
					// Walking follows pathNodes as left by the path task.
					npc.startMoving( walkMode, 1, TimeKeeper.getGameTime() );
					lastMoveTime = TimeKeeper.getGameTime();
					npc.setPath( pathNodes, walkMode, true );
					
					break;
					

				case 20008:
				
					npc.stopMoving( walkAnimation, true, TimeKeeper.getGameTime() );
					
					// The door is marked open at once, so update does not fire 20008 again; the
					// state then goes to 30000 without the path entry rules, so update requests a
					// fresh path after more than 2000 ms.
					AIManager.getInstance().setProperty( this.targetDoor, "isOpen", "true" );
					setState( 30000 );
	
					lastMoveTime = TimeKeeper.getGameTime();
					lastCheckTime = TimeKeeper.getGameTime();
					
					break;
							
							
				case 20011:
				
					// object is the stop animation name, e.g. REMUND or PATROL from the movement
					// handler.
					npc.stopMoving( (String) object, false, TimeKeeper.getGameTime() );
	
					setState( 30000 );
	
					lastMoveTime = TimeKeeper.getGameTime();
					lastCheckTime = TimeKeeper.getGameTime();
					
					break;
							
					
				case 20012:
					
					// Start of the wait that update compares against waitTimeout.
					this.waitStartTime = TimeKeeper.getGameTime();
					
					break;
							
							
				default :
					break;
										
			} // end switch
		}
		
	}
	
	
	/**
	 * Maps the owner's cell and reason to a waypoint group and door: stairs gives 200 or 201, at
	 * always 300, bs 100 or 101, ff 100 or 101 with door 01 or 02, sf 200 or 201 with door 04 or
	 * 03; BATHROOM picks the second of each pair.
	 */
	private void findTarget( PathRequest pathRequest, String reason )
	{
		NPCMind npc   = (NPCMind) this.owner;
		
		String cell   = AIManager.getInstance().getStringProperty( this.owner, "cell" );
		
		// -1 stays when the cell is null or unmatched, and no candidate has that group, so no
		// target is found.
		int wpGroupid = -1;
		String doorName = null;
		if( cell != null )
		{
			if( cell.equals( "stairs" ) )
			{
				wpGroupid = this.sfGroupId;
				if( reason.equals( "BATHROOM" ) )
				{
					wpGroupid = this.sfBathroomGroupId;
				}
			}
			else if( cell.startsWith("at") ) 
			{
				wpGroupid = this.atGroupId;
			}
			else if( cell.startsWith("bs") )
			{
				wpGroupid = this.bsGroupId;
				if( reason.equals( "BATHROOM" ) )
				{
					wpGroupid = this.bsBathroomGroupId;
				}
			}
			else if( cell.startsWith("ff") )
			{
				wpGroupid = this.ffGroupId;
				doorName  = "hs_rotdoor_01";
				
				if( reason.equals( "BATHROOM" ) )
				{
					wpGroupid = this.ffBathroomGroupId;
					doorName  = "hs_rotdoor_02";
				}
			}
			else if( cell.startsWith("sf") )
			{
				wpGroupid = this.sfGroupId;
				doorName  = "hs_rotdoor_04"; 
				
				if( reason.equals( "BATHROOM" ) )
				{
					wpGroupid = this.sfBathroomGroupId;
					doorName  = "hs_rotdoor_03";
				}
			}
		}
		
		// The wait time is set whether or not a target waypoint is found.
		this.waitTimeout = this.defaultWaitTime;
		if( reason.equals( "BATHROOM" ) )
		{
			this.waitTimeout = 30000;
		}
		
		Waypoint target = null;

		// The first waypoint of the group wins.
		for( int i = 0; i < candidateWaypoints.size() && target == null; i++ )
		{
			Waypoint waypoint = (Waypoint) candidateWaypoints.get( i );
			if( waypoint.getGroupID() == wpGroupid )
			{
				target = waypoint;
			}
		}
	
		// Without a target, pathRequest and targetDoor keep the values from the previous call.
		if( target != null )
		{
			this.owner.getLowestPosition( currentPosition );
			target.getPosition( targetPosition );
	
			DebugLog.debugPrint( "(" + this.owner.getEntityName() + ") " + getName() + ".findTarget: " + reason + " wpGroupID: " + target.getGroupID() + " pos: [ " + targetPosition[0] + ", " + targetPosition[1] + ", " + targetPosition[2] + "]" );
			
			if( doorName != null )
			{
				this.targetDoor = locale.getEntityByName( doorName );
			}
			else
			{
				this.targetDoor = null;
			}
			
			npc.setDepartWP( currentPosition );
			npc.setDestWP( targetPosition );
			
			// The path runs from the owner's lowest position to the chosen waypoint's position.
			this.pathRequest.setEndpointsWithDetour( npc.getDepartWP(), npc.getDestWP(), null, true);
		}
	
	}
	
	
	/**
	 * Decides whether this NPC or its counterpart, npc01 or npc02, answers a trigger event,
	 * keeping the entity named by paramG in triggeredEntity when this NPC wins.
	 */
	private void selectTriggerEntity( WorldEvent event )
	{
		this.owner.getPosition( this.currentPosition );
		
		// Squared distances from each NPC to the event position are compared first.
		float myDistance    = AIManager.getInstance().distanceSq( this.currentPosition, event.pos );
		float otherDistance = 0;
		
		Entity other = null;
		if( this.owner.getEntityName().equals( "npc01" ) )
		{
			other = locale.getEntityByName( "npc02" );
		}
		else
		{
			other = locale.getEntityByName( "npc01" );
		}
		
		other.getPosition( this.targetPosition );
		otherDistance = AIManager.getInstance().distanceSq( this.targetPosition, event.pos );
		
		Entity triggerer = locale.getEntityByName( event.paramG );
		String cell = AIManager.getInstance().getStringProperty( triggerer, "cell" );
		
		// The triggerer's cell overrides distance by forcing 0 against 1000: in at cells npc02
		// answers, in bs cells npc01.
		if( cell.startsWith("at") )
		{
			if( this.owner.getEntityName().equals( "npc02" ) )
			{
				myDistance    = 0;
				otherDistance = 1000;
			}
			else
			{
				myDistance    = 1000;
				otherDistance = 0;
			}
		}
		else if( cell.startsWith("bs") )
		{
			if( this.owner.getEntityName().equals( "npc01" ) )
			{
				myDistance    = 0;
				otherDistance = 1000;
			}
			else
			{
				myDistance    = 1000;
				otherDistance = 0;
			}
		}
		
		// Strictly closer wins, so equal distances leave triggeredEntity unchanged; a replaced
		// entity has its triggered property reset to false.
		if( myDistance < otherDistance )
		{
			if( this.triggeredEntity != null )
			{
				AIManager.getInstance().setProperty( this.triggeredEntity, "triggered", "false" );
			}
			this.triggeredEntity = triggerer;
		}
	}
	
	public String getName()
	{
		return( "GoalVisit" );
	}
	
	
	/**
	 * Polled each tick; it injects events by calling stateTransition with a null world event.
	 */
	public void update( long currentTime )
	{
		switch( this.state )
		{
			case 20006:
			{
				if( this.targetDoor != null )
				{
					if( !AIManager.getInstance().getBoolProperty( this.targetDoor, "isOpen" ) )
					{
						// When the door is not marked open and the squared distance to it is under
						// 45000 (about 212 units), 20008 stops the NPC and opens it.
						this.owner.getLowestPosition( currentPosition );
						this.targetDoor.getLowestPosition( targetPosition );
						
						// open the door when close to it
						if( AIManager.getInstance().distanceSq( this.currentPosition, targetPosition ) < 45000 )
						{
							stateTransition( null, 20008, this.targetDoor );	
						}
					}
				}
			}
			break;
			
			case 20012:
			
				if( this.waitTimeout > 0 )
				{
					// Example: BATHROOM waits 30000 ms, so a wait started at 100000 ends at the
					// first update after 130000.
					if( currentTime - waitStartTime > this.waitTimeout )
					{
						this.waitTimeout = 0;
						stateTransition( null, 10003, null );	
					}
				}
				break;
			
			case 30000:
				
				// With lastCheckTime at 50000, the first update after 52000 sends 20001 and moves
				// the clock to that time.
				if( currentTime - lastCheckTime > this.checkIntervalMillis )
				{
					lastCheckTime = currentTime;
					
					stateTransition( null, 20001, null );
				}
				break;
		}

	} // end update()
	
	
} // end GoalVisit
