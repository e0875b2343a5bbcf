/*
 * Plays alarm audio and chains animations in response to property changes. beep plays once when
 * set true, siren loops while true and stops when false, and a BUSTING animation is followed by
 * BUSTED.
 */
package media.prod.kvs.entity;

import muse.entity.AnimatedBody;
import muse.entity.Property;

public class DetectionTrapBody extends AnimatedBody
{
    /**
     * Protected so that subclasses can refer to the same property names.
     */
    protected static final String BEEP_PROPERTY = "beep";
    protected static final String SIREN_PROPERTY = "siren";

    private int beepSoundId = -7;
	private int sirenSoundId = -7;

	public void initialize() {
		super.initialize();

		// Queue sounds.
        beepSoundId  = addSound("residence/alarm_beep.wav");
        sirenSoundId  = addSound("residence/alarm_loop.wav");

		// So that we can process property changes.
        getProperty(BEEP_PROPERTY).setCallback(this);
        // Without these callbacks, processPropertyChange would not be told of beep or siren
        // changes.
        getProperty(SIREN_PROPERTY).setCallback(this);
	}

	protected void processPropertyChange(Property property, String value)
	{
		String name = property.getName();
		super.processPropertyChange(property, value);

        if (name.equals(BEEP_PROPERTY))
        {
            if (property.getBoolean(this) == true)
                theLocale.playSound(beepSoundId);
        }
		else if ( name.equals(SIREN_PROPERTY) )
		{
			if ( property.getBoolean(this) == true )
            {
                theLocale.playSoundLoop(sirenSoundId, true);
            }
			else
            {
                // stopSound runs on every false value, even if the loop was never started.
                theLocale.stopSound(sirenSoundId);
            }
		}
        else if (name.equals("animation"))
        {
            String animation = property.getString(this);

            if (animation.equalsIgnoreCase("BUSTING"))
            {
                getAnimationEngine().setNextAnimation("BUSTED");
            }
        }
	}
}
