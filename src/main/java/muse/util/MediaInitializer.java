package muse.util;

/*
 * Provides an interface for user classes to signal to the Media System that
 * Media initialization has been completed.
 */
public interface MediaInitializer {
  /**
   * Called to signal that media initialization has been completed.
   */
  public void initializeMedia();
}
