package muse.entity;

import java.util.Random;

import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.character.AnimationSequence;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;

/**
* This mind can emulate various types of impact traps: hook, slingshot,
* musket, barrel, turtle and graveyard.
* It decides when a trap fires, tells the body which effect to show and
* pushes the target. This mind also plays sound.
*/
public final class MinigolfImpactMind extends AnimatedMind {
/**
* Possible types of impact traps, offered as the values of the hazardType property.
*/
	private final String[] hazardTypes = { "HOOK", "SLINGSHOT", "MUSKET",
			"BARREL", "TURTLE", "GRAVEYARD" };

/**
* Random number generator for the shot directions.
*/
	private Random random = new Random();

/**
* Enumerated type of this hazard.
*/
	private String hazardType;

/**
* Cached fixed position.
*/
	private float[] position3 = new float[3];

/**
* Cached fixed rotation.
*/
	private float[] rotation3 = new float[3];

/**
* Cached position of the target.
*/
	private float[] targetPosition = new float[3];

/**
* Name of the target entity.
*/
	private String targetName = new String();

	/**
	 * Holds the name of the target seen in the last update.
	 */
	private String lastTargetName = new String();

/**
* Flag that indicates whether this trap is active.
*/
	private boolean active = false;

/**
* Whether the follow property is currently set.
*/
	private boolean following = false;

/**
* The distance between the trap and the target.
*/
	private float targetDistance = Float.MIN_VALUE;

	// Speed of the target computed during impact cacluation
	private float targetSpeed = 0f;

/**
* Force applied to the target.
*/
	private float[] forceVector = new float[3];

/**
* Work vector for distance and force computations.
*/
	private Vector3 targetVector = new Vector3();

/**
* Flag which keeps track of a trap which is only good once.
*/
	private boolean triggered = false;


/**
* Follow radius of this mind.
*/
	private int followRange = 100;

/**
* Activation radius of this mind.
*/
	private float activationRadius;

/**
* Time at which the target is pushed; -1 when nothing is scheduled.
*/
	private long actionTime = -1L;

/**
* Remaining amount of shots the graveyard assault mimic.
*/
	private int remainingGraveyardShots = -1;

/**
* The amount of shots the graveyard assault mimic.
*/
	private static final int GRAVEYARD_SHOT_COUNT = 5;

/**
* Timing offsets used to align assault with skinned mind animations.
*/

// delay between the start of the animation and when the musket is fired
	private final int MUSKET_DELAY = 500;
	// delay between the firing of the musket and the impact
	private final int MUSKET_IMPACT_DELAY = 200;
	// delay between the start of the animation and when the slinghshot is snapped
	private final int SLINGSHOT_DELAY = 500;
	// delay between the start of the animation and when the turtle if fired
	private final int TURTLE_DELAY = 500;
	// delay between the start of the animation and when the shot is fired
	private final int GRAVEYARD_DELAY = 700;


	// Maximum collision speed a player needs to be in before the trap launches them
	private final float MAX_IMPACT_SPEED = 8f;

	// Minimum collision speed a player needs to be in before the trap launches them
	private final float MIN_IMPACT_SPEED = 0.8f;

/**
* Need to get access to hand of the pirate skin.
*/
	private ContactPoint handContactPoint = null;


/**
* Initializes this mind.
*/
	public void initialize() {
		super.initialize();
		this.enableSound();

		// Register for necessary notifications.
		getProperty("hazardType").setCallback(this);
		// Each forceCallback runs processPropertyChange with the current value, so the fields are
		// filled before the first update. hazardType must be set by then, because update compares
		// it without a null check.
		getProperty("hazardType").forceCallback();
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		getProperty("target").setCallback(this);
		getProperty("target").forceCallback();
		getProperty("followrange").setCallback(this);
		getProperty("followrange").forceCallback();
		getProperty("activationradius").setCallback(this);
		getProperty("activationradius").forceCallback();

		// event type 46: end of a minigolf turn
		if ( theLocale != null )
			theLocale.registerForEvent(this, 46, 0);
	}


	/**
	 * Takes a skin object and accesses the hand contact point from it.
	 */
	public void skinBound(Skin skin) {
		super.skinBound(skin);
		// The hand contact point exists only for skins that define c_hand. When it is missing,
		// distances are measured from the trap's own position.
		if ( skin != null && theLocale != null ) {
			//get hand location from the skin
			handContactPoint = skin.getContactPoint("c_hand");
			if ( handContactPoint != null )
				handContactPoint.enableLocationComputing(true);
		}
	}



/**
* Initializes property information for this mind.
*/
	public void initPropertyInfo() {
		super.initPropertyInfo();

		PropertyInfo pi = null;
		try {
			// The name of the entity that is targeted by this mind.
			pi = new PropertyInfo("target", 0, 64, "");
			addPropertyInfo(pi, 1, 1, 16);
			// The flag that indicates whether this mind  is active or not.
			pi = new PropertyInfo("active", true);
			addPropertyInfo(pi, 1, 1, 0);

			// The flag that indicates whether this mind should follow the target entity or not.
			pi = new PropertyInfo("follow", false);
			addPropertyInfo(pi, 1, 1, 16);

			// The flag that indicates whether or not the entity is affected by the reload
			// button during a minigolf game.
			pi = new PropertyInfo("reload", true);
			addPropertyInfo(pi, 1, 1, 0);

			// The path to the particle emitter that defines the visual effects supplied for
			// all traps.
			pi = new PropertyInfo("emitter", 0, Integer.MAX_VALUE,
				"minigolf/graveyard.dpe");
			addPropertyInfo(pi, 1, 1, 0);

			// The tracking speed.
			pi = new PropertyInfo("trackingSpeed", 0.05f, 1f, 0.50f);
			addPropertyInfo(pi, 1, 1, 16);

			// The range within which targets are followed.
			pi = new PropertyInfo("followrange", 1, Integer.MAX_VALUE, 100);
			addPropertyInfo(pi, 1, 1, 0);

			// The assault force applied to the target upon impact.
			pi = new PropertyInfo("force", 1, Integer.MAX_VALUE, 1200);
			addPropertyInfo(pi, 1, 1, 0);

			// The maximum distance of the target required for the hazard to assault it.
			pi = new PropertyInfo("activationradius", 0f, Float.MAX_VALUE, 70.0f);
			addPropertyInfo(pi, 1, 1, 0);

			// The name of the sound played upon impact.
			pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE,
				"minigolf/globalSfx/peter/capt_hooks_hook.wav");
			addPropertyInfo(pi, 1, 1, 0);

			// The type of this hazard.
			pi = new PropertyInfo("hazardType", hazardTypes, "HOOK");
			addPropertyInfo(pi, 1, 1, 0);

			// The flag that tells the body which impact fx element to activate.
			pi = new PropertyInfo("doFx", 0, Integer.MAX_VALUE, "");
			addPropertyInfo(pi, 1, 1, 16);

			// Tweak the default settings for some properties.
			getPropertyInfo("animation").setDefault("ACTION");
			getPropertyInfo("skin").setDefault("mg_hook");
			getPropertyInfo("immobile").setDefault(new Boolean(false));
			getPropertyInfo("collisionType").setDefault(new Integer(0));
			getPropertyInfo("generalInfo").setNotUsed();


		}
		catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity "+
				getEntityName(), e);
		}

	}


	public void update(long t) {

		super.update(t);

		// With no target name nothing runs, not even a push already scheduled in actionTime. That
		// push waits until a target is found.
		if ( targetName.length() == 0 ) return;

		Entity target = ((LocaleCore)theLocale).getEntityByName(targetName);
		if ( target == null )
			return;

		// This is recorded every update, so the name check in pushTarget only rejects calls from
		// sequenceEnded made after the target changed since the last update.
		lastTargetName = targetName;

		//get the distance to the target
		targetDistance = computeTargetDistance(target);

		// Deal with target following
		if ( isInFollowRange() ) {
			// The follow property is written only when the state changes, not every frame.
			if ( !following ) {
				following = true;
				setProperty("follow", true);
			}
		}
		else {
			if ( following ) {
				following = false;
				setProperty("follow", false);
			}
		}

		// Check for assault initiation
		if( isImpactTriggered(target) ){ 
			// computeTargetDistance has just cached position3 and rotation3, which hold the hand
			// position for SLINGSHOT and TURTLE when the hand is available. startAction teleports
			// a SLINGSHOT target to them.
			startAction();
		}

		// Push the target once the scheduled time has come.
		if ( actionTime != -1L && t >= actionTime ) {
			// actionTime is taken from TimeKeeper.getGameTime(), so t must run on the same clock.
			// -1 marks that no push is pending; it is cleared first, so the next shot that
			// pushTarget schedules for a graveyard stays scheduled.
			actionTime = -1L;
			pushTarget(target);
		}
	}

	private boolean isImpactTriggered(Entity target) {
		// Fires at most once, until handleWorldEvent clears triggered at the end of a turn with
		// reload set.
		if ( triggered ) return false;
		
		// Barrels are not triggered by proximity.
		if ( hazardType.equalsIgnoreCase("BARREL") )
			return false;
		
		// Don't do anything if collided speed fell out of range.
		if ( hazardType.equalsIgnoreCase("SLINGSHOT") )
			targetSpeed = MIN_IMPACT_SPEED;
		else
			targetSpeed = target.getSpeed();
		
		// All conditions must hold: distance strictly below activationRadius (default 70), target
		// moving, and speed from 0.8 to 8 inclusive. SLINGSHOT takes MIN_IMPACT_SPEED as its
		// speed, so for it only distance and movement count.
		if ( targetDistance < activationRadius &&
			 target.getPhysicsParams().isMoving &&
			 targetSpeed <= MAX_IMPACT_SPEED && targetSpeed >= MIN_IMPACT_SPEED )
		{
			Log.logInfo("Speed on triggering of impact trap: " + targetSpeed);
			return true;	
		}
		return false;
		
	}

	private boolean isInFollowRange() {
		
		// Only muskets and not yet triggered hooks follow the target.
		if ( hazardType.equalsIgnoreCase("SLINGSHOT") ||
			 hazardType.equalsIgnoreCase("BARREL") ||
			 hazardType.equalsIgnoreCase("TURTLE") ||
			 hazardType.equalsIgnoreCase("GRAVEYARD") )
		{
			return false;
		}
		
		// This bound is inclusive, unlike the strict activationRadius test. A hazard type not
		// handled here never follows.
		if ( targetDistance <= followRange ) {
			
			if ( hazardType.equalsIgnoreCase("MUSKET") ){
				return true;
			}
			if ( hazardType.equalsIgnoreCase("HOOK") && !triggered ){
				return true;}
		}
		return false;
	}

/**
* Starts the action of the trap if it is active.
* Some traps schedule the push of the target for a later time so that it
* lines up with the animation.
*/
	private void startAction() {

		// While inactive, isImpactTriggered can return true every frame with no effect, because
		// triggered stays false. HOOK schedules nothing here; its push comes from sequenceEnded.
		// BARREL never gets here.
		if ( active ) {
			if ( hazardType.equalsIgnoreCase("MUSKET") ) {
				actionTime = TimeKeeper.getGameTime() + MUSKET_DELAY;
			}
			else if ( hazardType.equalsIgnoreCase("SLINGSHOT") ) {

				// The target is placed in this trap's cell at the position3 and rotation3 cached
				// by computeTargetDistance in this update.
				Entity targetEntity = ((LocaleCore)theLocale).getEntityByName(targetName);

				((LocaleCore)theLocale)._teleportEntity(targetEntity, position3, rotation3,
				((LocaleCore)theLocale).getCellName(getCellID()), 7L);

				actionTime = TimeKeeper.getGameTime() + SLINGSHOT_DELAY;
			}
			else if ( hazardType.equalsIgnoreCase("TURTLE") ) {
				actionTime = TimeKeeper.getGameTime() + TURTLE_DELAY;
			}

			else if ( hazardType.equalsIgnoreCase("GRAVEYARD") ) {

				// this assault requires more than one shot: prime the shots
				// and insure that an assault with the initial shot occurs

				remainingGraveyardShots = GRAVEYARD_SHOT_COUNT;
				actionTime = TimeKeeper.getGameTime() + GRAVEYARD_DELAY;
			}
			// Set for every type once active, including types that schedule no push.
			setProperty("doFx", "START");
			triggered = true;


		}
	}
/**
* Returns the body's effects to neutral.
*/
	private void resetAnimation() {
		setProperty("doFx", "NEUTRAL");
	}

/**
* Processes property changes for this mind.
* @param property the property that changed.
* @param previousValue the previous value of the property.
*/
	protected void processPropertyChange(Property property, String previousValue) {
		String propertyName = property.getName();
		// hazardType is stored in lower case. Every comparison uses equalsIgnoreCase, so the case
		// of the property value does not matter.
		if ( propertyName.equals("active") )
			active = property.getBoolean(this);
		else if ( propertyName.equals("target") )
			targetName = property.getString(this);
		else if ( propertyName.equals("hazardType") )
			hazardType = property.getString(this).toLowerCase();
		else if ( propertyName.equals("activationradius") )
			activationRadius = property.getFloat(this);
		else if ( propertyName.equals("followrange") )
			followRange = property.getInt(this);
		super.processPropertyChange(property, previousValue);
	}

/**
* Returns the distance between the target and the trap.
* @return the distance between the trap and the target.
*/
	private float computeTargetDistance(Entity target) {

		// This also fills position3 and rotation3, which startAction and pushTarget reuse.
		getPosition(position3);
		getRotation(rotation3);

		// use hand as the trigger point!

		if (hazardType.equalsIgnoreCase("SLINGSHOT") || hazardType.equalsIgnoreCase("TURTLE") ){
			if (handContactPoint != null){
				// Contact points are recomputed for the current pose before the hand is read, so
				// the trigger point follows the animation. The result replaces the trap position
				// in position3.
				this.getSkin().computeContactPoints(this.currentTime, position3, rotation3, false, false);
				handContactPoint.getWorldPos(position3);
			}
		}

		target.getPosition(targetPosition);

		targetVector.setBetween(position3, targetPosition);


		return targetVector.length();
	}

/**
* Computes the assault trajectory and pushes the target in that direction.
*/

	private void pushTarget(Entity target) {

		boolean doAssault = false;

		// A null target, possible from sequenceEnded when the named entity is gone, pushes
		// nothing.
		if ( target != null ) {

			////////////////////////////////////////////////////////////////////////////////////
			////// Calculate impulse force and target vector given the hazard type /////////////
			////////////////////////////////////////////////////////////////////////////////////

			if ( hazardType.equalsIgnoreCase("HOOK") ) {

				getLowestPosition(position3);
				target.getPosition(targetPosition);
				targetVector.set(
					targetPosition[0] - position3[0],
					targetPosition[1] - position3[1],
					targetPosition[2] - position3[2]);
				// Y is the vertical axis, as the height check below shows. This turns the
				// trap-to-target line a quarter turn in the horizontal plane and keeps its
				// vertical part, so the push goes across that line, not along it.
				targetVector.rotateY(-90f);
				doAssault = target.getPhysicsParams().isMoving;
			}

			else if ( hazardType.equalsIgnoreCase("MUSKET") ) {
				targetVector.set(0f, 0f, 1f);
				// A random horizontal direction, from 0 to 360 degrees around the vertical axis.
				targetVector.rotateY(random.nextFloat() * 360f);
				doAssault = target.getPhysicsParams().isMoving;
			}

			else if ( hazardType.equalsIgnoreCase("BARREL") || hazardType.equalsIgnoreCase("TURTLE") ) {
				// Push along the line between the trap and the target.
				getLowestPosition(position3);
				target.getPosition(targetPosition);
				targetVector.setBetween(position3, targetPosition);
				//Only push if the target is moving
				doAssault = target.getPhysicsParams().isMoving;
			}

			else if ( hazardType.equalsIgnoreCase("SLINGSHOT") ) {
				// uses a vector based on the rotation of the trap.
				targetVector.set(0, 0f, 1f);
				getRotation(rotation3);
				targetVector.rotateByAngles(rotation3);
				// Unlike the other types, the target does not need to be moving. Only the height
				// and target-name checks below can cancel this push.
				doAssault = true;

				//Colliding with this trap should always activate the assault

			}

			else if ( hazardType.equalsIgnoreCase("GRAVEYARD") ) {
				if ( remainingGraveyardShots > 0 ) {
					actionTime = TimeKeeper.getGameTime() + GRAVEYARD_DELAY;
					remainingGraveyardShots--;
				}
				targetVector.set(0f, 0f, 1f);
				targetVector.rotateY(random.nextFloat() * 360f);
				doAssault = target.getPhysicsParams().isMoving;
			}

			// Only the direction is kept; the magnitude equals the force property (default 1200).
			// For example (3, 0, 4) becomes (720, 0, 960). An unrecognised type leaves doAssault
			// false, so the old vector is never applied.
			targetVector.normalize();
			targetVector.scale((float)getPropertyInt("force"));
			targetVector.toFloats(forceVector);

			// The two lowest points are compared. A target more than 4 units below the trap is not
			// pushed: with the trap at y 10, a target at 5.9 is skipped and one at 6.0 is pushed.
			target.getLowestPosition(targetPosition);
			getLowestPosition(position3);

			// don't push if the target is well below the trap
			// or the target has changed since the last update
			if ( (targetPosition[1] < position3[1] - 4.0f) ||
				!targetName.equals(lastTargetName) )
			{
				DebugLog.debugPrint("MinigolfImpactMind[pushTarget]: DOn't push: " +
					targetPosition[1] + ":" + position3[1] +":" + lastTargetName + ":" +
					targetName);
				doAssault = false;
			}

			if ( doAssault ){
				DebugLog.debugPrint("MinigolfImpactMind[pushTarget]: pushing: " +
					forceVector[0] + ":" + forceVector[1] +":" + forceVector[2]);
				((LocaleMind)theLocale).applyForce(target, forceVector, (byte) 20);
				}
		}
	}

/**
* Method called when a skin animation sequence ends.
* @param sequence the animation sequence that just ended.
*/
	public void sequenceEnded(AnimationSequence sequence) {
		DebugLog.debugPrint("************sequenceEnded: ANIMATION HAS ENDED on mind: " +
							sequence.name);
		// This may be null when the target is missing. It runs whether or not the trap is active
		// or triggered.
		Entity targetEntity = ((LocaleCore)theLocale).getEntityByName(targetName);

		if ( sequence.name.equals("START_ACTION") ) {
			if ( hazardType.equalsIgnoreCase("MUSKET") ) {
				// Replaces the time set by startAction, so MUSKET_IMPACT_DELAY is counted from the
				// end of the start animation.
				actionTime = TimeKeeper.getGameTime() + MUSKET_IMPACT_DELAY;
				setProperty("doFx", "IMPACT");
			}
			else if ( hazardType.equalsIgnoreCase("BARREL") ) {
				// BARREL pushes only here, when its start animation ends, since proximity never
				// triggers it.
				setProperty("collisionType", 0);
				pushTarget(targetEntity);
			}
			else if ( hazardType.equalsIgnoreCase("SLINGSHOT") || hazardType.equalsIgnoreCase("TURTLE") ) {
				// Their push was scheduled by startAction; here only the effects are reset.
				resetAnimation();
			}
			else  {
				// HOOK and GRAVEYARD push as soon as the start animation ends.
				pushTarget(targetEntity);
				setProperty("doFx", "IMPACT");
			}
		}
		else if ( sequence.name.equals("FINISH_ACTION") ) {
			resetAnimation();
		}

		super.sequenceEnded( sequence );
	}



/**
* Handles a WorldEvent.
* At the end of a minigolf turn the trap is re-armed if it reloads and
* takes the next golfer as its target.
* @param event the WorldEvent to handle.
* @see WorldEvent
*/
	public synchronized void handleWorldEvent(WorldEvent event) {

		if (event.getType() == 46) {

			// Re-arms before switching target. The new golfer reaches targetName through the
			// property callback registered in initialize.
			if ( getPropertyBool("reload") ) {
				triggered = false;
			}
			// param H identifies the golfer whos turn it is.
			setProperty("target", event.paramH);

			// triggered can still be true here only when reload is false, so only a trap left
			// unarmed resets its effects.
			if (triggered  && (hazardType.equalsIgnoreCase("GRAVEYARD"))) {
				resetAnimation();
			}

		}

		super.handleWorldEvent(event);
	}


/**
* For cleanup
*/
	public void destroyed() {

		// Balances the registration made in initialize.
		theLocale.unregisterForEvent(this, 46);

		super.destroyed();
	}

}
