/*
 * Server-side base for grenade-like items. It declares the damage, range, fuse, debris, shader and
 * trigger properties and mirrors them into fields through forced callbacks. A fuse started by
 * startTimer, which is set when the item is dropped and has no shader, is counted down in update
 * and calls requestTrigger when it runs out. requestTrigger either throws the item from its parent
 * player's inventory or, when a shader is set, places it on the targeted surface. bigBadaBoom is
 * empty here for subclasses to fill.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.math.Vector3;
import muse.server.CombatManager;
import muse.util.DebugLog;

public abstract class GrenadeMind extends EntityMind {
    /**
     *  Called when the Entity is being destroyed.
     */
     public void destroyed() {
        super.destroyed();
        // Clears the manager and target finder that initialize created.
        serverCombatManager = null;
        targetFinder=null;
     }
     

    public void initPropertyInfo(){
        super.initPropertyInfo();
        PropertyInfo info = null;
            try{
            addPropertyInfo(new PropertyInfo("explosionDamage", 0, Integer.MAX_VALUE, 50), 
					1, 1, 
					0);
			// When set, the item is placed on a surface with this shader
			// instead of being thrown.
			addPropertyInfo(new PropertyInfo("shader", ""), 
					1, 1, 
					0);
			addPropertyInfo( new PropertyInfo("explosionRange", 0, Integer.MAX_VALUE, 15), 
					1, 1, 
					0);
            // explode and startTimer are signal flags that GrenadeBody and this class react to
            // through callbacks.
            addPropertyInfo(new PropertyInfo("explode", false), 
                    1, 1, 
					16);
            addPropertyInfo(new PropertyInfo("numberDebris", 0, Integer.MAX_VALUE, 5), 
                    1, 1, 
					0);
		   	  addPropertyInfo(new PropertyInfo("baseDebrisSkin", 0, Integer.MAX_VALUE, "tnt_piece"), 
                    1, 1, 
					0);
			  addPropertyInfo(new PropertyInfo("startTimer", false), 
                    1, 1, 
					16);
			  // The fuse is given in seconds; the fuse callback converts it to milliseconds.
			  addPropertyInfo(new PropertyInfo("fuse", 0, Integer.MAX_VALUE, 3), 
                    1, 1, 
					0);
                    
            info = getPropertyInfo("volume");
            // Marks these inherited properties as not used by grenades.
            info.setNotUsed();
 
            info = getPropertyInfo("range");
            info.setNotUsed();
            
            info = getPropertyInfo("soundtype");
            info.setNotUsed();
            
            info = getPropertyInfo("inventoriable");
            info.setDefault(new Boolean(true));
 
            info = getPropertyInfo("mass");
            info.setDefault("20");
  
            info = getPropertyInfo("skin");
            info.setDefault("tnt_crate");
     
            info = getPropertyInfo("damageable");
            info.setDefault(new Boolean(true));
           
        }catch(InvalidPropertyValueException e){
            DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
        }
    }
    
    
     public void initialize() {
        super.initialize();
        targetFinder = new TargetFinder((LocaleCore)theLocale);
        serverCombatManager = theLocale.getServerCombatManager();
		getProperty("fuse").setCallback(this);
		// Forcing these callbacks copies the current values into fuseDuration, explosionDamage and
		// explosionRange before the first update.
		getProperty("fuse").forceCallback();
		
		getProperty("explosionDamage").setCallback(this);
		getProperty("explosionDamage").forceCallback();
		
		getProperty("explosionRange").setCallback(this);
		getProperty("explosionRange").forceCallback();
		
		getProperty("explode").setCallback(this);
		// explode and startTimer are not forced, so they act only on later changes and the fuse
		// does not start at initialize.
		getProperty("startTimer").setCallback(this);        
     }
    
    public void update(long timeStamp) {
    	super.update(timeStamp);
    	tickFuse(timeStamp);
    }
    
    private void tickFuse(long timeStamp){
    	// Nothing to do if the fuse hasn't been lit.
    	if (!fuseActive){
    		return;
    	}
    	
    	// Example: with a 3000 ms fuse started at 10000, a timestamp of 12500 leaves 500 ms. At
    	// 13000 the value reaches 0 and the trigger fires.
    	fuseRemaining = fuseDuration - (timeStamp - fuseStartTime);
    	
    	if (fuseRemaining <= 0){
    		fuseActive = false;
    		fuseRemaining = 0;
    		DebugLog.debugPrint("Grenade - Fuse duration has EXPIRED for :" + getEntityName());
    		// fuseActive is cleared first, so the trigger fires only once per lit fuse.
    		requestTrigger(getEntityID(), getEntityID());
    	}
    }
    
    private void setFuseRunning(boolean running)
    {
      if (running){
    		fuseRemaining = fuseDuration;
			// The start time comes from world time, the same clock that update's timestamp is
			// compared against.
			fuseStartTime = theLocale.getWorldTime();
    		fuseActive = true;
    	}else{
    		fuseActive = false;
    	}
    }
    
     public void processEntityEvent (Event e) {
		InventoryEvent invEvent;

		switch(e.type){
		case Event.INVENTORY:
			invEvent = (InventoryEvent) e;
			switch(invEvent.action){
				case 6:					
					// A drop lights the fuse only for thrown grenades. Shader-placed items need a
					// separate startTimer change.
					if (getPropertyString("shader").length() == 0){
						setProperty("startTimer", true);
					}
					
					// Every branch still passes the event to the superclass.
					super.processEntityEvent(e);
					
					break;

				default:
					super.processEntityEvent(e);
					
					break;
				}
			break;

		default:
			super.processEntityEvent(e);
			break;
		}

	}
    
    protected void processPropertyChange(Property changedProperty, String modifier ) {
        String propName = changedProperty.getName();
        
        if(propName.equals("explode")) {
			bigBadaBoom();
        }
		if(propName.equals("startTimer")) {
			boolean on=changedProperty.getBoolean(this);
			setFuseRunning( on );
		}
		if (propName.equals("fuse")){
			// Changing the fuse stops any running countdown. For example, a value of 3 becomes
			// 3000 ms, and the countdown starts again only when startTimer is set.
			fuseActive = false;
			fuseDuration = changedProperty.getInt(this)*1000L; //convert seconds to milliseconds
			fuseRemaining = fuseDuration;
		}
        if(propName.equals("explosionDamage")) {
			// Values above 32767 are held at 32767 before the short cast.
			explosionDamage = (short)Math.min(changedProperty.getInt(this), Short.MAX_VALUE) ;
        }
        if(propName.equals("explosionRange")){
			explosionRange = changedProperty.getInt(this);
        }
        
        super.processPropertyChange(changedProperty, modifier);
    }

    public void requestTrigger(int A, int B) {
    	Entity player = localeCore.getEntity(getPropertyInt("parentEID"));
    	
    	// Without a parent player there is nothing to throw from, so nothing happens.
    	if (player == null){
    		return;
    	}
    	
    	if (getPropertyString("shader").length() > 0){
			targetFinder.setPlayer(player);
			targetFinder.findTarget();

			// If no valid target is found, the item is neither placed nor thrown.
			if (targetFinder.isTargetValid()){
				targetFinder.getPositionNormals(targetNormal);
				targetFinder.getPositionFloat(throwPosition);
			
				// Offset the item by half its height along the surface normal.
				throwPosition[0] += getHalfHeight() * targetNormal[0];
				throwPosition[1] += getHalfHeight() * targetNormal[1];
				throwPosition[2] += getHalfHeight() * targetNormal[2];
                
				transform.set(targetNormal);
				// The rotation is derived from the surface normal so that the item lines up with
				// the surface.
				transform.toAngles(throwRotation);
				
				((LocaleMind) theLocale).throwInventoryItem(player, getEntityID(), null);
				
				// The item is first thrown out of the inventory with no force and then moved to
				// the target point and cell.
				localeCore._teleportEntity(this, throwPosition, throwRotation, targetFinder.getTargetCellName(), 4L);
			}
		}else{
			((LocaleMind) theLocale).throwInventoryItem(player, getEntityID(), throwForce);
		}
    }
    
    protected void damaged() {
        broken();
    }
    
	protected CombatManager serverCombatManager;
	private TargetFinder targetFinder;
	
    protected int explosionRange;
	protected short explosionDamage;
	
	protected float[] pos = new float[3];
	protected short ammoType = 12;
	  
	/**
	 * Throw force used when no shader is set.
	 */
	protected float[] throwForce = {0,450,400};
	private float[] targetNormal = new float[3];
	private float[] throwPosition = new float[3];
	private float[] throwRotation = new float[3];
	private Vector3 transform = new Vector3();
    /**
     * The fuse fields are written by setFuseRunning and the fuse callback and read by tickFuse.
     */
    private boolean fuseActive = false;
	private long fuseRemaining = 0;
	private long fuseDuration = 0;
	private long fuseStartTime = 0;
	
    protected void broken() {
        bigBadaBoom();
        super.broken();
    }    

    void bigBadaBoom(){}
    
}
