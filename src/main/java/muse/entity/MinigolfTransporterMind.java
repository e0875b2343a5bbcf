package muse.entity;

import muse.math.Vector3;
import muse.util.DebugLog;

/**
* Mind of the MG Transporter
*
* @see muse.entity.AnimatedObjectMind
*
*/
public class MinigolfTransporterMind extends AnimatedObjectMind
{
	/**
	 * Action codes travel as paramC of the world events built in sendWorldEvent.
	 */
	private static final int ACTION_RESET        = 1;
	private static final int ACTION_TELEPORT_OUT = 7;
	private static final int ACTION_TELEPORT_IN  = 3;
	/**
	 * Both delays are counted in update calls, not in time. td is not used for them.
	 */
	private static final int RESET_DELAY = 30; // loops until auto-reset
	private static final int TELEPORT_DELAY = 30; // loops until teleport out procedure starts
    /**
     * Name of target entity
     */
    private String targetName;

    /**
     * whether the ground is active or not
     */
    private boolean active;

    /**
     * Distance vector
     */
    private Vector3 distanceVector;

    private float[] myPosition;
    private float[] targetPosition;
    private float[] myRotation;

	private String entityName2;
	private String pairedName;
	private int nameLength;
	
	private int teleportCountdown;
	private int resetCountdown;
	
    public MinigolfTransporterMind()
    {
        super();

        distanceVector = new Vector3();
        myPosition = new float[3];
        targetPosition = new float[3];
        myRotation = new float[3];

		// An empty name means no target, and update returns early until the target property or
		// event 46 sets one.
		targetName = new String(); 
		active = false;
		
        teleportCountdown = 0;
        resetCountdown = 0;
    }

	/**
	 * See base class for details
	 */
    public void initialize()
    {
        super.initialize();

        getProperty("active").setCallback(this);
        // Forcing the callbacks copies the stored property values into active and targetName
        // before the first update.
        getProperty("active").forceCallback();
        getProperty("target").setCallback(this);
        getProperty("target").forceCallback();

		// Event type 46 carries a new target name in paramH. destroyed unregisters this
		// registration.
		if(theLocale != null)
        	theLocale.registerForEvent(this, 46, 0);
    }

	/**
	 * See base class for details
	 */
	public void initPropertyInfo()
	{
		super.initPropertyInfo();
		
        PropertyInfo pinfo = null;
        try
        {
            // Target names are limited to 0..64 characters.
            pinfo = new PropertyInfo("target",0,64, "");
            addPropertyInfo(pinfo, 1, 1, 16);

            pinfo = new PropertyInfo("active", true);
            addPropertyInfo(pinfo, 1, 1, 0);

			pinfo = new PropertyInfo("emitter", 0, Integer.MAX_VALUE, 
						"minigolf/teleport_sparkle.dpe");
            addPropertyInfo(pinfo, 1, 1, 0);

            pinfo = new PropertyInfo("doFx", false);
            addPropertyInfo(pinfo, 1, 1, 16);

			// default skin
            getPropertyInfo("skin").setDefault("mg_warp_platform");
			// default animation
            getPropertyInfo("animations").setDefault("NEUTRAL");
			// default immobile
			getPropertyInfo("immobile").setDefault(new Boolean(false));
			// default collision
			getPropertyInfo("collisionType").setDefault(new Integer(0));
			// the general info section should never be used!
			getPropertyInfo("generalInfo").setNotUsed();
        }
        catch (InvalidPropertyValueException e)
        {
            DebugLog.warnWithException("Invalid property information specified for entity " + 
                                        getEntityName(), e);
        }
	}

    protected void processPropertyChange(Property property, String hint)
    {
        String pname = property.getName();
        if (pname.equals("active"))
        {
            active = property.getBoolean(this);
        }
        else if (pname.equals("target"))
        {
            targetName = property.getString(this);
        }

        super.processPropertyChange(property, hint);
    }

    public synchronized void handleWorldEvent(WorldEvent we)
    {
        // take the entity named in the event as the new target
        if (we.getType() == 46)
			setProperty("target", we.paramH);
		
        super.handleWorldEvent(we);
    }
	
    public void update(long td)
    {
        super.update(td);

        // if not active, nothing happens
        if (!active)
            return;
		
		// is this teleport or receiver?
        entityName2 = getEntityName();
        // Names ending in 'b' are receivers. Any other last character makes the entity a sender.
        // An empty entity name throws StringIndexOutOfBoundsException here.
        if(entityName2.charAt(entityName2.length()-1)=='b')
			return; // receiver entities never do any logic
		
		// if there is no target, there is nothing to do
        if (targetName.length() == 0 || theLocale == null)
			return;

		// is there an entity named target?
		Entity target = ((LocaleCore)theLocale).getEntityByName(targetName);
        // A missing target returns before the countdowns below. They pause until the target can be
        // found again.
        if (target == null)
			return;
		
		// teleport the entity if within range
        if (isWithinRange(target))
        {
        	// play fx and try to locate the other entity in the pair
            setProperty("doFx", true);
            // The teleport runs only if the paired entity exists. Without it, doFx is still set
            // but nothing moves.
            Entity pair = getPairedEntity();
			if(pair != null) 
			{
			  // step 1: send the teleport out event for this entity
		  	  sendWorldEvent(this, ACTION_TELEPORT_OUT);
			  // step 2: teleport target entity to paired entity
		  	  pair.getPosition(myPosition);
      		  // The target lands 3 units above the paired entity on Y, in the pair's cell and
      		  // facing the pair's rotation.
      		  myPosition[1] += 3.0f;
		      pair.getRotation(myRotation);
 			  ((LocaleCore)theLocale)._teleportEntity(
          		    target,
					myPosition,
		            myRotation,
		            ((LocaleCore)theLocale).getCellName(pair.getCellID()),
		            5L);
		      // step 3: start the teleport countdown
		  	  teleportCountdown = TELEPORT_DELAY;
			}
        }
		
		// step 3cont: we are waiting for teleportation completion
		if(teleportCountdown>0)
		{
			// The countdown is set and first decremented in the same update. From 30, step 4 fires
			// 29 updates after the teleport.
			teleportCountdown--;
			if(teleportCountdown<=0)
			{
				// step 4: teleport in and play fx on paired entity. The teleport-out goes to the
				// target first, so the teleport-in that follows in the same update stands.
				sendWorldEvent(target, ACTION_TELEPORT_OUT);
				sendWorldEvent(target,ACTION_TELEPORT_IN);
				this.getPairedEntity().setProperty("doFx", true);
				// Like the teleport countdown, this first counts down in the current update. The
				// reset fires 29 updates later.
				resetCountdown = RESET_DELAY;
			}
		}
		
		// step 4cont: we are waiting for the reset countdown to complete 
		if(resetCountdown>0)
		{
			resetCountdown--;
			if(resetCountdown<=0)
			{
				// step 5: reset
				sendWorldEvent(target, ACTION_RESET);
			}
		}
    }

    /**
     * Check if the client is within a proper range of the
     * Transporter
     *
     * @param c client entity
     */
    private boolean isWithinRange(Entity c)
    {
        // This is a straight-line distance between positions, compared strictly below this
        // transporter's radius. Equal to the radius counts as out of range.
        distanceVector.setBetween(getPosition(myPosition), c.getPosition(targetPosition));
        
        return distanceVector.length() < getRadius();
    }
	
	/**
	 * For given entity returns the corresponding second entity in the pair
	 *
	 * Note: paired entities share their name except for the last
	 * character, which is 'a' on one and 'b' on the other.
	 */
	private Entity getPairedEntity() 
	{
        entityName2 = getEntityName();
        nameLength = entityName2.length();
		// Example: "hole3a" pairs with "hole3b" and "hole3b" with "hole3a". Any last character
		// other than 'a' maps to 'a'.
		pairedName = entityName2.substring(0,nameLength-1);
        if(entityName2.charAt(nameLength-1)=='a')
			pairedName += "b";
		else
			pairedName += "a";
		
		return ((LocaleCore)theLocale).getEntityByName(pairedName);
	}
	
    /**
     * Disperse a world event carrying the given action for an entity
     */
    private void sendWorldEvent(Entity leader, int action)
    {
        WorldEvent we = localeCore.getEmptyWorldEvent(5, 0);
        we.producerEID = getEntityID();
        // paramA, paramG and paramH all describe the leader entity. producerEID and paramB
        // describe this transporter and its cell.
        we.paramA = leader.getEntityID();
        we.paramB = getCellID();
        we.paramC = action;
        we.paramD = 0f;
        we.paramG = theLocale.getCellName(leader.getCellID());
        we.paramH = leader.getEntityName();
        we.pos[0] = 0;
        we.pos[1] = 0;
        we.pos[2] = 0;

        localeCore.disperseWorldEvent(we);		
    }
	
	/**
	 * See base class for details
	 */
    public void destroyed()
    {
        distanceVector = null;
        myPosition = null;
        targetPosition = null;

		// This matches the registration made in initialize. It runs before the base class tears
		// down.
		if(theLocale != null)
			theLocale.unregisterForEvent(this, 46);
		
        super.destroyed();
    }
}
