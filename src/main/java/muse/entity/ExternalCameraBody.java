/*
 * Client-side body of a camera the player flies around. Property callbacks feed its maximum speed,
 * acceleration force, field of view and the "active" flag. Turning "active" on enters flight and
 * binds a fixed set of action IDs to this entity; turning it off releases them, resets physics and
 * hides nothing of gravity, which stays disabled throughout. While flying, guiAction turns actions
 * 200 and 201 into thrust along z and 202 and 203 into rotation. Each release applies the opposite
 * force or rotation to cancel what the press added.
 */
package muse.entity;

/**
 * An external camera to allow the player to fly around.
 * An external camera which the player controls to fly around and position a camera. 
 */
public final class ExternalCameraBody extends EntityBody {
			
	/**
	 * Guards enterCamera and exitCamera so repeated "active" changes do not register or release
	 * controls twice.
	 */
	private boolean flying = false;
	/**
	 * Checked first by every control path; when false, the camera ignores input and leaves item
	 * availability untouched.
	 */
	private boolean controllable = true;
	
	private float spareSpeed;
	
	/**
	 * Set from the "acceleration" property times 100, and used as the z-axis thrust for actions
	 * 200 and 201.
	 */
	private float accelerationForce;
	/**
	 * A release applies its counter force only when this is true, so a release without a matching
	 * thrust adds no force.
	 */
	private boolean thrusting = false;
	private float[] forceVector = new float[3];
	
	private short fov;
	
	public ExternalCameraBody() {
		
	}
	
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		
		// Forced in coreInitialize so max velocity and thrust force hold their property values
		// before initialize runs.
		getProperty("maximumSpeed").setCallback(this);
		getProperty("maximumSpeed").forceCallback();
		
		getProperty("acceleration").setCallback(this);
		getProperty("acceleration").forceCallback();
		
		enableGravity(false);
	}
	
	public final void initialize() {
		super.initialize();
		
		// Runs the same release path that exitCamera uses, so the body starts with nothing bound
		// to it until "active" turns on.
		unregisterControls();
		
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		
		getProperty("fov").setCallback(this);
		getProperty("fov").forceCallback();
	}
	
	public final void requestTrigger(int triggererID, int controllerID) {
		// Only the parent entity can trigger it, and only while not already flying.
		if (!flying && getParentEID() == triggererID)
			super.requestTrigger(triggererID, controllerID);
	}
	
	protected final void processPropertyChange(Property p, String s) {
		String name = p.getName();
		
		if (name.equals("active")) {		
			if (p.getBoolean(this)) enterCamera();
			else exitCamera();	
		}
		else if (name.equals("acceleration")) {
			// For example, acceleration 5 gives a force of 500.
			accelerationForce = p.getInt(this) * 100f;
        }
        else if (name.equals("maximumSpeed")) {
            setMaxVelocity(p.getFloat(this));
        }
		else if (name.equals("fov")) {
			// Narrowed to short; the mind side declares fov within 1..125, which fits.
			fov = (short)p.getInt(this);
		}

		super.processPropertyChange(p, s);
	}
	
	public final short getFOV() {
		return fov;
	}
	
	private final void enterCamera() {
		if (flying) return;
		flying = true;
		
		if (controllable) {
			// Thrusting starts true only if the camera has no z velocity when entering flight.
			thrusting = true;
			if (getPhysicsParams().velocity[2] != 0f) thrusting = false;
		}		
		
		// Only the local player who owns the camera is made unavailable and has their current item
		// cleared; exitCamera restores availability under the same test.
		if (controllable && localeCore.getPlayer().getEntityID() == getParentEID()) {
			setAvailable(false);
			localeCore.getPlayer().setCurrentItem(null);
		}
		
		registerControls();
	}
	
	private final void exitCamera() {
		if (!flying) return;
		flying = false;
			
		unregisterControls();
		
		// Clears accumulated motion on exit, and keeps gravity off so the camera does not fall
		// while idle.
		getPhysicsParams().reset();
		enableGravity(false);
		
		if (controllable && localeCore.getPlayer().getEntityID() == getParentEID()) setAvailable(true);
	}
	
	public final void destroyed() {
		// Leaves flight first so controls and player availability are restored before the
		// superclass tears the entity down.
		exitCamera();
		super.destroyed();
	}
	
	public final void guiAction(int actionID, boolean pressed) {
		if (!controllable) return;
		
		// Cleared on every call, before the flying check, so each action builds its force from
		// zero.
		forceVector[0] = forceVector[1] = forceVector[2] = 0f;
		
		if (!flying) return;
		
		switch(actionID) {
		// Press adds +accelerationForce on z; release while thrusting adds the negative, e.g. +500
		// then -500 for a net of zero. Action 201 mirrors this with the signs swapped.
		case 200:
			if (pressed) {
				thrusting = true;
				forceVector[2] = accelerationForce;
				theLocale.applyForce(this, forceVector, (byte) 2);
			}
			else if (thrusting) {
				forceVector[2] = -accelerationForce;
				theLocale.applyForce(this, forceVector, (byte) 2);					
			}
			break;
			
		case 201:
			if (pressed) {
				thrusting = true;
				forceVector[2] = -accelerationForce;
				theLocale.applyForce(this, forceVector, (byte) 2);
			}
			else if (thrusting) {
				forceVector[2] = accelerationForce;
				theLocale.applyForce(this, forceVector, (byte) 2);					
			}
			break;
					
		case 202:
			if (pressed) {
				// Press applies a rotation of 30 on index 1 and release applies -30, so a press
				// and release pair leaves no rotation. Action 203 uses the opposite signs.
				forceVector[1] = 30.0f;
				theLocale.applyRotation(this, forceVector);
			}
			else {
				forceVector[1] = -30f;
				theLocale.applyRotation(this, forceVector);
			}
			break;
			
		case 203:
			if (pressed) {
				forceVector[1] = -30.0f;
				theLocale.applyRotation(this, forceVector);
			}
			else {
				forceVector[1] = 30f;
				theLocale.applyRotation(this, forceVector);
			}
			break;
		
		// Only the press releases this camera's controls before the superclass handles the action.
		case 207:
			if (pressed) {
				unregisterControls();				
				super.guiAction(actionID, pressed);
			}
			break;
		}
	}
	
	public final void guiMouseMove(int actionID, float[] request) {
		if (!controllable) return;
		
		if (!flying) return;
		
		// Mouse input is passed straight to a fixed rotation, only while flying and controllable.
		theLocale.applyFixedRotation(this, request);
	}
	
	private final void registerControls() {		
		if (!controllable) return;
		
        if (theLocale.getUI() == null) return;
		// Binds the same ten action IDs that unregisterControls releases; the two lists must stay
		// in step.
		theLocale.getUI().hasWindow(this);

		theLocale.getUI().canOpenWindow(this, 207);
		theLocale.getUI().canOpenWindow(this, 200);
		theLocale.getUI().canOpenWindow(this, 201);
		theLocale.getUI().canOpenWindow(this, 202);
		theLocale.getUI().canOpenWindow(this, 203);		
		theLocale.getUI().canOpenWindow(this, 205);
		theLocale.getUI().canOpenWindow(this, 206);
		theLocale.getUI().canOpenWindow(this, 204);
		theLocale.getUI().canOpenWindow(this, 309);
		theLocale.getUI().canOpenWindow(this, 208);
	}
	
	private final void unregisterControls() {		
        if (theLocale.getUI() == null) return;
		// Does nothing when there is no UI, so it is also safe to call during initialize on a
		// headless locale.
		theLocale.getUI().closeWindow(this);

		theLocale.getUI().tryOpenWindow(this, 207);
		theLocale.getUI().tryOpenWindow(this, 200);
		theLocale.getUI().tryOpenWindow(this, 201);
		theLocale.getUI().tryOpenWindow(this, 202);
		theLocale.getUI().tryOpenWindow(this, 203);		
		theLocale.getUI().tryOpenWindow(this, 205);
		theLocale.getUI().tryOpenWindow(this, 206);
		theLocale.getUI().tryOpenWindow(this, 204);
		theLocale.getUI().tryOpenWindow(this, 309);
		theLocale.getUI().tryOpenWindow(this, 208);
	}
	
	public String toString() {
		return super.toString() + "\nisFlying: " + flying;
	}
}
