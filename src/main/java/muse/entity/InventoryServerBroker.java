package muse.entity;

import java.io.File;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import muse.rules.inventory.InventoryItem;
import muse.rules.inventory.InventoryRule;
import muse.rules.inventory.InventoryRuleCompiler;
import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.net.CDUConstants;
import muse.net.CDUInventory;
import muse.server.CoreCommands;
import muse.server.EntityStore;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;

/**
 * InventoryBroker implementation that runs on the server.
 * The inventory rules can be different per entity class and per entity name,
 * however all inventory changes are passed through the server before being
 * distributed to the whole cell.
 */
public class InventoryServerBroker implements InventoryBroker {
   private static final float[] throwSpeeds = new float[] { 0, 150f, 150f };
   private float velocityBuffer[] = new float[3]; // used for giving the throwing item a force
   private float spareVector[] = new float[3];
   private float entityPosition[] = new float[3];
   private Vector3 rayVector = new Vector3();
   private Vector3 rotatedVector = new Vector3();
   private float ownerRotation[] = new float[3];
   private float ownerPosition[] = new float[3];
   private float startVector[] = new float[3];
   private float rotationBuffer[] = new float[3];
   private Collision rayTraceResult = new Collision();
   private float tempVector[] = new float[3];
   private float dropVector[] = new float[3];
   private LocaleMind locale;
   private CoreCommands coreCommands;
   private int ownerEID;
   private String inventoryName;
   private EntityStore entityServer;
   InventoryRuleCompiler irc;

   /** parsed inventory rules for items that the mind creates at startup */
   Hashtable classRules, entityRules;

   private Random random = new Random();

   // ----------------------
   // Constructor
   // ----------------------
   public InventoryServerBroker(String inventoryName, LocaleMind locale, EntityStore entityServer) {
      super();
      this.entityServer = entityServer;
      this.locale = locale;
      ownerEID = this.locale.getEntityID();
      this.inventoryName = inventoryName;
      String rulesDir = MediaLocation.getMediaDir() + File.separator + "rules" + File.separator + "inventory" + File.separator + inventoryName + File.separator;
      irc = new InventoryRuleCompiler(rulesDir);
      loadRules();
   }

   public void setCoreCommands(CoreCommands coreCommands) {
      this.coreCommands = coreCommands;
   }

   public void loadRules() {
      classRules = new Hashtable();
      entityRules = new Hashtable();
      irc.compileAll(classRules, entityRules);
   }

   /**
    * Creates the NEW items of the class and entity rules for a new entity
    */
   public void getNewEntityInventory(Entity me) {

      String objectName = me.getClass().getName();
      objectName = objectName.substring(objectName.lastIndexOf(".") + 1, objectName.length() - 4);
      // rules based on the ObjectClass of this entity
      InventoryRule iRules = (InventoryRule) classRules.get(objectName);
      if (iRules != null) {
         Vector newItems = iRules.getNewItems();
         for (int a = 0; a < newItems.size(); a++) {
            InventoryItem iItem = (InventoryItem) newItems.elementAt(a);
            for (int q = 0; q < iItem.quantity; q++) {
               createInitialEntity(me, iItem);
            }
         }
      }
      // rules based on the actual name found in the EntityName field for this specific entity
      iRules = (InventoryRule) entityRules.get(me.getEntityName());
      if (iRules != null) {
         System.out.println("InventoryServerBroker: Entity \"" + me.getEntityName() + "\" has it's own NEW Inventory Rule!!!");
         Vector newItems = iRules.getNewItems();
         System.out.println("InventoryServerBroker: This entity will have " + newItems.size() + " initial items");

         for (int a = 0; a < newItems.size(); a++) {
            InventoryItem iItem = (InventoryItem) newItems.elementAt(a);
            for (int q = 0; q < iItem.quantity; q++) {
               createInitialEntity(me, iItem);
            }
         }
      }

   }

   public int[] checkInitialInventory(int[] initialInventory, Entity me) {
      String objectName = me.getClass().getName();
      objectName = objectName.substring(objectName.lastIndexOf(".") + 1, objectName.length() - 4);

      // rules based on the ObjectClass of this entity
      InventoryRule iRules = (InventoryRule) classRules.get(objectName);
      if (iRules != null) {
         // --------------------------------------
         // Ensure all the "alwaysItems" are in inventory, creating the
         // missing ones and putting them in my inventory here
         // --------------------------------------
         Vector alwaysItems = iRules.getAlwaysItems();
         System.out.println("InventoryServerBroker: This entity will have " + alwaysItems.size() + " ALWAYS items");
         for (int a = 0; a < alwaysItems.size(); a++) {
            InventoryItem iItem = (InventoryItem) alwaysItems.elementAt(a);

            int caiCount = entityServer.countInventoryItems(me, iItem.simpleName, iItem.name);
            if ((iItem.quantity - caiCount) > 0) {
               // now add the correct number of any particular item here
               // as this entity is missing from the inventory
               for (int q = 0; q < (iItem.quantity - caiCount); q++) {
                  int newEID = getOrCreateEntity(me, iItem);
                  if (newEID <= 0) {
                     DebugLog.warn("UNABLE TO MAKE class INVENTORYITEM!: " + iItem);
                  } else {
                     int index = 0;
                     int[] newArray = new int[initialInventory.length + 1];
                     newArray[index++] = newEID;
                     System.arraycopy(initialInventory, 0, newArray, index, initialInventory.length);
                     initialInventory = newArray;
                  }
               }
            }
         }
      }

      // rules based on the actual name found in the EntityName field for this specific entity
      iRules = (InventoryRule) entityRules.get(me.getEntityName());
      if (iRules != null) {
         System.out.println("InventoryServerBroker: Entity \"" + me.getEntityName() + "\" has it's own ALWAYS Inventory Rule!!!");
         // --------------------------------------
         // Ensure all the "alwaysItems" are in inventory, creating the
         // missing ones and putting them in my inventory here
         // --------------------------------------
         Vector alwaysItems = iRules.getAlwaysItems();
         System.out.println("InventoryServerBroker: This entity will have " + alwaysItems.size() + " ALWAYS items");
         for (int a = 0; a < alwaysItems.size(); a++) {
            InventoryItem iItem = (InventoryItem) alwaysItems.elementAt(a);

            int caiCount = entityServer.countInventoryItems(me, iItem.simpleName, iItem.name);

            if ((iItem.quantity - caiCount) > 0) {
               // now add the correct number of any particular item here
               for (int q = 0; q < (iItem.quantity - caiCount); q++) {
                  int newEID = getOrCreateEntity(me, iItem);
                  if (newEID <= 0) {
                     DebugLog.warn("UNABLE TO MAKE entity INVENTORYITEM!: " + iItem);
                  } else {
                     int index = 0;
                     int[] newArray = new int[initialInventory.length + 1];
                     newArray[index++] = newEID;
                     System.arraycopy(initialInventory, 0, newArray, index, initialInventory.length);
                     initialInventory = newArray;

                  }
               }
            }
         }
      }

      return initialInventory;
   }

   private int getOrCreateEntity(Entity me, InventoryItem iItem) {
      Entity newItem = entityServer.findEntity(iItem.className);
      if (newItem == null) {
         return createInitialEntity(me, iItem);
      }// else add to playerinventory
      else {
         entityServer.setEntityParam(iItem.name, 32, me.getEntityID());
         newItem.setProperty("parentEID", me.getEntityID());
         return newItem.getEntityID();
      }
   }

   private int createInitialEntity(Entity me, InventoryItem iItem) {
      // just create a default name now
      String newName = null;
      do {
         int randomInt = random.nextInt(999999);
         newName = iItem.name + "#" + randomInt;
      } while (!entityServer.isNameUnique(newName));
      System.out.println("InventoryServerBroker: Creating new entity: " + newName);
      // so create the new entity here, then put it into this player's inventory
      if (!coreCommands.createEntity(newName, iItem.className, me, iItem.propertyKeys, iItem.propertyValues)) {
         DebugLog.warn("Unable to create initial entity item: " + iItem.className);
         return -1;
      } else {
         return entityServer.getEntityId(newName);
      }
   }

   public void inventoryRequest(CDUInventory request) {
      boolean success = false;
      int subType = 0;
      CDUInventory reply = (CDUInventory) PacketFactory.getPacket(CDUConstants.INVENTORY);
      Entity entity = locale.getEntity(request.itemEID);
      Entity actor = locale.getEntity(request.actorEID);
      switch (request.subType) {
         case 1:
            subType = 5;
            success = tryAddItem(actor, entity, request.count);
            if (success) {
               subType = 3;
            }
            break;
         case 2:
            subType = 6;
            success = actor.hasInventoryItem(entity.getEntityID())
                  && hasThrowRoom(actor, entity, rotationBuffer, startVector, rayTraceResult, throwSpeeds);
            if (success) {
               subType = 4;
            }
            break;
         default:
      }
      reply.set((byte) subType, ownerEID, locale.getEntity(request.actorEID).getCellID(), request.actorEID, request.itemEID, request.count);

      if (success) {
         // success, dispense the reply and then apply other effects
         locale.dispatchCDUPacket(reply);
         notifyItemMoved(actor, entity, (byte) subType);
      }
      // failure, only reply to actor
      else {
         locale.dispatchClientCDU(request.actorEID, reply);
      }

      if (success) {
         switch (reply.subType) {
            case 4:
               placeThrownItem(actor, entity, throwSpeeds, rotationBuffer, startVector, rayTraceResult.getCell(), false);
               break;
            default: // nothing for now
         }
      }
   }

   private void notifyItemMoved(Entity mover, Entity movingObject, byte action) {

      switch (action) {
         case 3:
            InventoryEvent e = (InventoryEvent) EntityEventFactory.getEvent(Event.INVENTORY);
            e.setAction((byte) 5, mover.getEntityID());
            movingObject.processEntityEvent(e);

            e = (InventoryEvent) EntityEventFactory.getEvent(Event.INVENTORY);
            e.setAction(InventoryEvent.ADD, movingObject.getEntityID());
            mover.processEntityEvent(e);

            WorldEvent we = locale.getEmptyWorldEvent(WorldEvent.PICKED_UP, 0);
            we.producerEID = mover.getEntityID();
            we.paramA = movingObject.getEntityID();
            we.paramG = movingObject.getEntityName();
            locale.disperseWorldEvent(we);
            break;
         case 4:
            e = (InventoryEvent) EntityEventFactory.getEvent(Event.INVENTORY);
            e.setAction((byte) 6, mover.getEntityID());
            movingObject.processEntityEvent(e);

            e = (InventoryEvent) EntityEventFactory.getEvent(Event.INVENTORY);
            e.setAction(InventoryEvent.REMOVE, movingObject.getEntityID());
            mover.processEntityEvent(e);

            we = locale.getEmptyWorldEvent(WorldEvent.DROPPED, 0);
            we.producerEID = mover.getEntityID();
            we.paramA = movingObject.getEntityID();
            we.paramG = movingObject.getEntityName();
            locale.disperseWorldEvent(we);
            break;
         default: // nothing weird happens here yet
      }
   }

   public void getInventoryItem(Entity entity, Entity iItem, int count) {
      // this is broadcast, just do it
      if (tryAddItem(entity, iItem, count)) {
         CDUInventory reply = (CDUInventory) PacketFactory.getPacket(CDUConstants.INVENTORY);
         // send to all
         reply.set((byte) 3, ownerEID, entity.getCellID(), entity.getEntityID(), iItem.getEntityID(), (short) 1);
         locale.dispatchCDUPacket(reply);
         notifyItemMoved(entity, iItem, (byte) 3);
      } else {
         DebugLog.warn("InventoryServerBroker: getInventoryItem is refused");
      }
   }

   public void dropInventoryItem(Entity entity, Entity iItem, int count) {
      // this is broadcast, just do it if possible
      if (entity.getEntityID() == ownerEID) {
         Entity parent = locale.getEntity(iItem.getPropertyInt("parentEID"));
         if (hasThrowRoom(parent, iItem, rotationBuffer, startVector, rayTraceResult, null)) {
            CDUInventory reply = (CDUInventory) PacketFactory.getPacket(CDUConstants.INVENTORY);
            reply.set((byte) 4, ownerEID, parent.getCellID(), parent.getEntityID(), iItem.getEntityID(), (short) 1);
            locale.dispatchCDUPacket(reply);
            notifyItemMoved(parent, iItem, (byte) 4);
            placeThrownItem(parent, iItem, null, rotationBuffer, startVector, -1, false);
         }
      } else {
         if (hasThrowRoom(entity, iItem, rotationBuffer, startVector, rayTraceResult, throwSpeeds)) {
            CDUInventory reply = (CDUInventory) PacketFactory.getPacket(CDUConstants.INVENTORY);
            reply.set((byte) 4, ownerEID, entity.getCellID(), entity.getEntityID(), iItem.getEntityID(), (short) 1);
            locale.dispatchCDUPacket(reply);
            notifyItemMoved(entity, iItem, (byte) 4);
            placeThrownItem(entity, iItem, throwSpeeds, rotationBuffer, startVector, rayTraceResult.getCell(), false);
         }
      }
   }

   public boolean throwInventoryItem(Entity entity, Entity iItem, float[] velocity) {
      if (entity.getEntityID() == iItem.getEntityID()) {
         Log.logWarning(entity.getEntityName() + " tried to throw themself.");
         return false;
      }
      if (!entity.hasInventoryItem(iItem.getEntityID()) && entity.getEntityID() != locale.getEntityID()) {
         Log.logWarning(entity.getEntityName() + " doesn't have item " + iItem.getEntityName() + " to throw.");
         return false;
      }
      // this is broadcast, just do it if possible
      if (hasThrowRoom(entity, iItem, rotationBuffer, startVector, rayTraceResult, velocity)) {
         CDUInventory reply = (CDUInventory) PacketFactory.getPacket(CDUConstants.INVENTORY);
         reply.set((byte) 4, ownerEID, entity.getCellID(), entity.getEntityID(), iItem.getEntityID(), (short) 1);
         locale.dispatchCDUPacket(reply);
         notifyItemMoved(entity, iItem, (byte) 4);
         placeThrownItem(entity, iItem, velocity, rotationBuffer, startVector, rayTraceResult.getCell(), true);
         return true;
      }
      return false;
   }

   private boolean hasThrowRoom(Entity entity, Entity item, float startPosition[], float newRotation[], Collision result, float throwSpeeds[]) {
      entity.getPosition(entityPosition);// set end vector
      entity.getPosition(startPosition);// set start vector
      entity.getRotation(newRotation);
      if (throwSpeeds == null) {
         return true;
      }
      // rotate throwSpeeds
      int rayLength = entity.getRadius() + item.getRadius() + 15;

      rayVector.set(throwSpeeds);
      rayVector.setLength(rayLength);
      rayVector.rotateByAngles(newRotation);
      rayVector.addTo(startPosition);

      if (!locale.checkRay(result, locale.getCellID(locale.getCellName(entity)), entityPosition, startPosition, entity)) {
         return true;
      }
      DebugLog.debugPrint("\tInventoryServerBroker: " + entity.getEntityName() + " is trying to throw item " + item.getEntityName() + " but not enough room.");
      return false;
   }

   private boolean placeThrownItem(Entity entity, Entity item, float[] initialVelocity, float[] dropPoint, float[] eulerAngles, int cellID, boolean throwForce) {
      DebugLog.debugPrint("\tISB: Object to throw start position: " + dropPoint[0] + " " + dropPoint[1] + " " + dropPoint[2]);

      if (cellID != -1) {
         item.setProperty(locale, (byte) 1, "cell", locale.getCellName(cellID), 0, false, 0f);
      } else {
         item.setProperty(locale, (byte) 1, "cell", locale.getCellName(entity), 0, false, 0f);
      }
      // ensure that we only throw the item in the current rotation
      if (throwForce) {
         // knock objects around if they are being kicked
         eulerAngles[2] = 0;
      } else {
         // otherwise they stay upright for the roll down the floor
         eulerAngles[0] = 0;
         eulerAngles[2] = 0;
      }

      item.setProperty(locale, (byte) 5, "rotation", 3, null, eulerAngles);
      item.setProperty(locale, (byte) 5, "position", 3, null, dropPoint);

      if ((initialVelocity != null) && (item.isGravityEnabled())) {
         // set the position, apply the velocity immediately here
         // adding the player's rotation and translation Y,Z and X
         PhysicsParams params = entity.getPhysicsParams();
         if (item.isCollisionType((byte) 2)) {
            rotatedVector.set(initialVelocity);
            rotatedVector.rotateY(entity.getRotation(tempVector)[1]);
            rotatedVector.toFloats(dropVector);
         } else {
            dropVector[0] = initialVelocity[0];
            dropVector[1] = initialVelocity[1];
            dropVector[2] = initialVelocity[2];
         }
         velocityBuffer[0] = dropVector[0] + params.velocity[0] + params.fVelocity[0];
         velocityBuffer[1] = dropVector[1] + params.velocity[1] + params.fVelocity[1];
         velocityBuffer[2] = dropVector[2] + params.velocity[2] + params.fVelocity[2];

         locale.applyForce(item, velocityBuffer, (byte) 20);
      }
      // here, remove the item from the player's inventory
      entity.removeInventoryItem(item.getEntityID());
      // un-set the parent EID and do the apply in one hit
      // just assign this mind's EID to it, and set the
      // parent right again
      item.setProperty(locale, (byte) 2, "parentEID", null, locale.getEntityID(), false, 0f);
      return true;
   }

   public void giveInventoryItem(Entity giver, int takerEID, Entity iItem, int count) {
      // this is broadcast, just do it
      DebugLog.debugPrint("InventoryServerBroker: GIVE_INVENTORY_ITEM");
      Entity taker;
      if (takerEID == ownerEID) {
         // was given to this mind
         taker = locale;
      } else {
         // was given to someone else
         taker = locale.getEntity(takerEID);
      }
      transferItem(giver, taker, iItem, count);
   }

   /**
    * Tries to add the item to the parent object inventory
    */
   private boolean tryAddItem(Entity entity, Entity gettingObj, int count) {
      if (!isParentOwner(entity, gettingObj)) {
         DebugLog.debugPrint("InventoryServerBroker: add request for item: " + gettingObj.getEntityName() + " refused by parent");
         return false;
      }
      if (!hasRoom(entity, gettingObj)) {
         DebugLog.debugPrint("InventoryServerBroker: add request refused: no room");
         return false;
      }
      addItemToEntity(entity, gettingObj, count);
      return true;
   }

   private void addItemToEntity(Entity entity, Entity iItem, int count) {
      DebugLog.debugPrint(entity.getEntityName() + " is getting item " + iItem.getEntityName());
      entity.getRotation(ownerRotation);
      entity.getPosition(ownerPosition);
      ownerRotation[0] = 0;
      ownerRotation[2] = 0;
      iItem.setProperty(locale, (byte) 2, "parentEID", null, entity.getEntityID(), false, 0f);
      // here, put the item into the player's inventory and leave the locale
      iItem.setProperty(locale, (byte) 1, "cell", locale.getCellName(entity), 0, false, 0f);
      // ensure correct orientation
      iItem.setProperty(locale, (byte) 5, "rotation", 3, null, ownerRotation);
      iItem.setProperty(locale, (byte) 5, "position", 3, null, ownerPosition);
      entity.addInventoryItem(iItem, locale);
   }

   private void transferItem(Entity parent, Entity taker, Entity giveItem, int count) {
      // here, remove the item from the player's inventory
      parent.removeInventoryItem(giveItem.getEntityID());
      giveItem.setProperty(locale, (byte) 2, "parentEID", null, taker.getEntityID(), false, 0f);
      taker.addInventoryItem(giveItem, locale);
      CDUInventory reply = (CDUInventory) PacketFactory.getPacket(CDUConstants.INVENTORY);
      reply.set((byte) 7, ownerEID, taker.getCellID(), taker.getEntityID(), giveItem.getEntityID(), (short) 1);
      reply.sellerEID = parent.getEntityID();
      locale.dispatchCDUPacket(reply);
      notifyItemMoved(taker, giveItem, (byte) 3);
   }

   /**
    * checks if this mind currently owns the item
    */
   private boolean isParentOwner(Entity item, Entity iItem) {
      int parentEID = iItem.getPropertyInt("parentEID");
      if (parentEID == ownerEID) {
         return true;
      }
      return false;
   }

   private boolean hasRoom(Entity entity, Entity iItem) {
      // room in the inventory is not checked, always allowed
      return true;
   }

   /**
    * Checks if this object is currently able to be picked up from the floor
    */
   public boolean isGettable(Entity item, Entity iItem) {
      if (iItem.getPropertyBool("immobile") || iItem.getPropertyInt("mass") > 50) {
         return false;
      }
      return true;
   }

}
