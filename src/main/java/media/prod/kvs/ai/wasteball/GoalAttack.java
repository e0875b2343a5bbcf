package media.prod.kvs.ai.wasteball;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WeaponBody;
import muse.entity.WorldEvent;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathFinder;
import muse.server.a.path.PathRequest;
import muse.server.a.path.PathTask;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**
 * Attack goal of a deathmatch bot. States used:
 * <ul>
 *   <li>20001 / 30000: <tt>TASK_GET_PATH</tt> - build a path to the target</li>
 *   <li>20006: <tt>TASK_REACH_WAYPOINT</tt> - move along the path</li>
 *   <li>20007 / 30001: find the closest target</li>
 *   <li>20009: <tt>TASK_SHOOT_TARGET</tt> - attack the target</li>
 *   <li>20010: dying</li>
 *   <li>20011: taunting after a kill</li>
 * </ul>
 */
public class GoalAttack extends Behavior {
   /**
    * The maximum lateral range of a long range weapon.
    */
   private static final float maxLateralRange = 190 * 15f;
   
   /**
    * The lateral distance beyond which a ballistic weapon is aimed at 45 degrees.
    */
   private static final float maxLateralDistance = 8279.816f;
   
   /**
    * The description of a <em>position only</em> animation sequence used to move the Bot around.
    */
   private final int idleMoveMode   = 0;
   /**
    * The description of a <em>full movement</em> animation sequence used to chase and kill a target.
    */
   private final int runMoveMode    = 1;
   /**
    * A reference to the desired <em>run</em> animation sequence name.
    */
   private String runSequenceName   = "RUN";
   
   /**
    * A cache for the shooter's position.
    */
   private float shooterPosition[] = new float[3];
   /**
    * A cache for the shooter's rotation.
    */
   private float shooterRotation[] = new float[3];
   /**
    * A scratch vector.
    */
   private float scratchVectorA[]  = new float[3];
   /**
    * A scratch vector.
    */
   private float scratchVectorB[]  = new float[3];
   /**
    * A scratch vector.
    */
   private float scratchVectorC[]  = new float[3];
   
   /**
    * The waypoints of the current path.
    */
   private List pathWaypoints;
   /**
    * The bot's facing direction, used to check the angle to the target before firing.
    */
   private Vector3 forwardVector   = new Vector3();
   /**
    * A direction vector for computing a side vector for aiming ray traces off to the side.
    */
   private Vector3 sideProbeVector = new Vector3();
   /**
    * A default speed value.
    */
   private final float defaultSpeed = 60f;
   
   /**
    * The target's lowest position, also used as the destination waypoint.
    */
   private float targetLowestPosition[] = new float[3];
   /**
    * This result handler dictates the result of a ray-trace done from the <em>bot</em> to the <em>player</em>.
    */
   private Collision rayHitResult = new Collision();
   /**
    * The array data structure collected from the current cell for ray-tracing purposes.
    */
   private Vector visibleEntities = new Vector();
   
   /**
    * The time allowed while moving or shooting before a new path is requested.
    */
   private final long pathTimeoutMs = 3000L;
   /**
    * The timestamp used to check the elapsed time from the last steering heading.
    */
   private long lastSteerTime;
   /**
    * The time after which path finding is retried while the NPC is turning around.
    */
   private final long steerIntervalMs = 2000L;
   private long lastEventTime;
   /**
    * The time at which the last path request was started.
    */
   private long pathStartTime;
   /**
    * The time at which the wait for a new target (or the taunt) started.
    */
   private long waitStartTime;
   /**
    * The time after which the waiting task is restarted.
    */
   private final long waitTimeoutMs = 3500L;
   /**
    * The time of the last target check.
    */
   private long lastCheckTime;
   /**
    * The interval between target checks.
    */
   private final long checkIntervalMs = 200L;
   /**
    * The current eye position of the NPC.
    */
   private float eyePosition[] = new float[3];
   /**
    * The rotation from the NPC's eyes to the target, used for aiming and steering.
    */
   private float aimRotation[] = new float[3];
   /**
    * The current target position.
    */
   private float targetPosition[] = new float[3];
   /**
    * The desired aiming vector from the NPC to the target.
    */
   private Vector3 aimVector = new Vector3();
   /**
    * The squared distance beyond which losing sight of the target leads to a new path.
    */
   private float maxSquaredRange = 700f * 700f;
   /**
    * A cache for the obstacle probe's position.
    */
   private float probePosition[] = new float[3];
   /**
    * A cache for the obstacle probe's rotation.
    */
   private float probeRotation[] = new float[3];
   /**
    * A cache for the obstacle probe's target.
    */
   private float probeTarget[] = new float[3];
   /**
    * A random number generator for decision making.
    */
   private Random rng = new Random();
   
   /**
    * The maximum angle between the facing and the aiming direction at which the bot fires.
    */
   private final float aimDistanceThreshold = 5f;
   private final int maxPathNodes = 300;
   private final float closeSquaredRange = 300f * 300f;
   /**
    * The name of the idle status animations. 
    */
   private String idleSequenceName = "IDLE1";
   
   
   /**
    * Creates a new GoalAttack object.
    * 
    * @param entity the controlled entity
    * @param locale the locale the entity lives in
    * @param listener receives the AI events of this goal
    */
   public GoalAttack (Entity entity, LocaleCore locale, AIEventListener listener) {
      // load the configuration data
      this.owner = entity;
      // owner must be set before initialize is called, because initialize builds the sub tasks
      // from it.
      this.listener = listener;
      
      // create initial data strutures
      event = new AIEvent();
      pathRequest = new PathRequest();
      pathWaypoints = new ArrayList();
      
      // each NPC needs it's own movement handler
      int coverSubTypes[] = { 20006, 20009 };
      List weaponNamePrefix = new ArrayList();
      weaponNamePrefix.add("wpn_");
      
      motion = new DeathmatchMovementHandler(this, owner, locale, coverSubTypes, weaponNamePrefix,
                                             runSequenceName);
      // The flag starts off. tryEngageTarget later sets it to the opposite of being in a cover
      // cell.
      motion.setFlag(false);
      
      // configure the AI behavior
      initialize(locale);
   }
   
   /**
    * Initializes the behavior and adds its sub tasks.
    * 
    * @param locale the locale the entity lives in
    */
   public void initialize (LocaleCore locale) {
      super.initialize(locale);
      
      // build the task matrix
      this.addSubTask(new FindClosestTarget(owner, locale, this));
      // The order of these two calls fixes the indexes that findSubTask relies on: 0 for
      // FindClosestTarget, 1 for PathFinder.
      this.addSubTask(new PathFinder(owner, locale, this));
   }
   
   /**
    * Registers for the world event types that stateTransition handles: 2, 12 and 25.
    */
   public void execute (Object param1, Object param2) {
      locale.registerForEvent(this, 2, 300);
      locale.registerForEvent(this, 12, 0);
      locale.registerForEvent(this, 25, 0);
      super.execute(param1, param2);
   }
   
   public void unloadLocale (boolean isShuttingDown) {
      // Dereference all referenced shared objects and potentially shared 
      // collections.
      pathWaypoints.clear();
      // A new Collision drops this goal's reference to any entity hit in the old locale.
      rayHitResult = new Collision();
      visibleEntities.clear();
      
      super.unloadLocale(isShuttingDown);
   }
   
   /**
    * Moves this goal to its next state for a world event or an AI event type.
    *
    * @param event the world event, or <tt>null</tt> if <var>eventType</var> applies
    * @param eventType the event type used when <var>event</var> is <tt>null</tt>
    * @param eventParams unused
    *
    * @return the resulting state
    */
   public int stateTransition (WorldEvent event, int eventType, Object eventParams) {
      // Events of type 25 are always consumed by the first switch. Every other type is dispatched
      // by the current state in the second switch. The listener hears only of changes into -10000,
      // -9999, 10003, 20000 or 20010.
      NPCMind npc = (NPCMind) owner;
      int lastState = state;
      // the super class gets the type as it was passed in
      int requestedType = eventType;
      
      // A world event's own type overrides eventType for the dispatch below.
      if (event != null) {
         eventType = event.getType();
      }
      
      boolean processed = false;
      
      switch (eventType) {
         // transition to a restart() call - should be handled imediately
         case -10000:
         case -9999:
         case 10002:
            this.changeState(eventType);
            processed = true;
            break;
            
         // The event fields are read directly, so type 25 must arrive with a non-null event.
         case 25: {
            // event data mapping -
            // parmH: target name
            // parmG: source name
            String targetName = event.paramH;
            
            switch (event.getSubType()) {
               case 7: {
                  // change to TASK_DEATH if the bot died, else update the target
                  if (targetName.equals(owner.getEntityName())) {
                     target = null;
                     this.stopCurrentWeaponFire();
                     // Firing stops and the target is cleared before entering 20010, so no later
                     // shot or path request uses the old target.
                     this.changeState(20010);
                     
                     // if the bot is still aiming at a target but the target
                     // just died, switch targets
                  } else if ((target != null) && targetName.equals(target.getEntityName())) {
                     target = null;
                     this.stopCurrentWeaponFire();
                     
                     // taunt if the bot made the kill
                     if (event.paramG.equals(owner.getEntityName())) {
                        // Only a kill made by this bot leads to a taunt. A kill by anyone else
                        // stops the bot in its idle animation and starts a new search.
                        this.changeState(20011);
                     } else {
                        // else wait after a kill
                        npc.stopMoving(idleSequenceName, true, TimeKeeper.getGameTime());
                        this.changeState(20007);
                     }
                  }
                  
                  processed = true;
                  break;
               }
               
               case 8:
                  // restart if the bot respawned
                  if (targetName.equals(owner.getEntityName())) {
                     // The animation state is cleared before the bot restarts with its subtype 19
                     // weapon and a new target search.
                     owner.setAnimationModifier(null, null);
                     owner.resetAnimationEngine(TimeKeeper.getGameTime());
                     
                     resetCurrentItem();
                     target = null;
                     this.changeState(20007);
                  }
                  
                  processed = true;
                  break;
               
               case 10:
                  // retreat if health is too low
                  switch (state) {
                     // The health subtype is ignored while the bot is restarting or dead.
                     case -10000:
                     case -9999:
                     case 10002:
                     case 20010:
                        break;
                        
                     default:
                        // Applies only when paramG names this bot and paramB is greater than 9.
                        if (event.paramG.equals(owner.getEntityName()) && (event.paramB > 9)) {
                           // options travels with the AI event sent at the end of this method,
                           // because 10003 is one of the states reported to the listener.
                           options = "GET_HEALTH";
                           npc.startMoving(runSequenceName, runMoveMode, TimeKeeper.getGameTime());
                           this.changeState(10003);
                        }
                        
                        break;
                  }
                  
                  processed = true;
                  break;
                  
               default:
                  // Unknown subtypes of type 25 are swallowed and never reach the state dispatch.
                  processed = true;
                  break;
            }
            
            break;
         }
         
         default:
            
            break;
      }
      
      // handle the remaining event types
      if (!processed) {
         switch (state) {
            case -10000:
            case -9999:
            // In these states the superclass receives the type as originally requested, not the
            // event's own type.
            case 10001:
               // re-attempt the transition from this state to the new state
               return super.stateTransition(event, requestedType, null);
               
            case 10000:
            case 10002:
            case 10003:
               switch (eventType) {
                  case 10001:
                     this.changeState(20007);
                     break;
               }
               
               break;
               
            case 20001:
               switch (eventType) {
                  case 2:
                     this.onEventStart(event);
                     break;
                     
                  case 12:
                     this.onTargetDamaged(event);
                     break;
                     
                  case 10003:
                     this.changeState(20006);
                     break;
                     
                  // With no path, the bot turns 180 degrees and state 30000 retries later. The
                  // wrap subtracts 360 once, so a heading of 270 becomes 90, and exactly 360 is
                  // left as is.
                  case 20000:
                     // no path - turn around and try again later
                     owner.getRotation(shooterRotation);
                     shooterRotation[1] += 180f;
                     
                     if (shooterRotation[1] > 360f) {
                        shooterRotation[1] -= 360f;
                     }
                     
                     ((NPCMind) owner).steer(200, shooterRotation[1]);
                     this.changeState(30000);
                     // This is set after changeState has already requested the next path, so
                     // update waits the full interval before the next retry.
                     lastSteerTime = TimeKeeper.getGameTime();
                     break;
                     
                  case 20007:
                     this.changeState(20007);
                     break;
                     
                  case 20009:
                     this.changeState(20009);
                     break;
                     
                  default:
                     DebugLog.warnWithException(new StringBuffer().append("(").append(owner.getEntityName()).
                                                append(") Unhandled state transition - goalState: ").
                                                append(this.state).
                                                append(" (TASK_GET_PATH) eventType: ").append(eventType).
                                                toString(), new Throwable());
               }
               
               break;
               
            case 20006:
               switch (eventType) {
                  case 2:
                     this.onEventStart(event);
                     break;
                     
                  case 12:
                     this.onTargetDamaged(event);
                     break;
                     
                  case 20001:
                     this.changeState(20001);
                     break;
                     
                  case 20007:
                     this.changeState(20007);
                     break;
                     
                  case 20009:
                     this.changeState(20009);
                     break;
                     
                  default:
                     DebugLog.warnWithException(new StringBuffer().append("(").append(owner.getEntityName()).
                                                append(") Unhandled state transition - goalState: ").
                                                append(this.state).
                                                append(" (TASK_REACH_WAYPOINT) eventType: ").
                                                append(eventType).toString(), new Throwable());
               }
               
               break;
            
            case 20007:
            case 30001:
               switch (eventType) {
                  case 2:
                     this.onEventStart(event);
                     break;
                     
                  case 10003:
                  case 20001:
                     this.changeState(20001);
                     break;
                     
                  // Event 20000 during a search sends the bot to 10003 with options
                  // "ACQUIRE_WEAPON", which the listener receives.
                  case 20000:
                     options = "ACQUIRE_WEAPON";
                     npc.stopMoving(idleSequenceName, false, TimeKeeper.getGameTime());
                     this.changeState(10003);
                     break;
               }
               
               break;
            
            case 20009:
               switch (eventType) {
                  case 2:
                     this.onEventStart(event);
                     break;
                     
                  case 12:
                     this.onTargetDamaged(event);
                     break;
                     
                  case 10003:
                     this.changeState(10003);
                     break;
                     
                  case 20001:
                     this.changeState(20001);
                     break;
                     
                  case 20006:
                     this.changeState(20006);
                     
                     if (motion != null) {
                        // Returning to 20006 from the shoot state also makes the movement handler
                        // plan its path again.
                        motion.planPath(true);
                     }
                     
                     break;
                     
                  case 20007:
                     this.changeState(20007);
                     break;
                     
                  case 20009:
                     this.changeState(20009);
                     break;
                     
                  default:
                     DebugLog.warnWithException(new StringBuffer().append("(").append(owner.getEntityName()).
                                                append(") Unhandled state transition - goalState: ").
                                                append(this.state).
                                                append(" (TASK_SHOOT_TARGET) eventType: ").
                                                append(eventType).toString(), new Throwable());
               }
               
               break;
            
            // A dead bot ignores every event here. Only a type 25 event can bring it back.
            case 20010: {
               break;
            }
            
            case 30000:
               switch (eventType) {
                  case 2:
                     this.onEventStart(event);
                     break;
                     
                  case 12:
                     this.onTargetDamaged(event);
                     break;
                     
                  case 10003:
                     this.changeState(20006);
                     break;
                     
                  // A repeated failure in 30000 turns the bot again. Since the state does not
                  // change, no AI event is sent.
                  case 20000:
                     owner.getRotation(shooterRotation);
                     shooterRotation[1] += 180f;
                     
                     if (shooterRotation[1] > 360f) {
                        shooterRotation[1] -= 360f;
                     }
                     
                     ((NPCMind) owner).steer(200, shooterRotation[1]);
                     this.changeState(30000);
                     lastSteerTime = TimeKeeper.getGameTime();
                     break;
                     
                  // A path request while already retrying is ignored, because update retries on
                  // its own timer.
                  case 20001:
                     break;
                     
                  case 20007:
                     this.changeState(20007);
                     break;
                     
                  case 20009:
                     this.changeState(20009);
                     break;
                     
                  default:
                     DebugLog.warnWithException(new StringBuffer().append("(").append(owner.getEntityName()).
                                                append(") Unhandled state transition - goalState: ").
                                                append(this.state).
                                                append(" (TASK_GET_PATH) eventType: ").append(eventType).
                                                toString(), new Throwable());
               }
               
               break;
               
            default:
               int eventSubType = -9999;
               
               if (event != null) {
                  eventSubType = event.getSubType();
               }
               
               DebugLog.warnWithException("Unhandled state transition - goalState: " + state +
                                          " eventType: " + eventType + " subType: " + eventSubType, new Throwable());
               break;
         }
      }
      
      // distribute any AI events if necessary
      if ((this.state != lastState) && (listener != null)) {
         // Only an actual change of state is reported, only into these states, and with options as
         // the data.
         switch (state) {
            case -10000:
            case -9999:
            case 10003:
            case 20000:
            case 20010:
               this.event.set(lastState, state, options);
               listener.processAIEvent(this.event);
               break;
         }
      }
      
      return this.state;
   }
   
   /**
    * Handles an AI event from a sub task.
    *
    * @param event the AI event
    */
   public void processAIEvent (AIEvent event) {
      if (event == null) {
         return;
      }
      
      // The target is replaced only while searching. In the search states, an event of any other
      // subtype clears it.
      switch (state) {
         // while looking for a target, take over the found target only if the
         // incoming data is an instance of Entity
         case 20007:
         case 30001:
            if (event.getSubType() == 10003) {
               if (event.getData() instanceof Entity) {
                  // Data that is not an Entity is logged, and the target is left as it was.
                  target = (Entity) event.getData();
               } else {
                  DebugLog.warn(new StringBuffer().append(owner.getEntityName()).
                                append(" ").append(getName()).
                                append(".processAIEvent: invalid class - expected Entity - ").
                                append(event.getData()).toString());
               }
            } else {
               // otherwise clear the target
               target = null;
            }

         // The search cases fall through to this break.
         default:
            break;
      }

      // The sub task's subtype becomes the event type for the transition, and its data becomes the
      // parameters.
      this.stateTransition(null, event.getSubType(), event.getData());
   }
   
   /**
    * Returns the sub task that runs in the given state.
    *
    * @param taskState the state
    *
    * @return the sub task, or <tt>null</tt> if the state has none
    */
   protected PathTask findSubTask (int taskState) {
      switch (taskState) {
         case 20001:
         case 30000:
            // Index 1 is the PathFinder and index 0 is FindClosestTarget, matching the order in
            // initialize.
            return (PathTask) subTasks.get(1);
            
         case 20007:
         case 30001:
            return (PathTask) subTasks.get(0);
            
         default:
            return null;
      }
   }
   
   /**
    * Leaves the current state, enters the new one and starts the work of the new state.
    *
    * @param newState the state to enter
    */
   private void changeState (int newState) {
      NPCMind bot = (NPCMind) owner;
      // The task of the state being left is cancelled before the new state is set. This keeps a
      // path or target search from the old state from running on.
      PathTask previousTask = findSubTask(state);
      
      if (previousTask != null) {
         previousTask.stop();
      }
      
      setState(newState);
      
      PathTask currentTask = findSubTask(state);
      
      if (currentTask != null) {
         switch (state) {
            case 20001:
            case 30000:
               // request a path from the bot to the target
               owner.getLowestPosition(shooterPosition);
               // target must not be null here, because both path states dereference it.
               target.getLowestPosition(targetLowestPosition);
               bot.setDepartWP(shooterPosition);
               bot.setDestWP(targetLowestPosition);
               pathRequest.setEndpoints(bot.getDepartWP(), bot.getDestWP(), target);
               // pathWaypoints is the output list of the path task, so it is emptied before the
               // request. State 20006 later follows whatever the task put into it.
               pathWaypoints.clear();
               pathStartTime = TimeKeeper.getGameTime();
               AIManager.getInstance().addTask(currentTask, currentTask.executeInCurrentThread(), pathRequest,
                                               pathWaypoints);
               break;
               
            case 20007:
            case 30001:
               // Both search states are stored as 20007, so 30001 lasts only until its wait
               // expires in update.
               setState(20007);
               waitStartTime = TimeKeeper.getGameTime();
               AIManager.getInstance().addTask(currentTask, currentTask.executeInCurrentThread(), target, target);
               break;
         }
      } else {
         switch (state) {
            case 20006:
               bot.startMoving(runSequenceName, runMoveMode, TimeKeeper.getGameTime());
               // Starts the 3000 ms path timeout checked in update.
               timestamp = TimeKeeper.getGameTime();
               bot.setPath(pathWaypoints, runSequenceName, true);
               break;
               
            case 20009:
               fireAtTarget();
               break;
               
            case 20010:
               // The bot stays in 20010 until an event of type 25 with subtype 8 names it.
               bot.stopMoving("DIEC", false, TimeKeeper.getGameTime());
               break;
               
            case 20011:
               playTauntAnimation();
               waitStartTime = TimeKeeper.getGameTime();
               // 20011 never stays the current state. Once the taunt starts, the state is 30001,
               // and waitStartTime marks the start of the 3500 ms wait.
               setState(30001);
               break;
         }
      }
   }
   
   /**
    * Returns a string indicating this class' generic name.
    *
    * @return the name of this goal
    */
   public String getName () {
      return "GoalAttack";
   }
   
   /**
    * The Deathmatch update method.
    *
    * @param timestamp the current time
    */
   public void update (long timestamp) {
      
      // Only states 20006, 20009, 30000 and 30001 do timed work. All other states wait for events.
      switch (state) {
         case 20006:
         case 20009:
            
            // The strict comparison runs the target check at most once per 201 ms of game time.
            if ((timestamp - lastCheckTime) > checkIntervalMs) {
               lastCheckTime = timestamp;
               
               // A successful engagement returns before the path timeout below is checked, because
               // moveToTarget has just reset the timeout stamp.
               if (this.tryEngageTarget()) {
                  return;
               }
            }
            
            // this.timestamp is the field set on entering 20006 and in every moveToTarget call,
            // not the parameter. If neither happens for more than 3000 ms, a new path is
            // requested.
            if ((timestamp - this.timestamp) > pathTimeoutMs) {
               this.stateTransition(null, 20001, null);
            }
            
            break;
         
         case 30000:
            if ((timestamp - lastSteerTime) > steerIntervalMs) {
               lastSteerTime = timestamp;
               // lastSteerTime is updated first, so the next retry is another 2000 ms away.
               // Re-entering 30000 cancels the running path task and requests a new path from the
               // current position.
               this.changeState(state);
            }
            
            break;
            
         case 30001:
            if ((timestamp - waitStartTime) > waitTimeoutMs) {
               // Re-entering 30001 makes changeState start FindClosestTarget and switch to 20007.
               // As a result, a taunt holds the bot for 3500 ms before it searches for a new
               // target.
               this.changeState(state);
            }
            
            break;
      }
   }
   
   /**
    * Check targets.
    * 
    * @return true, if successful
    */
   private boolean tryEngageTarget () {
      // Returns true only when the target was visible and moveToTarget ran. Within 700 units,
      // losing sight changes nothing. Beyond that, losing sight while shooting requests a path
      // from a cover cell, or keeps moving otherwise.
      boolean transitioned = false;
      
      if (target == null) {
         return (transitioned);
      }
      
      boolean isInCover = false;
      
      // determine if the current cell is a cover cell
      String bspFilter = AIManager.getInstance().getStringProperty(owner, "cell");
      
      // A missing cell property counts as not being in cover.
      if ((bspFilter != null) && (bspFilter.equals("bottom") || bspFilter.equals("middle"))) {
         isInCover = true;
      }
      
      // set the desired movement mode
      motion.setFlag(!isInCover);
      
      owner.getPosition(eyePosition);
      // getEyeLevel(true) is the absolute height of the eyes above the
      // entity's coordinate position
      eyePosition[1] += owner.getEyeLevel(true);
      
      NPCMind bot = (NPCMind) owner;
      
      // compute the target's current position
      target.getLowestPosition(targetPosition);
      
      // it is possible that the target has moved in the 
      // last few cycles
      if (state == 20009) {
         // update the destination waypoint if the target has moved
         bot.getDestWP().getPosition(targetLowestPosition);
         
         // The destination waypoint is replaced only when the stored point differs exactly on some
         // axis from the target's lowest position.
         if (((targetLowestPosition[0] != targetPosition[0]) || 
             (targetLowestPosition[2] != targetPosition[2])) ||
             (targetLowestPosition[1] != targetPosition[1])) {
            bot.setDestWP(targetPosition);
         }
      }
      
      // targetPosition is copied here, before computeAimPoint overwrites it with the aim point.
      targetLowestPosition[0] = targetPosition[0];
      targetLowestPosition[1] = targetPosition[1];
      targetLowestPosition[2] = targetPosition[2];
      
      Entity equippedItem = owner._getCurrentItem();
      
      computeAimPoint(target, equippedItem, targetPosition);
      
      // The comparison uses squared distances, so 700 units appear here as 490000 and no square
      // root is needed.
      if (AIManager.getInstance().
            distanceSq(eyePosition, targetPosition) <= maxSquaredRange) {
         // The list is rebuilt on every check and leaves the target out.
         this.collectVisibleTargets(owner.getCellID(), true, visibleEntities);
         
         // the target is visible if the ray is not blocked, or if the target
         // itself blocks it
         boolean hasTarget = !locale.checkRay(rayHitResult, owner.getCellID(), 
                                              eyePosition, targetPosition, visibleEntities);
         
         if (!hasTarget && rayHitResult.isCollided()) {
            if (target == rayHitResult.getHitEntity()) {
               hasTarget = true;
            }
         }
         
         if (hasTarget) {
            transitioned = true;
            moveToTarget(isInCover);
         }
      } else {
         this.collectVisibleTargets(owner.getCellID(), true, visibleEntities);
         
         // the target is visible if the ray is not blocked, or if the target
         // itself blocks it
         boolean hasTarget = !locale.checkRay(rayHitResult, owner.getCellID(), 
                                              eyePosition, targetPosition, visibleEntities);
         
         if (!hasTarget && rayHitResult.isCollided()) {
            if (target == rayHitResult.getHitEntity()) {
               hasTarget = true;
            }
         }

         if (hasTarget) {
            transitioned = true;
            moveToTarget(isInCover);
         }
         
         // the target was lost while shooting - get a new path or move on
         if (!hasTarget && (state == 20009)) {
            if (isInCover) {
               stateTransition(null, 20001, null);
            } else {
               stateTransition(null, 20006, null);
            }
         }
      }
      
      // if nothing interesting happened, carry on as usual
      return transitioned;
   }
   
   /**
    * Moves towards the visible target, switches to the shoot state and faces the target.
    *
    * @param isInCover true if the bot is in a cover cell
    */
   private void moveToTarget (boolean isInCover) {
      
      // face the target
      NPCMind bot = (NPCMind) owner;
      
      // The path becomes a single waypoint at the destination just set.
      bot.setDestWP(targetLowestPosition);

      pathWaypoints.clear();
      pathWaypoints.add(bot.getDestWP());
      
      // selecting the movement type will set the defautl "pose" of the bot
      int type = bot.getMovementDirection();
      
      // start moving along the path if there is one
      switch (type) {
         // With direction 0 the path is set with false, and a playing RUN sequence is replaced by
         // the idle one.
         case 0:
            bot.setPath(pathWaypoints, runSequenceName, false);
            
            String currentSequence = "[none]";
            
            if (owner.getAnimationEngine() != null) {
               if (bot.getAnimationEngine().getCurrentSequence() != null) {
                  currentSequence = bot.getAnimationEngine().getCurrentSequence().name;
               }
               
               if ((currentSequence != null) && currentSequence.equals("RUN")) {
                  bot.stopMoving(idleSequenceName, true, TimeKeeper.getGameTime());
               }
            }
            
            break;
            
         case 1:
         case 3:
         case 4:
            // Direction values other than 0, 1, 3 and 4 leave the path as it was.
            bot.setPath(pathWaypoints, runSequenceName, true);
            break;
      }
      
      // Restarts the 3000 ms path timeout checked in update.
      timestamp = TimeKeeper.getGameTime();
      
      aimVector.setBetween(eyePosition, targetPosition);
      aimVector.toAngles(aimRotation);
      
      // aimRotation has to be set before this transition. Entering state 20009 calls fireAtTarget,
      // which hands aimRotation to the weapon.
      this.stateTransition(null, 20009, null);
      
      switch (type) {
         case 1:
            // Flanking is tried only for direction 1. In a cover cell hasClearFlank returns false,
            // so the bot stops in its idle animation.
            boolean hasClearFlank = hasClearFlank(isInCover);
            
            // attempt a flanking maneuver if one is available
            if (hasClearFlank) {
               int moveStyle = 3;

               // 50% chance the bot picks either left or right
               if (rng.nextFloat() > 0.5f) {
                  // nextFloat is above 0.5 about half the time, which picks style 4 over style 3.
                  moveStyle = 4;
               }
               
               bot.startMoving(runSequenceName, moveStyle, TimeKeeper.getGameTime());
            } else {
               bot.stopMoving(idleSequenceName, true, TimeKeeper.getGameTime());
            }
            
            break;
            
         default:
      }
      
      // start moving if the bot could not be steered towards the target
      if (!bot.steer(200, aimRotation[1])) {
         // If steering toward the aim heading fails, the bot runs with runMoveMode instead.
         bot.startMoving(runSequenceName, runMoveMode, TimeKeeper.getGameTime());
      }
   }
   
   /**
    * Fires the current weapon at the target if the bot is facing it; switches weapons or asks for a new
    * weapon when low on ammo.
    */
   private void fireAtTarget () {
      // Fires only with a type 256 item equipped and a non-null target.
      if (target == null) {
         return;
      }
      
      // get the bot and the current weapon
      NPCMind bot = (NPCMind) owner;
      Entity equippedItem = owner._getCurrentItem();
      
      if ((equippedItem == null) || !equippedItem.isType(256)) {
         return;
      }
      
      // check if the bot is facing the target
      owner.getPosition(eyePosition);
      target.getPosition(targetPosition);
      
      // getEyeLevel(true) is the absolute height of the eyes above the
      // entity's coordinate position
      eyePosition[1] += owner.getEyeLevel(true);
      
      aimVector.setBetween(eyePosition[0], 0.0f, eyePosition[2], 
                           targetPosition[0], 0.0f, targetPosition[2]);
      
      owner.getRotation(shooterRotation);
      forwardVector.set(0, 0, 1f);
      forwardVector.rotateY(shooterRotation[1]);
      
      // The check is made in the horizontal plane, because neither vector has a y part, so height
      // differences do not affect it. When the bot is not within the threshold of 5, nothing
      // fires. The next attempt comes when moveToTarget enters 20009 again at a later target
      // check.
      if (forwardVector.angleWith(aimVector) < aimDistanceThreshold) {
         // make sure the bot has ammo for the weapon - 
         // if not, change state or change weapons            
         WeaponBody weaponBody = (WeaponBody) equippedItem;
         
         if (weaponBody.isLowOnAmmo()) {
            // The bot runs off with options "ACQUIRE_WEAPON" only when no other weapon has enough
            // ammo. The transition to 10003 passes that option to the listener.
            if (!this.switchToBestWeapon()) {
               // only go into the wait state when there is no weapon to use
               options = "ACQUIRE_WEAPON";
               bot.startMoving(runSequenceName, runMoveMode, TimeKeeper.getGameTime());
               this.stateTransition(null, 10003, null);
            }
         } else {
            if (weaponBody.isAutomatic()) {
               weaponBody.setAutofireQuantity(5);
            }
            
            // ballistic weapons need an elevation
            if (weaponBody.getSubType() == 20) {
               // Only slot 0 of aimRotation is replaced. Slot 1 still holds the heading from the
               // last moveToTarget call.
               aimRotation[0] = computeAimYaw();
            }

            weaponBody.setNPCAimRotation(aimRotation);
            equippedItem.requestTrigger(owner.getEntityID(), owner.getEntityID());
         }
      }
   }
   
   /**
    * Cancels fire for automatic weapons. Use this method only if an automatic or a continuous fire weapon is
    * equipped.
    */
   private void stopCurrentWeaponFire () {
      // stop and clear the weapon
      Entity wpn = owner._getCurrentItem();
      
      if ((wpn != null) && wpn.isType(256)) {
         WeaponBody body = (WeaponBody) wpn;
         
         // Non-automatic weapons are left alone.
         if (body.isAutomatic()) {
            body.stopAutofire();
         }
      }
   }
   
   /**
    * Collects visible entities from the specified cell and places them into a Vector for eventual ray-tracing
    * purposes. The Vector is cleared first; the current target and entities that are not actors are left out.
    *
    * @param cellID the ID of the cell to look from
    * @param cumulative passed on to the locale's visible cell query
    * @param visibleEntities the Vector that will contain the resulting Entities
    */
   private void collectVisibleTargets (int cellID, boolean cumulative, Vector visibleEntities) {
      // The vector is cleared first, so entries from earlier calls never remain.
      visibleEntities.clear();
      
      Vector cellArray = locale.getVisibleCellEntitys(cellID, cumulative);
      
      for (int i = 0; i < cellArray.size(); i++) {
         Entity e = (Entity) cellArray.get(i);
         
         // Leaves out the current target and every entity not of type 5.
         if ((e == target) || !e.isType(5)) {
            continue;
         }
         
         visibleEntities.add(e);
      }
   }
   
   /**
    * Plays a randomly chosen taunt animation.
    */
   private void playTauntAnimation () {
      // play a quick animation that celebrates the fact of whacking another
      // bot or a player
      int tauntPosition = rng.nextInt(3);
      String sequenceToPlay = "TBLOW";
      
      // nextInt(3) gives 0, 1 or 2 with equal chance, and 0 keeps TBLOW.
      switch (tauntPosition) {
         case 1:
            sequenceToPlay = "TBUTT";
            break;
            
         case 2:
            sequenceToPlay = "TFINGER";
            break;
      }
      
      DebugLog.debugPrint(new StringBuffer().append("(").append(owner.getEntityName()).
                          append(") playTauntAnimation: ").append(TimeKeeper.getGameTime()).
                          toString());
      
      ((NPCMind) owner).stopMoving(sequenceToPlay, false, TimeKeeper.getGameTime());
   }
   
   /**
    * Returns true if there is a flanking position and false if there is no flanking position.
    *
    * @param isInCover true if the bot is in a cover cell; then no flanking is tried
    *
    * @return Returns true if the bot has a clear left and/or right trajectory, false if it doesn't.
    */
   private boolean hasClearFlank (boolean isInCover) {
      if (isInCover) {
         return false;
      }
      
      // The probes run 300 units out at 75 degrees to each side of the heading, starting 20 units
      // above the lowest point.
      float flankingAngleInDegrees = 75f;
      float flankingLength = 300f;
      
      // probe from just above the bot's lowest point
      owner.getLowestPosition(probePosition);
      probePosition[1] += 20f;
      
      // compute the angle to flank (left or right)
      owner.getRotation(probeRotation);
      
      // create the forward facing vector (rotated to the encapsulating entitiy's heading)
      sideProbeVector.set(0f, 0f, flankingLength);
      sideProbeVector.rotateY(probeRotation[1] + flankingAngleInDegrees);
      
      // compute the end point of the probe
      sideProbeVector.add2(probePosition);
      sideProbeVector.toFloats(probeTarget);
      
      // check one side
      boolean hasClearPath = !locale.checkRay(rayHitResult, owner.getCellID(), 
                                              probePosition, probeTarget, owner);
      
      // create the forward facing vector (rotated to the encapsulating entitiy's heading)
      sideProbeVector.set(0f, 0f, flankingLength);
      sideProbeVector.rotateY(probeRotation[1] - flankingAngleInDegrees);
      
      // compute the end point of the probe
      sideProbeVector.add2(probePosition);
      sideProbeVector.toFloats(probeTarget);
      
      // check the other side
      hasClearPath |= !locale.checkRay(rayHitResult, owner.getCellID(), 
                                       probePosition, probeTarget, owner);
      
      // True if either side is clear. Both probes overwrite rayHitResult.
      return (hasClearPath);
   }
   
   /**
    * Uses order of weapon preference to switch to the next available desired weapon. Returns true if there is
    * a weapon and false if a weapon is not available.
    *
    * @return true, if weapon available
    */
   private boolean switchToBestWeapon () {
      // return the best weapon based on the equipment the bot has and the
      // amount of ammo the bot has
      boolean changedWeapons = false;
      NPCMind bot = (NPCMind) owner;
      
      // Because the search starts at -1 and compares strictly, subtype 23 (priority -1) is never
      // chosen, and ties keep the earlier inventory item. The ranking is 21, 20, 22, 19, then
      // other weapons.
      int topWeaponPriority = -1;
      Entity bestItem = null;
      
      // compare the next thisEntity with the current item and if it is ranked
      // higher, set it to the current weapon        
      int count = owner.getInventoryCount();
      
      for (int i = 0; i < count; i++) {
         Entity thisEntity = owner.getInventoryItem(i);
         
         if (thisEntity.isType(256)) {
            WeaponBody body = (WeaponBody) thisEntity.getBody();
            
            // Weapons low on ammo are skipped. When this is called from fireAtTarget, the current
            // weapon is one of them and cannot be chosen again.
            if (!body.isLowOnAmmo()) {
               // it does not matter what the subtype is: it just matters what 
               // the priority of the weapon is
               int priority = 1;
               
               switch (body.getSubType()) {
                  case 19:
                     priority = 2;
                     break;
                     
                  case 20:
                     priority = 4;
                     break;
                     
                  case 21:
                     priority = 5;
                     break;
                     
                  case 22:
                     priority = 3;
                     break;
                     
                  case 23:
                     priority = -1;
                     break;
               }
               
               if (priority > topWeaponPriority) {
                  topWeaponPriority = priority;
                  bestItem = thisEntity;
               }
            }
         }
      }
      
      // if an item was found, go with it
      if (bestItem != null) {
         changedWeapons = true;
         owner.setCurrentItem(bestItem);
      }
      
      DebugLog.debugPrint(new StringBuffer().append("(").append(owner.getEntityName()).
                          append(") ").append(getName()).append(".canSwitchWeapon - ").
                          append(changedWeapons).append(" ").
                          append(owner._getCurrentItem().getEntityName()).toString());
      
      return (changedWeapons);
   }
   
   /**
    * Computes the point to aim at on the target for the equipped weapon and stores it in
    * <var>targetPosition</var>.
    *
    * @param target the target
    * @param equippedWeapon the equipped item, may be <tt>null</tt>
    * @param aimPoint not written; the result is stored in <var>targetPosition</var>
    */
   private void computeAimPoint (Entity target, Entity equippedWeapon, float[] aimPoint) {
      if ((equippedWeapon == null) ||!equippedWeapon.isType(256)) {
         // Without a weapon, the target's position is used as it is.
         target.getPosition(targetPosition);
         
         return;
      }
      
      // decide between hitboxes based on the equipped weapon's class
      WeaponBody body = (WeaponBody) equippedWeapon;
      
      switch (body.getSubType()) {
         case 20:
            if (target.isCrouched()) {
               target.getLowestPosition(targetPosition);
               // Subtype 20 aims at eye level, measured from the lowest point when the target is
               // crouched.
               targetPosition[1] += target.getEyeLevel(true);
            } else {
               target.getPosition(targetPosition);
               targetPosition[1] += target.getEyeLevel(true);
            }
            
            break;
            
         case 21:
            // Subtype 21 aims at the target's lowest point.
            target.getLowestPosition(targetPosition);
            break;
         
         case 22:
            // aim differently depending on if the target is crouched or not
            if (target.isCrouched()) {
               target.getLowestPosition(targetPosition);
               // A crouched target is aimed at half of getHalfHeight above its lowest point; a
               // value of 40 gives 20.
               targetPosition[1] += (target.getHalfHeight() / 2f);
            } else {
               // get the default bounding position
               target.getPosition(targetPosition);
               
               // sometimes aim at the eye level
               if (rng.nextFloat() > 0.6666f) {
                  // nextFloat is above 0.6666 about one time in three.
                  targetPosition[1] += target.getEyeLevel(true);
               }
            }
            break;
            
         default:
            // get the default bounding position
            if (target.isCrouched()) {
               target.getLowestPosition(targetPosition);
               targetPosition[1] += (target.getHalfHeight() / 2f);
            } else {
               target.getPosition(targetPosition);
            }
            
            break;
      }
   }
   
   /**
    * Convenience method for resetting the current weapon to the weapon of sub type 19.
    */
   private void resetCurrentItem () {
      int count = owner.getInventoryCount();
      
      for (int i = 0; i < count; i++) {
         Entity inventoryItem = owner.getInventoryItem(i);
         
         if (inventoryItem.isType(256) && ((WeaponBody) inventoryItem.getBody()).getSubType() == 19) {
            owner.setCurrentItem(inventoryItem);
            // Setting i to count ends the loop at the first subtype 19 weapon. If there is none,
            // the current item is left unchanged.
            i = count;
         }
      }
      
      DebugLog.debugPrint(new StringBuffer().append("(").append(owner.getEntityName()).
                          append(") ").append(getName()).append(".resetCurrentItem: ").
                          append("currentItem: ").append(owner._getCurrentItem().getEntityName()).toString());
   }
   
   private void onEventStart (WorldEvent event) {
   
   }
   
   /**
    * Reacts to damage taken by the bot by possibly targeting the attacker.
    * 
    * @param event the damage event
    * <br>Event data mapping -<br>
    *     parmH: The victim's name<br>
    *     parmG: The attacker's name<br>
    */
   private void onTargetDamaged (WorldEvent event) {
      String victimName = event.paramH;
      String attackerName = event.paramG;

      // Damage from the current target, or from the bot itself, does not change targets.
      if ((target != null) && target.getEntityName().equals(attackerName)) {      
         return;
      }
      
      if (attackerName.equals(owner.getEntityName())) {
         return;
      }
      
      if (victimName.equals(owner.getEntityName())) {
         // Only damage to this bot counts. Subtype 19 switches targets about one time in three,
         // subtypes 20 to 22 always switch, and other subtypes never do.
         switch (event.getSubType()) {
            case 19:
               // switch to the attacker only sometimes
               if (rng.nextFloat() > 0.6666f) {
                  // change to target the attacker
                  DebugLog.debugPrint(new StringBuffer().append("(").
                                    append(owner.getEntityName()).
                                    append(") ").append(getName()).
                                    append(" DAMAGE - now targetting ").
                                    append(attackerName).toString());
      
                  target = locale.getEntityByName(attackerName);
                  // If target is null here, tryEngageTarget returns false at once.
                  tryEngageTarget();
               }
               
               break;
            
            case 20:
            case 21:
            case 22:
               // change to target the attacker
               DebugLog.debugPrint(new StringBuffer().append("(").
                                    append(owner.getEntityName()).
                                    append(") ").append(getName()).
                                    append(" DAMAGE - now targetting ").
                                    append(attackerName).toString());

               target = locale.getEntityByName(attackerName);
               tryEngageTarget();

               break;
         }
      }
   }
   
   /**
    * Computes the elevation, in degrees, at which a ballistic weapon has to be aimed to reach the target,
    * from the lateral distance and corrected for large height differences.
    *
    * @return the elevation in degrees, negated
    */
   private float computeAimYaw () {
      float theta;
      
      owner.getPosition(shooterPosition);
      // This overwrites targetLowestPosition with the target's position. tryEngageTarget and
      // moveToTarget use that same array as the destination waypoint.
      target.getPosition(targetLowestPosition);
      
      // beyond the reachable distance aim at 45 degrees
      if (Math.abs(shooterPosition[0] - targetLowestPosition[0]) > maxLateralDistance) {
         // maxLateralDistance equals 8.1225E06 / 981, the distance at which the asin argument
         // reaches 1. Past that point Math.asin would return NaN, so a fixed pi/4 radians (45
         // degrees) is used instead.
         theta = 0.7853982f;
      } else {
         // With dx as the distance on the x axis, this is asin(dx * 981 / 8.1225E06) / 2, and
         // 8.1225E06 is 2850 squared, the square of maxLateralRange. For dx = 1000 the argument is
         // about 0.1208 and theta, half the arcsine, about 0.0605 radians, which the return turns
         // into about -3.47.
         theta = (float) Math.asin(Math.abs(shooterPosition[0] - targetLowestPosition[0]) * 981.0f /
                                   8.1225E06f) / 2f;

         // correct for the height difference
         if (Math.abs(shooterPosition[1] - targetLowestPosition[1]) > 150f) {
            // Applied only when the height difference is more than 150. A shooter 300 above the
            // target lowers theta by 900 / 4140, about 0.217 radians or 12.5 degrees. A shooter
            // below the target raises it.
            theta -= 3f * (shooterPosition[1] - targetLowestPosition[1]) / 4140f;
         }
      }
      
      // Converts radians to degrees and negates the result, so 0.7853982 comes back as -45.
      return (-1f * (float) (theta * 360f / (2 * Math.PI)));
   }
}
