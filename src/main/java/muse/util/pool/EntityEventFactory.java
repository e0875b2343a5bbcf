package muse.util.pool;

import muse.entity.event.BoundsEvent;
import muse.entity.event.ControlEvent;
import muse.entity.event.EntityChangeEvent;
import muse.entity.event.Event;
import muse.entity.event.InputEvent;
import muse.entity.event.InventoryEvent;
import muse.entity.event.LabelEvent;
import muse.entity.event.MessageEvent;
import muse.entity.event.MotionEvent;
import muse.entity.event.PhysicsEvent;
import muse.entity.event.PositionEvent;
import muse.entity.event.UpdateEvent;
import muse.util.DebugLog;
import muse.util.ObjectRing;
import muse.util.PropertiesManager;

/**
 * EntityEventFactory creates and maintains pools of entity events.
 * Only one instance may be created unless the client runs as host server.
 */
public class EntityEventFactory
{
  /**
   * Single factory behind getEvent; a host server may construct more, but those return early and
   * never replace it.
   */
  private static EntityEventFactory instance;

  private ObjectRing eventPoolOne;
  private ObjectRing eventPoolTwo;
  private ObjectRing eventPoolThree;
  private ObjectRing eventPoolFour;
  private ObjectRing eventPoolFive;
  private ObjectRing eventPoolSix;
  private ObjectRing eventPoolSeven;
  private ObjectRing eventPoolEight;
  private ObjectRing eventPoolNine;
  private ObjectRing eventPoolTen;
  private ObjectRing eventPoolEleven;
  private Object lock = new Object();
  /**
   * Overwritten by createPools; reset() rebuilds with the last size.
   */
  private int poolSize = 3000;


    public EntityEventFactory(int poolSize) {
      // Outside a host server, a second construction exits the process with -1.
      if (instance != null) {
        if (PropertiesManager.getBooleanProperty("client", "isHostServer")) {
          return;
        } else {
          System.out.println("EntityEvenFactory can only be initialized once!");
          DebugLog.fatalWithException(
              "EntityEvenFactory can only be initialized once!", new Throwable());
          System.exit( -1);
        }
      }
      instance = this;
      createPools(poolSize);
    }

   private void createPools(int poolSize) {
     this.poolSize = poolSize;
     this.eventPoolOne = new ObjectRing(this.poolSize);
     this.eventPoolTwo = new ObjectRing(this.poolSize);
     this.eventPoolThree = new ObjectRing(this.poolSize);
     this.eventPoolFour = new ObjectRing(this.poolSize);
     this.eventPoolFive = new ObjectRing(this.poolSize);
     this.eventPoolSix = new ObjectRing(this.poolSize);
     this.eventPoolSeven = new ObjectRing(this.poolSize);
     this.eventPoolEight = new ObjectRing(this.poolSize);
     this.eventPoolNine = new ObjectRing(this.poolSize);
     this.eventPoolTen = new ObjectRing(this.poolSize);
     this.eventPoolEleven = new ObjectRing(this.poolSize);

     for (int i = 0; i < this.poolSize; i++) {
       this.eventPoolOne.add(new EntityChangeEvent(true));
       this.eventPoolTwo.add(new PhysicsEvent(true));
       this.eventPoolThree.add(new LabelEvent(true));
       this.eventPoolFour.add(new ControlEvent(true));
       this.eventPoolFive.add(new BoundsEvent(true));
       this.eventPoolSix.add(new PositionEvent(true));
       this.eventPoolSeven.add(new UpdateEvent(true));
       this.eventPoolEight.add(new MessageEvent(true));
       this.eventPoolNine.add(new InventoryEvent(true));
       this.eventPoolTen.add(new InputEvent(true));
       this.eventPoolEleven.add(new MotionEvent(true));
     }

   }

   /**
    * Builds fresh pools; events taken earlier are no longer counted or handed out.
    */
   public void reset() {
     createPools(this.poolSize);
   }

   /**
    * Static method to obtain an Event of the given type. This event
    * can be filled from streamed data, or should be set with data prior to being send.
    * @param eventType short
    * @return Event
    */
   public static Event getEvent(short eventType) {
     // Requires a constructed factory; before that, instance is null.
     return instance.takeEvent(eventType);
   }

   private Event takeEvent(short eventType) {
     synchronized (lock) {
       Event retEvent = null;
       switch (eventType) {
         case 1:
           // No retry limit: returns only once an unlocked event turns up, holding the factory
           // lock meanwhile.
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) eventPoolOne.next();
           }
           break;
         case 2:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) eventPoolTwo.next();
           }
           break;
         case 3:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) eventPoolThree.next();
           }
           break;
         case 4:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) eventPoolFour.next();
           }
           break;
         // Type 5 draws from eventPoolSix (PositionEvent) and type 6 from eventPoolFive
         // (BoundsEvent); getLockedCount uses the same mapping, so keep both in step.
         case 5:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) eventPoolSix.next();
           }
           break;
         case 6:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) eventPoolFive.next();
           }
           break;
         case 7:
            while (retEvent == null || retEvent.isLocked()) {
              retEvent = (Event) eventPoolSeven.next();
            }
            break;
         case 8:
            while (retEvent == null || retEvent.isLocked()) {
              retEvent = (Event) eventPoolEight.next();
            }
            break;
         case 9:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) eventPoolNine.next();
           }
           break;
         case 10:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) eventPoolTen.next();
           }
           break;
         case 11:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) eventPoolEleven.next();
           }
           break;
         default:
           // Unknown types return null before serverSide is touched.
           DebugLog.debugObjectMessage(retEvent, "getEntityEvent", "Request for an invalid EntityEvent type");
           return null;
       }
       // Marks the event as handed out; release() only clears this flag and leaves the event in
       // its ring.
       retEvent.serverSide = true;
       return retEvent;
     }
   }

   public static void release(Event event) {
     if(event.serverSide) {
       event.serverSide = false;
     }
   }


   public static EntityEventFactory getInstance() {
     return instance;
   }

   /**
    * Returns -1 for an unknown type or an error.
    */
   public int getLockedCount(short entityType) {
     try {
       switch (entityType) {
         case 1:
           return countLocked(eventPoolOne, this.poolSize);
         case 2:
           return countLocked(eventPoolTwo, this.poolSize);
         case 3:
           return countLocked(eventPoolThree, this.poolSize);
         case 4:
           return countLocked(eventPoolFour, this.poolSize);
         case 5:
           return countLocked(eventPoolSix, this.poolSize);
         case 6:
           return countLocked(eventPoolFive, this.poolSize);
         case 7:
           return countLocked(eventPoolSeven, this.poolSize);
         case 8:
           return countLocked(eventPoolEight, this.poolSize);
         case 9:
           return countLocked(eventPoolNine, this.poolSize);
         case 10:
           return countLocked(eventPoolTen, this.poolSize);
         case 11:
           return countLocked(eventPoolEleven, this.poolSize);
       }
     }
     catch (Exception e) {
       DebugLog.warnWithException("Error getting lock count", e);
       return -1;
     }
     DebugLog.warnWithException("Request for an invalid packet type : " +
                                entityType, new Throwable());
     return -1;
   }

   /**
    * Advances the pool's cursor size times under the factory lock, so counting does not interleave
    * with takeEvent.
    */
   private int countLocked(ObjectRing pool, int size)
   {
     int lockedCount = 0;
     synchronized (lock)
     {
       for (int i = 0; i < size; i++)
       {
         if ( ( (Event) pool.next()).isLocked())
         {
           lockedCount++;
         }
       }
     }
     return lockedCount;
   }


}
