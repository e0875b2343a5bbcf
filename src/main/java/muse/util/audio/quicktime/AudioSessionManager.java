/*
 * Opens and closes the QuickTime session that audio playback depends on, and checks that the
 * installed QuickTime and its Java layer meet fixed minimum versions. openSession opens the
 * session first and then runs the QuickTime check. Only if that passes does it run the Java check,
 * and it logs reinstall guidance when either check fails. closeSession reclaims QuickTime memory
 * and closes the session only when it is initialized, so a second call only reclaims memory.
 */
package muse.util.audio.quicktime;

import muse.util.Log;
import muse.util.audio.AudioSession;
import muse.util.DebugLog;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.QTBuild;
import quicktime.util.QTUtils;

public class AudioSessionManager implements AudioSession {
    /**
     * Minimums are QuickTime 4.18 and QuickTime for Java 4.1; both checks compare the major number
     * first and look at the minor only when the majors are equal.
     */
    private final int quickTimeMajorVersion = 4;
    private final int quickTimeMinorVersion = 18;
    private final int javaMajorVersion = 4;
    private final int javaMinorVersion = 1;


    public AudioSessionManager() {
    }

    /**
     * open the Audio session
     */
    public boolean openSession() {
        try {
            QTSession.open();
            // The && short-circuits: when QuickTime is too old, isJavaVersionSupported is never
            // called and its version line is not logged.
            if (isQuickTimeVersionSupported() && isJavaVersionSupported()) {
                Log.logInfo("Quicktime Audio session successfully opened.");
                return true;
            } else {
                Log.logWarning("Quicktime error - Incompatible version. Audio rendering has been turned off. You are running an old version of Quicktime.");
                Log.logWarning("Please re-install the latest version using the Quicktime Installer.");
                Log.logWarning("Make sure you use the Custom Install option and select Quicktime for Java.");
                return false;
            }
        } catch (QTException e) {
            // Each exception branch closes the session and returns false, so a caller only needs
            // the boolean to know whether audio is usable.
            Log.logWarning("Quicktime error - unable to open Quicktime session. Sound playback has been turned off. " +  e.toString());
            QTSession.close();
            return false;
        } catch (SecurityException e) {
            Log.logWarning("Quicktime error - Security exception. Sound playback has been turned off. " + e.toString() + " It is suggested that you re-install Quicktime using the Quicktime installer.");
            QTSession.close();
            return false;
        } catch(ExceptionInInitializerError e) {
            // ExceptionInInitializerError is an Error rather than an Exception, so the final catch
            // would not see it; it is raised when a class's static initialization fails.
            Log.logWarning("Quicktime error - ExceptionInInitializerError. Sound playback has been turned off. " + e.toString() + " It is suggested that you re-install Quicktime using the Quicktime installer.");
            QTSession.close();
            return false;
        } catch (Exception e) {
            Log.logWarning("Quicktime error - Exception. Sound playback has been turned off. " + e.toString() + " It is suggested that you re-install Quicktime using the Quicktime installer.");
            QTSession.close();
            return false;
        }
    }

    /**
     * close the audio session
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
     * A higher major passes outright; an equal major needs sub-version 1 or more. For example, 4.0
     * fails, 4.1 passes, 5.0 passes and 3.9 fails.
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
     * Same major-then-minor test against 4.18: 4.17 fails, 4.18 passes, 5.0 passes whatever its
     * minor, and any 3.x fails.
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
