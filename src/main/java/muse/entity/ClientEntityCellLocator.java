/*
 * Keeps entities listed in the cells of the loaded locale. When an entity moves, its cell ID is
 * updated, it leaves the old cell's list and joins the new one, and the same move is applied
 * recursively to each item in its inventory. setLocaleData must supply the cell array before any
 * move, and unloadLocale clears it again.
 */
package muse.entity;

import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.util.DebugLog;

public class ClientEntityCellLocator {
	
	private Cell [] cells;
	private LocaleData localeData;
	private Entity coreEntity;
	private int [] cellScratch = new int[3];

	public void entityChangedCell(Entity entity, int newCellID) {
		int oldCellID = entity.getCellID();

		// Moving to the same cell does nothing, which also ends the recursion for inventory items
		// already in that cell.
		if( oldCellID == newCellID ) return;
		
		// The new ID is stored before enteredCell and exitedCell are called.
		entity.setCellID( newCellID );
		entity.enteredCell( newCellID );
		
		// See if it's been added to the world yet.
		if( oldCellID > -1 ) {
			// A negative old ID, such as -1, means the entity was in no cell yet, so there is
			// nothing to leave.
			entity.exitedCell( oldCellID );
			removeEntityFromCell( entity, oldCellID );
		} 
		
		addEntityToCell( entity, newCellID );
		Entity [] inventory = entity.getInventoryList();
		int invSize = entity.getInventoryCount();

		try {
			if (inventory != null) {
				for(int i=0; i<invSize; i++) {
					entityChangedCell( inventory[i], newCellID );
				}
			}
		} catch (Exception e) {
			DebugLog.fatalWithException("ClientEntityCellLocator: changing inventorys cells error", e);
		}
	}
	
	private void addEntityToCell(Entity entity, int cellID) {
		try {
			// cellID indexes the array directly. Any exception here, such as an out-of-range ID,
			// is caught and logged together with every cell name instead of being thrown.
			cells[ cellID ].addEntity( entity );
		} catch ( Exception e ) {
			DebugLog.warnWithException("ClientEntityCellLocator[addEntityToCell]: Invalid cell? " + cellID, e);
			DebugLog.debugPrint("ClientEntityCellLocator[addEntityToCell]: cell len: " + cells.length);
			for(int i=0; i<cells.length; i++) {
				DebugLog.debugPrint("  ClientEntityCellLocator[addEntityToCell]: " + cells[i].name );
			}
		}
	}
	
	private void removeEntityFromCell(Entity entity, int cellID) {
		cells[ cellID ].removeEntity( entity );
	}
	
	public void setLocaleData( LocaleCore IG, LocaleData ld ) {
		localeData = ld;
		cells = ld.cellList;
		coreEntity = (Entity)IG;
	}
	
	public void unloadLocale() {
		DebugLog.debugPrint("ClientEntityCellLocator: unloading locale");

		localeData = null;
		cells = null;
		coreEntity = null;
	}
}
