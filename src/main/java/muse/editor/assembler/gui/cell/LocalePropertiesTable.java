/*
 * Shows and edits a locale's name, ID, channel name, channel topic and meta-world name as five
 * label/value rows of the table model. initProperties builds the rows once. onModelChanged reloads
 * them from the controller's current locale when event type 25 arrives, and commitValues writes
 * them back through saveData. Row indices 0 to 4 are fixed across initProperties, loadData,
 * saveData and getLocaleKey, so adding or reordering a row means changing all four together.
 * Errors inside the setup, load and save methods are caught and logged as warnings rather than
 * thrown.
 */
package muse.editor.assembler.gui.cell;

import java.awt.Component;

import javax.swing.table.TableModel;

import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.CellTableModel;
import muse.editor.block.LocaleInfo;
import muse.editor.ui.OnlineHelp;
import muse.entity.PropertyInfo;
import muse.util.Log;
import muse.util.TextManager;

public class LocalePropertiesTable extends AbstractPropertiesTable
{
  public LocalePropertiesTable( String name,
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
    
    // Each value cell takes its limits from the inherited ranges. If one PropertyInfo constructor
    // throws, the rows added before it stay and the later ones are never added; the exception is
    // only logged below.
    try
    {
      // locale name
      dataModel.addCellPair(
        new CellData(
          TextManager.translate( "worldAssembler", "PT_LOCALE_NAME_LABEL" ),
          false ),
        new CellData(
          new PropertyInfo( "localeName",
            nameRange[0], nameRange[1], emptyText ),
          true ) );
      
      // locale ID
      dataModel.addCellPair(
        new CellData(
          TextManager.translate( "worldAssembler", "PT_LOCALE_ID_LABEL" ),
          false ),
        new CellData(
          new PropertyInfo( "localeID",
            countRange[0], countRange[1], 0 ),
          true ) );
      
      // channel name
      dataModel.addCellPair(
        new CellData(
          TextManager.translate( "worldAssembler", "PT_CHANNEL_NAME_LABEL" ),
          false ),
        new CellData(
          new PropertyInfo( "localeChannelName",
            textRange[0], textRange[1], emptyText ),
          true ) );
      
      // channel topic
      dataModel.addCellPair(
        new CellData(
          TextManager.translate( "worldAssembler", "PT_CHANNEL_TOPIC_LABEL" ),
          false ),
        new CellData(
          new PropertyInfo( "localeChannelTopic",
            textRange[0], textRange[1], emptyText ),
          true ) );
       
      // metaworld name
      dataModel.addCellPair(
        new CellData(
          TextManager.translate( "worldAssembler", "PT_METAWORLD_NAME" ),
          false ),
        new CellData(
          new PropertyInfo( "localeMetaWorldName",
            nameRange[0], nameRange[1], emptyText ),
          true ) );
    }
    catch( Exception pve )
    {
      propertyException = pve;
    }
    
    if( propertyException != null )
    {
      Log.logWarningTaggedException( logTag,
        "LocalePropertiesTable<init>: Invalid PropertyInfo initialization",
        propertyException );
    }
  }
  
  public void onModelChanged( ModelChangeEvent pdce )
  {
    int type = pdce.type;

    switch( type )
    {
      case 25:
        loadData( controller.getLocale() );
        break;
      default:
        break;
    }
    
    // inUse is decremented for every event, whether or not its type is handled here.
    pdce.inUse--;

    return;
  }

  public void commitValues()
  {
    saveData( controller.getLocale() );
  }
  
  public void loadData( Object obj )
  {
    Exception propertyException = null;

    try
    {
      // A null locale leaves the rows unchanged. Strings pass through orDefault before display
      // while the int ID is set directly; a failure midway leaves later rows with their previous
      // values.
      if( obj != null )
      {
        LocaleInfo zoneInfo = (LocaleInfo)obj;

        setDefaultString( 0, 1, orDefault( zoneInfo.localeName ) );

        setDefaultInt( 1, 1, zoneInfo.localeId );

        setDefaultString( 2, 1, orDefault( zoneInfo.channelName ) );

        setDefaultString( 3, 1, orDefault( zoneInfo.channelTopic ) );

        setDefaultString( 4, 1, orDefault( zoneInfo.getMetaWorldName() ) );
      }
    }
    catch( Exception e )
    {
      propertyException = e;
    }

    if( propertyException != null )
    {
      Log.logWarningTaggedException( logTag,
        "load: Error loading LocaleInfo props",
        propertyException );
    }
  }

  public void saveData( Object obj )
  {
    Exception saveException = null;
    TableModel tableModel = null;

    try
    {
      if( obj != null )
      {
        LocaleInfo zoneInfo = (LocaleInfo)obj;

        // Strings are read with toString and the ID with getIntValue from the value cells in
        // column 1; a failed read stops the copy there, so fields before it are updated and later
        // ones keep their old values.
        tableModel = getModel();

        // save new values
        zoneInfo.localeName = ((CellData)tableModel.getValueAt( 0, 1 )).toString();
        zoneInfo.localeId = ((CellData)tableModel.getValueAt( 1, 1 )).getIntValue();
        zoneInfo.channelName = ((CellData)tableModel.getValueAt( 2, 1 )).toString();
        zoneInfo.channelTopic = ((CellData)tableModel.getValueAt( 3, 1 )).toString();
        zoneInfo.setMetaWorldName(
          ((CellData)tableModel.getValueAt( 4, 1 )).toString() );
      }
    }
    catch( Exception e )
    {
      saveException = e;
    }

    if( saveException != null )
    {
      Log.logWarningTaggedException( logTag,
        "save: Error saving LocaleInfo props",
        saveException );
    }
  }
  
  public String getCellText( int row, int column )
  {
    // Returns the row's help-key tag rather than the displayed value; rows outside 0 to 4 give
    // null.
    return getLocaleKey( row, column );
  }
  
  public void decorateComponent( Component component, int row, int column )
  {
    // Rows with a tag get it as their online-help key; any other row falls back to the inherited
    // decoration.
    String propertyKey = getLocaleKey( row, column );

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
   * The column is ignored; only the row picks the tag, and rows 0 to 4 map to the same keys used
   * as translation labels in initProperties.
   */
  private final String getLocaleKey( int row, int column )
  {
    String tag = null;

    switch( row )
    {
      case 0:
        tag = "PT_LOCALE_NAME_LABEL";
        break;

      case 1:
        tag = "PT_LOCALE_ID_LABEL";
        break;

      case 2:
        tag = "PT_CHANNEL_NAME_LABEL";
        break;
        
      case 3:
        tag = "PT_CHANNEL_TOPIC_LABEL";
        break;
        
      case 4: 
        tag = "PT_METAWORLD_NAME";
        break;
      
      default:
        break;
    }

    return tag;
  }
}
