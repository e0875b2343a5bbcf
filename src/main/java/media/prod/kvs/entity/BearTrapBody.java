/*
 * Plays the trap's sounds in response to property changes. Setting doFx to true plays the snap
 * once. siren loops the alarm only while triggered is also true and stops it in every other case.
 * An animation value of CLOSING queues CLOSE to play next.
 */
package media.prod.kvs.entity;

import muse.entity.AnimatedBody;
import muse.entity.Property;

public class BearTrapBody extends AnimatedBody {

	private int sirenSoundId = -7;
	protected int trapSoundId = -7;
	
	public void initialize() {
		super.initialize();
		trapSoundId = this.addSound("residence/bear_trap.wav");
		sirenSoundId = this.addSound("residence/alarm_loop.wav");
		
		// Registering this body as the callback is what routes changes to doFx and siren into
		// processPropertyChange.
		Property prop = getProperty("doFx");
		prop.setCallback(this);
		prop = getProperty("siren");
		prop.setCallback(this);
	}
	
	protected void processPropertyChange(Property theProperty, String theValue) {
		String propName = theProperty.getName();
		if(propName.equals("doFx")) {
			if(theProperty.getBoolean(this)) {
				theLocale.playSound(trapSoundId);
			}
		} else if(propName.equals("siren")) {
			if(theProperty.getBoolean(this) && getPropertyBool("triggered")) {
				theLocale.playSoundLoop(sirenSoundId, true);
			} else {
				theLocale.stopSound(sirenSoundId);
			}
		} else if(propName.equals("animation")) {
			if(theProperty.getString(this).equalsIgnoreCase("CLOSING") &&
			   getAnimationEngine() != null)
				getAnimationEngine().setNextAnimation("CLOSE");
		}
		// Runs after every branch, so the parent still handles each change, including animation.
		super.processPropertyChange(theProperty, theValue);
	}

	public void update(long elapsedTime) {
		super.update(elapsedTime);
	}
	
}
