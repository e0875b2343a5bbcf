/*
 * Server-side logic of the fire-breathing statue. On each update it looks up the target by name
 * and classifies it as inside or outside activationRadius, measured horizontally. When active and
 * nothing is pending, a change of that state runs a facing check. If the target is inside and
 * within 60 degrees of the statue's forward vector, the statue sets "doFx" and pushes the target
 * away with force 700. World event 46 names the target and seeds the state fields, so a target
 * already inside does not trigger until it has left and re-entered.
 */
package muse.entity;

import muse.math.Vector3;
import muse.util.DebugLog;

/**
 * A statue that breathes fire at its target when the target comes in range,
 * pushing it away.
 */
public final class FireBreatherMind extends AnimatedMind {
	
	private final int outsideState				= 0;
	private final int insideState				= 1;
	
	private final float defaultRadius			= 120.0f;
	/**
	 * lastRangeState holds the state last acted on, for edge detection. pendingState blocks new
	 * actions until the target has been seen outside.
	 */
	private int rangeState						= outsideState;
	private int lastRangeState					= outsideState;
	private int pendingState					= outsideState;
	
	private float[] ownPos						= new float[3];
	private float[] ownRotation					= new float[3];
	private float[] targetPos					= new float[3];
	
	private boolean active						= false;
	
	/**
	 * Empty means no target, and update returns at once.
	 */
	private String targetName					= new String();
	
	private final float pushForce				= 700.0f;
	private float[] pushVector					= new float[3];
	private Vector3 targetVector				= new Vector3();
	private Vector3 facingVector				= new Vector3();
	
	private float activationRadius				= 0.0f;

	public FireBreatherMind() {
	
	}
	
	public void initialize() {
		super.initialize();
		
		enableSound();
		
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		getProperty("target").setCallback(this);
		getProperty("target").forceCallback();
		getProperty("activationradius").setCallback(this);
		getProperty("activationradius").forceCallback();
		
		// Registers for event 46, which supplies the target; destroyed unregisters it.
		if (theLocale != null) theLocale.registerForEvent(this, 46, 0);
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		try {
			addPropertyInfo(new PropertyInfo("target", 0, 64, ""), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("active", true), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("emitter", 0, Integer.MAX_VALUE, "minigolf/gargoyle_breath.dpe"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("doFx", false), 1, 1, 16);
			// Default activation radius of 120.
			addPropertyInfo(new PropertyInfo("activationradius", 0.0f, Float.MAX_VALUE, defaultRadius), 1, 1, 0);
		
			getPropertyInfo("animation").setDefault("FIRE");
			getPropertyInfo("skin").setDefault("mg_gargoyle");
			getPropertyInfo("immobile").setDefault(new Boolean(false));
			
			getPropertyInfo("generalInfo").setNotUsed();
			getPropertyInfo("volume").setNotUsed();
			getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
		}
	}
	
	public void update(long millis) {
		super.update(millis);
		
		if (targetName.length() == 0) return;
		
		Entity target = ((LocaleCore)theLocale).getEntityByName(targetName);
		if (target == null) return;
		
		updateRangeState(target);

		// must be in range to start new pending ops
		if (rangeState == outsideState) pendingState = outsideState;

		// Example: a target at distance 100 with radius 120 is inside while last is outside, so
		// the facing check runs and last becomes inside. Leaving also updates last, but the check
		// does nothing for the outside state.
		if (active && pendingState == outsideState && lastRangeState != rangeState) {
			lastRangeState = rangeState;

			checkFacing();
		}
	}
	
	private void updateRangeState(Entity target) {
		float distance = distanceToTarget(target);
		
		// A distance exactly equal to the radius counts as outside.
		if (distance >= activationRadius) rangeState = outsideState;
		else rangeState = insideState;
	}
	
	private void checkFacing() {
		switch(rangeState) {
		case insideState:
			// The facing test compares the rotated forward vector (0,0,1) with the vector to the
			// target; 60 degrees or less starts the breath.
			getPosition(ownPos);
			((LocaleCore)theLocale).getEntityByName(targetName).getPosition(targetPos);
			
			// get forward vector
			facingVector.set(0, 0, 1.0f);
			
			// rotate forward
			facingVector.rotateByAngles(getRotation(ownRotation));
			
			// get vector to target
			targetVector.setBetween(ownPos, targetPos);
			
			// check angle difference between forward vector and vector to target
			if (facingVector.angleWith(targetVector) <= 60.0f)startBreath();
			break;
		}
	}
	
	private void startBreath() {
		setProperty("doFx", true);
		
		pushTarget();
	}
	
	protected void processPropertyChange(Property p, String s) {
		String name = p.getName();
		
		if (name.equals("active")) {			
			active = p.getBoolean(this);
		}
		else if (name.equals("target")) {
			targetName = p.getString(this);
		}
		else if (name.equals("activationradius")) {
			activationRadius = p.getFloat(this);
		}
		
		super.processPropertyChange(p, s);
	}
	
	private float distanceToTarget(Entity target) {
		getPosition(ownPos);
		target.getPosition(targetPos);
		
		ownPos[1] = targetPos[1];	// remove Y part, in case FB is place above character's position
		
		// With Y copied over, only X and Z count: own (0,10,0) and target (3,0,4) give 5.
		return (float)Math.sqrt((ownPos[0]-targetPos[0])*(ownPos[0]-targetPos[0]) +
				(ownPos[1]-targetPos[1])*(ownPos[1]-targetPos[1]) +
				(ownPos[2]-targetPos[2])*(ownPos[2]-targetPos[2]));
	}
	
	private void pushTarget() {
		Entity target = ((LocaleCore)theLocale).getEntityByName(targetName);
		
		if (target != null) {
			getPosition(ownPos);
			target.getPosition(targetPos);
			
			// The direction is from the statue to the target, normalized and scaled to 700. For
			// example, an offset of (3,0,4) becomes (420,0,560).
			targetVector.set(targetPos[0]-ownPos[0], targetPos[1]-ownPos[1], targetPos[2]-ownPos[2]);
			targetVector.normalize();
			targetVector.scale(pushForce);
			targetVector.toFloats(pushVector);
			
			((LocaleMind)theLocale).applyForce(target, pushVector, (byte) 20);
		}
	}
	
	public synchronized void handleWorldEvent(WorldEvent event) {
		if (event.getType() == 46) {
			
			// The event's paramH is the target name; it is stored through the property, so the
			// "target" callback updates targetName.
			setProperty("target", event.paramH);
			
			Entity target = ((LocaleCore)theLocale).getEntityByName(event.paramH);
			if (target != null) {
				// Seeding both fields with the current state means a target already inside leaves
				// pendingState inside, so update blocks the breath until it is seen outside.
				updateRangeState(target);
				lastRangeState = rangeState;
				pendingState = rangeState;
			}
		}
		
		super.handleWorldEvent(event);
	}
	
	public void destroyed() {		
		// Pairs with the registration in initialize.
		theLocale.unregisterForEvent(this, 46);
		
		super.destroyed();
	}
}
