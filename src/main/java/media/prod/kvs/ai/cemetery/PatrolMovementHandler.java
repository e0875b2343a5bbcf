package media.prod.kvs.ai.cemetery;

import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.WorldEvent;
import muse.locale.Waypoint;
import muse.server.a.behavior.Behavior;
import muse.server.ai.AbstractMoveBehaviour;
import muse.util.TimeKeeper;

/**
 * Movement handler for GoalPatrol.<br>
 * Detects an NPC that keeps getting move events without progressing and
 * reports stops at waypoints to the behavior.<br>
 */
public class PatrolMovementHandler extends AbstractMoveBehaviour
{
   private long lastMoveTime=0L;
   private final long STUCK_WINDOW_MS = 1000L;
   private int stuckCount = 0;
   /**
    * More than 4 move events, each within 1000 ms of the previous one, count as stuck.
    */
   private final int MAX_STUCK_COUNT = 4;

   /***********************************************************************
    * Constructor.
    *
    * @param behaviour the behaviour calling this task;
    * @param owner the owner;
    * @param locale the current locale;
    * @param bannedEntityTypes entity types passed to the base handler;
    * @param skipWords skip words passed to the base handler;
    * @param pathName the movement mode name;
    */
   public PatrolMovementHandler(Behavior behaviour, Entity owner,
      LocaleCore locale, int[] bannedEntityTypes, List skipWords,
      String pathName)
   {
      /*
       * Reference to our parent behavior >>> used to raise the various
       * events.
       */
      this.behaviour = behaviour;
      
      this.skipWords = skipWords;
      this.pathName = pathName;
      
      super.attach(owner, locale, bannedEntityTypes);
   }

   /**************************************************************************
    * Get the name of this behavior as a string.
    * @return the name as a string;
    */
   public String getName()
   {
      return "PatrolMovementHandler";
   }

   /****************************************************************
    * MOVE_TO Event handler.
    *
    * @param worldEvent the received world event;
    */
   protected void onMoveTo(WorldEvent worldEvent)
   {
      // ignore events with flag 0x8 set
      if ((worldEvent.paramC & 0x8) > 0)
      {
         return;
      }

      long currentTime = TimeKeeper.getGameTime();
      // If too many move events arrive in short order, the character is not
      // actually progressing.
      if (currentTime - this.lastMoveTime > STUCK_WINDOW_MS)
      {
         this.lastMoveTime = currentTime;
         this.stuckCount = 0;
         super.onMoveTo(worldEvent);
      }
      else
      {
         // Count the event - if too many arrive in short order, we might have an
         // entity that can't make it to the next point.
         this.lastMoveTime = currentTime;
         stuckCount++;
         // Only GoalPatrol is rerouted. Other behaviors always get the event forwarded. When a
         // reroute happens, the event is not passed to the base handler.
         if (this.behaviour.getName().equals("GoalPatrol")
         && this.stuckCount > MAX_STUCK_COUNT)
         {
            this.stuckCount = 0;
            behaviour.stateTransition(null, 20011, "REMUND");
         }
         else
         {
            super.onMoveTo(worldEvent);
         }
      }
   }
   
   /****************************************************************
    * Stop move event handler.
    *
    * @param worldEvent the received world event;
    */
   protected void onStopMoving(WorldEvent worldEvent)
   {
      List waypoints = locale.getLocaleData().getWaypointList();
      Waypoint waypoint = null;
      // paramC is used as an index into the locale's waypoint list. An out-of-range value is
      // treated as not a waypoint.
      if (worldEvent.paramC >= 0 && worldEvent.paramC < waypoints.size())
      {
         waypoint = (Waypoint)waypoints.get(worldEvent.paramC);
      }
      // A waypoint with flag 4 makes the NPC stop and repath later (20011). Anything else requests
      // the next waypoint (20004).
      if (waypoint != null && waypoint.hasTypeFlag(4L))
      {
         behaviour.stateTransition(null, 20011, 
            "PATROL");
      }
      else
      {
         behaviour.stateTransition(null, 20004, null);
      }
   }
   
}
