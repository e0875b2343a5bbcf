/*
 * Declares the billboard's properties with their ranges and defaults, which the body reads by name
 * through callbacks. On a motion event aimed at an entity of type 5 it applies burnDamage through
 * the locale when that value is positive.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;

/**
 * Server-side Mind of an animated billboard. Defines the billboard
 * properties and damages avatars that collide with it when
 * burnDamage is greater than zero.
 */
public class BillboardMind extends EntityMind {
	
	public final void coreInitialize(Locale pLocale) {
		super.coreInitialize(pLocale);
		addEntityType(128);
		enableSound();
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		PropertyInfo pi = null;
		try {
			addPropertyInfo(new PropertyInfo("texture", 0, Integer.MAX_VALUE, "animations/flame/flame.jpg"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("active", true), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("length", 0, Integer.MAX_VALUE, 1), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("width", 1, Integer.MAX_VALUE, 100), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("height", 1, Integer.MAX_VALUE, 100), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("pingpong", false), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("fps", 1, Integer.MAX_VALUE, 12), 1, 1, 0);
			// The default of 0 turns collision damage off.
			addPropertyInfo(new PropertyInfo("burnDamage", 0, Integer.MAX_VALUE, 0), 1, 1, 0);			
			addPropertyInfo(new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "fire.wav"), 1, 1, 0);			
			addPropertyInfo(new PropertyInfo("flareTexture", 0, Integer.MAX_VALUE, ""), 1, 1, 0);			
			addPropertyInfo(new PropertyInfo("flareSize", 0, Integer.MAX_VALUE, 25), 1, 1, 0);			
			int[] tmp = {0,0,0};
			// The three-element default matches the int[3] the body fills from offset.
			addPropertyInfo(new PropertyInfo("offset", tmp), 1, 1, 0);
				
		}
		catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " +getEntityName(), ipve);	
		}
		
	}		

	public void processEntityEvent(Event event) {
		switch (event.type) {
			case Event.MOTION:
				
				MotionEvent me = (MotionEvent) event;
				if ((me.hasEntityTarget) && (me.targetEntity.isType(5))) {
					// burnDamage is read on each event, so damage repeats for every matching
					// motion event while it stays positive.
					if (this.getPropertyInt("burnDamage") > 0)
					{
						DebugLog.debugPrint("\tBillboardMind -  collided with " +me.targetEntity.getEntityName() +" and did damage: " + this.getPropertyInt("burnDamage"));
						((LocaleMind)theLocale).doDamage(me.targetEntity, this.getPropertyInt("burnDamage"),this, 6);
					}

				}
				
				
				break;
			default:
			break;

		}
		
		

		super.processEntityEvent(event);
	}

	
}
