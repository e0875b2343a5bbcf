package muse.editor.particle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;
import javax.swing.border.EtchedBorder;

import jogl.JoglCanvas;

import muse.editor.ui.RecentFilesMenu;
import muse.editor.dialogs.AboutDialog;
import muse.editor.dialogs.AboutOpenGLDialog;
import muse.editor.dialogs.MuseFileFilter;
import muse.jni.utility.Utility;
import muse.renderer.MediaManager;
import muse.util.KeyCodes;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.TextManager;
import muse.util.TimeKeeper;
import muse.util.VersionTag;
import muse.util.help.HelpDialog;
import muse.util.particle.Emitter;
import muse.util.particle.EmitterIO;

/**
 *
 * ParticleEditor<br>
 * Program to author a particle emitter file (.dpe).
 */
public class ParticleEditor extends JFrame 
   implements WindowListener, 
	           ActionListener, 
	           KeyCodes
{
	// Version & build info
	private static final String buildKey = "749373212267";
   /**
    * Application name and version shown by the About dialog; separate from emitterVersion, which
    * is the version written into the saved files.
    */
   private static final VersionTag appInfo = new VersionTag("particleEditor","2.5.0");
   private static final short emitterVersion = 9; //this is the version I write particle emitter files into (not the version of the particle tool.)
   /**
    * Differs from every JOptionPane result (YES 0, NO 1, CANCEL 2, CLOSED -1), so callers'
    * switches match no case and carry on without saving.
    */
   private static final int noChangeResult = -10; //result of the unsaved-changes check when no dialog was displayed


	// Default media location
   static String MEDIA_LOCATION  = MediaLocation.getMediaDir().replace('\\','/');
   /** Name of log file for particle editor. */
   public static final String logName="particleEditor";

   // Member variables
   /** The canvas used to create the Particle Editor's 3D rendering context */
   public ParticleCanvas theParticleCanvas;  //canvas containing the OpenGL particles
	private MediaManager renderer;
   private RenderTimer refreshTimer; //thread that requests repaints of the canvas
	EmitterEditorDialog theEmitterProperties; //panel of workspace containing emitter-editing options

	// File IO fields
	private EmitterIO emitterIO = new EmitterIO(); //For reading from and writing to dpe files
	private Emitter emitter; // The emitter being edited.  
	
	// General GUI Fields
	private JMenuBar  menuBar;
	protected  StatusBar statusBar;
	private File currentFile;
	private JoglCanvas joglCanvas;
	private String currentEmitterName = "Untitled"; //name of .dpe file loaded into emitter
	private String emitterDirectory; //the directory the "current working directory" (so to speak) for loading and saving emitter files.
	private Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	private Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	private MessageFormat messageFormat = new MessageFormat("");
	private Object[] messageArgs = new Object[1];
	private RecentFilesMenu recentFilesMenu; //File > "Recent files" recent files list menu
   // Menu Items
	private JMenuItem newMenuItem                 = null;
	private JMenuItem openMenuItem                = null;
	private JMenuItem saveMenuItem                = null;
	private JMenuItem saveAsMenuItem              = null;
	private JMenuItem exitMenuItem                = null;
	private JMenuItem indexMenuItem               = null;
	private JMenuItem aboutMenuItem               = null;
	private JMenuItem aboutOpenGLMenuItem         = null;
	private char[] hotkeyChars = new char[1];
	
	private HelpDialog helpViewer = new HelpDialog(this);
   
   private boolean emitterChanged = false; //flag for user having modded the emitter at all since opening/creating it.  (flag for a dialog asking user to save changes if there are any and the user tries to exit, etc.)
	
	/** The namespace this tool works within. */
	protected final static String NAMESPACE = "particle";
	
	
	private final String configPath = "Vendor/tools/particleEditor.cfg";

    /**
   * Builds the Particle Editor window: loads the settings and the text bundle,
   * creates the menu bar, the toolbar, the canvas, the emitter panel and the status bar,
   * and shows the window.
   *
   * @param args optional language code ("fr" or "en") as first element
   */
   public ParticleEditor(String [] args)
   {
		super();
		
		TimeKeeper.init();
		// Heavyweight tooltips and popup menus can draw over the native canvas that hosts the
		// OpenGL rendering; lightweight ones would paint beneath it.
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		
		//pass the file locations and defaults to the Properties Manager
		final String[] propertyDefaultValues = {"enableSound", "true", "bckColor", "", "enableAxis", "true", "soundSystem", "directx", "enableSphereRadius", "false"};
      // Opaque black packed as ARGB, giving "-16777216" (0xFF000000).
      propertyDefaultValues[3] = Integer.toString(new Color(0.0f, 0.0f, 0.0f).getRGB());
      // Must run before any property lookup. The sound system read below and the recent files list
      // built inside createMenuBar both use this namespace.
      PropertiesManager.addNamespace(NAMESPACE, configPath, propertyDefaultValues);
		
		String bundle = "muse/editor/particle/ParticleEditorBundle.properties";

		// Load the text bundle for the language given on the command line, or for the default locale
		if (args.length < 1)
		{
			TextManager.loadBundle(logName, Locale.getDefault().getLanguage(), bundle, false);
		}
		else if (args[0].equals("fr"))
		{
			TextManager.loadBundle(logName, "fr", bundle, false);
			// translate reads the bundle of TextManager's language, the default locale's until set
			TextManager.setLanguage("fr");
			this.setLocale(Locale.CANADA_FRENCH);
		}
		else if (args[0].equals("en"))
		{
			TextManager.loadBundle(logName, "en", bundle, false);
			TextManager.setLanguage("en");
			this.setLocale(Locale.US);
		}
		else TextManager.loadBundle(logName, Locale.getDefault().getLanguage(), bundle, false);
		
		// Never reassigned. readEmitter is given this object, and every save writes it back.
		emitter = new Emitter();
      new Utility(); // instantiated for its side effects
		// MEDIA_LOCATION has forward slashes, e.g. "C:\Media" becomes "C:/Media", so this starts
		// as "C:/Media/emitter".
		emitterDirectory = new StringBuffer().append(MEDIA_LOCATION).append("/emitter").toString();
		
		// Repeated right before the menus are built, because the setting only affects popups
		// created after it.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		// Also creates recentFilesMenu, which open and save use. It needs the namespace added
		// above.
		this.setJMenuBar(createMenuBar());
		
		// Get the default toolkit
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		
		// Get the screen size
		Dimension screenSize = toolkit.getScreenSize();
		
		// Get screen height
		int screenHeight = screenSize.height;
		
		// Get screen width
		int screenWidth = screenSize.width;
		
		//loading icon
		this.setIconImage(new ImageIcon("muse/editor/particle/gui/images/dmicon.png").getImage());
		
		this.getContentPane().setLayout(new BorderLayout());
		this.addWindowListener(this);
		this.setTitle(new StringBuffer().append(TextManager.translate(logName, "frame_title")).append(" - ").append(TextManager.translate(logName, "frame_document_title")).toString());
		
		// Create the toolbar panel
		JPanel toolbarPanel = new JPanel(new BorderLayout());
		
		// Create the toolbar
		JToolBar mainToolBar = new JToolBar();
		// The buttons get the fixed commands of the menu items, which actionPerformed matches.
		addTool(mainToolBar, "New"	, "new","png");
		addTool(mainToolBar, "Open..."	,"load","png");
		addTool(mainToolBar, "Save"	,"save","png");
		mainToolBar.addSeparator();
		mainToolBar.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		mainToolBar.putClientProperty ("JToolBar.isRollover",Boolean.FALSE);
		mainToolBar.setFloatable(true);
		
		//Add the toolbar to the main window
		toolbarPanel.add(mainToolBar, BorderLayout.NORTH);
		this.getContentPane().add(toolbarPanel, BorderLayout.NORTH);		
		// The canvas takes the status bar, so the status bar is built first.
		statusBar = new StatusBar();
		theParticleCanvas=new ParticleCanvas(this,statusBar);
		
		String sndSystemType = PropertiesManager.getStringProperty(NAMESPACE,"soundSystem");
		// Only "directx" and "quicktime" are accepted. Any other configured value is logged and
		// replaced by "directx" for this run.
		if (!sndSystemType.equals("directx") && !sndSystemType.equals("quicktime"))
		{
			Log.logWarningTagged(logName,new StringBuffer().append("Particle Editor Error - invalid sound system, ").append(sndSystemType).append(", specified in configuration file. Valid values are directx or quicktime. Value will automatically be changed to directx.").toString());
			// MediaManager needs the canvas's native window handle, so the canvas must already
			// exist.
			renderer = new MediaManager(theParticleCanvas.getWindowHandle(),"directx",logName);
		}
		else
		{
			renderer = new MediaManager(theParticleCanvas.getWindowHandle(),sndSystemType,logName);
		}
		
		
		// Starts with repaint requests disabled. Window activation or deiconify turns them on.
		refreshTimer = new RenderTimer(theParticleCanvas);
		
		// Shares the timer, the renderer and emitterIO, so the panel and the editor read and write
		// through the same EmitterIO.
		theEmitterProperties=new EmitterEditorDialog(this, this.getLocale(), refreshTimer, renderer, emitterIO);
		
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
										      false, 
										      theEmitterProperties.getRootPanel(), 
										      theParticleCanvas);
		
		splitPane.setOneTouchExpandable(true);
		this.getContentPane().add(splitPane, BorderLayout.CENTER);
		this.getContentPane().add(statusBar, BorderLayout.SOUTH);
		
		// The thread runs from here on but requests repaints only while rendering is enabled.
		refreshTimer.start();
		
		this.pack();
		
		// Replaces the packed size with the full screen size.
		this.setSize(screenWidth, screenHeight);
		
		// Bring the window to the front
		this.toFront();
		
		// Show the window
		this.setVisible(true);
	}

    /**
     * Window event - window is closing.
     *
     * @param window the window event
     */
	public void windowClosing(WindowEvent window)
	{		// Close the program
		// Closing the window asks only Yes/No, with no way to cancel the exit. File > Exit passes
		// true and also offers Cancel.
		this.closeApplication(false);
	}
	
    /**
     * Window event - window is closed.
     *
     * @param window the window event
     */
	public void windowClosed(WindowEvent window){}
	
   
    /**
     * Window event - window is activated.
     *
     * @param window the window event
     */
	public void windowActivated(WindowEvent window)
	{
		refreshTimer.startRendering();
	}
	
    /**
     * Window event - window is deactivated.
     *
     * @param window the window event
     */
	public void windowDeactivated(WindowEvent window)
	{
		//stop timer
		refreshTimer.stopRendering();
	}

    /**
     * Window event - window is deiconified.
     *
     * @param window the window event
     */	
	public void windowDeiconified(WindowEvent window)
	{
      refreshTimer.startRendering();
	}

    /**
     * Window event - window is iconified.
     *
     * @param window the window event
     */	
	public void windowIconified(WindowEvent window)
	{
		refreshTimer.stopRendering();
	}
	
    /**
     * Window event - window is opened.
     *
     * @param window the window event
     */
	public void windowOpened(WindowEvent window){}
	
	
   
   /**
    * forcedExit true shows Yes/No/Cancel; false shows Yes/No. Only Cancel stops the exit. No,
    * closing the dialog, or an unchanged emitter (noChangeResult) all go straight on to exit
    * without saving.
    */
   private void closeApplication(boolean forcedExit)
   {
		int resp = (forcedExit) ?
				         confirmUnsavedChanges(JOptionPane.YES_NO_CANCEL_OPTION) :
				         confirmUnsavedChanges(JOptionPane.YES_NO_OPTION);
		switch (resp)
		{
		case JOptionPane.YES_OPTION:
			saveEmitter();
			break;
		case JOptionPane.CANCEL_OPTION:
			return;
		}
		
		// Writes this namespace's settings before the canvas is asked to exit.
		PropertiesManager.saveProperties(NAMESPACE, null);
		theParticleCanvas.requestExit();
	}


   /**
    * Action event - an action was performed (by selecting a menu item or a toolbar button).
    * Performs the action specified by the event.
    *
    * @param e the action event
    */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		String action = e.getActionCommand();
		// Commands are the fixed English strings set with setActionCommand, not the translated
		// labels, so they match in every language.
		if (source instanceof JMenuItem || source instanceof JButton)
		{  //create new emitter here
         if (action.equals("New"))
         {
				newEmitter();
         }
         else if (action.equals("Open..."))
         {
				// Load a new emitter
				openEmitter(null);
         }
         else if (action.equals("Save"))
         {
				// Save the current emitter back to disk
				saveEmitter();
         }
         else if (action.equals("Save As..."))
         {
				// Save the current emitter to a new file
				saveAsEmitter();
         }
         else if (action.equals("Exit"))
         {
				// Close the program
				closeApplication(true);
         }
		else if (e.getActionCommand().equals("Index"))
		{
			// e.g. language "fr" opens "muse/editor/particle/help/pe_index_fr.htm".
			helpViewer.showHelp(new StringBuffer().append("muse/editor/particle/help/pe_index_").append(this.getLocale().getLanguage()).append(".htm").toString());
		}
		else if (e.getActionCommand().equals("About"))
		{
			new AboutDialog(this, this.getLocale(), appInfo, TextManager.translate(logName, "application_name"), null, null);
		}
		else if (e.getActionCommand().equals("About OpenGL"))
		{
			new AboutOpenGLDialog (this.theParticleCanvas, this.getLocale());
		}
		else if (action.equals("FastLoad")) // recent files
		{
            // Recent file items carry the full path in their accessible description. openEmitter
            // cuts it back to a name relative to the emitter directory.
            openEmitter(((JMenuItem)(source)).getAccessibleContext().getAccessibleDescription());
        }
		}

	}


	/**
	 * Ignored until the emitter panel exists and is built, so values set while the panel is being
	 * created or filled do not mark the emitter as changed.
	 */
	void setEmitterChanged(boolean dirtyFlag) 
	{
		if(theEmitterProperties!= null && theEmitterProperties.built)
		{
			emitterChanged=dirtyFlag;
		}
	}
	
	
	String getCurrentEmitterName() { return currentEmitterName; }

   
   /**
    * Returns noChangeResult without a dialog when nothing changed, otherwise the JOptionPane
    * answer. Yes and No clear the changed flag; Cancel or closing the dialog leave it set.
    */
   private int confirmUnsavedChanges(int dialogStyle) //for the dialog asking the user if he really wants to, eg, open a new file without saving a modded file
   {
		int resp = noChangeResult;
		if (emitterChanged)
		{
			// The pattern's {0} is replaced by the current emitter name.
			messageFormat.applyPattern(TextManager.translate(logName, "forgotToSaveChanges"));
			messageArgs[0] = currentEmitterName;
			resp = JOptionPane.showConfirmDialog(this, messageFormat.format(messageArgs), TextManager.translate(logName, "application_name"), dialogStyle);
			switch (resp)
			{
				case JOptionPane.YES_OPTION: //"yes" was selected from the dialog box
					emitterChanged = false; //because the caller will launch saveEmitter next
					break;
				case JOptionPane.NO_OPTION: //"no" was selected from the dialog box
					emitterChanged = false;
					break;
				case JOptionPane.CANCEL_OPTION:
				default:
					break; //leave the results as they're at the time of invoking the dialog
			}
		}
		return resp;
	}
	

   private void newEmitter()
   {
		int resp = confirmUnsavedChanges(JOptionPane.YES_NO_CANCEL_OPTION);
		switch (resp)
		{
			case JOptionPane.YES_OPTION:
				emitterChanged = true; //cleared again only if the save succeeds
				saveEmitter();
				if (emitterChanged)
					return;
				break;
			case JOptionPane.CLOSED_OPTION:
			case JOptionPane.CANCEL_OPTION:
				return;
		}
		theEmitterProperties.resetToDefaults();
		
		currentEmitterName = "Untitled";
		System.gc();
		setTitle(new StringBuffer().append(TextManager.translate(logName, "frame_title")).append(" - ").append(TextManager.translate(logName, "frame_document_title")).toString());
		// The particle arrays are rebuilt for the reset values before the repaint.
		theParticleCanvas.recreateParticleArrays();
		theParticleCanvas.requestRepaint();
		// Cleared last, so anything the reset did to the flag is overwritten.
		setEmitterChanged(false);
	}
		
		
   /**
    * null shows the file chooser; a non-null value is the full path of a recent file. Rendering is
    * stopped for the whole method and restarted on both exits (Cancel and the end).
    */
   private void openEmitter(String emitterToLoad)
   {
		refreshTimer.stopRendering(); //since the dialog requires the timer, the timer must be stopped.
		
		String newDir = null;
		String fileName = emitterToLoad;
		int resp = confirmUnsavedChanges(JOptionPane.YES_NO_CANCEL_OPTION);
		switch (resp)
		{
			case JOptionPane.YES_OPTION:
				emitterChanged = true; //cleared again only if the save succeeds
				saveEmitter();
				if (emitterChanged)
				{
					refreshTimer.startRendering();
					return;
				}
				break;
			case JOptionPane.CLOSED_OPTION:
			case JOptionPane.CANCEL_OPTION:
				refreshTimer.startRendering();
				return;
		}
		
		JFileChooser fc;
		if (fileName != null) //emitter chosen from the recent files menu
		{
			// Keeps what follows the last occurrence of the emitter directory. With an emitter
			// directory of "emitter/", ".../media/emitter/fx/smoke.dpe" becomes "fx/smoke.dpe".
			// The path must contain that directory.
			fileName = fileName.substring(fileName.lastIndexOf(emitterIO.getEmitterDir()) + emitterIO.getEmitterDir().length());
			// Loading a recent file does not change the browsing directory.
			newDir = emitterDirectory;
			// Treated as an approved choice, so it goes through the same load code below.
			resp = JFileChooser.APPROVE_OPTION;
		}
		else //user selected open dialog from File menu
		{
			fc = new JFileChooser(emitterDirectory);
			final String[] filter={"dpe"};
			MuseFileFilter dpeFilter = new MuseFileFilter("Emitter Files (*.dpe)",filter);
			MuseFileFilter defaultFilter = new MuseFileFilter("All files (*.*)",filter);
			fc.setFileFilter(dpeFilter);
			fc.addChoosableFileFilter(dpeFilter);
			fc.addChoosableFileFilter(defaultFilter );
			resp = fc.showOpenDialog(this);
			if (resp == JFileChooser.APPROVE_OPTION)
			{
				// Backslashes become slashes so the search for the emitter directory matches
				// Windows paths.
				fileName = fc.getSelectedFile().getPath().replace('\\','/');
				if (fileName.lastIndexOf(emitterIO.getEmitterDir()) < 0)
				{
					JOptionPane.showMessageDialog(this, "You must select an Emitter file inside the emitter directory", "Error", JOptionPane.ERROR_MESSAGE);
					resp = JFileChooser.CANCEL_OPTION;
				}
				else
				{
				fileName = fileName.substring(fileName.lastIndexOf(emitterIO.getEmitterDir()) + emitterIO.getEmitterDir().length());
				// Becomes the browsing directory only after a successful load.
				newDir = fc.getCurrentDirectory().toString();
				}
			}
		}
		
		if (resp == JFileChooser.APPROVE_OPTION)
		{
			setCursor(waitCursor); //don't let the user try to do anything while this is going on
			// endsWith is case-sensitive, so a ".DPE" name is rejected.
			if (fileName.endsWith(".dpe"))
			{
				// -15 incompatible version, -1 not found, -8 open failure, -10 success. Any other
				// code shows nothing and leaves the name, title and directory unchanged.
				int errorCode = emitterIO.readEmitter(emitter, fileName);
				if (errorCode == -15)
					JOptionPane.showMessageDialog(this,new StringBuffer().append("Incompatible version loading ").append(fileName).append(". The emitter cannot be loaded.").toString(), "Warning", JOptionPane.ERROR_MESSAGE);
				else if (errorCode == -1)
					JOptionPane.showMessageDialog(this,new StringBuffer().append("Cannot find ").append(fileName).append(". The emitter cannot be loaded.").toString(), "Warning", JOptionPane.ERROR_MESSAGE);
				else if (errorCode == -8)
					JOptionPane.showMessageDialog(this,new StringBuffer().append("Error opening ").append(fileName).append(". The emitter cannot be loaded.").toString(), "Warning", JOptionPane.ERROR_MESSAGE);
				else if (errorCode == -10) //general success
				{
					currentEmitterName = fileName;
					// The list stores the full path (emitter directory plus relative name), the
					// same form the FastLoad branch passes back in.
					recentFilesMenu.addRecentFile(new StringBuffer().append(emitterIO.getEmitterDir()).append(currentEmitterName).toString());
					emitterDirectory = newDir;
					// The panel is refreshed from the loaded emitter before the canvas is asked to
					// update from it.
					theEmitterProperties.loadFromEmitter();
					setTitle(new StringBuffer().append(TextManager.translate(logName, "frame_title")).append(" - ").append(currentEmitterName).toString());
					theParticleCanvas.requestEmitterUpdate();
					theParticleCanvas.requestRepaint();
					// Cleared last, so loading the panel does not leave the emitter marked as
					// changed.
					setEmitterChanged(false);
				}
			}
			else
				JOptionPane.showMessageDialog(this, "You must select a valid Emitter file (.dpe)", "Error", JOptionPane.ERROR_MESSAGE);
		}
		setCursor(defaultCursor);
		refreshTimer.startRendering();
	}

    /**
     *  Saves the current emitter to its file,
	  *  or asks for a file name if the emitter is still untitled.
     */
   public void saveEmitter()
   {
		// "Untitled" means never saved. A name from Open or Save As always ends in ".dpe", so it
		// cannot equal this.
		if (currentEmitterName.equals("Untitled"))
		{
			saveAsEmitter();
		}
		else
		{
			setCursor(waitCursor);
			// Every write stamps the emitter with the file version this editor writes, whatever
			// version was loaded.
			emitter.setVersion(emitterVersion);
			// -13 general failure, -16 read-only, -14 success. Any other code shows nothing.
			int errorCode = emitterIO.writeEmitter(emitter, currentEmitterName, logName);
			//handle various errors that might occur, most of them just result in status messages
			if (errorCode == -13) //general error
			{
				JOptionPane.showMessageDialog(this,new StringBuffer().append("Error saving ").append(currentEmitterName).append(". The emitter was not saved.").toString(), "Warning", JOptionPane.ERROR_MESSAGE);
			}
			else if (errorCode == -16) //trying to save over read-only file error
			{
				JOptionPane.showMessageDialog(this,new StringBuffer().append("Error saving ").append(currentEmitterName).append(". The emitter was not saved because the file is read-only.").toString(), "Warning", JOptionPane.ERROR_MESSAGE);
			}
			else if (errorCode == -14) //saved successfully
			{
				recentFilesMenu.addRecentFile(new StringBuffer().append(emitterIO.getEmitterDir()).append(currentEmitterName).toString());
				JOptionPane.showMessageDialog(this,new StringBuffer().append(currentEmitterName).append(" was saved successfully.").toString(), "Info", JOptionPane.INFORMATION_MESSAGE);
				// The changed flag is cleared only after a successful write.
				setEmitterChanged(false);
				
			}
			setCursor(defaultCursor);
		}
	}
   
  /** 
     * Saves the current emitter to a new file, prompting the user for a filename.
	  * Called by saveEmitter, if currentEmitterName = "Untitled".
   */
   public void saveAsEmitter()
   {
		refreshTimer.stopRendering();//since the dialog requires the timer, the timer must be stopped.
		
		emitter.setVersion(emitterVersion);
		JFileChooser fc = new JFileChooser(emitterDirectory);
		final String[] filter={"dpe"};
			MuseFileFilter dpeFilter = new MuseFileFilter("Emitter Files (*.dpe)",filter);
			MuseFileFilter defaultFilter = new MuseFileFilter("All files (*.*)",filter);
			fc.setFileFilter(dpeFilter);
			fc.addChoosableFileFilter(dpeFilter);
			fc.addChoosableFileFilter(defaultFilter );
		// Preselects the current name in the browsing directory, e.g. "<dir>/Untitled" for a new
		// emitter.
		fc.setSelectedFile(new File(new StringBuffer().append(emitterDirectory).append("/").append(currentEmitterName).toString()));
		int resp = fc.showSaveDialog(this);
		if (resp == JFileChooser.APPROVE_OPTION)
		{
			setCursor(waitCursor); //don't let the user try to do anything while this is going on
			String fileName = fc.getSelectedFile().getPath().replace('\\','/');
			// e.g. "smoke" becomes "smoke.dpe". The overwrite check below tests the name with the
			// extension.
			if (!fileName.endsWith(".dpe")) 
				fileName = new StringBuffer().append(fileName).append(".dpe").toString();
			if (fileName.lastIndexOf(emitterIO.getEmitterDir()) < 0)
			{
				JOptionPane.showMessageDialog(this, "You must save the Emitter file inside the emitter directory", "Error", JOptionPane.ERROR_MESSAGE);
				setCursor(defaultCursor);
				refreshTimer.startRendering();
				return;
			}
			File f = new File(fileName);
			if (f.exists())
			{
				final String[] newFileName = { f.getName() };
				int overwriteAnswer = JOptionPane.showConfirmDialog(this, 
					                new StringBuffer().append("The file ").append(newFileName[0]).append(" already exists.\nDo you wish to overwrite it?").toString(), 
									"Confirm file replace", 
									JOptionPane.YES_NO_OPTION);
				// Closing the dialog counts as No.
				if (overwriteAnswer == JOptionPane.NO_OPTION || overwriteAnswer == JOptionPane.CLOSED_OPTION)
				{
					setCursor(defaultCursor);
					return;
				}
			}
			// The new relative name and directory are set before the write, since writeEmitter is
			// given currentEmitterName.
			currentEmitterName = fileName.substring(fileName.lastIndexOf(emitterIO.getEmitterDir()) + emitterIO.getEmitterDir().length());
			emitterDirectory = fc.getCurrentDirectory().toString();
			
			int errorCode = emitterIO.writeEmitter(emitter, currentEmitterName, logName);
			//handle various errors that might occur, most of them just result in status messages
			if (errorCode == -13) //general failure error
			{
				JOptionPane.showMessageDialog(this,new StringBuffer().append("Error saving ").append(currentEmitterName).append(". The emitter was not saved.").toString(), "Warning", JOptionPane.ERROR_MESSAGE);
			}
			else if (errorCode == -16) //trying to save over read-only file error
			{
				JOptionPane.showMessageDialog(this,new StringBuffer().append("Error saving ").append(currentEmitterName).append(". The emitter was not saved because the file is read-only.").toString(), "Warning", JOptionPane.ERROR_MESSAGE);
			}
			else if (errorCode == -14) //saved successfully
			{
				recentFilesMenu.addRecentFile(new StringBuffer().append(emitterIO.getEmitterDir()).append(currentEmitterName).toString());
				// The title shows the new name only after a successful write.
				setTitle(new StringBuffer().append(TextManager.translate(logName, "frame_title")).append(" - ").append(currentEmitterName).toString());
				JOptionPane.showMessageDialog(this,new StringBuffer().append(currentEmitterName).append(" was saved successfully.").toString(), "Info", JOptionPane.INFORMATION_MESSAGE);
				setEmitterChanged(false);
			}
			setCursor(defaultCursor); //restore cursor
		}
		refreshTimer.startRendering();
	}
	
    /**
     * Returns the current emitter.
     *
     * @return the current emitter
     */
	public Emitter getCurrentEmitter() { return emitter; }

   /**
     * Creates the menu bar of the editor window.
     *
     * @return the menu bar
     */
   private JMenuBar createMenuBar()
   {

		final JMenuBar theMenuBar=new JMenuBar();

		final JMenu fileMenu = new JMenu(TextManager.translate(logName, "menu_file"));
		// Mnemonics are the first character of the translated hotkey entry.
		fileMenu.setMnemonic(getHotkey("menu_file_hotkey"));

		// Create the new menu item
		newMenuItem = new JMenuItem(TextManager.translate(logName, "menu_item_New"), getHotkey("menu_item_New_hotkey"));
		newMenuItem.addActionListener(this);
		newMenuItem.setActionCommand("New");
		fileMenu.add(newMenuItem);

		// Create the open menu item
		openMenuItem = new JMenuItem(TextManager.translate(logName, "menu_item_Open"), getHotkey("menu_item_Open_hotkey"));
		openMenuItem.addActionListener(this);
		openMenuItem.setActionCommand("Open...");
		fileMenu.add(openMenuItem);

		// Create the save menu item
		saveMenuItem = new JMenuItem(TextManager.translate(logName, "menu_item_Save"), getHotkey("menu_item_Save_hotkey"));
		saveMenuItem.addActionListener(this);
		saveMenuItem.setActionCommand("Save");
		fileMenu.add(saveMenuItem);

		// Create the save as menu item
		saveAsMenuItem = new JMenuItem(TextManager.translate(logName, "menu_item_Save_As"), getHotkey("menu_item_Save_As_hotkey"));
		saveAsMenuItem.addActionListener(this);
		saveAsMenuItem.setActionCommand("Save As...");
		fileMenu.add(saveAsMenuItem);

		fileMenu.addSeparator();
		fileMenu.addSeparator();
		
		// Create the exit menu item
		exitMenuItem = new JMenuItem(TextManager.translate(logName, "menu_item_Exit"), getHotkey("menu_item_Exit_hotkey"));
		exitMenuItem.addActionListener(this);
		exitMenuItem.setActionCommand("Exit");
		fileMenu.add(exitMenuItem);

		// Add the file menu to the menu bar
		theMenuBar.add(fileMenu);

		// Create the help menu
		final JMenu helpMenu = new JMenu(TextManager.translate(logName, "menu_help"));
		helpMenu.setMnemonic(getHotkey("menu_help_hotkey"));

		// Create the index menu item
		indexMenuItem = new JMenuItem(TextManager.translate(logName, "menu_item_Index"), getHotkey("menu_item_Index_hotkey"));
		indexMenuItem.addActionListener(this);
		indexMenuItem.setActionCommand("Index");
		helpMenu.add(indexMenuItem);

		// Create the about menu item
		aboutMenuItem = new JMenuItem(TextManager.translate(logName, "menu_item_About"), getHotkey("menu_item_About_hotkey"));
		aboutMenuItem.addActionListener(this);
		aboutMenuItem.setActionCommand("About");
		helpMenu.add(aboutMenuItem);

		aboutOpenGLMenuItem = new JMenuItem(TextManager.translate(logName, "menu_item_AboutOpenGL"), getHotkey("menu_item_AboutOpenGL_hotkey"));
		aboutOpenGLMenuItem.addActionListener(this);
		aboutOpenGLMenuItem.setActionCommand("About OpenGL");
		helpMenu.add(aboutOpenGLMenuItem);

		// Add the help menu to the menu bar
		theMenuBar.add(helpMenu);

		// Items fire "FastLoad", the command actionPerformed handles. The list is kept in this
		// namespace's properties, and its base directory matches the starting emitterDirectory.
		recentFilesMenu = new RecentFilesMenu(fileMenu,
													this,
													"FastLoad",
													PropertiesManager.getProperties(NAMESPACE, this),
													10,
													new StringBuffer().append(MEDIA_LOCATION).append("/emitter").toString());

		return theMenuBar;

	}

	/** 
     * Returns the hotkey character for specified string from language property file,
     * which is the first character of the translated text
     *
     * @param hotkeyString string for the menu item that needs its hotkey
     * @return char the hotkey Character
     */
	public char getHotkey(String hotkeyString)
	{
		// An empty translation gives an empty array, so each *_hotkey entry must be non-empty or
		// index 0 throws.
		hotkeyChars = TextManager.translate(logName, hotkeyString).toCharArray();
		return hotkeyChars[0];
	}


   /**
     * Common method which adds a tool to the toolbar
     *
     * @param theToolBar the toolbar to add to
     * @param buttonText the action command of the button
     * @param gifName the image name, also used as tooltip
     * @param ext the image file extension
     */
    public void addTool(JToolBar theToolBar, String buttonText, final String gifName , final String ext)
    {
		// e.g. gifName "new" and ext "png" load "muse/editor/particle/gui/images/new.png",
		// relative to the working directory. The tooltip is the plain image name, not translated.
		final JButton bt = (JButton) theToolBar.add(new JButton(new ImageIcon(new StringBuffer().append("muse/editor/particle/gui/images/").append(gifName).append(".").append(ext).toString(), gifName)));
		bt.setToolTipText(gifName);
		bt.setMargin(new Insets(0, 0, 0, 0));
		bt.addActionListener(this);
		bt.setActionCommand(buttonText);
    }

	/**
    * The ParticleEditor's main method; creates a new ParticleEditor object.
    * 
    * @param  args optional language code ("fr" or "en") as first element
    */
	public static void main(String [] args)
	{
		new ParticleEditor(args);
	}
}
