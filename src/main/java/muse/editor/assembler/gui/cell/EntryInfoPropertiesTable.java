package muse.editor.assembler.gui.cell;

import java.awt.Component;

import javax.swing.table.TableModel;

import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.CellTableModel;
import muse.editor.block.EntryInfo;
import muse.editor.ui.OnlineHelp;
import muse.entity.PropertyInfo;
import muse.util.Log;
import muse.util.TextManager;

/**
 * Shows the properties of entry infos: name, position, rotation, entry type
 * and linked-to cell.
 */
public class EntryInfoPropertiesTable extends AbstractPropertiesTable {
	public EntryInfoPropertiesTable(String tag, PropertiesPanel parent,
									AssemblerContext controller, CellTableModel model) {
		super(tag, parent, controller, model);
	}

	/**
	 * Rows are added in a fixed order (0 name, 1 position, 2 rotation, 3 type, 4 linked cell);
	 * loadData, saveData and labelKeyFor address cells by these row numbers, so adding or
	 * reordering rows means updating all of them.
	 */
	public void initProperties() {
		CellTableModel model = (CellTableModel) this.getModel();
		//Show the name
		try {
			model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_NAME_LABEL"), false), new CellData(new PropertyInfo("entryInfoName", this.nameRange[0], this.nameRange[1], emptyText), true));
			//Show the position
			model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_POSITION"), false), new CellData(new PropertyInfo("entryInfoPos", this.vectorBuf1), true));
			//Show the rotation
			model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_ROTATION"), false), new CellData(new PropertyInfo("entryInfoRot", this.vectorBuf2), true));
			//Show the type
			CellData dirCell1 = new CellData(TextManager.translate("worldAssembler", "PT_ENTRY_INFO_TYPE"), false);
			// Values and labels pair by index: 1 with START_ENTRY, 2 with CUSTOM_ENTRY. saveData
			// reads the chosen value back with getDefaultAsInt and passes it to setEntryType.
			int[] dirValue1 = new int[]{1, 2};
			String[] dirItems1 = new String[]{"START_ENTRY", "CUSTOM_ENTRY"};
			model.addCellPair(dirCell1, new CellData(new PropertyInfo("entryInfoType", dirValue1, dirItems1, 1), true));
			//Show linked-to cell name
			CellData rangeCell1 = new CellData(TextManager.translate("worldAssembler", "LINKED_TO_CELL"), false);
			// Row 4 is only shown; saveData never writes it back to the entry.
			model.addCellPair(rangeCell1, new CellData(new PropertyInfo("entryInfoLinkCell", this.nameRange[0], this.nameRange[1], this.emptyText), false));
		} catch (Exception ex) {
			Log.logWarningTaggedException(logTag, "EntryInfoPropertiesTable<init>: Invalid PropertyInfo initialization", ex);
		}
	}

	/**
	 * Types 606 and 30 only reload; 650 also repaints when the table is on screen. Any other type
	 * is ignored.
	 */
	public void onModelChanged(ModelChangeEvent event) {
		switch (event.type) {
			case 606:
			case 30:
				// Reload the entryInfo properties
				this.loadData(this.controller.getObjectsOfType(AssemblerObject.TYPE_ENTRY_INFO));
				break;
			case 650:
				// Reload the entryInfo properties
				this.loadData(this.controller.getObjectsOfType(AssemblerObject.TYPE_ENTRY_INFO));
				//Now check to see if the table needs a UI update (if visible)
				if (this.isShowing()) {
					this.repaint();
				}
				break;
		}
		//Exiting event handler, reduce the usage count of the event instance
		event.inUse--;
	}

	/**
	 * Expects an Object[] of EntryInfo. Null leaves the table as it was. Exactly one entry shows
	 * its values; any other length, empty included, shows placeholders. Exceptions are logged, not
	 * thrown.
	 */
	public void loadData(Object data) {
		TableModel mod = this.getModel();
		try {
			if (data == null) {
				return;
			}
			Object[] entry = (Object[]) data;
			if (entry == null) {
				return;
			}
			//Show the values of a single selected entry
			if (entry.length == 1) {
				EntryInfo entryInfo = (EntryInfo) entry[0];
				//Set the NAME (0) to StringTable
				CellData cellData_0_1 = (CellData) mod.getValueAt(0, 1);
				PropertyInfo propInfo_0_1 = (PropertyInfo) cellData_0_1.getValue();
				String nameStr = this.orDefault(entryInfo.getName4());
				propInfo_0_1.setDefault(nameStr);
				cellData_0_1.setValue(propInfo_0_1, true);
				//Set the 3-D POSITION (1) VectorTable
				entryInfo.getPositionInto(this.vectorBuf3);
				this.setDefaultFloatArray(1, 1, this.vectorBuf3);
				//Set the 3-D ROTATION (2) VectorTable
				this.vectorBuf4 = entryInfo.getRotationInto(this.vectorBuf4);
				this.setDefaultFloatArray(2, 1, this.vectorBuf4);
				//Set the entryType (3) RadioButtonTable
				String dirStr2 = String.valueOf(entryInfo.getEntryType());
				CellData cellData_3_1 = (CellData) mod.getValueAt(3, 1);
				PropertyInfo propInfo_3_1 = (PropertyInfo) cellData_3_1.getValue();
				propInfo_3_1.setDefault(dirStr2);
				cellData_3_1.setValue(propInfo_3_1, true);
				//Set the linkedToCell (4) TextTable
				String linkStr = entryInfo.getAliases()[0];
				this.setDefaultString(4, 1, linkStr);
			} else {
				//Set the NAME (0) TextTable
				CellData cellData_0_1 = (CellData) mod.getValueAt(0, 1);
				PropertyInfo propInfo_0_1 = (PropertyInfo) cellData_0_1.getValue();
				propInfo_0_1.setDefault("-");
				cellData_0_1.setValue(propInfo_0_1, false);
				//Set the 3-D POSITION (1) VectorTable
				this.vectorBuf3[0] = 0;
				this.vectorBuf3[1] = 0;
				this.vectorBuf3[2] = 0;
				this.setDefaultFloatArray(1, 1, this.vectorBuf3);
				//Set the 3-D ROTATION (2) VectorTable
				this.vectorBuf4[0] = 0;
				this.vectorBuf4[1] = 0;
				this.vectorBuf4[2] = 0;
				this.setDefaultFloatArray(2, 1, this.vectorBuf4);
				//Set the entryType (3) RadioButtonTable
				String dirStr2 = "START_ENTRY";
				CellData cellData_3_1 = (CellData) mod.getValueAt(3, 1);
				PropertyInfo propInfo_3_1 = (PropertyInfo) cellData_3_1.getValue();
				propInfo_3_1.setDefault(dirStr2);
				cellData_3_1.setValue(propInfo_3_1, false);
				//Set the linkedToCell (4) TextTable
				this.setDefaultString(4, 1, "-");
			}
		} catch (Exception ex) {
			Log.logWarningTaggedException(logTag, "Exception during EntryInfo load", ex);
		}
	}

	/**
	 * One entry gets every row written as absolute values. For several entries, rows 1 and 2 are
	 * added as offsets and name and type are left alone: an entry at (2, 0, 5) with a table value
	 * of (1, 0, -1) moves to (3, 0, 4).
	 */
	public void saveData(Object data) {
		try {
			//Save the table values to the selected entries
			if (data != null) {
				Object[] entry = (Object[]) data;
				Object target = null;
				TableModel mod = this.getModel();
				if (entry.length == 1) {
					EntryInfo entryInfo = (EntryInfo) entry[0];
					float[] floatArrBuf;
					//Set the name (0) StringTable
					entryInfo.setName(((CellData) mod.getValueAt(0, 1)).toString());
					//Set the 3-D POSITION (1) FloatArrTable
					floatArrBuf = ((PropertyInfo) ((CellData) mod.getValueAt(1, 1)).getValue()).getDefaultAsArrayFloat();
					//Save to our menu's private buffer
					this.vectorBuf3[0] = floatArrBuf[0];
					this.vectorBuf3[1] = floatArrBuf[1];
					this.vectorBuf3[2] = floatArrBuf[2];
					entryInfo.setPosition(this.vectorBuf3);
					//Set the 3-D ROTATION (2) FloatArrTable
					floatArrBuf = ((PropertyInfo) ((CellData) mod.getValueAt(2, 1)).getValue()).getDefaultAsArrayFloat();
					//Save to our menu's private buffer
					this.vectorBuf4[0] = floatArrBuf[0];
					this.vectorBuf4[1] = floatArrBuf[1];
					this.vectorBuf4[2] = floatArrBuf[2];
					entryInfo.setRotation(this.vectorBuf4);
					//Set the entryType (3) RadioButtonTable
					entryInfo.setEntryType(((PropertyInfo) ((CellData) mod.getValueAt(3, 1)).getValue()).getDefaultAsInt());
				} else {
					// Read once before the loop, so every selected entry gets the same offset.
					float[] dirBuf1 = ((PropertyInfo) ((CellData) mod.getValueAt(1, 1)).getValue()).getDefaultAsArrayFloat();
					float[] dirBuf2 = ((PropertyInfo) ((CellData) mod.getValueAt(2, 1)).getValue()).getDefaultAsArrayFloat();
					for (int i = 0; i < entry.length; i++) {
						EntryInfo entryInfo = (EntryInfo) entry[i];
						//Offset the 3-D POSITION (1) VectorTable
						//Increment the current value with the Menu value
						entryInfo.getPositionInto(this.vectorBuf3);
						this.vectorBuf3[0] += dirBuf1[0];
						this.vectorBuf3[1] += dirBuf1[1];
						this.vectorBuf3[2] += dirBuf1[2];
						entryInfo.setPosition(this.vectorBuf3);
						//Offset the 3-D ROTATION (2) VectorTable
						this.vectorBuf4 = entryInfo.getRotationInto(this.vectorBuf4);
						this.vectorBuf4[0] += dirBuf2[0];
						this.vectorBuf4[1] += dirBuf2[1];
						this.vectorBuf4[2] += dirBuf2[2];
						entryInfo.setRotation(this.vectorBuf4);
					}
				}
			}
		} catch (Exception ex) {
			Log.logWarningTaggedException(logTag, "EntryInfoPropertiesTable.save: Error saving EntryInfo properties", ex);
		}
	}

	public void commitValues() {
		// Selection kind 5 is the same one onModelChanged reloads from.
		this.saveData(this.controller.getObjectsOfType(AssemblerObject.TYPE_ENTRY_INFO));
	}


	/**
	 * Returns the help key for the row, whatever the column.
	 */
	public String getCellText(int row, int col) {
		return this.labelKeyFor(row, col);
	}

	//
	//  COMPONENT DECORATION
	//
	public void decorateComponent(Component element, int row, int column) {
		String key = this.labelKeyFor(row, column);
		if (key != null) {
			OnlineHelp.enableHelpKey(element, key);
		} else {
			super.decorateComponent(element, row, column);
		}
	}

	/**
	 * Rows 0 to 4 map to help keys; any other row gives null, so decorateComponent falls back to
	 * the superclass.
	 */
	private final String labelKeyFor(int row, int col) {
		String key = null;
		switch (row) {
			case 0:
				key = "ENTRY_INFO_NAME";
				break;
			case 1:
				key = "ENTRY_INFO_POSITION";
				break;
			case 2:
				key = "ENTRY_INFO_ROTATION";
				break;
			case 3:
				key = "ENTRY_INFO_TYPE";
				break;
			case 4:
				key = "ENTRY_INFO_LINKED_TO_CELL";
		}
		return key;
	}

}
