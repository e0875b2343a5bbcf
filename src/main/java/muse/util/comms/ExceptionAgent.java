package muse.util.comms;

/**
 * Implementers forward exceptions to the agent registered as their parent.
 */
public interface ExceptionAgent
{
  /**
   * @param e Exception
   * @param info ExceptionAgent
   */
  void onException(Exception e, ExceptionAgent info);

  /**
   * @param exAgent the agent to which exceptions are passed on
   */
  void registerParentExceptionAgent(ExceptionAgent exAgent);
}
