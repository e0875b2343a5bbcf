/*
 * The main window of a terrain editor. It builds a localized menu bar, a toolbar, a canvas and a
 * status bar, starts a render timer thread, and sends every menu and toolbar command through
 * actionPerformed by its action-command string. Terrain state lives in one TerrainSettings object
 * that the canvas and dialogs are built around; Open replaces that object with a loaded one and
 * binds it back to this editor. Loading a map image runs loadMapImage and then sampleHeights,
 * which turns grey levels into a height grid and writes it into the settings, made tileable by
 * makeTilable when wrapping is on. Window activation and iconify events pause and resume the
 * render thread, and closing or Exit ends the JVM.
 */
package muse.editor.terrain;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import muse.editor.dialogs.AboutDialog;
import muse.editor.dialogs.AboutOpenGLDialog;
import muse.editor.dialogs.MuseFileFilter;
import muse.texture.Texture2;
import muse.util.DebugLog;
import muse.util.MediaLocation;
import muse.util.TextManager;
import muse.util.VersionTag;
import muse.util.help.HelpDialog;

/**
 * The frame is its own window and action listener. Every toolbar button and menu item registers
 * this frame, and the action-command strings set on them must match the literals tested in
 * actionPerformed.
 */
public class TerrainEditor extends JFrame implements WindowListener, ActionListener
{
	/**
	 * Passed to AboutDialog as the application's name and version tag.
	 */
	private static final VersionTag appInfo = new VersionTag("terrainEditor", "2.5.0");
	private ImageIcon windowIcon;
	private Image mapImage;
	/**
	 * The status bar the canvas is given; newTerrain zeroes its X, Y and Z readouts.
	 */
	StatusBar sliderPanel;
	private MenuItem openTerrainItem = null;
	private MenuItem createFractalItem = null;
	private MenuItem textureChooserItem = null;
	private MenuItem vegetationEditorItem = null;
	private MenuItem newItem = null;
	private MenuItem openItem = null;
	private MenuItem saveItem = null;
	private MenuItem saveAsItem = null;
	private MenuItem exitItem = null;
	private MenuItem propertiesItem = null;
	private MenuItem indexItem = null;
	private MenuItem aboutItem = null;
	private MenuItem aboutOpenGLItem = null;
	private Toolkit toolkit;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Both directories start at the media "terrain" folder. terrainDirectory then follows
	 * successful Open and Save As, and mapDirectory follows Open Terrain Map.
	 */
	private String terrainDirectory;
	private String mapDirectory;
	private String fileSeparator;
	/**
	 * "Untitled" marks a document with no file: saveTerrain sends it to Save As, and New, map
	 * loading and fractal creation all reset it.
	 */
	private String fileName = "Untitled";
	private ResourceBundle bundle;
	private String caption;
	TerrainSettings terrainData;
	VegetationEditorFrame vegetationEditor;
	private Container contentPane;
	private Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	private Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	public TerrainEditorCanvas terrainCanvas;
	private TimerThread renderThread;
	private TerrainDialog propertiesFrame;
	private TextureChooser textureChooser;
	private PixelGrabber grabber;
	/**
	 * pixels holds the map image in default ARGB order, row-major with imageWidth ints per row.
	 * heights is the sampled grid, row-major with gridWidth floats per row.
	 */
	private int pixels[];
	private float heights[];
	private int imageWidth;
	private int imageHeight;
	private int gridWidth;
	private int gridHeight;
	private float heightScale = 1.0f;
	private float heightOffset = 0.0f;
	private float gridScale = 1.0f;
	private float brightness = 1.0f;
	/**
	 * Created as a field initializer, so it exists before the constructor body runs and before any
	 * Index command.
	 */
	private HelpDialog helpBrowser = new HelpDialog(this);

	public static void main(final String args[])
	{
		// The frame is built on the event thread, where its canvas paints and sets the status
		// bar: shown from another thread, the first paint could deadlock with setVisible.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new TerrainEditor(args);
			}
		});
	}

	/**
	 * The order of steps matters. The bundle is chosen before createMenuBar and setTitle read
	 * strings from it. TerrainSettings is built before the dialog and canvas, and the canvas
	 * before the vegetation editor that takes it. The render thread starts only after the frame is
	 * shown.
	 */
	public TerrainEditor(String args[])
	{
		fileSeparator = System.getProperty("file.separator");

		try
		{
			// If Metal cannot be set, the failure is only printed and the current look and feel
			// stays.
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		}
		catch(Exception e)
		{
			System.out.println("Failed loading Metal");
			System.out.println(e);
		}

		// With no argument, the bundle follows the default locale and the frame locale is not set.
		// "fr" sets the bundle, frame and TextManager to Canadian French, and "en" sets them to US
		// English. Any other value keeps the default-locale bundle but sets the frame locale to
		// US, so Index then opens the "en" help page.
		if(args.length < 1)
		{
			bundle = ResourceBundle.getBundle(
					"muse.editor.terrain.TerrainEditorBundle", Locale
							.getDefault());
		}
		else
		{
			if(args[0].equals("fr"))
			{
				bundle = ResourceBundle.getBundle(
						"muse.editor.terrain.TerrainEditorBundle",
						Locale.CANADA_FRENCH);
				setLocale(Locale.CANADA_FRENCH);
				// The About OpenGL dialog's texts are read in TextManager's language.
				TextManager.setLanguage("fr");
			}
			else
			{
				if(args[0].equals("en"))
				{
					bundle = ResourceBundle.getBundle(
							"muse.editor.terrain.TerrainEditorBundle",
							Locale.US);
					setLocale(Locale.US);
					TextManager.setLanguage("en");
				}
				else
				{
					bundle = ResourceBundle.getBundle(
							"muse.editor.terrain.TerrainEditorBundle", Locale
									.getDefault());
					setLocale(Locale.US);
				}
			}
		}

		terrainData = new TerrainSettings(this);
		mapDirectory = new StringBuffer().append(MediaLocation.getMediaDir())
				.append(fileSeparator).append("terrain").toString();
		terrainDirectory = new StringBuffer().append(MediaLocation.getMediaDir())
				.append(fileSeparator).append("terrain").toString();
		// Runs after the bundle is set, because every menu label is read from it.
		setMenuBar(createMenuBar());
		toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		screenHeight = screenSize.height;
		screenWidth = screenSize.width;
		windowIcon = new ImageIcon(new StringBuffer().append(MediaLocation.getMediaDir())
				.append(fileSeparator).append("logos").append(fileSeparator).append("dream16x16.gif").toString());
		setIconImage(windowIcon.getImage());
		addWindowListener(this);
		setSize(800, 600);
		setTitle(bundle.getString("frame_title"));
		setLocation(0, 0);
		propertiesFrame = new TerrainDialog(this);
		sliderPanel = new StatusBar();
		terrainCanvas = new TerrainEditorCanvas(this, sliderPanel);
		vegetationEditor = new VegetationEditorFrame(this, terrainCanvas, getLocale());
		JToolBar bar = new JToolBar();
		// The command strings given here ("New", "Open", "Save", "Properties", "Vegetation
		// Editor") are the ones actionPerformed compares. Only the tooltip text is localized.
		addToolButton(bar, "New", bundle.getString("tool_new"), "newIcon");
		addToolButton(bar, "Open", bundle.getString("tool_open"), "openIcon");
		addToolButton(bar, "Save", bundle.getString("tool_save"), "saveIcon");
		bar.addSeparator();
		addToolButton(bar, "Properties", bundle.getString("tool_properties"),
				"propertiesIcon");
		addToolButton(bar, "Vegetation Editor",
				bundle.getString("tool_vegetation"), "vegetationIcon");

		bar.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		bar.putClientProperty("JToolBar.isRollover", Boolean.FALSE);
		contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(sliderPanel, BorderLayout.SOUTH);
		contentPane.add(terrainCanvas, BorderLayout.CENTER);
		contentPane.add(bar, BorderLayout.NORTH);
		setVisible(true);
		// The window listener methods below pause and resume this thread.
		renderThread = new TimerThread(terrainCanvas);
		renderThread.start();
	}

	/**
	 * Loads the icon from a path relative to the working directory, not from the media directory.
	 * The localized text becomes the icon's description and the tooltip. toolBar.add returns the
	 * button it was given, so the cast yields that same button.
	 */
	public void addToolButton(JToolBar toolBar, String command, String text,
							  String iconName)
	{
		JButton button = (JButton)toolBar.add(new JButton(new ImageIcon(new StringBuffer().append("muse").append(fileSeparator).append("editor").append(fileSeparator)
				.append("terrain").append(fileSeparator).append("images").append(fileSeparator).append(iconName).append(".gif")
				.toString(), text)));

		button.setToolTipText(text);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(this);
		button.setActionCommand(command);
	}

	/**
	 * Builds AWT menus, not Swing ones: File, View, Terrain and Help. Labels come from the bundle,
	 * but each action command is a fixed English string, so dispatch works the same in every
	 * language.
	 */
	private MenuBar createMenuBar()
	{
		MenuBar bar = new MenuBar();
		Menu menu = new Menu(bundle.getString("menu_file"));
		menu.add(openTerrainItem = new MenuItem(
				bundle.getString("menu_item_OpenTerrainMap")));
		openTerrainItem.addActionListener(this);
		openTerrainItem.setActionCommand("Open Terrain Map...");
		menu.add(createFractalItem = new MenuItem(
				bundle.getString("menu_item_CreateFractalTerrain")));
		createFractalItem.addActionListener(this);
		createFractalItem.setActionCommand("Create Fractal Terrain");
		menu.addSeparator();
		menu.add(newItem = new MenuItem(bundle.getString("menu_item_New")));

		newItem.addActionListener(this);
		newItem.setActionCommand("New");
		menu.add(openItem = new MenuItem(bundle.getString("menu_item_Open")));
		openItem.addActionListener(this);
		openItem.setActionCommand("Open");
		menu.add(saveItem = new MenuItem(bundle.getString("menu_item_Save")));
		saveItem.addActionListener(this);
		saveItem.setActionCommand("Save");
		menu.add(saveAsItem = new MenuItem(bundle.getString("menu_item_Save_As")));
		saveAsItem.addActionListener(this);
		saveAsItem.setActionCommand("Save As...");
		menu.addSeparator();
		menu.add(exitItem = new MenuItem(bundle.getString("menu_item_Exit")));
		exitItem.addActionListener(this);
		exitItem.setActionCommand("Exit");
		bar.add(menu);
		Menu menu2;
		menu2 = new Menu(bundle.getString("menu_view"));
		menu2.add(textureChooserItem = new MenuItem(
				bundle.getString("menu_item_TextureChooser")));
		textureChooserItem.addActionListener(this);
		textureChooserItem.setActionCommand("Texture Chooser...");
		menu2.add(vegetationEditorItem = new MenuItem(
				bundle.getString("menu_item_VegetationEditor")));
		vegetationEditorItem.addActionListener(this);
		vegetationEditorItem.setActionCommand("Vegetation Editor");
		bar.add(menu2);
		Menu menu4 = new Menu(bundle.getString("menu_terrain"));
		menu4.add(propertiesItem = new MenuItem(bundle.getString("menu_item_Properties")));
		propertiesItem.addActionListener(this);
		propertiesItem.setActionCommand("Properties");
		bar.add(menu4);
		Menu menu6 = new Menu(bundle.getString("menu_help"));
		menu6.add(indexItem = new MenuItem(bundle.getString("menu_item_Index")));
		indexItem.addActionListener(this);
		indexItem.setActionCommand("Index");
		menu6.add(aboutItem = new MenuItem(bundle.getString("menu_item_About")));
		aboutItem.addActionListener(this);
		aboutItem.setActionCommand("About");
		menu6.add(aboutOpenGLItem = new MenuItem(
				bundle.getString("menu_item_AboutOpenGL")));
		aboutOpenGLItem.addActionListener(this);
		aboutOpenGLItem.setActionCommand("About OpenGL");
		bar.add(menu6);
		return bar;
	}

	/**
	 * Ends the process at once, with no save prompt.
	 */
	public void windowClosing(WindowEvent event)
	{
		System.exit(0);
	}

	public void windowOpened(WindowEvent event)
	{
	}

	/**
	 * Rendering runs only while the frame is restored and active. Iconifying or deactivating
	 * pauses the timer, and deiconifying or activating resumes it.
	 */
	public void windowDeiconified(WindowEvent event)
	{
		renderThread.resumeTimer();
	}

	public void windowIconified(WindowEvent event)
	{
		renderThread.pause();
	}

	public void windowClosed(WindowEvent event)
	{
	}

	public void windowActivated(WindowEvent event)
	{
		renderThread.resumeTimer();
	}

	public void windowDeactivated(WindowEvent event)
	{
		renderThread.pause();
	}

	/**
	 * Dispatches by comparing the command against each literal in turn. A command that matches
	 * none of them does nothing.
	 */
	public void actionPerformed(ActionEvent event)
	{
		if(event.getActionCommand().equals("Open Terrain Map..."))
		{
			// The chooser opens in the last map directory. Both filters are built from the same
			// "jpg" extension list.
			JFileChooser chooser = new JFileChooser(mapDirectory);
			String extensions[] =
			{"jpg"};
			MuseFileFilter terrainFilter = new MuseFileFilter("Valid Map Images (*.jpg)",
					extensions);
			MuseFileFilter allFilter = new MuseFileFilter("All files (*.*)",
					extensions);
			chooser.setFileFilter(terrainFilter);
			chooser.addChoosableFileFilter(terrainFilter);
			chooser.addChoosableFileFilter(allFilter);
			int returnVal = chooser.showOpenDialog(this);

			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				// The extension check lowercases the name first, so "HILLS.JPG" passes. Open's
				// ".ter" check does not lowercase.
				if(chooser.getSelectedFile().getName().toLowerCase().endsWith(
						".jpg"))
				{
					this.setCursor(waitCursor);
					// The previous terrain's vegetation count, selection index and tree textures
					// are cleared before the new map replaces the heights.
					terrainData.setCount(0);
					terrainData.setSelected(-1);
					terrainCanvas.treeTextureList.removeAllElements();
					terrainCanvas.clearSelection();
					// loadMapImage must come first, because sampleHeights reads the pixels and
					// image size it sets. If the image fails to load, the size is 0 and
					// sampleHeights only logs, leaving the old heights in place.
					loadMapImage(chooser.getSelectedFile().getPath());
					sampleHeights();
					// Remembered only after a JPEG was accepted and sampled.
					mapDirectory = chooser.getCurrentDirectory().toString();
					terrainData.setPresetName("Map");
					propertiesFrame.setTerrainType("Map");
					terrainCanvas.resetView();
					terrainCanvas.refresh();
					fileName = "Untitled";
					setTitle("Terrain Editor - " + fileName);
					this.setCursor(defaultCursor);
				}
				else
				{
					JOptionPane.showMessageDialog(this,
							chooser.getSelectedFile().getName() +
							" is not a JPEG file.", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		else
		{
			// Builds no heights here. It clears vegetation, sets the "Fractal" preset and the busy
			// flag, and then resets and refreshes the canvas.
			if(event.getActionCommand().equals("Create Fractal Terrain"))
			{
				this.setCursor(waitCursor);
				terrainData.setCount(0);
				terrainData.setSelected(-1);
				terrainCanvas.treeTextureList.removeAllElements();
				terrainCanvas.clearSelection();
				terrainData.setPresetName("Fractal");
				propertiesFrame.setTerrainType("Fractal");
				terrainData.setBusy(true);
				terrainCanvas.resetView();
				terrainCanvas.refresh();
				fileName = "Untitled";
				setTitle("Terrain Editor - " + fileName);
				this.setCursor(defaultCursor);
			}
			else
			{
				if(event.getActionCommand().equals("New"))
				{
					newTerrain();
				}
				else
				{
					if(event.getActionCommand().equals("Open"))
					{
						openTerrain();
					}
					else
					{
						if(event.getActionCommand().equals("Save"))
						{
							saveTerrain();
						}
						else
						{
							if(event.getActionCommand().equals("Save As..."))
							{
								saveTerrainAs();
							}
							else
							{
								if(event.getActionCommand().equals("Exit"))
								{
									System.exit(0);
								}
								else
								{
									if(event.getActionCommand().equals(
											"Texture Chooser..."))
									{
										// Only the first request creates the chooser and shows it
										// in its own untitled frame. Later requests do nothing,
										// even if that frame has been closed. Until then
										// getTexture returns null.
										if(textureChooser == null)
										{
											textureChooser = new TextureChooser();
											JFrame frame = new JFrame();
											frame.getContentPane().add(
													textureChooser);
											frame.setSize(300, 400);
											frame.setVisible(true);
										}
									}
									else
									{
										if(event.getActionCommand().equals(
												"Vegetation Editor"))
										{
											vegetationEditor.setVisible(true);
										}
										else
										{
											if(event.getActionCommand().equals(
													"Properties"))
											{
												propertiesFrame
														.setVisible(true);
											}
											else
											{
												if(event.getActionCommand()
														.equals("Index"))
												{										
													// The page name ends with the frame locale's
													// language, so a French frame opens te_index_fr.htm.
													// The path is relative to the working directory.
													helpBrowser.showHelp(new StringBuffer()
	                                                    .append("muse").append(fileSeparator)
	                                                    .append("editor").append(fileSeparator)
	                                                    .append("terrain").append(fileSeparator)
	                                                    .append("help").append(fileSeparator)
	                                                    .append("te_index_").append(getLocale().getLanguage()).append(".htm").toString());
												}
												else
												{
													if(event.getActionCommand()
															.equals("About"))
													{
														// Constructed only for its effect; the dialog
														// reference is not kept.
														new AboutDialog(this,
														   getLocale(),appInfo,
														   bundle.getString("application_name"),null,null);
													}
													else
													{
														if(event.
																getActionCommand().
																equals(
																"About OpenGL"))
														{
															new AboutOpenGLDialog(
																	terrainCanvas,
																	getLocale());
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the settings to the empty-document defaults. Heights become null and resolution and
	 * detail level become 0, so sampleHeights samples with the fractal's step until a terrain is
	 * built.
	 */
	private void newTerrain()
	{
		// Unlike the map and fractal commands, this does not clear the canvas selection or reset
		// the view. It only refreshes the canvas at the end.
		fileName = "Untitled";
		terrainData.setPresetName("None");
		propertiesFrame.setTerrainType("None");
		terrainData.setMaxHeight(2.0f);
		terrainData.setSpacingValue(7.0f);
		// The four colour-ramp values used for a new, empty document.
		float[] values =
		{0.84f, 0.87f, 1.0f, 1.0f};
		terrainData.setColorRamp(values);
		terrainData.setFlipped(false);
		terrainData.setHeights((float[])null);
		terrainData.setResolution(0);
		terrainData.setDetailLevel(0);
		terrainData.setCount(0);
		terrainData.setSelected(-1);
		terrainCanvas.treeTextureList.removeAllElements();
		sliderPanel.setX(0.0f);
		sliderPanel.setY(0.0f);
		sliderPanel.setZ(0.0f);
		// Only a request to the JVM, made after the height array has been dropped from the
		// settings.
		System.gc();
		setTitle("Terrain Editor - " + fileName);
		terrainCanvas.refresh();
	}

	/**
	 * Success replaces terrainData with a freshly loaded object. Both failure paths restore the
	 * cursor before the message and return, leaving the current document and file name untouched.
	 */
	private void openTerrain()
	{
		JFileChooser chooser = new JFileChooser(terrainDirectory);
		String extensions[] =
		{"ter"};
		MuseFileFilter terrainFilter = new MuseFileFilter(
				"Terrain Files (*.ter)", extensions);
		MuseFileFilter allFilter = new MuseFileFilter("All files (*.*)",
				extensions);
		chooser.setFileFilter(terrainFilter);
		chooser.addChoosableFileFilter(terrainFilter);
		chooser.addChoosableFileFilter(allFilter);
		int returnVal = chooser.showOpenDialog(this);

		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			this.setCursor(waitCursor);
			System.out.println(new StringBuffer().append("Loading terrain: ")
					.append(chooser.getSelectedFile().getPath()).toString());
			// This comparison is case-sensitive, so "hills.TER" is rejected.
			if(!chooser.getSelectedFile().getName().endsWith(".ter"))
			{
				this.setCursor(defaultCursor);
				JOptionPane.showMessageDialog(this,
						"You must select a Terrain file (.ter)", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			TerrainSettings loaded = new DocumentIO().loadDocument(new File(
					chooser.getSelectedFile().getPath()));
			// A null from loadDocument is the only sign of a failed load.
			if(loaded == null)
			{
				this.setCursor(defaultCursor);
				JOptionPane.showMessageDialog(this,
						"Error loading " + chooser.getSelectedFile().getName(), "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The loaded settings are bound to this editor before the properties dialog reloads
			// from them. They are then marked enabled and dirty, with the busy flag cleared.
			terrainData = loaded;
			fileName = chooser.getSelectedFile().getName().toString();
			terrainDirectory = chooser.getCurrentDirectory().toString();
			terrainData.setEditor(this);
			propertiesFrame.loadFromSettings();
			terrainData.setEnabled(true);
			terrainData.setDirty(true);
			terrainCanvas.clearSelection();
			terrainData.setBusy(false);
			// Textures are marked dirty only when the loaded document has at least one item
			// counted.
			if(terrainData.getCount() > 0)
			{
				terrainCanvas.markTexturesDirty();
			}
			setTitle(new StringBuffer().append("Terrain Editor - ").append(fileName)
					.toString());
			terrainCanvas.resetView();
			terrainCanvas.refresh();
			this.setCursor(defaultCursor);
		}
	}

	/**
	 * Writes to terrainDirectory plus fileName, the place last opened or saved. A map or fractal
	 * terrain is still "Untitled", so its first Save goes through Save As.
	 */
	private void saveTerrain()
	{
		if(fileName.equals("Untitled"))
		{
			saveTerrainAs();
		}
		else
		{
			this.setCursor(waitCursor);
			if(!new DocumentIO().saveDocument(this, new File(terrainDirectory,
					fileName)))
			{
				JOptionPane.showMessageDialog(this, "Error saving " + fileName,
						"Error", JOptionPane.ERROR_MESSAGE);
			}
			this.setCursor(defaultCursor);
		}
	}

	/**
	 * The chooser is preselected with the current name. The entered name gets ".ter" appended
	 * unless it already ends with exactly that: "valley" becomes "valley.ter", and "valley.TER"
	 * becomes "valley.TER.ter".
	 */
	private void saveTerrainAs()
	{
		DocumentIO documentIO = new DocumentIO();
		JFileChooser chooser = new JFileChooser(terrainDirectory);
		String extensions[] =
		{"ter"};
		MuseFileFilter terrainFilter = new MuseFileFilter(
				"Terrain Files (*.ter)", extensions);
		MuseFileFilter allFilter = new MuseFileFilter("All files (*.*)",
				extensions);
		chooser.setFileFilter(terrainFilter);
		chooser.addChoosableFileFilter(terrainFilter);
		chooser.addChoosableFileFilter(allFilter);
		chooser.setSelectedFile(new File(fileName));
		int returnVal = chooser.showSaveDialog(this);

		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			this.setCursor(waitCursor);
			// Kept so a failed save can put back the name and directory the document had.
			String oldFileName = fileName, oldDirectory = terrainDirectory;
			fileName = chooser.getSelectedFile().getName().toString();
			terrainDirectory = chooser.getCurrentDirectory().toString();
			if(!fileName.endsWith(".ter"))
			{
				fileName += ".ter";
			}
			// DocumentIO is handed this editor and writes into the chosen directory, the same
			// value just stored in terrainDirectory.
			if(!documentIO.saveDocument(this, new File(
					chooser.getCurrentDirectory().toString(), fileName)))
			{
				// The document stays with the file it had, as after a failed Open.
				this.setCursor(defaultCursor);
				JOptionPane.showMessageDialog(this, "Error saving " + fileName,
						"Error", JOptionPane.ERROR_MESSAGE);
				fileName = oldFileName;
				terrainDirectory = oldDirectory;
				return;
			}
			setTitle(new StringBuffer().append("Terrain Editor - ").append(fileName)
					.toString());
			this.setCursor(defaultCursor);
		}
	}

	public TerrainSettings getTerrainData()
	{
		return terrainData;
	}

	/**
	 * Only swaps the reference. It does not call setEditor on the new settings or reload the
	 * properties dialog, as openTerrain does.
	 */
	public void setTerrainData(TerrainSettings terrain)
	{
		terrainData = terrain;
	}

	/**
	 * Toolkit.getImage loads lazily. The MediaTracker wait starts the load, and the loop then
	 * polls prepareImage every 250 ms until the image is fully prepared. On a tracker error, the
	 * image size becomes 0 and the method returns before grabbing, so pixels keeps the previous
	 * image's array.
	 */
	public void loadMapImage(String filename)
	{
		// Load Image
		mapImage = toolkit.getImage(filename);
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(mapImage, 0);
		try
		{
			tracker.waitForAll();
		}
		catch(Exception e)
		{
		}

		while(toolkit.prepareImage(mapImage, -1, -1, this) == false)
		{
			if(tracker.isErrorAny())
			{
				imageWidth = imageHeight = 0;
				return;
			}
			try
			{
				Thread.sleep(250);
				DebugLog.debugObjectMessage(this, "prepareImage",
						"Loading map image");
			}
			catch(Exception e)
			{
				
				DebugLog.debugTrace(this, "prepareImage", e,
						"Unable to get terrain image");
			}
		}
		// The size is read only after preparation, when getWidth and getHeight return real values
		// rather than -1.
		imageWidth = mapImage.getWidth(null);
		imageHeight = mapImage.getHeight(null);
		
		System.out.println(new StringBuffer().append("Terrain Image Width , height ").append(imageWidth)
				.append(" ").append(imageHeight).toString());
		pixels = new int[imageWidth * imageHeight];
		// The PixelGrabber stores into the int array in the default RGB model, one int per pixel
		// as 0xAARRGGBB, at offset 0 with a scan size of imageWidth.
		grabber = new PixelGrabber(mapImage.getSource(), 0, 0, imageWidth,
				imageHeight, pixels, 0, imageWidth);
		try
		{
			grabber.grabPixels(0);
		}
		catch(Exception e)
		{
			DebugLog.debugTrace(this, "prepareImage", e,
					"Error grabbing pixels.");
		}
	}

	// Builds the height grid from the map image: each sampled pixel's grey level becomes a height in 0..1.
	public void sampleHeights()
	{
		int x, y;
		// The resolution is 0 at start and after New; the step is then the mesh resolution a
		// fractal terrain of the current iterations would have (2^iterations).
		int sampling = terrainData.getResolution() > 0 ? terrainData.getResolution() : 1 << terrainData.getBrushSize();
		int alpha, red, green, blue;
		// Integer division followed by rounding x + 0.5 always gives (side - 1) / sampling + 1,
		// the number of columns 0, s, 2s and so on up to the last pixel. For example, 257 pixels
		// at step 16 gives 256 / 16 = 16, and round(16.5) = 17 samples, the last at pixel 256. 256
		// pixels gives 15 + 1 = 16 samples.
		gridWidth = Math.round((imageWidth - 1) / sampling + .5f);
		gridHeight = Math.round((imageHeight - 1) / sampling + .5f);
		// Requires at least two samples per side. A 64-pixel image at step 64 only logs. After a
		// failed image load both sides are 0, so it always logs.
		if(sampling < Math.min(imageWidth, imageHeight))
		{
			heights = new float[gridWidth * gridHeight];
			for(y = 0; y < gridHeight; y++)
				for(x = 0; x < gridWidth; x++)
				{
					alpha = pixels[y * sampling * imageWidth + x * sampling] &
							0xFF000000;
					red = (pixels[y * sampling * imageWidth + x * sampling] >>
						   16) & 0xFF;
					green = (pixels[y * sampling * imageWidth + x * sampling] >>
							 8) & 0xFF;
					blue = (pixels[y * sampling * imageWidth + x * sampling] >>
							0) & 0xFF;
					// Height is the mean of red, green and blue scaled to 0..1. For 0xFF808080 it
					// is 128 / 255, about 0.502.
					float mean = ((float)red + (float)green + (float)blue) /
							3.0f;
					heights[y * gridWidth + x] = mean / 255.0f;
				}
			// Runs before setHeights, so the stored grid is already tiled.
			if(terrainData.isWrap())
			{
				makeTilable();
			}
			terrainData.setHeights(heights);
			// Stores cells per side, one less than the sample count: 17 samples give 16. The next
			// map load then samples with step 16, because the resolution is now nonzero.
			terrainData.setResolution(gridWidth - 1);
			terrainData.setDetailLevel(gridHeight - 1);
		}
		else
		{
			DebugLog.debugObjectMessage(this, " calcVertices",
					new StringBuffer().append("Sampling (").append(sampling)
					.append(") must be smaller than the side (").append(Math.min(
					imageWidth, imageHeight)).append(") of the image.")
					.toString());
		}
	}

	// Averages the four corners and copies the first column and row onto the last ones so the map repeats seamlessly.
	private void makeTilable()
	{
		// Needs a square grid, not a square image. 257 x 260 at step 16 gives 17 x 17 and tiles.
		if(gridWidth == gridHeight)
		{
			int end = (gridWidth) - 1;
			// All four corners get their mean. Corners of 0.2, 0.4, 0.6 and 0.8 all become 0.5.
			this.heights[0] = this.heights[gridWidth * end +
					end] = heights[gridWidth * end] = this.heights[end] =
					((this.heights[0]) +
					 this.heights[gridWidth * end] +
					 this.heights[gridWidth * end + end] +
					 this.heights[end]) /
					4.0f;
			// i steps through the start of each row, so each row's last entry copies its first.
			// The next loop then copies row 0 over the last row.
			for(int i = 0; i < this.heights.length; i += gridWidth)
			{
				this.heights[i + end] = this.heights[i];
			}
			for(int i = 0; i < gridWidth; i++)
			{
				this.heights[i + gridWidth * end] = this.heights[i];
			}
		}
		else
		{
			DebugLog.debugObjectMessage(this, " makeMapTerrainTilable",
					"You can only tile a square map terrain.");
		}
	}

	public Texture2 getTexture()
	{
		// Stays null until Texture Chooser has been opened once.
		if(textureChooser == null)
		{
			return null;
		}
		return textureChooser.getSelectedTexture();
	}

	public VegetationEditorFrame getVegetationEditor()
	{
		return vegetationEditor;
	}
}
