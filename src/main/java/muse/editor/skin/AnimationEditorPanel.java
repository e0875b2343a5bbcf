/*
 * Shows a skin's animation sequences in a table backed by SequenceTableModel, with buttons to
 * insert and delete rows and a details grid holding front speed, side speed, eye level and frame
 * rate. When the table selection changes, valueChanged copies the selected sequence into the
 * fields and reports it to the parent SkinEditor. Pressing Enter in a field, or leaving it, goes
 * through keyPressed and applyFieldValue to applyToSelectedRows, which writes the value into every
 * selected sequence of animatedCore. setSkin has to run before selection or editing, because skin
 * and animatedCore start out null. When several rows are selected, updatingSelection is set and
 * the fields are blanked, so an empty field is not written back.
 */
package muse.editor.skin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import muse.editor.ui.OnlineHelp;
import muse.editor.ui.ValidatedTextField;
import muse.util.DebugLog;
import muse.util.TextManager;
import muse.util.character.AnimatedSkinCore;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;

/***********************************************************************************
    This class implements the panel which allows the user to view and edit
    the available animation sequences.
***********************************************************************************/
public class AnimationEditorPanel extends JPanel
        implements ActionListener, ListSelectionListener, KeyListener, FocusListener {

//***** PRIVATE FIELDS

// Other classes that we interact with
private Skin            skin;
/**
 * Set only when the current skin is animated; setAnimatedCore does not change this field.
 */
private AnimatedSkinCore  animatedCore;
private SkinEditor  parent;

// table model holding the animation sequences
private SequenceTableModel  tableModel;

// Components for the sequence details
private JPanel                  sequenceDetailsPanel;
private JPanel                  buttonPanel;
private JTable                  table;
private ValidatedTextField      frontSpeedField, sideSpeedField,
                                eyeLevelField, frameRateField;
private JCheckBox               defaultRateCheckBox;
private JScrollPane             tableScrollPane;
private JButton                 insertAfterButton, insertBeforeButton, deleteButton;

private int                pendingIndex = -1;

// which animation sequence is currently selected
private AnimationSequence  animationSequence = null;

/**
 * One shared editor instance serves the first three table columns.
 */
private FocusSelectingCellEditor cellEditor;

/**
 * True while more than one row is selected. The apply paths use it to skip blank fields, and it is
 * passed negated as the last argument of the range validators.
 */
private boolean updatingSelection = false;

//***** PUBLIC METHODS

// Construct the main screen
public AnimationEditorPanel(SkinEditor parent)

{
    super(new BorderLayout());
    this.parent = parent;

    // The model must exist before initComponents, because the JTable is built on it there.
    tableModel = new SequenceTableModel(parent);

    initComponents();

}


// Define the components that make up this editor
public void initComponents() {
    
    // Enable the online help for this panel
    OnlineHelp.enableHelpKey(this, "TAB_ANIMATIONS");
    
    // Create the button panel, which has the insert and delete buttons
    buttonPanel = new JPanel(new FlowLayout());
    insertAfterButton =
        WidgetFactory.createButton("BTN_INSERT_AFTER", "INSERT_AFTER", this, true);
    OnlineHelp.enableHelpKey(insertAfterButton, "BTN_INSERT_AFTER");
    
    insertBeforeButton =
        WidgetFactory.createButton("BTN_INSERT_BEFORE", "INSERT_BEFORE", this, true);
    OnlineHelp.enableHelpKey(insertBeforeButton, "BTN_INSERT_BEFORE");
    
    deleteButton =
        WidgetFactory.createButton("BTN_DELETE", "REMOVE", this, true);
    OnlineHelp.enableHelpKey(deleteButton, "BTN_DELETE");
    
    buttonPanel.add(insertBeforeButton);
    buttonPanel.add(insertAfterButton);
    buttonPanel.add(deleteButton);
    
    // create the panel to edit the current sequence
    sequenceDetailsPanel = new JPanel(new GridLayout(4, 2));
    // The grid is four rows of label and value pairs. The fourth row's value cell is a nested
    // panel that holds the default-rate checkbox next to the frame-rate field.
    sequenceDetailsPanel.setBorder
        (new TitledBorder(new EtchedBorder(),
            TextManager.translate("skinEditor", "LABEL_SEQUENCE_DETAILS")));
    
    sequenceDetailsPanel.add(new JLabel(TextManager.translate("skinEditor", "LABEL_FRONT_SPEED")));
    sequenceDetailsPanel.add(frontSpeedField = new ValidatedTextField("0.0", "FLOAT"));
    
    sequenceDetailsPanel.add(new JLabel(TextManager.translate("skinEditor", "LABEL_SIDE_SPEED")));
    sequenceDetailsPanel.add(sideSpeedField = new ValidatedTextField("0.0", "FLOAT"));
    
    sequenceDetailsPanel.add(new JLabel(TextManager.translate("skinEditor", "LABEL_EYE_LEVEL")));
    sequenceDetailsPanel.add(eyeLevelField = new ValidatedTextField("0.0", "FLOAT"));
    
    sequenceDetailsPanel.add(new JLabel(TextManager.translate("skinEditor", "LABEL_FRAME_RATE")));
    
    OnlineHelp.enableHelpKey(frontSpeedField, "LABEL_FRONT_SPEED");
    OnlineHelp.enableHelpKey(sideSpeedField, "LABEL_SIDE_SPEED");
    OnlineHelp.enableHelpKey(eyeLevelField, "LABEL_EYE_LEVEL");
    
    JPanel panel = new JPanel(new GridLayout(1, 2));
    defaultRateCheckBox = new JCheckBox(TextManager.translate("skinEditor", "LABEL_DEFAULT"));
    defaultRateCheckBox.addActionListener(this);
    // The command string routes checkbox toggles to the DEFAULT_RATE branch of actionPerformed.
    defaultRateCheckBox.setActionCommand("DEFAULT_RATE");
    panel.add(defaultRateCheckBox);
    panel.add(frameRateField = new ValidatedTextField("0", "INTEGER"));
    sequenceDetailsPanel.add(panel);
    
    OnlineHelp.enableHelpKey(defaultRateCheckBox, "LABEL_DEFAULT_FRAME_RATE");
    OnlineHelp.enableHelpKey(panel, "LABEL_FRAME_RATE");
    
    // Each field gets both listeners, so a value is applied either on Enter or when focus leaves
    // the field.
    frontSpeedField.addKeyListener(this);
    frontSpeedField.addFocusListener(this);
    sideSpeedField.addKeyListener(this);
    sideSpeedField.addFocusListener(this);
    eyeLevelField.addKeyListener(this);
    eyeLevelField.addFocusListener(this);
    frameRateField.addKeyListener(this);
    frameRateField.addFocusListener(this);

    // Set up the cell editor for the table
    
    // create the table to list all sequences
    table = new JTable(tableModel);
    cellEditor = new FocusSelectingCellEditor(new JTextField());
    // Columns that share a class receive the same editor, so a repeated call simply sets it again.
    table.setDefaultEditor(table.getColumnClass(0), cellEditor);
    table.setDefaultEditor(table.getColumnClass(1), cellEditor);
    table.setDefaultEditor(table.getColumnClass(2), cellEditor);
    table.getSelectionModel().addListSelectionListener(this);

    // wrap table in a scrollpane
    tableScrollPane = new JScrollPane(table);
    tableScrollPane.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2),
                              new EtchedBorder()));
    tableScrollPane.setPreferredSize(new Dimension(300, 200));

    // combination scrollpane & table
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(new TitledBorder(new EtchedBorder(),
                                 TextManager.translate("skinEditor", "LABEL_ANIMATION_MAP")));
    p.add(tableScrollPane, BorderLayout.CENTER);
    p.add(buttonPanel, BorderLayout.SOUTH);
    add(p, BorderLayout.CENTER);
    // add the "Details" panel below
    add(sequenceDetailsPanel, BorderLayout.SOUTH);

    updateColumnWidths();

}


// adjust column width for the animation sequence table
void updateColumnWidths() {

    // JTable.getColumn looks the column up by its header identifier. The translated text must
    // therefore equal the model's column name, or an IllegalArgumentException is thrown.
    table.getColumn
        (TextManager.translate("skinEditor", "LABEL_SEQUENCE")).setMinWidth(200);
}


// Set/change the source skin
public void setSkin(Skin sk, boolean prefsChanged) {

    skin = sk;

    // For a non-animated skin the previous core is kept; refreshState then only disables the
    // controls.
    if (skin.isAnimated()) {
        animatedCore = (AnimatedSkinCore) skin.getCore();
    }

    refreshState();

}


// Set the skin core, keeping the currently selected sequence
public void setAnimatedCore(AnimatedSkinCore core) {
    // The name is captured before the model reloads, so the same sequence can be selected again by
    // name afterwards. With no selection it falls back to the name in row 0.
    String selName = selectedSequenceName();
    // Commits any in-progress cell edit before the rows are replaced, so the editor's text is not
    // lost.
    if (table.isEditing()) {
        table.getCellEditor().stopCellEditing();
    }

    tableModel.loadSequences(core);
    selectSequence(selName);
    parent.enableSave(true);
}

// Enable the panels to edit the sequence names and frame ranges, only if the
// skin has been loaded and is animated, otherwise disable them
void refreshState () {

    // Does nothing until setSkin has supplied a skin.
    if (skin == null) return;
    // finish any pending cell edit
    if (table.isEditing()) {
        table.getCellEditor().stopCellEditing();
    }

    // Only animated skins fill the table from animatedCore and enable insert and delete.
    if (skin.isAnimated()) {
        // fill in the table model with values from the animated core
        tableModel.setCore(animatedCore);

        insertAfterButton.setEnabled(true);
        insertBeforeButton.setEnabled(true);
        deleteButton.setEnabled(true);
        sequenceDetailsPanel.setEnabled(true);

    } else  {
        insertAfterButton.setEnabled(false);
        insertBeforeButton.setEnabled(false);
        deleteButton.setEnabled(false);
        sequenceDetailsPanel.setEnabled(false);
    }   
}

       
// Given an animation sequence name, select the appropriate entry in the editor
public void selectSequence(String name) {

    // if we do not have an animated skin, no problem
    if (!skin.isAnimated()) return;

    // The index comes straight from the core and is used as a table row, which relies on table
    // rows lining up with sequence indices.
    int seqNdx = animatedCore.getAnimationSequenceIndex(name);
    DebugLog.debugPrint("Setting animation to " + seqNdx);

    table.getSelectionModel().setSelectionInterval(seqNdx, seqNdx);

}

public AnimationSequence getAnimationSequence() {
    // The non-short-circuit | evaluates both tests. Null is returned when there is no skin or no
    // single row has been selected yet.
    if (skin == null | animationSequence == null) return null;
    return animationSequence;
}

/**
 * Returns 0 when no sequence is selected, and likewise getToFrame below.
 */
public int getFromFrame() {

    if (animationSequence != null) {

        return animationSequence.fromFrame;
    }   

    else {

        return 0;
    }
}

public int getToFrame() {

    if (animationSequence != null) {

        return animationSequence.toFrame;
    }   
    
    else {

        return 0;
    }
}

/**
 * This and the other get...Default methods return the constant 0 whatever the panel's state.
 */
public int getFrontSpeedDefault() {

    return 0;
}


public int getSideSpeedDefault() {

    return 0;
}


public int getEyeLevelDefault() {

    return 0;
}


/**
 * Re-syncs the table and button states with the skin after an outside change.
 */
public void refreshAfterEdit() {

    refreshState();
}


public int getFrameRateDefault() {

    return 0;
}


public int getDeleteDefault() {

    return 0;
}


public int getButtonDefault() {

    return 0;
}

/**
 * A field is written only if its text differs from the current sequence's value and the validator
 * accepts it within the bounds. Speeds and eye level use -1000 to 1000, frame rate uses 0 to 50.
 * The number passed on (1 to 4) selects the switch case in applyToSelectedRows. The comparison
 * uses animationSequence, the last single-selected sequence, even while several rows are selected.
 */
private void applyFieldValue(ValidatedTextField field) {
    if (animationSequence == null) return;

    if (field == frontSpeedField &&
            !field.matchesFloat(animationSequence.frontSpeed) &&
            field.validateFloatRange(-1000.0F, 1000.0F, animationSequence.frontSpeed, !updatingSelection)) {
        applyToSelectedRows(1);
    }
    if (field == sideSpeedField &&
            !field.matchesFloat(animationSequence.sideSpeed) &&
            field.validateFloatRange(-1000.0F, 1000.0F, animationSequence.sideSpeed, !updatingSelection)) {
        applyToSelectedRows(2);
    }
    if (field == eyeLevelField &&
            !field.matchesInt(animationSequence.eyeLevel) &&
            field.validateIntRange(-1000, 1000, animationSequence.eyeLevel, !updatingSelection)) {
        applyToSelectedRows(3);
    }
    if (field == frameRateField &&
            !field.matchesInt(animationSequence.frameRate) &&
            field.validateIntRange(0, 50, animationSequence.frameRate, !updatingSelection)) {
        applyToSelectedRows(4);
    }
}

// the argument will let as determine to which field we apply the value
private void applyToSelectedRows(int fieldIndex) {
    // Table row indices are used directly as sequence indices in animatedCore, so an edit reaches
    // every selected sequence at once. For example, with rows 1 and 3 selected and a front speed
    // of 2.5, both sequences receive 2.5.
    for (int row=0; row<table.getRowCount(); row++) {
        if (table.isRowSelected(row)) {
            AnimationSequence seq =
                    animatedCore.getAnimationSequence(row);
            switch (fieldIndex) {
                case 1:
                    // If the text does not parse, the value falls back to 0 rather than keeping
                    // the old one.
                    try          { seq.frontSpeed = frontSpeedField.getFloatValue(); }
                    catch (NumberFormatException ignore)
                            { seq.frontSpeed = 0.0f; }
                    break;
                case 2:
                    try          { seq.sideSpeed = sideSpeedField.getFloatValue(); }
                    catch (NumberFormatException ignore)
                            { seq.sideSpeed = 0.0f; }
                    break;
                case 3:
                    // The parsed int is narrowed to short, matching the field type. The
                    // validator's -1000 to 1000 range fits in a short.
                    try          { seq.eyeLevel = (short) eyeLevelField.getIntValue(); }
                    catch (NumberFormatException ignore)
                            { seq.eyeLevel = 0; }
                    break;
                case 4:
                    // A checked default box stores 0, which updateFrameRateFields later displays
                    // as "default". The break sits inside the if; the else path reaches the end of
                    // the switch anyway because this is the last case.
                    if (!defaultRateCheckBox.isSelected()) {
                        try          { seq.frameRate = (short) frameRateField.getIntValue(); }
                        catch (NumberFormatException ignore)
                                { seq.frameRate = 0; }
                        break;
                    }
                    else { seq.frameRate = 0; }
            }
        }
        parent.enableSave(true);
    }
    // After all rows are written, the parent is asked to apply the selected animation again so the
    // change is shown.
    parent.applySelectedAnim(true);
}


/**
 * getSelectedRow gives the lowest selected index. When nothing is selected, row 0's name is used.
 */
private String selectedSequenceName() {
    String result;
    int selectedRow = table.getSelectedRow();
    if (selectedRow==-1) { selectedRow = 0; }
    result = (String)tableModel.getValueAt(selectedRow, 0);
    return result;
}


public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    // The new sequence takes the selected row's index and pushes that row down, then it is
    // selected so the fields show it.
    if (cmd.equals("INSERT_BEFORE")) {
        int row = table.getSelectedRow();
        if (table.isEditing()) { table.getCellEditor().stopCellEditing(); }
        tableModel.insertSequenceAt(row);
        table.getSelectionModel().setSelectionInterval(row, row);
        parent.enableSave(true);
    }
    if (cmd.equals("INSERT_AFTER")) {
        int row = table.getSelectedRow();
        if (table.isEditing()) { table.getCellEditor().stopCellEditing(); }
        tableModel.insertSequenceAfter(row);
        // The new row lands one past the selected one. For example, with row 2 selected the new
        // sequence becomes row 3, and row 3 is selected.
        row++;
        table.getSelectionModel().setSelectionInterval(row, row);
        parent.enableSave(true);
    }
    // Checking the box disables the field and writes rate 0 to all selected rows. Unchecking
    // enables the field and applies its text, except when several rows are selected and the field
    // is blank.
    if (cmd.equals("DEFAULT_RATE")) {
        DebugLog.debugPrint("default_rate " + defaultRateCheckBox.toString());
        if (defaultRateCheckBox.isSelected()) {
            frameRateField.setEnabled(false);
            applyToSelectedRows(4);
        }
        else {
            frameRateField.setEnabled(true);
            if (!updatingSelection || frameRateField.getText().length() > 0) {
                applyFieldValue(frameRateField);
            }
        }
    }
    if (cmd.equals("REMOVE")) {
        String msg;
        // The prompt names the sequence when one row is selected, and gives the count otherwise.
        if (table.getSelectedRowCount()==1)
            {
                msg = "Do you really want to delete sequence " +
                        tableModel.getValueAt(table.getSelectedRow(), 0) + "?";
            }
        else  {
                msg = "Do you really want to delete ALL " +
                    table.getSelectedRowCount() +
                    " selected sequences ?";
            }


        // Check if they really want to delete!
        int selection = JOptionPane.showConfirmDialog(this, msg);
        // showConfirmDialog returns 0 (JOptionPane.YES_OPTION) for Yes; No, Cancel and closing the
        // dialog leave the rows untouched.
        if (selection == 0) {
            if (table.isEditing()) { table.getCellEditor().stopCellEditing(); }
            // getSelectedRows returns indices in ascending order, so rows[0] is the first row of
            // the deleted block.
            int[] rows = table.getSelectedRows();
            tableModel.removeRows(rows);
            // Keeps the selection near the deleted block. For example, 5 rows with rows 1 and 2
            // deleted leave 3 rows; 1 < 3, so row 1 is selected. Otherwise selection falls back to
            // row 0.
            if (rows.length > 0 && rows[0]<table.getRowCount()) {
                // rows are still available after the deleted rows
                table.getSelectionModel().setSelectionInterval(rows[0], rows[0]);
            }
            else {
                table.getSelectionModel().setSelectionInterval(0, 0);
            }
        }
        parent.enableSave(true);
    }
}

public void keyTyped(KeyEvent e) {
}

/**
 * Also reached from focusLost through a synthetic Enter event, so both commit paths share this
 * logic. When several rows are selected, a blank field is skipped so it does not overwrite their
 * values.
 */
public void keyPressed(KeyEvent e) {
    Object source = e.getSource();
    // if TextField got the key. Check if Enter was used
    if (e.getKeyCode()==KeyEvent.VK_ENTER && source instanceof ValidatedTextField) {

        ValidatedTextField field = (ValidatedTextField)source;
        if (!updatingSelection || field.getText().length() > 0) {
            // Selecting all the text afterwards lets the next typed value replace it.
            applyFieldValue(field);
            ((ValidatedTextField)source).selectAll();
        }
    }
}

public void keyReleased(KeyEvent e) {
}

/**
 * The saved text is the baseline that the field's later change checks compare against.
 */
public void focusGained(FocusEvent e) {
    if (e.getSource() instanceof ValidatedTextField) {
        ValidatedTextField t = (ValidatedTextField)e.getSource();
        t.saveText(); // must be saved to check later for change
        t.selectAll();
    }
}

// Changing focus is also an important reason to apply the values
public void focusLost(FocusEvent e) {
    // A synthetic VK_ENTER press is fed to keyPressed, which then applies the value only for
    // ValidatedTextField sources.
    if (e.getSource() instanceof JTextField) {
        keyPressed(new KeyEvent( (Component)e.getSource(),
                                 KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER ));
    }
}

// This method is called when the user selects a different sequence
// to edit.
public void valueChanged(ListSelectionEvent e) {

    // Intermediate drag events are ignored; only the final selection updates the fields.
    if (e.getValueIsAdjusting()) return; // last event will come with last selection
    
    int index = table.getSelectedRow();
    // With no row selected, the fields keep whatever they last showed.
    if (index==-1) return;
    
    // With exactly one row the fields are loaded and the sequence is sent to the parent. With
    // several rows the fields are blanked and updatingSelection is set, so blanks are not applied
    // on Enter or focus loss.
    if (table.getSelectedRowCount() == 1 ) {  
        updatingSelection = false;  
          
        animationSequence = animatedCore.getAnimationSequence(index);
    
        if (animationSequence!=null) {
            
            frontSpeedField.setText(String.valueOf(animationSequence.frontSpeed));
            sideSpeedField.setText(String.valueOf(animationSequence.sideSpeed));
            eyeLevelField.setText(String.valueOf(animationSequence.eyeLevel));
            updateFrameRateFields(animationSequence.frameRate);
    
            parent.newSelectedAnim(animationSequence);
        }
        
    } else {  
        updatingSelection = true;  
        frontSpeedField.setText(null);  
        sideSpeedField.setText(null);  
        eyeLevelField.setText(null);  
        updateFrameRateFields(-1);  
    }
    
    deleteButton.setEnabled(true);

    // Delete is disabled only when a single selected row is named NEUTRAL. A multi-row selection
    // that includes NEUTRAL keeps the button enabled.
    if ( (table.getSelectedRowCount() == 1) && 
         (table.getValueAt(table.getSelectedRow(), 0).equals("NEUTRAL"))) {
        deleteButton.setEnabled(false);    
    }
}  

/**
 * A rate of -1 stands for a multi-row selection and gives a blank, editable field. A rate of 0
 * means default: the box is checked and the field is disabled showing 0. Any other rate is shown
 * as an explicit, editable value.
 */
private void updateFrameRateFields(int rate) {
    if (rate == -1) {
        // don't reset the updatingSelection field 
        // (it will reset itself when the selection changes)      
        defaultRateCheckBox.setSelected(false);
        frameRateField.setEnabled(true);
        frameRateField.setText(null);
    } else if (rate == 0) {
        defaultRateCheckBox.setSelected(true);
        frameRateField.setText("0");
        frameRateField.setEnabled(false);
    } else {
        defaultRateCheckBox.setSelected(false);
        frameRateField.setEnabled(true);
        frameRateField.setText(String.valueOf(rate));
    }
}  

}
