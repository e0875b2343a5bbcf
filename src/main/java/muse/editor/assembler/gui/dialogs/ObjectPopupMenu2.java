package muse.editor.assembler.gui.dialogs;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import muse.editor.assembler.model.AssemblerObject;
import muse.util.TextManager;

/**
 * Popup menu with delete, duplicate, focus, hide/show and help items.
 */
public class ObjectPopupMenu2 extends JPopupMenu {

   // instance variables

   private String objectName;

   private JMenuItem deleteItem;

   private JMenuItem duplicateItem;
   
   private JMenuItem focusItem;
   
   private JMenuItem hideItem;
   
   private JMenuItem helpItem;

   private AssemblerObject object = null;

   // constructors

   public ObjectPopupMenu2(String name, ActionListener listener) {
      this.objectName = name;
      buildItems(listener);
   }

   // instance methods

   /**
    * Creates the menu items.
    *
    * @param	listener	receives the menu item actions
    */
   private void buildItems(ActionListener listener) {
      deleteItem = new JMenuItem(
         TextManager.translate("worldAssembler", "OPP_DELETE"));
      deleteItem.addActionListener(listener);
      deleteItem.setActionCommand("OPP_DELETE");
      this.add(deleteItem);

      duplicateItem = new JMenuItem(
         TextManager.translate("worldAssembler", "OPP_DUPLICATE"));
      duplicateItem.addActionListener(listener);
      duplicateItem.setActionCommand("OPP_DUPLICATE");
      // Duplicate starts disabled and is only turned on through setDuplicateEnabled.
      duplicateItem.setEnabled(false);
      this.add(duplicateItem);
      
      focusItem = new JMenuItem(
         TextManager.translate("worldAssembler", "OPP_FOCUS"));
      focusItem.addActionListener(listener);
      focusItem.setActionCommand("OPP_FOCUS");
      // Focus and hide start disabled until updateForObject enables them.
      focusItem.setEnabled(false);
      this.add(focusItem);
      
      hideItem = new JMenuItem(
         TextManager.translate("worldAssembler", "OPP_HIDE"));
      hideItem.addActionListener(listener);
      hideItem.setActionCommand("OPP_HIDE");
      hideItem.setEnabled(false);
      this.add(hideItem);
      
      this.addSeparator();
      
      helpItem = new JMenuItem(
         TextManager.translate("worldAssembler", "OPP_HELP"));
      helpItem.addActionListener(listener);
      helpItem.setActionCommand("OPP_HELP");
      // Help is enabled here and no method of this class disables it; delete also starts enabled
      // unless setDeleteEnabled turns it off.
      helpItem.setEnabled(true);
      this.add(helpItem);      
   }

   public void setDeleteEnabled(boolean val) {
      deleteItem.setEnabled(val);
   }

   public void setDuplicateEnabled(boolean val) {
      duplicateItem.setEnabled(val);
   }
   
   /**
    * Enables the focus and hide items and switches the hide item to
    * "show" when the given object is hidden.
    *
    * @param focusEnabled whether the focus and hide items are enabled
    * @param o the object the menu acts on
    */
   public void updateForObject(boolean focusEnabled, AssemblerObject o) {
      hideItem.setEnabled(focusEnabled);
      focusItem.setEnabled(focusEnabled);
      
      // The object is kept so setObjectHidden and getObject act on the object the menu was last
      // updated for. With null, the hide item keeps its OPP_HIDE text.
      object = o;
      if (object != null && object.isHidden2()) {
         hideItem.setText(
            TextManager.translate("worldAssembler", "OPP_SHOW"));
         // The action command changes with the text, so the listener can tell show from hide by
         // the command alone.
         hideItem.setActionCommand("OPP_SHOW");
      } else {
         hideItem.setText(
            TextManager.translate("worldAssembler", "OPP_HIDE"));
         hideItem.setActionCommand("OPP_HIDE");
      }
   }

   /**
    * Passes the hidden state on to the current object, if any.
    *
    * @param o
    * @param showAlso the object is hidden when this is false
    */
   public void setObjectHidden(Object o, boolean showAlso) {
      // Does nothing until updateForObject has been given a non-null object.
      if (object != null) {
      	// The flag is inverted: showAlso true passes false, which is "not hidden".
      	object.setHiddenRecursive(o, !showAlso);
      }
   }
   
   public AssemblerObject getObject() {
      return object;
   }
   
}
