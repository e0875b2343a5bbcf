package muse.entity;

import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.character.AnimationSequence;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;

/** Minigolf Capture AI handles the capture animation for minigolf lockers */
public final class MinigolfCaptureMind extends AnimatedMind
{
	// Capture-related locker event types
	private static final int EVENT_PASS_TURN = 1; // Let the next player take their turn.
    private static final int EVENT_ADD_STROKE = 2; // Add stroke to the player
    private static final int EVENT_TELEPORT = 3; // teleport event type.
    private static final int EVENT_DISABLE_SHOT = 4; // disable shot event type.
    private static final int EVENT_CAPTURE = 5; // capture event type.
    private static final int EVENT_RELEASE = 6; // release event type.

    private static final int FORCE_MAGNITUDE = 300; // Magnitude of the force to be applied to the captured entity.

	private boolean enabled = true;
	/* Name of the current target. */
	private String targetName = new String();
	/**
	 * Kept apart from targetName because every event 46 overwrites targetName. Release looks the
	 * captured entity up by this name.
	 */
	private String capturedName = new String(); // To be used to get the locked player's entity handle.
	private float distance;
	private boolean captured = false; // Indicates whether we have a target or not.
	private boolean turnPending = false; // Indicates whether the captured target still has to pass its turn.
	private float handPosition[] = new float[3]; // Used to store the hand position.
	private float handRotation[] = new float[3]; // Used to store the hand rotation.
	private float targetPosition[] = new float[3]; // Used to store the target position.
	private Vector3 offsetVector = new Vector3(); // Vector used to compute the vector between two entities.
	private Vector3 forceVector = new Vector3(); // Vector used to compute the force vector to be applied.
	private ContactPoint handContact = null; // Used for computing the hand location and rotation.
	// Radius of activation for the capture locker; a target within this radius gets captured.
	private float activationRadius = 0f;

    /**  Sets up property change callbacks */
    public void initialize()
    {
		super.initialize();
		enableSound();
		getProperty( "active" ).setCallback(this);
		// forceCallback pushes the current value through processPropertyChange now, so enabled,
		// targetName and activationRadius are set before the first update.
		getProperty( "active" ).forceCallback();
		getProperty( "target" ).setCallback(this);
		getProperty( "target" ).forceCallback();
		getProperty( "activationradius" ).setCallback(this);
		getProperty( "activationradius" ).forceCallback();
		if( theLocale != null )
		{	// Register for world event 46.
			theLocale.registerForEvent( this, 46, 0 );
		}
	}

    /**  Defines the property info for the locker */
    public void initPropertyInfo ()
    {
        super.initPropertyInfo();
        try
        {
			addPropertyInfo( new PropertyInfo( "target", 0, 64, "" ), 1, 1, 16 );
			addPropertyInfo( new PropertyInfo( "active", true ), 1, 1, 0 );
			addPropertyInfo( new PropertyInfo( "smoke", 0, Integer.MAX_VALUE,
					"" ), 1, 1, 0 );
			addPropertyInfo( new PropertyInfo( "soundname", 0, Integer.MAX_VALUE,
				"minigolf/globalSfx/lilo/containment_platform_fx.wav" ), 1, 1, 0 );
            addPropertyInfo( new PropertyInfo( "closedAnim", 0, Integer.MAX_VALUE,
                "CLOSED" ), 1, 1, 0 );
			addPropertyInfo( new PropertyInfo( "activationradius", 0f, Float.MAX_VALUE, 0f ), 1, 1, 0 );
			addPropertyInfo( new PropertyInfo( "hidetarget", false ), 1, 1, 0 );
			addPropertyInfo( new PropertyInfo( "ignoretarget", false ), 1, 1, 16 );
			addPropertyInfo( new PropertyInfo( "spittarget", false ), 1, 1, 0 );
			addPropertyInfo( new PropertyInfo( "sleepDelay", 0, Integer.MAX_VALUE,
				0 ), 1, 1, 0 );
			addPropertyInfo( new PropertyInfo( "doFx", false ), 1, 1, 16 );
            getPropertyInfo( "animation" ).setDefault( "CAPTURE" );
            getPropertyInfo( "skin" ).setDefault( "mg_platform" );
			getPropertyInfo( "immobile" ).setDefault( new Boolean( false ) );
			getPropertyInfo( "collisionType" ).setDefault( new Integer( 0 ) );
            getPropertyInfo( "generalInfo" ).setNotUsed();
        }
        catch( InvalidPropertyValueException e )
        {
            muse.util.DebugLog.warnWithException
				( "Invalid property information specified for entity " + getEntityName(), e );
        }
    }

	/** The locker's update */
    public void update
		( 
		long elapsedTime
		)
    {	// Update if we are not disabled
		// While inactive, super.update is skipped too.
		if( enabled )
		{	// Update
			super.update( elapsedTime );
			// Get out if we still dont have a handle on the target.
			if( targetName.length() == 0 )
			{
				return;
			}
			// Get the 'activator' entity; in this case the entity handle.
			Entity target = ((LocaleCore)theLocale).getEntityByName( targetName );
			if( target == null )
			{	// Target not active
				return;
			}
			// Update hand contact
			updateHandContact();
			if( !captured )
			{	// Get the distance to the player.
				distance = distanceTo( target );
				// A distance exactly equal to the radius counts as in range.
				if( distance <= activationRadius)
				{   
					// releaseEntity sets ignoretarget, so a released target still inside the
					// radius is not captured again. It is cleared only once the current target is
					// measured outside the radius.
					if (!getPropertyBool("ignoretarget")){
						// We only want to pick up once, as long as the ignoretarget property is set to be true.
						captureEntity( target );
					}
				}
				else
				{	// Out of range; allow the target to be captured again.
					setProperty( "ignoretarget", false );
				}
			}
		}
    }
    
    /* Callback for performing additional actions after the skin geometry has been bound. */
	public void skinBound
		( 
		Skin skin
		)
	{	/* Grab a hold of the contact point to use for computing both the hand position
		 * and orientation for the force vector and the teleporting location. */
		super.skinBound( skin );
		// Get a handle to the hand contact point.
		if( (skin != null) && (theLocale != null) )
		{	// Hand bone
			// Without this contact point, handContact stays null. The locker body pose then stands
			// in for the hand, and capture and release switch collisionType instead.
			handContact = skin.getContactPoint( "c_hand" );
			if( handContact != null )
			{	// Tell the contact point that we'd like to be constantly updated.
				handContact.enableLocationComputing( true );
			}
		}
	}

	/** Processes property changes. */
    protected void processPropertyChange
		(
		Property property,
        String newValue
		)
    {	// Get the property name.
        String name = property.getName();
		if( name.equals( "active" ) )
		{	// Get the enabled state.
			enabled = property.getBoolean( this );
		}
		else if( name.equals( "target" ) )
		{
			targetName = property.getString( this );
		}
		else if( name.equals( "activationradius" ) )
		{	// And the activation radius.
			activationRadius = property.getFloat( this );
			// Zero, the default, falls back to the locker's own radius.
			if( activationRadius <= 0f )
			{	// Use the radius of the locker
				activationRadius = getRadius();
			}
		}
		// Give the super class a crack at the property change.
        super.processPropertyChange( property, newValue );
    }

	/** Gets the distance to the specified entity */
	private float distanceTo
		( 
		Entity target
		)
	{	// Get the target position
		target.getPosition( targetPosition );
		// Compute the vector between the hand contact point and the target in question.
		offsetVector.setBetween( handPosition, targetPosition );
		// Return the scalar distance.
		return offsetVector.length();
	}

	/** Handles the end of an animation sequence. When the capture sequence ends,
	the pass turn event is sent for the captured target. */
	public void sequenceEnded
		( 
		AnimationSequence sequence
		)
	{
		// Get a handle on the animation name
		if( sequence.name.equals( getPropertyString( "animation" ) ) )
			{	// Have the captured target send the pass turn event.
			// Uses capturedName, since another entity's event 46 may have changed targetName
			// meanwhile.
			Entity target = ((LocaleCore)theLocale).getEntityByName( capturedName );
			// Without a target, or once it has left the world, there is no turn to pass.
			if( target != null )
			{	// Issue the event.
				Log.logInfo( "MinigolfCapture is sending a pass turn event..." );
				sendEvent( target, EVENT_PASS_TURN );
			}
			}
        super.sequenceEnded( sequence );
	}

	/** Handles world events pertaining to the blocker and the locker. */
	public synchronized void handleWorldEvent
		( 
		WorldEvent event
		)
    {	// Get the event type
        // Each event 46 names an entity in paramH and makes it the current target. A captured
        // target is held across two of its own events: the first adds a stroke and passes its
        // turn, the second releases it. Events naming other entities only retarget the locker.
        if( event.getType() == 46 )
        {
			// Take the target name from the event.
        	setProperty( "target", event.paramH );
        	if( captured && turnPending && capturedName.equals( targetName ) )
        	{	// The event is for the captured target.
				DebugLog.debugPrint( "Target: " + capturedName + " is passing his turn." );
				// We have finished passing the turn for the target.
				turnPending = false;
				// Get the target entity.
 				Entity target = ((LocaleCore)theLocale).getEntityByName( targetName );
 				// A target that has left the world gets no events.
 				if( target != null )
 				{	// Send the add stroke event.
					Log.logInfo( "MinigolfCapture is sending an add stroke event..." );
 					sendEvent( target, EVENT_ADD_STROKE );
 					// Send the pass turn event.
					Log.logInfo( "MinigolfCapture is sending a pass turn event..." );
 					sendEvent( target, EVENT_PASS_TURN );
 				}
        	}
        	else if( captured && !turnPending && capturedName.equals( targetName ) )
        	{	// The captured target has already passed its turn.
				DebugLog.debugPrint( "Target: " + capturedName + " has paid his dues.." );
				// Reset the ai properties and either kick out or teleport the player,
				releaseEntity();
        	}
        }
        // Let the base deal with the event.
        super.handleWorldEvent( event );
    }

	/** Handles the destroy event. */
	public void destroyed
		()
	{	// unregister for event.
		// Pairs with the registration for event 46 in initialize.
		theLocale.unregisterForEvent( this, 46 );
		super.destroyed();
	}

	/** Captures the player: teleports it to the hand and sends the capture event. */
	private void captureEntity
		( 
        Entity entity
		)
	{	// We now have the target entity captured.
		captured = true;
		turnPending = true;
		// Start the capture animation and particle system
		setProperty( "doFx", true );
		// Change the collision type while capturing.
		if( handContact == null )
		{
			// Restored to 0 in releaseEntity under the same condition.
			setProperty( "collisionType", 3 );
		}
		// Store the target's name.
		capturedName = targetName;
		// Teleport the target entity to the capture locator.
		((LocaleCore)theLocale)._teleportEntity( entity, handPosition, handRotation, 
			((LocaleCore)theLocale).getCellName( getCellID() ), 5 );
		// Send the event.
		Log.logInfo( "MinigolfCapture is sending a capture player event..." );
		sendEvent( entity, EVENT_CAPTURE );
	}

	/** Act on the releasing of the target: either eject the target (spit) from the locker or 
	teleport the target to the hand location. */
	private void releaseEntity
		 ()
	{	// There is no longer a target.
		// Setting ignoretarget blocks recapture in update until the target leaves the activation
		// radius.
		captured = false;
		turnPending = false;
		// Reset the property.
		setProperty( "ignoretarget", true );
		// Stop the capture animation and smoke FX
		setProperty( "doFx", false );
		// Restore the collision type.
		if( handContact == null )
		{
			setProperty( "collisionType", 0 );
		}
		// Get the target entity.
		Entity target = ((LocaleCore)theLocale).getEntityByName( capturedName );
		if( target != null )
		{
			if (getPropertyBool("spittarget")){
				// Send the event.
				Log.logInfo( "MinigolfCapture is sending a disable shot event..." );
				sendEvent( target, EVENT_DISABLE_SHOT );
				// Kick out the captured entity.
				kickEntity( target );
			}
			else {
				// Update the hand contact point for spawning
				updateHandContact();
				// Teleport the entity to the hand location
				((LocaleCore)theLocale)._teleportEntity( target, handPosition, handRotation, 
					((LocaleCore)theLocale).getCellName( getCellID() ), 7 );
				// Send an event that the released entity has been teleported.
				Log.logInfo( "MinigolfCapture is sending a teleport player event..." );
				sendEvent( target, EVENT_TELEPORT );
			}
			// Send an event that the release has finished.
			Log.logInfo( "MinigolfCapture is sending a release player event..." );
			// Sent last on both paths, after the disable shot and kick or after the teleport.
			sendEvent( target, EVENT_RELEASE );
		}
	}
    
    /** Updates the hand contact point and the associated vectors. This should be
     * invoked before getting the vectors for use in computing the force and
     * teleport location/orientation. */
	private void updateHandContact
		()
	{	// Get the position and rotation of the locker body.
		getPosition( handPosition );
        getRotation( handRotation );
		// If the we have a hand contact point.
		if( handContact != null )
		{	/* Cause the contact point to perform what's necessary for computing the
			 * latest locations based on the current time. */
			getSkin().computeContactPoints( currentTime, handPosition, handRotation, false, false );
			// Use the computed locations to update the vectors.
			handContact.getWorldPos( handPosition );
			handContact.getWorldRot( handRotation );
		}
	}

	/** Sends the specified event. */
	private void sendEvent
		( 
        // The target entity.
        Entity target,
        // The event type
        int eventType
		)
	{	// Get an empty world event.
		// paramC carries the event type, paramD the heading from handRotation, and paramH the
		// target's name.
		WorldEvent event = localeCore.getEmptyWorldEvent( 5, 0 );
		// Set the producer entity id and the parameters
		event.producerEID = getEntityID();
		event.paramA = target.getEntityID();
		event.paramB = getCellID();
		event.paramC = eventType;
		event.paramD = handRotation[ 1 ];
		event.paramG = theLocale.getCellName( getCellID() );
		event.paramH = target.getEntityName();
		// targetPosition is refreshed only by distanceTo, which runs only while nothing is
		// captured. Events sent during a capture therefore carry the position measured at capture
		// time, raised by the locker radius.
		event.pos[ 0 ] = targetPosition[ 0 ];
		event.pos[ 1 ] = targetPosition[ 1 ];
		event.pos[ 2 ] = targetPosition[ 2 ] + getRadius();
		// Disperse the event.
		localeCore.disperseWorldEvent( event );
	}

	/** Kicks the entity out of the locker. */
	private void kickEntity
        (
        Entity target
        )
	{	// Set the default direction
		// A forward unit vector is turned to the locker's facing, tilted 35 degrees up, normalized
		// and scaled, so the applied force has length FORCE_MAGNITUDE, 300. handRotation and
		// handPosition serve as scratch here and no longer hold the hand pose afterwards. The
		// release event sent next carries this locker heading in paramD.
		forceVector.set( 0, 0, 1 );
		// Get the current locker orientation.
		getRotation( handRotation );
		// Rotate the vector based on the current locker's rotation.
		forceVector.rotateByAngles( handRotation );
		// Tilt the vector up by 35 degrees.
		forceVector.rotateX( 35 );
		// Normalize the vector
		forceVector.normalize();
		// Init the vector's magnitude to a normal base.
		forceVector.scale( FORCE_MAGNITUDE );
		// Store the force vector for use in applying the force.
		forceVector.toFloats( handPosition );
        // Apply the force to the target entity.
       	((LocaleMind)theLocale).applyForce( target, handPosition, (byte) 20 );
	}
}
