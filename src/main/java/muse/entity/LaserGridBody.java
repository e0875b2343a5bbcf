package muse.entity;

import muse.locale.Collision;
import muse.math.Vector3;

/**
 * A simple body used by laser grids.
 *
 */
public class LaserGridBody extends EntityBody {

    //Used for collision detection
    private Collision laserRay = new Collision();

    //True if there is currently a collision.
    private boolean hasHit = false;

    //Used to calculate the beam vector for the laser during update.
    private Vector3 beamVector = new Vector3();

    //Temporary variable used for obtaining Entity rotations.
    private float[] rotation = new float[3];

    //End coordinates of the laser beam. These points would represent the position
    //of theoretical-infinite laser beam.
    private float[] beamEnd = new float[3];

    //Point of the first intersection of the laser beam with some blocking surface.
    //Utility array used for the collision detection purposes.
    private float[] hitPoint = new float[3];

    //Temporary variable used for determining active status of the laser.
    private boolean active = false;

    //Start coordinates of the laser beam.
    private float[] beamStart = new float[3];

    //Used for determining the color of the beam.
    private float[] color = {0, 1, 0};

    //Corresponds to a half of horizontal width of the beam.
    //Always set to 1.
    private int halfWidth = 1;

    //Used for determining if the texture needs to be rebinded.
    private boolean textureDirty = true;

    //Used for storing the bind number of the action texture.
    private int bindNumber = -1;

    //Holds value for the length property.
    private int length;

    //Entity ids hit by the beam in the current and the previous check
    private int hitEntityId = 0;
    /**
     * 0 means no entity was hit in the previous check.
     */
    private int lastHitEntityId = 0;
    
    //True if collision detection is enabled.
    private boolean collisionDetection = true;

	// Used to store the SFX bind id for the object
	private int soundBind = -7;

    /**
     * On the first update, the ray is cast regardless of active, condition or stand-alone state,
     * so the beam length can be measured.
     */
    private boolean firstUpdate = true;
        
	/**
	 * Initializes the body and sets up distance culling in terms of the visibility radius.
	 */
	public void initialize() {

		super.initialize();

		//Sets the visibility radius for the laser beam.
		setVisibilityRadius(-1);

        //For updating the length of the beam.
        getProperty("length").setCallback(this);
        getProperty("length").forceCallback();

        //For updating the end point of the beam.
        getProperty("rotation").setCallback(this);

        //For updating the start point of the beam.
        getProperty("position").setCallback(this);

        //Finds out whether the laser beam is active.
        getProperty("active").setCallback(this);
        getProperty("active").forceCallback();
        //Sets the texture of the laser beam.
        getProperty("texture").setCallback(this);
        getProperty("texture").forceCallback();

        //For setting the color of the Laser Cutter beam.
        getProperty("color").setCallback(this);
        getProperty("color").forceCallback();

        //For whether the laser can damage things or not.
        getProperty("hasCollisionDetection").setCallback(this);
        getProperty("hasCollisionDetection").forceCallback();
        
        //For updating the sound file to play with the action animation.
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();

		//The laser beam is translucent.
		setTransparent(true);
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
				bindNumber = theLocale.bindTexture(getPropertyString("texture"));
			}

			textureDirty = false;
		}
		//collision detection; the first update also stores the resulting beam length
        if (collisionDetection) {
            if (firstUpdate){
                findTarget();
                // Shortens "length" to just before the hit, which also moves beamEnd through
                // updateBeamGeometry(). Example: a hit 300 away gives length 299.
                setProperty("length", getLaserBeamLength()-1);
            }
            else if (active && getCondition() == 0 && !isStandAlone) {
				findTarget();
			}
		}

		// Cleared even when collision detection is off. In that case the length is never measured.
		firstUpdate = false;
	}

	protected Entity findTarget() {
        //check what has been hit last update cycle
		if (localeCore.checkEntityRay(laserRay, this, beamStart, beamEnd, this)) {
            laserRay.getIntersection(hitPoint);
            hitEntityId = laserRay.getEid();
			hasHit = true;
			if (laserRay.hasEntityName()) {
                // Returns the entity only on the first check in which it is hit. Later checks on
                // the same entity return null until the beam leaves it.
                if (lastHitEntityId != hitEntityId) { //the beam has just begun shining on this entity
                    lastHitEntityId = hitEntityId;
				    // return the current target of the collision check
				    return localeCore.getEntity(hitEntityId);
                }                
                else {
                    return null;
                }
			}else{
                // Resetting lastHitEntityId lets the same entity be reported again when it
                // re-enters the beam.
                lastHitEntityId = 0;
				return null;
            }       
		}
        // A miss clears both hit flags. hitEntityId is left as it was but is not read while hasHit
        // is false.
        lastHitEntityId = 0;
		hasHit = false;
		return null;
	}
    
    /**
     * Returns the length of the laser beam.
     *
     * @return The length of the laser beam.
     */
    public int getLaserBeamLength() {
        if (hasHit) {
            beamVector.setBetween(beamStart, hitPoint);
            // For collision type 3 the hit entity's radius is added to the measured distance.
            if (hitEntityId != 0) {
                Entity hitEntity = localeCore.getEntity(hitEntityId);
                if (hitEntity != null && hitEntity.getCollisionType() == 3) {
                    //Adds the radius of the spherical entity to the beam vector
                    //if we collided with a spherical entity.
                    float intersectLength = beamVector.length();
                    beamVector.setLength(intersectLength + hitEntity.getRadius());
                }
            }
            return (int)beamVector.length();
        }
        else
            return length;
    }
    
	/**
	 * Returns the color of the laser beam.
	 *
	 * @return The laser beam's color.
	 */
	public float[] getLaserBeamColor() {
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
			// Only the sound loop follows the active state here. There are no particles to stop.
			if (isActive()) {
				theLocale.playSoundLoop(soundBind, true);
			}
			else{		
				theLocale.playSoundLoop(soundBind, false);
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
			}
		    else{		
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
        }

        super.processPropertyChange(prop, reason);
    }

    /**
	 * process the core property changes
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
	//helper method for getting the beam endpoint vector
	private void updateBeamGeometry() {
		// Keeps the endpoint updated.
		getPosition(beamStart);
		getPosition(beamEnd);
		getRotation(rotation); // Get the object's rotation.

		// Same construction as the cutter: length units along local +z, rotated and then offset by
		// the position.
		beamVector.set(0, 0, length); // Correct for the rotation.
		beamVector.rotateByAngles(rotation);
		beamVector.addTo(beamEnd);	  
	}
	/**
	 * Override the super 's behavior by stopping the
	 * sound.
	 */
	protected void damaged() {
		super.damaged();
		theLocale.playSoundLoop(soundBind, false);
	}

	/**
	 * Override the super 's behavior by stopping the
	 * sound.
	 */
	protected void broken() {
		super.broken();
		theLocale.playSoundLoop(soundBind, false);
	}
    /**
	 * Override the super 's behavior by restarting the
	 * sound, if the laser is active.
	 */
	protected void reset() {
		super.reset();
		// Only the sound is restarted on reset, and only when active with condition 0.
		if (isActive())
		    theLocale.playSoundLoop(soundBind, true);            
	}
	 
}
