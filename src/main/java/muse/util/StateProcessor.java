/*
 * Runs on its own thread and hands pending work to the state machine through resumeProcessing
 * whenever the pending queue is non-empty. When the queue is empty, it blocks on its own monitor.
 * wake sets the notified flag and notifies that monitor, which makes the loop exit on its next
 * check.
 */
package muse.util;

public class StateProcessor implements Runnable {
    private StateMachine stateMachine;

    private volatile boolean notified;
    private volatile boolean finished;

    private StateProcessor() {
        notified = false;
        finished = false;
    }

    protected StateProcessor(StateMachine machine) {
        stateMachine = machine;
    }

    public void wake() {
        notified = true;

        synchronized (this) {
            notify();
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("StateProcessor");

        while (true) {
            if (notified) {
                finished = true;
                return;
            }

            if (!stateMachine.getPendingQueue().isEmpty()) {
                stateMachine.resumeProcessing();
                DebugLog.debugPrint("StateProcessor: Done state processing, back to render loop!");
            } else {
                synchronized (this) {
                    try {
                        // Checking notified under the lock means a wake arriving just before wait
                        // cannot be lost, because its notify needs this same lock.
                        if (!notified && stateMachine.getPendingQueue().isEmpty()) {
                            wait();
                        }
                    } catch (Exception e) {
                        // no-op
                    }
                }
            }
        }
    }
}
