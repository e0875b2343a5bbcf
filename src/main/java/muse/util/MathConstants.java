package muse.util;

/**
 * Math contants used in the MUSE system.
 */
public interface MathConstants {

  /**
   * The angle factors below are float constants, so conversions with them carry only single
   * precision, about seven significant digits.
   */
  public static final int ZERO2 = 0;
  public static final int ONE2 = 1;
  public static final int TWO = 2;
  
  // PI / 2
  public static final float HALF_PI = 1.5707963267f;

  /**
   * Conversion factor from radians to degrees. Multiply by radian angle value 
   * to obtain equivalent degree angle value.<br>
   * 57.295776 degrees per radian (360 / 2pi)
   */
  public static final float DEGREES_PER_RADIAN = 57.295776f;
  
  /**
   * Conversion factor from degrees to radians. Multiply by degree angle value 
   * to obtain equivalent radian angle value.<br>
   * 0.0174532925 radians per degree (2pi / 360)
   */
  public static final float RADIANS_PER_DEGREE = 0.0174532925f;
}
