/*
 * Keeps one ring of preallocated events per event type and hands out the next unlocked one on
 * request, marking it as server-side. Construction is meant to happen once. It stores the static
 * instance that getEvent and getInstance use, and a second construction either leaves the first in
 * place on a host server or exits the process. Taking and counting share one lock, so a count
 * never interleaves with a take. Events stay in their rings; release only clears the server-side
 * flag.
 */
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
   * The first constructed factory; getEvent dereferences it, so a factory must be constructed
   * before any event is requested.
   */
  private static EntityEventFactory instance;

  private ObjectRing entityChangePool;
  private ObjectRing physicsPool;
  private ObjectRing labelPool;
  private ObjectRing controlPool;
  private ObjectRing boundsPool;
  private ObjectRing positionPool;
  private ObjectRing updatePool;
  private ObjectRing messagePool;
  private ObjectRing inventoryPool;
  private ObjectRing inputPool;
  private ObjectRing motionPool;
  /**
   * Guards every walk over the rings in takeEvent and countLocked.
   */
  private Object lock = new Object();
  /**
   * Overwritten by createPools with the constructor's size; reset reuses whatever value was stored
   * there.
   */
  private int poolSize = 3000;


    /**
     * On a host server a repeat construction returns early: this object gets no pools and instance
     * still points at the first factory. Otherwise a repeat logs a fatal error and exits with
     * status -1.
     */
    public EntityEventFactory(int poolSize) {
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

   /**
    * Builds eleven rings of poolSize entries each and fills them with events made through the
    * true-argument constructor. With a size of 3000 that is 33,000 events allocated up front.
    */
   private void createPools(int poolSize) {
     this.poolSize = poolSize;
     this.entityChangePool = new ObjectRing(this.poolSize);
     this.physicsPool = new ObjectRing(this.poolSize);
     this.labelPool = new ObjectRing(this.poolSize);
     this.controlPool = new ObjectRing(this.poolSize);
     this.boundsPool = new ObjectRing(this.poolSize);
     this.positionPool = new ObjectRing(this.poolSize);
     this.updatePool = new ObjectRing(this.poolSize);
     this.messagePool = new ObjectRing(this.poolSize);
     this.inventoryPool = new ObjectRing(this.poolSize);
     this.inputPool = new ObjectRing(this.poolSize);
     this.motionPool = new ObjectRing(this.poolSize);

     for (int i = 0; i < this.poolSize; i++) {
       this.entityChangePool.add(new EntityChangeEvent(true));
       this.physicsPool.add(new PhysicsEvent(true));
       this.labelPool.add(new LabelEvent(true));
       this.controlPool.add(new ControlEvent(true));
       this.boundsPool.add(new BoundsEvent(true));
       this.positionPool.add(new PositionEvent(true));
       this.updatePool.add(new UpdateEvent(true));
       this.messagePool.add(new MessageEvent(true));
       this.inventoryPool.add(new InventoryEvent(true));
       this.inputPool.add(new InputEvent(true));
       this.motionPool.add(new MotionEvent(true));
     }

   }

   /**
    * Replaces every ring with freshly created events of the stored size; events still held by
    * callers are no longer in any ring.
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
     // Static entry point that forwards to the registered instance's takeEvent.
     return instance.takeEvent(eventType);
   }

   /**
    * Each case keeps calling next() on the matching ring until it gets an event that is not
    * locked. It depends on at least one unlocked event existing in that ring while the lock is
    * held.
    */
   private Event takeEvent(short eventType) {
     synchronized (lock) {
       Event retEvent = null;
       switch (eventType) {
         case Event.ENTITY_CHANGE:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) entityChangePool.next();
           }
           break;
         case 2:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) physicsPool.next();
           }
           break;
         case 3:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) labelPool.next();
           }
           break;
         case Event.CONTROL:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) controlPool.next();
           }
           break;
         // Type 5 draws from positionPool (PositionEvent) and type 6 from boundsPool
         // (BoundsEvent); getLockedCount uses the same mapping, so keep both in step.
         case Event.POSITION:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) positionPool.next();
           }
           break;
         case Event.BOUNDS:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) boundsPool.next();
           }
           break;
         case 7:
            while (retEvent == null || retEvent.isLocked()) {
              retEvent = (Event) updatePool.next();
            }
            break;
         case Event.MESSAGE:
            while (retEvent == null || retEvent.isLocked()) {
              retEvent = (Event) messagePool.next();
            }
            break;
         case Event.INVENTORY:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) inventoryPool.next();
           }
           break;
         case Event.INPUT:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) inputPool.next();
           }
           break;
         case Event.MOTION:
           while (retEvent == null || retEvent.isLocked()) {
             retEvent = (Event) motionPool.next();
           }
           break;
         // An unknown type logs and returns null before the serverSide flag is touched, so callers
         // must check for null.
         default:
           DebugLog.debugObjectMessage(retEvent, "getEntityEvent", "Request for an invalid EntityEvent type");
           return null;
       }
       // Marks the event as taken on the server side; release clears it again.
       retEvent.serverSide = true;
       return retEvent;
     }
   }

   /**
    * Only resets serverSide; the event keeps its locked state and its slot in the ring.
    */
   public static void release(Event event) {
     if(event.serverSide) {
       event.serverSide = false;
     }
   }


   public static EntityEventFactory getInstance() {
     return instance;
   }

   /**
    * Returns how many events of the given type are locked, or -1 when the type matches no case or
    * counting throws; for example, a request for type 7 counts updatePool.
    */
   public int getLockedCount(short entityType) {
     try {
       switch (entityType) {
         case Event.ENTITY_CHANGE:
           return countLocked(entityChangePool, this.poolSize);
         case 2:
           return countLocked(physicsPool, this.poolSize);
         case 3:
           return countLocked(labelPool, this.poolSize);
         case Event.CONTROL:
           return countLocked(controlPool, this.poolSize);
         case Event.POSITION:
           return countLocked(positionPool, this.poolSize);
         case Event.BOUNDS:
           return countLocked(boundsPool, this.poolSize);
         case 7:
           return countLocked(updatePool, this.poolSize);
         case Event.MESSAGE:
           return countLocked(messagePool, this.poolSize);
         case Event.INVENTORY:
           return countLocked(inventoryPool, this.poolSize);
         case Event.INPUT:
           return countLocked(inputPool, this.poolSize);
         case Event.MOTION:
           return countLocked(motionPool, this.poolSize);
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
    * Calls next() size times under the same lock as takeEvent and checks isLocked on each event it
    * returns; size is the factory's poolSize, the same count the rings were built with.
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
