package muse.entity;

public final class MinigolfSpinningBody extends EntityBody
{
	/**
	 * Holds the sound loaded for soundname. The first change removes this initial id before any
	 * sound has been added.
	 */
	private int soundId = -7;


	/**
	* Initializes this body.
	*/
	public final void initialize()
	{
		super.initialize();

		// track when we need to load another sound
		getProperty("soundname").setCallback(this);

		getProperty("soundname").forceCallback();

	}


	// reload the sound when the sound name changes
	protected void processPropertyChange(Property property, String previousValue)
	{
		String propertyName = property.getName();

		if ( propertyName.equals("soundname") )
		{
			removeSound(soundId);

			soundId = addSound(property.getString(this).trim());
		}

		super.processPropertyChange(property, previousValue);
	}

}
