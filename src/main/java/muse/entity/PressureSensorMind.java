/*
 * Turns a stepping contact into a world alarm. While the active property is true, a motion event
 * qualifies if it targets a present entity, carries flag 64, and the mover stands at floor height
 * 0. steppedOn then sets doFx and disperses a world event of type 5. initPropertyInfo declares the
 * sound, focus, doFx, active and visible properties and makes the entity immobile by default, and
 * coreInitialize enables sound.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;

/** 
 * This mind generates a WorldEvent when something on the ground
 * steps on it.
 */

public class PressureSensorMind extends EntityMind {

	public PressureSensorMind() {
		super();

	}

	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		enableSound();
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			addPropertyInfo(
				new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "ding.wav"),
				1,
				1,
				0);
			addPropertyInfo(new PropertyInfo("focusInfo", ""), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("doFx", false), 1, 1, 16);
			addPropertyInfo(new PropertyInfo("active", false), 1, 2, 0);
			addPropertyInfo(new PropertyInfo("visible", false), 1, 2, 0);

			getPropertyInfo("immobile").setDefault(new Boolean(true));
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
		}
	}

	public void processEntityEvent(Event evt) {
		if (getPropertyBool("active")) {
			switch (evt.type) {
				// motion event
				case Event.MOTION :
					final MotionEvent motionEvent = (MotionEvent) evt;
					if (motionEvent.hasEntityTarget) {
						final Entity mover = motionEvent.targetEntity;
						if (mover != null) {
							// Both conditions must hold, so a mover at any nonzero floor height is
							// ignored even when the flag is set.
							if (motionEvent.hasFlag(64)
								&&
								mover.getFloorHeight() == 0) {
								steppedOn(mover);
							}
						}
					}
					break;
			}
		}
		// Every event still reaches the parent, whether it was handled or not and even while the
		// sensor is inactive.
		super.processEntityEvent(evt);
	}

	protected void steppedOn(Entity entity) {
		setProperty("doFx", true);
		sendWorldAlarmEvent(entity);
	}

	protected void sendWorldAlarmEvent(Entity entity) {
		DebugLog.debugPrint("PressureSensorMind - The entity "
			+ getEntityName()
			+ " has been stepped on by "
			+ entity.getEntityName());
		// The event carries the sensor's own id as producer, the mover's id in paramA, the
		// sensor's cell in paramB, and the sensor and mover names in paramG and paramH.
		WorldEvent evt =
			localeCore.getEmptyWorldEvent(
				5,
				0);
		evt.producerEID = getEntityID();
		evt.paramA = entity.getEntityID();
		evt.paramB = getCellID();
		evt.paramG = getEntityName();
		evt.paramH = entity.getEntityName();
		localeCore.disperseWorldEvent(evt);
	}

}
