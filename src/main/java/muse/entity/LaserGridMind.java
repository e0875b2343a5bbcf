package muse.entity;

import muse.util.Log;
import muse.util.DebugLog;

/**
 * 
 * Used to send a world alarm event when an entity breaks the laser curtain.
 *
 *
 */
public class LaserGridMind extends EntityMind {

	/** Indicates if the laser grid is currently on or off. */
	private boolean isActive = false;
	/** Indicates if the laser grid should check for collisions. */
	private boolean hasCollisionDetection = true;
	/** The body associated with the laser this mind is controlling. */
	private LaserGridBody body = null;
	/** Buffer for storing a position. */	
	private float[] positionBuffer6 = new float[3];
	
	/**
	 * Initializes the entity for the core: registers the entity type, enables
	 * sound and keeps a reference to the laser grid body.
	 * 
	 * @param l an instance of Locale
	 */	
	public void coreInitialize(Locale l){
		// The base initialization runs first, before this type's entity type, sound and body cast
		// are set up.
		super.coreInitialize(l);
		addEntityType(8);
		enableSound();	
		// The cast throws ClassCastException if the body paired with this mind is not a
		// LaserGridBody, and update() relies on this field.
		body = (LaserGridBody)this.getBody();
	}
	
	/**
	 * Initializes the entity locally by setting initial properties and calling
	 * initialize on the body.
	 */		
	public void initialize(){
		super.initialize();
		// local reference to the core locale
		localeCore = (LocaleCore)theLocale;
		// Registering and then forcing each callback runs processPropertyChange once, so isActive
		// and hasCollisionDetection start from the property values and not the field defaults.
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		getProperty("hasCollisionDetection").setCallback(this);
		getProperty("hasCollisionDetection").forceCallback();
		// A stand-alone entity skips body initialization.
		if (!isStandAlone) getBody().initialize();
	}
	
	/**
	 * Initializes property information for this entity instance.
	 */
	public void initPropertyInfo(){
		super.initPropertyInfo();
		PropertyInfo pinfo = null;
		try {
			pinfo = new PropertyInfo("focusInfo", "FI_LASER_GRID");
			addPropertyInfo(pinfo, 1, 1, 0);
			pinfo = new PropertyInfo("active", false);
			addPropertyInfo(pinfo, 1, 1, 0);
			pinfo = new PropertyInfo("hasCollisionDetection", true);
			addPropertyInfo(pinfo, 1, 1, 0);
			pinfo = new PropertyInfo("length", 0, 5000, 1000);
			addPropertyInfo(pinfo, 1, 1, 0);
			pinfo = new PropertyInfo("texture", 0, Integer.MAX_VALUE, "alias/effects/laser.jpg");
			addPropertyInfo(pinfo, 1, 1, 0);
			float[] amb = { 0f, 1f, 0f };
			pinfo = new PropertyInfo("color", amb);
			addPropertyInfo(pinfo, 1, 1, 0);
			// define sound sample
			pinfo = new PropertyInfo("soundname", 0, Integer.MAX_VALUE,"");
			addPropertyInfo(pinfo, 1, 1, 0);
			getPropertyInfo("damageable").setDefault(new Boolean(true));
		} 
		catch (InvalidPropertyValueException e)	{
			DebugLog.warnWithException("Invalid property information specified for entity "+getEntityName(), e);
		}
	}
	
	/**
	 * Updates the laser and checks for any intruders.
	 */	
	public void update(long tick){
		super.update(tick);
		// Detection runs only while the grid is active, checking is enabled and the condition is
		// 0. An alarm is sent on every tick the body reports an intruder.
		if(hasCollisionDetection && isActive && getCondition() == 0){ 			
	      Entity intruder = body.findTarget();
	      if(intruder != null){
	    	  sendWorldAlarmEvent(intruder);
	      }      
		}
	}

	/**
	 * Callback handler for property changes.
	 * @param p the property that changed
	 * @param oldValue the old value of the property
	 */
	protected void processPropertyChange(Property p, String oldValue){
		String name = p.getName();
		if (name.equals("active")){
			isActive = p.getBoolean(this);
		}
		else if (name.equals("hasCollisionDetection")){
			hasCollisionDetection = p.getBoolean(this);
		}
		// The base handler sees every property, including the two cached here.
		super.processPropertyChange(p, oldValue);
	}
	
	/** Send a world event to inform the trigger target about the intruder.
	 * 
	 * @param intruder the entity that entered the alarm zone.
	 */
	protected void sendWorldAlarmEvent(Entity intruder){		
		Log.logInfo("LaserGridMind - Intruder named " + intruder.getEntityName() + " was detected by " + getEntityName());
		
		WorldEvent event;
		event = localeCore.getEmptyWorldEvent(WorldEvent.ALARM, 0);
		event.producerEID = getEntityID();
		event.paramA = intruder.getEntityID();	//paramA - intruder entityID
		event.paramB = getCellID();
		event.paramG = this.getEntityName();	//paramG - triggered alarm name
		event.paramH = intruder.getEntityName(); //paramH - intruder name
		//get position of intruder
		intruder.getPosition(positionBuffer6);
		event.pos[0] = positionBuffer6[0];
		event.pos[1] = positionBuffer6[1];
		event.pos[2] = positionBuffer6[2];
		localeCore.disperseWorldEvent(event);
	}		
}
