/*
 * Wraps a native rendering library behind a Java object that offers window control, input events
 * and an OpenGL-style drawing API through JNI. The constructor picks a native library from the
 * operating system name and the requested API string, records that choice in RenderApi, and loads
 * it unless an earlier instance already did, rejecting a library whose reported version differs
 * from the Java constant. After that, init hands a Canvas and window settings to native code, and
 * most methods forward straight to native entry points, with Java overloads mapped to uniquely
 * named private natives. Event methods such as mousePressed and windowClosing forward to one
 * WindowListener and to vectors of mouse listeners, while caching the pointer position that
 * updateMouseCursor uses to draw a textured cursor quad. The loaded flag, the first instance and
 * the cached GL strings are static, so every instance sees the same values.
 */
package muse.jni.dmgl;

import java.awt.Canvas;
import java.io.File;
import java.util.Vector;

import muse.texture.RenderApi;
import muse.util.DebugLog;

/**
 * Holds one native window per instance plus JVM-wide native state, with the library itself loaded
 * at most once and guarded by libLoaded.
 */
public final class DmglWindowDX9 implements DmglWindow {
	/**
	 * Set once a native library is loaded, or straight away under gcj; nothing in this class
	 * resets it, so later constructors and displayNativePrompt skip both loading and the version
	 * check.
	 */
	static boolean libLoaded = false;
	/**
	 * The first instance constructed; later constructors leave it alone, destroy clears it only
	 * for the instance stored, and displayNativePrompt routes its native call through it.
	 */
	static DmglWindowDX9 dmglWindowObj;

	// native library selection for loadLibrary()
	private static final int API_OPENGL_LINUX = 1;
	private static final int API_OPENGL_WIN32 = 2;
	private static final int API_DX8_WIN32 = 3;
	private static final int API_DX7_WIN32 = 4;
	private static final int API_DX9_WIN32 = 5;

	/**
	 * Cached strings returned by getGLString; the Java code here only reads them, so each stays
	 * null until something assigns it.
	 */
	static String glGetString_VENDOR;
	static String glGetString_RENDERER;
	static String glGetString_VERSION;
	static String glGetString_EXTENSIONS;

	/**
	 * Cached GLU strings for getGLUString, read the same way as the GL strings above.
	 */
	static String gluGetString_VERSION;
	static String gluGetString_EXTENSIONS;

	boolean isInitialized;
	public static final int RAW_KEY_MODE = 0;
	public static final int TEXT_KEY_MODE = 1;

	// Interfaces to be notified of window events
	private WindowListener windowListener;
	/**
	 * Listener lists start with room for two and grow as needed; the add methods keep each
	 * listener at most once, compared with equals.
	 */
	private Vector mouseButtonListeners = new Vector(2);
	private Vector mouseDraggedListeners = new Vector(2);
	private Vector mouseMovedListeners = new Vector(2);
	/**
	 * Reusable snapshot buffer for button dispatch, refilled from mouseButtonListeners on each
	 * press or release, so a listener added or removed during a dispatch does not change the loop
	 * already running.
	 */
	private MouseButtonListener mouseButtonListenerArray[] = new MouseButtonListener[40];

	public int renderContext = 0;
	private boolean cursorHidden = false; // if someone calls hidecursor we should cache the fact that it has been asked
											// for.
	private boolean cursorVisible = true;

	/**
	 * Last pointer position, set by setMousePosition, mouseMoved and mouseDragged, and used as the
	 * cursor quad's corner in updateMouseCursor.
	 */
	private int mouseX;
	private int mouseY;
	/**
	 * Texture ids for the two cursor images; currentCursorTexture holds whichever one mouseBusy
	 * selects and is the one updateMouseCursor binds.
	 */
	private int handCursorTexture;
	private int waitCursorTexture;
	private int currentCursorTexture;
	/**
	 * True between setMouseBusy(true) and setMouseBusy(false); the texture setters read it to
	 * decide whether to swap the current cursor at once.
	 */
	private boolean mouseBusy;

	/**
	 * Chooses the native library from os.name and api3d and loads it; the native window is not set
	 * up until init is called. API names match case-insensitively, so "dx9" on Windows selects the
	 * DX9 library. Throws DmglNativeException when loading or the version check fails.
	 */
	public DmglWindowDX9(String api3d, WindowListener listener) throws DmglNativeException {
		DebugLog.debugPrint("DmglWindowDX9: initializing with 3D API = " + api3d);

		// Only the first instance becomes the shared one; a second window keeps the earlier
		// reference in place.
		if (dmglWindowObj == null)
			dmglWindowObj = this;

		this.windowListener = listener;
		// Lower-cased so the startsWith checks below match a value such as "Windows ..." against
		// "wind" and "Linux" against "lin".
		String osName = System.getProperty("os.name").toLowerCase();
		DebugLog.debugPrint("DmglWindowDX9: Current OS is : " + osName);

		// pick the native library and set the RenderApi value
		int api = -1;
		// Each recognised OS and API pair sets both the library selector and a matching RenderApi
		// value, and the three DirectX branches also clear RenderApi.checked. With no match, such
		// as "DX9" on Linux, api stays -1 and RenderApi is left unchanged.
		if (osName.startsWith("wind") && api3d.equalsIgnoreCase("OpenGL")) {
			api = API_OPENGL_WIN32;
			RenderApi.setApi(1);
		} else if (osName.startsWith("wind") && api3d.equalsIgnoreCase("DX9")) {
			api = API_DX9_WIN32;
			RenderApi.setApi(8);
			RenderApi.checked = false;
		}
		else if (osName.startsWith("wind") && api3d.equalsIgnoreCase("DX8")) {
			api = API_DX8_WIN32;
			RenderApi.setApi(4);
			RenderApi.checked = false;
		} else if (osName.startsWith("wind") && api3d.equalsIgnoreCase("DX7")) {
			api = API_DX7_WIN32;
			RenderApi.setApi(2);
			RenderApi.checked = false;
		}
		else if (osName.startsWith("lin") && api3d.equalsIgnoreCase("OpenGL")) {
			api = API_OPENGL_LINUX;
			RenderApi.setApi(1);
		}

			// Under a VM whose name contains gcj, no library is loaded here and the flag is simply
			// set, which also means loadLibrary and its version check never run.
			String vm_name = System.getProperty("java.vm.name");
			if (vm_name.indexOf("gcj") != -1)
			{
				System.out.println("DmglWindowDX9: running under gcj...");
				libLoaded = true;
			}
			else
			{
				// If an earlier instance already loaded a library, loadLibrary returns at once
				// even when api is -1, so an unmatched request only throws while nothing is loaded
				// yet.
				loadLibrary(api);
			}
			
 	}

	/**
	 * Builds two candidate paths under the working directory, loads the lib copy when that file
	 * exists and the muse/jni/dmgl copy otherwise, then compares versions. For DX9 with user.dir
	 * C:\app the candidates are C:\app\lib/dmdx9.dll and C:\app\muse/jni/dmgl/dmdx9.dll.
	 */
	private final void loadLibrary(int api) throws DmglNativeException {
		
		// if the libraray hasn't been loaded yet then load it, else return;
		if (libLoaded)
			return;
		String osName = System.getProperty("os.name");
		// define dmgl.dll location (possibly in the jar)
		String path = System.getProperty("user.dir");
		// Ensures the relative suffixes below begin a new path element, so /home/app becomes
		// /home/app/ and the result is /home/app/lib/... rather than /home/applib/...
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		// the two possible locations of the native library
		String dmglDll = "", jarDll = "";
		
		switch (api) {
		case API_DX8_WIN32: {
			dmglDll = new String(path + "muse/jni/dmgl/dmdx8.dll");
			jarDll = new String(path + "lib/dmdx8.dll");
			break;
		}
		case API_DX7_WIN32: {
			dmglDll = new String(path + "muse/jni/dmgl/dmdx7.dll");
			jarDll = new String(path + "lib/dmdx7.dll");
			break;
		}
		case API_DX9_WIN32: {
			dmglDll = new String(path + "muse/jni/dmgl/dmdx9.dll");
			jarDll = new String(path + "lib/dmdx9.dll");
			break;
		}
		case API_OPENGL_WIN32: {
			dmglDll = new String(path + "muse/jni/dmgl/dmgl.dll");
			jarDll = new String(path + "lib/dmgl.dll");
			break;
		}
		case API_OPENGL_LINUX: {
			dmglDll = new String(path + "muse/jni/dmgl/libdmgl.so");
			jarDll = new String(path + "/lib/libdmgl.so");
			break;
		}
		default :
			// Reached for -1 or any other unknown selector, before any load is attempted.
			throw new DmglNativeException("DmglWindow[loadLib]: Invalid 3D API specified = " + api);
		}// end switch
	  		
		// The lib copy wins whenever that file exists; the other path is tried without checking
		// for it first, so a missing file shows up as UnsatisfiedLinkError.
		boolean useJarDll = false;
		// prefer the copy in the lib directory when it exists
		File jarDllTemp = new File(jarDll);
		if (jarDllTemp.exists()) {
			useJarDll = true;
		}
		
		 // System.load needs an absolute file name, which the user.dir prefix supplies; unlike
		 // System.loadLibrary it does not search java.library.path.
		 try {
			if (useJarDll) {
				DebugLog.debugPrint("DmglWindowDX9: loading jar lib = " + jarDll);
			  System.load(jarDll);
			} else {
				DebugLog.debugPrint("DmglWindowDX9: loading lib = " + dmglDll);
		    System.load(dmglDll);
			}
		  // Set only after a successful load, so a failed attempt leaves the next constructor free
		  // to try again.
		  libLoaded = true;
		 } catch (UnsatisfiedLinkError ule) {
			System.out.println("DmglWindow: Link Error = " + ule.getMessage());
	          
	        	if (useJarDll) {
	        		System.out.println("DmglWindow: unable to load JAR dmgl.dll from: " + jarDll);
	        	} else {
	        		System.out.println("DmglWindow: unable to load dmgl.dll from: " + dmglDll);
	        	}

	          ule.printStackTrace();
	          // The switch below covers all five selectors that can get this far, and each case
	          // throws, so the catch never falls through to the version check.
	          String errorMsg = "Couldn't load the dmgl library.";
	  		switch (api) {
			case API_DX8_WIN32: {
				throw new DmglNativeException(errorMsg + ": Try putting dmdx8.dll in a directory in your PATH.\n Or adding an entry to your path that points to where you put the dll");
			}
			case API_DX7_WIN32: {
				throw new DmglNativeException(errorMsg + ": Try putting dmdx7.dll in a directory in your PATH.\n Or adding an entry to your path that points to where you put the dll");
			}
			case API_DX9_WIN32: {
				throw new DmglNativeException(errorMsg + ": Try putting dmdx9.dll in a directory in your PATH.\n Or adding an entry to your path that points to where you put the dll");
			}
			case API_OPENGL_WIN32: {
					throw new DmglNativeException(errorMsg +
						": Try putting dmgl.dll in a directory in your PATH.\n"
				 	    + " Or adding an entry to your path that points to where you put the dll");
					
			}
			case API_OPENGL_LINUX: {
				throw new DmglNativeException(errorMsg +
					": Try adding an entry to your LD_LIBRARY_PATH that"
			 	                       + " points to where jogl.so resides.");
			}

			}
	    } // end try

		 
		 // The native side must report exactly the same float as getDmglVersion; any difference
		 // rejects the library, but only after it has been loaded and libLoaded set, so a later
		 // constructor returns early and does not repeat this check.
		 if (this.getLibraryVersion() != this.getDmglVersion()) {
			System.out.println("dmgl: Wrong version of the dmgl.dll is being used!  Can not start DmglWindow"); 
			System.out.println("dmgl: Native Library Version: " + this.getLibraryVersion()); 
			System.out.println("dmgl: dmgl java Version: " + this.getDmglVersion()); 
			throw new DmglNativeException("Invalid native library version.  Make sure you have the correct dmgl.dll file") ;
		 }
		 
    	 System.out.println("DmglWindow: Running Dmgl version : "+this.getDmglVersion());

	}
	
	/**
	 * Strips a single trailing newline before logging, so "ready\n\n" is logged as
	 * "[NATIVE]->ready\n"; a null message is dropped.
	 */
	public final void logNativeMessage(String nativemessage) {
		if (nativemessage != null) {
			if (nativemessage.endsWith("\n")) {
				nativemessage = nativemessage.substring(0, nativemessage.length() - 1);
			}
			DebugLog.debugPrint("[NATIVE]->" + nativemessage);
		}
	}

	/**
	 * Passes the AWT canvas and window settings to the native init3D and returns its result; like
	 * every native call here, it needs the library that the constructor loads.
	 */
	public final boolean init(Canvas window,
				int width, int height, int colourDepth, boolean fullscreen,
				  String className, String title,
				  int flags) throws DmglNativeException {
		System.out.println("DmglWindow[init]: Doing init()");
		
		return init3D(window,width,height,colourDepth,fullscreen,className,title,flags);
	}

	public final native void setLightmapArray(boolean useOldWay);

	private final native boolean init3D(Canvas window,
				int width, int height, int colourDepth, boolean fullscreen,
				  String className, String title,
				  int flags);
	
	public final native void doMessageLoop();
	
	public final native boolean isInitialized();
	
	public final native int getWindowHandle();
	
	public final native void makeCurrent(boolean active);
	
	public final native void deleteContext();
	
	/**
	 * Clears the shared instance when this object is the one stored there. libLoaded
	 * stays true, so a new window reuses the loaded library.
	 */
	public final void destroy() {
		deleteContext();
		if (dmglWindowObj == this) dmglWindowObj = null;
	}

	public final native boolean setGamma(float red, float green, float blue);
	public void setReflection(boolean doBlending) {
		// ignored by this renderer
	}

	/**
	 * Fixed at 0 for this renderer; no index is stored anywhere in the class.
	 */
	public final int getIndex() {
		return 0;
	}

	public final native int getColourDepth();
	
	public final native void closeWindow();

	public final native int getWindowWidth();
	public final native int getWindowHeight();

	public final native int getMaximumTextureSize();
	public final native int getMinimumTextureSize();
	
	public final native int getCanvasWidth();
	public final native int getCanvasHeight();
	
	/**
	 * Uses integer division of the native window sizes, so 800 by 600 gives 1 and 600 by 800 gives
	 * 0; a zero height returns 0 instead of throwing ArithmeticException.
	 */
	public final int getAspect() {
		if (getWindowHeight() != 0)
			return getWindowWidth()/getWindowHeight();
		else
			return 0;
	}
	/**
	 * Always reports true without checking any state.
	 */
	public final boolean use() {return true;}
	public final native boolean beginFrame();
	public final native boolean endFrame();
	
	public final native float getLibraryVersion();
	/**
	 * Java-side version constant that loadLibrary compares with the native getLibraryVersion.
	 */
	public final float getDmglVersion() {
		return 0.3f;
	}

	public final native int getDriverCount();
	public final native String getDriverName(int driver_num);
	public final native boolean isFullscreenOnly();
	public final native void unloadDriver();
	public final native boolean isDriverValid(int driver_num);

    public final native int getKey();
	public final native void setKeyMode(int mode);
	
	public final native boolean getKeyState(int keyNum);
	public final native boolean setKeyRepeat(int rate, boolean state);
	
	public final native void setFrameTitle(String newTitle);
	public final native void minimizeWindow();
	public final native void showWindow();
	public final native void setBounds(int x, int y, int width, int height);
	public final native void setLocation(int newX, int newY);
	public final native void setSize(int newWidth, int newHeight);

	public final native int getMaximumWidth();
	public final native int getMaximumHeight();

	/**
	 * Each window event is forwarded only when a listener was given; instances built with a null
	 * listener, as in main and displayNativePrompt, ignore these events.
	 */
	public final void windowResized()
	{
		if (windowListener != null)
			windowListener.windowResized();
	}

	public final void windowRestored()
	{
		if (windowListener != null)
			windowListener.windowRestored();
	}

	public final void windowClosing()
	{
		if (windowListener != null)
			windowListener.windowClosing();
	}

	public final void windowMinimized()
	{
		if (windowListener != null)
			windowListener.windowMinimized();
	}

	public final native void showSystemCursor(boolean visible);
	
	/**
	 * Prefixes a relative muse/renderer/cursors path built with File.separator, so "hand.cur"
	 * becomes muse\renderer\cursors\hand.cur on Windows before the native call.
	 */
	public final void setOSCursor(String cursorFile) 
	{
		String assetDirectory = "muse" + File.separator + "renderer" + File.separator + "cursors" + File.separator;
		natSetOSCursor(assetDirectory + cursorFile);
	}
	
	private final native void natSetOSCursor(String pathToCursorFile);
	
	private final native void jniSetMousePosition(int x, int y);
	
	private final native void jniMouseInit();
	
	public final native void lockPointer(boolean locked);
    
	public final native long getMouseButtonKey();
	
    public final native int  getStencilBufferSize();
    public final native int  getDepthBufferSize();

	/**
	 * When the library is loaded, shows the prompt through the shared instance, or through this
	 * object if none is stored, and returns true. Otherwise it first constructs an OpenGL window,
	 * which loads the library and may throw, then shows the prompt and returns false. The native
	 * int result is discarded in both paths.
	 */
	public final boolean displayNativePrompt(String caption, String title) {
		// display a native dialog box, loading the library first if needed
		if (libLoaded) {
			(dmglWindowObj != null ? dmglWindowObj : this).navDisplayNativePrompt(caption,title);
		} else {
			// library isn't loaded yet
			//need to initialize first:
			dmglWindowObj = new DmglWindowDX9("OpenGL",null); //use OpenGL as the default
			// The assignment above has just replaced any earlier shared instance with the new one,
			// so the prompt goes through it.
			dmglWindowObj.navDisplayNativePrompt(caption,title);
			return false;
		}
		return true;
	}
    private final native int	navDisplayNativePrompt(String caption, String title);

	/**
	 * Stores the hand texture and makes it current only when the cursor is not busy; while busy it
	 * takes effect at the next setMouseBusy(false).
	 */
	public final void setMouseTextureHand(int textureID) {
		handCursorTexture = textureID;
		if (!mouseBusy) {
			currentCursorTexture = handCursorTexture;
		}
	}

	/**
	 * Mirror of setMouseTextureHand: the new wait texture shows at once only while busy.
	 */
	public final void setMouseTextureWait(int textureID) {
		waitCursorTexture = textureID;
		if (mouseBusy) {
			currentCursorTexture = waitCursorTexture;
		}
	}
	
  /**
   * Sets both cursor textures and makes the hand current even if mouseBusy is still true, then
   * lets native code set up mouse handling.
   */
  public final void mouseInit(int textureHand, int textureWait) {
	  
	  DebugLog.debugPrint("DmglWindow: initializing mouse");

	  handCursorTexture = textureHand;
	  waitCursorTexture = textureWait;
	  currentCursorTexture = handCursorTexture;
	  jniMouseInit();
  }
  
  /**
   * Updates the the mouse cursor.
   */
  
  public final void updateMouseCursor() {

    // Draws the current cursor texture on a 32 by 32 quad whose first vertex is the cached pointer
    // position and which extends toward +x and -y; at (100, 200) it covers x 100 to 132 and y 168
    // to 200, with t = 1 at mouseY. Blending is switched on just for this quad and off afterwards.
    // Nothing is drawn while hideCursor is in effect.
    if (cursorVisible) {
      enable(GL_BLEND);
      bindTexture(GL_TEXTURE_2D, currentCursorTexture);
      color(1.0f, 1.0f, 1.0f, 1.0f);
      begin(GL_QUADS);
      texCoord(0, 1);
      vertex(mouseX, mouseY, 0);
      texCoord(0, 0);
      vertex(mouseX, (mouseY - 32), 0);
      texCoord(1, 0);
      vertex((mouseX + 32), mouseY - 32, 0);
      texCoord(1, 1);
      vertex(mouseX + 32, mouseY, 0);
      end();
      disable(GL_BLEND);
    }
  }


  /**
   * Updates the cached position used for drawing and also moves the native pointer; the event
   * methods below update only the cache.
   */
  public final void setMousePosition(int x, int y) {
    mouseX = x;
    mouseY = y;
    jniSetMousePosition(x,y);
  }
  
 public final int getMouseXPosition() {
    return mouseX;
  }

  public final int getMouseYPosition() {
    return mouseY;
  }

  /**
   * Sets the busy flag and the current texture together, so the cursor shows the wait texture
   * exactly while busy.
   */
  public final void setMouseBusy(boolean isBusy) {
    if (isBusy) {
      mouseBusy = true;
      currentCursorTexture = waitCursorTexture;
    } else {
      mouseBusy = false;
      currentCursorTexture = handCursorTexture;
    }
  }
  /**
   * Hides the cursor. It doesn't really hide it, it just makes sure we don't
   * draw it.
   */
  public final void hideCursor() {
    // The two flags only change together, so cursorVisible is always the inverse of cursorHidden,
    // and a repeated call does nothing.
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
   * Ignores a listener that is already present, so registering one twice still gets it called once
   * per event.
   */
  public final void addMouseButtonListener(MouseButtonListener newListener) {
    if (!mouseButtonListeners.contains(newListener)) {
      mouseButtonListeners.addElement(newListener);
    }
  }

  public final void removeMouseButtonListener(MouseButtonListener deadListener) {
    mouseButtonListeners.removeElement(deadListener);
  }

  public final void addMouseDraggedListener(MouseDraggedListener newListener) {
    if (!mouseDraggedListeners.contains(newListener)) {
      mouseDraggedListeners.addElement(newListener);
    }
  }

  public final void removeMouseDraggedListener(MouseDraggedListener deadListener) {
    mouseDraggedListeners.removeElement(deadListener);
  }

  public final void addMouseMovedListener(MouseMovedListener newListener) {
    if (!mouseMovedListeners.contains(newListener)) {
      mouseMovedListeners.addElement(newListener);
    }
  }

  public final void removeMouseMovedListener(MouseMovedListener deadListener) {
    mouseMovedListeners.removeElement(deadListener);
  }
  
  /**
   * Offers the press to listeners in registration order and stops at the first that returns true,
   * which makes the whole call return true; false means no listener consumed it.
   */
  public final boolean mousePressed(int x, int y, int button) {

    // Vector.toArray writes null just after the last copied element when the buffer has spare
    // room, and the loop ends at that null; with three listeners, slot 3 is null and dispatch
    // stops after slot 2.
    mouseButtonListeners.toArray(mouseButtonListenerArray);

    for (int i = 0; i < mouseButtonListenerArray.length; i++) {
      // no more used array space
      if (mouseButtonListenerArray[i] == null) {
        break;
      }
      if (mouseButtonListenerArray[i].mousePressed(x, y, button)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same consuming dispatch as mousePressed, sharing the same snapshot buffer.
   */
  public final boolean mouseReleased(int x, int y, int button) {

    mouseButtonListeners.toArray(mouseButtonListenerArray);

    for (int i = 0; i < mouseButtonListenerArray.length; i++) {
      // no more used array space
      if (mouseButtonListenerArray[i] == null) {
        break;
      }
      if (mouseButtonListenerArray[i].mouseReleased(x, y, button)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Caches the position before notifying, so a listener that calls getMouseXPosition sees the new
   * value; the button argument is passed through unchanged.
   */
  public final void mouseMoved(int x, int y, int button) { 
    mouseX = x;
    mouseY = y;
    // Walks from the last listener to the first, so a listener that removes itself during its call
    // does not make the loop skip another. Unlike button events, every listener is called and none
    // can consume the event.
    for (int i = mouseMovedListeners.size() - 1; i >= 0; i--) {
      MouseMovedListener mml = (MouseMovedListener)mouseMovedListeners.elementAt(i);
      mml.mouseMoved(x, y, button);
    }
  }

  /**
   * Same reverse-order dispatch as mouseMoved, over the dragged listeners, and it also updates the
   * cached position first.
   */
  public final void mouseDragged(int x, int y, int button) { 
    mouseX = x;
    mouseY = y;
    for (int i = mouseDraggedListeners.size() - 1; i >= 0; i--) {
      MouseDraggedListener mdl = (MouseDraggedListener)mouseDraggedListeners.elementAt(i);
      mdl.mouseDragged(x, y, button);
    }
  }

	public final native boolean texImageJPG(String name, boolean compress, int qualityOutOf100);
	public final native boolean texImagePNG(String name, int format, boolean alphaHack, int compress);
	public final native boolean texImageTGA(String name, int format, boolean alphaHack, int compress);
	
	private final native void natDoScreenShot(String path, int fileType);
    
    /**
     * Replaces the text after the last dot with bmp before the native call, so "out/shot.png"
     * becomes "out/shot.bmp"; a path with no dot is passed unchanged, and fileType is forwarded as
     * given.
     */
    public final void doScreenShot(String path, int fileType) {
		
      // the screenshot is always written as a .bmp file
      int loc = path.lastIndexOf('.');
      if (loc != -1) 
      {
        String newPath = path.substring(0, loc) + ".bmp";
        path = newPath;
      }

      natDoScreenShot(path, fileType);
	}

	private final native boolean getTextureSizeJPG(String name, int[] dims, int extraBytes);
	private final native boolean getTextureSizePNG(String name, int[] dims, int extraBytes);
	
	/**
	 * Chooses the native reader from the file name ending, compared case-insensitively, so
	 * "Wall.PNG" uses the PNG reader. Null arguments and any other ending, such as .jpeg or .tga,
	 * return false without native work.
	 */
	public final boolean getTextureSize(String name, int[] dims, int extraBytes)
	{
		if (name == null || dims == null)
			return false;
        if(name.toLowerCase().endsWith(".jpg"))
          return getTextureSizeJPG(name, dims, extraBytes);
        else if(name.toLowerCase().endsWith(".png"))
          return getTextureSizePNG(name, dims, extraBytes);
        else return false;
	}

	// CG shader functions
	public final native boolean areVertexShadersSupported();
	public final native boolean arePixelShadersSupported();
	public final native boolean cgInitializeVertexProgram(String fileName, boolean replace);
	public final native boolean cgInitializePixelProgram(String fileName, boolean replace);
	public final native boolean cgBindVertexProgram(float[] constants, float IRP, float SsXR, float SmXR, float FoXFP);
	public final native boolean cgBindPixelProgram(float[] constants, int numC, float IRP, float SsXR, float SmXR, float FoXFP);
	public final native boolean cgUnbindProgram();

	public final native boolean isExtensionSupported(String extensionName);	
	public final native boolean pointParameterEXT(int pname, float param);
	/**
	 * The array form goes to a differently named private native, so the two overloads do not share
	 * one native name.
	 */
	public final boolean pointParameterEXT(int pname, float[] param) {
		return pointParametervEXT(pname,param);
	}
	private final native boolean pointParametervEXT(int pname, float[] param);

	// ARB multitexture
	public final native boolean activeTextureARB(int param);
	public final native boolean clientActiveTextureARB(int param);

	public final native boolean globalAmbientLight(float param0, float param1, float param2, float param3);

	// OpenGL style calls
	
	public final native void accum(int op, float value);
	public final native void alphaFunc(int func, float ref);
	public final native void begin(int mode);
	public final native void bindTexture(int target, int texture);
	public final native void bitmap(int width, int height, float xorig, float yorig, float xmove, float ymove, byte bitmap[]);
	public final native void blendFunc(int sfactor, int dfactor);
	public final native void clear(int mask);
	public final native void clearAccum(float red, float green, float blue, float alpha);
	public final native void clearColor(float red, float green, float blue, float alpha);
	public final native void clearDepth(double depth);
	public final native void clearIndex(float c);
	public final native void clearStencil(int s);
	public final native void clipPlane(int plane, double A, double B, double C, double D);
	
	// texColorBlend  and end...
	public final native void texColourBlend(float r, float g, float b, float alpha);
	public final native void endTexColourBlend();

	 /**
	  * Each public overload forwards to a private native whose name carries the argument count and
	  * type, giving every native entry point its own name; color(1.0f, 0.5f, 0.0f) reaches color3f
	  * and color(255, 0, 0) reaches color3i.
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

	public final native void newList(int list, int mode);
	public final native void endList();
	public final native void callList(int list);
	public final native void deleteList(int list);
	public final native void callLists(int n, int type, char[] lists);
	
	public final native void colorMaterial(int face, int mode);
	public final native void copyPixels(int x, int y, int width, int height, int type);
	public final native void copyTexImage(int target, int level, int internalFormat, int x, int y, int width, int height, int border);
	public final native void copyTexSubImage(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height);
	public final native void cullFace(int mode);
	public final native void deleteTexture(int param);
	public final native void depthFunc(int func);

	public final native void depthMask(boolean flag);
	public final native void depthRange(double zNear, double zFar);
	public final native void drawBuffer(int mode);
	public final native void edgeFlag(boolean flag);
	public final native void disable(int cap);

	public final native void enable(int cap);
	public final native void interleavedArrayPointer(int format, float[] pointers);
	public final native void drawInterleavedElements(int mode, char[] indices);
	public final native void drawPackedInterleavedElements(int mode, int stride, boolean texture);

	
	public final native void enableClientState(int array);
	public final native void disableClientState(int array);
	public final native void vertexFloatPointer(int size, int type, int stride, float[] pointers);
	public final native void vertexIntPointer(int size, int type, int stride, int[] pointers);
	public final native void colorFloatPointer(int size, int type, int stride, float[] pointers);
	public final native void colorIntPointer(int size, int type, int stride, int[] pointers);
	public final native void texCoordPointer(int size, int type, int stride, float[] pointers);
	public final native void normalFloatPointer(int type, int stride, float[] pointers);
	public final native void arrayElement(int i);

	public final native void drawArrays(int mode, int first, int count);
	public final native void drawPackedIntElements(int mode, int stride, int count);

	public final native void end();

	/**
	 * The overloads differ only by index array type: int[] goes to drawIntElements and char[],
	 * Java's unsigned 16-bit type holding 0 to 65535, goes to drawCharElements.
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
	public final native void feedbackBuffer(int size, int type, float buffer[]);
	public final native void finish();
	public final native void flush();
	public final void fog(int pname, float param) { fogf(pname, param); }
	private final native void fogf(int pname, float param);
	public final void fog(int pname, int param) { fogi(pname, param); }
	private final native void fogi(int pname, int param);
	/**
	 * Both fogColour forms supply GL_FOG_COLOR themselves and pass the four components as separate
	 * arguments rather than as an array.
	 */
	public final void fogColour(float r, float g, float b, float a) { fogfv(GL_FOG_COLOR,r,g,b,a); }
	private final native void fogfv(int pname, float r, float g, float b, float a);
	public final void fogColour(int r, int g, int b, int a) { fogiv(GL_FOG_COLOR,r,g,b,a); }
	private final native void fogiv(int pname, int r, int g, int b, int a);

	public final native void frontFace(int mode);
	public final native void frustum(double left, double right, double bottom, double top, double zNear, double zFar);

	public final native int genLists(int range);
	public final native int genTextures(int n);

	public final void get(int pname, boolean params[]) { getb(pname, params); }
	private final native void getb(int pname, boolean params[]);
	public final void get(int pname, double params[]) { getd(pname, params); }
	private final native void getd(int pname, double params[]);
	public final void get(int pname, float params[]) { getf(pname, params); }
	private final native void getf(int pname, float params[]);
	public final void get(int pname, int params[]) { geti(pname, params); }
	private final native void geti(int pname, int params[]);

	public final native int getError();
	private final native String glGetString(int name);
	private final native String  gluGetString(int name);

	/**
	 * Returns one of the cached static strings instead of calling the native glGetString; names
	 * other than the four handled return null, as does a name whose cache was never set.
	 */
	public final String getGLString(int name) {
		String error_string = null;
		switch ( name ) {
		// OpenGL Specific stuff
		case GL_VENDOR:
			error_string = glGetString_VENDOR;
			break;
		case GL_RENDERER:
			error_string = glGetString_RENDERER;
			break;
		case GL_VERSION:
			error_string = glGetString_VERSION;
			break;
		case GL_EXTENSIONS:
			error_string = glGetString_EXTENSIONS;
			break;   	
		}
		return error_string;
	}
	
	/**
	 * Same lookup for the two GLU names; any other name returns null.
	 */
	public final String getGLUString(int name) {
		String error_string = null;
		switch ( name ) {
		// GLU, queried with the GL_VERSION and GL_EXTENSIONS values
		case 7938:
			error_string = gluGetString_VERSION;
			break;
		case 7939:
			error_string = gluGetString_EXTENSIONS;
			break;  
		}
		return error_string;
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

	public final native boolean isEnabled(int cap);
	public final native boolean isTextureResident(int param);


	public final void light(int light, int pname, float param) { lightf(light,pname, param); }
	private final native void lightf(int light, int pname, float param);
	public final void light(int light, int pname, int param) { lighti(light,pname, param); }
	private final native void lighti(int light, int pname, int param);
	/**
	 * Expands the array into the four scalar slots that lightiv takes, padding unused ones with
	 * zero, so GL_SPOT_DIRECTION with {1, 2, 3} sends (1, 2, 3, 0). An array shorter than the name
	 * needs, or an unhandled name, sends nothing and reports no error; a null array throws
	 * NullPointerException at the length check.
	 */
	public final void light(int light, int pname, int[] params) { 
		switch (pname)
		{
		case GL_AMBIENT:
		case GL_DIFFUSE:
		case GL_SPECULAR:
		case GL_POSITION:
			if (params.length>=4)
				lightiv(light,pname,params[0],params[1],params[2],params[3]); 
			break;
		case GL_SPOT_DIRECTION:
			if (params.length>=3)
				lightiv(light,pname,params[0],params[1],params[2],0);
			break;
		case GL_SPOT_EXPONENT:
		case GL_SPOT_CUTOFF:
		case GL_CONSTANT_ATTENUATION:
		case GL_LINEAR_ATTENUATION:
		case GL_QUADRATIC_ATTENUATION:
			if (params.length>=1) 
				lightiv(light,pname,params[0],0,0,0);
			break;
		default:
			break;
		}
	}
	private final native void lightiv(int light, int pname, int v0, int v1, int v2, int v3);
	/**
	 * Float counterpart of the int form, with 0.0f padding and the same length checks.
	 */
	public final void light(int light, int pname, float[] params) { 
		switch (pname)
		{
		case GL_AMBIENT:
		case GL_DIFFUSE:
		case GL_SPECULAR:
		case GL_POSITION:
			if (params.length>=4)
				lightfv(light,pname,params[0],params[1],params[2],params[3]); 
			break;
		case GL_SPOT_DIRECTION:
			if (params.length>=3)
				lightfv(light,pname,params[0],params[1],params[2],0.0f);
			break;
		case GL_SPOT_EXPONENT:
		case GL_SPOT_CUTOFF:
		case GL_CONSTANT_ATTENUATION:
		case GL_LINEAR_ATTENUATION:
		case GL_QUADRATIC_ATTENUATION:
			if (params.length>=1) 
				lightfv(light,pname,params[0],0.0f, 0.0f, 0.0f);
			break;
		default:
			break;
		}
	}
	private final native void lightfv(int light, int pname, float v0, float v1, float v2, float v3);

	public final void lightModel(int pname, int param) { lightModeli(pname, param); }
	private final native void lightModeli(int pname, int param);
	public final void lightModel(int pname, float param) { lightModelf(pname, param); }
	private final native void lightModelf(int pname, float param);
	/**
	 * Only the three listed names are forwarded, with the whole array passed and its length
	 * unchecked; any other name is dropped.
	 */
	public final void lightModel(int pname, int[] params) { 
		switch (pname)
		{
		case 2897: // GL_LIGHT_MODEL_LOCAL_VIEWER
		case GL_LIGHT_MODEL_TWO_SIDE:
			lightModeliv(pname, params);
			break;
		case GL_LIGHT_MODEL_AMBIENT:
			lightModeliv(pname, params);
			break;
		default:
			break;
		}
	}
	private final native void lightModeliv(int pname, int[] params);
	public final void lightModel(int pname, float[] params) { 
		switch (pname)
		{
		case 2897: // GL_LIGHT_MODEL_LOCAL_VIEWER
		case GL_LIGHT_MODEL_TWO_SIDE:
			lightModelfv(pname, params);
			break;
		case GL_LIGHT_MODEL_AMBIENT:
			lightModelfv(pname, params);
			break;
		default:
			break;
		}
	}
	private final native void lightModelfv(int pname, float[] params);
	public final native void lineStipple(int factor, short pattern);

	public final native void lineWidth(float width);
	public final native void listBase(int base);

	public final native void loadIdentity();
	
	/**
	 * Forwards only an array of exactly 16 elements; any other length, 9 or 20 alike, is ignored
	 * without error, while multMatrix below accepts 16 or more.
	 */
	public final void loadMatrix(double m[])  { if (m.length == 16) loadMatrixd(m); }
	private final native void loadMatrixd(double m[]);
	public final void loadMatrix(float m[]) { if (m.length== 16) loadMatrixf(m); }
	public final native void loadMatrixf(float m[]);
	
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

	public final void material(int face, int pname, float param) { materialf(face,pname,param); }
	private final native void materialf(int face, int pname, float param);
	public final void material(int face, int pname, int param) { materiali(face,pname,param); }
	private final native void materiali(int face, int pname, int param);
	/**
	 * Same expansion scheme as light: four values for the colour names, one for GL_SHININESS and
	 * three for GL_COLOR_INDEXES, zero-padded, so GL_SHININESS with {64} sends (64, 0, 0, 0).
	 */
	public final void material(int face, int pname, int[] params) { 
		switch (pname)
		{
		case GL_AMBIENT:
		case GL_DIFFUSE:
		case GL_SPECULAR:
		case GL_EMISSION:
		case GL_AMBIENT_AND_DIFFUSE: { 
			if (params.length>=4)
				materialiv(face,pname,params[0],params[1],params[2],params[3]);
			break;
		}
		case GL_SHININESS: { 
			if (params.length>=1)
				materialiv(face,pname,params[0],0,0,0);
			break;
		}
		case GL_COLOR_INDEXES: { 
			if (params.length>=3)
				materialiv(face,pname,params[0],params[1],params[2],0);
			break;
		}
		default:
			break;
		}
	}
	private final native void materialiv(int face, int pname, int v0, int v1, int v2, int v3);
	public final void material(int face, int pname, float[] params) { 
		switch (pname)
		{
		case GL_AMBIENT:
		case GL_DIFFUSE:
		case GL_SPECULAR:
		case GL_EMISSION:
		case GL_AMBIENT_AND_DIFFUSE: { 
			if (params.length>=4)
				materialfv(face,pname,params[0],params[1],params[2],params[3]);
			break;
		}
		case GL_SHININESS: { 
			if (params.length>=1)
				materialfv(face,pname,params[0],0.0f,0.0f,0.0f);
			break;
		}
		case GL_COLOR_INDEXES: { 
			if (params.length>=3)
				materialfv(face,pname,params[0],params[1],params[2],0.0f);
			break;
		}
		default:
			break;
		}
	}
	private final native void materialfv(int face, int pname, float v0, float v1, float v2, float v3);

	public final native void matrixMode(int mode);

	/**
	 * Accepts arrays of 16 or more elements and passes the whole array on, extra elements
	 * included.
	 */
	public final void multMatrix(double m[]) { if (m.length >= 16) multMatrixd(m); } 
	private final native void multMatrixd(double m[]);
	public final void multMatrix(float m[]) { if (m.length >= 16) multMatrixf(m); } 
	private final native void multMatrixf(float m[]);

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
	public final void pixelStore(int pname, int param) { pixelStorei(pname,param); }
	private final native void pixelStorei(int pname, int param);
	public final void pixelStore(int pname, float param) { pixelStoref(pname,param); }
	private final native void pixelStoref(int pname, float param);

	public final native void pointSize(float size);
	public final native void polygonMode(int face, int mode);
	public final native void polygonOffset(float factor, float units);

	public final native void pushAttrib(int param);
	public final native void popAttrib();
	public final native void pushMatrix();
	public final native void popMatrix();
	public final native void pushName(int name);
	public final native void popName();

	public final native void prioritizeTexture(int target, float priority);

	public final void rasterPos(double x, double y) { rasterPos2d(x, y); }
	private final native void rasterPos2d(double x, double y);
	public final void rasterPos(float x, float y) { rasterPos2f(x, y); }
	private final native void rasterPos2f(float x, float y);
	public final void rasterPos(int x, int y) { rasterPos2i(x, y); }
	private final native void rasterPos2i(int x, int y);
	public final void rasterPos(short x, short y) { rasterPos2s(x, y); }
	private final native void rasterPos2s(short x, short y);
	
	public final void rasterPos(double x, double y, double z) { rasterPos3d(x, y,z); }
	private final native void rasterPos3d(double x, double y, double z);
	public final void rasterPos(float x, float y, float z) { rasterPos3f(x, y, z); }
	private final native void rasterPos3f(float x, float y, float z);
	public final void rasterPos(int x, int y, int z) { rasterPos3i(x, y, z); }
	private final native void rasterPos3i(int x, int y, int z);
	public final void rasterPos(short x, short y, short z) { rasterPos3s(x, y, z); }
	private final native void rasterPos3s(short x, short y, short z);

	public final native void readBuffer(int mode);
	public final native void readPixel(int x,int y,int[] pixel);
	public final void rect(double x1, double y1, double x2, double y2) { rectd(x1, y1, x2, y2); }
	private final native void rectd(double x1, double y1, double x2, double y2);
	public final void rect(float x1, float y1, float x2, float y2) { rectf(x1, y1, x2, y2); }
	private final native void rectf(float x1, float y1, float x2, float y2);
	public final void rect(int x1, int y1, int x2, int y2) { recti(x1, y1, x2, y2); }
	private final native void recti(int x1, int y1, int x2, int y2);

	public final native int renderMode(int mode);

	public final void rotate(double angle, double x, double y, double z) { rotated(angle,x,y,z); }
	private final native void rotated(double angle, double x, double y, double z);
	public final void rotate(float angle, float x, float y, float z) { rotatef(angle,x,y,z); }
	private final native void rotatef(float angle, float x, float y, float z);
	public final void scale(double x, double y, double z) { scaled(x,y,z); }
	private final native void scaled(double x, double y, double z);
	public final void scale(float x, float y, float z) { scalef(x,y,z); }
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
    public final void texCoord(double s, double t) { texCoord2d(s,t); }
    private final native void texCoord2d(double s, double t);
    public final void texCoord(float s, float t) { texCoord2f(s,t); }
    private final native void texCoord2f(float s, float t);
    public final void texCoord(int s, int t) { texCoord2i(s,t); }
    private final native void texCoord2i(int s, int t);
    public final void texCoord(short s, short t) { texCoord2s(s,t); }
    private final native void texCoord2s(short s, short t);
    public final void texCoord(double s, double t, double r) { texCoord3d(s,t,r); }
    private final native void texCoord3d(double s, double t, double r);
    public final void texCoord(float s, float t, float r) { texCoord3f(s,t,r); }
    private final native void texCoord3f(float s, float t, float r);
    public final void texCoord(int s, int t, int r) { texCoord3i(s,t,r); }
    private final native void texCoord3i(int s, int t, int r);
    public final void texCoord(short s, short t, short r) { texCoord3s(s,t,r); }
    private final native void texCoord3s(short s, short t, short r);
    public final void texCoord(double s, double t, double r, double q) { texCoord4d(s,t,r,q); }
    private final native void texCoord4d(double s, double t, double r, double q);
    public final void texCoord(float s, float t, float r, float q) { texCoord4f(s,t,r,q); }
    private final native void texCoord4f(float s, float t, float r, float q);
    public final void texCoord(int s, int t, int r, int q) { texCoord4i(s,t,r,q); }
    private final native void texCoord4i(int s, int t, int r, int q);
    public final void texCoord(short s, short t, short r, short q) { texCoord4s(s,t,r,q); }
    private final native void texCoord4s(short s, short t, short r, short q);

    private final native void texEnvf(int target, int pname, float param);
    private final native void texEnvi(int target, int pname, int param);
    private final native void texEnviv(int target, int pname, int v0, int v1, int v2, int v3);
    private final native void texEnvfv(int target, int pname, float v0, float v1, float v2, float v3 );

 	public final void texEnv(int target, int pname, float param) { texEnvf(target,pname, param); }
	public final void texEnv(int target, int pname, int param) { texEnvi(target,pname, param); }
	/**
	 * The four-value forms pass their components as scalars to texEnviv and texEnvfv rather than
	 * as an array.
	 */
	public final void texEnv(int target, int pname, int v0, int v1, int v2, int v3 ) { texEnviv(target,pname, v0, v1, v2, v3); }
	public final void texEnv(int target, int pname, float v0, float v1, float v2, float v3 ) { texEnvfv(target,pname, v0, v1, v2, v3); }

   private final native void texGend(int coord, int pname, double param);
   private final native void texGenf(int coord, int pname, float param);
   private final native void texGeni(int coord, int pname, int param);
   private final native void texGenfv(int coord, int pname, float[] params);

   public final void texGen(int coord, int pname, double param) { texGend(coord, pname,param); }
   public final void texGen(int coord, int pname, float param) { texGenf(coord, pname,param); }
   public final void texGen(int coord, int pname, int param) { texGeni(coord, pname,param); }
   public final void texGen(int coord, int pname, float[] params) { texGenfv(coord, pname,params); }
  
 	/**
 	 * Only a byte[] with no height reaches texImage1D; the 2D forms below are chosen by pixel
 	 * array type.
 	 */
 	public final void texImage(int target, int level, int internalFormat, int width, int border, int format, int type, byte[] pixels) { texImage1D(target, level, internalFormat, width, border, format, type, pixels); }

 	private final native void texImage1D(int target, int level, int internalFormat, int width, int border, int format, int type, byte[] pixels);
    
 	/**
 	 * int[] pixels go to texImage2Db and short[] to texImage2Dc, while a byte[] with a height uses
 	 * the public native texImage directly.
 	 */
 	public final void texImage(int target, int level, int internalFormat, int width, int height, int border, int format, int type, int[] pixels) { texImage2Db(target, level, internalFormat, width, height, border, format, type, pixels); }
 	public final void texImage(int target, int level, int internalFormat, int width, int height, int border, int format, int type, short[] pixels) { texImage2Dc(target, level, internalFormat, width, height, border, format, type, pixels); }
 	
 	private final native void texImage2Db(int target, int level, int internalFormat, int width, int height, int border, int format, int type, int[] pixels);
 	private final native void texImage2Dc(int target, int level, int internalFormat, int width, int height, int border, int format, int type, short[] pixels);
 	
 	public final native void texImage(int target, int level, int internalFormat, int width, int height, int border, int format, int type, byte[] pixels);

    public final native void texSubImage(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, int[] pixels);
    /**
     * The byte[] form goes through texSubImageByte because the int[] form already holds the public
     * native name.
     */
    public final void texSubImage(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, byte[] pixels) { texSubImageByte(target, level, xoffset, yoffset, width, height, format, type, pixels); }
    private final native void texSubImageByte(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, byte[] pixels);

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

 	/**
 	 * The GLU-style helpers from here on are direct native calls with no checks on the Java side.
 	 */
 	public final native void lookAt(double eyeX, double eyeY, double eyeZ,
							  	   double centerX, double centerY, double centerZ,
							  	   double upX, double upY, double upZ);
	public final native void ortho2D(double left, double right, double bottom, double top);
	public final native void perspective(double fovy, double aspect, double zNear, double zFar);
	public final native void pickMatrix(double x, double y, double width, double height, int viewport[]);
	public final native int project(double objX, double objY, double objZ,
						double model[], double proj[], int view[],double win[]);
	public final native int unProject(double winX, double winY, double winZ,
							double model[], double proj[], int view[],double obj[]);
	public final native String errorString(int errorCode);
	public final native int scaleImage(int format, int widthIn, int heightIn, int typeIn, Object dataIn, int widthOut, int heightOut, int typeOut, Object dataOut);
	public final native int build1DMipmaps(int target, int internalFormat, int width, int format, int type, Object data);
	public final native int build2DMipmaps(int target, int internalFormat, int width, int height, int format, int type, Object data);

	// *************** main method *******
		
    public final static void main(String[] args) {
    	// Constructs an OpenGL window with no listener, which loads the library and checks its
    	// version, then prints the native driver count; init is never called.
    	System.out.println("DmglWindow: starting main");
        try {
        	DmglWindowDX9 g = new DmglWindowDX9("OpenGL", null);
        	System.out.println("DmglWindow: driver count = " + g.getDriverCount());
        }
        catch (Exception e) { 
        	// Only Exception subclasses such as DmglNativeException land here; an
        	// UnsatisfiedLinkError raised by a native call is an Error and is not caught.
        	System.out.println("DmglWindow: error openning DMglWindow"); 
        	e.printStackTrace();
         }

       System.out.println("DmglWindow: finished");

     }
	

}
