package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.math.Quaternion;
import muse.math.Vector3;
import muse.renderer.ParticleManager;
import muse.util.Log;
import muse.util.particle.ParticleSystem;

/**
 * Body part of the MG trap family. The trap is 
 * defined as animated body.
 */
public final class  MinigolfTrapBody extends AnimatedBody
{
    /** Source id for the ambient sound. */
    private int soundId;

    /** Particle system manager */
    private ParticleManager particleManager;

    /** Handle for particle system selected in the editor */
    private int emitterId;

    /** Particle system provided for trap fx */
    private ParticleSystem particleSystem;

    /** Default scale  */
    private static final float DEFAULT_SCALE = 1.0f;

    /** A 3d-vector temp object to hold forward direction */
    private Vector3 forward = new Vector3();

    /** A 3d-vector temp object to hold target direction */
    private Vector3 targetVector = new Vector3();
	
    /** A 4d-vector temp object to hold base orientation */
    private Quaternion baseOrientation = new Quaternion();
	
    /** A 4d-vector temp object to hold target orientation */
    private Quaternion targetOrientation = new Quaternion();
	
    /** A 4d-vector temp object to hold tracked orientation */
    private Quaternion trackedOrientation = new Quaternion();
	
    /** A tracking speed */
    private float trackingSpeed;
	
    /** Temp array to hold angles */
    private float[] angles = new float[3];

	/** Temp array to hold rotation */
    private float[] newRotation = new float[3];

    /** A vector holding the particle system position */
    private float[] emitPosition = new float[3];

    /** A vector holding the particle system rotation */
    private float[] emitRotation = new float[3];

    /** The height of emitter above base position */
    private int emitterHeight = 30;

    /** Temp array to hold position */
    private float[] targetPosition = new float[3];

    /** Trigger state */
    private boolean triggered;
	
    /**
     * Constructor
     */
    public MinigolfTrapBody()
    {
        // -7 marks "no sound" and "no emitter yet". updateEmitterPosition only acts for emitterId
        // >= 0. The first emitter change closes handle -7 before opening a real one.
        super();

        // no sound
        soundId = -7;

        // set up particles later
        emitterId = -7;
    }

	/**
	 * See base class for details
	 */
	public void coreInitialize(Locale locale)
    {
        // doFx is hooked during core initialization, earlier than the other callbacks set in
        // initialize.
        super.coreInitialize(locale);

        // we need to know when the doFx property is modified
        getProperty("doFx").setCallback(this);
	
    }

    /**
     * See base class for details
     */
    public final void initialize()
    {
        // particleManager must be set before the emitter callback is forced, because loadEmitter
        // uses it. Forcing trackingSpeed and soundname fills trackingSpeed and soundId before
        // tracking or fx can use them.
        super.initialize();

        // get the particle manager from the locale
        particleManager = ((LocaleBody)theLocale).getParticleManager();

        // we need to know when the trackingSpeed property is modified
        getProperty("trackingSpeed").setCallback(this);
        getProperty("trackingSpeed").forceCallback();
		
        // we also want to know when the ambient sound is modified
        getProperty("soundname").setCallback(this);
        // load the default sound
        getProperty("soundname").forceCallback();
        // we need to set up the particle system when the property is changed
        getProperty("emitter").setCallback(this);
        // load the default emitter if any is set
        getProperty("emitter").forceCallback();
    }

    /**
     * Activate the trap based on its type. If fx data is
     * set up use single burst for fx bursting into activity 
     * or update looping fx values.
     */
    private void activateTrap()
    {

        // Lowercasing makes trapType matching case-insensitive. An unrecognised type goes to
        // Log.logFatalAndExit.
        String trapType = getPropertyString("trapType").toLowerCase();
        
        // fan trap has two possible animations: neutral and moving
        if (trapType.equals("fan"))
        {
 
            // Only the fan plays its sound as a loop. deactivateTrap stops it there.
            setAnimation(getPropertyString("animation"), false, currentTime);
			
            // play some buzz while blades are spinning
            theLocale.playSoundLoop(soundId, true);

            if (particleSystem != null)
            {
                // set source size to column radius
                particleSystem.setSourceSize(this.getRadius());
                updateEmitterPosition();
                particleManager.playSystem(emitterId);
            }
			
        }
        else if (trapType.equals("bumper"))
        {
            setAnimation(getPropertyString("animation"), true, currentTime);

            if (particleSystem != null)
            {
                // set source size to sphere radius
                particleSystem.setSourceSize(this.getRadius());
                updateEmitterPosition();
                particleManager.playSystem(emitterId);
            }
        }
        else if (trapType.equals("smoke bomb"))
        {
            // for now there is no animation or sound
            if (particleSystem != null)
            {

                // The smoke bomb keeps whatever source size the particle system already has.
                updateEmitterPosition();
                particleManager.playSystem(emitterId);
            }
        }		
        else if (trapType.equals("bounce trap"))
        {
            setAnimation(getPropertyString("animation"), true, currentTime);
            if (particleSystem != null)
            {
                // set source size to sphere radius
                particleSystem.setSourceSize(this.getRadius());
                updateEmitterPosition();
                particleManager.playSystem(emitterId);
            }

            // Bounce and suction traps play a one-shot sound, which deactivateTrap does not stop.
            theLocale.playSound(soundId);			
        }			
        else if (trapType.equals("suction trap"))
        {
           setAnimation(getPropertyString("animation"), true, currentTime);
			
            if (particleSystem != null)
            {
                // set source size to sphere radius
                particleSystem.setSourceSize(this.getRadius());
                updateEmitterPosition();
                particleManager.playSystem(emitterId);
            }

            theLocale.playSound(soundId);			
        }
        else
        {
            Log.logFatalAndExit("MinigolfTrapBody - activateTrap: " +
                                       "Invalid trapType specified, " + trapType + 
                                       ", for " + getEntityName());
        }
    }
    
    /**
     * Deactivate the trap, stop its animation and sound
     * loop, if any. 
     * Bumper and smoke bomb traps need nothing here.
     */
    private void deactivateTrap()
    {
        // Bumper and smoke bomb have empty branches so that deactivating them does not reach the
        // fatal branch.
        String trapType = getPropertyString("trapType").toLowerCase();
        
        if (trapType.equals("fan"))
        {
	
            setAnimation("NEUTRAL", false, currentTime);
			
            theLocale.stopSound(soundId);
        }
        else if (trapType.equals("bumper"))
        {

        }
        else if (trapType.equals("smoke bomb"))
        {

        }		
        else if (trapType.equals("bounce trap"))
        {
 
           setAnimation("NEUTRAL", false, currentTime);
        }			
        else if (trapType.equals("suction trap"))
        {
           setAnimation("NEUTRAL", false, currentTime);
        }
        else
        {
            Log.logFatalAndExit("MinigolfTrapBody - deactivateTrap: " +
                                       "Invalid trapType specified, " + trapType + 
                                       ", for " + getEntityName());
        }	
    }

    /**
     * Handles the trap's fx, sound, emitter and tracking speed properties
     */
    protected void processPropertyChange(Property property, String hint)
    {
        String pname = property.getName();
       	
        if (pname.equals("doFx"))
        {	
            boolean f = property.getBoolean(this);
            if (f)
            {
                activateTrap();
            }
            else
            {
                deactivateTrap();
            }
        }
        else if (pname.equals("soundname"))
        {
            // remove the old sound
            removeSound(soundId);
            // register the new one
            soundId = addSound(property.getString(this).trim());
        }
        else if (pname.equals("emitter"))
        {
            // close the old system, if any
            particleManager.closeSystem(emitterId);
            // open the new system
            loadEmitter();

        }	
         else if (pname.equals("trackingSpeed"))
        {
			// trackingSpeed is used as the slerp fraction in followTarget.
			trackingSpeed =  property.getFloat(this);
        }
		
        super.processPropertyChange(property, hint);
    }

    /**
     * Update the particle system position and rotation
     */
    private final void updateEmitterPosition()
    {
        // Callers check particleSystem for null. This guard only checks that a handle was opened.
        if (emitterId >= 0)
        {

            // we update the position and rotation every time
            // so that the firing objects have correct behaviour
            // in case the entity's position keeps changing
            getPosition(emitPosition);

            // The emitter sits emitterHeight units above the entity on Y. Example: entity y = 10
            // gives emitter y = 40.
            emitPosition[1] = emitPosition[1]+emitterHeight;
            getRotation(emitRotation);
            particleSystem.setAbsolutePosition(emitPosition, getCellID());
            particleSystem.setRotation(emitRotation);
            
        }
    }
	
    /**
     * Opens a particle system
     */
    private void loadEmitter()
    {
        // This replaces both the handle and the system reference. The old handle must already be
        // closed by the caller.
        emitterId = particleManager.openSystem(getPropertyString("emitter"));
        particleSystem = particleManager.getSystem(emitterId);
    }

    /**
     * See base class for details
     */
    public final void update(long td)
    {
        super.update(td);

        // Stand-alone bodies skip target tracking entirely.
        if (isStandAlone)
        {
            return;
        }
        this.followTarget();
    }
	
	/**
	 * Tracks its target, if any, to follow its movement
	 */
	final void followTarget()
	{	
	    String trapType = getPropertyString("trapType").toLowerCase();
	    
		// if not type fan, do nothing
	    if(!trapType.equalsIgnoreCase("fan"))
	        return;


		// get target entity
		Entity target = ((LocaleCore)theLocale).getEntityByName(getPropertyString("target"));
		 
		// if there is no target on the same locale active and moving, do nothing
		if(target == null || target.getPhysicsParams().isMoving==false || target.getCellID() != this.getCellID()) 
			return;
		
		// get our position and the position of our target
		this.getPosition(emitPosition);
		// The target is tracked only while it is moving and in this trap's cell.
		target.getPosition(targetPosition);
		
		// calculate vector between us and target, this is our target vector
		targetVector.setBetween(emitPosition, targetPosition);

		// get our current orientation 
		this.getRotation(angles);

		// set up our current base vector based on our orientation
		forward.set(0,0,1);
		// forward is the local +Z axis turned by the current angles, giving the direction the trap
		// faces.
		forward.rotateByAngles(angles);
		// store our orientation into quaternion
		baseOrientation.setEulerAngles(angles);

		// set up target orientation from the target vector
		targetVector.toAngles(angles);
		// angles is reused here and now holds the orientation toward the target, not the trap's
		// own.
		targetOrientation.setEulerAngles(angles);

		// get the angle between base vector and target vector
		float theta = forward.angleWith(targetVector);
		
		// if deviation is over a threshhold, slerp to new position, else stand still
		if(theta>1.0f) {
			// Slerp moves trackingSpeed of the way from the current to the target orientation each
			// update. 0 keeps the current heading, 1 snaps to the target, and 0.1 closes 10% of
			// the remaining turn per update. A deviation of 1.0 or less leaves the rotation
			// unchanged.
			trackedOrientation.slerp(baseOrientation,targetOrientation,trackingSpeed);
			trackedOrientation.transform(angles);
			this.getRotation(newRotation);
			// Only the Y angle is taken from the tracked orientation. X and Z keep the trap's
			// current values.
			newRotation[1] = angles[1]; // only do Y rotation
			this.setRotation(newRotation);
		}
	}
	
    /**
     * See base class for details
     */
    public void processEntityEvent(Event e)
    {
        switch (e.type)
        {
		case Event.MOTION:

			// only the bumper trap has a use for collision event
			if(this.getPropertyString("trapType").equalsIgnoreCase("bumper")) 
			{
				// Bouncing requires a bumper trap, the active property set, and a non-null target
				// entity with collision type 2.
				MotionEvent me = (MotionEvent)e;
				if(this.getPropertyBool("active"))
				{
					if(me.hasEntityTarget)
					{
						if(me.targetEntity != null && me.targetEntity.getCollisionType()==2) 
						{
							bounceEntity(me.targetEntity);
						}
					}
				}
			}
            break;
        default:
            // continue
        }

        // always pass the event to the base class
        super.processEntityEvent(e);
    }
	
	/**
	 * Bounce entity off the trap
	 */
	private void bounceEntity(Entity ent)
	{
		// do fx (animation plus sound)
        setAnimation(getPropertyString("animation"), true, currentTime);
        theLocale.playSound(soundId);
	
        // speed the ball up, the more the faster it came at us 
        PhysicsParams p = ent.getPhysicsParams();
		// factor grows with incoming speed. Speed 0 leaves the velocity unchanged, and speed 4
		// gives factor 3, tripling each component. The entity's PhysicsParams are changed in
		// place.
		float factor = 1.0f + (ent.getSpeed()/2);
        p.fVelocity[0] = p.fVelocity[0]*factor;
        p.fVelocity[1] = p.fVelocity[1]*factor;
        p.fVelocity[2] = p.fVelocity[2]*factor;	
	}

    /**
     * Releases the trap's resources. 
     */
    public final void destroyed()
    {
        // particleManager stays null if initialize never ran, so there is no handle to close.
        if (particleManager != null)
        {
            particleManager.closeSystem(emitterId);
        }

        particleManager = null;
        particleSystem = null;

        super.destroyed();
    }	
}
