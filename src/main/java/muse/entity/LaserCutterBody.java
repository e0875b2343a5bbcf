package muse.entity;

import muse.locale.Collision;
import muse.math.Vector3;
import muse.renderer.ParticleManager;
import muse.util.particle.ParticleSystem;

/**
 * This is the body for the Laser Cutter. This checks for collision
 * detection for the laser beam.
 *
 */
public class LaserCutterBody extends EntityBody {

	// Used for collision detection
	private Collision laserRay = new Collision();

	/** True if there is currently a collision. */
	private boolean wasHitting = false;

	/** Used to calculate the beam vector for the laser during update. */
	private Vector3 beamVector = new Vector3();

	/** Temporary variable used for obtaining Entity rotations. */
	private float[] rotation = new float[3];

	/**
	 * End coordinates of the laser beam. These points would represent the
	 * position of theoretical-infinite laser beam.
	 */
	private float[] beamEnd = new float[3];

	/**
	 * Point of the first intersection of the laser beam with some blocking
	 * surface. Utility array used for the collision detection purposes.
	 */
	private float[] hitPoint = new float[3];

	/** Temporary variable used for determining active status of the laser. */
	private boolean active = false;

	/** Start coordinates of the laser beam. */
	private float[] beamStart = new float[3];

	/** Used for determining the color of the beam. */
	private float[] color = { 0, 1, 0 };

	/**
	 * Corresponds to a half of horizontal width of the beam. Always set to 1.
	 */
	private int halfWidth = 1;

	/** Used for determining if the texture needs to be rebinded. */
	private boolean textureDirty = true;

	/** Used for storing the bind number of the action texture. */
	private int bindNumber = -1;

	/** Holds value for the length property. */
	private int length;

	/** True if collision detection is enabled. */
	private boolean collisionDetection = true;

	/** Used to store the SFX bind id for the laser. **/
	private int soundBind = -7;

	/** Used to store the entity that was hit last frame. **/
	private Entity hitEntity;

	/** Handle to effects particle manager **/
	private ParticleManager particleManager;

	/** Handle to particle effect (sparks) **/
	private int emitterId = -7;

	/**
	 * Valid only while emitterId >= 0. Every use checks isLoaded() first.
	 */
	private ParticleSystem particleSystem;

	/** Used for position updates on the hit point **/
	private float[] rotationTemp = new float[3];

	private float[] positionTemp = new float[3];

	private Vector3 matrixTemp = new Vector3();

	private float[] directionTemp = new float[3];

	/**
	 * Initializes the body and sets up distance culling in terms of the
	 * visibility radius.
	 */
	public void initialize() {

		super.initialize();

		// Getting a handle to particle mamager
		particleManager = ((LocaleBody)theLocale).getParticleManager();

		// Sets the visibility radius for the laser beam.
		setVisibilityRadius(-1);

		// For updating the length of the beam.
		getProperty("length").setCallback(this);
		// Forcing "length" also builds the beam start and end from the current position and
		// rotation, so those two properties need no forced callback.
		getProperty("length").forceCallback();

		// For updating the end point of the beam.
		getProperty("rotation").setCallback(this);

		// For updating the start point of the beam.
		getProperty("position").setCallback(this);

		// Finds out whether the laser beam is active.
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();

		// Sets the texture of the laser beam.
		getProperty("texture").setCallback(this);
		// Only marks the texture dirty. The actual bind happens in the next update().
		getProperty("texture").forceCallback();

		// For setting the color of the Laser Cutter beam.
		getProperty("color").setCallback(this);
		getProperty("color").forceCallback();

		// For whether the laser can damage things or not.
		getProperty("hasCollisionDetection").setCallback(this);
		getProperty("hasCollisionDetection").forceCallback();

		// For updating the sound file to play with the action animation.
		getProperty("soundname").setCallback(this);
		// Processed after "active", so the loop is re-evaluated once the real sound is bound.
		getProperty("soundname").forceCallback();

		// For loading the emitter
		getProperty("emitter").setCallback(this);
		// Opens the configured emitter through loadEmitter() and clears the hit state.
		getProperty("emitter").forceCallback();

		// The laser beam is translucent.
		setTransparent(true);
	}

	/**
	 * Destroys the body and closes the particle system.
	 */
	public void destroyed() {
		super.destroyed();
		// Cleared after super.destroyed(). findTarget() must not run after this.
		localeCore = null;
		if (particleManager != null) {
			particleManager.closeSystem(emitterId);
		}
		particleManager = null;
		particleSystem = null;
	}

	/**
	 * Updates the state of the entity.
	 *
	 * @param t -
	 *            The current time.
	 */
	public void update(long t) {

		super.update(t);

		// Should the texture be rebinded?
		if (textureDirty) {

			// Special case for when the interface wants to reset the texture.
			if (getPropertyString("texture").length() > 0) {
				// An empty texture name keeps the previous bind number. The dirty flag is cleared
				// either way, so each change is bound at most once.
				bindNumber = theLocale.bindTexture(getPropertyString("texture"));

			}

			textureDirty = false;
		}

		// Ray casting runs only when collision detection is on, the laser is active, condition is
		// 0, and the entity is not stand-alone.
		if (collisionDetection && active && getCondition() == 0 && !isStandAlone) {
			findTarget();
		}
	}

	/**
	 * Cast a ray form the laser cutter and check for intersection. May return
	 * currently hit entity or null. Has a side effect of changing the
	 * hit-status of the laser cutter.
	 */
	final Entity findTarget() {

		// wasHitting holds the previous result, so particles start only when a hit begins and stop
		// only when it ends. hitEntity stays null when the ray hits something that is not an
		// entity.
		if (localeCore.checkEntityRay(laserRay, this, beamStart, beamEnd, this)) {
			// place emitter at the intersection of the beam
			laserRay.getIntersection(hitPoint);
			updateParticlePosition();
			// start/stop particles based on current status
			if (!wasHitting) {
				startParticles();
			}
			wasHitting = true;
			// update status
			if (laserRay.hasEntityName()) {
				// return the current target of the collision check

				hitEntity = localeCore.getEntity(laserRay.getEid());
			} else {
				hitEntity = null;
			}

		} else // collision ray did not hit anything
		{
			if (wasHitting) {
				stopParticles();
			}
			wasHitting = false;
			hitEntity = null;
		}
		return hitEntity;
	}
	
	private final void updateParticlePosition(){
		// update of the hit point for the particle effect
		if (emitterId >= 0 && particleSystem.isLoaded()) {
			laserRay.getIntersection(positionTemp);
			particleSystem.setPosition(positionTemp, laserRay.getCell());
			// position is set, now set the correct rotation
			laserRay.getNormal(directionTemp);
			matrixTemp.set(directionTemp); // set vector based upon normal values
			matrixTemp.toAngles(rotationTemp);
			// The normal's angles are offset by 90 on x so the emitter's x,y plane faces along the
			// surface normal.
			rotationTemp[0] += 90; // rotate the emitter so that the x,y plane is facing in the correct direction
			particleSystem.setRotation(rotationTemp);
		}
	}
	
	/**
	 * starts particle system at the laser hit point
	 */	
	private final void startParticles(){
		if (emitterId >= 0 && particleSystem.isLoaded()) {		
			particleManager.playSystem(emitterId);
		}
	}	
	
	/**
	 * stops particle system at the hit point
	 */		
	private final void stopParticles(){
		if (emitterId >= 0 && particleSystem.isLoaded()) {	
			particleManager.stopSystem(emitterId);
		}
	}	
	
	/**
	 * Returns the length of the laser beam.
	 *
	 * @return The length of the laser beam.
	 */
	public int getLaserBeamLength() {
		if (wasHitting) {
			// While hitting, the beam ends at the hit point. For collision type 3 the entity's
			// radius is added. Example: a hit point 120 away on an entity of radius 16 gives 136.
			beamVector.setBetween(beamStart, hitPoint);
			if (hitEntity != null && hitEntity.getCollisionType() == 3) {
				// Adds the radius of the spherical entity to the beam vector if we
				// collided with a spherical entity.
				float intersectLength = beamVector.length();
				beamVector.setLength(intersectLength + hitEntity.getRadius());
			}
			return (int)beamVector.length();
		} else {
			return length;
		}
	}

	/**
	 * Returns the color of the laser beam.
	 *
	 * @return The laser beam's color.
	 */
	public float[] getLaserBeamColor() {
		// Returns the field itself, so callers see later color changes.
		return color;
	}

	/**
	 * Returns true if the laser beam is switched on and the entity is in
	 * fine condition.
	 *
	 * @return true if the laser beam is on.
	 */
	public boolean isActive() {
		return active && getCondition() == 0;
	}

	/**
	 * Returns the half-width of the laser beam.
	 *
	 * @return The half-width of the laser beam.
	 */
	public int getLaserBeamHalfWidth() {
		return halfWidth;
	}

	/**
	 * Returns the texture bind number for the laser beam.
	 *
	 * @return The texture bind number for the laser beam.
	 */
	public final int getLaserBeamBindNumber() {
		return bindNumber;
	}

	/**
	 * When a property changes, this method executes.
	 *
	 * @param prop -
	 *            The Property that changed.
	 * @param reason -
	 *            Reason for the property change.
	 */
	protected void processPropertyChange(Property prop, String reason) {
		String propName = prop.getName();

		if (propName.equals("active")) {
			active = prop.getBoolean(this);
			if (isActive()) {
				theLocale.playSoundLoop(soundBind, true);
			} else {
				theLocale.playSoundLoop(soundBind, false);
				// Clearing wasHitting means the next activation that hits restarts the particles.
				wasHitting = false;
				stopParticles();
			}

		} else if (propName.startsWith("soundname")) {
			// Deletes the current sound, if it exists.
			removeSound(soundBind);

			// Sets up the sound information for this entity with the specified
			// sound file.
			soundBind = addSound(prop.getString(this).trim());

			// Plays a sound if the laser has been activated.
			if (isActive()) {
				theLocale.playSoundLoop(soundBind, true);
			} else {
				theLocale.playSoundLoop(soundBind, false);
			}

		} else if (propName.equals("length")) {
			length = getPropertyInt("length");

			updateBeamGeometry();

		} else if (propName.equals("texture")) {
			textureDirty = true;

		} else if (propName.equals("color")) {
			prop.getFloatArray(this, color);

		} else if (propName.equals("hasCollisionDetection")) {
			collisionDetection = prop.getBoolean(this);
			if (!collisionDetection && wasHitting) {
				stopParticles();
				wasHitting = false;
				hitEntity = null;
			}
		} else if (propName.equals("emitter")) {
			// The previous emitter is closed before the new one is opened, so only one system
			// stays open per laser.
			particleManager.closeSystem(emitterId);
			loadEmitter();
			}

		super.processPropertyChange(prop, reason);
	}

	/**
	 * Process the core property changes.
	 *
	 * @param prop -
	 *            The Property that changed.
	 * @param reason -
	 *            Reason for the property change.
	 */
	void processCorePropertyChange(Property prop, String reason) {

		if (prop.getName().equals("position")) {
			updateBeamGeometry();
		} else if (prop.getName().equals("rotation")) {
			updateBeamGeometry();
		}
		super.processCorePropertyChange(prop, reason);
	}

	// /////////////////////////Utility////////////////////////////////
	
	/**
	 * Loads the particle emitter.
	 * This method is called from processPropertyChange
	 */
	private void loadEmitter() {
		emitterId = particleManager.openSystem(getPropertyString("emitter"));
		// Resets the hit state so the new system's particles start on the next hit.
		particleSystem = particleManager.getSystem(this.emitterId);
		// Resets the hit status.
		wasHitting = false;
	}
	
	/**
	 * Helper method for getting the beam endpoint vector.
	 */
	private void updateBeamGeometry() {
		// Keeps the endpoint updated.
		getPosition(beamStart);
		getPosition(beamEnd);
		getRotation(rotation); // Get the object's rotation.

		// The beam runs along local +z for length units, rotated by the entity's angles and offset
		// by its position. Example: length 1000, no rotation and position (10,0,5) give an end of
		// (10,0,1005).
		beamVector.set(0, 0, length); // Correct for the rotation.
		beamVector.rotateByAngles(rotation);
		beamVector.addTo(beamEnd);
	}

	/**
	 * Override the super's behavior by stopping the sound.
	 */
	protected void damaged() {
		super.damaged();
		theLocale.playSoundLoop(soundBind, false);
		// Turning off the particle system.
		stopParticles();
		// Clearing wasHitting lets particles start again on the first hit after reset().
		wasHitting = false;
		
	}

	/**
	 * Override the super's behavior by stopping the sound.
	 */
	protected void broken() {
		super.broken();
		theLocale.playSoundLoop(soundBind, false);
		// Turning off the particle system.
		stopParticles();
		wasHitting = false;
	}

	/**
	 * Override the super's behavior by restarting the sound, if the laser is
	 * active.
	 */
	protected void reset() {
		super.reset();
		// Only the sound is restarted here. Particles resume on the next hit because wasHitting is
		// false.
		if (isActive()) {
			theLocale.playSoundLoop(soundBind, true);
		}
	}
}
