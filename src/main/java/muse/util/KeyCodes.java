/*
 * Groups negative int codes for input devices so that implementing or referencing classes can use
 * them as compile-time constants. The first group runs from -1 to -8 and the second from -10 to
 * -16.
 */
package muse.util;

/**
 * KeyCodes contains codes used by input devices. 
 * 
 */

public interface KeyCodes
{
  public final static int VALUE_NEG8  = -8;
  public final static int VALUE_NEG7  = -7;
  public final static int VALUE_NEG6  = -6;  
  public final static int VALUE_NEG5  = -5;  
  public final static int VALUE_NEG4  = -4;
  public final static int VALUE_NEG3  = -3;
  public final static int VALUE_NEG2  = -2;
  public final static int VALUE_NEG1  = -1;

  /**
   * This group starts at -10, so no constant in the interface equals -9.
   */
  public final static int VALUE_NEG10 = -10;
  public final static int VALUE_NEG11 = -11;
  public final static int VALUE_NEG12 = -12;
  public final static int VALUE_NEG13 = -13;
  public final static int VALUE_NEG14 = -14;
  public final static int VALUE_NEG15 = -15;
  public final static int VALUE_NEG16 = -16;
}
