/*
 * Base class for the editor's two-column property tables. Column 0 holds label cells and column 1
 * holds CellData wrapping a PropertyInfo, which the parent panel's summary and detail components
 * render and edit. The constructor wires the value column and the listeners, registers with the
 * controller, then calls the initProperties hook so subclasses can add fixed rows. When an edit in
 * column 1 stops, the edited default is copied into the model, the subclass's commitValues writes
 * it out, and a shared event is fired through the controller.
 */
package muse.editor.assembler.gui.cell;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.ModelChangeListener;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.CellTableModel;
import muse.editor.ui.OnlineHelp;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.Log;
import muse.util.TextManager;

public abstract class AbstractPropertiesTable extends JTable implements ModelChangeListener, MouseListener {
	protected String logTag;
	protected PropertiesPanel parent;
	protected AssemblerContext controller;
	/**
	 * Each array is a {lower, upper} pair that subclasses pass to PropertyInfo constructors;
	 * countRange starts at zero and intRange one above Integer.MIN_VALUE.
	 */
	protected int[] nameRange = new int[]{0,30}, textRange = new int[] {0,50}, countRange = new int[] {0, Integer.MAX_VALUE},
		 intRange = new int[] { Integer.MIN_VALUE+1, Integer.MAX_VALUE };
	protected float[] floatRange = new float[] { -Float.MAX_VALUE, Float.MAX_VALUE };
	protected String emptyText = "";
	
	/**
	 * Two-slot buffer reused by editCellAt for the lower and upper bound placed in the status-line
	 * help message.
	 */
	protected String[] helpArgs = new String[2];
	
	/**
	 * Cell and row of the last value committed by editingStopped, set just before commitValues
	 * runs so subclasses can read them there.
	 */
	protected CellData editingCell;
	protected int editingRow;
	
	// Scratch buffers
	protected float[] vectorBuf1, vectorBuf2, vectorBuf3, vectorBuf4;
	protected String helpText = null;
	
	// Fired after an edited value has been committed
	protected final ModelChangeEvent tableEvent;

	public AbstractPropertiesTable(String aLogTag, PropertiesPanel aParent, AssemblerContext aController, CellTableModel aModel) {
		super(aModel);
		this.setColumnSelectionAllowed(false);
		this.setRowSelectionAllowed(false);
		
		this.logTag = aLogTag;
		this.parent = aParent;
		this.controller = aController;
		
		// The value column is looked up by its translated header text, so the header must use the
		// same translation key.
		TableColumn theColumn = getColumn(TextManager.translate("worldAssembler", "PT_VALUE_COLUMN_TITLE"));
		if(theColumn != null) {
			theColumn.setCellRenderer(parent.getSummaryPanel());
			theColumn.setCellEditor(parent.getDetailPanel());
		}
		
		this.addKeyListener(parent.getDetailPanel());
		this.addMouseListener(this);
		
		// Created once with type 700 and fired again after every committed edit.
		tableEvent = new ModelChangeEvent(this, 700, null);
		controller.addModelChangeListener(this);
		vectorBuf3 = new float[3];
		vectorBuf4 = new float[3];
		vectorBuf1 = new float[3];
		vectorBuf2 = new float[3];
		
		// Runs inside this constructor, before any subclass field initializer or constructor body,
		// so overrides may rely only on fields declared here.
		initProperties();
	}
	
	public void initProperties() {
		// nop
	}
	
	public void onModelChanged(ModelChangeEvent anEvent) {}
	
	public void loadData(Object anObject) {}
	
	public void saveData(Object anObject) {}
	
	public void commitValues() {}
	
	/* (non-Javadoc)
	 * @see javax.swing.JTable#removeEditor()
	 */
	public void removeEditor() {
		super.removeEditor();
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.JTable#editCellAt(int, int, java.util.EventObject)
	 */
	public boolean editCellAt(int row, int column, EventObject e) {
		PropertyInfo cprop = null;
		// On success the editor's value is the PropertyInfo being edited; its type picks the help
		// message and its range gives the bounds, e.g. type 2 with range {0, 30} formats HELP_INT
		// with "0" and "30".
		boolean success = super.editCellAt(row, column, e);
		if(success == true) {
			String msg = null;
			getEditorComponent();
			TableCellEditor editor = getCellEditor();
			cprop = (PropertyInfo)editor.getCellEditorValue();
			// Exceptions here, such as a range whose array type does not match its cast, are
			// dropped, and the status line or help key is simply not updated.
			try {
				// Show the valid range of the edited value in the status line
				switch(cprop.getType()) {
					case 1: {
						if(cprop.getRange() instanceof int[]) {
							int thei[] = (int[])cprop.getRange();
							helpArgs[0] = String.valueOf(thei[0]);
							helpArgs[1] = String.valueOf(thei[1]);
							msg = TextManager.format("worldAssembler", "HELP_STRING", helpArgs);
						}
						break;
					}
					case 2: {
						int thei[] = (int[])cprop.getRange();
						helpArgs[0] = String.valueOf(thei[0]);
						helpArgs[1] = String.valueOf(thei[1]);
						msg = TextManager.format("worldAssembler", "HELP_INT", helpArgs);
						break;
					}
					case 7: {
						float thef[] = (float[])cprop.getRange();
						helpArgs[0] = String.valueOf(thef[0]);
						helpArgs[1] = String.valueOf(thef[1]);
						msg = TextManager.format("worldAssembler", "HELP_FLOAT", helpArgs);
						break;
					}
				}
				// With no message the status line is emptied so the previous property's range does
				// not linger.
				if(msg != null)
					parent.showStatus(msg);
				else parent.showStatus("");
				
				decorateComponent(this,row,column);
			}
			catch(Exception ex) {
			}
		}
		else if(column == 0) {
			// When editing does not start, a click on the label column still attaches its help
			// key.
			try {
				decorateComponent(this,row,column);
			}
			catch(Exception ex) {}
		}
		
		return success;
	}
	
	/**
	 * Default help hook: gives the table itself the generic "top" key, ignoring the component and
	 * cell passed in.
	 */
	public void decorateComponent(Component component, int row, int column) {
		OnlineHelp.enableHelpKey(this, "top");
	}
	
	/**
	 * A String value yields the cell's text, a PropertyInfo yields its name, and any other value
	 * type throws ClassCastException.
	 */
	public String getCellText(int row, int column) {
		String name = null;
		
		CellData cellData = (CellData)getModel().getValueAt(row,column);
		if(cellData.getValue() instanceof String == true)
			name = cellData.toString();
		else name = ((PropertyInfo)cellData.getValue()).getName();
		return name;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		// MouseEvent.isPopupTrigger may be true on press or on release depending on the platform,
		// so both are forwarded.
		parent.showPopup(e);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		parent.showPopup(e);
	}
	
	/**
	 * Only edits in column 1 with a valid row are committed here.
	 */
	public final void editingStopped(ChangeEvent e) {
		if(isEditing() == true) {
			TableModel model = this.getModel();
			int row = getEditingRow();
			int column = getEditingColumn();
			TableCellEditor editor = null;
			
			if(row > -1 && column == 1) {
				try {
					editor = getCellEditor();
					CellData theCell = (CellData)model.getValueAt(row,column);
					PropertyInfo ti = (PropertyInfo)theCell.getValue();
					PropertyInfo property = (PropertyInfo)editor.getCellEditorValue();
					// Only the default is copied from the editor's PropertyInfo into the model's;
					// if setDefault rejects it, the exception is logged and the editor stays open.
					ti.setDefault(property.getDefault());
					
					// Save reference
					editingCell = theCell;
					editingRow = row;
					
					// Editing ends before commitValues and the event, so subclass code and
					// listeners run against a table that is no longer editing.
					this.removeEditor();
					commitValues();
					controller.fireModelChanged(tableEvent);
				}
				catch(Exception ex) {
					Log.logWarningTaggedException(logTag, "AbstractPropertiesTable.stopCellEditing: Error setting props", ex);
				}
			}
		}
	}
	
	/**
	 * The event source must be a CustomCellEditor, or the cast throws before the editor is
	 * removed.
	 */
	public final void editingCanceled(ChangeEvent e) {
		getSelectedRow();
		
		((CustomCellEditor)e.getSource()).getEditorText();
		if(isEditing() == true) {
			this.removeEditor();
		}
	}
	
	protected final String orDefault(String aString) {
		if(aString == null)
			return emptyText;
		return aString;
	}
	
	/**
	 * These helpers require a PropertyInfo at the given cell (a label cell throws
	 * ClassCastException) and replace only its default, without calling CellData.setValue.
	 */
	protected final void setDefaultInt(int row, int column, int aValue) throws InvalidPropertyValueException {
		CellData cellData = (CellData)getModel().getValueAt(row,column);
		PropertyInfo pi = (PropertyInfo)cellData.getValue();
		pi.setDefault(new Integer(aValue));
	}
	
	protected final void setDefaultIntArray(int row, int column, int[] anInt) throws InvalidPropertyValueException {
		CellData cellData = (CellData)getModel().getValueAt(row,column);
		PropertyInfo pi = (PropertyInfo)cellData.getValue();
		pi.setDefault(anInt);
	}
	
	protected final void setDefaultFloat(int row, int column, float aValue) throws InvalidPropertyValueException {
		CellData cellData = (CellData)getModel().getValueAt(row,column);
		PropertyInfo pi = (PropertyInfo)cellData.getValue();
		pi.setDefault(new Float(aValue));
	}
	
	protected final void setDefaultFloatArray(int row, int column, float[] aValue) throws InvalidPropertyValueException {
		CellData cellData = (CellData)getModel().getValueAt(row,column);
		PropertyInfo pi = (PropertyInfo)cellData.getValue();
		pi.setDefault(aValue);
	}
	
	protected final void setDefaultBoolean(int row, int column, boolean aValue) throws InvalidPropertyValueException {
		CellData cellData = (CellData)getModel().getValueAt(row,column);
		PropertyInfo pi = (PropertyInfo)cellData.getValue();
		pi.setDefault(new Boolean(aValue));
	}
	
	protected final void setDefaultString(int row, int column, String aValue) throws InvalidPropertyValueException {
		CellData cellData = (CellData)getModel().getValueAt(row,column);
		PropertyInfo pi = (PropertyInfo)cellData.getValue();
		pi.setDefault(aValue);
	}
}
