package muse.editor.assembler.gui.dialogs;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import muse.editor.assembler.model.AssemblerObject;
import muse.util.TextManager;

/**
 * The popup menu shown for the objects of the assembler.
 */
public class ObjectPopupMenu
    extends JPopupMenu
{
    // The owner's name that uses this class (useful in logging output).
    private String ownerName;
    private JMenuItem deleteItem;
    /**
     * This field holds a JMenu, so setNewEnabled enables or disables the whole submenu with its
     * entries.
     */
    private JMenuItem newMenu;
    private JMenuItem duplicateItem;
    private JMenuItem focusItem;
    private JMenuItem hideItem;
    private JMenuItem unlinkItem;
    private JMenuItem helpItem;
    private AssemblerObject selectedObject = null;

    /**
     * Create an object popup dialog.
     * 
     * @param ownerName The name of the object utilizing this menu.
     */
    public ObjectPopupMenu(String ownerName, ActionListener listener)
    {
        // Initialize the class.
        this.ownerName = ownerName;

        // Build the dialog.
        buildMenu(listener);
    }

    /**
     * Build the menu.
     */
    private void buildMenu(ActionListener listener)
    {
        // Create the new volume menu item.
        JMenuItem newVolume = new JMenuItem(TextManager.translate("worldAssembler", "OPP_NEW_VOLUME"));
        newVolume.addActionListener(listener);
        newVolume.setActionCommand("OPP_NEW_VOLUME");

        // Create the new entry info menu item.
        JMenuItem newEntry = new JMenuItem(TextManager.translate("worldAssembler", "OPP_NEW_ENTRY_INFO"));
        newEntry.addActionListener(listener);
        newEntry.setActionCommand("OPP_NEW_ENTRY_INFO");

        // Create the new menu item.
        newMenu = new JMenu(TextManager.translate("worldAssembler", "OPP_NEW"));

        newMenu.add(newVolume);
        newMenu.add(newEntry);
        add(newMenu);

        // Create the delete item.
        deleteItem = new JMenuItem(TextManager.translate("worldAssembler", "OPP_DELETE"));
        deleteItem.addActionListener(listener);
        deleteItem.setActionCommand("OPP_DELETE");
        add(deleteItem);

        // Create the duplicate item.
        duplicateItem = new JMenuItem(TextManager.translate("worldAssembler", "OPP_DUPLICATE"));
        duplicateItem.addActionListener(listener);
        duplicateItem.setActionCommand("OPP_DUPLICATE");
        // Duplicate, focus, hide and unlink start disabled and are turned on only through the
        // setters; help is always enabled.
        duplicateItem.setEnabled(false);
        add(duplicateItem);

        focusItem = new JMenuItem(TextManager.translate("worldAssembler", "OPP_FOCUS"));
        focusItem.addActionListener(listener);
        focusItem.setActionCommand("OPP_FOCUS");
        focusItem.setEnabled(false);
        add(focusItem);

        // Create the hide item.
        hideItem = new JMenuItem(TextManager.translate("worldAssembler", "OPP_HIDE"));
        hideItem.addActionListener(listener);
        hideItem.setActionCommand("OPP_HIDE");
        hideItem.setEnabled(false); // Initially this should be disabled since we dont know if we have a valid object selected
        add(hideItem);

        // Create the unlink item.
        unlinkItem = new JMenuItem(TextManager.translate("worldAssembler", "OPP_UNLINK"));
        unlinkItem.addActionListener(listener);
        unlinkItem.setActionCommand("OPP_UNLINK");
        unlinkItem.setEnabled(false); // Inital state is disabled but should be toggled as needed
        add(unlinkItem);

        addSeparator();

        // Create the help item.
        helpItem = new JMenuItem(TextManager.translate("worldAssembler", "OPP_HELP"));
        helpItem.addActionListener(listener);
        helpItem.setActionCommand("OPP_HELP");
        helpItem.setEnabled(true);
        add(helpItem);
    } // end of method.

    /**
     * Set the duplicate is enabled or not.
     */
    public void setDuplicateEnabled(boolean enabled)
    {
        duplicateItem.setEnabled(enabled);
    } // end of method.

    /**
     * Set the unlink is enabled or not.
     */
    public void setUnlinkEnabled(boolean enabled)
    {
        unlinkItem.setEnabled(enabled);
    } // end of method.

    /**
     * Set whether the delete item is enabled or not.
     */
    public void setDeleteEnabled(boolean enabled)
    {
    	deleteItem.setEnabled(enabled);
    } // end of method.

    /**
     * Set whether the new menu is enabled or not.
     */
    public void setNewEnabled(boolean enabled)
    {
    	newMenu.setEnabled(enabled);
    } // end of method.


    /**
     * The object is stored even when enabled is false; enabled switches hide and focus together. A
     * null object gets the plain hide label.
     */
    public void setSelectedObject(boolean enabled, AssemblerObject selectedObject)
    {
        hideItem.setEnabled(enabled);
        focusItem.setEnabled(enabled);
        this.selectedObject = selectedObject;

        if(selectedObject != null && selectedObject.isHidden2())
        {
            // If the selectedObject is hidden then we want to display "show" in the
            // popup menu to enable the user to unhide this object.
            hideItem.setText(TextManager.translate("worldAssembler", "OPP_SHOW"));
            // The action command changes with the label, so the listener can tell show from hide
            // by command alone.
            hideItem.setActionCommand("OPP_SHOW");
        }
        else
        {
            hideItem.setText(TextManager.translate("worldAssembler", "OPP_HIDE"));
            hideItem.setActionCommand("OPP_HIDE");
        }

    } // end of method.

    /**
     * Forward the hidden state to the selected object.
     * @param isSetHidden2
     */
    public void forwardAction(Object parentOfComplex, boolean isSetHidden2)
    {
        // Without a selected object this method does nothing.
        if(selectedObject != null)
        {
            // The object receives the negation of isSetHidden2, e.g. true is passed on as false.
            boolean invertedVisibility = !isSetHidden2;

            selectedObject.setHiddenRecursive(parentOfComplex, invertedVisibility);
        }
    }

    public AssemblerObject getSelectedObject() {
        return selectedObject;
    }
}  // end of class ObjectPopupMenu
