/*
 * Shows a portal's name, center position, two linked cell names and a flip-normal flag as five
 * label/value rows. onModelChanged reloads them from the controller's portal objects on event
 * types 15 and 600, and commitValues saves back to that same query. With exactly one portal the
 * rows show its values; with any other count they show "-" placeholders and a reset position. Only
 * the name and flip flag are written back, and only for a single portal. Row indices 0 to 4 are
 * shared by initProperties, loadData, saveData and getPropertyKey.
 */
package muse.editor.assembler.gui.cell;

import java.awt.Component;

import javax.swing.table.TableModel;

import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.Portal;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.CellTableModel;
import muse.editor.ui.OnlineHelp;
import muse.entity.PropertyInfo;
import muse.util.Log;
import muse.util.TextManager;

public class PortalPropertiesTable extends AbstractPropertiesTable
{

  public PortalPropertiesTable( String name, PropertiesPanel pdp,
    AssemblerContext controller, CellTableModel dataModel )
  {
    super( name, pdp, controller, dataModel );
  }

  @Override
  public void initProperties()
  {
    CellTableModel dataModel = (CellTableModel) getModel();

    Exception propertyException = null;

    try
    {
      // The position and both link rows are built with false like the label cells, and saveData
      // never writes them back; the name and flip rows use true.
      dataModel.addCellPair( 
        new CellData( TextManager.translate( "worldAssembler", "PT_NAME_LABEL" ),
          false ),
        new CellData( new PropertyInfo( "portalName",
            nameRange[0], nameRange[1], emptyText ), true ) );

      // The position row starts from vectorBuf2, the same array loadData uses to reset the
      // position when more than one portal is loaded.
      dataModel.addCellPair( 
        new CellData( TextManager.translate( "worldAssembler", "PT_POSITION" ),
          false ),
        new CellData( new PropertyInfo( "portalPos",
            vectorBuf2), false ) );

      dataModel.addCellPair( 
        new CellData( TextManager.translate( "worldAssembler", "LINKED_TO_CELL" ),
          false ),
        new CellData( new PropertyInfo( "portalLinkCell1",
            nameRange[0], nameRange[1], emptyText ), false ) );

      dataModel.addCellPair( 
        new CellData( TextManager.translate( "worldAssembler", "LINKED_TO_CELL" ),
          false ),
        new CellData( new PropertyInfo( "portalLinkCell2",
            nameRange[0], nameRange[1], emptyText ), false ) );

      dataModel.addCellPair( 
        new CellData( TextManager.translate( "worldAssembler", 
              "FLIP_PORTAL_NORMAL" ), false ),
        new CellData( new PropertyInfo(
            "flipPortalNormal", false ), true ) );
    }
    catch( Exception e )
    {
      propertyException = e;
    }

    if( propertyException != null )
    {
      Log.logWarningTaggedException( logTag,
        "PortalPropertiesTable<init>: Invalid PropertyInfo initialization",
        propertyException );
    }
  }

  @Override
  public void onModelChanged( ModelChangeEvent pdce )
  {
    int type = pdce.type;

    switch( type )
    {
      // Either event type triggers a reload from the portal objects the controller returns at that
      // moment.
      case 15:
      case 600:
        Object selectedPortals = controller
          .getObjectsOfType(AssemblerObject.TYPE_PORTAL );
        loadData( selectedPortals );
      default:
        break;
    }

    // inUse is decremented for every event, whether or not its type is handled here.
    pdce.inUse--;

    return;
  }

  public void loadData( Object obj )
  {
    String portalName = "";
    TableModel tableModel = getModel();
    float[] positionArray = null;
    String[] linkArray = null;
    Exception loadException = null;
    CellData dataItem = null;
    PropertyInfo propertyItem = null;
    Portal firstPortal = null;

    try
    {

      // obj is cast to an Object[] of Portal entries; null returns before any row changes.
      if( obj == null )
      {
        return;
      }

      Object[] selectedPortals = ( Object[] ) obj;

      // Exactly one element takes the single branch; an empty array, like two or more, takes the
      // placeholder branch.
      if( selectedPortals.length == 1 )    // single selection mode
      {
        firstPortal = (Portal) selectedPortals[0];

        // initialize 'portal name' property
        portalName = orDefault( firstPortal.getName4() );

        dataItem = (CellData)tableModel.getValueAt( 0, 1 );
        propertyItem = (PropertyInfo)dataItem.getValue();
        // The name default is set on the cell's PropertyInfo and then stored back with true; the
        // placeholder branch stores with false instead.
        propertyItem.setDefault( portalName );
        dataItem.setValue( propertyItem, true );

        // initialize 'center position' property
        positionArray = firstPortal.getCenter();

        // A null center leaves the position row with its previous values.
        if( positionArray != null )
        {
          setDefaultFloatArray( 1, 1, positionArray );
        }

        // initialize 'linked to' properties
        linkArray = firstPortal.getAliases();
        // getAliases must return at least two entries; a shorter array throws, which is caught
        // below and leaves the flip row unloaded.
        setDefaultString( 2, 1, linkArray[0] );
        setDefaultString( 3, 1, linkArray[1] );
      
      // initialize 'flip' property
        dataItem = (CellData) tableModel.getValueAt( 4, 1 );
        propertyItem = (PropertyInfo)dataItem.getValue();
        propertyItem.setDefault( new Boolean( firstPortal.isFlipNormal() ) );
        dataItem.setValue( propertyItem, true );
      }
      else    // multiple selection
      {
        // portal name
        dataItem = (CellData)tableModel.getValueAt( 0, 1 );
        propertyItem = (PropertyInfo)dataItem.getValue();
        // Each row gets a placeholder: "-" for the name and both links, the vectorBuf2 values for
        // the position and false for the flip, since no single portal's values apply.
        propertyItem.setDefault( "-" );
        dataItem.setValue( propertyItem, false );

        // position
        setDefaultFloatArray( 1, 1, vectorBuf2 ); //reset position.

        // dest
        setDefaultString( 2, 1, "-" );
        setDefaultString( 3, 1, "-" );

        // flip normal
        dataItem = (CellData) tableModel.getValueAt( 4, 1 );
        propertyItem = (PropertyInfo)dataItem.getValue();
        propertyItem.setDefault( new Boolean( false ) );
        dataItem.setValue( propertyItem, false );
      }
    }
    catch( Exception e )
    {
      loadException = e;
    }

    if( loadException != null )
    {
      Log.logWarningTaggedException( logTag,
        "Exception during Portal load()",
        loadException );
    }
  }

  public void saveData( Object obj )
  {
    Exception saveException = null;
    Object[] selectedPortals = null;
    Portal firstPortal = null;

    try
    {
      if( obj != null )
      {
        selectedPortals = ( Object[] ) obj;
        firstPortal = null;
        TableModel tableModel = getModel();

        // Only a single portal is saved; with several or none, the edits in the name and flip rows
        // are not written to any portal.
        if( selectedPortals.length == 1 )
        {
          firstPortal = (Portal)selectedPortals[0];
          // The name comes from the value cell's toString and the flag from getBooleanValue; if
          // setName throws, the flag is not saved.
          firstPortal.setName( ((CellData)tableModel.getValueAt( 0, 1 )).toString() );
          firstPortal.setFlipNormal( 
            ((CellData)tableModel.getValueAt( 4, 1 )).getBooleanValue() );
        }
      }
    }
    catch( Exception e )
    {
      saveException = e;
    }

    if( saveException != null )
    {
      Log.logWarningTaggedException( logTag,
        "PortalPropertiesTable.save: Error saving Portal properties", saveException );
    }
  }

  @Override
  public void commitValues()
  {
    // Uses the same controller query as onModelChanged, so edits go to whichever portals it
    // returns at commit time.
    saveData( controller.getObjectsOfType(AssemblerObject.TYPE_PORTAL ) );
  }

  @Override
  public String getCellText( int row, int column )
  {
    // Returns the row's help-key tag rather than the displayed value.
    return getPropertyKey( row, column );
  }

  @Override
  public void decorateComponent( Component component, int row, int column )
  {
    String propertyKey = getPropertyKey( row, column );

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
   * The column is ignored. Rows 0 to 3 use help keys that differ from the translation keys in
   * initProperties, row 4 reuses FLIP_PORTAL_NORMAL, and any other row returns null.
   */
  private final String getPropertyKey( int row, int column )
  {
    String tag = null;

    switch( row )
    {
      case 0:
        tag = "PORTAL_NAME";
        break;

      case 1:
        tag = "PORTAL_POSITION";
        break;

      case 2:
        tag = "PORTAL_LINKED_TO_CELL_A";
        break;

      case 3:
        tag = "PORTAL_LINKED_TO_CELL_B";
        break;

      case 4:
        tag = "FLIP_PORTAL_NORMAL";
        break;
      default:
        break;
    }

    return tag;
  }
}
