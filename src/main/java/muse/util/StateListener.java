package muse.util;

/**
 * Used by any classes that need to listen to state transitions of another object.
 */
public interface StateListener {

  /**
   * This is called when an object changes states.
   */
  public void handleStateTransition(Short lastState, Short newState, Object data);
 
  /**
   * Returns a name identifying this listener.
   */
  public String listenerName();
}
