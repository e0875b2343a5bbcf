package muse.entity;

import java.util.Vector;

import muse.util.DebugLog;

/**
 * VolumeDetectorMind represents what an entity should be knowing.
 * This class is used for a volume that detects
 * when entities enter the volume.
 */
public class VolumeDetectorMind extends EntityMind
{
   /**
    * Entities found inside the volume during this cycle. It is refilled on every active update.
    */
   private Vector currentIntruders;
   /**
    * Entities found during the last active cycle. An entity raises an event only if it is absent
    * from this list.
    */
   private Vector previousIntruders;
   private Vector spareIntruders;  //used for swapping the two lists

   
   /**
    * Allocates an entity mind for a certain core. This will be used to
    * initialize the entity mind's properties.
    */
   public void coreInitialize(Locale core)
   {
      super.coreInitialize(core);
      
      // Add volume detector entity to entity type container.
      addEntityType(16);
      
      //currentIntruders holds the entities found within the volume 
      //each cycle.
      currentIntruders = new Vector(10);
      // update relies on both lists. destroyed sets them to null, so update must not run after
      // destroyed.
      previousIntruders = new Vector(10);
   }
   
   
   /**
    * Notifies mind that its body and transitory have been removed
    * from the locale.
    */
   public void destroyed()
   {
      super.destroyed();
      
      //We don't need intruder lists to persist beyond mind life 
      //cycle
      currentIntruders = null;
      previousIntruders = null;
   }
   
   
   /**
    * Initializes a collection of PropertyInfo objects, which describe
    * properties available to the object simpletype. This includes all
    * relevant properties for this type and all base types.
    */
   public void initPropertyInfo()
   {
      super.initPropertyInfo();

      PropertyInfo pi;

      try 
      {  
         //We are a volume detector so some properties that we have from the
         //entity parent class have no use here.
         pi = getPropertyInfo("volume");
         pi.setNotUsed();
         pi = getPropertyInfo("range");
         pi.setNotUsed();
         pi = getPropertyInfo("soundtype");
         pi.setNotUsed();
         pi = getPropertyInfo("icon");
         pi.setNotUsed();

         // Volume detectors are immobile by default.
         pi = getPropertyInfo("immobile");
         pi.setDefault(new Boolean(true));

         //Variable to remember if this detector is active or not
         pi = new PropertyInfo("active", true);
         addPropertyInfo(pi, 1, 1, 0);

      }
      catch(InvalidPropertyValueException e)
      {
         DebugLog.warnWithException("Invalid property information specified " +
                               "for entity " + getEntityName(), e);
      }
   }


   /**
    * Detects entities that newly entered the volume and sends a
    * world event for each of them.
    *
    * @param deltaTime delta time in ms from the last update call.
    */
   public void update(long deltaTime)
   {
      //If we are not active then do not do anything
      if (getPropertyBool("active") == false)
         return;

      // The "active" check comes before this call, so an inactive detector also skips the base
      // update. previousIntruders keeps its last active contents, and entities still inside when
      // the detector is reactivated raise no event.
      super.update(deltaTime);

      //prepare for the new cycle      
      currentIntruders.removeAllElements();
      
      //get the entities from the LocaleCore that we are interested in
      localeCore.entitysContainedWithin(this, currentIntruders);

      //now we have the current intruders list. Compare this with the
      //previous intruders list to determine if we need to send out some
      //events.
      Entity currentEntity;
      for (int i = 0; i < currentIntruders.size(); i++)
      {
         currentEntity = (Entity)currentIntruders.elementAt(i);
         // An entity that stays inside is reported once. Leaving and re-entering reports it again.
         if (previousIntruders.contains(currentEntity) == false)
         {
            //intruder was not in our list last pass, send event
            DebugLog.debugPrint(getEntityName() + ": New intruder." +
                                 currentEntity.getEntityName());
            sendWorldEvent(currentEntity);            
         }
      }
      
      // Swap the lists so the current intruders become the previous
      // cycle's intruders.
      spareIntruders = previousIntruders;
      // Swapping reuses the two Vectors instead of allocating a new one each cycle. The stale list
      // is cleared at the start of the next update.
      previousIntruders = currentIntruders;
      currentIntruders = spareIntruders;
   }


   /**
    * sendWorldEvent formats a world event and disperses it using
    * the LocaleCore.
    */
   protected void sendWorldEvent(Entity en)
   {
      // Build World Event.
      WorldEvent we = localeCore.getEmptyWorldEvent(WorldEvent.BOUNDARY_CROSSED,
                                             0);
      // Fields filled here match the BOUNDARY_CROSSED layout: paramA, paramG, paramH.
      we.producerEID = getEntityID();

      we.paramA = en.getEntityID(); //Item detected
      we.paramG = getEntityName(); //Trigger Name
      we.paramH = en.getEntityName(); //Item Name

      // disperse all the world event to all the listeners.
      localeCore.disperseWorldEvent(we);
   }
   
}
