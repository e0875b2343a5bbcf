/*
 * Mutable x, y, z position and orientation plus motion fields; RingBuffer preallocates and reuses
 * these instances.
 */
package muse.util.pool;

public class SpatialState
{

  public float[] position = new float[3];
  public float[] orientation = new float[3];

  public long timestamp;
  public float speed;
  public int level = 50;
  public int capacity = 50;
  public int flags = 0;
  public long id;
  public int index = -1;

  public SpatialState()
  {
  }

  /**
   * Overwrites the existing array in place, so any held reference to position sees the new values.
   */
  public void setPosition(float x, float y, float z)
  {
    position[0] = x;
    position[1] = y;
    position[2] = z;
  }

  public void setOrientation(float x, float y, float z)
  {
    orientation[0] = x;
    orientation[1] = y;
    orientation[2] = z;
  }

}
