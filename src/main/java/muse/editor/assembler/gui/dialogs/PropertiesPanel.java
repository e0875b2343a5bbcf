/*
 * Shows one of nine property tables for the assembler object that model change events point to,
 * inside a scroll pane with a CORE/SECONDARY radio pair beneath it. The panel registers with the
 * AssemblerContext as a model change listener, and onModelChanged maps each event type to a table
 * through selectTable while setting which edit menu items on the Assembler are enabled.
 * selectTable swaps the scroll pane's view, retitles the border and enables the radio pair only
 * for the entity object table. Toggling the radio pair flips coreSelected, redisplays the entity
 * object table and fires event 10001 through the controller. The public helpers pass status,
 * debug, log-panel and popup requests on to the Assembler.
 */
package muse.editor.assembler.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import muse.editor.assembler.gui.Assembler;
import muse.editor.assembler.gui.cell.CustomCellEditor;
import muse.editor.assembler.gui.cell.CustomCellRenderer;
import muse.editor.assembler.gui.cell.EntityObjectPropertiesTable;
import muse.editor.assembler.gui.cell.EntityTemplatePropertiesTable;
import muse.editor.assembler.gui.cell.EntryInfoPropertiesTable;
import muse.editor.assembler.gui.cell.LightObjectPropertiesTable;
import muse.editor.assembler.gui.cell.LocalePropertiesTable;
import muse.editor.assembler.gui.cell.PortalPropertiesTable;
import muse.editor.assembler.gui.cell.TriGroupPropertiesTable;
import muse.editor.assembler.gui.cell.VolumePropertiesTable;
import muse.editor.assembler.gui.cell.WaypointInfoTable;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.ModelChangeListener;
import muse.editor.assembler.model2.CellTableModel;
import muse.util.Log;
import muse.util.TextManager;

/**
 * The panel that displays the property tables of the selected object.
 */
public class PropertiesPanel
    extends JPanel
    implements ActionListener,
               ModelChangeListener {

    // The owner's name that uses this class.
    private String ownerName;
    /**
     * Assembler frame used for menu item states, the button panel, status text, logging and
     * popups; it is also handed to every CellTableModel.
     */
    private Assembler parent;
    /**
     * Context this panel listens to and fires events through; every table, the renderer and the
     * editor share it.
     */
    private AssemblerContext controller;
    private JScrollPane scrollPane;
    private ButtonGroup buttonGroup;
    private JRadioButton coreButton;
    private JRadioButton secondaryButton;
    /**
     * True when CORE is chosen, false for SECONDARY. It starts false to match the initially
     * selected secondary button, and it decides the suffix of the entity object title.
     */
    private boolean coreSelected;
    /**
     * Renderer and editor built once here and handed out through getSummaryPanel and
     * getDetailPanel rather than being attached to a table in this class.
     */
    private CustomCellRenderer summaryPanel;
    private CustomCellEditor detailPanel;

    // World Assembler Table Types
    public static final int TABLE_COUNT = 9;
    /**
     * These constants are the slots of the tables array and the values selectTable switches on, so
     * each must stay below TABLE_COUNT and be unique.
     */
    public static final int TYPE_LOCALE = 0;
    public static final int TYPE_VOLUME = 1;
    public static final int TYPE_PORTAL = 2;
    public static final int TYPE_ENTRY_INFO  = 3;
    public static final int TYPE_ENTITY_OBJECT = 4;
    public static final int TYPE_ENTITY_TEMPLATE = 5;
    public static final int TYPE_TRIGROUP = 6;
    public static final int TYPE_LIGHT_OBJECT = 7;
    public static final int TYPE_WAYPOINT = 8;

    // The styled border for this panel
    private TitledBorder titledBorder;

    // Tables and Columns
    private JTable[] tables;
    /**
     * Two translated headers, property then value, shared by all nine table models.
     */
    private String[] columnTitles;

    // Book keeping
    private int currentIndex;

    /**
     * Constructor
     */
    public PropertiesPanel(String ownerName, 
                           Assembler parent,
                           AssemblerContext controller) {
        // Fields are set before registering as a listener so the panel is complete apart from its
        // UI when it joins the controller's listener list.
        this.ownerName = ownerName;
        this.parent = parent;
        this.controller = controller;
        // From here on, every model change event fired through the controller can reach
        // onModelChanged.
        this.controller.addModelChangeListener(this);

        // build the tables.
        tables = new JTable[TABLE_COUNT];
        // The tables array must exist before this call, because buildUi fills every slot and ends
        // by calling selectTable, which reads it.
        buildUi();
    }

    /**
     * Build the user interface.
     */
    private void buildUi() {
        // use a border layout for the panel.
        super.setLayout(new BorderLayout());

        // Create the scroll panel.
        scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                     JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The vertical scroll bar is always shown and the horizontal one never, so wide tables are
        // squeezed to the panel width instead of scrolling sideways.
        add(scrollPane, BorderLayout.CENTER);

        // Create the button panel.
        JPanel jButtonPanel = new JPanel(new FlowLayout());
        // Kept in step with the secondary button selected below, so the flag and the radio group
        // agree before any click.
        coreSelected = false;
        coreButton = new JRadioButton(TextManager.translate("worldAssembler", "BTN_CORE"));
        // Both radio buttons report to actionPerformed; the ButtonGroup below keeps only one of
        // them selected.
        coreButton.addActionListener(this);
        coreButton.setActionCommand("BTN_CORE");
        
        secondaryButton = new JRadioButton(TextManager.translate("worldAssembler", "BTN_SECONDARY"));
        secondaryButton.addActionListener(this);
        secondaryButton.setActionCommand("BTN_SECONDARY");
        secondaryButton.setSelected(true);

        buttonGroup = new ButtonGroup();
        buttonGroup.add(coreButton);
        buttonGroup.add(secondaryButton);
        jButtonPanel.add(coreButton);
        jButtonPanel.add(secondaryButton);
        
        // The radio pair sits in the south slot, below the scrolling table.
        add(jButtonPanel, BorderLayout.SOUTH);
        
        // Setup the common columns.
        columnTitles = new String[2];
        // Translated once here; later language changes do not reach these headers.
        columnTitles[0] = new String(TextManager.translate("worldAssembler", "PT_PROPERTY_COLUMN_TITLE"));
        columnTitles[1] = new String(TextManager.translate("worldAssembler", "PT_VALUE_COLUMN_TITLE"));

        // Instantiate the renderer and editor.
        summaryPanel = new CustomCellRenderer(ownerName, controller);
        // The renderer and editor both receive ownerName and the controller, the same pair the
        // tables get.
        detailPanel = new CustomCellEditor(ownerName, controller);

        // Build the tables.
        CellTableModel model1 = new CellTableModel(ownerName, parent,
                                                   columnTitles);
        // Each table gets its own CellTableModel, so rows from one table type never show up in
        // another; only the column titles are shared.
        tables[TYPE_LOCALE] = new LocalePropertiesTable(ownerName,
                                                        this,
                                                        controller,
                                                        model1);
        
        CellTableModel model2 = new CellTableModel(ownerName, parent, 
                                                   columnTitles);
        tables[TYPE_PORTAL] = new PortalPropertiesTable(ownerName,
                                                        this,
                                                        controller,
                                                        model2);

        CellTableModel model3 = new CellTableModel(ownerName, parent, 
                                                   columnTitles);
        tables[TYPE_ENTRY_INFO] = new EntryInfoPropertiesTable(ownerName,
                                                            this,
                                                            controller,
                                                            model3);

        CellTableModel model4 = new CellTableModel(ownerName, parent,
                                                   columnTitles);
        // The entity object table is the only one that also receives the Assembler directly.
        tables[TYPE_ENTITY_OBJECT] = new EntityObjectPropertiesTable(ownerName,
                                                                     this,
                                                                     controller, 
                                                                     model4,
                                                                     parent);

        CellTableModel model5 = new CellTableModel(ownerName, parent, 
                                                   columnTitles);
        tables[TYPE_ENTITY_TEMPLATE] = 
            new EntityTemplatePropertiesTable(ownerName,
                                              this,
                                              controller,
                                              model5);

        CellTableModel model6 = new CellTableModel(ownerName, parent, 
                                                   columnTitles);
        tables[TYPE_VOLUME] = 
            new VolumePropertiesTable(ownerName,
                                      this,
                                      controller,
                                      model6);

        CellTableModel model7 = new CellTableModel(ownerName, parent, 
                                                   columnTitles);
        tables[TYPE_TRIGROUP] = 
            new TriGroupPropertiesTable(ownerName,
                                        this,
                                        controller,
                                        model7);

        CellTableModel model8 = new CellTableModel(ownerName, parent, 
                                                   columnTitles);
        tables[TYPE_LIGHT_OBJECT] = 
            new LightObjectPropertiesTable(ownerName,
                                        this,
                                        controller,
                                        model8);

        CellTableModel model9 = new CellTableModel(ownerName, parent, 
                                                   columnTitles);
        tables[TYPE_WAYPOINT] = 
            new WaypointInfoTable(ownerName,
                                        this,
                                        controller,
                                        model9);

        // select the default table.
        currentIndex = 0;
        // Shows the locale table first, sets its title and tells the Assembler to hide button
        // panel 2, so the parent must already accept setButtonPanel calls during construction.
        selectTable(TYPE_LOCALE);
    }

    /**
     * Select a new table to make visible.
     *
     * @param index     Index of the table to make visible.
     */
    public void selectTable(int index) {
        // perform some checking.
        if ((index < 0) || (index <= TABLE_COUNT) == false) {
            // Negative indexes and indexes above TABLE_COUNT return here, leaving the current
            // table, title and buttons unchanged.
            return;
        }

        // change the table.
        currentIndex = index;

        // show the table.
        scrollPane.setViewportView(tables[currentIndex]);
        // A fresh vertical scroll bar is installed each time a table is shown, in place of the one
        // used for the previous table.
        scrollPane.setVerticalScrollBar(scrollPane.createVerticalScrollBar());

        // disable the CORE/SECONDARY button panel (will enable it below).
        coreButton.setEnabled(false);
        // Both radio buttons are disabled first so that every table except the entity object one
        // leaves them unusable; only that case enables them again.
        secondaryButton.setEnabled(false);

        // set the button panel.
        updateButtonPanel(index);

        // update the title.
        switch(currentIndex) {
            // Each case sets a translated border title for the chosen table; an index without a
            // case keeps the previous title.
            case TYPE_LOCALE:
                setTitle(TextManager.translate("worldAssembler", "PT_LOCALE_PROPERTIES"));
                break;
            case TYPE_VOLUME:
                setTitle(TextManager.translate("worldAssembler", "PT_VOLUME_PROPERTIES"));
                break;
            case TYPE_PORTAL:
                setTitle(TextManager.translate("worldAssembler", "PT_PORTAL_PROPERTIES"));
                break;
            case TYPE_ENTRY_INFO:
                setTitle(TextManager.translate("worldAssembler", "PT_ENTRY_INFO_PROPERTIES"));
                break;
            case TYPE_ENTITY_OBJECT:
                // set the CORE/SECONDARY button panel.
                coreButton.setEnabled(true);
                secondaryButton.setEnabled(true);
                // The suffix follows coreSelected, e.g. the entity object title followed by " ("
                // plus the translated CORE word plus ")" once CORE has been clicked.
                if(coreSelected) {
                    setTitle(TextManager.translate("worldAssembler", "PT_ENTITY_OBJECT_PROPERTIES") +
                             " (" + TextManager.translate("worldAssembler", "CORE") + ")");
                } else {
                    setTitle(TextManager.translate("worldAssembler", "PT_ENTITY_OBJECT_PROPERTIES") +
                             " (" + TextManager.translate("worldAssembler", "SECONDARY") + ")");
                }
                break;
            case TYPE_ENTITY_TEMPLATE:
                setTitle(TextManager.translate("worldAssembler", "PT_ENTITY_TEMPLATE_PROPERTIES"));
                break;
            case TYPE_TRIGROUP:
                setTitle(TextManager.translate("worldAssembler", "PT_TRIGROUP_PROPERTIES"));
                break;
            case TYPE_LIGHT_OBJECT:
                setTitle(TextManager.translate("worldAssembler", "PT_LIGHT_OBJECT_PROPERTIES"));
                break;
            case TYPE_WAYPOINT:
                setTitle(TextManager.translate("worldAssembler", "PT_WAYPOINT_PROPERTIES"));
                break;
        }
    }

    /**
     * Set the title of the properties panel.
     *
     * @param title     The title to set.
     */
    private void setTitle(String title) {
        // A new titled border replaces the old one on each call instead of changing the old
        // border's text.
        titledBorder = BorderFactory.createTitledBorder(title);
        setBorder(titledBorder);
    }

    /**
     * Update the button panel for a given table.
     *
     * @param table     The table to set the button panel for.
     */
    private void updateButtonPanel(int table) {
        // Button panel 2 on the Assembler is shown only while the entity template table is active
        // and hidden for every other table.
        if(table == TYPE_ENTITY_TEMPLATE) {
            parent.setButtonPanel(true, 2);
        } else {
           parent.setButtonPanel(false, 2);
        }
    }

    /**
     * Implementation of the ActionListener (Callback).
     *
     * @param event     The event that was generated.
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        // Each branch acts only when the state really changes, so clicking the button that is
        // already selected refreshes nothing and fires no event.
        if(command.equals("BTN_CORE")) {
            if(!coreSelected) {
                coreSelected = true;

                // select the table (and update display).
                selectTable(TYPE_ENTITY_OBJECT);

                // notify the listeners of the change.
                ModelChangeEvent newEvent = 
                    controller.createEvent(this, 
                                                 10001,
                                                 null);
                controller.fireModelChanged(newEvent);
            }
        
        } else if(command.equals("BTN_SECONDARY")) {
            if(coreSelected) {
                // Mirrors the CORE branch: the flag is cleared, the table is retitled and the same
                // 10001 event is fired.
                coreSelected = false;

                // select the table (and update display).
                selectTable(TYPE_ENTITY_OBJECT);

                // notify the listeners of the change.
                ModelChangeEvent newEvent = 
                    controller.createEvent(this, 
                                                 10001,
                                                 null);
                controller.fireModelChanged(newEvent);
            }
        }
    }

    /**
     * This will receive the changes from the model. When the model
     * changes an event will be communicated to all listeners on the model.
     *
     * @param event The change event.
     */
    public void onModelChanged(ModelChangeEvent event) {
        // All four edit items are enabled first, and the cases below disable some of them; any
        // event type without a case leaves all four enabled and keeps the current table.
        parent.setMenuItemEnabled("MI_DELETE",          true);
        parent.setMenuItemEnabled("MI_DROP_TO_FLOOR",   true);
        parent.setMenuItemEnabled("MI_DUPLICATE",       true);
        parent.setMenuItemEnabled("MI_UNLINK",          true);

        switch(event.type) {
            // Types 5, 60 and 601 show the volume table with only delete left enabled among the
            // four items.
            case 5:
            case 60:
            case 601:
                parent.setMenuItemEnabled("MI_DUPLICATE", false);
                parent.setMenuItemEnabled("MI_DROP_TO_FLOOR", false);
                parent.setMenuItemEnabled("MI_UNLINK", false);
                selectTable(TYPE_VOLUME);
                break;

            // Types 15 and 600 show the portal table and disable drop-to-floor and duplicate, so
            // delete and unlink stay enabled; for example, type 600 leaves two of the four items
            // usable.
            case 15:
            case 600:
                parent.setMenuItemEnabled("MI_DROP_TO_FLOOR",   false);
                parent.setMenuItemEnabled("MI_DUPLICATE",       false);
                selectTable(TYPE_PORTAL);
                break;

            // Seven event types, including 25, fall back to the locale table with all four edit
            // items disabled.
            case 20:
            case 25:
            case 35:
            case 45:
            case 55:
            case 95:
            case 602:
                parent.setMenuItemEnabled("MI_DELETE",          false);
                parent.setMenuItemEnabled("MI_DROP_TO_FLOOR",   false);
                parent.setMenuItemEnabled("MI_DUPLICATE",       false);
                parent.setMenuItemEnabled("MI_UNLINK", false);
                selectTable(TYPE_LOCALE);
                break;

            // Entry info and entity object events, and later waypoints, change only the table, so
            // all four edit items stay enabled from the reset above.
            case 30:
            case 606:
                selectTable(TYPE_ENTRY_INFO);
                break;

            case 40:
            case 604:
                selectTable(TYPE_ENTITY_OBJECT);
                break;

            // Type 50 shows the entity template table but keeps delete enabled, whereas type 605
            // shows the same table with delete disabled too.
            case 50:
                parent.setMenuItemEnabled("MI_DUPLICATE",               false);
                parent.setMenuItemEnabled("MI_DROP_TO_FLOOR",           false);
                parent.setMenuItemEnabled("MI_UNLINK",                  false);
                selectTable(TYPE_ENTITY_TEMPLATE);
                break;

            case 90:
            case 609:
                selectTable(TYPE_WAYPOINT);
                break;

            case 605:
                parent.setMenuItemEnabled("MI_DELETE",          false);
                parent.setMenuItemEnabled("MI_DROP_TO_FLOOR",   false);
                parent.setMenuItemEnabled("MI_DUPLICATE",       false);
                parent.setMenuItemEnabled("MI_UNLINK",          false);
                selectTable(TYPE_ENTITY_TEMPLATE);
                break;

            // Tri group events disable all four items, as do light object events in the next case.
            case 607:
                parent.setMenuItemEnabled("MI_DELETE",          false);
                parent.setMenuItemEnabled("MI_DROP_TO_FLOOR",   false);
                parent.setMenuItemEnabled("MI_DUPLICATE",       false);
                parent.setMenuItemEnabled("MI_UNLINK",          false);
                selectTable(TYPE_TRIGROUP);
                break;

            case 608:
                parent.setMenuItemEnabled("MI_DELETE",          false);
                parent.setMenuItemEnabled("MI_DROP_TO_FLOOR",   false);
                parent.setMenuItemEnabled("MI_DUPLICATE",       false);
                parent.setMenuItemEnabled("MI_UNLINK",          false);
                selectTable(TYPE_LIGHT_OBJECT);
                break;

            // Type 700 only marks the model dirty through the Assembler's controller; the table
            // stays as it was, with all four items enabled.
            case 700:
                parent.getController().markDirty();
                break;

            // Types 1002 and 1003 pick the table from the payload object's own type instead of
            // from the event type.
            case 1002:
            case 1003:
                // Search for a World Assembler object and display in the Properties panel
                // based on the type of the object.
                selectTable(determineTableFromParam(event.payload));
                break;

            // Type 1004 disables all four edit items and leaves the current table showing.
            case 1004:
                parent.setMenuItemEnabled("MI_DELETE",          false);
                parent.setMenuItemEnabled("MI_DROP_TO_FLOOR",   false);
                parent.setMenuItemEnabled("MI_DUPLICATE",       false);
                parent.setMenuItemEnabled("MI_UNLINK",          false);
                break;
        }

        // change has been used.
        event.inUse--;
    }

    /**
     * Is the core or secondary the currently selected.
     */
    public boolean isCoreSelected() {
        // Tables can read this to know whether the CORE or SECONDARY view is wanted.
        return coreSelected;
    }

    /**
     * Return the summary panel.
     */
    public CustomCellRenderer getSummaryPanel() {
        return summaryPanel;
    }

    /**
     * Return the detail editor Panel.
     */
    public CustomCellEditor getDetailPanel() {
        return detailPanel;
    }

    /**
     * show a message in the status bar.
     *
     * @param message   The message to show in the status bar.
     */
    public final void showStatus(String message) {
        // Passes the message to the Assembler's status bar unchanged.
        parent.setStatusText(message);
    }

    /**
     * Debugging information to the logging information.
     *
     * @param message   Debugging text.
     */
    public final void logDebug(String message) {
        // Passes the text to the Assembler's debug log.
        parent.logDebugText(message);
    }

    /**
     * return reference to the "bottom" panel that displays the
     * logging output.
     *
     */
    public final LogTabbedPane getLogPanel() {
        // Returns the Assembler's bottom log panel, the same one the renderer panel switches to
        // its debug tab.
        return parent.getLogPanel();
    }

    /**
     * Refresh the currently selected table.
     */
    public void refresh() {
        // Showing the same index again re-runs the view swap, scroll bar reset, radio button
        // state, button panel and title for the current table.
        selectTable(currentIndex);
    }

    /**
     * Based on the type of the selected object, determine the table
     * that should be displayed.
     *
     * @param object    A WorldAssembler object.
     */
    private int determineTableFromParam(Object object) {
        // locale by default in case the object is null for 
        // some reason.
        int param = TYPE_LOCALE;

        // A payload that is not an AssemblerObject raises a ClassCastException, which is caught,
        // logged with the payload's class name, and leaves the locale table as the result.
        try {
            // Search for a World Assembler object and display in the Properties panel
            // based on the type of the object.
            if(object != null) {
                switch(((AssemblerObject)object).getType()) {
                    // Maps assembler object types onto this panel's table indexes, e.g. an
                    // AssemblerObject.TYPE_ENTITY gives TYPE_ENTITY_OBJECT, slot 4.
                    case AssemblerObject.TYPE_VOLUME:
                        param = PropertiesPanel.TYPE_VOLUME;
                        break;
                    case AssemblerObject.TYPE_PORTAL:
                        param = PropertiesPanel.TYPE_PORTAL;
                        break;
                    case AssemblerObject.TYPE_LIGHT_OBJECT:
                        param = PropertiesPanel.TYPE_LIGHT_OBJECT;
                        break;
                    // Locale info objects map to the locale table explicitly, the same index used
                    // as the default.
                    case AssemblerObject.TYPE_LOCALE_INFO:
                        param = PropertiesPanel.TYPE_LOCALE;
                        break;
                    case AssemblerObject.TYPE_ENTRY_INFO:
                        param = PropertiesPanel.TYPE_ENTRY_INFO;
                        break;
                    case AssemblerObject.TYPE_ENTITY_TEMPLATE:
                        param = PropertiesPanel.TYPE_ENTITY_TEMPLATE;
                        break;
                    case AssemblerObject.TYPE_ENTITY:
                        param = PropertiesPanel.TYPE_ENTITY_OBJECT;
                        break;
                    case AssemblerObject.TYPE_WAYPOINT:
                        param = PropertiesPanel.TYPE_WAYPOINT;
                        break;
                    case AssemblerObject.TYPE_TRI_GROUP:
                        param = PropertiesPanel.TYPE_TRIGROUP;
                        break;
                }
            } 
        } catch(Exception error) {
            Log.logWarningTaggedException(ownerName, 
                                          "detemineTableFromParam: expected a WorldAssemblerData object or index out of bounds: " + 
                                          object.getClass().getName(),
                                          error);
        }

        // The result is always one of the TYPE_ constants, so selectTable never gets an index
        // outside the tables array from this path.
        return param;
    }

    /**
     * Set the context sensitive menu.
     */
    public void showPopup(MouseEvent event) {
        // The decision to show the menu is left to the Assembler's maybeShowPopup, which receives
        // the mouse event unchanged.
        parent.maybeShowPopup(event);
    }

}  // end of class PropertiesPanel
