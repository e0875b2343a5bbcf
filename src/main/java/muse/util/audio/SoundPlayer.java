package muse.util.audio;

/**
 * Common contract for a playable sound. In the jmf SoundPlayer the 3D, EAX and speaker methods do
 * nothing.
 */
public interface SoundPlayer {

    //EAX environment types
    int EAX_ENVIRONMENT_0 = 0;
    int EAX_ENVIRONMENT_1 = 1;
    int EAX_ENVIRONMENT_2 = 2;
    int EAX_ENVIRONMENT_3 = 3;
    int EAX_ENVIRONMENT_4 = 4;
    int EAX_ENVIRONMENT_5 = 5;
    int EAX_ENVIRONMENT_6 = 6;
    int EAX_ENVIRONMENT_7 = 7;
    int EAX_ENVIRONMENT_8 = 8;
    int EAX_ENVIRONMENT_9 = 9;
    int EAX_ENVIRONMENT_10 = 10;
    int EAX_ENVIRONMENT_11 = 11;
    int EAX_ENVIRONMENT_12 = 12;
    int EAX_ENVIRONMENT_13 = 13;
    int EAX_ENVIRONMENT_14 = 14;
    int EAX_ENVIRONMENT_15 = 15;
    int EAX_ENVIRONMENT_16 = 16;
    int EAX_ENVIRONMENT_17 = 17;
    int EAX_ENVIRONMENT_18 = 18;
    int EAX_ENVIRONMENT_19 = 19;
    int EAX_ENVIRONMENT_20 = 20;
    int EAX_ENVIRONMENT_21 = 21;
    int EAX_ENVIRONMENT_22 = 22;
    int EAX_ENVIRONMENT_23 = 23;
    int EAX_ENVIRONMENT_24 = 24;
    int EAX_ENVIRONMENT_25 = 25;
    
    //Speaker configurations
    long SPEAKER_CONFIG_1 = 1;
    long SPEAKER_CONFIG_2 = 2;
    long SPEAKER_CONFIG_3 = 3;
    long SPEAKER_CONFIG_4 = 4;
    long SPEAKER_CONFIG_5 = 5;
    long SPEAKER_CONFIG_6 = 6;

    int openSession();

    /**
     * Returns an int status code. In the jmf SoundPlayer, -10 means the player was created and
     * prefetching began; any other value means no playback.
     */
    int openSound();

    /**
     * Like openSound(), but also registers the listener for audio events.
     */
    int openSound(AudioEventListener audioEventListener);

    AudioEventListener getAudioEventListener();

    void controllerUpdate( AudioEvent evt );

    void playSound();

    void closeSound();

    void playSoundLoop();

    void stopSound();

    void pauseSound(boolean flag);

    void muteSound(boolean flag);

    void silenceSound(boolean flag);

    void setLevel(float level);

    int getMediaLoadProgress();

    void setFrequency(long freq);
    
    /**
     * Records whether playback should begin once loading completes; the jmf SoundPlayer acts on it when
     * realizing finishes.
     */
    void setShouldBePlaying(boolean shouldBePlaying);

    boolean getShouldBeMuted();

    boolean isLoaded();

    String getSoundName();

    void setLoop(boolean loop);

    void setGain(float gain);

    float getGain();

    byte getSoundType();

    void setBalance(float balance);

    float getBalance();

    boolean has3DSound();
    boolean hasEAX();
    void enableEAX(boolean flag);
    void setEAXEnvironment(int type);  //see list of valid environments listed above
    void setPosition(float x, float y, float z, boolean static3D);
    void setRotation(float x, float y, float z);
    void setVelocity(float x, float y, float z, boolean static3D);
    void setConeAngles(int inner, int outer);
    void setConeOrientation(float x, float y, float z);
    void setConeOutsideVolume(long volume);
    void setDistance(float min, float max);
    void setSpeakerConfig(long config);

}
