/*
 * Moves an NPC toward a named target entity and reacts to alarms, thrown items, player contact and
 * perception while it travels. execute looks up the target and registers for four locale event
 * types. Every event, and every transition requested by update, goes through stateTransition,
 * which picks the next state from the current state and the event type and then calls enterState.
 * enterState stops the path sub-task of the old state. It then either starts a path request toward
 * the target (states 20001 and 30000) or acts directly: walking the returned waypoints, stopping,
 * or finishing with 10003. The listener hears only about entries into -10000, -9999, 10003 and
 * 20000.
 */
package media.prod.kvs.ai.residence;

import java.util.ArrayList;
import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathFinder;
import muse.server.a.path.PathRequest;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.util.TimeKeeper;
import muse.util.DebugLog;

public class GoalInvestigate extends Behavior {
	private final int baseState = 0;

	private String moveMode = "RUN";
	private String label;
	/**
	 * These position and rotation arrays are scratch buffers that the getPosition,
	 * getLowestPosition and getRotation calls overwrite on each use, so they hold nothing
	 * meaningful between calls.
	 */
	private float[] ownPosition = new float[3];
	private float[] rotation = new float[3];
	private float[] targetPosition = new float[3];
	private float[] eyePosition = new float[3];
	private long lastMoveTime;
	private final long searchDuration = 20*1000L;
	private long stateEnterTime;
	private final long checkInterval = 2*1000L;
	private String targetName;
	private Entity targetEntity;
	/**
	 * Zero means no patrol pause is pending; entering 20012 sets it to 2667 ms, and update clears
	 * it when the pause ends so that 10003 PATROL is requested once.
	 */
	private long patrolWait;
	private long patrolStartTime;
	/**
	 * The same list is handed to the path sub-task through addTask and later to setPath in state
	 * 20006; it is cleared before each path request and on unload.
	 */
	private List waypoints;
	private long chaseStartTime;
	/**
	 * One interval drives both the re-plan in 30000 and the end of the stop in 20013.
	 */
	private final long sampleInterval = 2*1000L;

	public GoalInvestigate(Entity npc, LocaleCore lc, AIEventListener listener) {
		this.owner = npc;
		this.listener = listener;

		event = new AIEvent();
		pathRequest = new PathRequest();
		waypoints = new ArrayList();

		// The state list for the movement handler holds only 20006, the state in which enterState
		// starts walking the waypoints.
		int[] states = {20006};
		List skipWords = new ArrayList();
		skipWords.add("_trap_");
		motion = new VisitMovementHandler(this, owner, lc, states, skipWords, moveMode);
		motion.setFlag(false);
		pathFinder =  new ResidencePerceptionHandler(this, owner, lc, 300.0f, 90.0f);

		initialize(lc);
	}

	public void initialize(LocaleCore lc) {
		super.initialize(lc);
		// findSubTask fetches sub-task index 0 for the path states, which relies on this
		// PathFinder being the first entry in subTasks.
		addSubTask(new PathFinder(owner, lc, this));
	}

	public void execute(Object target, Object options) {
		// 5: alarm, 12: hit by item, 45: player hit, 27: perception
		locale.registerForEvent(this, 5, 0);
		locale.registerForEvent(this, 12, 0);
		locale.registerForEvent(this, 45, 0);
		locale.registerForEvent(this, 27, 0);

		DebugLog.debugPrint("("+owner.getEntityName()+") "+getName()+".execute: previous state: "+state);
		// The target argument is cast to String, so callers must pass the target's entity name;
		// planRoute later reads this entity's position.
		targetName = (String)target;
		targetEntity = locale.getEntityByName(targetName);
		// Resetting the pause keeps a wait left over from an earlier run from firing in update.
		patrolWait = 0;
		super.execute(target,options);
	}

	public void unloadLocale(boolean now) {
		targetName = null;
		targetEntity = null;
		waypoints.clear();
		super.unloadLocale(now);
	}

	public int stateTransition(WorldEvent evt, int requestedType, Object options) {
		int origState = state;
		int eventType = requestedType;
		if (evt != null) {
			// With no event object, the requested type stands in, which is how update drives
			// transitions by passing null.
			eventType = evt.getType();
		}

		NPCMind thisOwner = (NPCMind)owner;

		boolean handled = false;
	
		switch(eventType) {
		// These three types switch state whatever the current state is.
		case -10000:
		case -9999:
		case 10002:
			enterState(eventType, options);
			handled = true;
			break;
		default:
		}
		if (!handled) {
			switch (state) {
			case -10000:
			case -9999:
			case 10001:
				// These states are left to the base behavior, with the options dropped.
				return super.stateTransition(evt, requestedType, null);
			case 10000:
			case 10002:
				switch (eventType) {
				case 10001:
					enterState(20001, options);
					break;
				default:
				}
				break;
			case 10003:
				switch (eventType) {
				case 10001:
					enterState(20001, options);
					break;
				default:
				}
				break;
			case 20001:
				switch (eventType) {
				case 5:
					onAlarm(evt);
					break;
				case 12:
					onHitByItem(evt);
					break;
				case 27:
					onPerception(evt);
					break;
				case 45:
					onPlayerHit(evt);
					break;
				case 10003:
					// With List options the NPC goes on to 20006 and walks the waypoints list; any
					// other options end the goal in 10003.
					if (options instanceof List)
						enterState(20006, options);
					else
						enterState(10003, options);
					break;
				case 20000:
					// turn around and look the other way
					owner.getRotation(rotation);
					// Example: a heading of 270 becomes 450, then 90; a heading of 180 becomes
					// 360, which is kept because the test is strictly greater.
					rotation[1] += 180.0f;
					if (rotation[1] > 360.0f) rotation[1] -= 360.0f;
					thisOwner.steer(200, rotation[1]);
					// Entering 30000 starts a new path request, and update re-plans through 20001
					// every sampleInterval while the state lasts.
					enterState(30000, options);
					break;
				case 20011:
				case 20012:
				case 20013:
					enterState(eventType, options);
					break;
				default:
					DebugLog.warnWithException("("+owner.getEntityName()+") Unhandled state transition - goalState: "+state+" (TASK_GET_PATH) eventType: "+eventType, new Throwable());
				}
				break;
			case 20006:
				switch (eventType) {
				case 5:
					onAlarm(evt);
					break;
				case 12:
					onHitByItem(evt);
					break;
				case 27:
					onPerception(evt);
					break;
				case 45:
					onPlayerHit(evt);
					break;
				case 10003:
					enterState(10003, options);
					break;
				case 20001:
				case 20011:
				case 20012:
				case 20013:
					enterState(eventType, options);
					break;
				default:
					DebugLog.warnWithException("("+owner.getEntityName()+") Unhandled state transition - goalState: "+state+" (TASK_REACH_WAYPOINT) eventType: "+eventType, new Throwable());
				}
				break;
			case 20011:
				switch (eventType) {
				case 5:
					onAlarm(evt);
					break;
				case 12:
					onHitByItem(evt);
					break;
				case 27:
					onPerception(evt);
					break;
				case 45:
					onPlayerHit(evt);
					break;
				case 10003:
					enterState(10003, options);
					break;
				case 20011:
				case 20012:
				case 20013:
					enterState(eventType, options);
					break;
				default:
				}
				break;
			case 20012:
				switch (eventType) {
				case 5:
					onAlarm(evt);
					break;
				case 12:
					onHitByItem(evt);
					break;
				case 27:
					onPerception(evt);
					break;
				case 45:
					onPlayerHit(evt);
					break;
				// Once stopped for a patrol pause, the NPC leaves only on 10003 or through one of
				// the interrupt handlers.
				case 10003:
					enterState(10003, options);
					break;
				default:
				}
				break;
			case 20013:
				// No case for event 27, so perception is ignored while stopped at a point.
				switch (eventType) {
				case 5:
					onAlarm(evt);
					break;
				case 12:
					onHitByItem(evt);
					break;
				case 45:
					onPlayerHit(evt);
					break;
				case 10003:
					enterState(10003, options);
					break;
				default:
				}
				break;
			case 30000:
				switch (eventType) {
				case 5:
					onAlarm(evt);
					break;
				case 12:
					onHitByItem(evt);
					break;
				case 27:
					onPerception(evt);
					break;
				case 45:
					onPlayerHit(evt);
					break;
				case 10003:
					if (options instanceof List)
						enterState(20006, options);
					else
						enterState(10003, options);
					break;
				case 20000:
					// turn around and look the other way
					owner.getRotation(rotation);
					rotation[1] += 180.0f;
					if (rotation[1] > 360.0f) rotation[1] -= 360.0f;
					thisOwner.steer(200, rotation[1]);
					enterState(30000, options);
					break;
				case 20001:
					enterState(20001, options);
					break;
				case 20011:
				case 20012:
				case 20013:
					enterState(eventType, options);
					break;
				default:
					DebugLog.warnWithException("("+owner.getEntityName()+") Unhandled state transition - goalState: "+state+" (SCHEDULE_TASK_GET_PATH) eventType: "+eventType, new Throwable());
				}
				break;
			default:
				// The subtype is only logged; -9999 marks a transition requested without an event.
				int type = -9999;
				if (evt != null) {
					type = evt.getSubType();
				}
				DebugLog.warnWithException("Unhandled state transition - goalState: "+state+" eventType: "+eventType+" subType: "+type, new Throwable());
			}
		}
		// notify the listener only about changes into the reported states
		if ((state != origState) && (listener != null)) {
			switch (state) {
			case -10000:
			case -9999:
			case 10003:
			case 20000:
				// this.options holds the value stored when the goal last entered 10003, so for
				// 10003 it carries the reason string, such as CAPTURED or PATROL.
				event.set(origState, state, this.options);
				listener.processAIEvent(event);
				break;
			default:
			}
		}
		return state;
	}

	protected PathTask findSubTask(int subState) {
		PathTask pathTask = null;
		switch (subState) {
		case 20001:
		case 30000:
			// Only 20001 and 30000 have a sub-task; every other state makes enterState take the
			// direct-action branch.
			pathTask = (PathTask)subTasks.get(0);
			break;
		default:
		}
		return pathTask;
	}

	/**
	 * Stops the sub-task of the current state, switches to the new state and
	 * starts the work that belongs to it.
	 */
	private void enterState(int goalState, Object options) {
		NPCMind thisOwner = (NPCMind)owner;
		// The old task is looked up before setState, while state still holds the previous value.
		PathTask origPathTask = findSubTask(state);
		if (origPathTask != null) {
			origPathTask.stop();
		}
		setState(goalState);
		PathTask pathTask = findSubTask(state);
		if (pathTask != null) {
			switch (state) {
			case 20001:
			case 30000:
				// The route is planned from the current positions and the waypoint list is emptied
				// for the new result. stateEnterTime is stamped so the 30000 timer in update
				// counts from this request.
				planRoute(pathRequest);
				waypoints.clear();
				stateEnterTime = TimeKeeper.getGameTime();
				if (!AIManager.getInstance().addTask(pathTask, pathTask.executeInCurrentThread(), pathRequest, waypoints)) {
					DebugLog.debugPrint("("+owner.getEntityName()+") "+getName()+".doTask: state="+goalState+" task="+pathTask.getName()+"@"+pathTask.hashCode()+" NOT added to AIManager task queue!");
				}
				break;
			default:
			}
		}
		else {
			switch (state) {
			case 10003:
				this.options = options;
				// This clears the target's triggered flag, the same flag update checks in 20006
				// before stopping near the target.
				AIManager.getInstance().setProperty(targetEntity, "triggered", "false");
				break;
			case 20006:
				thisOwner.startMoving(moveMode, 1, TimeKeeper.getGameTime());
				lastMoveTime = TimeKeeper.getGameTime();
				// The waypoints are those collected by the path sub-task that was given this list
				// in addTask.
				thisOwner.setPath(waypoints, moveMode,true);
				break;
			case 20011:
				thisOwner.stopMoving((String)options,false, TimeKeeper.getGameTime());
				// setState is used here instead of enterState, so no path request starts now;
				// update asks for 20001 after sampleInterval.
				setState(30000);
				lastMoveTime = TimeKeeper.getGameTime();
				stateEnterTime = TimeKeeper.getGameTime();
				break;
			case 20012:
				thisOwner.stopMoving("PATROL",false, TimeKeeper.getGameTime());
				AIManager.getInstance().setProperty(targetEntity, "triggered","false");
				patrolStartTime = TimeKeeper.getGameTime();
				// A pause of 2667 ms, counted from patrolStartTime in update.
				patrolWait = 2667L;
				break;
			case 20013:
				thisOwner.stopMoving("POINT",false, TimeKeeper.getGameTime());
				chaseStartTime = TimeKeeper.getGameTime();
				break;
			default:
			}
		}
	}

	private void planRoute(PathRequest pathRequest) {
		NPCMind thisOwner = (NPCMind)owner;
		owner.getLowestPosition(ownPosition);
		// targetEntity must be set before any path state is entered, because its position is read
		// here.
		targetEntity.getLowestPosition(targetPosition);
		thisOwner.setDepartWP(ownPosition);
		thisOwner.setDestWP(targetPosition);
		pathRequest.setEndpointsWithDetour(thisOwner.getDepartWP(), thisOwner.getDestWP(), targetEntity, true);
	}

	// =====--------------- EVENT METHODS --------------------------------------
	private void onAlarm(WorldEvent evt) {
		owner.getPosition(ownPosition);
		float ownDistance = AIManager.getInstance().distanceSq(ownPosition, evt.pos);
		Entity otherNPC = null;
		// The competing NPC is picked by name, so both npc01 and npc02 must exist in the locale.
		if (owner.getEntityName().equals("npc01"))
			otherNPC = locale.getEntityByName("npc02");
		else
			otherNPC = locale.getEntityByName("npc01");
		otherNPC.getPosition(targetPosition);
		float otherDistance = AIManager.getInstance().distanceSq(targetPosition, evt.pos);
		Entity alarm = locale.getEntityByName(evt.paramG);
		String location = AIManager.getInstance().getStringProperty(alarm, "cell");
		// some cells are always answered by a fixed NPC
		if (location.startsWith("at")) {
			// Example: for a cell starting with "at", npc02 compares 0 with 1000 and answers,
			// while npc01 compares 1000 with 0 and declines.
			if (owner.getEntityName().equals("npc02")) {
				ownDistance = 0.0f;
				otherDistance = 1000.0f;
			}
			else {
				ownDistance = 1000.0f;
				otherDistance = 0.0f;
			}
		}
		else if (location.startsWith("bs")) {
			if (owner.getEntityName().equals("npc01")) {
				ownDistance = 0.0f;
				otherDistance = 1000.0f;
			}
			else {
				ownDistance = 1000.0f;
				otherDistance = 0.0f;
			}
		}
		// The comparison is strict, so when both NPCs are the same distance away, neither answers
		// the alarm.
		if (ownDistance < otherDistance) {
			if (targetEntity != null)
				AIManager.getInstance().setProperty(targetEntity, "triggered","false");
			this.targetEntity = alarm;
			// While stopped at a point, the NPC stays put and only clears the alarm's flag.
			if (state == 20013){
				AIManager.getInstance().setProperty(targetEntity, "triggered","false");
			}
			else {
				enterState(20001, this.targetEntity);
				DebugLog.debugPrint(owner.getEntityName()+" "+getName()+" Got ALARM - switching to "+evt.paramG);
			}
		}
	}

	private void onPlayerHit(WorldEvent evt) {
		// Only hits reported for this NPC's own entity ID count.
		if (evt.paramA == owner.getEntityID()) {
			Entity playerProxy = locale.getEntityByName(evt.paramG);
			// A closed door is opened instead of counting as a capture.
			if ((playerProxy.getEntityName().indexOf("rotdoor_") > -1) &&  (!AIManager.getInstance().getBoolProperty(playerProxy, "isOpen"))) {
				AIManager.getInstance().setProperty(playerProxy, "isOpen", "true");
			}
			else if (playerProxy.isType(1) && !AIManager.getInstance().getBoolProperty(playerProxy, "wiz")) {
				DebugLog.debugPrint(owner.getEntityName()+" "+getName()+" HIT PLAYER!");
				enterState(10003, "CAPTURED");
			}
		}
	}

	private void onHitByItem(WorldEvent evt) {
		if (evt.paramH.equals(owner.getEntityName())) {
			// Subtype 18 captures whatever the height; the height test below still runs, but only
			// subtypes 15 and 16 act on it.
			if (evt.getSubType() == 18) {
				DebugLog.debugPrint("("+owner.getEntityName()+") "+getName()+" Player hit with BASEBALL");
				enterState(10003, "CAPTURED");
			}
			owner.getPosition(eyePosition);
			float eyeHeight = owner.getEyeLevel();
			// Example: halfHeight 50 and eyeLevel 40 give 10, so the threshold is 30 above the
			// position; with halfHeight 30 the result is -10 and the threshold is 40 above.
			float pillHeight = owner.getHalfHeight() - eyeHeight;
			if (pillHeight > 0)
				eyePosition[1] += eyeHeight - pillHeight;
			else
				eyePosition[1] += eyeHeight;

			// only hits at or above eye level count
			if (evt.pos[1] >= eyePosition[1]) {
				switch (evt.getSubType()) {
				case 15: //Blue pill
					DebugLog.debugPrint("("+owner.getEntityName()+") "+getName()+" Hit by BLUE PILL");
					enterState(10003, "BEDROOM");
					break;
				case 16: //Brown Pill
					DebugLog.debugPrint("("+owner.getEntityName()+") "+getName()+" Hit by BROWN PILL");
					enterState(10003, "BATHROOM");
					break;
				default:
				}
			}
		}
	}

	private void onPerception(WorldEvent evt) {
		DebugLog.debugPrint(evt.toString());
		// Only perceptions produced by this NPC itself start a chase.
		if (evt.producerEID == owner.getEntityID()) {
			DebugLog.debugPrint("("+owner.getEntityName()+") "+getName()+" PERCEPTION - "+evt.paramH);
			enterState(10003, "CHASE");
		}
	}

	// =====------------------- METHODS --------------------------------------
	public String getName() {
		return "GoalInvestigate";
	}

	/**
	 * elapsed is compared with stamps taken from TimeKeeper.getGameTime, so it must be the current
	 * game time on the same clock.
	 */
	public void update(long elapsed) {
		switch (state) {
		case 20006:
			if ((targetEntity != null) && 
			    (AIManager.getInstance().getBoolProperty(targetEntity, "triggered")) &&
			    (targetEntity.getCellID() == owner.getCellID())) {
				owner.getPosition(ownPosition);
				targetEntity.getLowestPosition(targetPosition);
				// A squared distance below 45000 means the NPC is within about 212 units of the
				// target's lowest point.
				if (AIManager.getInstance().distanceSq(ownPosition, targetPosition) < 45000.0f) {
					stateTransition(null, 20012, this.targetEntity);
				}
			}
			break;
		case 20012:
			// The patrolWait guard makes the pause end only once; it is cleared before the
			// transition.
			if (patrolWait > 0 && elapsed - patrolStartTime > patrolWait){
				patrolWait = 0;
				stateTransition(null, 10003, "PATROL");
			}
			break;
		case 20013:
			// The chase is requested once sampleInterval (2 s) has passed since the NPC stopped at
			// the point.
			if (elapsed - chaseStartTime > sampleInterval) {
				stateTransition(null, 10003,"CHASE");
			}
			break;
		case 30000:
			// Every sampleInterval spent in 30000 produces a fresh path request through 20001.
			if (elapsed - stateEnterTime > sampleInterval) {
				stateEnterTime = elapsed;
				stateTransition(null, 20001, null);
			}
			break;
		default:
		}
		// The base update runs after this goal's own checks, including in ticks where one of them
		// has already changed the state.
		super.update(elapsed);
	}
}
