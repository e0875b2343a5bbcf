package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.InputEvent;
import muse.util.DebugLog;

/**
 * Simulates the effects of the levitate spell upon an object. Gravity is
 * toggled off and on, and the object can be lifted, lowered and rotated
 * through input events.
 *
 */
public final class LevitateMind extends SpellMind {

	/** The entity which we will levitate. */
	private Entity levitatedEntity;
	
	/** The force with which we will lift an object. */
	static final float Y_AXIS_FORCE = 50f;
	
	/** Stores the levitate force for the object. */
	private float[] forceVector = new float[3];
	
	/* The rate at which the object will rotate around the y-axis */
	static final float Y_ROTATION_SPEED = 40f;
	
	/** Stores the rotation vector of the object. */
	private float[] rotationVector = {0f, Y_ROTATION_SPEED, 0f};
	
	/** Saves the current y-axis rotation rate during mutations. */
	private float savedRotation;
	
	public final void coreInitialize(Locale locale){
		super.coreInitialize(locale);
		// These settings match LevitateBody.coreInitialize and must be kept in step with it.
		setSubType((short) 1);
		//IMPORTANT: default duration of levitating is 20 secs
		spellDuration = 20000;
		//area of effect - single target
		spellAreaOfEffect = 0;
		//casting time - min type (100 ms)
		spellCastTime = 100; 
		//spell category
		spellCategory = 0;
		//default spell range
		spellRange = 15f;
		//spell is cancelable
		isCancelable = true;
	}

	/** Initializes property information for this entity instance. */
	public void initPropertyInfo()
	{
		super.initPropertyInfo();
		PropertyInfo pinfo = null;
		try {
			// maxWeight ranges from 1 up and defaults to 50. LevitateBody reads it as its mass
			// limit.
			pinfo = new PropertyInfo("maxWeight", 1, Integer.MAX_VALUE, 50);
			addPropertyInfo(pinfo, 1, 1, 0);
			pinfo = getPropertyInfo("icon");
			pinfo.setDefault("interface/entity/icons/i_levitate.png");
		} 
		catch (InvalidPropertyValueException e) 
		{
			DebugLog.warnWithException("Invalid property information specified for entity "+getEntityName(), e);
		}
	}
	
	/**
	 * Intitializes the target to be levitated and performs work to have it levitate. Calls
	 * super with given id in order to set necessary effect flags.
	 * @param targetToBeLevitated name of the target entity
	 */
	protected void activateSpell(String targetToBeLevitated){
		// get spell target
		levitatedEntity = localeCore.getEntityByName(targetToBeLevitated);
		
		if(levitatedEntity != null){
			// The target name is published through "activateSpell" so that the body can resolve
			// the same entity.
			setProperty("activateSpell", targetToBeLevitated);
			disableTargetGravity();
		}else{
			DebugLog.warn("Entity to levitate does not exist, "+
									targetToBeLevitated +
									", specified for "+getEntityName());
			// Returning here keeps super.activateSpell from running for a missing target.
			cancelSpell();
			return;
		}
		super.activateSpell(targetToBeLevitated);
	}
	
	/**
	 * Indicates to the mind that the spell should be stopped and any clean up
	 * work should be performed.
	 */
	protected void finishSpell(){				
		if(spellIsActive){
			// The base spell state is finished first, then gravity and rotation are restored.
			// Finally "activateSpell" is set to "f" so the body can see the spell has ended.
			super.finishSpell();
			releaseTarget();
			setProperty("activateSpell", "f");
		}
	}
	
	/**
	 * Processes entity events that are queried from the body. Calls super for
	 * other events.
	 */
	public void processEntityEvent(Event event){
		switch(event.type){
			// Only type 10 is cast to InputEvent, so that type must always carry an InputEvent.
			// Every event, type 10 included, is still passed to the base class.
			case Event.INPUT:
				applyLevitateInput((InputEvent)event);
				break;
		}
		super.processEntityEvent(event);
	}
	
   /**
	* This is the final clean up an object does before it is null and GC'd.
	* Cancels the spell and releases the target reference.
	*/
	public final void destroyed()	{
		// This calls the base cancelSpell directly, bypassing any override in this class.
		super.cancelSpell();
		levitatedEntity = null;
		super.destroyed();
	}
	
	/**
	 * Causes the target entity to defy the laws of gravity.
	 */
    private void disableTargetGravity(){
    	levitatedEntity.enableGravity(false);
	}
    
	/**
	 * Restores the natural effects of gravity to the entity.
	 */
    private void releaseTarget(){
    	if(levitatedEntity != null){
    		levitatedEntity.enableGravity(true);
    		// savedRotation is nonzero only while a rotate key is held. Applying its negation
    		// cancels the spin. For example, after key 202 is pressed, savedRotation is 40 and
    		// this applies -40.
    		localeCore.moveStop(levitatedEntity, false, theLocale.getWorldTime());
    		rotationVector[1] = -savedRotation;
    		theLocale.applyRotation(levitatedEntity, rotationVector);
    		savedRotation = 0;
    	}
	}
    
   /**
	* This method processes an input event. Depending on the input code and whether
	* its a press or release, various actions will take place.
	* @param inputEvent event needing to be processed.
	*/
    private void applyLevitateInput(InputEvent inputEvent){
		// Each release applies the opposite of its press, so a press and release pair nets zero
		// force or spin. Only index 1 of either vector is ever written, so forces and rotations
		// act on the y axis only.
		switch(inputEvent.code){
			case 200:
		   	    if(inputEvent.pressed){
		   	    	forceVector[1] = Y_AXIS_FORCE;
			   	    theLocale.applyForce(levitatedEntity, forceVector, (byte) 21);
		   	    }else{
		   	    	forceVector[1] = -Y_AXIS_FORCE;	
		   	    	theLocale.applyForce(levitatedEntity,forceVector, (byte) 21);
		   	    }
				break;
			case 201:
		   	    if(inputEvent.pressed){
		   	    	forceVector[1] = -Y_AXIS_FORCE;
			   	    theLocale.applyForce(levitatedEntity, forceVector, (byte) 21);
		   	    }else{
		   	    	forceVector[1] = Y_AXIS_FORCE;	
		   	    	theLocale.applyForce(levitatedEntity,forceVector, (byte) 21);
		   	    }
				break;
			case 202:
		   	    if(inputEvent.pressed){
		   	    	rotationVector[1] = Y_ROTATION_SPEED;
		   	    	theLocale.applyRotation(levitatedEntity, rotationVector);
		   	    	// The spin is remembered so releaseTarget can cancel it if the spell ends
		   	    	// while the key is still held.
		   	    	savedRotation = rotationVector[1];
		   	    }else{
		   	    	rotationVector[1] = -Y_ROTATION_SPEED;
		   	    	theLocale.applyRotation(levitatedEntity, rotationVector);
		   	    	savedRotation = 0;
		   	    }
		   	    break;
			case 203:
		   	    if(inputEvent.pressed){
		   	    	rotationVector[1] = -Y_ROTATION_SPEED;
		   	    	theLocale.applyRotation(levitatedEntity, rotationVector);
		   	    	savedRotation = rotationVector[1];
		   	    }else{
		   	    	rotationVector[1] = +Y_ROTATION_SPEED;
		   	    	theLocale.applyRotation(levitatedEntity, rotationVector);
		   	    	savedRotation = 0;
		   	    }
				break;
			default:
				break;
		}
	}
}
