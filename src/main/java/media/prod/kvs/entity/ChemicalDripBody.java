/*
 * Plays one of two drip sounds, picked at random, each time the doFx property reports a change.
 */
package media.prod.kvs.entity;

import java.util.Random;

import muse.entity.Property;

public class ChemicalDripBody extends muse.entity.ObjectBody {

    private static final int SOUND_COUNT = 2;
    /**
     * Holds -7 until initialize stores the id returned by addSound.
     */
    private int dripSoundId1 = -7;
    private int dripSoundId2 = -7;
    private Random random = new Random();

	public void initialize() {
		super.initialize();

		dripSoundId1 = addSound("wasteball/drip01.wav");
		dripSoundId2 = addSound("wasteball/drip02.wav");

		this.getProperty( "doFx" ).setCallback(this);
	}

	protected void processPropertyChange(Property property, String value)
	{
		super.processPropertyChange(property, value);
		
		if (property.getName().equals("doFx")) {
			// nextInt(2) + 1 yields only 1 or 2, so the default branch is never reached.
			switch (random.nextInt(SOUND_COUNT) + 1) {
			case 1:
				theLocale.playSound(dripSoundId1);
				break;
			case 2:
				theLocale.playSound(dripSoundId2);
				break;
			default:
				break;
			}
		}
	}

} // class
