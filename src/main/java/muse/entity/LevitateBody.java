package muse.entity;

import muse.util.DebugLog;

/**
 * An entity that simulates the 'levitate' spell. When cast on an object for
 * a specified duration, this spell moves the object into the air (by toggling
 * the effects of gravity) and allows the object to be moved around.
 * 
 */

public final class LevitateBody extends SpellBody{
	
	/** Flag is set when spell affects the local player. */
	private boolean isLocal = false;
	
	/** The entity which we will levitate. */
	private Entity levitatedEntity;
	
	/** The maximum weight of an object we can bring to the air. */
	private int maxAllowableMass;
	
	
	public void coreInitialize(Locale l){
		super.coreInitialize(l);
		// These settings match LevitateMind.coreInitialize and must be kept in step with it.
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
	

	
	public final void initialize(){
		super.initialize();
		//this switches off icons 
		hideLevitateIcons();
		getProperty("maxWeight").setCallback(this);
		// Until this forced callback runs, maxAllowableMass is 0, and validateTarget would accept
		// only targets of mass 0 or less.
		getProperty("maxWeight").forceCallback();
	}
	
	/** 
	 * Handles changes of registered properties.
	 * 
	 * @param p recently changed property
	 * @param oldValue previous value of the property
	 */
	protected void processPropertyChange(Property p, String oldValue){
		String propertyName = p.getName();
		if(propertyName.equals("maxWeight")){
			maxAllowableMass = p.getInt(this);
		}
		super.processPropertyChange(p, oldValue);
	}
	
	/** Update the levitate spell's states.
	 *
	 * @param tick current tick
	 */
	public void update(long tick){
		
		if(spellIsActive){
			if(particleSystemBind >= 0){
				// This assumes levitatedEntity is set whenever the spell is active and a particle
				// system is bound.
				levitatedEntity.getPosition(position);
				particleSystem.setAbsolutePosition(position, getCellID());
			}
			//need to update time left for ui
			if(spellDuration != 0){
				// The remaining milliseconds are converted to seconds, then 1 is added and the
				// result truncated. For duration 20000, cast at 1000 and tick 6500:
				// (20000-5500)/1000 = 14.5, +1 = 15.5, shown as 15. Half a second after expiry:
				// -0.5+1 = 0.5, shown as 0.
				spellTimeLeft =  (int)(1 + (spellDuration - (tick-spellCastStartTime))/1000f);
			}
		}				
		super.update(tick);
	}

	/**
	 * Utility method that validates if this spell body can cast a spell on given entity.
	 */
	protected boolean validateTarget(){
		// Immobile targets are rejected before mass is read. The mass limit comes from the
		// "maxWeight" property.
		return super.validateTarget() && !selectedEntity.getPropertyBool("immobile") &&
			   selectedEntity.getPropertyInt("mass") <= maxAllowableMass;	
	}
	
	/**
	 * Overrides parent class to also ask the mind to levitate the targeted entity.
	 */
	protected void castSpellNow(){
		super.castSpellNow();
		//enable target levitation
		queryMind("t|"+selectedEntity.getEntityName());
	}

	/**
	 * Sets up the necessary variables for applying the spell.
	 */
	protected void activateSpell(){
		// get spell target
		levitatedEntity = getEntityByName(getPropertyString("activateSpell"));
		
		if(levitatedEntity != null){
			startLevitation();
			if(particleSystemBind >= 0){
				levitatedEntity.getPosition(position);
				particleSystem.setPosition(position, getCellID());
				particleManager.playSystem(particleSystemBind);		
			}
		}else{
			// After this cancel, super.activateSpell below still runs.
			cancelSpell();
			DebugLog.warn("Entity to levitate does not exist, "+
									getPropertyString("activateSpell")+
									", specified for "+getEntityName());
		}
		//init spell effects
		super.activateSpell();
	}

	/**
	 * Indicates to the mind that the spell should be stopped and clean up work
	 * should be performed.
	 */
	protected void finishSpell(){				
		// The guard makes a second finish call do nothing, so the particle system and levitation
		// are stopped only once.
		if(spellIsActive){
			particleManager.stopSystem(particleSystemBind);
			stopLevitation();
			super.finishSpell();
		}
	}
	
	/**
	 * Starts the levitation process by turning off gravity, setting the hover
	 * factor, and adding the icons to the user interface.
	 */
	private final void startLevitation(){
		// isLocal must be set before showLevitateIcons, which checks it.
		if (getPropertyInt("parentEID") == ((LocaleBody)theLocale).getPlayer().getEntityID()){
			isLocal = true;
		} 
		else {
			isLocal = false;
		}		
		
		levitatedEntity.enableGravity(false);
		// stopLevitation undoes this by passing -1.0.
		levitatedEntity.setHoverFactor(0.5f);
		showLevitateIcons();
	}
	
	/**
	 * Ends the levitation process by reversing any levitation associated operations
	 * done in {@link #startLevitation()}, and removes the icons.
	 */
	private final void stopLevitation(){	
		// The null check lets destroyed() call this when no target was ever found.
		if(levitatedEntity != null) {
			levitatedEntity.enableGravity(true);
			levitatedEntity.setHoverFactor(-1.0f);
		}
		hideLevitateIcons();
	}
	
	public void destroyed(){
		// cleanup
		stopLevitation();
		levitatedEntity = null;
		super.destroyed();
	}
	
	/**
	 * Enables the icons associated with the levitate spell, indicating to the
	 * user that they are now able to manipulate the levitate entity.
	 */
	private final void showLevitateIcons(){
		// if local, change to proper icon set
		if (isLocal){
			// Windows 200 to 203 carry the same codes that LevitateMind.applyLevitateInput
			// handles.
			theLocale.getUI().canOpenWindow(this, 200);
			theLocale.getUI().canOpenWindow(this, 201);
			theLocale.getUI().canOpenWindow(this, 202);
			theLocale.getUI().canOpenWindow(this, 203);
		}		
	}
	
	/**
	 * Disables the icons associated with the levitate spell, removing all of the
	 * customized GUI controls.
	 */
	private final void hideLevitateIcons(){
		// if local, change to proper icon set
		if (isLocal){
			theLocale.getUI().tryOpenWindow(this, 200);
			theLocale.getUI().tryOpenWindow(this, 201);
			theLocale.getUI().tryOpenWindow(this, 202);
			theLocale.getUI().tryOpenWindow(this, 203);	
		}
	}
	
	public String toString(){
		String s = super.toString();
		s +=  "\nisLocal: "+ isLocal + 
				" maxAllowableMass: "+ maxAllowableMass ;
		return new String(s);
	}
	
}
