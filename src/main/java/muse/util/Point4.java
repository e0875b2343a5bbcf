/*
 * A mutable holder of four public int coordinates, x, y, z and w. The shorter constructors set the
 * omitted coordinates to zero, and toString prints the form "x=1,y=2,z=3,w=4".
 */
package muse.util;

public class Point4
{
  public int x;
  public int y;
  public int z;
  public int w;

  public Point4( int p_nX, int p_nY, int p_nZ, int p_nW )
  {
    x = p_nX;
    y = p_nY;
    z = p_nZ;
    w = p_nW;
  }

  /**
   * Constructor to hold a 3D size i.e. height with, depth
   */
  public Point4(int p_nX, int p_nY, int p_nZ )
  {
    x = p_nX;
    y = p_nY;
    z = p_nZ;
    w = 0;
  }

  public Point4(int p_nX, int p_nY )
  {
    x = p_nX;
    y = p_nY;
    z = 0;
    w = 0;
  }

  public void set( int p_nX, int p_nY, int p_nZ, int p_nW )
  {
    x = p_nX;
    y = p_nY;
    z = p_nZ;
    w = p_nW;
  }

  /**
   * Unlike the three-argument constructor, this leaves w at its current value instead of zeroing
   * it.
   */
  public void set( int p_nX, int p_nY, int p_nZ )
  {
    x = p_nX;
    y = p_nY;
    z = p_nZ;
  }

  /**
   * z and w keep whatever values they held before.
   */
  public void set( int p_nX, int p_nY )
  {
    x = p_nX;
    y = p_nY;
  }

  public String toString()
  {
    String sToString = new String();
    sToString = "x=" + x +
                ",y=" + y +
                ",z=" + z +
                ",w=" + w;

    return sToString;
  }

}
