package muse.util;

//todo : this class isn't thread-safe
/**
 * Generic ring buffer implementation.
 * 
 * @param capacity the max number of elements in the buffer.
 * @param rejectWhenFull the action to take when buffer is full on add,
 * true = insertion failure, false = overwrite
 */
public class RingBuffer {

  /**
   * the capacity of this buffer
   */
  private int capacity;
  /**
   * how to handle addition when the buffer if full
   */
  private boolean rejectWhenFull;
  private int tail = 0;
  private int head = 0;
  private int count = 0;
  private Object[] buffer;

  /**
   * A capacity below 1 becomes 1, so the modulo steps below never divide by zero.
   */
  public RingBuffer(int cap, boolean reject) {
    if (cap > 0) {
      capacity = cap;
    }
    else {
      capacity = 1;
    }
    rejectWhenFull = reject;
    buffer = new Object[capacity];
  }

  /**
   * Removes all elements from this buffer and reset it to its initial state.
   */
  public void clear() {
    tail = 0;
    head = 0;
    count = 0;
  }

  /**
   * Adds a new element to the buffer.
   * @param o the object to insert
   * @return index of inserted element, or -1 if unsuccessful
   */
  public int add(Object o) {
    // When full, tail equals head, so moving head on makes the write at tail overwrite the oldest
    // element while count stays at capacity.
    if (count == capacity) {
      if (rejectWhenFull) {
        return -1;
      }
      head = (head + 1) % capacity;
    }
    else {
      ++count;
    }
    buffer[tail] = o;
    tail = (tail + 1) % capacity;
    // Returns the logical index used by get(), not the array slot; on a full overwriting buffer
    // this is always capacity - 1.
    return count - 1;
  }

  /**
   * Removes the oldest entry from the buffer.
   */
  public Object remove() {
    if (count == 0) {
      return null;
    }
    Object out = buffer[head];
    head = (head + 1) % capacity;
    --count;
    return out;
  }

  /**
   * Retrieves a specific element from the buffer. 
   * 0 is the oldest element in the buffer, and count - 1 is the latest.
   * @param i the index of the item to get.
   * @return the requested object.
   */
  public Object get(int i) {
    if (i > count - 1 || i < 0) {
      return null;
    }
    // Logical index to slot, e.g. capacity 4, head 3, i 2 gives slot 1.
    int idx = (head + i) % capacity;
    return buffer[idx];
  }

  /**
   * Truncates the buffer at a specific element.
   * @param newSize the new size of the buffer.
   */
  public void truncate(int newSize) {
    if (newSize > count || newSize < 0) {
      return;
    }
    count = newSize;
    if (count > capacity) {
      count = capacity;
    }
    // Puts tail just after the kept elements, e.g. capacity 4, head 3, newSize 2 gives tail 1.
    tail = (head + count) % capacity;
  }

  public int lastIndex() {
    return count - 1;
  }

  public int capacity() {
    return capacity;
  }

  public int size() {
    return count;
  }

  public boolean isFull() {
    return count == capacity;
  }

}
