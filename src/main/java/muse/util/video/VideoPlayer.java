package muse.util.video;

/**
 * VideoPlayer is an interface providing the basic functionality required for platform-specific
 * MUSE VideoPlayer instances to render video and control video playback.
 **/

public interface VideoPlayer {

    /** Opens the video for playback. **/
    public int openVideo();

    /** Starts video playback. **/
    public void playVideo();

    /** Closes the video resources and clean up. **/
    public void closeVideo();

    /** Starts video playback and keeps the video in the loop mode. **/
    public void playVideoLoop();

    /** Stops video pladyback and the loop mode. **/
    public void stopVideo();

    /** Pauses video playback. **/
    public void pauseVideo();

    /** Mutes the sound associated with the video. **/
    public void muteSound(boolean silence);

    /** Silences the sound associated with the video. **/
    public void silenceSound(boolean silence);

    /** Sets the video sound level. **/
    public void setLevel(float level);

    /** Sets the video sound balance between left and right speakers. **/
    public void setBalance(float balance);

    /** Checks if a new frame has arrived for rendering. **/
    public boolean newFrameArrived();

    /** Makes the video rendered **/
    public void setVideoVisible(boolean visible);

    /** Sets the intended playing state of the video to indicate what the video should start
        doing after opening. **/
    public void setShouldBePlaying(boolean play);

    /** Provides the value of the mute flag. **/
    public boolean getShouldBeMuted();

    /** Checks if the video has been loaded and is ready to play. **/
    public boolean isLoaded();

    /** Checks if the video is playing. **/
    public boolean isPlaying();

    /** Returns the name of the video. **/
    public String getVideoName();

    /** Sets the looping mode flag. **/
    public void setLoop(boolean loop);

    /** Sets the video gain. **/
    public void setGain(float gain);

    /** Returns the current gain value. **/
    public float getGain();

    /** Returns the sound type. **/
    public byte getSoundType();

    /** Copies pixels from the current movie frame into the video pixels buffer. **/
    public byte[] getBytes();

    /** Returns the movie width. **/
    public int getMovieWidth();

    /** Returns the movie height. **/
    public int getMovieHeight();

    /** Sets the maximum movie size. **/
    public void setMaxMovieSize(int[] movieSize);

    /** Returns the media load progress, 100 if fully loaded. **/
    public int getMediaLoadProgress();

}
