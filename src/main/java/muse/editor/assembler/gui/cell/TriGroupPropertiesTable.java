/*
 * Shows a triangle group's name, triangle count, linked cell name and collision flag as four
 * label/value rows. onModelChanged reloads them from the controller's triangle-group objects on
 * event type 607, and commitValues saves back to that same query. For exactly one group the rows
 * show its values; for any other count the name and link show "-" and the count is the total over
 * all groups. Only the name and collision flag are saved, and only for a single group. Row indices
 * 0 to 3 are shared by initProperties, loadData, saveData and getTriGroupKey.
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
import muse.editor.block.TriGroup;
import muse.editor.ui.OnlineHelp;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TextManager;

public class TriGroupPropertiesTable extends AbstractPropertiesTable
{
  public TriGroupPropertiesTable( String name,
    PropertiesPanel pdp,
    AssemblerContext controller,
    CellTableModel dataModel )
  {
    super( name, pdp, controller, dataModel );
  }

  
  public void initProperties()
  {
    CellTableModel dataModel = (CellTableModel)getModel();
    
    Exception propertyException = null;
    PropertyInfo triGroupTriCount = null;
    
    try
    {
      dataModel.addCellPair( 
        new CellData(
          TextManager.translate( "worldAssembler", "PT_NAME_LABEL" ),
          false ), 
          new CellData(
            new PropertyInfo( "triGroupName",
              nameRange[0],
              nameRange[1], 
              emptyText ), true ) );
      
      // The count cell is built with false, like the link row, and saveData never writes either of
      // them back.
      triGroupTriCount = new PropertyInfo( "triGroupTriCount",
        countRange[0], countRange[1], 0 );
      
      dataModel.addCellPair( 
        new CellData(
          TextManager.translate( "worldAssembler", 
              "PT_TRIGROUP_TRICOUNT" ), 
          false ), 
          new CellData( triGroupTriCount, false ) );
      
      dataModel.addCellPair( 
        new CellData(
          TextManager.translate( "worldAssembler", "LINKED_TO_CELL" ),
          false ), 
          new CellData(
          new PropertyInfo( "triGroupLinkCell",
            nameRange[0], nameRange[1], emptyText ), false ) );
      
      // Collision starts as true and is row index 3, which loadData and saveData address directly.
      dataModel.addCellPair( 
        new CellData(
          TextManager.translate( "worldAssembler", "COLLISION_ENABLED" ),
          false ), 
          new CellData(
          new PropertyInfo( "isCollisionEnabled",
          true ), true ) );
    }
    catch( Exception e )
    {
      propertyException = e;
    }

    if( propertyException != null )
    {
      Log.logWarningTaggedException( logTag,
        "TriGroupPropertiesTable<init>: Invalid PropertyInfo initialization",
        propertyException );
    }
  }
  
  public void onModelChanged( ModelChangeEvent pdce )
  {
    int type = pdce.type;

    switch( type )
    {
      case 607:
        Object selectedGroups = controller.getObjectsOfType(AssemblerObject.TYPE_TRI_GROUP );
        loadData( selectedGroups );
        break;
      default:
        break;
    }
    
    // inUse is decremented for every event, whether or not its type is handled here.
    pdce.inUse--;

    return;
  }
  
  public void loadData( Object obj )
  {
    String groupName = "";
    TableModel tableModel = getModel();
    TriGroup firstGroup = null;
    Exception loadException = null;
    Object[] selectedGroups = null;
    int globalTriCount = 0;
    PropertyInfo propertyItem = null;
    CellData dataItem = null;
    
    // load and set selected triGroups' properties
    try
    {
      // A null value returns before any row changes; an empty array takes the multiple-selection
      // branch and shows a count of 0.
      if( obj == null )
      {
          return;
      }

      selectedGroups = (Object[])obj;
      if( selectedGroups == null )
      {
          return;
      }

      if( selectedGroups.length == 1 )    // single selection mode
      {
        firstGroup = (TriGroup)selectedGroups[0];
      
        // set 'triGroup name' property cell
        groupName = orDefault( firstGroup.getName4() );
        
        // The name default is set on the cell's PropertyInfo and stored back with true; the
        // multiple branch stores "-" with false.
        dataItem = (CellData)tableModel.getValueAt( 0, 1 );
        propertyItem = (PropertyInfo)dataItem.getValue();
        propertyItem.setDefault( groupName );
        dataItem.setValue( propertyItem, true );
        
        setDefaultInt( 
          1, 1, firstGroup.getTriangleCount() );
        // getAliases must return at least one entry; an empty array throws, is caught and logged,
        // and the collision row keeps its old value.
        String[] linkAlias = firstGroup.getAliases();
        setDefaultString( 2, 1, linkAlias[0] );
        
        // propertyItem is read here only for the debug print; the row itself is set by
        // setDefaultBoolean.
        propertyItem = (PropertyInfo)((CellData)tableModel.getValueAt( 3, 1 )).getValue();
        boolean enabled = firstGroup.isCollisionEnabled();
        DebugLog.debugPrint( "property="+propertyItem+" coll="+enabled );
        setDefaultBoolean( 3, 1, enabled );
      }
      else    // multiple selection
      {
        // The collision row is not touched in this branch, so it keeps the value from the previous
        // load.
        dataItem = (CellData)tableModel.getValueAt( 0, 1 );
        propertyItem = (PropertyInfo)dataItem.getValue();
        propertyItem.setDefault( "-" );
        dataItem.setValue( propertyItem, false );
        
        // sum the triangle counts of all selected groups
        globalTriCount = 0;
        // Example: groups with 120 and 80 triangles show 200. Each element must be a TriGroup, or
        // the cast throws and the link row is not reset to "-".
        for( int i = 0 ; i < selectedGroups.length ; ++i ) 
        {
          globalTriCount += ((TriGroup)selectedGroups[i]).getTriangleCount();
        }
        
        setDefaultInt( 
          1, 1, globalTriCount );
        
        setDefaultString( 2, 1, "-" );
      }       
    }
    catch( Exception e )
    {
      loadException = e;
    }

    if( loadException != null )
    {
      Log.logWarningTaggedException( logTag,
        "Exception during TriGroup load",
        loadException );
    }
  }
  
  public void saveData( Object obj )
  {
    Object[] selectedGroups = null;
    TriGroup firstGroup = null;
    Exception saveException = null;
    TableModel  tableModel = null;
    
    try
    {
      if( obj != null )
      {
        selectedGroups = (Object[])obj;
        firstGroup = null;
        tableModel = getModel();
             
        // Only a single group is saved; with several or none nothing is written.
        if( selectedGroups.length==1 )
        {
          firstGroup = (TriGroup)selectedGroups[ 0 ];
          firstGroup.setName( ((CellData)tableModel.getValueAt( 
            0, 1 )).toString() );
          
          CellData collisionCell = 
            (CellData)tableModel.getValueAt( 3, 1 );
          DebugLog.debugPrint( "enable collision=" + collisionCell.toString() );
          // The flag is parsed from the cell's text by the Boolean(String) constructor: "true" in
          // any letter case gives true, and any other text, such as "yes", gives false.
          Boolean doCollision = new Boolean(collisionCell.toString());
          firstGroup.setCollisionEnabled( doCollision );
        }
      }
    }
    catch( Exception e)
    {
      saveException = e;
    }
    
    if( saveException != null )
    {
      Log.logWarningTaggedException( logTag,
        "TriGroupPropertiesTable.save: Error saving TriGroup properties",
        saveException );
    }
  }
  
  public void commitValues()
  {
     saveData( controller.getObjectsOfType(AssemblerObject.TYPE_TRI_GROUP ) );
  }
  
  public String getCellText( int row, int column )
  {
    // Returns the row's help-key tag rather than the displayed value.
    return getTriGroupKey( row, column );
  }
  
  public void decorateComponent( Component component, int row, int column )
  {
    String propertyKey = getTriGroupKey( row, column );

    if( propertyKey != null )
    {
      OnlineHelp.enableHelpKey( component, propertyKey );
    }
    else
    {
      super.decorateComponent( component, row, column );
    }
  }
  
  /**
   * The column is ignored. Only rows 0 to 2 have help keys, so the collision row and any higher
   * row get null, and decorateComponent falls back to the inherited decoration.
   */
  private final String getTriGroupKey( int row, int column )
  {
    String tag = null;

    switch( row )
    {
      case 0:
        tag = "TRIGROUP_NAME";
        break;

      case 1:
        tag = "PT_TRIGROUP_TRICOUNT";
        break;

      case 2:
        tag = "TRIGROUP_LINKED_TO_CELL";
        break;
      
      default:
        break;
    }

    return tag;
  }
}
