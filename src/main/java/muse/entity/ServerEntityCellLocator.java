package muse.entity;

import java.util.Arrays;
import java.util.Vector;

import muse.entity.event.PhysicsEvent;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.net.CDUBrainEntity;
import muse.server.ClientConnection;
import muse.server.MuseServer;
import muse.util.DebugLog;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;

/**
 * Maintains lists of entities, sorted by cell IDs.  Also takes care of notifying entities when they
 * enter/exit cells.
 */
public class ServerEntityCellLocator
{
	/**
	 * Marks unused slots of pendingCells.
	 */
	public static final int NO_CELL_HERE = -100;
	private final int noCell = NO_CELL_HERE;
	
	private Cell[] cells;
	private LocaleData localeData;
	private LocaleMind localeMind;
	private int[] scratchCells;
	private int[] pendingCells;
	private ClientConnection[] clients;

    public ServerEntityCellLocator()
    {
    	scratchCells = new int[3];
    }
    
	/**
	 * Entity calls this to indicate it has changed cells.  Informs the entity and updates internal tables. 
	 */
	public void entityChangedCell(Entity entity, int newCellIndex)
	{
		ClientConnection client = null;		
		// lod stays 2 unless the mover's own client is found. This keeps the nearby-entity block
		// below from running with client still null.
		int oldCellIndex, i, lod = 2;
				
		oldCellIndex = entity.getCellID();

		// no cell change - the entity presumably changed its position within the cell
		if (oldCellIndex == newCellIndex)
			return;

		// tell entity what new cell index is
		entity.setCellID(newCellIndex);

		// The new cell ID is set before enteredCell, and the new cell is entered before the old
		// one is exited.
		entity.enteredCell(newCellIndex);
		
		// tell old cell that entity is leaving
		if (oldCellIndex > -1)
		{
			// An old index below 0 means the entity was in no cell, so nothing is removed.
			entity.exitedCell(oldCellIndex);
			removeFromCell(entity, oldCellIndex);
		}

		// tell new cell that entity is entering
		addToCell(entity, newCellIndex);
		
		// notify world of the cell change for entities of type 1 or 4
		if (localeMind != null)
		{
			if (entity.isType(1))
			{
				// newCellIndex may be -1 when the entity leaves all cells, so its name is read only when valid.
				WorldEvent evt = localeMind.getEmptyWorldEvent(6, 0);
				evt.producerEID = entity.getEntityID();
				evt.paramA = oldCellIndex;
				evt.paramB = newCellIndex;
				if (oldCellIndex >= 0) evt.paramG = cells[oldCellIndex].name;
				else evt.paramG = "";
				if (newCellIndex >= 0) evt.paramH = cells[newCellIndex].name;
				else evt.paramH = "";
				localeMind.disperseWorldEvent(evt);
			}
			else if (entity.isType(4))
			{
				WorldEvent evt = localeMind.getEmptyWorldEvent(7, 0);
				evt.producerEID = entity.getEntityID();
				evt.paramA = oldCellIndex;
				evt.paramB = newCellIndex;
				if (oldCellIndex >= 0) evt.paramG = cells[oldCellIndex].name;
				else evt.paramG = "";
				if (newCellIndex >= 0) evt.paramH = cells[newCellIndex].name;
				else evt.paramH = "";
				localeMind.disperseWorldEvent(evt);
			}	
			
			/* cell LOD updates - Check to see if the entity who moved is relavent to other LODs
			   and send the client the latest updates for the new cells */
			if (!MuseServer.isNetLODDisabled())
			{
				// send the entity's physics state to clients that see the new cell but not the old one
				if (oldCellIndex >= 0 && localeMind.getEntityID() == entity.getParentEID())
				{								
					// Only entities directly under the locale are sent. Recipients are other
					// non-observer clients whose visible cells include the new cell but not the
					// old one. The mover's own client is kept in client instead.
					int count = 0;
					CDUBrainEntity pkt = null;
					Vector playerList = null;	
					PhysicsParams pp = null;
					
					playerList = (new Vector(5,5));
					playerList = localeMind.getClientList(playerList);
					for (int i1 = 0; i1 < playerList.size(); i1++)
					{
						ClientConnection curClient = (ClientConnection) playerList.elementAt(i1);
						int clientLOD = curClient.getVisTypeOrDefault();
						boolean pureObserver = (clientLOD == 2);
						
						if (curClient.getPlayerBody() != null)
						{								
							if (curClient.getPlayerBody().getEntityID() != entity.getEntityID())
							{
								if (!pureObserver)
								{							
									int curClientCell = curClient.getPlayerBody().getCellID();
									int[] visCells = localeMind.getCellList()[curClientCell].visCellList;
									for (int count1 = 0; count1 < visCells.length; count1++)
									{
										if (visCells[count1] == newCellIndex)
										{								
											boolean inVis = false;
											for (int i2 = 0; i2 < visCells.length; i2++)
												if (visCells[i2] == oldCellIndex)
													inVis = true;
											if (!inVis)
											{
												if (count == clients.length)
													clients = Arrays.copyOf(clients, count * 2);
												clients[count++] = curClient;
											}
												
											break;
										}
									}
								}
							}
							else
							{
								client = curClient;
								lod = client.getVisTypeOrDefault();
							}
						}
					}
										
					if (entity.getPhysicsParams() != null && clients[0] != null)
					{
					    pkt = (CDUBrainEntity) PacketFactory.getPacket((short) 4);
					    
						PhysicsEvent pe1 = (PhysicsEvent) EntityEventFactory.getEvent((short) 2);		
						
						pp = entity.getPhysicsParams();
	
						pe1.setType((byte) 42);
						pe1.setEntity(entity);
						pe1.sequence = 0;
						pe1.eventTime = localeMind.getWorldTime();
						pp.useEntity(entity);
						pe1.setParams(pp);						
	
						pkt.set(entity.getEntityID(), entity.getEntityID(),
						 newCellIndex, (byte) 101, pe1);
						// The packet is locked once for each recipient.
						for (int i1 = 0; i1 < count; i1++)
							pkt.lock();
					}

					i = 0;
					// Dispatch stops at the first empty slot and clears each used one, so clients
					// is all null between calls.
					while (i < clients.length && clients[i] != null)
					{						
						System.out.println("ServerEntityCellLocator::" +
							"entityChangedCell() - dispatching CDU to " +
							clients[i].getPlayerBody().getEntityName()); 
							
						clients[i].dispatchCDU2(pkt, true);
						clients[i++] = null;
					}
				}
								
				if (oldCellIndex >= 0 && newCellIndex >= 0 && entity.isType(1) &&
					lod != 2)
				{
					// calculate the cells that need to be sent
					int[] oldVis = localeMind.getCellList()[oldCellIndex].visCellList;
					int[] newVis = localeMind.getCellList()[newCellIndex].visCellList;
					// Collects the newVis cells absent from oldVis. For example, old {1,2,3} and
					// new {2,3,4,5} give pendingCells {4,5,NO_CELL_HERE,...}.
					int set = 0;
					boolean match = false;
					
					// find cells that only exist in the new locale
					for (int j = 0; j < newVis.length; j++)
					{
						for (int k = 0; k < oldVis.length; k++)
						{
							if (newVis[j] == oldVis[k])
							{
								match = true;
								break;
								
							}
							else
							{
								match = false;
							}
						}
						if (!match)
						{
							pendingCells[set] = newVis[j];
							set++;
						}
					}
					
					// send the pendingCell list
					client.sendNearbyEntities(pendingCells);
					
					// Slots go back to NO_CELL_HERE so the next call starts from an empty list.
					for (i = 0; i < pendingCells.length; i++)
						pendingCells[i] = noCell;
				}
			}

			// notify the new cell's inventory that its inventory has changed cell indices
			Entity[] temp = entity.getInventoryList();
			int invSize = entity.getInventoryCount();

			try
			{
				if (temp != null)
				{
					// Inventory items follow their holder into the new cell recursively, but only
					// while localeMind is set.
					for (i = 0; i < invSize; i++)
						entityChangedCell(temp[i], newCellIndex);
				}
			}
			
			catch(Exception e)
			{
				DebugLog.fatalWithException("ServerEntityCellLocator: changing inventorys cells error", e);
			}
		}
	}

	/**
	 * Adds entity to cell
	 */
	private void addToCell(Entity entity, int cellIndex)
	{
		if (cellIndex != -1)
			cells[cellIndex].addEntity(entity);
	}

	/**
	 * Removes entity from cell
	 */
	private void removeFromCell(Entity entity, int cellIndex)
	{
		cells[cellIndex].removeEntity(entity);
	}

	/**
	 * Set the locale data 
	 */
	public void setLocaleData(LocaleCore theLocale, LocaleData data)
	{
		localeData = data;
		cells = data.cellList;
		// Must run before entityChangedCell. pendingCells has one slot per cell, so every newly
		// visible cell fits.
		pendingCells = new int[cells.length];
		for (int i = 0; i < pendingCells.length; i++)
			pendingCells[i] = noCell;
		localeMind = (LocaleMind) theLocale;
		// Starts with room for 64 recipients per cell change.
		clients = new ClientConnection[64];
	}
	
    /**
     * Remove the locale data from this entity locator
     */    
    public void unloadLocale()
    {
    	DebugLog.debugPrint("ServerEntityCellLocator: unloading locale");
    	// Only the locale references are dropped; pendingCells and clients are kept.
    	localeData = null;
    	cells = null;
    	localeMind = null;
    }
}
