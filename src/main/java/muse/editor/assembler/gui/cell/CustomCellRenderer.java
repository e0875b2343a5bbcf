/*
 * A Swing table cell renderer that reuses one panel for every cell and fills it with a text field,
 * a check box, a combo box or an array panel according to the kind stored in each CellData.
 * getTableCellRendererComponent clears the panel, picks and colours the child, records the choice
 * in componentType and then fills it with setCellValue or setStringValue, which read
 * componentType, so the type must be set before either is called. requestFocus routes focus by the
 * same componentType. All child widgets and combo models are shared across cells, and addListeners
 * wires one object into them as an action, focus and key listener.
 */
package muse.editor.assembler.gui.cell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model2.ArrayComboBoxModel;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.ListComboModel;
import muse.editor.ui.ValidatedTextField;
import muse.entity.Entity;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Only one instance of each child widget exists, so each call leaves the panel showing the last
 * cell rendered; callers read the current child through the getters and getComponentType.
 */
public class CustomCellRenderer extends JPanel implements TableCellRenderer {

    /**
     * Values for componentType; the renderer also stores -1 when a cell kind is unknown, which
     * none of these constants match.
     */
    public static final byte TYPE_TEXT = 1;
    public static final byte TYPE_BOOLEAN = 2;
    public static final byte TYPE_CHAR = 3;
    public static final byte TYPE_ARRAY = 4;
    public static final byte TYPE_COMBO = 5;

    private String logName;
    private AssemblerContext assembler;
    private Color foreground;
    private Color background;
    private Font font;
    private Border emptyBorder;
    private ValidatedTextField textField;
    private JCheckBox checkBox;
    private JComboBox comboBox;
    private JButton comboButton;
    /**
     * Shared by every entity reference cell (kind 6), unlike arrayComboModel, which is refilled
     * from scratch for each string-range or entity-name cell.
     */
    private ListComboModel entityComboModel;
    private ArrayComboBoxModel arrayComboModel;
    /**
     * Never filled; setComboModel installs it briefly between models.
     */
    private ArrayComboBoxModel emptyComboModel;
    /**
     * getEntityNames clears and refills this same vector and returns it, so the value it returns
     * is always this field.
     */
    private Vector entityNames;
    private CustomArrayPanel arrayPanel;
    /**
     * Set by getTableCellRendererComponent and read by requestFocus, setCellValue and
     * setStringValue.
     */
    private byte componentType;

    public CustomCellRenderer(String name, AssemblerContext assem) {
        super(new BorderLayout());
        logName = name;
        assembler = assem;
        textField = new ValidatedTextField("text1234567890");
        textField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        checkBox = new JCheckBox("text1234567890");
        comboBox = new JComboBox();
        // The font is assigned to the field inside this call so that ComboItemRenderer, built on
        // the next line, can copy owner.font; swapping these two lines would give it a null font.
        comboBox.setFont(font = new Font("SansSerif", Font.PLAIN, 10));
        comboBox.setRenderer(new ComboItemRenderer(this));

        // find the combo box's arrow button so focus can be sent to it
        comboButton = null;
        // Scans the combo box's children for its arrow button; if there are several buttons the
        // last one found is kept.
        for (int i=0; i<comboBox.getComponentCount(); i++) {
            if (comboBox.getComponent(i) instanceof JButton) {
                comboButton = (JButton) comboBox.getComponent(i);
            }
        }
        // When no button is found comboButton stays null, yet requestFocus and addListeners both
        // use it, so finding the button here is a precondition for those two.
        if (comboButton == null) {
            Log.logWarningTagged(logName, "CustomCellRenderer<init>: could not determine combo box button for focus");
        } else {
            // remove the arrow-key bindings from the combo button
            comboButton.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
            // With the up and down bindings gone, those keys are no longer handled by the button
            // itself.
            comboButton.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        }

        entityComboModel = new ListComboModel(AssemblerContext.getSkinManager());
        arrayComboModel = new ArrayComboBoxModel();
        emptyComboModel = new ArrayComboBoxModel();

        entityNames = new Vector();

        try {
            // The array panel is built once from a placeholder property with an empty name and a
            // three-element int array; real cell data is applied later through setProperty. If
            // construction throws, arrayPanel stays null and only a warning is logged.
            arrayPanel = new CustomArrayPanel(logName, new CellData(new PropertyInfo("", new int [3]), true));
        } catch (Exception e) {
            Log.logWarningTaggedException(logName, "CustomCellRenderer<init>: could not instantiate ArrayPanel prop info!", e);
        }

        emptyBorder = new EmptyBorder(0, 0, 0, 0);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        CellData cd = null;
        String str = null;
        PropertyInfo pi = null;
        String [] stringRange = null;

        // Font, border and both colours are reset on every call, because the previous cell may
        // have changed them on this shared panel.
        setFont(table.getFont());
        setBorder(emptyBorder);

        foreground = table.getForeground();
        background = table.getBackground();

        // Cells the table reports as read-only are drawn with grey text, whatever their kind.
        if (!table.isCellEditable(row, column)) {
            foreground = Color.gray;
        }

        // A non-CellData value is only logged here; the cast below then throws, the catch at the
        // end logs it, and the panel is returned empty because removeAll has already run.
        if (!(value instanceof CellData)) {
            DebugLog.debugPrint("value is Non-CellData: " + value);
        }

        try {

            // Only one child is shown at a time, so the previous cell's widget must be removed
            // before a new one is added.
            removeAll();

            cd = (CellData)value;
            str = cd.toString();
            // Highlighting wins over the table background, and the colour is applied to this panel
            // and to whichever child is chosen.
            if (cd.isHighlighted()) {
                background = Color.orange;
            }
            setForeground(foreground);
            setBackground(background);

            // In every branch componentType is assigned before setCellValue, since setCellValue
            // chooses its widget from that field.
            switch (cd.getType2()) {
                case 1: // string, shown as a combo box when it has a string range
                    pi = (PropertyInfo)cd.getValue();

                        // Only a String[] range gives a combo box; a null range or a range of any
                        // other class falls through to a plain text field.
                        if (pi.getRange() != null && pi.getRange() instanceof String[]) {
                            componentType = TYPE_COMBO;
                            stringRange = (String[]) pi.getRange();
                            // The model is filled and installed before setCellValue, so the
                            // selection is applied to this cell's items and not the previous
                            // cell's.
                            arrayComboModel.setItems(stringRange);
                            setComboModel(arrayComboModel);
                            comboBox.setForeground(foreground);
                            comboBox.setBackground(background);
                            setCellValue(cd);
                            this.add(comboBox, BorderLayout.CENTER);
                        } else {
                            componentType = TYPE_TEXT;
                            setCellValue(cd);
                            textField.setForeground(foreground);
                            textField.setBackground(background);
                            this.add(textField, BorderLayout.CENTER);
                        }
                    break;

                case 2: // string with optional bounds list
                    pi = (PropertyInfo)cd.getValue();
                    // A non-null string-bounds list turns the cell into a combo box over those
                    // bounds; without it the value is edited as TYPE_CHAR text.
                    if (pi.getStrBounds() != null) {
                        componentType = TYPE_COMBO;

                        arrayComboModel.setItems(pi.getStrBounds());
                        setComboModel(arrayComboModel);
                        setCellValue(cd);
                        comboBox.setForeground(foreground);
                        comboBox.setBackground(background);
                        this.add(comboBox, BorderLayout.CENTER);
                    } else {
                        componentType = TYPE_CHAR;
                        setCellValue(cd);
                        textField.setForeground(foreground);
                        textField.setBackground(background);
                        this.add(textField, BorderLayout.CENTER);
                    }
                    break;

                // A boolean cell shows only the box, so any caption on the shared check box is
                // cleared.
                case 3: // boolean
                    pi = (PropertyInfo)cd.getValue();
                    componentType = TYPE_BOOLEAN;
                    setCellValue(cd);
                    checkBox.setText("");
                    checkBox.setForeground(foreground);
                    checkBox.setBackground(background);
                    this.add(checkBox, BorderLayout.CENTER);
                    break;

                // Kinds 4 and 5 render identically through the shared array panel, which receives
                // the whole CellData.
                case 4: // array
                    pi = (PropertyInfo)cd.getValue();
                    componentType = TYPE_ARRAY;
                    setCellValue(cd);
                    arrayPanel.setColors(foreground, background);
                    this.add(arrayPanel, BorderLayout.CENTER);
                    break;

                case 5: // array
                    pi = (PropertyInfo)cd.getValue();
                    componentType = TYPE_ARRAY;
                    setCellValue(cd);
                    arrayPanel.setColors(foreground, background);
                    this.add(arrayPanel, BorderLayout.CENTER);
                    break;

                // Uses the shared entity model instead of rebuilding a list, so the selection is
                // matched against whatever entityComboModel holds.
                case 6: // entity reference
                    pi = (PropertyInfo)cd.getValue();
                    componentType = TYPE_COMBO;
                    setComboModel(entityComboModel);
                    comboBox.setForeground(foreground);
                    comboBox.setBackground(background);
                    setCellValue(cd);
                    this.add(comboBox, BorderLayout.CENTER);
                    break;

                // TYPE_CHAR is treated exactly like TYPE_TEXT by setCellValue, setStringValue and
                // requestFocus.
                case 7: // index
                    pi = (PropertyInfo)cd.getValue();
                    componentType = TYPE_CHAR;
                    setCellValue(cd);
                    textField.setForeground(foreground);
                    textField.setBackground(background);
                    this.add(textField, BorderLayout.CENTER);
                    break;

                case 10: // entity names, excluding the range entity
                    pi = (PropertyInfo)cd.getValue();
                    componentType = TYPE_COMBO;

                    // The range is cast to Entity, and that entity's name is left out. For
                    // example, names [Door, door2, DOOR] with the range entity named "door" give
                    // [door2].
                    entityNames = getEntityNames((Entity)pi.getRange());
                    arrayComboModel.setItems(entityNames.toArray());
                    setComboModel(arrayComboModel);
                    comboBox.setForeground(foreground);
                    comboBox.setBackground(background);
                    setCellValue(cd);
                    this.add(comboBox, BorderLayout.CENTER);
                    break;

                case 11: // entity names, selected by the default index
                    pi = (PropertyInfo)cd.getValue();
                    componentType = TYPE_COMBO;
                    entityNames = getEntityNames((Entity)pi.getRange());
                    arrayComboModel.setItems(entityNames.toArray());
                    setComboModel(arrayComboModel);
                    comboBox.setForeground(foreground);
                    comboBox.setBackground(background);
                    // The selection is the name of the entity whose id is the property's default,
                    // not this cell's own data.
                    setStringValue(assembler.getEntityName(pi.getDefaultAsInt()));
                    this.add(comboBox, BorderLayout.CENTER);
                    break;

                // No PropertyInfo is read here; if the cell's value is not a PropertyInfo,
                // setCellValue applies a null property to the text field.
                case 100: // notes
                    componentType = TYPE_TEXT;
                    setCellValue(cd);
                    textField.setForeground(foreground);
                    textField.setBackground(background);
                    this.add(textField, BorderLayout.CENTER);
                    break;

                default:
                    DebugLog.debugObject(logName, "renderer ( " + row + ", " + column + " ): " + str + " -- Unknown: " + cd.getType2());
                    // With componentType at -1 and no child added, the cell draws as an empty
                    // panel; requestFocus then does nothing and setCellValue only logs a warning.
                    componentType = -1;
                    break;
            }
        } catch (Exception e) {
            // Any exception while building the cell is logged and the panel is still returned,
            // possibly empty or half filled.
            Log.logFatalTaggedException(logName, "getTableCellRendererComponent(): NON-CellData! ( " + row + ", " + column + " ): " + value, e);
        }
        // Always returns this panel, never the child widget itself.
        return this;
    }

    public byte getComponentType() {
        return componentType;
    }

    public JTextField getTextField() {
        return textField;
    }

    public JCheckBox getCheckBox() {
        return checkBox;
    }

    public JComboBox getComboBox() {
        return comboBox;
    }

    public CustomArrayPanel getArrayPanel() {
        return arrayPanel;
    }

    /**
     * Focus goes to the child chosen for the last rendered cell. For combo cells it goes to the
     * arrow button rather than the combo box; for an unknown type nothing is focused.
     */
    public void requestFocus() {
        try {
            Component comp = null;
            switch (this.componentType) {
                case TYPE_TEXT:
                case TYPE_CHAR:
                    comp = textField;
                    break;

                case TYPE_COMBO:
                    comp = comboButton;
                    break;

                case TYPE_ARRAY:
                    comp = this.arrayPanel;
                    break;

                case TYPE_BOOLEAN:
                    comp = checkBox;
                    break;

                default:
                    
                    break;
            }
            if (comp != null) {
                comp.requestFocus();
            }
        } catch (RuntimeException re) {
            DebugLog.warnWithException("requestFocus: ", re);
        } catch (Exception e) {
            DebugLog.warnWithException("requestFocus: ", e);
        }
    }

    /**
     * Fills the current child from CellData according to componentType; failures are logged, not
     * thrown.
     */
    public void setCellValue(CellData cd) {
        // NOTE: be sure to update setStringValue!
        String str = null;
        try {
            switch (this.componentType) {
                case TYPE_TEXT:
                case TYPE_CHAR:
                    if (cd.getValue() instanceof PropertyInfo) {
                        textField.applyPropertyInfo((PropertyInfo)cd.getValue());
                    } else {
                        textField.applyPropertyInfo(null);
                    }
                    textField.setText(cd.toString());
                    break;

                case TYPE_COMBO:
                    str = cd.toString();
                    if (str == null || str.length() == 0) {
                        str = "<none>";
                    }
                    comboBox.setSelectedItem(str);      // May end up calling actionPerformed
                    break;

                case TYPE_BOOLEAN:
                    // Reads the typed boolean from the cell instead of parsing its text, unlike
                    // setStringValue.
                    checkBox.setSelected(cd.getBooleanValue());
                    break;
                
                case TYPE_ARRAY:
                    this.arrayPanel.setProperty(cd);
                    break;

                default:
                    Log.logWarningTagged(logName, "CustomCellRenderer.setComponentValue: " + "Unexpected component type: " + componentType);
                    break;
                    
            }
        } catch (Exception e) {
            Log.logWarningTaggedException(logName, "CustomCellRenderer.setComponentValue: " + "Exception during conversion", e);
        }
    }

    /**
     * Sets the shown value of the current component from a string.
     */
    public void setStringValue(String str) {
        // NOTE: be sure to update setCellValue!
        try {
            switch (this.componentType) {
                case TYPE_TEXT:
                case TYPE_CHAR:
                    textField.setText(str);
                    break;

                case TYPE_COMBO:
                    if (str == null || str.length() == 0) {
                        str = "<none>";
                    }
                    comboBox.setSelectedItem(str);      // May end up calling actionPerformed
                    break;

                case TYPE_BOOLEAN:
                    // Only a lowercase leading "t" counts as true: "true" checks the box, while
                    // "True" or "" leave it unchecked. A null string throws and is logged by the
                    // catch below.
                    checkBox.setSelected(str.startsWith("t"));
                    break;
                
                case TYPE_ARRAY:
                    // Array cells take the text directly through the panel's own setter, with no
                    // PropertyInfo applied.
                    this.arrayPanel.setCellText(str);
                    break;

                default:
                    Log.logWarningTagged(logName, "CustomCellRenderer.setComponentValue: " + "Unexpected component type: " + componentType);
                    break;
                    
            }
        } catch (Exception e) {
            Log.logWarningTaggedException(logName, "CustomCellRenderer.setComponentValue: " + "Exception during conversion", e);
        }
    }

    public JButton getComboButton() {
        return comboButton;
    }

    /**
     * The listener must implement ActionListener, FocusListener and KeyListener; otherwise the
     * first cast throws ClassCastException out of this method. comboButton must also be non-null.
     */
    public void addListeners(Object listener) {
        checkBox.addActionListener((ActionListener)listener);
        comboButton.addActionListener((ActionListener)listener);
        comboBox.addActionListener((ActionListener)listener);

        checkBox.addFocusListener((FocusListener)listener);
        comboButton.addFocusListener((FocusListener)listener);
        comboBox.addFocusListener((FocusListener)listener);
        // Every child of the combo box also gets the focus listener, so focus changes inside it
        // are reported. comboButton is one of these children, so it is registered a second time
        // here.
        for (int i=0; i<comboBox.getComponentCount(); i++) {
            comboBox.getComponent(i).addFocusListener((FocusListener)listener);
        }

        textField.addFocusListener((FocusListener)listener);

        checkBox.addKeyListener((KeyListener)listener);
        comboButton.addKeyListener((KeyListener)listener);
        textField.addKeyListener((KeyListener)listener);

        // The array panel receives the same listener object and wires it up itself.
        this.arrayPanel.setListeners(listener);
    }

    // ################### PRIVATE METHODS #######################

    private final void setComboModel(ComboBoxModel model) {
        // Passing through emptyComboModel makes each install a real model change, even when the
        // same instance, such as arrayComboModel, is set for consecutive cells; a property change
        // whose old and new values are the same object is not fired.
        comboBox.setModel(emptyComboModel);
        comboBox.setModel(model);
    }

    /**
     * Builds the list of entity names, leaving out the given entity's name; a null entity excludes
     * nothing.
     */
    private final Vector getEntityNames(Entity excludeEntity) {
        Vector list = null;
        String excludeStr = null;

        if (excludeEntity != null) {
            excludeStr = excludeEntity.getEntityName();
        }

        list = assembler.getEntityNameList(0);
        entityNames.clear();
        for (int i=0; i<list.size(); i++) {
            // Names are compared case-insensitively using each entry's toString, so every entry
            // whose name matches the excluded one in any letter case is dropped.
            if (excludeStr != null && !list.elementAt(i).toString().equalsIgnoreCase(excludeStr)) {
                entityNames.add(list.elementAt(i));
            } else if (excludeStr == null) {
                entityNames.add(list.elementAt(i));
            }
        }
        return entityNames;
    }

    /**
     * Draws each combo item as a text field using the owner's small font; the -2 top inset moves
     * the text up inside the item.
     */
    static class ComboItemRenderer extends JTextField implements ListCellRenderer {

        private final CustomCellRenderer owner;

        public ComboItemRenderer(CustomCellRenderer owner) {
            super("text1234567890");
            this.owner = owner;
            setFont(owner.font);
            setBorder(BorderFactory.createEmptyBorder(-2, 0, 0, 0));
        }

        /**
         * The colours come from the list on every call and isSelected is not read, so a selected
         * item is drawn like any other.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setForeground(list.getForeground());
            setBackground(list.getBackground());

            if (value == null) setText("<none>");
            else setText(value.toString());

            return this;
        }
    }
}
