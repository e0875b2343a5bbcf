package muse.entity;

import muse.math.Quaternion;
import muse.math.Vector3;
import muse.locale.Collision;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * This mind is responsible for intruder detection by means of ray casting into the world
 * based on the orientation of the camera. If no target is set,
 * this mind is also responsible for incrementing rotation over a time duration.
 * Motion tracking in this mind is achieved with a start time, duration, rotations, target info, and a
 * speed of rotation. Sweep motion is achieved with spherical interpolation between two defined rotations,
 * updated at most every 50 milliseconds.
 * @see SurveillanceCameraBody
 */
public class SurveillanceCameraMind extends EntityMind {

	// sweep motion vars
	private float[] initialRotAngles = new float[3],
					finalRotAngles = new float[3],
					rotation = new float[3];
	private float durationMillis;
	private long startTime; // start time in milliseconds
	private boolean movingBackward = false;
		
	/**
	 * Length of the detection ray along the camera's rotated +Z axis.
	 */
	public static final float MAX_RANGE = 5000f;
	
	private Collision rayResult = new Collision();
	private Vector3 rayDirection = new Vector3();
	private float[] rayOrigin = new float[3],
					rayEnd = new float[3];
	
	
	/**
	 * 0 means no current intruder. An intruder is broadcast once while the ray keeps hitting it,
	 * and again only after the ray hits nothing or misses.
	 */
	private int lastIntruderID = 0;// ID of Intruder seen by cam last tick
	private Entity detectedEntity;
	private Quaternion initialRotation = new Quaternion();
	private Quaternion finalRotation = new Quaternion();
	private Quaternion rotationInterpolator = new Quaternion();
	
	private String targetName = null;// entity-name of target
	
	private SurveillanceCameraBody body=null;
	
	private boolean active = false;
	private long lastUpdateTime; // timestamp of last sweep position update

	/**
	 * Called when entity creation begins. This method is responsible for
	 * adding the camera's entity type and enabling sound.
	 * It also keeps a reference to the body for communicating.
	 */
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		
		addEntityType(33554432);
		enableSound();
		
		// Requires the body to be a SurveillanceCameraBody, because update delegates tracking to
		// its followTarget.
		body = (SurveillanceCameraBody)getBody();
	}
	
	/**
	 * Called when the entity is fully created. This method is responsible
	 * for keeping track of the cameras properties regarding rotation, duration,
	 * activity and target.
	 */
	public void initialize() {
		super.initialize();
		enableSound();
		
		getProperty("finalRot").setCallback(this);
		getProperty("finalRot").forceCallback();
		getProperty("initialRot").setCallback(this);
		getProperty("initialRot").forceCallback();
		getProperty("duration").setCallback(this);
		getProperty("duration").forceCallback();
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		// Forcing this callback keeps targetName non-null before update calls length() on it.
		getProperty("target").setCallback(this);
		getProperty("target").forceCallback();
	}
	
	/**
	 * Called when the entity is no longer part of the simulation. This method
	 * simply sets the target entity and body to null since it is no longer needed.
	 */
	public void destroyed() {
		super.destroyed();
		
		body=null;detectedEntity=null;
	}
	
	/**
	 * Called to create the properties that this mind may track. This method is responsible
	 * for adding each property, as well as information associated with it.
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();
		PropertyInfo pinf = null;
        try {
        	// target entity-name to track/rotate to
        	pinf = new PropertyInfo("target", 0, 64, "");
            addPropertyInfo(pinf, 1, 1, 0);
        	
        	// rotation speed when trans. to new objective
            pinf = new PropertyInfo("trackingSpeed", 0.05f,1f,0.5f);
            addPropertyInfo(pinf, 1, 1, 0);
            
            // Milliseconds between image requests; 0 allows one every cycle.
            pinf = new PropertyInfo("refreshDelay", 0, Integer.MAX_VALUE,500);
            addPropertyInfo(pinf, 1, 1, 0);           
            
            // FOV
            pinf = new PropertyInfo("fov", 1, 125,60);
            addPropertyInfo(pinf, 1, 1, 0);          
            
            pinf = new PropertyInfo("focusInfo", "FI_SURVEILLANCE_CAMERA");
            addPropertyInfo(pinf, 1, 1,0);
            
            float[] irot = new float[] { 0f, 0f, 0f };
            pinf = new PropertyInfo("initialRot", irot);
            addPropertyInfo(pinf, 1, 1,0);
            
            float[] frot = new float[] { 0f, 0f, 0f };
        	pinf = new PropertyInfo("finalRot", frot);
        	addPropertyInfo(pinf, 1, 1,0);
        	
        	// In seconds, minimum 0.1, stored in millis as at least 100.
        	pinf = new PropertyInfo("duration", 0.1f, Float.MAX_VALUE,10f);
        	addPropertyInfo(pinf, 1, 1,0);
        	
        	pinf = new PropertyInfo("active", false);
        	addPropertyInfo(pinf, 1,1,0);
        	
        	pinf = new PropertyInfo("soundname",0,Integer.MAX_VALUE,"dream/camera-whirr.wav");
        	addPropertyInfo(pinf, 1,1,0);
        	        	
        	pinf = new PropertyInfo("isRotated", false);
        	addPropertyInfo(pinf, 1,1,16);
        	
        	// Held as a string and parsed with Long.parseLong by the body.
        	pinf = new PropertyInfo("startTime", "0");
        	addPropertyInfo(pinf, 1,1,16);
        }
        catch (InvalidPropertyValueException ipve) {
        	// Properties after the failing one are not added.
        	DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
        }
	}
	
	/**
	 * Called each simulation cycle to update the mind. If the camera is active,
	 * its condition is 0 and no target is set, this method looks for intruders
	 * and calculates the sweep rotation; otherwise the body follows the target.
	 */
	public void update(long currentTime) {
		super.update(currentTime);
		
		if (!active || getCondition() != 0)
			return;
		
		// A start time of 0 means the sweep clock has not been set; reset sets it to the current
		// time.
		if (targetName.length() == 0) {
			// see if the time has been initialized
			if (startTime == 0)
				reset();
			
			// look for intruders along the view ray
			findTarget();
			
			// see if its time to run motion math
			if (currentTime-lastUpdateTime < 50)	return;
			lastUpdateTime = currentTime;
			
			long elapsed = currentTime-startTime; // in millis
			// Same timing as the body: duration 10000 and elapsed 23500 give fraction 0.35, moving
			// forward.
			float fraction = (elapsed % durationMillis)/durationMillis;
			
			// check if current rotation is moving backwards
			movingBackward = (int)(elapsed/durationMillis%2)==1;
			
			// spherical interpolate based on direction
			if (!movingBackward)
				rotationInterpolator.slerp(initialRotation,finalRotation,fraction);
			else
				rotationInterpolator.slerp(finalRotation,initialRotation,fraction);
			
			rotationInterpolator.transform(rotation); // into angles
			setRotation(rotation);
		}
		else {
			// run after a certain amount of time has passed
			if (currentTime-lastUpdateTime < 100)	return;
			lastUpdateTime = currentTime;
			
			// The body's own update also calls followTarget, on its own 100 ms timer.
			body.followTarget();
		}
	}
	
	/**
	 * Called when the update method has determined that the camera is active
	 * and sweeping. This method is responsible for ray casting into the
	 * world from the position of the camera with the appropriate orientation. Based
	 * on the result of the cast, if a new intruder is found the broadcastIntruder method
	 * is called to distribute the event.
	 */
	final void findTarget() {
		// ray cast from position of the camera
		getPosition(rayOrigin);
		getPosition(rayEnd);
		// rayEnd = camera position + (0,0,5000) rotated by the last sweep rotation, so the ray
		// lags the sweep by up to 50 ms.
		rayDirection.set(0,0,MAX_RANGE);
		rayDirection.rotateByAngles(rotation[0],rotation[1],rotation[2]);
		rayDirection.addTo(rayEnd);
		
		// cast ray & find closest hit			
		if (localeCore.checkEntityRay(rayResult,this,rayOrigin,rayEnd,this)) {
			Entity hitEntity;
			// see what we hit (if anything)
			if (rayResult.hasEntityName()) {
				hitEntity = localeCore.getEntity(rayResult.getEid());
				int hitID = hitEntity.getEntityID();
				// Hits on entities that are not type 5 leave lastIntruderID unchanged.
				if (hitEntity.isType(5)) {
					if (lastIntruderID != hitID) {
						Log.logInfo("SurveillanceCamera "+getEntityName()+" detected new intruder within range: "+
								hitEntity.getEntityName());
						broadcastIntruder(rayResult.getEid());
						lastIntruderID=hitID;
					}
				}
			}
			else
				lastIntruderID=0;
		}
		else
			lastIntruderID=0;			
	}
	
	protected void processPropertyChange(Property prop, String s) {
		String name = prop.getName();
		
		if (name.equals("initialRot")) {
			prop.getFloatArray(this,initialRotAngles);
			initialRotation.setEulerAngles(initialRotAngles);
			// Any change to the sweep parameters restarts the sweep from the initial rotation at
			// the current time.
			restartSweep();
		}
		else if (name.equals("finalRot")) {
			prop.getFloatArray(this,finalRotAngles);
			finalRotation.setEulerAngles(finalRotAngles);
			
			restartSweep();
		}
		else if (name.equals("active")) {
			active = prop.getBoolean(this);
			if (active)
				restartSweep();
		}
		else if (name.equals("duration")) {
			durationMillis = prop.getFloat(this)*1000;
			restartSweep();
		}
		else if (name.equals("target"))
			targetName = prop.getString(this);
		
		super.processPropertyChange(prop,s);
	}
	
	/**
	 * Called when the camera is restored to it's initial state. This method
	 * restarts the sweep motion before calling the parent method.
	 */
	protected void reset() {
		restartSweep();
		super.reset();
	}
	
	/**
	 * Responsible for resetting the sweep direction and setting the
	 * rotation and start time of the sweep motion. If active, also sets the
	 * "startTime" property to the new start time.
	 */
	private void restartSweep() {
		// reset the sweep motion code
		movingBackward=false;
		setRotation(initialRotAngles);
	
		// update start time
		startTime = currentTime;
		// Publishing the start time lets the body's startTime callback share the same sweep clock.
		// This is skipped while inactive.
		if (active)
			setProperty("startTime",startTime+"");
	}
	
	// when a cameraman sees someone, broadcast the ID name, cameraman name, and 3d coordinates
	/**
	 * Called when a new intruder has been detected. This
	 * method is responsible for dispersing the event.
	 */
	private final void broadcastIntruder(int offender) {
		Entity who = localeCore.getEntity(offender);

		WorldEvent
			spy = localeCore.getEmptyWorldEvent(5,0);

		// source of the event
		spy.producerEID = getEntityID();
		
		// entity ID of intruder
		spy.paramA = offender;
		
		// cell ID of the camera
		spy.paramB = getCellID();
		
		// entity name of the camera
		spy.paramG  = getEntityName();
		
		// entity name of the intruder
		spy.paramH = who.getEntityName();
		
		// location of the intruder
		who.getPosition(intruderPosition);
		spy.pos[0] = intruderPosition[0];
		spy.pos[1] = intruderPosition[1];
		spy.pos[2] = intruderPosition[2];
		
        // disperse the event
		localeCore.disperseWorldEvent(spy);	
	}
	
	// helper vars for method above
	private float[] intruderPosition = new float[3];
}
