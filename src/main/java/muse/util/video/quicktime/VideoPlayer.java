package muse.util.video.quicktime;

import java.awt.Dimension;
import java.io.File;

import muse.client.ResourceBroker;
import muse.renderer.MediaManager;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.MediaLocation;

import quicktime.QTException;
import quicktime.app.audio.AudioMediaControl;
import quicktime.app.image.QTImageProducer;
import quicktime.app.players.MoviePlayer;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.PixMap;
import quicktime.qd.QDConstants;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieDrawingComplete;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.FlashMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.StreamMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.RawEncodedImage;

/**
 * <p>
 * Swing video player based on the QTJ API, making use of the QTImageProducer class to create a RawImage which can be displayed in any swing component.
 * Here's an example of code
 * <p>
 * VideoPlayer vp = new VideoPlayer("acrobat.avi"); int error = vp.openVideo();
 * <p>
 * QTImageProducer imageProducer = new QTImageProducer(vp.getPlayer(), new Dimension(vp.getMovieWidth(),vp.getMovieHeight()));
 * <p>
 * vp.setImageProducer(imageProducer);
 * <p>
 * vp.setVideoVisible(true);
 * <p>
 * vp.silenceSound(false);
 * <p>
 * vp.playVideo();
 * <p>
 * To stop the video, clean up and close the session, do this:
 * <p>
 * vp.stopVideo(); vp.closeVideo(); QTSession.close();
 * 
 */
public class VideoPlayer implements MovieDrawingComplete, QDConstants, StdQTConstants, muse.util.video.VideoPlayer, KeyCodes {
	
	/** Directory holding the local video files */
	public static String videoDir;
	// Quicktime stuff
	private QTImageProducer imageProducer;
	private Movie movie;
	private MoviePlayer player;
	private QDGraphics gWorld;
	private PixMap pixMap;
	private RawEncodedImage rawImage;
	// guards the pixel arrays and the newFrame flag
	private Object frameLock = new Object();
	private byte[] rgbBytes;
	private int[] pixels;

	
	/** The state of the newFrame instance variable is accessed by several threads */
	private volatile boolean newFrame = false;

	private boolean videoVisible = false;

	private String videoName;

	//Movie related parameters
	private int movieWidth, movieHeight;
	/**
	 * Width then height of the box that fitRect scales every opened movie into, keeping its aspect
	 * ratio. The fitted size, not the source size, sets the buffers and what
	 * getMovieWidth/getMovieHeight return.
	 */
	private int[] maxMovieSize = new int[] { 256, 256 };
	private boolean rtsp = false;

	private long timestamp;

	/** Instance variable, the sound type */
	private byte soundType = MediaManager.TYPE_EFFECT;

	// Control parameters
	/** True if we want to stream the video again when it ends */
	private boolean loop = false;

	/** True if we want the video to be playing even if it has not been loaded yet */
	private boolean shouldBePlaying = false;

	/** True if we would like the video to be muted even if it has not been loaded yet */
	private boolean shouldBeMuted = true;

	/** Private instance variable to indicate if the video has been loaded by Quicktime */
	private boolean loaded = false;

	/** Local instance variables to compute the gain */
	private float level = 0;
	/** Local instance variables to compute the gain */
	private float gain = 0;
	/** Local instance variables to set the balance on stereo speakers */
	private float balance = 0;
	private AudioMediaControl audioControl;
	private boolean hasAudio;
	
	/**
	 * 
	 * @param videoName
	 *            the file name of the video to play
	 */
	public VideoPlayer(String videoName) {
		
	    // The static directory is rewritten by every construction, so all instances share the last
	    // value computed here.
	    videoDir = MediaLocation.getMediaDir()+"/video/";
		videoDir = new File(videoDir).getAbsolutePath();
		
		this.videoName = videoName;
	}

	/**
	 * Opens a Quicktime video. You must close the video by calling the closeVideo() method
	 * 
	 * Returns an int for possible error codes:
	 * 
	 * -10 the video was opened, -1 the video file does not exist or is not available as a resource, -5 invalid video url,
	 * -8 Quicktime error while opening the video
	 * 
	 */
	public int openVideo() {

		try {

			hasAudio = false;

			//Open a file
			rtsp = videoName.toLowerCase().startsWith("rtsp:");
			// Names with these schemes, matched case-insensitively, go through a DataRef; anything
			// else is taken as a file path.
			if (videoName.toLowerCase().startsWith("http:") || videoName.toLowerCase().startsWith("ftp:")
					|| videoName.toLowerCase().startsWith("file:") || rtsp) {
				DataRef ref;
				try {
					ref = new DataRef(videoName);
				} catch (QTException e) {
					// bad movie name
					DebugLog.warn("The following video url:  " + videoName + " is invalid. " + e.toString());
					return -5;
				}
				movie = Movie.fromDataRef(ref, 1);
			}

			else {

				//Get the file descriptor for the video

				File file;
				String filePath;
				//Check if we have a local file or a ressource
				if (new File(videoName).isAbsolute()) {
					//Local File
					file = new File(videoName);
					if (!file.exists()) {
						return -1;
					}
					filePath = file.getAbsolutePath();
				}

				else {
					//Try to see if the video is among our ressource, if so, get a file descriptor for it now.
					if (ResourceBroker.getInstance()!=null && ResourceBroker.getInstance().getFile("video/" + videoName)==null)
							return -1;
					
					// Relative names resolve against videoDir. When a ResourceBroker exists it
					// must also report the file under "video/"; otherwise only the disk check
					// applies.
					file = new File(videoDir + File.separator + videoName);
					if (!file.exists())
						return -1; 
					filePath = file.getAbsolutePath();
				}
				movie = Movie.fromFile(OpenMovieFile.asRead(new QTFile(filePath)));

			}

			player = new MoviePlayer(movie);
			TaskAllMovies.addMovieAndStart();

			// get the display info
			QDRect rect = fitRect(player.getDisplayBounds(), maxMovieSize);

			// set the drawing dimensions
			gWorld = new QDGraphics(rect);

			// Get all tracks
			Track indTrack;
			Media media;
			int nbTracks = movie.getTrackCount();
			// Track indices run from 1 to the count. The post-decrement visits them last to first,
			// so with several sound tracks audioControl ends on the lowest-numbered one.
			while (nbTracks > 0) {
				indTrack = movie.getIndTrack(nbTracks--);
				media = indTrack.getMedia();
				if (media instanceof SoundMedia) {
					hasAudio = true;
					audioControl = new AudioMediaControl(media);

				} else if (media instanceof VideoMedia) {

					// set track dimension
					indTrack.setDimensions(new Dimension(rect.getWidth(), rect.getHeight()));
				} else if (media instanceof StreamMedia) { // streamed media carries both picture and sound
					indTrack.setDimensions(new Dimension(rect.getWidth(), rect.getHeight()));
					audioControl = new AudioMediaControl(media);
					hasAudio = true;
				} else if (media instanceof FlashMedia) {

					// set track dimension
					indTrack.setDimensions(new Dimension(rect.getWidth(), rect.getHeight()));
				}

			}

			// set the player gworld
			player.setGWorld(gWorld);

			// cache the graphics world info
			movieWidth = rect.getWidth();
			movieHeight = rect.getHeight();
			pixMap = gWorld.getPixMap();
			synchronized (frameLock) {
				// One int per pixel for the callback copy and three bytes per pixel for getBytes.
				// A 256x204 frame gives 52224 ints and 156672 bytes.
				rgbBytes = new byte[movieWidth * movieHeight * 3];
				pixels = new int[movieWidth * movieHeight];
			}

			// Registered only after the buffers exist, since execute copies into pixels on every
			// drawn frame.
			movie.setDrawingCompleteProc(0, this);

			// Must come before the two calls below. setLevel and muteSound only reach the player
			// once loaded is true, which is how settings made before opening get applied.
			markLoaded();

			//Apply initial settings
			setLevel(level);
			muteSound(shouldBeMuted);

			return -10;

		} catch (QTException ex) {
			DebugLog.warnWithException("Quicktime error -  Problem in openVideo method for video " + videoName, ex);
			// Any failure leaves loaded false, so every control method stays a no-op.
			return -8;
		}
	}

	private void markLoaded() {
		newFrame = false;
		loaded = true;
	}
	
	/**
	 * 
	 * @return True if a new frame has been grabed, otherwise false
	 */
	public boolean newFrameArrived() {
		return newFrame;
	}
	
	/**
	 * 
	 * @param videoVisible
	 *            set it to true if the video is to be shown in Swing
	 */
	public void setVideoVisible(boolean videoVisible) {
		this.videoVisible = videoVisible;
	}

	/**
	 * Sets the image producer for swing.
	 * 
	 * @param imageProducer
	 *            the image producer
	 */
	void setImageProducer(QTImageProducer imageProducer) {
		this.imageProducer = imageProducer;
	}

	/**
	 * The execute() method is called by the Quicktime API.
	 */
	public int execute(Movie m) {

		// Called after each frame is drawn. Pixels are copied only while visible, and errors are
		// logged rather than passed back into the QuickTime callback. The return value is always
		// 0.
		if (videoVisible) {

			// make sure we don't throw any exception
			try {

				if (imageProducer != null)
					imageProducer.updateConsumers(null);

				pixMap.lock(); //We need to lock the pimap here since we're editing the pixels instance variable

				rawImage = pixMap.getPixelData();

				synchronized (frameLock) {
					// The copy and the flag are set together under frameLock, so getBytes never
					// reads a partly copied frame.
					rawImage.copyToArray(0, pixels, 0, pixels.length);
					// signal we have arrived
					newFrame = true;
				}

				pixMap.unlock(); //Also need to unlock

			} catch (Exception ex) {
				DebugLog.warnWithException("Quicktime error -  Problem in execute method", ex);
			}

		}
		return 0;
	}

	/**
	 * 
	 * @return the Quicktime player being used
	 */
	MoviePlayer getPlayer() {
		return player;
	}

	/**
	 * Once a Quicktime video has been loaded successfully, this method can be called to bring the video on the screen. Never forget, for the continuity
	 * of the user 's experience, to match every image production (and therefore VideoPlayer) with this method's twin, closeVideo()
	 */
	public void playVideo() {

		if (loaded)
			try {
				// Starting only from rate 0 means a second call during playback leaves the speed
				// unchanged.
				if (player.getRate() == 0)
					player.setRate(1);
			} catch (StdQTException ex) {
				DebugLog.warn("Quicktime error - Unable to playVideo() for " + videoName);
			}

	}

	/**
	 * 
	 * @return true if the video is playing, and false otherwise.
	 */
	public boolean isPlaying() {

		if (loaded) {
			try {
				if (player.getRate() != 0)
					return true;
				else
					return false;
			} catch (Exception ex) {
				return false;
			}
		} else
			return false;

	}

	/**
	 * Closes the video and stops it.
	 */
	public synchronized void closeVideo() {

		if (loaded) {
			// Cleared first so the other control methods become no-ops during and after closing.
			loaded = false;
			loop = false;

			try {
				// pause only, so the movie position is not reset
				if (player.getRate() != 0)
					player.setRate(0.0f);

				movie.abortPrePreroll(-1);
				TaskAllMovies.removeMovie();
			} catch (QTException e) {
				DebugLog.warn("Quicktime error - Unable to stopVideo() before closing it for " + videoName);
			}
			try {
				// Separate try so the callback is removed even when stopping the movie failed.
				movie.removeDrawingCompleteProc();
			} catch (QTException e) {
				DebugLog.warn("Quicktime error - Unable to remove callbacks for " + videoName);
			}
		}

	}

	/**
	 * Once a Quicktime video has been loaded successfully, this method can be called to bring the video on the screen in loop. Never forget, for the
	 * continuity of the user 's experience, to match every image production (and therefore VideoPlayer) with this method's twin,
	 * closeVideo(). Calling this method does not change level, balance, gain or mute settings.
	 * 
	 */
	public void playVideoLoop() {
		if (loaded)
			try {
				// Loop mode is set only when starting from a stop; calling this on a playing movie
				// does not switch it to looping.
				if (player.getRate() == 0) {
					loop = true;
					// time base flag 1: loop playback
					player.getTimeBase().setFlags(1);
					player.setRate(1);
				}
			} catch (QTException ex) {
				DebugLog.warn("Quicktime error - Unable to playVideoLoop() for " + videoName);
			}

	}

	/**
	 * Stops the video, or does "nothing" if the video is already stopped. The video will be set to the beginning.
	 */
	public void stopVideo() {

		if (loaded)
			try {
				loop = false;
				// Only a running movie is rewound and has its time base flags cleared. At rate 0
				// the position and flags stay as they are.
				if (player.getRate() != 0) {
					player.getTimeBase().setFlags(0);
					player.setRate(0);
					player.setTime(0);
				}
			} catch (QTException ex) {
				DebugLog.warn("Quicktime error - Unable to stopVideo() for " + videoName);
			}
	}

	/**
	 * Pause the video, or does "nothing" if the video is already paused.
	 */
	public void pauseVideo() {
		if (loaded)
			try {
				if (player.getRate() != 0)
					player.setRate(0);

			} catch (QTException ex) {
				DebugLog.warn("Quicktime error - Unable to pauseVideo() for " + videoName);
			}
	}

	/**
	 * 
	 * Mute or unmute the sound. This method can be called even if the video has not been loaded yet
	 * 
	 * @param shouldBeMuted
	 *            set to true to mute the sound
	 */
	public void muteSound(boolean shouldBeMuted) {
		// Stored before the loaded check so openVideo can apply it once the movie is open.
		this.shouldBeMuted = shouldBeMuted;

		if (loaded)
			if (hasAudio)
				try {
					if (player.isMuted() != this.shouldBeMuted)
						player.setMuted(this.shouldBeMuted);
				} catch (QTException ex) {
					DebugLog.warn("Quicktime error - Unable to muteSound() for " + videoName);
				}
	}

	/**
	 * Mute or unmute the sound
	 * 
	 * @param mute
	 *            set to true to mute the sound
	 */
	public void silenceSound(boolean mute) {

		// Unlike muteSound, this does not record the setting, so a later openVideo does not
		// reapply it.
		if (loaded) {
			if (hasAudio)
				try {
					player.setMuted(mute);
				} catch (QTException ex) {
					DebugLog.warn("Quicktime error - Unable to silenceSound() for " + videoName);
				}
		}
	}

	/**
	 * Set the sound level. This method can be called even if the video has not been loaded yet
	 * 
	 * @param level
	 *            a float between 0 and 1
	 * 
	 */
	public void setLevel(float level) {

		if (loaded && hasAudio) {
			try {
				// The 0..1 range is checked only here. Before loading, any value is stored and is
				// checked when openVideo passes it back in. An out-of-range value leaves the
				// previous level in place.
				if (level >= 0 && level <= 1f) {
					this.level = level;
					if (player.getVolume() != level)
						player.setVolume(this.level);
				} else
					DebugLog.warn("Invalid gain value " + level + ". Value must be between 0 and 1f.");

			} catch (QTException ex) {
				DebugLog.warn("Quicktime error - Unable to setLevel() for " + videoName);
			}
		} else
			this.level = level;

	}

	/**
	 * Direct Setter for the shouldBePlaying instance variable
	 * 
	 * @param shouldBePlaying
	 */
	public void setShouldBePlaying(boolean shouldBePlaying) {
		this.shouldBePlaying = shouldBePlaying;
	}

	/** Direct Getter for the shouldBeMuted instance variable */
	public boolean getShouldBeMuted() {
		return shouldBeMuted;
	}

	/** Is the video loaded as far as quicktime is concerned? */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * @return the name of the player's video
	 */
	public String getVideoName() {
		return videoName;
	}

	/**
	 * 
	 * @param loop
	 *            true if the instance is to loop the video
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Sets the gain.
	 * 
	 * @param gain
	 *            A float
	 */
	public void setGain(float gain) {
		this.gain = gain;
	}

	/**
	 * 
	 * @return the gain
	 */
	public float getGain() {
		return this.gain;
	}

	/** Returns the balance for stereo speakers */
	public float getBalance() {
		return balance;
	}

	/**
	 * Sets the balance for stereo speakers.
	 * 
	 * @param balance
	 *            A float.
	 */
	public void setBalance(float balance) {
		if (loaded)
			if (hasAudio)
				try {
					this.audioControl.setBalance(balance);
					this.balance = balance;
				} catch (QTException ex) {
					DebugLog.warn("Quicktime error - Unable to set balance to " + balance + " for " + videoName);
				}
	}

	/** Instance variable, the sound type. */
	public byte getSoundType() {
		return soundType;
	}
	/**
	 * Rows are emitted bottom row first: with width 4 and 8 pixels, indices 4..7 come before 0..3.
	 * Each int gives bits 16-23, 8-15 and 0-7, and the top byte is dropped. The same array is
	 * returned on every call and is overwritten by the next one. newFrame is cleared.
	 */
	public byte[] getBytes() {
		synchronized (frameLock) {

			// copy the rows bottom-up into packed RGB bytes
			int k = 0;
			for (int i = pixels.length, x; i > 0;) {
				for (x = i - movieWidth; x < i; x++) {
						rgbBytes[k++] = (byte) (pixels[x] >>> 16);
						rgbBytes[k++] = (byte) (pixels[x] >>> 8);
						rgbBytes[k++] = (byte) (pixels[x] >>> 0);
				}
				i -= movieWidth;
			}

			newFrame = false;
			return rgbBytes;
		}
	}

	/**
	 * 
	 * @return the instance variable movieWidth, the Quicktime movie width
	 */
	public int getMovieWidth() {
		return movieWidth;
	}

	/**
	 * 
	 * @return the instance variable movieHeight, the Quicktime movie height
	 */
	public int getMovieHeight() {
		return movieHeight;
	}

	/**
	 * 
	 * @param maxMovieSize
	 *            an two element array for the maximum width and height that can be returned for the movie. For example, a 720x576 movie would return
	 *            256x204 instead of 720x576 if maxMovieSize = [256,256] (which is the default for this class)
	 */

	public void setMaxMovieSize(int[] maxMovieSize) {
		this.maxMovieSize = maxMovieSize;
	}

	/**
	 * Scales r to fit inside maxRectSize keeping its aspect ratio, shrinking or enlarging as
	 * needed. 720x576 into 256x256 gives 256x204 (576*256/720 = 204.8, truncated). 160x120 is
	 * enlarged: the width gap of 96 is not larger than the height gap of 136, so the width becomes
	 * 256 and the height 120*256/160 = 192.
	 */
	private QDRect fitRect(QDRect r, int[] maxRectSize) {

		int width = r.getWidth();
		int height = r.getHeight();
		int maxWidth = maxRectSize[0];
		int maxHeight = maxRectSize[1];

		//first we make the movie fill either the max rect width or height (which ever is reached first)

		int newWidth = width;
		int newHeight = height;

		if (newWidth > maxWidth) {
			newWidth = maxWidth;
			newHeight = (int) (height * (float) maxWidth / (float) width);
		}

		width = newWidth;
		height = newHeight;

		if (newHeight > maxHeight) {
			newHeight = maxHeight;
			newWidth = (int) (width * (float) maxHeight / (float) height);
		}

		width = newWidth;
		height = newHeight;

		// Enlarges only when both sides are below the box; the side with the smaller gap reaches
		// the box first.
		if (newWidth < maxWidth && newHeight < maxHeight) {

			if (maxWidth - newWidth <= maxHeight - newHeight) {
				//max size is the width
				newWidth = maxWidth;
				newHeight = (int) ((float) newHeight * maxWidth / (float) width);
			}

			else {
				//max size is the height
				newHeight = maxHeight;
				newWidth = (int) ((float) newWidth * maxHeight / (float) height);
			}

		}

		return new QDRect(newWidth, newHeight);

	}

	/**
	 * Returns the movie load progress in percentage in the form of a int. Returns -7 if the video is not loaded yet. You can use this method to show the
	 * percent of the video that has been loaded by the player so far.
	 * 
	 * @return the load progress,0 to 100.
	 */
	public int getMediaLoadProgress() {

		if (loaded)
			try {
				// Share of the duration already loaded, truncated: 450 of 600 time units gives 75.
				return (int) (100f * movie.maxLoadedTimeInMovie() / movie.getDuration());
			} catch (QTException ex) {
				return 0;
			}
		else
			return -7;

	}

	/**
	 * Returns the percent quantity of the video that has currently loaded in the player in the form of a int. Similar to getMediaLoadProgress() but more
	 * explicit about its purpose. Returns -7 if the video is not loaded yet.
	 * 
	 * 
	 * @return the percent quantity of the video that has currently loaded
	 */
	public int isMediaReadyToPlay() {
		if (loaded)
			try {
				return (int) (100f * movie.maxLoadedTimeInMovie() / movie.getDuration());
			} catch (QTException ex) {
				return 0;
			}
		else
			return -7;

	}

	/**
	 * Bytes per time unit times units per second gives bytes per second, divided by 1024 for
	 * kilobytes. 1,024,000 bytes over 6000 units at scale 600 (10 s) gives 100. Returns -7 when
	 * not loaded and 0 on a QuickTime error.
	 */
	private float computeDataRate() {

		if (loaded)
			try {
				int movieLenInTimeScale = movie.getDuration();
				int movieTimeScale = movie.getTimeScale();
				int bytes = movie.getDataSize(0, movieLenInTimeScale);
				return (float) bytes / (float) movieLenInTimeScale * (float) movieTimeScale / 1024f;
			} catch (QTException ex) {
				return 0f;
			}
		else
			return -7f;

	}

}
