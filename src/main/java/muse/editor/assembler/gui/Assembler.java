/*
 * Builds and runs the main editor window: the constructor loads the message bundle, creates the
 * model and controller, gathers the entity templates, registers the tool's preferences and then
 * lays out menus, toolbar, trees, lists, property table, renderer and log panes. Menu items, popup
 * items and toolbar buttons send action commands to the shared controller, which calls back into
 * this frame to update the status bar, logs, menu enablement, window title and popups. Right-click
 * handling in maybeShowPopup records the clicked component, object and tree path in fields that
 * the controller later reads through the getPopup methods. Window bounds and render options are
 * kept in a preferences namespace and written to disk only by saveConfiguration, which runs when a
 * close request is confirmed.
 */
package muse.editor.assembler.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

import muse.editor.assembler.gui.dialogs.BuildSettingsDialog;
import muse.editor.assembler.gui.dialogs.ButtonPanel;
import muse.editor.assembler.gui.dialogs.CompileOptionsPanel;
import muse.editor.assembler.gui.dialogs.KeyboardCommandsDialog;
import muse.editor.assembler.gui.dialogs.LogTabbedPane;
import muse.editor.assembler.gui.dialogs.ObjectHierarchyTree;
import muse.editor.assembler.gui.dialogs.ObjectListTab;
import muse.editor.assembler.gui.dialogs.ObjectPopupMenu;
import muse.editor.assembler.gui.dialogs.ObjectPopupMenu2;
import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.gui.dialogs.RendererPanel;
import muse.editor.assembler.gui.dialogs.StatusBar;
import muse.editor.assembler.gui.dialogs.TextureBindingDialog;
import muse.editor.assembler.gui.dialogs.VisibilityTreePanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.EntityObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.Portal;
import muse.editor.assembler.model.Volume;
import muse.editor.assembler.model2.CellDataFlavor;
import muse.editor.assembler.model2.EntityTemplate;
import muse.editor.assembler.model2.MostPropsProvider;
import muse.editor.block.EntryInfo;
import muse.editor.block.LocaleInfo;
import muse.editor.block.TriGroup;
import muse.editor.block.WaypointInfo;
import muse.editor.ui.OnlineHelp;
import muse.editor.ui.RecentFilesMenu;
import muse.entity.SystemInterface;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.TextManager;
import muse.util.VersionTag;

/**
 * The Assembler class handles the building and configuration of the
 * graphical user interface.
 */
public class Assembler
    extends JFrame
    implements PropertyChangeListener, MouseMotionListener, ComponentListener, MostPropsProvider {

  private static final String sessionCode = "749373212267";

  private final VersionTag appInfo = new VersionTag("worldAssembler", "2.5.0");
  /**
   * Set to this in the constructor before buildUi runs, so every mainFrame call acts on this same
   * frame.
   */
  private Assembler mainFrame = null;
  private AssemblerController controller;
  private AssemblerContext model;
  private JSplitPane horizontalSplit;
  private JSplitPane topSplit;
  private JSplitPane tabsSplit;
  private JSplitPane bottomSplit;
  private StatusBar statusBar;
  private JTabbedPane tabbedPane;
  private ObjectHierarchyTree objectTree;
  private VisibilityTreePanel cellVisibilityPanel;
  /**
   * Two drag flavors, indexed by the DATA_FLAVOR_* constants below and filled in buildUi;
   * getDataFlavor returns null for any other index.
   */
  private CellDataFlavor[] dataFlavors;
  private ObjectListTab objectList;
  private PropertiesPanel listTab;
  private ObjectPopupMenu2 listPopup;
  private ObjectPopupMenu treePopup;
  private JPopupMenu popupMenu;
  /**
   * Last right-click source, the object under the pointer and its hierarchy path; each popup
   * trigger resets all three before setting them.
   */
  private Object popupSource;
  private Object popupContext;
  private TreePath popupPath;
  private RendererPanel renderPanel;
  private LogTabbedPane logPanel;
  private ButtonPanel buttonPanel;
  /**
   * Entity templates gathered by buildCoreTemplateList; addTemplate keeps entries unique and only
   * keeps templates that have an entity class.
   */
  private Vector templates;
  /**
   * Largest property count among the templates held; starts at -Integer.MAX_VALUE so the first
   * template added always replaces it.
   */
  private int maxPropCount;
  private Dimension screenSize;
  private PropertiesManager preferences;
  private String userHome;
  private final String appName = "worldAssembler";
  private final String configPath = "Trimorph/tools/worldAssembler.cfg";
  /**
   * Cell that showCellCameraIsIn last found under the camera, or null when none was found.
   */
  private Volume currentCell;
  private boolean showSphere;
  private JMenu editMenu = null;
  private JMenu fileMenu = null;
  private CompileOptionsPanel compileDialog;
  private BuildSettingsDialog buildSettingsDialog;
  private TextureBindingDialog bindingTexturesDialog = null;
  private RecentFilesMenu fastFileAccess;
  private static SystemInterface systemInterface = null;
  private String worldName = null;
  private File worldFile; // use this to hold the fully qualified path and filename
  private StringBuffer debugBuffer;
  private final String defaultNamespace = "assembler";
  /**
   * Size of the dataFlavors array; the two index constants that follow must stay below it.
   */
  public static final int DATA_FLAVOR_MAX = 2;
  public static final int DATA_FLAVOR_OBJECT_HIERARCHY_TREE = 0;
  public static final int DATA_FLAVOR_OBJECT_LIST_TAB = 1;
  /**
   * Cleared by the -brief argument; when false, buildCoreTemplateList skips scanning the program's
   * own classes.
   */
  private boolean verbose = true;

  /**
   * Constructor.
   */
  public Assembler(String[] args) {
    // Runs first because it loads the message bundle, and buildUi translates every title and menu
    // label through TextManager.
    parseArguments(args);
    mainFrame = this;
    model = new AssemblerContext();

    // The controller is created before the UI because every menu item, popup and button built
    // later registers it as action listener.
    controller = new AssemblerController(model, this, appName);

    DebugLog.setLogFile(new File("logs/worldAssemblerdbg.log"), false);

    currentCell = null;
    showSphere = false;
    // Must exist before buildCoreTemplateList below, which clears it and then fills it.
    templates = new Vector(50, 10);
    debugBuffer = new StringBuffer(160);

    // load the SystemInterface
    try {
      // A failure here is logged as fatal but construction continues, leaving systemInterface null
      // for the templates built next.
      systemInterface = SystemInterface.getInstance();
    } catch (Exception e) {
      Log.logFatalTaggedException(appName, "Could not load SystemInterface!", e);
    }
    // Runs before the preferences are registered and before any UI exists, so template building
    // relies only on the class scan and the system interface.
    buildCoreTemplateList(verbose);

    screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The screen size read above serves as the fallback width and height for the window bounds in
    // buildUi.
    userHome = System.getProperty("user.home");

    // build the list of preferences for this tool
    preferences = PropertiesManager.addNamespace(defaultNamespace, configPath, new String[]{
      "lastImportDir", "",
      "lastLoadSaveDir", "",
      "winBoundsX", "0",
      "winBoundsY", "0",
      "winBoundsW", "640",
      "winBoundsH", "480",
      "skinRenderMode", "3",
      "textureSelectedCells", "true",
      "_disableSQL", "true",
      "dbHostname", "localhost",
      "dbDatabase", "musedb",
      "dbUser", "postgres",
      "dbPassword", "password",
      "dbDriverClass", "org.postgresql.Driver",
      "dbConnect", "jdbc\\:postgresql"
    }
    );

    // init the import/load/save dirs
    controller.setImportDirectory(new File(preferences.getStringProperty(defaultNamespace, "lastImportDir", "")));
    // Both directories are restored from the preferences registered just above; saveConfiguration
    // later writes them back from the controller.
    controller.setLoadDirectory(new File(preferences.getStringProperty(defaultNamespace, "lastLoadSaveDir", "")));
    try {
      OnlineHelp.init("WA_Java_Help.hs", appName);
    } catch (Exception e) {
      Log.logWarningTaggedException(appName, "Assembler<init>: Could not initialize Online Help", e);
    }

    // last of all, build the screen
    mainFrame.buildUi();

  }

  /**
   * Note: must be calld after TextManager initialization.
   */
  private void buildUi() {

    // Reads preferences through getProperty, so the preferences namespace from the constructor
    // must already be registered.
    mainFrame.setTitle(TextManager.translate(appName, "APP_NAME"));
    mainFrame.getContentPane().setLayout(new BorderLayout());
    mainFrame.setIconImage(new ImageIcon("muse/editor/assembler/gui/images/dmicon.png").getImage());
    // Closing the window does nothing by itself; the listener below routes each close request
    // through closeAll, which asks the controller whether unsaved changes may be discarded.
    mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    mainFrame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent ev) {
        closeAll();
      }
    });
    // Heavyweight tooltips are used so they are not covered by heavyweight components in the
    // window; createMenuBar does the same for popup menus.
    ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
    dataFlavors = new CellDataFlavor[DATA_FLAVOR_MAX];
    dataFlavors[DATA_FLAVOR_OBJECT_HIERARCHY_TREE] = new CellDataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "ObjectHierarchyTree Originated", "ObjectHierarchyTree");
    dataFlavors[DATA_FLAVOR_OBJECT_LIST_TAB] = new CellDataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "ObjectListTab Originated", "ObjectListTab");

    // begin the assembly process
    createMenuBar();
    // Built after createMenuBar because it attaches to fileMenu, which createMenuBar creates; its
    // settings come from this tool's preferences namespace.
    fastFileAccess = new RecentFilesMenu(fileMenu, controller, "FAST_FILE_LOAD", preferences.getProperties(defaultNamespace, this), 10, new StringBuffer().append(MediaLocation.getMediaDir()).append("/locales").toString());
    buildToolbar();

    // create the compile Options Dialog and notify the OnlineHelp utility
    compileDialog = new CompileOptionsPanel(appName, this);
    buildSettingsDialog = new BuildSettingsDialog(appName, this);

    OnlineHelp.enableHelpKey(compileDialog, "COMPILATION_TITLE");
    OnlineHelp.enableHelpKey(buildSettingsDialog, "BUILD_SETTINGS_TITLE");
    statusBar = new StatusBar(this);
    mainFrame.getContentPane().add(statusBar, BorderLayout.SOUTH);
    horizontalSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    // Each split pane reports property changes to this frame, whose propertyChange handler only
    // reads the property name.
    horizontalSplit.addPropertyChangeListener(this);
    horizontalSplit.setOneTouchExpandable(true);
    topSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    topSplit.addPropertyChangeListener(this);
    topSplit.setOneTouchExpandable(true);
    tabsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    tabsSplit.addPropertyChangeListener(this);
    tabsSplit.setOneTouchExpandable(true);
    tabbedPane = new JTabbedPane();
    objectTree = new ObjectHierarchyTree(appName, this, model);
    cellVisibilityPanel = new VisibilityTreePanel(appName, this, model);
    tabbedPane.add(TextManager.translate(appName, "OBJECT_HIERARCHY"), objectTree);
    tabbedPane.addTab(TextManager.translate(appName, "CELL_VISIBILITY"), cellVisibilityPanel);
    objectList = new ObjectListTab(appName, this, model);
    listTab = new PropertiesPanel(appName, this, model);
    tabsSplit.add(tabbedPane);
    tabsSplit.add(objectList);
    topSplit.add(tabsSplit);
    topSplit.add(listTab);
    treePopup = new ObjectPopupMenu(appName, controller);
    listPopup = new ObjectPopupMenu2(appName, controller);
    popupMenu = new JPopupMenu();
    JMenuItem mi = new JMenuItem(TextManager.translate(appName, "OPP_HELP"));
    mi.addActionListener(controller);
    mi.setActionCommand("OPP_HELP");
    mi.setEnabled(true);
    popupMenu.add(mi);
    bottomSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    bottomSplit.addPropertyChangeListener(this);
    bottomSplit.setOneTouchExpandable(true);
    // Must be created before getViewer is called just below, since getViewer reads the renderer
    // from this panel.
    renderPanel = new RendererPanel(appName, this, model);

    // put the camera in the view
    controller.setView(getViewer());
    // Restores the stored render mode and the textureSelectedCells flag, which is passed to the
    // viewer through setShowAxes.
    getViewer().setRenderMode(getProperty("skinRenderMode", 3));
    getViewer().setShowAxes(getProperty("textureSelectedCells", true));

    logPanel = new LogTabbedPane(appName, this);
    bottomSplit.add(renderPanel);
    bottomSplit.add(logPanel);
    horizontalSplit.add(topSplit);
    horizontalSplit.add(bottomSplit);
    mainFrame.getContentPane().add(horizontalSplit, BorderLayout.CENTER);
    // Packs first, then replaces the packed size with the stored bounds; the stored defaults are
    // 0, 0, 640 and 480.
    mainFrame.pack();
    int boundsX = getProperty("winBoundsX", 0);
    int boundsY = getProperty("winBoundsY", 0);
    int boundsW = getProperty("winBoundsW", screenSize.width);
    int boundsH = getProperty("winBoundsH", screenSize.height);
    mainFrame.setBounds(boundsX, boundsY, boundsW, boundsH);
    // The help window is opened at half the screen size, anchored at the frame's stored top-left
    // corner.
    OnlineHelp.setWindowBounds(new Dimension(screenSize.width / 2, screenSize.height / 2), new Point(boundsX, boundsY));
    OnlineHelp.enableHelpKey(mainFrame.getRootPane(), "top");
    OnlineHelp.enableHelpKey(renderPanel.getRenderer(), "top");
    // Divider fractions: the outer split is halved, the top split halved, the tree tabs take 40
    // percent beside the object list, and the renderer takes 85 percent above the log pane.
    horizontalSplit.setDividerLocation(0.5);
    topSplit.setDividerLocation(0.5);
    tabsSplit.setDividerLocation(0.4);
    bottomSplit.setDividerLocation(0.85);
    mainFrame.setVisible(true);
    renderPanel.getRenderer().requestRedraw();
    // Registered last, after the frame is sized and shown; from then on each move or resize of the
    // frame stores its bounds in the preferences.
    addComponentListener(this);
  }

  private void parseArguments(String[] args) {

    // **************************
    // set the locale

    String lang = Locale.getDefault().getLanguage();
    Log.logInfoTagged(appName, new StringBuffer().append("Setting message bundle for: ").append(lang).toString());
    // The bundle is chosen by the default locale's language code, so labels and menu keys resolve
    // in that language.
    TextManager.loadBundle(appName, lang, "muse/editor/assembler/strList.txt", false);

    // **************************
    // cycle through the args

    for (int i = 0; i < args.length; i++) {

      // set the verbose output
      if (args[i].equals("-brief")) {
        // Only -brief is recognized; every other argument is ignored.
        verbose = false;
      }
    }
  }

  /**
   * Build out a menu from the supplied menu string list.
   *
   * @param menu the menu to build items for
   * @param localise set to true if the list holds localisable elements
   * @param command the command string to pass
   * @param listString the list of menu items that are either pre-localised
   * or require the TextManager.translate() method
   */
  private void populateMenu(JMenu menu, boolean localise, String command, String listString) {

    // Splits the comma-separated list; a null list gives an empty tokenizer, so no items are
    // added.
    String curToken = null;
    JMenuItem mi = null;
    StringTokenizer items;
    if (listString == null) {
      items = new StringTokenizer("", ",");
    } else {
      items = new StringTokenizer(listString, ",");
    }
    while (items.hasMoreTokens()) {
      try {
        curToken = items.nextToken();
      } catch (NoSuchElementException e) {
        Log.logWarningTaggedException(appName, "Unexpected exception in populateJMenu()", e);
        break;
      }
      // The <SEPARATOR> token adds a separator in place of an item, so a list can hold several
      // separators in a row.
      if (curToken.equals("<SEPARATOR>")) {
        menu.addSeparator();
        continue;
      }
      // With localise set, each token is treated as a resource key; if no translation is found the
      // key itself becomes the label and a warning is logged.
      if (localise) {
        String localMsg = TextManager.translate(appName, curToken);
        if (localMsg != null) {
          mi = createMenuItem(localMsg);
        } else {
          Log.logWarningTagged(appName, new StringBuffer().append("No localized message for: ").append(curToken).toString());
          mi = createMenuItem(curToken);
        }
      } else {
        mi = createMenuItem(curToken);
      }
      // With no shared command, each item's action command is its untranslated token, so the
      // controller dispatches on the key (for example MI_DELETE) rather than on the visible label.
      if (command != null) {
        mi.setActionCommand(command);
      } else {
        mi.setActionCommand(curToken);
      }
      menu.add(mi);
    }
  }

  /**
   * Build out our JMenuItems.
   */
  private JMenuItem createMenuItem(String itemText) {

    JMenuItem jmi = null;
    String tempString;
    char hk;
    tempString = itemText;
    // parseHotkey returns the hotkey char followed by the cleaned label, so after this the first
    // char is split off as the mnemonic; a leading space means no mnemonic.
    tempString = parseHotkey(tempString);
    hk = tempString.charAt(0);
    tempString = tempString.substring(1); // strip first char (hotkey)
    // For example "Sa&ve" becomes "vSave", so the item shows "Save" with mnemonic 'v'; text
    // without '&' comes back as " Save" and gets no mnemonic.
    if (hk != ' ') {
      jmi = new JMenuItem(tempString, hk);
    } else {
      jmi = new JMenuItem(tempString);
    }
    jmi.addActionListener(controller);

    return jmi;
  }

  /**
   * Create a JMenu.
   */
  private JMenu createMenu(String rscName) {
    JMenu menu;
    String msgString;
    // Same encoding as createMenuItem: the translated title goes through parseHotkey, the first
    // char is the mnemonic and the rest is the shown title.
    msgString = TextManager.translate(appName, rscName);
    msgString = parseHotkey(msgString);
    menu = new JMenu(msgString.substring(1)); // strip hotkey
    if (msgString.charAt(0) != ' ') {
      menu.setMnemonic(msgString.charAt(0));
    }
    return menu;
  }

  /**
   * Returns one string: the char after the first '&' (or a space if there is none), followed by
   * the text with that '&' removed.
   */
  private String parseHotkey(String rawStr) {
    char hk = ' ';
    int hkHere = rawStr.indexOf('&');
    String tempString = null;

    if (hkHere > -1) { // if there is a hot key embedded...
      try {
        // An '&' at index 0 has no text before it, so only the remainder is kept; for example
        // "&File" gives "F" followed by "File", that is "FFile".
        if (hkHere > 0) {
          tempString = new StringBuffer().append(rawStr.substring(0, hkHere)).append(rawStr.substring(hkHere + 1)).toString();
        } else {
          tempString = rawStr.substring(hkHere + 1);
        }
        // When '&' is the last char this read throws; the catch then returns the raw text
        // unchanged with a space as hotkey, so "Sav&" gives " Sav&".
        hk = rawStr.charAt(hkHere + 1);
      } catch (Exception e) {
        Log.logWarningTaggedException(appName, new StringBuffer().append("Could not determine hotkey: ").append(rawStr).toString(), e);
        tempString = rawStr;
        hk = ' ';
      }  // catch
    }  // if
    else {
      tempString = rawStr;
    }
    return new String(new StringBuffer().append(hk).append(tempString).toString());
  }

  /**
   * Empty implementation.
   *
   * @param PropertyChangeEvent evt
   */
  public void propertyChange(PropertyChangeEvent evt
  ) {
    String tmpS = evt.getPropertyName();

  }

  /**
   * Empty implementation.
   *
   * @param MouseEvent evt
   */
  public void mouseDragged(MouseEvent evt
  ) {
    String debugString = new String(new StringBuffer().append("X:").append(evt.getX()).append(" Y:").append(evt.getY()).append(" Z: 0").toString());
  }

  public void mouseMoved(MouseEvent evt
  ) {
    String debugString = new String(new StringBuffer().append("X:").append(evt.getX()).append(" Y:").append(evt.getY()).append(" Z: 0").toString());
  }

  /**
   * Used to close the application.
   */
  public void closeAll() {
    // Only when the controller confirms may unsaved changes be dropped: preferences are saved and
    // the renderer stopped; otherwise nothing happens and the window stays open.
    if (controller.confirmDiscardChanges()) {
      saveConfiguration();
      renderPanel.getRenderer().stop();
    }
  }

  /**
   * Used to provide the values of the the SkinViewer's live camera.
   *
   * @param pos float[] containing the camera's x, y and z coordinate
   */
  public void showCameraPosition(float[] pos) {
    statusBar.setCoordinates(pos);
  }

  /**
   * Finds the cell holding the camera: a ray goes straight down to the nearest TriGroup floor,
   * then a ray goes up from that floor to see whether the same group has a ceiling above the
   * camera.
   */
  public void showCellCameraIsIn(float[] pos) {
    // find the nearest TriGroup below the camera, then check for a
    // ceiling above that floor to decide which cell the camera is in

    // get all Volume objects
    String s = "VOID";

    Volume tempCell = null;
    Object returnedValue = null;

    Vector containerList = model.getTriGroups();
    TriGroup thisGrp = null;
    TriGroup candidate = null;
    float[] rayStart = new float[3];
    float[] rayEnd = new float[3];

    // Holds the smallest hit value so far; it stays at Float.MAX_VALUE when no group is hit, which
    // selects the miss branch below.
    float t0 = Float.MAX_VALUE;
    float candT0;
    // shoot a ray downward to gather the TriGroups
    rayStart[0] = pos[0];
    rayStart[1] = pos[1];
    rayStart[2] = pos[2];
    rayEnd[0] = pos[0];
    // The downward ray runs 100000 units along negative Y from the camera.
    rayEnd[1] = pos[1] - 100000;
    rayEnd[2] = pos[2];

    // Each TriGroup is tested; a value of -1 or below counts as a miss, and the smallest
    // non-negative value picks the floor candidate.
    for (int lup = 0; lup < containerList.size(); lup++) {
      thisGrp = (TriGroup) containerList.elementAt(lup);
      candT0 = thisGrp.intersectSegment(rayStart, rayEnd);
      if (candT0 > -1 && candT0 < t0) {
        candidate = thisGrp;
        t0 = candT0;
      }
    }
    // The hit value is used as a distance below the camera: with the camera at y=10 and a floor at
    // y=0, t0 is 10 and the upward ray starts at y=0.
    if (t0 < Float.MAX_VALUE) { // if we hit something...

      // shoot a ray up from there
      rayStart[0] = pos[0];
      // The upward ray starts at the floor point and is tested only against the candidate group,
      // so a ceiling must belong to that same group.
      rayStart[1] = pos[1] - t0;
      rayStart[2] = pos[2];
      rayEnd[0] = rayStart[0];
      rayEnd[1] = rayStart[1] + 100000;
      rayEnd[2] = rayStart[2];

      candT0 = t0;
      t0 = candidate.intersectSegment(rayStart, rayEnd);

      // candT0 keeps the camera's distance above the floor and t0 now holds the distance from
      // floor to ceiling.
      if (t0 > -1) { // if there is a ceiling
        // The camera is inside when its height above the floor does not exceed the ceiling height:
        // a floor 10 below and a ceiling 30 above the floor gives 10 <= 30, a match; a ceiling at
        // 5 leaves the name VOID and no cell.
        if (candT0 <= t0) { // if we are at or above the floor
          // If the group has no attachments or the first one is not a Volume, the cast throws, the
          // name becomes UNKNOWN and tempCell stays null.
          try {
            // get the first Volume and extract a name
            tempCell = (Volume) candidate.getAttachments().elementAt(0);
            s = tempCell.getName4();
          } catch (Exception e) {
            // in case we don't get a Volume Object
            s = "UNKNOWN";
          }
        }
      } else { // no ceiling, so I guess we are in a cell
        // With no ceiling found above the floor, the first Volume attached to the floor group is
        // taken as the cell, handled the same way as above.
        try {
          // get the first Volume and extract a name
          tempCell = (Volume) candidate.getAttachments().elementAt(0);
          s = tempCell.getName4();
        } catch (Exception e) {
          // in case we don't get a Volume Object
          s = "UNKNOWN";
        }
      }

    } else { // missed the floor
      // With no floor below the camera, the name stays VOID and no cell is recorded.
      tempCell = null;

    }

    // getCurrentCell reads this value; button type 1 is enabled only while a cell was found.
    currentCell = tempCell;
    buttonPanel.setButtonEnabled((tempCell != null), 1);

    statusBar.setStatusText(s);

  }

  /**
   * Used when displaying something in the status bar does not need to be logged
   * to disk.
   */
  public void setStatusText(String s) {
    setStatusText(s, null, false);
  }

  /**
   * Used when displaying something in the status bar needs to be optionally
   * logged to disk.
   */
  public void setStatusText(String s, boolean logIt) {
    setStatusText(s, null, logIt);
  }

  /**
   * Used when displaying something in the status bar and logging an exception
   * as well.
   */
  public void setStatusText(String s, java.lang.Exception e, boolean logIt) {
    // The status bar always shows the message; the log pane and log file get it only when logIt is
    // set or an exception is passed.
    statusBar.setMessage(s);
    // An exception forces logging even if logIt is false, and is written as a warning with its
    // stack trace instead of as info.
    if (e != null) {
      logPanel.appendLog(LogTabbedPane.TAB_DEBUG, s);
      Log.logWarningTaggedException(appName, s, e);
    } else {
      if (logIt) {
        logPanel.appendLog(LogTabbedPane.TAB_DEBUG, s);
        Log.logInfoTagged(appName, s);
      }
    }
  }

  /**
   * Used for logging debugging messages - does not clear previous messages, nor
   * does it log to disk.
   */
  public final void logDebugText(String message) {
    logPanel.appendLog(LogTabbedPane.TAB_DEBUG, message);
  }

  /**
   * Used for logging compilation messages - does not clear previous messages,
   * nor does it log to disk.
   */
  public void logCompilationText(String message) {
    logPanel.appendLog(LogTabbedPane.TAB_COMPILATION, message);
  }

  /**
   * Used to update the status bar mode information.
   */
  public void setStatusMode(String s) {
    statusBar.setModeText(s);
  }

  /**
   * Constructs the menu bar with its menus and items.
   */
  private JMenu createMenuBar() {

    // Turns off lightweight popups for all menus so they are not hidden behind heavyweight
    // components.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    JMenu menu, submenu;
    JMenuBar menubar = new JMenuBar();

    // first, create and populate all menus and submenus

    fileMenu = createMenu("M_FILE");
    editMenu = createMenu("M_EDIT");
    menu = createMenu("M_VIEW");
    JMenu hideMenu = createMenu("M_HIDE");
    JMenu showMenu = createMenu("M_SHOW");
    submenu = createMenu("M_SKIN_RENDERING");
    JMenu buildMenu = createMenu("M_BUILD");
    JMenu helpMenu = createMenu("M_HELP");

    // now, add N menu items to main menu bar
    menubar.add(fileMenu);
    menubar.add(editMenu);
    menubar.add(menu);
    menubar.add(buildMenu);
    menubar.add(helpMenu);
    // The menu bar order here, File, Edit, View, Build and Help at positions 0 to 4, is the index
    // setMenuEnabled uses; the Hide and Show menus are not on the bar but inside View.
    mainFrame.setJMenuBar(menubar);

    // populate the toplevel menus
    populateMenu(fileMenu, true, null, "MI_NEW,MI_LOAD_LOCALE,MI_IMPORT,MI_SAVE_LOCALE,MI_SAVE_LOCALE_AS,<SEPARATOR>,<SEPARATOR>,MI_EXIT");
    // Item order fixes the indices setMenuItemEnabled relies on: Edit holds MI_DELETE 0,
    // MI_DUPLICATE 1, MI_DROP_TO_FLOOR 2, MI_UNLINK 3, and File holds MI_SAVE_LOCALE at 3.
    populateMenu(editMenu, true, null, "MI_DELETE,MI_DUPLICATE,MI_DROP_TO_FLOOR,MI_UNLINK");
    populateMenu(menu, true, null, "MI_RESET_CAMERA_HORIZON,MI_ZOOM,MI_CYCLE_CAMERA_ZOOM,<SEPARATOR>,MI_TEXTURE_AND_WIREFRAME_MODE,<SEPARATOR>,MI_TOGGLE_VERTEX_COLOUR,MI_TOGGLE_SPHERE,MI_TOGGLE_VIEW_MODE,<SEPARATOR>,PERSPECTIVE_MODE,ORTHO_MODE,<SEPARATOR>,MI_TOP_VIEW,MI_FRONT_VIEW,MI_LEFT_VIEW,MI_BOTTOM_VIEW,MI_BACK_VIEW,MI_RIGHT_VIEW");
    populateMenu(hideMenu, true, null, "MI_HIDE_SELECTED,MI_HIDE_ENTITIES,MI_HIDE_LIGHTS,MI_HIDE_PORTALS,MI_HIDE_VOLUMES,MI_HIDE_ENTRY_INFOS");
    populateMenu(showMenu, true, null, "MI_SHOW_SELECTED,MI_SHOW_ENTITIES,MI_SHOW_LIGHTS,MI_SHOW_PORTALS,MI_SHOW_VOLUMES,MI_SHOW_ENTRY_INFOS");

    // build the submenu
    ButtonGroup group = new ButtonGroup();
    // The four render modes share one button group, so only one can be selected; each sends its
    // own key as action command.
    JRadioButtonMenuItem rbMenuItem = new JRadioButtonMenuItem(TextManager.translate(appName, "MI_RENDER_SKINS_NEVER"));
    rbMenuItem.addActionListener(controller);
    rbMenuItem.setActionCommand("MI_RENDER_SKINS_NEVER");
    group.add(rbMenuItem);
    submenu.add(rbMenuItem);
    rbMenuItem = new JRadioButtonMenuItem(TextManager.translate(appName, "MI_RENDER_SKINS_SELECTED_ENTITIES"));
    rbMenuItem.addActionListener(controller);
    rbMenuItem.setActionCommand("MI_RENDER_SKINS_SELECTED_ENTITIES");
    group.add(rbMenuItem);
    submenu.add(rbMenuItem);
    rbMenuItem = new JRadioButtonMenuItem(TextManager.translate(appName, "MI_RENDER_SKINS_SELECTED_CELLS"));
    rbMenuItem.addActionListener(controller);
    rbMenuItem.setActionCommand("MI_RENDER_SKINS_SELECTED_CELLS");
    group.add(rbMenuItem);
    submenu.add(rbMenuItem);
    rbMenuItem = new JRadioButtonMenuItem(TextManager.translate(appName, "MI_RENDER_SKINS_ALWAYS"));
    rbMenuItem.addActionListener(controller);
    rbMenuItem.setActionCommand("MI_RENDER_SKINS_ALWAYS");
    group.add(rbMenuItem);
    submenu.add(rbMenuItem);
    // Selects the stored mode: skinRenderMode 1 to 4 maps to items 0 to 3, so the default 3
    // selects MI_RENDER_SKINS_SELECTED_CELLS.
    JMenuItem menuItem = submenu.getItem(getProperty("skinRenderMode", 3) - 1);
    menuItem.setSelected(true);
    JCheckBoxMenuItem cbMenuItem = new JCheckBoxMenuItem(TextManager.translate(appName, "MI_TEXTURE_SELECTED_CELLS"));
    cbMenuItem.addActionListener(controller);
    cbMenuItem.setActionCommand("MI_TEXTURE_SELECTED_CELLS");
    cbMenuItem.setSelected(getProperty("textureSelectedCells", true));

    // Inserting at index 0 twice puts Hide first and Show second, pushing the existing View items
    // down by two.
    menu.add(showMenu, 0);
    menu.add(hideMenu, 0);
    menu.add(submenu, 6);
    // Both go into position 6; inserted second, the checkbox ends up at 6 and the skin submenu at
    // 7, just after the separator that follows the camera zoom items.
    menu.add(cbMenuItem, 6);
    populateMenu(buildMenu, true, null, "MI_SETTINGS,MI_COMPILE_DIALOG,MI_VALIDATE");
    populateMenu(helpMenu, true, null, "MI_HELP_ABOUT,MI_HELP_OPENGL,MI_KEYBOARD_COMMANDS,<SEPARATOR>,MI_HELP_INDEX");

    // disable all the stuff we can
    setMenuItemEnabled("MI_DELETE", false);
    // These edit actions and save start disabled until the controller enables them.
    setMenuItemEnabled("MI_DUPLICATE", false);
    setMenuItemEnabled("MI_DROP_TO_FLOOR", false);
    setMenuItemEnabled("MI_UNLINK", false);
    setMenuItemEnabled("MI_SAVE_LOCALE", false);
    return fileMenu;
  }

  private void buildToolbar() {
    buttonPanel = new ButtonPanel(appName, controller);
    mainFrame.getContentPane().add(buttonPanel, BorderLayout.NORTH);
  }

  /**
   * Saves the tool's properties.
   */
  public void saveConfiguration() {
    // Copies the current directories, render mode and texture flag into the preferences, then
    // writes the whole namespace, including any window bounds stored since start-up.
    Log.logInfoTagged(appName, "Saving Properties...");

    // save the import/load dirs
    preferences.setProperty(defaultNamespace, "lastImportDir", controller.getImportDirectory().getPath());
    preferences.setProperty(defaultNamespace, "lastLoadSaveDir", controller.getLoadDirectory().getPath());

    // save the render options
    if (renderPanel != null && getViewer() != null) {
      // Guarded because the render panel may not exist; render options are only saved when a
      // viewer is present.
      preferences.setProperty(defaultNamespace, "skinRenderMode", String.valueOf(getViewer().getRenderMode()));
      preferences.setProperty(defaultNamespace, "textureSelectedCells", String.valueOf(getViewer().isShowAxes()));
    }

    // ask the PropertiesManager to do the save
    preferences.saveProperties(defaultNamespace, null);
  }

  /**
   * Returns the int value of the specified property.
   */
  public int getProperty(String propertyName, int defaultVal) {
    // Reads the stored value for the key; defaultVal is not consulted in this overload or the
    // boolean one.
    return preferences.getIntProperty(defaultNamespace, propertyName);
  }

  public boolean getProperty(String propertyName, boolean defaultVal) {
    return preferences.getBooleanProperty(defaultNamespace, propertyName);
  }

  /**
   * Only this overload falls back to the given default when the key has no stored value.
   */
  public String getProperty(String propertyName, String defaultVal) {
    String s = preferences.getStringProperty(defaultNamespace, propertyName);
    if (s == null) {
      s = defaultVal;
    }
    return s;
  }

  /**
   * Updates the specified property.
   */
  public void setProperty(String key, String value) {

    // don't allow creation of new properties via this method, in order to prevent
    // dynamic creation conflicting with the coded properties
    if (preferences.getStringProperty(defaultNamespace, key) == null) {
      // Unknown keys are refused, so only keys registered in the constructor can change; the
      // winBounds keys pass because they are registered there.
      Log.logWarningTagged(appName, new StringBuffer().append("setProperty(): attempt to set non-existant property ").append(key).append(" ignored.").toString());
      return;
    }
    preferences.setProperty(defaultNamespace, key, value);
  }

  /**
   * Set the enabled state of the named menu item.
   *
   * @param itemId the action command of the menu item
   */
  public void setMenuItemEnabled(String itemId, boolean newState) {
    // Items are found by fixed position, not by command, so these indices must follow the item
    // lists built in createMenuBar.
    if (itemId.equals("MI_DELETE")) {
      editMenu.getItem(0).setEnabled(newState);
    } else if (itemId.equals("MI_DROP_TO_FLOOR")) {
      editMenu.getItem(2).setEnabled(newState);
    } else if (itemId.equals("MI_DUPLICATE")) {
      editMenu.getItem(1).setEnabled(newState);
    } else if (itemId.equals("MI_UNLINK")) {
      editMenu.getItem(3).setEnabled(newState);
    } else if (itemId.equals("MI_SAVE_LOCALE")) {
      // MI_SAVE_LOCALE is the fourth item of the File list; any other itemId is silently ignored.
      fileMenu.getItem(3).setEnabled(newState);
    }
  }

  public void componentResized(ComponentEvent evt
  ) {
    // Only events from the frame itself store bounds; storing is in memory until saveConfiguration
    // writes the file.
    if (evt.getSource() instanceof JFrame) {
      saveWindowBounds(evt);
    }
  }

  /**
   * Empty implementation.
   */
  public void componentHidden(ComponentEvent evt) {
  }

  public void componentMoved(ComponentEvent evt
  ) {
    if (evt.getSource() instanceof JFrame) {
      saveWindowBounds(evt);
    }
  }

  /**
   * Empty implementation.
   */
  public void componentShown(ComponentEvent evt) {
  }

  /**
   * Stores the frame's current bounds under the four winBounds keys that buildUi reads at
   * start-up.
   */
  private void saveWindowBounds(ComponentEvent evt) {
    Rectangle r = evt.getComponent().getBounds();
    setProperty("winBoundsX", Integer.toString(r.x));
    setProperty("winBoundsY", Integer.toString(r.y));
    setProperty("winBoundsW", Integer.toString(r.width));
    setProperty("winBoundsH", Integer.toString(r.height));
  }

  public CellDataFlavor getDataFlavor(int which) {
    // Valid indexes are 0 and 1; anything else returns null instead of throwing.
    if (which >= 0 && which < DATA_FLAVOR_MAX) {
      return dataFlavors[which];
    }
    return null;
  }

  /**
   * Acts only on the platform's popup trigger, then picks the popup by source type; the recorded
   * source, context and path are what the controller reads through the getPopup methods once an
   * item is chosen.
   */
  public void maybeShowPopup(java.awt.event.MouseEvent evt) {
    if (evt.isPopupTrigger()) {
      popupSource = evt.getComponent();
      popupPath = null;
      popupContext = null;
      if (popupSource instanceof JTree) {
        JTree tree = (JTree) popupSource;
        // The tree is identified by its component name; an unnamed tree would fail on this
        // comparison.
        if (tree.getName().equals("OBJECT_HIERARCHY_TREE")) {
          popupPath = objectTree.getPathAt(evt.getX(), evt.getY());
          popupContext = objectTree.getObjectAt(evt.getX(), evt.getY());
          // New is offered only on a Volume; Delete on anything but a LocaleInfo; Duplicate only
          // on an EntityObject.
          if (popupContext instanceof Volume) {
            treePopup.setNewEnabled(true);
          } else {
            treePopup.setNewEnabled(false);
          }
          if (popupContext instanceof LocaleInfo) {
            treePopup.setDeleteEnabled(false);
          } else {
            treePopup.setDeleteEnabled(true);
          }
          if (popupContext instanceof EntityObject) {
            treePopup.setDuplicateEnabled(true);
          } else {
            treePopup.setDuplicateEnabled(false);
          }
          // Only these six model types are passed to the popup as the selected object; anything
          // else clears the popup's selection.
          if (popupContext instanceof EntityObject || popupContext instanceof EntryInfo
                  || popupContext instanceof Portal || popupContext instanceof TriGroup
                  || popupContext instanceof WaypointInfo || popupContext instanceof Volume) {
            treePopup.setSelectedObject(true, (AssemblerObject) popupContext);
          } else {
            treePopup.setSelectedObject(false, null);
          }
          // Unlink applies to the same types except Volume.
          if (popupContext instanceof EntityObject || popupContext instanceof EntryInfo
                  || popupContext instanceof Portal || popupContext instanceof WaypointInfo
                  || popupContext instanceof TriGroup) {
            treePopup.setUnlinkEnabled(true);
          } else {
            treePopup.setUnlinkEnabled(false);
          }
          // No popup appears over empty space, though the source and cleared path stay recorded.
          if (popupContext != null) {
            treePopup.show(evt.getComponent(), evt.getX(), evt.getY());
          }
        } else if (tree.getName().equals("CELL_VISIBILITY_TREE")) {
          popupPath = null;
          // The cell visibility tree shows only the shared help popup, and no path is recorded, so
          // getPopupContainerContext has no path to work from.
          popupContext = cellVisibilityPanel.getObjectAt(evt.getX(), evt.getY());
          if (popupContext != null) {
            popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
          }
        } else {
          Log.logWarningTagged(appName, "Assembler.maybeShowPopup: Unrecognized JTree");
        }
      } else if (popupSource instanceof JList) {
        popupPath = null;
        JList list = (JList) popupSource;
        // A click below the last row, or on an empty list, gives index -1; the method returns with
        // popupContext left null.
        if (list.locationToIndex(evt.getPoint()) < 0) {
          return;
        }
        // The list's popup enables Delete and passes the object for the same six types as the
        // tree's selection rule.
        popupContext = list.getModel().getElementAt(list.locationToIndex(evt.getPoint()));
        if (popupContext instanceof EntityObject) {
          listPopup.setDuplicateEnabled(true);
        } else {
          listPopup.setDuplicateEnabled(false);
        }
        if (popupContext instanceof EntityObject || popupContext instanceof EntryInfo
                || popupContext instanceof Portal || popupContext instanceof TriGroup
                || popupContext instanceof WaypointInfo || popupContext instanceof Volume) {
          listPopup.setDeleteEnabled(true);
          listPopup.updateForObject(true, (AssemblerObject) popupContext);
        } else {
          listPopup.setDeleteEnabled(false);
          listPopup.updateForObject(false, null);
        }
        listPopup.show(evt.getComponent(), evt.getX(), evt.getY());
      } else if (popupSource instanceof muse.editor.assembler.gui.cell.AbstractPropertiesTable) {
        popupPath = null;
        muse.editor.assembler.gui.cell.AbstractPropertiesTable table = ( muse.editor.assembler.gui.cell.AbstractPropertiesTable)popupSource;
        int currentRow = table.rowAtPoint(evt.getPoint());
        // For a properties table the context is the text of column 0 in the clicked row, and the
        // help popup is shown only when that text exists.
        popupContext = table.getCellText(currentRow, 0);
        if (table.getCellText(currentRow, 0) != null) {
          popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
        }
      } else {
        // Any other source only logs a warning; no popup is shown.
        Log.logWarningTagged(appName, new StringBuffer().append("maybeShowPopup(): unrecognized source component - ").append(popupSource.getClass().getName()).toString());
      }
    }
  }

  public Object getPopupSourceComponent() {
    return popupSource;
  }

  public Object getPopupContext() {
    return popupContext;
  }

  public Object getPopupContainerContext(byte requestedLevel) {

    // Asks the object tree for the last object of the requested level along the path from the
    // latest tree right-click; the path is null after clicks on the list, table or visibility
    // tree.
    return objectTree.lastObjectOfType(popupPath, requestedLevel);
  }

  public AssemblerContext getModel() {
    return model;
  }

  /**
   * Utility method to build the list of entity templates that can be placed
   * in the game world.
   */
  public void buildCoreTemplateList(boolean verbose) {

    // Resets the maximum so a rebuild reflects only the templates found this time; with none
    // found, getMostProps returns -Integer.MAX_VALUE.
    maxPropCount = -Integer.MAX_VALUE;
    templates.clear();
    Vector classList = new Vector();
    // Classes shipped with the program are scanned only in verbose mode; the media entity folder
    // is scanned whenever it exists.
    if (verbose) {
      classList.addAll(findCodeSourceMindClasses("muse/entity/"));
      classList.addAll(findCodeSourceMindClasses("muse/game/"));
    }
    // The media entity folder's classes must also be loadable by Class.forName under the names
    // derived below to be checked for abstractness.
    File f = new File(new StringBuffer().append(MediaLocation.getMediaDir()).append("/entity").toString());
    if (f.exists()) {
      classList.addAll(findMindClasses(f));
    }
    for (int lup = 0; lup < classList.size(); lup++) {
      String className2 = null;
      String thisName = (String) classList.elementAt(lup);
      // Only names containing .class are used; the suffix and everything after it are cut off to
      // get the class name.
      int pos = thisName.lastIndexOf(".class");

      if (pos > -1) {
        className2 = null;
        if (thisName.startsWith(".home.devuser")) {
          className2 = thisName.substring(26, pos);
        } else {
          className2 = thisName.substring(0, pos);
        }
        try {
          // Abstract classes are skipped; if loading fails the trace is printed and the name
          // checks below still run.
          Class cl = Class.forName(className2);
          if ((cl.getModifiers() & Modifier.ABSTRACT) != 0) {
            continue;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        // The short name lies between the last dot and the last Mind: "muse.entity.DoorMind" gives
        // "Door"; a name without a dot or without Mind is rejected with a warning.
        int mDex = className2.lastIndexOf("Mind");
        int dexA = className2.lastIndexOf(".");
        if (mDex > -1 && dexA > -1) {
          // The listed short names are never offered as placeable templates.
          String shortName = className2.substring(dexA + 1, mDex);
          if (shortName.equals("AK_Test") || shortName.equals("Animated")
                  || shortName.equals("BabeBot") || shortName.equals("Basket") || shortName.equals("Elevator")
                  || shortName.equals("Entity") || shortName.equals("Grenade") || shortName.equals("Light")
                  || shortName.equals("Lightning") || shortName.equals("Locale")
                  || shortName.equals("NPCTimer") || shortName.equals("Player")
                  || shortName.equals("QuizRobot") || shortName.equals("Shield")
                  || shortName.equals("Spell") || shortName.equals("Subway")
                  || shortName.equals("Trigger") || shortName.equals("Weapon")
                  || shortName.equals("StandardAllShield") || shortName.equals("StandardBulletShield")
                  || shortName.equals("StandardEnergyShield") || shortName.equals("StandardExplosionShield")) {
            continue;
          }
          // addTemplate only keeps the template if it is new and reports an entity class.
          EntityTemplate temp = new EntityTemplate(shortName, className2, appName, true, getSystemInterface());
          addTemplate(temp);
        } else {
          Log.logWarningTagged(appName, new StringBuffer().append("buildCoreTemplateList: ").append(thisName).append(" is not a valid Entity 'Mind' class!").toString());
        }
      } else {
        Log.logWarningTagged(appName, new StringBuffer().append("buildCoreTemplateList: ").append(thisName).append(" is not a class name!").toString());
      }
    }
  }

  /**
   * Returns a Vector holding all the class files that end with 'Mind' and are
   * in the specified 'dir'. this is a recursive method.
   */
  private Vector findMindClasses(File dir) {

    // Recurses into every subfolder; each file whose path ends in Mind.class is returned as its
    // full path with separators turned into dots.
    Vector classes = new Vector();
    File[] fileList;
    File f;

    fileList = dir.listFiles();
    // listFiles returns null for a missing folder, a plain file or an I/O error; that yields an
    // empty list rather than an exception.
    if (fileList == null) {
      return classes;
    }
    for (int lup = 0; lup < fileList.length; lup++) {
      f = fileList[lup];
      if (f.isDirectory()) {
        classes.addAll(findMindClasses(f));
      } else if (f.getPath().endsWith("Mind.class")) {
        // For example a/b/DoorMind.class becomes a.b.DoorMind.class; the string length is
        // unchanged, which findCodeSourceMindClasses relies on.
        classes.add(f.getPath().replace(File.separatorChar, '.'));
      }
    }
    return classes;
  }

  /**
   * Returns the 'Mind' class files under the package folder 'prefix' of the classes folder or jar
   * this program runs from, as paths relative to it in dotted form (muse.entity.DoorMind.class).
   */
  private Vector findCodeSourceMindClasses(String prefix) {
    Vector classes = new Vector();
    try {
      // The code source location is either a classes folder or a jar, and each case is listed
      // differently below.
      File root = new File(Assembler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      // A missing prefix folder inside the classes folder simply gives an empty result through
      // findMindClasses.
      if (root.isDirectory()) {
        Vector found = findMindClasses(new File(root, prefix));
        // The extra 1 skips the separator after the root: with root /app/classes (length 12), the
        // dotted path .app.classes.muse.entity.DoorMind.class cut at 13 leaves
        // muse.entity.DoorMind.class.
        int rootLength = root.getPath().length() + 1;
        for (int lup = 0; lup < found.size(); lup++) {
          classes.add(((String) found.elementAt(lup)).substring(rootLength));
        }
      } else {
        // Jar entry names always use '/', so the prefix is matched as given and slashes become
        // dots.
        java.util.jar.JarFile jar = new java.util.jar.JarFile(root);
        try {
          java.util.Enumeration entries = jar.entries();
          while (entries.hasMoreElements()) {
            String name = ((java.util.jar.JarEntry) entries.nextElement()).getName();
            // Only entries under the prefix that end in Mind.class are kept.
            if (name.startsWith(prefix) && name.endsWith("Mind.class")) {
              classes.add(name.replace('/', '.'));
            }
          }
        } finally {
          jar.close();
        }
      }
    } catch (Exception e) {
      // Any failure is logged as a warning and the classes collected so far are returned.
      Log.logWarningTaggedException(appName, "buildCoreTemplateList: could not list " + prefix, e);
    }
    return classes;
  }

  private void addTemplate(EntityTemplate t) {
    // Duplicates are judged by the template's equals; templates without an entity class never
    // enter the list or the maximum.
    if (!templates.contains(t) && t.hasEntityClass()) {
      templates.add(t);
      // Tracks the largest property count, which getMostProps reports.
      if (maxPropCount < t.getPropertyInfoCount()) {
        maxPropCount = t.getPropertyInfoCount();
      }
    }
  }

  public Vector getTemplateList() {
    return this.templates;
  }

  public final void setButtonPanel(boolean state, int type) {
    buttonPanel.setButtonEnabled(state, type);
  }

  public final SystemInterface getSystemInterface() {
    return systemInterface;
  }

  public final float[] getCameraPosition(float[] lookAt) {
    float[] camera = renderPanel.getRenderer().getLookAt(lookAt);
    // Negates each component of the array returned by the renderer's getLookAt before handing it
    // back.
    camera[0] = -camera[0];
    camera[1] = -camera[1];
    camera[2] = -camera[2];
    return camera;
  }

  public final float[] getCameraRotation(float[] lookAt) {

    float[] result = renderPanel.getRenderer().getEye(lookAt);
    result[0] = (result[0]);
    result[1] = (result[1]);
    result[2] = (result[2]);
    return result;
  }

  public final void resetTree() {
    objectTree.initCollections();
  }

  public final Rectangle getFrameBounds() {
    return mainFrame.getBounds();
  }

  public final JFrame getFrame() {
    return this.mainFrame;
  }

  public final void setRenderPanelTitledBorder(String title) {
    renderPanel.setTitle(title);
  }

  public final muse.editor.assembler.gui.render.SkinViewer getViewer() {
    return renderPanel.getRenderer();
  }

  public final AssemblerController getController() {
    return this.controller;
  }

  public final void updateTitle(String currentLocaleName) {
    // A null or empty name resets the title to the app name and clears the current world name.
    if (currentLocaleName == null || currentLocaleName.length() == 0) {
      mainFrame.setTitle(TextManager.translate(appName, "APP_NAME"));
      worldName = null;
    } else {
      mainFrame.setTitle(new StringBuffer().append(TextManager.translate(appName, "APP_NAME")).append(" - ").append(currentLocaleName).toString());
      worldName = currentLocaleName;
    }
  }

  public final String getCurrentWorldName() {
    return worldName;
  }

  public final File getCurrentWorldFile() {
    return worldFile;
  }

  public final void setCurrentWorldFile(File worldFile) {
    this.worldFile = worldFile;
  }

  public final void resetCameraToHorizon() {
    renderPanel.getRenderer().syncHeight();
  }

  public void toggleShowHide(boolean hide, Object source) {
    // Forwards the hide or show choice to the popup that owns the clicked item; items from other
    // menus skip this step.
    if (source instanceof javax.swing.JMenuItem) {
      java.awt.Container parent = ((javax.swing.JMenuItem) source).getParent();
      if (parent instanceof ObjectPopupMenu) {
        treePopup.forwardAction(parent, hide);
      }
      if (parent instanceof ObjectPopupMenu2) {
        listPopup.setObjectHidden(parent, hide);
      }
    }
    // A model change event is fired in every case, whatever the source of the request.
    ModelChangeEvent mce = model.createEvent(this, 700, null);
    model.fireModelChanged(mce);
  }

  public AssemblerObject getPopupContextObject(Object source) {
    // Picks the object from whichever popup is passed in; any other source gives null.
    if (source instanceof ObjectPopupMenu) {
      return treePopup.getSelectedObject();
    }
    if (source instanceof ObjectPopupMenu2) {
      return listPopup.getObject();
    }
    return null;
  }

  public void showBuildSettingsDialog() {
    buildSettingsDialog.show();
  }

  public void showBuildCompileDialog() {
    compileDialog.show();
  }

  public void setMenuEnabled(int whichMenu, boolean newState) {
    // Index follows the menu bar order set in createMenuBar: 0 File, 1 Edit, 2 View, 3 Build, 4
    // Help.
    mainFrame.getJMenuBar().getMenu(whichMenu).setEnabled(newState);
  }

  /**
   * For the MostPropsProvider interface.
   */
  public int getMostProps() {
    // Maximum property count over all templates, as tracked by addTemplate.
    return maxPropCount;
  }

  /**
   * For debugging.
   */
  public void doTest() {
    setStatusText(new StringBuffer().append("CellVisNode count=").append(cellVisibilityPanel.countNodes()).toString());
  }

  public RecentFilesMenu getFastFileAccess() {
    return this.fastFileAccess;
  }

  public final muse.editor.assembler.model.Volume getCurrentCell() {
    return currentCell;
  }

  public final void setShowSphereOfInfluence(boolean show) {
    this.showSphere = show;
  }

  public final boolean showSphereOfInfluence() {
    return showSphere;
  }

  public void refreshCurrentTable() {
    listTab.refresh();
  }

  /**
   * Display the 'About' dialog.
   */
  public final void aboutHelp() {
    // launch our new About Dialog
    new muse.editor.dialogs.AboutDialog(mainFrame, Locale.getDefault(), appInfo, TextManager.translate(appName, "APP_NAME"), null, null);
  }

  /**
   * Displays the 'About OpenGL' dialog.
   */
  public final void aboutOpenGL() {
    new muse.editor.dialogs.AboutOpenGLDialog(mainFrame, getViewer(), Locale.getDefault());
  }

  /**
   * Shows the texture binding dialog.
   */
  public final void showBindingTexturesDialog(int dialogType) {
    // A new dialog is built on each call; the reference is kept so disposeBindingTexturesDialog
    // can close it.
    bindingTexturesDialog = new TextureBindingDialog(appName, getFrame(), dialogType);
    bindingTexturesDialog.show();
  }

  public final void disposeBindingTexturesDialog() {
    // Does nothing if no dialog is open, so repeated calls are harmless.
    if (bindingTexturesDialog != null) {
      bindingTexturesDialog.dispose();
      bindingTexturesDialog = null;
    }
  }

  /**
   * Returns the log panel.
   *
   * @return the logPanel
   */
  public final LogTabbedPane getLogPanel() {
    return logPanel;
  }

  public final void showKeyboardCommands() {
    new KeyboardCommandsDialog(java.util.Locale.getDefault().getLanguage(), appName, this).show();
  }
}
