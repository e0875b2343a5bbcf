package muse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The pools of entity nodes and datagrams hand out objects in the order they were put back. */
class ObjectFifoTest {

    @Test
    void objectsComeOutInOrderAlsoPastTheStartingCapacity() {
        ObjectFifo fifo = new ObjectFifo(3);
        fifo.enqueue("a");
        assertEquals("a", fifo.dequeue());
        for (String s : new String[] { "b", "c", "d", "e" }) {
            fifo.enqueue(s);
        }
        assertEquals("b", fifo.dequeue());
        assertEquals("c", fifo.dequeue());
        assertEquals("d", fifo.dequeue());
        assertEquals("e", fifo.dequeue());
        assertNull(fifo.dequeue());
    }
}
