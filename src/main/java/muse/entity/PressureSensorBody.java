/*
 * Drives a pressure sensor's visible side from its properties. A soundname change swaps the loaded
 * sound, visible adds or removes a renderer wave in a fixed blue highlight color, and doFx plays
 * the current sound.
 */
package muse.entity;

import muse.util.Color2;

public class PressureSensorBody extends EntityBody {

    private static Color2 highlightColor;
    private int soundId;

    static {
        highlightColor = new Color2(0, 0.37f, 0.78f, 1.0f);
    }

    public PressureSensorBody() {
        super();
        soundId = -7;
    }

    public final void initialize() {
        super.initialize();
        getProperty("soundname").setCallback(this);
        // Forcing the callback runs processPropertyChange once for the current value, so the sound
        // is loaded and the wave matches visible right after initialize. doFx is not forced, so
        // nothing plays until it changes.
        getProperty("soundname").forceCallback();
        getProperty("visible").setCallback(this);
        getProperty("visible").forceCallback();
        getProperty("doFx").setCallback(this);
    }

    protected void processPropertyChange(Property property, String oldPropertyValue) {
        String propertyName = property.getName();
        if (propertyName.equals("doFx")) {
            // play the sound
            theLocale.playSound(soundId);
        } else if (propertyName.equals("visible")) {
            if (property.getBoolean(this)) {
                theLocale.getUI().
                    getRenderer().
                        addWaveFull(this, 1.0f, 0.1f, 0.7f, highlightColor.red, highlightColor.green, highlightColor.blue, highlightColor.alpha);
            } else {
                theLocale.getUI().getRenderer().removeWave(this);
            }
        } else if (propertyName.equals("soundname")) {
            // remove the old sound
            removeSound(soundId);
            // The old id, -7 before the first load, is removed first; then the trimmed name is
            // added and its new id is kept.
            soundId = addSound(property.getString(this).trim());
        }
        super.processPropertyChange(property, oldPropertyValue);
    }

}
