/*
 * Server-side goal. It adds two entity types, declares sound, scoreboard, team and effect
 * properties, and defaults to immobile with collision type 4. A motion event with an entity target
 * of type 4096 adds that target's scorePoints to the goal's team on the named scoreboard, at most
 * once per cooldown. score offers the same award to callers outside this class. Each award sets
 * doFx, which makes GoalBody play its sound.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;
import muse.util.Log;

public final class GoalMind extends EntityMind {
   // Minimum time in milliseconds between two scores from collisions.
	private static final long collisionCooldown = 1000;
	/**
	 * Starts at 0, so the first collision scores once world time passes 1000 ms.
	 */
	private long lastScoreTime = 0;
    public final void coreInitialize(Locale l){
           super.coreInitialize(l);
           addEntityType(8388608);
           addEntityType(16);
           enableSound();
        
    }

    public void initPropertyInfo(){
    	super.initPropertyInfo();
     	
        PropertyInfo info = null;
            try{
            addPropertyInfo( new PropertyInfo("soundname", 0, Integer.MAX_VALUE, ""), 
                    1, 1, 0);
            addPropertyInfo(new PropertyInfo("scoreboard", (byte) 10, this, ""), 
            		1, 1, 0);
            // Team whose score this goal updates on the scoreboard.
            addPropertyInfo(new PropertyInfo("teamNumber", 0, 10, 0), 
                    1, 1, 0);
            
            // doFx carries no data of its own; setting it is the signal GoalBody reacts to.
            addPropertyInfo(new PropertyInfo("doFx", false), 1, 1, 16);
              
            info = getPropertyInfo("immobile");
            info.setDefault(new Boolean(true));
            
            info = getPropertyInfo("collisionType");
            info.setDefault(new Integer(4));
            
            }catch(InvalidPropertyValueException e){
                DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
            }
            
    }

	public void processEntityEvent(Event e){
		switch (e.type){
		case Event.MOTION:
			DebugLog.debugPrint("GoalMind: got a collision!");
			MotionEvent motion = (MotionEvent)e;
			// Example: if the last score was at 5000 ms, a collision at 5800 ms gives a gap of
			// 800, which is not above 1000, so it is ignored. A collision at 6001 ms scores.
			if (motion.hasEntityTarget && motion.targetEntity.isType(4096) 
					&& theLocale.getWorldTime() - lastScoreTime > collisionCooldown){
				awardScore(motion.targetEntity.getPropertyInt("scorePoints"));
				// The time is updated only when a score is awarded, so ignored collisions do not
				// extend the cooldown.
				lastScoreTime = theLocale.getWorldTime();
			}
			break;
		default:
			break;
		}
	super.processEntityEvent(e);
	}
	   
     
    /**
     * Gives a caller outside this class the same award path as collisions, but without the
     * cooldown check.
     */
    public final void score(int points){
    	awardScore(points);
    }
    private final void awardScore(int points) {
      String scoreBoardName = getPropertyString("scoreboard");
      Entity scoreboard = ( (LocaleMind) theLocale).getEntityByName(scoreBoardName);
      if (scoreboard == null){
    		Log.logWarning("The scoreboard entity, " + scoreBoardName + 
    					", specified in the " + getEntityName() +  " goal, does not exist.");
    	}else if (scoreboard.isType(4194304)){
    			// Set before the score update and only when the target really is a scoreboard, so
    			// the effect plays only for valid awards.
    			setProperty("doFx", true);
    			ScoreboardMind sb = (ScoreboardMind)scoreboard;
    			// teamNumber is limited to the range 0 to 10, default 0.
    			sb.updateScore(getPropertyInt("teamNumber"), points);
     		}else{
    			Log.logWarning("The entity, " + scoreBoardName + 
    					", specified in the " + getEntityName() +  " goal, is not a scoreboard.");
     		}
     	}
}
