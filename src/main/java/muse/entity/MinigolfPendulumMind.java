package muse.entity;

import muse.util.DebugLog;

public final class MinigolfPendulumMind extends EntityMind
{

	/**
	* Rotations at the two ends of the swing.
	*/
	private float[] upRotation = { 0f, 0f, 90f };

	private float[] downRotation = { 0f, 0f, -90f };

	private float[] currentRotation = new float[3];

	private boolean swingStarted = false;

	private boolean swingForward = false;


	/**
	* Initializes this mind.
	*/
	public void initialize() {
		super.initialize();
		this.enableSound();
 	}
	
	
	
	public void initPropertyInfo()
	{

		super.initPropertyInfo();

		PropertyInfo pi = null;

		try
		{
			// The name of the sound played upon impact.
			pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "");
			addPropertyInfo(pi, 1, 1, 16);

			// Focus information about this entity.
			pi = new PropertyInfo("focusInfo", "");
			addPropertyInfo(pi, 1, 258, 0);

			// Hard code defaults for set entity properties.
			getPropertyInfo("skin").setDefault("mg_broom");
			getPropertyInfo("collisionType").setDefault(new Integer(4));
			getPropertyInfo("immobile").setDefault(new Boolean(false));

		}
		catch (InvalidPropertyValueException e)
		{
			DebugLog.warnWithException("Invalid property information specified for entity "+
				getEntityName(), e);
		}
	}

	/**
	* Called every frame
	* @param t Long representing time information.
	*/
	public void update(long t)
	{
		super.update(t);

		getRotation(currentRotation);

		// The first update swings to the up end and starts the forward phase. currentRotation was
		// read before this, so the checks below see the starting rotation on this frame.
		if ( !swingStarted )
		{

			localeCore.applyRotation(this, upRotation, theLocale.getWorldTime());

			swingStarted = true;

			swingForward = true;
		}


		// Reverses when z is within 20 degrees of the end it swings toward. The back check at 270
		// to 290 expects the -90 end to be read back in the 0 to 360 range. swingForward allows
		// one reversal per swing.
		if ( currentRotation[2] >= 70f && currentRotation[2] <= 90f && swingForward )
		{
			localeCore.applyRotation(this, downRotation, theLocale.getWorldTime());
			localeCore.applyRotation(this, downRotation, theLocale.getWorldTime());

			swingForward = false;
		}

		if ( currentRotation[2] >= 270f && currentRotation[2] <= 290f && !swingForward )
		{
			localeCore.applyRotation(this, upRotation, theLocale.getWorldTime());
			localeCore.applyRotation(this, upRotation, theLocale.getWorldTime());
			swingForward = true;
		}

	}

}
