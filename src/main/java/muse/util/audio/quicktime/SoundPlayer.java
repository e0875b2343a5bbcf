/*
 * Plays one sound through a QuickTime movie loaded from an http, ftp, file or rtsp URL or from a
 * file path, with play, loop, pause, stop, mute, volume and balance controls. Level, mute,
 * balance, looping and the wish to play may be set before openSound; they are kept in fields and
 * applied once the movie loads. After that, each control reaches the player only while loaded is
 * true. If listeners are registered before opening, a callback on the movie's time base notifies
 * them, rewinds the sound and re-arms itself. The 3D, EAX and frequency setters do nothing.
 */
package muse.util.audio.quicktime;

import java.io.File;
import java.util.Vector;

import muse.client.ResourceBroker;
import muse.util.audio.AudioEvent;
import muse.util.audio.AudioEventListener;
import muse.util.KeyCodes;
import muse.util.DebugLog;
import muse.renderer.MediaManager;

import quicktime.QTException;
import quicktime.app.audio.AudioMediaControl;
import quicktime.app.players.MoviePlayer;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.ExtremesCallBack;
import quicktime.std.clocks.TimeBase;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;

public class SoundPlayer implements StdQTConstants, muse.util.audio.SoundPlayer, KeyCodes {
    /**
     * Both are created by openSound and are null before it runs, which is why every control checks
     * loaded before touching them.
     */
    private Movie movie;
    private MoviePlayer moviePlayer;
    private boolean looping = false;
    // true once the sound has been opened
    private boolean loaded = false;
    private String soundName;
    private byte soundType;
    private AudioEventListener audioEventListener = null;
    private float level = 1.0f;
    /**
     * Read only by openSound: when true at load time, playback starts, looping or not according to
     * looping.
     */
    private boolean shouldBePlaying = false;
    private boolean muted = false; //whether or not the sound should be muted
    /**
     * Only stored and returned; nothing in this class applies gain to the player.
     */
    private float gain = 1.0f;
    private float balance = 0f;
    /**
     * Control for an audio track chosen during openSound; stays null when the movie has no sound
     * or music track.
     */
    private AudioMediaControl audioMediaControl;
    /**
     * Registered AudioEventListeners; a non-empty list at open time is what makes openSound
     * install the playback callback.
     */
    private Vector listeners = new Vector();
    private PlaybackCallback extremesCallback;
    /**
     * Set in openSound from the rtsp: prefix; here it only adds rtsp to the URL branch.
     */
    private boolean isRtsp = false;


    /**
     * The SoundPlayer constructor.
     *
     * @param soundName - A URL, an absolute path, or a name relative to the default sound resource directory.
     */
    public SoundPlayer(String soundName, byte soundType) {
        this.soundName = soundName;
        this.soundType = soundType;
        // sounds of type 3 start muted at zero volume
        if(soundType == MediaManager.TYPE_EFFECT) {
            muted = true;
            level = 0f;
            // Gain is zeroed as well, so getGain reports 0 for these sounds until setGain is
            // called.
            gain = 0f;
        }
    }

    /**
     * Open and loads the specified sound dataSource.
     */
    public int openSound() {
        try {
            // Prefixes are compared on a lower-cased copy, so "RTSP:" or "Http:" are recognized
            // too.
            isRtsp = (soundName.toLowerCase().startsWith("rtsp:"));

            if (soundName.toLowerCase().startsWith("http:") || soundName.toLowerCase().startsWith("ftp:") ||
                    soundName.toLowerCase().startsWith("file:") || isRtsp) {
                DataRef dataRef;
                try {
                    // A URL that DataRef rejects returns -5 before any movie is created, so loaded
                    // stays false.
                    dataRef = new DataRef(soundName);
                } catch (QTException e) {
                    DebugLog.warn("The following sound url:  " + soundName + " is invalid. " + e.toString());
                    return -5;
                }

                movie = Movie.fromDataRef(dataRef, 1);

            } else {
                String path;
                File file = new File(soundName);
                // if a file resource
                if (!file.isAbsolute()) {
                    // A relative name must be known to the ResourceBroker under sounds/ (when a
                    // broker instance exists) and must also exist under MediaManager.soundPath;
                    // for example, "beep.wav" resolves to soundPath/beep.wav. A miss in either
                    // place returns -1.
                    if (ResourceBroker.getInstance() != null && ResourceBroker.getInstance().getFile("sounds/" + soundName) == null) {
                        return -1;
                    }

                    file = new File(MediaManager.soundPath + File.separator + soundName);
                    if (!file.exists()) {
                        return -1;
                    }
                    path = file.getAbsolutePath();
                } else {
                    // An absolute path skips the broker and only needs to exist on disk.
                    if (!file.exists()) {
                        return -1;
                    }
                    path = file.getAbsolutePath();
                }

                QTFile qtFile = new QTFile(path);
                // The file is opened for reading only, and the movie is built from it.
                OpenMovieFile omf = OpenMovieFile.asRead(qtFile);
                movie = Movie.fromFile(omf);
            }

            // set playback callback if listeners are listening to audio events
            if (listeners.size() > 0) {
                // The callback exists only if listeners were added before this call, for example
                // through openSound(listener); listeners added later get no callback for this
                // movie.
                extremesCallback = new PlaybackCallback(this, movie.getTimeBase(), 2);
                extremesCallback.callMeWhen();
            }

            moviePlayer = new MoviePlayer(movie);
            // The movie is added to QuickTime's shared movie task and started so that it advances
            // during playback.
            TaskAllMovies.addMovieAndStart();

            // Tracks are scanned from last to first and each sound or music track overwrites the
            // control, so the lowest-numbered audio track wins. For example, with audio in tracks
            // 2 and 4, track 2's control is kept.
            for (int i = movie.getTrackCount(); i > 0; i--) {
                Media target = movie.getIndTrack(i).getMedia();
                if (target instanceof SoundMedia || target instanceof MusicMedia) {
                    audioMediaControl = new AudioMediaControl(target);
                }
            }
            // loaded must be set before the calls below, because setLevel and muteSound reach the
            // player only when it is true.
            loaded = true;

            // adjust volume and mute state if they changed before the movie was created
            setLevel(level);

            muteSound(muted);

            // Balance is applied only when an audio track was found, since setBalance uses the
            // control directly once loaded.
            if (audioMediaControl != null) {
                setBalance(balance);
            }

            // start playback that was requested before the sound was opened
            if (shouldBePlaying) {
                if (looping) {
                    playSoundLoop();
                } else {
                    playSound();
                }
            }
            // -10 marks a successful open; -8 is returned below when any QuickTime call throws,
            // and -1 or -5 are returned above for a missing file or a rejected URL.
            return -10;

        } catch (QTException e) {
            DebugLog.warnWithException(	 "Quicktime error -  Problem in openSound method", e);

            return -8;
        }
    }

    /**
     * Open the specified sound dataSource and add a listener to be notified of audio events.
     */
    public int openSound(AudioEventListener audioEventListener) {
        // add listener to list
        this.audioEventListener = audioEventListener;
        // A reopen with getAudioEventListener (after a fetched file) must not add it twice.
        if (!listeners.contains(audioEventListener)) {
            listeners.addElement(audioEventListener);
        }

        // call openSound
        return openSound();
    }
    
     /**
     * Nothing to open here; always returns 0.
     */
    public int openSession() {
        return 0;
    }

    /**
     * Get the AudioEventListener associated with the SoundPlayer
     */
    public AudioEventListener getAudioEventListener() {
        return audioEventListener;
    }

    public void controllerUpdate(AudioEvent audioEvent) {
    }

    /**
     * start playing the sound from the beginning
     */
    public void playSound() {
        // Before loading this does nothing. Otherwise it halts a running sound, rewinds to time 0
        // and plays at rate 1, so calling it mid-play restarts from the beginning.
        if (loaded) {
            try {
                if (moviePlayer.getRate() != 0.0f) {
                    moviePlayer.setRate(0.0f);
                }

                moviePlayer.setTime(0);
                moviePlayer.setRate(1.0f);
            } catch (StdQTException e) {
                DebugLog.warn("Quicktime error - Unable to playSound() for " +
                        soundName + " because of " + e.toString());
            }
        }
    }

    /**
     * Returns true if the sound is currently playing
     */
    public boolean isPlaying() {
        if (loaded) {
            try {
                // A nonzero rate counts as playing, and any exception from the rate query counts
                // as not playing.
                if (moviePlayer.getRate() != 0.0f) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public synchronized void closeSound() {
        // loaded is cleared first, so every other control becomes a no-op from here on, even if
        // the QuickTime calls below throw. The callback is cancelled so it stops notifying and
        // rewinding.
        if (loaded) {
            loaded = false;
            looping = false;
            try {
                moviePlayer.setRate(0.0f);
                TaskAllMovies.removeMovie();
                movie.removeDrawingCompleteProc();

                if (extremesCallback != null) {
                    extremesCallback.cancelAndCleanup();
                }

            }
            catch (QTException e) {
                DebugLog.warn("Quicktime error - Unable to closeSound() before closing it for " +
                        soundName + " because of " + e.toString());
            }
        }
    }

    /**
     * start playing the sound in a loop from the beginning
     */
    public void playSoundLoop() {
        if (loaded) {
            try {
                looping = true;
                // The sound is rewound and the time base flags are set to 1 before starting;
                // stopSound later resets the flags to 0.
                moviePlayer.setTime(0);
                moviePlayer.getTimeBase().setFlags(1);
                moviePlayer.setRate(1.0f);
            } catch (QTException e) {
                DebugLog.warn("Quicktime error - Unable to playSoundLoop() for " +
                        soundName + " because of " + e.toString());
            }
        }
    }

    public void stopSound() {
        if (loaded) {
            // Unlike pauseSound, this clears looping and resets the time base flags; the position
            // is not rewound, which playSound does on the next start.
            looping = false;
            try {
                moviePlayer.getTimeBase().setFlags(0);
                moviePlayer.setRate(0.0f);
            } catch (QTException e) {
                DebugLog.warn("Quicktime error - Unable to stopSound() for " + soundName);
            }
        }
    }

    public void pauseSound(boolean pause) {
        if (loaded) {
            try {
                // Pausing sets rate 0 and keeps the position. Resuming forces rate 0 and then rate
                // 1, so a running sound continues from where it is at normal speed.
                if (pause) {
                    if (moviePlayer.getRate() != 0.0f) {
                        moviePlayer.setRate(0.0f);
                    }
                } else {
                    if (moviePlayer.getRate() != 0.0f) {
                        moviePlayer.setRate(0.0f);
                    }
                    moviePlayer.setRate(1.0f);
                }
            } catch (QTException e) {
                DebugLog.warn("Quicktime error - Unable to pauseSound() for " + soundName);
            }
        }
    }

    public void muteSound(boolean mute) {
        // The wanted state is stored even before loading so openSound can apply it; the player is
        // changed only when its state differs.
        this.muted = mute;
        if (loaded) {
            try {
                if (moviePlayer.isMuted() != muted) {
                    moviePlayer.setMuted(this.muted);
                }
            } catch (QTException e) {
                DebugLog.warn("Quicktime error - Unable to muteSound() for " +
                        soundName + " because of " + e.toString());
            }
        }
    }

   /**
     * Silence sound without affecting shouldBeMuted
     *
     * @param mute boolean
     */
    public void silenceSound(boolean mute) {
        // Before loading this does nothing, unlike muteSound, which still records the state for
        // openSound.
        if(loaded) {
            try {
                moviePlayer.setMuted(mute);
            } catch (QTException e) {
                DebugLog.warn("Quicktime error - Unable to silenceSound() for " +
                        soundName + " because of " + e.toString());
            }
        }
    }

    public void setLevel(float level) {
        // When loaded, values outside 0 to 1 are logged and ignored. Before loading, any value is
        // stored without the range check; openSound reapplies it with loaded true, so for example
        // 2.0 is then logged and the player keeps its own volume.
        if (loaded) {
            try {
                if (level >= 0.0f && level <= 1.0f) {
                    this.level = level;
                    // Comparing with the player's current volume skips a redundant set.
                    if (moviePlayer.getVolume() != level) {
                        moviePlayer.setVolume(this.level);
                    }
                }
                else {
                    DebugLog.warn("Invalid gain value " + level + ". Value must be between 0 and 1f.");
                }
            } catch (QTException e) {
                DebugLog.warn("Quicktime error - Unable to setLevel() for " +
                        soundName + " because of " + e.toString());
            }
        }
        else {
            // keep vol level around so we can set it after the movie is loaded
            this.level = level;
        }
    }

    public void setShouldBePlaying(boolean visible) {
        // Only read by openSound, so changing it on a loaded sound neither starts nor stops it.
        shouldBePlaying = visible;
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

    public void setLoop(boolean b) {
        // Read only by openSound together with shouldBePlaying; playSoundLoop and stopSound set
        // the same field themselves.
        looping = b;
    }

    public void setGain(float g) {
        this.gain = g;
    }

    public float getGain() {
        return this.gain;
    }


    public float getBalance() {
        return this.balance;
    }

    public void setBalance(float b) {
        // Always stored so openSound can apply it later; once loaded, it is applied through the
        // audio control chosen in openSound.
        this.balance = b;
        if (loaded) {
            try {
                audioMediaControl.setBalance(b);
            } catch (QTException e) {
                DebugLog.warn("Quicktime error - Unable to set balance to " + b + " for " +
                        soundName + " because of " + e.toString());
            }
        }
    }

    public byte getSoundType() {
        return this.soundType;
    }

    public int getMediaLoadProgress() {
        int loadProgress;

        if(loaded) {
            try {
                // Progress is the loaded time as a percentage of the duration, using float
                // division; for example, 300 of 1200 time units gives (300 * 100) / 1200 = 25. The
                // method returns 0 if QuickTime throws and -7 before loading.
                long maxLoadTime = movie.maxLoadedTimeInMovie();
                long chunkSize = maxLoadTime;
                long movieSize = movie.getDuration();
                float loaded = chunkSize;
                float total = movieSize;

                loadProgress = (int)((loaded * 100f)/total);

                return loadProgress;
            } catch (QTException e) {
                return 0;
            }
        } else {
            return -7;
        }

    }

    public static void testSound(String soundName, byte soundType) {
        // Manual check: opens a session, loops the sound for about five seconds, then closes the
        // session; the return codes are ignored.
        AudioSessionManager sm = new AudioSessionManager();
        sm.openSession();
        SoundPlayer soundPlayer = new SoundPlayer(soundName, soundType);
        soundPlayer.openSound();
        soundPlayer.playSoundLoop();
        try {
            Thread.sleep(5000);
        } catch (Exception e) { }
        sm.closeSession();
    }

    public static void main(String args[]) {
        // Two arguments are required, a sound name and a byte type; with fewer, it prints usage
        // and exits with status 0.
        if (args.length < 2) {
            System.out.println("Usage: SoundPlayer <soundFile>");
            System.exit(0);
        }

        String soundName = args[0].trim();
        byte soundType = Byte.parseByte(args[1]);
        testSound(soundName, soundType);
    }

    /**
     * Runs on the movie's time base and, as a nested class, reads the owning player's listeners,
     * name and movie player directly.
     */
    private static class PlaybackCallback extends ExtremesCallBack {
        private final SoundPlayer soundPlayer;

        public PlaybackCallback(SoundPlayer player, TimeBase timeBase, int flags) throws QTException {
            super(timeBase, flags);
            this.soundPlayer = player;
        }

        public void execute() {

            // notify all listeners
            for(int i = 0; i < soundPlayer.listeners.size(); i++) {
                ((AudioEventListener)soundPlayer.listeners.elementAt(i)).controllerUpdate(new AudioEvent(soundPlayer.soundName, 1));
            }

            // rewind and reschedule the callback
            try {
                // Setting rate 0 and then time 0 leaves the sound stopped at the start; cancelling
                // and calling callMeWhen again re-arms the callback so listeners are notified on
                // the next pass too.
                soundPlayer.moviePlayer.setRate(0.0f);
                soundPlayer.moviePlayer.setTime(0);
                cancelAndCleanup();
                callMeWhen();
            } catch (StdQTException e) {
                DebugLog.warn("Quicktime error - Unable to reschedule callback for " +
                        soundPlayer.soundName + " because of " + e.toString());
            }
        }
    }

    /**
     * No 3D or EAX support: both queries return false, and the positional, cone, distance, speaker
     * and frequency setters below do nothing.
     */
    public boolean has3DSound() {
        return false;
    }

    public boolean hasEAX() {
        return false;
    }

    public void enableEAX(boolean enable) {
    }

    public void setEAXEnvironment(int environment) {
    }

    public void setPosition(float x, float y, float z, boolean deferred) {
    }

    public void setRotation(float x, float y, float z) {
    }

    public void setVelocity(float x, float y, float z, boolean deferred) {
    }

    public void setConeAngles(int cone1, int cone2) {
    }

    public void setConeOrientation(float x, float y, float z) {
    }

    public void setConeOutsideVolume(long volume) {
    }

    public void setDistance(float dist, float rolloff) {
    }

    public void setSpeakerConfig(long config) {
    }

    public void setFrequency(long frequency) {
    }
}
