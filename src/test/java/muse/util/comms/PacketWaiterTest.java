/*
 * Checks that a PacketWaiter woken with a packet before waitFor is called returns at once instead
 * of running to its 60000 limit, and is then READY holding the same packet.
 */
package muse.util.comms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import muse.net.CDUResource;

/** The patch client's thread waiting for the server's answer takes it however soon it arrives. */
class PacketWaiterTest {

    @Test
    void answerStoredBeforeTheWaitIsTakenAtOnce() {
        PacketWaiter waiter = new PacketWaiter();
        CDUResource resource = new CDUResource();
        waiter.setState(waiter.STATE_IDLE);
        waiter.wakeup(resource, (byte) 9, true);
        // The 5-second preemptive timeout fails the test if waitFor misses the stored answer.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> waiter.waitFor(60000));
        assertEquals(waiter.STATE_READY, waiter.getState());
        assertSame(resource, waiter.getPacket());
    }
}
