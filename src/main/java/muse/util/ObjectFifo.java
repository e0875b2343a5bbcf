package muse.util;

/**
 * A simple Object FIFO The buffer is initialized to have a capacity given at
 * creation time and never shrinks.
 */
public class ObjectFifo {
    /**
     * capacity always equals buffer.length, and both indices wrap to 0 when they reach it.
     */
    private Object[] buffer;

    private int readIndex;

    private int writeIndex;

    private int capacity;
    private Object prototype;

    /**
     * Create the FIFO with a given starting capacity
     * 
     * @param initialCapacity
     *            the starting size of the buffer
     */
    public ObjectFifo(int initialCapacity) {
        capacity = initialCapacity;

        buffer = new Object[capacity];

        readIndex = 0;
        writeIndex = 0;
    }

    /**
     * Get an Object from the FIFO
     * 
     * @return the object, null, if empty
     */
    public Object dequeue() {
        // Equal indices count as exhausted. With a prototype set, the buffer grows and is refilled
        // with fresh instances. Without one, a warning is logged and null is returned.
        if (readIndex == writeIndex) {
            if (prototype != null) {
                grow();
            } else {
                DebugLog.warnWithException("FIFO overflow : " + readIndex,
                        new Throwable());
                return null;
            }
        }

        Object ret = buffer[readIndex];

        // The slot is cleared so the FIFO keeps no reference to an object it has handed out.
        buffer[readIndex] = null;

        readIndex++;

        if (readIndex >= capacity) {
            readIndex = 0;
        }

        return ret;
    }

    /**
     * Place an object on the FIFO
     * 
     * @param o
     *            the object
     */
    public void enqueue(Object o) {
        // Nulls are dropped, so null never enters the buffer as an item.
        if (o == null) {
            return;
        }

        buffer[writeIndex] = o;

        writeIndex++;

        if (writeIndex >= capacity) {
            writeIndex = 0;
        }

        if (writeIndex == readIndex) {
            expand();
        }
    }

    private void expand() {
        Object[] tempBuffer = new Object[buffer.length + 10];
        int n = buffer.length - readIndex;
        System.arraycopy(buffer, readIndex, tempBuffer, 0, n);
        System.arraycopy(buffer, 0, tempBuffer, n, readIndex);
        readIndex = 0;
        writeIndex = buffer.length;
        buffer = tempBuffer;
        capacity = buffer.length;
    }

    /**
     * Only the prototype's class is used later. If the throwaway instance cannot be created, the
     * exception propagates and the old prototype stays in place.
     */
    public void setPrototype(Object obj) throws InstantiationException,
            IllegalAccessException {
        // just checking to see that it is instantiatable.
        obj.getClass().newInstance();
        prototype = obj;
    }

    /**
     * Adds ten slots, so a capacity of 8 becomes 18. The first failed instantiation ends the
     * refill, so fewer than ten objects may be added.
     */
    private void grow() {
        Object[] tempBuffer = new Object[buffer.length + 10];
        System.arraycopy(buffer, 0, tempBuffer, 0, buffer.length);
        buffer = tempBuffer;
        tempBuffer = null;
        capacity = buffer.length;

        try {
            for (int i = 0; i < 10; i++) {
                enqueue(prototype.getClass().newInstance());
            }
        } catch (Exception e) {
            // instantiation failures are ignored
        }
    }

    /**
     * Clear the fifo.
     */
    public void clear() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = null;
        }
        readIndex = 0;
        writeIndex = 0;
    }
}
