package muse.entity;

import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Captures a moving golfer that comes within range and angle, carries it to the anchor and
 * returns. It then passes the turn, and on the golfer's next turns spits it out and releases it.
 */
public final class MinigolfSeekerMind extends AnimatedMind {
	// Codes sent in paramC of the seeker's world events.
	private static final int PASS_TURN_EVENT = 1;
	private static final int ADD_STROKE_EVENT = 2;
	private static final int DISABLE_SHOT_EVENT = 4;
	private static final int CAPTURE_EVENT = 5;
	private static final int RELEASE_EVENT = 6;
	private static final int SEEK_FLAGS = 15;
	private static final int SEEK_DELAY = 500;
	// Name of the entity that we have seeked and currently manipulating.
	private String lockedTargetName = new String();
	// initial anchor position when tracking target entity
	private float[] anchorPosition = new float[3];
	// current anchor position when tracking target entity
	private float[] currentPosition = new float[3];
	// current rotations when tracking target entity
	private float[] currentRotation = new float[3];
	// Rotation vector of the current target.
	private float[] entityRotation = new float[3];
	// Flag that indicates whether this seeker is active
	private boolean active = false;
	// Flag telling the code whether the entity is being held
	private boolean holding = false;
	private boolean carrying = false;
	// Flag for cheching to see if the mind passed a turn
	private boolean turnPassed = false;
	// Flag for toggling the shooting of the entity
	private boolean canSpit = false;
	// Flag to keep the entity from reactivating until they have moved
	private boolean canReactivate = true;
	// The name of the entity to be tracked.
	private String targetName = new String();
	// Vector used for the interpolation of positions.
	private Vector3 interpolator = new Vector3();
	// Vectors used in various calculations throughout the code.
	private Vector3 workVector = new Vector3();
	private Vector3 axisVector = new Vector3();
	// Position of the current target.
	private float[] targetPosition = new float[3];
	// Counter used to move the interpolator.
	private int stepCount = 0;
	// Interpolation length.
	private int anticipation = 0;
	// The maximum distance of the target required for seeker to seek it.
	private float activationRadius = 0f;

/**
* Initializes this mind.
*/
	public void initialize() {
		super.initialize();
		this.enableSound();
		// Register for necessary notifications.
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		getProperty("target").setCallback(this);
		getProperty("target").forceCallback();
		getProperty("anticipation").setCallback(this);
		getProperty("anticipation").forceCallback();
		getProperty("activationradius").setCallback(this);
		getProperty("activationradius").forceCallback();

		// event type 46: end of a minigolf turn
		if ( theLocale != null )
			theLocale.registerForEvent(this, 46, 0);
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
			addPropertyInfo(pi, 1, 1, 0);

			// The flag that indicates whether this mind  is active or not.
			pi = new PropertyInfo("active", true);
			addPropertyInfo(pi, 1, 1, 0);

			// The name of the sound played upon impact.
			pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE,
				"minigolf/globalSfx/mansion/knight_helmet.wav");
			addPropertyInfo(pi, 1, 1, 0);

			// The number of steps used to predict and interpolate movement.
			pi = new PropertyInfo("anticipation", 0, Integer.MAX_VALUE, 12);
			addPropertyInfo(pi, 1, 1, 0);

			// The maximum distance of the target required for assault to take place.
			pi = new PropertyInfo("activationradius", 0f, Float.MAX_VALUE, 100f);
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo("activationAngle", 0f, Float.MAX_VALUE, 180f);
			addPropertyInfo(pi, 1, 1, 0);

			// The path to the particle emitter that defines the visual effects supplied for
			// all traps.
			pi = new PropertyInfo("emitter", 0, Integer.MAX_VALUE,
				"");

			addPropertyInfo(pi, 1, 1, 0);

			// The flag that tells the body which impact fx element to activate.
			pi = new PropertyInfo("doFx", false);
			addPropertyInfo(pi, 1, 1, 16);

			// Tweak the default settings for some properties.
			getPropertyInfo("animation").setDefault("ACTION");
			getPropertyInfo("skin").setDefault("mg_knighthelmet");
			getPropertyInfo("immobile").setDefault(new Boolean(false));
			getPropertyInfo("collisionType").setDefault(new Integer(0));
			getPropertyInfo("generalInfo").setNotUsed();
			getPropertyInfo("volume").setNotUsed();
			getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();
		}
		catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity "+
				getEntityName(), e);
		}
	}

/**
* Called every frame
* While active, captures the target once it comes within range and
* continues a capture in progress.
* @param time the game's time
*/
	public void update(long time) {
		super.update(time);

		if (active) {
			// No target to find.
			if ( targetName.length() == 0 || theLocale == null ) return;

			Entity target = ((LocaleCore)theLocale).getEntityByName(targetName);

			// Target not found.
			if ( target == null ) return;

			// Capture the target once it is within range.
			if ( isInActivationRange(target) )
				beginCapture(target);

			// Runs on every active frame, including the frame a capture begins, so the carry
			// starts moving at once.
			continueSeek();
		}
	}

/**
	* Returns true if the target is ready for capture
	* targets must be moving in order to activate the seeker
*/
	private boolean isInActivationRange(Entity target) {
		
		// once a player has passed their turn they should not immediately reactivate it
		
		if (holding) return false;

		// The holding check above must stay first. predictTargetPosition overwrites
		// targetPosition, the destination frozen at capture that carryTarget and returnToAnchor
		// interpolate with.
		if (turnPassed) return false;

		if ( ! target.getPhysicsParams().isMoving)
			return false;

		// Only targets in this seeker's cell count.
		if (target.getCellID()!=getCellID())
			return false;

		predictTargetPosition(target);

		// The predicted position must be close enough and within the activation angle.
		if ( computeDistance(targetPosition) < activationRadius &&
			computeAngle(targetPosition) < getPropertyFloat("activationAngle") )
		{
			// After a release canReactivate is false. Only an update that finds the moving target
			// outside the range or angle sets it back, so the golfer must leave before it can be
			// captured again. Stopping or changing cell does not reset it.
			if (canReactivate){
				return true;
			}
			return false;
		}
		canReactivate = true;
		return false;
	}

/*
* Keeps seeking during capture and return to anchor.
*/
	private void continueSeek() {

		if ( holding && turnPassed == false ) {

			Entity target = ((LocaleCore)theLocale).getEntityByName(lockedTargetName);

			// continue the capture
			if ( carrying )
				carryTarget(target);
			else
				returnToAnchor(target);

		}
	}

/*
* Moves the seeker back to its anchor.
*/
	private void returnToAnchor(Entity target) {

		// stepCount restarts at 0 after the carry, so the return takes as many updates as the
		// carry, 12 with the default anticipation.
		stepCount++;

		// Move from the target position back to the anchor.
		interpolator.setBetween(targetPosition, anchorPosition);
		interpolator.scale(stepCount/(float)anticipation);
		interpolator.add(targetPosition);

		interpolator.toFloats(currentPosition);
		// The seeker stays at its anchor height throughout.
		currentPosition[1] = anchorPosition[1];

		getRotation(currentRotation);
		this.teleportTarget(this, currentPosition, currentRotation);

		// Once the seeker is back, turnPassed stops continueSeek and blocks new captures until the
		// release in handleWorldEvent.
		if ( stepCount == anticipation ) {
			turnPassed = true;
			Log.logInfo("MinigolfSeeker is sending a pass turn event...");
			sendWorldEvent(target, PASS_TURN_EVENT);
		}
	}

	private void carryTarget(Entity target) {

		stepCount++;

		// Move anchor to entity.
		interpolator.setBetween(anchorPosition, targetPosition);
		// Fraction of the way covered: with anticipation 12, step 3 is a quarter. anticipation
		// must be at least 1; with 0 the fraction is not finite and stepCount never equals it.
		interpolator.scale(stepCount/(float)anticipation);
		interpolator.add(anchorPosition);

		interpolator.toFloats(currentPosition);
		currentPosition[1] = anchorPosition[1];

		getRotation(currentRotation);

		// Move this seeker to the interpolated position.
		setProperty(this, (byte) 5, "position", 3, null, currentPosition);

		// At the end the target is hidden and moved to the anchor. The seeker then starts back
		// from the target position.
		if ( stepCount == anticipation ) {
			carrying = false;
			stepCount = 0;
			target.setProperty("hidden", true);
			this.teleportTarget(target, anchorPosition, currentRotation);
		}
	}

/**
* Calculates the target's future position based on its current speed and rotation.
* @param target the entity whose position is being predicted.
*/
	private void predictTargetPosition(Entity target) {

		workVector.set(0f, 0f, 1f);
		workVector.rotateByAngles(target.getRotation(entityRotation));

		// The lead is speed / 1500 per step times anticipation, along the target's heading. For
		// example, speed 3000 and anticipation 12 put the prediction 24 units ahead.
		workVector.setLength(target.getSpeed()/1500.0f);
		workVector.scale(anticipation);

		target.getPosition(targetPosition);
		targetPosition[0] += workVector.getX();
		targetPosition[1] += workVector.getY();
		targetPosition[2] += workVector.getZ();
	}

	private float computeAngle(float[] point) {

		axisVector.set(0f, 0f, 1f);
		axisVector.rotateByAngles(getRotation(currentRotation));

		// Measured from the seeker's position, while computeDistance uses its lowest point. Both
		// reuse currentPosition.
		workVector.setBetween(getPosition(currentPosition), point);

		return axisVector.angleWith(workVector);
	}

	private float computeDistance(float[] point) {

		getLowestPosition(currentPosition);
		workVector.setBetween(point, currentPosition);

		return workVector.length();
	}

/**
* Begins the process of capturing the target associated with this seeker.
*/
	private void beginCapture(Entity target) {

		// prime the seeker and capture
		stepCount = 0;
		carrying = true;
		holding = true;
		turnPassed = false;
		canSpit = true;

		// The golfer is locked by name, so target changes at later turns do not change who is
		// carried or released.
		lockedTargetName = targetName;

		currentPosition = getPosition(currentPosition);
		// Copied element by element because currentPosition is reused afterwards.
		this.anchorPosition[0] = currentPosition[0];
		this.anchorPosition[1] = currentPosition[1];
		this.anchorPosition[2] = currentPosition[2];

		// set flag for animating skin
		setProperty("doFx", true);

		sendWorldEvent(target, CAPTURE_EVENT);
	}

/**
* Processes property changes for this mind.
* @param property the property that changed.
* @param previousValue the previous value of the property.
*/
	protected void processPropertyChange(Property property, String previousValue) {

		String propertyName = property.getName();

		if ( propertyName.equals("active") )
			active = property.getBoolean(this);
		else if ( propertyName.equals("target") )
			targetName = property.getString(this);
		else if ( propertyName.equals("anticipation") )
			anticipation = property.getInt(this);
		else if ( propertyName.equals("activationradius") )
			activationRadius = property.getFloat(this);

		super.processPropertyChange(property, previousValue);
	}

/**
* Handles a WorldEvent. At the end of a turn the captured target is first
* spit out and, on the following turn, released.
*/   
   public synchronized void handleWorldEvent(WorldEvent event) {

   		if (event.getType() == 46) {

   			DebugLog.debugPrint("nextPlayerTurn has been called in the entity.");

   			// param H identifies the golfer whos turn it is.
   			setProperty("target", event.paramH);

   			// target was just set to the next golfer. Spit and release happen only when the turn
   			// comes back to the locked golfer: the first time it is spat out, the second time
   			// released.
   			Entity target = ((LocaleCore)theLocale).getEntityByName(lockedTargetName);

   			if (turnPassed && canSpit == true && lockedTargetName.equals(targetName)){
   				Log.logInfo("MinigolfSeeker: Disabling shot.");
   				sendWorldEvent(target, DISABLE_SHOT_EVENT);
   				Log.logInfo("MinigolfSeeker: Adding stroke shot.");
   				sendWorldEvent(target, ADD_STROKE_EVENT);
   				Log.logInfo("MinigolfSeeker: Spitting target.");
   				launchTarget(target);
   				canSpit = false;

   			}else if (turnPassed && canSpit == false && lockedTargetName.equals(targetName)) {
   				setProperty("doFx", false);
   				holding = false;
   				turnPassed = false;
   				Log.logInfo("MinigolfSeeker: Releasing player.");
   				sendWorldEvent(target, RELEASE_EVENT);
   				canReactivate = false;
	  		}
   		}
   		super.handleWorldEvent(event);
   	}

/**
* Launches the entity with an impulse vector.
*/
   	private void launchTarget(Entity target) {

   		axisVector.set(0f, 0f, 1f);
   		getRotation(currentRotation);
   		axisVector.rotateByAngles(currentRotation);

		// Tilted 35 degrees about X from the seeker's heading, with magnitude 500. currentPosition
		// only carries the force out.
		axisVector.rotateX(35f);
		axisVector.normalize();
		axisVector.scale(500f);
		axisVector.toFloats(currentPosition);

		((LocaleMind)theLocale).applyForce(target, currentPosition, (byte) 20);
	}

/**
* Disperses a world event about the target with the given code.
*/
	private void sendWorldEvent(Entity target, int code) {

		WorldEvent we = localeCore.getEmptyWorldEvent(5, 0);
		we.producerEID = getEntityID();
		we.paramA = target.getEntityID();
		we.paramB = getCellID();
		we.paramC = code;
		// paramD carries the yaw last read into currentRotation. pos is the anchor offset by the
		// radius on the third coordinate.
		we.paramD = currentRotation[1];
		we.paramG = theLocale.getCellName(getCellID());
		we.paramH = target.getEntityName();
		we.pos[0] = this.anchorPosition[0];
		we.pos[1] = this.anchorPosition[1];
		we.pos[2] = this.anchorPosition[2] + this.getRadius();
		localeCore.disperseWorldEvent(we);

	}

/**
* De-registers callbacks and then calls parent's method.
*/

	public void destroyed() {

		if ( theLocale != null )
			theLocale.unregisterForEvent(this, 46);

		super.destroyed();
	}

	private void teleportTarget(Entity target, float[] position, float[] rotation) {
		((LocaleCore)theLocale)._teleportEntity(target, position, rotation,
		((LocaleCore)theLocale).getCellName(getCellID()), 5L);
	}

}
