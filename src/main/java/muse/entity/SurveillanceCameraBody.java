package muse.entity;

import muse.math.Quaternion;
import muse.math.Vector3;
import muse.entity.event.ControlEvent;
import muse.entity.event.Event;

/**
 * The body of a Surveillance Camera is responsible for
 * implementing the actual "camera" object. This entity rotates between
 * two predefined rotations over a period of time.
 * This body also tells when a new image is due, based on the refresh delay.
 * The mind of the Surveillance Camera is responsible
 * for intruder detection by ray casting into the world to find an entity
 * positioned within a specified range.  This body also contains a target
 * property for tracking a named entity in the same cell.
 * @see SurveillanceCameraMind
 */
public class SurveillanceCameraBody extends EntityBody {
	
	// orientation vars for regular rotation
	private float[] initialRotAngles = new float[3],
					finalRotAngles = new float[3];
	/**
	 * Seconds from the "duration" property times 1000, so the default of 10 gives 10000 ms per leg
	 * of the sweep.
	 */
	private float durationMillis;
	private long startTime;// start time in milliseconds
	private boolean movingBackward=false;// is the camera rotating backwards?
	private Quaternion initialRotation = new Quaternion();
	private Quaternion finalRotation = new Quaternion();
	private static final float UNIT_SCALE = 1f;
	
	// orientation vars for target tracking
	private String targetName = null;// entity-name of target
	/**
	 * Looked up again by name on every followTarget call, so a renamed or removed target stops
	 * matching on the next step.
	 */
	private Entity targetEntity = null;// temporary target entity
	
	/**
	 * Scratch vectors and quaternions are held as fields so each tracking step reuses them.
	 */
	private Vector3 forwardVector = new Vector3(),
					targetVector = new Vector3();
	private Quaternion currentRotation = new Quaternion(),
					desiredRotation = new Quaternion();
	private boolean tracking=false;// is camera currently pointing at a desired entity?
	
	/**
	 * The fraction of the remaining rotation covered per tracking step. 1 is instant
	 * rotation, while a number close to 0 gives the slowest approach.
	 */
	private float trackingSpeed;	

	
	/**
	 * Reused buffers: in followTarget, rotation holds the current angles, then the angles toward
	 * the target, then the interpolated result.
	 */
	private float[] position = new float[3],
					targetPosition = new float[3],
					rotation = new float[3];
	private boolean active=false;
	private long lastSweepTime; // timestamp of last sweep position update
	private int soundId = -7;
	private Quaternion rotationInterpolator = new Quaternion();
	
	private long lastUpdateTime,refreshDelay;// for calculating when a new image is requested
	private boolean newImageDue;
	private short fov;// field-of-view of the camera
	
	/**
	 * Called when entity creation begins. This method is responsible
	 * for keeping track of the target, the speed when tracking a target,
	 * and the delay from one image request to another.
	 */
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// Forcing the callback runs processPropertyChange now, so targetName is non-null before
		// update or processEntityEvent call length() on it.
		getProperty("target").setCallback(this);
		getProperty("target").forceCallback();
		getProperty("trackingSpeed").setCallback(this);
		getProperty("trackingSpeed").forceCallback();
		getProperty("refreshDelay").setCallback(this);
		getProperty("refreshDelay").forceCallback();
	}
	
	/**
	 * Called when the entity is fully created. This method is responsible
	 * for keeping track of the cameras properties regarding rotation, startup
	 * time, and the camera sound.
	 */
	public void initialize() {
		super.initialize();
		// associate this object with some relevant properties
		getProperty("soundname").setCallback(this);
		getProperty("initialRot").setCallback(this);
		getProperty("initialRot").forceCallback();
		getProperty("finalRot").setCallback(this);
		getProperty("finalRot").forceCallback();
		getProperty("duration").setCallback(this);
		getProperty("duration").forceCallback();
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		getProperty("startTime").setCallback(this);
		getProperty("startTime").forceCallback();
		getProperty("fov").setCallback(this);
		getProperty("fov").forceCallback();
		
		// The soundname callback is not forced, so the first sound is added here; later changes
		// remove it and add the new file.
		soundId = addSound(getPropertyString("soundname").trim());
	}
	
	/**
	 * Called when the entity is no longer part of the simulation. This method
	 * simply sets the target entity to null since it is no longer needed.
	 */
	public void destroyed() {
		super.destroyed();
		targetEntity = null;
	}
	
	/**
	 * Called each simulation cycle to update the body. This method is responsible
	 * for determining if it is time to requests a new frame. It also calculates
	 * the cameras current rotation if it is active and its condition is 0, based on
	 * whether or not it is tracking an entity.
	 */
	public void update(long currentTime) {
		super.update(currentTime);
		
		// newImageDue is true only on the cycle that crosses the delay. With the default 500 ms,
		// updates at 0, 300 and 600 give false, false, true. A delay of 0 makes every cycle due.
		if (currentTime-lastUpdateTime >= refreshDelay) {
			newImageDue=true;
			lastUpdateTime=currentTime;
		}
		else
			newImageDue=false;
		
		// The image flag above is still updated while inactive or damaged; only the motion is
		// skipped.
		if (!active || getCondition() != 0)
			return;
		
		// An empty target name means sweep between the two rotations, and any other name means
		// track that entity.
		if (targetName.length()==0) {
			// see if its time to run motion math
			if (currentTime-lastSweepTime < 50)	return;
			lastSweepTime = currentTime;
			
			long elapsed = currentTime-startTime; // in millis
			// Example with duration 10000: elapsed 23500 gives fraction 0.35, and 23500/10000 =
			// 2.35 has an even whole part, so the camera moves forward. Elapsed 13500 gives the
			// same fraction but moving backward, so each leg reverses the previous one.
			float fraction = (elapsed % durationMillis)/durationMillis;
			
			// check if current rotation is moving backwards
			movingBackward = (int)(elapsed/durationMillis%2)==1;
			
			// spherical interpolate based on direction
			if (!movingBackward)
				rotationInterpolator.slerp(initialRotation,finalRotation,fraction);
			else
				rotationInterpolator.slerp(finalRotation,initialRotation,fraction);
			
			// Writes the interpolated Euler angles into the shared rotation buffer.
			rotationInterpolator.transform(rotation); // into angles
			setRotation(rotation);
		}
		else {
			// Tracking runs at most every 100 ms, half as often as the 50 ms sweep.
			if (currentTime-lastSweepTime < 100)	return;
			lastSweepTime = currentTime;
			
			followTarget();
		}
	}
	
	/**
	 * Handles entity events. On a control event of kind 2 the sweep sound is
	 * restarted if the camera is active and has no target.
	 */
	public void processEntityEvent(Event evt) {
		switch (evt.type) {
		case Event.CONTROL:
			// Event type 4 is cast to ControlEvent. A non-2 primary breaks out of the inner switch
			// and falls through to the outer default, so every path reaches
			// super.processEntityEvent.
			switch (((ControlEvent)evt).primary) {
			case 2:
				if (active && targetName.length() == 0)
					theLocale.playSoundLoop(soundId,true);
				
				super.processEntityEvent(evt);
				return;
			
			default:
				break;
			}
			
		default:
			super.processEntityEvent(evt);
			return;
		}
	}
	
	/**
	 * Called when a registered property has been changed.
	 * This method is responsible for updating the sound file to be played, the initial and final
	 * rotations, as well as the start time and refresh delay.
	 */
	protected void processPropertyChange(Property prop, String s) {
		String name = prop.getName();
		
		// Prefix match, unlike the exact name checks below.
		if (name.startsWith("soundname")) {
			removeSound(soundId);
			soundId = addSound(prop.getString(this).trim());
			if (active) {
				// With a target set, the loop sound plays only while the camera is turning toward
				// it; when sweeping it always plays.
				if (targetName.length() > 0) {
					if (tracking)
						theLocale.playSoundLoop(soundId,true);
				}
				else
					theLocale.playSoundLoop(soundId,true);
			}
		}
		else if (name.equals("finalRot")) {
			prop.getFloatArray(this,finalRotAngles);
			finalRotation.setEulerAngles(finalRotAngles);
		}
		else if (name.equals("initialRot")) {
			prop.getFloatArray(this,initialRotAngles);			
			initialRotation.setEulerAngles(initialRotAngles);
		}
		else if (name.equals("startTime"))
			startTime = Long.parseLong(prop.getString(this));
		else if (name.equals("refreshDelay"))
			refreshDelay = prop.getInt(this);
		else if (name.equals("fov"))
			fov = (short)prop.getInt(this);
		else if (name.equals("active")) {
			active = prop.getBoolean(this);
			if (active) {
				if (targetName.length() > 0) {
					if (tracking)
						theLocale.playSoundLoop(soundId,true);
				}
				else {
					// Activating without a target snaps back to the initial rotation before the
					// sweep sound starts.
					restoreInitialState();
					theLocale.playSoundLoop(soundId,true);
				}
			}
			else
				theLocale.playSoundLoop(soundId,false);							
		}
		else if (name.equals("duration"))
			durationMillis = prop.getFloat(this)*1000;
		else if (name.equals("target")) {
			targetName = prop.getString(this);
			if (active && targetName.length() == 0)
				theLocale.playSoundLoop(soundId,true);
		}
		else if (name.equals("trackingSpeed"))
			trackingSpeed = prop.getFloat(this);
		
		// Called after local handling, so the superclass sees every change, including ones handled
		// here.
		super.processPropertyChange(prop,s);
	}
	
	/**
	 * Called to delegate tracking duties to this camera. The method is responsible for
	 * moving the camera to it's new orientation if the the desired angle threshold has been passed.
	 */
	final void followTarget() {
		targetEntity = ((LocaleCore)theLocale).getEntityByName(targetName);
		// Only a target in the same cell is tracked; otherwise tracking ends and its sound stops.
		if (targetEntity != null && targetEntity.getCellID() == getCellID()) {
			
			getRotation(rotation);
			
			// compare world forward axis
			forwardVector.set(0,0,1);
			forwardVector.rotateByAngles(rotation);
			
			// save current rotation as quaternion
			currentRotation.setEulerAngles(rotation);
							
			// position of the camera
			getPosition(position);
							
			// position of the entity
			targetEntity.getPosition(targetPosition);
			// Aims at the target's eye level rather than its base position.
			targetPosition[1] += targetEntity.getEyeLevel();
							
			// set target vector
			targetVector.setBetween(position,targetPosition);
							
			// find the euler angles to our target
			targetVector.toAngles(rotation);
							
			// get the desired rotation as a quaternion
			desiredRotation.setEulerAngles(rotation);
							
			// if the difference in angles is large enough, focus on target
			if (forwardVector.angleWith(targetVector) > 1) {
				
				// spherically interpolate to the target
				rotationInterpolator.slerp(currentRotation,desiredRotation,trackingSpeed);
								
				// The slerp covers trackingSpeed of the remaining gap per step. With 0.5, a 40 gap
				// becomes 20, then 10, then 5, and so on. Steps stop once the angle between
				// forward and target is 1 or less.
				rotationInterpolator.transform(rotation);
			
				// set the rotation
				setRotation(rotation);
				
				// set a flag that we are focused on a target
				if (!tracking) {
					// Starts the loop only when tracking begins, not on every step.
					tracking=true;
					theLocale.playSoundLoop(soundId,true);
				}
			}
			else if (tracking) {
				theLocale.stopSound(soundId);
				tracking=false;
			}
		}
		else if (tracking) {
			theLocale.stopSound(soundId);
			tracking=false;
		}
	}
	
	/**
	 * Tells whether a new image is due.
	 * This methods variable is dependendent on the properties of the camera.
	 */
	public final boolean isTimeForNewImage() { return newImageDue; }
	
	/**
	 * Returns the field-of-view of the camera.
	 * This method provides an accessor to the private 'fov' variable.
	 */
	public final short getFOV() { return fov; }
	
	/**
	 * Tells whether the camera is currently active.
	 */
	public final boolean isActive() { return active; }
		
	/**
	 * Called when the camera is restored to it's initial state. This method
	 * restores the sound state and the initial orientation.
	 */
	protected void reset() {
		// The orientation and sound are restored before the superclass reset runs.
		restoreInitialState();
		super.reset();
	}
	
	/**
	 * Called when the camera is damaged. While the condition is 0 the sound
	 * is stopped and the super 'damaged' method is called.
	 */
	protected void damaged() {
		// The sound stop and super.damaged happen only when the condition is 0.
		if (getCondition() == 0) {
			// just make sure it's sound is no longer being played
			theLocale.playSoundLoop(soundId,false);
			super.damaged();
		}
	}
	
	/**
	 * Starts or stops the sound loop according to the active and tracking state,
	 * resets the orientation to the initial rotation and the sweep timer to the start time.
	 */
	private void restoreInitialState() {
		if (active) {
			if (targetName.length() > 0) {
				if (tracking)
					theLocale.playSoundLoop(soundId,true);
			}
			else
				theLocale.playSoundLoop(soundId,true);
		}
		else
			theLocale.playSoundLoop(soundId,false);
		
		// Sets the configured Euler angles directly, without going through the quaternion.
		setRotation(initialRotAngles);
		// Aligns the sweep throttle with the shared start time.
		lastSweepTime = startTime;
		
	}
}
