/*
 * Drives a minigolf turret that watches one target entity named by a property. Each update it
 * looks the target up by name and turns the body toward it when it is within 400 units. It fires
 * when the target is also inside the activation radius and moving faster than 0.5. A shot sets
 * doFx, then, after a countdown of updates, clears it and asks the body to apply physics to the
 * target. Property callbacks keep the cached fields in step, and world event 46 can change the
 * target by name.
 */
package muse.entity;

import muse.math.Vector3;
import muse.util.DebugLog;

public final class MinigolfTurretMind extends AnimatedMind {
	/**
	 * Tracking range; firing also needs this block, so the effective firing range is the smaller
	 * of activationRadius and 400.
	 */
	private static final float maxActivationDistance = 400.0f;
	private float activationRadius = 100.0f;
	private static final float minTriggerSpeed = 0.5f;
	/**
	 * The countdown starts in the same update that fires, so the hit lands on the 30th update
	 * counting that one.
	 */
	private static final int shotInterval = 30;
	private boolean firing = false;
	private int shotCountdown = 0;
	
	private String turretTypeName;
	private float[] turretPosition = new float[3];
	private float[] targetPosition = new float[3];
	private String targetName = new String();
	
	private boolean active = false;
	private float targetDistance = Float.MIN_VALUE;
	private float targetSpeed = 0.0f;
	private Vector3 targetVector = new Vector3();
	private MinigolfTurretBody turretBody = null;
	/**
	 * True from fire() until the countdown ends, so no second shot can start while one is pending.
	 */
	private boolean reloading = false;
	
	public void initialize() {
		super.initialize();
		turretBody = (MinigolfTurretBody)getBody();
		enableSound();
		// Each property is given this object as its callback, then forced once, so the cached
		// fields start from the property values.
		getProperty("turretType").setCallback(this);
		getProperty("turretType").forceCallback();
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		getProperty("target").setCallback(this);
		getProperty("target").forceCallback();
		getProperty("activationradius").setCallback(this);
		getProperty("activationradius").forceCallback();
		// Event 46 is handled in handleWorldEvent and unregistered in destroyed.
		if (theLocale != null)
			theLocale.registerForEvent(this, 46, 0);
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		PropertyInfo pi = null;
		// Any InvalidPropertyValueException skips every later entry in this block and is only
		// logged.
		try {
			pi = new PropertyInfo("target", 0, 64, "");
			addPropertyInfo(pi, 1, 1, 1 << 4);
			pi = new PropertyInfo("active", true);
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("projectileEmitter", 0, Integer.MAX_VALUE, "minigolf/lilo_turret.dpe");
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("explosionEmitter", 0, Integer.MAX_VALUE, "minigolf/lilo_blast.dpe");
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("trackingSpeed", 0.001f, 1.0f, 0.5f);
			addPropertyInfo(pi, 1, 1, 1 << 4);
			pi = new PropertyInfo("factor", 1, 5, 3);
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("activationradius", 0.0f, Float.MAX_VALUE, 100.0f);
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "minigolf/globalSfx/lilo/turret_firing.wav");
			addPropertyInfo(pi, 1, 1, 1 << 4);
			pi = new PropertyInfo("turretType", MinigolfTurretBody.turretTypes, "STASIS");
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("animation", 0, Integer.MAX_VALUE, "SHOOT");
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("doFx", false);
			addPropertyInfo(pi, 1, 1, 1 << 4);
			getPropertyInfo("skin").setDefault("mg_stasisturret");
			getPropertyInfo("immobile").setDefault(new Boolean(false));
			getPropertyInfo("collisionType").setDefault(new Integer(3));
			getPropertyInfo("generalInfo").setNotUsed();
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
		}
	}
	
	public void update(long deltaT) {
		super.update(deltaT);
		// While no target is named or found, nothing below runs, including the countdown of a
		// pending shot.
		if (targetName.length() == 0 || theLocale == null) return;
		Entity target = ((LocaleCore)theLocale).getEntityByName(targetName);
		if (target == null) return;
		targetDistance = distanceTo(target);
		// Beyond 400 units the turret neither turns nor fires, but a pending shot still counts
		// down below.
		if (targetDistance <= maxActivationDistance) {
			turretBody.followTarget();
			targetSpeed = target.getSpeed();
			// Example: with the default radius 100, a target 80 units away at speed 0.6 triggers a
			// shot; at exactly 0.5 it does not, since the test is strict.
			if (!reloading && targetDistance <= activationRadius && targetSpeed > minTriggerSpeed)
				fire();
		}
		if (firing) {
			shotCountdown--;
			// At zero the effect is switched off, physics is applied to the target found this
			// update, and the turret may fire again.
			if (shotCountdown == 0) {
				setProperty("doFx", false);
				((MinigolfTurretBody)getBody()).applyPhysics(target);
				firing = false;
				reloading = false;
			}
		}
	}

	private void fire() {
		// When inactive nothing is set, so the trigger test simply repeats on later updates.
		if (active) {
			setProperty("doFx", true);
			reloading = true;
			shotCountdown = shotInterval;
			firing = true;
		}
	}
	
	protected void processPropertyChange(Property property, String propertyName) {
		final String lowercasePropertyName = property.getName();
		if (lowercasePropertyName.equals("active")) {
			active = property.getBoolean(this);
		} else if (lowercasePropertyName.equals("target")) {
			targetName = property.getString(this);
		} else if (lowercasePropertyName.equals("turretType")) {
			turretTypeName = property.getString(this).toLowerCase();
		} else if (lowercasePropertyName.equals("activationradius"))
			activationRadius = property.getFloat(this);
		super.processPropertyChange(property, propertyName);
	}
	
	/**
	 * Reuses the same position arrays and vector on every call and returns the straight-line
	 * turret-to-target distance.
	 */
	private float distanceTo(Entity target) {
		getPosition(turretPosition);
		target.getPosition(targetPosition);
		targetVector.setBetween(turretPosition, targetPosition);
		return targetVector.length();
	}

	public synchronized void handleWorldEvent(WorldEvent evt) {
		switch (evt.getType()) {
			case 46:
				// paramH is taken as the new target name; processPropertyChange is this object's
				// callback for target and stores it in targetName.
				setProperty("target", evt.paramH);
				break;
		}
		super.handleWorldEvent(evt);
	}
	
	public void destroyed() {
		// Unregisters the event before the base teardown, then drops the body reference.
		if (theLocale != null)
			theLocale.unregisterForEvent(this, 46);
		super.destroyed();
		turretBody = null;
	}
}
