package muse.util.audio;

/**
 * Same session contract as SessionHandler; JmfSessionHandler implements this one.
 */
public interface AudioSession {

  boolean openSession();

  void closeSession();

}
