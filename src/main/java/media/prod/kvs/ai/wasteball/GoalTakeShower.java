/*
 * Drives an NPC to the nearest decontamination shower as a state machine over integer goal states.
 * stateTransition picks the next state from a world event or from a sub-task result passed on by
 * processAIEvent. doTask stops the old state's sub-task, sets the new state, and then either
 * starts that state's sub-task through AIManager or starts or stops movement directly.
 * TaskFindShower serves state 20007 and PathFinder serves 20001 and 30000; the shower found by the
 * first sets the endpoints of the second's path request, which fills the shared path list that
 * state 20006 hands to the NPC. update applies timeouts, and entries into a few listed states are
 * reported to the listener.
 */
package media.prod.kvs.ai.wasteball;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WeaponBody;
import muse.entity.WorldEvent;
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
 * implement NPC AI decontaminating shower behavior
 */
public class GoalTakeShower extends Behavior {
	/**
	 * Indexes into subTasks that follow the order of the addSubTask calls in initialize;
	 * findSubTask depends on both staying in step.
	 */
	private final int findTaskIndex  = 0;
	private final int pathTaskIndex  = 1;
	private String  moveMode = "RUN";
	private float[] departPosition   = new float[3];
	private float[] rotation         = new float[3];
	private float[] velocity         = new float[3];
	private List    path;
	private float[] destPosition     = new float[3];
	private long    moveStartTime;
	/**
	 * How long state 20006 may walk, in TimeKeeper game-time units, before update asks for a new
	 * path.
	 */
	private final long waypointTimeout = 3000l;
	private long    lastSteerTime;
	/**
	 * Interval after a steer-away in state 30000 before update sends event 20001 again and
	 * restarts the steer timer.
	 */
	private final long pathTimeout     = 2000l;
	private long    pathRequestTime;
	private long    lastUpdateTime;
	private final long reachTimeout    = 3000l;
	private final int  eventPriority   = 300;
	/**
	 * Compared with a squared distance, so a puddle event within 300 units of the owner's lowest
	 * point (300 * 300 = 90000) can trigger a jump.
	 */
	private final float jumpDistanceSq = 90000.0f;
	private Random  random;

	public GoalTakeShower(Entity owner, LocaleCore locale, AIEventListener listener) {
		this.owner    = owner;
		this.listener = listener;
		this.event    = new AIEvent();
		this.pathRequest = new PathRequest();
		this.path     = new ArrayList();
		this.random   = new Random();
		int[] states = { 20006 };
		List  skipWords    = new ArrayList();
		skipWords.add("wpn_");
		this.motion = new DeathmatchMovementHandler(this, this.owner, locale, states, skipWords, this.moveMode);
		this.motion.setFlag(false);
		// Must run after motion is built; it adds the two sub-tasks in the index order that
		// findSubTask expects.
		this.initialize(locale);
	}

	public void initialize(LocaleCore locale) {
		super.initialize(locale);
		addSubTask(new TaskFindShower(this.owner, locale, this));
		addSubTask(new PathFinder(this.owner, locale, this));
	}

	public void execute(Object goalState, Object options) {
		// Type 2 events reach jumpOverPuddle in the moving states, while types 25 and 47 are
		// handled in the first switch of stateTransition whatever the state.
		this.locale.registerForEvent(this,  2, this.eventPriority);
		this.locale.registerForEvent(this, 25, 0);
		this.locale.registerForEvent(this, 47, 0);
		super.execute(goalState, options);
	}

	public void unloadLocale(boolean now) {
		// Drops the waypoints so that a later locale does not walk a stale route.
		this.path.clear();
		super.unloadLocale(now);
	}

//------------------------------------------------------------------------------

	public int stateTransition(WorldEvent event, int requestedType, Object options) {
		// Kept so that the listener is told only when this call really changes the state.
		int oldGoalState = this.state;
		int eventType = requestedType;
		int subType = -9999;
		if (event != null) {
			eventType = event.getType();
		}
		NPCMind npc = (NPCMind)this.owner;
		boolean handled = false;
		switch (eventType) {
		case -10000:
		case -9999:
		case 10002:
			this.doTask(eventType);
			handled   = true;
			break;

		// Subtype 7 naming the owner clears the target and moves to 20010, which stops movement.
		// Subtype 8 resets animation, re-equips a subtype-19 weapon and moves to 10003. Both then
		// fall into the type 47 check.
		case 25:
			String entityName = event.paramH;
			subType = event.getSubType();
			switch (subType) {
			case 5:
				break;
			case 7:
				if (entityName.equals(this.owner.getEntityName())) {
					this.target = null;
					this.doTask(20010);
				}
				break;
			case 8:
				if (entityName.equals(this.owner.getEntityName())) {
					this.owner.setAnimationModifier(null, null);
					this.owner.resetAnimationEngine(TimeKeeper.getGameTime());
					this.resetCurrentItem();
					this.target   = null;
					this.options  = "ATTACK";
					this.doTask(10003);
				}
				break;
			}
			// fall through: check whether the event concerns this entity

		case 47:
			// States 10003 and 20010 stay as they are; in any other state, an event whose paramG
			// names the owner forces state 10003.
			switch (this.state) {
			case 10003:
			case 20010:
				break;

			default:
				if (event.paramG.equals(this.owner.getEntityName())) {
					DebugLog.debugPrint("TELEPORT: goalState - "+this.state+"\n"+event);
					this.options  = "ATTACK";
					this.doTask(10003);
				}
			}
			handled = true;
			break;

		case 20010:
			handled = true;
			break;
		} // event type switch

		// Events handled above skip the per-state switch; all others are routed by the current
		// goal state.
		if (handled) {
			// nothing to do
		}

		else switch (this.state) { // goal state
		case -10000:
		case -9999:
		case 10001:
			return super.stateTransition(event, requestedType, null);

		case 10000:
		case 10002:
		case 10003:
			switch (eventType) {
			case 10001:
				this.doTask(20007);
				break;
			}
			break;

		case 20001:
			switch (eventType) {
			case 2:
				this.jumpOverPuddle(event);
				break;

			case 10003:
				this.doTask(20006);
				break;

			// Rotation component 1 turns by 180 and wraps once: 270 becomes 450 and then 90. A
			// value of 180 gives exactly 360, which is kept because the test is strict.
			case 20000: // turn around and steer away
				this.owner.getRotation(this.rotation);
				this.rotation[1] += 180.0f;
				if (this.rotation[1] > 360.0f) {
					this.rotation[1] -= 360.0f;
				}
				npc.steer(200, this.rotation[1]);
				// State 30000 also maps to PathFinder, so doTask starts a fresh path request too;
				// the steer time is stamped afterwards for update's 30000 timeout.
				this.doTask(30000);
				this.lastSteerTime = TimeKeeper.getGameTime();
				break;

			case 20007:
				this.doTask(20007);
				break;

			default:
				DebugLog.warnWithException("("+this.owner.getEntityName()+") Unhandled state transition - goalState: "+this.state+" (TASK_GET_PATH) eventType: "+eventType, new Throwable());
			}
			break;

		// While walking, a 20001 from update's timeout plans the path again, and 20007 restarts
		// the shower search.
		case 20006:
			switch (eventType) {
			case 2:
				this.jumpOverPuddle(event);
				break;

			case 20001:
				this.doTask(20001);
				break;

			case 20007:
				this.doTask(20007);
				break;

			default:
				DebugLog.warnWithException("("+this.owner.getEntityName()+") Unhandled state transition - goalState: "+this.state+" (TASK_REACH_WAYPOINT) eventType: "+eventType, new Throwable());
			}
			break;

		case 20007:
			switch (eventType) {
			case 2:
				this.jumpOverPuddle(event);
				break;

			// Reached from processAIEvent after the search result has set target, so 20001 here
			// starts the path request toward that shower.
			case 10003:
			case 20001:
				this.doTask(20001);
				break;

			case 20000:
				this.doTask(20007);
				break;
			}
			break;

		case 20010:
			break;

		case 30000:
			switch (eventType) {
			case 2:
				this.jumpOverPuddle(event);
				break;

			case 10003:
				this.doTask(20006);
				break;

			case 20000: // turn around and steer away
				this.owner.getRotation(this.rotation);
				this.rotation[1] += 180.0f;
				if (this.rotation[1] > 360.0f) {
					this.rotation[1] -= 360.0f;
				}
				npc.steer(200, this.rotation[1]);
				this.doTask(30000);
				this.lastSteerTime = TimeKeeper.getGameTime();
				break;

			// A 20001 from update is absorbed here; update has already reset lastSteerTime, so the
			// check repeats every pathTimeout.
			case 20001:
				break;

			case 20007:
				this.doTask(20007);
				break;

			default:
				DebugLog.warnWithException("("+this.owner.getEntityName()+") Unhandled state transition - goalState: "+this.state+" (TASK_GET_PATH) eventType: "+eventType, new Throwable());
			}
			break;

//------------------------------------------------------------------------------

		default:
			subType = -9999;
			if (event != null) {
				subType = event.getSubType();
			}
			DebugLog.warnWithException("Unhandled state transition - goalState: "+this.state+" eventType: "+eventType+" subType: "+subType, new Throwable());
		} // goal state switch

		// Only a change into one of these states is reported, with the old state, the new state
		// and the current options.
		if (this.state != oldGoalState && this.listener != null) {
			switch (this.state) {
			case -10000:
			case -9999:
			case 10003:
			case 20000:
			case 20010:
				this.event.set(oldGoalState, this.state, this.options);
				this.listener.processAIEvent(this.event);
			}
		}
		return this.state;
	}

	public void processAIEvent(AIEvent event) {
		if (event != null) {
			switch (this.state) {
			// A subtype-10003 result from the search task carries the chosen shower, which is
			// stored as target before stateTransition runs, because doTask(20001) reads the
			// target's position. Any other result clears target.
			case 20007:
				switch (event.getSubType()) {
				case 10003:
					if (event.getData() instanceof Entity) {
						this.target = (Entity)event.getData();
					}
					else {
						DebugLog.warn(this.owner.getEntityName()+" "+this.getName()+".processAIEvent: invalid class - expected Entity - "+event.getData());
					}
					break;

				default:
					this.target = null;
				}
				// fall through

			default:
				// The result subtype serves as the event type, with no WorldEvent attached.
				this.stateTransition(null, event.getSubType(), event.getData());
			}
		}
	}

	/**
	 * Returns null for states that have no sub-task; doTask handles those states directly.
	 */
	protected PathTask findSubTask(int goalState) {
		PathTask subTask = null;
		switch (goalState) {
		case 20007:
			subTask = (PathTask)this.subTasks.get(findTaskIndex);
			break;

		case 20001:
		case 30000:
			subTask = (PathTask)this.subTasks.get(pathTaskIndex);
			break;
		}

		return subTask;
	}

	private void doTask(int goalState) {
		NPCMind npc = (NPCMind)this.owner;
		// The running sub-task is looked up and stopped before the state changes, since
		// findSubTask is keyed on the current state.
		PathTask previousTask = this.findSubTask(this.state);
		if (previousTask != null) {
			previousTask.stop();
		}
		this.setState(goalState);
		PathTask nextTask = this.findSubTask(this.state);
		if (nextTask != null) {
			switch (this.state) {
			case 20001:
			case 30000:
				// Both endpoints come from lowest points, so target must be set before entering
				// 20001 or 30000.
				this.owner.getLowestPosition(this.departPosition);
				this.target.getLowestPosition(this.destPosition);
				npc.setDepartWP(this.departPosition);
				npc.setDestWP(this.destPosition);
				this.pathRequest.setEndpoints(npc.getDepartWP(), npc.getDestWP(), this.target);
				// Emptied just before queueing so the path task fills a fresh list; if AIManager
				// refuses the task, only a debug line is printed and the new state stays.
				this.path.clear();
				this.pathRequestTime = TimeKeeper.getGameTime();
				if (!AIManager.getInstance().addTask(nextTask, nextTask.executeInCurrentThread(), this.pathRequest, this.path)) {
					DebugLog.debugPrint("("+this.owner.getEntityName()+") "+this.getName()+".doTask: state="+goalState+" task="+nextTask.getName()+"@"+nextTask.hashCode()+" NOT added to AIManager task queue!");
				}
				break;

			case 20007:
				// The search task gets target in both argument slots; its answer returns through
				// processAIEvent.
				if (!AIManager.getInstance().addTask(nextTask, nextTask.executeInCurrentThread(), this.target, this.target)) {
					DebugLog.debugPrint("("+this.owner.getEntityName()+") "+this.getName()+".doTask: state="+goalState+" task="+nextTask.getName()+"@"+nextTask.hashCode()+" NOT added to AIManager task queue!");
				}
				break;
			}
		}
		else {
			switch(this.state) {
			case 10003:
				// Becomes the options payload of the 10003 event that stateTransition then sends
				// to the listener.
				this.options = this.target;
				break;

			case 20006:
				// Starts walking along the list the path task filled, and stamps the start time
				// for the waypoint timeout.
				npc.startMoving(this.moveMode, 1, TimeKeeper.getGameTime());
				this.moveStartTime = TimeKeeper.getGameTime();
				npc.setPath(this.path, this.moveMode, true);
				break;

			case 20010:
				npc.stopMoving("DIEC", false, TimeKeeper.getGameTime());
			}
		}
	}

//------------------------------------------------------------------------------

	public String getName() {
		return "GoalTakeShower";
	}

	public void update(long timestamp) {
		switch (this.state) {
		case 20006:
			// Example: moveStartTime 10000 and timestamp 13001 give 3001, which is above 3000, so
			// a new path is requested.
			if (timestamp - this.moveStartTime > this.waypointTimeout) {
				this.stateTransition(null, 20001, null);
			}
			break;

		case 30000:
			if (timestamp - this.lastSteerTime > this.pathTimeout) {
				this.lastSteerTime = timestamp;
				this.stateTransition(null, 20001, null);
			}
		}
	}

	private void resetCurrentItem() {
		int count = this.owner.getInventoryCount();
		Entity item;
		// Stops at the first type-256 item whose weapon subtype is 19; setting i to count ends the
		// loop.
		for (int i=0; i < count; i++) {
			item = this.owner.getInventoryItem(i);
			if (item.isType(256)) {
				WeaponBody body   = (WeaponBody)item.getBody();
				switch (body.getSubType()) {
				case 19:
					this.owner.setCurrentItem(item);
					i = count;
				}
			}
		}
		// Logs the current item after the scan, whether or not a match was found.
		DebugLog.debugPrint("("+this.owner.getEntityName()+") "+this.getName()+".resetCurrentItem: currentItem: "+this.owner._getCurrentItem().getEntityName());
	}

	private void jumpOverPuddle(WorldEvent event) {
		this.owner.getPhysicsParams().getVelocity(this.velocity);
		// Jumps only if the owner is in motion, has floor height 0 and velocity component 1 of
		// zero, and paramG contains "puddle".
		if (this.owner.isInMotion() && this.owner.getFloorHeight() == 0 &&
			this.velocity[1] == 0.0f && event.paramG.indexOf("puddle") > -1
		) {
			this.owner.getLowestPosition(this.departPosition);
			float dx = this.departPosition[0] - event.pos[0];
			float dy = this.departPosition[1] - event.pos[1];
			float dz = this.departPosition[2] - event.pos[2];
			// A gap in component 1 smaller than half the owner's height counts as zero, so only
			// the other two axes are measured.
			if (Math.abs(dy) < this.owner.getHalfHeight()) {
				dy = 0.0f;
			}
			float distanceSq = dx*dx + dy*dy + dz*dz;
			if (distanceSq < this.jumpDistanceSq) {
				((NPCMind)this.owner).doJump();
			}
		}
	}
}
