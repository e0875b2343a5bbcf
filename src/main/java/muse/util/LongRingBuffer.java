/*
 * Holds longs in a fixed-size first-in, first-out queue backed by a circular array. add writes at
 * head, while peek and poll read at tail, and both indices wrap modulo the capacity. The count
 * field tells a full buffer from an empty one, because head equals tail in both cases. last keeps
 * the most recently accepted value even after it has been polled or the buffer cleared.
 */
package muse.util;

public class LongRingBuffer
{
  private long[] values;

  private int capacity;

  private boolean overwrite;
  private int head = 0;
  private int tail = 0;
  private int count = 0;
  private long last ;
  
  public LongRingBuffer( int p_capacity, boolean p_bOverwrite )
  {
    // A capacity of zero or less becomes 1, so the modulo steps never divide by zero.
    if( p_capacity > 0 )
      capacity = p_capacity;
    else 
      capacity = 1;
      
    overwrite = p_bOverwrite;

    values = new long[capacity];
  }
  
  public void clear()
  {
    head = 0;
    tail = 0;
    count = 0;
  }  
  
  public void fill( long p_nSet )
  {
    // Adds only enough copies to fill the free slots and leaves existing values in place.
    while( !isFull() )
      add( p_nSet );
  }

  public boolean add( long p_nValue )
  {
    if( count == capacity )
    {
      // when the flag is set a full buffer rejects new values,
      // otherwise the oldest value is dropped
      if( overwrite )
        return false;
      
      // Moving tail forward drops the oldest value, and head then writes into that same slot. For
      // example, capacity 3 holding 1,2,3 becomes 2,3,4 after add(4).
      tail = ( tail + 1 ) % capacity; 
    }
    else
      count++;

    values[head] = p_nValue;
    head = ( head + 1 ) % capacity;
    
    last = p_nValue ;
    
    return true;
  }

  public long peek()
  {
    // On an empty buffer, peek returns 0, which looks the same as a stored 0; callers need isEmpty
    // to tell the two apart.
    if (count == 0)
      return 0 ;
      
    return values[tail];
  }

  public long getLast()
  {
    return last ;
  }
  
  public long poll()
  {
    if (count == 0)
      return 0 ;
    
    long removed = values[tail];
      tail = ( tail + 1 ) % capacity;
      count--;
      return removed;
  }

  public int getCapacity()
  {
    return capacity;
  }

  public int size()
  {
    return count;
  }

  public boolean isEmpty()
  {
    return count == 0;
  }

  public boolean isFull()
  {
    return( count == capacity );
  }

  public String toString()
  {
    String sValue = "Size: " + count + " Capacity: " + capacity + " Values: ";

    int index = tail;

    for( int i = 0; i < count; i++ )
    {
      sValue += values[index] + " ";

      index = ( index + 1 ) % capacity;
    }

    return sValue;
  }
}
