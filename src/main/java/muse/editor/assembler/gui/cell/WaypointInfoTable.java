/*
 * Builds and drives a sixteen-row property table (translated labels in column 0, editable
 * PropertyInfo cells in column 1) that shows and edits the waypoints the controller holds.
 * initProperties creates the rows in a fixed order, and loadData, saveData and lookupLabelKey all
 * reach them by that row index. loadData copies waypoint values into the cells: every field for
 * one waypoint, placeholders and flag highlights for several. saveData writes the cells back, and
 * commitValues and onModelChanged feed both methods the controller's objects of type
 * TYPE_WAYPOINT. The inherited float buffers vectorBuf3 and vectorBuf4 carry position and rotation
 * between the waypoints and the table in both directions.
 */
package muse.editor.assembler.gui.cell;

import java.awt.Component;

import javax.swing.table.TableModel;

import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.CellTableModel;
import muse.editor.block.WaypointInfo;
import muse.editor.ui.OnlineHelp;
import muse.entity.PropertyInfo;
import muse.util.Log;
import muse.util.TextManager;

/**
 * Row layout used throughout: 0 name, 1 position, 2 rotation, 3 linked-to cell, 4 sequence, 5
 * group ID, 6 leading ID, 7 trailing ID, 8 racing offset, 9 overtaking offset, and 10 to 15 the
 * six type flags NeverLink, Obstacle, Goal, Finish, NeverCompile and SectorNode.
 */
public class WaypointInfoTable extends AbstractPropertiesTable {

    public WaypointInfoTable(String name, PropertiesPanel parent, AssemblerContext controller, CellTableModel model) {
        super(name, parent, controller, model);
    }

    /**
     * Each addCellPair call adds one label/value row, so the order of the calls below sets the row
     * indices that every other method hard-codes. Inserting or moving a row means updating
     * loadData, saveData and lookupLabelKey together.
     */
    public void initProperties() {

        // getModel returns a plain TableModel, so this cast holds only while the table's model is
        // the CellTableModel handed to the constructor.
        CellTableModel model = (CellTableModel) getModel();

        // nameRange, intRange, emptyText, vectorBuf1 and vectorBuf2 are inherited from
        // AbstractPropertiesTable and only supply bounds and initial values for the value cells.
        try {
            // Name: <shared string>
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_NAME_LABEL"), false),
                                     new CellData(new PropertyInfo("waypointInfoName",
                                            nameRange[0], nameRange[1], emptyText), true));

            // Position: <shared Position>
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_POSITION"), false),
                                     new CellData(new PropertyInfo("waypointInfoPos", vectorBuf1), true));

            // Rotation: <shared Rotation>
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_ROTATION"), false),
                                     new CellData(new PropertyInfo("waypointInfoRot", vectorBuf2), true));

            // Linked to cell: <disabled shared string>
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "LINKED_TO_CELL"), false),
                                     new CellData(new PropertyInfo("waypointInfoLinkCell",
                                            nameRange[0], nameRange[1], emptyText), false));

            // Sequence(integer) : 0 (default)
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_SEQUENCE"), false),
                                     new CellData(new PropertyInfo("waypointSequence",
                                            intRange[0], intRange[1], 0), true));

            // GroupID(integer) : 0 (default)
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_GROUP_ID"), false),
                                     new CellData(new PropertyInfo("waypointGroupID",
                                            intRange[0], intRange[1], 0), true));

            // LeadingID(integer) : 0 (default)
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_LEADING_ID"), false),
                                     new CellData(new PropertyInfo("waypointLeadingID",
                                            intRange[0], intRange[1], 0), true));

            // TrailingID(integer) : 0 (default)
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_TRAILING_ID"), false),
                                     new CellData(new PropertyInfo("waypointTrailingID",
                                            intRange[0], intRange[1], 0), true));

            // RacingOffset(float) : 0 (default)
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_RACING_OFFSET"), false),
                                     new CellData(new PropertyInfo("waypointRacingOffset",
                                            0.0f, 1.0f, 0.0f), true));

            // OvertakingOffset(float) : 0 (default)
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_OVERTAKING_OFFSET"), false),
                                     new CellData(new PropertyInfo("waypointOvertakingOffset",
                                            0.0f, 1.0f, 0.0f), true));

            // Flags(boolean) : false (default)
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_TYPE_NEVER_LINK"), false),
                                     new CellData(new PropertyInfo("waypointInfoNeverLink", false), true));
            // Obstacle, Goal, Finish, NeverCompile and SectorNode follow NeverLink as rows 11 to
            // 15, each starting false. loadData and saveData pair these rows with flag masks
            // purely by position.
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_TYPE_OBSTACLE"), false),
                                     new CellData(new PropertyInfo("waypointInfoObstacle", false), true));
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_TYPE_GOAL"), false),
                                     new CellData(new PropertyInfo("waypointInfoGoal", false), true));
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_TYPE_FINISH"), false),
                                     new CellData(new PropertyInfo("waypointInfoFinish", false), true));
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_TYPE_NEVER_COMPILE"), false),
                                     new CellData(new PropertyInfo("waypointInfoNeverCompile", false), true));
            model.addCellPair(new CellData(TextManager.translate("worldAssembler", "PT_WAYPOINT_TYPE_SECTOR_NODE"), false),
                                     new CellData(new PropertyInfo("waypointInfoSectorNode", false), true));

        } catch (Exception e) {
            // Rows added before a failing constructor or addCellPair stay in the model, so the
            // table can hold fewer than sixteen rows. Later lookups of the missing indices then
            // throw inside loadData or saveData and are only logged there.
            Log.logWarningTaggedException(logTag, "WaypointInfoPropertiesTable<init>: Invalid PropertyInfo initialization", e);
        }
    }

    /**
     * Handle event propagated from ModelController.
     * @param evt Generating ModelChangeEvent
     */
    public void onModelChanged(ModelChangeEvent evt) {
        // The table reacts only to event types 90, 609 and 650. It ignores every other type apart
        // from the counter update at the end.
        switch (evt.type) {
        case 90:
        case 609:
            // The whole current set of waypoint objects is reloaded, not just the one named in the
            // event. How many come back picks the single or multiple branch of loadData.
            loadData(controller.getObjectsOfType(AssemblerObject.TYPE_WAYPOINT));
            // loadData changes the cells even when the table is hidden. The repaint is skipped in
            // that case, and the new values appear the next time the table is painted.
            if (this.isShowing())
                repaint();
            break;
        // Type 650 runs the same reload and repaint as 90 and 609.
        case 650:
            loadData(controller.getObjectsOfType(AssemblerObject.TYPE_WAYPOINT));
            if (this.isShowing())
                repaint();
            break;
        default:
            break;
        }

        // inUse is decremented after every event, handled or ignored, because the switch never
        // returns early.
        evt.inUse--;
    }

    /**
     * Populate the table with the values for <code>data</code>, an array of
     * <code>WaypointInfo</code> objects. A single element fills in all fields;
     * several elements show placeholder values and highlight differing flags.
     *
     * @param data An array of <code>WaypointInfo</code>s.
     */
    public void loadData(Object data) {
        // Every cell read below is column 1 of a fixed row, so the model must already contain the
        // sixteen rows from initProperties.
        TableModel model = this.getModel();

        try {
            // A null argument or an empty array returns before any cell is touched, so the table
            // keeps whatever it showed before.
            if (data == null)
                return;

            // A non-array argument throws ClassCastException here, and the catch at the end only
            // logs it.
            Object[] wpiData = (Object[]) data;

            if (wpiData == null || wpiData.length == 0)
                return;

            // If only one waypoint is selected, fill in all the fields
            if (wpiData.length == 1) {
                // Every element is cast to WaypointInfo. Any other element type throws and is
                // logged, leaving the table unchanged.
                WaypointInfo wpa = (WaypointInfo) wpiData[0];

                // Name: <shared string>
                String value = orDefault(wpa.getName4());

                // Scalar rows are refreshed by fetching the cell's PropertyInfo, replacing its
                // default and handing the same object back to setValue. The second setValue
                // argument here matches the one initProperties gave the editable value cells.
                CellData cellData = (CellData) model.getValueAt(0, 1);
                PropertyInfo prop = (PropertyInfo) cellData.getValue();
                prop.setDefault(value);
                cellData.setValue(prop, true);

                // Position
                vectorBuf3 = wpa.getPosition(vectorBuf3);

                // getPosition's return value is stored back into vectorBuf3, so this row and any
                // later use of the buffer see whatever array the call returns.
                this.setDefaultFloatArray(1, 1, vectorBuf3);

                // Rotation
                vectorBuf4 = wpa.getRotationInto(vectorBuf4);

                // The rotation is stored the same way through vectorBuf4. Row 3 then takes the
                // first alias, so an empty alias array throws here and rows 4 to 15 keep the
                // values from the previous load.
                this.setDefaultFloatArray(2, 1, vectorBuf4);

                // Linked To Cell: <shared string>
                this.setDefaultString(3, 1, wpa.getAliases()[0]);
                // WaypointSequence
                int seq = wpa.getSequence();

                // Rows 4 to 9 repeat the same fetch, set default and set value pattern. The int
                // getters are boxed to Integer and the offsets to Float before being stored as
                // defaults.
                cellData = (CellData) model.getValueAt(4, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault(new Integer(seq));
                cellData.setValue(prop, true);
                // GroupID
                int groupID = wpa.getGroupID();

                cellData = (CellData) model.getValueAt(5, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault(new Integer(groupID));
                cellData.setValue(prop, true);
                // LeadingID
                int leadingID = wpa.getLeadingID();

                cellData = (CellData) model.getValueAt(6, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault(new Integer(leadingID));
                cellData.setValue(prop, true);
                // TrailingID
                int trailingID = wpa.getTrailingID();

                cellData = (CellData) model.getValueAt(7, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault(new Integer(trailingID));
                cellData.setValue(prop, true);
                // Racing offset
                float racingOffset = wpa.getRacingOffset();

                cellData = (CellData) model.getValueAt(8, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault(new Float(racingOffset));
                cellData.setValue(prop, true);
                // Overtaking offset
                float overtakingOffset = wpa.getOvertakingOffset();

                cellData = (CellData) model.getValueAt(9, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault(new Float(overtakingOffset));
                cellData.setValue(prop, true);
                // Flags: NeverLink, Obstacle, Goal, Finish, Never Compile, Sector Node

                // Clear the highlighting of the flag cells
                ((CellData) model.getValueAt(10, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(11, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(12, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(13, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(14, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(15, 1)).setHighlighted(false);
                // Update default value strings
                setDefaultBoolean(10, 1, wpa.hasTypeFlag(1L));
                // Rows 10 to 15 take the masks 1, 2, 4, 8, 128 and 2048 in that order, and
                // saveData and the multiple-selection branch use the same pairs. The highlights
                // are cleared just above because an earlier multiple-selection load may have set
                // them, and nothing else in this branch resets them.
                setDefaultBoolean(11, 1, wpa.hasTypeFlag(2L));
                setDefaultBoolean(12, 1, wpa.hasTypeFlag(4L));
                setDefaultBoolean(13, 1, wpa.hasTypeFlag(8L));
                setDefaultBoolean(14, 1, wpa.hasTypeFlag(128L));
                setDefaultBoolean(15, 1, wpa.hasTypeFlag(2048L));
            }
            // If more than one waypoint was selected, show placeholder values
            else {
                // Name: <shared string>
                CellData cellData = (CellData) model.getValueAt(0, 1);
                // With several waypoints there is no single name to show, so row 0 gets a dash and
                // setValue gets false where the single branch passes true. saveData never writes
                // the name for more than one waypoint.
                PropertyInfo prop = (PropertyInfo) cellData.getValue();
                prop.setDefault("-");
                cellData.setValue(prop, false);
                // Position
                vectorBuf3[0] = 0f;
                // The shown position is reset to zero because saveData adds row 1 to every
                // selected waypoint as an offset. Leaving it at zero moves nothing, and entering
                // (1, 0, 0) moves waypoints at (5, 5, 5) and (0, 2, 0) to (6, 5, 5) and (1, 2, 0).
                vectorBuf3[1] = 0f;
                vectorBuf3[2] = 0f;
                this.setDefaultFloatArray(1, 1, vectorBuf3);
                // Rotation
                vectorBuf4[0] = 0;
                // Rotation follows the same rule: zero here means saveData adds nothing to any
                // waypoint's rotation.
                vectorBuf4[1] = 0;
                vectorBuf4[2] = 0;
                this.setDefaultFloatArray(2, 1, vectorBuf4);
                // Linked To Cell: <shared string>
                String value = "-";
                // The linked-to cell row gets the same dash placeholder as the name. It is never
                // saved in either branch.
                this.setDefaultString(3, 1, value);
                // WaypointSequence
                cellData = (CellData) model.getValueAt(4, 1);
                // Sequence shows "0" with false passed to setValue, and the multiple branch of
                // saveData never writes row 4. Each waypoint therefore keeps its own sequence
                // whatever the row shows.
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault("0");
                cellData.setValue(prop, false);
                // GroupID
                cellData = (CellData) model.getValueAt(5, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault("0");
                // Unlike sequence, group ID, leading ID, trailing ID and both offsets are written
                // to every selected waypoint on save, but only for the row being edited; other
                // rows leave each waypoint's own value, whatever is shown here.
                cellData.setValue(prop, true);
                // LeadingID
                cellData = (CellData) model.getValueAt(6, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault("0");
                cellData.setValue(prop, true);
                // TrailingID
                cellData = (CellData) model.getValueAt(7, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault("0");
                cellData.setValue(prop, true);
                // Racing offset
                cellData = (CellData) model.getValueAt(8, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault("0");
                cellData.setValue(prop, true);
                // Overtaking offset
                cellData = (CellData) model.getValueAt(9, 1);
                prop     = (PropertyInfo) cellData.getValue();
                prop.setDefault("0");
                cellData.setValue(prop, true);

                // Initialize default strings for the boolean fields using the first element of the
                // data array
                WaypointInfo wpa = (WaypointInfo) wpiData[0];
                // Each flag row starts from the first waypoint's value. The loop below marks the
                // rows where any other waypoint disagrees with it.
                setDefaultBoolean(10,  1, wpa.hasTypeFlag(1L));
                setDefaultBoolean(11,  1, wpa.hasTypeFlag(2L));
                setDefaultBoolean(12,  1, wpa.hasTypeFlag(4L));
                setDefaultBoolean(13,  1, wpa.hasTypeFlag(8L));
                setDefaultBoolean(14,  1, wpa.hasTypeFlag(128L));
                setDefaultBoolean(15,  1, wpa.hasTypeFlag(2048L));

                // Set initial highlighted state for the boolean fields
                ((CellData) model.getValueAt(10, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(11, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(12, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(13, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(14, 1)).setHighlighted(false);
                ((CellData) model.getValueAt(15, 1)).setHighlighted(false);

                // Highlight any flag that differs from the shown value
                for (int i = 0; i < wpiData.length; i++) {
                    // The loop also visits element 0, which never differs from itself. For three
                    // waypoints whose Goal flag is true, false, true, row 12 shows true and is
                    // highlighted because of the second waypoint.
                    wpa = (WaypointInfo) wpiData[i];

                    // This compares against the cell's boolean value as set a few lines above, so
                    // the highlight step must come after the setDefaultBoolean calls.
                    cellData = (CellData) model.getValueAt(10, 1);
                    if (cellData.getBooleanValue() != wpa.hasTypeFlag(1L))
                        cellData.setHighlighted(true);

                    cellData = (CellData) model.getValueAt(11, 1);
                    if (cellData.getBooleanValue() != wpa.hasTypeFlag(2L))
                        cellData.setHighlighted(true);

                    cellData = (CellData) model.getValueAt(12, 1);
                    if (cellData.getBooleanValue() != wpa.hasTypeFlag(4L))
                        cellData.setHighlighted(true);

                    cellData = (CellData) model.getValueAt(13, 1);
                    if (cellData.getBooleanValue() != wpa.hasTypeFlag(8L))
                        cellData.setHighlighted(true);

                    cellData = (CellData) model.getValueAt(14, 1);
                    if (cellData.getBooleanValue() != wpa.hasTypeFlag(128L))
                        cellData.setHighlighted(true);

                    cellData = (CellData) model.getValueAt(15, 1);
                    if (cellData.getBooleanValue() != wpa.hasTypeFlag(2048L))
                        cellData.setHighlighted(true);
                }
            }

        } catch (Exception e) {
            Log.logWarningTaggedException(logTag, "Exception during WaypointInfo load", e);
        }
    }

    /**
     * Set the selected <code>WaypointInfo</code> objects with the values in this
     * table. <code>data</code> is an array of <code>WaypointInfo</code> objects.
     *
     * @param data An array of <code>WaypointInfo</code>s.
     */
    public void saveData(Object data) {
        // A single selection writes every row except the linked cell. A multiple selection writes
        // position and rotation as offsets, and writes group, leading, trailing, both offsets and
        // flags only for the row the user is editing.
        try {
            // A null argument writes nothing. An empty array falls into the multiple branch and
            // its loop simply does nothing.
            if (data == null)
                return;

            // A non-array argument throws here and is logged by the catch at the end.
            Object[] objs = (Object[]) data;
            Object obj = null;

            // Reads come from column 1 by fixed row index, so the row order from initProperties is
            // assumed here as well.
            TableModel model = getModel();

            // If only one object, just set all values possible
            if (objs.length == 1) {
                // With one waypoint every row but the linked-to cell is written, including
                // sequence, whether or not it was edited.
                WaypointInfo wpa = (WaypointInfo) objs[0];

                // Name: <shared string>
                wpa.setName(((CellData) model.getValueAt(0, 1)).toString());

                // Position
                CellData cellData = (CellData) model.getValueAt(1, 1);
                // Only the first three elements of the cell's array are copied. A shorter array
                // throws and stops the save after the name has already been written.
                PropertyInfo prop = (PropertyInfo) cellData.getValue();
                float[] array = prop.getDefaultAsArrayFloat();

                vectorBuf3[0] = array[0];
                vectorBuf3[1] = array[1];
                vectorBuf3[2] = array[2];
                wpa.setPosition(vectorBuf3);

                // Rotation
                cellData = (CellData) model.getValueAt(2, 1);
                // Rotation is copied the same way into vectorBuf4 and written in full, not as an
                // offset.
                prop = (PropertyInfo) cellData.getValue();
                array = prop.getDefaultAsArrayFloat();
                vectorBuf4[0] = array[0];
                vectorBuf4[1] = array[1];
                vectorBuf4[2] = array[2];
                wpa.setRotation(vectorBuf4);

                // Linked To Cell is not saved

                // WaypointInfo Sequence
                int val = ((PropertyInfo) ((CellData) model.getValueAt(4, 1)).getValue()).getDefaultAsInt();
                // Sequence is written only in this single-waypoint branch.
                wpa.setSequence (val);

                // GroupID
                wpa.setGroupID (((PropertyInfo) ((CellData) model.getValueAt(5, 1)).getValue()).getDefaultAsInt());

                // LeadingID
                wpa.setLeadingID (((PropertyInfo) ((CellData) model.getValueAt(6, 1)).getValue()).getDefaultAsInt());

                // TrailingID
                wpa.setTrailingID (((PropertyInfo) ((CellData) model.getValueAt(7, 1)).getValue()).getDefaultAsInt());

                // Racing offset
                wpa.setRacingOffset (((PropertyInfo) ((CellData) model.getValueAt(8, 1)).getValue()).getDefaultAsFloat());

                // Overtaking offset
                wpa.setOvertakingOffset (((PropertyInfo) ((CellData) model.getValueAt(9, 1)).getValue()).getDefaultAsFloat());

                // Flags: NeverLink, Obstacle, Goal, Finish, Never Compile, Sector Node
                wpa.setTypeFlag(1L, ((CellData)model.getValueAt(10,1)).getBooleanValue());
                // The flag rows map to masks 1, 2, 4, 8, 128 and 2048 exactly as in loadData, and
                // each setTypeFlag call sets or clears one mask from the row's boolean.
                wpa.setTypeFlag(2L, ((CellData)model.getValueAt(11,1)).getBooleanValue());
                wpa.setTypeFlag(4L, ((CellData)model.getValueAt(12,1)).getBooleanValue());
                wpa.setTypeFlag(8L, ((CellData)model.getValueAt(13,1)).getBooleanValue());
                wpa.setTypeFlag(128L, ((CellData)model.getValueAt(14,1)).getBooleanValue());
                wpa.setTypeFlag(2048L, ((CellData)model.getValueAt(15,1)).getBooleanValue());
            }
            // If more than one object, add the position and rotation offsets and set the shared values
            else {
                // Name is not saved for multiple objects

                // Position offset
                CellData cellData = (CellData) model.getValueAt(1, 1);
                // The position and rotation offsets are read once, before the loop, so every
                // waypoint gets the same amounts added.
                PropertyInfo prop = (PropertyInfo) cellData.getValue();
                float[] data1 = prop.getDefaultAsArrayFloat();

                // Rotation offset
                cellData = (CellData) model.getValueAt(2, 1);
                prop = (PropertyInfo) cellData.getValue();
                float[] data2 = prop.getDefaultAsArrayFloat();

                // Each waypoint keeps its own base position and rotation, and only the offset is
                // added. The offset is added again on every call, so the rows must read zero after
                // a reload for nothing to move.
                for (int i = 0; i < objs.length; i++)
                {
                    WaypointInfo wpa = (WaypointInfo) objs[i];
                    // The waypoint's current position is read into the shared buffer, the offset
                    // is added component by component, and the result is written back. The
                    // buffer's contents from one waypoint never carry over, because each pass
                    // reads it first.
                    vectorBuf3 = wpa.getPosition(vectorBuf3);
                    vectorBuf3[0] += data1[0];
                    vectorBuf3[1] += data1[1];
                    vectorBuf3[2] += data1[2];
                    wpa.setPosition(vectorBuf3);
                    // Rotation is read, offset and written back in the same way through
                    // vectorBuf4.
                    vectorBuf4 = wpa.getRotationInto(vectorBuf4);
                    vectorBuf4[0] += data2[0];
                    vectorBuf4[1] += data2[1];
                    vectorBuf4[2] += data2[2];
                    wpa.setRotation(vectorBuf4);
                    // Linked To Cell is not saved

                    // GroupID
                    if (model.getValueAt(5, 1) == editingCell)
                        wpa.setGroupID (((PropertyInfo) ((CellData) model.getValueAt(5, 1)).getValue()).getDefaultAsInt());

                    // LeadingID
                    if (model.getValueAt(6, 1) == editingCell)
                        wpa.setLeadingID (((PropertyInfo) ((CellData) model.getValueAt(6, 1)).getValue()).getDefaultAsInt());

                    // TrailingID
                    if (model.getValueAt(7, 1) == editingCell)
                        wpa.setTrailingID (((PropertyInfo) ((CellData) model.getValueAt(7, 1)).getValue()).getDefaultAsInt());

                    // Racing offset
                    if (model.getValueAt(8, 1) == editingCell)
                        wpa.setRacingOffset (((PropertyInfo) ((CellData) model.getValueAt(8, 1)).getValue()).getDefaultAsFloat());

                    // Overtaking offset
                    if (model.getValueAt(9, 1) == editingCell)
                        wpa.setOvertakingOffset (((PropertyInfo) ((CellData) model.getValueAt(9, 1)).getValue()).getDefaultAsFloat());

                    // Flags are only written for the active cell
                    // NeverLink
                    cellData = (CellData) model.getValueAt(10, 1);
                    // Identity comparison with editingCell: only the flag row currently being
                    // edited is written. Untouched flag rows leave each waypoint's differing flags
                    // as they were.
                    if (cellData == editingCell)
                        wpa.setTypeFlag(1L, cellData.getBooleanValue());
                    // Obstacle
                    cellData = (CellData) model.getValueAt(11, 1);
                    // The same identity check against editingCell repeats for Obstacle, Goal,
                    // Finish, NeverCompile and SectorNode with their matching masks.
                    if (cellData == editingCell)
                        wpa.setTypeFlag(2L, cellData.getBooleanValue());
                    // Goal
                    cellData = (CellData) model.getValueAt(12, 1);
                    if (cellData == editingCell)
                        wpa.setTypeFlag(4L, cellData.getBooleanValue());
                    // Finish
                    cellData = (CellData) model.getValueAt(13, 1);
                    if (cellData == editingCell)
                        wpa.setTypeFlag(8L, cellData.getBooleanValue());
                    // NeverCompile
                    cellData = (CellData) model.getValueAt(14, 1);
                    if (cellData == editingCell)
                        wpa.setTypeFlag(128L, cellData.getBooleanValue());
                    // SectorNode
                    cellData = (CellData) model.getValueAt(15, 1);
                    if (cellData == editingCell)
                        wpa.setTypeFlag(2048L, cellData.getBooleanValue());
                }

            } // end of Else statement

        } catch (Exception e) {
            // The whole save sits in one try, so a failure on one waypoint stops the loop.
            // Waypoints earlier in the array keep their new values and later ones are left
            // untouched.
            Log.logWarningTaggedException(logTag, "WaypointPropertiesTable.save: Error saving WaypointInfo properties", e);
        }
    }


    public void commitValues() {
        // Saves into the same set of waypoint objects that onModelChanged loads from, so the row
        // count seen by loadData and the branch chosen here agree.
        saveData(controller.getObjectsOfType(AssemblerObject.TYPE_WAYPOINT));
    }

    public String getCellText(int row, int col) {
        // The label key for the row is returned as the cell text; col is ignored, and rows outside
        // 0 to 15 give null.
        return lookupLabelKey(row, col);
    }

    public void decorateComponent(Component c, int row, int col) {

        // The same key that labels a row doubles as its online-help ID.
        String helpID = lookupLabelKey(row, col);

        // Rows 0 to 15 always have a key and get row-specific help. Only other row indices fall
        // back to the superclass decoration.
        if (helpID != null)
            OnlineHelp.enableHelpKey(c, helpID);
        else
            super.decorateComponent(c, row, col);
    }

    private final String lookupLabelKey(int row, int col) {

        String key = null;

        // There is no default branch, so any row outside 0 to 15 returns null, whatever col is.
        switch (row) {

            case 0:
                key = "WAYPOINT_NAME";
                break;

            case 1:
                key = "WAYPOINT_POSITION";
                break;

            case 2:
                key = "WAYPOINT_ROTATION";
                break;

            case 3:
                key = "WAYPOINT_LINKED_TO_CELL";
                break;

            case 4:
                key = "WAYPOINT_SEQUENCE";
                break;

            case 5:
                key = "WAYPOINT_GROUP_ID";
                break;

            case 6:
                key = "WAYPOINT_LEADING_ID";
                break;

            case 7:
                key = "WAYPOINT_TRAILING_ID";
                break;

            case 8:
                key = "WAYPOINT_RACING_OFFSET";
                break;

            case 9:
                key = "WAYPOINT_OVERTAKING_OFFSET";
                break;

            case 10:
                key = "WAYPOINT_TYPE_NEVER_LINK";
                break;

            case 11:
                key = "WAYPOINT_TYPE_OBSTACLE";
                break;

            case 12:
                key = "WAYPOINT_TYPE_GOAL";
                break;

            case 13:
                key = "WAYPOINT_TYPE_FINISH";
                break;

            case 14:
                key = "WAYPOINT_TYPE_NEVER_COMPILE";
                break;

            case 15:
                key= "WAYPOINT_TYPE_SECTOR_NODE";
                break;
        }
        return key;
    }

}
