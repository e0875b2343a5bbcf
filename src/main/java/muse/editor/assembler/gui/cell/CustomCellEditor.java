package muse.editor.assembler.gui.cell;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model2.CellData;
import muse.editor.ui.ValidatedTextField;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.character.Skin;

public class CustomCellEditor implements TableCellEditor,
                                  ActionListener, FocusListener, KeyListener,
                                  MouseListener {

    private String logTag;
    private CustomCellRenderer renderer;
    // Assembler assembly context
    private AssemblerContext assembler;
    // model for the content of this cell
    private muse.editor.assembler.model2.CellData propertyModel;
    private Component editorComponent = null;
    private JTable table;
    private CellEditorListener listener = null;
    private ChangeEvent changeEvent;
    private Point clickPoint;
    private Dimension cachedSize;
    /**
     * Row used when the table reports no selection.
     */
    private int lastRow = -1;
    private boolean editing;
	/**
	 * noRow and downStep also serve as the up and down directions for moveSelection.
	 */
	private final int noRow = -1;
	private final int downStep = 1;

    // value of currentProperty before the last edit
    private Object previousValue;
    // current PropertyInfo
    private PropertyInfo currentProperty;

    /**
     * Constructor
     */
    public CustomCellEditor(String logTag, AssemblerContext assembler) {
        this.logTag = logTag;
        this.assembler = assembler;
        changeEvent = new ChangeEvent(this);
        propertyModel = new muse.editor.assembler.model2.CellData(null, true);
        clickPoint = new Point();
        cachedSize = new Dimension();
        renderer = new CustomCellRenderer(logTag, assembler);
        // The renderer's widgets double as the editing components. They send their action, focus,
        // key and mouse events to this editor.
        renderer.addListeners(this);
    }

    /**
     * Adds listener for changes made to editor's value.
     */
    public void addCellEditorListener(CellEditorListener listener) {
        // Only one listener is kept; a new one replaces the previous one.
        this.listener = listener;
    }

    /**
     * Cancels editing, editors value will not be stored in model.
     */
    public void cancelCellEditing() {
        // Clearing the value marks that no edit is pending, so focusLost, mousePressed and
        // getTableCellEditorComponent skip stopCellEditing.
        propertyModel.setValue(null);
        // editing is cleared before the listener runs, so a stopCellEditing call made from it
        // returns at once.
        editing = false;
        if (listener != null) {
            listener.editingCanceled(changeEvent);
        }
		// noRow equals -downStep, so cancelling runs the same upward move as the UP key.
		moveSelection(noRow);
    }

    /**
     * @return the value of this editor.
     */
    public Object getCellEditorValue() {
        try {
            // For property rows this is the PropertyInfo itself, which the table reads when
            // editing stops.
            return propertyModel.getValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return whether the row at the passed-in event is editable.
     */
    public boolean isCellEditable(EventObject event) {
        boolean result = false;

        // A null event comes from programmatic editCellAt calls, such as those in moveSelection.
        if (event == null) {
            result = true;
        } else if (event instanceof MouseEvent) {
            MouseEvent mevent = (MouseEvent)event;
            // Make sure event happened on allowed column.
            try {
                JTable table = (JTable) event.getSource();
                // Only column 1 of the row under the pointer is checked, whatever column was
                // clicked.
                result = table.isCellEditable(table.rowAtPoint(mevent.getPoint()), 1);
            } catch (Exception e) {
                DebugLog.warnWithException("CustomCellEditor.isCellEditable(): exception during MouseEvent conversion", e);
            }
        } else {
            // Key and other events are refused, so typing alone does not start an edit.
            DebugLog.warnWithException("CustomCellEditor.isCellEditable(): unexpected event type: " + event, new Throwable());
        }
        return result;
    }


    /**
     * @return whether the cell at the passed-in event should be selected.
     */
    public boolean shouldSelectCell(EventObject event) {
        return false;
    }

    /**
     * Removes the listener for value changes.
     */
    public void removeCellEditorListener(CellEditorListener listener) {
        // Clears the single listener, whatever argument is passed.
        this.listener = null;
    }


    /**
     * Stops editing, editors value will be stored in model.
     * @return true if editing was stopped, false otherwise.
     */
    public boolean stopCellEditing() {
        // This also returns true when re-entered, since editing is cleared before any value is
        // written.
        if (!editing) {
            return true;
        }

        // reset editing state
        editing = false;

        // Each case records currentProperty and previousValue before writing, so
        // resetPreviousValue can undo the last commit. A value is written only when it differs
        // from the current default.
        try {
            Object newValueObject = null;
            // indicate whether or not new value was correctly validated and set
            boolean valid = true;
            String newValue = null;

            // modify appropriate components in model
            switch (propertyModel.getType2()) {
                // Cases follow propertyModel.getType2(). Type 1 is a string property, edited in
                // the combo box when the range is a String[] and in the text field otherwise.
                case 1 :
                    {
                        // Object contained in propertyModel will be the name of the property.
                        PropertyInfo pi = (PropertyInfo) propertyModel.getValue();
                        currentProperty = pi;
                        // store pi's previous value in case we need to set it
                        previousValue = pi.getDefault();
                        Object range = pi.getRange();
                        if (range != null) {
                            if (range instanceof String[]) {
                                // We have to look at the combobox.
                                JComboBox combo = renderer.getComboBox();
                                valid = hasSelection(combo, propertyModel);
                                if (valid) {
                                    newValue = (String)combo.getSelectedItem();
                                    valid = pi.validateValue(newValue);
                                }
                            } else if (range instanceof int[]) {
                                ValidatedTextField field = (ValidatedTextField)renderer.getTextField();
                                valid = validateText(field.getText(), propertyModel);
                                newValue = field.getText();
                            }
                        } else {
                            ValidatedTextField field = (ValidatedTextField)renderer.getTextField();
                            valid = validateText(field.getText(), propertyModel);
                            newValue = field.getText();
                        }

                        // set new value only if the value has been changed and is valid
                        if (valid) {
                            if (!pi.getDefaultAsString().equals(newValue)) {
                                pi.setDefault(newValue);
                            }
                        }

                    }
                    break;
                // With string bounds, the selected string is stored. Otherwise the text field's
                // int value is stored.
                case 2 :
                    {
                        // Object contained in propertyModel will be the name of the property.
                        PropertyInfo pi = (PropertyInfo) propertyModel.getValue();
                        currentProperty = pi;
                        // store pi's previous value in case we need to set it
                        previousValue = pi.getDefault();
                        // To set value, validate new int value against range of
                        // the property
                        if (pi.getStrBounds() != null) {
                            JComboBox combo = renderer.getComboBox();
                            valid = hasSelection(combo, propertyModel);
                            if (valid) {
                                newValue = (String)combo.getSelectedItem();
                                if (!pi.getDefaultAsString().equals(newValue)) {
                                    pi.setDefault(newValue);
                                }
                            }
                        } else {
                            ValidatedTextField numpanel = (ValidatedTextField)renderer.getTextField();
                            valid = validateTextField(numpanel, propertyModel);
                            if (valid) {
                                int value = numpanel.getIntValue();
                                try {
                                    if (pi.getDefaultAsInt() != value) {
                                        pi.setDefault(new Integer(value));
                                    }
                                } catch (NumberFormatException e) {
                                    DebugLog.debugPrint("Numpanel has non-numerical value. No set performed.");
                                }
                            }
                        }
                    }
                    break;
                case 3 :
                    {
                        // Object contained in propertyModel will be the name of the property.
                        PropertyInfo pi = (PropertyInfo) propertyModel.getValue();
                        currentProperty = pi;
                        // store pi's previous value in case we need to set it
                        previousValue = pi.getDefault();

                        JCheckBox checkbox = renderer.getCheckBox();
                        // store value if it has changed
                        if (propertyModel.getBooleanValue() != checkbox.isSelected()) {
                            pi.setDefault(new Boolean(checkbox.isSelected()));
                        }
                    }
                    break;
                case 4 :
                    {
                        // Object contained in propertyModel will be the name of the property.
                        PropertyInfo pi = (PropertyInfo) propertyModel.getValue();
                        currentProperty = pi;
                        // store pi's previous value in case we need to set it
                        previousValue = pi.getDefault();

                        CustomArrayPanel ap = renderer.getArrayPanel();
                        valid = validateIntArray(ap, propertyModel);
                        if (valid) {
                            int[] values = ap.getIntValues();
                            try {
                                // Only elements 0 to 2 are compared, one for each cell of the
                                // array panel.
                                int[] prevValues = pi.getDefaultAsArrayInt();
                                // Check to see if values have been changed
                                if ((prevValues[0] != values[0]) ||
                                    (prevValues[1] != values[1]) ||
                                    (prevValues[2] != values[2])) {
                                    pi.setDefault(values);
                                }
                            } catch (NumberFormatException e) {
                                DebugLog.debugPrint("Arraypanel has non-numerical value. No set performed.");
                            }
                        }
                    }
                    break;
                case 5 :
                    {
                        // Object contained in propertyModel will be the name of the property.
                        PropertyInfo pi = (PropertyInfo) propertyModel.getValue();
                        currentProperty = pi;
                        // store pi's previous value in case we need to set it
                        previousValue = pi.getDefault();

                        CustomArrayPanel ap = renderer.getArrayPanel();
                        valid = validateFloatArray(ap, propertyModel);
                        if (valid) {
                            float[] values = ap.getFloatValues();
                            try {
                                float[] prevValues = pi.getDefaultAsArrayFloat();
                                // Check to see if values have been changed
                                if ((prevValues[0] != values[0]) ||
                                    (prevValues[1] != values[1]) ||
                                    (prevValues[2] != values[2])) {
                                    pi.setDefault(values);
                                }
                            } catch (NumberFormatException e) {
                                DebugLog.debugPrint("Arraypanel has non-numerical value. No set performed.");
                            }
                        }
                    }
                    break;
                case 6 :
                    {
                        // Object contained in propertyModel will be the name of the property.
                        PropertyInfo pi = (PropertyInfo) propertyModel.getValue();
                        currentProperty = pi;
                        // store pi's previous value in case we need to set it
                        previousValue = pi.getDefault();
                        JComboBox combo = renderer.getComboBox();
                        valid = hasSelection(combo, propertyModel);
                        if (valid) {
                            newValue = (String)combo.getSelectedItem();
                            // The combo box shows skin names. The Skin registered under the
                            // selected name is what gets stored.
                            if (!pi.getDefaultAsString().equals(newValue)) {
                                // look up the skin by the selected name
                                pi.setDefault(AssemblerContext.getSkinManager().getSkin(newValue));
                            }
                        }
                    }
                    break;
                case 7 :
                    {
                        // Object contained in propertyModel will be the name of the property.
                        PropertyInfo pi = (PropertyInfo) propertyModel.getValue();
                        currentProperty = pi;
                        // store pi's previous value in case we need to set it
                        previousValue = pi.getDefault();

                        ValidatedTextField numpanel = (ValidatedTextField)renderer.getTextField();
                        valid = validateNumericField(numpanel, propertyModel);
                        if (valid) {
                            float value = numpanel.getFloatValue();
                            try {
                                if (pi.getDefaultAsFloat() != value) {
                                    pi.setDefault(new Float(value));
                                }
                            } catch (NumberFormatException e) {
                                DebugLog.debugPrint("Numpanel has non-numerical value. No set performed.");
                            }
                        }
                    }
                    break;
                case 10 :
                    {
                        // Object contained in propertyModel will be the name of the property.
                        PropertyInfo pi = (PropertyInfo) propertyModel.getValue();
                        currentProperty = pi;
                        // store pi's previous value in case we need to set it
                        previousValue = pi.getDefault();
                        JComboBox combo = renderer.getComboBox();
                        valid = hasSelection(combo, propertyModel);
                        if (valid) {
                            newValue = (String)combo.getSelectedItem();
                            if (!pi.getDefaultAsString().equals(newValue)) {
                                if (newValue.equals("<none>")) {
                                    pi.setDefault("");
                                } else {
                                    pi.setDefault(newValue);
                                }
                            }
                        }
                    }
                    break;
                case 11 :
                    {
                        // Object contained in propertyModel will be the name of the property.
                        PropertyInfo pi = (PropertyInfo) propertyModel.getValue();
                        currentProperty = pi;
                        // store pi's previous value in case we need to set it
                        previousValue = pi.getDefault();
                        JComboBox combo = renderer.getComboBox();
                        valid = hasSelection(combo, propertyModel);
                        if (valid) {
                            newValue = ((String)(combo.getSelectedItem()));
                            Integer offsetInteger = new Integer(assembler.getEntityID(newValue));
                            if (newValue.equals("<none>")) {
                                pi.setDefault(new Integer(0));
                            } else if (pi.getDefaultAsInt() != offsetInteger.intValue()) {
                                pi.setDefault(offsetInteger);
                            }
                        }

                    }
                    break;
                // A plain cell: the text goes back into propertyModel itself, and currentProperty
                // and previousValue keep their earlier values.
                case 100 :
                    ValidatedTextField numpanel = (ValidatedTextField)renderer.getTextField();
                    if (!numpanel.getText().equals(propertyModel.getValue().toString())) {
                        propertyModel.setValue(numpanel.getText());
                    }
                    break;

                default :
                    // An unknown type writes nothing but still counts as valid, so listeners see
                    // editingStopped.
                    Log.logWarningTagged(logTag, "CustomCellEditor.stopCellEditing: unsupported PropertyInfo type - " + propertyModel.getType2());
            }

            // notify all listeners
            if (listener != null) {
                // If value could not be validated or set, set appropriate changeEvent.
                if (valid) {
                    listener.editingStopped(changeEvent);
                } else {
                    // A failed validation reports a cancel, yet the method still returns true, so
                    // the table leaves editing mode.
                    listener.editingCanceled(changeEvent);
                }
            }

            return true;
        } catch (Exception e) {
            // Any exception ends here, such as a failed cast of propertyModel's value or an array
            // shorter than three elements. The listener is not notified and the method returns
            // false.
            Log.logWarningTaggedException(logTag, "CustomCellEditor.stopCellEditing(): class conversion exception", e);
        }
        return false;
    }


    /**
     * @param table - The table being edited
     * @param value - The value of the cell to be edited
     * @param isSelected - Whether the cell has been selected for edit
     * @param row - row of cell in model
     * @param column - column of cell in model
     * @return The component for editing.
     */
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {

        // Stop editing current Property if we were already editing.
        if (propertyModel.getValue() != null) {
            // This must run before propertyModel is overwritten, because stopCellEditing reads the
            // property to write from propertyModel.
            stopCellEditing();
        }

        // Copy the value of the edited cell into propertyModel.
        propertyModel.setValue(((CellData)value).getValue());

        // JTable is itself a CellEditorListener. Since only one listener is kept, this replaces
        // any earlier one.
        addCellEditorListener(table);

        // create editor component depending on the type of the cell data
        editorComponent = renderer.getTableCellRendererComponent(table, value, isSelected, true, row, column);

        // These are the renderer's component codes, not the getType2() codes used in
        // stopCellEditing. 1 and 3 are text fields, 2 the checkbox, 4 the array panel and 5 the
        // combo box. Any other code leaves editing false, so stopCellEditing writes nothing.
        switch (renderer.getComponentType()) {
            case CustomCellRenderer.TYPE_TEXT: // fall through
            case CustomCellRenderer.TYPE_CHAR:
                editing = true;
                break;
            case CustomCellRenderer.TYPE_BOOLEAN:
                renderer.getCheckBox().setBackground(table.getSelectionBackground());
                editing = true;
                break;
            case CustomCellRenderer.TYPE_ARRAY:
                editing = true;
                break;
            case CustomCellRenderer.TYPE_COMBO:
                editing = true;
                break;
            default :
                break;
        }

        // Selection is set here because shouldSelectCell always returns false.
        table.setColumnSelectionInterval(column, column);
        table.setRowSelectionInterval(row, row);

        // store table for later use
        this.table = table;
        return editorComponent;
    }



    /**
     * Listens to the checkbox, combobox and button.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source instanceof JCheckBox) {
            // The checkbox commits on every click.
            stopCellEditing();
        } else if (source instanceof JComboBox && e.getActionCommand().equals("comboBoxChanged")) {
            JComboBox combo = renderer.getComboBox();
            // Only "comboBoxChanged" commits. Other combo commands fall through to the log below.
            stopCellEditing();
        } else if (source instanceof JButton) {
                // Button events commit only while the combo popup is closed.
                if (!renderer.getComboBox().isPopupVisible()) {
					stopCellEditing();
                }
        } else {
            DebugLog.debugPrint("actionPerformed: [" + e.getActionCommand() + "] " + e.getSource().getClass().getName());
        }
    }

    /**
     * Selects text of a component when it receives focus.
     */
    public void focusGained(FocusEvent e) {
        // Selecting all text on focus lets typing replace the whole value.
        switch (renderer.getComponentType()) {
            case CustomCellRenderer.TYPE_ARRAY:
                CustomArrayPanel cap = renderer.getArrayPanel();
                cap.updateFocusedCell();
                cap.selectCellText();
                break;
            case CustomCellRenderer.TYPE_TEXT: // fall through
            case CustomCellRenderer.TYPE_CHAR:
                renderer.getTextField().selectAll();
                break;
            default:
                break;
        }
    }

    /**
     * Stops editing when editing component loses focus.
     */
    public void focusLost(FocusEvent e) {
        // Commits only when an edit is loaded.
        if (propertyModel.getValue() != null) {
            stopCellEditing();
        }
    }

    /**
     * Validates current component against the current Property.
     * @param newText - new text to be applied
     * @return if new text was successfully applied.
     */
    public final boolean validateText(String newText, muse.editor.assembler.model2.CellData cd) {
        // Returns false instead of throwing when the cell holds no PropertyInfo or the value is
        // rejected.
        boolean status = false;
        PropertyInfo pi = null;
        try {
            pi = (PropertyInfo)cd.getValue();
            status = pi.validateValue(newText);
        } catch (Exception ce) {
        }
        return status;
    }

    /**
     * Validates current component against the current Property.
     * @param vtf - ValidatedTextField to be used
     * @return if new text was successfully applied.
     */
    public final boolean validateTextField(ValidatedTextField vtf, CellData cd) {
        boolean status = false;
        PropertyInfo pi = null;
        try {
            pi = (PropertyInfo)cd.getValue();
            // A failure to read the int value also counts as invalid.
            status = pi.validateValue(vtf.getIntValue());
        } catch (Exception ce) {
        }
        return status;
    }

    /**
     * Validates a custom array panel which has int values.
     * @param cap - CustomArrayPanel
     * @param cd - CellData
     * @return true or false depending on validation
     */
    public final boolean validateIntArray(CustomArrayPanel cap, muse.editor.assembler.model2.CellData cd) {
        boolean valid = false;
        PropertyInfo pi = null;
        try {
            pi = (PropertyInfo)(cd.getValue());
            valid = pi.validateValue(cap.getIntValues());
        } catch (Exception ce) {
        }
        return valid;
    }

    /**
     * Validates a custom array panel which has float values.
     * @param cap - CustomArrayPanel
     * @param cd - CellData
     * @return true or false depending on validation
     */
    public final boolean validateFloatArray(CustomArrayPanel cap, muse.editor.assembler.model2.CellData cd) {
        boolean valid = false;
        PropertyInfo pi = null;
        try {
            pi = (PropertyInfo)(cd.getValue());
            valid = pi.validateValue(cap.getFloatValues());
        } catch (Exception ce) {
        }
        return valid;
    }

    /**
     * Validates current component against the current Property.
     * @param vtf - ValidatedTextField to be used
     * @return if new text was successfully applied.
     */
    public boolean validateNumericField(ValidatedTextField vtf, CellData cd) {
        boolean status = false;
        PropertyInfo pi = null;
        try {
            pi = (PropertyInfo)cd.getValue();
            // A failure to read the float value also counts as invalid.
            status = pi.validateValue(vtf.getFloatValue());
        } catch (Exception ce) {
        }
        return status;
    }

    private final boolean hasSelection(JComboBox box,  CellData cd) {
        // A null selection, as in an empty combo box, fails validation.
        if (box.getSelectedItem() != null) {
            return true;
        }
        return false;
    }

    /**
     * Implementation method for KeyListener: does nothing.
     */
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Implementation method for KeyListener: cancels the cell editor if the
     * escape key is pressed.
     */
    public void keyPressed(KeyEvent e) {
        // Escape cancels only an active edit and leaves the property's stored value as it was.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if (editing) {
                cancelCellEditing();
            }
        }
    }


    /**
     * Handles all keyReleased events. The default event processor for combobox
     * also handles keyReleased. If we are using combobox in cell editor, then
     * we must still make sure that we can move between cells and through
     * combobox elements. Therefore, the following actions must be possible:
     * [DOWN]				moves focus to next cell
     * [UP]					moves focus to previous cell
     * [SPACE bar]	selects / unselects checkbox
     * [ENTER]			moves focus to next cell
     */
    public void keyReleased(KeyEvent e) {
        int key = e.getKeyCode();

        // No table is known before the first edit, so keys are ignored until then.
        if (table == null) {
            return;
        }


        if (key == KeyEvent.VK_DOWN) {
            moveSelection(downStep);
        } else if (key == KeyEvent.VK_UP) {
            moveSelection(-downStep);
        } else if (key == KeyEvent.VK_SPACE) {
            // propagate SPACE key events to checkbox
            if (renderer.getComponentType() == CustomCellRenderer.TYPE_BOOLEAN) {
                JCheckBox checkBox = renderer.getCheckBox();
                // setSelected fires no ActionEvent. The toggled state is committed when
                // moveSelection starts the edit on the next row.
                checkBox.setSelected(!checkBox.isSelected());
                moveSelection(downStep);
            }
        } else if (key ==  KeyEvent.VK_ENTER) {
            moveSelection(downStep);
        }
    }

    /**
     * Moves editing to column 1 of another row. Only -1 (up, the same value as noRow) and 1 (down)
     * are accepted as directions; anything else returns false. Returns true once an editor
     * component has been given focus.
     */
    private final boolean moveSelection(int direction) {

        /**
         * Checked Direction and the estimated new row.
         */
        if (direction != noRow && direction != downStep) {
            return false;
        }
        if (table == null) {
            return false;
        }

        Component editor = null;

        // Get current row.
        int row = table.getSelectedRow();
        // With no table selection, the last known row is reused. lastRow is -1 until a row has
        // been seen.
        if (row == -1) {
            row = lastRow;
        }
        lastRow = row;

        // The row we want to move to
        int checkRow = row;

        // Moving down, the scan stops at getRowCount(). Moving up, endRow stays -1, so the scan
        // stops after row 0.
        int endRow = -1;
        if (direction == 1) {
            endRow = table.getRowCount();
        }

        // If we're at the top of an [array] cell when pressing up, move up in
        // table and edit next cell. Equally, if we're at the bottom of the cell
        // and pressing down, do the same. Try to edit next cell immediately.
        switch (renderer.getComponentType()) {
            case CustomCellRenderer.TYPE_BOOLEAN:
                    focusEdgeColumn(direction);
                    break;
            case CustomCellRenderer.TYPE_ARRAY:
                CustomArrayPanel cap = renderer.getArrayPanel();
                int cell = cap.getFocusedCell();
                // Inside the three-cell array panel, UP steps to the previous cell and DOWN to the
                // next while staying on the row. The search falls through to other rows only from
                // cell 0 going up or from cell 2 going down.
                if (direction == noRow) {
                    if (cell > 0) {
                        cap.setFocusedCell(cell + direction);
                        // checkRow - direction re-edits the row one step against the move. For
                        // selected row 5 this is row 6 when going up and row 4 when going down.
                        table.editCellAt(checkRow - direction, 1);
                        editor = table.getEditorComponent();
                        if (editor != null) {
                            editor.requestFocus();
                            return true;
                        }
                    }
                }
                if (direction == downStep) {
                    if (cell < 2) {
                        cap.setFocusedCell(cell + direction);
                        table.editCellAt(checkRow - direction, 1);
                        editor = table.getEditorComponent();
                        if (editor != null) {
                            editor.requestFocus();
                            return true;
                        }
                    }
                }
                // Entering the next row's array panel from above focuses cell 0; entering from
                // below focuses cell 2.
                focusEdgeColumn(direction);
                break;

                // Special case for moving out of a combobox, to check if the popup
                // is visible.
            case CustomCellRenderer.TYPE_COMBO:
                    focusEdgeColumn(direction);
                    // While the combo popup is open, the arrow keys belong to the popup list, so
                    // the row is left unchanged.
                    if (renderer.getComboBox().isPopupVisible()) {
                        return false;
                    }
                    // Only this branch steps the row before the scan. In every other case the scan
                    // first tries checkRow itself.
                    if (direction == noRow) {
                        checkRow += direction;
                    }
                    break;
            default:
                focusEdgeColumn(direction);
                break;
        }

        // Rows whose editCellAt fails, or that yield no editor component, are skipped in the
        // direction of travel.
        while (editor == null) {
            if (checkRow != endRow) {

                // editCellAt passes a null event, which isCellEditable always accepts. It also
                // ends the current edit through stopCellEditing first, so moving commits the cell
                // being left.
                if (table.editCellAt(checkRow, 1)) {
                    editor = table.getEditorComponent();
                    if (editor == null) {
                        checkRow += direction;
                    }
                } else {
                    checkRow += direction;
                }
            } else {
                // editor is still null whenever this branch runs, so reaching endRow ends the
                // search with false.
                if (editor != null) {
                    editor.requestFocus();
                } else {
                    return false;
                }
                break;
            }
        }

        if (editor != null) {
            editor.requestFocus();
            return true;
        }
        // If we cannot find return false.
        return false;
    }

    /**
     * Makes sure that the edge column in the array panel has focus.
     * @param direction 1 is first column, otherwise last column.
     */
    private final void focusEdgeColumn(int direction) {
        CustomArrayPanel cap = renderer.getArrayPanel();
        // Moving down enters the array panel at its first cell; any other direction enters at its
        // last cell.
        if (direction == 1) {
            cap.setFocusedCell(0);
        } else {
            cap.setFocusedCell(2);
        }
    }

    /**
     * Implementation method for MouseListener: Does nothing.
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Implementation method for MouseListener: Does nothing.
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Implementation method for MouseListener: Does nothing.
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Focuses the part of an array cell that was clicked.
     */
    public void mousePressed(MouseEvent e) {

        if (propertyModel.getValue() != null) {
            switch (renderer.getComponentType()) {
                // Cell is editing a three vector. Access appropriate part of the
                // array.
                case CustomCellRenderer.TYPE_ARRAY:
                    // Only presses that arrive while editing choose a cell.
                    if (editing) {
                        clickPoint.setLocation(e.getPoint().x, e.getPoint().y);
                        CustomArrayPanel cap = renderer.getArrayPanel();
                        // Convert mouse coordinates to coordinates for editing
                        // component
                        clickPoint = SwingUtilities.convertPoint((Component)e.getSource(), clickPoint, cap);
                        // Reuses cachedSize instead of allocating a new Dimension on every press.
                        cachedSize = cap.getSize(cachedSize);
                        // Integer division splits the panel into equal thirds. A width of 100
                        // gives 33, so x 0 to 32 is cell 0, 33 to 65 is cell 1, and 66 and up is
                        // cell 2.
                        int width = (int)(cachedSize.width/3);
                        int cell;
                        if (clickPoint.x < width) {
                            cell = 0;
                        } else if (clickPoint.x < width*2) {
                            cell = 1;
                        } else {
                            cell = 2;
                        }

                        cap.setFocusedCell(cell);
                        // Edit the cell once again & validate editing component
                        table.editCellAt(table.getEditingRow(), 1);
                        table.getEditorComponent().requestFocus();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Implementation method for MouseListener: Does nothing.
     */
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Return text of field editor component.
     */
    public String getEditorText() {
        // Stays empty for component types without text, or when the combo box has no selection.
        String tmp = "";

        switch (renderer.getComponentType()) {
            case CustomCellRenderer.TYPE_TEXT: // fall through
            case CustomCellRenderer.TYPE_CHAR:
                tmp = renderer.getTextField().getText();
                break;
            case CustomCellRenderer.TYPE_BOOLEAN:
                tmp = String.valueOf(renderer.getCheckBox().isSelected());
                break;
            case CustomCellRenderer.TYPE_ARRAY:
                tmp = renderer.getArrayPanel().getCellText();
                break;
            case CustomCellRenderer.TYPE_COMBO:
                JComboBox tmpC = renderer.getComboBox();
                if (tmpC.getSelectedItem() != null) {
                    tmp = tmpC.getSelectedItem().toString();
                }
                break;
            default:
                break;
        }

        return tmp;
    }

    /**
     * Resets currentProperty to previousValue. Logs unsupported types.
     */
    public final void resetPreviousValue() {
        try {
            // Switches on getType(), not getType2(), and handles only codes 1 to 7. Each cast must
            // match what getDefault returned in stopCellEditing.
            switch (currentProperty.getType()) {
                case 1 :
                    currentProperty.setDefault((String)previousValue);
                    break;
                case 2 :
                    currentProperty.setDefault((Integer)previousValue);
                    break;
                case 3 :
                    currentProperty.setDefault((Boolean)previousValue);
                    break;
                case 4 :
                    currentProperty.setDefault((int[])previousValue);
                    break;
                case 5 :
                    currentProperty.setDefault((float[])previousValue);
                    break;
                case 6 :
                    currentProperty.setDefault((Skin)previousValue);
                    break;
                case 7 :
                    currentProperty.setDefault((Float)previousValue);
                    break;
                default:
                    Log.logInfoTagged(logTag, "resetPreviousValue: unsupported type: " + currentProperty.getType());
                    break;
            }
        } catch (Exception ce) {
            // A null currentProperty before any commit, or a cast mismatch, is only logged.
            Log.logWarningTaggedException(logTag, "CustomCellEditor.resetPreviousValue: could not reset back to previous value", ce);
        }

    }

}
