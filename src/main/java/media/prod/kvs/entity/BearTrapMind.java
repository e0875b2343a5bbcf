/*
 * Game logic for the bear trap. While active and not triggered, a motion event flagged 64 from a
 * type 1 entity either springs the trap or disarms it. An entity with no boots always springs it.
 * With boots, a standing entity springs it with chance 0.30 and a crouched one never does;
 * otherwise the trap sets active to false and sends a deactivation event. Springing sets doFx and
 * triggered; the triggered callback stops looping, plays CLOSING and starts a timer that update
 * turns into siren true after sirenDelay. Clearing triggered reopens the trap and turns the siren
 * off.
 */
package media.prod.kvs.entity;

import muse.entity.AnimatedMind;
import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TimeKeeper;

public class BearTrapMind extends AnimatedMind implements KVSTrap {

	private static final String CLOSING_ANIMATION = "CLOSING";
	private static final String CLOSE_ANIMATION = "CLOSE";
	private static final String OPEN_ANIMATION = "OPEN";
	private static final int DEFAULT_SIREN_DELAY = 800;

	protected int sirenDelay = DEFAULT_SIREN_DELAY;
	private boolean sirenPending = false;
	/**
	 * Set from TimeKeeper.getGameTime, while update compares it with its own argument, so the two
	 * must share a time base.
	 */
	private long triggerTime = 0;
	/**
	 * These two fields mirror the active and triggered properties and are kept in step by
	 * processPropertyChange.
	 */
	private boolean active = true;
	private boolean triggered = false;
	
	private float[] positionBuffer5 = new float[3];
	
	public void initialize() {
		super.initialize();
		this.enableSound();
		this.getProperty("active").setCallback(this);
		this.getProperty("active").forceCallback();
		this.getProperty("triggered").setCallback(this);
		this.getProperty("animation").forceCallback();
		sirenDelay = DEFAULT_SIREN_DELAY;
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		PropertyInfo propertyInfo;
		
		try {
			propertyInfo = new PropertyInfo("doFx", false);
			this.addPropertyInfo(propertyInfo, 1, 1, 16);
			propertyInfo = new PropertyInfo("siren", false);
			this.addPropertyInfo(propertyInfo, 1, 1, 16);
			propertyInfo = new PropertyInfo("active", true);
			this.addPropertyInfo(propertyInfo, 1, 1, 0);
			propertyInfo = new PropertyInfo("triggered", false);
			this.addPropertyInfo(propertyInfo, 1, 1, 0);
			
			this.getPropertyInfo("skin").setDefault("hs_trap_beartrap_01");
			this.getPropertyInfo("damageable").setDefault(new Boolean(true));
			this.getPropertyInfo("loop").setDefault(new Boolean(true));
			this.getPropertyInfo("animation").setDefault(OPEN_ANIMATION);
		} catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}
	
	protected void processPropertyChange(Property theProperty, String theValue) {
		String propName = theProperty.getName();
		if(propName.equals("active")) {
			active = theProperty.getBoolean(this);
		} else if(propName.equals("triggered")) {
			triggered = theProperty.getBoolean(this);
			if(triggered) {
				setProperty("loop", false);
				setProperty("animation", CLOSING_ANIMATION);
				// The siren is not set here; sirenPending makes update raise it once sirenDelay
				// has passed.
				sirenPending = true; // sounds weird, but this is on a delay
				triggerTime = TimeKeeper.getGameTime();
			} else {
				setProperty("loop", true);
				setProperty("animation", OPEN_ANIMATION);
				// Setting siren to false makes BearTrapBody stop the looping alarm.
				setProperty("siren", false);
			}
		}
		super.processPropertyChange(theProperty, theValue);
	}
	
	public void processEntityEvent(Event event) {
		// Events that arrive while the trap is inactive or already sprung skip the trap logic but
		// still reach the parent handler below.
		if(active && !triggered) {
			switch(event.type) {
				case 11:
					MotionEvent mevt = (MotionEvent) event;
					Entity targetEntity = mevt.targetEntity;
					if(mevt.hasEntityTarget && targetEntity!=null) {
						if(targetEntity.isType(1)) {
							if(mevt.hasFlag(64)) {
								// test for boots before crippling
								if(!KvsEntityUtil.hasBootsInInventory(targetEntity)) {
									trigger(targetEntity);
								} else {
									// Decide whether boots will protect the player
									if(!targetEntity.isCrouched() && Math.random()<0.30) {
										trigger(targetEntity);
									} else {
										// deactivate trap
										setProperty("active", false);
										sendDeactivateEvent(targetEntity.getEntityID());
									}
								}
							}
						}
					}
			}
		}
		super.processEntityEvent(event);
	}
	
	public void update(long elapsedTime) {
		super.update(elapsedTime);
		// Example: with sirenDelay 800 and triggerTime 10000, the siren starts on the first update
		// that gets 10800 or more.
		if(sirenPending && (elapsedTime - triggerTime)>=sirenDelay) {
			sirenPending = false;
			setProperty("siren", true);
		}
	}
	
	public String getBaseEntityName() {
		return "hs_trap_beartrap"; //$NON-NLS-1$
	}
	
	protected void trigger(Entity triggeringEntity) {
		setProperty("doFx", true);
		setProperty("triggered", true);
		sendTriggerEvent(triggeringEntity);
	}
	
	private final void sendTriggerEvent(Entity triggeringEntity) {
		WorldEvent worldEvent = localeCore.getEmptyWorldEvent(5, 0);
		worldEvent.producerEID = this.getEntityID();
		worldEvent.paramA = triggeringEntity.getEntityID();
		worldEvent.paramB = this.getCellID();
		worldEvent.paramG = this.getEntityName();
		worldEvent.paramH = triggeringEntity.getEntityName();
		// The triggering entity's position is read into the reused positionBuffer5 and copied into
		// the event, so no new array is made for each event.
		triggeringEntity.getPosition(positionBuffer5);
		worldEvent.pos[0] = positionBuffer5[0];
		worldEvent.pos[1] = positionBuffer5[1];
		worldEvent.pos[2] = positionBuffer5[2];
		localeCore.disperseWorldEvent(worldEvent);
	}
	
	protected final void sendDeactivateEvent(int targetEntityID) {
		Log.logInfo("TrapMind: Sending deactivation event.");
		Entity targetEntity = this.localeCore.getEntity(targetEntityID);
		WorldEvent worldEvent = localeCore.getEmptyWorldEvent(25, 2);
		// In this event the disarming entity is the producer and the trap's ID goes in paramA.
		worldEvent.producerEID = targetEntityID;
		worldEvent.paramA = this.getEntityID();
		worldEvent.paramB = 0;
		worldEvent.paramG = this.getEntityName();
		worldEvent.paramH = targetEntity.getEntityName();
		localeCore.disperseWorldEvent(worldEvent);
	}	

	public int triggeredPoints() {
		return -500;
	}

	public int deactivatePoints() {
		return 100;
	}

	public boolean isActivated() {
		return this.active;
	}
	
}
