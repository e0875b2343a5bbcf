/*
 * Builds Swing menus, menu items, buttons and toggle buttons whose labels or tooltips are looked
 * up through TextManager in one shared static bundle. A text label may mark its mnemonic with '&'.
 * parseMnemonic returns the mnemonic character, with a space meaning none, followed by the cleaned
 * text, and each creator splits that string at its first character. setBundle changes the bundle
 * for every later call.
 */
package muse.editor.skin;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

import muse.util.TextManager;

public class WidgetFactory
{
   /**
    * Shared by all creators; it is null until setBundle is called.
    */
   private static String bundle = null;

   public WidgetFactory()
   {
   }

   public static void setBundle(String bundle)
   {
      WidgetFactory.bundle = bundle;
   }

   /**
    * For example, the translated text "E&xit" is parsed to "xExit", giving the label Exit with
    * mnemonic x.
    */
   public static JMenuItem createMenuItem(String text, String command, ActionListener listener, boolean enabled)
   {
      String menuTextText = parseMnemonic(TextManager.translate(bundle, text));
      char mnemonic = menuTextText.charAt(0);
      String actualText = menuTextText.substring(1);
      JMenuItem item = new JMenuItem(actualText);
      if (mnemonic != ' ')
         item.setMnemonic(mnemonic);
      item.addActionListener(listener);
      item.setActionCommand(command);
      item.setEnabled(enabled);
      return item;
   }

   public static JCheckBoxMenuItem createCheckBoxMenuItem(String text, String command, ActionListener listener, boolean enabled)
   {
      String menuTextText = parseMnemonic(TextManager.translate(bundle, text));
      char mnemonic = menuTextText.charAt(0);
      String actualText = menuTextText.substring(1);
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(actualText);
      if (mnemonic != ' ')
         item.setMnemonic(mnemonic);      
      item.addActionListener(listener);
      item.setActionCommand(command);
      item.setEnabled(enabled);
      return item;
   }

   public static JButton createButton(String text, String command, ActionListener listener, boolean enabled)
   {
      String buttonTextText = parseMnemonic(TextManager.translate(bundle, text));
      char mnemonic = buttonTextText.charAt(0);
      String actualText = buttonTextText.substring(1);
      JButton button = new JButton(actualText);
      if (mnemonic != ' ')
         button.setMnemonic(mnemonic);
      button.addActionListener(listener);
      button.setActionCommand(command);
      button.setEnabled(enabled);
      return button;
   }
   
   /**
    * Icon buttons and toggle buttons get no mnemonic; only the tooltip key is translated.
    */
   public static JButton createIconButton(Icon icon, String tip, String command, ActionListener listener, boolean enabled)
   {
      JButton button = new JButton(icon);
      button.addActionListener(listener);
      button.setActionCommand(command);
      button.setEnabled(enabled);
      button.setToolTipText(TextManager.translate(bundle, tip));
      return button;
   }
   
   public static JToggleButton createToggleButton(Icon icon, String tip, String command, ActionListener listener, boolean enabled)
   {
      JToggleButton button = new JToggleButton(icon);
      button.addActionListener(listener);
      button.setActionCommand(command);
      button.setEnabled(enabled);
      button.setToolTipText(TextManager.translate(bundle, tip));
      return button;
   }
   
   public static JMenu createMenu(String text, boolean enabled)
   {
      String menuText = parseMnemonic(TextManager.translate(bundle, text));
      JMenu menu = new JMenu(menuText.substring(1));
      if (menuText.charAt(0) != ' ')
         menu.setMnemonic(menuText.charAt(0));
      menu.setEnabled(enabled);
      return menu;
   }

   // Returns the mnemonic character (or a space) followed by the text with the '&' marker removed
   private static String parseMnemonic(String menuText)
   {
      String returnText;
      char mnemonic = ' ';
      // Only the first '&' counts. "&Load" gives "LLoad", and "Save &As" gives "ASave As". A
      // trailing '&', as in "Save&", makes charAt throw, so the catch keeps the text unchanged,
      // ampersand included, with no mnemonic.
      int index = menuText.indexOf('&');
      if (index > -1)
      {
         try
         {
            if (index > 0)
               returnText = menuText.substring(0, index) + menuText.substring(index + 1);
            else
               returnText = menuText.substring(index + 1);
            mnemonic = menuText.charAt(index + 1);
         }
         catch (Exception e)
         {
            returnText = menuText;
            mnemonic = ' ';
         }
      }
      else
         returnText = menuText;

      // Text without '&', such as "Load", comes back as " Load", so no mnemonic is set.
      return new String(mnemonic + returnText);
   }
  
}
