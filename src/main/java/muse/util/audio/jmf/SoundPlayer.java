package muse.util.audio.jmf;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import javax.media.Controller;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.MediaEvent;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.StartEvent;
import javax.media.StopEvent;
import javax.media.Time;

import muse.client.ResourceBroker;
import muse.renderer.MediaManager;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.MediaLocation;
import muse.util.audio.AudioEvent;
import muse.util.audio.AudioEventListener;

/**
 * SoundPlayer backed by a JMF Player. Mute, level, loop and shouldBePlaying set before the player
 * is realized are cached and applied when RealizeCompleteEvent arrives.
 */
public class SoundPlayer implements muse.util.audio.SoundPlayer, ControllerListener, KeyCodes {
    // instance fields

    private Player player = null;
    private GainControl gainControl = null;
    private boolean looping = false, shouldBePlaying = false, muted = false;
    private String soundName;

    private byte soundType;
    private boolean loaded = false;

    private AudioEventListener audioEventListener = null;

    public float level = 1.0f;
    private float gain = 1.0f;
    private float balance = 0.0f;

    //constants
    private static final Time ZERO_TIME = new Time(0);

    //Listeners notified of audio events
    private Vector listeners = new Vector();

    // constructors

    public SoundPlayer(String soundName, byte soundType) {
	this.soundName = soundName;
	this.soundType = soundType;
	// The mute and zero level are only cached here and reach the gain control after realizing.
	if(soundType == MediaManager.TYPE_EFFECT) {
	    muted = true; level = 0.0f; gain = 0.0f; // This sound type starts muted and silent
	}
    }

    /**
     * Overwrites the shared MediaManager.soundPath with the media sounds folder, then opens and,
     * if the sound opens, starts at once. looping is only read at end of media, so setting it
     * after start still makes the sound repeat.
     */
    public SoundPlayer(String muse) {
	soundName = muse;

	MediaManager.soundPath = MediaLocation.getMediaDir() + "/sounds/";
	soundType = MediaManager.TYPE_PERMANENT;

	if (openSound() == -10) {
	    player.start();
	    looping = true;
	}
    }


    /**
     * Return codes: -10 player created, -8 player already exists or creation failed, -1 local file
     * not found, -5 malformed URL.
     */
    public int openSound() {
	if (player != null) {
	    DebugLog.warn("Player already created for: " + soundName);
	    return -8;
	}

	Object searchResult = null;
	String musePath = soundName;
	String sName = "";
	String sep = System.getProperty("file.separator");
	MediaLocator ml;

	sName = musePath;
	try {
	    // set musePath to sound file
	    if (!musePath.startsWith("pnm:") && !musePath.startsWith("http:")) {
		// Names without a pnm: or http: prefix become a file: URL under MediaManager.soundPath,
		// and a ResourceBroker, when there is one, must find the file under sounds/ first.
		musePath = "file:" + MediaManager.soundPath + musePath;
		if (ResourceBroker.getInstance() != null) {
		    searchResult = ResourceBroker.getInstance().getFile("sounds/"+soundName);
		    if (searchResult == null)
			return -1;
		}
	    }

	    // build a MediaLocator
	    if ((ml = new MediaLocator(musePath)) == null) {
		DebugLog.warn("Can't build URL for " + musePath);
		return -8;
	    }

	    // Create a Player for this media
	    try {
		if ((player = Manager.createPlayer(ml)) == null)
		    return -8;

		// Add a ControllerListener
		player.addControllerListener(this);
		// prefetch() returns immediately; loaded becomes true only later on RealizeCompleteEvent,
		// so -10 means loading started, not that the sound is ready.
		player.prefetch();
		return -10;
	    } catch (NoPlayerException e) {
		DebugLog.warnWithException("Error with " + musePath, e);
		return -8;
	    }
	} catch (MalformedURLException e) {
	    DebugLog.warnWithException("Error with " + musePath, e);
	    return -5;
	} catch (IOException e) {
	    DebugLog.warnWithException("IOException JMF Manager exception for url " + musePath, e);
	    // sName keeps the name before the file: prefix was added, so this still sees the original
	    // scheme.
	    if (sName.startsWith("pnm:") || sName.startsWith("http:")) {
		DebugLog.warn(
			      " Unable to stream the following audio file: " + sName);
		return -8;
	    }
	    return -1;
	} catch (ThreadDeath e) {
	    DebugLog.warnWithException("ThreadDeath exception", e);
	    return -8;
	} catch (Throwable t) {
	    DebugLog.warnWithException("Throwable exception", t);
	    return -8;
	}
    }

    /**
     * The listener is added to the notify list only when opening returned -10, but
     * getAudioEventListener returns it either way.
     */
    public int openSound( AudioEventListener evt ) {
	int result;
	audioEventListener = evt;
	result = openSound();
	if( result == -10 ) {
	    listeners.addElement( evt );
	}
	return result;
    }

    public AudioEventListener getAudioEventListener() { return audioEventListener;}

    /**
       This method listens for events initiated by the Controller
       If any listeners are added to the controller, they listen for these events
       and deal with them accordingly.
    */
    public void controllerUpdate( ControllerEvent evt ) {

	// Listeners hear the event before the player reacts, so on an error they get
	// END_OF_MEDIA_ERROR_TYPE before closeSound runs. Other events, such as RealizeCompleteEvent,
	// are not forwarded.
	if( listeners.size() > 0 ) {
	    AudioEvent audioEvent = null;
	    // EndOfMediaEvent is a subclass of StopEvent in JMF, so it must be tested first or end of
	    // media would be reported as STOP.
	    if( evt instanceof EndOfMediaEvent ) {
		audioEvent =  new AudioEvent( AudioEvent.END_OF_MEDIA_TYPE );
	    } else if( evt instanceof ControllerErrorEvent ) {
		audioEvent = new AudioEvent( AudioEvent.END_OF_MEDIA_ERROR_TYPE, ((MediaEvent)evt).toString() );
	    } else if( evt instanceof StopEvent ) {
		audioEvent =  new AudioEvent( AudioEvent.STOP_TYPE );
	    } else if( evt instanceof StartEvent ) {
		audioEvent =  new AudioEvent( AudioEvent.START_TYPE );
	    }

	    if( audioEvent != null ) {
		//pass the event to all listeners
		for( int i=0; i<listeners.size(); i++ ) {
		    ((AudioEventListener)listeners.elementAt(i)).controllerUpdate( audioEvent  );
		}
	    }
	}

	// Same ordering rule: if the StopEvent branch came first, a finished loop would have looping
	// cleared and never restart.
	if (evt instanceof EndOfMediaEvent) {
	    /*
	      Media is finished. Set the media time back to 0 and restart
	      if the looping flag is set.
	    */
	    player.setMediaTime(ZERO_TIME);
	    if (looping) {
		// sets the sound to keep looping
		player.start();
	    }
	} else if (evt instanceof ControllerErrorEvent) {
	    // Close the Player after a controller error
	    DebugLog.warn("ControllerErrorEvent: " +
			  evt.toString() + " for Sound: " +  soundName);
	    closeSound();
	    return;
	} else if (evt instanceof StopEvent) {
	    // player.stop() raises a StopEvent, so every explicit stop or pause ends looping.
	    // Rewinding and prefetching again means the next start plays from the beginning.
	    looping = false;
	    player.setMediaTime(ZERO_TIME);
	    player.prefetch();
	} else if (evt instanceof RealizeCompleteEvent) {
	    // Player is now ready to play
	    loaded = true;
	    // gainControl is valid only from here on; every other gain-control call is guarded by
	    // loaded.
	    gainControl = player.getGainControl();
	    muteSound(muted); // Passing the last muted value set before the sound was loaded
	    setLevel(level); // Setting the last level value set before the sound was loaded
	    // Honors a play request made before loading finished.
	    if (shouldBePlaying) {
		if (looping)
		    playSoundLoop();
		else
		    playSound();
	    }
	} else if (evt instanceof ResourceUnavailableEvent) {
	    DebugLog.warn("ControllerErrorEvent: " +
			  evt.toString() + " for Sound: " +  soundName);
	}
    }

    public void controllerUpdate( AudioEvent evt ) { }

    public int openSession() {
	return 0;
    }

    // play the sound once
    public void playSound() {
	if (loaded) {
	    player.start();
	}
    }

    /**
     * Any created player is closed, realized or not, and cleared so openSound on this instance can
     * create a new one.
     */
    synchronized public void closeSound() {
	if (player != null) {
	    player.removeControllerListener(this);
	    player.close();
	    player = null;
	    gainControl = null;
	    loaded = false;
	}
    }

    // loop the sound play
    public void playSoundLoop() {
	if (loaded) {
	    looping =  true;
	    player.start();
	}
    }

    public void stopSound() {
	if (loaded) {
	    looping = false;
	    player.stop();
	}
    }

    /**
     * The flag is ignored; every call stops the player.
     */
    public void pauseSound(boolean flag) {
	if (loaded) {
	    player.stop();
	}
    }

    /**
     * muted is always stored so it can be reapplied at realize time; the gain control is only
     * touched once loaded.
     */
    public void muteSound(boolean flag) {
	this.muted = flag;
	if (loaded)
	    if (gainControl.getMute() != this.muted)
		gainControl.setMute(this.muted);
    }


    /**
       Silence and muting are independent: silencing sets the mute state of the
       gain control without changing the saved muted value.
     */
    public void silenceSound(boolean flag) {
	if (loaded)
	    gainControl.setMute(flag);
    }


    //Gain value between 0 and 1.

    public void setLevel(float value) {
	if (loaded) {
	    // Negated comparisons make NaN fail the check as well.
	    if (!(value >= 0.0f) || !(value <= 1.0f)) {
		DebugLog.warn("Invalid gain value "+value+". Value must be between 0 and 1.");
	    } else {
		level = value;
		if (gainControl.getLevel() != level)
		    gainControl.setLevel(level);
	    }
	} else {
	    // cache values till load time
	    level = value;
	}
    }

    //Always reports the media as fully loaded (100 percent).
    public int getMediaLoadProgress() {
	return 100;
    }

    public void setFrequency(long freq) {}

    /**
     * Names JMF controller states for toString; any other state prints with its number.
     */
    private String getStateName(int state) {
	switch (state) {
	case Controller.Unrealized:
	    return "Unrealized";
	case Controller.Realizing:
	    return "Realizing";
	case Controller.Realized:
	    return "Realized";
	case Controller.Prefetching:
	    return "Prefetching";
	case Controller.Prefetched:
	    return "Prefetched";
	case Controller.Started:
	    return "Started";
	}
	return "Unknown state " + state;
    }

    public void setShouldBePlaying(boolean flag) { this.shouldBePlaying = flag; }

    public boolean getShouldBeMuted() { return muted; }

    public boolean isLoaded() { return loaded; }

    public String getSoundName() { return soundName; }

    public void setLoop(boolean flag) { this.looping = flag; }

    //Non-spatial (2D) methods

    public void setGain(float value) { gain = value; }
    public float getGain() { return gain; }

    // Pan is a value between -1.0f and 1.0f
    public float getBalance() {
	return 0;
    }

    public void setBalance(float flag) {
	if (loaded) {
	    if (!(flag >= -1.0f) || !(flag <= 1.0f))
		DebugLog.warn("Invalid balance value "+flag+". Value must be between -1 and 1.");
	}
    }

    public byte getSoundType() { return soundType; }


    public String toString() {
	if (player != null) {
	    int state = player.getState();
	    int targetState = player.getTargetState();
	    return "SoundPlayer: " + soundName +
		" state=" + getStateName(state) +
		" targetState=" + getStateName(targetState);
	}
	return "SoundPlayer: " + soundName + " player not created.";
    }

    /**
     * Plays the sound named by the first argument; with no argument, exits immediately.
     */
    public static void main( String[] args ) {
	if( args.length == 0 )
	    System.exit( 0 );
	new SoundPlayer(args[0].trim());
    }

    public boolean has3DSound(){
	return false;
    }

    public boolean hasEAX() {
	return false;
    }

    public  void enableEAX(boolean flag){}
    public  void setEAXEnvironment(int type){}



    //Spatial (3D) methods
    public void setPosition(float x, float y, float z, boolean static3D){}
    public void setRotation(float x, float y, float z){}
    public void setVelocity(float x, float y, float z, boolean static3D){}
    public void setConeAngles(int inner, int outer){}
    public void setConeOrientation(float x, float y, float z){}
    public void setConeOutsideVolume(long volume){}
    public void setDistance(float min, float max){}

    //Speaker configurations
    public void setSpeakerConfig(long config){}
}
