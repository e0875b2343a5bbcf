package muse.editor.skin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import muse.editor.dialogs.AboutDialog;
import muse.editor.dialogs.AboutOpenGLDialog;
import muse.editor.dialogs.MuseFileFilter;
import muse.editor.ui.OnlineHelp;
import muse.editor.ui.RecentFilesMenu;
import muse.editor.ui.ValidatedTextField;
import muse.math.Matrix42;
import muse.math.SrtTransform;
import muse.texture.TextureFinder;
import muse.util.AppInfo;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.TextManager;
import muse.util.VersionTag;
import muse.util.ase.AseReader;
import muse.util.ase.Bone2;
import muse.util.ase.Loader3ds;
import muse.util.ase.MeshLoader;
import muse.util.ase.MeshObject;
import muse.util.ase.SceneGraph;
import muse.util.ase.SubMaterial;
import muse.util.character.AnimatedSkinCore;
import muse.util.character.AnimationSequence;
import muse.util.character.Bone;
import muse.util.character.BoneAnimation;
import muse.util.character.BoneSkin;
import muse.util.character.BoneSkinCore;
import muse.util.character.Material;
import muse.util.character.ShapeSkin;
import muse.util.character.ShapeSkinCore;
import muse.util.character.Skeleton;
import muse.util.character.Skin;
import muse.util.character.SkinCore;
import muse.util.character.StaticSkin;
import muse.util.character.StaticSkinCore;

public class SkinEditor extends JFrame implements ActionListener, KeyListener, SkinViewerListener, FocusListener,
		ComponentListener, ChangeListener {

	private static final String SERIAL_KEY = "749373212267";

	/**
	 * Name and version of the application.
	 */
	private final VersionTag appInfo = new VersionTag("skinEditor", "2.5.0");

	/**
	 * Image formats shown in the about dialog
	 */
	private final String[] imageFormats = { "png", "jpeg" };

	/**
	 * Shown in the frame rate field for new skins and restored when that field does not parse.
	 */
	private static final int defaultFrameRate = 10;

	private String userHome;
	
	// configuration namespace
	protected final String NAMESPACE = "skinEditor";

	// configuration file
	private final String configFile = "Vantacraft/tools/skinEditor.cfg";

	// UI components
	private SkinToolBar toolBar;
	private NewSkinDialog newSkinDialog;
	private JPanel mainPanel;
	private JTextField nameField;
	private JPanel southPanel;
	private JPanel emptyPanel;

	// texture panel
	private SkinTexturesPanel texturePanel;

	// animation editor
	private AnimationEditorPanel animationPanel;

	// animation being played
	private AnimationSequence currentAnimation;

	// panel of skin options
	private SkinOptionsPanel skinPanel;

	// log pane
	private SkinLogPane logPanel;
	
	private LodPanel lodPanel;

	// contact point panel
	private ContactPanel contactPanel;

	// skin being edited
	private Skin currentSkin;

	// various text fields
	private JTextField searchField;
	private JTextField filterField;
	private JTextField pathField;
	private JTextField statusField;
	private JTextArea infoArea;

	// check box menu items
	private JCheckBoxMenuItem floorItem;
	private JCheckBoxMenuItem reflectionItem;
	private JCheckBoxMenuItem wireframeItem;
	private JCheckBoxMenuItem texturesItem;
	private JCheckBoxMenuItem guidesItem;
	private JCheckBoxMenuItem fpsItem;
	private JCheckBoxMenuItem bcylItem;
	private JCheckBoxMenuItem bsphereItem;
	private JCheckBoxMenuItem bboxItem;
	private JCheckBoxMenuItem eyeLevelItem;
	private JCheckBoxMenuItem allowMoveItem;
	
	private JMenu fileMenu;
	private JMenu viewMenu;
	private JMenu helpMenu;
	private JMenu toolMenu;
	private JMenu animMenu;

	private JMenuItem openGlHelpItem;
	private JMenuItem freezeItem;
	private JMenuItem centerItem;
	private JMenuItem recomputeBboxItem;
	private JMenuItem deleteUnusedItem;
	private JMenuItem copyMapItem;
	private JMenuItem importMapItem;
	private JMenuItem exportMapItem;
	private JMenuItem recomputeLodNeutralItem;
	private JMenuItem recomputeLodCurrentItem;
	private JMenuItem validateItem;

	private JMenuItem resetCameraItem;

	private int frameCount;

	// remember where to look for the next file to import
	private String importDirectory = System.getProperty("user.dir", ".");

	// directory used by the skin file choosers
	private String skinDirectory;

	/**
	 * Null for a skin that has not been saved or loaded; the title then shows the new-skin text.
	 */
	private String skinFilePath;
	private String lastPath;

	// scale, rotation and translation of the skin core
	private float coreScale[] = new float[3];
	private float coreRotation[] = new float[3];
	private float coreTranslation[] = new float[3];

	private float scratchA = 0.0f;
	private float scratchB = 0.0f;
	private float scratchC = 0.0f;
	private float scratchD = 0.0f;
	private float scratchE = 0.0f;
	private float scratchF = 0.0f;
	/**
	 * Frame rate used when the current sequence has a rate of 0. It is 0 for static skins, and 10
	 * when the core stores 0.
	 */
	private int animFps;
	
	// text fields
	private JTextField skinIdField;
	private JTextField skinTypeField;
	private ValidatedTextField scaleField;
	private ValidatedTextField rotXField;
	private ValidatedTextField rotYField;
	private ValidatedTextField rotZField;
	private ValidatedTextField transXField;
	private ValidatedTextField transYField;
	private ValidatedTextField transZField;
	private ValidatedTextField frameRateField;

	/** determine whether the neutral pose can be blended with used frames */
	private JCheckBox mixNeutralBox;

	private JButton playButton;
	private JButton stopButton;
	private JButton backButton;
	private JButton forwardButton;
	private JButton homeButton;
	private JButton endButton;

	private JMenuItem playItem;
	private JMenuItem stopItem;
	private JMenuItem backItem;
	private JMenuItem forwardItem;
	private JMenuItem homeItem;
	private JMenuItem endItem;

	// configuration entries
	private Color floorColor = new Color(0.8f, 0.8f, 0.8f);
	private Color backgroundColor = new Color(0.0f, 0.0f, 0.0f);

	// tabs of the property panel
	JTabbedPane tabbedPane;

	// viewer used to preview the skin being edited
	protected SkinViewCanvas characterViewer;

	JFrame viewerFrame;

	// keep track of last frame reported by viewer
	private int lastFrame = -1;

	JMenuItem fileSaveAs;

	JMenuItem fileSave;

	private String fileSeparator;

	private TextureFinder textureLocator;

	protected StatusBar statusBar;

	/**
	 * True for a new skin. Shape imports clear it after the first frame, and checking the
	 * re-import option in the import chooser sets it again.
	 */
	private boolean firstImport = true;

	private RecentFilesMenu recentFiles;

	private MuseFileFilter threeDsFilter;
	private MuseFileFilter aseFilter;
	private MuseFileFilter dmaFilter;
	private MuseFileFilter csvFilter;
	private MuseFileFilter xsiFilter;

	Hashtable IndexByBitmap = null;

	short[] groupIndexByMatIndex = null;

	/**
	 * Face count per material of the last imported mesh; sizes the per-material buffers at 3
	 * vertices per face.
	 */
	short[] numFaces = null;

	public static AppInfo museConstants = new AppInfo(true);

	/**
	 * The main constructor.
	 */
	public SkinEditor() {
		String[] defaultProperties;

		Log.logInfoTagged(NAMESPACE, "Setting message bundle for: " + Locale.getDefault().getLanguage());
		TextManager.loadBundle(NAMESPACE, Locale.getDefault().getLanguage(),
				"muse/editor/skin/strList.txt", false);

		WidgetFactory.setBundle(NAMESPACE);

		// retrieve system properties
		userHome = System.getProperty("user.home");

		// Flat key/value list: even indexes are keys, odd indexes are their defaults. Entries 1, 3
		// and 5 are filled in below because they depend on runtime values.
		defaultProperties = new String[] { "floorColor", "", "bckColor", "", "mediaLocation", "", "enableFloor",
				"false", "enableReflection", "false", "enableWireframe", "false", "enableBBox", "false", "enableBCyl",
				"false", "enableBSph", "false", "enableGuides", "true", "enableTextures", "true", "lastImportDir", "",
				"winBoundsX", "0", "winBoundsY", "0", "winBoundsW", "640", "winBoundsH", "480" };
		// Colors are stored as the int from getRGB. new Color(int) below rebuilds them opaque, so
		// a stored color loses any alpha.
		defaultProperties[1] = Integer.toString(floorColor.getRGB());
		defaultProperties[3] = Integer.toString(backgroundColor.getRGB());
		defaultProperties[5] = MediaLocation.getMediaDir();

		// The namespace must be registered before any of the property reads that follow.
		PropertiesManager.addNamespace(NAMESPACE, configFile, defaultProperties);

		// get media location from configuration
		MediaLocation.configure(PropertiesManager.getStringProperty(NAMESPACE, "mediaLocation"));
		// Depends on the media location configured on the previous line, for example
		// "<media>/skins/".
		skinDirectory = MediaLocation.getMediaDir() + File.separator + "skins" + File.separator;
		
		try {
			OnlineHelp.init("Skin_Editor_Online_Help.hs", NAMESPACE);
		} catch (Exception e) {
			Log.logWarningTaggedException(NAMESPACE, "SkinEditor<init>: Could not initialize Online Help", e);
		}

		// create main panel
		mainPanel = new JPanel();

		fileSeparator = System.getProperty("file.separator");

		DebugLog.setFixmeEnabled(true);
		DebugLog.setLogFile(new File("logs/debug.log"), false);

		Log.setDefaultStream(NAMESPACE);

		setTitle(TextManager.translate("skinEditor", "APP_NAME") + " - Untitled");

		DebugLog.debugPrint("Media location = " + MediaLocation.getMediaDir());

		ImageIcon icon = new ImageIcon("muse/editor/skin/images/dmicon.png");
		setIconImage(icon.getImage());

		MediaLocation.configure(MediaLocation.getMediaDir());

		// create and fill status bar
		statusBar = new StatusBar();

		buildUi();

		// buildUi must run first. createNewSkin uses the menu items, text fields, panels and
		// viewer created there, and the program starts on a static skin.
		createNewSkin((short) 0);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				exitApplication();
			}
		});

		textureLocator = new TextureFinder();

		threeDsFilter = new MuseFileFilter(TextManager.translate("skinEditor", "IMPORT_3DS_FILE_FILTER"), "3ds");
		aseFilter = new MuseFileFilter(TextManager.translate("skinEditor", "IMPORT_ASE_FILE_FILTER"), "ase");

		xsiFilter = new MuseFileFilter(TextManager.translate("skinEditor", "IMPORT_XSI_FILE_FILTER"), "xsi");
		dmaFilter = new MuseFileFilter(TextManager.translate("skinEditor", "IMPORT_DMA_FILE_FILTER"), "dma");

		/* Filter for map files (containing frame sequences) */
		csvFilter = new MuseFileFilter(TextManager.translate("skinEditor", "IMPORT_CSV_FILE_FILTER"), "csv");

		floorItem.setSelected(PropertiesManager.getBooleanProperty(NAMESPACE, "enableFloor"));
		reflectionItem.setSelected(PropertiesManager.getBooleanProperty(NAMESPACE, "enableReflection"));

		bboxItem.setSelected(PropertiesManager.getBooleanProperty(NAMESPACE, "enableBBox"));
		bcylItem.setSelected(PropertiesManager.getBooleanProperty(NAMESPACE, "enableBCyl"));
		bsphereItem.setSelected(PropertiesManager.getBooleanProperty(NAMESPACE, "enableBSph"));

		guidesItem.setSelected(PropertiesManager.getBooleanProperty(NAMESPACE, "enableGuides"));
		wireframeItem.setSelected(PropertiesManager.getBooleanProperty(NAMESPACE, "enableWireframe"));
		texturesItem.setSelected(PropertiesManager.getBooleanProperty(NAMESPACE, "enableTextures"));
		eyeLevelItem.setSelected(PropertiesManager.getBooleanProperty(NAMESPACE, "enableEyeLevel"));

		floorColor = new Color(PropertiesManager.getIntProperty(NAMESPACE, "floorColor"));
		backgroundColor = new Color(PropertiesManager.getIntProperty(NAMESPACE, "bckColor"));

		importDirectory = PropertiesManager.getStringProperty(NAMESPACE, "lastImportDir", importDirectory);

		// synchronize viewer state with config item settings
		characterViewer.setFloorEnabled(floorItem.isSelected());
		characterViewer.setReflectionEnabled(reflectionItem.isSelected());
		characterViewer.setBoundingBoxEnabled(bboxItem.isSelected());
		characterViewer.setBoundingCylinderEnabled(bcylItem.isSelected());
		characterViewer.setBoundingSphereEnabled(bsphereItem.isSelected());
		characterViewer.setGuidesEnabled(guidesItem.isSelected());

		characterViewer.setEyeLevelEnabled(eyeLevelItem.isSelected());

		characterViewer.setWireframeEnabled(wireframeItem.isSelected());
		characterViewer.setTextureEnabled(texturesItem.isSelected());

		// Entries of this menu fire the FASTLOAD command handled in actionPerformed.
		recentFiles = new RecentFilesMenu(fileMenu, this, "FASTLOAD", PropertiesManager.getProperties(NAMESPACE, this),
				10, MediaLocation.getMediaDir() + "/skins");

	}

	/**
	 * Asks user for a yes/no confirmation.
	 * 
	 * @param message the question to ask
	 * @return true if user answered yes
	 */
	private boolean confirm(String message) {
		int ret;

		// Only YES counts. NO, CANCEL and closing the dialog all return false.
		ret = JOptionPane.showConfirmDialog(this, message);
		if (ret == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	/**
	 * Exit the application.
	 */
	final void exitApplication() {
		// close the application
		if (fileSave.isEnabled() && !confirm(TextManager.translate("skinEditor", "DLG_SKIN_MODIFIED"))) {
			return;
		}
		characterViewer.requestShutdown();
	}

	/**
	 * Create a new skin in the viewer (0: static, 1: shape, 2: bone).
	 */
	private void createNewSkin(short type) {
		// run the garbage collector before building the new skin
		System.gc();
		skinFilePath = null;
		switch (type) {
			case 0:
				StaticSkinCore sCore = new StaticSkinCore();
				Skin staticSkin = sCore.createDefaultSkin();
				sCore.setCylHeight((short) 200);
				sCore.setCylRadius((short) 30);
				sCore.setSphereRadius((short) 200);

				setSkin(staticSkin);
			break;
			case 1:
				ShapeSkinCore shapeCore = new ShapeSkinCore();
				Skin shapeSkin = shapeCore.createDefaultSkin();
				shapeCore.setCylHeight((short) 200);
				shapeCore.setCylRadius((short) 30);
				shapeCore.setSphereRadius((short) 200);
				setSkin(shapeSkin);
				// Must follow setSkin: importAnimationMap reads currentSkin and returns early for
				// non-animated skins. With a null file it installs the default sequence table.
				loadDefaultSequences();
			break;
			case 2:
				BoneSkinCore boneCore = new BoneSkinCore();
				Skin boneSkin = boneCore.createDefaultSkin();
				boneCore.setCylHeight((short) 200);
				boneCore.setCylRadius((short) 30);
				boneCore.setSphereRadius((short) 200);
				setSkin(boneSkin);
				loadDefaultSequences();
			break;
			default:
			break;
		}

		// setSkin ends in refreshSkinView, which enables Save. A brand-new skin is switched back
		// to "unmodified" here, so the modified-skin prompt does not appear for it.
		enableSave(false);
		freezeItem.setEnabled(false);
		centerItem.setEnabled(false);
		recomputeBboxItem.setEnabled(false);
		recomputeLodNeutralItem.setEnabled(false);
		recomputeLodCurrentItem.setEnabled(false);
		// Fields are reset to the identity transform before applyTransformFields below writes them
		// into the new core. The frame rate falls back to defaultFrameRate.
		rotXField.setText("0.0");
		rotYField.setText("0.0");
		rotZField.setText("0.0");
		transXField.setText("0.0");
		transYField.setText("0.0");
		transZField.setText("0.0");
		frameRateField.setText(String.valueOf(defaultFrameRate));
		scaleField.setText("1");

		updateForSkinType(getSkin());

		applyTransformFields();

		firstImport = true;
	}

	/**
	 * Set the state of widgets which enable editing dynamic information like
	 * textures, animations, map, etc.
	 */
	private void setSkinEditingEnabled(boolean onOff) {
		// Index 2 is the animations tab, so non-animated skins cannot open it.
		tabbedPane.setEnabledAt(2, onOff);

		animMenu.setEnabled(onOff);

		frameRateField.setEditable(onOff);
		copyMapItem.setEnabled(onOff);
		importMapItem.setEnabled(onOff);
		exportMapItem.setEnabled(onOff);
		playButton.setEnabled(onOff);
		stopButton.setEnabled(onOff);
		forwardButton.setEnabled(onOff);
		backButton.setEnabled(onOff);
		endButton.setEnabled(onOff);
		homeButton.setEnabled(onOff);

		// if we're on the animation tab, go back before making it disappear
		if (!onOff && tabbedPane.getSelectedIndex() == 2) {
			tabbedPane.setSelectedIndex(0);
		}

		if (!onOff) {
			characterViewer.stopPlayback();
		}
	}

	/**
	 * Enable/disable the file save menu item and tool bar button
	 */
	void enableSave(boolean state) {
		// Save's enabled state doubles as the "skin modified" flag that load, new skin and exit
		// check.
		fileSave.setEnabled(state);
		toolBar.setButtonEnabled(state, 2);
	}

	/**
	 * Update UI for skin types. Enable the parts that are relevant for the given
	 * skin type.
	 */
	private void updateForSkinType(Skin skin) {
		if (skin.isAnimated()) {
			setSkinEditingEnabled(true);
		} else {
			setSkinEditingEnabled(false);
		}
	}

	/**
	 * Set a new skin for the viewer and the panel.
	 * 
	 * @param skin the skin to be used
	 */
	protected void setSkin(Skin skin) {
		currentSkin = skin;
		updateForSkinType(skin);
		refreshSkinView(true);
	}

	/**
	 * Set the id for the current skin.
	 */
	private void setSkinId(String id) {
		currentSkin.getCore().setID(id);
		currentSkin.setCore(currentSkin.getCore());
	}

	/**
	 * Build the graphic user interface.
	 */
	private void buildUi() {
		// use heavyweight popups so that menus show above the GL canvas
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		// --- create menu bar

		JMenuBar menubar = new JMenuBar();
		JMenuItem mi;

		// file menu
		fileMenu = WidgetFactory.createMenu("M_FILE", true);

		JMenuItem newSkin;
		JMenuItem loadSkin;
		JMenuItem importSkin;
		JMenuItem exitItem;

		newSkin = WidgetFactory.createMenuItem("MI_FILE_NEW", "NEW_SKIN", this, true);
		loadSkin = WidgetFactory.createMenuItem("MI_FILE_OPEN", "LOAD_SKIN", this, true);
		importSkin = WidgetFactory.createMenuItem("MI_FILE_IMPORT_FRAMES", "IMPORT_FRAMES", this, true);
		copyMapItem = WidgetFactory.createMenuItem("MI_FILE_COPY_MAP", "COPY_MAP", this, true);
		importMapItem = WidgetFactory.createMenuItem("MI_FILE_IMPORT_MAP", "IMPORT_MAP", this, true);
		exportMapItem = WidgetFactory.createMenuItem("MI_FILE_EXPORT_MAP", "EXPORT_MAP", this, true);
		fileSaveAs = WidgetFactory.createMenuItem("MI_FILE_SAVE_AS", "SAVE_SKIN_AS", this, true);
		fileSave = WidgetFactory.createMenuItem("MI_FILE_SAVE", "SAVE_SKIN", this, false);
		exitItem = WidgetFactory.createMenuItem("MI_FILE_EXIT", "EXIT", this, true);

		// add them to the menu
		fileMenu.add(newSkin);
		fileMenu.add(loadSkin);

		fileMenu.add(fileSave);
		fileMenu.add(fileSaveAs);
		fileMenu.addSeparator();
		fileMenu.add(copyMapItem);
		fileMenu.add(importMapItem);
		fileMenu.add(exportMapItem);
		fileMenu.addSeparator();
		fileMenu.add(importSkin);

		fileMenu.addSeparator();
		fileMenu.addSeparator();
		fileMenu.add(exitItem);

		menubar.add(fileMenu);

		// view menu
		JMenu displayMenu = WidgetFactory.createMenu("M_VIEW", true);

		floorItem = WidgetFactory.createCheckBoxMenuItem("MI_VIEW_FLOOR", "FLOOR", this, true);
		reflectionItem = WidgetFactory.createCheckBoxMenuItem("MI_VIEW_REFLECTION", "REFLECTION", this, true);
		guidesItem = WidgetFactory.createCheckBoxMenuItem("MI_VIEW_GUIDES", "GUIDES", this, true);
		wireframeItem = WidgetFactory.createCheckBoxMenuItem("MI_VIEW_WIREFRAME", "WIREFRAME", this, true);
		texturesItem = WidgetFactory.createCheckBoxMenuItem("MI_VIEW_TEXTURES", "TEXTURES", this, true);
		bboxItem = WidgetFactory.createCheckBoxMenuItem("MI_VIEW_BOUNDING_BOX", "BBOX", this, true);
		bcylItem = WidgetFactory.createCheckBoxMenuItem("MI_VIEW_BOUNDING_CYL", "BCYL", this, true);
		bsphereItem = WidgetFactory.createCheckBoxMenuItem("MI_VIEW_BOUNDING_SPHERE", "BSPHERE", this, true);
		eyeLevelItem = WidgetFactory.createCheckBoxMenuItem("MI_VIEW_EYE_LEVEL", "EYE_LEVEL", this, true);

		displayMenu.add(floorItem);
		displayMenu.add(reflectionItem);
		displayMenu.add(guidesItem);
		displayMenu.add(wireframeItem);
		displayMenu.add(texturesItem);
		displayMenu.add(bboxItem);
		displayMenu.add(bcylItem);
		displayMenu.add(bsphereItem);
		displayMenu.add(eyeLevelItem);

		mi = WidgetFactory.createMenuItem("MI_VIEW_FLOOR_COLOR", "FLOOR_COLOR", this, true);
		JMenuItem backgroundItem = WidgetFactory.createMenuItem("MI_VIEW_BACKGROUND_COLOR", "BACKGROUND_COLOR", this,
				true);
		displayMenu.add(mi);
		displayMenu.add(backgroundItem);

		menubar.add(displayMenu);

		// animation menu
		animMenu = WidgetFactory.createMenu("M_ANIM", false);

		playItem = WidgetFactory.createMenuItem("MI_ANIM_PLAY", "PLAY", this, true);
		stopItem = WidgetFactory.createMenuItem("MI_ANIM_STOP", "STOP", this, true);

		backItem = WidgetFactory.createMenuItem("MI_ANIM_BACK", "BACK", this, true);
		forwardItem = WidgetFactory.createMenuItem("MI_ANIM_FORWARD", "FORWARD", this, true);
		homeItem = WidgetFactory.createMenuItem("MI_ANIM_HOME", "HOME", this, true);
		endItem = WidgetFactory.createMenuItem("MI_ANIM_END", "END", this, true);

		animMenu.add(playItem);
		animMenu.add(stopItem);
		animMenu.add(backItem);
		animMenu.add(forwardItem);
		animMenu.add(homeItem);
		animMenu.add(endItem);

		allowMoveItem = WidgetFactory.createCheckBoxMenuItem("MI_ANIM_ALLOW_MOVE", "ALLOW_MOVE", this, true);

		allowMoveItem.setSelected(true);

		animMenu.add(allowMoveItem);

		menubar.add(animMenu);

		// tools menu
		toolMenu = WidgetFactory.createMenu("M_TOOL", true);

		centerItem = WidgetFactory.createMenuItem("MI_TOOL_CENTER", "CENTER", this, true);
		freezeItem = WidgetFactory.createMenuItem("MI_TOOL_FREEZE", "FREEZE", this, true);
		recomputeBboxItem = WidgetFactory.createMenuItem("MI_TOOL_RECOMPUTE_BBOX", "RECOMPUTE_BBOX", this, true);
		recomputeLodNeutralItem = WidgetFactory.createMenuItem("MI_TOOL_RECOMPUTE_LOD_NEUTRAL",
				"RECOMPUTE_LOD_NEUTRAL", this, true);
		recomputeLodCurrentItem = WidgetFactory.createMenuItem("MI_TOOL_RECOMPUTE_LOD_CURRENT",
				"RECOMPUTE_LOD_CURRENT", this, true);
		deleteUnusedItem = WidgetFactory.createMenuItem("MI_TOOL_DELETE_UNUSED", "DELETE_UNUSED", this, true);
		validateItem = WidgetFactory.createMenuItem("MI_TOOL_VALIDATE", "VALIDATE", this, true);
		resetCameraItem = WidgetFactory.createMenuItem("MI_TOOL_RESET_CAMERA", "RESET_CAMERA", this, true);

		toolMenu.add(centerItem);
		toolMenu.add(freezeItem);
		toolMenu.add(recomputeBboxItem);
		toolMenu.add(recomputeLodNeutralItem);
		toolMenu.add(recomputeLodCurrentItem);
		toolMenu.add(deleteUnusedItem);
		toolMenu.add(validateItem);
		toolMenu.add(resetCameraItem);

		menubar.add(toolMenu);

		// help menu
		helpMenu = WidgetFactory.createMenu("M_HELP", true);

		JMenuItem helpIndex = WidgetFactory.createMenuItem("MI_HELP_INDEX", "HELP_INDEX", this, true);
		JMenuItem helpAbout = WidgetFactory.createMenuItem("MI_HELP_ABOUT", "HELP_ABOUT", this, true);

		openGlHelpItem = WidgetFactory.createMenuItem("MI_HELP_OPENGL", "HELP_OPENGL", this, false);

		helpMenu.add(helpIndex);
		helpMenu.add(helpAbout);
		helpMenu.add(openGlHelpItem);

		menubar.add(helpMenu);

		setJMenuBar(menubar);

		// --- create component or application-wide popups

		toolBar = new SkinToolBar(NAMESPACE, this);

		newSkinDialog = new NewSkinDialog(NAMESPACE, this);

		// --- build the main panel

		mainPanel.setLayout(new BorderLayout(5, 5));
		mainPanel.setBorder(null);

		// tabbed pane with the property tabs
		tabbedPane = new JTabbedPane();

		// --- General tab

		JPanel generalPanel = new JPanel(new BorderLayout());

		// Six rows of label/value pairs: type, id, translation, rotation, scale and default frame
		// rate.
		JPanel skinPropertyPane = new JPanel(new GridLayout(6, 2, 2, 2));

		// set up help
		OnlineHelp.enableHelpKey(skinPropertyPane, "TAB_SKIN");

		skinPropertyPane
				.setBorder(new TitledBorder(new EtchedBorder(), TextManager.translate(NAMESPACE, "LABEL_GLOBAL_SKIN_MODS")));

		// skin type field
		skinPropertyPane.add(new JLabel(TextManager.translate(NAMESPACE, "LABEL_SKIN_TYPE")));
		skinPropertyPane.add(skinTypeField = new JTextField());
		skinTypeField.setEditable(false);
		skinTypeField.setBorder(null);

		// skin id field
		skinPropertyPane.add(new JLabel(TextManager.translate(NAMESPACE, "LABEL_SKIN_ID")));
		skinPropertyPane.add(skinIdField = new JTextField());
		skinIdField.setBorder(null);
		skinIdField.setEditable(false);
		skinIdField.addKeyListener(this);

		// translation field
		skinPropertyPane.add(new JLabel(TextManager.translate(NAMESPACE, "LABEL_TRANSLATION")));
		JPanel tPane = new JPanel(new GridLayout(1, 3, 2, 2));
		tPane.add(transXField = new ValidatedTextField("0.0", "FLOAT"));
		tPane.add(transYField = new ValidatedTextField("0.0", "FLOAT"));
		tPane.add(transZField = new ValidatedTextField("0.0", "FLOAT"));
		transXField.addKeyListener(this);
		transXField.addFocusListener(this);
		OnlineHelp.enableHelpKey(transXField, "LABEL_TRANSLATION");
		transYField.addKeyListener(this);
		transYField.addFocusListener(this);
		OnlineHelp.enableHelpKey(transYField, "LABEL_TRANSLATION");
		transZField.addKeyListener(this);
		transZField.addFocusListener(this);
		OnlineHelp.enableHelpKey(transZField, "LABEL_TRANSLATION");
		skinPropertyPane.add(tPane);

		// rotation field
		skinPropertyPane.add(new JLabel(TextManager.translate(NAMESPACE, "LABEL_ROTATION")));
		JPanel rPane = new JPanel(new GridLayout(1, 3, 2, 2));
		rPane.add(rotXField = new ValidatedTextField("0.0", "FLOAT"));
		rPane.add(rotYField = new ValidatedTextField("0.0", "FLOAT"));
		rPane.add(rotZField = new ValidatedTextField("0.0", "FLOAT"));
		rotXField.addKeyListener(this);
		rotXField.addFocusListener(this);
		OnlineHelp.enableHelpKey(rotXField, "LABEL_ROTATION");
		rotYField.addKeyListener(this);
		rotYField.addFocusListener(this);
		OnlineHelp.enableHelpKey(rotYField, "LABEL_ROTATION");
		rotZField.addKeyListener(this);
		rotZField.addFocusListener(this);
		OnlineHelp.enableHelpKey(rotZField, "LABEL_ROTATION");
	
		skinPropertyPane.add(rPane);
		rotZField.addKeyListener(this);

		// scale field
		skinPropertyPane.add(new JLabel(TextManager.translate(NAMESPACE, "LABEL_SCALE")));
		skinPropertyPane.add(scaleField = new ValidatedTextField("0.0", "FLOAT"));
		scaleField.addKeyListener(this);
		scaleField.addActionListener(this);
		scaleField.addFocusListener(this);
		OnlineHelp.enableHelpKey(scaleField, "LABEL_SCALE");

		skinPropertyPane.add(new JLabel(TextManager.translate(NAMESPACE, "LABEL_DEFAULT_FRAME_RATE")));
		skinPropertyPane.add(frameRateField = new ValidatedTextField("1", "INTEGER"));
		frameRateField.addKeyListener(this);
		frameRateField.addActionListener(this);
		frameRateField.addFocusListener(this);
		OnlineHelp.enableHelpKey(frameRateField, "LABEL_DEFAULT_FRAME_RATE");

		rotXField.setText("0.0");
		rotXField.addActionListener(this);
		rotYField.setText("0.0");
		rotYField.addActionListener(this);
		rotZField.setText("0.0");
		rotZField.addActionListener(this);
		scaleField.setText("1");
		scaleField.addActionListener(this);

		generalPanel.add(skinPropertyPane, BorderLayout.NORTH);
	
		skinPanel = new SkinOptionsPanel(this);

		// create the log pane
		logPanel = new SkinLogPane("Logs", this);

		// create panel for level of detail operations
		lodPanel = new LodPanel(this);

		// create texture panel + set it up
		texturePanel = new SkinTexturesPanel(this);

		// create animation section
		animationPanel = new AnimationEditorPanel(this);

		// create contact point panel
		contactPanel = new ContactPanel(this);

		// create text area to display skin information
		infoArea = new JTextArea();
		OnlineHelp.enableHelpKey(infoArea, "TAB_INFO");

		// Tab order fixes the indexes used elsewhere: 0 skin, 1 textures, 2 animations, 3
		// contacts, 4 LOD, 5 info. setSkinEditingEnabled, isTexturePanelSelected,
		// getSelectedContactPoint and saveSkin test these numbers, so inserting or moving a tab
		// means updating all of them.
		tabbedPane.addTab(TextManager.translate(NAMESPACE, "TAB_SKIN"), generalPanel);
		tabbedPane.addTab(TextManager.translate(NAMESPACE, "TAB_TEXTURES"), texturePanel);
		tabbedPane.addTab(TextManager.translate(NAMESPACE, "TAB_ANIMATIONS"), animationPanel);
		tabbedPane.addTab(TextManager.translate(NAMESPACE, "TAB_CONTACTS"), contactPanel);
		generalPanel.add(skinPanel, BorderLayout.CENTER);
		tabbedPane.addTab(TextManager.translate(NAMESPACE, "TAB_LOD"), lodPanel);
		tabbedPane.addTab(TextManager.translate(NAMESPACE, "TAB_INFO"), new JScrollPane(infoArea));

		// combine all these panels in a single panel
		JPanel propertyPanel = new JPanel(new BorderLayout());

		propertyPanel.add(tabbedPane, BorderLayout.CENTER);
		mainPanel.add(propertyPanel, BorderLayout.CENTER);

		// buttons panel
		BorderLayout grid = new BorderLayout();
		grid.setVgap(6);

		JPanel bottomPanel = new JPanel(grid);
		GridLayout searchGrid = new GridLayout(2, 2);
		searchGrid.setHgap(6);
		JPanel searchPane = new JPanel(searchGrid);

		JPanel playPanel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		playButton = WidgetFactory.createIconButton(new ImageIcon("muse/editor/skin/images/play.png"), TextManager
				.translate(NAMESPACE, "BTN_PLAY"), "PLAY", this, true);
		stopButton = WidgetFactory.createIconButton(new ImageIcon("muse/editor/skin/images/stop.png"), TextManager
				.translate(NAMESPACE, "BTN_STOP"), "STOP", this, true);
		backButton = WidgetFactory.createIconButton(new ImageIcon("muse/editor/skin/images/backward.png"), TextManager
				.translate(NAMESPACE, "BTN_BACK"), "BACK", this, true);
		forwardButton = WidgetFactory.createIconButton(new ImageIcon("muse/editor/skin/images/forward.png"), TextManager
				.translate(NAMESPACE, "BTN_FORWARD"), "FORWARD", this, true);
		homeButton = WidgetFactory.createIconButton(new ImageIcon("muse/editor/skin/images/rewind.png"), TextManager
				.translate(NAMESPACE, "BTN_HOME"), "HOME", this, true);
		endButton = WidgetFactory.createIconButton(new ImageIcon("muse/editor/skin/images/fastforward.png"), TextManager
				.translate(NAMESPACE, "BTN_END"), "END", this, true);

		// Stop stays disabled until the viewer calls started().
		stopButton.setEnabled(false);

		// Row 0 holds play across columns 0 to 2 and stop in column 3. Row 1 holds home, back,
		// forward and end in columns 0 to 3.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.gridx = 0;
		c.gridy = 0;
		playPanel.add(playButton, c);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 3;
		c.gridy = 0;
		playPanel.add(stopButton, c);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 0;
		c.gridy = 1;
		playPanel.add(homeButton, c);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 1;
		c.gridy = 1;
		playPanel.add(backButton, c);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 2;
		c.gridy = 1;
		playPanel.add(forwardButton, c);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 3;
		c.gridy = 1;
		playPanel.add(endButton, c);

		bottomPanel.add(playPanel, BorderLayout.NORTH);
		bottomPanel.add(searchPane, BorderLayout.SOUTH);

		mainPanel.add(bottomPanel, BorderLayout.SOUTH);

		// --- create compiled skin 3D viewer
		try {
			characterViewer = new SkinViewCanvas(this);
		} catch (Exception e) {
			DebugLog.debugTrace(this, "createCompiled3DViewer", e, "Got a Jogl exception!");
		}

		// set size (80% of the screen width, 90% of its height)
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		// Initial size is 80% of the screen width and 90% of its height; a 1920x1080 screen gives
		// 1536x972. setBounds below replaces it with the saved bounds.
		setSize((int) (dimension.width * 0.8f), (int) (dimension.height * 0.9f));

		// define minimum size for the panel
		mainPanel.setMinimumSize(new Dimension(400, 0));
		mainPanel.setPreferredSize(new Dimension(400, 0));

		OnlineHelp.setWindowBounds(new Dimension(dimension.width / 2, dimension.height / 2), new Point(0, 0));
		OnlineHelp.enableHelpKey(getRootPane(), "top");

		JSplitPane viewerSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		viewerSplit.setOneTouchExpandable(true);
		viewerSplit.add(characterViewer);
		viewerSplit.add(logPanel);
		JSplitPane superSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, mainPanel, viewerSplit);
		superSplit.setOneTouchExpandable(true);

		getContentPane().add(superSplit, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		getContentPane().add(toolBar, BorderLayout.NORTH);

		pack();

		// Runs after pack so the saved window bounds win over the packed size. The defaults are x
		// 0, y 0, 640 wide and 480 high.
		setBounds(PropertiesManager.getIntProperty(NAMESPACE, "winBoundsX"), PropertiesManager.getIntProperty(NAMESPACE,
				"winBoundsY"), PropertiesManager.getIntProperty(NAMESPACE, "winBoundsW"), PropertiesManager
				.getIntProperty(NAMESPACE, "winBoundsH"));

		toFront();
		setVisible(true);

		// adjust panel locations and size
		viewerSplit.setDividerLocation(0.85);

		// default axis, mouse mode and target
		setAxis(0);
		setMouseMode(0);
		setMouseTarget(0);

		// Registered last; both handlers use the tabs and the viewer built above.
		tabbedPane.addChangeListener(this);
		addComponentListener(this);
	}

	/**
	 * Handle menu, button and field actions.
	 */
	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();
		boolean result;

		DebugLog.printLine("Action: " + cmd);

		if (cmd.equals("SAVE_SKIN")) {
			/** Save current skin using the same filename, or ask the user if not found */
			saveSkinWithDialog(false);

		} else if (cmd.equals("SAVE_SKIN_AS")) {
			/** Ask the user a new filename for the current skin */
			saveSkinWithDialog(true);
		} else if (cmd.equals("LOAD_SKIN")) {
			if (fileSave.isEnabled() && !confirm(TextManager.translate("skinEditor", "DLG_SKIN_MODIFIED"))) {
				return;
			}

			File f = chooseSkin();
			if (f != null) {
				load(f);
			}
		} else if (cmd.equals("NEW_SKIN")) {
			if (fileSave.isEnabled() && !confirm(TextManager.translate("skinEditor", "DLG_SKIN_MODIFIED"))) {
				return;
			}

			newSkinDialog.show();
		} else if (cmd.equals("NEW_STATIC_SKIN")) {
			createNewSkin((short) 0);
		} else if (cmd.equals("NEW_SHAPE_SKIN")) {
			createNewSkin((short) 1);

		} else if (cmd.equals("NEW_BONE_SKIN")) {
			createNewSkin((short) 2);
		} else if (cmd.equals("VALIDATE")) {
			validateSkin();
		} else if (cmd.equals("RESET_CAMERA")) {
			characterViewer.resetCamera();
			// Returns before the menu chain; that chain has no RESET_CAMERA entry anyway.
			return;
		} else if (cmd.equals("PLAY")) {
			// The selected sequence's frame rate, move vector and floor level go to the viewer
			// before playback starts. When no sequence is selected, applySelectedAnim shows an
			// error dialog.
			applySelectedAnim(false);
			characterViewer.startPlayback();
		} else if (cmd.equals("STOP")) {
			characterViewer.stopPlayback();
		} else if (cmd.equals("HOME")) {
			characterViewer.rewindAnimation();

		} else if (cmd.equals("END")) {
			characterViewer.seekToEnd();
		} else if (cmd.equals("FORWARD")) {
			characterViewer.stepForward();

		} else if (cmd.equals("BACK")) {
			characterViewer.stepBackward();

		} else if (cmd.equals("COPY_MAP")) {
			copyMap();
		} else if (cmd.equals("X_AXIS")) {
			setAxis(0);
		} else if (cmd.equals("Y_AXIS")) {
			setAxis(1);
		} else if (cmd.equals("Z_AXIS")) {
			setAxis(2);
		} else if (cmd.equals("ORBIT_MODE")) {
			setMouseMode(0);
		} else if (cmd.equals("TRANSLATE_MODE")) {
			setMouseMode(1);
		} else if (cmd.equals("CONTACT_POINT_MOVE")) {
			setMouseTarget(1);
		} else if (cmd.equals("CAMERA_MOVE")) {
			setMouseTarget(0);
		}

		// a menu item has been selected, perform the required action

		if (event.getSource() instanceof JMenuItem) {
			if (cmd.equals("EXIT")) {
				exitApplication();
			} else if (cmd.equals("FASTLOAD")) {
				if (fileSave.isEnabled() && !confirm(TextManager.translate("skinEditor", "DLG_SKIN_MODIFIED"))) {
					return;
				}

				String path;

				JMenuItem item;

				item = (JMenuItem) event.getSource();
				// the accessible description holds the path of the file to load
				path = item.getAccessibleContext().getAccessibleDescription();
				File f = new File(path);

				load(f);

			} else if (cmd.equals("FREEZE")) {
				freezeSkin();
			} else if (cmd.equals("CENTER")) {
				centerSkin();
			} else if (cmd.equals("RECOMPUTE_LOD_CURRENT")) {
				calcLOD(true);
			} else if (cmd.equals("RECOMPUTE_LOD_NEUTRAL")) {
				calcLOD(false);
			} else if (cmd.equals("RECOMPUTE_BBOX")) {
				calcBB();
			} else if (cmd.equals("DELETE_UNUSED")) {
				compactSkin();
			} else if (cmd.equals("HELP_INDEX")) {
				try {
					OnlineHelp.showHelp("top");
				} catch (Exception e) {
					Log.logInfoTagged(NAMESPACE, "Help | Index - no online help available");
				}
			} else if (cmd.equals("HELP_ABOUT")) {
				new AboutDialog(this, this.getLocale(), appInfo, "Vantacraft Skin Editor",
						imageFormats, "Alpha 2002-06-06");

			} else if (cmd.equals("HELP_OPENGL")) {
				new AboutOpenGLDialog(characterViewer, this.getLocale());

			} else if (cmd.equals("EXPORT_MAP")) {
				File expFile;

				ExportFileChooser fc = new ExportFileChooser(this, TextManager.translate("skinEditor",
						"DLG_EXPORT_SEQ_PROPS"), false, true);

				// Export starts in the last import directory but, unlike import, does not update
				// it.
				fc.setCurrentDirectory(new File(importDirectory));
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setFileFilter(csvFilter);
				fc.addChoosableFileFilter(csvFilter);

				fc.setDialogTitle(TextManager.translate("skinEditor", "DLG_EXPORT_MAP_TITLE"));
				result = (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION);

				if (result == false) {
					return;
				}

				expFile = fc.getSelectedFile();

				if (expFile == null) {
					return;
				}

				// Only a name with no dot at all gets ".csv" appended. "run" becomes "run.csv",
				// while "run.v2" is kept as typed.
				if (expFile.getName().indexOf(".") == -1) {
					String fileNameCorrected = expFile.getPath() + ".csv";

					expFile = new File(fileNameCorrected);
				}

				if (expFile.exists()) {
					if (!confirm("Do you want to overwrite the existing file?")) {
						return;
					}
				}

				saveAnimationMap(expFile, fc.isExportOptionSelected());

			} else if (cmd.equals("IMPORT_MAP")) {

				JFileChooser fc = new JFileChooser();

				fc.setCurrentDirectory(new File(importDirectory));
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

				fc.setFileFilter(csvFilter);
				fc.addChoosableFileFilter(csvFilter);

				fc.setDialogTitle(TextManager.translate("skinEditor", "DLG_IMPORT_MAP_TITLE"));

				result = (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION);
				if (result == false) {
					return;
				}

				File mapFile = fc.getSelectedFile();
				if (mapFile == null) {
					return;
				}

				// Remembered both for the session and in the configuration, so the next chooser
				// opens here.
				importDirectory = fc.getCurrentDirectory().toString();
				PropertiesManager.setProperty(NAMESPACE, "lastImportDir", importDirectory);

				importAnimationMap(mapFile);
				animationPanel.refreshState();
				contactPanel.refreshContacts();

			} else if (cmd.equals("IMPORT_FRAMES")) {
				int status = 0;

				// The skin stays hidden during the chooser and the import, and is shown again on
				// every way out.
				characterViewer.setSkinVisible(false);

				// choose the file to import from, return if the user cancelled
				File f = chooseImportFile();

				if (f == null) {
					characterViewer.setSkinVisible(true);
					return;
				}

				// the type of the current skin determines how files are imported
				switch (currentSkin.getType()) {
					case 0:
						result = importStaticSkin(f);
					break;
					case 1:
						result = importShapeFrames(f);
					break;
					case 2:
						result = importBoneSkin(f);
					break;
					default:
						DebugLog.warn("Not a valid skin type");
						JOptionPane.showMessageDialog(this, TextManager.translate("skinEditor", "ERR_FILE_FORMAT"),
								TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
						characterViewer.setSkinVisible(true);
						return;
				
				}
				
				if (result) {
					DebugLog.debugPrint("Done importing frame(s)");
					// we need to recalculate the bounding box
					currentSkin.getCore().calcBoundingBox();
					currentSkin.getCore().resetContactPoints();
					// update current skin
					currentSkin.setCore(currentSkin.getCore());
					refreshSkinView(false);
				} else {
					DebugLog.debugPrint("Error while importing frame(s)");
				}

				characterViewer.setSkinVisible(true);
			} else if (cmd.equals("FLOOR")) {
				characterViewer.setFloorEnabled(floorItem.isSelected());
				PropertiesManager.setProperty(NAMESPACE, "enableFloor", String.valueOf(floorItem.isSelected()));
			} else if (cmd.equals("REFLECTION")) {
				characterViewer.setReflectionEnabled(reflectionItem.isSelected());
				PropertiesManager.setProperty(NAMESPACE, "enableReflection", String.valueOf(reflectionItem.isSelected()));
			} else if (cmd.equals("BCYL")) {
				characterViewer.setBoundingCylinderEnabled(bcylItem.isSelected());
				PropertiesManager.setProperty(NAMESPACE, "enableBCyl", String.valueOf(bcylItem.isSelected()));
			} else if (cmd.equals("BBOX")) {
				characterViewer.setBoundingBoxEnabled(bboxItem.isSelected());
				PropertiesManager.setProperty(NAMESPACE, "enableBBox", String.valueOf(bboxItem.isSelected()));
			} else if (cmd.equals("BSPHERE")) {
				characterViewer.setBoundingSphereEnabled(bsphereItem.isSelected());
				PropertiesManager.setProperty(NAMESPACE, "enableBSph", String.valueOf(bsphereItem.isSelected()));
			} else if (cmd.equals("GUIDES")) {
				characterViewer.setGuidesEnabled(guidesItem.isSelected());
				PropertiesManager.setProperty(NAMESPACE, "enableGuides", String.valueOf(guidesItem.isSelected()));
			} else if (cmd.equals("EYE_LEVEL")) {
				characterViewer.setEyeLevelEnabled(eyeLevelItem.isSelected());
				PropertiesManager.setProperty(NAMESPACE, "enableEyeLevel", String.valueOf(eyeLevelItem.isSelected()));
			} else if (cmd.equals("WIREFRAME")) {
				characterViewer.setWireframeEnabled(wireframeItem.isSelected());
				PropertiesManager.setProperty(NAMESPACE, "enableWireframe", String.valueOf(wireframeItem.isSelected()));
			} else if (cmd.equals("TEXTURES")) {
				characterViewer.setTextureEnabled(texturesItem.isSelected());
				PropertiesManager.setProperty(NAMESPACE, "enableTextures", String.valueOf(texturesItem.isSelected()));
			} else if (cmd.equals("FLOOR_COLOR")) {
				Color tmp;

				// A cancelled color dialog returns null and leaves the color unchanged.
				tmp = JColorChooser.showDialog(this, "Floor color", floorColor);
				if (tmp != null) {
					floorColor = tmp;
					PropertiesManager.setProperty(NAMESPACE, "floorColor", String.valueOf(floorColor.getRGB()));
					if (characterViewer != null) {
						characterViewer.requestRedraw();
					}
				}
			} else if (cmd.equals("BACKGROUND_COLOR")) {
				Color tmp;

				tmp = JColorChooser.showDialog(this, "Background color", backgroundColor);
				if (tmp != null) {
					backgroundColor = tmp;
					PropertiesManager.setProperty(NAMESPACE, "bckColor", String.valueOf(backgroundColor.getRGB()));
					if (characterViewer != null) {
						characterViewer.requestRedraw();
					}
				}
			}
		}
	}

	/**
	 * Pop up a file chooser to find the file to import from.
	 */
	private File chooseImportFile() {
		ImportFileChooser fc = new ImportFileChooser(this);

		/* By default, point the file chooser at the last import directory */
		if (importDirectory != null) {
			fc.setCurrentDirectory(new File(importDirectory));
		}

		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Static and shape skins accept 3ds or ase with ase preselected; bone skins accept only
		// xsi.
		switch (currentSkin.getType()) {
			case 0:
				fc.addChoosableFileFilter(threeDsFilter);
				fc.addChoosableFileFilter(aseFilter);
				fc.setFileFilter(aseFilter);
				fc.setDialogTitle("Select file to load");

			break;

			case 1:
				fc.addChoosableFileFilter(aseFilter);
				fc.addChoosableFileFilter(threeDsFilter);
				fc.setFileFilter(aseFilter);
				fc.setDialogTitle("Select first file to load");

				// if we've imported a first time, let's give the user the chance to get rid of
				// existing data
				if (firstImport == false) {
					fc.setOptionLabel("Reimport materials & contact points");
					fc.setOptionSelected(false);
					fc.setOptionVisible(true);
				}

			break;

			case 2:
				fc.addChoosableFileFilter(xsiFilter);
				fc.setFileFilter(xsiFilter);
				fc.setDialogTitle("Select file to load");

			break;

			default:
			break;
		}

		/* Get the user's answer */
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		// The directory is remembered only when the user approves.
		importDirectory = fc.getCurrentDirectory().toString();
		PropertiesManager.setProperty(NAMESPACE, "lastImportDir", importDirectory);

		/* If user has decided to re-import materials ... */
		if (currentSkin.getType() == Skin.TYPE_SHAPE) {
			if (firstImport == false && fc.isOptionChecked()) {
				firstImport = true;
			}
		}

		return fc.getSelectedFile();
	}

	/**
	 * Import a static skin from the given file, either a .3ds or an .ase.
	 * 
	 */
	private boolean importStaticSkin(File f) {
		BufferedInputStream bufferedIn = null;
		Loader3ds parser3ds;
		AseReader parserAse;

		// attempt to open the 3D file as an input stream
		try {
			bufferedIn = new BufferedInputStream(new FileInputStream(f), 4096);
		} catch (FileNotFoundException error) {
		}

		// The format is picked by the lowercased suffix, so "MODEL.3DS" is parsed as 3ds.
		if (f.getName().toLowerCase().endsWith("3ds")) {
			parser3ds = null;
			try {
				parser3ds = new Loader3ds();
				parser3ds.parse(bufferedIn);
			} catch (Exception error) {
				DebugLog.warnWithException("Error while parsing 3ds file", error);
				JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_LOADING_FILE", new String[] {
						"3DS", f.getName(), error.toString() }), TextManager.translate("skinEditor", "DLG_ERROR"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// parsing was ok, but the file must contain at least one mesh
			if (parser3ds.meshes.size() == 0) {
				JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_PARSING_FILE", new String[] {
						"3DS", f.getName() }), TextManager.translate("skinEditor", "DLG_ERROR"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// import model
			importStaticMeshes(parser3ds.meshes);

		} else if (f.getName().toLowerCase().endsWith("ase")) {
			parserAse = null;
			try {
				parserAse = new AseReader();
				parserAse.parseAse(new DataInputStream(bufferedIn));

			} catch (Exception error) {
				DebugLog.warnWithException("Error while parsing ase file", error);
				JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_LOADING_FILE", new String[] {
						"ASE", f.getName(), error.toString() }), TextManager.translate("skinEditor", "DLG_ERROR"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// parsing was ok, but the file must contain at least one mesh
			if (parserAse.geometry.size() == 0) {
				JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_PARSING_FILE", new String[] {
						"ASE", f.getName() }), TextManager.translate("skinEditor", "DLG_ERROR"),
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// import model
			importStaticMeshes(parserAse.geometry);

		} else {
			JOptionPane.showMessageDialog(this, TextManager.translate("skinEditor", "ERR_FILE_FORMAT"), TextManager
					.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// correct the orientation of the model
		StaticSkinCore sCore = (StaticSkinCore) currentSkin.getCore();
		sCore.scale(1.0f);
		sCore.rotate(-90.0f, 0.0f, 0.0f);

		return true;

	}

	/**
	 * Import animation frames.
	 * 
	 */
	private boolean importShapeFrames(File currentFile) {
		int frameIndex = -1;
		int startFrame = 0, endFrame = 0;
		// A single-entry list, so the outer loop runs once.
		File[] fileList = new File[1];

		fileList[0] = currentFile;

		for (int fileIdx = 0; fileIdx < fileList.length; fileIdx++) {
			File currentFilePtr = fileList[fileIdx];

			String directory = currentFilePtr.getParent();
			String filename, fileext = null, endFrameStr;
			int tempFrameId, frameCount;

			// file names have the form name.frame.ext or name.ext
			int dotOne = currentFilePtr.getName().indexOf(".");
			int dotTwo = currentFilePtr.getName().indexOf(".", dotOne + 1);

			// compute the filename per se
			filename = currentFilePtr.getName().substring(0, dotOne);

			// try to parse the frame number in the filename
			if (dotTwo != -1) {
				try {
					startFrame = Integer.parseInt(currentFilePtr.getName().substring(dotOne + 1, dotTwo));

					// if the frame number is invalid we bail out completely
					if (startFrame < 0) {
						JOptionPane.showMessageDialog(this, TextManager.translate("skinEditor",
								"ERR_INVALID_FRAME_NUMBER"), TextManager.translate("skinEditor", "DLG_ERROR"),
								JOptionPane.ERROR_MESSAGE);
						return false;
					}

					// ask the end frame until a valid number is entered or the user cancels
					endFrameStr = "";
					// Repeats while the answer is empty. Text that does not parse and negative
					// numbers reset it to empty, and null means the dialog was cancelled.
					while (endFrameStr != null && endFrameStr.length() == 0) {
						endFrame = startFrame;
						try {
							String[] str = new String[1];
							str[0] = startFrame + "";
							endFrameStr = askString(TextManager.translate("skinEditor", "DLG_INPUT"), TextManager
									.format("skinEditor", "DLG_ASK_END_FRAME", str), Integer.toString(endFrame));
							if (endFrameStr != null) {
								endFrame = Integer.parseInt(endFrameStr);
								if (endFrame < 0) {
									endFrameStr = "";
								}
							}
						} catch (Exception e) {
							endFrameStr = "";
						}
					}

					// the user cancelled the dialog
					if (endFrameStr == null)
					{
						return false;
					}

				} catch (Exception error) {
					DebugLog.warnWithException("Error while importing shape", error);
					JOptionPane.showMessageDialog(this, TextManager.translate("skinEditor", "ERR_INVALID_FILE_NAME"),
							TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
					return false;
				}

				// find out what the file format is

				fileext = currentFilePtr.getName().substring(dotTwo + 1);

			} else {
				fileext = currentFilePtr.getName().substring(dotOne + 1);
			}

			DebugLog.debugObjectMessage(this, "actionPerformed", "Selected file: " + currentFilePtr);

			// give up after more than 50 missing files
			frameCount = 0;
			BufferedInputStream bufferedIn = null;

			// step through each frame in the animation
			for (tempFrameId = startFrame; tempFrameId <= endFrame; tempFrameId++) {
				String procPath = directory + File.separator + filename + (dotTwo != -1 ? "." + tempFrameId : "") + "." + fileext;
				File procFile;

				// build the file path and skip it if it doesnt exist
				procFile = new File(procPath);
				if (procFile.exists() == false) {
					frameCount++;
					DebugLog.debugObjectMessage(this, "actionPerformed", "No such file: " + procPath);
					if (frameCount > 50) {
						DebugLog.debugObjectMessage(this, "actionPerformed",
								"Couldn't find the next file in the animation.  Aborting..");
						return false;
					}

					continue; /* skip this animation frame's core data extraction */
				}

				// attempt to open the 3D file as an input stream
				try {
					bufferedIn = new BufferedInputStream(new FileInputStream(procFile), 4096);
				} catch (FileNotFoundException error) {

				}

				// The format is taken from the extension of each frame file. Files that are
				// neither 3ds nor ase are passed over.
				if (procPath.toLowerCase().endsWith("3ds")) {
					Loader3ds parser3ds = null;
					try {
						parser3ds = new Loader3ds();
						parser3ds.parse(bufferedIn);
					} catch (Exception error) {
						DebugLog.warnWithException("Error while importing 3ds shape", error);
						JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_LOADING_FILE",
								new String[] { "3DS", currentFile.getName(), error.toString() }), TextManager.translate(
								"skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
						return false;
					}

					// parsing was ok, but the file must contain at least one mesh
					if (parser3ds.meshes.size() == 0) {
						JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_PARSING_FILE",
								new String[] { "3DS", currentFile.getName() }), TextManager.translate("skinEditor",
								"DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
						return false;
					}

					// import model
					importShapeFrame(parser3ds.meshes, tempFrameId);

				} else if (procPath.toLowerCase().endsWith("ase")) {
					AseReader parserAse = null;

					try {
						parserAse = new AseReader();
						parserAse.parseAse(new DataInputStream(bufferedIn));

					} catch (Exception error) {
						DebugLog.warnWithException("Error while importing ase shape", error);
						JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_LOADING_FILE",
								new String[] { "ASE", currentFile.getName(), error.toString() }), TextManager.translate(
								"skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
						return false;
					}

					// parsing was ok, but the file must contain at least one mesh
					if (parserAse.geometry.size() == 0) {
						JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_PARSING_FILE",
								new String[] { "ASE", currentFile.getName() }), TextManager.translate("skinEditor",
								"DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
						return false;
					}

					// import model
					importShapeFrame(parserAse.geometry, tempFrameId);

				}

			}
		}

		// correct orientation/scale
		ShapeSkinCore sCore = (ShapeSkinCore) currentSkin.getCore();

		// recompute every frame read
		for (frameIndex = startFrame; frameIndex <= endFrame; frameIndex++) {
			sCore.scale(1.0f, frameIndex);
			sCore.rotate(-90.0f, 0.0f, 0.0f, frameIndex);
		}

		return true;
	}

	/**
	 * Import a bone skin from the given xsi file, reporting errors to the user.
	 */
	private boolean importBoneSkin(File f) {
		int res;

		res = checkXsiFile(f);
		// -10 means imported. -8 reaches the default branch with a parsing error dialog.
		switch (res) {
			case -10:
				return true;

			case -3:
				JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_FILE_FORMAT", null),
						TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
				break;
			case -1:
				JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_FILE_MISSING", new String[] { f
						.getName() }), TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
				break;
			default:
				JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_PARSING_FILE", new String[] {
						"XSI", f.getName() }), TextManager.translate("skinEditor", "DLG_ERROR"),
						JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * Import the given xsi file. Returns -10 on success, -8 when the import failed,
	 * -3 for a wrong file type and -1 for a missing file.
	 */
	private int checkXsiFile(File f) {

		if (f.exists() == false) {
			return -1;
		}

		// The extension test is case-insensitive and runs on the full path.
		if (f.getAbsolutePath().toLowerCase().endsWith("xsi")) {
			if (importXsiBone(f)) {
				return -10;
			}

			return -8;
		}

		return -3;
	}

	/**
	 * Import a bone skin from an xsi file and, when present, the ase file of the
	 * same name.
	 */
	private boolean importXsiBone(File f) {

		MeshLoader loader = null;

		try {
			loader = new MeshLoader(f);
			loader.readModels();
		} catch (Exception error) {
			DebugLog.warnWithException("Error while importing xsi bone", error);
			JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_LOADING_FILE", new String[] {
					"XSI", f.getName(), error.toString() }), TextManager.translate("skinEditor", "DLG_ERROR"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (loader.getModelCount() == 0) {
			JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_PARSING_FILE", new String[] {
					"XSI", f.getName() }), TextManager.translate("skinEditor", "DLG_ERROR"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// find associated ase file
		String aseS = f.getAbsolutePath();
		// Drops the 4-character ".xsi" suffix; "robot.xsi" gives "robot.ase". If that file is
		// absent, "robot.ASE" is tried for case-sensitive file systems.
		aseS = aseS.substring(0, aseS.length() - 4) + ".ase";

		DebugLog.debugPrint("SkinEditor[importXSIBone]: looking for ase file: " + aseS);

		File aseF = new File(aseS);

		if (aseF.exists() == false) {
			String aseAS = aseS.substring(0, aseS.length() - 4) + ".ASE";

			DebugLog.debugPrint("SkinEditor[importXSIBone]: looking for ase file: " + aseAS);
			aseF = new File(aseAS);
		}

		Vector modelData = null;

		// Without an ase file, modelData stays null and the xsi mesh keeps its own face and
		// texture data.
		if (aseF.exists()) {
			AseReader parserAse = null;
			FileInputStream strIn = null;

			try {
				// open the 3D file as an input stream
				strIn = new FileInputStream(aseF);
				BufferedInputStream bufferedIn = new BufferedInputStream(strIn, 4096);
				parserAse = new AseReader();
				parserAse.parseAse(new DataInputStream(bufferedIn));

			} catch (Exception error) {
				DebugLog.warnWithException("SkinEditor[importXSIBone] Error while parsing ase file", error);
				JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_LOADING_FILE", new String[] {
						"ASE", aseF.getName(), error.toString() }), TextManager.translate("skinEditor", "DLG_ERROR"),
						JOptionPane.ERROR_MESSAGE);
			}

			modelData = parserAse.geometry;

		} else {
			DebugLog.debugPrint("SkinEditor[importXSIBone]: No ASE file to read in");
		}

		loader.getModels();

		// Imports at frame 0 with both meshes and skeleton.
		importBoneObjects(loader.getModels(), modelData, loader.getSkeleton(), 0, true, true);

		return true;
	}

	/**
	 * Build the skin materials from the imported sub-materials, resolving the
	 * texture files.
	 * 
	 * @param materials imported sub-materials
	 * @return the skin materials
	 */
	private Material[] buildMaterials(List materials) {
		Hashtable mapping = new Hashtable();
		Material tab[] = new Material[materials.size()];

		for (int index = 0; index < materials.size(); index++) {
			SubMaterial material = (SubMaterial) (materials.get(index));
			Material currentMaterial = null;
			Material currentMaterial2 = null;

			tab[index] = new Material();
			tab[index].name = material.name.trim();
			tab[index].texture = material.bitmapPath;

			// adjust the information according to whether or not
			// the material is textured
			if (tab[index].texture != null) {
				// Texture names are compared and stored lowercased and trimmed. A ".png" texture
				// marks the material transparent.
				tab[index].texture = tab[index].texture.toLowerCase().trim();
				tab[index].textured = true;
				if (tab[index].texture.endsWith(".png")) {
					tab[index].transparent = true;
				} else {
					tab[index].transparent = false;
				}
			} else {
				tab[index].textured = false;
			}

			if (tab[index].textured) {
				String filename = tab[index].texture;
				String name;

				// check if texture is in the hashtable
				if (mapping.contains(filename)) {
					name = (String) (mapping.get(filename));
				} else {
					File texFile = textureLocator.find(filename);

					// An unresolved texture is replaced by a placeholder of the same kind, png or
					// jpg, so the material stays textured.
					if (texFile == null) {
						if (filename.endsWith("png")) {
							texFile = textureLocator.find("noicon.png");
						} else {
							texFile = textureLocator.find("noicon.jpg");
						}
					}

					// The stored texture name is relative to the texture directory. The +1 drops
					// the separator, so "/media/texture/a/b.png" under "/media/texture" becomes
					// "a/b.png".
					name = texFile.getAbsolutePath().substring(textureLocator.getDirectoryPath().length() + 1);
					mapping.put(filename, name);
					tab[index].texture = name;
				}
			}
		}

		return tab;

	}

	/**
	 * Import meshes from a 3D file into the static skin core.
	 * 
	 */
	private void importStaticMeshes(Vector meshes) {
		char[] vertexBuf;
		float[] coordBuf;
		float[] textureBuf;
		float[] normalBuf;

		int materialIndex, meshIndex;
		int dstIndex;

		MeshObject currentMesh;

		StaticSkinCore skin;

		StaticSkin tmp;
		tmp = (StaticSkin) (currentSkin);
		skin = (StaticSkinCore) tmp.getCore();

		meshIndex = 0;

		// only retrieve the first mesh from the file
		if (meshIndex < meshes.size()) {
			currentMesh = (MeshObject) meshes.elementAt(meshIndex);
		} else {
			currentMesh = null;
		}

		List materials = currentMesh.materialGroup.materials;

		Material[] skinMaterials = buildMaterials(materials);

		skin.setMaterials(skinMaterials);

		// save the number of faces for each material, used to size the buffers below
		numFaces = new short[materials.size()];

		for (materialIndex = 0; materialIndex < materials.size(); materialIndex++) {
			numFaces[materialIndex] = countFacesInMaterial(currentMesh, materialIndex);
		}

		// copy the vertex coordinates into a flat array
		coordBuf = new float[currentMesh.vertices.length * 3];
		dstIndex = 0;

		for (dstIndex = 0; dstIndex < currentMesh.vertices.length; dstIndex++) {
			coordBuf[dstIndex * 3 + 0] = (float) currentMesh.vertices[dstIndex][0];
			coordBuf[dstIndex * 3 + 1] = (float) currentMesh.vertices[dstIndex][1];
			coordBuf[dstIndex * 3 + 2] = (float) currentMesh.vertices[dstIndex][2];
		}

		skin.setVertexCoords(coordBuf);

		for (short index = 0; index < materials.size(); index++) {
			short matIdx = index;

			// build the buffers using the number of faces found above
			vertexBuf = new char[numFaces[matIdx] * 3];
			textureBuf = new float[vertexBuf.length * 2];
			normalBuf = new float[vertexBuf.length * 3];

			fillFaceData(currentMesh, vertexBuf, textureBuf, normalBuf, index);

			/* fill the core with current chunk's information */
			skin.setFaceVertices(index, vertexBuf, textureBuf, normalBuf);
		}

		// Contact points come from materials whose name starts with "c_" in any case, and only
		// while firstImport is set. A static import never clears firstImport.
		if (firstImport) {

			for (short index = 0; index < materials.size(); index++) {
				String currentMatName = skinMaterials[index].name;

				/*
				 * Materials whose name starts with C_ or c_ define contact points
				 */

				if (currentMatName != null) {
					if (currentMatName.toLowerCase().startsWith("c_")) {
						DebugLog.printLine("Found a contact point");
						skin.addContactPoint(index);

					}
				}
			}
		}
	}

	/**
	 * Import one frame of a shape skin from parsed meshes.
	 * 
	 */
	private void importShapeFrame(Vector meshes, int currentFrame) {
		int materialIndex;
		short meshIndex;

		Material[] skinMaterials;
		MeshObject currentMesh;

		ShapeSkinCore skin;
		Vector textures, contactPoints;

		textures = new Vector();
		contactPoints = new Vector();
		skinMaterials = null;

		DebugLog.printLine("Importing frame " + currentFrame + "...");

		ShapeSkin tmp;

		tmp = (ShapeSkin) (currentSkin);
		skin = (ShapeSkinCore) tmp.getCore();

		meshIndex = 0;

		// only retrieve the first mesh from the file
		if (meshIndex < meshes.size()) {
			currentMesh = (MeshObject) meshes.elementAt(meshIndex);
		} else {
			currentMesh = null;
		}

		List materials = currentMesh.materialGroup.materials;

		// material initialization
		if (firstImport) {

			skinMaterials = buildMaterials(materials);
			skin.setMaterials(skinMaterials);

			numFaces = new short[materials.size()];

			for (materialIndex = 0; materialIndex < materials.size(); materialIndex++) {
				numFaces[materialIndex] = countFacesInMaterial(currentMesh, materialIndex);
			}
		}

		// put the core vertices into a specialized array
		float[] vertexBuf;
		vertexBuf = new float[currentMesh.vertices.length * 3];

		for (int index = 0; index < currentMesh.vertices.length; index++) {
			vertexBuf[index * 3 + 0] = (float) currentMesh.vertices[index][0];
			vertexBuf[index * 3 + 1] = (float) currentMesh.vertices[index][1];
			vertexBuf[index * 3 + 2] = (float) currentMesh.vertices[index][2];
		}

		// Room for this frame index is made before its coordinates are stored.
		skin.ensureCapacity(currentFrame);

		skin.setVertexCoords(currentFrame, vertexBuf);

		// faces are only imported with the first frame
		if (firstImport) {
			char[] vertexBuffer;
			float[] textureBuffer;
			float[] normalBuffer;

			for (short index = 0; index < materials.size(); index++) {
				short matIdx = index;

				vertexBuffer = new char[numFaces[matIdx] * 3];
				textureBuffer = new float[vertexBuffer.length * 2];
				normalBuffer = new float[vertexBuffer.length * 3];
				DebugLog.printLine("find faces for " + skinMaterials[index].name);
				fillFaceData(currentMesh, vertexBuffer, textureBuffer, normalBuffer, index);

				/* fill the core with current chunk's information */
				skin.setFaceVertices(index, vertexBuffer, textureBuffer, normalBuffer);
			}
		}

		/*
		 * Materials whose name starts with C_ or c_ define contact points, only
		 * looked for on first import
		 */

		if (firstImport) {

			for (short index = 0; index < materials.size(); index++) {
				String thisMatName = null;

				thisMatName = skinMaterials[index].name;

				if (thisMatName != null) {
					if (thisMatName.toLowerCase().startsWith("c_")) {
						DebugLog.printLine("Found a contact point");
						skin.addContactPoint(index);

					}
				}
			}
		}

		// Cleared after every frame, so within one imported range only the first file builds faces
		// and materials.
		firstImport = false;

	}

	/**
	 * Import the mesh and skeleton of a bone skin.
	 * 
	 */
	private void importBoneObjects(List objects, Vector models, SceneGraph skeleton, int currentFrame,
			boolean toImportMeshes, boolean toImportSkeleton) {
		DebugLog.printLine("Import bone object");
		int meshIndex, transIndex;

		BoneSkinCore skin;

		meshIndex = 0;

		BoneSkin tmp = (BoneSkin) (currentSkin);
		skin = (BoneSkinCore) tmp.getCore();

		// only retrieve the first mesh from the file
		MeshObject currentMesh;
		if (meshIndex < objects.size()) {
			currentMesh = (MeshObject) objects.get(meshIndex);
		} else {
			currentMesh = null;
		}

		ArrayList materials = currentMesh.materialGroup.materials;

		// get mesh
		if (toImportMeshes) {

			importBoneMeshes(currentMesh, materials, models);
		}

		if (toImportSkeleton) {
			importSkeleton(currentMesh, skeleton);
		}
	}

	/**
	 * Import the mesh of a bone skin.
	 * 
	 */
	private void importBoneMeshes(MeshObject mesh, List materials, List models) {

		char[] vertexBuf;
		float[] coordBuf;
		float[] textureBuf;
		float[] normalBuf;

		BoneSkinCore skin = (BoneSkinCore) ((BoneSkin) currentSkin).getCore();

		DebugLog.printLine("Manage textures");

		Material[] skinMaterials = buildMaterials(materials);

		skin.setMaterials(skinMaterials);

		// save the number of faces for each material, used to size the buffers below
		numFaces = new short[materials.size()];

		for (int materialIndex = 0; materialIndex < materials.size(); materialIndex++) {
			numFaces[materialIndex] = countFacesInMaterial(mesh, materialIndex);
		}

		// use the mesh data coming from the ase file when available
		if (models != null) {
			copyMeshData(mesh, (MeshObject) models.get(0));
		}

		coordBuf = new float[mesh.vertices.length * 3];

		for (int index = 0; index < mesh.vertices.length; index++) {
			coordBuf[index * 3 + 0] = (float) mesh.vertices[index][0];
			coordBuf[index * 3 + 1] = (float) mesh.vertices[index][1];
			coordBuf[index * 3 + 2] = (float) mesh.vertices[index][2];
		}

		// rotate the vertices by -90 degrees around x
		if (isYUp()) {
			float xr = -90.f;
			float yr = 0.f;
			float zr = 0.f;
			Matrix42 mat = new Matrix42();
			mat.setRotationZYX((float) Math.toRadians(xr), (float) Math.toRadians(yr), (float) Math.toRadians(zr));

			mat.transformFloats(coordBuf, coordBuf);

		}
		skin.setVertexCoords(coordBuf);

		// fill the face buffers of each material
		short materialIndex;

		for (materialIndex = 0; materialIndex < materials.size(); materialIndex++) {

			short matIdx = materialIndex;

			vertexBuf = new char[numFaces[matIdx] * 3];
			textureBuf = new float[vertexBuf.length * 2];
			normalBuf = new float[vertexBuf.length * 3];

			fillFaceData(mesh, vertexBuf, textureBuf, normalBuf, materialIndex);

			/* fill the core with current chunk's information */
			skin.setFaceVertices(materialIndex, vertexBuf, textureBuf, normalBuf);
		}
		DebugLog.printLine("Contact points");
		// Materials whose name starts with C_ or c_ define contact points, only
		// looked for on first import
		if (firstImport) {
			for (materialIndex = 0; materialIndex < materials.size(); materialIndex++) {
				String currentMatName = skinMaterials[materialIndex].name;

				if (currentMatName != null) {
					if (currentMatName.toLowerCase().startsWith("c_")) {
						DebugLog.printLine("Found a contact point");

						skin.addContactPoint(materialIndex);
					}
				}
			}
		}

	}

	/**
	 * Build the skeleton of the bone skin from the imported scene graph.
	 */
	private void importSkeleton(MeshObject mesh, SceneGraph skeleton) {
		BoneSkinCore skin;
		BoneSkin tmp;
		tmp = (BoneSkin) (currentSkin);
		skin = (BoneSkinCore) tmp.getCore();

		DebugLog.printLine("Importing skeleton... object=" + mesh + " class=" + mesh.getClass().getName());

		int count = skeleton.countAll();
		DebugLog.printLine("number of bones = " + count);

		Skeleton mySkel = buildSkeleton(skeleton);
		applySkeletonAnimations(mySkel, skeleton);

		skin.setSkeleton(mySkel);

		if (isYUp()) {
			mySkel.rotate(-90f, 0.0f, 0.0f);
		}
		// Freezing runs after the skeleton is rotated, matching the vertex rotation done in
		// importBoneMeshes.
		skin.freezeBoneTransforms();

	}
	/**
	 * Always true; both the vertex and skeleton corrections depend on it.
	 */
	private boolean isYUp() {
		return true;
	}

	/**
	 * Each root of the scene graph becomes a top-level bone. setupLookup runs once every root and
	 * its subtree are added, before bones are looked up by name in applySkeletonAnimations.
	 */
	private Skeleton buildSkeleton(SceneGraph skeleton) {
		Skeleton mySkel = new Skeleton();
		Iterator it = skeleton.iterator();

		while (it.hasNext()) {
			Bone2 root = (Bone2) it.next();
			Bone bone = new Bone(null);
			buildBone(bone, root);
			mySkel.add(bone);

		}
		mySkel.setupLookup();
		return mySkel;
	}

	// copy the imported bone and, recursively, its children into the skeleton bone
	private void buildBone(Bone bone, Bone2 importedBone) {

		// Vertex indices and weights are passed as the same arrays the imported bone holds.
		Bone child;
		bone.setName(importedBone.name);
		bone.setID(importedBone.id);
		bone.setSRTTransform(importedBone.transform);
		bone.setVertices(importedBone.vertexIndices);
		bone.setWeights(importedBone.weights);

		for (int i = 0; i < importedBone.children.size(); i++) {
			child = new Bone(bone);
			buildBone(child, (Bone2) importedBone.children.get(i));
			bone.addSubBone(child);

		}
	}

	/**
	 * Count the number of faces of a mesh which use a given material.
	 * 
	 * @param mesh        the mesh to search in
	 * @param materialIdx index of the material to find
	 * @return number of faces using this material
	 */
	private short countFacesInMaterial(MeshObject mesh, int materialIdx) {

		// Counted in a short, so a material with more than 32767 faces wraps to a negative count.
		short numFaces = 0;

		for (short faceIdx = 0; faceIdx < mesh.faceCount; faceIdx++) {
			// the fourth face entry holds the material id
			int texIdx = mesh.faces[faceIdx][3];

			if (texIdx != materialIdx) {
				continue;
			}

			numFaces++;
		}
		return numFaces;
	}

	/**
	 * Count the bones of a subtree, added to the given start count.
	 * 
	 * @param bone  the root of the subtree
	 * @param begin count before this subtree
	 * @return count after this subtree
	 */
	private int countSubtree(Bone2 bone, int begin) {
		// Adds one per bone of the subtree. A root with two childless children and a start of 0
		// returns 3.
		begin++;
		int back = begin;
		if (bone.children != null) {
			for (int i = 0; i < bone.children.size(); i++) {
				back = countSubtree((Bone2) bone.children.get(i), back);
			}
		}

		return back;
	}

	/**
	 * Fill the given arrays, indexed by bone id, with the data of the given bone
	 * and, recursively, of its children.
	 */
	private void fillBoneArrays(Bone2 currentBone, String[] names, Matrix42[] SRT, SrtTransform[] SRTs,
			int[][] vertexIndices, float[][] weights, int[][] childBones) {

		// The arrays are indexed by bone id and must be longer than the largest id in the tree.
		// Weights are copied into new arrays; vertex indices and transforms are stored as the same
		// objects.
		int boneCount;
		int index;

		if (currentBone == null) {
			return;
		}

		// get current bone's id
		boneCount = currentBone.id;

		names[boneCount] = currentBone.name;

		// assign current bone's vertex indices array
		vertexIndices[boneCount] = currentBone.vertexIndices;

		// assign current bone's SRT transformation
		SRTs[boneCount] = currentBone.transform;

		// assign current bone's weights array

		if (currentBone.weights != null) {
			weights[boneCount] = new float[currentBone.weights.length];

			for (index = 0; index < currentBone.weights.length; index++) {
				weights[boneCount][index] = currentBone.weights[index];
			}

		} else {
			weights[boneCount] = null;
		}

		// assign current bone's child bones array and process each child

		if (currentBone.children != null) {
			childBones[boneCount] = new int[currentBone.children.size()];

			for (index = 0; index < currentBone.children.size(); index++) {
				childBones[boneCount][index] = ((Bone2) currentBone.children.get(index)).id;

				fillBoneArrays((Bone2) currentBone.children.get(index), names, SRT, SRTs, vertexIndices, weights,
						childBones);
			}

		} else {
			childBones[boneCount] = null;
		}
	}

	/**
	 * Build the animation of a skeleton bone from the keys of the imported bone.
	 * Missing rotation and translation frames are linearly interpolated, other
	 * missing frames repeat the previous one.
	 * 
	 * @param bone         bone of the skeleton
	 * @param importedBone imported bone
	 */
	private void buildBoneAnimation(Bone bone, Bone2 importedBone) {
		// Builds one array per channel, indexed by frame, from 0 to the highest key of any
		// channel. Rotation and translation gaps between two keys are filled linearly. For
		// example, rotation keys at frames 0 and 4 with x values 0 and 8 give frames 1, 2 and 3
		// the x values 2, 4 and 6. Frames before the first key hold its value, frames after the
		// last key repeat the previous frame, and scale is never interpolated.
		int lastKey;
		int maxFrame = findMaxFrame(importedBone);

		float rotation[][] = (float[][]) null;
		float translation[][] = (float[][]) null;
		float scale[][] = (float[][]) null;

		if (importedBone.rotationKeys != null) {
			// Sized from the highest key of any channel, not only rotation. A bone whose last
			// scale key is at frame 30 still gets 31 rotation slots, and the slots after its last
			// rotation key are filled by the copy loop below.
			rotation = new float[maxFrame + 1][];
			lastKey = 0;

			for (int key = 0; key<importedBone.rotationKeys.length;key++) {

				int frame = importedBone.rotationKeys[key];
				rotation[frame] = importedBone.rotations != null ? importedBone.rotations[key] : null;
				if (key == 0 && frame > 0) {
					// A copy is not needed here: each rotation frame becomes its own quaternion.
					rotation[0] = rotation[frame];
				}
				// A gap exists only when keys are more than one frame apart. Keys at 2 and 3 leave
				// nothing to fill, while keys at 2 and 5 fill frames 3 and 4.
				if (frame - lastKey > 1) {
					for (int i = 1; i < (frame - lastKey); i++) // interpolate the frames between the two keys
					{
						rotation[lastKey + i] = new float[3];
						rotation[lastKey + i][0] = rotation[lastKey][0];
						rotation[lastKey + i][1] = rotation[lastKey][1];
						rotation[lastKey + i][2] = rotation[lastKey][2];

						rotation[lastKey + i][0] += ((rotation[frame][0] - rotation[lastKey][0])
								/ (frame - lastKey) * i);
						rotation[lastKey + i][1] += ((rotation[frame][1] - rotation[lastKey][1])
								/ (frame - lastKey) * i);
						rotation[lastKey + i][2] += ((rotation[frame][2] - rotation[lastKey][2])
								/ (frame - lastKey) * i);
					}
				}

				// The next gap is measured from this key, so keys must come in increasing frame
				// order for the interpolation to walk forward.
				lastKey = frame;
			}
		}

		if (importedBone.translationKeys != null) {
			translation = new float[maxFrame + 1][];
			lastKey = 0;

			for (int key = 0; key<importedBone.translationKeys.length;key++) {
				int frame = importedBone.translationKeys[key];
				translation[frame] = importedBone.translations != null ? importedBone.translations[key] : null;
				if (key == 0 && frame > 0) {
					translation[0] = (float[]) translation[frame].clone();
				}
			

			if (frame - lastKey > 1) {
				for (int i = 1; i < (frame - lastKey); i++) // interpolate the frames between the two keys
				{
					translation[lastKey + i] = new float[3];
					translation[lastKey + i][0] = translation[lastKey][0];
					translation[lastKey + i][1] = translation[lastKey][1];
					translation[lastKey + i][2] = translation[lastKey][2];

					translation[lastKey + i][0] += ((translation[frame][0] - translation[lastKey][0])
							/ (frame - lastKey) * i);
					translation[lastKey + i][1] += ((translation[frame][1] - translation[lastKey][1])
							/ (frame - lastKey) * i);
					translation[lastKey + i][2] += ((translation[frame][2] - translation[lastKey][2])
							/ (frame - lastKey) * i);
				}
			}

			lastKey = frame;
		} 
		}

		if (importedBone.scaleKeys != null) {
			
			scale = new float[maxFrame + 1][];
			
			for (int key = 0; key<importedBone.scaleKeys.length;key++) {
				int frame = importedBone.scaleKeys[key];
				scale[frame] = importedBone.scales != null ? importedBone.scales[key] : null;
				if (key == 0 && frame > 0) {
					scale[0] = (float[]) scale[frame].clone();
				}

			}
		}
		
		// Frames still empty after the key pass take a copy of the previous frame's array, so a
		// later in-place change (the skeleton's rotate, translate or scale) moves each frame once.
		// Rotations may share one array: each becomes its own quaternion.
		for (int i = 1; i < maxFrame + 1; i++) {
			if (rotation != null) {
				if (rotation[i] == null) {
					rotation[i] = rotation[i - 1];
				}
			}
		}

		for (int i = 1; i < maxFrame + 1; i++) {
			if (translation != null) {
				if (translation[i] == null) {
					translation[i] = translation[i - 1] == null ? null : (float[]) translation[i - 1].clone();
				}
			}
		}

		for (int i = 1; i < maxFrame + 1; i++) {
			if (scale != null) {
				if (scale[i] == null) {
					scale[i] = scale[i - 1] == null ? null : (float[]) scale[i - 1].clone();
				}
			}
		}
	
		// Channels without keys stay null in the animation.
		bone.setAnimation(new BoneAnimation(scale, rotation, translation));

	}

	/**
	 * Build the animation of the given bone and, recursively, of its children.
	 * 
	 */
	private void applyBoneAnimations(Skeleton skeleton, Bone2 root) {

		// Bones are matched by name, so the animation of an imported bone lands on the skeleton
		// bone that find returns for that name.
		buildBoneAnimation(skeleton.find(root.name), root);
		Iterator it = root.children.iterator();

		while (it.hasNext()) {
			Bone2 child = (Bone2) it.next();
			applyBoneAnimations(skeleton, child);
		}
	}

	/**
	 * Build the animations of all bones of the given hierarchy.
	 */
	private void applySkeletonAnimations(Skeleton skeleton, SceneGraph hierarchy) {

		if (hierarchy == null || skeleton == null) {
			return;
		}
		Iterator loop = hierarchy.iterator();

		while (loop.hasNext()) {
			Bone2 root = (Bone2) loop.next();
			applyBoneAnimations(skeleton, root);
		}
	}

	/**
	 * Highest key over rotation, translation and scale; 0 when the bone has no keys.
	 */
	private int findMaxFrame(Bone2 bone) {
		int max = 0;

		if (bone.rotationKeys != null) {
			for (int i = 0; i < bone.rotationKeys.length; i++) {
				if (bone.rotationKeys[i] > max) {
					max = bone.rotationKeys[i];
				}
			}
		}

		if (bone.translationKeys != null) {
			for (int i = 0; i < bone.translationKeys.length; i++) {
				if (bone.translationKeys[i] > max) {
					max = bone.translationKeys[i];
				}
			}
		}

		if (bone.scaleKeys != null) {
			for (int i = 0; i < bone.scaleKeys.length; i++) {
				if (bone.scaleKeys[i] > max) {
					max = bone.scaleKeys[i];
				}
			}
		}

		return max;

	}

	/**
	 * Find the highest rotation or translation key frame of a bone and its children.
	 */
	private int findMaxFrameTree(Bone2 bone) {
		// Unlike findMaxFrame, this ignores scale keys but walks the children.
		int max = 0, temp = 0;

		if (bone.rotationKeys != null) {
			for (int i = 0; i < bone.rotationKeys.length; i++) {
				if (bone.rotationKeys[i] > max) {
					max = bone.rotationKeys[i];
				}
			}
		}

		if (bone.translationKeys != null) {
			for (int i = 0; i < bone.translationKeys.length; i++) {
				if (bone.translationKeys[i] > max) {
					max = bone.translationKeys[i];
				}
			}
		}

		if (bone.children != null)
		{
			for (int i = 0; i < bone.children.size(); i++) {
				temp = findMaxFrameTree((Bone2) bone.children.get(i));

				if (temp > max) {
					max = temp;
				}
			}
		}

		return max;

	}

	/**
	 * This will search the given mesh for faces that use the given material and
	 * build a precomputed index array. The arrays must be initialized with the
	 * correct size.
	 * 
	 * @param mesh        the 3d mesh to extract the vertices from
	 * @param faceBuf     address of the faces to load data into
	 * @param texCoordBuf address of the texture coordinates to load data into
	 * @param normalBuf   address of the normals to load data into
	 * @param materialIdx index of the material to look for in the mesh
	 * @return total number of vertices added for this material
	 */
	private int fillFaceData(MeshObject mesh, char[] faceBuf, float[] texCoordBuf, float[] normalBuf, int materialIdx) {
		// Face and output indexes are shorts, and vertex indexes are stored as chars. Vertex
		// indexes above 65535 wrap, and so do outputs past 32767.
		int texIdx;
		short dstIdx = 0;

		for (short faceIdx = 0; faceIdx < mesh.faceCount; faceIdx++) {
			// check if the material id for this face is the one that we are
			// interested in

			texIdx = mesh.faces[faceIdx][3];

			if (texIdx != materialIdx) {
				continue;
			}

			for (int vtxIdx = 0; vtxIdx < 3; vtxIdx++) {
				int tmpIdx;

				faceBuf[dstIdx] = (char) mesh.faces[faceIdx][vtxIdx];
				// Texture coordinates are looked up through faceMaterials, one index per face
				// vertex.
				tmpIdx = mesh.faceMaterials[faceIdx][vtxIdx];

				texCoordBuf[dstIdx * 2 + 0] = (float) mesh.texCoords[tmpIdx][0];
				texCoordBuf[dstIdx * 2 + 1] = (float) mesh.texCoords[tmpIdx][1];

				if (mesh.normals != null) {
					// normals holds per-face-vertex indexes into colors, and colors holds the
					// normal vectors.
					normalBuf[dstIdx * 3 + 0] = mesh.colors[mesh.normals[faceIdx][vtxIdx]][0];
					normalBuf[dstIdx * 3 + 1] = mesh.colors[mesh.normals[faceIdx][vtxIdx]][1];
					normalBuf[dstIdx * 3 + 2] = mesh.colors[mesh.normals[faceIdx][vtxIdx]][2];
				} else {
					// Without normals, every vertex gets (1, 1, 1).
					normalBuf[dstIdx * 3 + 0] = 1.0f;
					normalBuf[dstIdx * 3 + 1] = 1.0f;
					normalBuf[dstIdx * 3 + 2] = 1.0f;
				}

				dstIdx++;
			}
		}

		// Three per matching face, so the result equals 3 times countFacesInMaterial for the same
		// material.
		return dstIdx;
	}

	/**
	 * Apply modification made in the UI to the skin being edited.
	 */
	private void applyTransformFields() {
		String skinId;

		/* Retrieve the skin id from the text field and use it if not empty. */

		skinId = skinIdField.getText().trim();

		if (skinId.length() != 0) {
			setSkinId(skinId);
		}

		if (coreScale == null) {
			coreScale = new float[3];
		}

		/*
		 * Retrieve the scale value from its text field and use it for all axes.
		 */

		try {
			coreScale[0] = Float.valueOf(scaleField.getText()).floatValue();
		} catch (NumberFormatException nfe) {
			scaleField.setText("1");
			coreScale[0] = 1.0f;
		}

		coreScale[1] = coreScale[0];
		coreScale[2] = coreScale[0];

		// Scale "1" stores null, while "2" stores {2, 2, 2}. getScaleValue turns null back into 1.
		if (coreScale[0] == 1.0f && coreScale[1] == 1.0f && coreScale[2] == 1.0f) {
			coreScale = null;
		}

		if (currentSkin.isAnimated()) {
			AnimatedSkinCore asc = (AnimatedSkinCore) currentSkin.getCore();

			try {
				animFps = frameRateField.getIntValue();
			} catch (NumberFormatException nfe) {
				frameRateField.setText(String.valueOf(defaultFrameRate));
				animFps = 10;
			}

			asc.setDefaultFPS(animFps);
		}

		if (coreRotation == null) {
			coreRotation = new float[3];
		}

		/*
		 * Retrieve current values of the X, Y, and Z rotation values from text fields
		 * and use these values.
		 */

		coreRotation[0] = rotXField.getFloatValue();
		coreRotation[1] = rotYField.getFloatValue();
		coreRotation[2] = rotZField.getFloatValue();
		// All-zero rotation or translation is stored as null, which the getters below read as 0.
		if (coreRotation[0] == 0.0f && coreRotation[1] == 0.0f && coreRotation[2] == 0.0f) {
			coreRotation = null;
		}

		if (coreTranslation == null) {
			coreTranslation = new float[3];
		}

		/*
		 * Retrieve current values of the X, Y, and Z translation values from text
		 * fields and use these values.
		 */

		coreTranslation[0] = transXField.getFloatValue();
		coreTranslation[1] = transYField.getFloatValue();
		coreTranslation[2] = transZField.getFloatValue();

		if (coreTranslation[0] == 0.0f && coreTranslation[1] == 0.0f && coreTranslation[2] == 0.0f) {
			coreTranslation = null;
		}

		/* Apply the values to the skin core */
		currentSkin.getCore().setCoreScale(coreScale);
		currentSkin.getCore().setCoreRotation(coreRotation);
		currentSkin.getCore().setCoreTranslation(coreTranslation);

		/* Update the bounding box */
		currentSkin.getCore().calcBoundingBox();
		currentSkin.getCore().resetContactPoints();

		characterViewer.initialize();
		characterViewer.setFrameRate(getAnimFPS());
	}

	/**
	 * Retrieve the translation value for the given axis or 0.0 if no translation is
	 * found
	 * 
	 * @param axis axis to be tested (0=> X, 1=> Y, 2=> Z)
	 * @return translation value
	 */
	private float getTranslationValue(int axis) {
		if (coreTranslation == null) {
			return 0.0f;
		}

		return coreTranslation[axis];
	}

	/**
	 * Retrieve the rotation value for the given axis or 0.0 if no rotation is
	 * found
	 * 
	 * @param axis axis to be tested (0=> X, 1=> Y, 2=> Z)
	 * @return rotation value
	 */
	private float getRotationValue(int axis) {
		if (coreRotation == null) {
			return 0.0f;
		}

		return coreRotation[axis];
	}

	/**
	 * Retrieve the scale value for the given axis or 1.0 if no scale value is found
	 * 
	 * @param axis axis to be tested (0=> X, 1=> Y, 2=> Z)
	 * @return scale value
	 */
	private float getScaleValue(int axis) {
		if (coreScale == null) {
			return 1.0f;
		}

		return coreScale[axis];
	}

	/* Implementation of SkinViewerListener interface */

	/**
	 * Set the object translated by the mouse
	 * 
	 * @param target 0 for the camera, 1 for the contact point
	 * @see SkinViewerListener
	 */
	public void setMouseTarget(int target) {
		switch (target) {
			case 0:
				toolBar.setModeSelected(true, 9);
				characterViewer.setContactMoveMode(false);
			break;

			case 1:
				toolBar.setModeSelected(true, 8);
				characterViewer.setContactMoveMode(true);
			break;

			default:
			break;
		}
	}

	/**
	 * Set the mouse mode: 0 for orbit, 1 for translate.
	 */
	public void setMouseMode(int mode) {
		switch (mode) {
			case 0:
				toolBar.setModeSelected(true, 6);
				characterViewer.setAlternateMouseMode(true);
			break;
			case 1:
				toolBar.setModeSelected(true, 7);
				characterViewer.setAlternateMouseMode(false);
			break;
			default:
			break;
		}
	}

	/**
	 * Check whether the currently selected tabbed pane is the texture editor
	 */
	public boolean isTexturePanelSelected() {
		return tabbedPane.getSelectedIndex() == 1;
	}

	/**
	 * Retrieve the index of the currently selected contact point tab found in the
	 * contact point panel
	 * 
	 * @return index of the selected contact point tab
	 */
	public int getSelectedContactPoint() {
		// -1 unless the contacts tab, index 3, is selected.
		if (tabbedPane.getSelectedIndex() == 3) {
			return contactPanel.getSelectedIndex();
		}
		return -1;
	}

	/*
	 * Restrict translation/rotation/etc to a specific axis.
	 * 
	 * @param axis axis to use (X=0, Y=1, Z=2)
	 */
	public void setAxis(int axis) {
		switch (axis) {
			case 0: // X axis
				toolBar.setModeSelected(true, 3);
				characterViewer.setAxisLock(0);
			break;
			case 1: // Y axis
				toolBar.setModeSelected(true, 4);
				characterViewer.setAxisLock(1);
			break;
			case 2: // Z axis
				toolBar.setModeSelected(true, 5);
				characterViewer.setAxisLock(2);
			break;
			default:
			break;
		}
	}

	/* Implementation of KeyListener interface */

	public void keyTyped(KeyEvent event) {
	}

	public void keyPressed(KeyEvent event) {
		ValidatedTextField field;
		Object src = event.getSource();

		// Only Enter on a ValidatedTextField acts. An empty field is first restored with
		// resetText, then applied.
		if (event.getKeyCode() == KeyEvent.VK_ENTER && (src instanceof ValidatedTextField)) {
			field = (ValidatedTextField) src;

			if (field.getText().length() > 0) {
				applyField(field);
				((ValidatedTextField) src).selectAll();

			} else {
				field.resetText();
				applyField(field);
			}
		}
	}

	public void keyReleased(KeyEvent event) {
	}

	/**
	 * Validate the value of the given field and apply it if it changed.
	 */
	private void applyField(ValidatedTextField field) {
		if (field == transXField) {
			if (!field.matchesFloat(getTranslationValue(0))) {
				if (field.validateFloatRange(-100000.0f, 100000.0f, getTranslationValue(0), true)) {
					applyTransformFields();
					enableSave(true);
				}
			}
		}

		if (field == transYField) {
			if (!field.matchesFloat(getTranslationValue(1))) {
				if (field.validateFloatRange(-100000.0f, 100000.0f, getTranslationValue(1), true)) {
					applyTransformFields();
					enableSave(true);
				}
			}
		}

		if (field == transZField) {
			if (!field.matchesFloat(getTranslationValue(2))) {
				if (field.validateFloatRange(-100000.0f, 100000.0f, getTranslationValue(2), true)) {
					applyTransformFields();
					enableSave(true);
				}
			}
		}

		if (field == rotXField) {
			if (!field.matchesFloat(getRotationValue(0))) {
				if (field.validateFloatRange(-360.0f, 360.0f, getRotationValue(0), true)) {
					applyTransformFields();
					enableSave(true);
				}
			}
		}

		if (field == rotYField) {
			if (!field.matchesFloat(getRotationValue(1))) {
				if (field.validateFloatRange(-360.0f, 360.0f, getRotationValue(1), true)) {
					applyTransformFields();
					enableSave(true);
				}
			}
		}

		if (field == rotZField) {
			if (!field.matchesFloat(getRotationValue(2))) {
				if (field.validateFloatRange(-360.0f, 360.0f, getRotationValue(2), true)) {
					applyTransformFields();
					enableSave(true);
				}
			}
		}

		if (field == scaleField) {
			if (!field.matchesFloat(getScaleValue(0))) {
				if (field.validateFloatRange(0.0001f, 1000.0f, getScaleValue(0), true)) {
					applyTransformFields();
					enableSave(true);
				}
			}
		}

		if (field == frameRateField) {
			if (!field.matchesInt(getDefaultFPS())) {
				if (field.validateIntRange(1, 100, getDefaultFPS(), true)) {
					applyTransformFields();
					enableSave(true);
				}
			}
		}
	}

	/**
	 * Perform some validation on the given field
	 */
	private boolean validateFloatField(JTextField field, float min, float max, float previous) {
		// Empty text restores the previous value and reports the allowed range. Text that is not a
		// number throws NumberFormatException out of this method.
		float value;
		String[] str;

		if (field.getText().length() == 0) {
			field.setText(Float.toString(previous));
			field.selectAll();
			field.requestFocus();

			str = new String[2];
			str[0] = min + "";
			str[1] = max + "";

			JOptionPane.showMessageDialog(this,
					TextManager.format("skinEditor", "DLG_INVALID_FLOAT", str), TextManager.translate("skinEditor",
							"DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		value = Float.valueOf(field.getText()).floatValue();

		// reject values out of range
		if (value < min || value > max) {

			DebugLog.warnWithException("ERROR on " + field, new Throwable());

			field.setText(Float.toString(previous));
			field.selectAll();
			field.requestFocus();

			str = new String[2];
			str[0] = min + "";
			str[1] = max + "";

			JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "DLG_INVALID_FLOAT", str),
					TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return false;

		}

		// enable skin save option when field value changes
		if (value != previous) {
			enableSave(true);
		}

		return true;
	}

	/**
	 * Perform some validation on the given field
	 */
	private boolean validateIntField(JTextField field, int min, int max, int previous) {
		// Same rules as validateFloatField for integers; non-numeric text throws
		// NumberFormatException.
		int value;
		String[] str;

		if (field.getText().length() == 0) {
			field.setText(Integer.toString(previous));
			field.selectAll();
			field.requestFocus();

			str = new String[2];
			str[0] = min + "";
			str[1] = max + "";

			JOptionPane.showMessageDialog(this,
					TextManager.format("skinEditor", "DLG_INVALID_INT", str), TextManager.translate("skinEditor",
							"DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		value = Integer.parseInt(field.getText());

		// reject values out of range
		if (value < min || value > max) {
			field.setText(Integer.toString(previous));
			field.selectAll();
			field.requestFocus();

			str = new String[2];
			str[0] = min + "";
			str[1] = max + "";

			JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "DLG_INVALID_INT", str),
					TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// enable skin save option when field value changes
		if (value != previous) {
			enableSave(true);
		}

		return true;
	}

	/**
	 * Redraw viewer window.
	 */
	public void redraw() {
		characterViewer.requestRepaint();
	}

	/**
	 * Get the camera distance.
	 */
	public float getDistance() {
		return characterViewer.getCameraDistance();
	}

	/**
	 * Set the camera distance.
	 */
	public void setDistance(float distance) {
		characterViewer.zoomCamera(distance);
	}

	/**
	 * Go through the skin and perform different check to ensure the skin is not
	 * broken
	 */
	private void validateSkin() {
		// validation process:
		// 1- check if all skin textures are available
		// 2- check if all animation frames are used
		// 3- check if animation sequences only use frames that are not empty

		boolean errorFound = false;
		// Steps: texture files under "<media>/texture/", then frames that are empty but used or
		// present but unused, then sequence frames that are empty. Everything is reported to log
		// 0.
		logPanel.clearLog(SkinLogPane.VALIDATION_TAB);

		if (currentSkin == null) {
			return;
		}

		Vector missingTextures = new Vector();
		Hashtable existingTextures = new Hashtable();
		SkinCore core = currentSkin.getCore();

		// make a list of properly defined & unique textures
		for (int i = 0; i < core.getMaterialCount(); i++) {
			Material current = core.getMaterial(i);

			// texture has been found or has been tested
			if (current.texture == null || existingTextures.containsKey(current.texture)) {
				continue;
			}

			File texFile = new File(MediaLocation.getMediaDir() + "/texture/" + current.texture);

			if (texFile.exists() == false) {
				missingTextures.add(current);
			} else {
				existingTextures.put(current.texture, current);
			}
		}

		if (missingTextures.size() > 0) {
			// report missing textures
			for (int i = 0; i < missingTextures.size(); i++) {
				Material mat = (Material) missingTextures.elementAt(i);
				validationMessage(TextManager.format("skinEditor", "ERR_TEXTURE_NOT_FOUND", new String[] { mat.texture,
						mat.name }));
			}

			errorFound = true;
	
		}

		int usedFrames = 0;

		if (currentSkin.isAnimated()) {
			AnimatedSkinCore asc = (AnimatedSkinCore) currentSkin.getCore();

			// check for frames that should be used but aren't
			for (int i = 0; i < asc.getFrameCount(); i++) {
				if (asc.isFrameEmpty(i)) {
					if (asc.isFrameUsed(i)) {
						validationMessage(TextManager.format("skinEditor", "ERR_EMPTY_FRAME", new String[] { "" + i }));
						errorFound = true;

					}
				} else if (asc.isFrameUsed(i) == false) {
					validationMessage(TextManager.format("skinEditor", "ERR_UNUSED_FRAME", new String[] { "" + i }));
					// Only validation enables the delete-unused command, so compactSkin can only
					// be reached for an animated skin that has unused frames.
					deleteUnusedItem.setEnabled(true);
					errorFound = true;

				} else {
					usedFrames++;
				}
			}
		}

		// check for frames used in animations
		if (currentSkin.isAnimated()) {
			AnimatedSkinCore asc = (AnimatedSkinCore) currentSkin.getCore();

			for (int i = 0; i < asc.getAnimationSequenceCount(); i++) {
				AnimationSequence seq = asc.getAnimationSequence(i);

				// Sequence ranges are inclusive at both ends.
				for (int j = seq.fromFrame; j <= seq.toFrame; j++) {
					if (asc.isFrameEmpty(j)) {
						validationMessage("WARNING: Sequence " + seq.name + " is using a non-existent frame: " + j);
						errorFound = true;

					}
				}
			}
		}

		if (errorFound == false) {
			logPanel.appendLog(SkinLogPane.VALIDATION_TAB, "No error found.");
		} else {
			errorMessage("Validation of the skin has failed.  Please look at the validation results.");
		}
	}

	/**
	 * Refresh the information displayed in the different part of the UI for the
	 * current skin. The skin must not be null for this method to be called
	 */
	private void refreshSkinView(boolean resetCamera) {
		texturePanel.loadSkin(currentSkin, true);
		contactPanel.setSkin(currentSkin);
		skinPanel.setSkin(currentSkin);

		statusBar.setSkin(currentSkin);

		// configure skin id
		if (currentSkin.getCore().getID() != null) {
			skinIdField.setText(String.valueOf(currentSkin.getCore().getID()));
		} else {
			skinIdField.setText("");
		}

		// configure skin type
		switch (currentSkin.getType()) {
			case 0:
				skinTypeField.setText(TextManager.translate("skinEditor", "SKIN_TYPE_STATIC"));
				animationPanel.setSkin(currentSkin, true);
				animFps = 0;
				break;
			case 1:
				skinTypeField.setText(TextManager.translate("skinEditor", "SKIN_TYPE_SHAPE"));
				animationPanel.setSkin(currentSkin, true);
				contactPanel.setSkin(currentSkin);
				// A stored frame rate of 0 shows as 10. Static skins use 0.
				animFps = ((ShapeSkinCore) currentSkin.getCore()).getDefaultFPS();
				if (animFps == 0) {
					animFps = 10;
				}
				break;
			case 2:
				skinTypeField.setText(TextManager.translate("skinEditor", "SKIN_TYPE_BONE"));
				animationPanel.setSkin(currentSkin, true);
				contactPanel.setSkin(currentSkin);						
				animFps = ((BoneSkinCore) currentSkin.getCore()).getDefaultFPS();
				if (animFps == 0) {
					animFps = 10;
				}
				break;
			default:
				// Only types 0 (static), 1 (shape) and 2 (bone) exist.
				throw new IllegalArgumentException("Skin type " + currentSkin.getType() + " does not exist");
		}

		frameRateField.setText(String.valueOf(animFps));

		/* Get the scale, rotation, and translation values directly from the skin core */
		coreScale = currentSkin.getCore().coreScale;
		coreRotation = currentSkin.getCore().coreRotation;
		coreTranslation = currentSkin.getCore().coreTranslation;

		if (coreScale != null) {
			scaleField.setText(String.valueOf(coreScale[0]));
		} else {
			scaleField.setText("1");
		}

		if (coreRotation != null) {
			rotXField.setText(String.valueOf(coreRotation[0]));
			rotYField.setText(String.valueOf(coreRotation[1]));
			rotZField.setText(String.valueOf(coreRotation[2]));
		} else {
			rotXField.setText("0.0");
			rotYField.setText("0.0");
			rotZField.setText("0.0");
		}

		if (coreTranslation != null) {
			transXField.setText(String.valueOf(coreTranslation[0]));
			transYField.setText(String.valueOf(coreTranslation[1]));
			transZField.setText(String.valueOf(coreTranslation[2]));
		} else {
			transXField.setText("0.0");
			transYField.setText("0.0");
			transZField.setText("0.0");
		}

		enableSave(true);
		freezeItem.setEnabled(true);
		centerItem.setEnabled(true);
		deleteUnusedItem.setEnabled(false);
		recomputeBboxItem.setEnabled(true);

		// enable the different recompute for LOD if a LOD is active
		if (currentSkin.getCore().lodEnabled()) {
			recomputeLodNeutralItem.setEnabled(true);

			if (currentSkin.isAnimated()) {
				recomputeLodCurrentItem.setEnabled(true);
			}
		}

		// build the skin information report

		infoArea.setText(null);
		if (currentSkin.getCore() == null) {
			return;
		}

		SkinCore skin = currentSkin.getCore();
		// Versions are shown in hexadecimal.
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_SKIN_VERSION") + " " + Integer.toHexString(skin
				.getSkinVersion()));
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_FILE_VERSION") + " " + Integer.toHexString(skin
				.getFileVersion()));
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_VERTICES_COUNT") + " " + skin.getNumVertices());
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_MATERIAL_COUNT") + " " + skin
				.getMaterialCount());

		int faceCount = 0;
		for (int i = 0; i < skin.getMaterialCount(); i++) {
			infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_MATERIAL_FACE_COUNT") + " " + i + ": "
					+ skin.getFaceCount(i));
			faceCount += skin.getFaceCount(i);
		}

		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_FACE_COUNT") + " " + faceCount);
		float[] minCoords = new float[3];
		float[] maxCoords = new float[3];
		currentSkin.getMinMaxCoords(minCoords, maxCoords);
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_MIN_POSITION") + " " + minCoords[0] + ","
				+ minCoords[1] + "," + minCoords[2]);
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_MAX_POSITION") + " " + maxCoords[0] + ","
				+ maxCoords[1] + "," + maxCoords[2]);
		infoArea
				.append("\n" + TextManager.translate("skinEditor", "TXT_SPHERE_RADIUS") + " " + skin.sphereRadius);
		infoArea
				.append("\n" + TextManager.translate("skinEditor", "TXT_CYLINDER_RADIUS") + " " + skin.getCylRadius());
		// Cylinder height and box dimensions are shown at twice the stored value; a stored
		// boxWidth of 50 shows as 100.
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_CYLINDER_HEIGHT") + " " + (skin.getCylHeight() * 2));
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_BOX_WIDTH") + " " + skin.boxWidth * 2);
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_BOX_HEIGHT") + " " + skin.boxHeight * 2);
		infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_BOX_DEPTH") + " " + skin.boxDepth * 2);

		// display animation info
		if (currentSkin.isAnimated()) {
			AnimatedSkinCore anim = (AnimatedSkinCore) currentSkin.getCore();

			infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_FRAME_ARRAY_SIZE") + " " + anim
					.getFrameCount());
			int frameCount = 0;
			for (int i = 0; i < anim.getFrameCount(); i++) {
				if (!anim.isFrameEmpty(i)) {
					if (anim.isFrameUsed(i)) {
						frameCount++;
					}
				}
			}
			infoArea.append("\n" + TextManager.translate("skinEditor", "TXT_FRAME_COUNT") + " " + frameCount);
		}

		// build up the title bar for the component
		if (skinFilePath == null) {
			setTitle(TextManager.translate("skinEditor", "APP_NAME") + " - " + TextManager
					.translate("skinEditor", "TITLE_NEW_SKIN"));
		} else {
			setTitle(TextManager.translate("skinEditor", "APP_NAME") + " - " + skinFilePath);
		}

		// update status bar so that we have skin information
		statusBar.setFaceCount(currentSkin.getCurrentFaceCount());
		statusBar.setDistance(characterViewer.getCameraDistance());

		if (characterViewer != null) {
			characterViewer.reloadSkin();

			if (resetCamera) {
				characterViewer.resetCamera();
			}
		}

	}

	/**
	 * Called when the loaded skin is associated to the current viewer.
	 */
	public void skinBound() {
		lodPanel.setSkin(currentSkin);

	}

	/**
	 * Called when the animation sequence has stopped.
	 */
	public void stopped() {
		// enable playing options

		stopButton.setEnabled(false);
		playButton.setEnabled(true);
		backButton.setEnabled(true);
		forwardButton.setEnabled(true);
		homeButton.setEnabled(true);
		endButton.setEnabled(true);

		stopItem.setEnabled(false);
		playItem.setEnabled(true);
		backItem.setEnabled(true);
		forwardItem.setEnabled(true);
		homeItem.setEnabled(true);
		endItem.setEnabled(true);
	}

	/**
	 * Called when an animation sequence has started to play.
	 */
	public void started() {
		// enable stop option

		stopButton.setEnabled(true);
		playButton.setEnabled(false);
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);
		homeButton.setEnabled(false);
		endButton.setEnabled(false);

		stopItem.setEnabled(true);
		playItem.setEnabled(false);
		backItem.setEnabled(false);
		forwardItem.setEnabled(false);
		homeItem.setEnabled(false);
		endItem.setEnabled(false);
	}

	/**
	 * Called when the given frame is displayed.
	 */
	public void frameDisplayed(int index, boolean orientation) {
		// tell the user what frame is displayed in the viewer
		if (index != lastFrame) {
			statusBar.setFrame(index);
			lastFrame = index;
		}
	}

	/**
	 * 
	 * Display the new animation in the viewer.
	 */
	void newSelectedAnim(AnimationSequence newAnim) {
		currentAnimation = newAnim;
		characterViewer.setAnimationSequence(currentAnimation);
		characterViewer.setFrameRate(getAnimFPS());
		characterViewer.setMoveVector(currentAnimation.frontSpeed, currentAnimation.sideSpeed);

		characterViewer.setFloorY(currentAnimation.eyeLevel);
	}

	/**
	 * Apply the selected animation to the viewer.
	 */
	void applySelectedAnim(boolean forceReset) {
		AnimationSequence newAnim;

		newAnim = animationPanel.getAnimationSequence();
		if (newAnim == null) {
			JOptionPane.showMessageDialog(this, TextManager.translate("skinEditor", "ERR_NO_SEQUENCE_SELECTED"),
					TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return;
		} else if (newAnim != currentAnimation || forceReset) {
			currentAnimation = newAnim;
			if (currentAnimation != null) {
				DebugLog.printLine("from " + currentAnimation.fromFrame + " to " + currentAnimation.toFrame);
				characterViewer.setFrameRate(getAnimFPS());
				characterViewer.setMoveVector(currentAnimation.frontSpeed, currentAnimation.sideSpeed);

				characterViewer.setFloorY(currentAnimation.eyeLevel);
			}
		}
	}

	/**
	 * Update the view menu items and their stored settings.
	 */
	public void wireframeEnabled(boolean state) {

		wireframeItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableWireframe", String.valueOf(wireframeItem.isSelected()));
	}

	public void textureEnabled(boolean state) {
		texturesItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableTextures", String.valueOf(texturesItem.isSelected()));
	}

	public void floorEnabled(boolean state) {
		floorItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableFloor", String.valueOf(floorItem.isSelected()));
	}

	public void reflectionEnabled(boolean state) {
		reflectionItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableReflection", String.valueOf(reflectionItem.isSelected()));
	}

	public void guidesEnabled(boolean state) {
		guidesItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableGuides", String.valueOf(guidesItem.isSelected()));
	}

	public void eyeLevelEnabled(boolean state) {
		eyeLevelItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableEyeLevel", String.valueOf(eyeLevelItem.isSelected()));
	}

	public void fpsEnabled(boolean state) {
		fpsItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableFPS", String.valueOf(fpsItem.isSelected()));

		if (state == false) {
			statusBar.clearFps();
		}
	}

	public void boundingboxEnabled(boolean state) {
		bboxItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableBBox", String.valueOf(bboxItem.isSelected()));
	}

	public void boundingcylEnabled(boolean state) {
		bcylItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableBCyl", String.valueOf(bcylItem.isSelected()));
	}

	public void boundingsphEnabled(boolean state) {
		bsphereItem.setSelected(state);
		PropertiesManager.setProperty(NAMESPACE, "enableBSph", String.valueOf(bsphereItem.isSelected()));
	}

	/**
	 * Display the current fps of the character viewer, rounded to two decimals.
	 */
	public void showFPS(float fps, float bpsPerFrame) {
		int normFPS, normByte;

		// Rounded to two decimals; 29.876 shows as 29.88.
		normFPS = Math.round(fps * 100.0f);
		normByte = Math.round(bpsPerFrame * 100.0f);
		statusBar.setFps(normFPS / 100.0f, normByte / 100.0f);
	}

	/**
	 * Display the target under the mouse cursor
	 */
	public void showMouseTarget(String target) {
		statusBar.setSkinName(target);
	}

	/**
	 * Set the current distance from the scene's center.
	 */
	public void showDistance(float distance) {
		statusBar.setDistance(distance);
	}

	/**
	 * Apply a contact point rotation values to the relevant fields.
	 */
	public void applyContactPointRotation(float r[]) {
		contactPanel.setRotationFields(r);
	}

	/**
	 * Apply a contact point translation values to the relevant fields.
	 */
	public void applyContactPointTranslation(float t[]) {
		contactPanel.setTranslationFields(t);
	}

	/**
	 * Return whether the mixNeutral option is enabled
	 * 
	 */
	public boolean mixNeutral() {
		return mixNeutralBox.isSelected();
	}

	/**
	 * Return whether the allow move option is selected
	 * 
	 */
	public boolean canMove() {
		return allowMoveItem.isSelected();
	}

	/**
	 * Retrieve the skin being edited
	 */
	public Skin getSkin() {
		return currentSkin;
	}

	/**
	 * Get the skin attached to the given contact point.
	 */
	public Skin getContactSkin(int index) {
		return contactPanel.getContactSkin(index);
	}

	/**
	 * Get the attachment index of the given contact point.
	 */
	public int getContactSkinPoint(int index) {
		return contactPanel.getAttachIndex(index);
	}

	/**
	 * Retrieve the rotation values
	 */
	public float getRotX() {
		return coreRotation[0];
	}

	public float getRotY() {
		return coreRotation[1];
	}

	public float getRotZ() {
		return coreRotation[2];
	}

	/**
	 * Retrieve the translation values
	 */
	public float getTransX() {
		return coreTranslation[0];
	}

	public float getTransY() {
		return coreTranslation[1];
	}

	public float getTransZ() {
		return coreTranslation[2];
	}

	/**
	 * Retrieve the scale values.
	 */
	public float getScale() {
		return coreScale[0];
	}

	/**
	 * Retrieve the default frame rate of the animated skin.
	 */
	public int getDefaultFPS() {
		if (!currentSkin.isAnimated()) {
			return 0;
		}

		AnimatedSkinCore asc = (AnimatedSkinCore) currentSkin.getCore();
		return asc.getDefaultFPS();
	}

	/**
	 * Retrieve the frame rate of the current animation.
	 */
	public int getAnimFPS() {
		if (currentSkin == null || !currentSkin.isAnimated()) {
			return 0;
		}

		// Returns 0 when no sequence has been selected. A sequence rate of 0 falls back to
		// animFps.
		if (currentAnimation != null) {
			if (currentAnimation.frameRate == 0) {
				return animFps;
			}
			return currentAnimation.frameRate;
		}

		return 0;
	}
	
	/**
	 * Retrieve the floor color
	 */
	public Color getFloorColor() {
		return floorColor;
	}

	/**
	 * Retrieve the background color
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Ask the user for a string using the given message
	 * 
	 * @param title   title of the dialog
	 * @param message message to be displayed
	 * @return string entered by the user, or null if the dialog was cancelled
	 */
	public String askString(String title, String message, String defaultString) {
		return JOptionPane.showInputDialog(this, message);
	}

	/**
	 * Load a set of default animation sequences.
	 */
	private void loadDefaultSequences() {
		importAnimationMap(null);

	}

	private void saveAnimationMap(File out, boolean exportExtra) {
		PrintWriter pw;
		AnimationSequence seq;
		int index;

		if (!currentSkin.isAnimated()) {
			return;
		}

		AnimatedSkinCore asc = (AnimatedSkinCore) currentSkin.getCore();

		try {
			pw = new PrintWriter(new FileOutputStream(out));

			for (index = 0; index < asc.getAnimationSequenceCount(); index++) {
				seq = asc.getAnimationSequence(index);

				if (seq != null) {
					// One line per sequence: "name,from,to", or with extras
					// "name,from,to,frontSpeed,sideSpeed,eyeLevel,frameRate".
					pw.print(seq.name + "," + seq.fromFrame + "," + seq.toFrame);
				}

				if (exportExtra) {
					pw.print("," + seq.frontSpeed + "," + seq.sideSpeed + "," + seq.eyeLevel + "," + seq.frameRate);
				}

				pw.println();
			}

			pw.close();
		} catch (Exception error) {
			DebugLog.warnWithException("Error while saving map", error);
			JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_WRITING_ERROR", new String[] { out
					.getName(),
					error.toString() }), TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Import a map of animation sequences from the given file path
	 * 
	 * @param path path to the map file, or null for the default sequences
	 */
	private void importAnimationMap(File path) {
		// All sequences are replaced. Values missing from the file are taken from the existing
		// sequence of the same name, otherwise they keep AnimationSequence defaults.
		SequenceTable table;
		AnimationSequence model[], seq;

		table = new SequenceTable();

		if (!currentSkin.isAnimated()) {
			return;
		}

		AnimatedSkinCore asc = (AnimatedSkinCore) currentSkin.getCore();

		// if the given path has a map file, load it
		// otherwise, load the default values
		if (path != null) {
			table.load(path);
		} else {
			table.resetDefaults();
		}

		model = new AnimationSequence[table.getCount()];

		for (int index = 0; index < table.getCount(); index++) {
			model[index] = new AnimationSequence();
			model[index].name = table.getName(index);
			model[index].fromFrame = table.getFromFrame(model[index].name);
			model[index].toFrame = table.getToFrame(model[index].name);

			if (table.hasExtraData(model[index].name)) {
				model[index].frontSpeed = table.getFrontSpeed(model[index].name);
				model[index].sideSpeed = table.getSideSpeed(model[index].name);
				model[index].eyeLevel = table.getEyeLevel(model[index].name);
				model[index].frameRate = table.getFrameRate(model[index].name);
			} else {
				seq = asc.getAnimationSequence(model[index].name);
				if (seq != null) {
					model[index].frontSpeed = seq.frontSpeed;
					model[index].sideSpeed = seq.sideSpeed;
					model[index].eyeLevel = seq.eyeLevel;
					model[index].frameRate = seq.frameRate;
				}
			}
		}

		asc.setAnimationSequences(model);

		animationPanel.refreshState();
		contactPanel.refreshContacts();
	}

	/**
	 * Save current skin using the given file name.
	 * 
	 * @param defaultChoice indicates whether the name should be asked to the user
	 */
	private void saveSkinWithDialog(boolean defaultChoice) {
		boolean result;
		String directory;
		String filename;
		int index;
		File target;

		// Texture panel state is reset before the core is written.
		texturePanel.reset();

		// ask the user when the skin has no id
		if (!defaultChoice && currentSkin.getID() == null) {
			defaultChoice = true;
		}

		if (defaultChoice) {
			JFileChooser fc = new JFileChooser();
			fc.setFileFilter(dmaFilter);
			fc.addChoosableFileFilter(dmaFilter);

			if (skinFilePath != null) {
				fc.setCurrentDirectory(new File(skinFilePath));
			} else if (skinDirectory != null) {
				fc.setCurrentDirectory(new File(skinDirectory));
			}

			if (currentSkin.getID() != null) {
				fc.setSelectedFile(new File(currentSkin.getID() + ".dma")); 

			}

			result = (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION);
			if (result == false) {
				return;
			}

			filename = fc.getSelectedFile().getName();
			directory = fc.getCurrentDirectory().toString();
		} else {
			filename = new File(skinFilePath).getName();
			directory = new File(skinFilePath).getParent();
		}

		skinDirectory = directory;

		// The text before the last dot becomes the skin id, and the file always ends in ".dma".
		// "knight" gives id "knight" and "knight.dma". "knight.bin" and "knight.DMA" give id
		// "knight" and "knight.dma". "knight.v2.dma" gives id "knight.v2".
		index = filename.lastIndexOf(".");

		if (index == -1) {
			setSkinId(filename);
			filename += ".dma";
		} else {
			setSkinId(filename.substring(0, index));

			if (filename.substring(index + 1).equalsIgnoreCase(".dma") == false) {
				filename = currentSkin.getID() + ".dma";
			}
		}

		if (filename != null) {
			target = new File(directory + File.separator + filename);

			// Overwrite confirmation is asked only in the interactive case. A plain Save rewrites
			// the file it came from.
			if (target.exists() && defaultChoice) {
				if (confirm("Do you want to overwrite the existing file?")) {
					result = saveSkin(target);
					if (result) {
						refreshSkinView(false);
						enableSave(false);
					}
				}
			} else {
				result = saveSkin(target);
				if (result) {
					refreshSkinView(false);
					enableSave(false);
				}
			}
		}

		// if not interactive
		if (!defaultChoice) {
			JOptionPane.showMessageDialog(this, TextManager.translate("skinEditor", "DLG_SKIN_SAVED"));
		}

		setTitle(TextManager.translate("skinEditor", "APP_NAME") + " - " + filename);
	}

	/**
	 * Save all information regarding the current skin the given
	 * output file
	 */
	public boolean saveSkin(File target) {
		DataOutputStream out;
		SkinCore core = currentSkin.getCore();

		/*
		 * If we're on the contact point tab, leave editing mode and rebuild the
		 * textures and LOD before saving the file.
		 */

		if (tabbedPane.getSelectedIndex() == 3) {
			currentSkin.setEditing(false);
			currentSkin.getCore().createTextures();
			recalcLOD();
		}

		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
			currentSkin.getCore().writeSkin(out);
			out.close();
			// The path is recorded only after the write succeeds.
			skinFilePath = target.getPath();
		} catch (IOException error) {
			DebugLog.warnWithException("Error while saving skin", error);
			JOptionPane.showMessageDialog(this, TextManager.format("skinEditor", "ERR_SAVING_ERROR", new String[] {
					target
							.getName(),
					error.toString() }), TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		recentFiles.addRecentFile(target.getPath());

		System.gc();

		// if we're on the contact point tab, go back to editing mode
		if (tabbedPane.getSelectedIndex() == 3) {
			currentSkin.setEditing(true);
			currentSkin.getCore().createTextures();
			recalcLOD();
		}

		return true;
	}

	/**
	 * Freeze translation/rotation/scaling information in the current skin.
	 */
	public void freezeSkin() {
		if (currentSkin == null || currentSkin.getCore() == null) {
			return;
		}

		// Translation is applied to the geometry first, then rotation, then scale. The fields
		// become identity, and refreshSkinView reloads them from the core.
		if (coreTranslation != null) {
			currentSkin.getCore().translate(coreTranslation[0], coreTranslation[1], coreTranslation[2]);
			coreTranslation[0] = 0;
			coreTranslation[1] = 0;
			coreTranslation[2] = 0;
		}

		if (coreRotation != null) {
			currentSkin.getCore().rotate(coreRotation[0], coreRotation[1], coreRotation[2]);
			coreRotation[0] = 0;
			coreRotation[1] = 0;
			coreRotation[2] = 0;
		}

		if (coreScale != null) {
			currentSkin.getCore().scale(coreScale[0]);
			coreScale[0] = 1;
			coreScale[1] = 1;
			coreScale[2] = 1;
		}

		refreshSkinView(false);

	}

	/**
	 * Remove the unused frames of the current skin.
	 */
	public void compactSkin() {
		if (currentSkin == null || currentSkin.getCore() == null) {
			return;
		}

		// reduce the animation frames in the core
		AnimatedSkinCore asc = (AnimatedSkinCore) currentSkin.getCore();
		asc.compactFrames();
		refreshSkinView(false);
		deleteUnusedItem.setEnabled(false);
	}

	/**
	 * Recompute the LOD meshes, from the last displayed frame or from the neutral
	 * pose, keeping the current ratio.
	 */
	public void calcLOD(boolean currentFrame) {
		// The LOD is rebuilt from the last frame the viewer reported, or from -1 for the neutral
		// pose, keeping the current ratio. lastFrame is -1 until a frame has been displayed, so
		// both variants match until then.
		float oldRatio = 1.0f;

		if (currentSkin.lod != null) {
			oldRatio = currentSkin.lod.getRatio();
		}

		if (currentFrame) {
			currentSkin.getCore().createLOD(lastFrame);
		} else {
			currentSkin.getCore().createLOD(-1);
		}

		// re-setup the skin to accomodate the new LOD data
		currentSkin.initializeLOD();
		currentSkin.lod.setRatio(oldRatio);
		characterViewer.requestRedraw();
		lodPanel.setSkin(currentSkin);
	}

	/**
	 * Recompute the skin's LOD from the frame it was built from, keeping the
	 * current ratio.
	 */
	public void recalcLOD() {
		// No-op without a LOD. Otherwise the LOD is rebuilt from the frame it was made from.
		if (currentSkin.lod == null) {
			return;
		}

		float oldRatio = currentSkin.lod.getRatio();
		int index = currentSkin.lod.getCore().getFrameUsed();

		currentSkin.getCore().createLOD(index);

		// re-setup the skin to accomodate the new LOD data
		currentSkin.initializeLOD();
		currentSkin.lod.setRatio(oldRatio);
	}

	public void lodEnabled(boolean state) {
		recomputeLodNeutralItem.setEnabled(state);
		recomputeLodCurrentItem.setEnabled(state);

		if (currentSkin.isAnimated()) {
			recomputeLodCurrentItem.setEnabled(state);
		}
	}

	/**
	 * Request the skin to use its current vertices to recompute
	 * its bounding box.
	 */
	public void calcBB() {
		if (currentSkin == null || currentSkin.getCore() == null) {
			return;
		}

		currentSkin.getCore().calcBoundingBox();

		// refresh skin information so the user is aware of the change
		refreshSkinView(false);
	}

	/**
	 * Center the skin and reset its contact points.
	 */
	public void centerSkin() {
		if (currentSkin == null || currentSkin.getCore() == null) {
			return;
		}

		// Contact points are reset after centering.
		currentSkin.getCore().centerSkin();
		currentSkin.getCore().resetContactPoints();

		// refresh skin information so the user is aware of the change
		refreshSkinView(false);
		redraw();
	}

	/** Let the user pick a .dma skin file. */
	public File chooseSkin() {
		JFileChooser fc;
		File file;
		boolean result;

		fc = new JFileChooser();

		if (skinDirectory != null) {
			fc.setCurrentDirectory(new File(skinDirectory));
		}

		fc.setFileFilter(dmaFilter);
		fc.addChoosableFileFilter(dmaFilter);

		result = (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION);
		if (result == false) {
			return null;
		}

		file = fc.getSelectedFile();

		if (file != null) {
			skinDirectory = fc.getCurrentDirectory().toString();
		}

		return file;
	}

	/**
	 * Load a compiled skin into the viewer.
	 * 
	 * @param file file to be imported in the viewer
	 */
	public void load(File file) {
		// The viewer hides the skin while loading. On failure the current skin stays.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		characterViewer.setSkinVisible(false);
		infoArea.setText(null);
		Skin newSkin = loadSkin(file);

		if (newSkin != null) {
			setSkin(newSkin);

			recentFiles.addRecentFile(file.getPath());
			setTitle(TextManager.translate("skinEditor", "APP_NAME") + " - " + file.getName());
			skinFilePath = file.getPath();
			// Runs again after skinFilePath is set; the call inside setSkin still saw the previous
			// path in the title.
			refreshSkinView(true);
		}

		characterViewer.setSkinVisible(true);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// A freshly loaded skin counts as unmodified, and every load ends with a validation pass.
		enableSave(false);
		deleteUnusedItem.setEnabled(false);
		validateSkin();
		// Animated skins start playing the "IDLE1" sequence right away.
		if (currentSkin.isAnimated()) {
			animationPanel.selectSequence("IDLE1");
			characterViewer.startPlayback();
		}
	}

	/**
	 * Load a compiled skin from the given file, or return null on error
	 * 
	 */
	public Skin loadSkin(File file) {
		DataInputStream in = null;
		SkinCore temp;

		try (DataInputStream skinIn = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			temp = SkinCore.readSkin(skinIn);
		} catch (Exception exception) {
			// Any read failure, not only I/O errors, reports the file as corrupted and returns
			// null.
			DebugLog.warnWithException("Error while loading skin", exception);
			JOptionPane.showMessageDialog(this, TextManager.translate("skinEditor", "ERR_FILE_CORRUPTED"),
					TextManager.translate("skinEditor", "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
			characterViewer.setSkinVisible(true);
			return null;
		}

		return temp.createDefaultSkin();
	}

	/**
	 * Let the user pick an animated skin and copy its animation sequences into the
	 * animation panel.
	 */
	private void copyMap() {
		File f;

		f = chooseSkin();
		if (f != null) {
			Skin tmp = loadSkin(f);

			if (tmp == null) {
				return;
			}

			// Only the sequences of the chosen skin are used; its geometry is not kept.
			if (!tmp.isAnimated()) {
				errorMessage("The skin chosen is not an animated skin.");
				return;
			}

			AnimatedSkinCore skin = (AnimatedSkinCore) tmp.getCore();
			animationPanel.setAnimatedCore(skin);
		}
	}

	/**
	 * Show an error message to the user.
	 */
	void errorMessage(String message) {
		JOptionPane.showMessageDialog(this, message, TextManager.translate("skinEditor", "DLG_ERROR"),
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Log a message to the validation log.
	 */
	void validationMessage(String message) {
		logPanel.appendLog(SkinLogPane.VALIDATION_TAB, message);
	}

	/**
	 * Set the current LOD ratio to use.
	 */
	public void setLodRatio(float ratio) {
		if (currentSkin.lod != null) {
			currentSkin.lod.setRatio(ratio);
			statusBar.setFaceCount(currentSkin.getCurrentFaceCount());
			statusBar.setDistance(characterViewer.getCameraDistance());
		}
	}

	/**
	 * Refresh the LOD indicator of the LOD panel.
	 */
	public void refreshLODIndicator() {
		lodPanel.refreshMousePreview();
	}

	/**
	 * Reload the textures of the skin in the viewer.
	 */
	public void rebindSkinTextures() {
		characterViewer.loadSkin(currentSkin.lod != null);
	}

	/* Implementation of FocusListener */

	public void focusGained(FocusEvent event) {
		ValidatedTextField textField;

		if (event.getSource() instanceof ValidatedTextField) {
			textField = (ValidatedTextField) event.getSource();
			// Saves the field's text so an empty field can be restored on Enter.
			textField.saveText();
			textField.selectAll();
		}
	}

	public void focusLost(FocusEvent event) {
		if (event.getSource() instanceof JTextField) {
			// Leaving a text field acts like pressing Enter in it, so a value is applied even
			// without Enter. keyPressed ignores fields that are not ValidatedTextField.
			keyPressed(new KeyEvent((Component) event.getSource(), KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ENTER));
		}
	}

	public void componentResized(ComponentEvent event) {
		if (event.getSource() instanceof JFrame) {
			// Window bounds are written on every move and resize, and saved to disk in closeAll.
			saveWindowBounds(event);
		}
	}

	public void componentHidden(ComponentEvent event) {
	}

	public void componentMoved(ComponentEvent event) {
		if (event.getSource() instanceof JFrame) {
			saveWindowBounds(event);
		}
	}

	public void componentShown(ComponentEvent event) {
	}

	/*
	 * Save the window's bound to the preference file.
	 * 
	 * @param event current event
	 */
	private void saveWindowBounds(ComponentEvent event) {
		Rectangle bounds;

		bounds = event.getComponent().getBounds();
		PropertiesManager.setProperty(NAMESPACE, "winBoundsX", Integer.toString(bounds.x));
		PropertiesManager.setProperty(NAMESPACE, "winBoundsY", Integer.toString(bounds.y));
		PropertiesManager.setProperty(NAMESPACE, "winBoundsW", Integer.toString(bounds.width));
		PropertiesManager.setProperty(NAMESPACE, "winBoundsH", Integer.toString(bounds.height));
	}

	/**
	 * Parse the given 3ds file, then exit.
	 * 
	 * @param path path to the 3ds file
	 */
	public SkinEditor(String path) {
		{
			// Parses the given 3ds file and exits without opening a window. The exit code is 0
			// even when parsing fails.
			FileInputStream strIn;
			File f;

			// attempt to open the 3D file as an input stream
			try {
				f = new File(path);
				strIn = new FileInputStream(f);
				BufferedInputStream bufferedIn = new BufferedInputStream(strIn);
				Loader3ds parser = new Loader3ds();
				parser.parse(bufferedIn);
			} catch (Exception e) {
				DebugLog.warnWithException("exception", e);
			}
		}

		System.exit(0);
	}

	/**
	 * Close all internal resources used by the viewer.
	 */
	public void closeAll() {
		// close this component
		dispose();

		characterViewer = null;

		// Properties, including window bounds and view toggles, reach the configuration file only
		// here.
		PropertiesManager.saveProperties(NAMESPACE, null);

		System.runFinalization();

		System.exit(0);
	}

	public void stateChanged(ChangeEvent event) {
		if (event.getSource() == tabbedPane) {
			// The viewer is in editing mode only while the textures tab, index 1, is selected.
			if (isTexturePanelSelected()) {
				characterViewer.setEditing(true);
			} else {
				characterViewer.setEditing(false);
			}
		}
	}

	/**
	 * Arrays are shared, not copied; later changes through either mesh show in both.
	 */
	private void copyMeshData(MeshObject dest, MeshObject src) {
		dest.normals = src.normals;
		dest.colors = src.colors;
		dest.faces = src.faces;
		dest.faceMaterials = src.faceMaterials;
		dest.texCoords = src.texCoords;
	}

	/**
	 * Start the editor.
	 * 
	 * @param args an optional 3ds file to parse
	 */
	public static void main(String[] args) {

		// With an argument the editor only parses that 3ds file; without one it opens the window.
		if (args.length > 0) {
			new SkinEditor(args[0]);
		} else {
			new SkinEditor();
		}

	}

	public static class ExportFileChooser extends JFileChooser {
		private JCheckBox optionBox;

		private JRadioButton radioOne;
		private JRadioButton radioTwo;

		private Box box;

		private final SkinEditor owner;

		/**
		 * Create a new file chooser with an option check box.
		 */
		public ExportFileChooser(SkinEditor owner, String optionLabel, boolean defaultValue, boolean resize) {
			this.owner = owner;
			if (optionLabel != null) {
				box = Box.createVerticalBox();

				JPanel extraPanel;
				JPanel optionPanel;
				Dimension dim;
				Dimension current;

				extraPanel = new JPanel(new GridLayout(1, 1));

				optionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

				optionBox = new JCheckBox(optionLabel, defaultValue);

				optionPanel.add(optionBox);
				box.add(optionPanel);
				add(box);

				// resize the dialog

				if (resize) {
					// The chooser's preferred height grows by the option box's height so the box
					// does not squeeze the file list.
					dim = box.getPreferredSize();
					current = getPreferredSize();
					current.height += dim.height;
					setPreferredSize(current);
				}

			}

		}

		public boolean isExportOptionSelected() {
			return optionBox.isSelected();
		}
	}

	public static class ImportFileChooser extends JFileChooser {
		private JCheckBox optionBox;
		private JPanel optionPanel;

		private final SkinEditor owner;

		public ImportFileChooser(SkinEditor owner) {
			this.owner = owner;

			optionPanel = new JPanel(new BorderLayout());

			optionPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
			optionBox = new JCheckBox();
			optionBox.setVisible(false);

			optionPanel.add(optionBox, BorderLayout.WEST);
			add(optionPanel);
		}

		public void setOptionLabel(String label) {
			optionBox.setLabel(label);
		}

		public void setOptionSelected(boolean state) {
			optionBox.setSelected(state);
		}

		public void setOptionVisible(boolean state) {
			optionBox.setVisible(state);
		}

		// true when the option is hidden
		public boolean isOptionChecked() {
			// The hidden box counts as checked.
			if (optionBox.isVisible()) {
				return optionBox.isSelected();
			}

			return true;

		}
	}
}
