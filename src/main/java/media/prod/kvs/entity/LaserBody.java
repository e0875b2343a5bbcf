/*
 * Plays a looping alarm sound while the entity's "triggered" property is true and stops it when it
 * turns false.
 */
package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.LaserGridBody;
import muse.entity.Property;

/**
 * The <code>LaserBody</code> class manages the update of the laser
 * trap.
 */
public class LaserBody extends LaserGridBody {
    /**
     * Holds -7 until initialize stores the ID returned by addSound.
     */
    private int alarmSoundId = -7;

    public final void initialize() {
		super.initialize();
        alarmSoundId = addSound("residence/alarm_loop.wav");
        // Registering the callback is what routes "triggered" changes into processPropertyChange.
        getProperty("triggered").setCallback(this);
	}

    protected void processPropertyChange(Property prop, String oldValue) {
		String propName = prop.getName();
		super.processPropertyChange(prop, oldValue);
		if (propName.equals("triggered")) {
			if (prop.getBoolean(this)) {
				theLocale.playSoundLoop(alarmSoundId, true);
			} else {
				theLocale.stopSound(alarmSoundId);
			}
		}
	}

	protected Entity findTarget() {
        Entity target = super.findTarget();
        // Only targets of entity type 1 count. Such a target sets "triggered", which starts the
        // alarm. Any other target is reported as null.
        if (target != null && target.isType(1)) {
            setProperty("triggered", true);
            return target;
        }
        return null;
    }
}
