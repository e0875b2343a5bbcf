package media.prod.kvs.ai.supermarket;

import java.util.Random;

import muse.entity.Entity;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathRequest;
import muse.server.ai.AIEvent;
import muse.server.ai.AIStateMachine;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**
 * State machine that runs the GoalRace behaviour only in state 40008. A random delay armed in
 * state 10000 decides when control passes to it, and GoalRace reports back through processAIEvent.
 */
public class BehavSupermarket extends AIStateMachine
{
	private float[]		steerVector = new float[3];
	private float[]		lastPosition = new float[3];

	private int			currentState;
	private int			pendingState;
	private PathRequest	pathRequest;

    private final int   DEFAULT_PRIORITY = 0;

	private Random		random = new Random();
    private long        nextDecisionTime = -1;
    final private long  NO_DELAY = 0L;


	/**
	 * Links an NPC with its Behaviour. The parameter <i>e</i> is
	 * the Entity that will be controlled by this AI.
	 *
	 * @param	e			The NPC to be controlled.
	 * @param	data		Not used.
	 */
	public void execute(Object e, Object data)
	{
        // A null e skips adding the behaviour, so getBehaviour returns null for every state. A
        // non-Entity object throws ClassCastException here.
        entity = (Entity)e;

		if (entity != null)
		{
			// Add the goal racing behaviour.
			addBehaviour(new GoalRace(entity, locale, this));
		}

        // Registers for type 25 world events. stateTransition reads their subtype while the state
        // is 10000.
        locale.registerForEvent(this, 25, 0);

        // Set the initial goal to be goal racing.
        stateTransition(null, 10000, null);
	}


    public void unloadLocale(boolean fullUnload)
	{
        super.unloadLocale(fullUnload);
	}


    public int stateTransition(WorldEvent e, int eventType, Object data)
    {
        // A world event's own type overrides eventType. Otherwise eventType is taken as the
        // requested state.
        int newState = eventType;

        // A world event supplies its own type.
        if (e != null)
        {
            newState = e.getType();
        }

        if (entity != null) DebugLog.debugPrint("(" + entity.getEntityName() + ") BotBehaviour.stateTransition: current state: " + state + " new state: " + newState);

        // Only states 10000 and 40008 are handled here. Any other current state goes straight to
        // the superclass, and the second switch below is skipped.
        switch (state)
        {
            case 10000:
            {
                switch (newState)
                {
                    case 25:
                    {
                        switch (e.getSubType())
                        {
                            // The deadline is game time plus 0 to under 500, e.g. 12000 + 0.4 *
                            // 500 = 12200. update() acts once this has passed.
                            case 14:
                            {
                                // Add a short random delay before the AI takes over.
                                nextDecisionTime = TimeKeeper.getGameTime() + (long)(random.nextFloat() * 500);
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case 10001:
                    case 40008:
                    {
                        // Requests for 10001 and 40008 both switch to 40008, which starts the
                        // behaviour through changeState.
                        changeState(40008);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            case 40008:
            {
                break;
            }
            default:
            {
                return super.stateTransition(e, eventType, null);
            }
        }

        // From state 10000, event 10001 goes through both switches. The first moves to 40008,
        // executing the behaviour. This one moves back to 10000, stopping it, and re-arms the
        // delay.
        switch (newState)
        {
            case -10000:
            {
                changeState(-10000);
                break;
            }
            case -9999:
            {
                changeState(-9999);
                break;
            }
            case 10001:
            {
                // Add a slight random delay before the next decision.
                nextDecisionTime = TimeKeeper.getGameTime() + (long)(random.nextFloat() * 500);

                // Go back to the racing state.
                changeState(10000);
                break;
            }
            case 10003:
            {
                DebugLog.warn("BehavSupermarket.stateTransition: from GOAL_RACE to AI_DECISION_CONTROL_COMPLETED - context: " + data);
                break;
            }
        }

        // Return the new AI state.
        return state;
    }


    public void processAIEvent(AIEvent e)
    {
        if (e != null)
        {
            switch (state)
            {
                // AI events, whose subtype becomes the event type, are only routed into
                // stateTransition while in state 40008. In other states they go to the superclass.
                case 40008:
                {
                    stateTransition(null, e.getSubType(), e.getData());
                    break;
                }
                default:
                {
                    super.processAIEvent(e);
                    break;
                }
            }
        }
    }


    /**
     * Only state 40008 maps to a behaviour, the first one added. Any other state, or an empty
     * list, gives null.
     */
    protected Behavior getBehaviour(int aiState)
	{
		if (behaviours.size() > 0)
		{
			switch (aiState)
			{
                case 40008:
                {
        			return (Behavior)behaviours.get(0);
                }
			}
		}

		return null;
	}


    /**
     * The old behaviour must be looked up before state changes. It is stopped before the new one
     * executes. When both states map to the same behaviour, nothing is stopped or restarted.
     */
    private void changeState(int nextState)
	{
        Behavior nextBehaviour, prevBehaviour;

        // Get the behaviour associated with the current state.
		prevBehaviour = getBehaviour(state);

		// Set the current behaviour.
		state = nextState;

		// Get the behaviour associated with the new state.
		nextBehaviour = getBehaviour(state);

		// Stop the old state if we've changed.
		if ((prevBehaviour != null) && (prevBehaviour != nextBehaviour))
		{
			prevBehaviour.stop();
		}

		// Execute the new state if we've changed.
		if ((nextBehaviour != null) && (nextBehaviour != prevBehaviour))
		{
			nextBehaviour.execute(null, null);
		}
	}


    public String getName()
    {
        return "BehavSupermarket";
    }


    public void update(long currentTime)
    {
        // Once the decision delay has passed, hand control to the race behaviour.
        if ((nextDecisionTime > 0) && (currentTime - nextDecisionTime > 0) && (state == 10000))
        {
            stateTransition(null, 40008, null);
        }

        // Continue the standard update task.
        super.update(currentTime);
    }
}
