package media.prod.kvs.ai.cemetery;

import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.server.a.behavior.Behavior;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**************************************************************************
 * A Goal type Behavior that hides the zombie, makes it explode and sends a
 * respawn event once the hide timeout has passed.
 */
public class GoalHide extends Behavior
{
   /**
    * 1000 * 20 = 20 000 ms of game time. This is the hide time when the locale has no counted
    * entities.
    */
   private static final long BASE_TIMEOUT = 1000L * 20L;
   private long hideTimeout = BASE_TIMEOUT;
   private int zombieCount = 0;
   /**
    * A value of -1 means the hide timer is not running. update() starts it on the first call made
    * in state 10001.
    */
   private long hideStartTime = -1L;

   /***********************************************************************
    * Constructor
    * @param owner the owner;
    * @param core the current locale;
    * @param listener the listener to notify of changes;
    */
   public GoalHide(Entity owner, LocaleCore core, AIEventListener listener)
   {
      this.owner = owner;
      this.event = new AIEvent();
      this.listener = listener;
      super.initialize(core);
      // Extend the timeout by the number of type 5 entities in the locale
      // whose name does not contain "zombie".
      Vector entities = new Vector(200);
      zombieCount = 0;
      // The count is taken once, at construction. Entities added to or removed from the locale
      // later do not change hideTimeout.
      core.getEntitys(entities);
      for (int ix=0; ix < entities.size(); ix++)
      {
         Entity e = (Entity)entities.get(ix);
         if (e.isType(5) &&
             e.getEntityName().toLowerCase().indexOf("zombie") < 0)
         {
            zombieCount++;
         }
      }
      // Each counted entity adds 10 / 8 * 1000 = 1250 ms. The math is done in double, so nothing
      // is truncated before the cast. For example, 3 entities give 20 000 + 3750 = 23 750 ms, and
      // 8 give 30 000 ms.
      hideTimeout = (long)((double)BASE_TIMEOUT + (10.0 * zombieCount / 8.0 * 1000.0));
   }

   /**************************************************************************
    * Get the name of this behavior as a string.
    * @return the name as a string;
    */
   public String getName()
   {
      return "GoalHide";
   }

   /**************************************************************************
    * Find a subtask for the supplied state. Not used in GoalHide.
    */
   protected PathTask findSubTask(int state)
   {
      return null;
   }

   /**************************************************************************
    * Update state. While hidden, runs the hide timeout and sends a respawn
    * event when it expires.
    *
    * @param time the current simulated time;
    */
   public void update(long time)
   {
      // The timer and super.update() only run in state 10001; in any other state this method does
      // nothing.
      if (state == 10001)
      {
         // We may be just starting to hide, start our timer.
         if (hideStartTime < 0L)
         {
            // Leaving 10001 by any event resets hideStartTime, so re-entering 10001 starts a
            // new timer.
            hideStartTime = time;
         }
         // Call the parent update() method to handle subtasks.
         super.update(time);
         // Check our hide timer expiration.
         if (hideStartTime > 0L && (time - hideStartTime) > hideTimeout)
         {
            // Reset hide start time to indicate it isn't running.
            hideStartTime = -1L;
            // Clear the explode and hidden properties.
            AIManager.getInstance().setProperty(this.owner,
               "explode", "false");
            AIManager.getInstance().setProperty(this.owner,
               "hidden", "false");
            // Send an internal respawn event.
            stateTransition(null,
               10003, "RESPAWN");
         }
      }
   }

   /**************************************************************************
    * Stop moving and force an explode immediately.
    */
   private void stopAndExplode()
   {
      // Stop moving and cause an immediate explode.
      NPCMind robotMind = (NPCMind)owner;
      // The owner must be an NPCMind, or this cast throws ClassCastException.
      robotMind.stopMoving("NEUTRAL", true,
         TimeKeeper.getGameTime());
      owner.setProperty(this.owner, (byte)3,
         "explode", "", 0, true, 0.0f);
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
      // If a WorldEvent was supplied, get the eventType from the worldEvent.
      if (worldEvent != null)
      {
         // The world event's type takes precedence over the eventType argument.
         eventType = worldEvent.getType();
      }
      switch (state)
      {
         case -10000:
            switch (eventType)
            {
               case 10000:
                  // Moving from -10000 to 10000 needs a locale. Moving back to -10000 from any
                  // state needs the locale to be cleared.
                  if (this.locale != null)
                  {
                     this.setState(10000);
                  }
                  break;
               default:
                  break;
            }
            break;

         case 10000:
            switch (eventType)
            {
               case -10000:
                  if (this.locale == null)
                  {
                     this.setState(-10000);
                  }
                  break;
               case 10001:
                  // stopAndExplode() is called every time 10001 is entered, whether from 10000,
                  // 10002 or 10003.
                  this.setState(10001);
                  stopAndExplode();
                  break;
               default:
                  break;
            }
            break;

         case 10001:
            switch (eventType)
            {
               case -10000:
                  if (this.locale == null)
                  {
                     this.setState(-10000);
                  }
                  break;
               case -9999:
                  this.setState(-9999);
                  break;
               case 10002:
                  this.setState(10002);
                  break;
               case 10003:
                  this.setState(10003);
                  break;
               default:
                  break;
               }
            break;

         case 10002:
            switch (eventType)
            {
               case -10000:
                  if (this.locale == null)
                  {
                     this.setState(-10000);
                  }
                  break;
               case -9999:
                  this.setState(-9999);
                  break;
               case 10001:
                  this.setState(10001);
                  stopAndExplode();
                  break;
               default:
                  break;
               }
            break;

         case 10003:
            switch (eventType)
            {
               case -10000:
                  if (this.locale == null)
                  {
                     this.setState(-10000);
                  }
                  break;
               case -9999:
                  this.setState(-9999);
                  break;
               case 10001:
                  this.setState(10001);
                  stopAndExplode();
                  break;
               default:
                  // Any unlisted event in 10003 sets 10003 again. The state does not change, so
                  // the listener is not called.
                  this.setState(10003);
                  break;
            }
            break;

         default:
            // If we get here we have not handled a state transition.
            DebugLog.warnWithException("Unhandled state transition" +
               " - state: " + state +
               " eventType: " + eventType, new Throwable());

            break;
      }
      // Stop the hide timer when leaving the hidden state.
      if (previousState == 10001 && state != 10001)
      {
         hideStartTime = -1L;
      }
      // Was there a state change?
      if (state != previousState && listener != null)
      {
         // Pass the event to the listener.
         event.set(previousState, state, options);
         listener.processAIEvent(event);
      }
      // Return the resulting goal state code.
      return (state);
   }
}
