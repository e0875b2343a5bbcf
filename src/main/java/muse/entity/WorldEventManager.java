package muse.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import muse.util.DebugLog;
import muse.util.Log;
import muse.util.ObjectRing;
import muse.util.WorldEventListener;

/**
 * WorldEventManager keeps the listener registrations by event type
 * and disperses world events to the listeners, using a pool of
 * pre-allocated WorldEvent objects.
 */
public class WorldEventManager implements WorldEventConstants
{
   /**
    * Increase the number of pool size if there is a need to.
    */
   private static final int POOL_SIZE = 300;

   /**
    * For maximum number of event type.
    */
   private static final int TYPE_KEY_COUNT = 100;

   /**
    * Current locale.
    */
   private LocaleMind locale;

   /**
    * HashMap containing the listener elements to register.
    */
   private HashMap listenersByType;

   /**
    * Array of integer to put into the hashmap for the event type.
    */
   private Integer[] typeKeys = new Integer[TYPE_KEY_COUNT];

   /**
    * Pool of world events pre-allocated and ready to use.
    */
   private ObjectRing eventPool;

   /**
    * Lock object for thread synchronization.
    */
   private Object poolLock = new Object();

   /**
    * listenerPosition for distance determination.
    */
   private float[] listenerPosition = new float[3];

   /**
    * eventPosition for distance determination.
    */
   private float[] eventPosition = new float[3];

   /**
    * Constructs an instance of WorldEventManagerClass to handle 
    * the events.
    *
    * @param core The core for which this event manager is operating on.
    */
   WorldEventManager(LocaleMind core)
   {
      // The locale is consulted only to filter SOUND events by cell visibility.
      locale = core;

      // Pre-allocated pointers for HashMap.
      listenersByType = new HashMap(TYPE_KEY_COUNT);
      // Integer keys are boxed once for types 0..99. Every lookup indexes typeKeys, so only event
      // types below 100 can be registered or dispersed.
      for (int i = 0; i < TYPE_KEY_COUNT; i++)
      {
         typeKeys[i] = new Integer(i);
      }

      // Pre-allocated pointers for World Event accumulation.
      eventPool = new ObjectRing(POOL_SIZE, "WORLD_EVENTS");
      // The pool is filled once. Dispersal and getEmptyWorldEvent draw from it instead of
      // allocating.
      for (int i = 0; i < POOL_SIZE; i++)
      {
         eventPool.add(new WorldEvent());
      }
   } // End of WorldEventManager.

   /**
    * Disperses the event to all listeners of this world-event-type,
    * if their range - if applicable - is within the constraints.
    * 
    * @param event disperses the event based on listeners range.
    */
   void disperseWorldEvent(WorldEvent event)
   {
      Vector list = (Vector)listenersByType.get(typeKeys[event.type]);

      // No listeners for this type of event.
      if (list == null)
      {
         return;
      }

      // Traverse the listeners' list.
      WorldEventListener listener;
      Registration reg;

      // Walking from the end means a listener that removes its own registration while handling the
      // event does not shift the entries still to be visited.
      for (int i = list.size() - 1; i >= 0; i--)
      {
         reg = (Registration)list.elementAt(i);

         // ANIMATION registrations made for a producer and name only see that producer's animation.
         if (event.type == ANIMATION && reg.propertyName != null &&
                (reg.entityID != event.producerEID ||
                 !reg.propertyName.equals(event.paramG)))
         {
            continue;
         }

         // PROPERTY_CHANGED is sent to a specific producer only.
         if (event.type == PROPERTY_CHANGED)
         {
            // PROPERTY_CHANGED ignores range and includeSelf and passes the original event, not a
            // pooled copy.
            if (reg.entityID == event.producerEID &&
                   (reg.propertyName.equals(event.paramG)))
            {
               listener = reg.listener;
               listener.handleWorldEvent(event);
            }
         }
         // Send the event to the originator only if it asked for it.
         else if ((reg.listenerEID != event.producerEID) ||
                    ((reg.listenerEID == event.producerEID) &&
                     (reg.includeSelf == true)))
         {
            // Measure the distance which this event have affected.
            event.distance = measureDistance(event, reg);

            // A registration with range 0 has rangeSquared 0, so measureDistance always returns -1
            // for it, yet it passes here. Such listeners see distance -1. Before this, a listener
            // is skipped only when it is the producer and includeSelf is false.
            if ((reg.rangeSquared == 0) || (!(event.distance == -1)))
            {
               listener = reg.listener;
               
               // Remove sound events to listeners who are not 
               // looking at the cell with the sound emitter
               if (event.type == SOUND && reg.listenerEID != 0) {
                  // A listenerEID of 0 bypasses the visibility test. A listener whose entity is
                  // not found gets no SOUND event.
                  Entity listenerEnt = locale.getEntity(reg.listenerEID);
                  if (listenerEnt == null ||
                        !locale.isCellPotentiallyVisibleFrom(event.paramB,
                              listenerEnt.getCellID()))
                     continue;
               }

               // Retrieve a Pre-allocated World Event.
               WorldEvent eventCopy;
               // poolLock guards only pool access, the same lock getEmptyWorldEvent uses.
               synchronized (poolLock)
               {
                  // Each listener gets its own pooled copy. distance was written into the shared
                  // input event just before the copy.
                  eventCopy = (WorldEvent)eventPool.next();
               }

               // Disperse a copy of this event.
               eventCopy.copy(event);
               listener.handleWorldEvent(eventCopy);
            }
         }
      }
   } // End of disperseWorldEvent.


   // Scratch deltas for the distance computations.
   private float deltaX, deltaY, deltaZ;

   /**
    * Measures the distance between an event and a listener also
    * considering the range attached to the listener.
    * @param event  The event.
    * @param reg    The registration, a listener.
    * @return The distance, or -1 if the event is out of range.
    */
   private final float measureDistance(WorldEvent event, Registration reg)
   {
      // listenerPosition, eventPosition and the delta fields are shared scratch storage,
      // overwritten on every call.
      reg.listener.getWorldEventListenerPosition(listenerPosition);

      eventPosition[0] = event.pos[0];
      eventPosition[1] = event.pos[1];
      eventPosition[2] = event.pos[2];

      // Positions are divided by 100, so ranges are in hundreds of position units. A dx of 5000
      // gives 50, and 50² = 2500 is below range 60's 3600, so it is in range.
      deltaX = (eventPosition[0] - listenerPosition[0]) / 100.0f;
      deltaY = (eventPosition[1] - listenerPosition[1]) / 100.0f;
      deltaZ = (eventPosition[2] - listenerPosition[2]) / 100.0f;

      // Determining quickly if the distance is that far.
      if ((deltaX > 1000) || (deltaY > 1000) || (deltaZ > 1000))
      {
         // Registration caps range at 1000, so a scaled delta above 1000 can never be in range and
         // squaring is skipped.
         return -1;
      }

      deltaX *= deltaX;
      deltaY *= deltaY;
      deltaZ *= deltaZ;

      float distance = deltaX + deltaY + deltaZ;

      // The comparison is strict, so an event exactly at the range limit is out.
      if (distance < reg.rangeSquared)
      {
         // Returns the real distance (square root) in the same scaled units, not the squared
         // value.
         return distanceBetween(listenerPosition, eventPosition);
      }
      else
      {
         return -1;
      }
   } // End of measureDistance.

   /**
    * Returns a pooled WorldEvent with only the 
    * type and sub type set.
    * You are free to determine the producerEID afterwards.
    *
    * @param etype Event type.
    * @param esub  Sub-type of event.
    *
    * @return WorldEvent
    */
   public WorldEvent getEmptyWorldEvent(int etype, int esub)
   {
      WorldEvent we = null;
      synchronized (poolLock)
      {
         // Only type and subType are set here. Every other field keeps what the pooled object last
         // held.
         we = (WorldEvent)eventPool.next();
         we.type = etype;
         we.subType = esub;
      }
      return we;
   } // End of getEmptyWorldEvent.

   /**
    * Registers the sender with the specified range.
    * The listener also receives its own events.
    * 
    * @param entity
    *           The entity that is registering.
    * @param eventType
    *           The type of event that the entity is registering for.
    * @param eventRange
    *           The range at which this entity is listening for the event.
    *           A 0 will indicate to listen at any distance.
    */
   void registerForEvent(WorldEventListener entity, int eventType, 
                         int eventRange)
   {
      // Listeners registered this way also receive events they produce.
      addRegistration(entity, eventType, eventRange, null, null, true);
   } // End of registerForEvent.

   /**
    * Registers the sender with the specified range.
    * 
    * Select to listen to your own event if you want.
    * 
    * @param entity
    *           The entity that is registering.
    * @param eventType
    *           The type of event that the entity is registering for.
    * @param eventRange
    *           The range at which this entity is listening for the event.
    *           A 0 will indicate to listen at any distance.
    * @param includeSelf
    *           For the origin of the event, will you be included in this 
    *           listener list.
    */
   void registerForEvent(WorldEventListener entity, int eventType,
                         int eventRange, boolean includeSelf)
   {
      addRegistration(entity, eventType, eventRange, null, null, includeSelf);
   } // End of registerForEvent.

   /**
    * Special method which is used to register a listener for PROPERTY_CHANGED
    * events.
    * @param entity    The entity registering to be notified of changes.
    * @param producer  The producer of the event to listen to
    * @param propName  The name of the property to listen to
    */
   void registerForEvent(WorldEventListener entity, Entity producer,
                         String propName)
   {
      // Range is passed as 0, but PROPERTY_CHANGED dispatch never looks at range.
      addRegistration(entity, PROPERTY_CHANGED, 0, producer, propName, true);
   } // End of registerForEvent.


   /**
    * Special method which is used to register a listener for ANIMATION
    * events.
    * @param entity    The entity registering to be notified of changes.
    * @param producer  The producer of the event to listen to
    * @param animName  The name of the animation to listen to
    */
   void registerForAnimationEvent(WorldEventListener entity, 
                         Entity producer, String animName)
   {
      // With producer and name given, the second Registration constructor is used and includeSelf
      // stays false whatever is passed.
      addRegistration(entity, ANIMATION, 0, producer, animName, false);
   } // End of registerForAnimationEvent.


   /**
    * Called from method registerForEvent, this actually adds/registers
    * the listener for processing.
    */
   private void addRegistration(WorldEventListener entity,     // the listener
                                int eventType,                 // the event to pay attn to
                                int eventRange,                // the distance away events should be flagged
                                Entity propChangeProducer, // for property changes: the entity Listener wants to listen to
                                String propChangeName,     // for property changes: the property Listener wants to listen to
                                boolean includeSelf)           // should entity listen to its own events
   {                                        
      Registration reg;
      // A new list is stored in the map only at the end, after a registration is added.
      Vector list = (Vector)listenersByType.get(typeKeys[eventType]);
      if (list == null)
      {
         // Registration list for this kind of event.
         list = new Vector(5, 5);
      }

      // There is a list containing listeners.
      boolean listenerRegistered = false;
      for (int i = 0; i < list.size(); i++)
      {
         reg = (Registration)list.elementAt(i);

         // Listeners are matched by identity. For ordinary types a listener holds one registration
         // per type, and a later call with another range or includeSelf is ignored.
         if (reg.listener == entity)
         {
            // PROPERTY_CHANGED and ANIMATION also compare producer and name.
            if ((eventType == PROPERTY_CHANGED || eventType == ANIMATION) &&
                  propChangeProducer != null && propChangeName != null)
            {
               if ((propChangeProducer.getEntityID() == reg.entityID) &&
                      (propChangeName.equals(reg.propertyName)))
               {
                  listenerRegistered = true;
                  break;
               }
            }
            // Another kind of event usage is for this listener,
            //  it is normal that the property checking is skipped.
            else
            {
               listenerRegistered = true;
               break;
            }
         }
      }

      // The listener is already registered.
      if (listenerRegistered)
      {
         return;
      }

      // Effective adding this listener
      if ((eventType != PROPERTY_CHANGED && eventType != ANIMATION) ||
          (propChangeProducer == null || propChangeName == null))
      {
         reg = new Registration(entity, eventRange, includeSelf);
         list.addElement(reg);
      }
      // PROPERTY_CHANGED or ANIMATION with producer and name given
      else
      {
         reg = new Registration(entity, propChangeProducer.getEntityID(),
                                propChangeName);
         list.addElement(reg);

         if (eventType == PROPERTY_CHANGED)
         {
            // The producer must be told which property to report, or no PROPERTY_CHANGED is
            // produced for it.
            propChangeProducer.registerForPropertyChange(propChangeName);
         }
         else if (propChangeProducer instanceof AnimatedBody)
         {
            ((AnimatedBody)propChangeProducer).registerForAnimationChange(
               propChangeName);
         }
         else
         {
            // The registration has already been added. Only a warning is logged.
            Log.logWarning("WorldEventManager - registerForEvent error:  "
                  + "The entity, " + propChangeProducer.getEntityName() +
                  " is not animated. Therefore you cannot register "+
                  "for ANIMATION world events.");
         }
      }
      listenersByType.put(typeKeys[eventType], list);
   } //addRegistration


   /**
    * Unregisters the 'sender' from the given type of events.
    * 
    * @param entity
    *           The entity that is unregistering.
    * @param eventType
    *           The type of event that the entity is unregistering from.
    */
   void unregisterForEvent(WorldEventListener entity, int eventType)
   {
      WorldEventListener listener;
      Registration reg;
      Vector list = (Vector)listenersByType.get(typeKeys[eventType]);

      // There is no listener on that kind of World Event.
      if (list == null)
      {
         DebugLog.warn("WorldEventManager: Invalid event for unregister: " +
                            entity.getListenerEID() +
                            "   eventType: " + eventType);
         return;
      }

      // Traverse list of listeners and remove this entity.
      for (int i = 0; i < list.size(); i++)
      {
         reg = (Registration)list.elementAt(i);
         listener = reg.listener;
         if (listener == entity)
         {
            // Removes every registration of this listener for the type, including
            // producer-specific ones.
            list.removeElementAt(i);
            // Steps back after removal so the element shifted into slot i is not skipped.
            i--;
         }
      }
   } // End of unregisterForEvent.


   /**
    * Unregisters the listener from PROPERTY_CHANGED events.
    * 
    * @param listener
    *           The listener that is unregistering.
    * @param producer
    *           The producer of the event to listen to
    * @param propChangeName
    *           The name of the property to listen to
    */
   void unregisterForEvent(WorldEventListener listener, Entity producer, String propChangeName)
   {
      Vector list = (Vector)listenersByType.get(typeKeys[PROPERTY_CHANGED]);

      // There is no listener on that kind of World Event.
      if (list == null)
      {
         DebugLog.warn("WorldEventManager: there are no listeners to remove.");
         return;
      }

      // Traverse list of listeners and remove this entity.
      for (int i = 0; i < list.size(); i++)
      {
         Registration reg = (Registration)list.elementAt(i);
         if (reg.listener == listener
                && producer.getEntityID() == reg.entityID
                && reg.propertyName.equals(propChangeName))
         {
            list.removeElementAt(i);
            // Same step-back after removal as above.
            i--;
         }
      }
   } // End of unregisterForEvent.


   /**
    * Unregisters the listener from ANIMATION events.
    * 
    * @param listener
    *           The listener that is unregistering.
    * @param producer
    *           The producer of the event to listen to
    * @param propChangeName
    *           The name of the animation to listen to
    */
   void unregisterForAnimationEvent(WorldEventListener listener, Entity producer, 
      String propChangeName)
   {
      Vector list = (Vector)listenersByType.get(typeKeys[ANIMATION]);

      // There is no listener on that kind of World Event.
      if (list == null)
      {
         DebugLog.warn("WorldEventManager: there are no listeners to remove.");
         return;
      }

      // Traverse list of listeners and remove this entity.
      for (int i = 0; i < list.size(); i++)
      {
         Registration reg = (Registration)list.elementAt(i);
         if (reg.listener == listener
                && producer.getEntityID() == reg.entityID
                && reg.propertyName.equals(propChangeName))
         {
            list.removeElementAt(i);
            // Same step-back after removal as above.
            i--;
         }
      }
   } // End of unregisterForAnimationEvent.


   /**
    * Unregister all of the events for this listener.
    *
    * @param listener
    *           The listener that is unregistering.
    */
   public void unregisterForAllEvents(WorldEventListener listener)
   {
      Vector list;
      // Emptied Vectors stay in the map. Dispersal then loops over zero entries.
      Collection lists = listenersByType.values();
      Iterator i = lists.iterator();

      // Traverse each list of listeners and remove this Listener
      while (i.hasNext())
      {
         list = (Vector)i.next();

         for (int j = 0; j < list.size(); j++)
         {
            Registration reg = (Registration)list.elementAt(j);
            if (reg.listener == listener)
            {
               list.removeElementAt(j);
               // Same step-back after removal as above.
               j--;
            }
         }
      }
   } // End of unregisterForAllEvents.


   /**
    * Uses the same scaling by 100 as measureDistance. Points 300 and 400 apart on two axes give
    * sqrt(3² + 4²) = 5.0.
    */
   private float distanceBetween(float [] pos1, float [] pos2)
   {
      deltaX = (pos2[0] - pos1[0]) / 100.0f;
      deltaY = (pos2[1] - pos1[1]) / 100.0f;
      deltaZ = (pos2[2] - pos1[2]) / 100.0f;

      return (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY + 
                        deltaZ * deltaZ); 
   }


   /**
    * Releases the reference to the locale.
    */
   public void unloadLocale()
   {
      DebugLog.debugPrint("WorldEventManager: unloading locale");
      // SOUND dispersal reads the locale, so SOUND events must not be dispersed after this.
      locale = null;
   }


   /**
    * Registration represents what an event registration should be knowing:
    * a registered listener and its range.
    */
   class Registration
   {
      WorldEventListener listener; // event listener object
      int    listenerEID;   // event listener entityID
      int    rangeSquared;  // how far away can this event originate to
		                       // be registered
      String propertyName;	 // for PROPERTY_CHANGED and ANIMATION events only
      int    entityID;      // property's entityID
      boolean includeSelf;
                   
      /**
       * Constructs an instance of Registration with specified listener 
       * and range.
       * @param listener The listener that is listening for the event.
       * @param eventRange The range at which this entity is listening for the 
       *                   event. A 0 will indicate to listen at any distance.
       * @param includeSelf For the origin of the event, will you be included in this 
       *           listener list.
       */
      Registration(WorldEventListener listener, int eventRange, 
                     boolean includeSelf)
      {
         this.listener = listener;
         listenerEID = listener.getListenerEID();

         // Range is clamped to 1..1000, with 0 kept as "any distance". 1500 becomes 1000
         // (rangeSquared 1,000,000), and -5 becomes 1.
         if (eventRange > 1000)
         {
            eventRange = 1000;
         }
         if (eventRange < 0)
         {
            eventRange = 1;
         }
         this.rangeSquared = (eventRange * eventRange);
         
         this.includeSelf = includeSelf;
      } // End of Registration.


      /**
       * Constructs an instance of Registration with specified 
       * producer entityID and property name.
       * @param listener The listener that is listening for a property change 
       *                 event.
       * @param entityID The producer's id of the property Listener interests in.
       * @param propName The property name listener is listening for changes in Producer.
       */
      Registration(WorldEventListener listener, int entityID,
                     String propName)
      {
         this.listener = listener;
         // The listener's ID is captured at registration time.
         listenerEID = listener.getListenerEID();
         this.entityID = entityID;
         this.propertyName = propName;
         // This constructor always sets range 0 and leaves includeSelf false.
         this.rangeSquared = 0; // Ignored at this stage
      } // End of Registration.

   } // End of Registration class.
} // End of WorldEventManager.
