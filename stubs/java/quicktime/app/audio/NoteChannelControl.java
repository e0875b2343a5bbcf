// Stand-in for QuickTime for Java (not available here): only the members Muse calls; it plays nothing.
package quicktime.app.audio;

import quicktime.QTException;
import quicktime.std.StdQTException;

/** A note channel for one instrument; the notes make no sound. */
public class NoteChannelControl {
    private final int instrument;
    private final int polyphony;
    private float volume = 1f;
    private float balance = 0f;
    private boolean muted = false;

    public NoteChannelControl(int instrument, int polyphony) throws QTException {
        this.instrument = instrument;
        this.polyphony = polyphony;
    }

    public void playNoteFor(int note, int velocity, int milliseconds) throws QTException {
    }

    public void setVolume(float volume) throws StdQTException {
        this.volume = volume;
    }

    public void setBalance(float balance) throws StdQTException {
        this.balance = balance;
    }

    public void setMuted(boolean muted) throws StdQTException {
        this.muted = muted;
    }
}
