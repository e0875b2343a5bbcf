/*
 * Loads a native rendering library and exposes it as one Java object that opens a window, draws
 * with GL-style calls and reports input. The constructor turns the requested API name and the
 * operating system into an internal code, passes a matching value to RenderApi, and loads and
 * version-checks the native library once per process. After init creates the native window, most
 * methods are thin native calls. Overloaded Java methods pick a separately named native by
 * argument type, and some array-taking ones first check lengths. Mouse position, cursor textures
 * and listener lists live on the Java side, and native callbacks for window and mouse events are
 * sent on to the registered listeners.
 */
package muse.jni.dmgl;

import java.awt.Canvas;
import java.io.File;
import java.util.Vector;

import muse.texture.RenderApi;
import muse.util.DebugLog;

/**
 * Wraps native library calls into a single object that has access to native code.
 * The DmglLibrary must be loaded and version checked before window calls can be made.
 * Instances of DmglWindowDX7 are used to access functions that deal with Windows API calls.
 *
 */
public final class DmglWindowDX7 implements DmglWindow
{
	/** true if the native library has been loaded, false otherwise */
	static boolean libLoaded = false;
	/** used for UI callbacks */
	static DmglWindowDX7 dmglWindowObj;

	/** Used for keyGets. mode to return raw data */
	public final static int RAW_KEY_MODE = 0;
	/** Used for keyGets. mode to return ASCII data*/
	public final static int TEXT_KEY_MODE = 1;


	/**
	 * Static strings that getGLString and getGLUString return instead of asking the native layer
	 * on each call; being static, they are shared by every instance.
	 */
	static String glGetString_VENDOR;
	static String glGetString_RENDERER;
	static String glGetString_VERSION;
	static String glGetString_EXTENSIONS;
	static String gluGetString_VERSION;
	static String gluGetString_EXTENSIONS;

	/**
	 * Whether the display window was successfully inited.
	 */
	boolean isInitialized;
	/**
	 * Listener lists start with room for two entries and grow as needed; the add methods keep each
	 * listener instance at most once.
	 */
	private Vector mouseButtonListeners = new Vector(2);
	private Vector mouseDraggedListeners = new Vector(2);
	private Vector mouseMovedListeners = new Vector(2);
	
	/**
	 * Scratch array reused by mousePressed and mouseReleased. When there are fewer than 40 button
	 * listeners, Vector.toArray copies them in and writes null just after the last one, which is
	 * where the dispatch loops stop; with exactly 40 the loops stop at the array length.
	 */
	private MouseButtonListener mouseButtonListenerArray[] = new MouseButtonListener[40];
	
	public int renderContext = 0;
	
	/**
	 * Moves together with cursorVisible in hideCursor and showCursor, so repeated hide or show
	 * calls change nothing.
	 */
	private boolean cursorHidden = false;

	/** used for UI callbacks */
	private WindowListener windowListener = null;

	/**
	 * Internal codes that choose the library file in loadLibrary. They differ from the values
	 * handed to RenderApi.setApi: for example DX8 is code 3 here but RenderApi value 4, and DX9 is
	 * code 5 but RenderApi value 8.
	 */
	private final static int API_OPENGL_LINUX = 1;
	private final static int API_OPENGL_WIN32 = 2;
	private final static int API_DX8_WIN32 = 3;
	private final static int API_DX7_WIN32 = 4;
	private final static int API_DX9_WIN32 = 5;

	/**
	 * Load the library and fill in the data
	 */
	public DmglWindowDX7(String apiName, WindowListener windowListener)
	throws DmglNativeException
	{
		// Stays -1 when no OS and API pair below matches, for example "DX8" on Linux. loadLibrary
		// then throws an invalid API exception, unless the library is already loaded or the VM is
		// gcj.
		int api;
		DebugLog.debugPrint("DmglWindowDX7: initializing with 3D API = " + apiName);
		// Only the first window constructed becomes the static callback target. Later instances
		// leave it alone until destroy clears it.
		if(dmglWindowObj == null){
			dmglWindowObj = this;
		}
		this.windowListener = windowListener;
		// The OS name is lowercased so the "wind" and "lin" prefix tests match any capitalisation;
		// the API name is compared with equalsIgnoreCase.
		String os = System.getProperty("os.name").toLowerCase();
		DebugLog.debugPrint("DmglWindowDX7: Current OS is : " + os);

		api = -1;

		// Both OpenGL branches set RenderApi 1 and leave RenderApi.checked as it is. Only the
		// DirectX branches reset checked to false.
		if( os.startsWith("wind") && apiName.equalsIgnoreCase("OpenGL") )
		{
			api = API_OPENGL_WIN32;
			RenderApi.setApi(1);
		}
		else if( os.startsWith("wind") && apiName.equalsIgnoreCase("DX8") )
		{
			api = API_DX8_WIN32;
			RenderApi.setApi(4);
			RenderApi.checked = false;
		}
		else if( os.startsWith("wind") && apiName.equalsIgnoreCase("DX9") )
		{
			api = API_DX9_WIN32;
			RenderApi.setApi(8);
			RenderApi.checked = false;
		}
		else if( os.startsWith("wind") && apiName.equalsIgnoreCase("DX7") )
		{
			api = API_DX7_WIN32;
			RenderApi.setApi(2);
			RenderApi.checked = false;
		}
		else if( os.startsWith("lin") && apiName.equalsIgnoreCase("OpenGL") )
		{
			api = API_OPENGL_LINUX;
			RenderApi.setApi(1);
		}

		// When the VM name contains "gcj", no library is loaded and libLoaded is forced to true,
		// so the version check in loadLibrary is skipped as well.
		if( System.getProperty("java.vm.name").indexOf("gcj") != -1 )
		{
			System.out.println("DmglWindowDX7: running under gcj...");

			libLoaded = true;
		}
		else
		{
			// Does nothing when libLoaded is already true. A second window asking for a different
			// API therefore keeps using the library loaded first.
			loadLibrary(api);
		}
	}

	/**
	 * Loads the native library and checks its version. If it fails will throw a DmglNativeException.
	 */
	private final void loadLibrary(int api)
	throws DmglNativeException
	{
		// libLoaded is static, so the search, load and version check run at most once per class
		// loader, however many windows are built.
		if( libLoaded == false )
		{
			// try to load the library directly off the disk
			String dmglLoc = "";
			String lib = "";
			System.getProperty("os.name");
			String userDir = System.getProperty("user.dir");

			// Adds a trailing separator so that plain concatenation gives a valid path. For
			// example, a user.dir of "C:\game" becomes "C:\game\", then "C:\game\lib/dmdx7.dll"
			// for DX7.
			if( !userDir.endsWith(File.separator) ) userDir = userDir + File.separator;

			// Each API has two candidate files under the working directory: one in lib/, checked
			// first, and one in muse/jni/dmgl/.
			switch( api )
			{
				case API_OPENGL_LINUX:
					dmglLoc = new String(userDir + "muse/jni/dmgl/libdmgl.so");
					lib = new String(userDir + "/lib/libdmgl.so");
					break;
				case API_OPENGL_WIN32:
					dmglLoc = new String(userDir + "muse/jni/dmgl/dmgl.dll");
					lib = new String(userDir + "lib/dmgl.dll");
					break;
				case API_DX8_WIN32:
					dmglLoc = new String(userDir + "muse/jni/dmgl/dmdx8.dll");
					lib = new String(userDir + "lib/dmdx8.dll");
					break;
				case API_DX7_WIN32:
					dmglLoc = new String(userDir + "muse/jni/dmgl/dmdx7.dll");
					lib = new String(userDir + "lib/dmdx7.dll");
					break;
				case API_DX9_WIN32:
					dmglLoc = new String(userDir + "muse/jni/dmgl/dmdx9.dll");
					lib = new String(userDir + "lib/dmdx9.dll");
					break;
				default:
					// Reached when api is -1, that is, when the constructor found no OS and API
					// match.
					throw new DmglNativeException("DmglWindow[loadLib]: Invalid 3D API specified = " + api);
			}

			// Only one of the two files is tried. If lib/ holds the file, System.load uses it;
			// otherwise it loads the muse/jni/dmgl/ path without checking that it exists, and any
			// failure ends in the catch below.
			boolean jarVer = (new File(lib)).exists();
			try
			{
				if( jarVer == true )
				{
					// System.load needs an absolute path; both candidates are built on user.dir.
					System.load(lib);
				}
				else
				{
					System.load(dmglLoc);
				}

				// Set only after System.load returns, so a failed load leaves the flag false and a
				// later constructor tries again.
				libLoaded = true;
			}
			catch ( UnsatisfiedLinkError e )
			{
				// Every api value reaching this handler is one of the five cases below, because
				// the default case already threw. So each link error is logged and then rethrown
				// as a DmglNativeException with a hint for that platform.
				System.out.println("DmglWindow: Link Error = " + e.getMessage());
				if( jarVer == true )
				{
					System.out.println("DmglWIndow: unable to load JAR dmgl.dll from: " + lib);
				}
				else
				{
					System.out.println("DmglWIndow: unable to load dmgl.dll from: " + dmglLoc);
				}
				e.printStackTrace();

				String linkError = "Couldn't load the dmgl library.";

				switch( api )
				{
					case API_OPENGL_LINUX:
						throw new DmglNativeException(linkError +  ": Try adding an entry to your " +
							"LD_LIBRARY_PATH that points to where jogl.so resides.");
					case API_OPENGL_WIN32:
						throw new DmglNativeException(linkError + ": Try putting dmgl.dll in a directory in your PATH.\n" +
							" Or adding an entry to your path that points to where you put the dll");
					case API_DX8_WIN32:
						throw new DmglNativeException(linkError + ": Try putting dmdx8.dll in a directory in your PATH.\n" +
							" Or adding an entry to your path that points to where you put the dll");
					case API_DX7_WIN32:
							throw new DmglNativeException(linkError + ": Try putting dmdx7.dll in a directory in your PATH.\n" +
								" Or adding an entry to your path that points to where you put the dll");
					case API_DX9_WIN32:
						throw new DmglNativeException(linkError + ": Try putting dmdx9.dll in a directory in your PATH.\n" +
							" Or adding an entry to your path that points to where you put the dll");
				}
			}

			//dmgl.dll information
			if( getLibraryVersion() != getDmglVersion() )
			{
				// The native float version must equal getDmglVersion exactly, or the load fails.
				// libLoaded is already true at this point, so a later constructor skips both
				// loading and this check.
				System.out.println("dmgl: Wrong version of the dmgl.dll is being used!  Can not start DmglWindow");
				System.out.println("dmgl: Native Library Version: " + getLibraryVersion());
				System.out.println("dmgl: dmgl java Version: " + getDmglVersion());

				throw new DmglNativeException ("Invalid native library version.  Make sure you have the correct dmgl.dll file");
			}

			// Printed only on the path that actually loaded the library; the gcj and
			// already-loaded paths stay silent.
			System.out.println("DmglWindow: Running Dmgl version : " + getDmglVersion());
		}
	}

	/**
	 * Used for logging messages from the native layer.
	 * @param message message to output.
	 */
	public final void logNativeMessage(String message)
	{
		// Called from the native layer; adding the prefix keeps native output apart from Java
		// output in the debug log.
		DebugLog.debugPrint("[NATIVE]->" + message);
	}

	/**
	 * Initializes the native 3D Library for this window environment - all other window calls
	 * are not available until this is called
	 */
	public final boolean init(Canvas canvas, int width, int height, int depth, boolean fullscreen, String title, String renderer, int bitsPerPixel )
	throws DmglNativeException
	{
		System.out.println("DmglWindow[init]: Doing init() icon=" + title);
		// Returns the native result of creating the window; the other window and drawing calls
		// depend on this having succeeded.
		return init3D(canvas, width, height, depth, fullscreen, title, renderer, bitsPerPixel);
	}

	public final native void setLightmapArray(boolean value);

	/** Creates the native window */
	private final native boolean init3D(Canvas canvas, int width, int height, int depth, boolean fullscreen, String title, String renderer, int bitsPerPixel);

	/**
	 * Pumps windows messages, this function needs to be called from
	 * the main event loop.
	 */
	public final native void doMessageLoop();

	/**
	 * Returns the status of the window.
	 *
	 * @return true    - the window has been initialized, and is ready for use
	 *         false - the window is either not initialized, or has been
	 *               deleted.
	 */
	public final native boolean isInitialized();

	/**
	 * Gets a handle to the window
	 */
	public final native int getWindowHandle();

	public final native void makeCurrent(boolean bSet);


	final public native void deleteContext();

	/**
	 * This function deletes and frees up all OpenGL and graphics
	 * memory.
	 */
	public final void destroy()
	{
		// The native context is released first, and only then is the static callback reference
		// cleared.
		deleteContext();

		// Clearing the static reference, when it is this window, lets the next constructed window
		// become the callback target. libLoaded stays true, so the library is not loaded again.
		if (dmglWindowObj == this) dmglWindowObj = null;
	}


	/** Change gamma */
	public final native boolean setGamma(float red, float green, float blue);
	/** return a unique index of the window. Only one window can exist
	 * at a time, so this will always return 0 */
	public final int getIndex(){return 0;}
	/**
	 * Does nothing in this class.
	 */
	public void setReflection(boolean value){}
	/** get the color depth of the display in bits per pixel */
	public final native int getColourDepth();
	/** close the window */
	public final native void closeWindow();
	/** returns the width of the display window */
	public final native int getWindowWidth();
	/** returns the height of the display window */
	public final native int getWindowHeight();
	/** returns the maximum texture size supported by the
	 * current API in pixels */
	public final native int getMaximumTextureSize();
	/** returns the minimum texture size supported by the
	 * 	current API in pixels */
	public final native int getMinimumTextureSize();

	/** get the current frame width **/
	public final native int getCanvasWidth();

	/** get the current frame height **/
	public final native int getCanvasHeight();


	/** returns the aspect ratio as an int */
	public final int getAspect()
	{
		// Integer division, so the fraction is dropped: 800x600 gives 1, 600x800 gives 0, and
		// 1920x800 gives 2. A height of 0 returns 0 and avoids an ArithmeticException.
		return getWindowHeight() != 0 ? getWindowWidth() / getWindowHeight() : 0;
	}

	/**
	 * Always true; nothing else is checked.
	 */
	public final boolean use(){return true;}

	//render context

	/** called at the start of every frame. Returns true if
	 * successfull, false otherwise */
	public final native boolean beginFrame();

	/** called at the end of every frame. Returns true if
	 * successful, false otherwise */
	public final native boolean endFrame();


	//dmgl.dll information

	/** gets the version of the dmgl.dll file */
	public final native float getLibraryVersion();

	/** gets the version of the dmgl.dll java file*/
	public final float getDmglVersion()
	{
		// Exact value compared with getLibraryVersion in loadLibrary; the native library must
		// report the same float.
		return 0.3f;
	}

	//driver information

	/** gets the number of available drivers */
	public final native int getDriverCount();


	/** gets the name of the driver given the index.
	 * The first driver is index 0. */
	public final native String getDriverName(int index);

	/** is the driver in fullscreen only mode? true if so, false otherwise */
	public final native boolean isFullscreenOnly();

	/** unloads the currently loaded driver and prepares another one
	 * for use - All native resources are destroyed. */
	public final native void unloadDriver();

	/** is the driver valid? true if so false otherwise */
	public final native boolean isDriverValid(int index);


	//keyboard and mouse input

	/** gets the key currently pressed. Completely asynchronous, because
	 * no event handling is done in this mode */
	public final native int getKey();

	/** sets the processing mode to either raw data, or a complete ASCII translation */
	public final native void setKeyMode(int value);

	/** finds out the state of the keyboard key given the key's index */
	public final native boolean getKeyState(int key);

	/** sets the key repeat for the given key and toggles it on and off.
	* state means it is on, false means it is off
	*/
	public final native boolean setKeyRepeat(int key, boolean value);

	public final native void setFrameTitle(String title);


	//window manipulation

	/** minimizes the window */
	public final native void minimizeWindow();

	/** shows the window */
	public final native void showWindow();

	/** sets the bounds for the window */
	public final native void setBounds(int x, int y, int width, int height);

	/** sets the location of the window */
	public final native void setLocation(int x, int y);

	/** sets the size of the window */
	public final native void setSize(int width, int height);

	/** gets the maximum width of the window */
	public final native int getMaximumWidth();

	/** gets the maximum height of the window */
	public final native int getMaximumHeight();

	/** callback from native layer that lets caller know the window was resized */
	public final void windowResized()
	{
		// Each window callback checks for null first, because main and displayNativePrompt build
		// windows with no listener.
		if( windowListener != null ) windowListener.windowResized();
	}

	/** callback from native layer that lets caller know the window is being restored */
	public final void windowRestored()
	{
		if( windowListener != null ) windowListener.windowRestored();
	}

	/** callback from native layer that lets caller know the window is going away */
	public final void windowClosing()
	{
		if( windowListener != null ) windowListener.windowClosing();
	}

	/** callback from native layer that lets caller know the window is being minimized */
	public final void windowMinimized()
	{
		if( windowListener != null ) windowListener.windowMinimized();
	}


	//mouse manipulation

	/** show the Operating System cursor */
	public final native void showSystemCursor(boolean value);

	private final native void natSetOSCursor(String fileName);

	public final void setOSCursor(String cursor)
	{
		// Builds the relative path muse/renderer/cursors/<cursor> with the platform separator.
		// Unlike loadLibrary, it does not prefix user.dir.
		natSetOSCursor("muse"+File.separator+"renderer"+File.separator + "cursors" + File.separator + cursor);
	}

	private final native void jniSetMousePosition(int x, int y);

	private final native void jniMouseInit();

	public final native void lockPointer(boolean lock);

	/**
	 * The native result comes back as a long.
	 */
	public final native long getMouseButtonKey();

	public final native int getStencilBufferSize();

	public final native int getDepthBufferSize();

	/**
	 * After a normal construction libLoaded is true, so this shows the prompt through the static
	 * callback window, or through this one if none is set, and returns true.
	 */
	public final boolean displayNativePrompt(String title, String message)
	{
		// When the library is loaded, the prompt goes through the static callback instance, or
		// through this one when none is registered.
		if( DmglWindowDX7.libLoaded )
		{
			(dmglWindowObj != null ? dmglWindowObj : this).navDisplayNativePrompt(title, message);
			return true;
		}

		// Otherwise it builds an OpenGL window with no listener, which runs the load path and can
		// throw, makes it the static instance, prompts through it, and returns false. The int from
		// the native prompt is ignored on both paths.
		dmglWindowObj = new DmglWindowDX7("OpenGL",  null);
		dmglWindowObj.navDisplayNativePrompt(title, message);

		return false;
	}

	private final native int navDisplayNativePrompt(String title, String message);

	/**
	 * Starts true, so updateMouseCursor draws from the first frame until hideCursor is called.
	 */
	private boolean cursorVisible = true;

	/**
	 * Written by setMousePosition, mouseMoved and mouseDragged; read by updateMouseCursor and the
	 * position getters.
	 */
	private int mouseX, mouseY;
	/**
	 * Texture ids; currentTexture holds either handTexture or waitTexture, depending on mouseBusy.
	 */
	private int handTexture;
	private int waitTexture;
	private int currentTexture;
	private boolean mouseBusy;

	public final void setMouseTextureHand(int handTexture)
	{
		this.handTexture = handTexture;
		// The visible texture changes only if the hand cursor is the one in use; while busy, the
		// new id is just stored until setMouseBusy(false).
		if( !mouseBusy ) currentTexture = this.handTexture;
	}

	public final void setMouseTextureWait(int waitTexture)
	{
		this.waitTexture = waitTexture;
		// The mirror case of setMouseTextureHand: the wait texture takes effect at once only while
		// mouseBusy is true.
		if( mouseBusy ) currentTexture = this.waitTexture;
	}

	public final void mouseInit(int handTexture, int waitTexture)
	{
		DebugLog.debugPrint("DmglWindow: initializing mouse");

		this.handTexture = handTexture;
		this.waitTexture = waitTexture;
		// Always starts on the hand texture, even if mouseBusy is still true from earlier, because
		// mouseBusy is not reset here.
		currentTexture = this.handTexture;

		// Native mouse setup runs after the texture fields are set.
		jniMouseInit();
	}

	/** draws the cursor texture as a 32x32 quad at the mouse position */
	public final void updateMouseCursor()
	{
		// Draws a 32x32 textured quad with its lower-left corner at the mouse point. With the
		// mouse at (100,200) it spans x 100 to 132 and y 168 to 200, with texture t=1 on the y=200
		// edge. GL_BLEND is disabled afterwards, whatever its earlier state.
		if( cursorVisible == true )
		{
			enable(GL_BLEND);
			bindTexture(GL_TEXTURE_2D, currentTexture);
			color(1.0f, 1.0f, 1.0f, 1.0f);
			begin(GL_QUADS);
				texCoord(0, 1); vertex(mouseX, mouseY, 0);
				texCoord(0, 0); vertex(mouseX, mouseY-32, 0);
				texCoord(1, 0); vertex(mouseX+32, mouseY-32, 0);
				texCoord(1, 1); vertex(mouseX+32, mouseY, 0);
			end();
			disable(GL_BLEND);
		}
	}

	/**
	 * Stores the mouse position and passes it on to the native layer.
	 */
	public final void setMousePosition(int mouseX, int mouseY)
	{
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		// Unlike mouseMoved and mouseDragged, this also sends the new position to the native
		// layer.
		jniSetMousePosition(mouseX, mouseY);
	}

	public final int getMouseXPosition()
	{
		return mouseX;
	}

	public final int getMouseYPosition()
	{
		return mouseY;
	}

	public final void setMouseBusy(boolean mouseBusy)
	{
		// Switches the texture at once; the ids come from mouseInit or the setMouseTexture
		// methods.
		if( mouseBusy )
		{
			this.mouseBusy = true;
			this.currentTexture = waitTexture;
		}
		else
		{
			this.mouseBusy = false;
			this.currentTexture = handTexture;
		}
	}

	/**
	 * Affects only the cursor drawn by updateMouseCursor. The operating system cursor is
	 * controlled separately through showSystemCursor.
	 */
	public final void hideCursor()
	{
		if( cursorHidden == false )
		{
			cursorHidden = true;
			cursorVisible = false;
		}
	}

	public final void showCursor()
	{
		if( cursorHidden == true )
		{
			cursorHidden = false;
			cursorVisible = true;
		}
	}

	public final void addMouseButtonListener(MouseButtonListener listener)
	{
		// Each listener instance is stored only once, so adding it again is ignored. Button
		// listeners are kept in mouseButtonListeners.
		if( !mouseButtonListeners.contains(listener) ) mouseButtonListeners.addElement(listener);
	}

	public final void removeMouseButtonListener(MouseButtonListener listener)
	{
		// Removes the first matching entry; removing a listener that was never added does nothing.
		mouseButtonListeners.removeElement(listener);
	}

	public final void addMouseDraggedListener(MouseDraggedListener listener)
	{
		// As with button listeners, a listener already present is not added again.
		if( !mouseDraggedListeners.contains(listener) ) mouseDraggedListeners.addElement(listener);
	}

	public final void removeMouseDraggedListener(MouseDraggedListener listener)
	{
		mouseDraggedListeners.removeElement(listener);
	}

	public final void addMouseMovedListener(MouseMovedListener listener)
	{
		if( !mouseMovedListeners.contains(listener) ) mouseMovedListeners.addElement(listener);
	}

	public final void removeMouseMovedListener(MouseMovedListener listener)
	{
		mouseMovedListeners.removeElement(listener);
	}

	/**
	 * Listeners are asked in the order they were added, and the first one that returns true stops
	 * the dispatch and makes this return true. For example, if the second of three returns true,
	 * the third is never called.
	 */
	public final boolean mousePressed(int x, int y, int button)
	{
		// Copies into the reused scratch array rather than iterating the Vector, so the listener
		// list is read once before any listener runs.
		mouseButtonListeners.toArray(mouseButtonListenerArray);
		for( int i=0; i < mouseButtonListenerArray.length && mouseButtonListenerArray[i] != null; i++ )
		{
			if( mouseButtonListenerArray[i].mousePressed(x, y, button) )
				return true;
		}
		return false;
	}

	public final boolean mouseReleased(int x, int y, int button)
	{
		mouseButtonListeners.toArray(mouseButtonListenerArray);
		for( int i=0; i < mouseButtonListenerArray.length && mouseButtonListenerArray[i] != null; i++ )
		{
			if( mouseButtonListenerArray[i].mouseReleased(x, y, button) )
				return true;
		}
		return false;
	}

	public final void mouseMoved(int x, int y, int modifiers)
	{
		// Stores the position without calling jniSetMousePosition, since the event is already
		// coming from the native side.
		mouseX = x;
		mouseY = y;
		// All moved listeners are called, newest first, and none can stop the others. Going
		// backwards keeps the lower indices valid if a listener removes itself during its call.
		for( int i=mouseMovedListeners.size()-1; i >= 0; i-- )
		{
			((MouseMovedListener)mouseMovedListeners.elementAt(i)).mouseMoved(x, y, modifiers);
		}
	}

	public final void mouseDragged(int x, int y, int modifiers)
	{
		mouseX = x;
		mouseY = y;
		// Dragged listeners are handled like moved ones: position stored, then every listener
		// called, last added first.
		for( int i=mouseDraggedListeners.size()-1; i >= 0; i-- )
		{
			((MouseDraggedListener)mouseDraggedListeners.elementAt(i)).mouseDragged(x, y, modifiers);
		}
	}

	/**
	 * Native texture loaders; the boolean result is returned straight from the native layer.
	 */
	public final native boolean texImageJPG(String name, boolean createMipMaps, int maxMipMapLevel);
	public final native boolean texImagePNG(String name, int whatever, boolean createMipMaps, int maxMipMapLevel);
	public final native boolean texImageTGA(String name, int whatever, boolean createMipMaps, int maxMipMapLevel);
	/**
	 * Saves a screenshot through the native layer under the given name and type.
	 */
	public final native void doScreenShot(String name, int type);

	private final native boolean getTextureSizeJPG(String name, int[] widthAndHeight, int maxMipMapLevel);
	private final native boolean getTextureSizePNG(String name, int[] widthAndHeight, int maxMipMapLevel);

	/**
	 * Picks the native size query from the file extension, ignoring case: ".jpg" and ".png" only.
	 * Any other extension, such as ".jpeg" or ".tga", or a null name or array, returns false
	 * without calling native code. The array is passed through to the native call.
	 */
	public final boolean getTextureSize(String name, int[] widthAndHeight, int maxMipMapLevel)
	{
		boolean success=false;
		if ((name!=null)&&(widthAndHeight!=null))
		{
			if (name.toLowerCase().endsWith(".jpg"))
				success = getTextureSizeJPG(name, widthAndHeight, maxMipMapLevel);
			else
			{
				if (name.toLowerCase().endsWith(".png"))
					success = getTextureSizePNG(name, widthAndHeight, maxMipMapLevel);
			}
		}
		return success;
	}


	//cg shading language
	public final boolean cgInitializeVertexProgram(String fileName, boolean enable){return false;}
	/**
	 * Each of the cg shader methods returns false and makes no native call, and both support
	 * queries report false as well.
	 */
	public final boolean cgInitializePixelProgram(String fileName, boolean enable){return false;}
	public final boolean cgBindVertexProgram(float[] projModelView, float r, float g, float b, float a){return false;}
	public final boolean cgBindPixelProgram(float[] projModelView, int sl, float r, float g, float b, float a){return false;}
	public final boolean cgUnbindProgram(){return false;}
	public final boolean areVertexShadersSupported(){return false;}
	public final boolean arePixelShadersSupported(){return false;}


	//extension functions supported
	public final native boolean isExtensionSupported(String extension);
	public final native boolean pointParameterEXT(int param, float value);
	/**
	 * The array overload sends the call to a separately named private native, so each JNI entry
	 * point keeps its own name instead of sharing an overloaded one.
	 */
	public final boolean pointParameterEXT(int pname, float[] params){return pointParametervEXT(pname, params);}
	private final native boolean pointParametervEXT(int pname, float[] params);
	public final native boolean activeTextureARB(int texture);
	public final native boolean clientActiveTextureARB(int texture);


	/**
	 * Sets the global ambient light from four float components in one native call.
	 */
	public final native boolean globalAmbientLight(float r, float g, float b, float a);


	public final native void accum(int op, float value);
	public final native void alphaFunc(int func, float ref);
	public final native void begin(int mode);
	public final native void bindTexture(int target, int texture);
	public final native void bitmap(int width, int height, float xorig, float yorig, float xmove, float ymove, byte[] bitmap);
	public final native void blendFunc(int sfactor, int dfactor);
	public final native void clear(int bits);
	public final native void clearAccum(float red, float green, float blue, float alpha);
	public final native void clearColor(float red, float green, float blue, float alpha);
	public final native void clearDepth(double depth);
	public final native void clearIndex(float c);
	public final native void clearStencil(int s);
	public final native void clipPlane(int plane, double a, double b, double c, double d);

	/**
	 * Native pair; texColourBlend takes RGBA floats and endTexColourBlend takes no arguments.
	 */
	public final native void texColourBlend(float red, float green, float blue, float alpha);
	public final native void endTexColourBlend();

 	/**
 	 * Each color overload forwards to a native whose suffix gives the component count and type: 3b
 	 * is three bytes, 4f is four floats, and so on. Java picks the overload from the static
 	 * argument types, so color(1, 1, 1) with int literals reaches color3i, not color3f.
 	 */
 	public void color(byte red, byte green, byte blue) {color3b(red, green, blue);}
 	private final native void color3b(byte red, byte green, byte blue);

 	private final native void color3d(double red, double green, double blue);

 	public void color(double red, double green, double blue) {color3d(red, green, blue);}

 	private final native void color3f(float red, float green, float blue);

 	public void color(float red, float green, float blue) {color3f(red, green, blue);}

 	private final native void color3i(int red, int green, int blue);
 	public void color(int red, int green, int blue) {color3i(red, green, blue);}

 	public void color(short red, short green, short blue) {color3s(red, green, blue);}

 	private final native void color3s(short red, short green, short blue);

 	public void color(byte red, byte green, byte blue,
             byte alpha) {color4b(red, green, blue, alpha);}

 	private final native void color4b(byte red, byte green, byte blue,
             byte alpha);

 	public void color(double red, double green, double blue,
             double alpha) {color4d(red, green, blue, alpha);}

 	private final native void color4d(double red, double green, double blue,
             double alpha);

 	public void color(float red, float green, float blue,
             float alpha) {color4f(red, green, blue, alpha);}

 	private final native void color4f(float red, float green, float blue,
             float alpha);

 	public void color(int red, int green, int blue,
             int alpha) {color4i(red, green, blue, alpha);}

 	private final native void color4i(int red, int green, int blue,
             int alpha);

 	public void color(short red, short green, short blue,
             short alpha) {color4s(red, green, blue, alpha);}

 	private final native void color4s(short red, short green, short blue,
             short alpha);

 	public final native void colorMask(boolean red, boolean green, boolean blue, boolean alpha);
 	/**
 	 * Returns the id handed back by the native layer; the same id goes to newList, callList and
 	 * deleteList.
 	 */
 	public final native int genLists(int s);
 	public final native void newList(int list, int mode);
 	public final native void endList();
 	public final native void callList(int list);
 	public final native void deleteList(int list);
 	public final native void callLists(int n, int type, char[] lists);
 	public final native void colorMaterial(int face, int mode);
 	public final native void copyPixels(int x, int y, int width, int height, int type);
 	public final native void copyTexImage(int target, int level, int internalformat, int x, int y, int width, int height, int border);
 	public final native void copyTexSubImage(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height);
 	public final native void cullFace(int mode);
 	public final native void deleteTexture(int texture);
 	public final native void depthFunc(int func);
 	public final native void depthMask(boolean flag);
 	public final native void depthRange(double near, double far);
 	public final native void drawBuffer(int mode);
 	public final native void edgeFlag(boolean flag);
 	public final native void disable(int cap);
 	public final native void enable(int cap);
	/**
	 * Native calls that take the interleaved data arrays from Java.
	 */
	public final native void interleavedArrayPointer(int format, float[] array);
	public final native void drawInterleavedElements(int mode, char[] array);
	public final native void drawPackedInterleavedElements(int mode, int count, boolean useFloats);
	public final native void enableClientState(int state);
 	public final native void disableClientState(int state);
	public final native void vertexFloatPointer(int size, int type, int stride, float[] array);
	public final native void vertexIntPointer(int size, int type, int stride, int[] array);
	public final native void colorFloatPointer(int size, int type, int stride, float[] array);
	public final native void colorIntPointer(int size, int type, int stride, int[] array);
	public final native void texCoordPointer(int size, int type, int stride, float[] array);
	public final native void normalFloatPointer(int size, int stride, float[] array);
 	public final native void arrayElement(int i);
 	public final native void drawArrays(int mode, int first, int count);
 	public final native void drawPackedIntElements(int mode, int count, int type);
 	public final native void end();

 	/**
 	 * The int[] and char[] drawElements overloads each go to their own native (drawIntElements or
 	 * drawCharElements), chosen by the array type.
 	 */
 	public void drawElements(int mode, int count, int type, int[] offset)
 		{ drawIntElements(mode, count, type, offset); }
	private final native void drawIntElements(int mode, int count, int type, int[] offset);

 	public void drawElements(int mode, int count, int type, char[] offset)
 		{ drawCharElements(mode, count, type, offset); }
	private final native void drawCharElements(int mode, int count, int type, char[] offset);

 	/**
 	 * evalCoord, evalMesh and evalPoint overloads pick the 1D or 2D native by argument count and
 	 * the d or f form by type.
 	 */
 	public void evalCoord(double u) {evalCoord1d(u);}
 	private final native void evalCoord1d(double u);

 	public void evalCoord(float u) {evalCoord1f(u);}
 	private final native void evalCoord1f(float u);

 	public void evalCoord(double u, double v) {evalCoord2d(u, v);}
 	private final native void evalCoord2d(double u, double v);

 	public void evalCoord(float u, float v) {evalCoord2f(u, v);}
 	private final native void evalCoord2f(float u, float v);

 	public void evalMesh(int mode, int p1, int p2) {evalMesh1(mode, p1, p2);}
 	private final native void evalMesh1(int mode, int p1, int p2);

 	public void evalMesh(int mode, int i1, int i2, int j1, int j2) {evalMesh2(mode, i1, i2, j1, j2);}
 	private final native void evalMesh2(int mode, int i1, int i2, int j1, int j2);

 	public void evalPoint(int i) {evalPoint1(i);}
 	private final native void evalPoint1(int i);

 	public void evalPoint(int i, int j) {evalPoint2(i, j);}
 	private final native void evalPoint2(int i, int j);

 	public final native void feedbackBuffer(int s, int type, float[] buffer);
 	public final native void finish();
 	public final native void flush();

 	public void fog(int pname, float param) {fogf(pname, param);}
 	private final native void fogf(int pname, float param);

 	public void fog(int pname, int param) {fogi(pname, param);}
 	private final native void fogi(int pname, int param);

 	/**
 	 * Both fogColour overloads always pass GL_FOG_COLOR as pname and send the four components as
 	 * separate arguments, not as an array.
 	 */
 	public void fogColour(float red, float green, float blue, float alpha) {fogfv(GL_FOG_COLOR, red, green, blue, alpha);}
 	private final native void fogfv(int pname, float red, float green, float blue, float alpha);

 	public void fogColour(int red, int green, int blue, int alpha) {fogiv(GL_FOG_COLOR, red, green, blue, alpha);}
 	private final native void fogiv(int pname, int red, int green, int blue, int alpha);



 	public final native void frontFace(int mode);
 	public final native void frustum(double left, double right, double bottom, double top, double zNear, double zFar);
 	/**
 	 * Returns a single int from the native layer even though n is a count.
 	 */
 	public final native int genTextures(int n);
	/**
	 * The get overloads choose getb, getd, getf or geti by the array type; the array goes straight
	 * to the native call with no length check.
	 */
	public final void get(int pname, boolean[] params) {getb(pname, params);}
	private final native void getb(int pname, boolean[] params);
	public final void get(int pname, double[] params) {getd(pname, params);}
	private final native void getd(int pname, double[] params);
	public final void get(int pname, float[] params) {getf(pname, params);}
	private final native void getf(int pname, float[] params);
	public final void get(int pname, int[] params) {geti(pname, params);}
	private final native void geti(int pname, int[] params);

	public final native int getError();
	private final native String glGetString(int name);
	private final native String gluGetString(int name);
	/**
	 * Returns the cached static strings from the fields above rather than calling the glGetString
	 * native. Any name other than the four listed returns null.
	 */
	public final String getGLString(int name)
	{
		switch(name)
		{
			case GL_VENDOR: return glGetString_VENDOR;
			case GL_RENDERER: return glGetString_RENDERER;
			case GL_VERSION: return glGetString_VERSION;
			case GL_EXTENSIONS: return glGetString_EXTENSIONS;
		}
		return null;
	}
	/**
	 * Only GL_VERSION and GL_EXTENSIONS are recognised as keys; any other name returns null.
	 */
	public final String getGLUString(int name)
	{
		switch(name)
		{
			case GL_VERSION: return gluGetString_VERSION;
			case GL_EXTENSIONS: return gluGetString_EXTENSIONS;
		}
		return null;
	}

 	public final native void hint(int target, int mode);
 	/**
 	 * The index overloads choose indexd, indexf, indexi or indexs by the argument type.
 	 */
 	public void index(double c) {indexd(c);}
 	private final native void indexd(double c);


 	public void index(float c) {indexf(c);}
 	private final native void indexf(float c);

 	public void index(int c) {indexi(c);}
 	private final native void indexi(int c);

 	public void index(short c) {indexs(c);}
 	private final native void indexs(short c);

 	public final native void indexMask(int mask);
 	public final native boolean isEnabled(int cap);
 	public final native boolean isTextureResident(int texture);

 	/**
 	 * The single-value light overloads pick lightf or lighti by the param type.
 	 */
 	public void light(int light, int pname, float param) {lightf(light, pname, param);}
 	private final native void lightf(int light, int pname, float param);

 	public void light(int light, int pname, int param) {lighti(light, pname, param);}
 	private final native void lighti(int light, int pname, int param);

 	public void light(int light, int pname, int[] params)
 	{
 		int length = 0;
		// The number of entries required depends on pname: four for the colours and position,
		// three for spot direction, and one for the group below. An unknown pname leaves
		// length at 0, and nothing is sent.
		switch (pname)
		{
			case GL_AMBIENT:
			case GL_DIFFUSE:
			case GL_SPECULAR:
			case GL_POSITION:
				length = 4;
				break;
			case GL_SPOT_DIRECTION:
				length = 3;
				break;
			case GL_SPOT_EXPONENT:
			case GL_SPOT_CUTOFF:
			case GL_CONSTANT_ATTENUATION:
			case GL_LINEAR_ATTENUATION:
			case GL_QUADRATIC_ATTENUATION:
				length = 1;
				break;
		}
		// Sends exactly the number of values needed and pads the rest with 0. For example
		// GL_SPOT_DIRECTION with {0,0,-1} becomes lightiv(light, pname, 0, 0, -1, 0). An array
		// shorter than needed is ignored, and params is read only for a known pname.
		switch(length)
		{
			case 1: if (params.length >= 1) lightiv(light, pname, params[0],0,0, 0); break;
			case 3: if (params.length >= 3) lightiv(light, pname, params[0], params[1], params[2], 0); break;
			case 4: if (params.length >= 4) lightiv(light, pname, params[0], params[1], params[2], params[3]); break;
 		}
 	}
 	private final native void lightiv(int light, int pname, int param0, int param1, int param2, int param3);

 	/**
 	 * Same pname table and padding as the int[] version, with 0.0f as the filler and lightfv as
 	 * the target.
 	 */
 	public void light(int light, int pname, float[] params)
 	{
 		int length = 0;
		switch (pname)
		{
			case GL_AMBIENT:
			case GL_DIFFUSE:
			case GL_SPECULAR:
			case GL_POSITION:
				length = 4;
				break;
			case GL_SPOT_DIRECTION:
				length = 3;
				break;
			case GL_SPOT_EXPONENT:
			case GL_SPOT_CUTOFF:
			case GL_CONSTANT_ATTENUATION:
			case GL_LINEAR_ATTENUATION:
			case GL_QUADRATIC_ATTENUATION:
				length = 1;
				break;
		}
		switch(length)
		{
			case 1: if (params.length >= 1) lightfv(light, pname, params[0],0.0f,0.0f, 0.0f); break;
			case 3: if (params.length >= 3) lightfv(light, pname, params[0], params[1], params[2], 0.0f); break;
			case 4: if (params.length >= 4) lightfv(light, pname, params[0], params[1], params[2], params[3]); break;
 		}
 	}
 	private final native void lightfv(int light, int pname, float param0, float param1, float param2, float param3);

 	public void lightModel(int pname, int param) {lightModeli(pname, param);}
 	private final native void lightModeli(int pname, int param);

 	public void lightModel(int pname, float param) {lightModelf(pname, param);}
 	private final native void lightModelf(int pname, float param);

	/**
	 * Only the three listed light-model pnames are sent on, and the whole array goes through
	 * without a length check; any other pname does nothing.
	 */
	public void lightModel(int pname, int[] params)
 	{
 		switch(pname)
		{
			case GL_LIGHT_MODEL_AMBIENT: lightModeliv(pname, params); break;
			case GL_LIGHT_MODEL_LOCAL_VIEWER: lightModeliv(pname, params); break;
			case GL_LIGHT_MODEL_TWO_SIDE: lightModeliv(pname, params); break;
		}
 	}
 	private final native void lightModeliv(int pname, int[] params);

 	/**
 	 * Float version of the same filter, forwarding to lightModelfv for the same three pnames.
 	 */
 	public void lightModel(int pname, float[] params)
 	{
 		switch(pname)
		{
			case GL_LIGHT_MODEL_AMBIENT: lightModelfv(pname, params); break;
			case GL_LIGHT_MODEL_LOCAL_VIEWER: lightModelfv(pname, params); break;
			case GL_LIGHT_MODEL_TWO_SIDE: lightModelfv(pname, params); break;
		}
 	}
 	private final native void lightModelfv(int pname, float[] params);

 	public final native void lineStipple(int factor, short pattern);
 	public final native void lineWidth(float width);
 	public final native void listBase(int base);
 	public final native void loadIdentity();
 	/**
 	 * Requires exactly 16 elements, while multMatrix below accepts 16 or more. A 17-element array
 	 * is ignored here but passed on by multMatrix.
 	 */
 	public void loadMatrix(double[] m) {if (m.length == 16) loadMatrixd(m);}
 	private final native void loadMatrixd(double[] m);
 	public void loadMatrix(float[] m) {if (m.length == 16) loadMatrixf(m);}
 	/**
 	 * Also public, so calling loadMatrixf directly bypasses the 16-element check in
 	 * loadMatrix(float[]).
 	 */
 	public final native void loadMatrixf(float[] m);
 	public final native void loadName(int name);
 	public final native void logicOp(int opcode);

 	public void mapGrid1(int un, double u1, double u2) {mapGrid1d(un,  u1,  u2);}
 	private final native void mapGrid1d(int un, double u1, double u2);


 	public void mapGrid1(int un, float u1, float u2) {mapGrid1f(un,  u1,  u2);}
 	private final native void mapGrid1f(int un, float u1, float u2);

 	public void mapGrid2(int un, double u1, double u2, int vn, double v1, double v2) {mapGrid2d(un, u1, u2, vn, v1, v2);}
 	private final native void mapGrid2d(int un, double u1, double u2, int vn, double v1, double v2);


 	public void mapGrid2(int un, float u1, float u2, int vn, float v1, float v2) {mapGrid2f(un, u1, u2, vn, v1, v2);}
 	private final native void mapGrid2f(int un, float u1, float u2, int vn, float v1, float v2);

 	/**
 	 * Single-value material overloads pick materialf or materiali by the param type.
 	 */
 	public void material(int face, int pname, float param) {materialf(face, pname, param);}
 	private final native void materialf(int face, int pname, float param);

 	public void material(int face, int pname, int param) {materiali(face, pname, param);}
 	private final native void materiali(int face, int pname, int param);

 	public void material(int face, int pname, int[] params)
 	{
 		int length = 0;
		switch (pname)
		{
			case GL_AMBIENT:
			case GL_DIFFUSE:
			case GL_SPECULAR:
			case GL_EMISSION:
			case GL_AMBIENT_AND_DIFFUSE:
				length = 4;
				break;
			case GL_SHININESS:
				length = 1;
				break;
			case GL_COLOR_INDEXES:
				length = 3;
				break;
		}
		// Uses the material table: GL_SHININESS needs 1 value, GL_COLOR_INDEXES 3 and the colour
		// pnames 4, with unused slots set to 0. For example GL_SHININESS with {32} becomes
		// materialiv(face, pname, 32, 0, 0, 0). Unknown pnames and short arrays send nothing.
		switch(length)
		{
			case 1: if (params.length >= 1) materialiv(face, pname, params[0], 0,0, 0); break;
			case 3: if (params.length >= 3) materialiv(face, pname, params[0], params[1], params[2], 0); break;
			case 4: if (params.length >= 4) materialiv(face, pname, params[0], params[1], params[2], params[3]); break;
 		}
 	}
 	private final native void materialiv(int face, int pname, int param0, int param1, int param2, int param3);

 	/**
 	 * Float twin of the int[] material method, padding with 0.0f and calling materialfv.
 	 */
 	public void material(int face, int pname, float[] params)
 	{
 		int length = 0;
		switch (pname)
		{
			case GL_AMBIENT:
			case GL_DIFFUSE:
			case GL_SPECULAR:
			case GL_EMISSION:
			case GL_AMBIENT_AND_DIFFUSE:
				length = 4;
				break;
			case GL_SHININESS:
				length = 1;
				break;
			case GL_COLOR_INDEXES:
				length = 3;
				break;
		}
		switch(length)
		{
			case 1: if (params.length >= 1) materialfv(face, pname, params[0],0.0f,0.0f, 0.0f); break;
			case 3: if (params.length >= 3) materialfv(face, pname, params[0], params[1], params[2], 0.0f); break;
			case 4: if (params.length >= 4) materialfv(face, pname, params[0], params[1], params[2], params[3]); break;
 		}

 	}
 	private final native void materialfv(int face, int pname, float param0, float param1, float param2, float param3);

 	public final native void matrixMode(int mode);
 	/**
 	 * Checks for at least 16 elements, then passes the whole array to the native call.
 	 */
 	public void multMatrix(double[] m) {if (m.length >= 16) multMatrixd(m);}
 	private final native void multMatrixd(double[] m);
 	public void multMatrix(float[] m) {if (m.length >= 16) multMatrixf(m);}
 	private final native void multMatrixf(float[] m);


 	/**
 	 * normal overloads choose the native suffix by component type: 3b, 3d, 3f, 3s or 3i.
 	 */
 	public void normal(byte nx, byte ny, byte nz) {normal3b(nx, ny, nz);}
 	private final native void normal3b(byte nx, byte ny, byte nz);
 	
 	public void normal(double nx, double ny, double nz) { normal3d(nx, ny, nz); }
 	private final native void normal3d(double nx, double ny, double nz);

 	public void normal(float nx, float ny, float nz) {normal3f(nx, ny, nz);}
 	private final native void normal3f(float nx, float ny, float nz);

 	public void normal(short nx, short ny, short nz) {normal3s(nx, ny, nz);}
 	private final native void normal3s(short nx, short ny, short nz);

 	public void normal(int nx, int ny, int nz) {normal3i(nx, ny, nz);}
 	private final native void normal3i(int nx, int ny, int nz);


 	public final native void ortho(double left, double right, double bottom, double top, double zNear, double zFar);
 	public final native void passThrough(float token);

 	/**
 	 * pixelStore picks pixelStorei or pixelStoref by the param type.
 	 */
 	public void pixelStore(int pname, int param) {pixelStorei(pname, param);}
 	private final native void pixelStorei(int pname, int param);

 	public void pixelStore(int pname, float param) {pixelStoref(pname, param);}
 	private final native void pixelStoref(int pname, float param);

 	public final native void pointSize(float size);
 	public final native void polygonMode(int face, int mode);
 	public final native void polygonOffset(float factor, float units);
 	public final native void pushAttrib(int mask);
 	public final native void popAttrib();
 	public final native void pushMatrix();
 	public final native void popMatrix();
 	public final native void pushName(int name);
 	public final native void popName();
 	public final native void prioritizeTexture(int texture, float priority);


 	/**
 	 * rasterPos overloads choose the 2- or 3-component native and the d, f, i or s form by
 	 * argument count and type.
 	 */
 	public void rasterPos(double x, double y) {rasterPos2d(x, y);}
 	private final native void rasterPos2d(double x, double y);

 	public void rasterPos(float x, float y) {rasterPos2f(x, y);}
 	private final native void rasterPos2f(float x, float y);


 	public void rasterPos(int x, int y) {rasterPos2i(x, y);}
 	private final native void rasterPos2i(int x, int y);


 	public void rasterPos(short x, short y) {rasterPos2s(x, y);}
 	private final native void rasterPos2s(short x, short y);


 	public void rasterPos(double x, double y, double z) {rasterPos3d(x, y, z);}
 	private final native void rasterPos3d(double x, double y, double z);


 	public void rasterPos(float x, float y, float z) {rasterPos3f(x, y, z);}
 	private final native void rasterPos3f(float x, float y, float z);


 	public void rasterPos(int x, int y, int z) {rasterPos3i(x, y, z);}
 	private final native void rasterPos3i(int x, int y, int z);


 	public void rasterPos(short x, short y, short z) {rasterPos3s(x, y, z);}
 	private final native void rasterPos3s(short x, short y, short z);

 	public final native void readBuffer(int mode);
 	/**
 	 * The pixel array is passed to the native call as given.
 	 */
 	public final native void readPixel(int x, int y, int[] pixel);

 	/**
 	 * rect, rotate and scale overloads each pick the native by argument type.
 	 */
 	public void rect(double x1, double y1, double x2, double y2) {rectd(x1, y1, x2, y2);}
 	private final native void rectd(double x1, double y1, double x2, double y2);

 	public void rect(float x1, float y1, float x2, float y2) {rectf(x1, y1, x2, y2);}
 	private final native void rectf(float x1, float y1, float x2, float y2);

 	public void rect(int x1, int y1, int x2, int y2) {recti(x1, y1, x2, y2);}
 	private final native void recti(int x1, int y1, int x2, int y2);
	
	/**
	 * Returns the native result for the new render mode.
	 */
	public final native int renderMode(int mode);

 	public void rotate(double angle, double x, double y, double z) {rotated(angle, x, y, z);}
 	private final native void rotated(double angle, double x, double y, double z);


 	public void rotate(float angle, float x, float y, float z) {rotatef(angle, x, y, z);}
 	private final native void rotatef(float angle, float x, float y, float z);


 	public void scale(double x, double y, double z) {scaled(x, y, z);}
 	private final native void scaled(double x, double y, double z);

 	public void scale(float x, float y, float z) {scalef(x, y, z);}
 	private final native void scalef(float x, float y, float z);

 	public final native void scissor(int x, int y, int width, int height);
 	public final native void shadeModel(int mode);
 	public final native void stencilFunc(int func, int ref, int mask);
 	public final native void stencilMask(int mask);
 	public final native void stencilOp(int fail, int zfail, int zpass);

 	/**
 	 * texCoord overloads cover one to four components in double, float, int and short, each with
 	 * its own native. updateMouseCursor's int literals go to texCoord2i.
 	 */
 	public void texCoord(double s) {texCoord1d(s);}
 	private final native void texCoord1d(double s);


 	public void texCoord(float s) {texCoord1f(s);}
 	private final native void texCoord1f(float s);


 	public void texCoord(int s) {texCoord1i(s);}
 	private final native void texCoord1i(int s);


 	public void texCoord(short s) {texCoord1s(s);}
 	private final native void texCoord1s(short s);


 	public void texCoord(double s, double t) {texCoord2d(s, t);}
 	private final native void texCoord2d(double s, double t);


 	public void texCoord(float s, float t) {texCoord2f(s, t);}
 	private final native void texCoord2f(float s, float t);


 	public void texCoord(int s, int t) {texCoord2i(s, t);}
 	private final native void texCoord2i(int s, int t);


 	public void texCoord(short s, short t) {texCoord2s(s, t);}
 	private final native void texCoord2s(short s, short t);


 	public void texCoord(double s, double t, double r) {texCoord3d(s, t, r);}
 	private final native void texCoord3d(double s, double t, double r);


 	public void texCoord(float s, float t, float r) {texCoord3f(s, t, r);}
 	private final native void texCoord3f(float s, float t, float r);


 	public void texCoord(int s, int t, int r) {texCoord3i(s, t, r);}
 	private final native void texCoord3i(int s, int t, int r);


 	public void texCoord(short s, short t, short r) {texCoord3s(s, t, r);}
 	private final native void texCoord3s(short s, short t, short r);


 	public void texCoord(double s, double t, double r, double q) {texCoord4d(s, t, r, q);}
 	private final native void texCoord4d(double s, double t, double r, double q);


 	public void texCoord(float s, float t, float r, float q) {texCoord4f(s, t, r, q);}
 	private final native void texCoord4f(float s, float t, float r, float q);


 	public void texCoord(int s, int t, int r, int q) {texCoord4i(s, t, r, q);}
 	private final native void texCoord4i(int s, int t, int r, int q);


 	public void texCoord(short s, short t, short r, short q) {texCoord4s(s, t, r, q);}
 	private final native void texCoord4s(short s, short t, short r, short q);


 	private final native void texEnvf(int target, int pname, float param);
 	private final native void texEnvi(int target, int pname, int param);
 	private final native void texEnviv(int target, int pname, int param0, int param1, int param2, int param3);
 	private final native void texEnvfv(int target, int pname, float param0, float param1, float param2, float param3);


 	public void texEnv(int target, int pname, float param) {texEnvf(target, pname, param);}
 	public void texEnv(int target, int pname, int param) {texEnvi(target, pname, param);}
 	/**
 	 * The four-component texEnv overloads send the values as separate arguments, not as an array,
 	 * through texEnviv or texEnvfv.
 	 */
 	public void texEnv(int target, int pname, int param0, int param1, int param2, int param3) {texEnviv(target, pname, param0, param1, param2, param3);}
 	public void texEnv(int target, int pname, float param0, float param1, float param2, float param3) {texEnvfv(target, pname, param0, param1, param2, param3);}


 	private final native void texGend(int coord, int pname, double param);
 	private final native void texGenf(int coord, int pname, float param);
 	private final native void texGeni(int coord, int pname, int param);
 	private final native void texGenfv(int coord, int pname, float[] params);


 	public void texGen(int coord, int pname, double param) {texGend(coord, pname, param);}
 	public void texGen(int coord, int pname, float param) {texGenf(coord, pname, param);}
 	public void texGen(int coord, int pname, int param) {texGeni(coord, pname, param);}
 	/**
 	 * Unlike texEnv, the float[] texGen overload passes the array whole to texGenfv.
 	 */
 	public void texGen(int coord, int pname, float[] params) {texGenfv(coord, pname, params);}


 	private final native void texImage1D(int target,
 	int level, int internalformat, int width,
 	int border, int format, int type, byte[] pixels);

 	private final native void texImage2Db(int target, int level, int internalformat,
 	int width, int height, int border, int format,
 	int type, int[] pixels);

 	private final native void texImage2Dc(int target,
 	int level, int internalformat, int width, int height,
 	int border, int format, int type, short[] pixels);

 	/**
 	 * The texImage overloads are told apart by argument count and pixel array type: byte[] without
 	 * height goes to texImage1D, and int[] or short[] with height go to texImage2Db or
 	 * texImage2Dc.
 	 */
 	public void texImage(int target, int level, int internalformat,
 	int width, int border, int format, int type, byte[] pixels) {texImage1D(target, level, internalformat, width, border, format, type, pixels);}

 	public void texImage(int target, int level, int internalformat,
	int width, int height, int border, int format,
	int type, int[] pixels){ texImage2Db(target, level, internalformat, width, height, border, format, type, pixels);}

 	public void texImage(int target,
 	int level, int internalformat, int width, int height,
 	int border, int format, int type, short[] pixels) {texImage2Dc(target, level, internalformat, width, height, border, format, type,  pixels);}



 	/**
 	 * The texImage overload with a depth argument is native itself, with no wrapper.
 	 */
 	public final native void texImage(int target, int level,
 	int internalformat, int width, int height, int depth, int format, int type, byte[] pixels);




 	/**
 	 * The int[] form of texSubImage is a public native, while the byte[] form goes through
 	 * texSubImageByte.
 	 */
 	public final native void texSubImage(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, int[] pixels);


 	private final native void texSubImageByte(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, byte[] pixels);

    public void texSubImage(int target, int level, int xoffset, int yoffset,
	    	int width, int height, int format, int type, byte[] pixels)
    		{ texSubImageByte(target, level, xoffset, yoffset, width, height, format, type, pixels); }


    private final native void texParameterf(int target, int pname, float param);
 	private final native void texParameteri(int target, int pname, int param);


 	/**
 	 * texParameter picks texParameterf or texParameteri by the param type.
 	 */
 	public void texParameter(int target, int pname, float param) {texParameterf(target, pname, param);}
 	public void texParameter(int target, int pname, int param) {texParameteri(target, pname, param);}


 	public void translate(double x, double y, double z) {translated(x, y, z);}
 	private final native void translated(double x, double y, double z);


 	public void translate(float x, float y, float z) {translatef(x, y, z);}
 	private final native void translatef(float x, float y, float z);


 	/**
 	 * vertex overloads cover two to four components in double, float, int and short;
 	 * updateMouseCursor's int arguments go to vertex3i.
 	 */
 	public void vertex(double x, double y) {vertex2d(x, y);}
 	private final native void vertex2d(double x, double y);


 	public void vertex(float x, float y) {vertex2f(x, y);}
 	private final native void vertex2f(float x, float y);


 	public void vertex(int x, int y) {vertex2i(x, y);}
 	private final native void vertex2i(int x, int y);


 	public void vertex(short x, short y) {vertex2s(x, y);}
 	private final native void vertex2s(short x, short y);


 	public void vertex(double x, double y, double z) {vertex3d(x, y, z);}
 	private final native void vertex3d(double x, double y, double z);


 	public void vertex(float x, float y, float z) {vertex3f(x, y, z);}
 	private final native void vertex3f(float x, float y, float z);


 	public void vertex(int x, int y, int z) {vertex3i(x, y, z);}
 	private final native void vertex3i(int x, int y, int z);


 	public void vertex(short x, short y, short z) {vertex3s(x, y, z);}
 	private final native void vertex3s(short x, short y, short z);


 	public void vertex(double x, double y, double z, double w) {vertex4d(x, y, z, w);}
 	private final native void vertex4d(double x, double y, double z, double w);


 	public void vertex(float x, float y, float z, float w) {vertex4f(x, y, z, w);}
 	private final native void vertex4f(float x, float y, float z, float w);


 	public void vertex(int x, int y, int z, int w) {vertex4i(x, y, z, w);}
 	private final native void vertex4i(int x, int y, int z, int w);


 	public void vertex(short x, short y, short z, short w) {vertex4s(x, y, z, w);}
 	private final native void vertex4s(short x, short y, short z, short w);

 	public final native void viewport(int x, int y, int width, int height);
 	public final native void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ, double upX, double upY, double upZ);
 	public final native void ortho2D(double left,  double right,  double bottom,  double top);

 	public final native void perspective(double fovy, double aspect, double zNear, double zFar);
 	public final native void pickMatrix(double x, double y, double delX, double delY, int[] viewport);
 	/**
 	 * The int result comes straight from the native layer, and the output array is passed on for
 	 * the native call.
 	 */
 	public final native int project(double objX, double objY, double objZ, double[] model, double[] proj, int[] view, double[] win);
 	public final native int unProject(double winX, double winY, double winZ, double[] model, double[] proj, int[] view, double[] obj);
 	public final native String errorString(int errorCode);
 	/**
 	 * The image data goes in and out as Object so that any array type can be passed to the native
 	 * layer.
 	 */
 	public final native int scaleImage(int format, int widthIn, int heightIn, int typeIn, Object dataIn,
		int widthOut, int heightOut, int typeOut, Object dataOut);
 	public final native int build1DMipmaps(int target, int internalformat, int width, int format, int type, Object data);
 	public final native int build2DMipmaps(int target, int internalformat, int width, int height, int format, int type, Object data);



	/**
	 * Test entry point: builds an OpenGL window with no listener, which runs the library load and
	 * version check, then prints the driver count without calling init.
	 */
	public static final void main(String args[])
	{
		System.out.println("DmglWindow: starting main");

		try
		{
			DmglWindowDX7 dx = new DmglWindowDX7("OpenGL", null);

			// Reached only if construction succeeded, so the native library is available for the
			// driver query.
			System.out.println("DmglWindow: driver count = " + dx.getDriverCount());
		}
		catch( Exception e )
		{
			// Any exception from loading or the version check, including DmglNativeException, is
			// logged here, and main goes on to print its closing line.
			System.out.println("DmglWindow: error openning DMglWindow");
			e.printStackTrace();
		}
		System.out.println("DmglWindow: finished");
	}
}
