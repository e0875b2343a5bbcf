package muse.entity;

/**
 * RemoteSoundPlayback is an interface designed to provide remote control of
 * sounds for an <code>Entity</code>.
 */
public interface RemoteSoundPlayback {
    /**
     * Plays the sound registered under soundname.
     */
    public void playback(String soundname);
    public void removeSound(String soundName);
}
