/*
 * Declares the blocker's mind-side properties, which the blocker body reads: the active flag, the
 * fall sound and the fall animation name. It also overrides the inherited defaults for skin,
 * immobile and collisionType, and marks generalInfo unused. initialize enables sound after the
 * superclass setup.
 */
package muse.entity;

import muse.util.DebugLog;

/**
 * This class handles the entity mind for the Minigolf blocker entity class.
 * 
 *
 */
public final class MinigolfBlockerMind extends AnimatedMind {

    public void initialize() {
        super.initialize();
	enableSound();
    }
 
    /**
     * This method initializes the property information for Minigolf Blockers.
     *
     */
    public void initPropertyInfo() {
        super.initPropertyInfo();

        PropertyInfo pi = null;
        try {
            pi = new PropertyInfo("active", true);
            addPropertyInfo(pi, 1, 1, 0);
            // The body loads this sound on each soundname change and plays it once when the
            // blocker falls.
            pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "minigolf/globalSfx/lilo/pineapple_falls.wav");
            addPropertyInfo(pi, 1,
			    1, 0);
            // The body plays this animation when it falls and passes "FALLEN" as its final state.
            pi = new PropertyInfo("animation", 0, Integer.MAX_VALUE, "FALL");
            addPropertyInfo(pi, 1,
                                1, 0);
	    getPropertyInfo("skin").setDefault("mg_ananas");
        getPropertyInfo("immobile").setDefault(new Boolean(false));
        getPropertyInfo("collisionType").setDefault(new Integer(3));
        getPropertyInfo("generalInfo").setNotUsed();
        } catch (InvalidPropertyValueException ipve) {
            DebugLog.warnWithException("Invalid property information specified for entity " +
                                       getEntityName(), ipve);
        }
    }
}
