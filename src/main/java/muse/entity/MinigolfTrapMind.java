package muse.entity;

import java.util.Random;

import muse.math.Vector3;
import muse.util.Log;
import muse.util.character.AnimationSequence;
import muse.util.DebugLog;

/**
 * Mind side of a minigolf trap. It caches the trapType, active and target properties, sorts the
 * target's distance into zones, and may fire the trap when the target crosses a zone boundary.
 */
public final class MinigolfTrapMind extends AnimatedMind
{
	// the type of trap currently active
	private String trapType = null;
	// list of available trap types
	private final String[] trapTypes =
	{
		"RANDOM", "FAN" , "BUMPER", "SMOKE BOMB", "BOUNCE TRAP", "SUCTION TRAP"
	};
	// offset in list, 1, to account for "RANDOM"
	private static final int FIRST_TRAP_INDEX = 1;
	// the various proximity zones
	// all must include 0 because that zone is default when at world
	// start time and cannot trigger anything
	private final int ZONE_FAR = 0;
	/**
	 * Higher zone numbers mean the target is closer, so ZONE_NEAR is the closest band.
	 */
	private final int ZONE_MID_FAR = 1;
	private final int ZONE_MID_NEAR = 2;
	private final int ZONE_NEAR = 3;
	// threshold info for proximity zones
	private final float FAR_THRESHOLD = 75;
	/**
	 * A distance of 60 is ZONE_MID_FAR, 30 is ZONE_MID_NEAR and 20 is ZONE_NEAR. Anything at or
	 * beyond 75 is ZONE_FAR.
	 */
	private final float MID_THRESHOLD = 50;
	private final float NEAR_THRESHOLD = 25;
	// the zone we are currently in
	private int proximityZone = ZONE_FAR;
	// the last registered zone
	private int lastProximityZone = ZONE_FAR;
	// the zone we are "stuck in"
	private int zoneLatch = ZONE_FAR;

	// random number generator
	private Random random = new Random();

	// position info used in multiple methods
	private float[] trapPosition = new float[3];
	/**
	 * Shared scratch arrays. distanceToTarget, applyPullForce, activateTrap and teleportTargetUp
	 * overwrite them, so dispatchTrapEvent reads whatever rotation was stored last.
	 */
	private float[] trapRotation = new float[3];

	// vertical lift height for pop-up traps
	private int liftHeight = 30;

	// arrays for location of target
	private float[] targetPosition = new float[3];

	// if the trap has been set off
	private boolean trapActive = false;

	// if the trap is allowed to activate
	private boolean active = false;

	// the target of the trap
	private String targetName = new String();

	// constants and Objects required for sending forces to the target
	// the magnitude of the force of attraction
	private final float FORCE_MAGNITUDE = 80f;
	// force vector applied to the target
	private float[] forceVector = new float[3];
	// vector used in force calculation
	private Vector3 targetVector = new Vector3();

	// the associated physical entity
	private MinigolfTrapBody trapBody = null;

	// time of last effect added
	private long lastEffectTime;
	// minimum interval between effects
	private static final long EFFECT_INTERVAL = 125;

	// suction trap vars
	private float[] suctionPosition = new float[3];
	/**
	 * Filled by handleWorldEvent and read by sequenceEnded to put a suction-trapped target back
	 * where it was.
	 */
	private float[] suctionRotation = new float[3];
	private int suctionCellId;

	public void initialize()
	{
		super.initialize();

		// The body is assumed to be a MinigolfTrapBody; the fan branch of update calls
		// followTarget on it.
		trapBody = (MinigolfTrapBody) getBody();

		enableSound();

		// trapType is forced first so trapType is set before active or target can lead to a
		// trigger.
		getProperty("trapType").setCallback(this);
		getProperty("trapType").forceCallback();

		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();

		getProperty("target").setCallback(this);
		getProperty("target").forceCallback();

		// Only the event type handled in handleWorldEvent is registered, and only when a locale
		// exists.
		if (theLocale != null)
			theLocale.registerForEvent(this, 46, 0);
	}

	/////////////////////////////
	/////////// special methods for Minigolf Trap Entities

	public void initPropertyInfo()
	{
		super.initPropertyInfo();


		try
		{
			// the target when tracking
			addPropertyInfo(new PropertyInfo("target", 0, 64, ""),
				1,
				1,
				16);

			// is the trap allowed to activate?
			addPropertyInfo(new PropertyInfo("active", true),
				1,
				1,
				0);

			// the particle system to use
			addPropertyInfo(new PropertyInfo("emitter", 0, Integer.MAX_VALUE,
				"minigolf/teleport_sparkle.dpe"),
				1,
				1,
				16);

			// the target speed multiplier
			addPropertyInfo(new PropertyInfo("trackingSpeed", 0.05f, 1.0f, 0.5f),
				1,
				1,
				16);

			// effect sound
			addPropertyInfo(new PropertyInfo("soundname", 0, Integer.MAX_VALUE,
				""),
				1,
				1,
				16);

			// type of trap for this object
			addPropertyInfo(new PropertyInfo("trapType",
				trapTypes, "RANDOM"),
				1,
				1,
				0);

			// whether or not to apply the effect
			addPropertyInfo(new PropertyInfo("doFx",
				false),
				1,
				1,
				16);

			getPropertyInfo("animation").setDefault("ACTION");
			getPropertyInfo("skin").setDefault("mg_trap_bullseye");
			// set default immobility
			getPropertyInfo("immobile").setDefault(new Boolean(true));
			// default collision type
			getPropertyInfo("collisionType").setDefault(new Integer(0));
			// no special information specified
			getPropertyInfo("generalInfo").setNotUsed();
		}
		catch (InvalidPropertyValueException e)
		{
			// All properties are added inside one try block, so a single invalid entry skips every
			// property and default after it.
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
		}
	}

	/**
	* Updates the Mind.  Signals the trap to activate if the target is in range.
	*
	* @param currentTime the time at which the update is occuring
	*/
	public void update(long currentTime)
	{
		// The fan pull runs before the zone update, so a fan keeps pulling every update even while
		// the zone is latched.
		super.update(currentTime);

		// if no target has been set
		if (targetName.length() == 0 || theLocale == null)
			return;

		// get a reference to the entity we are affecting
		Entity target = ((LocaleCore) theLocale).getEntityByName(targetName);

		// if target not found
		if (target == null)
			return;

		// follow until reset
		if (trapActive && active && trapType.equals("fan"))
		{
			// update direction
			trapBody.followTarget();

			// tidy up with an interval between effects
			if ((currentTime - lastEffectTime) >= EFFECT_INTERVAL)
			{
				// apply attraction force
				applyPullForce();

				// The pull is applied at most once per EFFECT_INTERVAL. For example, updates at 0,
				// 100 and 130 pull at 0 and 130.
				lastEffectTime = currentTime;
			}
		}

		// get current zone
		updateProximityZone(target);

		// release the zone latch once the target is out of range
		if (proximityZone == ZONE_FAR)
			zoneLatch = ZONE_FAR;

		// if we are NOT active, are clear of the zone-latch condition,
		// and have crossed a zone boundary...
		if (!trapActive && active && zoneLatch == ZONE_FAR && lastProximityZone != proximityZone)
		{
			// update zone
			lastProximityZone = proximityZone;
			// check if we should trigger depending on zone
			maybeActivateTrap();
		}
	}

	/**
	 * Calculates the ZoneId representing the current distance to the target.
	 */
	private void updateProximityZone(Entity target)
	{
		// find distance to target
		float distanceToTarget = distanceToTarget(target);

		// register current zone
		if (distanceToTarget >= FAR_THRESHOLD)
			proximityZone = ZONE_FAR;
		else if (distanceToTarget >= MID_THRESHOLD && distanceToTarget < FAR_THRESHOLD)
			proximityZone = ZONE_MID_FAR;
		else if (distanceToTarget >= NEAR_THRESHOLD && distanceToTarget < MID_THRESHOLD)
			proximityZone = ZONE_MID_NEAR;
		else if (distanceToTarget < NEAR_THRESHOLD)
			proximityZone = ZONE_NEAR;
	}

	/**
	 * Looks at the current zone and depending upon some randomizing
	 * behavior, will maybe trigger the trap.
	 */
	private void maybeActivateTrap()
	{
		// ZONE_FAR has no case and never fires. Every boundary crossing rolls again, including
		// crossings on the way out: moving from NEAR to MID_NEAR is another 50% roll.
		switch (proximityZone)
		{
			case ZONE_MID_FAR:
				// 25% chance of triggering
				if (random.nextFloat() < 0.25f)
					activateTrap();
				break;
			case ZONE_MID_NEAR:
				// 50% chance of triggering
				if (random.nextFloat() < 0.50f)
					activateTrap();
				break;
			case ZONE_NEAR:
				// 100% chance of triggering
				activateTrap();
				break;
		}
	}

	/**
	 * Turn the trap on.
	 */
	private void activateTrap()
	{
		// Types are compared in lower case because processPropertyChange lowercases trapType.
		// "random" has no branch here because setTrapType replaces it with a concrete type.
		if (active)
		{
			// flag the trap as on
			trapActive = true;

			// A fan stays on after this; update keeps aiming the body and pulling the target while
			// trapActive is set.
			if (trapType.equals("fan"))
			{
				// switch collision on
				setProperty("collisionType", 3);
				// this will start up the effect
				setProperty("doFx", true);
			}
			else if (trapType.equals("bumper"))
			{
				// set new skin
				setProperty("skin", "mg_trap_bumper");
				// switch collision on
				setProperty("collisionType", 3);
				// this will start up the effect
				setProperty("doFx", true);
			}
			else if (trapType.equals("smoke bomb"))
			{
				// set new skin
				setProperty("skin", "mg_trap_smokebomb");
				// switch collision on
				setProperty("collisionType", 3);
				// do the effect
				setProperty("doFx", true);
			}
			else if (trapType.equals("bounce trap"))
			{
				// get a reference to the entity we are affecting
				Entity target = ((LocaleCore) theLocale).getEntityByName(targetName);

				// don't bounce a non-moving target
				if (!target.getPhysicsParams().isMoving)
					return;

				// hide the target
				target.setProperty((LocaleMind) theLocale, (byte) 3, "hidden", null, 0, true, 0);
				// move up from origin
				teleportTargetUp();

				// force will be applied when the animation ends
				// do the effect
				setProperty("doFx", true);
			}
			else if (trapType.equals("suction trap"))
			{
				// get a reference to the entity we are affecting
				Entity target = ((LocaleCore) theLocale).getEntityByName(targetName);

				// hide the target so we don't see it moving during down interval
				target.setProperty((LocaleMind) theLocale, (byte) 3, "hidden", null, 0, true, 0);

				// get our location
				getPosition(trapPosition);
				// get our rotation
				getRotation(trapRotation);

				// jump to our location
				((LocaleCore) theLocale)._teleportEntity(target, trapPosition, trapRotation, ((LocaleCore) theLocale).getCellName(getCellID()), 7);

				// do the effect
				setProperty("doFx", true);
			}
			else
			{
				String errorMsg = "MinigolfTrapMind - "
					+ "activateTrap: " + "Invalid trapType specified, "
					+ trapType + ", " + "for " + getEntityName();
				// Any type not matched above is treated as fatal, not ignored.
				Log.logFatalAndExit(errorMsg);
			}
		}
	}

	/**
	 * Turn the trap off.
	 */
	private void deactivateTrap()
	{
		// The bumper and smoke bomb branches leave trapActive true. update then never fires them
		// again until setTrapType clears the flag.
		if (trapType.equals("fan"))
		{
			// flag the trap as off
			trapActive = false;

			// switch collision off
			setProperty("collisionType", 0);
			// switch off the effect
			setProperty("doFx", false);

			// reset the effect marker
			lastEffectTime = 0;
		}
		else if (trapType.equals("bumper") || trapType.equals("smoke bomb"))
		{
			// we do nothing here as the effects take care of themselves
		}
		else if (trapType.equals("bounce trap"))
		{
			// flag the trap as off
			trapActive = false;

			// switch collision off
			setProperty("collisionType", 0);
			// switch off the effect
			setProperty("doFx", false);
		}
		else if (trapType.equals("suction trap"))
		{
			trapActive = false;
			setProperty("collisionType", 0);
			setProperty("doFx", false);
		}
		else
		{
			String errorMsg = "MinigolfTrapMind  - "
				+ "deactivateTrap: " + "Invalid trapType specified, "
				+ trapType + ", " + "for " + getEntityName();
			Log.logFatalAndExit(errorMsg);
		}
	}

	/**
	* Responds to a poperty change.
	*
	* @param property the property that has been changed
	* @param propEditor the name of the property editor that changed the property
	*/
	protected void processPropertyChange(Property property, String propEditor)
	{
		// get name
		String propName = property.getName();

		// check for active change
		if (propName.equals("active"))
		{
			// Cached so update and activateTrap can test it without a property lookup.
			active = property.getBoolean(this);
		}
		// check for target change
		else if (propName.equals("target"))
		{
			targetName = property.getString(this);
		}
		// check for type change
		// also set any properties for the type
		else if (propName.equals("trapType"))
		{
			// The property values are upper case, for example "SMOKE BOMB", while every comparison
			// in this class uses the lowercased form, for example "smoke bomb".
			trapType = property.getString(this).toLowerCase();

			// set the trap type if we are running
			if (theLocale != null)
				setTrapType(trapType);
		}

		// The fields are updated before the parent sees the change.
		super.processPropertyChange(property, propEditor);
	}

	/**
	 * Responds to trap type change.
	 */
	private void setTrapType(String type)
	{
		// start with the physical body inactive
		trapActive = false;

		// start with free space and assign collision for proper types
		setProperty("collisionType", 0);

		// check all the valid types for this mind and
		// set any appropriate properties for each type

		// the "RANDOM" type
		if (type.equals("random"))
		{
			// randomly select one of the non-random trap types
			int randomPick = (int) ((float) Math.random() * (trapTypes.length - 1)) + FIRST_TRAP_INDEX;
			// and set this type for the mind, this will kick off this method again
			setProperty("trapType", trapTypes[randomPick]);
		}
		else if (type.equals("fan"))
		{
			// set new skin
			setProperty("skin", "mg_trap_fan");
			// set effect sound
			setProperty("soundname", "minigolf/globalSfx/traps/fan.wav");
			// set effect emitter
			setProperty("emitter", "minigolf/teleport_sparkle.dpe");
		}
		else if (type.equals("bumper"))
		{
			// set new skin
			setProperty("skin", "mg_trap_bullseye");
			// set effect sound
			setProperty("soundname", "minigolf/globalSfx/traps/bumper.wav");
			// set effect emitter
			setProperty("emitter", "minigolf/teleport_sparkle.dpe");
		}
		else if (type.equals("smoke bomb"))
		{
			// set new skin
			setProperty("skin", "mg_trap_bullseye");
			// set effect emitter, it has no sound
			setProperty("emitter", "minigolf/smoke_bomb.dpe");
		}
		else if (type.equals("bounce trap"))
		{
			// set new skin
			setProperty("skin", "mg_trap_bounce");
			// set effect sound
			setProperty("soundname", "minigolf/globalSfx/traps/bounce_trap.wav");
			// set effect emitter
			setProperty("emitter", "minigolf/teleport_sparkle.dpe");
		}
		else if (type.equals("suction trap"))
		{
			// set new skin
			setProperty("skin", "mg_trap_suctionhole");
			// set effect sound
			setProperty("soundname", "minigolf/globalSfx/traps/suction_trap.wav");
			// set effect emitter
			setProperty("emitter", "minigolf/teleport_sparkle.dpe");
		}
		else
		{
			String errorMsg = "MinigolfTrapMind - "
				+ "setTrapType: " + "Invalid trapType specified, "
				+ type + ", " + "for " + getEntityName();
			Log.logFatalAndExit(errorMsg);
		}
	}

	/////////////////////////////
	/////////// utility methods

	/**
	* Returns the distance from this trap to the specified target,
	* in game world units.  Uses lowest y-point for trap.
	*
	* @param target the target entity to find the positional relationship for
	*
	* @return the game world distance to the target
	*/
	private float distanceToTarget(Entity target)
	{
		// get the lowest position of the trap
		getLowestPosition(trapPosition);
		// get distance required -- no offset for calc
		target.getPosition(targetPosition);

		// Straight-line distance from the trap's lowest point. An offset of (3, 4, 0) gives 5.
		return (float) Math.sqrt(
			(trapPosition[0] - targetPosition[0])*(trapPosition[0] - targetPosition[0])
			+ (trapPosition[1] - targetPosition[1])*(trapPosition[1] - targetPosition[1])
			+ (trapPosition[2] - targetPosition[2])*(trapPosition[2] - targetPosition[2])
		);
	}

	/**
	* This method applies a force to the target to move it toward this entity.
	* Use this if you're implementing a trap that should pull something toward it.
	*
	*/
	private void applyPullForce()
	{
		//error checking
		Entity target = ((LocaleCore) theLocale).getEntityByName(targetName);
		// don't apply forces to non-moving target
		if (target == null || !target.getPhysicsParams().isMoving)
			return;

		// unpack the position information
		getPosition(trapPosition);
		// targetVector runs from the target to the trap and is scaled by a positive amount, so the
		// force keeps that direction.
		target.getPosition(targetPosition);

		// get a vector pointing from the target to us
		targetVector.set(
			trapPosition[0] - targetPosition[0],
			trapPosition[1] - targetPosition[1],
			trapPosition[2] - targetPosition[2]);

		// get the distance to the target
		float distance = Math.abs(targetVector.length());

		// get a normalized vector in the correct direction
		// to apply toward the other entity
		targetVector.normalize();

		// we will scale the power to how far away
		// the target is, as designated by thresholds
		if (distance <= 150)
		{
			// apply at full magnitude
			targetVector.scale(FORCE_MAGNITUDE);
			// forceVector is reused across calls; it always holds the value from the most recent
			// toFloats.
			targetVector.toFloats(forceVector);
			// pull the object
			((LocaleMind) theLocale).applyForce(target, forceVector, (byte) 20);
		}
		else if (distance > 150 && distance <= 500)
		{
			// scale down with distance to provide a weaker effect further away
			targetVector.scale(FORCE_MAGNITUDE / distance);
			// The magnitude is 80 / distance. At 400 units that is 0.2, and just past 150 it is
			// about 0.53, a sharp drop from the full 80 used up to 150.
			targetVector.toFloats(forceVector);
			// pull the object
			((LocaleMind) theLocale).applyForce(target, forceVector, (byte) 20);
		}
		// targets further than 500 units away are not affected
	}

	/**
	 * Resets various elements on the end of type-specific animations.
	 * Reports the results of the animation.
	 */
	public void sequenceEnded(AnimationSequence sequence)
	{
		// only report things for the ACTION sequence
		if (sequence.name.equals("ACTION"))
		{
			// The bounce trap hid and lifted the target in activateTrap and launches it here, when
			// ACTION ends.
			if (trapType.equals("bounce trap"))
			{
				// launch the target upward
				forceVector[0] = 0;
				// 3000 is applied on y, the same axis teleportTargetUp raises, so the launch is
				// straight up.
				forceVector[1] = 3000f;
				forceVector[2] = 0;

				// get a reference to the entity we are affecting
				Entity target = ((LocaleCore) theLocale).getEntityByName(targetName);
				// unhide
				target.setProperty((LocaleMind) theLocale, (byte) 3, "hidden", null, 0, false, 0);
				// apply force
				((LocaleMind) theLocale).applyForce(target, forceVector, (byte) 20);
			}
			else if (trapType.equals("suction trap"))
			{
				// get a reference to the entity we are affecting
				Entity target = ((LocaleCore) theLocale).getEntityByName(targetName);
				// jump back to the position it started from
				((LocaleCore) theLocale)._teleportEntity(target, suctionPosition, suctionRotation,
					((LocaleCore) theLocale).getCellName(suctionCellId), 6);
				// unhide
				target.setProperty((LocaleMind) theLocale, (byte) 3, "hidden", null, 0, false, 0);
				// announce the trap event
				dispatchTrapEvent(target, 1);
			}
		}

		// The parent runs after the trap-specific handling for every sequence, not only ACTION.
		super.sequenceEnded(sequence);
	}

	/**
	 * Moves the target up vertically above the trap based on the liftHeight parameter.
	 */
	private void teleportTargetUp()
	{
		//error checking
		Entity target = ((LocaleCore) theLocale).getEntityByName(targetName);
		// don't move a null target
		if (target != null)
		{
			// get our location
			getPosition(trapPosition);
			// get our rotation
			getRotation(trapRotation);
			// raise vertically
			trapPosition[1] += liftHeight;

			// jump to our location
			((LocaleCore) theLocale)._teleportEntity(target, trapPosition, trapRotation, ((LocaleCore) theLocale).getCellName(getCellID()), 5);
		}
	}


	/**
	 * Handles client world event
	 *
	 * @param event	a new client world event to handle
	 */
	public synchronized void handleWorldEvent(WorldEvent event)
	{
		// switch on event
		switch (event.getType())
		{

			// On this event the target's zone is stored as both the last zone and the latch.
			// update then cannot fire until the target first moves to ZONE_FAR, 75 units or more
			// away.
			case 46:
				Entity target = ((LocaleCore) theLocale).getEntityByName(event.paramH);

				// update zone
				updateProximityZone(target);
				lastProximityZone = proximityZone;
				// and make sure we stay there
				zoneLatch = proximityZone;

				// remember where we were when we absorbed the object
				target.getPosition(suctionPosition);
				target.getRotation(suctionRotation);
				suctionCellId = target.getCellID();
				// set new target to the absorbed object
				setProperty("target", event.paramH);

				// There is no break after this case, so this event also reaches
				// super.handleWorldEvent.
				if (trapActive)
				{
					// deactivate
					deactivateTrap();
				}

			// all others are processed by super's method
		}

		super.handleWorldEvent(event);
	}


	/**
	 * The int parameter hides the trapType field and is sent as paramC.
	 */
	private void dispatchTrapEvent(Entity target, int trapType)
	{
		// create the event
		WorldEvent event = localeCore.getEmptyWorldEvent(5, 0);

		// who we are
		event.producerEID = getEntityID();
		// who it is affecting
		event.paramA = target.getEntityID();
		// where it is (instance-specific info)
		event.paramB  = getCellID();
		// what type of trap (disambiguator)
		event.paramC = trapType;
		// rotation of source for aim info
		event.paramD = trapRotation[1];
		// in the current cell
		event.paramG = theLocale.getCellName(getCellID());
		event.paramH = target.getEntityName();
		// target position, raised by this entity's radius
		event.pos[0] = targetPosition[0];
		event.pos[1] = targetPosition[1] + getRadius();
		// targetPosition is not read again here. It holds whatever distanceToTarget or
		// applyPullForce stored last.
		event.pos[2] = targetPosition[2];

		// disperse
		localeCore.disperseWorldEvent(event);
	}


	/*
	* Unregisters from world events and releases the body reference.
	*/
	public void destroyed()
	{
		// stop receiving the event
		if (theLocale != null)
			theLocale.unregisterForEvent(this, 46);

		// The event registration is removed before the parent is torn down. The body reference is
		// cleared last.
		super.destroyed();

		// snap off client reference
		trapBody = null;
	}
}
