package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.renderer.ParticleManager;
import muse.util.DebugLog;
import muse.util.particle.ParticleSystem;

/**
 * smoke grenade body, runs a smoke particle system when the grenade goes off
 */
public final class SmokeGrenadeBody extends GrenadeBody {

	/** particle system instance for grenade */
	private ParticleSystem particleSystem;
	/** particle system manager */
	private ParticleManager particleManager;
	/** index of particle system emitter */
	private int particleSystemBind = -7;
	/** rotation force vector */
	private float[] rotation = new float[3];
	/** position of entity */
	private float[] position = new float[3];
	/** duration in milliseconds */
	private long durationMillis;

	/** 
	 * initializes the particle emitter and registers the property callbacks 
	 */
	public final void initialize(){

		super.initialize();
		// The manager must be set before the forced emitter callback below, because the emitter
		// handler does nothing while the manager is null.
		particleManager = ((LocaleBody)theLocale).getParticleManager();

		getProperty("emitter").setCallback(this);
		// setup up inital emitter
		getProperty("emitter").forceCallback();
		getProperty("duration").setCallback(this);
		// Forced so that durationMillis holds the configured value even if "duration" never
		// changes.
		getProperty("duration").forceCallback();
		getProperty("rotation").setCallback(this);
		getProperty("position").setCallback(this);


	}

	/** 
	 * @return first person view animation type
	 */
	public int getFirstPersonViewType(){ return 1; }			


	/**
	 * Smoke starts only once. Condition moves from 0 to 2, so later calls fall through. Nothing
	 * happens outside a combat cell or without a projectile manager.
	 */
	void bigBadaBoom(){
		DebugLog.debugPrint("SmokeGrenade - bigbadaboom");
		
		if(projectileManager != null){
			if(getCondition() == 0){ // not smoking
				if(isInCombatCell()){			
					particleManager.playSystemAfter(particleSystemBind,durationMillis);
					this.setCondition((byte) 2);
				}
			}
		}
	}


	// smoke body specific property change updates
	protected void processPropertyChange(Property prop,String value){

		String name = prop.getName();

		if(name.equals("emitter")){
			if(particleManager != null){
				// Closes the previous system first, so a new emitter value does not leave the old
				// system open.
				particleManager.closeSystem(particleSystemBind);
				updateEmitter();
			}
		}
		else if(name.equals("duration")){
			// Converts seconds to milliseconds as a long, so 105 becomes 105000. Using 1000L keeps
			// large second counts from overflowing int.
			durationMillis = prop.getInt(this) * 1000L;
		}
		super.processPropertyChange(prop,value);
	}	

	public void processEntityEvent(Event event){

		switch(event.type){
			case Event.CONTROL:{
				switch(((ControlEvent)event).primary){
					case 4 :{

						// Control events with primary 4 stop the smoke before the parent handles
						// the event.
						particleManager.stopSystem(particleSystemBind);
						
						super.processEntityEvent(event);

						return;
					}
					default:{
						super.processEntityEvent(event);
						return;
					}
				}
			}
			default:{

				break;
			}
		}		
		super.processEntityEvent(event);

	}

	/** updates the particle emitter system 
	 */
	private void updateEmitter(){
		particleSystemBind = particleManager.openSystem( getPropertyString("emitter"));
		particleSystem = particleManager.getSystem(particleSystemBind);
		// Position and rotation are applied only when openSystem returned a non-negative bind.
		if (particleSystemBind >= 0){
			getPosition(position);
			particleSystem.setPosition(position,getCellID());
			getRotation(rotation);
			particleSystem.setRotation(rotation);
		}
	}

	public void destroyed(){

		if(particleManager != null){
			particleManager.closeSystem(particleSystemBind);
		}
		// After these are nulled, later emitter, rotation and position changes skip their particle
		// updates.
		particleManager = null;
		particleSystem = null;
		super.destroyed();

	}

	/** particle system update goes here so that the particle emitter will 
	 * move with the entity
	 */
	void processCorePropertyChange(Property prop,String value){

		// set rotation values
		if(prop.getName().equals("rotation") && particleSystem != null){
			// Keeps the emitter aligned with the entity as it turns and moves.
			getRotation(rotation);

			particleSystem.setRotation(rotation);
		}	
		// set position value
		else if(prop.getName().equals("position") && particleSystem != null){

			getPosition(position);

			// move particle system to new position
			particleSystem.setPosition(position,getCellID());
		}
		super.processCorePropertyChange(prop,value);
	}
}
