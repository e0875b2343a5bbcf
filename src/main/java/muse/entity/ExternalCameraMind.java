/*
 * Owning-side logic of the player-controlled camera. It declares the camera's properties (fov,
 * active, maximumSpeed, acceleration) and keeps a private active flag matched to the "active"
 * property. A trigger from the parent entity activates the camera. A pressed input 207, reset or
 * destroy deactivates it, which also resets physics. Gravity is disabled on creation and again
 * after each deactivation.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.InputEvent;
import muse.util.DebugLog;

/**
 * An external camera to be controlled by the player.
 * An external camera to allow the player to actually control the camera movement,
 * thus framing the subject as he see fit.
 */
public final class ExternalCameraMind extends EntityMind {
	
	/**
	 * Mirrors the "active" property; the guards in activateCamera and deactivateCamera rely on it
	 * to avoid repeating work.
	 */
	private boolean active = false;

	public ExternalCameraMind() {
		
	}

	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		
		getProperty("maximumSpeed").setCallback(this);
		getProperty("maximumSpeed").forceCallback();
		
		enableGravity(false);
	}
	
	public final void initialize() {
		super.initialize();
		
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		try {
			// Field of view 1..125, default 60; the body reads it into a short.
			addPropertyInfo(new PropertyInfo("fov", 1, 125, 60), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("active", false), 1, 1, 0);			
			addPropertyInfo(new PropertyInfo("maximumSpeed", 0, Integer.MAX_VALUE, 15), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("acceleration", 0, Integer.MAX_VALUE, 5), 1, 1, 0);
			
			getPropertyInfo("icon").setDefault("interface/entity/icons/i_external_camera.png");
			getPropertyInfo("mass").setDefault("30");
			
			// Overrides the inherited collision type default to 0.
			getPropertyInfo("collisionType").setDefault(new Integer(0));
			
			getPropertyInfo("volume").setNotUsed();
			getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
		}
	}
	
	public void requestTrigger(int triggererID, int controllerID) {
		// Only the parent entity can switch the camera on; there is no matching trigger to switch
		// it off here.
		if (getParentEID() == triggererID)
			activateCamera();
	}
	
	public void processEntityEvent(Event event) {
		switch (event.type) {
		case Event.INPUT:
			onInputEvent((InputEvent)event);
			break;
		default:
			super.processEntityEvent(event);
			break;
		}
	}
	
	public void reset() {
		// Deactivates before the superclass reset so physics and the "active" property are cleared
		// as part of the reset.
		deactivateCamera();
		super.reset();
	}
	
	protected void processPropertyChange(Property prop, String propInfo) {
		String propName = prop.getName();
		
		if (propName.equals("active")) {			
			if (prop.getBoolean(this)) activateCamera();
			else deactivateCamera();
		}
        else if (propName.equals("maximumSpeed")) {
            setMaxVelocity(prop.getFloat(this));
        }
		
		super.processPropertyChange(prop, propInfo);
	}
	
	public final void destroyed() {
		deactivateCamera();
		super.destroyed();
	}
	
	private void activateCamera() {
		if (active) return;
		// The field is set before setProperty, so if the property callback leads back here the
		// guard returns at once instead of looping. deactivateCamera follows the same order.
		active = true;

		setProperty("active", true);
	}
	
	private void deactivateCamera() {
		if (!active) return;
		active = false;

		setProperty("active", false);
		
		// Drops any motion built up while active and keeps gravity off.
		getPhysicsParams().reset();
		enableGravity(false);
	}
	
	private void onInputEvent(InputEvent event) {
		// Input is ignored while inactive, so a 207 press on an idle camera neither logs nor
		// deactivates.
		if (!active) return;
		
		switch (event.code) {
		case 207:
			if (event.pressed) deactivateCamera();
			break;
		
		default:
			// Any code other than 207 is only logged.
			DebugLog.warn("ExternalCameraMind: received invalid INPUT event = " + event.code + " for entity = " + getEntityName());
		}
	}
	
	public String toString() {
		return super.toString() + "\nisFlying: " + active;
	}
}
