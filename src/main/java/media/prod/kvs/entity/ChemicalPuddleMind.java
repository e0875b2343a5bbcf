/*
 * A pressure-sensor puddle with a fixed footprint, an acid-burn sound and an optional lifetime.
 * Writing a positive countdown arms a timer that starts on the next update and hides the puddle
 * once that much time has passed. Its alarm sends a world event naming the entity that stepped on
 * it.
 */
package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PressureSensorMind;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.util.DebugLog;
import muse.util.Log;

public class ChemicalPuddleMind extends PressureSensorMind {

	/**
	 * -1 in both fields means no lifetime is running; a countdown of zero or below never starts
	 * one.
	 */
	private int	countdownSeconds = -1;	
	private long countdownStartTime = -1;

    public void initialize() {
        super.initialize();
		
		// All puddles are 80 units.
        setProperty(this, (byte) 4, "boundingBox", 3, new int[] { 80, 4, 80 }, null);
		
		// Monitor properties
		getProperty("countdown").setCallback( this );
    }

    public void initPropertyInfo() {
        super.initPropertyInfo();
		PropertyInfo pi = null;
		
        try {
			// Any int is accepted, but only positive values arm the timer.
			pi = new PropertyInfo("countdown", Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
			addPropertyInfo(pi, 1, 1, 0);
		
            getPropertyInfo("soundname").setDefault("wasteball/acid_burn.wav");
			
            getPropertyInfo("skin").setDefault("wb_trap_puddle_01");
            getPropertyInfo("active").setDefault(new Boolean(true));
        } catch (InvalidPropertyValueException e) {
            DebugLog.warnWithException("Invalid property set for " + getClass().getName(), e);
        }
    }
	
	// Catches lifetime timed properties.
	protected void processPropertyChange(Property property, String value)
	{
		super.processPropertyChange(property, value);
		
		if ( property.getName().equals("countdown") ) { 
			countdownSeconds = property.getInt(this);
		}
	}

	public void update( long currentTime )
	{
		super.update( currentTime );
		
		// The start time is taken from the update clock, so the lifetime comparison uses one time
		// base.
		if ( countdownSeconds > 0 && countdownStartTime < 0 )
			countdownStartTime = currentTime;

		// Has the puddle's lifetime ended?
		if ( countdownSeconds > 0 && (currentTime - countdownStartTime) > countdownSeconds )
		{
			// Resetting both fields lets a later countdown start fresh. For example, countdown 30
			// armed at 1000 hides the puddle at the first update after 1030.
			countdownStartTime = -1;
			countdownSeconds = -1;
			setProperty( "hidden", true );
		}
	}

	public String getBaseEntityName() {
		return "wb_trap_puddle";
	}

    protected void sendWorldAlarmEvent(Entity other)
    {
        Log.logInfo("ChemicalPuddleMind - The entity " + getEntityName() + " has been stepped on by " + other.getEntityName());

        // fire off worldevent
        WorldEvent we = localeCore.getEmptyWorldEvent(25, 3);
		we.producerEID = getEntityID();
        we.paramA = other.getEntityID();

		we.paramB = this.getCellID();
		we.paramG = this.getEntityName();
		we.paramH = other.getEntityName();

        localeCore.disperseWorldEvent(we);
    }
} // class
