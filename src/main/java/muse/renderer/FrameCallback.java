package muse.renderer;

/**
 * Time-driven callbacks.
 *
 */
public interface FrameCallback {

  /**
   * @param time the current time
   */
  public void tick(long time);
  
  /**
   * @param  time the current time
   */
  public void seek(long time);
  
  /**
   * @param destination a float array holding the position
   */
  public void setPosition(float[] destination);
  
  /**
   * Takes no time argument, unlike tick and seek.
   */
  public void reset();

}
