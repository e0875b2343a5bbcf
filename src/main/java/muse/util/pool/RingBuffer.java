/*
 * Preallocates size SpatialState objects and hands them out round-robin, reusing each instance
 * every size calls.
 */
package muse.util.pool;

/**
 * A fixed-size ring of reusable SpatialState objects.
 */
public class RingBuffer
{

  private int size;
  private SpatialState[] items;
  /**
   * Starts at -1 so the first next() returns items[0].
   */
  private int cursor = -1;

  public RingBuffer(int size)
  {
    this.size = size;
    this.items = new SpatialState[size];
    fill();
  }

  public final SpatialState next()
  {
    cursor++;
    if (cursor == size)
      cursor = 0;
    return items[cursor];
  }

  private final void fill()
  {
    for (int i = 0; i < size; i++)
      items[i] = new SpatialState();
  }
  
  public final int getSize()
  {
    return size;
  }

}
