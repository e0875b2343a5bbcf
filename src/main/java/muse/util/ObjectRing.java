/*
 * Stores up to a fixed number of objects, appended by add and then handed out round-robin by next,
 * which cycles through them without end. Nothing can be removed, so once the array is full, every
 * later add fails.
 */
package muse.util;

public class ObjectRing
{
  private Object[] items;
  private int capacity;
  private int readIndex = -1;
  private int writeIndex = -1;
  private String name;

  public ObjectRing( int p_capacity )
  {
    capacity = p_capacity;
    items = new Object[capacity];
  }

  public ObjectRing( int p_capacity, String p_sName )
  {
    capacity = p_capacity;
    name = p_sName;
    items = new Object[capacity];
  }

  public boolean add( Object p_Object )
  {
    if( writeIndex + 1 >= capacity )
      return false;

    items[ ++writeIndex ] = p_Object;
    return true;
  }

  public Object next()
  {
    // After the last written item, the read position wraps to 0. If nothing has been added,
    // writeIndex is -1, so next returns the unset first slot.
    readIndex++;
    if( readIndex > writeIndex )
      readIndex = 0;

    return items[readIndex];
  }

  public final int getCapacity()
  {
    return capacity;
  }

  public final String getName()
  {
    return name;
  }
}
