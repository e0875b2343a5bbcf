package muse.client;

/**
 * Listen for completed frames.
 */
public interface FrameListener {

  /**
   * Tells the listener that a new frame is complete.
   */
  public void nextFrameEnded();
  
}
