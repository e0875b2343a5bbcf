package muse.util.audio;

/**
 * Receives AudioEvent notifications; JmfSoundPlayer delivers them from its own controllerUpdate.
 */
public interface AudioEventListener {
    public void controllerUpdate(AudioEvent audioEvent);
}
