package muse.entity;

import muse.util.DebugLog;

public final class BallMind extends EntityMind
{
	private final float[] defaultBallForce = new float[]{0,600,400};

	private float[] ballForce = new float[3];

	/**
	 * Does base initialization, adds the entity type and enables sound.
	 */
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		addEntityType(4096);
		enableSound();
	}

	/**
	 * The ballForce callback is not forced, so the force is applied only on later changes, never
	 * at initialization.
	 */
	public final void initialize() {
		super.initialize();
		getProperty("ballForce").setCallback(this);
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();

		try {
			addPropertyInfo(new PropertyInfo ("focusInfo", "FI_BALL"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("ballForce", defaultBallForce), 1, 1, 16);
			addPropertyInfo(new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "ball.wav"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("scorePoints", 0, Integer.MAX_VALUE, 10), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("drawLines", false), 1, 1, 0);
			// The default is a single point of three values, matching the three-per-point parsing
			// in BallBody.
			addPropertyInfo(new PropertyInfo("collisionPoints", "-175.0|6.0|1000.0"), 1, 1, 0);
			float defaultColor[] = {1.0f,1.0f,1.0f};
			// Color of the ball.
			addPropertyInfo(new PropertyInfo("ballColor", defaultColor),1, 1, 0);

			// Pre-fill default values for other properties.
			getPropertyInfo("icon").setDefault("interface/entity/icons/i_ball.png");
			getPropertyInfo("mass").setDefault("15");
			getPropertyInfo("skin").setDefault("candleholder");
			getPropertyInfo("collisionType").setDefault(new Integer(2));
		}
		catch (InvalidPropertyValueException ex)
		{
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(),
				ex);
		}
	}
	/**
	 *  Throws the ball when requested.
	 */
	public void requestTrigger(int fromSlot, int entityId)
	{
		throwBall();
	}
	/**
	 * Throws the ball after being held in the inventory.
	 */
	private final void throwBall()
	{
		// Get a reference to the entity that is currently holding us.
		Entity holder = localeCore.getEntity(getPropertyInt("parentEID"));
		DebugLog.debugPrint("BallMind[throwBall]: throwing...");
		if (null != holder)
		{
			DebugLog.debugPrint("BallMind[throwBall]: throw from " + holder.getEntityName());
			((LocaleMind)theLocale).throwInventoryItem(holder, getEntityID(), defaultBallForce);
		}
	}

	/**
	 * Property change handlers.
	 */
	protected void processPropertyChange(Property prop, String newValue)
	{
		// Each change to ballForce applies that force once.
		if(prop.getName().equals("ballForce"))
		{
			prop.getFloatArray(this, ballForce);
			((LocaleMind)theLocale).applyForce( this, ballForce, (byte) 20 );
		}
		super.processPropertyChange(prop, newValue);
	}
}
