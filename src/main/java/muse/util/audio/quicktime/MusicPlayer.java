/*
 * Wraps one QuickTime note channel so callers can play MIDI notes with a chosen instrument,
 * volume, balance and mute state. Level and mute are kept in fields and pushed onto each new
 * channel built by openMusicalInstrument or setInstrument, so values set before a channel exists
 * still take effect. One of those two methods must run before playNote or setBalance, which call
 * the channel directly. QuickTime exceptions are logged rather than thrown.
 */
package muse.util.audio.quicktime;

import muse.util.audio.MidiInstrument;
import muse.util.KeyCodes;
import muse.util.DebugLog;

import quicktime.Errors;
import quicktime.QTException;
import quicktime.app.audio.NoteChannelControl;

public class MusicPlayer implements Errors, MidiInstrument, KeyCodes {
    private NoteChannelControl noteChannel;

    /**
     * A new player starts at zero level and muted, so its first channel is silent until setLevel
     * and muteSound change these.
     */
    private float level = 0f;
    private boolean muted = true;

    public int openMusicalInstrument(int instrument) {
        try {
            // Replaces any earlier channel. The method returns -10 once mute and level are
            // applied, or -8 if QuickTime throws while building the channel.
            noteChannel = new NoteChannelControl(instrument, 3);
            muteSound(muted);  // set mute state
            setLevel(level);  // set level 
            return -10;
        } catch (QTException e) {
            DebugLog.warnWithException("Quicktime error -  Problem in openMusicalInstrument method", e);
            return -8;
        }
    }

    /**
     * play a note
     */
    public void playNote(int note, int volume, int duration) {
        try {
            noteChannel.playNoteFor(note, volume, duration);
        } catch (QTException e) {
            DebugLog.warn("Quicktime error - Unable to playNote because of " + e.toString());
        }
    }

    /**
     * set instrument
     */
    public void setInstrument(int instrument) {
        try {
            // The instrument is changed by building a new channel, so mute and level must be
            // pushed again or the new channel would use its own defaults.
            noteChannel = new NoteChannelControl(instrument, 3);

            muteSound(muted);   // set mute state
            setLevel(level);   // set level 
        } catch (QTException e) {
            DebugLog.warnWithException("Quicktime error -  Problem in setInstrument method", e);
        }
    }

    public void setLevel(float level) {
        try {
            // Values outside 0 to 1 are logged and ignored, so the stored level stays as it was;
            // for example, setLevel(1.5) after setLevel(0.4) leaves 0.4. Without a channel, a
            // valid level is only stored.
            if (level >= 0.0f && level <= 1.0f) {
                this.level = level;
                if (noteChannel != null) {
                    noteChannel.setVolume(this.level);
                }
            }
            else {
                DebugLog.warn("Invalid gain value " + level + ". Value must be between 0 and 1f.");
            }
        } catch (QTException e) {
            DebugLog.warn("Quicktime error - Unable to setLevel()");
        }
    }


    public void setBalance(float b) {
        try {
            noteChannel.setBalance(b);
        } catch (QTException e) {
            DebugLog.warn("Quicktime error - Unable to set balance to " + b);
        }
    }

    public void muteSound(boolean mute) {
        try {
            // The flag is stored before the channel check, so a channel created later still picks
            // it up.
            muted = mute;
            if (noteChannel != null) {
                noteChannel.setMuted(muted);
            }
        } catch (QTException e) {
            DebugLog.warn("Quicktime error - Unable to muteSound()");
        }
    }
}
