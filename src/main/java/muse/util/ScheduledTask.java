/*
 * Base for runnable tasks whose lifecycle state and timing fields are guarded by stateLock;
 * subclasses supply run(), and cancel() moves any state to done.
 */
package muse.util;

/** An abstract class for scheduled tasks.
 * cancel() marks the task as done and reports whether it was active.
 */
public abstract class ScheduledTask implements Runnable 
{
    public abstract void run();

    public boolean cancel ()
    {
        boolean wasActive = false;
        // Reading and overwriting the state under one lock means that, of two concurrent cancels,
        // only one can report the task as active.
        synchronized(stateLock) {
            wasActive = (state == STATE_ACTIVE);
            state = STATE_DONE;
        }
        return wasActive;
    }

    public long getScheduledTime() {
        synchronized(stateLock) {
            // Both branches yield startTime minus the offset's magnitude, e.g. startTime 1000 with
            // offset -200 or 200 gives 800.
            if (offset < 0) {
                return (startTime + offset);
            } else {
                return (startTime - offset);
            }
        }
    }

    protected ScheduledTask() 
    { 
    }
    final Object stateLock = new Object();
    int state = STATE_INITIAL;
    static final int STATE_INITIAL = 0;
    static final int STATE_ACTIVE = 1;
    static final int STATE_PAUSED = 2;
    static final int STATE_DONE = 3;
    long startTime;
    long offset = 0;
}
