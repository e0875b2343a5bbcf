/*
 * Declares pulse start and stop callbacks, an oscillator getter and an RGBA colour setter.
 */
package muse.renderer;

import muse.util.Oscillator;

public interface PulseEffect {
    public void pulsatingStarted();
    public void pulsatingStopped();
    public Oscillator getWave();
    public void setPulseColor (float r, float g, float b, float a);
}
