/*
 * Opens and closes the QuickTime session used for music playback, and checks that QuickTime is at
 * least 4.18 and QuickTime for Java at least 4.1. openSession opens the session before checking.
 * After that, a failed check or any caught exception closes the session again and returns false,
 * so true means an open session with supported versions. closeSession reclaims QuickTime memory
 * every time but closes the session only when it is initialized, so calling it twice is harmless.
 */
package muse.util.audio.quicktime;

import muse.util.Log;
import muse.util.audio.SessionHandler;
import muse.util.DebugLog;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.QTBuild;
import quicktime.util.QTUtils;

public class MusicSessionManager implements SessionHandler {
    /**
     * Minimum versions, compared major first; the minor is consulted only when the majors are
     * equal.
     */
    private final int quickTimeMajorVersion = 4;
    private final int quickTimeMinorVersion = 18;
    private final int javaMajorVersion = 4;
    private final int javaMinorVersion = 1;


    public MusicSessionManager() {
    }

    /**
     * open the Music session
     */
    public boolean openSession() {
        try {
            // The session is opened before the checks, so every failure path below has an open
            // session to close.
            QTSession.open();
            // A failed version check closes the session before it returns false.
            if (isQuickTimeVersionSupported() && isJavaVersionSupported()) {
                // Reached only when both checks pass; because && short-circuits, the Java version
                // is neither read nor logged when QuickTime is already too old.
                Log.logInfo("Quicktime Music session successfully opened.");
                return true;
            } else {
                Log.logWarning("Quicktime error - Incompatible version. Music rendering has been turned off. You are running an old version of Quicktime.");
                Log.logWarning("Please re-install the latest version using the Quicktime Installer.");
                Log.logWarning("Make sure you use the Custom Install option and select Quicktime for Java.");
                QTSession.close();
                return false;
            }
        } catch (QTException e) {
            // Opening or querying the session failed; it is closed here so nothing is left
            // half-open.
            Log.logWarning("Quicktime error - unable to open Quicktime session. Music playback has been turned off. " + e.toString());
            QTSession.close();
            return false;
        } catch (SecurityException e) {
            Log.logWarning("Quicktime error - Security exception. Music playback has been turned off. " + e.toString() + " It is suggested that you re-install Quicktime using the Quicktime installer.");
            QTSession.close();
            return false;
        } catch(ExceptionInInitializerError e) {
            // ExceptionInInitializerError is an Error rather than an Exception, so the last catch
            // would miss it; it signals that a class's static initialization failed.
            Log.logWarning("Quicktime error - ExceptionInInitializerError. Music playback has been turned off. " + e.toString() + " It is suggested that you re-install Quicktime using the Quicktime installer.");
            QTSession.close();
            return false;
        } catch (Exception e) {
            // Catch-all for any other exception, handled like the rest: the session is closed and
            // the method returns false.
            Log.logWarning("Quicktime error - Exception. Music playback has been turned off. " + e.toString() + " It is suggested that you re-install Quicktime using the Quicktime installer.");
            QTSession.close();
            return false;
        }
    }

    /**
     * close the Music session
     */
    public void closeSession() {
        // Memory is reclaimed before the initialized check, so this runs even when no session is
        // open.
        QTUtils.reclaimMemory();
        if (QTSession.isInitialized()) {
            QTSession.close(); // end the Quicktime session 
            DebugLog.debugPrint("\tQuicktime Audio session closed");
        }
    }

    /**
     * A major above 4 passes; a major of exactly 4 needs sub-version 1 or more. For example, 4.0
     * fails, 4.1 passes, 6.0 passes and 3.9 fails.
     */
    private boolean isJavaVersionSupported() {
        Log.logInfo("You are running Quicktime for Java Version: " + QTBuild.info());
        if (QTBuild.getVersion() > javaMajorVersion) {
            return true;
        } else if (QTBuild.getVersion() == javaMajorVersion) {
            if (QTBuild.getSubVersion() >= javaMinorVersion) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same test against 4.18: 4.17 fails, 4.18 and 4.20 pass, any 5.x passes and any 3.x fails.
     */
    private boolean isQuickTimeVersionSupported() {
        Log.logInfo("You are running Quicktime Version: " + QTSession.getQTMajorVersion() + "." + QTSession.getQTMinorVersion());
        if (QTSession.getQTMajorVersion() > quickTimeMajorVersion) {
            return true;
        } else if (QTSession.getQTMajorVersion() == quickTimeMajorVersion) {
            if (QTSession.getQTMinorVersion() >= quickTimeMinorVersion) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
