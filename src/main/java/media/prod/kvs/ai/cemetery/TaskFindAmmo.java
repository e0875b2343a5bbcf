package media.prod.kvs.ai.cemetery;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.WeaponBody;
import muse.entity.WeaponMind;
import muse.server.a.path.CompletionListener;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;

/***************************************************************************
 * Path task that picks the ammo pickup with the best weighted distance for
 * the NPC.
 */
public class TaskFindAmmo extends PathTask
{
   private float[] ownerPos = new float[3];
   private float[] candidatePos = new float[3];
   /**
    * Candidates whose lowest y position is 50 or higher are never picked.
    */
   private static final int MAX_PICKUP_HEIGHT = 50;
   
   /**
    * The list is static, so all instances share whichever list the last constructor assigned.
    * scanForAmmo() fills it only when it is empty.
    */
   private static List ammoPool = null;

   // we need to remember previous target in case he is not accessible, this
   // way we don't loop trying to reach it
   private Entity previousTarget = null;
   
   /***************************************************************************
    * Constructor.
    *
    * @param entity the NPC;
    * @param locale the current locale;
    * @param listener the listener to notify of events;
    */
   public TaskFindAmmo(Entity entity, LocaleCore locale,
      AIEventListener listener)
   {
      this.entity = entity;
      this.listener = listener;
      this.event = new AIEvent();
      this.ammoPool = new ArrayList();
      initialize(locale);
   }

   public void unloadLocale(boolean now)
   {
      synchronized (ammoPool)
      {
         // Emptying the pool makes the next scanForAmmo() scan the locale again.
         ammoPool.clear();
      }
      super.unloadLocale(now);
   }
   /**************************************************************************
    * Initialize this goal.
    * 
    * @param locale the current locale;
    */
   public void initialize(LocaleCore locale)
   {
      super.initialize(locale);
      
      // Scan the locale for guns and ammo and add them to the ammo pool list
      // for quick reference later.
      scanForAmmo();
   }

   /***************************************************************************
    * Execute this task with the supplied options.
    *
    * @param options generic object for data;
    * @param options2 second generic object for data;
    * @param completionListener the object that will be notified of the
    *   completion of this task;
    */
   public void execute(Object options, Object options2,
      CompletionListener completionListener)
   {
      super.execute(options, options2, completionListener);
      
      float ammoDistance = Float.MAX_VALUE;
      Entity ammo = null;

      // If the NPC carries a priority weapon, its ammo is weighted as closer.
      boolean hasHighPriority = hasPriorityWeapon();
      // Only pickups with the same parent as the NPC are considered.
      int playerId = this.entity.getParentEID();
      this.entity.getLowestPosition(ownerPos);
      Entity entityToCheck = null;
      for (int i=0; i<ammoPool.size(); i++) 
      {
         entityToCheck = (Entity)ammoPool.get(i);
         if (!entityToCheck.isHidden() &&
            entityToCheck.getParentEID() == playerId)
         {
            // The pool holds only subtypes 24 to 27, so the 1000 default does not apply to pooled
            // entities.
            float weaponPriority = 1000.0f;
            switch (((WeaponBody)((WeaponMind)entityToCheck).getBody()).getSubType())
            {
               case 24:
                  weaponPriority = 1.0f;
                  break;
               case 25:
                  weaponPriority = 1.6f;
                  break;
               case 26:
                  weaponPriority = 3.0f;
                  break;
               case 27:
                  if (hasHighPriority)
                  {
                     weaponPriority = 5.0f;
                  }
                  else
                  {
                     weaponPriority = 0.5f;
                  }
                  break;
               default:
                  break;
            }
            entityToCheck.getLowestPosition(candidatePos);
            // A larger priority shrinks the distance, so that pickup is preferred. For example, a
            // squared distance of 100 becomes 20 at priority 5, and 200 at priority 0.5.
            float distSq = AIManager.getInstance().weightedDistanceSq(ownerPos, candidatePos) / weaponPriority;
            // The previous pick is skipped, so a target that could not be reached is not chosen
            // twice in a row. If it is the only candidate, this call finds nothing, previousTarget
            // becomes null, and the next call can pick it again.
            if (distSq < ammoDistance && entityToCheck != previousTarget && candidatePos[1] < MAX_PICKUP_HEIGHT)
            {
               ammoDistance = distSq;
               ammo = entityToCheck;
            }
         }
      }
      
      this.options = ammo;
      previousTarget = ammo;
      // Without a usable non-priority weapon, ammo for the priority weapon
      // is not a valid pick.
      if (!hasUsableNonPriorityWeapon() && ammo != null && ((WeaponBody)((WeaponMind)ammo).getBody()).getSubType() == 27)
      {
         finish(false);
      }
      else
      {
         finish(ammo != null);
      }
   }

   /***************************************************************************
    * Get the executeInCurrentThread value.
    *
    * @return the executeInCurrentThread value;
    */
   public boolean executeInCurrentThread()
   {
      return false;
   }

   /***************************************************************************
    * Get the name of this task.
    *
    * @return the name as a string;
    */
   public String getName()
   {
      return "TaskFindAmmo";
   }
   
   private void scanForAmmo()
   {
      synchronized (ammoPool)
      {
         // Scanning happens only when the pool is empty. In a locale with no such weapons, every
         // call scans again.
         if (ammoPool.size() == 0)
         {
            Vector entitys = new Vector(200);
            locale.getEntitys(entitys);
            
            for (int i=0; i<entitys.size(); i++)
            {
               Entity entity = (Entity)entitys.get(i);
               if (entity.isType(256))
               {
                  // Entities of type 256 must be WeaponMind objects with a WeaponBody, or these
                  // casts throw.
                  int weaponType = ((WeaponBody)((WeaponMind)entity).getBody()).getSubType();
                  switch (weaponType)
                  {
                     case 24:
                     case 25:
                     case 26:
                     case 27:
                        ammoPool.add(entity);
                        break;
                     default:
                        break;
                  }
               }
            }
            entitys.clear();
         }
      }
   }
   
   private boolean hasPriorityWeapon()
   {
      int size = entity.getInventoryCount();
      Entity inventoryItem = null;
      for (int i=0; i<size; i++)
      {
         inventoryItem = entity.getInventoryItem(i);
         if (inventoryItem.isType(256) &&
         ((WeaponBody)((WeaponMind)inventoryItem).getBody()).getSubType() == 27)
         {
            return true;
         }
      }
      return false;
   }
   
   private boolean hasUsableNonPriorityWeapon()
   {
      int size = entity.getInventoryCount();
      Entity inventoryItem = null;
      WeaponBody weaponBody=null;
     for (int i=0; i<size; i++)
     {
        inventoryItem = entity.getInventoryItem(i);
        if (inventoryItem.isType(256))
           {
             weaponBody=(WeaponBody)((WeaponMind)inventoryItem).getBody();
             // Weapons that are low on ammo and subtype 27 do not count as usable here.
             if (!weaponBody.isLowOnAmmo() &&
                   weaponBody.getSubType()!=27)
             {
               // Entity has a viable weapon that is not the priority weapon
               return true;
             }
           }
        }
     return false;
   }
}
