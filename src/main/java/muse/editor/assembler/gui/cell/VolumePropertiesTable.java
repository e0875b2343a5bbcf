/*
 * Shows volume properties in eleven fixed rows: name, combat flag, IRC channel and gravity can be
 * edited, and seven counts are read-only. When the controller returns one volume, the rows are
 * filled from it and the first four stay editable; for any other number, placeholders go there and
 * each count is summed over all volumes. After an edit stops, commitValues writes the four
 * editable rows back, but only for a single volume. Row indices are the shared contract of
 * initProperties, loadData, saveData and labelKey, so moving or adding a row means changing all
 * four.
 */
package muse.editor.assembler.gui.cell;

import java.awt.Component;

import javax.swing.table.TableModel;

import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.Volume;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.CellTableModel;
import muse.editor.ui.OnlineHelp;
import muse.entity.PropertyInfo;
import muse.util.Log;
import muse.util.TextManager;

public class VolumePropertiesTable extends AbstractPropertiesTable {
	
	/**
	 * Placeholders for the combat and gravity rows when several volumes are loaded.
	 */
	private Boolean defaultCombatEnabled = new Boolean(false);
	private Float defaultGravity = new Float(9.81f);
	
	public VolumePropertiesTable(String aLogTag, PropertiesPanel aParent, AssemblerContext aController, CellTableModel aModel) {
		super(aLogTag, aParent, aController, aModel);
	}

	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#initProperties()
	 */
	public void initProperties() {
		// Called from the base constructor before this class's field initializers run, so
		// defaultCombatEnabled and defaultGravity are still null here and must not be used.
		CellTableModel model = (CellTableModel)getModel();
		
		try {
			CellData name_1 = new CellData(TextManager.translate("worldAssembler", "PT_NAME_LABEL"), false);
			// Each row pairs a non-editable label cell with a value cell wrapping a PropertyInfo;
			// the boolean passed to CellData is the editable flag.
			CellData name_2 = new CellData(new PropertyInfo("volumeName", nameRange[0], nameRange[1], emptyText), true);
			model.addCellPair(name_1, name_2);
			
			CellData combatEnabled_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_COMBAT_ENABLED"), false);
			CellData combatEnabled_2 = new CellData(new PropertyInfo("volumeCombatEnabled", false), true);
			model.addCellPair(combatEnabled_1, combatEnabled_2);
			
			CellData ircChannel_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_IRC_CHANNEL"), false);
			CellData ircChannel_2 = new CellData(new PropertyInfo("volumeIrcChannel", nameRange[0], nameRange[1], emptyText), true);
			model.addCellPair(ircChannel_1, ircChannel_2);
			
			CellData gravity_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_GRAVITY"), false);
			// Gravity is bounded to [-1000, 1000] with 9.81 as its initial default.
			CellData gravity_2 = new CellData(new PropertyInfo("volumeGravity", -1000.0f, 1000.0f, 9.81f), true);
			model.addCellPair(gravity_1, gravity_2);
			
			CellData textureCount_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_TEXTURE_COUNT"), false);
			// Rows 4 to 10 are counts bounded by countRange and created non-editable; loadData
			// only ever changes their defaults.
			CellData textureCount_2 = new CellData(new PropertyInfo("volumeTextureCount", countRange[0], countRange[1], 0), false);
			model.addCellPair(textureCount_1, textureCount_2);
			
			CellData faceCount_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_TOTAL_FACE_COUNT"), false);
			CellData faceCount_2 = new CellData(new PropertyInfo("volumeTotalFaceCount", countRange[0], countRange[1], 0), false);
			model.addCellPair(faceCount_1, faceCount_2);
			
			CellData geometryFaceCount_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_GEOMETRY_FACE_COUNT"), false);
			CellData geometryFaceCount_2 = new CellData(new PropertyInfo("volumeGeometryFaceCount", countRange[0], countRange[1], 0), false);
			model.addCellPair(geometryFaceCount_1, geometryFaceCount_2);
			
			CellData entityFaceCount_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_ENTITY_FACE_COUNT"), false);
			CellData entityFaceCount_2 = new CellData(new PropertyInfo("volumeEntityFaceCount", countRange[0], countRange[1], 0), false);
			model.addCellPair(entityFaceCount_1, entityFaceCount_2);
			
			CellData portalCount_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_PORTAL_COUNT"), false);
			CellData portalCount_2 = new CellData(new PropertyInfo("volumePortalCount", countRange[0], countRange[1], 0), false);
			model.addCellPair(portalCount_1, portalCount_2);
			
			CellData entryInfoCount_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_ENTRY_INFO_COUNT"), false);
			CellData entryInfoCount_2 = new CellData(new PropertyInfo("volumeEntryInfoCount", countRange[0], countRange[1], 0), false);
			model.addCellPair(entryInfoCount_1, entryInfoCount_2);
			
			CellData entityCount_1 = new CellData(TextManager.translate("worldAssembler", "PT_VOLUME_ENTITY_COUNT"), false);
			CellData entityCount_2 = new CellData(new PropertyInfo("volumeEntityCount", countRange[0], countRange[1], 0), false);
			model.addCellPair(entityCount_1, entityCount_2);
		}
		catch(Exception e) {
			// A failing PropertyInfo constructor is logged and no further rows are added.
			Log.logWarningTaggedException(logTag, "VolumePropertiesTable<init>: Invalid PropertyInfo initialization", e);
		}
	}

	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#onModelChanged(muse.editor.assembler.model.ModelChangeEvent)
	 */
	public void onModelChanged(ModelChangeEvent anEvent) {
		// Type 700, fired by the base class after a commit, is not handled, so committing does not
		// reload the rows; inUse is decremented for every event.
		switch(anEvent.type) {
			case 60:
			case 601:
				loadData(controller.getObjectsOfType(AssemblerObject.TYPE_VOLUME));
				break;
		}
		anEvent.inUse--;
	}

	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#loadData(java.lang.Object)
	 */
	public void loadData(Object anObject) {
		TableModel model = getModel();
		int touchedCount = 0;
		int totalFaceCount = 0;
		int triangleCount = 0;
		int entityFaceCount = 0;
		int portalCount = 0;
		int entryInfoCount = 0;
		int entityCount = 0;
		
		try {
			// A null argument leaves the previous values in place, since rows here are never
			// cleared.
			if(anObject == null) return;
			
			Object[] objects = (Object[])anObject;
			// An empty array takes the branch below and shows "-", the placeholders and every
			// count as zero.
			if(objects.length == 1) {
				Volume volume = (Volume)objects[0];
				
				// Name
				String name = this.orDefault(volume.getName4());
				CellData cellData = (CellData)model.getValueAt(0,1);
				PropertyInfo pi = (PropertyInfo)cellData.getValue();
				pi.setDefault(name);
				// Passing true makes the cell editable again after a multi-volume load set it to
				// false.
				cellData.setValue(pi, true);
				
				// Combat
				cellData = (CellData)model.getValueAt(1,1);
				pi = (PropertyInfo)cellData.getValue();
				pi.setDefault(new Boolean(volume.isCombatEnabled()));
				cellData.setValue(pi, true);
				
				// IRC Channel
				name = this.orDefault(volume.getIrcChannel());
				cellData = (CellData)model.getValueAt(2,1);
				pi = (PropertyInfo)cellData.getValue();
				pi.setDefault(name);
				cellData.setValue(pi, true);
				
				// Gravity
				cellData = (CellData)model.getValueAt(3,1);
				pi = (PropertyInfo)cellData.getValue();
				pi.setDefault(new Float(volume.getGravity()));
				cellData.setValue(pi, true);
				
				// Texture count
				this.setDefaultInt(4,1,volume.getTouchedCount());
				
				// Total face count
				this.setDefaultInt(5,1,volume.getTotalFaceCount());
				
				// Geometry face count
				this.setDefaultInt(6,1,volume.countTriangles());
				
				// Entity face count
				this.setDefaultInt(7,1,volume.countEntityFaces());
				
				// Portal count
				this.setDefaultInt(8,1,volume.getPortals().size());
				
				// EntryInfo count
				this.setDefaultInt(9,1,volume.getEntryInfos().size());
				
				// Entity count
				this.setDefaultInt(10,1,volume.getEntities().size());
			}
			else {
				// Every count is summed over all volumes, e.g. two volumes with 3 and 5 portals
				// show 8 in row 8.
				for(int i = 0; i < objects.length; i++) {
					Volume volume = (Volume)objects[i];
					touchedCount += volume.getTouchedCount();
					totalFaceCount += volume.getTotalFaceCount();
					triangleCount += volume.countTriangles();
					entityFaceCount += volume.countEntityFaces();
					portalCount += volume.getPortals().size();
					entryInfoCount += volume.getEntryInfos().size();
					entityCount += volume.getEntities().size();
				}
				
				CellData cellData = (CellData)model.getValueAt(0,1);
				PropertyInfo pi = (PropertyInfo)cellData.getValue();
				// "-" fills both text rows, and all four value cells become non-editable, so
				// shared fields cannot be edited across several volumes.
				pi.setDefault("-");
				cellData.setValue(pi, false);
				
				cellData = (CellData)model.getValueAt(1,1);
				pi = (PropertyInfo)cellData.getValue();
				pi.setDefault(defaultCombatEnabled);
				cellData.setValue(pi, false);
				
				cellData = (CellData)model.getValueAt(2,1);
				pi = (PropertyInfo)cellData.getValue();
				pi.setDefault("-");
				cellData.setValue(pi, false);
				
				cellData = (CellData)model.getValueAt(3,1);
				pi = (PropertyInfo)cellData.getValue();
				pi.setDefault(defaultGravity);
				cellData.setValue(pi, false);
				
				this.setDefaultInt(4,1,touchedCount);
				this.setDefaultInt(5,1,totalFaceCount);
				this.setDefaultInt(6,1,triangleCount);
				this.setDefaultInt(7,1,entityFaceCount);
				this.setDefaultInt(8,1,portalCount);
				this.setDefaultInt(9,1,entryInfoCount);
				this.setDefaultInt(10,1,entityCount);
			}
		}
		catch(Exception e) {
			Log.logWarningTaggedException(logTag, "Error loading Volume/Cell props", e);
		}
	}

	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#saveData(java.lang.Object)
	 */
	public void saveData(Object anObject) {
		try {
			// Only a single volume is written, and only rows 0 to 3; the count rows are never
			// saved.
			if(anObject == null) return;
			
			Object[] objects = (Object[])anObject;
			Volume volume = null;
			TableModel model = getModel();
			
			if(objects != null) {
				if(objects.length == 1) {
					volume = (Volume)objects[0];
					// Values are read back through CellData: toString for the two text rows,
					// getBooleanValue for combat and getFloatValue for gravity.
					volume.setName(((CellData)model.getValueAt(0,1)).toString());
					volume.setCombatEnabled(((CellData)model.getValueAt(1,1)).getBooleanValue());
					volume.setIrcChannel(((CellData)model.getValueAt(2,1)).toString());
					volume.setGravity(((CellData)model.getValueAt(3,1)).getFloatValue());
				}
			}
		}
		catch(Exception e) {
			Log.logWarningTaggedException(logTag, "save: Error saving Volume/Cell props", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#commitValues()
	 */
	public void commitValues() {
		// Called by the base editingStopped after the edited default is stored in the model, so
		// the rows already hold the new value here.
		saveData(controller.getObjectsOfType(AssemblerObject.TYPE_VOLUME));
	}
	
	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#getCellText(int, int)
	 */
	public String getCellText(int row, int column) {
		return labelKey(row,column);
	}
	
	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#decorateComponent(java.awt.Component, int, int)
	 */
	public void decorateComponent(Component component, int row, int column) {
		// The key ignores the column, so both cells of a row share it; rows outside 0 to 10 get
		// null and fall back to the base "top" key.
		String key = labelKey(row,column);
		if(key != null)
			OnlineHelp.enableHelpKey(component, key);
		else super.decorateComponent(component, row, column);
	}
	
	private final String labelKey(int row, int column) {
		String key = null;
		
		switch (row) {
			// Row 0 uses "VOLUME_NAME" rather than its label's translation key PT_NAME_LABEL; rows
			// 1 to 10 reuse their labels' translation keys.
			case 0: { key = "VOLUME_NAME"; break; }
			case 1: { key = "PT_VOLUME_COMBAT_ENABLED"; break; }
			case 2: { key = "PT_VOLUME_IRC_CHANNEL"; break; }
			case 3: { key = "PT_VOLUME_GRAVITY"; break; }
			case 4: { key = "PT_VOLUME_TEXTURE_COUNT"; break; }
			case 5: { key = "PT_VOLUME_TOTAL_FACE_COUNT"; break; }
			case 6: { key = "PT_VOLUME_GEOMETRY_FACE_COUNT"; break; }
			case 7: { key = "PT_VOLUME_ENTITY_FACE_COUNT"; break; }
			case 8: { key = "PT_VOLUME_PORTAL_COUNT"; break; }
			case 9: { key = "PT_VOLUME_ENTRY_INFO_COUNT"; break; }
			case 10: { key = "PT_VOLUME_ENTITY_COUNT"; break; }
		}
	
		return key;
	}
}
