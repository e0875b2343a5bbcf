package muse.util;

/**
 * A timer on one of the TimeKeeper time bases: 0 = game time, 1 = rendering (raw) time,
 * 2 = system time, which keeps running while the game is paused. Tasks wait in an EventHeap
 * and a TimerThread runs them when their start time comes.
 */
public class Clock {
    private EventHeap queue = new EventHeap();
    private TimerThread thread;
    private int timeBase;

    public Clock(String name, int timeBase) {
        this(name, timeBase, false);
    }

    public Clock(String name, int timeBase, boolean isDaemon) {
        this.timeBase = timeBase;
        thread = new TimerThread(this, queue);
        thread.setName(name);
        thread.setDaemon(isDaemon);
        thread.start();
    }

    /**
     * The time the panels draw with, the same as TimeKeeper.getRawTime().
     */
    public static long now() {
        return TimeKeeper.getRawTime();
    }

    /**
     * The current time on this clock's time base.
     */
    long time() {
        switch (timeBase) {
            case 0:
                return TimeKeeper.getGameTime();
            case 1:
                return TimeKeeper.getRawTime();
            default:
                return TimeKeeper.getSystemTime();
        }
    }

    /**
     * Runs the task once, delay milliseconds from now.
     */
    public void schedule(ScheduledTask task, long delay) {
        if (delay < 0) {
            throw new IllegalArgumentException("Negative delay: " + delay);
        }
        queueTask(task, delay, 0);
    }

    /**
     * Runs the task delay milliseconds from now, then every period milliseconds after each run.
     */
    public void schedule(ScheduledTask task, long delay, long period) {
        if (delay < 0) {
            throw new IllegalArgumentException("Negative delay: " + delay);
        }
        if (period <= 0) {
            throw new IllegalArgumentException("Non-positive period: " + period);
        }
        queueTask(task, delay, -period);
    }

    private void queueTask(ScheduledTask task, long delay, long offset) {
        synchronized (queue) {
            synchronized (task.stateLock) {
                task.startTime = time() + delay;
                task.offset = offset;
                task.state = ScheduledTask.STATE_ACTIVE;
            }
            queue.insert(task);
            queue.notify();
        }
    }
}
