/*
 * Checks the Clock timers that TimeKeeper hands out. One-shot and periodic ScheduledTasks count
 * their runs through AtomicIntegers and CountDownLatches, so the tests can wait for runs without
 * fixed sleeps. The tests also cover cancellation, the argument checks, and a world timer that
 * moves only when the injected game time source moves. Each test calls TimeKeeper.init first.
 */
package muse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** Timers run scheduled tasks once or periodically on the time base of their clock. */
class ClockTest {

    /**
     * A task that counts each run and counts down the latch, so the test can wait for a given
     * number of runs.
     */
    private static ScheduledTask counting(AtomicInteger runs, CountDownLatch latch) {
        return new ScheduledTask() {
            public void run() {
                runs.incrementAndGet();
                latch.countDown();
            }
        };
    }

    @Test
    void tasksRunOnceOrRepeatUntilCancelled() throws Exception {
        TimeKeeper.init();
        Clock clock = TimeKeeper.getRawWorldTimer(true);

        AtomicInteger once = new AtomicInteger();
        CountDownLatch onceDone = new CountDownLatch(1);
        clock.schedule(counting(once, onceDone), 50);

        AtomicInteger repeated = new AtomicInteger();
        CountDownLatch threeRuns = new CountDownLatch(3);
        ScheduledTask periodic = counting(repeated, threeRuns);
        // No delay and a 20 ms period.
        clock.schedule(periodic, 0, 20);

        assertTrue(onceDone.await(2, TimeUnit.SECONDS));
        assertTrue(threeRuns.await(2, TimeUnit.SECONDS));
        assertTrue(periodic.cancel());
        int afterCancel = repeated.get();
        Thread.sleep(150);
        // One extra run is allowed, for a run already under way when cancel returned.
        assertTrue(repeated.get() <= afterCancel + 1);
        assertEquals(1, once.get());

        // A negative delay and a zero period are both rejected.
        assertThrows(IllegalArgumentException.class, () -> clock.schedule(counting(once, onceDone), -1));
        assertThrows(IllegalArgumentException.class, () -> clock.schedule(counting(once, onceDone), 0, 0));
    }

    @Test
    void worldTimerFollowsGameTime() throws Exception {
        TimeKeeper.init();
        AtomicLong gameTime = new AtomicLong(1000);
        // Game time stays at 1000 until the test moves it.
        TimeKeeper.setTimeSource(gameTime::get);
        Clock clock = TimeKeeper.getWorldTimer(true);

        AtomicInteger runs = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        clock.schedule(counting(runs, done), 300);
        // game time stands still, so the task is not due however long it waits
        assertFalse(done.await(500, TimeUnit.MILLISECONDS));
        // Moves game time to 1300, exactly the 300 delay after the start.
        gameTime.addAndGet(300);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertEquals(1, runs.get());
    }
}
