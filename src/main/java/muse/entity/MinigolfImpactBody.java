package muse.entity;

import muse.entity.event.Event;
import muse.math.Quaternion;
import muse.math.Vector3;
import muse.renderer.ParticleManager;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;
import muse.util.particle.ParticleSystem;

/**
 * This body uses a particle system for the graveyard hazard, and activates 
 * an accompanying animation in the event of a hazard (like an explosion).
 * 
 * */
public final class MinigolfImpactBody extends AnimatedBody
{

	private boolean followingTarget = false;                        //  turn to follow the target's position
	/**
	 * -7 means no sound added yet. The first soundname callback passes it to removeSound.
	 */
	private int soundHandle = -7;
	
    private ParticleManager particleManager;                        //  do the particle things
    private int emitterHandle = -7;
    private ParticleSystem particleSystem;

	private static final float UNIT_SCALE = 1.0f;
	private Vector3 forwardVector = new Vector3();                  //  for use in calculating slerp values
    private Vector3 targetVector = new Vector3();
    private Quaternion startRotation = new Quaternion();
    private Quaternion endRotation = new Quaternion();
    private Quaternion blendedRotation = new Quaternion();
    private float trackingSpeed;
    private float[] currentRotation = new float[ 3 ];
    private float[] newRotation = new float[ 3 ];
	private float[] position = new float[ 3 ];                      //  these three save on memory allocations
    private float[] rotation = new float[ 3 ];
	private float[] targetPosition = new float[ 3 ];

	private static Color2 TINT_COLOR = new Color2( 0.8f, 0.2f, 0.8f, 0.9f );       //  TWILIGHT color for graveyard
	
    private Entity targetEntity;                                    //  store this to remove the glow after graveyard


	/** Sets up the doFx callback. */
    public final void coreInitialize
		(
		Locale locale
		)
	{
		super.coreInitialize( locale );

		// Registered without forceCallback, so doFx acts only on later changes and not on its
		// initial value.
		getProperty( "doFx" ).setCallback( this );             // call me back!

	}
    
	/** Initializes the Minigolf Lilo system. */
    public final void initialize
		()
    {
        super.initialize();

        // fetch the particle manager from the locale
        particleManager = ((LocaleBody)theLocale).getParticleManager();
        // Setup the properties
		getProperty( "trackingSpeed" ).setCallback( this );
		getProperty( "trackingSpeed" ).forceCallback();
		getProperty( "soundname" ).setCallback( this );
		getProperty( "soundname" ).forceCallback();
		getProperty( "emitter" ).setCallback( this );
		getProperty( "emitter" ).forceCallback();
		// follow gets no forceCallback, so followingTarget stays false until the property changes.
		getProperty( "follow" ).setCallback( this );
	}

	/** Processes property changes. */
    protected void processPropertyChange
		(
		Property property,
        String newValue
		)
    {	// Get the property name.
        String name = property.getName();
        //  doFx property logic : 'START' plays the hazard, 'IMPACT' plays the impact,
        //			any other string resets the animation
        if( name.equals( "doFx" ) )
        {
            // Any value other than START or IMPACT, including an empty string, resets to NEUTRAL
            // and stops the glow.
            if( property.getString( this ).equals( "START" ) )
            {
            	playHazardAnimation();
            }
            else if( property.getString( this ).equals( "IMPACT" ) )
            {
            	impact();
            }
            else
            {
            	resetAnimation();
            }
            
        }
        else if( name.equals( "soundname" ) )
        {   //  Remove the old sound, set new sound name
            removeSound( soundHandle );
            soundHandle = addSound( property.getString( this ).trim() );
        }
        else if( name.equals( "emitter" ) )
        {   //  Use a different particle emitter
            // The previous emitter is closed first so switching emitters does not leave the old
            // system open. attachEmitter opens a new one only for a graveyard hazard.
            particleManager.closeSystem( emitterHandle );
            attachEmitter();
        }
        else if( name.equals( "follow" ) )
        {   //  automatically turn to track the target
            followingTarget = property.getBoolean( this );
        }
        else if( name.equals( "trackingSpeed" ) )
		{	// Store the tracking speed.
			trackingSpeed = property.getFloat( this );
		}
        // Give the super class a crack at the property change.
        super.processPropertyChange( property, newValue );
    }
    
    /** Callback for performing additional actions after the skin geometry has been bound. */
	public void skinBound
		( 
		Skin skin
		)
	{	
		super.skinBound( skin );
		// For a graveyard hazard, attach the emitter to the skin.
		if( (skin != null) && getPropertyString( "hazardType" ).equalsIgnoreCase( "GRAVEYARD" ) )
		{
			// The skin can be bound after attachEmitter ran without a skin, so the particle system
			// is attached here as well.
			skin.attachTo( this, "c_particle", particleSystem );
			
			// Get a handle to the particle contact point.
			ContactPoint contact = skin.getContactPoint( "c_particle" );
			if( contact != null)
			{   
				contact.enableLocationComputing( true );
			}
			
			// position the particle system
			updateParticlePosition();
		}
	}

	/** Plays the hazard: for a graveyard hazard the target is flashed twilight, otherwise
	 *  the start animation is played; then the hazard sound is played.  If the hazard type is 'BARREL',
	 *  the call also occurs in processEntityEvent. */
	private void playHazardAnimation
		()
	{
		// if this is a standalone entity or if there's no mind
		if( getPropertyString( "hazardType" ).equalsIgnoreCase( "GRAVEYARD" ) )
	    {
			// The glow starts only when no separate mind drives the entity and a UI exists;
			// resetAnimation stops it.
			if( (isStandAlone || !hasMind()) && theLocale.getUI() != null )
			{
				// get the target
		    	targetEntity = ((LocaleCore)theLocale).getEntityByName( getPropertyString( "target" ) );
		    	// flash him twilight
				theLocale.getUI().getRenderer().addWaveFull( targetEntity, 0.5f, 0.5f, 0.5f,
		 				TINT_COLOR.red, TINT_COLOR.green, TINT_COLOR.blue, TINT_COLOR.alpha );
			}
	    }
    	else if( getPropertyString( "hazardType" ).equalsIgnoreCase( "BARREL" ) )
    	{
    		// The barrel variant passes MARK. Barrels also reach this method from entity event 11.
    		setAnimation( "START_ACTION", true, currentTime, "MARK" );
    	}
		else
		{
			DebugLog.debugPrint( "************ANIMATION IS STARTING ON BODY" );
	    	setAnimation( "START_ACTION", true, currentTime );
		}
			
		// access the sound manager via the locale and play the sound handle.
		theLocale.playSound( soundHandle );
	}

	/** Resets the body's animation, so that its blender returns to normal. */
	private void resetAnimation
		()
	{	// Return the animation to the base / neutral position.
    	setAnimation( "NEUTRAL", false, currentTime );
		
		// if we turned on the 'glow' fx...
	    if( targetEntity != null && theLocale.getUI() != null)
	    {	// remove it; carefully. 
	    	theLocale.getUI().getRenderer().removeWave( targetEntity );
			// Cleared so a later reset does not stop the glow a second time.
			targetEntity = null;
		}
	}
	
	/** Plays the impact animation. */
	public void impact
		()
	{
		// handle the actual impact animation
		setAnimation( "FINISH_ACTION", true, currentTime );
	}
	
	/** Updates the system. */
	public final void update
		( 
		// The elapsed time.
		long elapsedTime 
		)
	{	// Update the super class first.
		super.update( elapsedTime );
		// If we are following a target
		if( followingTarget )
		{	// Track the ball
			followTarget();
		}
	}
	
	/** A simple slerper to smoothly turn to the target. */
	final void followTarget()
	{
		//  leave barrel alone
		if( !getPropertyString( "hazardType" ).equalsIgnoreCase( "BARREL" ) )
		{
	    	// get the tracking target.
	    	Entity target = ((LocaleCore)theLocale).getEntityByName( getPropertyString( "target" ) );
			// If we have a target and it is moving
			if( (target != null) && target.getPhysicsParams().isMoving && (target.getCellID() == getCellID() ) )
			{	
	            // Get our position
	            getPosition( position );
	            // Get the target position
	            target.getPosition( targetPosition );
	            // Compute the vector between us and the target.
	            targetVector.setBetween( position, targetPosition );
	            // Get the current rotation
	            getRotation( currentRotation );
	            // Set the forward vector coefficients.
	            forwardVector.set( 0, 0, 1 );
	            // Rotate the forward vector based on our rotation.
	            forwardVector.rotateByAngles( currentRotation );
	            // Set the starting quaternion based on the current rotation.
	            startRotation.setEulerAngles( currentRotation );
	            // Set the rotation to be that of the vector between us and the target ball.
	            targetVector.toAngles( currentRotation );
	            // Create a quaternion from this rotation
	            endRotation.setEulerAngles( currentRotation );
				// Only rotate the object if we havent reached our destination.
				if ( forwardVector.angleWith( targetVector ) > 1.0f )
				{	// Blend in the rotation
					// trackingSpeed is the slerp fraction per update, and elapsedTime is not used,
					// so the turn rate depends on how often update runs. For a pure heading gap of
					// 90 degrees, 0.25 turns about 22.5 degrees in one update, leaving 67.5.
					blendedRotation.slerp( startRotation, endRotation, trackingSpeed );
					// Transform the 'current rotation' with the new values; this is the updated rotation.
					blendedRotation.transform( currentRotation );
	            	// Update the rotation, but only the headings
					getRotation( newRotation );
					// Only the heading from the blend is applied; pitch and roll stay as they
					// were.
					newRotation[ 1 ] = currentRotation[ 1 ];
		            setRotation( newRotation );
				}
    		}
		}
	}
	
	/** Processes an entity event. */
	public void processEntityEvent
        (
		Event event
		)
	{
		switch( event.type )
		{
		case Event.MOTION:
		{
			//  if I am a barrel :  start the hazard animation
			if( getPropertyString( "hazardType" ).equalsIgnoreCase( "BARREL" ) )
			{
				playHazardAnimation();
			}
			break;
		}
		}
		// Give the super class a crack at the event.
		super.processEntityEvent( event );
	}
   
	/** Attaches the emitter to the skin and, for a graveyard hazard, plays the particles. */
	 private void attachEmitter()
	{   //  only for the graveyard hazard
		if( getPropertyString( "hazardType" ).equalsIgnoreCase( "GRAVEYARD" ) )
		{   //  start the particle system
			emitterHandle = particleManager.openSystem( getPropertyString( "emitter" ) );
			// pull a reference to the system from the manager
			particleSystem = particleManager.getSystem( emitterHandle );
			// attach to the skin
			if( getSkin() != null )
			{
				getSkin().attachTo( this, "c_particle", particleSystem );
				ContactPoint contact = getSkin().getContactPoint( "c_particle" ) ;
				if( contact != null)
				{   
					contact.enableLocationComputing( true );
				}
				// position the particle system
				updateParticlePosition();
			}
			// play the particle system 
			if( getPropertyString( "hazardType" ).equalsIgnoreCase( "graveyard" ) )
			{	// Particles are turned on 
				particleManager.playSystem( emitterHandle );
			}
		}
	}

	private void updateParticlePosition()
	{   //  if it's a graveyard and we have the system initialized
		if( getPropertyString( "hazardType" ).equalsIgnoreCase( "GRAVEYARD" ) && particleSystem != null )
		{
			// get the position and orientation of the chair actor.
			getPosition( position );
			// The pose is fetched again on every call, so the 90 added to rotation[0] below never
			// accumulates.
			getRotation( rotation );
			// If we have a skin.
			if( getSkin() != null )
			{   //  get the skin's current contact point data
				ContactPoint contact = getSkin().getContactPoint( "c_particle" ) ;
				// if the contact point is available
				if( contact != null )
				{	/* Cause the contact point to perform what's necessary for computing the latest locations based on the current time. */
					// Without the contact point, the body's own position and rotation are used.
					getSkin().computeContactPoints( currentTime, position, rotation, false, false );
					// Use the computed locations to update the vectors.
					contact.getWorldPos( position );
					contact.getWorldRot( rotation );
				}
			}
			// set the position of the system
	        particleSystem.setAbsolutePosition( position, getCellID() );
	        // set the rotation of the system
	        rotation[0] += 90; //  offset the x rotation by 90 degrees
	        particleSystem.setRotation( rotation );
		}
	}

	/** Destroys the system. */
	public final void destroyed
		()
	{	// Close the emitter
		// particleManager is set in initialize, so it can still be null here. It is cleared
		// afterwards, so a second call closes nothing.
		if( particleManager != null )
		{
			particleManager.closeSystem( emitterHandle );
		}
		// Reset handles and references.
		particleManager = null;
		particleSystem = null;
		targetEntity = null;
		// Destroy the super class.
		super.destroyed();
	}
}
