package muse.util.video.jmf;

import java.awt.Dimension;
import java.io.File;

import javax.media.ConfigureCompleteEvent;
import javax.media.Controller;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.GainControl;
import javax.media.Manager;
import javax.media.MediaEvent;
import javax.media.MediaLocator;
import javax.media.PlugInManager;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.ResourceUnavailableException;
import javax.media.StopEvent;
import javax.media.Time;
import javax.media.UnsupportedPlugInException;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import muse.client.ResourceBroker;
import muse.renderer.MediaManager;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.MediaLocation;

/**
 * VideoPlayer controls playback of a MUSE video, which can be one of the
 * AV formats supported by JMF.
 */

public class VideoPlayer implements ControllerListener, muse.util.video.VideoPlayer, KeyCodes {
    
  /**
   * This is static, and every constructor overwrites it, so all players share the last value.
   */
  public static String videoDirectory;
  
  private String  videoLocation; // with either a protocol handler or a path
  private boolean looping = false;
  private boolean shouldBePlaying = false;
  private boolean muted = true;
  private boolean loaded = false;
  private float level = 0f;
  private float gain = 0f;
  private float balance = 0f;
  private boolean hasAudio = false;
  private byte soundType = MediaManager.TYPE_EFFECT;
  private int movieWidth, movieHeight;
  private int[] maxMovieSize = new int[] {256, 256};
  private int[] frameSizeCache;
  private Processor processor;
  private GainControl gainControl = null;
  private Object stateLock = new Object();
  private boolean healthy = true;
  private GlVideoRenderer renderer;
 
  private static final Time rewindTime = new Time(0); 
  
  public VideoPlayer(String file) {

    videoDirectory = MediaLocation.getMediaDir() + "/video/";
    videoDirectory = new File(videoDirectory).getAbsolutePath();
    videoLocation = file;
  }

  /**
   * The three types of openVideo() are: (1) with a URL for streaming entries on the net,
   * (2) with a full video path, or (3) with an entry in the video folder
   */
  public int openVideo() {

    // Returns -1 for a missing local file, -5 or -8 on setup failures, and -10 once the processor
    // is prefetched and the renderer is opened.
    MediaLocator ml;

    // (1) if url, nothing to do; handler protocols not checked
    if (!videoLocation.toLowerCase().startsWith("http:") &&
	!videoLocation.toLowerCase().startsWith("ftp:") &&
	!videoLocation.toLowerCase().startsWith("rtsp:")) {
      
      // (2) if file, and no entry in video folder - return error
      String filePath;
      // A relative name must be known to the ResourceBroker under video/, when there is one, and
      // must also exist in videoDirectory.
      if (!new File(videoLocation).isAbsolute()) {
	if (ResourceBroker.getInstance() != null && ResourceBroker.getInstance().getFile("video/" + videoLocation) == null) {
	  return -1;
	}
	File file = new File(videoDirectory+File.separator+videoLocation);
	if (!file.exists())
	  return -1;
	filePath = file.getAbsolutePath();
      }
      else {
	File file = new File(videoLocation);
	if (!file.exists())
	  return -1;
	filePath = file.getAbsolutePath();
      }
      // file exists now; use its absolute path
      videoLocation = "file://" + filePath;
    }
    
    ml = new MediaLocator(videoLocation);
    if (ml == null) {
      DebugLog.printLine("Video error - Cannot build media locator from: "
			 + videoLocation);
      return -5;
    }

    // Place GlVideoRenderer plugin
    renderer = new GlVideoRenderer(videoLocation);
    
    // (3) instantiate the processor
    try {
      processor = Manager.createProcessor(ml);
    } catch (Exception e) {
      DebugLog.warnWithException("Video error - Failed to create a processor from the given url: " +
        videoLocation, e);
      return -8;
    }
    
    // Must be registered before configure(), because waitForState only wakes when controllerUpdate
    // sees a completion event.
    processor.addControllerListener(this);
    
    // Put the Processor into configured state so we can set
    // some processing options on the processor.
    processor.configure();
    // Blocks the calling thread until the processor is Configured, or until a
    // ResourceUnavailableEvent clears healthy.
    if (!waitForState(Processor.Configured)) {
      DebugLog.warn("Video error - Failed to configure the processor for " + videoLocation);
      processor.close();
      return -8;
    }

    // Set the output content descriptor to NULL
    processor.setContentDescriptor(null);

    // Query for the processor for supported formats.
    // Then set it on the tracks.
    TrackControl tracks[] = processor.getTrackControls();
    if (tracks == null) {
      DebugLog.warn("Video error - Failed to obtain track controls from the processor for " +
        videoLocation);
      processor.close();
      return -8;
    }

    TrackControl videoTrack = null;

    // If there are several video tracks, the last one is used. Any audio track enables the
    // gain-dependent sound methods.
    for (int i = 0; i < tracks.length; i++) {
      if (tracks[i].getFormat() instanceof VideoFormat)
	videoTrack = tracks[i];
      else if (tracks[i].getFormat() instanceof AudioFormat)
	hasAudio = true;
    }

    if (videoTrack == null) {
      DebugLog.warn("Video error - The input media does not contain a video track for " +
        videoLocation);
      processor.close();
      return -8;
    }

    // The size is read from the track format before playback, which is why getMediaLoadProgress
    // can report 100.
    Dimension size = ((VideoFormat)videoTrack.getFormat()).getSize();
    movieWidth = size.width;
    movieHeight = size.height;
      
    // Set the renderer's input format.
    renderer.setInputFormat(videoTrack.getFormat());
    Format supportedFormats[] = new Format[1];
    supportedFormats[0]= new RGBFormat();
		 
    //Add the GlVideoRenderer plugin
    PlugInManager.addPlugIn(renderer.getName(), renderer.getSupportedInputFormats(), supportedFormats, PlugInManager.RENDERER);

    //Commit the plugin registration
    try {
      // commit makes the addPlugIn registration permanent in the JMF plug-in registry.
      PlugInManager.commit();
    } catch (Exception ex) {
      DebugLog.warnWithException("Video error - Unable to commit video plug-in for " +
        videoLocation, ex);
      processor.close();
      return -8;
    }

    try {
      // Decoded frames of this track are delivered to the renderer's process().
      videoTrack.setRenderer(renderer);
    } catch (UnsupportedPlugInException e) {
      DebugLog.warnWithException("Video error - The process does not support renderer plug-ins " +
        videoLocation, e);
      processor.close();
      return -8;
    }

    // Prefetch the processor and wait until it is ready.
    processor.prefetch();
    // Prefetching passes through Realized, whose event triggers the loaded and auto-play handling
    // in controllerUpdate.
    if (!waitForState(Controller.Prefetched)) {
      DebugLog.warn("Video error - Failed to realize the processor for " +
        videoLocation);
      processor.close();
      return -8;
    }
    
    try {
      renderer.open();
    } catch (ResourceUnavailableException ex) {
      DebugLog.warnWithException("Video error - Failed to realize the processor for " +
        videoLocation, ex);
      return -8;
    }
    // A completed setup returns -10 rather than 0.
    return -10;
  }

  /**
   * Waits on stateLock until the processor reaches the given state or healthy becomes false.
   * Interrupts and other exceptions end the wait silently, and the current healthy flag is
   * returned.
   */
  boolean waitForState(int state) {
        
        synchronized (stateLock) {
	    
	    try {
		while (processor.getState() < state && healthy)
		    stateLock.wait();
	    } 
	    
	    catch (Exception e) {}
	}
	
	return healthy;
    }

  public void playVideo() {
    if (loaded) {
      processor.start();
      renderer.start();
    }
  }

  /**
   * Reports the requested playing state, not whether the processor is actually running.
   */
  public boolean isPlaying() {
    if (loaded)
      return shouldBePlaying;
    else
      return false;
  }

  /**
   * Clearing loaded first makes later play, stop and pause calls do nothing. This is also reached
   * from controller error events.
   */
  public synchronized void closeVideo() {
    if (loaded) {
      loaded = false;
      processor.close();
      renderer.close();
    }
  }

  /**
   * playVideoLoop does the same as playVideo but sets the looping flag,
   * so that playback restarts at the end of media.
   */
  public void playVideoLoop() {
    if (loaded) {
      looping = true;
      processor.start();
      renderer.start();
    }
  }

  public void stopVideo() {
    if (loaded) {
      looping = false;
      processor.stop();
      renderer.stop();
    }
  }

  public void pauseVideo() {
    if (loaded) {
      processor.stop();
      renderer.stop();
    }
  }

  /** Mutes audio of this video. **/
  public void muteSound(boolean muteMe) {
    // The flag is stored even when not loaded, and the RealizeCompleteEvent handler applies it
    // again.
    muted = muteMe;
    if (loaded && hasAudio && gainControl != null) {
      if (gainControl.getMute() != muted) {
	gainControl.setMute(muted);
      }
    }
  }

  /** Silences audio of this video. **/
  public void silenceSound(boolean removeFromPlayingSet) {
    if (loaded && hasAudio && loaded) {
      if (gainControl != null) {
	gainControl.setMute(removeFromPlayingSet);
      }
    }
  }

  /** Sets the audio level of this video. **/
  public void setLevel(float gainIn) {

    if (loaded && hasAudio) {
      // The 0 to 1 range is enforced only when loaded with audio. Before that, any value is stored
      // and then checked when it is applied again at realize.
      if (gainIn >= 0f && gainIn <=1f) {
	level = gainIn;
	if (gainControl != null) {
	  if (gainControl.getLevel() != level)
	    gainControl.setLevel(level);
	}
      }
      else
	DebugLog.warn("Invalid gain value " + gainIn +". Value must be between 0 and 1.");
    }
    else
      level = gainIn;
  }

  /** Sets whether the video plays upon opening. **/
  public void setShouldBePlaying(boolean shouldPlayAfterLoading) {
      shouldBePlaying = shouldPlayAfterLoading;
  }

  /** Gets the mute status. **/
  public boolean getShouldBeMuted() {
    return muted;
  }

  /** Checks if the video is loaded. **/
  public boolean isLoaded() {
      return loaded;
  }

  /** Gets the video file name. **/
  public String getVideoName() {
      return videoLocation;
  }

  /** Sets looping flag. **/
  public void setLoop(boolean loopIt) {
      looping = loopIt;
  }

  /** Sets the playback gain. **/
  public void setGain(float gain) {
    this.gain = gain;
  }

  /** Gets the current playback gain. **/
  public float getGain() {
    return gain;
  }

  /** Gets the playback balance as an offset amount from 0 (center) where -1 is left and 1 is right. **/
  public float getBalance() {
    return balance;
  }

  /** Checks the playback balance, an offset amount from 0 (center) where -1 is left and 1 is right. **/
  public void setBalance(float balance) {
    if (loaded && hasAudio) {
      if (balance >= -1f && balance <= 1f) {
      }
      else
	DebugLog.warn("Invalid balance value " + balance +". Value must be between -1 and 1.");
    }
  }

  /** Returns the sound type. **/
  public byte getSoundType() {
      return soundType;
  }

  ///////////// VideoPlayer Interface Methods ///////////////////////////////

  public byte[] getBytes() {
    // Returns the renderer's single byte array, which is overwritten on every call.
    return renderer.convertFrame();
  }

  public void setVideoVisible(boolean status) {
    // While disabled, the renderer drops frames and does not size its buffers.
    renderer.enabled = status;
  }

  public boolean newFrameArrived() {
    // True once the renderer holds a frame that getBytes has not converted yet.
    return renderer.frameReady;
  }

  /** Returns the movie width. **/
  public int getMovieWidth() {
    return movieWidth;
  }

  /** Returns the movie height. **/
  public int getMovieHeight() {
    return movieHeight;
  }

  public void setMaxMovieSize(int[] movieSize) {
    maxMovieSize = movieSize;
  }

  /**
   * Returns 100 - the size of the video is read during open.
   */
  public int getMediaLoadProgress() {
    return 100;
  }

  /** Handle the different controller events by reporting error or setting the appropriate state **/
  public void controllerUpdate(ControllerEvent evt) {
    
    // EndOfMediaEvent is a StopEvent, so it must be tested before the StopEvent branch. Otherwise
    // looping would be cleared before the restart.
    if (evt instanceof EndOfMediaEvent) {	
      processor.setMediaTime(rewindTime);
      if (looping)
	playVideo();
    }     
    else if (evt instanceof ControllerErrorEvent) {
      DebugLog.warn("ControllerErrorEvent: " + ((MediaEvent)evt).toString() + " for video: " + videoLocation);
      closeVideo();
      // Clearing healthy wakes waitForState with a failure, so openVideo returns -8.
      synchronized (stateLock) {
	healthy = false;
	stateLock.notifyAll();
      }
    }
    else if (evt instanceof StopEvent) {
      // Every other stop, including one from pauseVideo, clears looping and rewinds to the start.
      looping = false;
      processor.setMediaTime(rewindTime);
      processor.prefetch();
    }
    else if (evt instanceof RealizeCompleteEvent) {
	// Set before the calls below, because they do nothing while loaded is false.
	loaded = true;
        gainControl = processor.getGainControl();
	// Just to make sure these tell the truth
	muteSound(muted);
	setLevel(level);
	if (shouldBePlaying) {
	    if (looping) {
		playVideoLoop();
	    }
	    else {
		playVideo();
	    }
	}
    }
    else if (evt instanceof ConfigureCompleteEvent ||
	     evt instanceof RealizeCompleteEvent ||
	     evt instanceof PrefetchCompleteEvent) {
	synchronized (stateLock) {
	    healthy = true;
	    stateLock.notifyAll();
	}
    }
    else if (evt instanceof ResourceUnavailableEvent) {
        // Clearing healthy wakes waitForState with a failure, so openVideo returns -8.
        DebugLog.warn("ControllerErrorEvent: " + ((MediaEvent)evt).toString() + " for Video: " + videoLocation);
	synchronized (stateLock) {
	    healthy = false;
	    stateLock.notifyAll();
	}
    }
  }
}
