package muse.entity;

import muse.net.CDUInventory;

/**
* An InventoryBroker abstracts the actions that can be carried out when
* dealing with object's inventory.
*/
public interface InventoryBroker
{
	/**
	 * Interface fields are implicitly public static final and shared by every implementer.
	 */
	int X = 0;
	int Y = 1;
	int Z = 2;

	/**
	 * Attempts to place items in entity's inventory's.
	 *
	 * @param target the entity whose inventory we which to change.
	 * @param item the entity that will be placed in the target's inventory.
	 */
	public void getInventoryItem(Entity target, Entity item, int from);
	
	/**
	 * Attempts to remove items from an entity's inventory.
	 *
	 * @param target the entity whose inventory we wish to change.
	 * @param item the entity that will be removed from the target's inventory.
	 */
	public void dropInventoryItem(Entity target, Entity item, int to);
	
	/**
	 * Handles an inventory update received from the network.
	 *
	 * @param information the condensed inventory update information.
	 */
	public void inventoryRequest(CDUInventory information);
	
	/**
	 * Attempts to give an item from one inventory to another
	 */
	public void giveInventoryItem(Entity sender, int fromX, Entity recipient, int toX);

	/**
	 * For adding an inventory event to a newly created entity.
	 */
	public void getNewEntityInventory(Entity ent);

	/**
	 * Validate a new Entity's initial Inventory
	 */
	public int[] checkInitialInventory(int[] inventory, Entity owner);

	/**
	 * Does the actor have permission to get this item.
	 */
	public boolean isGettable(Entity actor, Entity item);
}
