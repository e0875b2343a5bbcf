package muse.util.audio.sdl;

import muse.util.audio.AudioSession;

/**
 * Audio session for the SDL audio back end.
 */
public class AudioSessionManager implements AudioSession
{
    /**
     * Opens the session.  Nothing needs to be done here.
     *
     * @return always true
     */
    public boolean openSession()
    {
        // Opening never fails here, so callers always see success.
        return true;
    }

    /**
     * Closes the session.  Currently does nothing.
     */
    public void closeSession()
    {
    }
}
