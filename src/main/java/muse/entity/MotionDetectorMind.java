/*
 * Turns motion events into boundary-crossed world events. While the active property is true, each
 * motion event aimed at an entity of type 5 and without flag 64 reports that entity as an
 * intruder. Detectors also take types 32 and 16, are immobile by default and hide the sound and
 * icon properties.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;

public class MotionDetectorMind extends EntityMind {
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		addEntityType(32);
		addEntityType(16);
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("volume").setNotUsed();
			getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();
			getPropertyInfo("icon").setNotUsed();
			getPropertyInfo("immobile").setDefault(new Boolean(true));
			getPropertyInfo("collisionType").setDefault(new Integer(4));
			addPropertyInfo(new PropertyInfo("active", true), 1, 2, 0);
			addPropertyInfo(new PropertyInfo("visible", true), 1, 2, 0);
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
		}
	}

	public void processEntityEvent(Event evt) {
		// active is read again for each event, so a change applies from the next one; the base
		// class receives every event either way.
		if (getPropertyBool("active")) {
			switch (evt.type) {
				case Event.MOTION:
					MotionEvent me = (MotionEvent)evt;
					if (me.hasEntityTarget && me.targetEntity.isType(5) && !me.hasFlag(64)) {
						reportIntruder(me.targetEntity);
					}
					break;
			}
		}
		super.processEntityEvent(evt);
	}

	private final void reportIntruder(Entity intruder) {
		DebugLog.debugPrint("Motion Detector: intruder detected !");
		// The event carries the detector's ID and name in producerEID and paramG and the
		// intruder's ID and name in paramA and paramH.
		WorldEvent md = localeCore.getEmptyWorldEvent(WorldEvent.BOUNDARY_CROSSED, 0);
		md.producerEID = getEntityID();
		md.paramA = intruder.getEntityID();
		md.paramG = getEntityName();
		md.paramH = intruder.getEntityName();
		localeCore.disperseWorldEvent(md);
	}
}
