/*
 * Runs an NPC's attack behaviour as a state machine keyed by integer states. stateTransition takes
 * world events, subtask results passed in through processAIEvent, and its own calls made with a
 * null event. enterState stops the subtask of the state being left, sets the new state, then
 * starts the matching subtask or entry action. FindClosestTarget supplies a target, PathFinder
 * fills pathWaypoints toward it, and update polls each frame to re-path, leave timed states and
 * call tryEngageTarget, which aims, moves and, through state 20009, fires via fireAtTarget. Arrays
 * such as destPos, targetPos and rayResult are shared scratch that several methods overwrite, so a
 * value in them holds only until the next write.
 */
package media.prod.kvs.ai.cemetery;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WeaponBody;
import muse.entity.WeaponMind;
import muse.entity.WorldEvent;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathFinder;
import muse.server.a.path.PathRequest;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.util.DebugLog;
import muse.util.TimeKeeper;
import media.prod.kvs.ai.wasteball.DeathmatchMovementHandler;
import media.prod.kvs.ai.wasteball.FindClosestTarget;

public class GoalAttack extends Behavior {
    private static final int attackRangeLimit = 3900;
    private static final int fallHeightThreshold = -60;
    /**
     * Minimum gap update leaves between jumps while the owner's lowest point is below -60 in the
     * "aboveground" cell.
     */
    private static final long jumpIntervalMs = 3000;
    /**
     * -1 means no below-ground dip has been seen yet; update stores the game time of the first dip
     * and of each jump after it.
     */
    private long lastJumpTime = -1;
    /**
     * Set on entering state 20015; update leaves that state once more than 6000 ms have passed
     * since this time.
     */
    private long hideStartTime = -1;
    private final int restFlag = 0;
    private final int moveFlag = 1;
    /**
     * Used for every startMoving and setPath call here and handed to the movement handler;
     * moveToTarget compares the playing sequence with the literal "RUN", not with this field.
     */
    private String runAnimation = "RUN";
    /**
     * Scratch for the owner's lowest position, overwritten by update, enterState and
     * tryEngageTarget's callers; computeAngleOffset writes the plain position into it.
     */
    private float[] selfLowestPos = new float[3];
    /**
     * Holds the owner's rotation; index 1 is the yaw used for turning around and for the facing
     * test in fireAtTarget.
     */
    private float[] selfRotation = new float[3];
    private float[] scratchVecA = new float[3];
    private float[] scratchVecB = new float[3];
    private float[] scratchVecC = new float[3];
    /**
     * Handed to PathFinder together with pathRequest in enterState, then given to npc.setPath on
     * entering 20006; moveToTarget replaces its contents with the single destination waypoint.
     */
    private List pathWaypoints;
    private Vector3 aimVector;
    private Vector3 sideRayVector;
    private final float maxRange = 60.0f;
    /**
     * Target's lowest position, used as the path destination; tryEngageTarget first reads the
     * current destination waypoint into it and then overwrites it for moveToTarget.
     */
    private float[] destPos;
    /**
     * Collision record filled by every checkRay call here; tryEngageTarget reads its hit entity
     * right after its own call, and canSidestep overwrites it.
     */
    private Collision rayResult;
    /**
     * Refilled by collectVisibleEntities before each line check in tryEngageTarget.
     */
    private Vector cellEntities;
    private final long pathTimeoutMs = 3000;
    /**
     * Start of the 2000 ms period after which update re-issues the path request of state 30000.
     */
    private long steerTime;
    private final long repathIntervalMs = 2000;
    private long lastWaitTime;
    private long pathTaskTime;
    /**
     * Set when the search task starts and after a taunt; update's 30001 branch waits more than
     * 3500 ms from it.
     */
    private long shootTaskTime;
    private final long shootRepeatMs = 3500;
    /**
     * -1 lets the first shot through; afterwards fireAtTarget needs more than 2000 ms since this
     * time.
     */
    private long lastFireTime = -1;
    private static final long fireDelayMs = 2000;
    /**
     * Throttles tryEngageTarget to one call per more than 200 ms in states 20006 and 20009.
     */
    private long lastCheckTime;
    private final long checkIntervalMs = 200;
    /**
     * Owner's position raised by its eye level: the start of every line check and aim vector.
     */
    private float[] shooterPos;
    /**
     * Angles from shooterPos to the aim point, computed in moveToTarget and later given to the
     * weapon as its aim rotation.
     */
    private float[] aimAngles;
    /**
     * First the target's lowest point, then replaced by computeTargetPos with the point aimed at.
     */
    private float[] targetPos;
    private Vector3 aimDelta;
    /**
     * Compared with squared distances; the constructor sets 50000, so the limit is about 223.6
     * units.
     */
    private float maxShotDistSq;
    /**
     * The three tmp arrays are used only by canSidestep for its ray start, rotation and ray end.
     */
    private float[] tmpPos;
    private float[] tmpRot;
    private float[] tmpTarget;
    /**
     * Picks the side-step direction in moveToTarget and the taunt name in playTaunt.
     */
    private Random random;
    private final float aimTolerance = 5.0f;
    private final int sideRayLength = 300;
    private final float maxDistSq = 90000.0f;
    private String idleAnimation = "IDLE1";

    /**
     * Allocates every buffer and the movement handler first and calls initialize last, so the
     * subtasks are added once all fields are set. The handler receives the values {20006, 20009},
     * the name prefix list ["wpn_"] and the run animation.
     */
    public GoalAttack(Entity actor, LocaleCore locale, AIEventListener listener) {
        this.owner = actor;
        this.listener = listener;
        this.event = new AIEvent();
        this.pathRequest = new PathRequest();
        this.pathWaypoints = new ArrayList();
        this.aimVector = new Vector3();
        this.sideRayVector = new Vector3();
        this.destPos = new float[3];
        this.rayResult = new Collision();
        this.cellEntities = new Vector();
        this.shooterPos = new float[3];
        this.aimAngles = new float[3];
        this.targetPos = new float[3];
        this.aimDelta = new Vector3();
        this.maxShotDistSq = 50000.0f;
        this.tmpPos = new float[3];
        this.tmpRot = new float[3];
        this.tmpTarget = new float[3];
        this.random = new Random();
        int[] targetClasses = {20006, 20009};
        ArrayList arrayList = new ArrayList();
        arrayList.add("wpn_");
        this.motion = new DeathmatchMovementHandler(this, this.owner, locale, targetClasses, arrayList, this.runAnimation);
        // Starts false; tryEngageTarget later sets it to true whenever the owner's cell name
        // contains neither "catacomb" nor "stairs".
        this.motion.setFlag(false);
        initialize(locale);
    }

    @Override
    public void initialize(LocaleCore locale) {
        super.initialize(locale);
        addSubTask(new FindClosestTarget(this.owner, locale, this));
        addSubTask(new PathFinder(this.owner, locale, this));
    }

    /**
     * Registers for event types 2 (with 300 as the extra argument), 12 and 25 before the
     * superclass runs; stateTransition handles 25 in every state and routes 2 and 12 to
     * onVisibilityChange and onTargetEvent in the combat states.
     */
    public void execute(Object userData, Object obj2) {
        this.locale.registerForEvent(this, 2, 300);
        this.locale.registerForEvent(this, 12, 0);
        this.locale.registerForEvent(this, 25, 0);
        super.execute(userData, obj2);
    }

    @Override
    public void unloadLocale(boolean restart) {
        this.pathWaypoints.clear();
        this.rayResult = new Collision();
        this.cellEntities.clear();
        super.unloadLocale(restart);
    }

    @Override
    public int stateTransition(WorldEvent event, int type, Object source) {
        NPCMind npc = (NPCMind) this.owner;
        int oldState = this.state;
        int eventType = event != null ? event.getType() : type;
        boolean handled = false;
        switch (eventType) {
            case -10000:
            case -9999:
            case 10002:
                enterState(eventType);
                handled = true;
                break;
            case 25:
                // event is dereferenced here, so type 25 must arrive as a WorldEvent rather than
                // through the type argument; paramH is matched as the proposer and paramG as a
                // second entity name.
                String proposer = event.paramH;
                switch (event.getSubType()) {
                    // If the owner proposed, it drops its target and enters 20010, which stops
                    // with the "DIEC" animation. If the current target proposed, the owner enters
                    // 20011 (taunt, then a pause) when paramG names it, else idles and searches
                    // again in 20007. Any other proposer is ignored.
                    case 7:
                        if (proposer.equals(this.owner.getEntityName())) {
                            this.target = null;
                            stopFiring();
                            enterState(20010);
                        } else if (this.target != null && proposer.equals(this.target.getEntityName())) {
                            this.target = null;
                            stopFiring();
                            if (event.paramG.equals(this.owner.getEntityName())) {
                                enterState(20011);
                            } else {
                                npc.stopMoving(this.idleAnimation, true, TimeKeeper.getGameTime());
                                enterState(20007);
                            }
                        }
                        handled = true;
                        break;
                    // Only for the owner: clears the animation modifier, resets the animation
                    // engine, equips the first carried subtype-25 weapon if any, and restarts the
                    // target search.
                    case 8:
                        if (proposer.equals(this.owner.getEntityName())) {
                            this.owner.setAnimationModifier(null, null);
                            this.owner.resetAnimationEngine(TimeKeeper.getGameTime());
                            selectRifle();
                            this.target = null;
                            enterState(20007);
                        }
                        handled = true;
                        break;
                    // Ignored in the entry states, 20010 and the hide state 20015. Otherwise, when
                    // paramG names the owner and paramB exceeds 9 (10 triggers, 9 does not), the
                    // owner runs off with options "GET_HEALTH" and enters 10003, which is reported
                    // to the listener below.
                    case 10:
                        switch (this.state) {
                            case -10000:
                            case -9999:
                            case 10002:
                            case 20010:
                            case 20015:
                                break;
                            default:
                                if (event.paramG.equals(this.owner.getEntityName())) {
                                    if (event.paramB > 9) {
                                        this.options = "GET_HEALTH";
                                        npc.startMoving(this.runAnimation, 1, TimeKeeper.getGameTime());
                                        enterState(10003);
                                    }
                                }
                                break;
                        }
                        handled = true;
                        break;
                    // The owner stops shooting and moving and enters 20015; update returns it to
                    // 20007 after 6000 ms.
                    case 15:
                        if (proposer.equals(this.owner.getEntityName())) {
                            stopFiring();
                            npc.stopMoving(this.idleAnimation, true, TimeKeeper.getGameTime());
                            enterState(20015);
                        }
                        handled = true;
                        break;
                    default:
                        handled = true;
                        break;
                }
        }
        // Per-state handling for types not consumed above; -10000, -9999 and 10001 defer to the
        // superclass with a null source.
        if (!handled) {
            switch (this.state) {
                case -10000:
                case -9999:
                case 10001:
                    return super.stateTransition(event, type, null);
                case 10000:
                case 10002:
                case 10003:
                    // From these states only type 2 or 10001 starts the target search; other types
                    // are dropped without a warning.
                    switch (eventType) {
                        case 2:
                        case 10001:
                            enterState(20007);
                            break;
                    }
                    break;
                // Path-request state: 10003 moves on to following pathWaypoints in 20006, 20000
                // turns the owner around and retries from 30000, and 20007 and 20009 are entered
                // directly.
                case 20001:
                    switch (eventType) {
                        case 2:
                            onVisibilityChange(event);
                            break;
                        case 12:
                            onTargetEvent(event);
                            break;
                        case 10003:
                            enterState(20006);
                            break;
                        case 20000:
                            // Turn around and try to find a new path
                            this.owner.getRotation(this.selfRotation);
                            // Adds 180 and wraps once: a yaw of 270 becomes 450, then 90. A yaw of
                            // exactly 180 becomes 360 and stays there, since only values above 360
                            // are wrapped.
                            this.selfRotation[1] += 180;
                            if (this.selfRotation[1] > 360.0f) {
                                this.selfRotation[1] -= 360.0f;
                            }
                            npc.steer(200, this.selfRotation[1]);
                            enterState(30000);
                            // Starts the 2000 ms clock that update uses to re-issue the 30000 path
                            // request.
                            this.steerTime = TimeKeeper.getGameTime();
                            break;
                        case 20007:
                            enterState(20007);
                            break;
                        case 20009:
                            enterState(20009);
                            break;
                        default:
                            DebugLog.warnWithException(new StringBuffer().append("(").append(this.owner.getEntityName()).append(") Unhandled state transition - goalState: ").append(this.state).append(" (TASK_GET_PATH) eventType: ").append(eventType).toString(), new Throwable());
                            break;
                    }
                    break;
                // Path-following state: 20001 asks for a new path, and 20007 or 20009 switch to
                // search or shooting.
                case 20006:
                    switch (eventType) {
                        case 2:
                            onVisibilityChange(event);
                            break;
                        case 12:
                            onTargetEvent(event);
                            break;
                        case 20001:
                            enterState(20001);
                            break;
                        case 20007:
                            enterState(20007);
                            break;
                        case 20009:
                            enterState(20009);
                            break;
                        default:
                            DebugLog.warnWithException(new StringBuffer().append("(").append(this.owner.getEntityName()).append(") Unhandled state transition - goalState: ").append(this.state).append(" (TASK_REACH_WAYPOINT) eventType: ").append(eventType).toString(), new Throwable());
                            break;
                    }
                    break;
                // Search states: 10003 and 20001 both start a path request toward the target;
                // 20000 sets options to "ACQUIRE_WEAPON", stops the owner and enters 10003. Type
                // 12 and any other type are ignored here without a warning.
                case 20007:
                case 30001:
                    switch (eventType) {
                        case 2:
                            onVisibilityChange(event);
                            break;
                        case 10003:
                        case 20001:
                            enterState(20001);
                            break;
                        case 20000:
                            this.options = "ACQUIRE_WEAPON";
                            npc.stopMoving(this.idleAnimation, false, TimeKeeper.getGameTime());
                            enterState(10003);
                            break;
                    }
                    break;
                // Shooting state: a repeated 20009 re-enters it and so calls fireAtTarget again,
                // which is how each successful engagement fires, subject to the 2000 ms gap. 20006
                // also asks the movement handler to plan a path.
                case 20009:
                    switch (eventType) {
                        case 2:
                            onVisibilityChange(event);
                            break;
                        case 12:
                            onTargetEvent(event);
                            break;
                        case 10003:
                            enterState(10003);
                            break;
                        case 20001:
                            enterState(20001);
                            break;
                        case 20006:
                            enterState(20006);
                            if (this.motion != null) {
                                this.motion.planPath(true);
                                break;
                            }
                            break;
                        case 20007:
                            enterState(20007);
                            break;
                        case 20009:
                            enterState(20009);
                            break;
                        default:
                            DebugLog.warnWithException(new StringBuffer().append("(").append(this.owner.getEntityName()).append(") Unhandled state transition - goalState: ").append(this.state).append(" (TASK_SHOOT_TARGET) eventType: ").append(eventType).toString(), new Throwable());
                            break;
                    }
                    break;
                // Every event is ignored here; only the type-25 and entry cases handled above can
                // move the owner out.
                case 20010:
                    break;
                // Only 10001, which update sends after 6000 ms, ends the hide state.
                case 20015:
                    if (eventType == 10001) {
                        enterState(20007);
                        break;
                    }
                    break;
                // Retry state after turning around: 20001 is ignored, and another 20000 turns
                // again and restarts the 2000 ms clock.
                case 30000:
                    switch (eventType) {
                        case 2:
                            onVisibilityChange(event);
                            break;
                        case 12:
                            onTargetEvent(event);
                            break;
                        case 10003:
                            enterState(20006);
                            break;
                        case 20000:
                            this.owner.getRotation(this.selfRotation);
                            this.selfRotation[1] += 180;
                            if (this.selfRotation[1] > 360.0f) {
                                this.selfRotation[1] -= 360.0f;
                            }
                            npc.steer(200, this.selfRotation[1]);
                            enterState(30000);
                            this.steerTime = TimeKeeper.getGameTime();
                            break;
                        case 20001:
                            break;
                        case 20007:
                            enterState(20007);
                            break;
                        case 20009:
                            enterState(20009);
                            break;
                        default:
                            DebugLog.warnWithException(new StringBuffer().append("(").append(this.owner.getEntityName()).append(") Unhandled state transition - goalState: ").append(this.state).append(" (TASK_GET_PATH) eventType: ").append(eventType).toString(), new Throwable());
                            break;
                    }
                    break;
                default:
                    // -9999 is logged as the subtype when the transition came without a
                    // WorldEvent.
                    int subType = -9999;
                    if (event != null) {
                        subType = event.getSubType();
                    }
                    DebugLog.warnWithException(new StringBuffer().append("Unhandled state transition - goalState: ").append(this.state).append(" eventType: ").append(eventType).append(" subType: ").append(subType).toString(), new Throwable());
                    break;
            }
        }
        // Only a change of state is reported, and only for -10000, -9999, 10003, 20000 and 20010.
        // The one AIEvent object is reused for each report, and this class never resets options,
        // so the report carries whichever of "GET_HEALTH" or "ACQUIRE_WEAPON" was set last.
        if (this.state != oldState && this.listener != null) {
            switch (this.state) {
                case -10000:
                case -9999:
                case 10003:
                case 20000:
                case 20010:
                    this.event.set(oldState, this.state, this.options);
                    this.listener.processAIEvent(this.event);
                    break;
            }
        }
        return this.state;
    }

    /**
     * In the search states a subtype-10003 result must carry an Entity, which becomes the target
     * before stateTransition reads it; any other subtype there clears the target. In every state
     * the subtype is then fed to stateTransition as the type, with the data as source.
     */
    public void processAIEvent(AIEvent event) {
        if (event != null) {
            switch (this.state) {
                case 20007:
                case 30001:
                    if (event.getSubType() == 10003) {
                        if (event.getData() instanceof Entity) {
                            this.target = (Entity) event.getData();
                            break;
                        } else {
                            DebugLog.warn(new StringBuffer().append(this.owner.getEntityName()).append(" ").append(getName()).append(".processAIEvent: invalid class - expected Entity - ").append(event.getData()).toString());
                            break;
                        }
                    } else {
                        this.target = null;
                        break;
                    }
            }
            stateTransition(null, event.getSubType(), event.getData());
        }
    }

    /**
     * Maps each task-driven state to its subtask; states not listed return null, and enterState
     * then runs that state's entry action instead.
     */
    protected PathTask findSubTask(int state) {
        switch (state) {
            case 20001:
            case 30000:
                return (PathTask) this.subTasks.get(1);
            case 20007:
            case 30001:
                return (PathTask) this.subTasks.get(0);
            default:
                return null;
        }
    }

    /**
     * Stops the subtask of the state being left before setState, then starts the new state's
     * subtask through AIManager or runs the entry action of a task-less state. A failed addTask is
     * only logged; the new state stays set, so only update or a later event moves the owner on.
     */
    private void enterState(int state) {
        NPCMind npc = (NPCMind) this.owner;
        PathTask oldTask = findSubTask(this.state);
        if (oldTask != null) {
            oldTask.stop();
        }
        setState(state);
        PathTask newTask = findSubTask(this.state);
        if (newTask != null) {
            switch (this.state) {
                case 20001:
                case 30000:
                    // Needs a non-null target. The path runs from the owner's lowest point to the
                    // target's, and pathWaypoints is emptied before it is handed to the task and,
                    // later, to npc.setPath in 20006.
                    this.owner.getLowestPosition(this.selfLowestPos);
                    this.target.getLowestPosition(this.destPos);
                    npc.setDepartWP(this.selfLowestPos);
                    npc.setDestWP(this.destPos);
                    this.pathRequest.setEndpoints(npc.getDepartWP(), npc.getDestWP(), this.target);
                    this.pathWaypoints.clear();
                    this.pathTaskTime = TimeKeeper.getGameTime();
                    if (!AIManager.getInstance().addTask(newTask, newTask.executeInCurrentThread(), this.pathRequest, this.pathWaypoints)) {
                        DebugLog.debugPrint(new StringBuffer().append("(").append(this.owner.getEntityName()).append(") ").append(getName()).append(".doTask: state=").append(state).append(" task=").append(newTask.getName()).append("@").append(newTask.hashCode()).append(" NOT added to AIManager task queue!").toString());
                        return;
                    }
                    return;
                case 20007:
                case 30001:
                    // Both search states run as 20007 once the task starts, so update's re-entry
                    // of 30001 ends the post-taunt pause and behaves like a fresh search.
                    setState(20007);
                    this.shootTaskTime = TimeKeeper.getGameTime();
                    if (!AIManager.getInstance().addTask(newTask, newTask.executeInCurrentThread(), this.target, this.target)) {
                        DebugLog.debugPrint(new StringBuffer().append("(").append(this.owner.getEntityName()).append(") ").append(getName()).append(".doTask: state=").append(state).append(" task=").append(newTask.getName()).append("@").append(newTask.hashCode()).append(" NOT added to AIManager task queue!").toString());
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
        switch (this.state) {
            // timestamp opens the 3000 ms window after which update asks for a new path, unless
            // moveToTarget refreshes it.
            case 20006:
                npc.startMoving(this.runAnimation, 1, TimeKeeper.getGameTime());
                this.timestamp = TimeKeeper.getGameTime();
                npc.setPath(this.pathWaypoints, this.runAnimation, true);
                return;
            case 20009:
                fireAtTarget();
                return;
            case 20010:
                npc.stopMoving("DIEC", false, TimeKeeper.getGameTime());
                return;
            // 20011 is only passed through: after the taunt it becomes 30001 without starting a
            // task. Example: a taunt at 10000 ms restarts the search at the first update after
            // 13500 ms.
            case 20011:
                playTaunt();
                this.shootTaskTime = TimeKeeper.getGameTime();
                setState(30001);
                return;
            case 20015:
                this.hideStartTime = TimeKeeper.getGameTime();
                setState(20015);
                return;
            default:
                return;
        }
    }

    public String getName() {
        return "GoalAttack";
    }

    public void update(long gameTimeMs) {
        String cellname = AIManager.getInstance().getStringProperty(this.owner, "cell");
        this.owner.getLowestPosition(this.selfLowestPos);
        // Jump periodically while stuck below ground level in the aboveground cell
        if (cellname != null && !this.owner.isFrozen() && cellname.equals("aboveground") && this.selfLowestPos[1] < -60.0f) {
            if (this.lastJumpTime < 0) {
                this.lastJumpTime = gameTimeMs;
            } else if (gameTimeMs - this.lastJumpTime > jumpIntervalMs) {
                ((NPCMind) this.owner).doJump();
                this.lastJumpTime = gameTimeMs;
            }
        }
        switch (this.state) {
            case 20006:
            case 20009:
                // When tryEngageTarget finds a line to the target it returns early; moveToTarget
                // has already refreshed timestamp.
                if (gameTimeMs - this.lastCheckTime > 200) {
                    this.lastCheckTime = gameTimeMs;
                    if (tryEngageTarget()) {
                        return;
                    }
                }
                // More than 3000 ms without an engagement since timestamp sends type 20001, which
                // starts a new path request.
                if (gameTimeMs - this.timestamp > 3000) {
                    stateTransition(null, 20001, null);
                    return;
                }
                return;
            case 20015:
                if (gameTimeMs - this.hideStartTime > 6000) {
                    stateTransition(null, 10001, null);
                    return;
                }
                return;
            case 30000:
                // Re-entering 30000 stops PathFinder and sends a fresh request built from the
                // current positions.
                if (gameTimeMs - this.steerTime > 2000) {
                    this.steerTime = gameTimeMs;
                    enterState(this.state);
                }
                return;
            case 30001:
                if (gameTimeMs - this.shootTaskTime > 3500) {
                    enterState(this.state);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns true, after calling moveToTarget, when checkRay on the line from the owner's eye to
     * the aim point returns false or reports the target as its hit entity. Returns false with no
     * target or no such line. Range only matters without a line: beyond maxShotDistSq, state 20009
     * falls back to path-finding or path-following.
     */
    private boolean tryEngageTarget() {
        boolean found = false;
        if (this.target == null) {
            return false;
        }
        boolean hiding = false;
        String cell = AIManager.getInstance().getStringProperty(this.owner, "cell");
        if (cell != null && (cell.indexOf("catacomb") >= 0 || cell.indexOf("stairs") >= 0)) {
            hiding = true;
        }
        this.motion.setFlag(!hiding);
        this.owner.getPosition(this.shooterPos);
        this.shooterPos[1] += ((float) this.owner.getEyeLevel(true));
        NPCMind npc = (NPCMind) this.owner;
        this.target.getLowestPosition(this.targetPos);
        // In 20009 the destination waypoint follows the target and is replaced only when a
        // coordinate differs from the target's lowest point.
        if (this.state == 20009) {
            npc.getDestWP().getPosition(this.destPos);
            if (this.destPos[0] != this.targetPos[0] || this.destPos[2] != this.targetPos[2] || this.destPos[1] != this.targetPos[1]) {
                npc.setDestWP(this.targetPos);
            }
        }
        // destPos keeps the target's lowest point for moveToTarget, because computeTargetPos next
        // overwrites targetPos with the aim point.
        this.destPos[0] = this.targetPos[0];
        this.destPos[1] = this.targetPos[1];
        this.destPos[2] = this.targetPos[2];
        Entity currentItem = this.owner._getCurrentItem();
        computeTargetPos(this.target, currentItem, this.targetPos);
        // Squared distance against 50000: 223 units gives 49729 and takes this branch, while 224
        // gives 50176 and does not.
        if (AIManager.getInstance().distanceSq(this.shooterPos, this.targetPos) <= this.maxShotDistSq) {
            collectVisibleEntities(this.owner.getCellID(), true, this.cellEntities);
            // cellEntities holds the visible entities of the owner's cell that pass isType(5),
            // with the target left out.
            boolean blocked = !this.locale.checkRay(this.rayResult, this.owner.getCellID(), this.shooterPos, this.targetPos, this.cellEntities);
            if (!blocked && this.rayResult.isCollided() && this.target == this.rayResult.getHitEntity()) {
                blocked = true;
            }
            if (blocked) {
                found = true;
                moveToTarget(hiding);
            }
        } else {
            collectVisibleEntities(this.owner.getCellID(), true, this.cellEntities);
            boolean blocked2 = !this.locale.checkRay(this.rayResult, this.owner.getCellID(), this.shooterPos, this.targetPos, this.cellEntities);
            if (!blocked2 && this.rayResult.isCollided() && this.target == this.rayResult.getHitEntity()) {
                blocked2 = true;
            }
            if (blocked2) {
                found = true;
                moveToTarget(hiding);
            }
            // Out of range with no line while shooting: a hiding owner requests a path (20001),
            // any other goes back to 20006, which also re-plans the movement handler's path.
            if (!blocked2 && this.state == 20009) {
                if (hiding) {
                    stateTransition(null, 20001, null);
                } else {
                    stateTransition(null, 20006, null);
                }
            }
        }
        return found;
    }

    private void moveToTarget(boolean hiding) {
        NPCMind npc = (NPCMind) this.owner;
        npc.setDestWP(this.destPos);
        this.pathWaypoints.clear();
        this.pathWaypoints.add(npc.getDestWP());
        // direction is read once and used by both switches below, though the transition in between
        // may change the owner's movement.
        int direction = npc.getMovementDirection();
        switch (direction) {
            // With direction 0 the one-waypoint path is set with a false last argument, and an
            // owner playing "RUN" is stopped into the idle animation; directions other than 0, 1,
            // 3 and 4 set no path.
            case 0:
                npc.setPath(this.pathWaypoints, this.runAnimation, false);
                String animationName = "[none]";
                if (this.owner.getAnimationEngine() != null) {
                    if (npc.getAnimationEngine().getCurrentSequence() != null) {
                        animationName = npc.getAnimationEngine().getCurrentSequence().name;
                    }
                    if (animationName != null && animationName.equals("RUN")) {
                        npc.stopMoving(this.idleAnimation, true, TimeKeeper.getGameTime());
                        break;
                    }
                }
                break;
            case 1:
            case 3:
            case 4:
                npc.setPath(this.pathWaypoints, this.runAnimation, true);
                break;
        }
        // Refreshing timestamp keeps update from re-pathing while the target stays engaged.
        this.timestamp = TimeKeeper.getGameTime();
        // Aim angles go from the eye point to the aim point, so they include the height difference
        // that fireAtTarget's facing test leaves out.
        this.aimDelta.setBetween(this.shooterPos, this.targetPos);
        this.aimDelta.toAngles(this.aimAngles);
        // Enters or re-enters 20009 from the states that accept this type, which calls
        // fireAtTarget.
        stateTransition(null, 20009, null);
        switch (direction) {
            case 1:
                // With room to the side, the owner strafes with direction 3 or 4, each about half
                // the time (nextFloat above 0.5 gives 4); otherwise it stops.
                if (canSidestep(hiding)) {
                    int dir = 3;
                    if (this.random.nextFloat() > 0.5f) {
                        dir = 4;
                    }
                    npc.startMoving(this.runAnimation, dir, TimeKeeper.getGameTime());
                    break;
                } else {
                    npc.stopMoving(this.idleAnimation, true, TimeKeeper.getGameTime());
                    break;
                }
        }
        // If steering toward the aim yaw returns false, the owner starts moving with direction 1
        // instead.
        if (!npc.steer(200, this.aimAngles[1])) {
            npc.startMoving(this.runAnimation, 1, TimeKeeper.getGameTime());
        }
    }

    /**
     * Fires only when a target exists, the held item passes isType(256), and the owner faces the
     * target to within 5.0 as measured by angleWith.
     */
    private void fireAtTarget() {
        if (this.target == null) {
            return;
        }
        NPCMind npc = (NPCMind) this.owner;
        Entity weapon = this.owner._getCurrentItem();
        if (weapon != null && weapon.isType(256)) {
            this.owner.getPosition(this.shooterPos);
            this.target.getPosition(this.targetPos);
            this.shooterPos[1] += ((float) this.owner.getEyeLevel(true));
            // Facing is compared on the horizontal plane only: both y values are zeroed, and the
            // facing vector is +z turned by the owner's yaw.
            this.aimDelta.setBetween(this.shooterPos[0], 0.0f, this.shooterPos[2], this.targetPos[0], 0.0f, this.targetPos[2]);
            this.owner.getRotation(this.selfRotation);
            this.aimVector.set(0.0f, 0.0f, 1.0f);
            this.aimVector.rotateY(this.selfRotation[1]);
            // Only fire when facing the target within the aim tolerance
            if (this.aimVector.angleWith(this.aimDelta) < 5.0f) {
                WeaponBody weaponBody = (WeaponBody) weapon;
                // A low-ammo weapon, or a weapon whose lower-cased name contains "ectoplasm" when
                // the target is frozen, is swapped for the best-scoring weapon; with none, the
                // owner runs off with "ACQUIRE_WEAPON". Either way no shot is fired on this call.
                if (weaponBody.isLowOnAmmo() || (this.target.isFrozen() && weapon.getEntityName().toLowerCase().indexOf("ectoplasm") >= 0)) {
                    if (!selectBestWeapon()) {
                        this.options = "ACQUIRE_WEAPON";
                        npc.startMoving(this.runAnimation, 1, TimeKeeper.getGameTime());
                        stateTransition(null, 10003, null);
                        return;
                    }
                    return;
                }
                // Example: a shot at 5000 ms blocks further shots until a call after 7000 ms.
                // Automatic weapons get a burst of 5.
                if (this.lastFireTime < 0 || TimeKeeper.getGameTime() - this.lastFireTime > 2000) {
                    this.lastFireTime = TimeKeeper.getGameTime();
                    if (weaponBody.isAutomatic()) {
                        weaponBody.setAutofireQuantity(5);
                    }
                    weaponBody.setNPCAimRotation(this.aimAngles);
                    weapon.requestTrigger(this.owner.getEntityID(), this.owner.getEntityID());
                    // After firing, if no carried weapon passes hasUsableWeapon, the owner leaves
                    // to get one through state 10003.
                    if (!hasUsableWeapon()) {
                        this.options = "ACQUIRE_WEAPON";
                        npc.startMoving(this.runAnimation, 1, TimeKeeper.getGameTime());
                        stateTransition(null, 10003, null);
                    }
                }
            }
        }
    }

    /**
     * Only automatic weapons are stopped, matching fireAtTarget, which gives autofire only to
     * them.
     */
    private void stopFiring() {
        Entity weapon = this.owner._getCurrentItem();
        if (weapon != null && weapon.isType(256)) {
            WeaponBody weaponBody = (WeaponBody) weapon;
            if (weaponBody.isAutomatic()) {
                weaponBody.stopAutofire();
            }
        }
    }

    /**
     * Clears result first, so it never keeps entities from a previous call.
     */
    private void collectVisibleEntities(int cellid, boolean noBspOnly, Vector result) {
        result.clear();
        Vector entities = this.locale.getVisibleCellEntitys(cellid, noBspOnly);
        for (int i = 0; i < entities.size(); i++) {
            Entity ent = (Entity) entities.get(i);
            if (ent != this.target && ent.isType(5)) {
                result.add(ent);
            }
        }
    }

    private void playTaunt() {
        String sfx = "TBLOW";
        // nextInt(3) gives 0, 1 or 2, each about a third of the time; 0 keeps "TBLOW".
        int n = this.random.nextInt(3);
        switch (n) {
            case 1:
                String sfx2 = "TBUTT";
                return;
            case 2:
                String sfx3 = "TFINGER";
                return;
            default:
                return;
        }
    }

    /**
     * Returns false for a hiding owner without testing. Otherwise casts two rays from 20 units
     * above the owner's lowest point, 300 units long at 75 degrees either side of its yaw (yaw 90
     * tests 165 and 15), and returns true when checkRay returns false for either. Both rays are
     * cast before the results are combined.
     */
    private boolean canSidestep(boolean hidden) {
        if (hidden) {
            return false;
        }
        boolean found = false;
        float sideAngle = 75.0f;
        float fSideRayLength = 300.0f;
        this.owner.getLowestPosition(this.tmpPos);
        this.tmpPos[1] += 20.0f;
        this.owner.getRotation(this.tmpRot);
        this.sideRayVector.set(0.0f, 0.0f, fSideRayLength);
        this.sideRayVector.rotateY(this.tmpRot[1] + sideAngle);
        this.sideRayVector.add2(this.tmpPos);
        this.sideRayVector.toFloats(this.tmpTarget);
        boolean blocked = !this.locale.checkRay(this.rayResult, this.owner.getCellID(), this.tmpPos, this.tmpTarget, this.owner);
        found |= blocked;
        this.sideRayVector.set(0.0f, 0.0f, fSideRayLength);
        this.sideRayVector.rotateY(this.tmpRot[1] - sideAngle);
        this.sideRayVector.add2(this.tmpPos);
        this.sideRayVector.toFloats(this.tmpTarget);
        boolean blocked2 = !this.locale.checkRay(this.rayResult, this.owner.getCellID(), this.tmpPos, this.tmpTarget, this.owner);
        return found | blocked2;
    }

    /**
     * Scores each carried weapon that is not low on ammo: subtype 24 gives 2, 25 gives 4, 26 gives
     * 5, 27 gives 6 (0 when the target is frozen), others 1. Needs a non-null target. Example: a
     * full subtype 24 and a full subtype 27 against a frozen target score 2 and 0, so subtype 24
     * is equipped.
     */
    private boolean selectBestWeapon() {
        boolean found = false;
        NPCMind npc = (NPCMind) this.owner;
        int bestType = -1;
        int score = 0;
        int count = this.owner.getInventoryCount();
        Entity best = null;
        for (int i = 0; i < count; i++) {
            Entity item = this.owner.getInventoryItem(i);
            if (item.isType(256)) {
                WeaponBody weaponBody = (WeaponBody) item.getBody();
                if (!weaponBody.isLowOnAmmo()) {
                    score = 1;
                    switch (weaponBody.getSubType()) {
                        case 24:
                            score = 2;
                            break;
                        case 25:
                            score = 4;
                            break;
                        case 26:
                            score = 5;
                            break;
                        case 27:
                            if (this.target.isFrozen()) {
                                score = 0;
                                break;
                            } else {
                                score = 6;
                                break;
                            }
                    }
                    // Strict comparison keeps the first of equally scored weapons; with bestType
                    // starting at -1, even a lone score-0 weapon is chosen.
                    if (score > bestType) {
                        bestType = score;
                        best = item;
                    }
                }
            }
        }
        // Returns false and leaves the current item unchanged when no weapon has enough ammo.
        if (best != null) {
            found = true;
            this.owner.setCurrentItem(best);
        }
        return found;
    }

    /**
     * Writes into this.targetPos, the array the caller passes as p. Weapons of subtype 24 to 27
     * aim at eye level, counted up from the lowest point when the target crouches and from its
     * position otherwise. Other weapon subtypes leave targetPos as the caller set it, and a
     * missing or non-weapon item aims at the target's position.
     */
    private void computeTargetPos(Entity target, Entity weapon, float[] p) {
        if (weapon != null && weapon.isType(256)) {
            switch (((WeaponBody) weapon).getSubType()) {
                case 24:
                case 25:
                case 26:
                case 27:
                    if (target.isCrouched()) {
                        target.getLowestPosition(this.targetPos);
                        this.targetPos[1] += ((float) target.getEyeLevel(true));
                        return;
                    }
                    target.getPosition(this.targetPos);
                    this.targetPos[1] += ((float) target.getEyeLevel(true));
                    return;
                default:
                    return;
            }
        } else {
            target.getPosition(this.targetPos);
        }
    }

    /**
     * Equips the first carried subtype-25 weapon; setting i to count ends the loop after the first
     * match, and with none the current item stays.
     */
    private void selectRifle() {
        int count = this.owner.getInventoryCount();
        for (int i = 0; i < count; i++) {
            Entity item = this.owner.getInventoryItem(i);
            if (item.isType(256) && ((WeaponBody) item.getBody()).getSubType() == 25) {
                this.owner.setCurrentItem(item);
                i = count;
            }
        }
    }

    /**
     * Receives type-2 events in the combat states and does nothing, so those events change no
     * state.
     */
    private void onVisibilityChange(WorldEvent event) {
    }

    /**
     * Ignores events whose source is the current target or the owner. When paramH names the owner
     * and the subtype is 24, 25 or 26, the source becomes the target and is engaged at once; if
     * the name lookup gives null, tryEngageTarget returns false straight away.
     */
    private void onTargetEvent(WorldEvent event) {
        String who = event.paramH;
        String sourceName = event.paramG;
        if (this.target != null && this.target.getEntityName().equals(sourceName)) {
            return;
        }
        if (sourceName.equals(this.owner.getEntityName())) {
            return;
        }
        if (who.equals(this.owner.getEntityName())) {
            switch (event.getSubType()) {
                case 24:
                case 25:
                case 26:
                    this.target = this.locale.getEntityByName(sourceName);
                    tryEngageTarget();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Overwrites selfLowestPos and destPos with the plain positions of owner and target. Returns
     * minus asin(|dx| * 981 / 15210000), turned from radians to degrees by * 360 / 2π; asin yields
     * NaN once |dx| exceeds about 15504.6.
     */
    private float computeAngleOffset() {
        this.owner.getPosition(this.selfLowestPos);
        this.target.getPosition(this.destPos);
        return -1.0f * ((float) ((((float) Math.asin((Math.abs(this.selfLowestPos[0] - this.destPos[0]) * 981.0f) / 15210000.0f)) * 360) / 6.283185307179586d));
    }

    /**
     * Returns true at the first carried weapon that is not low on ammo and is not subtype 27,
     * logging ammo and clips of each weapon checked before it.
     */
    private boolean hasUsableWeapon() {
        for (int i = 0; i < this.owner.getInventoryCount(); i++) {
            Entity entity = this.owner.getInventoryItem(i);
            if (entity.isType(256)) {
                WeaponMind wpn = (WeaponMind) entity;
                WeaponBody wpnBody = (WeaponBody) wpn.getBody();
                DebugLog.debugPrint(new StringBuffer().append("current weapon : ").append(wpn.getEntityName()).append(" ammo : ").append(wpnBody.getCurrentAmmo()).append(" clips : ").append(wpnBody.getCurrentClips()).toString());
                if (!wpnBody.isLowOnAmmo() && wpnBody.getSubType() != 27) {
                    DebugLog.debugPrint("Find zombie parts!!! ");
                    return true;
                }
            }
        }
        return false;
    }
}
