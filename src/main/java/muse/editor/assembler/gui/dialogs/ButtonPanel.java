/*
 * A Swing panel that holds one fixed toolbar of thirteen icon buttons for the world assembler
 * editor. The constructor builds each button with a scaled icon, a translated tooltip and an
 * action command. It registers the given controller as the listener on every button, then places
 * them on the toolbar in three groups separated by separators. Callers refer to a button by its
 * public index constant, for example when calling setButtonEnabled, which logs a tagged warning
 * for any index out of range.
 */
package muse.editor.assembler.gui.dialogs;

import java.awt.FlowLayout;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import muse.editor.assembler.gui.AssemblerController;
import muse.util.Log;
import muse.util.TextManager;

public class ButtonPanel extends JPanel
{
   /**
    * a name used to tag log messages
    */
   private String name;

   /**
    * An array of JButtons, one for each button
    * in this panel\'s JToolBar
    */
   private JButton[] buttons;

   /**
    * The total number of buttons to use
    */
   public static final int BUTTON_COUNT = 13;

   /**
    * enumerated values for each button
    */
   public static final int NEW_VOLUME = 0;
   /**
    * Each constant is also an index into buttons, so the values must stay distinct and run from 0
    * to BUTTON_COUNT - 1; an index left unfilled would be null when the listener loop reaches it.
    */
   public static final int NEW_ENTRY_INFO = 1;
   public static final int NEW_ENTITY = 2;
   public static final int FOCUS = 3;
   public static final int SHOW = 4;
   public static final int HIDE = 5;
   public static final int RESET_CAMERA = 6;
   public static final int TOGGLE_VIEW_MODE = 7;
   public static final int DROP_TO_FLOOR = 8;
   public static final int TOGGLE_SPHERE = 9;
   public static final int LOAD = 10;
   public static final int IMPORT = 11;
   public static final int SAVE = 12;
   
   /**
    * Width and height in pixels that loadIcon scales every icon to.
    */
   private final int ICON_SIZE = 24;
      
   /** 
    * Creates a new ButtonPanel
    */
   public ButtonPanel(String n, AssemblerController controller)
   {
      name = n;
      buildToolBar(controller);
   }
   
   /**
    * Builds a JToolBar
    */
   private void buildToolBar(AssemblerController controller)
   {
      ImageIcon icon;
      // The path is looked up first as a classpath resource and, failing that, as a file path
      // relative to the working directory.
      String location = "muse/editor/assembler/gui/images/";
      JToolBar toolBar = new JToolBar();      
      
      // Every slot from 0 to 12 is filled below, in an order unrelated to the index values, before
      // the listener loop touches them all.
      buttons = new JButton[BUTTON_COUNT];
      
      //new volume
      icon = loadIcon(location+"volume.png");
      buttons[NEW_VOLUME] = new JButton(icon);
      buttons[NEW_VOLUME].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_NEW_VOLUME"));
      buttons[NEW_VOLUME].setActionCommand("BTN_NEW_VOLUME");
      
      //new entry info
      icon = loadIcon(location+"entryinfo.png");
      buttons[NEW_ENTRY_INFO] = new JButton(icon);
      buttons[NEW_ENTRY_INFO].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_NEW_ENTRY_INFO"));
      buttons[NEW_ENTRY_INFO].setActionCommand("BTN_NEW_ENTRY_INFO");
      // This button alone starts disabled; it stays unusable until a caller runs
      // setButtonEnabled(true, NEW_ENTRY_INFO).
      buttons[NEW_ENTRY_INFO].setEnabled(false);
      
      //new entity
      icon = loadIcon(location+"entity.png");
      buttons[NEW_ENTITY] = new JButton(icon);
      buttons[NEW_ENTITY].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_NEW_ENTITY"));
      buttons[NEW_ENTITY].setActionCommand("BTN_NEW_ENTITY");
      
      //focus
      icon = loadIcon(location+"focus.png");
      buttons[FOCUS] = new JButton(icon);
      buttons[FOCUS].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_FOCUS"));
      buttons[FOCUS].setActionCommand("BTN_FOCUS");
      
      //show
      icon = loadIcon(location+"show.png");
      buttons[SHOW] = new JButton(icon);
      buttons[SHOW].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_SHOW"));
      buttons[SHOW].setActionCommand("BTN_SHOW");
      
      //hide
      icon = loadIcon(location+"hide.png");
      buttons[HIDE] = new JButton(icon);
      buttons[HIDE].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_HIDE"));
      buttons[HIDE].setActionCommand("BTN_HIDE");
      
      //toggle sphere
      icon = loadIcon(location+"togglesphere.png");
      buttons[TOGGLE_SPHERE] = new JButton(icon);
      buttons[TOGGLE_SPHERE].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_TOGGLE_SPHERE"));
      buttons[TOGGLE_SPHERE].setActionCommand("BTN_TOGGLE_SPHERE");
      
      //reset the camera
      icon = loadIcon(location+"resetcamera.png");
      buttons[RESET_CAMERA] = new JButton(icon);
      buttons[RESET_CAMERA].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_RESET_CAMERA_HORIZON"));
      // Here the tooltip key and the action command both end in _HORIZON, unlike the constant's
      // name.
      buttons[RESET_CAMERA].setActionCommand("BTN_RESET_CAMERA_HORIZON");
      
      //view mode toggle
      icon = loadIcon(location+"toggleviewmode.png");
      buttons[TOGGLE_VIEW_MODE] = new JButton(icon);
      buttons[TOGGLE_VIEW_MODE].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_TOGGLE_VIEW_MODE"));
      buttons[TOGGLE_VIEW_MODE].setActionCommand("BTN_TOGGLE_VIEW_MODE");
      
      //drop to floor
      icon = loadIcon(location+"droptofloor.png");
      buttons[DROP_TO_FLOOR] = new JButton(icon);
      buttons[DROP_TO_FLOOR].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_DROP_TO_FLOOR"));
      buttons[DROP_TO_FLOOR].setActionCommand("BTN_DROP_TO_FLOOR");
      
      //load
      icon = loadIcon(location+"load.png");
      buttons[LOAD] = new JButton(icon);
      buttons[LOAD].setToolTipText(TextManager.translate(
         "worldAssembler", "TOOLTIP_LOAD"));
      // The three file buttons use MI_-prefixed commands instead of the BTN_ prefix used by the
      // others.
      buttons[LOAD].setActionCommand("MI_LOAD_LOCALE");
      
      //import
      icon = loadIcon(location+"import.png");
      buttons[IMPORT] = new JButton(icon);
      buttons[IMPORT].setToolTipText(TextManager.translate("worldAssembler",
         "TOOLTIP_IMPORT"));
      buttons[IMPORT].setActionCommand("MI_IMPORT");
      
      //save
      icon = loadIcon(location+"save.png");
      buttons[SAVE] = new JButton(icon);
      buttons[SAVE].setToolTipText(TextManager.translate("worldAssembler",
         "TOOLTIP_SAVE"));
      buttons[SAVE].setActionCommand("MI_SAVE_LOCALE");
      
      // A non-floatable toolbar cannot be dragged out of the panel into its own window.
      toolBar.setFloatable(false);
      
      for (int b = 0; b < BUTTON_COUNT; b++)
      {
         // The one controller handles clicks from all thirteen buttons and receives the command
         // string set above with each event.
         buttons[b].addActionListener(controller);
      }
      
      // Display order differs from index order: LOAD has index 10 but is shown first, and
      // RESET_CAMERA (6) appears after TOGGLE_SPHERE (9).
      toolBar.add(buttons[LOAD]);
      toolBar.add(buttons[IMPORT]);
      toolBar.add(buttons[SAVE]);
      toolBar.addSeparator();
      toolBar.add(buttons[NEW_VOLUME]);
      toolBar.add(buttons[NEW_ENTRY_INFO]);
      toolBar.add(buttons[NEW_ENTITY]);
      toolBar.addSeparator();
      toolBar.add(buttons[FOCUS]);
      toolBar.add(buttons[DROP_TO_FLOOR]);
      toolBar.add(buttons[SHOW]);
      toolBar.add(buttons[HIDE]);
      toolBar.add(buttons[TOGGLE_SPHERE]);
      toolBar.add(buttons[RESET_CAMERA]);
      toolBar.add(buttons[TOGGLE_VIEW_MODE]);
      
      // A left-aligned FlowLayout keeps the toolbar at its preferred size against the panel's left
      // edge.
      setLayout(new FlowLayout(FlowLayout.LEFT));
      add(toolBar);
   }
   
   /**
    * Loads an icon from the classpath, or else from a file,
    * scaled to the icon size.
    */
   private final ImageIcon loadIcon(String location)
   {
      ImageIcon icon = null;
      // getResource returns null when the path is not on the classpath, which selects the
      // file-based constructor below.
      URL imgURL = getClass().getClassLoader().getResource(location);
      if (imgURL == null)
      {
         icon = new ImageIcon(location);
      }
      else
      {
         icon = new ImageIcon(imgURL);
      }
      // Both dimensions are fixed, so an icon that is not square is stretched to 24 by 24 and does
      // not keep its aspect ratio.
      Image img =
         icon.getImage().getScaledInstance(ICON_SIZE, ICON_SIZE, 
            Image.SCALE_SMOOTH);
      return new ImageIcon(img);
   }
   
   /**
    * Sets a button\'s enabled state
    */
   public final void setButtonEnabled(boolean enabled, int button)
   {
      // Example: button 13 or -1 fails this check, so a warning tagged with this panel's name is
      // logged and no button changes.
      if (button < 0 || button >= BUTTON_COUNT)
      {
         Log.logWarningTagged(name, 
            "ButtonPanel.setEnabled(): illegal button: "+button);
         return;
      }
      
      buttons[button].setEnabled(enabled);
   }
}
