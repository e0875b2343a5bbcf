/*
 * Opens a DirectX-backed audio session by creating a SoundPlayer with no sound name and starting
 * its native session, then registers itself as a native-code listener so that native messages
 * reach the log by severity. closeSession undoes both steps in reverse order, and the listener
 * methods do nothing while no player is held.
 */
package muse.util.audio.directx;

import muse.renderer.MediaManager;
import muse.util.NativeCodeListener;
import muse.util.Log;
import muse.util.audio.AudioSession;

public class AudioSessionManager implements AudioSession, NativeCodeListener {
	private SoundPlayer soundPlayer;
	
	public boolean openSession() {
		// SoundPlayer loads the DirectX sound library only on Windows.
		if (!System.getProperty("os.name").startsWith("Windows")) {
			return false;
		}
		// The player's session loads the native library that registering the listener calls.
		soundPlayer = new SoundPlayer(null, MediaManager.TYPE_DEFAULT);
		if (soundPlayer.openSession() != 0) {
			soundPlayer = null;
			return false;
		}
		addNativeCodeListener(this);
		return true;
	}
	
	/**
	 * Works even when openSession failed or was never called, since both steps check for a null
	 * player.
	 */
	public void closeSession() {
		removeNativeCodeListener(this);
		if(soundPlayer!=null) {
			soundPlayer.closeSound();
			soundPlayer = null;
		}
	}
	
	public boolean addNativeCodeListener(NativeCodeListener nativeCodeListener) {
		if(soundPlayer!=null) soundPlayer.addListener(nativeCodeListener);
		return true;
	}
	
	public void removeNativeCodeListener(NativeCodeListener nativeCodeListener) {
		if(soundPlayer!=null) soundPlayer.removeListener(nativeCodeListener);
	}
	
	/**
	 * Level 0 logs info and 1 logs a warning; any other level, negatives included, is treated as
	 * fatal.
	 */
	public void nativeCodeMessage(String message, int level) {
		switch(level) {
			case 0:
			Log.logInfo("Sound(DirectX): "+message);
			break;
				
			case 1:
			Log.logWarning("Sound(DirectX): "+message);
			break;    
					  
			default:
			Log.logFatalAndExit("Sound(DirectX): "+message);
			break;
		}
	}
}
