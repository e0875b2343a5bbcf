/*
 * Base of every script, holding its lifecycle state, empty lifecycle hooks and a timer service
 * built on the shared static scriptController. notifyMeIn and notifyEvery wrap an event id and
 * payload in a ScheduledNotification, schedule it and keep it in timerTasks. When a task fires,
 * run calls handleScheduledEvent, which queues the event only while the state is STARTED.
 * processEvents later drains that queue on the caller's thread into processScheduledEvent.
 * pauseTimerTasks must precede resumeTimerTasks, since resume reschedules from the remaining delay
 * pause stores.
 */
package muse.util.script;

import java.util.Vector;

import muse.util.IntList;
import muse.util.Log;
import muse.util.Pausable;
import muse.util.ScheduledTask;
import muse.util.TimeKeeper;

public abstract class Script
    implements ScriptConstants, Pausable {
    /**
     * Shared by all scripts; setScriptController must set it before any notification is scheduled.
     */
    protected static ScriptController scriptController;
    private byte state;
    private String scriptName;

    // this vector will keep track of all the timer tasks that are currently
    // run by this script. They can be canceled and also paused and resumed.
    private Vector timerTasks;
    /**
     * Event ids in arrival order; pendingEvents holds one payload or eventMarker per id at the
     * same position.
     */
    private IntList eventQueue;
    private Vector pendingEvents;
    private Object eventMarker; // use this as marker if no payload exists

    private ScriptData scriptData;

    public Script() {
        state = NOT_INITIALIZED;
        timerTasks = new Vector();
        eventQueue = new IntList();
        pendingEvents = new Vector();
        eventMarker = new Object();

        scriptData = new ScriptData();
    }

    // must be defined in subclass.
    public abstract void setScriptController(ScriptController controller);

    public static final String getStateName(byte stateNum) {
        String stateName = "INVALID STATE";

        // Names states 0 to 3; CLOSING and any other value give INVALID STATE.
        switch (stateNum) {
            case NOT_INITIALIZED:
                stateName = "NOT_INITIALIZED";
                break;
            case INITIALIZED:
                stateName = "INITIALIZED";
                break;
            case STARTED:
                stateName = "STARTED";
                break;
            case PAUSED:
                stateName = "PAUSED";
                break;
        }

        return stateName;
    }

    public static final String getControlName(int controlNum) {
        String controlName = "UNKNOWN CONTROL";

        // CUSTOM2 to CUSTOM4 have no case and give UNKNOWN CONTROL.
        switch (controlNum) {
            case INITIALIZE:
                controlName = "INITIALIZE";
                break;
            case START:
                controlName = "START";
                break;
            case PAUSE:
                controlName = "PAUSE";
                break;
            case RESUME:
                controlName = "RESUME";
                break;
            case STOP:
                controlName = "STOP";
                break;
            case CLOSE:
                controlName = "CLOSE";
                break;
            case CUSTOM:
                controlName = "CUSTOM";
                break;
        }

        return controlName;
    }

    public final String getScriptName() {
        return scriptName;
    }

    //for the script controller use only
    final void setScriptName(String theScriptName) {
        scriptName = theScriptName;
    }

    /***************************************************************************
     * Default empty implementation of the lifecycle methods. They are not abstract
     * for convenience but should be overridden by subclasses for specific purposes.
     **************************************************************************/

    public void initialize() {
    }

    public void start() {
    }

    public void custom() {
    }

    public void custom2() {
    }

    public void custom3() {
    }

    public void custom4() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    /***************************************************************************
     * Get/set the script state.
     **************************************************************************/

    public final byte getState() {
        return state;
    }

    public final void setState(byte newState) {
        state = newState;
    }

    /***************************************************************************
     * The following methods provide scripts with a way to schedule timed events
     * and process them in a synchronized fashion.
     **************************************************************************/

    public final synchronized void handleScheduledEvent(int eventId, Object payload) {
        // Events arriving in any other state, including PAUSED, are dropped, not queued.
        if (state == STARTED) {
            eventQueue.add(eventId);
            // A null payload is stored as eventMarker so every id has its own entry and the two
            // lists stay aligned.
            if (payload != null) {
                pendingEvents.add(payload);
            } else {
                pendingEvents.add(eventMarker);
            }
        }
    }

    public void processEvents() {
        Object payload = eventMarker;

        // Events queued while the loop runs are handled in the same call; only the removal is
        // locked, so each handler runs without holding the script's monitor.
        while (!eventQueue.isEmpty()) {
            int eventId;
            synchronized (this) {
                eventId = eventQueue.removeAndGet(0);
                if (pendingEvents.size() > 0) {
                    payload = pendingEvents.remove(0);
                }
            }

            // eventMarker turns back into null, so handlers see the payload given to notifyMeIn or
            // notifyEvery.
            if (payload == eventMarker) {
                processScheduledEvent(eventId, null);
            } else {
                processScheduledEvent(eventId, payload);
            }
        }
    }

    // default processing is to forward to oneparm version for convenience
    public void processScheduledEvent(int eventId) {
    }

    public void processScheduledEvent(int eventId, Object payload) {
        processScheduledEvent(eventId);
    }

    public void notifyMeIn(long delay, int eventId) {
        notifyMeIn(delay, eventId, null);
    }

    public void notifyMeIn(long delay, int eventId, Object payload) {
        ScheduledNotification tt = new ScheduledNotification(eventId, payload);
        // Start time and delay are kept so pauseTimerTasks can work out how much of the wait is
        // left.
        tt.scheduledTime = TimeKeeper.getGameTime();
        tt.delay = delay;

        scriptController.schedule(tt, delay);
        timerTasks.addElement(tt);
    }

    public void notifyEvery(long delay, long timeDelay, int eventId) {
        notifyEvery(delay, timeDelay, eventId, null);
    }

    public void notifyEvery(long delay, long timeDelay, int eventId, Object payload) {
        ScheduledNotification tt = new ScheduledNotification(eventId, payload);
        tt.scheduledTime = TimeKeeper.getGameTime();
        tt.repeating = true;
        // period is the gap between repeats; delay is the wait before the first run.
        tt.period = timeDelay;
        tt.delay = delay;

        scriptController.schedule(tt, delay, timeDelay);
        timerTasks.addElement(tt);
    }

    // cancels all pending notifications with the given event id
    public void cancelNotification(int eventId) {
        boolean reset = false;

        for (int i = 0; i < timerTasks.size(); i++) {
            ScheduledNotification tt = (ScheduledNotification) timerTasks.elementAt(i);
            if (tt.getEventId() == eventId) {
                tt.cancel();
                // Removal shifts later tasks down one place; setting i to -1 below lets the
                // increment resume at index 0, so no shifted task is skipped.
                timerTasks.remove(i);
                reset = true;
            }

            // restart the scan from the first element
            if (reset) {
                reset = false;
                i = -1;
            }
        }

    }

    /**
     * Cancels every task and empties the list; ClientScript overrides it as public and also clears
     * its sounds.
     */
    void cancelAllNotifications() {
        for (int i = 0; i < timerTasks.size(); i++) {
            ScheduledNotification tt = (ScheduledNotification) timerTasks.elementAt(i);
            tt.cancel();
        }

        timerTasks.clear();
    }

    public void closeAllSounds() {
    }

    public void pauseTimerTasks() {
        // pause all the timer tasks for this object.
        long delta = TimeKeeper.getGameTime();

        for (int i = 0; i < timerTasks.size(); i++) {
            ScheduledNotification tt = (ScheduledNotification) timerTasks.elementAt(i);

            // store the delay that remains until the task is resumed
            if (delta > (tt.scheduledTime + tt.delay)) {
                if (tt.repeating) {
                    tt.delay = tt.period - ((delta - tt.scheduledTime - tt.delay) % tt.period);
                }
            } else {
                // Not yet due: the remainder is kept, e.g. scheduled at 1000 with delay 500 and
                // paused at 1200 gives 300.
                tt.delay = tt.scheduledTime + tt.delay - delta;
            }

            // The pause time becomes the new reference, so a later pause measures from here.
            tt.scheduledTime = delta;

            Log.logInfo("Scheduled execution time: " + tt.getScheduledTime());
            Log.logInfo("Now: " + delta);
            Log.logInfo("Delay: " + tt.delay);

            // Cancelled but kept in timerTasks, so resumeTimerTasks can reschedule it.
            tt.cancel();
        }
    }

    public void resumeTimerTasks() {
        // resume all the timer tasks for this object.
        for (int i = 0; i < timerTasks.size(); i++) {
            // Each cancelled task is replaced in the list by a copy with the same event, payload
            // and timing, and the copy is scheduled, so later cancels reach the live task.
            ScheduledNotification tt = (ScheduledNotification) ((ScheduledNotification) timerTasks.elementAt(i)).clone();
            timerTasks.setElementAt(tt, i);

            if (tt.repeating) {
                scriptController.schedule(tt, tt.delay, tt.period);
            } else {
                scriptController.schedule(tt, tt.delay);
            }
        }
    }

    public void pause(boolean pause) {
    }

    public ScriptData getScriptData() {
        return scriptData;
    }

    /**
     * ScheduledNotification
     * subclass of ScheduledTask for use by this class.
     *
     */
    class ScheduledNotification extends ScheduledTask {
        private int eventId;
        private Object payload;
        long delay; // used for pausing and later resuming this timer task
        long period;
        boolean repeating;
        /**
         * Game time at scheduling or at the last pause; the base from which pauseTimerTasks
         * measures the remainder.
         */
        long scheduledTime;

        ScheduledNotification(int eventId, Object payload) {
            this.eventId = eventId;
            this.payload = payload;
        }

        public void run() {
            // Only queues the event on the enclosing script; processEvents does the handling.
            handleScheduledEvent(eventId, payload);
        }

        public Object clone() {
            ScheduledNotification tt = new ScheduledNotification(eventId, payload);
            tt.delay = delay;
            tt.period = period;
            tt.repeating = repeating;
            tt.scheduledTime = scheduledTime;

            return tt;
        }

        public int getEventId() {
            return eventId;
        }

        public Object getPayload() {
            return payload;
        }

    }

}
