package muse.editor.ui;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * This class maintains a list of recently assigned files.
 */

public class RecentFilesMenu {

  /**
   * Entries are read from both keyPrefix+i and keyPrefix+"DMA"+i, but addRecentFile writes only
   * keyPrefix+i.
   */
  private String keyPrefix = "_lastLoaded";
  private Properties properties;
  private JMenu menu;
  private Vector items;
  private int maxItems;
  private ActionListener listener;
  private String command;
  private String basePath;

  /**
   * Default constructor for simple menus.
   * @param menu menu component to which recent file data will be added.
   * @param listener action listener to which menu items will be assigned.
   * @param command command string.
   * @param properties properties list from which information is loaded into the menu.
   * @param maxItems maximum number of items to store.
   * @param basePath base path; paths outside of basePath will not be shortened.
   */
  public RecentFilesMenu(JMenu menu, ActionListener listener, String command, Properties properties, int maxItems, String basePath) {
    this.menu = menu;
    this.properties = properties;
    this.items = new Vector(maxItems);
    this.maxItems = maxItems;
    this.listener = listener;
    this.command = command;
    File baseDir = new File(basePath);
    // Labels shorten paths that start with this absolute path; the +1 skips the separator after
    // it.
    this.basePath = baseDir.getAbsolutePath();
    JMenuItem menuItem;

    int insertPosition = -1;
    // JMenu.getItem returns null for separators, so this finds the last separator. Inserting at
    // its index puts the entries just above it; with no separator they are appended.
    for(int i = this.menu.getItemCount() - 1; i >= 0; i--)
    {
      if(this.menu.getItem(i) == null)
      {
        insertPosition = i;
        break;
      }
    }

    String nextLoaded, nextProperty;
    String dmaLoaded, dmaProperty;
    int count = 0;
    // Only indices 0 to maxItems-1 are read. Files that no longer exist are skipped, but labels
    // keep their index i, so the numbering can have gaps.
    for(int i = 0; i < this.maxItems; i++) {
      nextLoaded = keyPrefix + i;
      dmaLoaded = keyPrefix + "DMA" + i;
      if(this.properties.containsKey(nextLoaded) || this.properties.containsKey(dmaLoaded)) {
        nextProperty = this.properties.getProperty(nextLoaded);
        if(nextProperty == null) nextProperty = this.properties.getProperty(dmaLoaded);

        // Check to make sure previously used path still exists.
        File nextSourceFile = new File(nextProperty);
        if(nextSourceFile.exists() == true) {
          menuItem = new JMenuItem();
          menuItem.setActionCommand(this.command);
          menuItem.addActionListener(this.listener);
          // The full path lives in the accessible description, which addRecentFile uses as the
          // entry's identity and as the value it saves.
          menuItem.getAccessibleContext().setAccessibleDescription(nextProperty);

          // Extract filename from string if possible
          if(nextProperty.startsWith(this.basePath + File.separator) == true) menuItem.setText(i + " " + nextProperty.substring(this.basePath.length() + 1));
          else menuItem.setText(i + " " + nextProperty);

          // 48 is '0', so entry 3 gets mnemonic '3'; indices of 10 and above give non-digit keys.
          menuItem.setMnemonic(48 + i);
          count++;

          this.items.addElement(menuItem);
          // Check to see if insertPosition is valid
          if(insertPosition > -1) {
            this.menu.insert(menuItem, insertPosition);
            insertPosition++;
          }
          else this.menu.add(menuItem);
        }
      }
    }
  }

  /**
   * Adds a new filename to the list of recently assigned files.
   * @param filename full path and filename of new list item.
   */
  public void addRecentFile(String filename) {
    int insertPosition = -1;
    // All managed entries are taken out of the menu and then put back below in the new order.
    for(int i = 0; i < this.items.size(); i++) {
      JMenuItem nextItem = (JMenuItem)items.elementAt(i);
      this.menu.remove(nextItem);
    }
    // Any entry for the same path is removed, so that file appears only at the top.
    for(int i = 0; i < this.items.size(); i++) {
      if(((JMenuItem)this.items.elementAt(i)).getAccessibleContext().getAccessibleDescription().equals(filename) == true) {
        this.items.removeElementAt(i);
      }
    }
    JMenuItem menuItem = new JMenuItem(filename);
    menuItem.setActionCommand(this.command);
    menuItem.addActionListener(this.listener);
    menuItem.getAccessibleContext().setAccessibleDescription(filename);
    // When the list is full, the oldest (last) entry is dropped before the new one goes in.
    if(this.items.size() == this.maxItems) this.items.removeElementAt(items.size() - 1);
    // push filename to top of items list (top of menu list)
    this.items.insertElementAt(menuItem, 0);

    // Find insertPosition point (look for separator)
    for(int i = this.menu.getItemCount() - 1; i >= 0; i--) {
      if(this.menu.getItem(i) == null)
      {
        insertPosition = i;
        break;
      }
    }

    // Now that the new item is first in the list, add all the other items below it
    for(int i = 0; i < this.items.size(); i++) {
      menuItem = (JMenuItem)this.items.elementAt(i);
      String nextFilename = menuItem.getAccessibleContext().getAccessibleDescription();
      // Entries are renumbered from 0 because their positions have shifted.
      menuItem.setMnemonic(48 + i);

      // Extract filename from string if possible
      if(nextFilename.startsWith(this.basePath + File.separator) == true) menuItem.setText(i + " " + nextFilename.substring(this.basePath.length() + 1));
      else menuItem.setText(i + " " + nextFilename);

      if(insertPosition > -1)
      {
        this.menu.insert(menuItem, insertPosition);
        insertPosition++;
      }
      else this.menu.add(menuItem);
    }

    // Store information to properties list for persistent storage
    String nextLoaded;
    int i = 0;
    // Clears keyPrefix+0, 1, ... up to the first missing index. Keys after a gap and the "DMA"
    // keys are left in place.
    while(true)
    {
      nextLoaded = keyPrefix + i;
      if(this.properties.containsKey(nextLoaded))
      {
        this.properties.remove(nextLoaded);
      }
      else break;
      i++;
    }

    // Saved in display order, so index 0 is always the latest file.
    for(i = 0; i < this.items.size(); i++) {
      nextLoaded = keyPrefix + i;
      menuItem = (JMenuItem)this.items.elementAt(i);
      if(menuItem != null)
      {
        String nextFlavor = menuItem.getAccessibleContext().getAccessibleDescription();
        this.properties.put(nextLoaded, nextFlavor);
      }
    }
  }

}
