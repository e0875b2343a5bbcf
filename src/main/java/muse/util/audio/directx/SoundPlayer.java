/*
 * Wraps one native DirectX sound handle. openSession loads and initializes the native library
 * until that succeeds once, openSound loads a .wav or .mp3 file into soundHandle, and the play,
 * stop, pause, volume and balance methods call native code only while loaded is true. Level and
 * mute state are kept in Java, so settings made before loading are applied once the file loads,
 * and a play requested through setShouldBePlaying starts then. With a listener attached, starting
 * playback queues a pending event and registers with Renderer3, whose later controllerUpdate(null)
 * calls deliver that event once playback has stopped.
 */
package muse.util.audio.directx;

import java.io.File;
import java.util.Vector;

import muse.texture.RenderApi;
import muse.client.ResourceBroker;
import muse.renderer.MediaManager;
import muse.renderer.Renderer3;
import muse.util.NativeCodeListener;
import muse.util.Log;
import muse.util.audio.AudioEventListener;
import muse.util.audio.AudioEvent;
import muse.util.KeyCodes;
import muse.util.DebugLog;

public class SoundPlayer implements muse.util.audio.SoundPlayer, KeyCodes {
  /**
   * Remembered so that pause calls and a deferred play in openSound know whether to loop.
   */
  private boolean loop = false, loaded = false, paused = false;
  
  private boolean isWindows;
  /**
   * Handle returned by loadURL, where -1 means the load failed; it is meaningful only after a
   * successful openSound.
   */
  private long soundHandle;
  
  private AudioEventListener audioEventListener = null;
  /**
   * Volume from 0 to 1, applied natively when not muted and kept while unloaded so that openSound
   * can apply it.
   */
  private float level = 1.0f;
  /**
   * When true, a successful openSound starts playback at once, looping if loop is set.
   */
  private boolean shouldBePlaying = false;
  private boolean muted = false;
  private float gain = 1.0f;
  private float pan = 0.0f;
  /**
   * Created by registerForEvents and delivered by controllerUpdate(null) once the sound stops;
   * null means nothing is waiting.
   */
  private AudioEvent pendingEvent;
  private boolean hasAudioListener;
  /**
   * AudioEventListener objects that receive every event passed to controllerUpdate; filled only by
   * openSound(listener) after a successful load.
   */
  private Vector listeners = new Vector();

  /**
   * Shared by all players: only the first openSession whose initialization completes sets this,
   * and later calls skip loading.
   */
  private static boolean nativeInitialized = false;
  private String soundName;
  private byte soundType;

	
  private native long loadURL(String theLocation, byte loc_sourceType) ;
  private native void playSound (long theSound, boolean loop);
  private native void stop(long theSound);
  private native boolean init(int sessionid);
  private native void setVolume(long theSound, float theVolume);
  private native void closeSound(long theSound);
  private native boolean isPlaying(long theSound);
  private native void setBalance(long theSound, float theBalance);
  private native float getBalance(long theSound);
  private native void pause(long theSound, boolean shouldPause, boolean loop);
  private native boolean has3DSound(int sessionid);				// returns true if this machine supports 3D sound
  private native boolean hasEAX(int sessionid);					// returns true if EAX is supported
  private native void enableEAX(int sessionid, boolean isEnabled);      // turns EAX on or off
  private native void setEAXEnvironment(int sessionid, int environment);

  private native void setPosition(long theSound, float x, float y, float z, boolean isAbsolute);
  private native void setRotation(long theSound, float ax, float ay, float az);
  private native void setVelocity(long theSound, float vx, float vy, float vz, boolean absVelocity);
  private native void setConeAngles(long theSound, int inside, int outside);
  private native void setConeOrientation(long theSound, float x, float y, float z);
  private native void setConeOutsideVolume(long theSound, long v);
  private native void setDistance(long theSound, float minDist, float maxDist);  // Min and max distances
  private native boolean addNativeCodeListener(int sessionid, Object listener);
  private native void removeNativeCodeListener(int sessionid, Object listener);
  private native void setSpeakerConfig(int sessionid, long speakerConfig);
  private native void setNativeFrequency(long theSound, long frequency);

  /**
   * Effect-type sounds start muted with level and gain at zero, so they stay silent until unmuted
   * and given a level.
   */
  public SoundPlayer(String soundName, byte soundType) {
    this.soundName = soundName;
    this.soundType = soundType;
    if (soundType == MediaManager.TYPE_EFFECT) {
      muted = true;
      this.level = 0.0f;
      this.gain = 0.0f;
    }
    pendingEvent = null;
  }

  public int openSound() {
    // The extension check ignores case, so "A.WAV" passes; any other file returns -3 before any
    // native call.
    if (!(soundName.toLowerCase().endsWith(".wav") || soundName.toLowerCase().endsWith(".mp3"))) {
      DebugLog.warn(soundName + " is in a unsupported sound format.  Only .wav or .mp3 files are supported.");
      return -3;
    }
    
    // When a ResourceBroker exists, the file must be known under sounds/ or the method returns -1,
    // as for a missing file.
    if(ResourceBroker.getInstance() != null) {
          if(ResourceBroker.getInstance().getFile("sounds/"+soundName) == null) {
        	  return -1;
          }
    }

    soundHandle = loadURL(MediaManager.soundPath + soundName, soundType);
    // On a failed load, whether the file exists separates an unopenable file (-8) from a missing
    // one (-1).
    if (soundHandle == (long) -1) {
      File f = new File(MediaManager.soundPath + soundName);
      if (f.exists()) {
        Log.logWarning(soundName+" was found, but could not be opened.");
        return -8;
      }
      else {
        Log.logWarning(soundName+" was not found on your computer.");
        return -1;
      }
    }
    else {
      // loaded must be true before muteSound and setLevel run, since both change the native volume
      // only when loaded; muteSound applies the stored level or zero, and setLevel then makes no
      // call because the level is unchanged.
      loaded = true;
      muteSound(muted);
      setLevel(level);
      if (shouldBePlaying) {
        if (loop) {
          playSoundLoop();
        }
        else {
          playSound();
        }
      }
    }

    // -10 is the success code; openSound(listener) tests for exactly this value.
    return -10;
  }

  /**
   * The listener is kept as audioEventListener even when loading fails, but it joins listeners and
   * enables event registration only on -10.
   */
  public int openSound(AudioEventListener listener) {
    audioEventListener = listener;
    int errorCode = openSound();
    if (errorCode == -10) {
      listeners.addElement(listener);
      hasAudioListener = true;
    }
    return errorCode;
  }

  public int openSession() {
    // A failure leaves nativeInitialized false so the next call retries; both an Exception and a
    // linkage error give -1.
    if (nativeInitialized == false) {
      try {
        initNativeLibrary();
        DebugLog.debugPrint("SoundPlayer[directx]: native code initialized");
      }
      catch (Exception e) {
        DebugLog.warn("Error " + e.toString());
        return -1;
      }
      catch (UnsatisfiedLinkError e) {
        DebugLog.warn("Error " + e.toString());
        return -1;
      }
    }

    // A null path becomes "/" so that openSound's concatenation does not put "null" in front of
    // the file name.
    if (MediaManager.soundPath == null) {
      DebugLog.debugPrint("SoundPlayer[directx]: MediaManager.soundDIr == null");
      MediaManager.soundPath = "/";
    }
    return 0;
  }

  public void playSound() {
    if (loaded) {
      loop = false;
      // Listeners hear the event before the native play call; registerForEvents then queues the
      // completion event.
      controllerUpdate(new AudioEvent(soundName, 3));
      playSound(soundHandle,  loop);
      if (hasAudioListener) {
        registerForEvents();
      }
    }
  }
  
  /**
   * Clearing loaded makes the loaded-guarded methods ignore the handle afterwards, and a second
   * call does nothing.
   */
  public synchronized void closeSound() {
	  if (loaded) {
	      closeSound(soundHandle);
		  loaded = false;
	  }
  }

  public void playSoundLoop() {
    if (loaded) {
      loop = true;
      controllerUpdate(new AudioEvent(soundName, 3));
      playSound(soundHandle, loop);
      if (hasAudioListener) registerForEvents();
    }
  }

  public void stopSound() {
    if (loaded) {
      loop = false;
      controllerUpdate(new AudioEvent(soundName, 4));
      stop(soundHandle);
    }
  }

  public void pauseSound(boolean shouldPause) {
    // Pausing requires the sound to be playing, and resuming happens only if this object did the
    // pause, so resuming a sound that was never paused does nothing.
    if (shouldPause && loaded && isSoundPlaying()) {
      pause(soundHandle, shouldPause, loop);
      paused = true;
    }
    if (shouldPause == false && paused) {
      pause(soundHandle, shouldPause, loop);
      paused = false;
    }
  }

  /**
   * The flag is kept even when not loaded so that openSound can reapply it.
   */
  public void muteSound(boolean muteIt) {
    muted = muteIt;
    if (loaded) {
      if (muteIt) {
        setVolume(soundHandle, 0.0f);                                 
      }
      else {
          setVolume(soundHandle, this.level); 
       }
    }
  }

  /**
   * Silencing is temporary and leaves muted unchanged; lifting it restores zero if muted, else the
   * stored level.
   */
  public void silenceSound(boolean silence) {
    if (loaded) {
      if (silence) {
        setVolume(soundHandle, 0.0f);
      }
      else if (muted) {
        setVolume(soundHandle, 0.0f);
      }
      else {
        setVolume(soundHandle, this.level);
      }
    }
  }

  public void setLevel(float newLevel) {
    if (loaded) {
      // Once loaded, out-of-range values are rejected with a warning, and so is NaN because its
      // comparisons are false; before loading, any value is stored unchecked.
      if (!(newLevel >= 0.0f && newLevel <= 1.0f)) {
        DebugLog.warn("Invalid gain value " + newLevel + ". Value must be between 0 and 1 for "+soundName);
      }
      else {
        // An unchanged level skips the native call; a new level is stored even when muted and is
        // applied on unmute.
        if (newLevel != level) {
          level = newLevel;
          if (!muted) setVolume(soundHandle, level);
        }
      }
    }
    else {
      level = newLevel;
    }
  }

  public AudioEventListener getAudioEventListener() {
    return audioEventListener;
  }

  /**
   * A null event is a poll: when a completion event is pending and the loaded sound has stopped,
   * the player removes itself from Renderer3, delivers the event to each listener and clears it,
   * so it is sent only once. A non-null event goes straight to every listener, and with no
   * listeners neither case does anything.
   */
  public void controllerUpdate(AudioEvent audioEvent) {
    if (listeners.size() > 0) {
      if (audioEvent == null) {
        if (loaded && pendingEvent != null && !isSoundPlaying()) {
          // We're done playing so send the message 
          Renderer3.getInstance().removeSound(this);
          for (int i = 0; i < listeners.size(); i++) {
            ((AudioEventListener)listeners.elementAt(i)).controllerUpdate(pendingEvent);
          }
          pendingEvent = null;
        }
      }
      else {
        for (int i = 0; i < listeners.size(); i++) {
          ((AudioEventListener)listeners.elementAt(i)).controllerUpdate(audioEvent);
        }
      }
    }
  }

  public void setShouldBePlaying(boolean shouldPlay) {
    shouldBePlaying = shouldPlay;
  }

  public boolean getShouldBeMuted() {
    return muted;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public String getSoundName() {
    return soundName;
  }

  public void setLoop(boolean shouldLoop) {
    loop = shouldLoop;
  }
  
  public void setGain(float gain) {
    this.gain = gain;
  }
  
  public float getGain() {
    return gain;
  }
  
  public float getBalance() {
     return getBalance(soundHandle);
  }

  public void setBalance(float balance) {
    if (loaded) {
      // Balance runs from -1 to 1; out-of-range values are rejected with a warning, and calls made
      // before loading are ignored.
      if (!(balance >= -1.0f && balance <= 1.0f)) {
        DebugLog.warn("Invalid balance value " + balance + " for "+ soundName+ ". Value must be between -1 and 1.");
      }
      else setBalance(soundHandle, balance);
    }
  }

  public byte getSoundType() {
    return soundType;
  }

  private void initNativeLibrary() throws Exception {
    String s = System.getProperty("os.name");
    // isWindows decides in loadNativeLibrary whether any DLL path is chosen at all.
    if (s.startsWith("Wind")) {
      isWindows = true;
    }
    else {
      isWindows = false;
    }

    s = System.getProperty("java.vm.name");
    // Under a VM whose name contains gcj no library is loaded here, but init is still called.
    int index = s.indexOf("gcj");
    if(index != -1) System.out.println("SoundPlayer[directx]: running under gcj...");
    else loadNativeLibrary();
    
    // A false init result throws, leaving nativeInitialized false; a missing native method only
    // causes a warning, and initialization continues.
    try {
    	if(!init(MediaManager.sessionId))
    		throw new Exception("Directx sound library could not be initialized.");
    }
    catch(NoSuchMethodError e) {
    	DebugLog.warn("SoundPlayer(DirectX).libraryInitialize: no method named "+e.getMessage()+" was found");
    }

    // see if we have a 3D sound card
    if (has3DSound(MediaManager.sessionId)) {
      MediaManager.soundsPreloaded = true;
    }

    // see if EAX is supported
    if (hasEAX(MediaManager.sessionId)) {
      MediaManager.videosPreloaded = true;
    }

    DebugLog.debugPrint("SoundPlayer(DirectX): 3D Sound support="+MediaManager.soundsPreloaded);
    DebugLog.debugPrint("SoundPlayer(DirectX): 3D EAX support=  "+ MediaManager.videosPreloaded);
    nativeInitialized = true;
  }

  private void loadNativeLibrary() {
    System.getProperties();
    String userdir = System.getProperty("user.dir");
    // Appends a separator unless the directory already ends in either kind of slash, so the
    // relative DLL paths join correctly.
    if ((userdir.endsWith("/") | userdir.endsWith("\\")) == false) {
      userdir += File.separator;
    }

    String jniPath = null;
    String libPath = null;
    // Each branch picks a preferred path under lib/ and a fallback under muse/jni/sound/; the
    // first two branches pick the same files.
    if ( isWindows ) {
        if(RenderApi.supportsApi(4)) {
            DebugLog.debugPrint( "SoundPlayer: loading dx8 sound dll" );
            jniPath = new String( userdir + "muse/jni/sound/sound8.dll" );
            libPath = new String( userdir + "lib/sound8.dll" );
        } else if(RenderApi.supportsApi(8)) {
            DebugLog.debugPrint( "SoundPlayer: loading dx8 sound dll (for DX9 graphic API)" );
            jniPath = new String( userdir + "muse/jni/sound/sound8.dll" );
            libPath = new String( userdir + "lib/sound8.dll" );
        } else {
            DebugLog.debugPrint( "SoundPlayer: loading dx7 sound dll" );
            jniPath = new String( userdir + "muse/jni/sound/sound.dll" );
            libPath = new String( userdir + "lib/sound.dll" );
        }
    }
    else {
      DebugLog.warn("Sound library not supported");
      return;
    }

    // The lib/ copy is used when it exists; a load failure is passed to Log.logFatalException
    // rather than rethrown here.
    try {
        File theFile = new File( libPath );
        if ( theFile.exists() )
            System.load( libPath );
        else
            System.load( jniPath );
    }
    catch (UnsatisfiedLinkError e) {
      Log.logFatalException("Couldn't load Sound library!", e);
    }
  }

  /**
   * Creates the event that controllerUpdate(null) later delivers and adds this player to
   * Renderer3, which controllerUpdate removes it from again on delivery.
   */
  private void registerForEvents() {
    pendingEvent = new AudioEvent(soundName, 1);
    muse.renderer.Renderer3.getInstance().addSound(this);
  }

  public boolean isSoundPlaying() {
    // An unloaded player reports false without a native call.
    if(!this.loaded) return false;
    return isPlaying(soundHandle);
  }

  public int getMediaLoadProgress() {
    return 100;
  }
  
  
  /**
   * args[0] is the file path, an optional "loop" plays for 300 seconds, and an optional third
   * argument sets the frequency.
   */
  public static final void playFromCommandLine(String args[]) {
	  long Frequency=44100, HighFrequency=44100;

      if(args.length != 1 && args.length != 2 && args.length != 3) {
        System.out.println("Usage:  SoundPlayer <soundfile> [loop] [frequency between 100 and 100000");
        System.out.println("'loop' will play the sound for 300 seconds (5 minutes)");
        System.exit(-1);
      }

      File f = new File(args[0]);
      if(!f.exists()) {
        System.out.println("Sound file \"" + args[0] + "\" does not exist");
        System.exit(-2);
      }

      // An empty sound path makes openSound use args[0] exactly as given.
      MediaManager.soundPath = "";
      SoundPlayer soundp = new SoundPlayer(args[0], MediaManager.TYPE_PERMANENT);
      soundp.openSession();
      soundp.openSound();
      
      if( args.length == 3 ) {
		  // The third argument is both the starting frequency and the top of the sweep.
		  HighFrequency = ( Frequency = Long.valueOf( args[ 2 ] ).longValue() );
          soundp.setFrequency( HighFrequency );
      }

      if(args.length > 1 && args[1].equals("loop")) {	// loop for a while, then quit
        soundp.playSoundLoop();
        long endTime = System.currentTimeMillis() + 300*1000;
        if( args.length == 3 ) {
            long Delta = 100;
            while ( System.currentTimeMillis() < endTime ) {
                soundp.setFrequency( Frequency );
                // The sweep rises by 100 every 25 ms until it reaches the high value, then falls
                // by 150 to 22050, then rises by 150. For example, with a high value of 44100 the
                // first step gives 44200, which is clamped to 44100 with Delta set to -150.
                if ( ( Frequency += Delta ) > HighFrequency ) { Frequency = HighFrequency; Delta = -150; }
                else if ( ( Frequency ) < 22050 ) { Frequency = 22050; Delta = +150; }
                try { Thread.sleep( 25 ); }
                catch ( Exception e ) { }
            }
        }
        // Sleeps through whatever remains of the 300 seconds; after a sweep, little or nothing is
        // left.
        try { Thread.sleep(Math.max(0, endTime - System.currentTimeMillis())); }
        catch (Exception e) { }
      }
      else {	// loop till the sound ends, then exit
        soundp.playSound();
        // Polls every 500 ms until the native side reports that the sound has stopped.
        while(soundp.isSoundPlaying()) {
          try { Thread.sleep(500); }
          catch (Exception e) { }
        }
      }
      
      soundp.closeSound();
  }
  
  /**
   * Listeners are registered per MediaManager session rather than per sound handle;
   * AudioSessionManager uses this to route native messages to its log.
   */
  boolean addListener(NativeCodeListener nativeCodeListener) {
    return addNativeCodeListener(MediaManager.sessionId, nativeCodeListener);
  }
  
  void removeListener(NativeCodeListener nativeCodeListener) {
     removeNativeCodeListener(MediaManager.sessionId,nativeCodeListener);
  }
  
  /**
   * Reports no support whatever the hardware; the native capability checks run only during library
   * initialization.
   */
  public boolean has3DSound(){
  	  return false;
  }
 
  public boolean hasEAX() {
 	  return false;
  }
 
  public void enableEAX(boolean isEnabled) {
  }
  
  public void setEAXEnvironment(int environment) {
  }
  
  public void setPosition(float x, float y, float z, boolean isAbsolute){
  }
  
  public void setRotation(float ax, float ay, float az){
  }
  	
  public void setVelocity(float vx, float vy, float vz, boolean abs){
  }
  
  public void setConeAngles(int inside, int outside){
  }
	
  public void setConeOrientation(float x, float y, float z){
  }
	
  public void setConeOutsideVolume(long cone_volume){
  }
	
  public void setDistance(float far, float rear){
  }
  
  /**
   * Applies to the whole session rather than to this sound.
   */
  public void setSpeakerConfig(long speakerConfig) {
    setSpeakerConfig(MediaManager.sessionId, speakerConfig);
  }

  /**
   * Changes this sound's native playback frequency; playFromCommandLine uses it for its sweep.
   */
  public void setFrequency(long frequency) {
    setNativeFrequency(soundHandle, frequency);
  }
}
