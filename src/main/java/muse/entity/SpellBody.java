package muse.entity;

import muse.client.combat.ProjectileManager;
import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.math.Vector3;
import muse.renderer.ParticleManager;
import muse.util.DebugLog;
import muse.util.particle.ParticleSystem;

/**
 * SpellBody this class takes the place of the weapon class in the
 * game world and allows a spells duration and area of effect to be set
 * and the spell can be controlled with the various flags in this class
 **/

public abstract class SpellBody extends EntityBody {

	
	/** The entity holding the spell */
	protected Entity holder;

	/** projectile manager of the locale */
	protected ProjectileManager projectileManager;

	/** the target finder of the locale */
	private TargetFinder targetFinder;

	/** particle system manager */
	protected ParticleManager particleManager;
	
	/** index of particle system emitter */
	protected int particleSystemBind = -7;
	/** particle system instance */
	protected ParticleSystem particleSystem;
	/** rotation of this item  */
	protected float[] rotation = new float[3];
	/** position of this item  */
	protected float[] position = new float[3];

	/** bind number of the crosshair texture */
	private int crosshairBind;
	/** whether the crosshair texture needs to be bound from the crosshair property */
	private boolean crosshairDirty = false;

	/** the spell's sub type */
	protected short subType;

	/** sound effect for when the spell is just being cast */
	protected int spellCastSoundBind = -7;
	/** sound effect for when the spell is active if set to loop  */
	protected int spellActiveSoundBind = -7;

	/** the amount of time the spell is active and working once the duration option is set 
	 * just ignored if duration is 0
	 */
	protected long spellDuration;

	/** the way in which the spell should find a target */
	protected byte spellAreaOfEffect;
	/** area of effect constant: the caster itself */
	public final static byte SELF = 0;
	/** a single target spell to target class constant */
	public final static byte SINGLE = 1;
	/** a multi target spell to target class constant */
	public final static byte MULTI = 2;
	/** a area target spell to target class constant */
	public final static byte AREA = 3;

	/** time the spell takes to cast in milliseconds*/
	protected long spellCastTime;

	/** the way in which the spell applies when activated */
	protected byte spellCategory;
	/**
	 * WARP and SENSES are the values for spellCategory.
	 */
	public final static byte WARP = 0;
	public final static byte SENSES = 1;

	/** the range within which a target is looked for */
	protected float spellRange;

	/** indicates if the spell requires a target to be used */
	protected boolean requiresTarget = true;

	/** if the spell has been activated and currently working */
	protected boolean spellIsActive;
	/** if the spell can be canceled, ie still  activating or if finishable*/
	protected boolean isCancelable;
	
	/** valid target entity types - bitmask for types  */
	private int targetEntityTypes;

	/** entity found using target finder that matches type collection*/
	protected Entity selectedEntity;
	/** used for ranging vector to any found entities */
	protected Vector3 rangeVector = new Vector3();
	/** used for getting the position of a target entity */
	protected int[] hitPositionInt = new int[3];
	
	/** when the spell casting started in milliseconds */
	protected long spellCastStartTime;
	/** the seconds left while the spell is active  */
	protected int spellTimeLeft;

	/** if the spell is in the process of being cast */
	protected boolean spellCastInProgress = false;
	/** whether the casting process has completed and the action is taking place*/
	private boolean castCompleted = false;
	/** whether the spell should keep looking for a valid target on update */
	private boolean findingTarget = false;
	/** whether a valid target was found that matches the required conditions of the type,range and strength*/
	private boolean targetAvailable = false;

	/**
	 * called before enter on entities in cell 
	 */
	public void initialize(){

		super.initialize();
		// The managers are fetched before the forced callbacks, because the emitter handler uses
		// particleManager without a null check.
		projectileManager = theLocale.getProjectileManager();
		targetFinder = ((LocaleBody)theLocale).getTarget();
		particleManager = ((LocaleBody)theLocale).getParticleManager();

		// The holder is read from "parentEID" here and again on pickup and drop events.
		updateHolder();

		getProperty("spellCastSound").setCallback(this);
		// load in current value if set
		getProperty("spellCastSound").forceCallback();
		getProperty("spellActiveSound").setCallback(this);
		// load in current value if set
		getProperty("spellActiveSound").forceCallback(); 
		
		getProperty("emitter").setCallback(this);
		// load in current value if set
		getProperty("emitter").forceCallback();
		
		// This callback only marks the crosshair dirty. The texture is bound in update.
		getProperty("crosshair").setCallback(this);
		// load in current value if set and set bind  before update 
		getProperty("crosshair").forceCallback();
		
		// "trigger" and "activateSpell" are not forced, so values already present do not start a
		// spell at initialization.
		getProperty("trigger").setCallback(this);
		// activate spell 
		getProperty("activateSpell").setCallback(this);
	}

	public void processEntityEvent(Event msg){
		switch(msg.type){

			case Event.CONTROL:{
				switch(((ControlEvent)msg).primary){
					case 3:{
							if(isCancelable){
							}
							break;
					}
				}
				break;
			}
			case Event.INVENTORY:{
				// inventory event received
				
				InventoryEvent invEvent = (InventoryEvent)msg;
	
				switch(invEvent.action){
					// Pickup and drop both re-read "parentEID" to refresh the holder.
					case 5:{
						DebugLog.debugPrint(getEntityName()+": I've been picked up by: "+invEvent.itemEntityId);
						updateHolder();
						break;
					}
					case 6:{
						DebugLog.debugPrint(getEntityName()+": I've been dropped by: "+invEvent.itemEntityId);						
						updateHolder();
						break;
					}				
				}				
				break;
			}
		}
		super.processEntityEvent(msg);
	}

	protected void processPropertyChange(Property prop,String value){
		
		String name = prop.getName();
		if(name.equals("trigger")){
			// Starts casting without the combat cell, target and in-progress checks made in
			// requestTrigger.
			startSpell();
		}
		else if(name.equals("activateSpell")){
			
			DebugLog.debugPrint("\tSpellBody - activateSpell processPropertyChange() received " + prop.getString(this));
			
			// "t" activates, "f" finishes and "c" cancels. Any other value also activates.
			if(prop.getString(this).equals("t")){
				activateSpell();
			}
			else if(prop.getString(this).equals("f")){
				finishSpell();
			}
			else if(prop.getString(this).equals("c")){
				cancelSpell();
			}
			else{
				activateSpell();
			}
		}
		else if(name.startsWith("spellCastSound")){
			// Releases the previous binding before binding the new sound.
			removeSound(spellCastSoundBind);
			spellCastSoundBind = addSound(prop.getString(this).trim());
		}
		else if(name.startsWith("spellActiveSound")){
			removeSound(spellActiveSoundBind);
			spellActiveSoundBind = addSound(prop.getString(this).trim());
		}
		
		// update particle emitter 
		else if(name.equals("emitter")){
			// Closes the old system before opening the new one.
			particleManager.closeSystem(particleSystemBind);
			updateParticleSystem();			
		}
		else if(name.equals("crosshair")){
			crosshairDirty = true;
		}
		super.processPropertyChange(prop,value);
	}
	/** updates the particle emitter system 
	 */
	private void updateParticleSystem(){
		particleSystemBind = particleManager.openSystem(getPropertyString("emitter"));
		particleSystem = particleManager.getSystem(particleSystemBind);
	}


	/** updates the crosshair, the target and the casting and activity state of the spell */
	public void update(long now){
		super.update(now);

		if(crosshairDirty){
			// now set crosshair
			if(getPropertyString("crosshair").length() > 0){
				crosshairBind = theLocale.bindTexture(getPropertyString("crosshair"));
			}
			crosshairDirty = false;
		}
		
				
		if(findingTarget){			
			// The target is re-evaluated on every update while finding is on.
			targetAvailable = validateTarget();
		}


		// Uses a strict comparison. Example: started at 10000 with a cast time of 1500, the cast
		// completes at the first update after 11500.
		if(spellCastInProgress && (now - spellCastStartTime > spellCastTime)){				
			spellCastInProgress = false;
			castSpellNow();
		}

		if(spellIsActive && (spellDuration != 0)){	
			// Time is measured from activateSpell. Example: duration 10000 with 2500 elapsed gives
			// 1 + 7.5, which truncates to 8.
			spellTimeLeft = (int) (1 + ((spellDuration - (now - spellCastStartTime))/1000.f));							
		}																		
	}

	/** adds the given entity type to the collection of entity types available as valid targets 
	* @param type the type number, based on the bitmask in {Entity}
	*/
	public void addTargetEntityType(int type){

		// Types only accumulate. A mask of 0 accepts any entity in isEntityValidTarget.
		targetEntityTypes |= type;
	}

	/** Get the time left in seconds if the spell has a duration */
	public int getTimeLeft(){

		// Only an active spell targeting the caster itself reports time. Every other case returns
		// -1.
		if((spellAreaOfEffect == SELF) && spellIsActive){
			return spellTimeLeft;
		}

		return -1;
	}

	/** set the parent body as entity for holder */
	private final void updateHolder(){
		
		holder = ((LocaleCore)theLocale).getEntity(getPropertyInt("parentEID"));
		
	}

	/** triggered when the spell is used to activate or deactivate the spell */
	public void requestTrigger(int type,int code){

		if(projectileManager != null && isInCombatCell()){

			 // While the spell is active, a trigger asks the mind to finish it, but only if it is
			 // cancelable.
			 if(!spellIsActive){
			 	// A new cast is blocked until activateSpell or cancelSpell clears castCompleted.
			 	if(!spellCastInProgress && !castCompleted){
					if(targetAvailable){
						startSpell();
					}
					else{	
						DebugLog.debugPrint("No valid spell target available within spell range.");
					}
				}
				else{
					DebugLog.debugPrint("Spell casting already in progress.");
				}
			}
			else if(isCancelable){
			// finish the pending activated spell
				queryMind("f|");
			 }
		}
		else{
			DebugLog.debugPrint(localeCore.getCellList()[getCellID()].name + " is a no combat zone or combat is disabled."); 
		}
	}

	/** starts the casting process of the spell, the spell can be canceled 
	 * during this period if it has a cancelable flag 
	 */
	protected void startSpell(){
	
		spellCastStartTime = theLocale.getWorldTime();
		
		// Target search stops during casting, and a new cast needs a fresh valid target.
		findingTarget = false;
		targetAvailable = false;
		
		spellCastInProgress = true;

		// With a duration, the cast sound loops until castSpellNow stops it.
		if(spellDuration == 0){
			theLocale.playSound(spellCastSoundBind);
		}
		else{
			theLocale.playSoundLoop(spellCastSoundBind,true);
		}
	}

	/** real action code for casting a spell */
	protected void castSpellNow(){

		// Completing the cast does not activate the spell. Activation comes through the
		// "activateSpell" property.
		castCompleted = true;

		if(spellDuration != 0){
			theLocale.playSoundLoop(spellCastSoundBind,false);
		}
	}

	/** activate the spell, target has been found */
	protected void activateSpell(){

		// Restarts the clock so that spellTimeLeft counts the duration from activation.
		spellCastStartTime = theLocale.getWorldTime();

		spellIsActive = true;
		castCompleted = false;
		findingTarget = true;
		if(spellDuration != 0){
			theLocale.playSoundLoop(spellActiveSoundBind,true);
		}
	}

	/** cancel the spell */
	protected void cancelSpell(){

		// stop spell
		if(theLocale != null){
			theLocale.stopSound(spellCastSoundBind);
			theLocale.stopSound(spellActiveSoundBind);
		}
	
		// Cancelling leaves spellIsActive as it is.
		spellCastInProgress = false;
		castCompleted = false;
		findingTarget = true;

		DebugLog.debugPrint("\tSpellBody - cancel spell() called");
	}

	/** finish spell and set active flag to false */
	protected void finishSpell(){

		if(spellDuration != 0){
			theLocale.playSoundLoop(spellActiveSoundBind,false);
		}

		spellIsActive = false;		
		

		DebugLog.debugPrint("\tSpellBody - finish spell() called");

		// reset spell values
		spellTimeLeft = 0;

	}

	/** returns whether a valid target is available and stores
	 * the selected target entity if one is found.
	 */
	protected boolean validateTarget(){

		// Stays null when no target is found, and also when no target is required.
		selectedEntity = null;
		boolean found = false;	

		if(projectileManager != null){
		 	if(isInCombatCell()){
		 		if(requiresTarget){

					// The target finder's current target must be valid and inside a combat zone.
					if(targetFinder.isTargetValid() && targetFinder.isTargetInCombatZone()){
				
						Entity testValue = targetFinder.getTargetEntity();

						// check for a target of a valid type
						if(testValue != null && isEntityValidTarget(testValue)){
							selectedEntity = testValue;
							found = true;
							rangeVector = targetFinder.getRangeVector();

							targetFinder.getPositionInt(hitPositionInt);
						}
					}			
				}
				// no target required period
				else{
					found = true;
				}			
			}
		}

		return found;
	}

	/** finds if the specified entity is of a type that matches the
	 * collection of entity types the spell is able to target
	 * @param potentialVictim the entity we want to test for as a valid target
	 * @return true if we can select the entity as a target
	 */
	private boolean isEntityValidTarget(Entity potentialVictim){

		// An empty mask accepts any entity.
		if(targetEntityTypes != 0){
			
			if(!potentialVictim.isType(targetEntityTypes)){
				
				return false;
			 }
		 }

		return true;
	}

	/** get the bind number for the cross hair image */
	public final int getCrosshairBindNumber(){
		return crosshairBind;
	}


	/** set the spell's sub type */
	protected final void setSubType(short type){

		subType = type;

	}

	/** returns the spell's sub type */
	public final short getSubType(){ return subType; }

	/** @return pointer to named entities if found on localecore
	 * else null if none found by that specified name */
	 protected Entity getEntityByName(String name){

		return localeCore.getEntityByName(name);
	 }

	 

	/** @return first person view animation type
	*/
	public int getFirstPersonViewType(){ return 5; }
	
	/** whether a valid target is available */
	public boolean isTargetAvailable(){return targetAvailable;}

	/** returns true if the selected target entity is immobile*/
	protected boolean isTargetEntityImmobile(){return selectedEntity.getPropertyBool("immobile");}

	public void nowCurrentItem(boolean isCurrent){
		
		// Only the player's own spell changes the shared target finder range and target search.
		if(getPropertyInt("parentEID") == ((LocaleBody)theLocale).getPlayer().getEntityID()){

			if(isCurrent == true){
				((LocaleBody)theLocale).getTarget().setRange(spellRange);
				findingTarget = true;
			}
			else{
				((LocaleBody)theLocale).getTarget().restoreDefaultRange();
				findingTarget = false;
			}
		}
	}

	public void destroyed(){
		if(particleManager != null){
			// The emitter and both sounds are released before the references are dropped.
			particleManager.closeSystem(particleSystemBind);
		}

		removeSound(spellCastSoundBind);
		removeSound(spellActiveSoundBind);

		holder = null;
		projectileManager = null;
		particleManager = null;
		particleSystem = null;

		targetFinder = null;
		selectedEntity = null;
		super.destroyed();
	}

	/** debug description of the spell state
	 */
	public String toString(){

		String message = "Target Available: "+targetAvailable+"\tSpell Cast In Progress: "+spellCastInProgress +
					     " Spell Is Active: "+spellIsActive + " Target required: "+requiresTarget 
						+" startFindingTarget: "+findingTarget;

		return (new String(super.toString()+"\n"+message));
	}
}
