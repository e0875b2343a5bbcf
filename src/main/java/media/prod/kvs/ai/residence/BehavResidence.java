/*
 * Drives a resident NPC by switching among four goal behaviours: patrol, visit, investigate and
 * chase. execute attaches the goals to the calling entity and starts in patrol. After that,
 * processAIEvent feeds goal results into stateTransition, which picks the next goal from the
 * current state, the event type and a String context such as "CHASE" or one containing "_trap_".
 * transitionTo swaps goals by stopping the behaviour tied to the old state and executing the one
 * tied to the new state, using getBehaviour's state-to-index table. A "CAPTURED" result instead
 * announces the capture to the locale and leaves the goal states.
 */
package media.prod.kvs.ai.residence;

import java.util.Random;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.server.ai.AIEvent;
import muse.server.ai.AIStateMachine;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

public class BehavResidence extends AIStateMachine {

    private int            lastState; 
    private int		   previousState;

    private final int      STATE_IDLE      = 0;
    private final int      STATE_ACTIVE    = 1;
    private final int      STATE_LOCKED    = 2;
    private final int      STATE_DONE      = 3;
    
    private Random		   random	   	   = new Random();
    
    /**
     * Scratch list filled by locale.getEntitys in reportCaughtPlayer and cleared after each scan,
     * so every scan starts from an empty list.
     */
    private Vector         entityBuffer    = new Vector(200);
    
    /**
     * Constructor.
     */    
    public BehavResidence() {
    	
    }


    /**
     * Adds the residence goals for the Entity passed in and starts patrolling.
     *
     * @param caller - Entity that created the BehavResidence
     * @param context - not used. null.
     *
     */   
    public void execute(Object caller, Object context) {
    	// Each goal is built with this machine as its listener; GoalChase, for one, reports back
    	// by calling processAIEvent on it.
    	entity = (Entity)caller;
    	
    	if (entity != null) {
    		// Order matters: getBehaviour reads these goals back by index, so patrol must be
    		// first, visit second, investigate third and chase fourth.
    		addBehaviour(new GoalPatrol(entity, this.locale, this));
    		addBehaviour(new GoalVisit(entity, this.locale, this));
    		addBehaviour(new GoalInvestigate(entity, this.locale, this));
    		addBehaviour(new GoalChase(entity, this.locale, this));
    	}
    
        // start out patrolling (40000 = GOAL_PATROL)
        stateTransition(null, 40000, null);
        
    } // execute()
    
    
    public void unloadLocale(boolean destroy) {      
        super.unloadLocale(destroy);           
    } // unloadLocale() 
	
    /**
     * Manages transitions between the residence goals.
     * Goal states: 40000 GOAL_PATROL, 40001 GOAL_VISIT, 40002 GOAL_CHASE,
     * 40003 GOAL_INVESTIGATE. Event 10003 is AI_DECISION_CONTROL_COMPLETED.
     */

    public int stateTransition(WorldEvent event, int eventType, Object context) {
        // A WorldEvent's own type takes precedence over eventType; processAIEvent passes a null
        // event, so its subtype is used as is.
        int type = eventType;
    	if (event != null) {
    		type = event.getType();
    	}  
                    
        // Each goal state accepts -10000 and -9999 as exits; getBehaviour maps neither to a
        // behaviour, so transitionTo only stops the running goal.
        switch(state) {
            // 10000 has no break. After a 10001 or 40000 start event moves the state to patrol,
            // control drops into the patrol block with the same type. For 10001 that calls
            // transitionTo(40000) again, which does nothing because the old and new behaviour are
            // the same object. For -10000, -9999 or 10003 the state is still 10000 but is handled
            // as if patrolling.
            case 10000:
                switch(type) {    
                    case 10001:
                    case 40000:
                        transitionTo(40000, null);	                   	
                        break;
                    
                    default:
                    	break;
                }
                // falls through to the GOAL_PATROL handling

            case 40000:
            	switch(type) {  	
            		case -10000:
            			transitionTo(-10000, null);	            			
            			break;
            			
            		case -9999:	       
            			transitionTo(-9999, null);	           		            			            		            	
            			break;
            			
            		case 10001:
            			transitionTo(40000, null);	            			
            			break;
            	
            		// A finished goal reports its result in context. From patrol, "BEDROOM" or
            		// "BATHROOM" starts a visit with that word, "CHASE" starts the chase,
            		// "CAPTURED" reports the capture, and any string containing "_trap_" starts an
            		// investigation. Other strings and non-String contexts keep patrolling.
            		case 10003:
            			DebugLog.debugPrint("BehavResidence.stateTransition: from GOAL_PATROL to AI_DECISION_CONTROL_COMPLETED - context: " + context );
            			if (context != null && context instanceof String) {
            				String action = (String)context;
            				if (action.equals("BEDROOM") || action.equals("BATHROOM")) {
            					transitionTo(40001, action);
            				} else if (action.equals("CHASE")) {
            					transitionTo(40002, action);
            				} else if (action.equals("CAPTURED")) {
            					this.reportCaughtPlayer();
            				} else if (action.indexOf("_trap_") > -1) {
            					transitionTo(40003, action);
            				}
            			}
            			break;
                    
            		// 40005 has no entry in getBehaviour, so moving there stops patrol and starts
            		// nothing.
            		case 40005:
            	    	transitionTo(40005, null);	           		            			            		            	
            			break;	
            			
            		default:
            			break;
            	}                
                break;
               

            case 40001:
                switch(type) {	      
                	case -10000:      	
                		transitionTo(-10000, null);	            			
                		break;
                		
                	case -9999:	  	
                		transitionTo(-9999, null);	           		            			            		            	
                		break;

                	case 10001:
                	case 40000:
                		DebugLog.debugPrint("BehavResidence.stateTransition: from GOAL_VISIT to GOAL_PATROL - context: " + context );
                		transitionTo(40000, null);	        
                		break;
                		
            		// Any String result from the visit, whatever its text, moves on to investigate
            		// with that string; a null or non-String result returns to patrol.
            		case 10003:
            			if (context != null && context instanceof String) {
            				transitionTo(40003, (String)context);
            				break;
            			}
            			transitionTo(40000, null);	        
            			break;        
            			
            		default:
            			break;
            	}   
                break;
     
                
            case 40002:
                switch(type) {	       
	                case -10000:
	                	transitionTo(-10000, null);	            			
	                	break;
	                	
	                case -9999:		             
	                	transitionTo(-9999, null);	           		            			            		            	
	                	break;
	                	
	                case 10001:
	                case 40000:        
	                	DebugLog.debugPrint("BehavResidence.stateTransition: from GOAL_CHASE to GOAL_PATROL - context: " + context );	      		                
	                	transitionTo(40000, null);	        
	                	break;		                	 
	                
	                // Unlike patrol, an unrecognised String here returns to patrol instead of
	                // being checked for "_trap_"; a null or non-String context leaves the state
	                // unchanged.
	                case 10003:
	                	DebugLog.debugPrint("BehavResidence.stateTransition: GOAL_CHASE completed - context: " + context );
            			if (context != null && context instanceof String) {
            				String action = (String)context;
            				if (action.equals("BEDROOM") || action.equals("BATHROOM")) {
            					transitionTo(40001, action);
            				} else if (action.equals("CHASE")) {
            					transitionTo(40002, action);
            				} else if (action.equals("CAPTURED")) {
            					this.reportCaughtPlayer();
            				} else {
            					transitionTo(40000, null);
            				}
            			}
	                	break;
	                	
	                default:
	                	break;
                }   
                break;
                
                
            case 40003:
                switch(type) {	       
	                case -10000:
	                	transitionTo(-10000, null);	            			
	                	break;
	                	
	                case -9999:		             
	                	transitionTo(-9999, null);	           		            			            		            	
	                	break;
	                	
	                case 10001:
	                case 40000:    
	                	DebugLog.debugPrint("BehavResidence.stateTransition: from GOAL_INVESTIGATE to GOAL_PATROL - context: " + context );	
	                	transitionTo(40000, null);	        
	                	break;		                	 
	                
	                // Same rules as the chase result: a recognised word picks the next goal, and
	                // any other String returns to patrol.
	                case 10003:
	                	DebugLog.debugPrint("BehavResidence.stateTransition: GOAL_INVESTIGATE completed - context: " + context );
            			if (context != null && context instanceof String) {
            				String action = (String)context;
            				if (action.equals("BEDROOM") || action.equals("BATHROOM")) {
            					transitionTo(40001, action);
            				} else if (action.equals("CHASE")) {
            					transitionTo(40002, action);
            				} else if (action.equals("CAPTURED")) {
            					this.reportCaughtPlayer();
            				} else {
            					transitionTo(40000, null);
            				}
            			}
	                	break;
	                	
	                default:
	                	break;
                }   
                break;
                
            default:
                // States outside the goal set, including 10002 entered after a capture, go to the
                // base machine, which is given no context.
                return super.stateTransition(event, eventType, null);
        }
        
        return state;
    } // stateTransition()
    
    /**
     * Process an AIEvent. While a goal is active, it is handled here; otherwise
     * it is forwarded to super.
     *
     * @param evt - Event to process according to current state
     */        
    public void processAIEvent(AIEvent evt) {
        // A null event is dropped. In the four goal states, getSubType() becomes the transition
        // type and getData() the context, so the decision works on those instead of on a
        // WorldEvent.
        if(evt != null) {
        	switch(state) {
        		case 40000:
        		case 40001:
        		case 40002:
        		case 40003:
                	stateTransition(null, evt.getSubType(), evt.getData());
	                break;
	                
	            default:
	                super.processAIEvent(evt);
	                break;
        	}  
        }     
    } 
    
    /**
     * Convert a goal state to a Behaviour.
     *
     * @param eventType - eventType to compare to. 
     * @return Behaviour behaviour (if found).
     */
    protected Behavior getBehaviour(int eventType) {
    	// An empty list, as when execute got a null caller, yields null for every state. The
    	// indices follow the addBehaviour order in execute, which is why chase (40002) reads index
    	// 3 and investigate (40003) reads index 2. Any other state, e.g. 10002 or -9999, also
    	// gives null.
    	if (behaviours.size() > 0) {
	    	switch(eventType) {	    
		        case 40000:
		            return (Behavior)behaviours.get(0); 
		            
		        case 40001:
		            return (Behavior)behaviours.get(1);          
		         		            
		        case 40002:
		            return (Behavior)behaviours.get(3);
		            
		        case 40003:
		            return (Behavior)behaviours.get(2);
	    	}
    	}
    	return null;
    }

    /**
     * Changes between sub-behaviours as instructed by state changes.
     *
     * @param newState - State to transition to.
     * @param context - Extra info that may be passed where required.
     *
     */
    private void transitionTo(int newState, Object context) {
    	// The outgoing behaviour must be looked up before state changes, since getBehaviour keys
    	// on the state. Example: going from patrol to investigate looks up index 0, stops it, then
    	// executes index 2 with the trap string. When both lookups give the same object, e.g.
    	// 40002 to 40002 on "CHASE", nothing is stopped or restarted.
    	Behavior lastBehaviour = getBehaviour(state);
    	state = newState;
        Behavior currBehaviour = getBehaviour(state);
        if (lastBehaviour != null && lastBehaviour != currBehaviour) {
        	lastBehaviour.stop();
        }
        if (currBehaviour != null && currBehaviour != lastBehaviour) {
        	// context reaches the new goal as its execute caller argument, e.g. "BEDROOM" for a
        	// visit.
        	currBehaviour.execute(context, null);
        }
    } // transitionTo()

	
	/**
	 * get name of class
	 *
	 * @return String - the name of class
	 */
	public String getName(){
	  return "BehavResidence";
	} // getName()
	
	/**
	 * Announces a capture and leaves the goal states. The scan keeps the first type 1 entity;
	 * player is reset to null after each miss, so it stays null only when nothing in the list
	 * matched.
	 */
	private void reportCaughtPlayer() {
		Entity player = null;
		locale.getEntitys(entityBuffer);
		for (int i = 0 ; i < entityBuffer.size(); i++) {
			player = (Entity)entityBuffer.get(i);
			// type 1 is the player
			if (player.isType(1)) {
				int count = entityBuffer.size();
				break;
			}
			player = null;
		}
		entityBuffer.clear();
	     
		// disperse world event of player captured
        WorldEvent event = locale.getEmptyWorldEvent(25, 12);     
        // paramA and paramH identify the player. They become 0 and null only when no player was
        // found.
        event.producerEID = entity.getEntityID();
        		
        if (player != null) {                 
        	event.paramA = player.getEntityID();
        	event.paramH = player.getEntityName();
        } else {
        	event.paramA = 0;
        	event.paramH = null;
        }
        
        // param G carries the name of the capturing npc
        event.paramG = entity.getEntityName();
        locale.disperseWorldEvent(event);        	
		
        ((NPCMind)this.entity).stopMoving("HUMILIATION", true, TimeKeeper.getGameTime());
		// The entity must be an NPCMind for the cast above. 10002 has no goal in getBehaviour, so
		// the active goal is stopped and nothing replaces it; later events in 10002 go to
		// super.stateTransition.
		transitionTo(10002, null);
	} // reportCaughtPlayer
    


}
