/*
 * Drives a dripping trap that is pushed off its rest spot and snapped back. On the first update it
 * casts a ray to find the ground and records that spot as its rest position. Once the drip time
 * passes, it applies dripForce once. A type 11 event that changes its y coordinate teleports it
 * back, schedules the next drip one to three seconds away, sets doFx for the body's sound, and
 * sends a world event if a type 1 entity was involved.
 */
package media.prod.kvs.entity;

import java.util.Random;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.locale.Collision;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TimeKeeper;

public class ChemicalDripMind extends muse.entity.ObjectMind {
	
	private static final int MIN_DELAY_MS = 1000;
	private static final int DELAY_RANGE_MS = 2000;
	
	private float[] currentPosition = new float[3];
	/**
	 * The position the drip is teleported back to; set by snapToGround on the first update.
	 */
	private float[] restPosition = new float[3];
	private float[] restRotation = new float[3];
	private float[] dripForce = new float[3];
	/**
	 * The game time after which update may apply the drip force; 0 lets the first pending drip
	 * fire on the first update.
	 */
	private long dripTime = 0;
	
	private Random random = new Random();
	
	/**
	 * Starts true so that one drip happens without a prior event; it is cleared when the force is
	 * applied and set again after each snap-back.
	 */
	private boolean dripPending = true;
	// One-time ground check on the first update.
	private boolean groundCheckPending = true;
	private Collision groundRay = new Collision();
	private float[] groundRayEnd = new float[3];
	
	public void initialize()
	{
		super.initialize();

		dripForce[0] = 0.0f;
		dripForce[1] = 1.0f;
		dripForce[2] = 0.0f;

		getRotation( restRotation );
	}
	
	// ----------------------------------------------------------------------------
	// Property Info		 
	// ----------------------------------------------------------------------------
    public void initPropertyInfo()
    {
        super.initPropertyInfo();
		PropertyInfo p = null;
		
        try
        {	
            p = new PropertyInfo("doFx", false);
			addPropertyInfo(p, 1, 1, 16);
			
            getPropertyInfo("skin").setDefault("wb_trap_drip_01");
        }
        catch (InvalidPropertyValueException e)
        {
            DebugLog.warnWithException("Invalid property set for " + getClass().getName(), e);
        }
    }

	// ----------------------------------------------------------------------------
	// Collision Events		 
	// ----------------------------------------------------------------------------
	public void processEntityEvent(Event e)
	{
		super.processEntityEvent(e);

		if ( e.type == 11 )
		{
			// This filters out most collisions 
			getPosition( currentPosition );
			// Only the y coordinate is compared, so drift along the other axes alone does not
			// trigger a reset.
			if ( restPosition[1] != currentPosition[1] ) {

				// Moved away from its rest position, so snap it back.
				localeCore._teleportEntity( this, restPosition, restRotation, localeCore.getCellName(getCellID()), 5L );
				
				// And add a random delay until the next drip.
				dripTime = TimeKeeper.getGameTime() + MIN_DELAY_MS + random.nextInt(DELAY_RANGE_MS);
				// Re-arms the drip for update; for example, 1000 plus a random draw of 500
				// schedules it 1500 ms after the current game time.
				dripPending = true;
				
				// Now trigger some audio/visual effects.
				setProperty( "doFx", true );
				
				// Now check for a collison with the player.
				MotionEvent me = (MotionEvent)e;
				// The target comes from the motion event first, falling back to the entity this
				// one rests on.
				if ( me.hasEntityTarget || isOnEntity() )
				{
					Entity eOther = me.targetEntity;
					if ( eOther == null )
						eOther = getOnEntity();

					if ( eOther != null && eOther.isType( 1 ) )
					{
						// We've been collided with by a player, send event.
						Log.logInfo( "ChemicalDripMind - Collision event with player." );
						sendHitEvent( eOther );
					}
				}
			}
		}
	}

	public void update( long currentTime )
	{
		super.update( currentTime );
		
		// Snap to ground if necessary.
		if ( groundCheckPending )
		{
			snapToGround( );
			groundCheckPending = false;
		}
		
		// Is it time for a drip?
		if ( currentTime >= dripTime && dripPending )
		{
			// Clearing the flag first ensures the force is applied once per scheduled drip.
			dripPending = false;
			theLocale.applyForce( this, dripForce, (byte) 20 );
		}
	}
	
	// ----------------------------------------------------------------------------
	// Helpers		 
	// ----------------------------------------------------------------------------
	private void snapToGround( )
	{
		getPosition( restPosition );

		getPosition( groundRayEnd );
		// The ray runs from the current position, offset along y by the full locale height.
		groundRayEnd[1] += localeCore.getLocaleData().height;

		// With no hit, restPosition keeps the current position and no teleport happens.
		if ( localeCore.checkEntityRay( groundRay, this, restPosition, groundRayEnd, this) )
		{
			groundRay.getIntersection( restPosition );
			// Subtracting half the height places the centre half the entity's height off the hit
			// point rather than on it.
			restPosition[1] -= getHalfHeight();
			localeCore._teleportEntity( this, restPosition, restRotation, localeCore.getCellName(getCellID()), 5L );
		}
	}

	// ----------------------------------------------------------------------------
	// Standard MIND Methods		 
	// ----------------------------------------------------------------------------
	public String getBaseEntityName() {
		return "wb_trap_drip";
	}

    protected void sendHitEvent(Entity other)
    {
        Log.logInfo("ChemicalDripMind - The entity " + getEntityName() + " has been hit by " + other.getEntityName());

        // Event 25/3 carries the producer and victim ids, this cell and both names;
        // ChemicalPuddleMind builds the same payload.
        WorldEvent we = localeCore.getEmptyWorldEvent(25, 3);
		we.producerEID = getEntityID();
        we.paramA = other.getEntityID();

		we.paramB = this.getCellID();
		we.paramG = this.getEntityName();
		we.paramH = other.getEntityName();

        localeCore.disperseWorldEvent(we);
    }
} // class
