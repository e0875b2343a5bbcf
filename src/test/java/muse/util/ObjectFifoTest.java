package muse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The pools of entity nodes and datagrams hand out objects in the order they were put back; the int
 * lists behind the input and script event queues grow from any starting capacity.
 */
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

    @Test
    void intListsGrowFromAnEmptyOrOneSlotStart() {
        for (int capacity = 0; capacity <= 2; capacity++) {
            IntList list = new IntList(capacity);
            for (int i = 0; i < 5; i++) {
                list.add(i * 10);
            }
            assertEquals(5, list.size());
            assertEquals(40, list.get(4));
            assertEquals(0, list.get(0));
        }
    }
}
