package media.prod.kvs.ai.residence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.locale.Waypoint;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathFinder;
import muse.server.a.path.PathRequest;
import muse.server.a.path.PathTask;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**
 * Patrol behavior that walks an NPC along ordered waypoint routes.
 */
public class GoalPatrol extends Behavior
{
	private final int DEFAULT_INDEX = 0;
	private String moveType = "WALK";
	private float[] departPos = new float[3];
	private float[] rotation = new float[3];
	private float[] destPos = new float[3];
	private float[] headPos = new float[3];
	private long pathStartTime;				//time AI started moving or requesting a path
	private final long maxWaitTime = 20000L;
	private long lastTaskTime;
	private final long REPATH_INTERVAL = 2000L;

	private long teleportStartTime;			//game time when teleport was requested
	private long teleportDelay;				//delay for teleporting
	private String teleportTarget; 			//entity name of destination marker

	private long chaseStartTime; //time state 20013 was entered
	private long chaseTimeout = 2000L;

	//waypoint group ids
	private Integer routeKeyBs = new Integer(1);
	private Integer routeKeyShared = new Integer(2);
	private Integer routeKeyFf = new Integer(3);
	private Integer routeKeySf = new Integer(4);
	private Integer routeKeySfOffice = new Integer(5);
	private Integer routeKeyAt = new Integer(6);

	//locations
	private final int AREA_UNKNOWN = 0;
	private final int AREA_BS = 1;
	private final int AREA_FF = 2;
	private final int AREA_SF = 3;
	private final int AREA_AT = 4;

	private int waypointIndex;
	private List pathNodes;
	private HashMap waypointsByRoute =  new HashMap();

	/**
	 * Constructor creates a new goal patrol.
	 * @param Entity owner the owner of this AI
	 * @param LocaleCore core the locale core
	 * @param AIEventListener listener the parent behavior
	 */
	public GoalPatrol(Entity owner, LocaleCore core,  AIEventListener listener)
	{
		this.owner = owner;
		this.listener = listener;
		event = new AIEvent();
		pathRequest = new PathRequest();
		pathNodes = new ArrayList();

		//set up movement behavior, rejecting traps
		int states[] = { 20006 };
		List skipWords = new ArrayList();
		// "_trap_" is the same marker handleTrapTrigger looks for in entity names.
		skipWords.add("_trap_");
		motion = new PatrolMovementHandler(this, this.owner, core, states, skipWords, moveType);
		motion.setFlag(false);

		//set up perception
		pathFinder = new ResidencePerceptionHandler(this, this.owner, core, 300.0f, 90.0f);

		//subscribe for locale events
		initialize(core);
	}
	
	/**
	 * Populates the waypoints, etc.
	 * @param LocaleCore core the locale core
	 */
	public void initialize(LocaleCore core)
	{
		//pass the core to our superclass for initialization
		super.initialize(core);

		// This must be the first sub-task, because findSubTask fetches index 0 for every path
		// state.
		addSubTask(new PathFinder(owner, core, this));

		//gather up the waypoints
		List waypointList = locale.getLocaleData().getWaypointList();
		for (int i = 0; i < waypointList.size(); i++)
		{
			Waypoint waypoint = (Waypoint)waypointList.get(i);
			// Waypoints with group id 0 or below belong to no route.
			if (waypoint.getGroupID() > 0)
			{
				//build up routes from groups with sequence id
				ArrayList group = (ArrayList)(waypointsByRoute.get(new Integer(waypoint.getGroupID())));
				// Keys are new Integer objects that HashMap matches by equals, so the route key
				// fields find them.
				if (group == null)
				{
					ArrayList newGroup = new ArrayList();
					newGroup.add(waypoint);
					waypointsByRoute.put(new Integer(waypoint.getGroupID()), newGroup);
				}
				else
				{
					group.add(waypoint);
				}
			}
		}

		//sort the groups to create ordered routes (uses WaypointComparator)
		Iterator iterator = waypointsByRoute.values().iterator();
		// Each route is sorted by ascending sequence only after every waypoint has been grouped.
		WaypointComparator comparator = new WaypointComparator();
		while (iterator.hasNext())
			Collections.sort((ArrayList)iterator.next(), comparator);
	}
	
	/**
	 * Activate the behavior.
	 * @param data the initialization data
	 * @param extra data from parent
	 */
	public void execute(Object data, Object extra)
	{
		// register for events
		locale.registerForEvent(this, 5,	0);		//alarm
		locale.registerForEvent(this, 2,	0);		//trap trigger
		locale.registerForEvent(this, 12,	0);		//hit
		locale.registerForEvent(this, 45,	0);		//hit player
		locale.registerForEvent(this, 27,	0);		//perception
		locale.registerForEvent(this, 6,	0);		//cell change
		locale.registerForEvent(this, 25,	0);

		//set the initial animation
		owner.getAnimationEngine().setWalkAnimation("WLK");
		AIManager.getInstance().setProperty(owner, "animation", "WLK");

		super.execute(data, extra); 
	}
	
	/**
	 * Unload the behavior (i.e., the locale this belongs to is unloaded).
	 */
	public void unloadLocale(boolean now)
	{
		pathNodes.clear( );

		super.unloadLocale(now);
	}
	
	/**
	 * Transition to the given state after the given event.
	 * @param event the world event, or null
	 * @param eventType the event type used when there is no world event
	 * @param data behavior specific event data
	 * @return int the new state
	 */
	public int stateTransition(WorldEvent event, int eventType, Object data)
	{
		//save old state
		int oldState = state;

		//generic handling for event type
		int eType = eventType;
		if (event != null)
			eType = event.getType();
		NPCMind npc = (NPCMind)owner;
		boolean stateTransitionHandled = false;
		
		switch (eType)
		{
			//general reset type events - handled the same way
			case -10000:
			case -9999:
			case 10002:
				// The state entered has the same number as the reset event, whatever the current
				// state.
				enterState(eType, data);
				stateTransitionHandled = true;
				break;
			// Type 25 reads the world event, so it must arrive with one. Every subtype is marked
			// handled, so it never reaches the per-state handling below.
			case 25:
				String eventName = event.paramH;
				switch (event.getSubType())
				{
					default:
						stateTransitionHandled = true;
						break;
				}
				break;
			default:
				//other events handled by state
				break;
		}

		if (stateTransitionHandled == false) {

		    //process based on state
		    switch (state)
		    {
			case -10000:
			case -9999:
			case 10001:
				return super.stateTransition(event, eventType, null);
			case 10000:
			case 10002:
			case 10003:
				switch (eType)
				{
					// Starting a patrol always restarts at the first waypoint of the selected
					// route.
					case 10001:
						waypointIndex = DEFAULT_INDEX;

						//get the path
						enterState(20001, data);
						break;
					default:
						break;
				}
				break;
			
			case 20001:
				switch (eType)
				{
					case 2:
						handleTrapTrigger(event);
						break;
					case 5:
						handleAlarm(event);
						break;
					case 6:
						handleCellChange(event);
						break;
					case 12:
						handleHit(event);
						break;
					case 27:
						handlePerception(event);
						break;
					case 45:
						handleHitPlayer(event);
						break;
					// A List means the path task produced a path. Anything else is reported to the
					// listener through state 10003.
					case 10003:
						//path is ready
						if (data instanceof List)
							enterState(20006, data);
						else 
							enterState(10003, data);
						break;
					case 20000:
						//turn around
						this.owner.getRotation(rotation);
						// Turn half a circle and wrap: 270 becomes 450, then 90. A sum of exactly
						// 360 is kept as is.
						rotation[1] += 180.0f;
						if (rotation[1] > 360.0f)
							rotation[1] -= 360.0f;

						//steer to the given rotation
						npc.steer(200, rotation[1]);

						enterState(30000, data);
						break;
					case 20011:
					case 20013:
						enterState(eType, data);
						break;
					default:
						DebugLog.warnWithException(
							"(" + owner.getEntityName() + ")" +
							" Unhandled state transition - goalState: " + state + " (TASK_GET_PATH) eventType: " + eType,
							new Throwable());
						break;
				}
				break;

			case 20004:
				switch (eType)
				{
					case 2:
						handleTrapTrigger(event);
						break;
					case 5:
						handleAlarm(event);
						break;
					case 6:
						handleCellChange(event);
						break;
					case 12:
						handleHit(event);
						break;
					case 27:
						handlePerception(event);
						break;
					case 45:
						handleHitPlayer(event);
						break;
					case 10003:
						enterState(10003, data);
						break;
					case 20011:
					case 20013:
						enterState(eType, data);
						break;
					default:
						break;
				}
				break;
			
			case 20006:
				switch (eType)
				{
					case 2:
						handleTrapTrigger(event);
						break;
					case 5:
						handleAlarm(event);
						break;
					case 6:
						handleCellChange(event);
						break;
					case 12:
						handleHit(event);
						break;
					case 27:
						handlePerception(event);
						break;
					case 45:
						handleHitPlayer(event);
						break;
					case 10003:
						enterState(10003, data);
						break;
					case 20001:
						enterState(eType, data);
						break;
					case 20004:
					case 20011:
					case 20013:
						enterState(eType, data);
						break;
					default:
						DebugLog.warnWithException(
							"(" + owner.getEntityName() + ")" +
							" Unhandled state transition - goalState: " + state + " (TASK_REACH_WAYPOINT) eventType: " + eType,
							new Throwable());
						break;
				}
				break;
			
			// While in 20011, trap triggers are ignored. In 20013, cell changes and perception are
			// ignored as well.
			case 20011:
				switch (eType)
				{
					case 5:
						handleAlarm(event);
						break;
					case 6:
						handleCellChange(event);
						break;
					case 12:
						handleHit(event);
						break;
					case 27:
						handlePerception(event);
						break;
					case 45:
						handleHitPlayer(event);
						break;
					case 10003:
						enterState(10003, data);
						break;
					case 20011:
					case 20013:
						enterState(eType, data);
						break;
					default:
						break;
				}
				break;

			case 20013:
				switch (eType)
				{
					case 5:
						handleAlarm(event);
						break;
					case 12:
						handleHit(event);
						break;
					case 45:
						handleHitPlayer(event);
						break;
					case 10003:
						enterState(10003, data);
						break;
					default:
						break;
				}
				break;
			
			case 30000:
				switch (eType)
				{
					case 2:
						handleTrapTrigger(event);
						break;
					case 5:
						handleAlarm(event);
						break;
					case 6:
						handleCellChange(event);
						break;
					case 12:
						handleHit(event);
						break;
					case 27:
						handlePerception(event);
						break;
					case 45:
						handleHitPlayer(event);
						break;
					case 10003:
						//path is ready
						if (data instanceof List)
							enterState(20006, data);
						else 
							enterState(10003, data);
						break;
					case 20000:
						//turn around
						this.owner.getRotation(rotation);
						rotation[1] += 180.0f;
						if (rotation[1] > 360.0f)
							rotation[1] -= 360.0f;

						//steer to the given rotation
						npc.steer(200, rotation[1]);

						enterState(30000, data);
						break;
					case 20001:
						enterState(20001, data);
						break;
					case 20011:
					case 20013:
						enterState(eType, data);
						break;
					default:
						DebugLog.warnWithException(
							"(" + owner.getEntityName() + ")" +
							" Unhandled state transition - goalState: " + state + " (SCHEDULE_TASK_GET_PATH) eventType: " + eType,
							new Throwable());
						break;
				}
				break;
			
			default:
				int eType2 = -9999;
				if (event != null)
					eType2 = event.getSubType();
				DebugLog.warnWithException(
					"Unhandled state transition - goalState: " + state + " eventType: " + eType + " subType: " + eType2,
					new Throwable());
				break;

			}    // switch (state)

		}  //stateTransitionHandled
		
		// If the state has changed and there is an event
		// listener for this AI behavior then announce the state change
		if ( state != oldState && listener != null )
		{
			// Only these states are announced. For 10003 the options were set from data in
			// enterState, so the listener receives values such as "CAPTURED", "CHASE" or the alarm
			// name.
			switch (state)
			{
				case -10000:
				case -9999:
				case 10003:
				case 20000:
					// Set and dispatch the AI event for the state transition
					this.event.set(oldState, state, options);
					listener.processAIEvent(this.event);
					break;
				default:
					break;
			}
		}
		
		return state;
	}

	/**
	 * Finds the sub-task used by the given state.
	 * @param eventOrdinal the state
	 * @return the path task, or null if the state uses none
	 */
	protected PathTask findSubTask(int eventOrdinal)
	{
		PathTask pathTask;
		switch (eventOrdinal)
		{
			case 20001:
			case 20004:
			case 30000:
				// All path states share the one PathFinder that initialize adds first, so it must
				// stay at index 0.
				pathTask = (PathTask)subTasks.get(0);
				break;

			default:
				pathTask = null;
		}
		
		return pathTask;
	}

	/**
	 * Handles entering of a given state.
	 * @param newState the new state
	 * @param data behavior specific event data
	 */
	private void enterState(int newState, Object data)
	{
		NPCMind npc = (NPCMind)owner;
		PathTask pathTask;

		//stop the sub task of the current state, if any.
		pathTask = findSubTask(state);
		// The old state's path task is stopped before the state changes, so it is not left working
		// for a waypoint the new state no longer wants.
		if (pathTask != null)
			pathTask.stop();

		setState(newState);

		pathTask = findSubTask(state);
		if (pathTask != null)
		{
			switch (state)
			{
				case 20001:
					prepareWaypoint(pathRequest, true);
					pathNodes.clear( );
					lastTaskTime = TimeKeeper.getGameTime();
					// pathNodes is cleared just before and handed to the task. Entering 20006
					// later walks this same list.
					if (!AIManager.getInstance().addTask( pathTask,
					                                      pathTask.executeInCurrentThread(), pathRequest, pathNodes))
					{
						DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + ".doTask: state=" + newState + " task=" + pathTask.getName()+"@"+ pathTask.hashCode() + " NOT added to AIManager task queue!");
					}
					break;
				case 20004:
					prepareWaypoint(pathRequest, true);
					pathNodes.clear( );
					// 20004 differs from 20001 only by also stamping pathStartTime. It drops back
					// to 20001 right away, so the path-ready event is handled by the 20001 branch.
					// Both states map to the same sub-task, so the next stop still reaches it.
					setState(20001);
					lastTaskTime = TimeKeeper.getGameTime();

					pathStartTime = TimeKeeper.getGameTime();
					if (!AIManager.getInstance().addTask( pathTask,
					                                      pathTask.executeInCurrentThread(), pathRequest, pathNodes))
					{
						DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + ".doTask: state=" + newState + " task=" + pathTask.getName()+"@"+ pathTask.hashCode() + " NOT added to AIManager task queue!");
					}
					break;
				case 30000:
					prepareWaypoint(pathRequest, false);
					pathNodes.clear( );
					lastTaskTime = TimeKeeper.getGameTime();
					if (!AIManager.getInstance().addTask(pathTask, pathTask.executeInCurrentThread(), pathRequest, pathNodes))
					{
						DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + ".doTask: state=" + newState + " task=" + pathTask.getName()+"@"+ pathTask.hashCode() + " NOT added to AIManager task queue!");
					}
					break;
				default:
					break;
			}
		}
		else
		{
			//state didn't require a task. Here you can handle if
			//some mind state required immediate action when entering.
			switch (state)
			{
				case 10003:
					this.options = data;
					break;
				case 20006:
					npc.startMoving(moveType, 1, TimeKeeper.getGameTime()); // Start it moving on initial entry
					pathStartTime = TimeKeeper.getGameTime();
					// This walks the list the path task filled, not the data carried by the
					// path-ready event. That data only chooses between this state and 10003.
					npc.setPath( pathNodes, moveType, true);
					break;
				case 20011:
					// The data string, such as "REMUND" or "HITPILL", is passed on to stopMoving.
					npc.stopMoving((String)data, false, TimeKeeper.getGameTime());
					// No path is requested here. The state becomes 30000 with lastTaskTime set
					// now, so update waits REPATH_INTERVAL (2000 ms) before asking for a fresh
					// path.
					setState(30000);
					pathStartTime = TimeKeeper.getGameTime();
					lastTaskTime = TimeKeeper.getGameTime();
					break;
				case 20013:
					npc.stopMoving("POINT", false, TimeKeeper.getGameTime());
					// Starts the 2000 ms chase timeout checked in update.
					chaseStartTime = TimeKeeper.getGameTime();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Prepares the next waypoint.
	 * @param PathRequest pathRequest the path request to fill out
	 * @param advance true to advance to the next waypoint of the route
	 */
	private void prepareWaypoint(PathRequest pathRequest, boolean advance)
	{
		NPCMind npc = (NPCMind)owner;

		// The index is read before it is advanced, so this call targets the current waypoint and
		// the next advancing call targets the one after. With three waypoints and index 2, the last
		// waypoint is targeted and the index wraps to 0. With advance false (state 30000), the
		// upcoming waypoint is targeted without being consumed.
		List route = selectRoute();
		if (waypointIndex >= route.size())
			waypointIndex = DEFAULT_INDEX;

		//get the current position and the target waypoint
		owner.getLowestPosition(departPos);
		((Waypoint)route.get(waypointIndex)).getPosition(destPos);

		//set it for next time
		if (advance)
		{
			waypointIndex++;

			if (waypointIndex >= route.size())
			{
				waypointIndex = 0;
			}
		}

		//update the waypoints in the mind
		npc.setDepartWP(departPos);
		// The request below is filled through the field rather than the parameter. Every caller
		// passes this.pathRequest, so both are the same object.
		npc.setDestWP(destPos);

		//fill out the path request
		this.pathRequest.setEndpointsWithDetour(npc.getDepartWP(), npc.getDestWP(), null, true);
	}

	/**
	 * Gets the name of this behavior.
	 * @return String the name
	 */
	public String getName()
	{
		return "GoalPatrol";
	}

	/**
	 * Handle any temporal stuff.
	 * @param gameTime the game time
	 */
	public void update(long gameTime)
	{
		// This only logs. The teleport itself runs in checkTeleport and only from the states
		// listed below, so in other states it stays pending.
		if (teleportStartTime > 0 && (gameTime - teleportStartTime) > teleportDelay) {
			DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + ".update: should do teleport now - goalState: " + state);
		}

		switch (state) {
			case 20001:
			case 20004:
			case 20006:
			case 20011:
				checkTeleport(gameTime);
				break;

			case 20013:
				// The chase lasts 2000 ms from entering 20013, then it is reported as 10003 with
				// "CHASE".
				if (gameTime - chaseStartTime > chaseTimeout)
					stateTransition(null, 10003, "CHASE");
				break;

			case 30000:
				checkTeleport(gameTime);
				// Waits 2000 ms after the last path request before asking again.
				if (gameTime - lastTaskTime > REPATH_INTERVAL)
				{
					lastTaskTime = gameTime;
					stateTransition(null, 20001, null);
				}
				break;

			default:
				break;
		}

		// Doors are only opened while no teleport is pending; teleportStartTime is 0 when none is.
		if (teleportStartTime == 0) {
			//check to see if any nearby locked doors can be opened

			switch (state)
			{
				case 20001:
				case 20006:
				case 30000:

					String cellName = AIManager.getInstance().getStringProperty(owner, "cell");
					Entity door = null;
					if (cellName != null)
					{
						if (cellName.equals("ffdroom01"))
							door = locale.getEntityByName("hs_rotdoor_01");
						else if (cellName.equals("ffdroom02"))
							door = locale.getEntityByName("hs_rotdoor_02");
						else if (cellName.equals("sfdroom02"))
							door = locale.getEntityByName("hs_rotdoor_04");
						else if (cellName.equals("sfdroom01"))
							door = locale.getEntityByName("hs_rotdoor_03");
					}

					if (door != null && AIManager.getInstance().getBoolProperty(door, "isOpen") == false)
					{
						owner.getLowestPosition(departPos);
						door.getLowestPosition(destPos);
						// 40000 is a squared distance, so a closed door within 200 units of the
						// NPC's feet is opened.
						if (AIManager.getInstance().distanceSq(departPos, destPos) < 40000f)
							AIManager.getInstance().setProperty(door, "isOpen", "true");
					}

					break;
				default:
					break;
			}
		}

		//be sure to give superclass a chance to clear timers, etc
		super.update(gameTime);
	}

	/**
	 * Handles any teleport requests (from update).
	 * @param gameTime the game time
	 */
	private void checkTeleport(long gameTime)
	{
		if (teleportStartTime > 0 && (gameTime - teleportStartTime) > teleportDelay) {
			DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + ".update: TELEPORTING to " + teleportTarget);
			((NPCMind)owner).stopMoving("IDLE", true, TimeKeeper.getGameTime());
			// Cleared before teleporting so the request fires only once. The patrol then resumes
			// from the first waypoint through state 30000.
			teleportStartTime = 0;
			locale._teleportEntity(owner, teleportTarget, 3L);
			teleportTarget = null;

			//generic reset
			waypointIndex = DEFAULT_INDEX;
			enterState(30000, null);
		}
	}

	/**
	 * Handle the alarm event; only one of the two NPCs responds.
	 * @param event the world event
	 */
	private void handleAlarm(WorldEvent event)
	{
		owner.getPosition(departPos);
		// Squared distances are compared; only their order matters.
		float selfDist = AIManager.getInstance().distanceSq(departPos, event.pos);
		Entity otherCop = null;

		float otherDist;
		if (owner.getEntityName().equals("npc01"))
			otherCop = locale.getEntityByName("npc02");
		else
			otherCop =  locale.getEntityByName("npc01");

		// The other NPC of the pair must exist in the locale.
		otherCop.getPosition(destPos);
		otherDist = AIManager.getInstance().distanceSq(destPos, event.pos);

		Entity alarm = locale.getEntityByName(event.paramG);
		// The alarm must have a "cell" property. "at" cells are always answered by npc02 and "bs"
		// cells by npc01, by forcing the distances. Elsewhere the nearer NPC answers, and with
		// equal distances neither does.
		String cellId = AIManager.getInstance().getStringProperty(alarm, "cell");

		//some areas are always answered by a fixed NPC
		if (cellId.startsWith("at"))
		{
			if (owner.getEntityName().equals("npc02")) {
				selfDist = 0;
				otherDist = 1000;
			}
			else {
				selfDist = 1000;
				otherDist = 0;
			}
		}
		else if (cellId.startsWith("bs"))
		{
			if (owner.getEntityName().equals("npc01")) {
				selfDist = 0;
				otherDist = 1000;
			}
			else {
				selfDist = 1000;
				otherDist = 0;
			}
		}

		if (selfDist < otherDist) {
			// An NPC already in 20013 clears the alarm instead of leaving its chase.
			DebugLog.debugPrint(owner.getEntityName() + " Got ALARM from " + event.paramG + " - intruder: " + event.paramH);

			//shutoff alarm if we are doing it
			if (state == 20013) {
				AIManager.getInstance().setProperty(alarm, "triggered", "false");
			} else {
				enterState(10003, event.paramG);
			}
		}
	}

	/**
	 * Handle trap trigger event.
	 * @param event the world event
	 */
	private void handleTrapTrigger(WorldEvent event)
	{
		if (event.paramG.indexOf("_trap_") > -1)
		{
			owner.getPosition(departPos);
			// Only traps within 250 units count.
			if (AIManager.getInstance().distanceSq(departPos, event.pos) < (250f * 250f)) {
				Entity trap = locale.getEntityByName(event.paramG);

				// Same cell as the trap only. The interruption goes through stateTransition, so
				// the current state decides whether it is taken; the trap is marked active either
				// way.
				if (owner.getCellID() == trap.getCellID())
				{
					//interrupting transition
					stateTransition(null, 20011, "REMUND");

					AIManager.getInstance().setProperty(trap, "active", "true");
				}
			}
		}
	}
	
	/**
	 * Handle a hit event.
	 * @param event the world event
	 */
	private void handleHit(WorldEvent event)
	{
		// paramH names the NPC that was hit; hits on others are ignored.
		if (event.paramH.equals(owner.getEntityName()))
		{
			// This does not return, so the checks below still run. From state 10003, however, a
			// 20011 transition is ignored.
			if (event.getSubType() == 18) {
				DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + " Player hit with BASEBALL");
				enterState(10003, "CAPTURED");
			}

			owner.getPosition(headPos);
			float height = this.owner.getEyeLevel();
			// With eye level 60 and half height 80, the overhang is 20 and the head sits 40 above
			// the position. With half height 50 the overhang is negative and the head sits at eye
			// level, 60.
			float overhang = this.owner.getHalfHeight() - height;

			if (overhang > 0)
				headPos[1] += height - overhang;
			else
				headPos[1] += height;

			// Hits at or above the head choose a reaction by subtype; lower hits always interrupt
			// with "HITPILL".
			if (event.pos[1] >= headPos[1])
			{
				switch (event.getSubType())
				{
					case 15:
						DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + " Hit by BLUE PILL");
						enterState(10003, "BEDROOM");
						break;
					case 16:
						DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + " Hit by BROWN PILL");
						enterState(10003, "BATHROOM");
						break;
					case 17:
						stateTransition(null, 20011, "HITPILL");
						break;
					default:
						break;
				}
			}
			else
			{
				//interrupting transition
				stateTransition(null, 20011, "HITPILL");
			}
		}
	}

	/**
	 * Handle event hit player - ignores events targeted at another.
	 * @param event the world event
	 */
	private void handleHitPlayer(WorldEvent event)
	{
		// Only contacts made by this NPC count. A closed rotating door is opened instead of being
		// treated as a capture.
		if (event.paramA == owner.getEntityID()) {
			Entity hitEntity = locale.getEntityByName(event.paramG);
			if (hitEntity.getEntityName().indexOf("rotdoor_") > -1 &&
				AIManager.getInstance().getBoolProperty(hitEntity, "isOpen") == false) {
				AIManager.getInstance().setProperty(hitEntity, "isOpen", "true");
			}
			else
			{
				if (hitEntity.isType(1) && !AIManager.getInstance().getBoolProperty(hitEntity, "wiz"))
				{
					DebugLog.debugPrint(owner.getEntityName() + " " + getName() + " HIT PLAYER!");

					//caught him
					enterState(10003, "CAPTURED");
				}
			}
		}
	}

	/**
	 * Handle the perception event - starts a chase.
	 * @param event the world event
	 */
	private void handlePerception(WorldEvent event)
	{
		//ignore signal from a foreign NPC
		if (event.producerEID == owner.getEntityID()) {
			DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + " PERCEPTION - " + event.paramH);

			enterState(10003, "CHASE");
		}
	}

	/**
	 * Handle a cell change event; schedules a teleport where needed.
	 * @param event the world event 
	 */
	private void handleCellChange(WorldEvent event)
	{
		String cellEnter = null;
		String arrivedCoords = event.paramG;
		String cellOld = event.paramH;
		String cellId = AIManager.getInstance().getStringProperty(owner, "cell");

		// paramG is the cell arrived at, paramH the cell left. Reaching the stairs from a hall
		// while the owner's "cell" property lies outside that floor schedules a teleport to
		// "tport_<owner>_<old cell>", e.g. "tport_npc01_bshall". The "cell" property must be set.
		if (arrivedCoords.equals("stairs"))
		{
			if (!cellId.equals("stairs")) {
				if (cellOld.equals("sfhall1") && !cellId.startsWith("sf"))
					cellEnter = "tport_" + owner.getEntityName() + "_" + cellOld;
				else if (cellOld.equals("ffhall2") && !cellId.startsWith("ff"))
					cellEnter = "tport_" + owner.getEntityName() + "_" + cellOld;
				else if (cellOld.equals("bshall") && !cellId.startsWith("bs")) {
					// From "bshall" only npc01 is teleported.
					if (owner.getEntityName().equals("npc01"))
						cellEnter = "tport_" + owner.getEntityName() + "_" + cellOld;
				}
			}
		}
		else
		{
			// Only npc02 is teleported between "sfoffice" and "atred". Coming from "sfoffice", it
			// lands on its "sfhall1" marker.
			if (arrivedCoords.equals("sfoffice") && cellOld.equals("atred")) {
				if (owner.getEntityName().equals("npc02"))
					cellEnter = "tport_" + owner.getEntityName() + "_" + cellOld;
			}
			else if (arrivedCoords.equals("atred") && cellOld.equals("sfoffice")) {
				if (owner.getEntityName().equals("npc02"))
					cellEnter = "tport_" + owner.getEntityName() + "_sfhall1";
			}
		}

		if (cellEnter != null) {
			((NPCMind)owner).stopMoving("IDLE", true, TimeKeeper.getGameTime());
			teleportTarget = cellEnter;
			teleportStartTime = TimeKeeper.getGameTime();
			// Movement stops now, and checkTeleport performs the teleport once more than 500 ms of
			// game time have passed.
			teleportDelay = 500;

			DebugLog.debugPrint("(" + owner.getEntityName() + ") " + getName() + ".handlePlayerChangedCell: teleporting to: " + cellEnter + " time: " + teleportStartTime);
		}
	}

	/**
	 * Selects the patrol route for this NPC based on its current cell.
	 */
	private List selectRoute()
	{
		String cellId = null;
		int area = AREA_UNKNOWN;
		List route = null;

		cellId = AIManager.getInstance().getStringProperty(owner, "cell");
		if (cellId != null)
		{
			// The area comes from the cell name prefix; a null or unmatched cell stays
			// AREA_UNKNOWN.
			if (cellId.startsWith("at"))
				area = AREA_AT;
			else if (cellId.startsWith("bs"))
				area = AREA_BS;
			else if (cellId.startsWith("ff"))
				area = AREA_FF;
			else if (cellId.startsWith("sf"))
				area = AREA_SF;
		}

		//routes by zone
		if (owner.getEntityName().equals("npc02"))
		{
			// npc02 shares route 2 for the "bs" and "ff" areas and for an unknown area.
			switch (area)
			{
				case AREA_AT:
					route = (List)waypointsByRoute.get(routeKeyAt);
					break;
				case AREA_BS:
				case AREA_FF:
					route = (List)waypointsByRoute.get(routeKeyShared);
					break;
				case AREA_SF:
					route = (List)waypointsByRoute.get(routeKeySf);
					break;
				default:
					route = (List)waypointsByRoute.get(routeKeyShared);
			}
		}
		else
		{
			// Every NPC other than npc02 uses these routes; an unknown area falls back to the "ff"
			// route.
			switch (area)
			{
				case AREA_BS:
					route = (List)waypointsByRoute.get(routeKeyBs);
					break;
				case AREA_FF:
					route = (List)waypointsByRoute.get(routeKeyFf);
					break;
				case AREA_SF:
					route = (List)waypointsByRoute.get(routeKeySfOffice);
					break;
				default:
					route = (List)waypointsByRoute.get(routeKeyFf);
			}
		}

		// Null when no waypoint carries that group id.
		return route;
	}

	/**
	 * Orders waypoints by sequence.
	 */
	private class WaypointComparator implements Comparator
	{
		/**
		 * Compare method -- compares Waypoint objects by sequence.
		 * @param object1 the first waypoint
		 * @param object2 the second waypoint
		 */
		public int compare(Object object1, Object object2)
		{
			// Objects that are not waypoints compare as equal.
			if (object1 instanceof Waypoint)
			{
				Waypoint wp1 = (Waypoint)object1;
				Waypoint wp2 = (Waypoint)object2;

				// Ascending by sequence: 3 and 7 give -4, so 3 comes first.
				return wp1.getSequence() - wp2.getSequence();
			}
			else
				return 0;
		}

		/**
		 * Equals override.
		 * @param object the object to compare
		 */
		public boolean equals(Object object)
		{
			// Never reports equality, not even with itself.
			return false;
		}
	}
}
