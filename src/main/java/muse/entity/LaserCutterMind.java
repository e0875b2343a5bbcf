package muse.entity;

import muse.util.DebugLog;

/**
 * Laser Cutters
 */

public class LaserCutterMind extends EntityMind {

	/** True if the laser is switched on. */
	private boolean active = false;

	/** True if collision detection is enabled. */
	private boolean collisionDetection = true;

	// This is a convenient reference to the body.
	private LaserCutterBody body = null;

	/**
	 * Initializes the Entity brain and body.
	 */
	public void coreInitialize(Locale mainLocale) {
		super.coreInitialize(mainLocale);
		enableSound();
		// Keeps the cast body for the findTarget() calls in update().
		body = (LaserCutterBody)getBody();
	}

	/**
	 * Initializes the entity's state of a new Entity.
	 */
	public void initialize() {

		super.initialize();

		// For determining if the entity is active.
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();

		// For determining if collision detection should be enabled.
		getProperty("hasCollisionDetection").setCallback(this);
		getProperty("hasCollisionDetection").forceCallback();

		// Initializes the body when not running stand-alone.
		if (!isStandAlone) {
			// The mind initializes the body only when not stand-alone.
			getBody().initialize();
		}
	}

	/**
	 * Initializes property information.
	 */
	public void initPropertyInfo() {

		super.initPropertyInfo();
		PropertyInfo pi = null;

		try {

			pi = new PropertyInfo("focusInfo", "FI_LASER_CUTTER");
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo("active", false);
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo("hasCollisionDetection", true);
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo("length", 0, 5000, 1000);
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo("texture", 0, Integer.MAX_VALUE, "alias/effects/laser.jpg");
			addPropertyInfo(pi, 1, 1, 0);

			{
				// Default red color. Forcing the callback in the body overwrites the body's
				// initial green.
				float[] color = { 1, 0, 0 };
				pi = new PropertyInfo("color", color);
				addPropertyInfo(pi, 1, 1, 0);
			}

			pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "");
			addPropertyInfo(pi, 1, 1, 0);
			
			pi = new PropertyInfo("emitter", 0, Integer.MAX_VALUE, "");
			addPropertyInfo(pi, 1, 1, 0);
			
			// Changes default value for the "damageable" property.
			getPropertyInfo("damageable").setDefault(new Boolean(true));

		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
		}

	}

	/**
	 * Updates the state of the laser cutter.
	 *
	 * @param time -
	 *            The current time.
	 */
	public void update(long time) {

		super.update(time);

		if (collisionDetection && active && getCondition() == 0) {
			// Uses the body's ray cast for this update. Damage of 100 is applied on every update
			// for as long as a living entity stays in the beam, not once per contact.
			Entity target = body.findTarget();
			if (target != null && target.isAlive()) {
				localeCore.doDamage(target, 100, this, 6);
			}
		}
	}

	/**
	 * Processes property changes.
	 *
	 * @param prop -
	 *            The property being changed.
	 * @param reason -
	 *            Reason for the change.
	 */
	protected void processPropertyChange(Property prop, String reason) {
		String propName = prop.getName();

		if (propName.equals("active")) {
			// Sets the active flag for determining the state of the Entity.
			active = prop.getBoolean(this);
		} else if (propName.equals("hasCollisionDetection")) {
			collisionDetection = prop.getBoolean(this);
		}

		super.processPropertyChange(prop, reason);
	}

	/**
	 * Destroys the laser cutter.
	 */
	public void destroyed() {
		super.destroyed();
		// Cleared after super.destroyed(). update() must not run after this.
		localeCore = null;

	}
}
