/*
 * Declares door properties and reacts to movement and motion events on top of DoorMind. It
 * registers a closed position and rotation, a rotation angle and a pivot side, and replaces the
 * inherited focus-info defaults. Collision is switched off when movement starts and set again from
 * the final open state when it stops. Motion events in states 5, 6 and 7 from another entity each
 * request a trigger.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;

public class RotatingDoorMind extends DoorMind
{
	
	public void initPropertyInfo()
	{
		super.initPropertyInfo();
			
		PropertyInfo prop;
		
	    try
	    {
			int defPos[] = {0, 0, 0};
			
			prop = new PropertyInfo("closePos", defPos);
			addPropertyInfo(prop, 1, 1, 0);
				
			float defRot[] = {0.0f, 0.0f, 0.0f};
			prop = new PropertyInfo("closeRot", defRot);
			addPropertyInfo(prop, 1, 1, 0);
			
			// Same min, max, default form as the other numeric properties here, so angles run from
			// -180 to 180 and default to 90.
			prop = new PropertyInfo("rotationAngle", -180.0f, 180.0f, 90.0f);
			addPropertyInfo(prop, 1, 1, 0);
			
			String[] pivotSide = {"top","bottom","left","right"};
			prop = new PropertyInfo("pivotSide", pivotSide, "left");
			addPropertyInfo(prop, 1, 1, 0);
			
			// These infos come from the superclass, so only their defaults change here.
			prop = getPropertyInfo("focusInfo");
			prop.setDefault("FI_ROTATINGDOOR_UNLOCKED");
			
			prop = getPropertyInfo("focusInfoWhenLocked");
			prop.setDefault("FI_ROTATINGDOOR_LOCKED");
			
		}
	    catch(InvalidPropertyValueException e)
		{
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
		}
	}
	
	/**
	* Disable collision during movment animation
	*/
	protected void startMoving(boolean noAnimate)
	{
		// Set before super.startMoving so the door stops colliding as soon as movement begins.
		setProperty("collisionType", 0);

		super.startMoving(noAnimate);
	}
	
	protected void stopMoving(boolean noAnimate) 
	{
		// Collision is chosen only after super has run: isOpen true gives type 0, false gives type
		// 1.
		super.stopMoving(false);
		
		if (getProperty("isOpen").getBoolean(this))
			setProperty("collisionType", 0);
		else
			setProperty("collisionType", 1);
	}
	
	/**
	* Check for motion events, for triggering
	*/
	public void processEntityEvent(Event event)
	{
		super.processEntityEvent(event);
		
		switch(event.type)
		{
			case Event.MOTION:
				MotionEvent m = (MotionEvent) event;
				switch (m.state)
				{
					case 5:
					case 6:
					case 7:
						// This entity is the source and the moving entity is the target.
						requestTrigger(getEntityID(), m.sourceEntity.getEntityID());
						break;
				}
				
				break;
		}
	}
}
