package muse.editor.assembler.gui.cell;

import java.awt.Component;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JOptionPane;

import muse.editor.assembler.gui.Assembler;
import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.EntityObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.CellDataFactory;
import muse.editor.assembler.model2.CellTableModel;
import muse.editor.assembler.model2.EntityTemplate;
import muse.editor.ui.OnlineHelp;
import muse.entity.PropertyInfo;
import muse.util.Log;
import muse.util.TextManager;
import muse.util.character.Skin;

// Begin class EntityObjectPropertiesTable
public class EntityObjectPropertiesTable extends AbstractPropertiesTable {

  /** The cell data factory used to produce new cells as necessary */
  private CellDataFactory cellFactory;

  /** Sorted properties of the root template, shown when several objects are selected */
  private Vector sortedProperties;

  private Assembler assembler;

  private String entityTemplateName = null;

  /** True while the table lists the root template properties for several objects */
  private boolean multipleSelected = false;


  public EntityObjectPropertiesTable(String logTag,
                                     PropertiesPanel parent,
                                     AssemblerContext controller,
                                     CellTableModel model,
                                     Assembler assembler) {
    super(logTag, parent, controller, model);

    this.assembler = assembler;

    // Instantiate the cell factory; this factory will create all cells for this panel
    cellFactory = new CellDataFactory((model.getPropertyCount() + 1) * 2);
    loadTemplates();
  }

  /** Caches all template properties locally for use with non-core mode. */
  private void loadTemplates() {
    // Locate the root template
    Vector templates = assembler.getTemplateList();
    sortedProperties = new Vector(20, 10);

    EntityTemplate template = null;
    for(int i=0; i < templates.size(); i++) {
      template = (EntityTemplate) templates.elementAt(i);
      if(template.getName4().equals("Object"))
        break;
        // This line is reached only when the name did not match. After the loop, template is
        // either the one named "Object" or null, and with no such template the multi-selection
        // view is empty.
        template = null;
    }

    // Now collect all properties of the root template
    if(template != null) {
      // This EntityObject exists only to enumerate the template's core properties.
      Enumeration e = new EntityObject(template, "xdummyx").getCorePropertyInfoList();

      while(e.hasMoreElements()) {
        PropertyInfo pi = (PropertyInfo)e.nextElement();
        // remove the base EntityTemplate-specific properties
        if(pi.getName().equals("name") || pi.getName().equals("cell"))
          continue;

        sortedProperties.add(pi);
      }
      // The list is sorted once, at construction. Its elements must be mutually Comparable or the
      // sort throws ClassCastException.
      Collections.sort(sortedProperties);
    }
  }


  /** Called to inform interested views that the model has changed in a material way.
    * Decreases the use count of the event afterwards.
  */
  public void onModelChanged(ModelChangeEvent event) {
    switch(event.type) {
      case 40:
      case 604:
      case 650:
      case 10001:
      {
        loadData(controller.getObjectsOfType(AssemblerObject.TYPE_ENTITY));
      };
      break;
    }
    // The use count drops for every event, handled or not.
    event.inUse--;
  }

  /** Assigns the specified array of EntityObject references to this table */
  public void loadData(Object value) {
    CellTableModel table = (CellTableModel)getModel();
    try {
      // The open editor is removed first so it does not stay attached to a row that is cleared
      // next.
      if(isEditing()) removeEditor();

      // Clearing and releasing happen before the null check, so an empty selection leaves an empty
      // table and no template name for help keys.
      table.clearRows();
      cellFactory.releaseAll();
      entityTemplateName = null;
      multipleSelected = false;

      if(value == null) return; // This will happen when no EntityObject is selected

      Object[] objects = (Object[])value;
      if(objects == null) return;

      // An empty array takes the multi-selection path and shows the root template properties.
      if(objects.length == 1) {
        // Alias the object
        EntityObject entity = (EntityObject)objects[0];
        entityTemplateName = entity.getTemplateName();

        // Place the name into the upper left hand corner of the panel.
        // Note: This value will be labeled as "Name"
        CellData label = cellFactory.create(
            TextManager.translate("worldAssembler", "PT_NAME_LABEL"), false);
        PropertyInfo nameInfo = entity.getPropertyInfo("name");
        // The name pair is always row 0, which getLabelKey maps to the name help key in both
        // modes.
        table.addCellPair(label, cellFactory.create(nameInfo, true));

        Enumeration propEnum;

        // If core mode is disabled
        if(!parent.isCoreSelected()) {
          // Use the entity's own property list
          propEnum = entity.getPropertyInfoList();
        } else {
          // Class name of the underlying entity
          String clsName = entity.getEntity().getClass().getName();

          // Show the template name when the parent template is the entity's own template,
          // otherwise the name of the parent template
          if(entity.getParentTemplate() == entity.getTemplate()) {           
            // In core mode rows 1 to 3 are parent template, class name and entity id, in the order
            // getLabelKey assumes.
            table.addCellPair(
                cellFactory.create(TextManager.translate("worldAssembler",
                                   "PT_ENTITY_OBJECT_PARENT_TEMPLATE"), false),
                cellFactory.create(entityTemplateName, false)
            );
          } else {
            table.addCellPair(
                cellFactory.create(TextManager.translate("worldAssembler",
                                   "PT_ENTITY_OBJECT_PARENT_TEMPLATE"), false),
                cellFactory.create(entity.getParentTemplate().getName4(), false)
            );
          }
          

          table.addCellPair(
              cellFactory.create(TextManager.translate("worldAssembler",
                                 "PT_ENTITY_CLASSNAME"), false),
              cellFactory.create(clsName, false)
          );

          table.addCellPair(
              cellFactory.create(TextManager.translate("worldAssembler",
                                 "PT_ENTITY_OBJECT_ENTITY_ID"), false),
              cellFactory.create(String.valueOf(entity.getEntityId()), false)
          );

          // All core properties
          propEnum = entity.getCorePropertyInfoList();
        }

        // Add the remaining properties; the cell property is read-only
        while(propEnum.hasMoreElements()) {
          PropertyInfo result = (PropertyInfo)propEnum.nextElement();
          
          // Skip the name column, it is handled previously
          if(result.getName().equals("name"))
            continue;

          if(result.getName().equals("cell")) {
            // Build the cell pair
            table.addCellPair(
                cellFactory.create(result.getName(), false),
                cellFactory.create(result, false)
            );
          } else {
            table.addCellPair(
                cellFactory.create(result.getName(), false),
                cellFactory.create(result, true)
            );
          }
        }

      } else {
        // Multiple selection: show the root template properties
        multipleSelected = true;
        for(int i=0; i < sortedProperties.size(); i++) {
          PropertyInfo pi = (PropertyInfo)sortedProperties.elementAt(i);
          table.addCellPair(
              cellFactory.create(pi.getName(), false),
              cellFactory.create(pi, true)
          );
        }
      }
    } catch(Exception e) {
      Log.logWarningTaggedException(logTag, "Exception during EntityObject updateGui()", e);
    }
  }

  /** Applies the edited property to the specified array of EntityObjects */
  public void saveData(Object value) {
    try {
      if(value == null) return;

      Object[] objects = (Object[])value;
      CellTableModel table = (CellTableModel)getModel();

      if(objects != null) {
        // The edited property carries the new value, and its name selects each entity's own
        // PropertyInfo to receive it.
        PropertyInfo changed = (PropertyInfo)editingCell.getValue();
        if(objects.length == 1) {
          EntityObject entity = (EntityObject)objects[0];
          PropertyInfo original = entity.getPropertyInfo(changed.getName());
          
          // With one object, skin and collision type go through their checks and return, so the
          // plain setProperty below never runs for them.
          if(changed.getName().equals("skin")) {
            applySkin(entity, original, changed);
            return;
          }

          if(changed.getName().equals("collisionType")) {
            applyCollisionType(entity, original, changed);
            return;
          }
          // Apply the change
          entity.setProperty(original, changed);
        } else {
          // Apply the change to every entity; vector properties are applied as offsets
          for(int i=0; i < objects.length; i++) {
            EntityObject entity = (EntityObject)objects[i];
            PropertyInfo original = entity.getPropertyInfo(changed.getName());
            
            // Special case, it is possible to apply skins to multiple EntityObjects at once
            if(changed.getName().equals("skin")) {
              // Collision type has no special case here, so with several objects it is applied
              // without the skin confirmation.
              applySkin(entity, original, changed);
            } else if(original.getName().equals("position")) {
              // Here the delta is computed for a vector composed of more than one value
              int[] myVec = changed.getDefaultAsArrayInt();
              // Position and rotation are added as offsets. An entity at (10, 0, 5) with an edited
              // value of (2, 0, -1) gets (12, 0, 4), and the buffer is refilled for each entity.
              int[] dstVec = original.getDefaultAsArrayInt();
              
              // Overwrite the default values
              vectorBuf3[0] = dstVec[0] + myVec[0];
              vectorBuf3[1] = dstVec[1] + myVec[1];
              vectorBuf3[2] = dstVec[2] + myVec[2];
              
              entity.setPropertyVector(original, vectorBuf3);
            } else if(original.getName().equals("rotation")) {
              // Rotation uses the same per-component sum, in floats.
              float[] myVec = changed.getDefaultAsArrayFloat();
              float[] dstVec = original.getDefaultAsArrayFloat();
              
              // Overwrite the default values
              vectorBuf4[0] = dstVec[0] + myVec[0];
              vectorBuf4[1] = dstVec[1] + myVec[1];
              vectorBuf4[2] = dstVec[2] + myVec[2];
              
              entity.setPropertyVector(original, vectorBuf4);
            } else {
              entity.setProperty(original, changed);
            }
          }

          // If it is a vectorial field, reset the offsets
          if(changed.getType() == 4) {
            // Once all entities are updated, the edited value is set back to vectorBuf1 here, or
            // to vectorBuf2 for type 5, so the cell no longer holds the offset just applied.
            changed.setDefault(vectorBuf1);
          } else
          if(changed.getType() == 5) {
            changed.setDefault(vectorBuf2);
          }
        }
      }
    } catch(Exception e) {
      Log.logWarningTaggedException(logTag, "EntityObjectPropertiesTable.save: Error saving EntityObject props", e);
    }
  }

  /** Commit any values in transition to the cells. */
  public void commitValues() {
    // Saves against the same selection, fetched with type 7, that onModelChanged loads from.
    saveData(controller.getObjectsOfType(AssemblerObject.TYPE_ENTITY));
  }

  private void applySkin(EntityObject entity, PropertyInfo lastSelected, PropertyInfo changed) {
    // Nothing happens unless both properties are the skin and the chosen skin differs from the
    // entity's current one.
    if(changed.getName().equals("skin") && lastSelected.getName().equals("skin")) {
      // Check for skin reassignment
      if(!entity.getPropertyString("skin").equals(changed.getDefaultAsString())) {
        // If <none> was selected then instead remove the skin
        if(changed.getDefaultAsString().equals("<none>")) {
          entity.setProperty(lastSelected, (String)null);
        } else {
          // Verify that the exact collision type is appropriate for the skin
          PropertyInfo collision = entity.getPropertyInfo("collisionType");
          // The prompt only appears when the entity has a collisionType of 4 and the skin type is
          // 1 or 2. Otherwise the skin is applied directly, and with several objects the prompt
          // can appear once per matching entity.
          if(collision != null && collision.getDefaultAsInt() == 4) {
            // Fetch the skin from the assets cache
            Skin requiredSkin = controller.getSkinManager().getSkin(changed.getDefaultAsString());
            if(requiredSkin.getType() == Skin.TYPE_SHAPE
            || requiredSkin.getType() == Skin.TYPE_BONE) {
              
              // If the user declines, revert the edit
              if(JOptionPane.showConfirmDialog(this,
                                               TextManager.translate("worldAssembler",
                                                                     "DLG_SKIN_EXACT_TYPE"),
                                               TextManager.translate("worldAssembler" ,
                                                                     "DLG_WARNING"),
                                                                     JOptionPane.YES_NO_OPTION,
                                                                     JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                
                parent.getDetailPanel().resetPreviousValue();

                // Return early, leaving the last skin property untouched
                return;
              }
            }
          }

          // Apply the new skin
          entity.setProperty(lastSelected, changed);
        }
      }
    }
  }

  /** Applies a collision type change, asking for confirmation when exact collision is chosen for a skin of type 1 or 2 */
  private void applyCollisionType(EntityObject entity, PropertyInfo lastSelected, PropertyInfo changed) {
    // This guards the same pair as applySkin, skin type 1 or 2 with collision value 4, from the
    // collision side. Every other case, including an entity without a skin, is applied directly.
    if(changed.getName().equals("collisionType") && lastSelected.getName().equals("collisionType")) {
      Skin currentSkin = entity.getEntity().getSkin();
      int newType = changed.getDefaultAsInt();

      // Without a skin there is nothing to check
      if(currentSkin != null) {
        // If exact collision is selected, then verify that it is not an invalid
        // combination
        if((currentSkin.getType() == Skin.TYPE_SHAPE
               || currentSkin.getType() == Skin.TYPE_BONE)
               && newType == 4) {

          // If the user declines, revert the edit
          if(JOptionPane.showConfirmDialog(this,
                                           TextManager.translate("worldAssembler",
                                                                 "DLG_SKIN_EXACT_TYPE"),
                                           TextManager.translate("worldAssembler",
                                                                 "DLG_WARNING"),
                                                                 JOptionPane.YES_NO_OPTION,
                                                                 JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {

            entity.setProperty(lastSelected, changed);

          } else {
            parent.getDetailPanel().resetPreviousValue();
          }

        } else {
          entity.setProperty(lastSelected, changed);
        }
      } else {
        entity.setProperty(lastSelected, changed);
      }
    }
  }

  /**
  * Creates the appropriate online-help key depending on row & col. Internal use only.
  * Used here to disambiguate key lookup between core & non-core properties display.
  */
  private final String getLabelKey(int row, int col) {
    String txaLabelKey = null;
    
    // The label column holds a String and the value column a PropertyInfo; either way the key
    // comes from the shown name.
    CellData cell = (CellData)getModel().getValueAt(row, col);
    String itemName = null;
    if(cell.getValue() instanceof String)
      itemName = cell.toString();
    else
      itemName = ((PropertyInfo)cell.getValue()).getName();

    // In core mode rows 1 to 3 carry fixed keys that match the rows loadData adds there.
    if(multipleSelected) txaLabelKey = itemName;
    else if(parent.isCoreSelected()) {
      if(row == 0) txaLabelKey = "ENTITY_NAME";
      else
        if(row == 1)txaLabelKey = "PT_ENTITY_OBJECT_PARENT_TEMPLATE";
        else
          if(row == 2) txaLabelKey = "PT_ENTITY_CLASSNAME";
          else
            if(row == 3) txaLabelKey = "PT_ENTITY_OBJECT_ENTITY_ID";
            else
              txaLabelKey = itemName;
    } else {
      // Outside core mode later rows join the template name and item name with an underscore, so
      // template Door and item speed give Door_speed. Without a template name the item name alone
      // is used.
      if(row == 0) txaLabelKey = "ENTITY_NAME";
      else {
        // Prefix the item name with the template name
        if(entityTemplateName != null)
          txaLabelKey = entityTemplateName + "_" + itemName;
        else
          txaLabelKey = itemName;
      }
    }

    return txaLabelKey;
  }


  /**
   * Returns the online-help key of the cell as its text.
   */
  public String getCellText(int row, int col) {
    return getLabelKey(row, col);
  }

  /** Decorate the component with online help info. */
  public void decorateComponent(Component comp, int row, int column) {
    String helpKey = getLabelKey(row, column);
    
    if(helpKey != null) {
      OnlineHelp.enableHelpKey(comp, helpKey);
    } else {
      // Use the default
      super.decorateComponent(comp, row, column);
    }
  }
}
// End class EntityObjectPropertiesTable
