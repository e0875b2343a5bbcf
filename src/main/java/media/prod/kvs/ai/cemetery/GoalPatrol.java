package media.prod.kvs.ai.cemetery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.locale.Waypoint;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathFinder;
import muse.server.a.path.PathRequest;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**************************************************************************
 * A Goal type Behavior that patrols along a set of waypoints in the locale.
 * After a random delay the NPC explodes.
 */
public class GoalPatrol extends Behavior
{

   //
   // Constants
   //
   
   private static final long MIN_PATROL_DELAY = 1000L * 15L;
   /**
    * Together with MIN_PATROL_DELAY, this gives an explode delay of 15 000 to 45 000 ms.
    */
   private static final long MAX_PATROL_DELAY = 1000L * 45L;

   /**
    * randomizePatrolDelay() replaces this when the goal starts (event 10001) and on every
    * transition delegated to the parent.
    */
   private long patrolDelay = MIN_PATROL_DELAY;

   // Random access to assist with patrol timing, explode timing, etc.
   private static Random random = new Random();

   // Explode timer.
   private long explodeTimerStart = -1L;

   // Moan timer and interval.  The interval is randomized and is at least
   // the minimum interval.
   private static final long MOAN_MIN_INTERVAL = 1000L * 6L;
   /**
    * A value of -1 means the moan timer has not started. update() then picks a new interval.
    */
   private long lastMoanTime = -1L;
   /**
    * The interval is set to 6000 ms plus up to 6000 ms more, so 6000 to just under 12 000 ms.
    */
   private long moanInterval = 0;

   private final int idleFlag = 0;

   private String movementMode = "WALK";

   // Cooridinate buffers.
   private float[] departurePos = new float[3];
   private float[] headingRot = new float[3];
   private float[] destinationPos = new float[3];
   private float[] scratchPos = new float[3];
   private long lastTaskStartTime;
   
   // Teleport and scheduling timing.
   private final long TELEPORT_DELAY = 1000L * 20L;
   private long lastScheduleTime;
   private final long SCHEDULE_INTERVAL = 2000L;
   private long teleportStartTime;
   private long teleportDelay;
   private String teleportTarget;
   private long lastWaypointTime;
   private long pathRetryDelay = 2000L;

   // Waypoint group keys, one per zombie.  They match the group ID in the
   // Waypoint data.
   private Integer zombieKey00 = new Integer(0x01);
   private Integer zombieKey01 = new Integer(0x02);
   private Integer zombieKey02 = new Integer(0x03);
   private Integer zombieKey03 = new Integer(0x04);
   private Integer zombieKey04 = new Integer(0x05);

   // Waypoint pathing.
   private int waypointIndex;
   /**
    * The path task fills this list, and 20006 hands it to setPath(). It is cleared before each new
    * path request.
    */
   private List pathNodes;
   /**
    * Maps a group ID to that group's waypoints, sorted by getSequence(). Waypoints with a group ID
    * of 0 or less are left out.
    */
   private HashMap waypointsByGroup = new HashMap();

   /***********************************************************************
    * Constructor
    *
    * @param owner the owner;
    * @param core the current locale;
    * @param listener the listener to notify of changes;
    */
   public GoalPatrol(Entity owner, LocaleCore core,
      AIEventListener listener)
   {
      this.owner = owner;
      this.listener = listener;
      this.event = new AIEvent();
      this.pathRequest = new PathRequest();
      this.pathNodes = new ArrayList();

      // Create a movement handler to manage our movement state machine.
      int[] states = {20006};
      List skipWords = new ArrayList();
      skipWords.add("_trap_");

      motion = new PatrolMovementHandler(this, this.owner, core,
         states, skipWords, movementMode);
      // This must run after motion is set. It calls the overriding initialize() below, which adds
      // the PathFinder subtask.
      this.initialize(core);
   }

   /**************************************************************************
    * Initialize the patrol as defined by the locale.
    *
    * @param core the current locale;
    */
   public void initialize(LocaleCore core)
   {
      // The PathFinder added next must stay at subtask index 0, because findSubTask() returns
      // index 0 for states 20001, 20004 and 30000.
      super.initialize(core);
      // These are reused for routing purposes.
      addSubTask(new PathFinder(this.owner, core, this));

      // Find all the waypoints, then group them into sets for each zombie.
      List waypoints = locale.getLocaleData().getWaypointList();
      for (int ix=0; ix < waypoints.size(); ix++)
      {
         Waypoint wp = (Waypoint)waypoints.get(ix);
         // Only waypoints with a positive group ID belong to a patrol.
         if (wp.getGroupID() > 0)
         {
            ArrayList wpList =
               (ArrayList)waypointsByGroup.get(new Integer(wp.getGroupID()));
            if (wpList == null)
            {
               wpList = new ArrayList();
               wpList.add(wp);
               waypointsByGroup.put(new Integer(wp.getGroupID()), wpList);
            }
            else
            {
               wpList.add(wp);
            }
         }
      }
      // Sort the waypoint lists so they can be processed in order.
      Iterator wpLists = waypointsByGroup.values().iterator();

      WaypointLevelComparator comparator = new WaypointLevelComparator();
      while (wpLists.hasNext())
      {
         // Sorting in place puts each group in ascending sequence order, so waypointIndex walks
         // the patrol in order.
         Collections.sort((ArrayList)wpLists.next(), comparator);
      }
   }

   /**************************************************************************
    * Execute this behavior with the supplied options.
    * @param options generic object;
    * @param options2 optional parameter;
    */
   public void execute(Object options, Object options2)
   {
      // Register for the world events this goal reacts to.
      locale.registerForEvent(this, 12, 0);
      // Event 45 is passed to onEntityExploded() in the task states. Event 12 is ignored while
      // walking.
      locale.registerForEvent(this, 45, 0);
      // Update animation for new behavior.
      owner.getAnimationEngine().setWalkAnimation("WLK");
      AIManager.getInstance().setProperty(this.owner,
         "animation", "WLK");
      super.execute(options, options2);
   }

   /**************************************************************************
    * Unload the locale assigned to this goal.
    *
    * @param now passed on to the parent;
    */
   public void unloadLocale(boolean now)
   {
      // No more tracked entities.
      pathNodes.clear();

      super.unloadLocale(now);
   }

   /**************************************************************************
    * State transition method. Takes the event or state indication that led to
    * the transition and uses it to determe the next state of the goal.
    *
    * @param worldEvent the incoming world event if available;
    * @param eventType the type of event as an int;
    * @param options an object containing event-specific information;
    *
    * @return the next state of the goal as determined by the transition;
    */
   public int stateTransition(WorldEvent worldEvent, int eventType,
      Object options)
   {
      int previousState = state;
      int type = eventType;
      // If a WorldEvent was supplied, get the eventType from the worldEvent.
      if (worldEvent != null)
      {
         // Only the local type is overridden. The parent still receives the original eventType
         // together with worldEvent.
         type = worldEvent.getType();
      }

      NPCMind npcMind = (NPCMind)owner;
      boolean stateTransitionHandled = false;
      switch (type)
      {
         // These three events are handled in every state and skip the per-state switch.
         // transitionTo() stops any running path task first.
         case -10000:
         case -9999:
         case 10002:
            transitionTo(type, options);
            stateTransitionHandled = true;
            break;
            
         // worldEvent is read here, so event 25 must come with a WorldEvent. Every subtype counts
         // as handled and never reaches the state switch.
         case 25:
            {
               String objectName = worldEvent.paramH;
               int objectState = worldEvent.getSubType();
               switch (objectState)
               {
                  default:
                     stateTransitionHandled = true;
                     break;
               }
            }
            break;
   
         default:
            break;
      }

      if (!stateTransitionHandled)
      {
         switch (state)
         {
            case -10000:
            case -9999:
            case 10001:
               // The delay is re-randomized before the parent handles the transition.
               randomizePatrolDelay();
               return super.stateTransition(worldEvent, eventType, null);

            case 10000:
            case 10002:
            case 10003:
               switch (type)
               {
                  case 10001:
                     // Each start begins the patrol again at the first waypoint of the sorted
                     // group.
                     waypointIndex = 0;
                     randomizePatrolDelay();
                     // Start with getting a path.
                     transitionTo(20001, options);
                     break;

                  default:
                     break;
               }
               break;
               
            // TASK_GET_PATH
            case 20001:
               switch (type)
               {
                  case 45:
                     onEntityExploded(worldEvent);
                     break;

                  case 10003:
                     // A list means we are still walking a path.
                     if (options instanceof List)
                     {
                        // A List here is the path result, so the NPC walks it. Any other options
                        // end the goal in 10003.
                        transitionTo(20006, options);
                        break;
                     }
                     transitionTo(10003, options);
                     break;
      
                  case 20000:
                     {
                        owner.getRotation(headingRot);
                        // Rotate 180 degrees on the y axis.
                        headingRot[1] += 180.0f;
                        // Be sure to correct out of bounds rotations.
                        if (headingRot[1] > 360.0f)
                        {
                           // This keeps the heading at 360 or below. For example, 270 + 180 = 450
                           // becomes 90, while 180 + 180 = 360 stays 360.
                           headingRot[1] -= 360.0f;
                        }
                        npcMind.steer(200, headingRot[1]);
                        // After turning around, 30000 requests a new path from the new heading.
                        transitionTo(30000, options);
                        break;
                     }
                     
                  default:
                     DebugLog.warnWithException("(" + this.owner.getEntityName() + ")"
                        + " Unhandled state transition"
                        + " - state: " + state
                        + " (TASK_GET_PATH) eventType: " + type, new Throwable());
                     break;
               }
               break;
               
            case 20004:
               switch (type)
               {
                  case 45:
                     onEntityExploded(worldEvent);
                     break;
                  case 10003:
                     transitionTo(10003, options);
                     break;
      
                  default:
                     break;
               }
               break;

            // TASK_REACH_WAYPOINT
            case 20006:
               switch (type)
               {
                  case 12:
                     break;

                  case 45:
                     onEntityExploded(worldEvent);
                     break;

                  case 10003:
                     transitionTo(10003, options);
                     break;

                  case 20001:
                     // A new path is requested to the next waypoint in the list.
                     transitionTo(type, options);
                     break;
            
                  case 20004:
                  case 20011:
                  case 20013:
                     transitionTo(type, options);
                     break;
            
                  default:
                     DebugLog.warnWithException("(" + this.owner.getEntityName() + ")"
                        + " Unhandled state transition"
                        + " - state: " + state
                        + " (TASK_REACH_WAYPOINT) eventType: " + type, new Throwable());
                     break;
               }
               break;

            case 20011:
               switch (type)
               {
                  case 45:
                     onEntityExploded(worldEvent);
                     break;
                  case 10003:
                     transitionTo(10003, options);
                     break;
                  default:
                     break;
               }
               break;
               
            // SCHEDULE_TASK_GET_PATH
            case 30000:
               switch (type)
               {
                  case 45:
                     onEntityExploded(worldEvent);
                     break;

                  case 10003:
                     // A list means we are still walking a path.
                     if (options instanceof List)
                     {
                        transitionTo(20006, options);
                        break;
                     }
                     transitionTo(10003, options);
                     break;

                  case 20000:
                     {
                        owner.getRotation(headingRot);
                        // Rotate 180 degrees on the y axis.
                        headingRot[1] += 180.0f;
                        // Be sure to correct out of bounds rotations.
                        if (headingRot[1] > 360.0f)
                        {
                           headingRot[1] -= 360.0f;
                        }
                        npcMind.steer(200, headingRot[1]);
                        transitionTo(30000, options);
                        break;
                     }

                  case 20001:
                     transitionTo(20001, options);
                     break;

                  default:
                     DebugLog.warnWithException("(" + this.owner.getEntityName() + ")"
                        + " Unhandled state transition"
                        + " - state: " + state
                        + " (SCHEDULE_TASK_GET_PATH) eventType: " + type, new Throwable());
                     break;
               }
               break;

            default:
               {
                  int subType = -9999;
                  if (worldEvent != null)
                  {
                     subType = worldEvent.getSubType();
                  }
               
                  DebugLog.warnWithException(
                     "Unhandled state transition" + " - state: " + state +
                     " eventType: " + type + " subType: " + subType, new Throwable());
                  break;
               }
         }
      }
      // Was there a state change?
      if (state != previousState && listener != null)
      {
         // The listener is told only about -10000, -9999, 10003 and 20000. Changes into the task
         // states are not reported.
         switch (state)
         {
            case -10000:
            case -9999:
            case 10003:
            case 20000:
               // Pass the event to the listener.
               event.set(previousState, state, this.options);
               listener.processAIEvent(event);
               break;

            default:
               break;
         }
      }
      // Return the resulting goal state code.
      return (state);
   }


   /**************************************************************************
    * Get the sub task with the corresponding state code.
    * @return PathTask path task object;
    */
   protected PathTask findSubTask(int state)
   {
      switch (state)
      {
         case 20001:
         case 20004:
         case 30000:
            // All path states share the single PathFinder subtask.
            return (PathTask)this.subTasks.get(0);

         default:
            return null;
      }
   }

   /**************************************************************************
    * Start the specified task.
    * @param nextState the task id as an integer;
    * @param options optional options for the task handling method;
    */
   private void transitionTo(int nextState, Object options)
   {
      NPCMind npcMind = (NPCMind)owner;
      // Stop any current task.
      PathTask activeTask = findSubTask(this.state);
      // The task of the state being left is stopped before the state changes, so two requests
      // never share pathRequest and pathNodes.
      if (activeTask != null)
      {
         activeTask.stop();
      }
      
      this.setState(nextState);
      PathTask nextTask = findSubTask(this.state);
      // If the state requires a sub task, start it.
      if (nextTask != null)
      {
         switch (this.state)
         {
            case 20001:
               // The request targets the waypoint at the current index, and then the index
               // advances.
               assignNextWaypoint(pathRequest, true);
               pathNodes.clear();
               this.lastScheduleTime = TimeKeeper.getGameTime();
               // The result of addTask() is not checked. If the task is not queued, the goal stays
               // in 20001.
               if (!AIManager.getInstance().addTask(nextTask,
                  nextTask.executeInCurrentThread(), pathRequest, pathNodes))
               {
                  // Nothing to do if the task could not be queued.
               }
               break;
               
            case 20004:
               assignNextWaypoint(pathRequest, true);
               pathNodes.clear();
               // After the request is set up, 20004 continues as 20001. Later events are therefore
               // handled by the 20001 branch.
               this.setState(20001);
               this.lastScheduleTime = TimeKeeper.getGameTime();
               this.lastTaskStartTime = TimeKeeper.getGameTime();
               if (!AIManager.getInstance().addTask(nextTask,
                  nextTask.executeInCurrentThread(), pathRequest, pathNodes))
               {
                  // Nothing to do if the task could not be queued.
               }
               break;
               
            case 30000:
               // Path to the current waypoint without advancing the index.
               assignNextWaypoint(pathRequest, false);
               pathNodes.clear();
               this.lastScheduleTime = TimeKeeper.getGameTime();
               if (!AIManager.getInstance().addTask(nextTask,
                  nextTask.executeInCurrentThread(), pathRequest, pathNodes))
               {
                  // Nothing to do if the task could not be queued.
               }               
               break;
               
            default:
               break;
         }
      }
      else
      {
         // No task required, handle the new state directly.
         switch (this.state)
         {
            case 10003:
               // The options are kept so that the listener notification carries the reason string,
               // such as "EXPLODE" from update() or onEntityExploded().
               this.options = options;
               break;
               
            case 20006:
               // Movement is started before the path is set. pathNodes must already hold the
               // result of the path task.
               npcMind.startMoving(movementMode, 1, TimeKeeper.getGameTime());
               this.lastTaskStartTime = TimeKeeper.getGameTime();
               npcMind.setPath(pathNodes, movementMode, true);
               break;
               
            case 20011:
               // options must be a String here. The movement handler passes "REMUND" or "PATROL".
               npcMind.stopMoving((String)options, false,
                  TimeKeeper.getGameTime());
               // No task is started here. update() asks for a new path once SCHEDULE_INTERVAL has
               // passed in 30000.
               this.setState(30000);
               this.lastTaskStartTime = TimeKeeper.getGameTime();
               this.lastScheduleTime = TimeKeeper.getGameTime();
               break;
               
            case 20013:
               npcMind.stopMoving("POINT", false,
                  TimeKeeper.getGameTime());
               this.lastWaypointTime = TimeKeeper.getGameTime();
               this.setState(30000);
               this.lastScheduleTime = TimeKeeper.getGameTime();
               break;

            default:
               break;
         }
      }
   }   

   /***********************************************************************
    * Set up the path request from the current position to the current
    * waypoint, optionally advancing to the next waypoint in the list.
    */
   private void assignNextWaypoint(PathRequest request, boolean isNode)
   {
      NPCMind npcMind = (NPCMind)owner;
      // The owner must be named ExplodingZombie00 to ExplodingZombie04 and its group must have at
      // least one waypoint. Otherwise the list is null or empty and the get below throws.
      List waypoints = getWaypointsForZombie();
      this.owner.getLowestPosition(departurePos);
      ((Waypoint)waypoints.get(waypointIndex)).getPosition(destinationPos);
            
      if (isNode)
      {
         waypointIndex++;
         // The index wraps to the start of the list. With 3 waypoints, index 2 advances to 3 and
         // becomes 0.
         if (waypointIndex >= waypoints.size())
         {
            waypointIndex = 0;
         }
      }
      npcMind.setDepartWP(departurePos);
      npcMind.setDestWP(destinationPos);
      pathRequest.setEndpointsWithDetour(npcMind.getDepartWP(),
         npcMind.getDestWP(), null, true);
   }
   
   /**************************************************************************
    * Get the name of this behavior as a string.
    * @return the name as a string;
    */
   public String getName()
   {
      return "GoalPatrol";
   }

   /***********************************************************************
    * Update - run the explode and moan timers and schedule next patrol
    * behavior.
    *
    * @param time the current simulated time;
    */
   public void update(long time)
   {
      // Start the explode timer.
      if (explodeTimerStart < 0L)
      {
         // The explode timer starts on the first update after a reset.
         explodeTimerStart = time;
      }
      // Restart the moan timer and randomize as needed.
      if (lastMoanTime < 0L)
      {
         lastMoanTime = time;
         moanInterval = (long)((float)MOAN_MIN_INTERVAL +
            (float)MOAN_MIN_INTERVAL * random.nextFloat());
      }
      // When the explode timer fires, the moan check is skipped for that update because of the
      // else-if.
      if (explodeTimerStart > 0L &&
          (time - explodeTimerStart) > patrolDelay)
      {
         // Reset to indicate it isn't running.
         explodeTimerStart = -1L;
         // The timer was reset first, so the next update starts a new explode countdown.
         stateTransition(null, 10003, "EXPLODE");
      }
      else if ((time - lastMoanTime) > moanInterval)
      {
         AIManager.getInstance().setProperty(this.owner,
            "moan", "true");
         // Restart the moan timer and randomize as needed.
         lastMoanTime = time;
         moanInterval = (long)((float)MOAN_MIN_INTERVAL +
            (float)MOAN_MIN_INTERVAL * random.nextFloat());
      }
      
      if (this.teleportStartTime > 0L && (time - this.teleportStartTime) >
         this.teleportDelay)
      {
         DebugLog.debugPrint("(" + this.owner.getEntityName() + ")" +
               " " + getName() + ".update: should do teleport now" +
               " - state: " + state);
      }
      
      switch (this.state)
      {
         case 20001:
         case 20004:
         case 20006:
         case 20011:
            teleportIfDue(time);
            break;
   
         case 30000:
            teleportIfDue(time);
            // While in 30000, a new path is requested every 2000 ms. lastScheduleTime is updated
            // before the transition, so one interval gives only one request.
            if (time - this.lastScheduleTime > SCHEDULE_INTERVAL)
            {
               this.lastScheduleTime = time;
               stateTransition(null, 20001, null);
            }
            break;

         default:
            break;
      }

      // The parent runs after this goal's own timers and transitions.
      super.update(time);
   }

   /***************************************************************************
    * Teleport to the teleport target once the teleport delay has passed.
    *
    * @param time the current simulated time;
    */
   private void teleportIfDue(long time)
   {
      //
      // If the teleport delay passes, jump now.
      //
      if (this.teleportStartTime > 0L &&
          (time - this.teleportStartTime) > this.teleportDelay)
      {
         DebugLog.debugPrint("(" + this.owner.getEntityName() + ")" +
            " " + getName() + ".update: TELEPORTING to " + this.teleportTarget);
         ((NPCMind)owner).stopMoving("IDLE", true,
            TimeKeeper.getGameTime());
         // reset before teleport to prevent re-entry
         this.teleportStartTime = 0L;
         this.locale._teleportEntity(this.owner, this.teleportTarget, 3L);
         this.teleportTarget = null;
         // The patrol restarts at the first waypoint. 30000 queues a path request to it right
         // away.
         this.waypointIndex = 0;
         transitionTo(30000, null);
      }
   }

   /***************************************************************************
    * Check to see if this entity exploded and reset explode time back.
    *
    * @param worldEvent world event that is being processed.
    */
   private void onEntityExploded(WorldEvent worldEvent)
   {
      // Only this owner's own explosion ends the patrol. paramA is compared with the owner's
      // entity ID.
      if (worldEvent.paramA == this.owner.getEntityID())
      {
         // Reset the explode timer.
         explodeTimerStart = -1L;
         stateTransition(null, 10003, "EXPLODE");
      }                  
   }
   
   /***************************************************************************
    * Get the waypoint list for this zombie, chosen by its entity name.
    */
   private List getWaypointsForZombie()
   {
      List waypointList = null;
      // Names are matched exactly and case-sensitively. Any other name returns null.
      if (this.owner.getEntityName().equals("ExplodingZombie00"))
      {
         waypointList =
            (List)this.waypointsByGroup.get(zombieKey00);
      }
      else if (this.owner.getEntityName().equals("ExplodingZombie01"))
      {
         waypointList =
            (List)this.waypointsByGroup.get(zombieKey01);
      }
      else if (this.owner.getEntityName().equals("ExplodingZombie02"))
      {
         waypointList =
            (List)this.waypointsByGroup.get(zombieKey02);
      }
      else if (this.owner.getEntityName().equals("ExplodingZombie03"))
      {
         waypointList =
            (List)this.waypointsByGroup.get(zombieKey03);
      }
      else if (this.owner.getEntityName().equals("ExplodingZombie04"))
      {
         waypointList =
            (List)this.waypointsByGroup.get(zombieKey04);
      }
      return waypointList;
   }
   
   /***************************************************************************
    * Pick a random explode delay between the minimum and maximum patrol delay.
    */
   private void randomizePatrolDelay()
   {
      // delta is 30 000 ms, so the result lies in [15 000, 45 000). For example, nextFloat() = 0.5
      // gives 30 000.
      long delta = MAX_PATROL_DELAY - MIN_PATROL_DELAY;
      patrolDelay = (long)((float)delta * random.nextFloat()) +
         MIN_PATROL_DELAY;
   }

   /***************************************************************************
    * Special comparator used to sort waypoint lists.
    */
   private class WaypointLevelComparator implements Comparator
   {
      public int compare(Object o1, Object o2)
      {
         int result = 0;
         // Entries that are not Waypoints compare as equal and keep their order.
         if (o1 instanceof Waypoint)
         {
            Waypoint wp1 = (Waypoint)o1;
            Waypoint wp2 = (Waypoint)o2;
            result = wp1.getSequence() - wp2.getSequence();           
         }
         return result;
      }
      
      public boolean equals(Object obj)
      {
         return false;
      }
   }

}
