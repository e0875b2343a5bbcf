/*
 * Client-side body of the flying ball, which keeps gravity off. It binds callbacks on the emitter
 * and soundname properties and forces them at initialize so that the particle system and sound are
 * set up at once. Inventory events stop the emitter and play the sound on pickup (action 5) and
 * restart the emitter on drop (action 6). update keeps a playing emitter at the entity's position
 * and rotation each frame. destroyed closes the particle system.
 */
package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.renderer.ParticleManager;
import muse.util.DebugLog;
import muse.util.particle.ParticleSystem;

/**
 * Body side of the flying ball: runs its particle emitter and plays its
 * pickup sound.
 */
public final class FlyingBallBody extends NPCBody {
	/**
	 * -7 means no sound has been added yet. The first soundname callback passes it to removeSound
	 * before adding the real sound.
	 */
	private int soundId = -7;
	private ParticleManager particleManager;
	/**
	 * Holds -7 until bindEmitter opens a system. The code treats any negative id as having no
	 * usable emitter.
	 */
	private int emitterId = -7;
	private ParticleSystem emitter;
	private float [] rotation = new float [3];
	private float [] position = new float [3];
	/**
	 * A flying ball never falls, so gravity is turned off.
	 */
	 public void coreInitialize(Locale l){
		 super.coreInitialize(l);
		 enableGravity(false);
	 }
    public void initialize() {
        super.initialize();
        
        // Must be set before the forced emitter callback below, because processPropertyChange uses
        // particleManager.
        particleManager = ((LocaleBody)theLocale).getParticleManager();
        getProperty("emitter").setCallback(this);
        // forceCallback runs processPropertyChange for the current value, so the emitter is opened
        // and started during initialize instead of waiting for a later change.
        getProperty("emitter").forceCallback();
        
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();
        
       }
	/**
	 * Event handler -- stops the emitter and plays the sound when picked up,
	 * restarts the emitter when dropped, and keeps gravity off on control events.
	 */
	public void processEntityEvent (Event e) {
		switch (e.type) {
		case Event.INVENTORY:
			InventoryEvent invEvent = (InventoryEvent) e;
			switch (invEvent.action) {
			case 5:
				DebugLog.debugPrint(getEntityName() + ": I've been picked up by: " + invEvent.itemEntityId);
		
					// Both the id and the system object are checked, because bindEmitter can leave
					// either one unusable.
					if (emitterId >=0 && emitter != null){
						particleManager.stopSystem (emitterId);
					}
				
				// The sound plays on pickup whether or not an emitter exists.
				theLocale.playSound(soundId);
				
     	    break;
			case 6:
				DebugLog.debugPrint(getEntityName() + ": I've been dropped by: " + invEvent.itemEntityId);
				if (emitterId >=0 && emitter != null) {
						particleManager.playSystem(emitterId);
				}
			break;
			default:
  	    		break;
			}
			break;
		case Event.CONTROL:
			switch (((ControlEvent) e).primary){
    		case 4:
    		case 7:
    		case 13:
    		case 19:
    			// Each of these control codes switches gravity off again, so the ball keeps
    			// floating.
    			enableGravity(false);
    		break;

    		}
		}
		// The superclass sees every event, including the ones handled above.
		super.processEntityEvent(e);
	}
    protected void processPropertyChange(Property changedProperty, String modifier) {
        String propName = changedProperty.getName();
        
         if (propName.equals("emitter")) {
     		// Closes the current system before bindEmitter replaces emitterId, so each change of
     		// the emitter value swaps one system for another.
     		particleManager.closeSystem(emitterId);
     	
			bindEmitter();
			particleManager.playSystem(emitterId);
				
       }else if (propName.startsWith("soundname")) {
            // Drops the previous sound before adding the one named by the new trimmed value, so
            // only one sound stays bound.
            removeSound(soundId);
            String urlString = changedProperty.getString(this).trim();
            soundId = addSound(urlString);
        }
         
         super.processPropertyChange(changedProperty, modifier);
    }
    private void bindEmitter(){
    	emitterId = particleManager.openSystem(getPropertyString("emitter"));
 		emitter = particleManager.getSystem(emitterId);
 		// The system is positioned only for a non-negative id, when there is an opened system.
 		if (emitterId >= 0){
 				getPosition(position);
 				emitter.setPosition(position, getCellID());
 				getRotation(rotation);
 				// Offsets the first rotation component by -90 degrees before passing it to the
 				// emitter. For example, an entity rotation of (30, 0, 0) becomes (-60, 0, 0).
 				rotation[0] -= 90f;
 				emitter.setRotation(rotation);
 				
 		}
 			
    }
    public void update (long timeStamp) {
      // Makes the emitter follow the ball each frame, but only while it should be playing. A
      // stopped emitter, such as one stopped on pickup, is not moved.
      if (emitter != null && emitter.getShouldBePlaying() && emitterId >=0){
      		getPosition(position);
			emitter.setPosition(position, getCellID());
			getRotation(rotation);
			rotation[0] -= 90f;
			emitter.setRotation(rotation);
      }
        super.update(timeStamp);
    }
    
     public void destroyed() {
     	// particleManager may still be null if initialize never ran.
     	if (particleManager != null) particleManager.closeSystem(emitterId);
     	particleManager = null;
     	emitter = null;
         super.destroyed();
     	
     }

     
    /**
     * Utility method to return a textual description of this Body.
     */
    public String toString() {
      // Logs the emitter details as a side effect and returns the superclass text unchanged.
      if (emitter != null) DebugLog.debugPrint("\t\tFlyingBallBody " + emitter.toString());
       return super.toString();
    
    }
}
