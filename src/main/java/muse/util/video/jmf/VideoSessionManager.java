/*
 * A video session whose open and close only write a debug line and keep no state.
 */
package muse.util.video.jmf;

import muse.util.DebugLog;
import muse.util.video.VideoSession;

public class VideoSessionManager implements VideoSession {

    public boolean openSession() {
        DebugLog.printLine("---JMF Video session opened");
        // Opening always reports success.
        return true;
    }

    public void closeSession() {
        DebugLog.printLine("---JMF Video session closed");
    }
    
}
