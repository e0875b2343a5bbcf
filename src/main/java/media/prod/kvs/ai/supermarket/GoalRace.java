/*
 * Drives one NPC through a race goal as a state machine keyed by integer states. World events of
 * type 25, which execute asks the locale for, and AI events routed through processAIEvent both
 * feed stateTransition. stateTransition picks a new state and moves there via transitionTo, which
 * stops the old state's path sub task and starts running or a taunt for the new one. When the
 * state changes into one of a few reported states, the listener given to the constructor receives
 * an AIEvent, so the owning state machine can react. Separately, update looks for an NPC that is
 * trying to move but has not changed position, and turns it around.
 */
package media.prod.kvs.ai.supermarket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathRequest;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

public class GoalRace extends Behavior
{
	private final int IDLE_FLAG = 0;
	private final int ACTIVE_FLAG = 1;

	/**
	 * Movement mode handed to the movement handler and to both startMoving calls in this class.
	 */
	private String  moveMode = "RUN";
	private float[] currentPosition = new float[3];
	/**
	 * Starts at the origin, so the first stuck check compares against (0, 0, 0). Only after that
	 * does it hold a real earlier position.
	 */
	private float[] lastPosition = new float[3];
	private float[] currentRotation = new float[3];
	private float[] velocity = new float[3];
    private float[] targetPosition = new float[3];
    private float[] targetDirection = new float[3];
    private Vector3 tempVectorA = new Vector3();
    private Vector3 tempVectorB = new Vector3();

	final private float REACH_DISTANCE = 60.0f;

	private float[] offsetPosition = new float[3];

	private Collision	collision = new Collision();

	private Vector pendingEvents = new Vector();

    final private long TAUNT_DELAY = 3000L;
    private long tauntStartTime;
    final private long REACH_TIMEOUT = 2000L;
    private long reachStartTime;
    private long idleStartTime;
    private long tauntTime;
    final private long IDLE_TIMEOUT = 3500L;

    // Keep track of getting stuck.
    private long lastStuckCheck;
    /**
     * Minimum gap, in game-time units, between stuck checks in update. lastStuckCheck starts at
     * zero, so the first check runs once the time passed to update exceeds 500.
     */
    final private long STUCK_CHECK_INTERVAL = 500L;
    final private long STEER_RATE = 200L;

    private float[]     waypointPosition = new float[3];
    private float[]     waypointDirection = new float[3];
    private float[]     steerOffset = new float[3];
    private Vector3     facingVector = new Vector3();

    private float       MAX_DISTANCE_SQ = 700 * 700;
    private float[]     sectorPosition = new float[3];
    private float[]     sectorRotation = new float[3];
    private float[]     sectorOffset = new float[3];

	private Random		random = new Random();
    final private float MOVE_SPEED = 5.0f;

    final private int   TURN_ANGLE = 300;
    final private float REACH_DISTANCE_SQ = 300 * 300;


    /**
     * Constructor.
     *
     * @param   e           The Entity being controlled by this AI.
     * @param   l           The Locale object.
     * @param   listener    The listener notified of goal state changes.
     */
    public GoalRace(Entity e, LocaleCore l, AIEventListener listener)
    {
        // Call super method.
        super();

        // Save reference to the entity we are controlling.
        owner = e;

        // Save reference to our behaviour listener.
        this.listener = listener;
        // One AIEvent is reused for every listener notification, so its contents are overwritten
        // on each reported state change.
        event = new AIEvent();

        // Create a path request template for generating movement commands.
        pathRequest = new PathRequest();

        // These states are passed unchanged through RacingMovementHandler to the base
        // handler's attach.
        int[] states = new int[2];
        // 20006 is also the state in which transitionTo starts the NPC running.
        states[0]    = 20006;
        states[1]    = 20009;

        // Create a skip list of actions during which we don't steer.
        List skipList = new ArrayList();
        skipList.add("wpn_");

        // The default movement handler.
        motion = new RacingMovementHandler(this, owner, l, states, skipList, moveMode);

        initialize(l);
    }

	/**
	 * Procedure to set-up the behaviour's operating environment.
	 *
	 * @param	l			The LocaleCore associated with the parent
	 *				Entity.
	 */
    public void initialize(LocaleCore l)
	{
		super.initialize(l);
	}


    public void execute(Object entity, Object data)
	{
		// Respond to entity events that occur in the locale.
		locale.registerForEvent(this, 25, 0);

		// The subscription is made before super.execute runs, so type 25 world events, which
		// stateTransition handles, are requested as the behaviour starts.
		super.execute(entity, data);
	}


    public void unloadLocale(boolean fullUnload)
	{
		// Replaces collision and drops queued events before the base unload, so neither carries
		// over into the next locale.
		collision = new Collision();
		pendingEvents.clear();

		super.unloadLocale(fullUnload);
	}


    /**
     * Every type 25 event is marked handled in the first switch, as are the three terminal types.
     * Only other types fall through to the per-state switch below.
     */
    public int stateTransition(WorldEvent event, int eventType, Object data)
    {
        // Assumes the owner is an NPCMind; the cast happens on every call, even when the branch
        // taken does not use npc.
        NPCMind npc = (NPCMind)owner;
        int oldState = state;
        int newState = eventType;
        boolean eventHandled = false;

        // A world event supplies its own type.
        if (event != null) newState = event.getType();

        switch (newState)
        {
            // These three types end the goal from any current state.
            case -10000:
            case -9999:
            case 10002:
            {
                transitionTo(newState);
                eventHandled = true;
                break;
            }

            case 25:
            {
                // paramH names the entity the event is about. paramG, read in subtypes 7 and 10,
                // names another entity that is compared with the owner.
                String activeEntityName = event.paramH;

                switch (event.getSubType())
                {
                    // Subtype 7: if the owner is the subject, the goal enters 20010 and reports
                    // it. If the current target is the subject, the goal taunts when paramG is the
                    // owner, and otherwise stops in IDLE and enters 20007.
                    case 7:
                    {
                        if (activeEntityName.equals(owner.getEntityName()))
                        {
                            target = null;
                            transitionTo(20010);
                        }
                        else if (target != null)
                        {
                            if (activeEntityName.equals(target.getEntityName()))
                            {
                                target = null;

                                if (event.paramG.equals(owner.getEntityName()))
                                {
                                    transitionTo(20011);
                                }
                                else
                                {
                                    npc.stopMoving("IDLE", true, TimeKeeper.getGameTime());
                                    transitionTo(20007);
                                }
                            }
                        }

                        eventHandled = true;
                        break;
                    }

                    // Subtype 8 matters only for the owner. Animation state is cleared before
                    // entering 20007, so that state begins from a reset animation engine.
                    case 8:
                    {
                        if (activeEntityName.equals(owner.getEntityName()))
                        {
                            owner.setAnimationModifier(null, null);
                            owner.resetAnimationEngine(TimeKeeper.getGameTime());
                            target = null;
                            transitionTo(20007);
                        }

                        eventHandled = true;
                        break;
                    }

                    // Subtype 10 is ignored in terminal states and in 20010. Otherwise it starts a
                    // health hunt only when paramG is the owner and paramB exceeds 9, so paramB 10
                    // qualifies and 9 does not.
                    case 10:
                    {
                        switch (state)
                        {
                            case -10000:
                            case -9999:
                            case 10002:
                            case 20010:
                            {
                                break;
                            }
                            default:
                            {
                                if (event.paramG.equals(owner.getEntityName()) && (event.paramB > 9))
                                {
                                    // options travels to the listener in the notification at the
                                    // end, because 10003 is a reported state.
                                    options = "GET_HEALTH";

                                    npc.startMoving(moveMode, 5, TimeKeeper.getGameTime());

                                    transitionTo(10003);
                                }
                                break;
                            }

                        }

                        eventHandled = true;
                        break;
                    }

                    // All other subtypes are swallowed, so they never reach the
                    // unhandled-transition warning.
                    default:
                    {
                        eventHandled = true;
                        break;
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }

        if (!eventHandled)
        {
            // otherwise, process the event type
            switch (state)
            {
                case -10000:
                case -9999:
                case 10001:
                {
                    // Returns the base result directly, so the listener notification at the end is
                    // skipped on this path.
                    return super.stateTransition(event, eventType, null);
                }

                case 10000:
                case 10002:
                case 10003:
                {
                    // Only 10001 moves these states on, into 20006; any other type is ignored.
                    switch (newState)
                    {
                        case 10001:
                        {
                            transitionTo(20006);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }

                // No event is expected in this state, so each one is logged with a stack trace.
                case 20006: // TASK_REACH_WAYPOINT:
                {
                    switch (newState)
                    {
                        default:
                        {
                            DebugLog.warnWithException("(" + owner.getEntityName() + ") Unhandled state transition - goalState: " + state + " (TASK_REACH_WAYPOINT) eventType: " + newState, new Throwable());
                            break;
                        }
                    }
                    break;
                }

                default:
                {
                    int subType = -9999;
                    if (event != null) subType = event.getSubType();

                    DebugLog.warnWithException("Unhandled state transition - goalState: " + state + " eventType: " + newState + " subType: " + subType, new Throwable());
                }
            }
        }

        // Notify the listener when the goal reaches one of these states.
        if ((state != oldState) && (listener != null))
        {
            // 20006, 20007 and 20011 are not reported. BehavSupermarket passes itself as the
            // listener, so it receives these notifications.
            switch (state)
            {
                case -10000:
                case -9999:
                case 10003:
                case 20000:
                case 20010:
                {
                    this.event.set(oldState, state, options);
                    listener.processAIEvent(this.event);
                    break;
                }
            }
        }

        return state;
    }


    public void processAIEvent(AIEvent e)
    {
        if (e != null)
        {
            // Routes an AI event through stateTransition with no world event, using the event's
            // subtype as the event type.
            stateTransition(null, e.getSubType(), e.getData());
        }
    }


    /**
     * Maps a state to its path sub task by index. This relies on subTasks holding at least two
     * entries whenever 20001, 30000, 20007 or 30001 is looked up.
     */
    protected PathTask findSubTask(int aiState)
    {
        switch (aiState)
		{
            case 20001:
            case 30000:
            {
                return (PathTask) subTasks.get(1);
            }
            case 20007:
            case 30001:
            {
                return (PathTask) subTasks.get(0);
            }
            default:
            {
                return null;
            }
		}
	}


	/**
	 * Stops the sub task of the current state and moves on to the
	 * given state.
	 */
    private void transitionTo(int nextState)
    {
        NPCMind npc = (NPCMind)owner;
        PathTask subTask;

		// The old state's sub task is stopped first, even when nextState equals the current state.
		subTask = findSubTask(state);
		if (subTask != null)
		{
			subTask.stop();
		}

        setState(nextState);

		// When the new state has a sub task, neither the running nor the taunt branch below runs.
		if ((findSubTask(state)) != null)
		{
            nextState = state;
		}
		else switch (state)
		{
            case 20006: // TASK_REACH_WAYPOINT:
            {
                // Starts running in moveMode; this is reached when 10001 arrives while in state
                // 10000, 10002 or 10003.
                npc.startMoving(moveMode, 5, TimeKeeper.getGameTime());
                break;
            }

            case 20011:
            {
                playTauntAnimation();
                // Records when the taunt began.
                tauntTime = TimeKeeper.getGameTime();

                setState(20011);
                break;
            }
		}
	}


    public String getName()
    {
        return "GoalRace";
    }


    /**
     * Plays one of the taunt animations at random.
     */
    private void playTauntAnimation()
    {
        int         random;
        String      taunt;

        // nextInt(3) yields 0, 1 or 2, and 0 falls to the default, so each of the three taunts is
        // equally likely.
        random = this.random.nextInt(3);

        switch (random)
        {
            case 1:
            {
                taunt = "TBUTT";
                break;
            }
            case 2:
            {
                taunt = "TFINGER";
                break;
            }
            default:
            {
                taunt = "TBLOW";
                break;
            }
        }

        // The taunt name goes to stopMoving in the same position where other calls pass IDLE.
        DebugLog.debugPrint("(" + owner.getEntityName() + ") playTauntAnimation: " + TimeKeeper.getGameTime());
        ((NPCMind)owner).stopMoving(taunt, false, TimeKeeper.getGameTime());
    }


    /**
     * Turns the entity around if it is trying to move but has not changed position.
     */
    public void update(long currentTime)
    {
        // Runs at most once per STUCK_CHECK_INTERVAL and only while the owner reports it is trying
        // to move. Only x and z are compared below, so motion along y alone still counts as stuck.
        if ((owner != null) && owner.tryingToMove() && (currentTime - lastStuckCheck > STUCK_CHECK_INTERVAL))
        {
            // Get the current position.
            owner.getLowestPosition(currentPosition);

            // If the two positions haven't changed we are stuck.
            if ((currentPosition[0] == lastPosition[0]) && (currentPosition[2] == lastPosition[2]))
            {
                // Get the current rotation.
                owner.getRotation(currentRotation);
                DebugLog.debugPrint(owner.getEntityName() + " is stuck - angle: " + currentRotation[1] + " trying to change facing...");

                // Try changing the facing direction to see if we can get moving again.
                currentRotation[1] += 180;
                // Wraps the flipped angle back into range: 270 becomes 450, then 90. An angle of
                // exactly 180 becomes 360 and is left as is.
                if (currentRotation[1] > 360) currentRotation[1] -= 360;

                ((NPCMind)owner).steer(200, currentRotation[1]);
            }

            // Update the position and check time.
            lastStuckCheck = currentTime;
            // The last position is refreshed on every check, stuck or not, so each check compares
            // positions about one interval apart.
            lastPosition[0] = currentPosition[0];
            lastPosition[1] = currentPosition[1];
            lastPosition[2] = currentPosition[2];
        }
    }
}
