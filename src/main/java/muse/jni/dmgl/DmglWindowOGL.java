package muse.jni.dmgl;

import java.awt.Canvas;
import java.io.File;
import java.util.Vector;

import muse.texture.RenderApi;
import muse.util.DebugLog;

/**
 * DmglWindowOGL acts as the render class of the native libraries which
 * handle specific 3D APIs (OpenGL, DirectX, etc).
 * <P>
 * Contains all of the JNI calls to the muse jni Render library, and loads
 * the native library matching the requested 3D API and the current OS.
 */
public final class DmglWindowOGL implements DmglWindow
{
	/**
	 * Shared by all instances. Once a library has loaded, no later window loads or checks one
	 * again.
	 */
	static boolean libLoaded = false;
	/**
	 * Set by the first constructor call and cleared by destroy. displayNativePrompt replaces it
	 * when it has to load the library itself.
	 */
	static DmglWindowOGL dmglWindowObj;
	/**
	 * Values for setKeyMode.
	 */
	public static final int	RAW_KEY_MODE  = 0;
	public static final int	TEXT_KEY_MODE = 1;
	/**
	 * Returned by getGLString and getGLUString. This class only reads these fields and never
	 * queries them itself.
	 */
	static String glGetString_VENDOR;
	static String glGetString_RENDERER;
	static String glGetString_VERSION;
	static String glGetString_EXTENSIONS;
	static String gluGetString_VERSION;
	static String gluGetString_EXTENSIONS;

	/**
	 * Internal value for tracking if this class has been initialized or not.
	 */
	boolean isInitialized;

	/**
	 * Vectors that contain all of the registered objects which will recieve
	 * events for those types.
	 */
	private Vector mouseButtonListeners	= new Vector(2);
	private Vector mouseDraggedListeners	= new Vector(2);
	private Vector mouseMovedListeners		= new Vector(2);

	/**
	 * Array of mouse button listeners, used for reading callers and sending
	 * them mouse button events.
	 */
	private MouseButtonListener[] mouseButtonListenerArray = new
	MouseButtonListener[ 40 ];

	public int renderContext	= 0;

	
	/**
	 * Always the opposite of cursorVisible. Both fields change together in hideCursor and
	 * showCursor, so repeated calls have no further effect.
	 */
	private boolean cursorHidden		= false;
	private WindowListener	windowListener;


	/**
	 * Set when no known OS/API combination matched and the MacOSX library
	 * is tried instead; shader support is then reported as unavailable.
	 */
	private boolean apiUnsupported;

	/**
	 * private finals for handling the various APIs that exist.
	 */
	private static final int API_OPENGL_LINUX = 1;
	private static final int API_OPENGL_WIN32 = 2;
	private static final int API_DX8_WIN32    = 3;
	private static final int API_DX7_WIN32    = 4;
	/**
	 * Also used as the fallback for any OS and driver combination the constructor does not
	 * recognise.
	 */
	private static final int API_OPENGL_MACOSX    = 5;
	private static final int API_DX9_WIN32    = 6;

	private boolean cursorVisible		= true;

	/**
	 * Variables relating to the mouse cursor. The Mouse X and Y is used to
	 * track where the mouse is, and the handCursorTexture is used to know which cursor
	 * to display when the render window is using it's own internal cursor
	 * drawing. waitCursorTexture is used for a busy mouse cursor.
	 */
	private int mouseX;
	private int mouseY;
	private int handCursorTexture;
	private int waitCursorTexture;
	/**
	 * This always equals waitCursorTexture while mouseBusy is true and handCursorTexture
	 * otherwise, except right after mouseInit.
	 */
	private int currentCursorTexture;
	private boolean mouseBusy;

	/**
	 * Constructor: takes the name of the 3D API to use, so that the correct
	 * native library can be loaded.
	 *
	 * @exception DmglNativeException if any problems were encountered
	 * finding or loading the native library.
	 */
	public DmglWindowOGL( String driverName, WindowListener wl ) throws
	DmglNativeException {
		DebugLog.debugPrint("DmglWindowOGL: initializing with 3D API = " +
		driverName);
		int lib;


		// the first created window is kept as the shared instance
		if (dmglWindowObj == null) {
			dmglWindowObj = this;
		}

		// May be null, as in displayNativePrompt and main. Every window callback checks for this
		// before forwarding.
		windowListener = wl;

		// Lower-cased so the prefix tests match regardless of case, e.g. "Windows XP" becomes
		// "windows xp" and matches "wind".
		String thisOS = System.getProperty( "os.name" ).toLowerCase();
		DebugLog.debugPrint(
		"DmglWindowOGL: Current OS is : " + thisOS );

		// setup some initial defaults in case we dont find one in
		// the ensuing code.
		lib = -1;

		// which native code base will be needed/required?
		if ( thisOS.startsWith("wind") && driverName.equalsIgnoreCase("OpenGL") ) {
			// Driver names are matched ignoring case. driverName must be non-null whenever the OS
			// name starts with "wind" or "lin", because it is then dereferenced.
			lib = API_OPENGL_WIN32;
			RenderApi.setApi(RenderApi.API_OPENGL);
		} else if ( thisOS.startsWith("wind") && driverName.equalsIgnoreCase("DX8")) {
			lib = API_DX8_WIN32;
			RenderApi.setApi(RenderApi.API_DX8);
			// The DirectX choices also reset RenderApi.checked to false, while the OpenGL choices
			// leave it unchanged.
			RenderApi.checked = false;
		} else if ( thisOS.startsWith("wind") && driverName.equalsIgnoreCase("DX9")) {
			lib = API_DX9_WIN32;
			RenderApi.setApi(RenderApi.API_DX9);
			RenderApi.checked = false;
		} else if ( thisOS.startsWith("wind") && driverName.equalsIgnoreCase("DX7")) {
			lib = API_DX7_WIN32;
			RenderApi.setApi(RenderApi.API_DX7);
			RenderApi.checked = false;
		} else if ( thisOS.startsWith("lin") && driverName.equalsIgnoreCase ("OpenGL") ) {
			lib = API_OPENGL_LINUX;
			RenderApi.setApi(RenderApi.API_OPENGL);
		} else {
			// Reached for any OS other than Windows or Linux, and also for Windows or Linux with
			// an unrecognised driver name. In all of these cases the MacOSX library is tried, and
			// shader calls report false.
			apiUnsupported = true;
			lib = API_OPENGL_MACOSX;
			RenderApi.setApi(RenderApi.API_OPENGL);
		}

		// Under gcj no library is loaded and no version check runs. libLoaded is marked true
		// directly, so later windows and displayNativePrompt skip loading too.
		if ( System.getProperty("java.vm.name").indexOf("gcj") != -1 ) {
			System.out.println("DmglWindowOGL: running under gcj...");
			libLoaded = true;
		} else {
			// Goes through the shared libLoaded flag, so only the first constructed window
			// actually loads native code.
			loadLibrary( lib );
		}
	}


	/**
	 * Method: loadLibrary()
	 *
	 * Attempts to load the native java drawing library for this 3D API.
	 * A library found in the "lib" folder is preferred over the one under
	 * the muse/jni/dmgl path of the working directory.
	 *
	 * @param lib identifier of the 3D API / OS combination to load.
	 * @exception DmglNativeException thrown if we are unable to load
	 * the native library for whatever reason.
	 */
	private final void loadLibrary( int lib ) throws DmglNativeException {
		// The whole body, including the version check, is skipped once any window has loaded a
		// library. A later window asking for a different driver keeps using the library loaded
		// first.
		if (!libLoaded) {
			// wether or not we found a DLL native lib in the JAR file
			boolean _jarDllFound	= false;

			System.getProperty("os.name");
			// Library paths are built from the working directory, not from the classpath.
			String execPath = System.getProperty("user.dir");
			String libraryName	= null;
			String jarlibraryName= null; // if there is a dll included inside jar

			// A separator is added so that appended relative names form a path, e.g. "/opt/app"
			// becomes "/opt/app/" and then "/opt/app/lib/dmgl.dll".
			if (!execPath.endsWith(File.separator))
			execPath += File.separator;

			switch ( lib ) {
				// Linux - OpenGL Drivers
			case API_OPENGL_LINUX:
				libraryName	=
					(new String(execPath + "muse/jni/dmgl/libdmgl.so"));
				jarlibraryName = new String(execPath + "/lib/libdmgl.so");
				break;
				// Win32 - OpenGL drivers
			case API_OPENGL_WIN32:
				libraryName =
				(new String(execPath + "muse/jni/dmgl/dmgl.dll"));
				jarlibraryName = new String(execPath + "lib/dmgl.dll");
				break;

				// Win32 - DirectX
			case API_DX8_WIN32:
				libraryName = (new String(execPath + "muse/jni/dmgl/dmdx8.dll"));
				jarlibraryName = new String(execPath + "lib/dmdx8.dll");
				break;
			case API_DX9_WIN32:
				libraryName = (new String(execPath + "muse/jni/dmgl/dmdx9.dll"));
				jarlibraryName = new String(execPath + "lib/dmdx9.dll");
				break;
			case API_DX7_WIN32:
				libraryName = (new String(execPath + "muse/jni/dmgl/dmdx7.dll"));
				jarlibraryName = new String(execPath + "lib/dmdx7.dll");
				break;
			case API_OPENGL_MACOSX:
				libraryName = (new String(execPath + "muse/jni/dmgl/" + "libdmgl_macosx.so"));
				// The lib-folder path for MacOSX comes from the libraryFolder system property
				// rather than the working directory. If that property is unset, the string starts
				// with "null/", the existence test fails, and the working-directory copy is
				// loaded.
				jarlibraryName = new String(System.getProperty("libraryFolder") + "/" + "libdmgl_macosx.so");
				break;
			// Unreachable from the constructor, which always assigns one of the six API constants.
			default:
				throw new DmglNativeException("DmglWindow[loadLib]: Invalid 3D API specified = " + lib);
			}// end switch lib

			// is there a library in the lib folder? If so, load it.
			boolean jarValid = (new File(jarlibraryName)).exists();

			// now try and load the apropriate library
			try	{
				// Only the existence of the lib-folder file is checked. If it exists but fails to
				// link, the working-directory copy is not tried and the catch below throws.
				// System.load needs an absolute path, which user.dir supplies.
				if (jarValid)
					System.load(jarlibraryName);
				else
					System.load(libraryName);

				// Set only after System.load returns without error, so a failed load leaves the
				// flag false and a later constructor will try again.
				libLoaded = true;
			} catch(UnsatisfiedLinkError e) {
				System.out.println("DmglWindow: Link Error = " + e.getMessage());
				if (jarValid)
					System.out.println("DmglWIndow: unable to load JAR dmgl.dll from: " + jarlibraryName);
				else
					System.out.println("DmglWIndow: unable to load dmgl.dll from: " + libraryName);

				e.printStackTrace();
				// there was a problem loading the library, so state some
				// common solutions.

				String error = "Couldn't load the dmgl library.";
				// Every case throws, so the version check below is reached only after a successful
				// load. lib is always one of these six here, because any other value already threw
				// in the first switch.
				switch(lib) {
				case API_OPENGL_LINUX:
					error += ": Try adding an entry to your LD_LIBRARY_PATH that points to where jogl.so resides.";
					throw new DmglNativeException(error);

				case API_OPENGL_MACOSX:
					error += ": Try adding an entry to your LD_LIBRARY_PATH that points to where jogl.so resides.";
					throw new DmglNativeException(error);

				case API_OPENGL_WIN32:
					error += ": Try putting dmgl.dll in a directory in your PATH.\n" +
					" Or adding an entry to your path that points to where you put the dll";
					throw new DmglNativeException(error);

				case API_DX8_WIN32:
					error += ": Try putting dmdx8.dll in a directory in your PATH.\n" +
					" Or adding an entry to your path that points to where you put the dll";
					throw new DmglNativeException(error);

				case API_DX7_WIN32:
					error += ": Try putting dmdx7.dll in a directory in your PATH.\n" +
					" Or adding an entry to your path that points to where you put the dll";
					throw new DmglNativeException(error);

				case API_DX9_WIN32:
					error += ": Try putting dmdx9.dll in a directory in your PATH.\n" +
					" Or adding an entry to your path that points to where you put the dll";
					throw new DmglNativeException(error);
				}
			}

			// check the version of the native library against the java one.
			if ( getLibraryVersion () != getDmglVersion() ) {
				// The versions are compared as floats with exact equality, so the native library
				// must report exactly the value getDmglVersion returns. This check runs only on
				// the first successful load.
				System.out.println( "dmgl: Wrong version of the dmgl.dll is being used!  Can not start DmglWindow" );
				System.out.println( "dmgl: Native Library Version: " + getLibraryVersion() );
				System.out.println( "dmgl: dmgl java Version: " + getDmglVersion() );
				throw new DmglNativeException( "Invalid native library version.  Make sure you have the correct dmgl.dll file" );
			}
			else {
				System.out.println( "DmglWindow: Running Dmgl version : " + getDmglVersion() );
			}

		}
	}


	/**
	 * init()
	 * <P>
	 * Simply passes on the initialization to the native library based upon
	 * which 3D API is currently set being used.
	 * <P>
	 * @see DmglWindow
	 * @exception DmglNativeException throw if any problems were encountered
	 * trying to initialize stuff.
	 */
	public final boolean init(	Canvas	ourCanvas,
	int width,
	int height,
	int colourDepth,
	boolean fullscreen,
	String driverName,
	String title,
	int flags )
	throws DmglNativeException
	{
		DebugLog.debugPrint("DmglWindow[init]: Doing init()" );

		return init3D(	ourCanvas, width, height, colourDepth, fullscreen, driverName, title, flags );
	}

	/**
	 * Tells the native library whether lightmap arrays are to be used.
	 */
	public final native void setLightmapArray( boolean enable );

	/**
	 * Initialization function at the native level.
	 */
	private final native boolean init3D(	Canvas	ourCanvas, int width,
	int height,
	int colourDepth,
	boolean fullscreen,
	String driverName,
	String title,
	int flags ) ;

	/**
	 * doMessageLoop()
	 *
	 * Simply tells the native library to empty the winodws message loop of any
	 * messages sent to it.
	 */
	public final native void doMessageLoop();

	/**
	 * isInitialized()
	 *
	 * returns true if the native initialization code was run, false if it
	 * wasn't.
	 */
	public final native boolean isInitialized();

	/**
	 * getWindowHandle()
	 *
	 * Returns the native window handle in use by the render library.
	 */
	public final native int getWindowHandle();

	/**
	 * makeCurrent()
	 *
	 * Toggles the OpenGL state of the context. When true, the
	 * context is made current, when false its made not current.
	 */
	public final native void makeCurrent( boolean mcontext );

	/**
	 * deleteContext()
	 *
	 * Deletes the OpenGL context of the DmglWindow class.
	 */
	public final native void deleteContext();

	/**
	 * destroy();
	 *
	 * Deletes the context and clears the shared window instance.
	 */
	public final void destroy() {
		deleteContext();
		// Clears the shared instance when this object is the one stored there.
		if (dmglWindowObj == this) dmglWindowObj = null;
	}

	/**
	 * setGamma()
	 *
	 * Sets the driver gamme setting.
	 */
	public final native boolean setGamma( float r, float g, float b );

	/**
	 * getIndex()
	 *
	 * Gets the global ID for this adaptor.
	 */
	public final int getIndex()
	{
		// Always 0 for this window type.
		return 0;
	}

	/**
	 * logNativeMessage();
	 *
	 * Feeds the string message passed to it to the debugging system, so
	 * the native code can log messages.
	 */
	public final void logNativeMessage( String msg )
	{
		DebugLog.debugPrint(	"[NATIVE]->"
		+ msg );
	}

	/**
	 * Returns the colour depth of the render window.
	 */
	public final native int getColourDepth();

	/**
	 * closeWindow()
	 *
	 * Closes out part or all of the window, depending on the API and OS
	 * the native library was built for.
	 */
	public final native void closeWindow();

	/**
	 * native calls that return info relating to the drawing area of the
	 * window.
	 */
	public final native int getWindowWidth();
	public final native int getWindowHeight();
	public final native int getCanvasWidth();
	public final native int getCanvasHeight();

	public final int getAspect() {
		int aspect = 0;
		if (getWindowHeight() != 0) {
			// This uses integer division, so the result is truncated: 1024x768 gives 1, 1920x1080
			// gives 1 and 800x1000 gives 0. A zero height returns 0 instead of throwing.
			aspect = getWindowWidth() / getWindowHeight();
		}

		return aspect;
	}

	public final native int getMaximumTextureSize();
	public final native int getMinimumTextureSize();
	public final boolean use () { return true; }


	/**
	 * native calls that are used for beginning and ending a rendered frame.
	 */
	public final native boolean beginFrame();
	public final native boolean endFrame();

	/**
	 * getLibraryVersion()
	 * getDmglVersion()
	 * getDriverCount()
	 * getDriverName()
	 *
	 * Driver Based functions.  These get the version of the native library,
	 * the version expected by the java code, the number of drivers that exist
	 * in the native library and a String describing a driver by index.
	 */
	public final native float getLibraryVersion();
	public final float getDmglVersion() {
		// Must match the value the native library returns from getLibraryVersion, since
		// loadLibrary compares the two for exact equality.
		return 0.3f;
	}

	public final native int getDriverCount();
	public final native String getDriverName( int index );
	public final native boolean isFullscreenOnly();


	/**
	 * unloadDriver()
	 *
	 * Disables the currently selected render driver.
	 */
	public final native void unloadDriver();

	/**
	 * isDriverValid()
	 *
	 * Returns true if the specified driver is valid, false otherwise
	 */
	public final native boolean isDriverValid( int index );

	/**
	 * getKey()
	 *
	 * Returns a valid character based on what is in the keyboard buffer
	 *
	 * @return int character in the buffer.
	 */
	public final native int getKey();

	/**
	 * setKeyMode()
	 *
	 * Sets the method in which the native keyboard library returns value
	 * when getKey is called (RAW_KEY_MODE or TEXT_KEY_MODE).
	 *
	 * @param newKeyIn flag for what style of key event we want to get returned.
	 */
	public final native void setKeyMode( int newKeyIn );

	/**
	 * getKeyState()
	 *
	 * queries the native code for the returning the key requested's state
	 *
	 * @return boolean true if pressed false if not.
	 * @param key key we wish to know the state of.
	 */
	public final native boolean getKeyState( int key );

	/**
	 * setKeyRepeat()
	 *
	 * Tells the native library to set the specified key's value for
	 * repeating pressed rates.
	 *
	 * @return boolean represeinting if the key was set to the requested
	 * value.
	 * @param key key we wish to modify the setting for
	 * @param repeating set to true to enable repeating, false for not repeating
	 */
	public final native boolean setKeyRepeat( int key, boolean repeating );

	public final native void	setFrameTitle( String newTitle );
	public final native void	minimizeWindow();

	public final native void	showWindow();

	public final native void   setBounds(int x, int y, int width,	int height);
	public final native void   setLocation(int x, int y);
	public final native void   setSize(int width,	int height);

	public final native int    getMaximumWidth();
	public final native int    getMaximumHeight();

	public void setReflection(boolean flag)
	{
	}


	/**
	 * windowResized()
	 *
	 * Called whenever the user resizes their window.
	 */
	public final void windowResized()
	{
		if ( null != windowListener )
			windowListener.windowResized();
	}

	/**
	 * windowRestored()
	 *
	 * Called by the native library when the windowing application
	 * is suddenly restored.
	 */
	public final void windowRestored()
	{
		if ( null != windowListener )
			windowListener.windowRestored();
	}

	/**
	 * windowClosing()
	 *
	 * Called by the native library when the windowing application
	 * is under the process of being shutdown.
	 */
	public final void windowClosing()
	{
		if ( null != windowListener )
			windowListener.windowClosing();
	}

	/**
	 * windowMinimized()
	 *
	 * Called by the native library when the windowing application
	 * is suddenly minimized.
	 */
	public final void windowMinimized()
	{
		if ( null != windowListener )
			windowListener.windowMinimized();
	}

	/**
	 * showSystemCursor()
	 *
	 * Called to show/hide the system cursor.
	 */
	public final native void showSystemCursor( boolean show );

	/**
	 * public void setOSCursor( String cursorName )
	 *
	 * called to set the OS's cursor based on the file name passed, looked up
	 * under muse/renderer/cursors.
	 *
	 * @param cursorName name of file on disk which has the cursor data
	 * that we want to use.
	 */
	public final void setOSCursor( String cursorName )
	{
		natSetOSCursor( "muse" + File.separator + "renderer" + File.separator + "cursors" + File.separator + cursorName );
	}

	/**
	 * private native void natSetOSCursor( String cursorName )
	 *
	 * Performs the actual work of setting up the cursor with the os.
	 */
	private final native void natSetOSCursor( String cursorName );

	/**
	 * jniSetMousePosition()
	 *
	 * sets the position of the mouse in the render window.
	 */
	private final native void jniSetMousePosition (	int x, int y );
	/**
	 * The following initializes the native mouse code
	 */
	private final native void jniMouseInit ();


	/**
	 * lockPointer()
	 *
	 * Locks or unlocks the mouse pointer.
	 */
	public final native void lockPointer( boolean locked );

	/**
	 * getMouseButtonKey()
	 *
	 * returns the current state of the mouse buttons.
	 */
	public final native long getMouseButtonKey();

	/**
	 * sizes of the stencil and depth buffers in use.
	 */
	public final native int getStencilBufferSize();
	public final native int getDepthBufferSize();

	/**
	 * DmglWindow.displayNativePrompt()
	 *
	 * Displays a basic, native dialog window. If the native library isn't
	 * loaded yet, a new OpenGL window is created to load it first.
	 *
	 * @param title String containing the string to use on the dialog.
	 * @param msg String containing the actual message to display.
	 * @return boolean true if the library was already loaded, false if it
	 * had to be loaded for this call.
	 */
	public final boolean displayNativePrompt( String title, String msg )
	{
		// The prompt goes through the shared instance, or through this object when none is set.
		if ( libLoaded ) {
			( dmglWindowObj != null ? dmglWindowObj : this ).navDisplayNativePrompt( title, msg );
			return true;
		}
		else {
			// Constructing a window here loads the OpenGL library and replaces the shared
			// instance. The new window has no listener, so window events sent to it are ignored.
			dmglWindowObj = new DmglWindowOGL( "OpenGL", null );
			dmglWindowObj.navDisplayNativePrompt (	title, msg );
			return false;
		}
	}

	/**
	 * Does the work of actually displaying a native prompt. This function
	 * is called indirectly via displayNativePrompt().
	 *
	 * @param title String containing the string to use on the dialog.
	 * @param msg String containing the actual message to display.
	 */
	private final native int navDisplayNativePrompt( String title, String msg );


	/**
	 * Set the textures used for the normal (hand) and busy (wait) cursors.
	 */
	public final void setMouseTextureHand( int newCursorTexture ) {
		handCursorTexture = newCursorTexture;
		// While the busy cursor is shown, the new hand texture is only stored. It takes effect
		// when setMouseBusy(false) is called.
		if ( !mouseBusy )
			currentCursorTexture	= handCursorTexture;
	}
	public final void setMouseTextureWait( int newWaitTexture ) {
		waitCursorTexture = newWaitTexture;
		// The wait texture replaces the current cursor only while busy. Otherwise it is stored for
		// the next setMouseBusy(true).
		if ( mouseBusy )
			currentCursorTexture = waitCursorTexture;
	}

	/**
	 * DmglWindow.mouseInit(), jniMouseInit()
	 *
	 * Stores the cursor textures and initializes the native mouse code.
	 */
	public final void mouseInit( int handTexture, int waitTexture )
	{
		DebugLog.debugPrint("DmglWindow: initializing mouse" );

		// All we need to know is the current texture
		handCursorTexture	= handTexture;
		waitCursorTexture	= waitTexture;
		// Switches to the hand texture even if mouseBusy is set. The next setMouseBusy call
		// realigns the cursor with the flag.
		currentCursorTexture		= handCursorTexture;
		jniMouseInit();
	}

	/**
	 * DmglWindow.updateMouseCursor()
	 *
	 * Draws the cursor texture as a 32x32 quad at the mouse position.
	 */
	public final void updateMouseCursor()
	{
		// cursorVisible only gates this drawn cursor. The operating system's cursor is controlled
		// separately through showSystemCursor.
		if (cursorVisible) {
			// Mouse Drawing
			enable( 3042 ); // GL_BLEND
			bindTexture( 3553, currentCursorTexture ); // GL_TEXTURE_2D
			color( 1.0f, 1.0f, 1.0f, 1.0f );
			// This draws a 32x32 quad whose top texture row (t = 1) sits at the pointer and which
			// extends right and down in y. For a mouse at (100,200) the corners are (100,200),
			// (100,168), (132,168) and (132,200).
			begin( 7 ); // GL_QUADS
			texCoord( 0, 1 );
			vertex( mouseX   , mouseY   , 0 );
			texCoord( 0, 0 );
			vertex( mouseX   , mouseY   - 32, 0 );
			texCoord( 1, 0 );
			vertex( mouseX + 32, mouseY   - 32,	0 );
			texCoord( 1, 1 );
			vertex( mouseX + 32, mouseY   , 0 );
			end();
			// Blending is turned off afterwards whatever its earlier state. The cursor texture
			// stays bound and the current colour stays opaque white.
			disable( 3042 ); // GL_BLEND
		}
	}

	/**
	 * setMousePosition()
	 *
	 * sets the X and Y position of the mouse relative to the GL screen.
	 */
	public final void setMousePosition ( int x, int y )
	{
		mouseX = x;
		mouseY = y;
		// The stored position and the native pointer are updated together, so the getters match
		// what was sent.
		jniSetMousePosition( mouseX, mouseY );
	}
	public final int getMouseXPosition () { return mouseX; }
	public final int getMouseYPosition () { return mouseY; }

	/**
	 * DmglWndow.setMouseBusy()
	 *
	 * Enables or disables the mouse busy cursor.
	 *
	 * @param flag true activates the busy cursor, false sets to the normal cursor.
	 */
	public final void setMouseBusy(boolean flag)
	{
		if (flag) {
			mouseBusy = true;
			currentCursorTexture	= waitCursorTexture;
		}
		else {
			mouseBusy = false;
			currentCursorTexture	= handCursorTexture;
		}
	}

	/**
	 * hideCursor(), showCursor()
	 *
	 * Hides and shows the mouse cursor.  The cursor is shown by default.
	 */
	public final void hideCursor() {
		if (!cursorHidden) {
			cursorHidden = true;
			cursorVisible = false;
		}
	}

	public final void showCursor() {
		if (cursorHidden) {
			cursorHidden = false;
			cursorVisible = true;
		}
	}

	/**
	 * The following are mouse event listener additions... One needs
	 * to call the add method if he wants to recieve events.  And then when
	 * its destroyed, the remove function will help clean out references so
	 * it can properly be removed.
	 */
	public final void addMouseButtonListener( MouseButtonListener newListen ) {
		// Duplicates, compared with equals, are ignored, so one listener is never notified twice
		// for the same event.
		if ( !mouseButtonListeners.contains( newListen ) ) {
			mouseButtonListeners.addElement  ( newListen );
		}
	}

	public final void removeMouseButtonListener( MouseButtonListener rmListen ) {
		// Removing a listener that was never added has no effect.
		mouseButtonListeners.removeElement( rmListen );
	}

	public final void addMouseDraggedListener( MouseDraggedListener newListen)
	{
		if ( !mouseDraggedListeners.contains( newListen ) ) {
			mouseDraggedListeners.addElement  ( newListen );
		}
	}


	public final void removeMouseDraggedListener( MouseDraggedListener rmListen ) {
		mouseDraggedListeners.removeElement( rmListen );
	}

	public final void addMouseMovedListener	( MouseMovedListener newListen ) {
		if ( !mouseMovedListeners.contains( newListen ) ) {
			mouseMovedListeners.addElement  ( newListen );
		}
	}

	public final void removeMouseMovedListener ( MouseMovedListener rmListen  ) {
		mouseMovedListeners.removeElement( rmListen   );
	}



	/**
	 * Mouse event callbacks from the native library. Button events stop at
	 * the first listener that consumes them; move and drag events update the
	 * stored mouse position and go to every listener.
	 */
	public final boolean mousePressed( int x, int y, int buttonId ) {
		int looper;
		boolean consumed	= false;

		// copy the listeners into the array.
		mouseButtonListeners.toArray( mouseButtonListenerArray );

		// process the event.
		for (	looper = 0;
		looper < mouseButtonListenerArray.length &&
		null != mouseButtonListenerArray[ looper ];
		looper++ ) {
			// The null test in the loop condition relies on Vector.toArray writing null just past
			// the last copied listener when the array is larger, so stale entries left from an
			// earlier, longer list are never reached. Listeners run in registration order, and the
			// first one returning true stops the event.
			if ( mouseButtonListenerArray[ looper ].mousePressed( x, y, buttonId ) ) {
				consumed = true;
				break;
			}
		} // end looper

		return consumed;
	}
	public final boolean mouseReleased( int x, int y, int buttonId ) {
		int		looper;
		boolean	consumed = false;

		// copy the listeners into the array.
		mouseButtonListeners.toArray( mouseButtonListenerArray );


		// process the event.
		for ( looper = 0; looper < mouseButtonListenerArray.length && null != mouseButtonListenerArray[ looper ]; looper++ ) {
			if ( mouseButtonListenerArray[ looper ].mouseReleased( x, y, buttonId ) ) {
				consumed = true;
				break;
			}
		} // end looper

		return consumed;
	}
	public final void mouseMoved( int x, int y, int id )
	{
		// Listeners are called last-registered first. Walking down by index means a listener that
		// removes itself during its callback does not cause the others to be skipped.
		int looper;

		// update our information;
		mouseX = x;
		// The position is stored before any listener runs, so getMouseXPosition and
		// getMouseYPosition already return the new values inside callbacks.
		mouseY = y;

		// process this event
		for (	looper = mouseMovedListeners.size() - 1;
		looper >= 0; looper-- )
		{
			( (MouseMovedListener)mouseMovedListeners.
			elementAt( looper ) ).mouseMoved( x, y, id );
		}
	}
	public final void mouseDragged( int x, int y, int id )
	{
		// Same reverse order as mouseMoved, so a dragged listener can remove itself during its
		// callback without skipping others.
		int looper;

		// update our information;
		mouseX = x;
		mouseY = y;

		// process this event
		for (	looper = mouseDraggedListeners.size() - 1;
		looper >= 0; looper-- )
		{
			( (MouseDraggedListener)mouseDraggedListeners.
			elementAt( looper ) ).mouseDragged( x, y, id );
		}
	}


	/**
	 * texImage???()
	 *
	 * Loads the specified image file as a texture.
	 */
	public final native boolean texImageJPG( String fileName, boolean preServe, int filterSize );
	public final native boolean texImagePNG( String fileName, int texID, boolean preServe, int filterSize );
	public final native boolean texImageTGA( String fileName, int texID, boolean preServe, int filterSize );

	/**
	 * Performs a screenshot on the current render window, and stores
	 * it in the file specified.
	 */
	public final native void	doScreenShot( String fileName, int compressionType );

	/**
	 * Reads the size of a JPG or PNG image file into outputValues.
	 *
	 * @return	false for a null argument, an unsupported file type or a
	 * native failure.
	 */
	private final native boolean getTextureSizeJPG( String fileName, int[] outputValues, int texID );
	private final native boolean getTextureSizePNG( String fileName, int[] outputValues, int texID );
	public final boolean getTextureSize( String fileName, int[] outputValues, int texID )
	{
		// A null file name or output array returns false before any native call.
		if (fileName == null || outputValues == null)
			return false;

		// Extensions are matched ignoring case, e.g. "Sky.PNG" goes to the PNG reader. Only ".jpg"
		// and ".png" are accepted, so "photo.jpeg" returns false without calling native code.
		if (fileName.toLowerCase().endsWith(".jpg"))
			return getTextureSizeJPG(fileName, outputValues, texID);
		else if (fileName.toLowerCase().endsWith(".png")) {
			return getTextureSizePNG(fileName, outputValues, texID);
		}

		return false;
	}

	public final boolean areVertexShadersSupported()
	{
		if (apiUnsupported) {
			return false;
		}
		return natAreVertexShadersSupported();
	}

	public final boolean arePixelShadersSupported()
	{
		if (apiUnsupported) {
			return false;
		}
		return natArePixelShadersSupported();
	}


	/**
	 * Native functions which ask the renderer whether vertex and pixel
	 * shader programs are supported.
	 */
	private final native boolean natAreVertexShadersSupported();
	private final native boolean natArePixelShadersSupported();

	/**
	 * Shader program functions: initializing, binding and unbinding vertex
	 * and pixel programs. They all return false without calling the native
	 * code when the API is unsupported.
	 */
	public final boolean cgInitializeVertexProgram( String profile, boolean maxWorkPossible )
	{
		if (apiUnsupported) {
			return false;
		}
		return natCgInitializeVertexProgram(profile, maxWorkPossible);
	}
	private final native boolean natCgInitializeVertexProgram(	String programName, boolean maxWorkPossible );
	public final boolean cgInitializePixelProgram(	String programName,	boolean maxWorkPossible )
	{
		if (apiUnsupported) {
			return false;
		}
		return natCgInitializePixelProgram(programName, maxWorkPossible );
	}
	private final native boolean natCgInitializePixelProgram(	String programName,	boolean maxWorkPossible );

	public final boolean cgBindVertexProgram(	float[] pvec,
	float i1, float i2,
	float i3, float i4 )
	{
		if (apiUnsupported) {
			return false;
		}
		return natCgBindVertexProgram(pvec, i1, i2, i3, i4);
	}
	private final native boolean natCgBindVertexProgram(	float[] pvec,
	float i1, float i2,
	float i3, float i4 );

	public final boolean cgBindPixelProgram(	float[] pvec,
	int cti,
	float i1, float i2,
	float i3, float i4 )
	{
		if (apiUnsupported) {
			return false;
		}
		return natCgBindPixelProgram(pvec, cti, i1, i2, i3, i4);
	}
	private final native boolean natCgBindPixelProgram(	float[] pvec,
	int cti,
	float i1, float i2,
	float i3, float i4 );

	public final boolean cgUnbindProgram() {
		if (apiUnsupported) {
			return false;
		}
		return natCgUnbindProgram();
	}
	private final native boolean natCgUnbindProgram();

	/**
	 * The following are grouped functions that the game engine will be using to
	 * draw stuff... Made accessable to outside through this base class.
	 */
	public final native boolean isExtensionSupported(String extensionName);
	public final native boolean pointParameterEXT(int pname, float param);
	/**
	 * The array form goes to a separate native method, since JNI names cannot be overloaded.
	 */
	public final boolean pointParameterEXT(int pname, float[] params) { return pointParametervEXT(pname, params); }
	private final native boolean pointParametervEXT(int pname, float[] params);
	public final native boolean activeTextureARB(int cti);
	public final native boolean clientActiveTextureARB(int cti);
	public final native boolean globalAmbientLight(float red, float green, float blue, float alpha);


	/**
	 * The rest are wrappers around the OpenGL functions of the same names.
	 */ 
	public final native void accum	(int op, float value);
	public final native void alphaFunc(int func, float ref);
	public final native void begin(int mode);
	public final native void bindTexture(int target, int texture);
	public final native void bitmap(int width, int height, float xorig, float yorig, float xmove, float ymove, byte[] bitmap);
	public final native void blendFunc(int sfactor, int dfactor);
	public final native void clear(int mask);
	public final native void clearAccum(float red, float green, float blue, float alpha);
	public final native void clearColor(float red, float green, float blue, float alpha);
	public final native void clearDepth(double depth);
	public final native void clearIndex(float c);
	public final native void clearStencil(int s);
	public final native void clipPlane(int plane, double a, double b, double c, double d);
	public final native void texColourBlend(float red, float green, float blue, float alpha);
	public final native void endTexColourBlend();
	/**
	 * The overload is chosen by the Java argument type. OpenGL maps integer colour components so
	 * that only the type's maximum reaches full intensity, so color(1, 1, 1) picks color3i and is
	 * nearly black, while color(1.0f, 1.0f, 1.0f) is white.
	 */
	public final void color(byte red, byte green, byte blue) { color3b(red, green, blue); }
	private final native void color3b(byte red, byte green, byte blue);
	private final native void color3d(double red, double green, double blue);
	private final native void color3f(float red, float green, float blue);
	private final native void color3i(int red, int green, int blue);
	public final void color(double red, double green, double blue) { color3d(red, green, blue); }
	public final void color(float red, float green, float blue) { color3f(red, green, blue); }
	public final void color(int red, int green, int blue) { color3i(red, green, blue); }
	public final void color(short red, short green, short blue) { color3s(red, green, blue); }
	private final native void color3s(short red, short green, short blue);
	public final void color(byte red, byte green, byte blue, byte alpha) { color4b(red, green, blue, alpha); }
	private final native void color4b(byte red, byte green, byte blue, byte alpha);
	public final void color(double red, double green, double blue, double alpha) { color4d(red, green, blue, alpha); }
	private final native void color4d(double red, double green, double blue, double alpha);
	public final void color(float red, float green, float blue, float alpha) { color4f(red, green, blue, alpha); }
	private final native void color4f(float red, float green, float blue, float alpha);
	public final void color(int red, int green, int blue, int alpha) { color4i(red, green, blue, alpha); }
	private final native void color4i(int red, int green, int blue, int alpha);
	public final void color(short red, short green, short blue, short alpha) { color4s(red, green, blue, alpha); }
	private final native void color4s(short red, short green, short blue, short alpha);
	public final native void colorMask(boolean red, boolean green, boolean blue, boolean alpha);
	public final native int genLists(int range);
	public final native void newList(int list, int mode);
	public final native void endList();
	public final native void callList(int list);
	public final native void deleteList(int list);
	public final native void callLists(int n, int type, char[] lists);
	public final native void colorMaterial	(int face, int mode);
	public final native void copyPixels	(int x, int y, int width, int height, int type);
	public final native void copyTexImage(int target, int level, int internalformat, int x, int y, int width, int height, int border);
	public final native void copyTexSubImage(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height);
	public final native void cullFace(int mode);
	public final native void deleteTexture(int texture);
	public final native void depthFunc(int func);
	public final native void depthMask(boolean flag);
	public final native void depthRange(double zNear, double zFar);
	public final native void drawBuffer(int mode);
	public final native void edgeFlag(boolean flag);
	public final native void disable(int cap);
	public final native void enable(int cap);
	// Vertex array functions
	public final native void interleavedArrayPointer(int format, float[] pointer);
	public final native void drawInterleavedElements(int mode, char[] indices);
	public final native void drawPackedInterleavedElements(int mode, int count, boolean eli);
	public final native void enableClientState(int array);
	public final native void disableClientState(int array);
	public final native void vertexFloatPointer(int size, int type, int stride, float[] pointer);
	public final native void vertexIntPointer(int size, int type, int stride, int[] pointer);
	public final native void colorFloatPointer(int size, int type, int stride, float[] pointer);
	public final native void colorIntPointer(int size, int type, int stride, int[] pointer);
	public final native void texCoordPointer(int size, int type, int stride, float[] pointer);
	public final native void normalFloatPointer(int type, int stride, float[] pointer);
	public final native void arrayElement(int index);
	public final native void drawArrays(int mode, int first, int count);
	public final native void drawPackedIntElements(int mode, int count, int type);
	public final native void end();
	/**
	 * The Java type of the index array decides whether the int or char native variant is called.
	 */
	public final void drawElements(int mode, int count, int type, int[] indices) { drawIntElements(mode, count, type, indices); }
	public final void drawElements(int mode, int count, int type, char[] indices) { drawCharElements(mode, count, type, indices); }
	private final native void drawIntElements(int mode, int count, int type, int[] indices);
	private final native void drawCharElements(int mode, int count, int type, char[] indices);
	public final void evalCoord(double u) { evalCoord1d(u); }
	private final native void evalCoord1d(double u);
	public final void evalCoord(float u) { evalCoord1f(u); }
	private final native void evalCoord1f(float u);
	public final void evalCoord(double u, double v) { evalCoord2d(u, v); }
	private final native void evalCoord2d(double u, double v);
	public final void evalCoord(float u, float v) { evalCoord2f(u, v); }
	private final native void evalCoord2f(float u, float v);
	public final void evalMesh(int mode, int i1, int i2) { evalMesh1(mode, i1, i2); }
	private final native void evalMesh1(int mode, int i1, int i2);
	public final void evalMesh(int mode, int i1, int i2, int j1, int j2) { evalMesh2(mode, i1, i2, j1, j2); }
	private final native void evalMesh2(int mode, int i1, int i2, int j1, int j2);
	public final void evalPoint(int i) { evalPoint1(i); }
	private final native void evalPoint1(int i);
	public final void evalPoint(int i, int j) { evalPoint2(i, j); }
	private final native void evalPoint2(int i, int j);
	public final native void feedbackBuffer(int size, int type, float[] buffer);
	public final native void finish();
	public final native void flush();
	public final void fog(int pname, float param) { fogf(pname, param); }
	private final native void fogf(int pname, float param);
	public final void fog(int pname, int param) { fogi(pname, param); }
	private final native void fogi(int pname, int param);
	// 2918 is GL_FOG_COLOR
	public final void fogColour(float red, float green, float blue, float alpha) { fogfv(2918, red, green, blue, alpha); }
	private final native void fogfv( int pname,float red, float green, float blue, float alpha);
	public final void fogColour(int red, int green, int blue, int alpha) { fogiv(2918, red, green, blue, alpha); }
	private final native void fogiv( int pname,int red, int green, int blue, int alpha);
	public final native void frontFace(int mode);
	public final native void frustum(double left, double right, double bottom, double top, double zNear, double zFar);
	public final native int genTextures(int range);
	public final void get(int pname, boolean[] params) { getb(pname, params); }
	private final native void getb(int pname, boolean[] params);
	public final void get(int pname, double[] params) { getd(pname, params); }
	private final native void getd(int pname, double[] params);
	public final void get(int pname, float[] params) { getf(pname, params); }
	private final native void getf(int pname, float[] params);
	public final void get(int pname, int[] params) { geti(pname, params); }
	private final native void geti(int pname, int[] params);
	public final native int getError();
	private final native String glGetString(int name);
	private final native String gluGetString(int name);
	/**
	 * Returns the stored static strings instead of querying the driver each time. Any other name,
	 * or a string never set, gives null.
	 */
	public final String getGLString(int name) {
		switch (name) {
		case 7936: // GL_VENDOR
			return glGetString_VENDOR;
		case 7937: // GL_RENDERER
			return glGetString_RENDERER;
		case 7938: // GL_VERSION
			return glGetString_VERSION;
		case 7939: // GL_EXTENSIONS
			return glGetString_EXTENSIONS;
		default:
			return null;
		}
	}

	/**
	 * Accepts the same two numbers as the GL version and extension queries, and returns the GLU
	 * strings stored for them.
	 */
	public final String getGLUString(int name) {
		switch (name) {
		case 7938:
			return gluGetString_VERSION;
		case 7939:
			return gluGetString_EXTENSIONS;
		default:
			return null;
		}
	}

	public final native void hint(int target, int mode);
	public final void index(double c) { indexd(c); }
	private final native void indexd(double c);
	public final void index(float c) { indexf(c); }
	private final native void indexf(float c);
	public final void index(int c) { indexi(c); }
	private final native void indexi(int c);
	public final void index(short c) { indexs(c); }
	private final native void indexs(short c);
	public final native void indexMask(int mask);
	public final native boolean isEnabled		(int cap);
	public final native boolean isTextureResident(int texture);
	public final void light(int light, int pname, float param) { lightf(light, pname, param); }
	private final native void lightf(int light, int pname, float param);
	public final void light(int light, int pname, int param) { lighti(light, pname, param); }
	private final native void lighti(int light, int pname, int param);
	public final void light(int light, int pname, int[] params) {
		// The array is unpacked into four scalars according to how many values the parameter
		// takes. Unused slots are sent as 0, e.g. a spot direction {0, -1, 0} becomes (0, -1, 0,
		// 0). Arrays that are too short, and unknown names, are silently ignored. A null array
		// throws.
		switch (pname) {
		case 4608: // GL_AMBIENT
		case 4609: // GL_DIFFUSE
		case 4610: // GL_SPECULAR
		case 4611: // GL_POSITION
			if (params.length >= 4) {
				lightiv(light, pname, params[0], params[1], params[2], params[3]);
			}
			break;
		case 4612: // GL_SPOT_DIRECTION
			if (params.length >= 3) {
				lightiv(light, pname, params[0], params[1], params[2], 0);
			}
			break;
		case 4613: // GL_SPOT_EXPONENT
		case 4614: // GL_SPOT_CUTOFF
		case 4615: // GL_CONSTANT_ATTENUATION
		case 4616: // GL_LINEAR_ATTENUATION
		case 4617: // GL_QUADRATIC_ATTENUATION
			if (params.length >= 1) {
				lightiv(light, pname, params[0], 0, 0, 0);
			}
			break;
		default:
		}
	}
	private final native void lightiv(int light, int pname, int param0, int param1, int param2, int param3);
	/**
	 * Same unpacking rules as the int version above.
	 */
	public final void light(int light, int pname, float[] params) {
		switch (pname) {
		case 4608: // GL_AMBIENT
		case 4609: // GL_DIFFUSE
		case 4610: // GL_SPECULAR
		case 4611: // GL_POSITION
			if (params.length >= 4) {
				lightfv(light, pname, params[0], params[1], params[2], params[3]);
			}
			break;
		case 4612: // GL_SPOT_DIRECTION
			if (params.length >= 3) {
				lightfv(light, pname, params[0], params[1], params[2], 0);
			}
			break;
		case 4613: // GL_SPOT_EXPONENT
		case 4614: // GL_SPOT_CUTOFF
		case 4615: // GL_CONSTANT_ATTENUATION
		case 4616: // GL_LINEAR_ATTENUATION
		case 4617: // GL_QUADRATIC_ATTENUATION
			if (params.length >= 1) {
				lightfv(light, pname, params[0], 0, 0, 0);
			}
			break;
		default:
		}
	}
	private final native void lightfv(int light, int pname, float param0, float param1, float param2, float param3);
	public final void lightModel(int pname, int param) { lightModeli(pname, param); }
	private final native void lightModeli(int pname, int param);
	public final void lightModel(int pname, float param) { lightModelf(pname, param); }
	private final native void lightModelf(int pname, float param);
	public final void lightModel(int pname, int[] params) {
		// All three accepted names forward the whole array unchanged, and any other name is
		// ignored.
		switch (pname) {
		case 2897: // GL_LIGHT_MODEL_LOCAL_VIEWER
		case 2898: // GL_LIGHT_MODEL_TWO_SIDE
			lightModeliv(pname, params);
			break;
		case 2899: // GL_LIGHT_MODEL_AMBIENT
			lightModeliv(pname, params);
			break;
		default:
		}
	}
	private final native void lightModeliv(int pname, int[] params);
	public final void lightModel(int pname, float[] params) {
		switch (pname) {
		case 2897: // GL_LIGHT_MODEL_LOCAL_VIEWER
		case 2898: // GL_LIGHT_MODEL_TWO_SIDE
			lightModelfv(pname, params);
			break;
		case 2899: // GL_LIGHT_MODEL_AMBIENT
			lightModelfv(pname, params);
			break;
		default:
		}
	}
	private final native void lightModelfv(int pname, float[] params);
	public final native void lineStipple(int factor, short pattern);
	public final native void lineWidth(float width);
	public final native void listBase(int base);
	public final native void loadIdentity();
	/**
	 * loadMatrix only accepts arrays of exactly 16 elements, while multMatrix accepts 16 or more.
	 * Shorter arrays are dropped silently in both, and a null array throws.
	 */
	public final void loadMatrix(double[] m) { if (m.length == 16) loadMatrixd(m); }
	private final native void loadMatrixd(double[] m);
	public final void loadMatrix(float[] m) { if (m.length == 16) loadMatrixf(m); }
	public final native void loadMatrixf(float[] m);
	public final native void loadName(int name);
	public final native void logicOp(int opcode);
	public final void mapGrid1(int un, double u1, double u2) { mapGrid1d(un, u1, u2); }
	private final native void mapGrid1d(int un, double u1, double u2);
	public final void mapGrid1(int un, float u1, float u2) { mapGrid1f(un, u1, u2); }
	private final native void mapGrid1f(int un, float u1, float u2);
	public final void mapGrid2(int un, double u1, double u2, int vn, double v1, double v2) { mapGrid2d(un, u1, u2, vn, v1, v2); }
	private final native void mapGrid2d(int un, double u1, double u2, int vn, double v1, double v2);
	public final void mapGrid2(int un, float u1, float u2, int vn, float v1, float v2) { mapGrid2f(un, u1, u2, vn, v1, v2); }
	private final native void mapGrid2f(int un, float u1, float u2, int vn, float v1, float v2);
	public final void material(int face, int pname, float param) { materialf(face, pname, param); }
	private final native void materialf(int face, int pname, float param);
	public final void material(int face, int pname, int param) { materiali(face, pname, param); }
	private final native void materiali(int face, int pname, int param);
	public final void material(int face, int pname, int[] params) {
		// Colour parameters need 4 values, shininess needs 1 and colour indexes need 3. Shorter
		// arrays and unknown names are silently ignored.
		switch (pname) {
		case 4608: // GL_AMBIENT
		case 4609: // GL_DIFFUSE
		case 4610: // GL_SPECULAR
		case 5632: // GL_EMISSION
		case 5634: // GL_AMBIENT_AND_DIFFUSE
			if (params.length >= 4) {
				materialiv(face, pname, params[0], params[1], params[2], params[3]);
			}
			break;
		case 5633: // GL_SHININESS
			if (params.length >= 1) {
				materialiv(face, pname, params[0], 0, 0, 0);
			}
			break;
		case 5635: // GL_COLOR_INDEXES
			if (params.length >= 3) {
				materialiv(face, pname, params[0], params[1], params[2], 0);
			}
			break;
		default:
		}
	}
	private final native void materialiv(int face, int pname, int param0, int param1, int param2, int param3);
	public final void material(int face, int pname, float[] params) {
		switch (pname) {
		case 4608: // GL_AMBIENT
		case 4609: // GL_DIFFUSE
		case 4610: // GL_SPECULAR
		case 5632: // GL_EMISSION
		case 5634: // GL_AMBIENT_AND_DIFFUSE
			if (params.length >= 4) {
				materialfv(face, pname, params[0], params[1], params[2], params[3]);
			}
			break;
		case 5633: // GL_SHININESS
			if (params.length >= 1) {
				materialfv(face, pname, params[0], 0, 0, 0);
			}
			break;
		case 5635: // GL_COLOR_INDEXES
			if (params.length >= 3) {
				materialfv(face, pname, params[0], params[1], params[2], 0);
			}
			break;
		default:
		}
	}
	private final native void materialfv(int face, int pname, float param0, float param1, float param2, float param3);
	public final native void matrixMode(int mode);
	public final void multMatrix(double[] m) { if (m.length >= 16) multMatrixd(m); }
	private final native void multMatrixd(double[] m);
	public final void multMatrix(float[] m) { if (m.length >= 16) multMatrixf(m); }
	private final native void multMatrixf(float[] m);
	public final void normal(byte nx, byte ny, byte nz) { normal3b(nx, ny, nz); }
	private final native void normal3b(byte nx, byte ny, byte nz);
	public final void normal(double nx, double ny, double nz) { normal3d(nx, ny, nz); }
	private final native void normal3d(double nx, double ny, double nz);
	public final void normal(float nx, float ny, float nz) { normal3f(nx, ny, nz); }
	private final native void normal3f(float nx, float ny, float nz);
	public final void normal(short nx, short ny, short nz) { normal3s(nx, ny, nz); }
	private final native void normal3s(short nx, short ny, short nz);
	public final void normal(int nx, int ny, int nz) { normal3i(nx, ny, nz); }
	private final native void normal3i(int nx, int ny, int nz);
	public final native void ortho(double left, double right, double bottom, double top, double zNear, double zFar);
	public final native void passThrough(float token);
	public final void pixelStore(int pname, int param) { pixelStorei(pname, param); }
	private final native void pixelStorei(int pname, int param);
	public final void pixelStore(int pname, float param) { pixelStoref(pname, param); }
	private final native void pixelStoref(int pname, float param);
	public final native void pointSize	(float size);
	public final native void polygonMode(int face, int mode);
	public final native void polygonOffset(float factor, float units);
	public final native void pushAttrib(int mask);
	public final native void popAttrib();
	public final native void pushMatrix();
	public final native void popMatrix();
	public final native void pushName(int name);
	public final native void popName();
	public final native void prioritizeTexture(int texture, float priority);
	public final void rasterPos(double x, double y) { rasterPos2d(x, y); }
	private final native void rasterPos2d(double x, double y);
	public final void rasterPos(float x, float y) { rasterPos2f(x, y); }
	private final native void rasterPos2f(float x, float y);
	public final void rasterPos(int x, int y) { rasterPos2i(x, y); }
	private final native void rasterPos2i(int x, int y);
	public final void rasterPos(short x, short y) { rasterPos2s(x, y); }
	private final native void rasterPos2s(short x, short y);
	public final void rasterPos(double x, double y, double z) { rasterPos3d(x, y, z); }
	private final native void rasterPos3d(double x, double y, double z);
	public final void rasterPos(float x, float y, float z) { rasterPos3f(x, y, z); }
	private final native void rasterPos3f(float x, float y, float z);
	public final void rasterPos(int x, int y, int z) { rasterPos3i(x, y, z); }
	private final native void rasterPos3i(int x, int y, int z);
	public final void rasterPos(short x, short y, short z) { rasterPos3s(x, y, z); }
	private final native void rasterPos3s(short x, short y, short z);
	public final native void readBuffer(int mode);
	public final native void readPixel(int x, int y, int[] pixels);
	public final void rect(double x1, double y1, double x2, double y2) { rectd(x1, y1, x2, y2); }
	private final native void rectd(double x1, double y1, double x2, double y2);
	public final void rect(float x1, float y1, float x2, float y2) { rectf(x1, y1, x2, y2); }
	private final native void rectf(float x1, float y1, float x2, float y2);
	public final void rect(int x1, int y1, int x2, int y2) { recti(x1, y1, x2, y2); }
	private final native void recti(int x1, int y1, int x2, int y2);
	public final native int renderMode(int mode);
	public final void rotate(double angle, double x, double y, double z) { rotated(angle, x, y, z); }
	private final native void rotated(double angle, double x, double y, double z);
	public final void rotate(float angle, float x, float y, float z) { rotatef(angle, x, y, z); }
	private final native void rotatef(float angle, float x, float y, float z);
	public final void scale(double x, double y, double z) { scaled(x, y, z); }
	private final native void scaled(double x, double y, double z);
	public final void scale(float x, float y, float z) { scalef(x, y, z); }
	private final native void scalef(float x, float y, float z);
	public final native void scissor(int x, int y, int width, int height);
	public final native void shadeModel(int mode);
	public final native void stencilFunc(int func, int ref, int mask);
	public final native void stencilMask(int mask);
	public final native void stencilOp(int fail, int zfail, int zpass);
	public final void texCoord(double s) { texCoord1d(s); }
	private final native void texCoord1d(double s);
	public final void texCoord(float s) { texCoord1f(s); }
	private final native void texCoord1f(float s);
	public final void texCoord(int s) { texCoord1i(s); }
	private final native void texCoord1i(int s);
	public final void texCoord(short s) { texCoord1s(s); }
	private final native void texCoord1s(short s);
	public final void texCoord(double s, double t) { texCoord2d(s, t); }
	private final native void texCoord2d(double s, double t);
	public final void texCoord(float s, float t) { texCoord2f(s, t); }
	private final native void texCoord2f(float s, float t);
	public final void texCoord(int s, int t) { texCoord2i(s, t); }
	private final native void texCoord2i(int s, int t);
	public final void texCoord(short s, short t) { texCoord2s(s, t); }
	private final native void texCoord2s(short s, short t);
	public final void texCoord(double s, double t, double r) { texCoord3d(s, t, r); }
	private final native void texCoord3d(double s, double t, double r);
	public final void texCoord(float s, float t, float r) { texCoord3f(s, t, r); }
	private final native void texCoord3f(float s, float t, float r);
	public final void texCoord(int s, int t, int r) { texCoord3i(s, t, r); }
	private final native void texCoord3i(int s, int t, int r);
	public final void texCoord(short s, short t, short r) { texCoord3s(s, t, r); }
	private final native void texCoord3s(short s, short t, short r);
	public final void texCoord(double s, double t, double r, double q) { texCoord4d(s, t, r, q); }
	private final native void texCoord4d(double s, double t, double r, double q);
	public final void texCoord(float s, float t, float r, float q) { texCoord4f(s, t, r, q); }
	private final native void texCoord4f(float s, float t, float r, float q);
	public final void texCoord(int s, int t, int r, int q) { texCoord4i(s, t, r, q); }
	private final native void texCoord4i(int s, int t, int r, int q);
	public final void texCoord(short s, short t, short r, short q) { texCoord4s(s, t, r, q); }
	private final native void texCoord4s(short s, short t, short r, short q);
	private final native void texEnvf( int target,int pname,float param);
	private final native void texEnvi( int target,int pname,int param);
	private final native void texEnviv( int target,int pname,int param0,int param1,int param2,int param3);
	private final native void texEnvfv( int target,int pname,float param0,float param1,float param2,float param3);
	public final void texEnv(int target, int pname, float param) { texEnvf(target, pname, param); }
	public final void texEnv(int target, int pname, int param) { texEnvi(target, pname, param); }
	public final void texEnv(int target, int pname, int param0, int param1, int param2, int param3) { texEnviv(target, pname, param0, param1, param2, param3); }
	public final void texEnv(int target, int pname, float param0, float param1, float param2, float param3) { texEnvfv(target, pname, param0, param1, param2, param3); }
	private final native void texGend(int coord, int pname, double param);
	private final native void texGenf(int coord, int pname, float param);
	private final native void texGeni(int coord, int pname, int param);
	private final native void texGenfv(int coord, int pname, float[] params);
	public final void texGen(int coord, int pname, double param) { texGend(coord, pname, param); }
	public final void texGen(int coord, int pname, float param) { texGenf(coord, pname, param); }
	public final void texGen(int coord, int pname, int param) { texGeni(coord, pname, param); }
	public final void texGen(int coord, int pname, float[] params) { texGenfv(coord, pname, params); }
	public final void texImage(int target, int level, int internalformat, int width, int height, int depth, int border, byte[] pixels) { texImage1D(target, level, internalformat, width, height, depth, border, pixels); }
	private final native void texImage1D(int target, int level, int internalformat, int width, int height, int depth, int border, byte[] pixels);
	public final void texImage(int target, int level, int internalformat, int width, int height, int depth, int border, int format, int[] pixels) { texImage2Db(target, level, internalformat, width, height, depth, border, format, pixels); }
	public final void texImage(int target, int level, int internalformat, int width, int height, int depth, int border, int format, short[] pixels) { texImage2Dc(target, level, internalformat, width, height, depth, border, format, pixels); }
	private final native void texImage2Db(int target, int level, int internalformat, int width, int height, int depth, int border, int format, int[] pixels);
	private final native void texImage2Dc(int target, int level, int internalformat, int width, int height, int depth, int border, int format, short[] pixels);
	public final native void   texImage(int target, int level, int internalformat, int width, int height, int depth,  int border, int format, byte[] pixels);
	public final native void   texSubImage(int target, int level, int xoffset, int yoffset, int zoffset, int width, int height, int format, int[] pixels);
	public final void texSubImage(int target, int level, int xoffset, int yoffset, int zoffset, int width, int height, int format, byte[] pixels) { texSubImageByte(target, level, xoffset, yoffset, zoffset, width, height, format, pixels); }
	private final native void texSubImageByte(int target, int level, int xoffset, int yoffset, int zoffset, int width, int height, int format, byte[] pixels);
	public final void texParameter(int target, int pname, float param) { texParameterf(target, pname, param); }
	private final native void texParameterf(int target, int pname, float param);
	public final void texParameter(int target, int pname, int param) { texParameteri(target, pname, param); }
	private final native void texParameteri(int target, int pname, int param);
	public final void translate(double x, double y, double z) { translated(x, y, z); }
	private final native void translated(double x, double y, double z);
	public final void translate(float x, float y, float z) { translatef(x, y, z); }
	private final native void translatef(float x, float y, float z);
	public final void vertex(double x, double y) { vertex2d(x, y); }
	private final native void vertex2d(double x, double y);
	public final void vertex(float x, float y) { vertex2f(x, y); }
	private final native void vertex2f(float x, float y);
	public final void vertex(int x, int y) { vertex2i(x, y); }
	private final native void vertex2i(int x, int y);
	public final void vertex(short x, short y) { vertex2s(x, y); }
	private final native void vertex2s(short x, short y);
	public final void vertex(double x, double y, double z) { vertex3d(x, y, z); }
	private final native void vertex3d(double x, double y, double z);
	public final void vertex(float x, float y, float z) { vertex3f(x, y, z); }
	private final native void vertex3f(float x, float y, float z);
	public final void vertex(int x, int y, int z) { vertex3i(x, y, z); }
	private final native void vertex3i(int x, int y, int z);
	public final void vertex(short x, short y, short z) { vertex3s(x, y, z); }
	private final native void vertex3s(short x, short y, short z);
	public final void vertex(double x, double y, double z, double w) { vertex4d(x, y, z, w); }
	private final native void vertex4d(double x, double y, double z, double w);
	public final void vertex(float x, float y, float z, float w) { vertex4f(x, y, z, w); }
	private final native void vertex4f(float x, float y, float z, float w);
	public final void vertex(int x, int y, int z, int w) { vertex4i(x, y, z, w); }
	private final native void vertex4i(int x, int y, int z, int w);
	public final void vertex(short x, short y, short z, short w) { vertex4s(x, y, z, w); }
	private final native void vertex4s(short x, short y, short z, short w);
	public final native void viewport(int x, int y, int width, int height);
	// GLU functions
	public final native void lookAt(double eyeX, double eyeY, double eyeZ, double atX, double atY, double atZ, double upX, double upY, double upZ);
	public final native void ortho2D(double left, double right, double bottom, double top);
	public final native void perspective(double fovy, double aspect, double zNear, double zFar);
	public final native void pickMatrix(double x, double y, double width, double height, int[] viewport);
	public final native int project(double objX, double objY, double objZ, double[] model, double[] proj, int[] view, double[] win_pos);
	public final native int unProject(double winX, double winY, double winZ, double[] model, double[] proj, int[] view, double[] obj_pos);
	public final native String errorString(int error);
	public final native int scaleImage(int format, int widthin, int heightin, int typein, Object datain, int widthout, int heightout, int typeout, Object dataout);
	public final native int build1DMipmaps(int target, int components, int width, int format, int type, Object data);
	public final native int build2DMipmaps(int target, int components, int width, int height, int format, int type, Object data);



	
	// Test entry point: loads the OpenGL library and prints the driver count.
	public static final void main(String[] args) {
		System.out.println("DmglWindow: starting main" );

		try	{
			// Passes no window listener, so window callbacks are ignored in this test.
			DmglWindowOGL ogl = new DmglWindowOGL("OpenGL", null );
			System.out.println("DmglWindow: driver count = " + ogl.getDriverCount () );
		}
		catch(Exception e) {
			System.out.println("DmglWindow: error openning DMglWindow");
			e.printStackTrace();
		}

		System.out.println("DmglWindow: finished" );
	}
}
