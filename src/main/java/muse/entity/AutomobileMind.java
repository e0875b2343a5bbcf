package muse.entity;

import java.util.Vector;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.InputEvent;
import muse.util.DebugLog;

/**
 * Car entity mind. It runs a queue of drive and turn maneuvers one at a time. While something
 * drives it, it swaps that entity's maximum velocity for the car's and restores the saved value
 * when driving ends.
 */
public final class AutomobileMind extends EntityMind
{
	/**
	 * Driving forward maneuver.
	 */
	public static final int DRIVE_FORWARD = 1;
	/**
	 * Driving backwards maneuver.
	 */
	public static final int DRIVE_BACKWARD = 2;
	/**
	 * Turn left maneuver.
	 */
	public static final int TURN_LEFT = 3;
	/**
	 * Turn right maneuver.
	 */
	public static final int TURN_RIGHT = 4;

	/**
	 * Holds the sequence of maneuvers that the car will execute, each step is complete before
	 * starting a new one.
	 */
	private Vector steps = new Vector(5);
	/**
	 * Entities attached through addChild; each is placed at the given offset when added.
	 */
	private Vector children = new Vector(5);
	/**
	 * Specifies whether the car is currently in driving mode or not.
	 */
	private boolean isDriving = false;
	/**
	 * Reference to the entity currently driving the car.
	 */
	private Entity	drivenEntity;
	/**
	 * Holds the maximum velocity of the driven entity before it was entering the car.
	 */
	private float savedMaxVelocity;

	public final void coreInitialize(Locale locale)
	{
		super.coreInitialize(locale);
		addEntityType(268435456);
		enableSound();
		// The callback is forced once so that setMaxVelocity runs with the current maximumSpeed
		// value at startup, not only on later changes.
		getProperty("maximumSpeed").setCallback(this);
		getProperty("maximumSpeed").forceCallback();
	}

	public void initPropertyInfo()
    {
		super.initPropertyInfo();

		try
		{
			addPropertyInfo(new PropertyInfo("soundname", 0, Integer.MAX_VALUE,
				"alias/globalSfx/a_zipper.wav"), 1,
				1, 0);

			addPropertyInfo(new PropertyInfo("activationSound", 0, Integer.MAX_VALUE,
				"alias/globalSfx/a_wood_door1.wav"), 1,
				1, 0);

			addPropertyInfo(new PropertyInfo("emitter", 0, Integer.MAX_VALUE, ""),
				1, 1, 0);

			int[] offset = { 41, -67, -200 };

			addPropertyInfo(new PropertyInfo("offset", offset), 1,
					1, 0);

			// Maximum speed of the car, also applied to the driven entity while driving.
			addPropertyInfo(new PropertyInfo("maximumSpeed", 0, Integer.MAX_VALUE, 20),
				1, 1, 0);

			// Acceleration property.
			addPropertyInfo(new PropertyInfo("acceleration", 0, Integer.MAX_VALUE, 10),
				1, 1, 0);

			// ID of the currently driven entity.
			addPropertyInfo(new PropertyInfo("drivingEntity", 0, Integer.MAX_VALUE, 0),
				1, 1, 16);

			addPropertyInfo(new PropertyInfo("enableTrigger", false), 1,
					1, 0);

			// Pre-fill default values for other properties.
			getPropertyInfo("mass").setDefault("200");
			getPropertyInfo("skin").setDefault("a_ford_focus");
			getPropertyInfo("inventoriable").setDefault(new Boolean(false));
			getPropertyInfo("collisionType").setDefault(new Integer(1));
		}
		catch (InvalidPropertyValueException ex)
		{
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(),
				ex);
		}
	}

    /**
     * Only the front maneuver is handled each tick, and only while the queue is non-empty.
     */
    public final void update(long currentTime)
	{
		super.update(currentTime);
		if ( steps.size() > 0 )	
			processSteps();
	}

	/**
	 * Returns false once the queue is empty and the car has been stopped, and true otherwise. On
	 * its first tick a maneuver is marked active, records its start and gets its force or
	 * rotation. Later ticks only test for completion. A finished maneuver is removed and the call
	 * recurses, so the next maneuver starts in the same tick. A newly started maneuver is never
	 * tested for completion in the same tick, so the recursion goes at most one level deep.
	 */
	private boolean processSteps()
	{
		// If we have no steps, then there's nothing to do.
		if ( steps.size() == 0 )		return false;

		Maneuver maneuver = (Maneuver)steps.firstElement();
		switch ( maneuver.getType() )
		{
		case Maneuver.TYPE_DRIVE:
			{
				if ( maneuver.isActive() == true )
				{
					if ( maneuver.reachedDistance(this) ) // We have driven the full distance
					{
						// Remove top element, will process next one
						steps.remove(0);
						// If no steps remain, we're done.
						if ( steps.size() == 0 )
						{
							// The queue ran out. Driving ends without slide-off, which restores
							// the maximum velocity and clears drivingEntity but keeps the driver's
							// animation.
							localeCore.moveStop (this, false, currentTime);
							stopDriving(false);
							return false;
						}
						// re-process with new Maneuver
						return processSteps();
					}
				}
				else
				{
					// Autodriving makes the car its own driven entity, so the velocity it saves
					// and later restores is the car's own.
					if ( !isDriving )	startDriving(getEntityID());		// Start driving when autodriving is initiated.

					DebugLog.printLine("AutomobileMind: DRIVE init");
					maneuver.setActive(true);
					maneuver.recordStart(this);

					// The force is applied once when the leg starts. Completion is judged only by
					// stopDistance in reachedDistance.
					float[] theForce = {0, 0, maneuver.direction == DRIVE_BACKWARD ? -400 : 400};

					this.theLocale.applyForce( this, theForce, (byte) 2 );

				}
				break;
			}
		case Maneuver.TYPE_TURN:
			{
				if ( maneuver.isActive() == true )
				{
					if ( maneuver.reachedAngle(this) )	// We have turned the full angle
					{
						// rotation[1] is flipped in place, so the rotation applied here is the
						// opposite of the one applied at the start. A left turn applies 110 and
						// then -110. A right turn applies -110 and then 110.
						maneuver.rotation[1] *= -1;			// Undo direction that we were turning.
						theLocale.applyRotation( this, maneuver.rotation );
						steps.remove(0);
						// If no steps remain, we're done.
						if ( steps.size() == 0 )
						{
							localeCore.moveStop(this, false, currentTime);
							stopDriving(false);
							return false;
						}
						return processSteps();	// re-process with new Maneuver
					}
				}
				else
				{
					if ( !isDriving )	startDriving(getEntityID());		// Start driving when autodriving is initiated.

					DebugLog.printLine("AutomobileMind: TURN init");
					maneuver.setActive(true);
					maneuver.recordStartAngle( this );
					// Only TURN_RIGHT negates the yaw rate; any other direction value turns left.
					if ( maneuver.direction == TURN_RIGHT )
					{
						maneuver.rotation[1] *= -1;
					}
					theLocale.applyRotation( this , maneuver.rotation );
				}
				break;
			}
		}

		return true;
	}

	public void addChild(Entity child, float[] offset) {
		child.setPosition(offset);
		children.add(child);
	}

	public void removeChild(Entity child) {
		children.remove(child);
	}
	/**
	 * Starts driving with the given entity if not driving and triggering is enabled.
	 */
	public void requestTrigger(int childEID, int entityID) {
		DebugLog.debugPrint("AutomobileMind: requesting trigger " + isDriving);
		if (!isDriving && getPropertyBool ("enableTrigger"))
			startDriving(entityID);
	}

	/**
	 * Control events 4 and 7 end driving with slide-off, 5 ends it without, and 14 stops without
	 * slide-off. All control events still reach super. Input events (type 10) are consumed here
	 * and never reach super.
	 */
	public void processEntityEvent(Event event)
	{
		switch(event.type)
		{
			case Event.CONTROL:
			{
				// Control events.
				switch(((ControlEvent)event).primary)
				{
					case 4:
					{
						endDriving(true);
						break;
					}
					case 5:
					{
						endDriving(false);
						break;
					}
					case 7:
					{
						endDriving(true);
						break;
					}
					case 14:
					{
						stopDriving(false);
						break;
					}
				}
				break;
			}
			case Event.INPUT:
			{
				// Input events are handled here only.
				handleInputEvent ((InputEvent)event);
				return;
			}
		}
		super.processEntityEvent(event);
	}

	/**
	 * While driving, a new maximumSpeed is pushed to the driver as well. savedMaxVelocity is left
	 * untouched, so the driver's own value still comes back when driving stops.
	 */
	protected void processPropertyChange(Property property, String newValue)
	{
		if(property.getName().equals("maximumSpeed"))
		{
			// Set the maximum velocity of the automobile.
			setMaxVelocity( property.getFloat(this) );
			// Set the maximum velocity of the driven entity.
			if ( isDriving == true )
			{
        	    drivenEntity.setMaxVelocity( property.getFloat(this) );
			}
		}
		super.processPropertyChange(property, newValue);
	}

	private void endDriving(boolean slideoff)
	{
		// Stop driving when exiting the car.
		stopDriving(slideoff);
	}

	/**
	 * Every caller checks !isDriving first. Calling this while already driving would overwrite
	 * savedMaxVelocity with the car's speed. If the ID does not resolve, the method only logs and
	 * isDriving stays false.
	 */
	private void startDriving(int drivingEntityID)
	{
		drivenEntity = localeCore.getEntity(drivingEntityID);
		if (null == drivenEntity) {
			DebugLog.warnWithException("AutomobileMind: invalid entity! " + drivingEntityID, new Throwable());
		} else {
			isDriving = true;
			// Saves the maximum velocity of the driven entity and sets the maximum velocity for
			// driving the automobile.
			savedMaxVelocity = drivenEntity.getMaxVelocity();
			drivenEntity.setMaxVelocity(getMaxVelocity());
			drivenEntity.setAnimationState("DRIVECAR", theLocale.getWorldTime());
			drivenEntity.setAnimation("IDLE", false, theLocale.getWorldTime());
			setProperty("drivingEntity", drivingEntityID);
		}
	}
	/**
	 * Stops driving and sets the driven entity's maximum velocity back to the saved value.
	 * When sliding off, the driven entity's animation is reset and both entities are stopped.
	 */
	private void stopDriving(boolean slideoff)
	{
	        DebugLog.debugPrint("AutomobileMind: stopDriving");
		if (isDriving == true)
		{
			isDriving = false;
			// Resets the driven entity's maximum velocity back to the original value.
			drivenEntity.setMaxVelocity(savedMaxVelocity);
			// Sets the driving entity back to none by setting the driven entity property to zero.
			setProperty("drivingEntity", 0);

			// Only a slide-off puts the driver back into the RUN animation state and halts both
			// the car and the driver.
			if (slideoff)
			{
				drivenEntity.setAnimationState("RUN", theLocale.getWorldTime());
				drivenEntity.setAnimation("IDLE", false, theLocale.getWorldTime());

				localeCore.moveStop(this, false, theLocale.getWorldTime());
				localeCore.moveStop(drivenEntity, false, theLocale.getWorldTime());
			}
		}
	}

	/**
	 * The maneuver is only queued. It starts on a later update once every earlier step has
	 * finished.
	 */
	public void drive(int distance, int stopAtDist, int direction)
	{
		Maneuver maneuver = new Maneuver(Maneuver.TYPE_DRIVE);
		maneuver.driveDistance = distance;
		maneuver.stopDistance = stopAtDist;
		maneuver.direction = direction;
		steps.add(maneuver);
	}

	public void turn(float angle, int direction)
	{
		Maneuver maneuver = new Maneuver(Maneuver.TYPE_TURN);
		maneuver.turnAngle = angle;
		maneuver.direction = direction;
		steps.add(maneuver);
	}

	private void handleInputEvent (InputEvent e)
    {
		if (!isDriving)
		{
			// not driving - ignore
			return;
		}

	    // Keys are ignored unless driving. Steps are appended, so pressing 208 twice queues six
	    // maneuvers.
	    switch (e.code)
	    {
		case 207:
			// Stops the vehicle.
			if (e.pressed)
           	{
           	    stopDriving (true);
          	}
	    	break;
		case 208:
			// Queues a fixed drive and turn sequence.
			if (e.pressed)
           	{
				// This leg completes once the car is more than 300 units from where the leg began.
				drive(200,300,DRIVE_FORWARD);
			   	turn(90, AutomobileMind.TURN_LEFT);
				drive(300,500,DRIVE_FORWARD);
           	}
			break;
		default:
			// discard user event
			DebugLog.warn("AutomobileMind: received invalid INPUT event = " + e.code +
				" for entity = " + getEntityName());
			return;

		}
    }

	/**
	 * One queued step. Each instance owns its rotation array, so sign flips on it never affect
	 * another maneuver.
	 */
	class Maneuver
	{
		public static final int TYPE_DRIVE = 1;
		public static final int TYPE_TURN = 2;
		int		type;			// see TYPE_*
		int		driveDistance;
		int		stopDistance;
		int		direction;
		float	turnAngle;
		boolean	active;
		float[] rotation = {0,110,0};

		float[] startPosition = new float[3];		// This is recorded at start of drive maneuver.
		float[] currentRotation  = new float[3];		// This is recorded at start of turn maneuver.
		float lastYaw;
		float accumulatedAngle;

		private float[] positionScratch = new float[3];
		private float[] rotationScratch = new float[3];

		Maneuver( int t )
		{
			type = t;
		}
		/**
		 * Checks to see whether the current maneuver has traveled the desired distance.  If
		 * so, the maneuver is complete.
		 */
		boolean reachedDistance( Entity car )
		{
			car.getPosition(positionScratch);
			// This is the straight-line distance from startPosition, and the test is strictly
			// greater than. For example, start (0,0,0) and now (180,0,240) gives 300, which does
			// not complete a stopDistance of 300.
			float x = ((positionScratch[0]-startPosition[0])*(positionScratch[0]-startPosition[0]));
			float y = ((positionScratch[1]-startPosition[1])*(positionScratch[1]-startPosition[1]));
			float z = ((positionScratch[2]-startPosition[2])*(positionScratch[2]-startPosition[2]));

			if ( Math.abs((float)Math.sqrt(x+y+z)) > stopDistance )
				return true;
			return false;
		}
		/**
		 * Checks to see whether the current maneuver has turned the desired angle.  If so, the
		 * maneuver is complete.
		 */
		boolean reachedAngle( Entity car )
		{
			// The angle is the running sum of absolute yaw changes in degrees, each wrapped to
			// the shortest way round, compared with turnAngle. lastYaw must first be primed by
			// recordStartAngle.
			car.getRotation(rotationScratch);
			float dy = rotationScratch[1] - lastYaw;

			dy -= 360f * Math.round(dy / 360f);

			this.accumulatedAngle += Math.abs(dy);
			lastYaw = rotationScratch[1];
			 
		    if ( accumulatedAngle >= turnAngle )
				return true;
			return false;
		}

		/**
		 * Records the start position of the automobile needed for recording the current distance of
		 * the car.
		 */

		void recordStart( Entity car )
		{
			car.getPosition(startPosition);
		}

		void recordStartAngle( Entity car )
		{
			car.getRotation( currentRotation );

			// Priming lastYaw makes the first reachedAngle call measure the change from the
			// starting yaw.
			lastYaw = currentRotation[1];
		}

		int getType()
		{
			return type;
		}

		boolean isActive()
		{
			return active;
		}

		void setActive( boolean active )
		{
			this.active = active;
		}
	}
}
