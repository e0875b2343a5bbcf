package muse.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A state machine's worker thread processes pending transitions until processing is suspended. */
class StateMachineTest {

    @Test
    void workerEndsWhenSuspendedAfterItCheckedButBeforeItWaits() throws Exception {
        BlockingQueue<Thread> worker = new ArrayBlockingQueue<>(1);
        StateMachine machine = new StateMachine(1) {
            // the worker looks at the queue after its check for a wake and before it waits
            public Vector getPendingQueue() {
                if (worker.offer(Thread.currentThread())) {
                    suspendProcessing();
                }
                return super.getPendingQueue();
            }
        };
        Thread thread = worker.poll(5, TimeUnit.SECONDS);
        assertNotNull(thread);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
