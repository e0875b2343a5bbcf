package muse.server.ai;

/**
 * Receives AI Events.
 */
public interface AIEventListener {
  /**
   * AIStateMachine uses the event's sub-type as the requested state.
   */
  public void processAIEvent(AIEvent event);
}
