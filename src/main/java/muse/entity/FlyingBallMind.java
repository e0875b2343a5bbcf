/*
 * Server-side mind of the flying ball. It declares the scoreboard, score, sound and emitter
 * properties that FlyingBallBody binds to, and sets defaults for collision type, icon, mass and
 * skin. It keeps gravity off on initialize and on some control events. When a player picks the
 * ball up (action 5), it adds scorePoints to team 0 on the named scoreboard entity.
 */
package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Mind side of the flying ball: awards score when it is picked up.
 */
public final class FlyingBallMind extends NPCMind {
    /**
     * A flying ball never falls, so gravity is turned off.
     */
     public void coreInitialize(Locale l){
         super.coreInitialize(l);
         // Gravity is switched off once at initialize and again by the control cases in
         // processEntityEvent.
         enableGravity(false);
     }
    public void initPropertyInfo(){
        super.initPropertyInfo();
        PropertyInfo info = null;
            try{
            addPropertyInfo(new PropertyInfo("scoreboard", (byte) 10, this, ""), 
            1, 1, 0);
            // Points awarded on pickup: from 0 up to Integer.MAX_VALUE, default 150.
            addPropertyInfo(new PropertyInfo("scorePoints", 0 , Integer.MAX_VALUE, 150), 
                1, 1, 0);
            addPropertyInfo( new PropertyInfo("soundname", 0, Integer.MAX_VALUE, ""), 
                1, 1, 0);
            // The body reads soundname and emitter through callbacks, so both must be declared
            // here.
            addPropertyInfo( new PropertyInfo("emitter", 0, Integer.MAX_VALUE, ""), 
                                1, 1, 0);
            
            
            info = getPropertyInfo("collisionType");
            info.setDefault(new Integer(2));
            info = getPropertyInfo("icon");
            info.setDefault("interface/entity/icons/i_ball.png");
            
            info = getPropertyInfo("mass");
            info.setDefault("15");
            
            info = getPropertyInfo("skin");
            info.setDefault("Ball");
            
        }catch(InvalidPropertyValueException e){
            DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
        }
            
            
    }
     
    /**
     * Event handler -- awards the score points when picked up and keeps
     * gravity off on control events.
     */
    public void processEntityEvent (Event e) {
    	switch (e.type) {
    	case Event.INVENTORY:
    		InventoryEvent invEvent = (InventoryEvent) e;
    		switch (invEvent.action) {
    		case 5:
    			DebugLog.debugPrint(getEntityName() + ": I've been picked up by: " + invEvent.itemEntityId);
    			// The score is awarded on every pickup, so picking the ball up again scores again.
    			awardScore(getPropertyInt("scorePoints"));
    			break;
    		case 6:
    			DebugLog.debugPrint(getEntityName() + ": I've been dropped by: " + invEvent.itemEntityId);
    			break;
    		default:
				break;
    		}
    		break;
    	case Event.CONTROL:
			switch (((ControlEvent) e).primary){
    		case 4:
    		case 7:
    		case 19:
    			enableGravity(false);
    		break;
       		
    		}
		}
    	super.processEntityEvent(e);
    }
    
    
   private final void awardScore(int points) {
     	// Nothing is awarded when no scoreboard name is set or when points is 0. For example, the
     	// default 150 points with the scoreboard name empty gives no score.
     	if (getPropertyString("scoreboard").length() > 0 && points > 0){
     		Entity scoreboard = ( (LocaleMind) theLocale).getEntityByName(getPropertyString("scoreboard"));
     		if (scoreboard == null){
     			Log.logWarning("The scoreboard entity, " + getPropertyString("scoreboard") + 
     					", specified in the " + getEntityName() +  " flying ball, does not exist.");
     		}else if (scoreboard.isType(4194304)){
    				((ScoreboardMind)scoreboard).updateScore(0, points);
     	    }else{
     			Log.logWarning("The entity, " + getPropertyString("scoreboard") + 
     					", specified in the " + getEntityName() +  " flying ball, is not a scoreboard.");
     	    }
     		
     	}
     }
     
    
}
