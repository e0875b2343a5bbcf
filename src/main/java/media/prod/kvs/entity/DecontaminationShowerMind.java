/*
 * Runs the shower cycle on each update. When idle, it polls the entities inside, and the first one
 * of type 5 starts the CLOSING animation and sends door event 6. The closing flag blocks the cycle
 * until that animation ends, which loops CLOSE and turns the effects on. Five seconds after
 * closing began, it stops the effects, sends door event 4, opens, and waits until nobody is inside
 * before it can trigger again. A non-zero saboteurID contaminates the shower for sixty seconds,
 * after which update resets it to zero.
 */
package media.prod.kvs.entity;

import java.util.Vector;

import muse.entity.AnimatedMind;
import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.character.AnimationSequence;

public class DecontaminationShowerMind extends AnimatedMind {

	// Animation.
	private static final String OPENING_ANIMATION = "OPENING";
	private static final String OPEN_ANIMATION = "OPEN";
	private static final String CLOSING_ANIMATION   = "CLOSING";
	private static final String CLOSE_ANIMATION  = "CLOSE";

	// Timings.
	private static final int EMPTY_DELAY_MS = 5000;
	private static final int CONTAMINATION_MS = 60000;
	/**
	 * -1 or 0 means no closed cycle is running; a positive value is the time closing began.
	 */
	private long	emptyStartTime			= -1;
	private long contaminationEndTime = -1;
	/**
	 * Reused on each poll to collect the contained entities.
	 */
	private Vector occupants = new Vector();

	// State.
	private boolean occupied = false;
	/**
	 * True while the CLOSING animation plays; update skips the door cycle until sequenceEnded
	 * clears it.
	 */
	private boolean closing = false;
	private boolean active   = true;
	private boolean contaminated = false;
	/**
	 * The triggering entity, kept so that the reopen door event targets the same one.
	 */
	private Entity occupant = null;

    public void initialize() {
        super.initialize();	

		// Force state changes.
        getProperty("active").setCallback(this);
        // Forcing the callbacks copies the initial property values into active and contaminated.
        getProperty("active").forceCallback();
        getProperty("saboteurID").setCallback(this);
        getProperty("saboteurID").forceCallback();
	}

	public synchronized void handleWorldEvent(WorldEvent worldEvent)
	{
	    super.handleWorldEvent(worldEvent);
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
			p = new PropertyInfo("active", true);					// True if active and able to trigger.
			addPropertyInfo(p, 1, 1, 0);

			p = new PropertyInfo( "saboteurID", Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
			addPropertyInfo(p, 1, 1, 0);

            p = new PropertyInfo("doFx", false);
			addPropertyInfo(p, 1, 1, 16);

            getPropertyInfo("skin").setDefault("wb_trap_shower_01");
            getPropertyInfo("damageable").setDefault(new Boolean(true));
        }
        catch (InvalidPropertyValueException e)
        {
            DebugLog.warnWithException("Invalid property set for " + getClass().getName(), e);
        }
    }

    public String getBaseEntityName() {
        return "wb_trap_shower";
    }
	// ----------------------------------------------------------------------------
	// Properties
	// ----------------------------------------------------------------------------
	protected void processPropertyChange(Property property, String value)
	{
		super.processPropertyChange(property, value);
		String name = property.getName();
	
		if ( name.equals("active") )
		{
			active = property.getBoolean( this );
		}
		else if ( name.equals("saboteurID") )
		{
			// Only emptyStartTime decides: the shower is contaminated unless a closed cycle is
			// timing, even while it waits for people to leave.
			if ( property.getInt(this) != 0 ) 
			{
				// First check if we're empty, otherwise shower can't
				// be contaminated.
				if ( emptyStartTime == -1 ) 
				{
					Log.logInfo( "DecontaminationShowerMind - Shower has been contaminated." );
					contaminated = true;
					// For example, contaminated at game time 120000, it is reset once update's
					// clock reaches 180000.
					contaminationEndTime = TimeKeeper.getGameTime() + CONTAMINATION_MS;
				}
				else
				{
					Log.logInfo( "DecontaminationShowerMind - Shower can not be contaminated while someone is inside." );
				}
			}
			else
			{
				Log.logInfo( "DecontaminationShowerMind - Shower has been decontaminated." );
				contaminated = false;
			}
		}
	}
	
	public void update( long currentTime )
	{
		super.update( currentTime );

		// While inactive the door cycle freezes, but the contamination expiry below still runs.
		if ( active && !closing )
		{
			if ( emptyStartTime > 0 )
			{
				// For example, if closing started at 10000, the shower reopens on the first update
				// after 15000.
				if ( currentTime - emptyStartTime > EMPTY_DELAY_MS )
				{
					setProperty( "doFx", false );
					sendDoorEvent( occupant, 4 );
					setProperty( "loop", false );
					setProperty( "animation", OPENING_ANIMATION );
					emptyStartTime = -1;
					// Marks that people may still be inside, so the shower waits for them to
					// leave.
					occupied = true;
				}
			}
			else
			{
				occupants.clear();
				localeCore.entitysContainedWithin( this, occupants, true );
				
				if ( occupied )
				{
					// Timer has started to clear the trap, now just waiting until 
					// it's empty before it can reset.
					if ( occupants.size() <= 0 )
						occupied = false;
				}
				else
				{
					// Entities not of type 5 are ignored; only the first type 5 match starts a
					// cycle.
					if ( occupants.size() > 0 )
					{
						// Non-occupied state, waiting for someone to stand on it.
						for ( int i = 0; i < occupants.size(); i++ )
							if ( ((Entity)occupants.get(i)).isType( 5 ) )
							{
								occupant = (Entity)occupants.get(i);
								closing = true;
								setProperty( "loop", false );
								setProperty( "animation", CLOSING_ANIMATION );
								sendDoorEvent( occupant, 6 );
								occupants.clear();
								// Starting the delay here means the closing animation's duration
								// counts toward the five seconds.
								emptyStartTime = currentTime;
								break;
							}
					}
				}
			}
		}
		
		// Should decontaminate if times up.
		if ( contaminated && currentTime >= contaminationEndTime )
		{
			// The saboteurID callback then clears contaminated, which ends this check.
			setProperty( "saboteurID", 0 );
		}
	}
	
	public void sequenceEnded(AnimationSequence anim)
	{
		super.sequenceEnded( anim );

		if ( OPENING_ANIMATION.equalsIgnoreCase(anim.name))
		{
			// Move to loop animation.
			setProperty( "loop", true );
			setProperty( "animation", OPEN_ANIMATION );
		}
		else if ( CLOSING_ANIMATION.equalsIgnoreCase(anim.name))
		{
			// Move to loop animation.
			setProperty( "loop", true );
			setProperty( "animation", CLOSE_ANIMATION );
			closing = false;
			// doFx true starts the body's shower sound and particles once the door is shut.
			setProperty( "doFx", true );
		}
	}
	
    /**
     * Uses the same event type as the traps, but with the action as subtype and no cell id.
     */
    private final void sendDoorEvent( Entity eTarget, int iAction )
    {
        WorldEvent we = localeCore.getEmptyWorldEvent(25, iAction );
		we.producerEID = getEntityID();
        we.paramA = eTarget.getEntityID();

		we.paramG = this.getEntityName();
		we.paramH = eTarget.getEntityName();

        localeCore.disperseWorldEvent(we);
    }
}
