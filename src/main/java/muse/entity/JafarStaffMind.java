package muse.entity;

import muse.math.Vector3;
import muse.util.DebugLog;

/**
 * This class implements the brain for the Jafar Staff.
 *
 */
public class JafarStaffMind extends muse.entity.EntityMind {

	//special value for no target
    private static final int NO_TARGET_ID = -1;
    
    //special value for unreachable target
    private static final int TARGET_UNREACHABLE = -2;

    //the height of the force application above the owner's feet
    private static final int HEIGHT_OFFSET = 48;
    
    /**
     * Length of the force vector after normalizing. With the owner's feet at (0,0,0), the force
     * origin is (0,48,0). A target at (30,48,40) gives (30,0,40), length 50, which normalizes to
     * (0.6,0,0.8) and becomes (210,0,280).
     */
    private final int FORCE_MAGNITUDE = 350;
    
    //the name of the target entity
    private String targetName = null;

    //the body used by the jafar staff. This is here to save an unnecessary cast every time it's used.
    private JafarStaffBody body = null;

    //true if the staff is on
    private boolean active = false;

    //the time at which the staff last followed a target
    private long lastUpdateTime;

    //the force vector that is applied to the target
    private float[] forceVector = new float[3];
    
    //used to retrieve the position of the owner when applying the force
    private float[] ownerPosition = new float[3];
    
    //used to retrieve the position of the target when applying force
    private float[] targetPosition = new float[3];
    
    //used to compute the direction of the force application
    private Vector3 targetVector = new Vector3();
    
	/**
	 * Initializes the Entity brain and body.
	 */	
	public void coreInitialize(Locale locale) {

		super.coreInitialize(locale);
		enableSound();
		// Keeps the cast body so update() can call followTarget() without casting on every tick.
		body = (JafarStaffBody)getBody();
	}
	
    /**
     * Initializes the entity's state of a new Entity.
     */
    public void initialize() {
    	super.initialize();
    	enableSound();
    	
		 // forceCallback() runs processPropertyChange() right away, so active and targetName hold
		 // the current values before the first update.
		 getProperty("active").setCallback(this);
	     getProperty("active").forceCallback();
	     getProperty("target").setCallback(this);
	     getProperty("target").forceCallback();   
	     // Registration for world event 46 happens only when a locale is attached;
	     // handleWorldEvent() turns that event into a "target" change.
	     if(theLocale != null) theLocale.registerForEvent(this, 46, 0);
    }

    /**
     * Unregisters from world events and releases the body.
     */
    public void destroyed() {
    	// Stops event 46 from reaching this mind before the body reference is dropped.
    	theLocale.unregisterForEvent(this, 46);
		super.destroyed();
		body = null;
    }
    
    /**
     * Initializes property information.
     */
    public void initPropertyInfo() {

        super.initPropertyInfo();
        PropertyInfo pi = null;
        try {
            pi = new PropertyInfo("target", 0, 64, "");
            addPropertyInfo(pi, 1, 1, 0);

            pi = new PropertyInfo("trackingSpeed", 0.05f, 1.0f, 0.5f);
            addPropertyInfo(pi, 1, 1, 0);

            pi = new PropertyInfo("activationradius", 0f, Float.MAX_VALUE, 170.0f);
            addPropertyInfo(pi, 1, 1, 0);
            
            pi = new PropertyInfo("texture", 0, Integer.MAX_VALUE, "minigolf/common/laser.jpg");
            addPropertyInfo(pi, 1, 1, 0);
            
            pi = new PropertyInfo("active", true);
            addPropertyInfo(pi, 1, 1, 0);
            
            pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "minigolf/globalSfx/jafar_laser.wav");
            addPropertyInfo(pi, 1, 1, 0);
            
            // Changes default value for the "skin" property.
            getPropertyInfo("skin").setDefault("mg_jafarstaff");

			// Changes default value for the "immobile" property.
			getPropertyInfo("immobile").setDefault(new Boolean(true));

        } catch (InvalidPropertyValueException ipve) {
            DebugLog.warnWithException("Invalid property information specified for entity " +
            	getEntityName(), ipve);
        }
    }
    
    /**
     * Update the entity.
     *
     * @param time - The current time.
     */
    public void update(long time) {

    	super.update(time);
    	// The mind drives the body's update only when not stand-alone.
    	if (!isStandAlone) {
    		// Update the body
    		getBody().update(time);
    	}
    	if(active && getCondition() == 0) {
    		// An empty target name means there is nothing to follow or push.
    		if(targetName.length() > 0) {
    			// Throttle: following and pushing run at most once per 66 time units. Earlier
    			// calls return without touching the body.
    			if(time - lastUpdateTime < 66) {
    				return;
    			}
    			// The timestamp is stored before following, so the next interval counts from this
    			// tick.
    			lastUpdateTime = time;
    			int targetStatus = body.followTarget();
    			
    			
    			Entity target = ((LocaleCore)theLocale).getEntityByName(targetName);
    			// A force is applied only when the body reports the target as TARGET_UNREACHABLE
    			// and the named entity still exists.
    			if(target != null && targetStatus == TARGET_UNREACHABLE) {
    				
    				getPosition( ownerPosition );
    				// Moves the origin HEIGHT_OFFSET above the owner's position, so the push
    				// direction is aimed from the staff rather than the feet.
    				ownerPosition[1] += HEIGHT_OFFSET;
    				
    				target.getPosition( targetPosition );
    				targetVector.set( targetPosition[0] - ownerPosition[0], targetPosition[1] - ownerPosition[1],targetPosition[2] - ownerPosition[2] );
    				targetVector.normalize();
    				targetVector.scale( FORCE_MAGNITUDE );
    				targetVector.toFloats( forceVector );
    				
    				((LocaleMind)theLocale).applyForce(target, forceVector, (byte) 20);
    			}
    		}
    	}
    }

	/**
	 * Handles all received WorldEvents
	 *
	 * @param event The WorldEvent being handled
	 */
	public synchronized void handleWorldEvent(WorldEvent event) {
		// Event 46 stores paramH in "target". The registered callback then refreshes targetName
		// through processPropertyChange().
		if (event.getType() == 46) {
			setProperty("target", event.paramH);
		}
		super.handleWorldEvent(event);
	}
	
    /**
     * Processes property changes.
     *
     * @param prop - The property being changed.
     * @param reason - Reason for the change.
     */
    protected void processPropertyChange(Property prop, String reason) {
	 	String propName = prop.getName();
		if (propName.equals("active")) {
	 		active = prop.getBoolean(this);
	 	} else if (propName.equals("target")) {
	 	    targetName = prop.getString(this);
	 	}

        super.processPropertyChange(prop, reason);
    }
}
