/*
 * Shows build settings on three tabs (locale, lighting and SQL storage) inside a JOptionPane
 * dialog, and copies their values between the widgets and the model's CompilerSettings. Each tab
 * builder records its widgets in a fixed 16-slot array in the order they are added, so loading,
 * saving and enabling reach each widget by slot index. Building the storage tab also seeds
 * CompilerSettings from the assembler's properties. show() wraps the panel in a dialog, loads the
 * settings, refreshes the enabled states and then displays it. Every button, radio and check box
 * event goes to actionPerformed, which saves and closes, closes, opens the color chooser or
 * re-derives the enabled states.
 */
package muse.editor.assembler.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import muse.editor.assembler.gui.Assembler;
import muse.editor.assembler.model2.CompilerSettings;
import muse.editor.ui.OnlineHelp;
import muse.util.Log;
import muse.util.TextManager;

/**
 * Modal dialog for maintaining build specific settings.
 * Values are loaded from the model's compiler settings and saved
 * back into them and into the assembler's properties when OK is
 * selected.
 *
 */
public class BuildSettingsDialog extends JPanel
	implements ActionListener {
    
    /**
     * Length of each of the three component arrays; the storage tab fills exactly 16 slots, and
     * save, load and updateEnabledStates index these arrays by position, so adding a widget shifts
     * every later index.
     */
    private final int slotCount = 16;
    /**
     * Created in show() and disposed by the OK and Cancel handlers; it stays null until show()
     * runs.
     */
    private JDialog dialog = null;
    /**
     * Built lazily on the first Modify click and reused after that, so its panel removal runs only
     * once.
     */
    private JColorChooser colorChooser = null;
    private String ownerName = null;
    private Assembler parent = null;
    
    private JOptionPane optionPane = null;
    /**
     * Options handed to the JOptionPane: index 0 is OK, 1 is Cancel, 2 is Help.
     */
    private JButton[] buttons = null;

    private JTabbedPane tabs = null;
    private JPanel localePanel = null;
    private JPanel lightsPanel = null;
    private JPanel storagePanel = null;
    private JPanel ambientColorPanel = null;

    /**
     * Current ambient RGB color, shown as text in the color box; loadSettings replaces it from the
     * ambientRGB setting (same 32,32,32 default), and so does the chooser's OK.
     */
    private Color ambientColor = new Color(32, 32, 32);

    /**
     * Locale slots: 0 resource-list check box, 1 its file name field, 2 step height label, 3 step
     * height field, 4-15 padding.
     */
    private JComponent[] localeComponents = null;
    /**
     * Lighting slots: 0 mono radio, 1 mono intensity field, 2 RGB radio, 3 color box panel, 4/5
     * light scale, 6/7 REGGRAN, 8/9 ALPHAGRAN, 10 no-shadows check box, 11-12 padding.
     */
    private JComponent[] lightComponents = null;
    /**
     * Storage slots: 0 disable radio, 1 padding, 2 enable radio, 3 padding, then label/field pairs
     * at 4/5 database, 6/7 user, 8/9 password, 10/11 host, 12/13 driver, 14/15 connect string.
     */
    private JComponent[] storageComponents = null;

    /**
     * Constructor
     */
    public BuildSettingsDialog(String owner, Assembler mgr) {
	super();
	this.ownerName = owner;
	// Assigned before buildUi because the storage tab reads this object's properties and model
	// while it is being built.
	this.parent = mgr;
	buildUi();
    }

    /**
     * Builds the content pane for the dialog, filling in gaps
     */
    private void buildUi() {

	buttons = new JButton[3];
	    
	buttons[0] = new JButton(TextManager.translate("worldAssembler",
						       "BTN_OK"));
	// OK and Cancel close the dialog only through these handlers, because JOptionPane adds
	// component options as they are and does not close when they are clicked.
	buttons[0].setActionCommand("BS_OK");
	buttons[0].addActionListener(this);
	
	buttons[1] = new JButton(TextManager.translate("worldAssembler",
						       "BTN_CANCEL"));
	buttons[1].setActionCommand("BTN_CANCEL");
	buttons[1].addActionListener(this);
	    
	buttons[2] = new JButton(TextManager.translate("worldAssembler",
						       "BTN_HELP"));
	// No listener from this class is attached; the help button's behavior comes entirely from
	// OnlineHelp.
	OnlineHelp.enableHelpOnButton(buttons[2], "top");

	tabs = new JTabbedPane();
	tabs.setBorder( BorderFactory.createLineBorder(Color.darkGray, 1) );
	
	// Each builder fills its tab panel and its component array; the panels must exist before the
	// tabs are added below.
	buildLocaleTab();
	buildLightsTab();
	buildStorageTab();
	
	tabs.add( TextManager.translate("worldAssembler", 
					"LOCALE_TAB"), localePanel );
	tabs.addTab( TextManager.translate("worldAssembler", 
					   "LIGHTS_TAB"), lightsPanel );
	tabs.addTab( TextManager.translate("worldAssembler", 
					   "STORAGE_TAB"), storagePanel );
	
	this.add(tabs);
    }

    /**
     * Creates the locale settings tab and pane
     */
    private void buildLocaleTab() {
	
	localeComponents = new JComponent[slotCount];
	
	localePanel = new JPanel();
	// Zero rows with two columns lets the grid grow by rows, so widgets pair up left and right in
	// the order added, for example the check box beside the file name field.
	localePanel.setLayout(new GridLayout(0, 2));
	    
	JCheckBox listCB = new JCheckBox(TextManager.translate("worldAssembler", 
							       "RESOURCE_LIST"));
	
	listCB.setActionCommand("RESOURCE_LIST");
	listCB.addActionListener(this);
	
	// Slot 0; its action event lets updateEnabledStates toggle the file name field in slot 1.
	addComponent(localePanel, localeComponents, 4, listCB);
	
	JTextField field = new JTextField("resource.txt", 6);	
	addComponent(localePanel, localeComponents, 0, field);
		
	JLabel label = new JLabel(TextManager.translate("worldAssembler", 
							"WAYPOINT_STEP_HEIGHT"));
	addComponent(localePanel, localeComponents, 4, label);		
		
	field = new JTextField("20.0", 6);		
	// Slot 3; saveSettings parses this text as a float.
	addComponent(localePanel, localeComponents, 0, field);
	
	// padding
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	addComponent(localePanel, localeComponents, 0, new JPanel());
	// This is the thirteenth padding panel; twelve took slots 4-15, so this one finds the array
	// full and reaches the panel without being recorded.
	addComponent(localePanel, localeComponents, 0, new JPanel());
    }

    /**
     * Builds the lighting settings tab
     */
    private void buildLightsTab() {

	lightComponents = new JComponent[slotCount];

	// Build upper section
	JPanel layout = new JPanel(new BorderLayout());
	// Two-column grid: mono sits beside the intensity field and RGB sits beside the color box.
	JPanel upper = new JPanel(new GridLayout(0, 2));
	upper.setBorder( BorderFactory.createTitledBorder(
				      TextManager.translate("worldAssembler", 
							    "AMBIENT_LIGHT_TITLE")) );
	
	// Radio group dependency
	JRadioButton mono = 
	    new JRadioButton( TextManager.translate("worldAssembler", 
						    "MONO_AMBIENT_LIGHT") );
	mono.setActionCommand("MONO_AMBIENT_LIGHT");
	mono.addActionListener(this);
	// Mono is the initial choice; loadSettings later sets both radios from the monochromatic
	// setting.
	mono.setSelected(true);
	
	JRadioButton rgb = 
	    new JRadioButton( TextManager.translate("worldAssembler", 
						    "RGB_AMBIENT_LIGHT") );
	rgb.setActionCommand("RGB_AMBIENT_LIGHT");
	rgb.addActionListener(this);
	
	// The group makes mono and RGB exclusive; both send actions so updateEnabledStates can swap
	// which value control is usable.
	ButtonGroup group = new ButtonGroup();
	group.add(mono);
	group.add(rgb);
	
	// Modify button goes adjacent to ambient color box
	ambientColorPanel = new JPanel();
	    
	JTextField field = new JTextField(11);
	field.setBorder( BorderFactory.createEmptyBorder(0, 0, 0, 0) );
	// Child index 0 of ambientColorPanel; updateEnabledStates fetches it by position to show the
	// R/G/B text, so it must stay before the Modify button.
	ambientColorPanel.add( new JTextField(10) );
	
	JButton ambientRGB = new JButton( TextManager.translate("worldAssembler", 
								"BTN_MODIFY") );
	ambientRGB.setActionCommand("BTN_MODIFY");
	ambientRGB.addActionListener(this);
	
	// Child index 1, which updateEnabledStates enables only in RGB mode.
	ambientColorPanel.add(ambientRGB);
	
	// Add all the widgets 
	addComponent(upper, lightComponents, 4, mono);
	
	field = new JTextField("32", 6);
	addComponent(upper, lightComponents, 0, field);
		
	addComponent(upper, lightComponents, 4, rgb);

	// The whole panel takes slot 3; its two children are reached through ambientColorPanel, not
	// through the array.
	addComponent(upper, lightComponents, 0, ambientColorPanel);
	
	// Build lower section
	JPanel lower = new JPanel(new GridLayout(0, 2));
		
	JLabel label = new JLabel(TextManager.translate("worldAssembler", 
							"LIGHT_SCALE"));
	addComponent( lower, lightComponents, 4, label);
		
	field = new JTextField("1.0", 6);		
	// Slot 5, parsed as a float on save; the fields in slots 7 and 9 below are parsed as ints.
	addComponent(lower, lightComponents, 0, field);

	label =  new JLabel(TextManager.translate("worldAssembler", 
						  "REGGRAN"));
	addComponent(lower, lightComponents, 4, label);
		
	field = new JTextField("24", 6);		
	addComponent(lower, lightComponents, 0, field);
		
	label =  new JLabel(TextManager.translate("worldAssembler", 
						  "ALPHAGRAN"));
	addComponent(lower, lightComponents, 4, label);
		
	field = new JTextField("24", 6);
	addComponent(lower, lightComponents, 0, field);
	
	JCheckBox noShadows = new JCheckBox(TextManager.translate("worldAssembler", 
								  "NO_SHADOWS"));
		
	addComponent(lower, lightComponents, 4, noShadows);
	
	// padding
	addComponent(lower, lightComponents, 0, new JPanel());
	addComponent(lower, lightComponents, 0, new JPanel());
	
	// The upper grid keeps its preferred height at the top, and the lower grid takes the remaining
	// space.
	layout.add(upper, BorderLayout.NORTH);
	layout.add(lower, BorderLayout.CENTER);
	// Assigned last, so lightsPanel refers to the wrapper that holds both grids.
	lightsPanel = layout;
    }

    /**
     * Builds the storage settings tab for diabling/setting SQL parms
     */
    private void buildStorageTab() {
	
	storageComponents = new JComponent[slotCount];
	
	storagePanel = new JPanel();
	storagePanel.setLayout(new GridLayout(0, 2));
	    
	// radio group dependency
	ButtonGroup sqlGroup = new ButtonGroup();
	
	JRadioButton disable = 
	    new JRadioButton( TextManager.translate("worldAssembler", 
						    "DISABLE_SQL") );
	disable.setActionCommand("DISABLE_SQL");
	disable.addActionListener(this);
	// Initial selection comes from the _disableSQL property, which defaults to true; loadSettings
	// later resets it from the compiler settings.
	disable.setSelected( parent.getProperty("_disableSQL", true) );
	
	JRadioButton enable = 
	    new JRadioButton( TextManager.translate("worldAssembler", 
						    "ENABLE_SQL") );
	enable.setActionCommand("ENABLE_SQL");
	enable.addActionListener(this);
	disable.setSelected( !parent.getProperty("_disableSQL", true) );
	
	sqlGroup.add(disable);
	sqlGroup.add(enable);
	
	// add all widgets to pane
	addComponent(storagePanel, storageComponents, 4, disable);
	// Padding fills the right-hand column, so each radio gets a row of its own and the label/field
	// pairs start at slot 4.
	addComponent(storagePanel, storageComponents, 0, new JPanel());
	
	addComponent(storagePanel, storageComponents, 4, enable);
	addComponent(storagePanel, storageComponents, 0, new JPanel());
	
	// init our persistence cache
	CompilerSettings settings = parent.getModel().getCompilerSettings();
	// Seeds the compiler settings from the assembler's saved properties at construction, so
	// loadSettings in show() finds these values even before any save.
	settings.setBoolean("_disableSQL", 
			    parent.getProperty("_disableSQL", true));
	settings.setString("dbDatabase", 
			   parent.getProperty("dbDatabase", "musedb"));
	settings.setString("dbUser", 
			   parent.getProperty("dbUser", "postgres"));
	settings.setString("dbPassword", 
			   parent.getProperty("dbPassword", "password"));
	settings.setString("dbHostname", 
			   parent.getProperty("dbHostname", "localhost"));
	settings.setString("dbDriverClass", 
			   parent.getProperty("dbDriverClass", "org.postgresql.Driver"));
	settings.setString("dbConnect", 
			   parent.getProperty("dbConnect", "jdbc\\:postgresql"));
	
	// add connection fields to panel
	JLabel label = new JLabel(TextManager.translate("worldAssembler", 
							"DB_NAME"));
	// Labels here use a 25-pixel indent, which sets them further right than the radios, which use
	// 4.
	addComponent(storagePanel, storageComponents, 25, label);
	
	// Slot 5; its first text comes straight from the properties, and loadSettings then overwrites
	// it from the compiler settings.
	JTextField field = new JTextField( parent.getProperty("dbDatabase", "musedb"), 6);  			
	addComponent(storagePanel, storageComponents, 0, field);
	
	label = new JLabel(TextManager.translate("worldAssembler", 
						 "DB_USER"));
	addComponent(storagePanel, storageComponents, 25, label);
 			
	field = new JTextField( parent.getProperty("dbUser", "postgres"), 6);  			
	addComponent(storagePanel, storageComponents, 0, field);

	label = new JLabel(TextManager.translate("worldAssembler", 
						 "DB_PASSWORD"));
	addComponent(storagePanel, storageComponents, 25, label);
 			
	field = new JTextField( parent.getProperty("dbPassword", "password"), 6);  			
	addComponent(storagePanel, storageComponents, 0, field);		
	     
	label = new JLabel(TextManager.translate("worldAssembler", 
						 "DB_HOSTNAME"));
	addComponent(storagePanel, storageComponents, 25, label);
		
	field = new JTextField( parent.getProperty("dbHostname", "localhost"), 6);  			
	addComponent(storagePanel, storageComponents, 0, field);	
		
	label = new JLabel(TextManager.translate("worldAssembler", 
						 "DB_DRIVER"));
	addComponent(storagePanel, storageComponents, 25, label);
		
	field = new JTextField( parent.getProperty("dbDriverClass", 
						   "org.postgresql.Driver"), 6);  			
	addComponent(storagePanel, storageComponents, 0, field);	
	
	label = new JLabel(TextManager.translate("worldAssembler", 
						 "DB_CONNECT"));
	addComponent(storagePanel, storageComponents, 25, label);
	
	field = new JTextField( parent.getProperty("dbConnect", 
						   "jdbc\\:postgresql"), 6);  			
	addComponent(storagePanel, storageComponents, 0, field);	
    }
    
    /**
     * Adds the provided widget to the designated collection
     * and the provided JPanel.  
     */
    private void addComponent(JPanel panel, 
			      JComponent[] list,
			      int indent,
			      JComponent widget) {
	// find a spot in the list
	for (int i = 0; i < list.length; i++) {
	    // Takes the first empty slot, so slot numbers match call order within each tab; once every
	    // slot is filled, the widget is still added to the panel but is recorded nowhere.
	    if (list[i] == null) {
		list[i] = widget;
		break;
	    }
	}

	// indent it
	if (indent > 0) {
	   // The indent becomes the FlowLayout horizontal gap, which also comes before the first
	   // component, so an indent of 4 shifts the widget 4 pixels right; the list holds the widget
	   // itself, not this wrapper, so enabling and reading act on it directly.
	   JPanel ndPanel = new JPanel( new FlowLayout(FlowLayout.LEFT, indent, 2) );
	   ndPanel.add(widget);
	   panel.add(ndPanel);
	}
	// throw it at panel
	else {
	   // A zero or negative indent adds the widget as it is, filling the grid cell.
	   panel.add(widget);
	}
    }

    /**
     * Scans whole UI for inter-component dependencies and enables/disables
     * various widgets as necessary.
     */
    private void updateEnabledStates() {
	
	boolean state = false;
	
	// SQL connect parameters
	if ( ((JRadioButton)storageComponents[2]).isSelected() ) {
	    state = true;
	}
	
	// Steps in pairs, i = 4, 6, ..., 14, covering slots 4-15 with each label and field together;
	// this needs the array length to stay even and the pairs to start at 4.
	for(int i = 4; i < storageComponents.length; i+=2) {
	    storageComponents[i].setEnabled(state);
	    storageComponents[i+1].setEnabled(state);
	}
	
	// resource list name
	state = false;
	if ( ((JCheckBox)localeComponents[0]).isSelected() ) {
	    state = true;
	}
	
	// The file name field is usable only while resource listing is checked.
	localeComponents[1].setEnabled(state);
	
	// Ambient light RGB value
	state = false;
	// Mono selected enables the intensity field and disables the color box and Modify button; RGB
	// does the reverse.
	if ( ((JRadioButton)lightComponents[0]).isSelected() ) {
	    state = true;
	}
	
	lightComponents[1].setEnabled(state);
	
	// Color box and Modify button
	JTextField field = (JTextField)ambientColorPanel.getComponent(0);
	// The color box only displays ambientColor and is never typed into.
	field.setEditable(false);
	field.setEnabled(!state);
	// Refreshed on every call; the default color gives "R:32 G:32 B:32", and this is how a color
	// picked in the chooser becomes visible.
	field.setText("R:" + ambientColor.getRed() +
		      " G:" + ambientColor.getGreen() +
		      " B:" + ambientColor.getBlue());
	
	ambientColorPanel.getComponent(1).setEnabled(!state);
    }

    /**
     * Save the entire dialog to the model
     * @return false if saving stopped on an exception, which is logged
     */
    private boolean saveSettings() {

	try {	    // serialize dialog contents
	    // Each value is written into the model as soon as it is read, so a parse failure leaves
	    // the earlier settings already changed.
	    CompilerSettings model = parent.getModel().getCompilerSettings();
	    // locale settings
	    model.setBoolean("doResourceListing", 
			     ((JCheckBox)localeComponents[0]).isSelected());
	    model.setString("resListerFile", 
			    ((JTextField)localeComponents[1]).getText());
	    // Float.parseFloat throws on text such as "20,5" or an empty field, and the exception ends
	    // the save at this point.
	    model.setFloat("waypointStepHeight", 
			     Float.parseFloat( ((JTextField)localeComponents[3]).getText() ));
	    // lighting settings
	    model.setBoolean("monochromatic", 
			     ((JRadioButton)lightComponents[0]).isSelected());
	    model.setInt("ambientMono", 
			     Integer.parseInt( ((JTextField)lightComponents[1]).getText() ));
	    
	    // The RGB triple comes from ambientColor, not from a text field, so it is saved even in
	    // mono mode.
	    int[] arr = new int[3];
	    arr[0] = ambientColor.getRed();
	    arr[1] = ambientColor.getGreen();
	    arr[2] = ambientColor.getBlue();
	    
	    model.setIntArray("ambientRGB", arr);
	    
	    model.setFloat("lightScale", 
			   Float.parseFloat( ((JTextField)lightComponents[5]).getText() ));
	    model.setInt("nonAlphaGran", 
			   Integer.parseInt( ((JTextField)lightComponents[7]).getText() ));
	    model.setInt("alphaGran", 
			   Integer.parseInt( ((JTextField)lightComponents[9]).getText() ));
	    model.setBoolean("noShadows", 
			     ((JCheckBox)lightComponents[10]).isSelected());
	    // storage settings
	    boolean cropSql = ((JRadioButton)storageComponents[0]).isSelected();
	    // Storage values go to two places: the assembler's properties, from which buildStorageTab
	    // seeds the settings on the next construction, and the compiler settings that loadSettings
	    // reads.
	    parent.setProperty("_disableSQL", String.valueOf(cropSql));
	    model.setString("_disableSQL", String.valueOf(cropSql));
 		
	    String dbase = ((JTextField)storageComponents[5]).getText();
	    parent.setProperty("dbDatabase", dbase);
	    model.setString("dbDatabase", dbase);
	    
	    String user = ((JTextField)storageComponents[7]).getText();
	    parent.setProperty("dbUser", user);
	    model.setString("dbUser", user);

	    String pwd = ((JTextField)storageComponents[9]).getText();
	    parent.setProperty("dbPassword", pwd);
	    model.setString("dbPassword", pwd);
	    
	    String host = ((JTextField)storageComponents[11]).getText();
	    parent.setProperty("dbHostname", host);
	    model.setString("dbHostname", host);
		
	    String driver = ((JTextField)storageComponents[13]).getText();
	    parent.setProperty("dbDriverClass", driver);
	    model.setString("dbDriverClass", driver);
	    
	    String dest = ((JTextField)storageComponents[15]).getText();
	    parent.setProperty("dbConnect", dest);
	    model.setString("dbConnect", dest);
	    // Reached only when every parse succeeds; actionPerformed disposes the dialog only on this
	    // result.
	    return true;
	}
	
	catch(Exception e) {
	    // Any exception is logged under the owner name, and returning false keeps the dialog open.
	    Log.logWarningTaggedException(ownerName, 
				      "BuildSettingsDialog.saveSettings(): " + 
				      "bad format/data", e);
	    return false;
	}	

    }

    /**
     * Load the entire dialog from the model
     */
    private void loadSettings() {

	// Widgets are filled in slot order; an exception stops the filling and leaves the remaining
	// widgets with their current values.
	try {
	    // Load all the components from model
	    CompilerSettings pcl = parent.getModel().getCompilerSettings();
	    // locale settings
	    ((JCheckBox)localeComponents[0]).
		setSelected(pcl.getBoolean("doResourceListing", false));
	    ((JTextField)localeComponents[1]).
		setText(pcl.getString("resListerFile", "resource.txt"));
	    ((JTextField)localeComponents[3]).
		setText( String.valueOf( pcl.getFloat("waypointStepHeight", 20f) ) );
	    // lighting settings
	    ((JRadioButton)lightComponents[0]).
		setSelected(pcl.getBoolean("monochromatic", true));	    
	    ((JTextField)lightComponents[1]).
		setText( String.valueOf( pcl.getInt("ambientMono", 32) ) ); 
	    ((JRadioButton)lightComponents[2]).
		setSelected(!pcl.getBoolean("monochromatic", true));
	
	    // This is the default passed to getIntArray, so a missing ambientRGB setting gives
	    // 32,32,32.
	    int[] arr = new int[3];
	    arr[0] = 32;
	    arr[1] = 32;
	    arr[2] = 32;
	    
	    arr = pcl.getIntArray("ambientRGB", arr);
	    
	    // new Color throws for any component outside 0-255; the catch below logs it, and the
	    // widgets after this point are left unfilled.
	    ambientColor = new Color(arr[0], arr[1], arr[2]);

	    ((JTextField)lightComponents[5]).
		setText( String.valueOf(pcl.getFloat("lightScale", 1.0f)));
	    ((JTextField)lightComponents[7]).
		setText( String.valueOf(pcl.getInt("nonAlphaGran", 24)));
	    ((JTextField)lightComponents[9]).
		setText( String.valueOf(pcl.getInt("alphaGran", 24)));
	    ((JCheckBox)lightComponents[10]).
		setSelected(pcl.getBoolean("noShadows", true));
	
	    // storage settings	
	    boolean dbDisable = pcl.getBoolean("_disableSQL", true);
	    ((JRadioButton)storageComponents[0]).setSelected(dbDisable);
	    // handle inter-component dependencies
	    if (dbDisable) {
		 ((JRadioButton)storageComponents[0]).doClick();
	    }
	    else {
	    	 ((JRadioButton)storageComponents[2]).doClick();
	    }
	
	    ((JTextField)storageComponents[5]).
	        setText( pcl.getString("dbDatabase", "musedb") );
	    ((JTextField)storageComponents[7]).
	        setText( pcl.getString("dbUser", "postgres") );
	    ((JTextField)storageComponents[9]).
	        setText( pcl.getString("dbPassword", "password") );
	    ((JTextField)storageComponents[11]).
	        setText( pcl.getString("dbHostname", "localhost") );
	    ((JTextField)storageComponents[13]).
	        setText( pcl.getString("dbDriverClass", "org.postgresql.Driver") );
	    ((JTextField)storageComponents[15]).
	        setText( pcl.getString("dbConnect", "jdbc\\:postgresql") );
	}
	
	catch(Exception e) {
	    // Failures are only logged; show() still displays the dialog.
	    Log.logWarningTaggedException(ownerName, 
				      "BuildSettingsDialog.loadSettings(): " + 
				      "bad format/data", e);
	}
    }	    

    /**
     * Shows the dialog
     */	       	
    public void show() {

	// This panel is the message and the three buttons are the options, with OK as the initial
	// value.
	optionPane = 
	    new JOptionPane(this,
			    JOptionPane.DEFAULT_OPTION,
			    JOptionPane.WARNING_MESSAGE,
			    null,
			    buttons,
			    buttons[0]);
       
	// JOptionPane.createDialog returns a modal dialog, so dialog.show() below blocks until one of
	// the handlers disposes it.
	dialog = optionPane.createDialog( parent, 
					  TextManager.translate("worldAssembler",
								"BUILD_SETTINGS_TITLE") );
	// must initialize before w're shown
	loadSettings();
	// Runs after loading so the enabled states match the loaded radio and check box values.
	updateEnabledStates();
	dialog.show();
    }

    /**
     * Handles button and GUI events
     * @param e ActionEvent - the actionCommand of the event source
     */
    public void actionPerformed(ActionEvent e) {
	
	// Buttons, radios, check boxes and the color chooser's buttons all route here by action
	// command.
	String command = e.getActionCommand();
	    
	// exit and accept changes
	if (command.equals("BS_OK")) {
	    // Saves before dispose. After a parse failure the dialog stays open so the value can be
	    // corrected.
	    if (saveSettings()) {
		dialog.dispose();
	    }
	}
	// exit ignoring changes
	else if (command.equals("BTN_CANCEL")) {
	    // Cancel closes without saving; any edits left in the widgets are replaced by loadSettings
	    // on the next show().
	    dialog.dispose();
	}
	// color chooser with its first two panels removed
	else if (command.equals("BTN_MODIFY")) {	
	    if (colorChooser == null) {
		colorChooser = new JColorChooser();
			
		AbstractColorChooserPanel[] tabs = colorChooser.getChooserPanels();
		// Panels are removed by object from an array captured before any removal, so taking out
		// the first panel does not change which panel tabs[1] refers to.
		colorChooser.removeChooserPanel(tabs[0]);
		colorChooser.removeChooserPanel(tabs[1]);
	    }
	    
	    // The chooser starts at the current ambient color each time it opens.
	    colorChooser.setColor(ambientColor);
	    // This object is both the OK listener and the cancel listener; OK arrives as the "OK"
	    // command handled below, and cancel matches none of the named commands, so it falls to the
	    // last branch, which only refreshes states.
	    JDialog colorDialog = JColorChooser.createDialog(
					      dialog,
					      TextManager.translate("worldAssembler",
								    "RGB_INTENSITY"),
					      true,  //modal
					      colorChooser, this, this);
	    // Modal, so this blocks until the chooser closes; it is then disposed, and each Modify
	    // click builds a new chooser dialog.
	    colorDialog.show();
	    colorDialog.dispose();
	}
	// got RGB values from color chooser
	else if (command.equals("OK")) {
	    // The picked color replaces ambientColor and the color box text is refreshed; it reaches
	    // the model only when the main dialog's OK saves successfully.
	    Color c = colorChooser.getColor();
	    if (c != null) {
		ambientColor = c;
		updateEnabledStates();
	    }
	}
	// do state checks to adjust other widgets' settings
	else {
	    // Radio and check box events such as MONO_AMBIENT_LIGHT or DISABLE_SQL land here and
	    // re-derive every enabled state.
	    updateEnabledStates();
	}
	
    }

}
// end of class
