/*
 * Drives an NPC to fetch a weapon through a chain of subtasks. TaskFindWeapon picks a target in
 * state 20007, PathFinder plans a route in states 20001 and 30000, and state 20006 walks it.
 * doTask makes every state change: it stops the running subtask, then either queues the next one
 * with AIManager or acts directly. stateTransition first handles inputs valid in any state and
 * world events of type 25, then a table keyed on the current state. Results return through
 * processAIEvent, update supplies timeouts, and some state changes notify the listener.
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

public class GoalAcquireWeapon extends Behavior
{
    private final int INDEX_ZERO = 0;
    private final int INDEX_ONE = 1;
    /**
     * Passed to startMoving and setPath, and also given to the movement handler as its path name.
     */
    private String moveMode;
    /**
     * departPosition and destPosition are scratch buffers overwritten on each path request.
     */
    private float[] departPosition;
    private float[] rotation;
    private float[] tempPosition;
    /**
     * Filled by the PathFinder task and handed to setPath on entering 20006; cleared before each
     * new request and on unload.
     */
    private List path;
    private float[] destPosition;
    /**
     * Time of the last entry into 20006; update requests a new path 3000 ms after it.
     */
    private long moveStartTime;
    private final long pathTimeout = 3000L;
    /**
     * Time of the last turn into 30000, reset by update each 2000 ms period.
     */
    private long stateEnterTime;
    private final long turnDelay = 2000L;
    private long pathStartTime;
    private long lastTime;
    private final long moveTimeout = 3000L;
    private final int eventDelay = 300;
    private final float maxDistanceSquared = 90000.0f;
    private Random random;
    
    public GoalAcquireWeapon(final Entity owner, final LocaleCore localeCore, final AIEventListener listener) {
        this.moveMode = "RUN";
        this.departPosition = new float[3];
        this.rotation = new float[3];
        this.tempPosition = new float[3];
        this.destPosition = new float[3];
        this.owner = owner;
        this.listener = listener;
        this.event = new AIEvent();
        this.pathRequest = new PathRequest();
        this.path = new ArrayList();
        this.random = new Random();
        // The handler is attached for state 20006 only, gets the single skip word "wpn_" and has
        // its flag cleared, so path-set and stop events use the inherited handling rather than
        // planPath.
        final int[] states = { 20006 };
        final ArrayList<String> skipWords = new ArrayList<String>();
        skipWords.add("wpn_");
        this.motion = new DeathmatchMovementHandler(this, this.owner, localeCore, states, skipWords, this.moveMode);
        this.motion.setFlag(false);
        this.initialize(localeCore);
    }
    
    @Override
    public void initialize(final LocaleCore core) {
        // The order of the subtasks fixes the indices findSubTask uses: TaskFindWeapon at 0 and
        // PathFinder at 1.
        super.initialize(core);
        this.addSubTask(new TaskFindWeapon(this.owner, core, this));
        this.addSubTask(new PathFinder(this.owner, core, this));
    }
    
    @Override
    public void execute(final Object primaryTarget, final Object data) {
        // Subscribes to event types 2 and 25 before starting. Type 2 is dropped in the path and
        // walking states; type 25 carries subtypes 5, 7, 8 and 10, which stateTransition handles.
        this.locale.registerForEvent(this, 2, 300);
        this.locale.registerForEvent(this, 25, 0);
        super.execute(primaryTarget, data);
    }
    
    @Override
    public void unloadLocale(final boolean now) {
        this.path.clear();
        super.unloadLocale(now);
    }
    
    @Override
    public int stateTransition(final WorldEvent worldEvent, final int eventType, final Object data) {
        // State on entry, compared at the end to decide whether the listener hears of a change.
        final int state = this.state;
        int type = eventType;
        if (worldEvent != null) {
            type = worldEvent.getType();
        }
        final NPCMind npcMind = (NPCMind)this.owner;
        boolean handled = true;
        // These codes apply in any current state. Setting handled marks the input as consumed, so
        // the per-state table below is skipped.
        switch (type) {
            case -10000: {
                handled = true;
                this.doTask(type);
                break;
            }
            case -9999: {
                handled = true;
                this.doTask(type);
                break;
            }
            case 10002: {
                handled = true;
                this.doTask(type);
                break;
            }
            case 20010: {
                handled = true;
                this.doTask(type);
                break;
            }
            // Type 25 reads worldEvent's params, so it must arrive as a WorldEvent rather than as
            // a bare eventType.
            case 25: {
                final String paramH = worldEvent.paramH;
                switch (worldEvent.getSubType()) {
                    // Acts only when a target weapon is set and the item named by paramG fires the
                    // same projectile type. If paramH names this owner, the item is equipped and
                    // the goal completes with 10003; if someone else took it, the search restarts
                    // at 20007.
                    case 5: {
                        if (this.target != null && ((WeaponBody)this.target.getBody()).getProjectileType() == ((WeaponBody)this.locale.getEntityByName(worldEvent.paramG).getBody()).getProjectileType()) {
                            if (worldEvent.paramH.equals(this.owner.getEntityName())) {
                                this.owner.setCurrentItemByName(worldEvent.paramG);
                                this.doTask(10003);
                            }
                            else {
                                this.doTask(20007);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Applies only when paramH names this owner: the target is dropped and the
                    // goal moves to 20010, where doTask stops movement.
                    case 7: {
                        if (paramH.equals(this.owner.getEntityName())) {
                            this.target = null;
                            this.doTask(20010);
                        }
                        handled = true;
                        break;
                    }
                    // For this owner: clears the animation modifier, restarts the animation engine
                    // at the current game time, re-equips through resetCurrentItem, drops the
                    // target and restarts the search.
                    case 8: {
                        if (paramH.equals(this.owner.getEntityName())) {
                            this.owner.setAnimationModifier(null, null);
                            this.owner.resetAnimationEngine(TimeKeeper.getGameTime());
                            this.resetCurrentItem();
                            this.target = null;
                            this.doTask(20007);
                        }
                        handled = true;
                        break;
                    }
                    // Ignored in -10000, -9999, 20010 and 10002. Otherwise the goal moves to 10003
                    // when paramG names this owner and paramB exceeds 9; paramB 10 qualifies, 9
                    // does not.
                    case 10: {
                        switch (this.state) {
                            case -10000:
                            case -9999:
                            case 20010:
                            case 10002: {
                                handled = true;
                                break;
                            }
                            default: {
                                if (worldEvent.paramG.equals(this.owner.getEntityName()) && worldEvent.paramB > 9) {
                                    this.options = "GET_HEALTH";
                                    this.doTask(10003);
                                }
                                handled = true;
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        handled = true;
                        break;
                    }
                }
                break;
            }
            // Every other input goes to the per-state table below.
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            switch (this.state) {
                case -10000:
                case -9999:
                // These states defer to the superclass, dropping the data.
                case 10001: {
                    return super.stateTransition(worldEvent, eventType, null);
                }
                case 10000:
                case 10002:
                case 10003: {
                    switch (type) {
                        // From 10000, 10002 or 10003, input 10001 starts a new weapon search.
                        case 10001: {
                            this.doTask(20007);
                            break;
                        }
                    }
                    break;
                }
                // While PathFinder runs: 10003 starts walking the route, 20000 turns the NPC round
                // and enters 30000, and 20007 restarts the search. Type 2 is dropped, and anything
                // else is logged with a stack trace.
                case 20001: {
                    switch (type) {
                        case 2: {
                            this.ignoreEvent(worldEvent);
                            break;
                        }
                        case 10003: {
                            this.doTask(20006);
                            break;
                        }
                        case 20000: {
                            this.owner.getRotation(this.rotation);
                            // The yaw turns 180 degrees and wraps only above 360: 270 becomes 450
                            // and then 90, while 180 becomes exactly 360 and is kept.
                            this.rotation[1] += 180.0f;
                            if (this.rotation[1] > 360.0f) {
                                this.rotation[1] -= 360.0f;
                            }
                            npcMind.steer(200, this.rotation[1]);
                            this.doTask(30000);
                            // Recorded after doTask so update's 2000 ms check in 30000 counts from
                            // the turn.
                            this.stateEnterTime = TimeKeeper.getGameTime();
                            break;
                        }
                        case 20007: {
                            this.doTask(20007);
                            break;
                        }
                        default: {
                            DebugLog.warnWithException("(" + this.owner.getEntityName() + ") Unhandled state transition - goalState: " + this.state + " (TASK_GET_PATH) eventType: " + type, new Throwable());
                            break;
                        }
                    }
                    break;
                }
                // While walking, 20001 requests a new path and 20007 restarts the search.
                case 20006: {
                    switch (type) {
                        case 2: {
                            this.ignoreEvent(worldEvent);
                            break;
                        }
                        case 20001: {
                            this.doTask(20001);
                            break;
                        }
                        case 20007: {
                            this.doTask(20007);
                            break;
                        }
                        default: {
                            DebugLog.warnWithException("(" + this.owner.getEntityName() + ") Unhandled state transition - goalState: " + this.state + " (TASK_REACH_WAYPOINT) eventType: " + type, new Throwable());
                            break;
                        }
                    }
                    break;
                }
                // While TaskFindWeapon runs, 10003 or 20001 requests a path to the target recorded
                // by processAIEvent, and 20000 restarts the search.
                case 20007: {
                    switch (type) {
                        case 2: {
                            this.ignoreEvent(worldEvent);
                            break;
                        }
                        case 10003:
                        case 20001: {
                            this.doTask(20001);
                            break;
                        }
                        case 20000: {
                            this.doTask(20007);
                            break;
                        }
                    }
                    break;
                }
                case 20010: {
                    break;
                }
                // Mirrors 20001, except that input 20001 is ignored here; update sends that input
                // every 2000 ms in this state.
                case 30000: {
                    switch (type) {
                        case 2: {
                            this.ignoreEvent(worldEvent);
                            break;
                        }
                        case 10003: {
                            this.doTask(20006);
                            break;
                        }
                        case 20000: {
                            this.owner.getRotation(this.rotation);
                            this.rotation[1] += 180.0f;
                            if (this.rotation[1] > 360.0f) {
                                this.rotation[1] -= 360.0f;
                            }
                            npcMind.steer(200, this.rotation[1]);
                            this.doTask(30000);
                            this.stateEnterTime = TimeKeeper.getGameTime();
                            break;
                        }
                        case 20001: {
                            break;
                        }
                        case 20007: {
                            this.doTask(20007);
                            break;
                        }
                        default: {
                            DebugLog.warnWithException("(" + this.owner.getEntityName() + ") Unhandled state transition - goalState: " + this.state + " (TASK_GET_PATH) eventType: " + type, new Throwable());
                            break;
                        }
                    }
                    break;
                }
                default: {
                    DebugLog.warnWithException("Unhandled state transition - goalState: " + this.state + " eventType: " + type + " subType: " + ((worldEvent != null) ? worldEvent.getSubType() : -9999), new Throwable());
                    break;
                }
            }
        }
        // Only an actual change into one of these states is reported. The event is built from the
        // entry state, the new state and options; doTask sets options to the target on entering
        // 10003.
        if (this.state != state && this.listener != null) {
            switch (this.state) {
                case -10000:
                case -9999:
                case 20000:
                case 20010:
                case 10003: {
                    this.event.set(state, this.state, this.options);
                    this.listener.processAIEvent(this.event);
                    break;
                }
            }
        }
        return this.state;
    }
    
    @Override
    public void processAIEvent(final AIEvent aiEvent) {
        // In 20007 the TaskFindWeapon result is recorded first. Subtype 10003 with an Entity sets
        // the target, any other subtype clears it, and a non-Entity payload is only logged and
        // leaves the target unchanged. Every event then runs through stateTransition with its
        // subtype as the input.
        if (aiEvent != null) {
            switch (this.state) {
                case 20007: {
                    if (aiEvent.getSubType() == 10003) {
                        if (aiEvent.getData() instanceof Entity) {
                            this.target = (Entity)aiEvent.getData();
                            break;
                        }
                        DebugLog.warn(this.owner.getEntityName() + " " + this.getName() + ".processAIEvent: invalid class - expected Entity - " + aiEvent.getData());
                        break;
                    }
                    this.target = null;
                    break;
                }
            }
            this.stateTransition(null, aiEvent.getSubType(), aiEvent.getData());
        }
    }
    
    @Override
    protected PathTask findSubTask(final int state) {
        // A null result means the state has no subtask, and doTask acts on it directly.
        switch (state) {
            case 20007: {
                return (PathTask)this.subTasks.get(0);
            }
            case 20001:
            case 30000: {
                return (PathTask)this.subTasks.get(1);
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * The running subtask is stopped before the state changes, so it does not keep working into
     * the new state.
     */
    private void doTask(final int state) {
        final NPCMind npcMind = (NPCMind)this.owner;
        final PathTask oldTask = this.findSubTask(this.state);
        if (oldTask != null) {
            oldTask.stop();
        }
        this.setState(state);
        final PathTask newTask = this.findSubTask(this.state);
        if (newTask != null) {
            switch (this.state) {
                case 20001:
                case 30000: {
                    // Path states need a non-null target, whose position is the destination. Both
                    // endpoints are stored on the NPC and read back for the request, and the path
                    // list is cleared so PathFinder fills it afresh.
                    this.owner.getLowestPosition(this.departPosition);
                    this.target.getLowestPosition(this.destPosition);
                    npcMind.setDepartWP(this.departPosition);
                    npcMind.setDestWP(this.destPosition);
                    this.pathRequest.setEndpoints(npcMind.getDepartWP(), npcMind.getDestWP(), this.target);
                    this.path.clear();
                    this.pathStartTime = TimeKeeper.getGameTime();
                    // A refused task is only logged; the state change is not rolled back.
                    if (!AIManager.getInstance().addTask(newTask, newTask.executeInCurrentThread(), this.pathRequest, this.path)) {
                        DebugLog.debugPrint("(" + this.owner.getEntityName() + ") " + this.getName() + ".doTask: state=" + state + " task=" + newTask.getName() + "@" + newTask.hashCode() + " NOT added to AIManager task queue!");
                        break;
                    }
                    break;
                }
                case 20007: {
                    // TaskFindWeapon gets the current target both as its input and as its options.
                    if (!AIManager.getInstance().addTask(newTask, newTask.executeInCurrentThread(), this.target, this.target)) {
                        DebugLog.debugPrint("(" + this.owner.getEntityName() + ") " + this.getName() + ".doTask: state=" + state + " task=" + newTask.getName() + "@" + newTask.hashCode() + " NOT added to AIManager task queue!");
                        break;
                    }
                    break;
                }
            }
        }
        else {
            switch (this.state) {
                case 20010: {
                    npcMind.stopMoving("DIEC", false, TimeKeeper.getGameTime());
                    break;
                }
                case 10003: {
                    // Puts the found weapon in options, which stateTransition sends to the
                    // listener on entering 10003.
                    this.options = this.target;
                    break;
                }
                case 20006: {
                    // Starts moving along the planned route and records when walking began, for
                    // update's timeout.
                    npcMind.startMoving(this.moveMode, 1, TimeKeeper.getGameTime());
                    this.moveStartTime = TimeKeeper.getGameTime();
                    npcMind.setPath(this.path, this.moveMode, true);
                    break;
                }
            }
        }
    }
    
    @Override
    public String getName() {
        return "GoalAcquireWeapon";
    }
    
    @Override
    public void update(final long gameTime) {
        switch (this.state) {
            case 30000: {
                // Every 2000 ms in 30000 the timer is reset and input 20001 is sent.
                if (gameTime - this.stateEnterTime > 2000L) {
                    this.stateEnterTime = gameTime;
                    this.stateTransition(null, 20001, null);
                    break;
                }
                break;
            }
            case 20006: {
                // After more than 3000 ms of walking, input 20001 requests a new path. If walking
                // began at 10000 ms, a check at 13001 ms acts and one at 13000 ms does not.
                if (gameTime - this.moveStartTime > 3000L) {
                    this.stateTransition(null, 20001, null);
                    break;
                }
                break;
            }
        }
    }
    
    private void resetCurrentItem() {
        // Equips the first inventory item of type 256 whose weapon subtype is 19; setting i to the
        // count ends the loop. If none matches, the current item stays as it was. The log line
        // reads the current item's name, so the owner must have one.
        for (int inventoryCount = this.owner.getInventoryCount(), i = 0; i < inventoryCount; ++i) {
            final Entity inventoryItem = this.owner.getInventoryItem(i);
            if (inventoryItem.isType(256) && ((WeaponBody)inventoryItem.getBody()).getSubType() == 19) {
                this.owner.setCurrentItem(inventoryItem);
                i = inventoryCount;
            }
        }
        DebugLog.debugPrint("(" + this.owner.getEntityName() + ") " + this.getName() + ".resetCurrentItem: currentItem: " + this.owner._getCurrentItem().getEntityName());
    }
    
    // Events of type 2 are received but not acted upon.
    private void ignoreEvent(final WorldEvent worldEvent) {
    }
}
