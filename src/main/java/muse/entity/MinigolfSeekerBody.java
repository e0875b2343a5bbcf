package muse.entity;

public final class MinigolfSeekerBody extends AnimatedBody {
	// Contains the reference id of the sound to be played.
	private int soundId = -7;

/**
* Initializes this body.
*/
	public final void initialize() {
		super.initialize();

		// track when we need to load another sound
		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();

		// track when we need to initiate animation sequence
		getProperty("doFx").setCallback(this);
	}

/**
* Processes property changes for this body.
* @param property the property that changed.
* @param previousValue the previous value of the property.
*/
	protected void processPropertyChange(Property property, String previousValue) {

		String propertyName = property.getName();

		// Only a change to true animates and plays the sound, once. The mind sets false on
		// release, which does nothing here. doFx is not forced at initialize, so its starting
		// value plays nothing.
		if ( propertyName.equals("doFx") ) {
			// animate to indicate track contact
			if ( getPropertyBool("doFx") ) {
				// load the new animation calling for 1 cycle
				setAnimation(getPropertyString("animation"), true, currentTime);

				// make sound immediately
				theLocale.playSound(soundId);
			}
		}
		else if ( propertyName.equals("soundname") ) {
			removeSound(soundId);

			soundId = addSound(property.getString(this).trim());
		}
		super.processPropertyChange(property, previousValue);
	}

/**
* Calls the parent's method.
*/

	public final void destroyed() {

		super.destroyed();
	}
}
