package media.prod.kvs.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import muse.entity.AnimatedMind;
import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * This class provides a basic implementation of a sentry-based Trap.
 * 
 * Implements a timed update that scans the tracked entities and casts
 * rays towards them to make sure that the entity is not blocked by
 * something in between.
 */
public abstract class DetectionTrapMind extends AnimatedMind implements KVSTrap {

	// Is the trap armed?
	protected boolean armed = true;
	
	// Is the alarm active? (subsequent processing will skip collision analysis)
	protected boolean isTriggered = false;
	
	// How many times must an entity be detected before triggering the alarm?
	protected static final int TRIGGER_THRESHOLD = 3;

	// The range in which entities will be detected by the trap
	protected static final int DETECTION_RANGE = 30; 
	
	// How often should we scan for trigger-able entities?
	protected static final int SCAN_INTERVAL_MS = 1000;
	
	// Records the entities of interest (our wanted list)
	private List trackedEntityIds = new ArrayList();
	
	// Records the hit counter (number of times each entity has wandered into the scanner)
	private Map hitCounts = new HashMap();
	
	// Which entities have been alerted of?
	private Set alertedIds = new HashSet();
	
	// Last time we scanned for entities
	private long lastScanTime = 0;
	
	
	/**
	 * Initializes defaults and registers callbacks for the active
	 * and triggered properties.
	 */
	public void initialize() {
		super.initialize();
		enableSound();

		// Keep track of when the trap is deactivated...
		getProperty("active").setCallback(this);
		// Running the callback now sets armed and isTriggered from the stored values, and on an
		// armed trap runs resetDetection to fill facingVector and targetPosition before the first
		// scan.
		getProperty("active").forceCallback();	// Run for the first time here

		getProperty("triggered").setCallback(this);
		getProperty("triggered").forceCallback();

		if (theLocale != null) {
			// These are the three event types handleWorldEvent acts on. destroyed unregisters the
			// same three, so any type added here must be added there too.
			theLocale.registerForEvent(this, 4, 0);
			theLocale.registerForEvent(this, 18, 0);
			theLocale.registerForEvent(this, 12, 0);
		}
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();

		PropertyInfo propInfo = null;
		try {
			// Add our property information
			propInfo = new PropertyInfo("active", true);
			addPropertyInfo(propInfo, 1, 1, 0);

			// Add the property which is responsible for making our entities beep
			propInfo = new PropertyInfo("beep", false);
			addPropertyInfo(propInfo, 1, 1, 16);
			
			// Add the property which is responsible for making our siren sound
			propInfo = new PropertyInfo("siren", false);
			addPropertyInfo(propInfo, 1, 1, 16);

			// Add our property information
			propInfo = new PropertyInfo("triggered", false);
			addPropertyInfo(propInfo, 1, 1, 0);

			// Change the damageable property default to TRUE
			getPropertyInfo("damageable").setDefault(new Boolean(true));

		} catch (InvalidPropertyValueException e) { 
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		} 
	}

	public synchronized void handleWorldEvent(WorldEvent worldEvent) {
		super.handleWorldEvent(worldEvent);

		// Register the entity in our custom system
		if (worldEvent.getType() == 4) {
			int eid = worldEvent.paramA;

			// The list allows duplicates, so an id added twice is scanned twice per pass. A type
			// 18 event removes only one copy.
			trackedEntityIds.add(new Integer(eid));

			// If the entity-to-be-removed is wanted, wipe it off the list
		} else if (worldEvent.getType() == 18) {
			// Boxing the id makes remove act on the value (List.remove(Object)), not on an index.
			Integer removeId = new Integer(worldEvent.paramC);
			trackedEntityIds.remove(removeId);
			
			if (hitCounts.containsKey(removeId)) {
				hitCounts.remove(removeId);
			}

			if (alertedIds.contains(removeId)) {
				alertedIds.remove(removeId);
			}
			
		} else if (worldEvent.getType() == 12 &&
				worldEvent.paramB == getEntityID()) {

			// When we see something was deactivated, we should say no more
			if (worldEvent.subType == getDeactivationSubType()) {
				if (armed) {
					// This is sent only while armed, so deactivating a trap that is already
					// inactive sends no second event.
					sendDeactivationEvent(worldEvent.producerEID); 
					setProperty("active", false);
				}

				// All other world events are passed to the subclass
			} else {
				// Subtypes 15 and 16 never reach the subclass. Nothing reaches it while the trap
				// is disarmed.
				if (armed && worldEvent.subType != 15 && worldEvent.subType != 16) {
					onOtherWorldEvent(worldEvent.producerEID, worldEvent.subType);
				}
			}
		}
	}

	/**
	 * Reacts to changes of the active and triggered properties.
	 */
	protected void processPropertyChange(Property property, String userData) {
		super.processPropertyChange(property, userData);
		String propName = property.getName();

		if (propName.equals("active")) {
			armed = property.getBoolean(this);

			// Re-arming clears all counts and alerts and rebuilds the detection cone from the
			// current pose.
			if (armed) {
				// Turn off the siren in case it was sounding
				setProperty("siren", false);

				// Clear any detected players that slipped into our grasp
				resetDetection();
				
				// Pass the event to the subclass
				onActivated();

			} else {
				// Pass the event to the subclass
				onDeactivated();
			}

		} else if (propName.equals("triggered")) {

			isTriggered = property.getBoolean(this);

			if (isTriggered) {
				// Pass the event to the subclass
				onTriggered();
			} else {
				// Pass the event to the subclass
				onUntriggered();
			}

		}
	}

	public void update(long time) {
		super.update(time);

		// This scans at most once per SCAN_INTERVAL_MS. With lastScanTime starting at 0, the first
		// scan happens once time exceeds 1000. No scan runs while triggered, disarmed or with a
		// nonzero condition.
		if (!isTriggered && armed && getCondition() == 0 && (time - lastScanTime) > SCAN_INTERVAL_MS) {
			lastScanTime = time;
			
			// Do a scan of the entities on our list
			scanTrackedEntities();
			
			// Make a beep if anyone has been found
			if (hitCounts.size() > 0) {
				// hitCounts holds only entities seen but not yet alerted on, so the trap beeps
				// while any sighting is below the threshold.
				setProperty("beep", true);
				onSuspicious();
			} else if (!isTriggered) {
				onIdle();
			}
		}
	}
	
	
	/**
	 * Cycles through all of the known entities and for any whom we don't
	 * have a record of, we run through recordSighting().
	 */
	private void scanTrackedEntities() {

		// Losing sight clears both the count and the alert for that entity, so sightings must come
		// in consecutive scans to add up.
		for (int t = 0; t < trackedEntityIds.size(); t++) {
			currentId = (Integer)trackedEntityIds.get(t);
			
			// Is this entity in line with us?  If so, start processing it!
			if (hasLineOfSight(currentId)) {
				if (!alertedIds.contains(currentId)) {
					// Record our "discovery"
					recordSighting(currentId);
				}
			} else {
				hitCounts.remove(currentId);
				alertedIds.remove(currentId);
			}
		}
	}
	
	
	// Scratch buffers reused between scans to avoid allocations
	private float[] tmpPosition = new float[3]; 
	private float[] targetPosition = new float[3];
	private Vector3 tmpVector = new Vector3();
	protected Vector3 facingVector = new Vector3();
	Integer currentId = new Integer(0);
	private Collision rayHit = new Collision();
	
	/** 
	 * Draws a ray from us to the given entity to see if there are
	 * any collision-flagged entities that block our calculation.
	 * 
	 * @param entityId The entity ID of the entity we want to draw the line to.
	 * @return Whether or not a straight line can be drawn from us to the given entity.
	 */
	protected boolean hasLineOfSight(Integer entityId) {
		Entity entity = localeCore.getEntity(entityId);
		// Obtain the entity's position
		entity.getPosition(tmpPosition);
		
		// This aims a quarter of the full height below the position when crouched and a quarter
		// above otherwise. With a half height of 40, the offset is ±20.
		if (entity.isCrouched()) {
			// The entity is crouching, subtract the near half of the entity height from its position
			tmpPosition[1] -= entity.getHalfHeight() / 2.0f;
		} else {
			// For the moment, just cast a ray from the center of the entity's body...
			tmpPosition[1] += entity.getHalfHeight() / 2.0f;
		}
				
		// Calculate the angle and check it against the maximum allowable angle
		tmpVector.setBetween(targetPosition, tmpPosition);
		
		// This ray runs from targetPosition (set by resetDetection to this trap's position). It
		// counts only if its flagged hit is the tracked entity itself.
		if (facingVector.angleWith(tmpVector) <= DETECTION_RANGE) {
			// Now check to see if there are any objects blocking the path between us and the target
			if (localeCore.checkEntityRay(rayHit, this, targetPosition, tmpPosition, this) &&
					rayHit.isFlagged() && rayHit.getEid() == entityId.intValue()) {
				return true;
			}
		}
		
		// Build a forward vector from our rotation
		tmpPosition[0] = 0;
		tmpPosition[1] = 0;
		tmpPosition[2] = 1;

		// The vector is copied before getRotation overwrites tmpPosition with this trap's rotation
		// angles.
		tmpVector.set(tmpPosition);
		tmpVector.rotateByAngles(getRotation(tmpPosition));
		tmpVector.scale(100);
		tmpVector.add(targetPosition);
		// tmpPosition now holds the point 100 units ahead of this trap along the rotated forward
		// vector, used as the end of the second ray.
		tmpVector.toFloats(tmpPosition);
		
		if (localeCore.checkEntityRay(rayHit, this, targetPosition, tmpPosition, this) &&
				rayHit.isFlagged() && rayHit.getEid() == entityId.intValue()) {
			return true;
		}
	
		// If we got all the way down here (out of the previous if statement)
		// then we found nobody within our valid detection range
		return false;
	}
	
	
	/**
	 * Records the discovery of an entity.  If the given entity has been detected
	 * more than TRIGGER_THRESHOLD times, then we activate the "siren"
	 * and "triggered" properties and disperse an alarm event.
	 * 
	 * @param entityId The entity that was detected
	 */
	private void recordSighting(Integer entityId) {
		// A first sighting stores 0. With TRIGGER_THRESHOLD 3, the alarm fires on the fourth
		// consecutive sighting (0, 1, 2, 3).
		Integer hits = null;
		
			// Check to see if this entity has been registered in the list yet
			if (hitCounts.containsKey(entityId)) {
			
				// Fetch the previous count and increment it
				Integer oldHits = (Integer)hitCounts.get(entityId);
				hits = new Integer(oldHits.intValue() + 1);
				
				// Store the new value
				hitCounts.put(entityId, hits);

			} else {
				
				hits = new Integer(0);
				hitCounts.put(entityId, hits);
			}
		
		// If the number of hits has reached the threshold, throw the alarm
		if (hits.intValue() >= TRIGGER_THRESHOLD) {
			// Record that we have notified of this entity
			hitCounts.remove(entityId);
			alertedIds.add(entityId);
			
			// Turn on the siren
			setProperty("siren", true);
			// Setting "triggered" makes update stop scanning until it is cleared.
			setProperty("triggered", true);

			// Disperse an event of interest to whoever is listening
			sendAlarmEvent(entityId.intValue());
		}
	}
	
	/**
	 * Returns the event sub type which deactivates the trap.
	 */
	protected abstract int getDeactivationSubType();

	/**
	 * Gives the subclass an opportunity to respond to the triggering of the trap.
	 */
	protected abstract void onTriggered();

	/**
	 * Gives the subclass an opportunity to respond to the trap being reset.
	 */
	protected abstract void onUntriggered();
	
	/**
	 * Gives the subclass an opportunity to implement a reactivation of the trap.
	 */
	protected abstract void onActivated();
	
	/**
	 * Gives the subclass an opportunity to respond to the deactivation of the trap.
	 */
	protected abstract void onDeactivated();

	/**
	 * Gives the subclass an opportunity to respond to a whisp in the wind.
	 */
	protected abstract void onSuspicious();
	
	/**
	 * Gives the subclass an opportunity to respond to a period of idleness.
	 */
	protected abstract void onIdle();
	
	/**
	 * Give the subclass an opportunity to process a world event they registered for.
	 */
	protected void onOtherWorldEvent(int producerEID, int subType) {
		// Do nothing unless it is overridden
	}

	/**
	 * Clears the ignore-list and hitcounts.
	 */
	protected void resetDetection() {
		// Reset the count on all entities so we don't go BOOM straight away
		hitCounts.clear();
		alertedIds.clear();
		
		// Generate the vector that we will use to determine who is in our viewing
		// frustum and whoever isn't, we don't want around here.
		getPosition(targetPosition);

		// Within this class, targetPosition and facingVector are set only here, so the cone
		// follows the pose at the last reset.
		getRotation(tmpPosition);
		facingVector.set(0,0,1);
		facingVector.rotateByAngles(tmpPosition);
	}
	
	public void destroyed() {
		// Unregister from any remaining event subscriptions
		if (theLocale != null) {
			// Unregistering comes before the fields are nulled, so no later world event reaches
			// the nulled collections.
			theLocale.unregisterForEvent(this, 4);
			theLocale.unregisterForEvent(this, 18);
			theLocale.unregisterForEvent(this, 12);
		}
		
		trackedEntityIds = null;
		hitCounts = null;
		alertedIds = null;
		tmpPosition = null;
		targetPosition = null;
		currentId = null;
		tmpVector = null;
		facingVector = null;
		rayHit = null;
		
		super.destroyed();
	}
	
	/**
	 * Disperses a WorldEvent to everyone notifying them that the given
	 * entity has been seen.
	 * 
	 * @param targetEid The entity that triggered the event
	 */
	protected final void sendAlarmEvent(int targetEid) {
		Entity targetEntity = localeCore.getEntity(targetEid);
		// This is a type 5, subtype 0 event. It carries the target's id, this trap's cell, both
		// names and the target's current position.
		WorldEvent newEvent = localeCore.getEmptyWorldEvent(5, 0);
		newEvent.producerEID = getEntityID();
		newEvent.paramA = targetEid;
		newEvent.paramB = getCellID();
		newEvent.paramG = getEntityName();
		newEvent.paramH = targetEntity.getEntityName();
		
		// Get the position and add it to the event
		targetEntity.getPosition(tmpPosition);
		newEvent.pos[0] = tmpPosition[0];
		newEvent.pos[1] = tmpPosition[1];
		newEvent.pos[2] = tmpPosition[2];
		
		localeCore.disperseWorldEvent(newEvent);		
	}
	
	/**
	 * Disperses a WorldEvent notifying that we have been deactivated.
	 * 
	 * @param producerEid The entity ID of the entity which deactivated us.
	 */
	protected final void sendDeactivationEvent(int producerEid) {
		Log.logInfo("Sending deactivation event.");
		Entity producerEntity = localeCore.getEntity(producerEid);
		// This is a type 25, subtype 2 event. The producer is the entity that deactivated the
		// trap, and paramA is this trap.
		WorldEvent newEvent = localeCore.getEmptyWorldEvent(25, 2);
		newEvent.producerEID = producerEid;
		newEvent.paramA = getEntityID();
		newEvent.paramB = 0;
		newEvent.paramG = getEntityName();
		newEvent.paramH = producerEntity.getEntityName();
		localeCore.disperseWorldEvent(newEvent);		
	}
}
