package muse.util.audio;

/**
 * Receives AudioEvent notifications; the jmf SoundPlayer delivers them from its own controllerUpdate.
 */
public interface AudioEventListener {
    public void controllerUpdate(AudioEvent audioEvent);
}
