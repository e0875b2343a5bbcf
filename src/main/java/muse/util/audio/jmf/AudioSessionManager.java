/*
 * Logs the opening and closing of an audio session, and opening always reports success.
 */
package muse.util.audio.jmf;

import muse.util.DebugLog;
import muse.util.audio.AudioSession;

public class AudioSessionManager implements AudioSession {

  public boolean openSession() {
	 DebugLog.printLine("---JMF Audio session opened");
	// Nothing here can fail, so success is returned unconditionally.
	return true;
  }

  public void closeSession() {
	 DebugLog.printLine("---JMF Audio session closed");
  }

}
