/*
 * Runs one chase of the player for the residence machine. execute registers for event types 5, 12
 * and 45, takes the first type 1 entity as target and starts a give-up timer. Entering 20001 or
 * 30000 builds a path request toward the target and queues the PathFinder sub-task with AIManager.
 * A List result moves to 20006, where the NPC runs along the waypoints, and reaching the final
 * waypoint requests a new path. Events 5, 12 and 45 are checked in every task state and can end
 * the chase with a result such as "CAPTURED". Changes into 10003, -10000, -9999 or 20000 notify
 * the listener, and update re-paths from 30000 and checks the timer.
 */
package media.prod.kvs.ai.residence;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.locale.Collision;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathFinder;
import muse.server.a.path.PathRequest;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**
 * Goal that chases the player.
 * Task states: 20001 TASK_GET_PATH, 20006 TASK_REACH_WAYPOINT,
 * 30000 SCHEDULE_TASK_GET_PATH; event 20012 is TASK_FINAL_WAYPOINT_REACHED
 * and 10003 is AI_DECISION_CONTROL_COMPLETED.
 */
public class GoalChase extends Behavior {
  	private final int DEFAULT_PRIORITY       = 0;
  	
  	/**
  	 * Used as the mode for startMoving and setPath, and also handed to ChaseMovementHandler as its
  	 * path name.
  	 */
  	private String  movementMode      	   	 = "RUN";
  	
  	private String  pendingTarget;
  	  	
    // temp vars
    private float[]        myPosition           = new float[3];
    /**
     * Scratch vectors overwritten by several methods, so their values do not survive between
     * calls; only index 1 of rotation is changed when turning around.
     */
    private float[] 	   rotation			  = new float[3];
    private float[]	   	   targetPosition       = new float[3];
    private float[]	       eyePosition          = new float[3]; 
    
    private long      	   lastMoveTime;
    private final long 	   CHASE_TIMEOUT_MS    = 20 * 1000L;
    
    private long      	   stateStartTime;
    /**
     * 2000 ms: how long update waits in 30000 before requesting a fresh path.
     */
    private final long 	   REPATH_INTERVAL_MS  = 2 * 1000;
    
    private Vector         entityBuffer                    = new Vector(200);
    
    private long lastCheckTime;    
     
    private List pathWaypoints = null;
    
    /**
     * Game time of execute, used by update as the start of the give-up window. It is set to 0 once
     * that window has been handled, so the check runs once per execute.
     */
    private long lastSightTime;
    
    /**
     * 5000 ms window; when it ends, update either reports a capture or gives up, depending on
     * isLineOfSightBlocked.
     */
    private final long LOSE_TARGET_MS = 5000L;
    
    /**
     * Reused by every checkRay call; unloadLocale replaces it.
     */
    private Collision rayResult = new Collision();

    /**
     * Constructor. Initializes this GoalChase.
     *
     */
    public GoalChase(Entity owner, LocaleCore locale, AIEventListener listener) {
    	this.owner = owner;    	
    	this.listener = listener;
    	this.event = new AIEvent();
        pathRequest = new PathRequest();
        pathWaypoints = new ArrayList();
      	// The movement handler is given the single state 20006 and the word "_trap_" to skip.
      	// setFlag(true) is expected to turn on the flag ChaseMovementHandler checks, so it
      	// re-plans in onSetPath and onStopMoving instead of deferring to its base class.
      	int[] states = {20006};
    	List interruptWords = new ArrayList();
    	interruptWords.add("_trap_");
    	this.motion = new ChaseMovementHandler(this, this.owner, locale, states, interruptWords, this.movementMode); 
    	this.motion.setFlag(true);
        initialize(locale);    
        
    } // Constructor
 
    /**
     * Initialization for this GoalChase. Creates appropriate tasks.
     */
    public void initialize(LocaleCore locale) {
    	super.initialize(locale);
    	// findSubTask returns subTasks.get(0) for the path states, so this PathFinder must be the
    	// first sub-task.
    	addSubTask(new PathFinder(owner, locale, this));    	
    } // initialize()
    
    /**
     * Registers for events, picks the player as target and executes this GoalChase.
     * 
     * @param caller - caller
     * @param context - passed on to super
     * 
     */   
    public void execute(Object caller, Object context) {   
    	// These are the three world event types that stateTransition forwards to
    	// onNpcPositionUpdate (5), onProjectileHit (12) and onEntityProximity (45).
    	locale.registerForEvent(this, 5, 0);
    	locale.registerForEvent(this, 12, 0);
    	locale.registerForEvent(this, 45, 0);
        
        DebugLog.debugPrint("(" + owner.getEntityName() + ") " + this.getName() + ".execute: previous state: " + state);
        locale.getEntitys(entityBuffer);
        // target keeps the first entity of type 1; the buffer is cleared afterwards for the next
        // scan.
        for (int i = 0 ; i < entityBuffer.size(); i++) {
        	target = (Entity)entityBuffer.get(i);
        	// type 1 is the player
        	if (target.isType(1)) {
        		int count = entityBuffer.size();
        		break;
        	}
        }
        entityBuffer.clear();
        // Starts the give-up window checked by update.
        lastSightTime = TimeKeeper.getGameTime();
        super.execute(caller, context);
        
    }  // execute() 
      
    public void unloadLocale(boolean now) {      
    	// Drops the target and path and swaps in a fresh Collision before the base class unloads.
    	this.target = null;
    	this.pathWaypoints.clear();
    	this.rayResult = new Collision();
        super.unloadLocale(now);      
    } // unloadLocale()
        
    /**
     * Handles state transitions for this GoalChase based on the given WorldEvent and
     * state
     * 
     * @param wEvent
     *            - WorldEvent that requires processing
     * @param eventType
     *            - type of WorldEvent to process.
     * @param context - extra data for the transition.
     * 
     * @return int - state ID for this GoalChase's new state based on all processing
     */
    public int stateTransition(WorldEvent wEvent, int eventType,
        Object context) {
    	int oldState = state;
    	
    	// An event's own type overrides eventType; update passes a null event, so its eventType is
    	// used directly.
    	int type = eventType;
        if (wEvent != null) {
        	type = wEvent.getType();
        }
        
        NPCMind npcMind = (NPCMind)owner;   
        boolean stateSet = false;        
        
        // -10000, -9999 and 10002 are accepted from any state and skip the per-state handling
        // below.
        switch(type) {
            case -10000:               
            case -9999:
            case 10002:  
                enterState(type, context);
                stateSet = true;
                break;
        }
        
        if (!stateSet) {
            switch(state) {
	            case -10000:               
	            case -9999:
	            // In these states everything goes to the base class, with the context dropped.
	            case 10001:  
	                return super.stateTransition(wEvent, eventType, null);
    	
	            case 10000:
	            case 10002:                  
	            case 10003:
	                // From an idle or finished state, only 10001 restarts the chase, by requesting
	                // a path.
	                switch(type) {
	                    case 10001:
	                    	enterState(20001, context); 
	                        break;
	                }
	                break;
	                
	            case 20001:
	                switch(type) {	
	                	case 5:
	                		onNpcPositionUpdate(wEvent);
	                		break;
	                		
	                   	case 12:
	                  		onProjectileHit(wEvent);
	                  		break;
	                  		
	                	case 45:
	                  		onEntityProximity(wEvent);
	                  		break;
	                    
	                    // A List context means the path task delivered waypoints, so the NPC
	                    // starts moving; any other context ends the goal with that context as its
	                    // result. Example: update's 10003 with "CAPTURED" in this state ends the
	                    // chase with "CAPTURED".
	                    case 10003:                    	
	                		if (context instanceof List) {
	            				enterState(20006, context);	                			
	                		} else {	                                    		
		                		enterState(10003, context);       
	                		}
		                	break;	                	
	            			
	                    // Turns index 1 by 180 degrees and wraps it: 270 becomes 450, then 90. The
	                    // NPC then waits in 30000 until update re-paths.
	                    case 20000:
	                    	// turn around and schedule a new path
	                    	owner.getRotation(rotation);
	                    	rotation[1] += 180.0f;
	                    	if (rotation[1] > 360.0f) {
	                    		rotation[1] -= 360.0f;
	                    	}
	                    	npcMind.steer(200, rotation[1]);
	                    	enterState(30000, context);
	                    	break;
	                    
	        			// enterState halts the NPC for 20011 and leaves the state at 30000.
	        			case 20011:
	                		enterState(type, context);
	                    	break;                  	
	        			
	                    default:
	                    	DebugLog.warnWithException("(" + owner.getEntityName() 
	                    			+ ") Unhandled state transition - goalState: " 
	                    			+ state + " (TASK_GET_PATH) eventType: " + type, new Throwable());
	                    	break;
	                }
	                break;	 
	                
	            case 20006:
	                switch(type) {	
	                	case 5:
	                		onNpcPositionUpdate(wEvent);
	                		break;
	                		                		
	                   	case 12:
	                  		onProjectileHit(wEvent);
	                  		break;
	                  		
	                	case 45:
	                  		onEntityProximity(wEvent);
	                  		break;
	                   		
	                    // While moving, any 10003 ends the goal with its context, whether a list
	                    // or not.
	                    case 10003:        
	                		DebugLog.debugPrint(this.owner.getEntityName() + " " + this.getName() + " TASK_REACH_WAYPOINT - eventType AI_DECISION_CONTROL_COMPLETED - " + context);	
	                		enterState(10003, context);	                	    	
	                		break;
	                
	                    case 20001:
	                    	enterState(type, context);	
	                		break;
	                		
	                    case 20011:
	                    	enterState(type, context);	
	                		break;
	                		
	                    // Reaching the last waypoint requests a new path from the current position
	                    // to wherever the target is now.
	                    case 20012:
	                    	DebugLog.debugPrint(this.owner.getEntityName() + " " + this.getName() + " TASK_REACH_WAYPOINT - eventType TASK_FINAL_WAYPOINT_REACHED");
		                	enterState(20001, context);
	                		break;	                    
	                    
	                    default:
	                    	DebugLog.warnWithException("(" + owner.getEntityName() 
	                    			+ ") Unhandled state transition - goalState: " 
	                    			+ state + " (TASK_REACH_WAYPOINT) eventType: " + type, new Throwable());
	                    	break;	                
	                }	                
	                break;

	            case 20011:
	                switch(type) {	
	                	case 5:
	                		onNpcPositionUpdate(wEvent);
	                		break;
	                		
	                   	case 12:
	                  		onProjectileHit(wEvent);
	                  		break;
	                  		
	                	case 45:
	                  		onEntityProximity(wEvent);
	                  		break;
	                  		
	                    case 10003:
	                    	enterState(10003, context);
	                        break;
	                        
	                    case 20011:
	                    	enterState(type, context);
	                    	break;
	                    	
	                    default:
	                    	break;
	                }
	                break;

	            case 30000:       
	            	switch(type) {	       
	                	case 5:
	                		onNpcPositionUpdate(wEvent);
	                		break;
	                		
	                   	case 12:
	                  		onProjectileHit(wEvent);
	                  		break;	                		
	                  		
	                	case 45:
	                  		onEntityProximity(wEvent);
	                  		break;
	            		           		
	                    // Same outcomes as in 20001; 20001 here is how update's timer starts the
	                    // next path.
	                    case 10003:
	                		if (context instanceof List) {
	            				enterState(20006, context);	                			
	                		} else {	                                    		
		                		enterState(10003, context);       
	                		}
	                        break;
	                        
	                    case 20000:
	                    	// turn around and schedule a new path
	                    	owner.getRotation(rotation);
	                    	rotation[1] += 180.0f;
	                    	if (rotation[1] > 360.0f) {
	                    		rotation[1] -= 360.0f;
	                    	}
	                    	npcMind.steer(200, rotation[1]);
	                    	enterState(30000, context);
	                    	break;
	                                    
	                    case 20001:    
	                    	enterState(20001, context); 
	        	        	break;        
	            		
	                    case 20011:	                    
	                		enterState(type, context);	                    	
	                		break;	 
	                		
	                    default:
	                    	DebugLog.warnWithException("(" + owner.getEntityName() 
                    			+ ") Unhandled state transition - goalState: " 
                    			+ state + " (SCHEDULE_TASK_GET_PATH) eventType: " + type, new Throwable());
	                    	break;	
	            	}
	            	break;
	          
	            default:
	                // With no WorldEvent there is no subtype, so -9999 is logged in its place.
	                int subType = -9999;
	                if (wEvent != null) {
	                	subType = wEvent.getSubType();
	                }            
	        
	            	DebugLog.warnWithException("Unhandled state transition - goalState: " + state 
	            			+ " eventType: " + type + " subType: " + subType, new Throwable());	                
	            	break;
	        }   
        }
        
        // Only changes into these four states are reported. event.set takes the old state, the new
        // state and options, which enterState fills on 10003, e.g. "BEDROOM" after a hit of
        // subtype 15 at eye height.
        if (this.state != oldState && listener != null) {
	    		switch(this.state) {
		    		case -10000:
		    		case -9999:
		    		case 10003:
		    		case 20000:		    		
		    			event.set(oldState, state, options);
		        		listener.processAIEvent(event); 
		        		break;
		    	}
	    }
        return state;
    }
    
    protected PathTask findSubTask(int eventType) {
    	// Both path-requesting states share the one PathFinder; every other state has no sub-task.
    	switch(eventType) { 
	        case 20001:           	
	        case 30000:
	            return (PathTask)subTasks.get(0);
    	}
    	return null;
    }    
 
    /**
     * Based on the state of this GoalChase, determine the appropriate tasks and start
     * them.
     *
     * @param eventType - State required to determine correct tasks to perform.
     * @param context - Extra information or null.
     *
     */
    private void enterState(int eventType, Object context) {
    	NPCMind npcMind = (NPCMind)owner;        
      	
    	// The old state's sub-task is stopped before the state changes, so moving from 30000 to
    	// 20001 stops the PathFinder and queues it again.
    	PathTask lastTask = findSubTask(state);
    	if (lastTask != null) {
    		lastTask.stop();
    	}    	
    	setState(eventType); 
    	PathTask currTask = findSubTask(state);
    	if (currTask != null) {		            	
	        switch(state) {
	            case 20001:             	          
	            	// computePath reads the target's current position, so execute must have set
	            	// target first. The waypoint list is cleared before it is passed to addTask,
	            	// and stateStartTime restarts the re-path timer.
	            	computePath(pathRequest);
	            	
	            	pathWaypoints.clear();
	            	stateStartTime = TimeKeeper.getGameTime();
	            	// the second argument will decide whether to execute the task in this thread,
	            	// or run it in AIManager's thread
	                if (!AIManager.getInstance().addTask(currTask, currTask.executeInCurrentThread(), pathRequest, pathWaypoints)) {
	                	// A refused task is only logged; the state stays 20001, and update
	                	// re-paths only from 30000.
	                	DebugLog.debugPrint("(" + owner.getEntityName() + ") " + this.getName() + ".doTask: state=" + eventType 
	                			+ " task=" + currTask.getName() + "@" + currTask.hashCode() 
	                			+ " NOT added to AIManager task queue!");
	                }	              	
	                break;
	                
	            // Same request as 20001; update re-enters 20001 from here every
	            // REPATH_INTERVAL_MS.
	            case 30000:
	            	computePath(pathRequest);
	            	
			       	pathWaypoints.clear();
			       	stateStartTime = TimeKeeper.getGameTime();
			       	// the second argument will decide whether to execute the task in this thread,
			       	// or run it in AIManager's thread
			        if (!AIManager.getInstance().addTask(currTask, currTask.executeInCurrentThread(), pathRequest, pathWaypoints)) {
			        	DebugLog.debugPrint("(" + owner.getEntityName() + ") " + this.getName() + ".doTask: state=" + eventType 
			        			+ " task=" + currTask.getName() + "@" + currTask.hashCode() 
			        			+ " NOT added to AIManager task queue!");
			        }
	                break;
	            }                
        } else {
            switch(state) {   
            	case 10003:
            		// keep the result for the listener
            		options = context;
            		break;
            		
	            // setPath uses pathWaypoints, the list handed to addTask, rather than the context.
	            case 20006:
	            	DebugLog.debugPrint(this.owner.getEntityName() + " " + this.getName() + " doTask - TASK_REACH_WAYPOINT");
	            	npcMind.startMoving(movementMode, 1, TimeKeeper.getGameTime());
	            	this.lastMoveTime = TimeKeeper.getGameTime();
	            	npcMind.setPath(pathWaypoints, this.movementMode, true);
	                break;
	                
	            case 20011:             	
	            	// context must be a String here, since it is cast for stopMoving.
	            	// setState(30000) bypasses enterState, so no task is queued; update's timer
	            	// requests the next path after 2000 ms.
	            	npcMind.stopMoving((String)context, false, TimeKeeper.getGameTime());
	            	this.setState(30000); 
	            	this.lastMoveTime = TimeKeeper.getGameTime();
	            	this.stateStartTime = TimeKeeper.getGameTime();
	            	break;

            } 
        }    	     

    }   
 
    /**
     * Figures out the path to follow.
     *
     */    
    private void computePath(PathRequest pathRequest) {    	
    	NPCMind npcMind = (NPCMind)owner;
    	
        // The lowest positions of both entities become the endpoints; they are stored on the NPC
        // and read back for the request.
        this.owner.getLowestPosition(myPosition);
    	this.target.getLowestPosition(targetPosition);
    	
    	npcMind.setDepartWP(myPosition);
        npcMind.setDestWP(targetPosition);
        
        pathRequest.setEndpointsWithDetour(npcMind.getDepartWP(), npcMind.getDestWP(), target, true);  
        
    } // computePath() 

    
    private void onNpcPositionUpdate(WorldEvent npe) { 		
		// get local distance from self 
		this.owner.getPosition(myPosition);
		// Squared distances compare the same way as real ones, so no square root is needed.
		float selfDistance = AIManager.getInstance().distanceSq(myPosition, npe.pos);			
		
		// get local distance from the other npc 
		Entity target = null;
		// The other NPC is found by fixed names; for any owner not named npc01, npc01 is the
		// rival.
		if (owner.getEntityName().equals("npc01")) {
			target = locale.getEntityByName("npc02");
		} else {
			target = locale.getEntityByName("npc01");
		}
		target.getPosition(targetPosition);
		float targetDistance = AIManager.getInstance().distanceSq(targetPosition, npe.pos);	
		
		// the player's cell decides which npc counts as the closer one
		Entity player = locale.getEntityByName(npe.paramG);
		String playerCell = AIManager.getInstance().getStringProperty(player, "cell");
		// A player cell beginning "at" makes npc02 the nearer NPC and "bs" makes npc01 nearer,
		// whatever the measured distances; otherwise the distances decide. Example: owner npc01
		// with cell "bs..." gets 0 against 1000, so it sets "triggered" to "false".
		if (playerCell.startsWith("at")) {
			if (owner.getEntityName().equals("npc02")) {
				selfDistance = 0.0f;
				targetDistance = 1000.0f;
			} else {
				selfDistance = 1000.0f;
				targetDistance = 0.0f;
			}
		} else if (playerCell.startsWith("bs")) {
			if (owner.getEntityName().equals("npc01")) {
				selfDistance = 0.0f;
				targetDistance = 1000.0f;
			} else {
				selfDistance = 1000.0f;
				targetDistance = 0.0f;
			}
		}
		if (selfDistance < targetDistance) {
			AIManager.getInstance().setProperty(player, "triggered", "false");
		}
	} // onNpcPositionUpdate()
    
    private void onEntityProximity(WorldEvent worldEvent) {
		// Only proximity reports naming this NPC in paramA count; the other entity is found by the
		// name in paramG.
		if (worldEvent.paramA == owner.getEntityID()) {	         
        	Entity entity = locale.getEntityByName(worldEvent.paramG);
        	
        	// A closed rotdoor_ is opened; otherwise an entity of type 1 whose "wiz" property is
        	// false is captured. An open rotdoor_ falls through to the player check.
        	if (entity.getEntityName().indexOf("rotdoor_") > -1 
							&& !AIManager.getInstance().getBoolProperty(entity, "isOpen")) {
					AIManager.getInstance().setProperty(entity, "isOpen", "true");
			 } else if (entity.isType(1) && !AIManager.getInstance().getBoolProperty(entity, "wiz")) {
        			DebugLog.debugPrint(this.owner.getEntityName() + " " + this.getName() + " HIT PLAYER!");
        			enterState(10003, "CAPTURED");
    		}        
		}    		
	} // onEntityProximity()
    
	private void onProjectileHit(WorldEvent worldEvent) {
		// Only hits whose paramH names this NPC count. Subtype 18 captures at any height, and the
		// eye check below cannot match 18.
		if (worldEvent.paramH.equals(this.owner.getEntityName())) {
			if (worldEvent.getSubType() == 18) {				
				DebugLog.debugPrint("(" + owner.getEntityName() + ") " + this.getName() + " Player hit with BASEBALL");
				enterState(10003, "CAPTURED");
			}
		
			// Eye height: with diff = halfHeight - eyeLevel, a positive diff adds eyeLevel - diff.
			// Example: halfHeight 1.0 and eyeLevel 0.8 give diff 0.2 and add 0.6; halfHeight 0.5
			// gives a negative diff and adds 0.8.
			owner.getPosition(eyePosition);
			float eyeLevel = owner.getEyeLevel();
			float diff = (owner.getHalfHeight() - eyeLevel);
			if (diff > 0) {
				eyePosition[1] += (eyeLevel - diff);
			} else {
				eyePosition[1] += eyeLevel;
			}
			
			// only hits at or above eye level count
			if (worldEvent.pos[1] >= eyePosition[1]) {
				// Subtypes 15 and 16 end the chase with "BEDROOM" and "BATHROOM", the words
				// BehavResidence turns into a visit.
				switch(worldEvent.getSubType()) {
					case 15:
						DebugLog.debugPrint("(" + owner.getEntityName() + ") " + this.getName() + " Hit by BLUE PILL");
						enterState(10003, "BEDROOM");
						break;	
						
					case 16:
						DebugLog.debugPrint("(" + owner.getEntityName() + ") " + this.getName() + " Hit by BROWN PILL");
						enterState(10003, "BATHROOM");
						break;
				}
			}
		}
	} // onProjectileHit()
    
	/**
	 * get name of class
	 *
	 * @return String - the name of class
	 */
	public String getName(){
	  return "GoalChase";
	} // getName()
	
	public void update(long time) {
		
		// lastSightTime is zeroed first, so this runs once per execute. Example: if execute ran at
		// 10000, the first update after 15000 runs the check.
		if (this.lastSightTime > 0 && time - lastSightTime > LOSE_TARGET_MS) {
			this.lastSightTime = 0;
			
			// A true result ends the chase as "CAPTURED". False stops the NPC and ends it as
			// "PATROL", which BehavResidence's chase handling sends back to patrol.
			if (this.isLineOfSightBlocked()) {
				DebugLog.debugPrint("(" + owner.getEntityName() + ") " + this.getName() + " player has been caught!");
				stateTransition(null, 10003, "CAPTURED");
			} else {
				DebugLog.debugPrint("(" + owner.getEntityName() + ") " + this.getName() + " giving up chasing player...");
				NPCMind npcMind = (NPCMind)owner;
				npcMind.stopMoving("IDLE1", true, TimeKeeper.getGameTime());
				stateTransition(null, 10003, "PATROL");
			}
		}
		
		switch(this.state) {
			// Only 30000 re-paths on a timer; stateStartTime restarts, so the next request comes
			// another 2000 ms later.
			case 30000:
		  	  	if (time - stateStartTime > REPATH_INTERVAL_MS) {
		  	  		stateStartTime = time;
		  	  		stateTransition(null, 20001, null);
		  	  	}
				break;
			
		}
		
	} // update()
		
	private boolean isLineOfSightBlocked() {
		boolean retval = false;
		
		// Returns false outright when the target's "wiz" property is true or the goal is not in
		// one of the four task states.
		if (!AIManager.getInstance().getBoolProperty(target, "wiz")) {
		
			switch(this.state) {			
				case 20001:
				case 20006:	
				case 20011:
				case 30000:
					
					owner.getPosition(myPosition);
					// The ray runs from the owner's eye point to the target's lowest point when it
					// is crouched, otherwise to its position.
					myPosition[1] += owner.getEyeLevel(true);
					
					if (target.isCrouched()) {
						target.getLowestPosition(targetPosition);
					} else {
						target.getPosition(targetPosition);
					}
					
					boolean success = locale.checkRay(rayResult, owner.getCellID(), myPosition, targetPosition, owner);
					// The result is true when checkRay returns false, or when it succeeds and the
					// collision's hit entity is the target itself.
					if (!success) {
						retval = true;
					}  else {
						// the ray reached the target entity itself
						if (rayResult.isCollided() && rayResult.getHitEntity() == target) {
							retval = true;
						}
					}					
			}
		}
		return retval;
	}
} // GoalChase
