/*
 * Script lifecycle state bytes (0 to 4), the int control codes a script controller issues, four
 * custom controls and the sound kinds scripts pass when playing audio.
 */
package muse.util.script;

public interface ScriptConstants
{
    public static final byte NOT_INITIALIZED = 0;
    public static final byte INITIALIZED     = 1;
    public static final byte STARTED         = 2;
    public static final byte PAUSED          = 3;
    public static final byte CLOSING         = 4;

    /**
     * Control codes are separate from the state bytes above even where values coincide, e.g.
     * INITIALIZED and INITIALIZE are both 1.
     */
    public static final int INITIALIZE = 1;
    public static final int START      = 2;
    public static final int PAUSE      = 3;
    public static final int RESUME     = 4;
    public static final int STOP       = 5;
    public static final int CLOSE      = 6;

    // custom controls for use with anything
    public static final int CUSTOM     = 7;
    public static final int CUSTOM2    = 8;
    public static final int CUSTOM3    = 9;
    public static final int CUSTOM4   = 10;

    /**
     * Sound types a script passes to playSound; other values play as effects.
     */
    public static final byte SCRIPT_SOUND_DIALOG = 1;
    public static final byte SCRIPT_SOUND_MUSIC  = 2;


}
