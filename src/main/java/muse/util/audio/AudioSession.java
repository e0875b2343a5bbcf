package muse.util.audio;

/**
 * Same session contract as SessionHandler; the jmf AudioSessionManager implements this one.
 */
public interface AudioSession {

  boolean openSession();

  void closeSession();

}
