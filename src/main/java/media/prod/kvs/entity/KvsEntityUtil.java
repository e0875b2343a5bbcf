package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.util.Log;

/**
 * The <code>KvsEntityUtil</code> is a holder class for static utility
 * methods used in multiple kvs.entity classes.
 */

public class KvsEntityUtil
{
	/**
	 * Prevents instantiation
	 */
	private KvsEntityUtil()
	{
	}

	/** Convenience method for checking if any sort of boots is in the inventory */
	static boolean hasBootsInInventory(Entity who)
	{
		// Items are matched by name prefix, so any item whose name starts with "hs_item_boots"
		// counts. An empty inventory returns false.
		for (int i = 0; i < who.getInventoryCount(); i++)
		{
			Entity inventoryItem = who.getInventoryItem(i);
			if (inventoryItem.getEntityName().startsWith("hs_item_boots"))
			{
				return true;
			}
		}
		return false;
	}
	
	/** Returns whether who(entity) has the vault key in her inventory */
	public static boolean hasVaultKey(Entity who)
	{
		for (int i = 0; i < who.getInventoryCount(); i++)
		{
			Entity inventoryItem = who.getInventoryItem(i);
			// This is a prefix match, so longer names that begin with "hs_item_code26" also count.
			if (inventoryItem.getEntityName().startsWith("hs_item_code26"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * This function will return a free dummy by looping through and finding
	 * one that isn't in use.  This is accomplished by searching for names
	 * based off an integer counter system.  Once an entity that isn't in use
	 * is found, it is marked as in-use.  If the
	 * real entity count exceeds the placed entity count, then you are out of
	 * luck and will get null for a return value.  Increase the number of
	 * these entities placed in the model to fix this problem.
	 *
	 * @param baseName root name of entity to be used 
	 * @return the dummy entity found, or null
	 */
	static Entity findFreeDummy(LocaleCore lc, String baseName)
	{
		int index = 0;
		boolean success = false;
		Entity foundEntity = null;
		
		// Names are tried in order as baseName0, baseName1, and so on. The first missing index
		// ends the search with null, so dummies must be numbered from 0 without gaps. Every entity
		// found must have a DummyObjectMind.
		while(!success)
		{
			Log.logInfo("KvsEntityUtil - Searching for " + baseName + index + "...");
			foundEntity = lc.getEntityByName(baseName + index);
			if(foundEntity==null)
			{
				Log.logInfo("KvsEntityUtil - free dummy entity with base name " + baseName + index + 
						" was not found.  Try raising dummy count.");
				return null;
			}
			//check to see if this dummy is free
			else if(((DummyObjectMind)foundEntity.getMind()).getFreeness())
			{
				((DummyObjectMind)foundEntity.getMind()).setFreeness(false);
				// The dummy is claimed here, and it stays taken until something sets its freeness
				// back to true.
				success = true;
			}
			index++;
		}
		
		return foundEntity;
	}

}
