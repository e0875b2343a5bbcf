package muse.jni.dmgl;

import java.io.File;

import muse.client.ResourceBroker;
import muse.renderer.MediaManager;
import muse.renderer.Renderer3;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.audio.AudioEvent;
import muse.util.audio.AudioEventListener;
import muse.util.audio.SoundPlayer;

/**
   Wrapper around the C++ SoundPlayer class
*/
public class SDLSoundPlayer implements SoundPlayer, KeyCodes {
	/**
	 * Value returned by loadURL; -1 means the load failed. Every native call except initSound and
	 * loadURL takes it as its first argument.
	 */
	private long    handle;  // value returned from the C++ object

	private boolean loaded;
	private boolean loop;
	/**
	 * Settings made before openSound succeeds are kept in these fields and applied to the native
	 * player once it has loaded.
	 */
	private boolean shouldBePlaying;
	private boolean shouldBeMuted;
	private String  soundName;
	private byte    soundType;
	/**
	 * Unmuted volume from 0 to 1. Muting sends 0 to the native player but leaves level alone, so
	 * unmuting restores it.
	 */
	private float  level;
	private float  gain;
	private float  balance;
	private AudioEventListener audioEventListener;
	/**
	 * Event held back until the renderer's poll finds that native playback has ended; see
	 * controllerUpdate.
	 */
	private AudioEvent pendingEvent;
	private Renderer3 renderer;

	// The C++ SoundPlayer methods
	private native boolean initSound();
	private native long    loadURL(String name);
	private native void    playSound(long h, boolean loop);
	private native void    stop(long h);
	private native void    pause(long h, boolean pause);
	private native void    setVolume(long h, float volume);
	private native void    closeSound(long h);
	private native boolean isPlaying(long h);
	private native void setBalance(long h, float balance);
	private native float getBalance(long h);
 
	/**
	   Constructs a sound player object from a name.
	   @param sound Specifies a file name.
	   @param soundType Specifies the type of the sound.
	*/
	public SDLSoundPlayer(String sound, byte soundType) {
		this.loop = false;
		this.level = 1.0f;
		this.shouldBePlaying = false;
		this.shouldBeMuted = false;
		this.soundName = sound;
		this.soundType = soundType;
		this.balance = 0;
		this.gain = 1;

		// Sound type 3 starts muted, with level and gain at 0.
		if (soundType == 3) {
			shouldBeMuted = true;
			level = 0f;
			gain = 0f;
		}
		
		renderer = Renderer3.getInstance();
	}
	
	/**
	   Loads the sound file from the media path specified in the MediaManager.
	   @return Returns -10 on success, otherwise a negative error code
	   (-3 unsupported format, -1 file not found, -8 file could not be opened).
	*/
	public int openSound() {

		// Only .wav and .mp3 names are accepted, in any letter case. The check runs before any
		// path or file lookup.
		if(!(soundName.toLowerCase().endsWith(".wav") || soundName.toLowerCase().endsWith(".mp3"))) {
			DebugLog.warn(soundName + " is in an unsupported sound format");
			return -3;
		}
		
		// The default path is filled in only when none is set. The field is static, so a path set
		// elsewhere is shared by all players.
		if (MediaManager.soundPath == null)
			MediaManager.soundPath = MediaLocation.getMediaDir() + "/sounds/";

		// Find the sound file using our ResourceBroker
		if (ResourceBroker.getInstance().getFile("sounds/" + soundName) == null)
			return -1;

		// loaded stays false until this returns something other than -1, so play, stop, pause and
		// volume calls do nothing before then.
		handle = loadURL(MediaManager.soundPath + soundName);
	
		// The resource broker may know the sound file while it still can't be loaded
		if (handle == -1) {
			if (new File(MediaManager.soundPath + soundName).exists()) {
				Log.logWarning(soundName + " was found, but could not be opened.");
				return -8;
			}
			else {
				Log.logWarning(soundName + " was not found on your computer.");
				return -1;
			}
		}
		else {
			// loaded must be set first because muteSound and setLevel skip the native call while
			// it is false. Re-applying level through setLevel runs the 0 to 1 check that was
			// skipped while unloaded.
			this.loaded = true;
			// we've been inherently silent
			this.muteSound(shouldBeMuted);
			// reset our level to what it should be
			this.setLevel(level);
			// if we are expected to play when we are ready, now's the time
			if (shouldBePlaying) {
				// Playback starts here only if setShouldBePlaying(true) was called earlier; loop
				// picks looping or single playback.
				if (loop == true) 
					playSoundLoop();
				else
					playSound();
			}
			// -10 is the success code, and callers compare the status against it.
			return -10;
		}
	}
	
	/**
	   Registers the audioEventListener and loads the sound file from the 
	   media path specified in MediaManager.
	   @return Returns -10 on success, otherwise a negative error code
	   (see openSound()).
	*/
	public int openSound(AudioEventListener audioEventListener) {
		// The listener is set before loading so that a playback started inside openSound already
		// queues its end event.
		this.audioEventListener = audioEventListener;
		int status = openSound();

		if (status == -10) {
			this.loaded = true;
			// we've been inherently silent
			this.muteSound(shouldBeMuted);
		}

		return status;
	}
	
	/**
	   Initializes the sound system.
	   @return Returns 0 on success, -1 otherwise.
	 */
	public int openSession() {
		if (initSound())
			return 0;
		else
			return -1;
	}
	
	/**
	   Starts the playback of the specified sound file.
	   The sound is set to *not* loop. To loop, use playSoundLoop().
	*/
	public void playSound() {
		if (loaded) {
			// loop is reset so that a later openSound with shouldBePlaying set restarts the sound
			// without looping.
			loop = false;

			// Event 3 reaches the listener at once, before the native call. Event 1 is held in
			// pendingEvent and delivered by controllerUpdate(null) after isPlaying reports false.
			controllerUpdate(new AudioEvent(soundName, 3));
			playSound(handle, false);

			// if we have a listener, we need to notify it
			if(audioEventListener != null) {
				pendingEvent = new AudioEvent(soundName, 1);
				// Registering with the renderer lets it poll this player. The poll delivers
				// pendingEvent and then unregisters the player.
				renderer.addSound(this);
			}
		}
	}
	
	/**
	   Releases the sound.
	 */
	public synchronized void closeSound() {
		// Clearing loaded makes the play, stop, pause and volume methods do nothing until
		// openSound succeeds again.
		if (loaded) {
			closeSound(handle);
			loaded = false;
		}
	}

	/**  
	   Plays the sound in an infintite loop.  The sound will continue to
	   play until stopSound() is called.
	*/
	public void playSoundLoop() {
		if (loaded) {
			loop = true;

			controllerUpdate(new AudioEvent(soundName, 3));
			playSound(handle, loop);

			// if we have a listener, we need to notify it
			if(audioEventListener != null) {
				// For a looping sound, isPlaying stays true until stopSound, so the pending event
				// is delivered only after that.
				pendingEvent = new AudioEvent(soundName, 1);
				renderer.addSound(this);
			}
		}
	}
	
	/** 
	    Stops the playback of the sound.
	*/
	public void stopSound() {
		if (loaded) {
			loop = false;
			// Event 4 goes out at once. Any pendingEvent is still delivered on the next renderer
			// poll after native playback stops.
			controllerUpdate(new AudioEvent(soundName, 4));
			stop(handle);
		}
	}
	
	/** 
	    Pauses the playback of the sound.
	    @param pause If true, pausing is activated, otherwise deactivated.
	*/
	public void pauseSound(boolean pause) {
		if (loaded)
			pause(handle, pause);
	}

	/**
	   Mutes the sound
	   @param mute If true, mutes the sound, otherwise sounds are not
	   muted.
	*/
	public void muteSound(boolean mute) {
		// The flag is stored even while unloaded, so openSound applies it later.
		this.shouldBeMuted = mute;

		if (loaded) {
			if (mute == true)
				setVolume(handle, 0);
			else
				setVolume(handle, level);
		}
	}

	/**
	   Temporarily mutes the sound without changing the state of the
	   sound's internal muting system as set by muteSound().
	*/
	public void silenceSound(boolean mute) {
		// shouldBeMuted is never changed here, so releasing the silence returns to the state set
		// by muteSound.
		if (loaded) {
			if (mute == true)
				setVolume(handle, 0);
			else if (shouldBeMuted == true)
				setVolume(handle, 0);
			else
				setVolume(handle, level);
		}
	}

	/**
	   Sets the gain level of the player. If the sound is muted, this 
	   value represents the unmuted volume. (i.e. muting a player with a 
	   gain of 1 and unmuting it would result in a sound at full volume.  
	   Calling setLevel(.2f) while the sound is muted would result in a 
	   sound at 20% volume when unmuted.)
	   @param gain A value between 0 and 1
	*/
	public void setLevel(float gain) {
		// While unloaded the value is only stored, without the range check. Once loaded, a value
		// outside 0 to 1 is logged and ignored, and level keeps its previous value.
		if (loaded) {
			if ((gain >= 0.0f) && (gain <= 1.0f)) {
				this.level = gain;
				if(shouldBeMuted == false)
					setVolume(handle, this.level);
			}
			else
				DebugLog.warn("Invalid gain value " + gain + ". Value must be between 0 and 1");
		}
		else
			this.level = gain;
	}

	/**
	   Returns the audioEventListener.
	   @return Returns null if no audioEventListener is registered.
	*/
	public AudioEventListener getAudioEventListener() {
		return audioEventListener;
	}

	/**
	   Internal method used to notify the listener that the SoundPlayer 
	   method has changed state.
	   NOTE: This shouldn't be public
	*/
	public final void controllerUpdate(AudioEvent event) {
		// A non-null event is forwarded at once. A null event is the renderer's poll, which
		// delivers pendingEvent once native playback has stopped. After a poll with nothing
		// pending, the player removes itself from the renderer's list, even when it has no
		// listener.
		if(audioEventListener != null) {
			if(event != null)
				audioEventListener.controllerUpdate(event);
			else if(pendingEvent != null && isPlaying(handle) == false) {
				audioEventListener.controllerUpdate(pendingEvent);
				pendingEvent = null;
			}
		}

		// let's remove ourselves from the calling list, if it's appropriate
		if(pendingEvent == null && event == null)
			renderer.removeSound(this);
	}

	/**
	   Sets whether or not this sound should be playing when its ready.
	*/
	public void setShouldBePlaying(boolean should) {
		this.shouldBePlaying = should;
	}

	/**
	   Returns whether or not the sound should be muted.
	*/
	public boolean getShouldBeMuted() {
		return this.shouldBeMuted;
	}

	/**
	   Returns whether or not the sound has been loaded.
	*/
	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	   Returns the name of the sound being used
	*/
	public String getSoundName() {
		return this.soundName;
	}

	/**
	   Sets the sound to loop.
	   Note: This value is _always_ set by playSound and playSoundLoop.
	*/
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	   Sets the amount of gain for the sound.
	   NOTE: This value is only stored, it is not used for playback.
	*/
	public void setGain(float gain) {
		this.gain = gain;
	}

	/**
	   Returns the amount of gain for the sound.
	   NOTE: This value is only stored, it is not used for playback.
	*/
	public float getGain() {
		return this.gain;
	}

	/**
	   Returns the sound panning as reported by the native player.
	*/
	public float getBalance() {
		// Unlike the play and volume methods, this does not check loaded before passing handle.
		return getBalance(handle);
	}

	public void setBalance(float balance) {
		// The balance field is not updated here; the value goes only to the native player.
		setBalance(handle, balance);
	}

	/**
	   Returns the sound type.
	*/
	public byte getSoundType() {
		return soundType;
	}

	/**
	   Returns true if the sound is playing.
	*/
	public boolean isPlaying() {
		return isPlaying(handle);
	}

	/**
	   Returns the progress of media being loaded.
	   NOTE: This is not implemented in our current architecture.  We always
	   return 100
	*/
	public int getMediaLoadProgress() {
		return 100;
	}

	/**
	   Returns if the mediaplayer supports 3D sound.
	   NOTE: This is not implemented in our current architecture.
	*/
	public boolean has3DSound() { return false; }

	/**
	   Returns true if the player supports Eax.
	   NOTE: This is not implemented in our current architecture.
	*/
	public boolean hasEAX() { return false; }

	/**
	   Sets the flag for eaxEnabled.
	   NOTE: This is not implemented in our current architecture.
	*/
	public void enableEAX(boolean enable) { }

	/**
	 * Sets the EAX Environment.
	 * @param env specifies the reverb environment.
	 */
	public void setEAXEnvironment (int env) {	}

	/**
 	 * Called when any change in position happens
 	 * @param x the x coordinate 
 	 * @param y the y coordinate
 	 * @param z the z coordinate
 	 * @param immediate should position be set right now or deferred
 	 */
	public void setPosition(float x, float y, float z, boolean immediate) { }
	
	/**
 	 * Called when any change in rotation happens
 	 * @param x the x coordinate 
 	 * @param y the y coordinate
 	 * @param z the z coordinate
 	 */
	public void setRotation(float x, float y, float z) { }


	/**
 	 * Called when any change in velocity happens
 	 * @param x the x coordinate 
 	 * @param y the y coordinate
 	 * @param z the z coordinate
 	 * @param immediate should velocity be set right now or deferred
 	 */
	public void setVelocity(float x, float y, float z, boolean immediate) { }

	/**
	 * Sets the inner and outer cone angle.
	 * @param inner the inner cone angle 
	 * @param outter the outer cone angle
	 */
	public void setConeAngles(int inner, int outter) { }

	/**
	 * Sets the cone orientation.
	 * @param x the x coordinate 
	 * @param y the y coordinate
	 * @param z the z coordinate
	 */
	public void setConeOrientation(float x, float y, float z) { }

	/**
	 * Sets the cone outside volume. 
	 * @param outsideVolume the outside volume
	 */
	public void setConeOutsideVolume(long outsideVolume) { }

	/**
	 * Sets the distance.
	 * @param min the minimum lower bound
	 * @param max the maximum upper bound
	 */
	public void setDistance(float min, float max) { }
	
	/**
	 * Sets the speaker configuration
	 * @param speakerConfig the configuration 
	 */
	public void setSpeakerConfig(long speakerConfig) { }

	/**
	 * Sets the frequency
	 * @param frequency the frequency 
	 */
	public void setFrequency(long frequency) { }


}
