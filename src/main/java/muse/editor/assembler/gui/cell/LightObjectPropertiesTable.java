/*
 * Shows the properties of light objects in a two-column table of label and value cells, with seven
 * rows fixed by initProperties. initProperties must run before loadData, because loadData writes
 * into column 1 of rows 0 to 6 by index and reuses the colour buffer created there. onModelChanged
 * reloads the rows from the controller's light objects, and getLabelKey maps the same row indexes
 * to online-help keys, which both the cell text and the component decoration use.
 */
package muse.editor.assembler.gui.cell;

import java.awt.Component;

import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.CellTableModel;
import muse.editor.block.LightObject;
import muse.editor.ui.OnlineHelp;
import muse.entity.PropertyInfo;
import muse.util.Log;
import muse.util.TextManager;

// Begin class LightObjectPropertiesTable
public class LightObjectPropertiesTable extends AbstractPropertiesTable {
  /** Buffer reused for the colour of the selected light */
  private float[] colorValues;

  public LightObjectPropertiesTable(String logTag,
                                    PropertiesPanel parent,
                                    AssemblerContext controller,
                                    CellTableModel model) {
    super(logTag, parent, controller, model);
  }

  /** Initializes the cell pairs of the light object properties */
  public void initProperties() {
    // Initialize the temporary buffers
    colorValues = new float[3];

    // Initialize the Data Cells
    CellTableModel table = (CellTableModel)getModel();

    // Rows are added in a fixed order: name 0, type 1, intensity 2, near 3, far 4, colour 5,
    // position 6. loadData and getLabelKey address rows by these indexes, so reordering or
    // inserting a pair here must be mirrored in both.
    try {
      table.addCellPair(
          new CellData(TextManager.translate("worldAssembler",
                                             "PT_NAME_LABEL"), false),
          new CellData(new PropertyInfo("lightObjectName", 
                                        nameRange[0],
                                        nameRange[1],
                                        emptyText), false));

      table.addCellPair(
          new CellData(TextManager.translate("worldAssembler",
                                             "PT_LIGHT_OBJECT_TYPE"), false),
          new CellData(new PropertyInfo("lightObjectType", "OMNI"), false));

      table.addCellPair(
          new CellData(TextManager.translate("worldAssembler",
                                             "PT_LIGHT_OBJECT_INTENSITY"),
                                             false),
          new CellData(new PropertyInfo("lightObjectIntensity", 
                                        floatRange[0],
                                        floatRange[1],
                                        1.0f), false));
      
      table.addCellPair(
          new CellData(TextManager.translate("worldAssembler",
                                             "PT_LIGHT_OBJECT_NEAR"),
                                             false),
          new CellData(new PropertyInfo("lightObjectNear", 
                                        countRange[0],
                                        countRange[1],
                                        83), false));

      table.addCellPair(
          new CellData(TextManager.translate("worldAssembler",
                                             "PT_LIGHT_OBJECT_FAR"), false),
          new CellData(new PropertyInfo("lightObjectFar", 
                                        countRange[0],
                                        countRange[1],
                                        207), false));

      // Add the color cells
      table.addCellPair(
          new CellData(TextManager.translate("worldAssembler",
                                             "PT_LIGHT_OBJECT_COLOR"),
                                             false),
          new CellData(new PropertyInfo("lightObjectColor", vectorBuf2), false)
      );              

      // Add the position cells
      table.addCellPair(
          new CellData(TextManager.translate("worldAssembler",
                                             "PT_POSITION"),
                                             false),
          new CellData(new PropertyInfo("lightObjectPos", vectorBuf1), false)
      );                              
    } catch(Exception e) {
      // A failure is only logged, so pairs added before the failing one stay in the table while
      // the later rows are missing.
      Log.logWarningTaggedException(logTag, "LightObjectPropertiesTable<init>: Invalid PropertyInfo initialization", e);
    }
  }


  /** Called to inform interested views that the model has changed in a material way.
  * Decreases the use count of the event afterwards.
  */
  public void onModelChanged(ModelChangeEvent event) {
    // Only types 80 and 608 trigger a reload, but the use count is decremented for every event,
    // handled or not.
    switch(event.type) {
      case 80:
      case 608:
        {
          loadData(controller.getObjectsOfType(AssemblerObject.TYPE_LIGHT_OBJECT));
        };
      break;
    }
    event.inUse--;
  }

  /** Assigns the specified array of LightObject references to this table */
  public void loadData(Object value) {
    getModel();
    try {
      // A null value returns before any row is touched, so the cells keep the values of the
      // previous load.
      if(value == null) return; // This will happen when no LightObject is selected

      Object[] objects = (Object[])value;
      
      // Only a single object shows its own values; any other length, including an empty array,
      // falls to the placeholder branch.
      if(objects.length == 1) {
        // Alias the object
        LightObject lightObj = (LightObject)objects[0];

        setDefaultString(0, 1, orDefault(lightObj.getDisplayName()));
        setDefaultString(1, 1, lightObj.getLightKind());
        setDefaultFloat(2, 1, lightObj.getIntensity());
        setDefaultInt(3, 1, lightObj.getNear());
        setDefaultInt(4, 1, lightObj.getFar());

        // The buffer is passed to getColour and the returned array replaces the field, so later
        // loads hand that array back in.
        colorValues = lightObj.getColour(colorValues);
        setDefaultFloatArray(5, 1, colorValues);
        
        float[] centroid = lightObj.getCentroid();
        // Without a centroid the position row keeps whatever it held before, for example the
        // previous light's position.
        if(centroid != null) {
          setDefaultFloatArray(6, 1, centroid);
        }
        
      } else {
        // For several objects the cells show dashes, zeros and the inherited buffers vectorBuf2
        // and vectorBuf1 for colour and position, the same buffers initProperties used as their
        // first defaults.
        setDefaultString(0, 1, "-");
        setDefaultString(1, 1, "-");
        setDefaultFloat(2, 1, 0.0f);
        setDefaultInt(3, 1, 0);
        setDefaultInt(4, 1, 0);
        setDefaultFloatArray(5, 1, vectorBuf2);
        setDefaultFloatArray(6, 1, vectorBuf1);
      }
    } catch(Exception e) {
      // An exception stops the load partway, so rows set before it keep their new values while
      // later rows keep the old ones.
      Log.logWarningTaggedException(logTag, "Exception during LightObject load()", e);
    }
  }
  
  /**
   * Returns the online-help key of the cell as its text.
   */
  public String getCellText(int row, int col) {
    // The text is the help key rather than the cell's value, and rows outside 0 to 6 yield null.
    return getLabelKey(row, col);
  }

  /** Decorate the component with online help info. */
  public void decorateComponent(Component comp, int row, int column) {
    String helpKey = getLabelKey(row, column);
    
    // A null key, which getLabelKey returns for any row outside 0 to 6, leaves decoration to the
    // superclass.
    if(helpKey != null) {
      OnlineHelp.enableHelpKey(comp, helpKey);
    } else {
      // Use the default
      super.decorateComponent(comp, row, column);
    }
  }
  
  /**
  * Creates the appropriate online-help key depending on the row. Internal use only.
  */
  private final String getLabelKey(int row, int col) {
    String txaLabelKey = null;
    // Keys depend only on the row, so the label and value cells of a row share one help key.
    switch(row) {
      case 0: txaLabelKey = "LIGHT_OBJECT_NAME"; break;
      case 1: txaLabelKey = "PT_LIGHT_OBJECT_TYPE"; break;
      case 2: txaLabelKey = "PT_LIGHT_OBJECT_INTENSITY"; break;
      case 3: txaLabelKey = "PT_LIGHT_OBJECT_NEAR"; break;
      case 4: txaLabelKey = "PT_LIGHT_OBJECT_FAR"; break;
      case 5: txaLabelKey = "PT_LIGHT_OBJECT_COLOR"; break;
      case 6: txaLabelKey = "LIGHT_OBJECT_POSITION"; break;
    }
    return txaLabelKey;
  }
}
// End class LightObjectPropertiesTable
