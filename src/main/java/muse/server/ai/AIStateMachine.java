package muse.server.ai;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.util.DebugLog;
import muse.util.TimeKeeper;
import muse.util.WorldEventListener;

/**
 * Base state machine that holds Behaviours and forwards updates to the
 * Behaviour of the current state.
 */

public abstract class AIStateMachine implements AIEventListener, AIStateController, WorldEventListener {
	/** Current AI state value. */
	protected int state = AIConstants.STATE_INACTIVE;
	protected LocaleCore locale;
	/** The Behaviours for this state-machine instance. */
	protected ArrayList behaviours;
	/** The <code>Entity</code> instance that this state machine is associated to. */
	protected Entity entity;

	public void execute(Object arg1, Object arg2) {
		// This only moves INIT or STOPPED into EXECUTE; in any other state it changes nothing.
		stateTransition(null, AIConstants.STATE_EXECUTE, null);
	}

	public void stop() {
		if ( (locale != null) && (entity != null)) {
			// stop our movement
			( (NPCMind) entity).setPath(null, "IDLE1", false);
			locale.moveStop(entity, false, TimeKeeper.getGameTime());
		}
		// The lookup uses the state from before the transition, so the Behaviour that was running
		// is the one stopped.
		Behavior behaviour = getBehaviour(state);
		if (behaviour != null) {
			behaviour.stop();
		}
		// This takes effect only from EXECUTE; from any other state the current state is kept.
		stateTransition(null, AIConstants.STATE_STOPPED, null);
	}

	public boolean loadState(DataInputStream is, byte protocolVersion) {
		return (true);
	}

	public boolean saveState(DataOutputStream os, byte protocolVersion) {
		return (true);
	}

	public void initialize(LocaleCore locale) {
		// locale must be set first, because INACTIVE and PAUSED only enter INIT when locale is
		// non-null.
		this.locale = locale;
		stateTransition(null, AIConstants.STATE_INIT, null);
	}

	public void unloadLocale(boolean destroy) {
		// locale is cleared first, because INIT, EXECUTE and STOPPED only become INACTIVE when
		// locale is null. PAUSED has no path to INACTIVE and stays PAUSED.
		locale = null;
		if (behaviours != null) {
			for (int i = 0; i < behaviours.size(); i++) {
				( (Behavior) behaviours.get(i)).unloadLocale(destroy);
			}
			behaviours.clear();
		}
		stateTransition(null, AIConstants.STATE_INACTIVE, null);
	}

	/** For switching between the internal states of this <code>AIStateController</code>
	 *  instance. If <code>event</code> is not <code>null</code> its type is used
	 *  instead of <code>eventType</code>. */
	public int stateTransition(WorldEvent event, int eventType, Object data) {
		int newState = eventType;
		if (event != null) {
			// A WorldEvent's type overrides eventType, so handleWorldEvent drives the machine with
			// the raw event type.
			newState = event.getType();
		}
		switch (this.state) {
			case AIConstants.STATE_INACTIVE: // inactive...
				switch (newState) {
					case AIConstants.STATE_INIT: // activate...
						if (locale != null) {
							this.state = AIConstants.STATE_INIT;
						}
						break;
					default:
				}
				break;
			case AIConstants.STATE_PAUSED: // paused...
				switch (newState) {
					case AIConstants.STATE_INIT: // activate...
						if (locale != null) {
							this.state = AIConstants.STATE_INIT;
						}
						break;
					default:
				}
				break;
			case AIConstants.STATE_INIT:
				switch (newState) {
					case AIConstants.STATE_INACTIVE: // leaving this state
						if (locale == null) {
							this.state = AIConstants.STATE_INACTIVE;
						}
						break;
					case AIConstants.STATE_EXECUTE: // start processing
						this.state = AIConstants.STATE_EXECUTE;
						break;
					default:
				}
				break;
			case AIConstants.STATE_EXECUTE:
				switch (newState) {
					case AIConstants.STATE_INACTIVE: // leaving this state
						if (locale == null) {
							this.state = AIConstants.STATE_INACTIVE;
						}
						break;
					case AIConstants.STATE_PAUSED: // pausing...
						this.state = AIConstants.STATE_PAUSED;
						break;
					case AIConstants.STATE_STOPPED: // stopping...
						this.state = AIConstants.STATE_STOPPED;
						break;
					default:
				}
				break;
			case AIConstants.STATE_STOPPED:
				switch (newState) {
					case AIConstants.STATE_INACTIVE: // leaving this state
						if (locale == null) {
							this.state = AIConstants.STATE_INACTIVE;
						}
						break;
					case AIConstants.STATE_PAUSED: // pausing...
						this.state = AIConstants.STATE_PAUSED;
						break;
					case AIConstants.STATE_EXECUTE: // start processing
						this.state = AIConstants.STATE_EXECUTE;
						break;
					default:
				}
				break;
			default:
				// Any other current state, such as STATE_FINISHED, is logged and returned
				// unchanged.
				DebugLog.warnWithException("Unhandled state transition - behaviourState: " + state + " eventType: " + newState, new Throwable());
		} // end switch
		return (this.state);
	}

	public void processAIEvent(AIEvent event) {
		if (event != null) {
			stateTransition(null, event.getSubType(), event.getData());
		}
	}

	/**
	 * Logs the event and uses its type for a state transition.
	 */
	public void handleWorldEvent(WorldEvent event) {
		// This locks on the machine itself; update and processAIEvent do not take this lock.
		synchronized (this) {
			DebugLog.debugPrint(getName() + " processWorldEvent: " + event);
			stateTransition(event, 0, null);
		}
	}

	public int getListenerEID() {
		return (0);
	}

	public void getWorldEventListenerPosition(float[] pos) {
	}

	protected final void addBehaviour(Behavior behaviour) {
		if (behaviours == null) {
			behaviours = new ArrayList();
		}
		// Duplicates are detected with equals and skipped.
		if (!behaviours.contains(behaviour)) {
			behaviours.add(behaviour);
		}
	}

	/** Returns the Behaviour for the given state, or <code>null</code>. */
	protected abstract Behavior getBehaviour(int id);

	/**
	 * Update the Behaviour of the current state.
	 */
	public void update(long gameTime) {
		// Only the Behaviour mapped to the current state is ticked; a state with no Behaviour
		// makes update a no-op.
		Behavior behaviour = getBehaviour(this.state);
		if (behaviour != null) {
			behaviour.update(gameTime);
		}
	}

	public abstract String getName();

	public final Behavior getCurrentBehaviour() {
		return (getBehaviour(state));
	}

}
