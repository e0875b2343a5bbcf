package muse.util.video.quicktime;

import muse.util.DebugLog;
import muse.util.Log;
import muse.util.video.VideoSession;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.util.QTBuild;
import quicktime.util.QTUtils;

/**
 * The purpose of this class is to open a Quicktime session for video.  This class is in charge of a single function, allowing and forbidding
 * the Quicktime session to be opened and closed. This class checks if the users Quicktime player is compatible with the Quicktime for Java packages.
 */
public class VideoSessionManager implements VideoSession {
	
	/**
	 * The minimum Quicktime for Java build is major 4, sub-version 1. The minimum QuickTime is
	 * major 4, minor 18.
	 */
	private final int requiredBuildVersion = 4;
	
	private final int requiredQTMinorVersion = 18;
	private final int requiredQTMajorVersion = 4;
	private final int requiredBuildSubVersion = 1;

	/**
	 * Opens  a new Quicktime session
	 * @return true is opening a session was successfull, false if an error occured
	 */
	
	public boolean openSession(){

		try{
			// The version checks run once the session is open. The incompatible-version path
			// and every exception path close it before returning false.
			QTSession.open();
			if (isQTVersionSupported() && isBuildVersionSupported()) {
				Log.logInfo("Quicktime Video session successfully opened.");
			}
			else{
				Log.logWarning ("Quicktime error - Incompatible version. Video rendering has been turned off. " +
				"You are running an old version of Quicktime.");
				Log.logWarning ("Please re-install the latest version using the Quicktime installer.");
				Log.logWarning ("Make sure you use the Custom Install option and select Quicktime for Java.");
				QTSession.close();
				return false;
			}
						
			return true;
		}
		catch (QTException e){ 
			Log.logWarning ("Quicktime error - Unable to open Quicktime session. Video rendering has been turned off. " + e.toString());
			QTSession.close();
			return false;
		}
		catch (SecurityException e){ 
			Log.logWarning ("Quicktime error - Security exception. Video rendering has been turned off. " + e.toString() + " It is suggested that you re-install Quicktime using the Quicktime installer.");	
			QTSession.close();
			return false;
		}
		catch (ExceptionInInitializerError e){ 
			Log.logWarning ("Quicktime error - ExceptionInInitializerError. Video rendering has been turned off. " + e.toString() + " It is suggested that you re-install Quicktime using the Quicktime installer.");	
			QTSession.close();
			return false;
		}
		catch (Exception e){ 
			Log.logWarning ("Quicktime error - Exception. Video rendering has been turned off. " + e.toString() + " It is suggested that you re-install Quicktime using the Quicktime installer.");	
			QTSession.close();
			return false;
		}
		
	}
	
	/**
	 * Closes the QT session
	 */
	
	public void closeSession(){

		// Close is guarded by isInitialized, so the call is harmless when no session was opened.
		QTUtils.reclaimMemory();
		if (QTSession.isInitialized()) {
			QTSession.close();
			DebugLog.debugPrint("\tQuicktime Video session closed");
		}

	}
	
	/**
	 * Makes sure we have the minimum required Quicktime for Java build version
	 * @return true if we do, false otherwise
	 */
	private boolean isBuildVersionSupported(){
		Log.logInfo("You are running Quicktime for Java Version: "+QTBuild.info());
		// Compares the major build first, then the sub-version: 5.0 and 4.1 pass, while 4.0 and
		// 3.9 fail.
		if (QTBuild.getVersion() > requiredBuildVersion) {
			return true;
		}
		else if (QTBuild.getVersion() == requiredBuildVersion) {
			if (QTBuild.getSubVersion() >= requiredBuildSubVersion) {
				return true;
			}
			else return false;
		}
		else return false;
		
	}
	
	/**
	 * Makes sure we have the minimum required Quicktime version
	 * @return true if we do, false otherwise
	 */

	private boolean isQTVersionSupported(){
		Log.logInfo("You are running Quicktime Version: " + QTSession.getQTMajorVersion() + "." + QTSession.getQTMinorVersion());

		// Major 5 passes with any minor; major 4 needs minor 18 or more; major 3 fails.
		if (QTSession.getQTMajorVersion()>requiredQTMajorVersion) {
			return true;
		}
		else if (QTSession.getQTMajorVersion()==requiredQTMajorVersion) {
			if (QTSession.getQTMinorVersion()>=requiredQTMinorVersion) {
				return true;
			}
			else return false;
		}
		
		else return false;
		
	}
	
}
