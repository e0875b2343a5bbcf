package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.net.CDUConstants;
import muse.net.CDUInventory;
import muse.util.DebugLog;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;

/**
 * Client side inventory broker: sends inventory requests to the server
 * and applies the updates it sends back.
 *
 */
public class InventoryClientBroker implements InventoryBroker
{
	private LocaleBody locale;
    
	/**
	 * One array is shared by every message, so each use overwrites the previous argument.
	 */
	private Object[] messageArgs;

	/**
	 * Instantiates an Inventory Broker.
	 *
	 * @param localeContext the Locale under which this InventoryBroker functions.
	 */
	public InventoryClientBroker(LocaleBody localeContext)
	{
		messageArgs = new Object[1];
		// The parameter is already a LocaleBody, so this test fails only for null, which raises
		// InstantiationError.
		if (localeContext instanceof LocaleBody)
		{
			locale = localeContext;
		} else {
			throw new InstantiationError("Invalid Locale Class");
		}
	}

	/**
	 * Handles an inventory update received from the network.
	 *
	 * @param info the condensed inventory update information.
	 */
	public void inventoryRequest(CDUInventory info)
	{
		// The actor must be known locally, because target is used without a null check below.
		Entity target = locale.getEntity(info.actorEID);
		Entity item;

		switch (info.subType)
		{
            case 3:
			{
                // Adds the entity to the clients knowledge of it's inventory
                item = locale.getEntity(info.itemEID);
                // An unknown item only logs. The inventory and events are left untouched.
                if(item != null) {
                    target.addInventoryItem(item, locale);
                    DebugLog.debugPrint("InventoryClientBroker: " + target.getEntityName()
                                        + " has added " + item.getEntityName()
                                        + " to it's inventory");

                    // Send Events to Item and Target
                    sendInventoryEvent(target, item, info.itemEID, (byte) 3);
                } else {
                    DebugLog.warnWithException("InventoryCLientBroker: Unable to find item: "
                                               + info.itemEID, new Throwable());
                    DebugLog.warn("InventoryClientBroker: CDUInventory info: " 
                                  + info.toString());
                }
                
            }
            break;
                
            case 4:
			{
                // Removes the entity from the clients knowledge of it's inventory
                item = locale.getEntity(info.itemEID);
                // Removal goes by the packet's id, so it works even if the item entity is not
                // known locally. The events then go out with a null item.
                target.removeInventoryItem(info.itemEID);
                DebugLog.debugPrint("Entity: " + target.getEntityName() 
                                    + " has dropped " + info.itemEID
                                    + " from it's inventory");

                sendInventoryEvent(target, item, info.itemEID, (byte) 4);
            }
            break;
            case 5:
            {
                DebugLog.debugPrint("InventoryCLientBroker: Request refused for adding to inventory");
            }
            break;
            case 6:
            {
				// Dropping an Item was refused.
                item = locale.getEntity(info.itemEID);
				if(item != null) {
					messageArgs[0] = item.getEntityName();
                
					locale.getUI().showNotice(locale.getString("DROP_REFUSED"), 3000, messageArgs );
				}                
			}
            break;
            case 7:			{
                // Moves the item from the seller's inventory to the target's
                // and makes it the target's current item.
                item = locale.getEntity( info.itemEID );
                Entity seller = locale.getEntity( info.sellerEID );
                
                // Either missing entity aborts before any change, so the move happens in full or
                // not at all.
                if ( item == null )
                {
                  DebugLog.warn("InventoryClientBroker[]: No such item: " + info.itemEID);
                  return;
                }

                if ( seller == null )
				{
                  DebugLog.warn("InventoryClientBroker[]: Notify Morgan: No such seller: " + info.sellerEID);
                  return;
                }
				// The seller loses the item and its current item before the target gains both.
				seller.removeInventoryItem( item.getEntityID() );
                seller.setCurrentItem( null );
                target.addInventoryItem( item, locale );
                target.setCurrentItem( item );
            }
            break;
		}
	}

	/**
	 * Sends inventory events to the item and the target after a successful
	 * inventory change.
	 */
	private void sendInventoryEvent(Entity target, Entity item, int eid, byte subType)
	{
		InventoryEvent e;

		switch (subType) {
            case 3:
			{
                // Send Events to Item and Target
                e = ( InventoryEvent ) EntityEventFactory.getEvent( Event.INVENTORY );
                e.setAction( (byte) 5, target.getEntityID() );
                if ( item != null )
                    item.processEntityEvent( e );
  
                // The target is told only outside stand-alone mode.
                if ( !Entity.isStandAlone )
                {
                    e = ( InventoryEvent ) EntityEventFactory.getEvent( Event.INVENTORY );
                    e.setAction( InventoryEvent.ADD, eid );
                    target.processEntityEvent( e );
                }
            }            
            break;
                
                
            case 4:
            {
                // Send events to Item and Target
                e = ( InventoryEvent ) EntityEventFactory.getEvent( Event.INVENTORY );
                e.setAction( (byte) 6, target.getEntityID() );
                if ( item != null )
                    item.processEntityEvent( e );

                if ( !Entity.isStandAlone )
                {
                    e = ( InventoryEvent ) EntityEventFactory.getEvent( Event.INVENTORY );
                    e.setAction( InventoryEvent.REMOVE, eid );
                    target.processEntityEvent( e );
                }
            }
            break;
		}
	}

	/**
	 * Attempts to place items in entity's inventory's.
	 *
	 * @param target the entity whose inventory we which to change.
	 * @param item the entity that will be placed in the target's inventory.
	 */
	public void getInventoryItem(Entity target, Entity item, int eid)
	{
		CDUInventory packet = 
			(CDUInventory)PacketFactory.getPacket(CDUConstants.INVENTORY);
        
		// The eid argument is cast to short, so values outside the short range do not survive.
		packet.set( (byte) 1, locale.getEntityID(),
								target.getCellID(),
								target.getEntityID(), item.getEntityID(),
								(short)eid );
		locale.dispatchCDUPacket( packet );
	}

	/**
	 * Attempts to remove items from an entity's inventory.
	 *
	 * @param target the entity whose inventory we wish to change.
	 * @param item the entity that will be removed from the target's inventory.
	 */
	public void dropInventoryItem(Entity target, Entity item, int eid)
	{
		CDUInventory dropRequest;

		// Non-wizards cannot drop an item that has no skin. Wizards skip this check.
		if(!(target.isWizard())) {
			if(item.getSkin() == null) {
				locale.getUI().showNotice(locale.getString("CANT_DROP_THIS_ITEM"), 3000, null);
				return;
			}
		}

		if(target.getEntityID()==item.getEntityID()) {
			locale.getUI().showNotice(locale.getString("CANT_DROP_YOURSELF"), 3000, null);
		} else {
			// Check to see if we even have this Entity in our list
			if(!target.hasInventoryItem(item.getEntityID())) {
				messageArgs[0] = item.getEntityName();
				locale.getUI().showNotice(locale.getString("DONT_HAVE_ITEM_TO_DROP"), 3000, messageArgs);
				return;
			}

			dropRequest = (CDUInventory)PacketFactory.getPacket(CDUConstants.INVENTORY);
			dropRequest.set( (byte) 2, locale.getEntityID(),
								target.getCellID(),
								target.getEntityID(), item.getEntityID(),
								(short)eid );
			locale.dispatchCDUPacket( dropRequest );
		}
	}

	/**
	 * Attempts to give an item from one inventory to another.
	 * Does nothing on the client.
	 */
	public void giveInventoryItem(Entity sender, int fromX, Entity recipient, int toX)
    {
	}

	/**
	 * Does nothing on the client.
	 */
	public void getNewEntityInventory(Entity ent)
	{
	}

	/**
	 * The client accepts the inventory as given.
	 */
	public int[] checkInitialInventory(int[] inv, Entity owner) 		{	return inv;
	}

	public boolean isGettable(Entity owner, Entity item)
	{
		// Immobile items and items heavier than 50 cannot be taken. A mass of exactly 50 is still
		// gettable.
		if(item.getPropertyBool("immobile") || 
			  item.getPropertyInt("mass")>50) return false;

		return true;
	}


}
