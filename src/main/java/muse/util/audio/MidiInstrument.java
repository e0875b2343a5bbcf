/*
 * Contract for a MIDI instrument that is opened on a port, then played note by note with
 * adjustable mix.
 */
package muse.util.audio;

public interface MidiInstrument {
    int openMusicalInstrument(int port);
    void playNote(int noteNo, int velocity, int duration);
    void setInstrument(int instrument);
    void setBalance(float balance);
    void setLevel(float level);
    void muteSound(boolean mute);
}
