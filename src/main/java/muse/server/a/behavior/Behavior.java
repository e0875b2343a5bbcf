/*
 * Base class for AI behaviors whose lifecycle is one integer state, changed only through the
 * stateTransition table. The state starts at -10000, and initialize moves it to 10000, execute to
 * 10001, stop to 10002 and unloadLocale back to -10000, while world events and AI events pass
 * through the same table. Each real change is reported to the listener, if one is set, as the
 * shared event filled with the old state, the new state and the options. Subclasses supply
 * findSubTask and getName and may register PathTask sub-tasks, which unloadLocale tears down.
 */
package muse.server.a.behavior;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.WorldEvent;
import muse.server.a.path.PathRequest;
import muse.server.a.path.PathTask;
import muse.server.ai.AbstractMoveBehaviour;
import muse.server.ai.AbstractSensor;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.server.ai.AIStateController;
import muse.util.DebugLog;
import muse.util.WorldEventListener;

public abstract class Behavior implements AIEventListener, AIStateController, WorldEventListener {
	protected LocaleCore locale;
	protected Entity owner;
	protected Object input;
	protected Object options;
	protected int state;
	protected AIEventListener listener;
	protected AIEvent event;
	protected List subTasks;
	protected PathRequest pathRequest;
	protected AbstractMoveBehaviour motion;
	protected AbstractSensor pathFinder;
	protected Entity target;
	protected long timestamp;

	public Behavior() {
		state = -10000;
	}

	public void execute(final Object input, final Object options) {
		this.input = input;
		this.options = options;
		// The motion and the path sensor stay disabled for the run, and stop re-enables them.
		if(motion != null) {
			motion.setEnabled(false);
		}
		if(pathFinder != null) {
			pathFinder.setEnabled(false);
		}
		stateTransition(null, 10001, null);
	}

	public void stop() {
		// Null out listening for events
		locale.unregisterForAllEvents(this);

		// IF we have a sub-task
		final PathTask task = findSubTask(state);
		if(task != null) {
			task.stop();
		}
		// Remove ourself from the AI manager
		final AIManager ai = AIManager.getInstance();
		if(ai != null) {
			ai.removeTasksFor(this);
		}
		if(motion != null) {
			motion.setEnabled(true);
		}
		if(pathFinder != null) {
			pathFinder.setEnabled(true);
		}
		// From 10000 this event is ignored, so stopping a behavior that never executed runs the
		// cleanup above but leaves the state at 10000.
		stateTransition(null, 10002, null);
	}

	public boolean loadState(final DataInputStream in, final byte version) {
		return true;
	}

	public boolean saveState(final DataOutputStream out, final byte version) {
		return true;
	}

	public void initialize(final LocaleCore locale) {
		this.locale = locale;
		// initialize(null) leaves the state at -10000, since this move requires a locale.
		stateTransition(null, 10000, null);
	}

	public void unloadLocale(final boolean now) {
		locale.unregisterForAllEvents(this);
		locale = null;
		owner = null;
		input = null;
		options = null;
		// Cleared before the transition at the end, so the return to -10000 is never reported.
		listener = null;
		event = null;
		pathRequest = null;
		target = null;
		if(subTasks != null) {
			for(int i = 0;i < subTasks.size();i++) {
				((PathTask)subTasks.get(i)).unloadLocale(now);
			}
			subTasks.clear();
		}
		if(motion != null) {
			motion.detach(now);
		}
		motion = null;
		if(pathFinder != null) {
			pathFinder.detach(now);
		}
		pathFinder = null;
		stateTransition(null, -10000, null);
	}

	public int stateTransition(final WorldEvent ev, final int goalState, final Object data) {
		int eventType;
		int previousState;

		previousState = this.state;
		// A world event's type overrides goalState, so the goal of 0 from handleWorldEvent is
		// never used.
		if(ev != null) {
			eventType = ev.getType();
		} else {
			eventType = goalState;
		}
		// Events not listed for the current state leave it unchanged, e.g. 10001 while already at
		// 10001.
		switch(state) {
		case -10000: // Constructed
			switch(eventType) {
			case 10000: // Happens in initialize
				if(locale != null) {
					setState(10000);
				}
				break;
			}
			break;
		case 10000: // Initialized
			switch(eventType) {
			case -10000: // Happens in unloadLocale
				if(locale == null) {
					setState(-10000);
				}
				break;
			case 10001: // Happens in execute
				setState(10001);
				break;
			}
			break;
		case 10001: // Started
			switch(eventType) {
			case -10000: // Happens in unloadLocale
				if(locale == null) {
					setState(-10000);
				}
				break;
			case -9999:
				setState(-9999);
				break;
			case 10002: // Happens in stop
				setState(10002);
				break;
			}
			break;
		case 10002: // Stopped
			switch(eventType) {
			case -10000: // Happens in unloadLocale
				if(locale == null) {
					setState(-10000);
				}
				break;
			case -9999:
				setState(-9999);
				break;
			case 10001: // Happens in execute
				setState(10001);
				break;
			}
			break;
		case -9999:
			switch(eventType) {
			case -10000: // Happens in unloadLocale
				if(locale == null) {
					setState(-10000);
				}
				break;
			}
			break;
		default:
			DebugLog.warnWithException("Unhandled state transition - goalState: " + state + " eventType: " + eventType, new Throwable());
		}
		// Example: execute on an initialized behavior turns 10000 into 10001 and reports (10000,
		// 10001, options).
		if(state != previousState) {
			if(listener != null) {
				event.set(previousState, state, options);
				listener.processAIEvent(event);
			}
		}
		return state;
	}

	public void processAIEvent(final AIEvent ev) {
		if(ev != null) {
			// The AI event's sub-type is used directly as the goal state.
			stateTransition(null, ev.getSubType(), ev.getData());
		}
	}

	protected final void addSubTask(final PathTask task) {
		if(subTasks == null) {
			subTasks = new ArrayList();
		}
		// Duplicates, judged by equals, are not added twice, and the list is created on first use.
		if(subTasks.contains(task) == false) {
			subTasks.add(task);
		}
	}

	protected abstract PathTask findSubTask(final int eventType);

	public void handleWorldEvent(final WorldEvent ev) {
		synchronized(this) {
			stateTransition(ev, 0, null);
		}
	}

	public int getListenerEID() {
		return 0;
	}

	public void getWorldEventListenerPosition(final float[] pos) {
	}

	public abstract String getName();

	public void update(final long gameTime) {
		if(pathFinder != null) {
			// Ticks the sensor only while it is disabled, which is between execute and stop.
			if(!pathFinder.isEnabled()) {
				pathFinder.update(gameTime);
			}
		}
	}

	public final void setState(final int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public Entity getTarget() {
		return target;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}
}
