package media.prod.kvs.ai.cemetery;

import muse.entity.Entity;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.server.ai.AIEvent;
import muse.server.ai.AIStateMachine;

/**
 * State machine of the cemetery's exploding zombies. State 40000 patrols (GoalPatrol) until the
 * goal ends with "EXPLODE"; state 40001 then hides the zombie (GoalHide) until it ends with its
 * respawn, and the zombie patrols again. Event 10003 is AI_DECISION_CONTROL_COMPLETED.
 */
public class BehavZombie extends AIStateMachine
{
    private final int PATROL_INDEX = 0;
    private final int HIDE_INDEX = 1;

    /**
     * The owner must be the Entity this machine drives. The zombie starts patrolling at once.
     */
    public void execute(final Object owner, final Object data) {
        this.entity = (Entity)owner;
        if (this.entity != null) {
            this.addBehaviour(new GoalPatrol(this.entity, this.locale, this));
            this.addBehaviour(new GoalHide(this.entity, this.locale, this));
        }
        this.stateTransition(null, 10001, null);
    }

    public int stateTransition(final WorldEvent worldEvent, final int eventType, final Object data) {
        int type = eventType;
        if (worldEvent != null) {
            type = worldEvent.getType();
        }
        switch (this.state) {
            case 10000: {
                if (type == 10001) {
                    this.changeState(40000);
                }
                break;
            }
            case 40000:
            case 40001: {
                switch (type) {
                    case -10000:
                    case -9999: {
                        this.changeState(type);
                        break;
                    }
                    case 10003: {
                        if (this.state == 40000 && "EXPLODE".equals(data)) {
                            this.changeState(40001);
                        }
                        else if (this.state == 40001) {
                            this.changeState(40000);
                        }
                        else {
                            // The patrol ended for another reason: patrol again.
                            this.getBehaviour(40000).execute(null, null);
                        }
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

    public void processAIEvent(final AIEvent aiEvent) {
        if (aiEvent != null) {
            if (this.state == 40000 || this.state == 40001) {
                this.stateTransition(null, aiEvent.getSubType(), aiEvent.getData());
            }
            else {
                super.processAIEvent(aiEvent);
            }
        }
    }

    protected Behavior getBehaviour(final int id) {
        if (this.behaviours != null && this.behaviours.size() > 0) {
            switch (id) {
                case 40000: {
                    return (Behavior)this.behaviours.get(PATROL_INDEX);
                }
                case 40001: {
                    return (Behavior)this.behaviours.get(HIDE_INDEX);
                }
            }
        }
        return null;
    }

    /**
     * The old goal is stopped before the new one starts, as in the other maps' machines.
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
        return "BehavZombie";
    }
}
