/*
 * Top-level AI state machine for an NPC. execute adds three goals: attack, weapon acquisition and
 * GoalTakeShower. Their list positions match the index constants, and getBehaviour maps states
 * 40004, 40005 and 40006 onto them. Inputs reach stateTransition directly, from update, or relayed
 * by processAIEvent from a goal that has this machine as its listener. changeState stops the
 * outgoing goal and starts the incoming one. While the machine is still in state 10000, update
 * picks the first goal after 2000 ms.
 */
package media.prod.kvs.ai.wasteball;

import java.util.Random;

import muse.entity.Entity;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathRequest;
import muse.server.ai.AIEvent;
import muse.server.ai.AIStateMachine;
import muse.util.TimeKeeper;

public class BehavWasteball extends AIStateMachine
{
    private float[] positionBuffer;
    private float[] rotationBuffer;
    private int retryCount;
    private int maxRetries;
    private PathRequest path;
    private final int ATTACK_INDEX = 0;
    private final int ACQUIRE_WEAPON_INDEX = 1;
    private final int GET_HEALTH_INDEX = 2;
    private Random random;
    private long stateEnterTime;
    private final long idleDelay = 2000;

    public BehavWasteball()
    {
        this.positionBuffer = new float[3];
        this.rotationBuffer = new float[3];
        this.random = new Random();
    }

    /**
     * Goals are added only when the owner is a non-null Entity; with a null owner getBehaviour
     * returns null for every state, so changeState starts and stops nothing.
     */
    public void execute(final Object owner, final Object data) {
        this.entity = (Entity)owner;
        if (this.entity != null) {
            // The order matters: attack first, weapon acquisition second and the shower goal
            // third, matching ATTACK_INDEX, ACQUIRE_WEAPON_INDEX and GET_HEALTH_INDEX.
            this.addBehaviour(this.createAttackGoal());
            this.addBehaviour(new GoalAcquireWeapon(this.entity, this.locale, this));
            this.addBehaviour(new GoalTakeShower(this.entity, this.locale, this));
        }
        // Starts the idle countdown that update checks; it is set only here, so the 2000 ms delay
        // is measured from execute.
        this.stateEnterTime = TimeKeeper.getGameTime();
        // Neither nested switch has a case for input 10000, so this changes nothing in states
        // 10000 and 40004 to 40006; in any other state the superclass handles it.
        this.stateTransition(null, 10000, null);
    }
    
    /**
     * The attack goal of this map; BehavCemetery gives its own.
     */
    protected Behavior createAttackGoal() {
        return new GoalAttack(this.entity, this.locale, this);
    }

    public void unloadLocale(final boolean destroy) {
        super.unloadLocale(destroy);
    }
    
    /**
     * The input is the world event's type when an event is given, otherwise eventType. Unknown
     * current states go to the superclass with the data dropped.
     */
    public int stateTransition(final WorldEvent worldEvent, final int eventType, final Object data) {
        int type = eventType;
        if (worldEvent != null) {
            type = worldEvent.getType();
        }
        switch (this.state) {
            // The outer switch makes the first change, and the same input then runs through the
            // 40004 table. For example, input 40005 calls changeState(40005) twice, and the second
            // call does nothing because old and new behaviour are the same. Input 40006 has no
            // case in the 40004 table, so only the first change applies.
            case 10000: {
                switch (type) {
                    case 10001:
                    case 40004: {
                        this.changeState(40004);
                        break;
                    }
                    case 40005: {
                        this.changeState(40005);
                        break;
                    }
                    case 40006: {
                        this.changeState(40006);
                        break;
                    }
                }
                // falls through to the handling shared with 40004
            }
            case 40004: {
                switch (type) {
                    case -10000: {
                        this.changeState(-10000);
                        break;
                    }
                    case -9999: {
                        this.changeState(-9999);
                        break;
                    }
                    case 10001: {
                        this.changeState(40004);
                        break;
                    }
                    // A String data names the next goal: "ACQUIRE_WEAPON" goes to 40005,
                    // "GET_HEALTH" to 40006 and "ATTACK" to 40004; any other or non-String data
                    // leaves the state alone.
                    case 10003: {
                        if (data != null && data instanceof String) {
                            final String goalName = (String)data;
                            if (goalName.equals("ACQUIRE_WEAPON")) {
                                this.changeState(40005);
                                break;
                            }
                            if (goalName.equals("GET_HEALTH")) {
                                this.changeState(40006);
                                break;
                            }
                            if (goalName.equals("ATTACK")) {
                                this.changeState(40004);
                            }
                        }
                        break;
                    }
                    case 40005: {
                        this.changeState(40005);
                        break;
                    }
                }
                break;
            }
            case 40005: {
                switch (type) {
                    case -10000: {
                        this.changeState(-10000);
                        break;
                    }
                    case -9999: {
                        this.changeState(-9999);
                        break;
                    }
                    case 10001: {
                        this.changeState(40005);
                        break;
                    }
                    // In the weapon and health goals, input 10003 returns to the attack goal
                    // whatever the data holds.
                    case 10003: {
                        this.changeState(40004);
                        break;
                    }
                    case 40004: {
                        this.changeState(40004);
                        break;
                    }
                }
                break;
            }
            case 40006: {
                switch (type) {
                    case -10000: {
                        this.changeState(-10000);
                        break;
                    }
                    case -9999: {
                        this.changeState(-9999);
                        break;
                    }
                    case 10001: {
                        this.changeState(40006);
                        break;
                    }
                    case 10003: {
                        this.changeState(40004);
                        break;
                    }
                    case 40004: {
                        this.changeState(40004);
                        break;
                    }
                }
                break;
            }
            default: {
                return super.stateTransition(worldEvent, eventType, null);
            }
        }
        return this.state;
    }
    
    /**
     * While one of the three goal states is active, the event's subtype becomes the input and its
     * data the data; in any other state the superclass handles the event.
     */
    public void processAIEvent(final AIEvent aiEvent) {
        if (aiEvent != null) {
            switch (this.state) {
                case 40004: {
                    this.stateTransition(null, aiEvent.getSubType(), aiEvent.getData());
                    break;
                }
                case 40005: {
                    this.stateTransition(null, aiEvent.getSubType(), aiEvent.getData());
                    break;
                }
                case 40006: {
                    this.stateTransition(null, aiEvent.getSubType(), aiEvent.getData());
                    break;
                }
                default: {
                    super.processAIEvent(aiEvent);
                    break;
                }
            }
        }
    }
    
    /**
     * Returns null when no behaviours were added or the id is not one of the three goal states,
     * for example -10000 or 10000.
     */
    protected Behavior getBehaviour(final int id) {
        if (this.behaviours.size() > 0) {
            switch (id) {
                case 40004: {
                    return (Behavior)this.behaviours.get(ATTACK_INDEX);
                }
                case 40005: {
                    return (Behavior)this.behaviours.get(ACQUIRE_WEAPON_INDEX);
                }
                case 40006: {
                    return (Behavior)this.behaviours.get(GET_HEALTH_INDEX);
                }
            }
        }
        return null;
    }
    
    /**
     * The outgoing behaviour is stopped before the incoming one is executed. Neither is touched
     * when both states map to the same behaviour, so re-entering the current goal does not restart
     * it. Moving to a state with no behaviour only stops the old one.
     */
    private void changeState(final int state) {
        final Behavior oldBehaviour = this.getBehaviour(this.state);
        this.state = state;
        final Behavior newBehaviour = this.getBehaviour(this.state);
        if (oldBehaviour != null && oldBehaviour != newBehaviour) {
            oldBehaviour.stop();
        }
        if (newBehaviour != null && newBehaviour != oldBehaviour) {
            newBehaviour.execute(null, null);
        }
    }
    
    public String getName() {
        return "BehavWasteball";
    }
    
    public void update(final long gameTime) {
        // After more than 2000 ms in idle, the weapon goal is chosen with probability 0.3334 and
        // the attack goal otherwise; nextFloat 0.25 gives 40005 and 0.5 gives 40004. Both inputs
        // move the state out of 10000, which ends this check.
        if (gameTime - this.stateEnterTime > 2000L && this.state == 10000) {
            if (this.random.nextFloat() < 0.3334f) {
                this.stateTransition(null, 40005, null);
            }
            else {
                this.stateTransition(null, 40004, null);
            }
        }
        super.update(gameTime);
    }
}
