package muse.entity;

import muse.math.Quaternion;
import muse.math.Vector3;
import muse.entity.event.Event;
import muse.renderer.ParticleManager;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;
import muse.util.particle.ParticleSystem;

/**
 * Body side of a turret. It turns on y toward a moving target in its own cell, plays projectile,
 * explosion and sound effects when doFx changes, and changes the target's velocity according to
 * turretType.
 */
public final class MinigolfTurretBody extends AnimatedBody
{
	// the types of turrets that this class supports
	static final String[] turretTypes = {"STASIS", "SPEED", "SLOW"};
	// the target of the turret
	private String targetName = null;
	// whether this turret is actively targeted
	private boolean active = false;
	// sound to use for fx
	private int soundId = -7;
	// particle manager on the locale
	private ParticleManager particleManager;
	// particle system to use for projectile
	private int projectileEmitterId = -7;
	// particle system to use for explosion
	private int explosionEmitterId = -7;
	// cache of particle system for projectile
	private ParticleSystem projectileParticles;
	// cache of particle system for explosion
	private ParticleSystem explosionParticles;
	// arrays for attach sets -- position and rotation
	private float[] spawnRotation = new float[3];
	private float[] spawnPosition = new float[3];
	// max scale for effect
	private final static float FULL_SIZE = 1.0f;
	// the vector pointing in the direction this entity is aiming
	private Vector3 aimVector = new Vector3();
	// the vector pointing toward the target
	private Vector3 targetVector = new Vector3();
	// the orientation expressed by this entity's bearing
	private Quaternion currentOrientation = new Quaternion();
	// the targeted end orientation state
	private Quaternion targetOrientation = new Quaternion();
	// the updated orientation to apply
	private Quaternion blendedOrientation = new Quaternion();
	// how quickly the turret follows the target
	private float trackingSpeed;
	// used for turret updates
	private float[] currentRotation = new float[3];
	private float[] newRotation = new float[3];
	// our current position
	private float[] turretPosition = new float[3];
	// miscelaneous rotation holder
	private float[] scratchRotation = new float[3];
	// vertical offset
	private int liftHeight = 30;
	// array for target position
	private float[] targetPosition = new float[3];
	// indicates a response is pending
	private boolean pendingFlag;

	/**
	 * Performs whatever initialization tasks this body needs to be ready to
	 * exist (start animations, repositioning, et al)
	 *
	 */
	public void coreInitialize(Locale locale)
	{
		// active and target are wired here. The remaining callbacks wait for initialize, where
		// particleManager is available.
		super.coreInitialize(locale);

		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();

		getProperty("target").setCallback(this);
		getProperty("target").forceCallback();
	}

	public final void initialize()
	{
		super.initialize();

		// This must come before the emitter callbacks are forced below, because their handlers
		// open systems through particleManager.
		particleManager = ((LocaleBody)theLocale).getParticleManager();

		getProperty("trackingSpeed").setCallback(this);
		getProperty("trackingSpeed").forceCallback();

		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();

		getProperty("projectileEmitter").setCallback(this);
		getProperty("projectileEmitter").forceCallback();

		getProperty("explosionEmitter").setCallback(this);
		getProperty("explosionEmitter").forceCallback();

		// doFx, rotation and position are not forced, so no effect plays and no sync runs until
		// one of them actually changes.
		getProperty("doFx").setCallback(this);

		getProperty("rotation").setCallback(this);
		getProperty("position").setCallback(this);
	}

	private void playEffect()
	{
		// animate the turret if possible
		setAnimation(getPropertyString("animation"), true, currentTime, "NEUTRAL");

		// fire up the projectile particle system if specified
		if (projectileParticles != null)
		{
			// effect size
			projectileParticles.setSourceSize(FULL_SIZE);
			// set up emitter and play transient systems
			particleManager.playSystem(projectileEmitterId);
		}

		// play the effect sound
		theLocale.playSound(soundId);
	}


	/**
	* Reponds to a poperty change.
	*
	* @param property the property that has been changed
	* @param propEditor the name of the property editor that changed the property
	*/
	protected void processPropertyChange(Property property, String propEditor)
	{
		String propName = property.getName();

		if (propName.equals("doFx"))
		{
			// true fires the projectile. false applies the velocity change and then the explosion,
			// so the physics effect happens when doFx is switched off.
			if (property.getBoolean(this))
			{
				// play the firing effect
				playEffect();
			}
			else
			{
				// apply the turret effect to the target
				applyPhysics(((LocaleCore) theLocale).getEntityByName(
					getPropertyString("target")));
				// play the explosion effect at the target
				stopExplosionEffect();
			}
		}
		else if (propName.equals("doAfterFx"))
		{
			if (property.getBoolean(this))
			{
				stopExplosionEffect();
			}
		}
		else if (propName.equals("soundname"))
		{
			// remove the previous sound that was registered
			removeSound(soundId);
			// The old sound is removed before the new one is added, so only one sound per turret
			// stays registered.
			soundId = addSound(property.getString(this).trim());
		}
		else if (propName.equals("projectileEmitter"))
		{
			// close the previous particle system that was registered
			particleManager.closeSystem(projectileEmitterId);
			// The previous system is closed first, so changing the emitter does not leave the old
			// one open.
			projectileEmitterId =
				particleManager.openSystem(getPropertyString("projectileEmitter"));
			projectileParticles = particleManager.getSystem(projectileEmitterId);
		}
		else if (propName.equals("explosionEmitter"))
		{
			// close the previous particle system that was registered
			particleManager.closeSystem(explosionEmitterId);
			explosionEmitterId =
				particleManager.openSystem(getPropertyString("explosionEmitter"));
			explosionParticles = particleManager.getSystem(explosionEmitterId);
		}
		else if (propName.equals("active"))
		{
			active = property.getBoolean(this);
		}
		else if (propName.equals("target"))
		{
			targetName = property.getString(this);
		}
		else if (propName.equals("trackingSpeed"))
		{
			trackingSpeed = property.getFloat(this);
		}

		super.processPropertyChange(property, propEditor);
	}

	void applyPhysics(Entity target)
	{
		if (target != null && target.getPhysicsParams().isMoving)
		{
			// With a factor of 2, SPEED doubles the velocity and SLOW halves it.
			float hitLevel = getPropertyFloat("factor");
			// get the entity's physics info
			PhysicsParams physics = target.getPhysicsParams();
			// figure out what to do with entity based on turret type
			String type = getPropertyString("turretType");

			// Matching ignores case. An unknown type leaves the velocity unchanged.
			if (type.equalsIgnoreCase(turretTypes[0]))
			{
				// STASIS
				// set the current velocity to 0
				physics.fVelocity[0] = 0;
				physics.fVelocity[1] = 0;
				physics.fVelocity[2] = 0;
			}
			else if (type.equalsIgnoreCase(turretTypes[1]))
			{
				// SPEED
				// scale up the current velocity
				physics.fVelocity[0] = physics.fVelocity[0] * hitLevel;
				physics.fVelocity[1] = physics.fVelocity[1] * hitLevel;
				physics.fVelocity[2] = physics.fVelocity[2] * hitLevel;
			}
			else if (type.equalsIgnoreCase(turretTypes[2]))
			{
				// SLOW
				// scale down the current velocity
				physics.fVelocity[0] = physics.fVelocity[0] / hitLevel;
				physics.fVelocity[1] = physics.fVelocity[1] / hitLevel;
				physics.fVelocity[2] = physics.fVelocity[2] / hitLevel;
			}
		}
	}

	private void stopExplosionEffect()
	{
		// play the explosion effect at the target position if one is loaded
		if (explosionEmitterId >= 0)
		{
			// targetPosition is the last value followTarget stored, so the explosion appears where
			// the target was when last tracked. A negative emitter id skips the effect.
			explosionParticles.setSourceSize(25);
			// set up emitter
			explosionParticles.setAbsolutePosition(targetPosition, getCellID());
			particleManager.playSystem(explosionEmitterId);
		}
	}

	public void skinBound(Skin skin)
	{
		super.skinBound(skin);
		if (skin != null)
		{
			// The projectile particles are attached at "c_particle", and the system is synced at
			// once so it does not wait for a move.
			skin.attachTo(this, "c_particle", projectileParticles);
			ContactPoint cp = skin.getContactPoint("c_particle");
			if (cp != null)
			{
				cp.enableLocationComputing(true);
			}
			syncParticlePositions();
		}
	}

	/**
	 * Updates the time-varying attributes of the body
	 *
	 * @param currentTime the time at which the update is occuring
	 */
	public final void update(long currentTime)
	{
		super.update(currentTime);
		if (!isStandAlone)
		{
			// Tracking runs only when the body is not stand-alone.
			followTarget();
		}
	}

	/**
	 * Checks to see if a target is associated with this turret and
	 * if so, turns the turret toward it
	 */
	final void followTarget()
	{
		// get a reference to the entity we are affecting
		// that is, the one we wish to aim at
		Entity target = ((LocaleCore) theLocale).getEntityByName(getPropertyString("target"));

		// The turret turns only toward a target that is moving and in the same cell.
		if (target != null && target.getPhysicsParams().isMoving == true &&
		target.getCellID() == getCellID())
		{
			// unpack the turret information
			getPosition(turretPosition);
			target.getPosition(targetPosition);

			// get a vector pointing to the target from us
			targetVector.setBetween(turretPosition, targetPosition);

			// get our current bearing
			getRotation(currentRotation);
			// get a vector pointing to us in our default aim direction
			aimVector.set(0, 0, 1);
			// put that vector into our current bearing
			aimVector.rotateByAngles(currentRotation);
			// create an orientation that corresponds to our current bearing
			currentOrientation.setEulerAngles(currentRotation);

			// make an orientation pointing in the direction of the target
			targetVector.toAngles(currentRotation);
			// currentRotation is reused here to hold the target angles, and later the blended
			// result.
			targetOrientation.setEulerAngles(currentRotation);

			// only turn if we are not already aiming within 1 degree
			// of the desired orientation
			if (aimVector.angleWith(targetVector) > 1.0f)
			{
				// blend between the current and the target orientation
				blendedOrientation.slerp(currentOrientation, targetOrientation,
					trackingSpeed);
				// get the euler angles of the blended orientation
				blendedOrientation.transform(currentRotation);

				// copy the current full bearing to the new bearing
				getRotation(newRotation);
				// but only change the y-dimension
				newRotation[1] = currentRotation[1];
				// apply the updated rotation to this entity
				setRotation(newRotation);
			}
		}
	}

	/**
	* Processes an entity event.
	*
	* @param event the entity event to be processed
	*/
	public void processEntityEvent(Event event)
	{
		switch (event.type)
		{
			default:
				super.processEntityEvent(event);
			break;
		}
	}

	/**
	 * Syncs up internal particle systems with their respective positions in
	 * the world. This is called when the position and orientation changes,
	 * and when the skin has been bound.
	 */
	private void syncParticlePositions()
	{
		// only if there is a projectile system
		if (projectileParticles != null)
		{
			// start from the entity position and rotation
			getPosition(spawnPosition);
			getRotation(spawnRotation);

			// use the contact point of the skin if there is one
			if (getSkin() != null)
			{
				ContactPoint cp = getSkin().getContactPoint("c_particle");
				if(cp != null)
				{
					// Contact points are computed from the entity's current pose before the world
					// pose is read, so the values are current.
					getSkin().computeContactPoints(currentTime, spawnPosition,
						spawnRotation, false, false);
					cp.getWorldPos(spawnPosition);
					cp.getWorldRot(spawnRotation);
				}
			}

			projectileParticles.setAbsolutePosition(spawnPosition,
				getCellID());
			// turn the particle system by 90 degrees about x
			spawnRotation[0] += 90;
			projectileParticles.setRotation(spawnRotation);
		}
	}

	/**
	* Responds to a poperty change.
	*
	* @param property the property that has been changed
	* @param propEditor the name of the property editor that changed the property
	*/
	void processCorePropertyChange(Property property, String propEditor)
	{
		String propName = property.getName();

		// Any move or turn re-syncs the projectile system so it stays at the contact point.
		if (propName.equals("rotation"))
		{
			syncParticlePositions();
		}
		else if (propName.equals("position"))
		{
			syncParticlePositions();
		}

		super.processCorePropertyChange(property, propEditor);
	}

	/*
	* Closes the particle systems and releases the cached references.
	*/
	public final void destroyed()
	{
		// particleManager is set only in initialize, so the guard covers a body destroyed before
		// it was initialised.
		if (particleManager != null)
		{
			particleManager.closeSystem(projectileEmitterId);
			particleManager.closeSystem(explosionEmitterId);
		}

		particleManager = null;
		projectileParticles = null;
		explosionParticles = null;

		super.destroyed();
	}
}
