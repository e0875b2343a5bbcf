package muse.entity;

import muse.util.DebugLog;

/**
 * An Entity which is a static animated object that is displayed on the screen
 */
 public class AnimatedObjectMind extends AnimatedMind {
	/**
	 * Entity init method
	 * @param locale Locale this Entity belongs to
	 */
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		enableSound();
	}

	/**
	 * Entity init method
	 */
    public void initPropertyInfo() {
        super.initPropertyInfo();
        // The NEUTRAL default gives a one-entry list, so its looping follows the loop property.
        try{

			// Name of the sound looped while the animations play.
			addPropertyInfo(new PropertyInfo("soundname", 0, Integer.MAX_VALUE, ""), 1, 1, 0);

			// Animations list, separated by '|'.
			addPropertyInfo(new PropertyInfo("animations", 0, Integer.MAX_VALUE, "NEUTRAL"), 1, 1, 0);

			// Randomize playback of animations
			addPropertyInfo(new PropertyInfo("random", true), 1, 1, 0);

			// The names soundname, animations and random must match the ones AnimatedObjectBody
			// registers callbacks for.
			getPropertyInfo("skin").setDefault("AnimatedObject");
			getPropertyInfo("generalInfo").setNotUsed();
			getPropertyInfo("h2hmode").setNotUsed();
			getPropertyInfo("animation").setNotUsed();
        } catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
        }
    }
}
