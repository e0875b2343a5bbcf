/*
 * Serializable data holder for one light, with public fields for the light's attributes, a helper
 * that copies the position into ints, and a console dump.
 */
package muse.util.ase;

import java.io.Serializable;

/**
 * Describes a light object
 */
public class LightObject
    implements Serializable {

  // light type
  public static final byte TYPE_SET = 1;
  public static final byte TYPE_ON = 1;
  public static final byte TYPE_OFF = 0;
  public static final byte TYPE_NONE = 0;
  public static final byte TYPE_ONE = 1;

  public String name;
  public byte type;
  public double position[];
  public double intensity;
  public double colour[];
  public byte shadowFlag = 0x0;
  public byte enabledFlag = 0x0;
  public int nearClip;
  public int farClip;
  private static final long serialVersionUID = 546736770598109334L;

  /**
   * Clip values start at fixed defaults that a reader may overwrite; position and colour start as
   * three zeroed doubles, so printInfo can index them.
   */
  public LightObject() {
    this.nearClip = 83;
    this.farClip = 207;
    this.position = new double[ 3 ];
    this.colour = new double[ 3 ];
  }

  /**
   * Writes into the caller's array, which needs at least three slots, casting toward zero (2.7
   * gives 2, -2.7 gives -2), and returns that same array.
   */
  public int[ ] copyPosition( int[ ] pos ) {
    pos[ 0 ] = (int) this.position[ 0 ];
    pos[ 1 ] = (int) this.position[ 1 ];
    pos[ 2 ] = (int) this.position[ 2 ];

    return pos;
  }

  public void printInfo() {
    System.out.print( "LightObject : " + name );
    System.out.print( "  type : " + type );
    System.out.println( "  intensity : " + intensity );
    System.out.print( "\tnear: " + nearClip );
    System.out.println( "  far: " + farClip );

    System.out.println( "\tpos : " + position[ 0 ] + " " + position[ 1 ] +
                        " " + position[ 2 ] );
    System.out.println( "\tcolour : " + colour[ 0 ] + " " + colour[ 1 ] +
                        " " + colour[ 2 ] );
  }
}
