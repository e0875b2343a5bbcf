/*
 * Mutable RGBA color with four float channels that can be set, copied or compared field by field,
 * plus shared white and black instances.
 */
package muse.util;

public class Color2 {
  public static final Color2 WHITE = new Color2(1, 1, 1, 1);
  public static final Color2 BLACK = new Color2(0, 0, 0, 1);

  public float red;
  public float green;
  public float blue;
  public float alpha;

  public Color2(float r, float g, float b, float a) {
    red = r;
    green = g;
    blue = b;
    alpha = a;
  }

  public Color2(Color2 c) {
    red = c.red;
    green = c.green;
    blue = c.blue;
    alpha = c.alpha;
  }

  /**
   * The three-argument form makes the color fully opaque with alpha 1.
   */
  public Color2(float r, float g, float b) {
    red = r;
    green = g;
    blue = b;
    alpha = 1;
  }

  public void set(float r, float g, float b, float a) {
    red = r;
    green = g;
    blue = b;
    alpha = a;
  }

  /**
   * Alpha keeps its current value.
   */
  public void setRgb(float r, float g, float b) {
    red = r;
    green = g;
    blue = b;
  }

  public void copyFrom(Color2 c) {
    red = c.red;
    green = c.green;
    blue = c.blue;
    alpha = c.alpha;
  }

  /**
   * Uses exact float equality on all four channels, so a NaN channel never matches, even against
   * itself; a null argument throws NullPointerException.
   */
  public boolean sameAs(Color2 c) {
    if (c.red != red) {
      return false;
    }

    if (c.green != green) {
      return false;
    }

    if (c.blue != blue) {
      return false;
    }

    if (c.alpha != alpha) {
      return false;
    }

    return true;
  }

  public String toString() {
    return "r=" + red + ",g=" + green + ",b=" + blue + ",a=" + alpha;
  }
}
