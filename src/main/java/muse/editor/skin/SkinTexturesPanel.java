/*
 * Shows each material of the loaded skin with its texture path in a two-column table in which only
 * the texture column can be edited. loadSkin fills the TextureTableModel from the skin's core, one
 * row per material. An edited texture path is turned to forward slashes, checked against the media
 * texture directory, and then written back to the core through saveTextures before the editor
 * rebinds the skin's textures and enables saving. Selecting a row highlights that material, and a
 * change of the editor's tab turns the highlight on only while tab 1 is shown.
 */
package muse.editor.skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import muse.editor.ui.OnlineHelp;
import muse.util.MediaLocation;
import muse.util.TextManager;
import muse.util.character.Skin;
import muse.util.character.SkinCore;

/**
   The panel that displays the materials and their associated textures in
   the currently loaded skin.
*/

class SkinTexturesPanel extends JPanel implements ListSelectionListener,ChangeListener {

  private TextureTableModel textureModel;

  private JTable table;


  private JScrollPane scrollPane;


  private Skin skin;

  private SkinCore core;

  private SkinEditor parent;

  private int selectedRow;

  private FocusSelectingCellEditor cellEditor;
  
  SkinTexturesPanel(SkinEditor p) {
    parent = p;
    initComponents();
  }
  
  void setTextureColumnWidth() {
    // Set up column sizes.
    TableColumn column;
    // The column is found by its translated header, so this key must match the one used for the
    // second column name in TextureTableModel's constructor.
    column = table.getColumn(TextManager.translate("skinEditor","LABEL_TEXTURE"));
    column.setMinWidth(250);

  }
  
  void loadSkin(Skin newSkin, boolean init) {
    // Ending an open edit first commits the typed value against the previous core, before its rows
    // are replaced.
    if (table.isEditing())
      table.getCellEditor().stopCellEditing();
    skin = newSkin;
    core = skin.getCore();
    
    // Start with an empty set of rows.
    textureModel.clear();
    
    // Rows are added in material index order, so row i stands for material i; saveTextures relies
    // on this. Each UV entry starts as null.
    if(core.getMaterialCount() >0) {
      for(int i = 0; i < core.getMaterialCount(); ++i) {
        textureModel.addRow(core.getMaterial(i).name,
                            core.getMaterial(i).texture,
                            null);
      }
    }
    table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    table.repaint();
    // -1 means no row is selected; stateChanged passes it on to highlightMaterial, where -1 is
    // also the value used to clear the highlight.
    selectedRow = -1;
  }
  
  void reset() {
  }

  void saveTextures() {
    int i;
    
    // Commits any pending edit so the typed value is included in the loop below.
    if (table.isEditing()) {
      table.getCellEditor().stopCellEditing();
    }
    
    for(i = 0; i < textureModel.getRowCount(); ++i) {
      String t = (String)textureModel.getValueAt(i,1);
      // A null path is skipped and leaves that material's texture unchanged; the row index is used
      // directly as the material index.
      if (t == null) continue;
      t=t.replace('\\','/');
      core.setMaterialTexture(i,t);
    }
  }

  /**
   * Looks up the first row whose stored path equals texture exactly, and returns null if no row
   * matches.
   */
  public short[] getUvsForTexture(String texture) {
    return textureModel.getUvs(texture);
  }
  
  private void initComponents(){
    OnlineHelp.enableHelpKey(this, "TAB_TEXTURES");

    setLayout(new BorderLayout());
    
    textureModel = new TextureTableModel(this);
    table = new JTable(textureModel);
    cellEditor = new FocusSelectingCellEditor(new JTextField());

    // One shared editor serves both columns, though isCellEditable only lets column 1 be edited.
    table.setDefaultEditor(table.getColumnClass(0),cellEditor);
    table.setDefaultEditor(table.getColumnClass(1),cellEditor);
    scrollPane = new JScrollPane(table);
    scrollPane.setBorder(new CompoundBorder(new EmptyBorder(2,2,2,2),new EtchedBorder()));
    // The tiny preferred size lets the BorderLayout centre region set the size instead of the
    // table's content.
    scrollPane.setPreferredSize(new Dimension(1,1));

    add(scrollPane, BorderLayout.CENTER);
    table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().addListSelectionListener(this);

    // The parent's tabbedPane must already exist when this panel is built.
    parent.tabbedPane.getModel().addChangeListener(this);

    // Set up column sizes.
    setTextureColumnWidth();

  }

  /**
     Change listener for the editor's tabbed pane.
     While the tab at index 1 is shown, the selected material is
     highlighted; on any other tab the highlight is cleared.
  */
  public void stateChanged(ChangeEvent evt){
    // Before the first loadSkin there is no skin to highlight.
    if(skin == null) return;
    if(parent.tabbedPane.getModel().getSelectedIndex() == 1){
      skin.highlightMaterial(selectedRow);
      parent.redraw();
    } else {
      skin.highlightMaterial(-1);
      parent.redraw();
    }
  }

  public void valueChanged(ListSelectionEvent e) {
    // Intermediate events fired while the selection is still adjusting are ignored. The
    // first-to-last range covers every row whose selection may have changed; with single
    // selection, only the row still selected updates selectedRow.
    if (e.getValueIsAdjusting()==false) {
      for (int j=e.getFirstIndex(); j<=e.getLastIndex(); j++) {
        if (table.isRowSelected(j)) {
          selectedRow= j;
          skin.highlightMaterial(selectedRow);
          parent.redraw();
        }  
      }
    }
  }
  

   static class TextureTableModel extends AbstractTableModel  { 
    
     /**
      * materialNames, texturePaths and uvs are parallel vectors, where element i of each belongs
      * to table row i.
      */
     String columnNames[];
     Vector materialNames;
     Vector texturePaths;
     Vector uvs;
     boolean editable[];

     private final SkinTexturesPanel panel;

     TextureTableModel(SkinTexturesPanel p) {
         super();
         panel = p;

         columnNames = new String[] {TextManager.translate("skinEditor","LABEL_MATERIAL"),
                 TextManager.translate("skinEditor","LABEL_TEXTURE")};
       materialNames = new Vector(30);
       texturePaths = new Vector(30);
       uvs = new Vector(30);
       // One flag per column, indexed by column number.
       editable = new boolean[] { false,true };
     }
     
     public void clear() {
       materialNames.removeAllElements();
       texturePaths.removeAllElements();
       uvs.removeAllElements();
     }
     
     public int getColumnCount() {
       return columnNames.length;
     }
     
     public int getRowCount() {
       return materialNames.size();
     }

     public Object getValueAt(int row,int col) {
       switch(col) {
       case 0: 
         return materialNames.get(row);
       case 1:
         return texturePaths.get(row);
       case 2:
         short[] uv = (short[])uvs.get(row);
         return new String(""+uv[0]+","+
                           uv[1]+","+
                           uv[2]);
       }
       
       return new String("Invalid");
     }

     public String getColumnName(int col) {
       return columnNames[col];
     }

     public boolean isCellEditable(int row, int col) { 
       return editable[col]; 
     }

     public void setValueAt(Object value, int row, int col) {
       switch(col) {
       case 0: 
         materialNames.setElementAt(value,row);
         break;
       case 1:
         String oldTex = (String)texturePaths.get(row);
         // For example, "hero\\skin.png" becomes "hero/skin.png". A value equal to the stored path
         // skips the existence check and the save.
         String newTex = ((String)value).replace('\\','/');
         if(!newTex.equals(oldTex)) {
           if(textureExists(newTex)) {
             texturePaths.setElementAt(newTex,row); 
             // saveTextures writes every row's path to the core, so the editor rebinds the
             // textures only after the core holds the new path.
             panel.saveTextures();
             panel.parent.rebindSkinTextures();
             panel.parent.enableSave(true);
           } else {
             Toolkit.getDefaultToolkit().beep();
             panel.parent.errorMessage("Cannot find texture "+((String)value));
           }
         }
         break;
       case 2: 
         uvs.setElementAt(value, row);
         break;
       }
     }

     public void addRow(String name,String texture,short[] uv) {
       materialNames.addElement(name);
       if (texture!=null) texture=texture.replace('\\','/');
       texturePaths.addElement(texture);
       uvs.addElement(uv);
     }

     public short[] getUvs(String texture) {
       int index = texturePaths.indexOf(texture);
       if(index != -1) {
         return (short[])uvs.elementAt(index);
       } else {
         return null;
       }
     }

     /**
      * Returns true if the named texture file exists in the media texture directory.
      */
     private boolean textureExists(String tex) {
       // The path is taken as relative to the "texture" folder under the media directory.
       File f = new File(MediaLocation.getMediaDir()+"/texture/"+tex);
       if(f.exists()) {
         return true;
       }

       return false;
     }
   }
   
}
