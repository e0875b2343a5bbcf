/*
 * Wraps a native rendering library in a Java window object. The constructor picks one library file
 * from the OS name and the requested 3D API, loads it once per process and checks its version.
 * Most remaining methods are natives with OpenGL-style signatures, and many are reached through
 * typed overloads that forward to a suffixed private native, such as color to color3f. Java keeps
 * only a little state of its own: the mouse position, the current cursor texture, two visibility
 * flags, and three listener vectors that the mouse event methods dispatch to. The static libLoaded
 * flag and the static window reference are shared by every instance, so the first load decides
 * what later constructions skip.
 */
package muse.jni.dmgl;

import java.awt.Canvas;
import java.io.File;
import java.util.Vector;

import muse.renderer.Renderer3;
import muse.texture.RenderApi;
import muse.util.DebugLog;

/**
 * Declared final, so no subclass can override the forwarding wrappers or the event dispatchers.
 */
public final class DmglWindowDX8 implements DmglWindow  {	
  public static final int RAW_KEY_MODE = 0;
  public static final int TEXT_KEY_MODE = 1;
	boolean isInitialized=false;
	
  /**
   * Library selectors. The constructor maps the OS and API name to one of these, and
   * loadNativeLibrary turns that into a file name and a matching error hint. Any other value, such
   * as the constructor's -1 for an unsupported pair, reaches the default case there and throws.
   */
  private static final int API_OPENGL_LINUX = 1;
  private static final int API_OPENGL_WIN32 = 2;
  private static final int API_DX8_WIN32 = 3;
  private static final int API_DX7_WIN32 = 4;
  private static final int API_DX9_WIN32 = 5;
  //Controls if the native lib has already been loaded
  static boolean libLoaded = false;

  //Cached GL/GLU strings returned by getGLString() and getGLUString()
  static String glGetString_VENDOR;
  static String glGetString_RENDERER;
  static String glGetString_VERSION;
  static String glGetString_EXTENSIONS;
  static String gluGetString_VERSION;
  static String gluGetString_EXTENSIONS;

  /**
   * Registration lists for the three kinds of mouse listener. Each add method skips a listener
   * that is already present, so a listener is held at most once per list.
   */
  private Vector mouseButtonListeners;
  private Vector mouseDraggedListeners;
  private Vector mouseMovedListeners;
  /**
   * Reused dispatch buffer for the button listeners, sized 40. mousePressed and mouseReleased copy
   * the vector into it on each event.
   */
  private MouseButtonListener[] mouseButtonArray;
  private WindowListener windowListener;

  /**
   * Public handle slot. The constructor zeroes it, and no other code in this class reads or writes
   * it.
   */
  public int renderContext;

	/**
	 * Software cursor flags, which hideCursor and showCursor keep opposite to each other.
	 * updateMouseCursor reads only cursorVisible.
	 */
	private boolean cursorVisible;
	private boolean cursorHidden;
	
	/**
	 * Cached cursor position, written by setMousePosition, mouseMoved and mouseDragged. It is used
	 * as one corner of the 32-pixel cursor quad.
	 */
	private int mouseX;
	private int mouseY;
	
	/**
	 * Texture ids for the normal and busy cursors. setMouseBusy and the two setters keep
	 * currentMouseTexture matching mouseBusy, but mouseInit resets it to the hand texture whatever
	 * mouseBusy is.
	 */
	private int defaultMouseTexture;
	private int waitMouseTexture;
	private int currentMouseTexture;
	
	private boolean mouseBusy;
	
  //Set to the first window created so JNI can call back into it
  static DmglWindowDX8 dmglWindowObj = null;

  //native methods
  public final native void setLightmapArray(boolean b);
	/**
	 * Private, and reached only through init, which adds a console line and returns this result
	 * unchanged.
	 */
	private final native boolean init3D(Canvas canvas,int width, int height,int colourDepth, 
    boolean fullscreen,String title, String driverName,int flags);
  public final native void doMessageLoop();
  public final native boolean isInitialized();
	public final native int getWindowHandle();
  public final native void makeCurrent(boolean contextEnabled);
  /**
   * Called by destroy, which afterwards clears the registered window reference.
   */
  public final native void deleteContext();
  public final native boolean setGamma(float gammaR, float gammaG, float gammaB);
	public final native int getColourDepth();
  public final native void closeWindow();
  public final native int getWindowHeight();
	public final native int getWindowWidth();
	public final native int getMaximumTextureSize();
	public final native int getMinimumTextureSize();
	public final native int getCanvasWidth();
	public final native int getCanvasHeight();
  /**
   * Frame bracketing natives. Their boolean results come straight from the native side, and
   * nothing in this class checks them.
   */
  public final native boolean beginFrame();
  public final native boolean endFrame();
  /**
   * Compared with getDmglVersion right after the library is loaded; a mismatch aborts startup.
   */
  public final native float getLibraryVersion();
	public final native int getDriverCount();
	public final native String getDriverName(int index);
	public final native boolean isDriverValid(int state);
	public final native void unloadDriver();
	public final native boolean isFullscreenOnly();
  public final native int getKey();
  public final native void setKeyMode(int mode);
  public final native boolean getKeyState(int keyVal);
  public final native boolean setKeyRepeat(int key, boolean repeat);
  public final native void setFrameTitle(String title);
  public final native void minimizeWindow();
	public final native void showWindow();
	public final native void setBounds(int x,int y,int width,int height);
	public final native void setLocation(int x, int y);
	public final native void setSize(int width, int height);
  public final native void showSystemCursor(boolean b);
	/**
	 * These three private natives are reached only through setOSCursor, setMousePosition and
	 * mouseInit respectively.
	 */
	private final native void natSetOSCursor(String fileName);
	private final native void jniSetMousePosition(int x,int y);
	private final native void jniMouseInit();
  public final native void lockPointer(boolean b);
  public final native long getMouseButtonKey();
  public final native int getStencilBufferSize();
  public final native int getDepthBufferSize();
  public final native int getMaximumHeight();
  public final native int getMaximumWidth();
  //end native methods
	
	public DmglWindowDX8(String threeDApi,WindowListener listener) throws DmglNativeException{
    // Cursor defaults, the static registration and the listener lists are all set before the
    // library is loaded as the last step, so every field has its value before any native code
    // runs.
    renderContext=0;
    cursorHidden=false;
    cursorVisible=true;
    
    DebugLog.debugPrint("DmglWindowDX8: initializing with 3D API = " + threeDApi);
    
		//Set the holding var to this so JNI can call back into us
    if(dmglWindowObj==null){
      dmglWindowObj=this;
    }
    
    windowListener = listener;
    mouseButtonListeners=new Vector(2);
    mouseDraggedListeners=new Vector(2);
    mouseMovedListeners=new Vector(2);
    
    mouseButtonArray=new MouseButtonListener[40];
    
    // Lower-cased so the prefix tests below ignore capitalisation; for example "Windows XP"
    // becomes "windows xp" and matches "wind".
    String currentOS = System.getProperty("os.name").toLowerCase();
    
    DebugLog.debugPrint("DmglWindowDX8: Current OS is : " + currentOS);
    
    // Stays -1 for any pair not listed below, such as a Mac OS name, or "DX8" on Linux.
    // loadNativeLibrary then throws, but only if no library has been loaded yet; otherwise the
    // unknown pair passes silently.
    int whichLib = -1;
    
    // API names compare case-insensitively, so "opengl" and "OpenGL" choose the same library. Each
    // branch also sets RenderApi's API before anything is loaded.
    if(currentOS.startsWith("wind") && threeDApi.equalsIgnoreCase("OpenGL"))
    {
      whichLib = API_OPENGL_WIN32;
      RenderApi.setApi(1);
    } 
    else if(currentOS.startsWith("wind") && threeDApi.equalsIgnoreCase("DX9"))
    {
      // The three DirectX branches also reset RenderApi.checked to false, while the OpenGL
      // branches leave it unchanged.
      whichLib = API_DX9_WIN32;
      RenderApi.setApi(8);
      RenderApi.checked = false;
    }
    else if(currentOS.startsWith("wind") && threeDApi.equalsIgnoreCase("DX8"))
    {
      whichLib = API_DX8_WIN32;
      RenderApi.setApi(4);
      RenderApi.checked = false;
    }
    else if(currentOS.startsWith("wind") && threeDApi.equalsIgnoreCase("DX7"))
    {
      whichLib = API_DX7_WIN32;
      RenderApi.setApi(2);
      RenderApi.checked = false;
    }
    else if(currentOS.startsWith("lin") && threeDApi.equalsIgnoreCase("OpenGL"))
    {
      whichLib = API_OPENGL_LINUX;
      RenderApi.setApi(1);
    }
    
    // Under a VM whose name contains "gcj" the library is only marked loaded: there is no
    // System.load and no version check, and every later instance sees libLoaded as true.
    String vmName = System.getProperty("java.vm.name");
    if(vmName.indexOf("gcj") != -1){
      System.out.println("DmglWindowDX8: running under gcj...");
      libLoaded = true;
    }else{
  		this.loadNativeLibrary(whichLib);
    }
	}

	/**
	 * Does its work at most once per process: when libLoaded is already true, the whole body is
	 * skipped, including the version check. libLoaded is set before the version comparison, so a
	 * mismatch still throws here, but a later instance will not repeat the check.
	 */
	private final void loadNativeLibrary(int whichLib) throws DmglNativeException{

    //Dont reload the lib if it's loaded aready
    if(!libLoaded)
    {
      String localLibName;
      String jarLibName;
      System.getProperty("os.name");
      
      // Normalised to end in a separator so the relative paths below can be appended directly. For
      // example, a working directory of C:\game gives C:\game\lib\dmdx8.dll for DX8.
      String userdir = System.getProperty("user.dir");
      if (!userdir.endsWith(File.separator)) userdir = userdir+File.separator;
      
      // Each supported API has two candidate paths relative to the working directory: one under
      // lib/ and one under muse/jni/dmgl/.
      switch(whichLib)
      {
        case API_OPENGL_LINUX:
          localLibName = new String(userdir+"muse/jni/dmgl/libdmgl.so");
          jarLibName = new String(userdir+"/lib/libdmgl.so");
          break;
        case API_OPENGL_WIN32:
          localLibName = new String(userdir+"muse/jni/dmgl/dmgl.dll");
          jarLibName = new String(userdir+"lib/dmgl.dll");
          break;
        case API_DX7_WIN32:
          localLibName = new String(userdir+"muse/jni/dmgl/dmdx7.dll");
          jarLibName = new String(userdir+"lib/dmdx7.dll");
          break;
        case API_DX8_WIN32:
          localLibName = new String(userdir+"muse/jni/dmgl/dmdx8.dll");
          jarLibName = new String(userdir+"lib/dmdx8.dll");
          break;
        case API_DX9_WIN32:
          localLibName = new String(userdir+"muse/jni/dmgl/dmdx9.dll");
          jarLibName = new String(userdir+"lib/dmdx9.dll");
          break;
        default:
          throw new DmglNativeException("DmglWindow[loadLib]: Invalid 3D API specified = " + whichLib);
      }

      //If a jar version of the library exists, use that version
      File jarFile = new File(jarLibName);
      // Only the lib/ path is tested for existence. If it is absent, the other path is loaded
      // without a check, and a missing file surfaces as the UnsatisfiedLinkError handled below.
      boolean useJar = jarFile.exists();
      
      try
      {
        if(useJar)
        {
          DebugLog.debugPrint("DmglWindowDX8: loading jar lib = " + jarLibName);
          System.load(jarLibName);
        }
        else
        {
          DebugLog.debugPrint("DmglWindowDX8: loading lib = " + localLibName);
          System.load(localLibName);
        }
        // Set only after System.load returns, so a failed load leaves libLoaded false and a later
        // construction tries again.
        libLoaded = true;
      }
      catch(UnsatisfiedLinkError e)
      {
        // The link error is printed here and not chained; the DmglNativeException thrown below
        // carries only a hint text.
        System.out.println("DmglWindow: Link Error = " + e.getMessage());
        if(useJar)
          System.out.println("DmglWIndow: unable to load JAR dmgl.dll from: " + jarLibName);
        else
          System.out.println("DmglWIndow: unable to load dmgl.dll from: " + localLibName);
        e.printStackTrace();

        // Every valid selector has a case below that throws, and invalid selectors threw before
        // the try. So a failed load always ends in a DmglNativeException with a platform-specific
        // hint, and execution never reaches the version check.
        String errmsg = "Couldn't load the dmgl library.";
        
        switch(whichLib)
        {
          case API_OPENGL_LINUX:
            throw new DmglNativeException(errmsg + ": Try adding an entry to your LD_LIBRARY_PATH that " 
            + "points to where jogl.so resides.");
          case API_OPENGL_WIN32:
            throw new DmglNativeException(errmsg + ": Try putting dmgl.dll in a directory in your PATH.\n" +
            " Or adding an entry to your path that points to where you put the dll");
          case API_DX7_WIN32:
            throw new DmglNativeException(errmsg + ": Try putting dmdx7.dll in a directory in your PATH.\n" +
            " Or adding an entry to your path that points to where you put the dll");
          case API_DX8_WIN32:
            throw new DmglNativeException(errmsg + ": Try putting dmdx8.dll in a directory in your PATH.\n" +
            " Or adding an entry to your path that points to where you put the dll");
          case API_DX9_WIN32:
            throw new DmglNativeException(errmsg + ": Try putting dmdx9.dll in a directory in your PATH.\n" +
            " Or adding an entry to your path that points to where you put the dll");
        }
      }
      
      //Check that the version of the lib matches the version in java
      if(getLibraryVersion()!=getDmglVersion()){
        // Reached when the native version differs from getDmglVersion. The test is exact float
        // equality, so the native side must report precisely the same float value.
        System.out.println("dmgl: Wrong version of the " + "dmgl.dll" + " is being used!  Can not start DmglWindow");
        System.out.println("dmgl: Native Library Version: " + getLibraryVersion());
        System.out.println("dmgl: dmgl java Version: " + getDmglVersion());
        throw new DmglNativeException("Invalid native library version.  Make sure you have the correct " + "dmgl.dll" + " file");
      }
        
      System.out.println("DmglWindow: Running Dmgl version : " + getDmglVersion());
    }
	}
	
  /**
   * Strips at most one trailing newline before logging: "ready\n" is logged as "[NATIVE]->ready",
   * while "ready\n\n" keeps one newline. Null messages are dropped without logging.
   */
  public final void logNativeMessage(String msg){
    if(msg!=null){
      //Trim off the newline if it's there
      if(msg.endsWith("\n")) msg=msg.substring(0,msg.length()-1);
      DebugLog.debugPrint("[NATIVE]->" + msg);
    }
  }
  
	/**
	 * Thin wrapper around the private init3D that adds a console line. The boolean returned is the
	 * native result unchanged.
	 */
	public final boolean init(final Canvas canvas,final int width,final int height,
		 final int colourDepth,final boolean fullscreen,final String driverName,final String title,final int flags) 
     throws DmglNativeException {
    System.out.println("DmglWindow[init]: Doing init()");
		return(this.init3D(canvas,width,height,colourDepth,fullscreen,driverName,title,flags));
	}
		
  /**
   * Releases the native context, then clears the static window reference if this instance is
   * the registered one. displayNativePrompt() relies on that reference while the
   * library is loaded.
   */
  public final void destroy(){
		//Call into JNI to destroy this window
    deleteContext();
    if(dmglWindowObj==this) dmglWindowObj=null;
  }
		
  /**
   * Always 0; this class keeps no index of its own.
   */
  public final int getIndex(){
    return(0);
  }
  
  /**
   * Always true, with no native query behind it.
   */
  public final boolean use(){
    return(true);
  }

  /**
   * Accepts the flag and ignores it; nothing is stored or sent to the native side.
   */
  public void setReflection(boolean reflect){
  }
  
  /**
   * Java-side version, compared with getLibraryVersion in loadNativeLibrary and printed after a
   * successful load. Changing it requires a native library that reports the same value.
   */
  public final float getDmglVersion(){
    return(0.3f);
  }
  
  /**
   * Each window event forwarder passes the event to the single listener given to the constructor.
   * It does nothing when that listener is null, as it is for the windows built by
   * displayNativePrompt and main.
   */
  public final void windowResized(){
    if(windowListener!=null){
      windowListener.windowResized();
    }
  }
  
  public final void windowMinimized(){
    if(windowListener!=null){
      windowListener.windowMinimized();
    }
  }
  
  /**
   * Resets the renderer state, then tells the listener about the restore
   */
  public final void windowRestored(){
  // Renderer state is rebuilt before the listener is told, so any drawing the listener starts on
  // restore sees the reset state.
  Renderer3.getInstance().setupGLState();
  Renderer3.getInstance().applyStateChanges();
  
    //Now tell the listeners what's gone on
    if(windowListener!=null){
      windowListener.windowRestored();
    }
  }
  
  public final void windowClosing(){
    if(windowListener!=null){
      windowListener.windowClosing();
    }
  }
  
  /**
   * Integer division drops the fraction: 800x600 gives 1 and 600x800 gives 0. A zero height
   * returns 0 instead of dividing, which would throw ArithmeticException.
   */
  public final int getAspect(){
    if(getWindowHeight()!=0){
      return(getWindowWidth()/getWindowHeight());
    }else{
      return(0);
    }
  }
  
  /**
   * Prefixes a fixed relative directory using the platform separator, so on Windows "hand.cur"
   * becomes muse\renderer\cursors\hand.cur.
   */
  public final void setOSCursor(String fileName){
		this.natSetOSCursor("muse" + File.separator + "renderer" 
		        + File.separator + "cursors" + File.separator + fileName);	
	}
	
  /**
   * When the library is already loaded, the prompt goes through the registered window, or through
   * this one when none is registered. Otherwise an OpenGL window is created just to load
   * the library, it replaces the registered window, and false is returned. The native prompt
   * result is discarded either way.
   */
  public final boolean displayNativePrompt(String title, String text){
    // libLoaded is static, so this test also sees a library loaded through another instance, or
    // one marked loaded under gcj.
    if(libLoaded){
      (dmglWindowObj!=null ? dmglWindowObj : this).navDisplayNativePrompt(title, text);
      return(true);
    }
    //The native lib isn't loaded yet, so create a window to load it
    dmglWindowObj=new DmglWindowDX8("OpenGL",null);
    // navDisplayNativePrompt is an instance native, so it needs a window object; the one just
    // built is used even though its listener is null. Any exception from that constructor,
    // including a failed load, propagates to the caller.
    dmglWindowObj.navDisplayNativePrompt(title, text);
    return(false);
  }
  /**
   * Private; displayNativePrompt is its only caller.
   */
  private final native int navDisplayNativePrompt(String title, String text);
	
  /**
   * Changes the normal cursor texture. The drawn cursor switches at once only when it is not busy;
   * otherwise the change shows at the next setMouseBusy(false).
   */
  public final void setMouseTextureHand(int texture){
		defaultMouseTexture=texture;
		if (!mouseBusy) currentMouseTexture=defaultMouseTexture;
	}
  /**
   * Counterpart for the busy texture. It applies at once only while busy; otherwise it shows at
   * the next setMouseBusy(true).
   */
  public final void setMouseTextureWait(int texture){
		waitMouseTexture=texture;
		if (mouseBusy) currentMouseTexture=waitMouseTexture;
	}
  /**
   * Stores both textures and starts on the hand texture even if mouseBusy is already set. The
   * native mouse setup runs last, after the fields are filled.
   */
  public final void mouseInit(int textureMouseHand,int textureMouseWait){
		DebugLog.debugPrint("DmglWindow: initializing mouse");
    this.defaultMouseTexture=textureMouseHand;
		this.waitMouseTexture=textureMouseWait;
		this.currentMouseTexture=defaultMouseTexture;
		this.jniMouseInit();
	}
  /**
   * Draws nothing while the cursor is hidden. Otherwise it draws a blended 32-pixel textured quad,
   * then turns blending off unconditionally, so blending is off after this call even if the caller
   * had enabled it.
   */
  public final void updateMouseCursor(){
  if(cursorVisible){
    //Draw the soft cursor as a blended 32x32 textured quad
  enable(3042); //GL_BLEND
    
  // Vertices span (mouseX, mouseY) to (mouseX+32, mouseY-32). With the mouse at (100, 200), the
  // quad covers x 100..132 and y 168..200, with texture t=1 at y=200 and t=0 at y=168. The current
  // colour is left at opaque white afterwards.
  bindTexture(3553,currentMouseTexture); //GL_TEXTURE_2D
  color(1.0f,1.0f,1.0f,1.0f);
  begin(7); //GL_QUADS
  texCoord(0,1);
  vertex(mouseX,mouseY,0);
  texCoord(0,0);
  vertex(mouseX,mouseY-32,0);
  texCoord(1,0);
  vertex(mouseX+32,mouseY-32,0);
  texCoord(1,1);
  vertex(mouseX+32,mouseY,0);
  end();
      
	  //Reset some states so that we don't mess up other drawing
  disable(3042);
  }
}
  
  /**
   * Keeps the Java copy and the native pointer in step. The getters below return only the Java
   * copy, which mouseMoved and mouseDragged also overwrite.
   */
  public final void setMousePosition(int x,int y){
		this.mouseX=x;
		this.mouseY=y;
    this.jniSetMousePosition(x,y);
	}
 	public final int getMouseXPosition(){
    return(this.mouseX);
  }
  public final int getMouseYPosition(){
    return(this.mouseY);
  }
  /**
   * Switches the drawn cursor between the wait and hand textures; the ids themselves come from
   * mouseInit or the two setters.
   */
  public final void setMouseBusy(boolean busy){
		if (busy){
			mouseBusy=true;
			currentMouseTexture=waitMouseTexture;
		}else{
			mouseBusy=false;
			currentMouseTexture=defaultMouseTexture;
		}
	}
	/**
	 * Only the Java visibility flags change, and nothing is sent to the native side. A repeated
	 * call changes nothing.
	 */
	public final void hideCursor(){
    if(!cursorHidden){
	    cursorHidden=true;
      cursorVisible=false;
    }
  }
  public final void showCursor(){
    if(cursorHidden){
      cursorHidden=false;
      cursorVisible=true;
    }
  }
  
	/**
	 * Listeners are matched with contains, so adding one twice keeps a single entry. remove takes
	 * out the first match and ignores a listener that is not present.
	 */
	public final void addMouseButtonListener(MouseButtonListener listener){
    if(!mouseButtonListeners.contains(listener)) mouseButtonListeners.addElement(listener);
  }
	public final void removeMouseButtonListener(MouseButtonListener listener){
    mouseButtonListeners.removeElement(listener);
  }
  public final void addMouseDraggedListener(MouseDraggedListener listener){
    if(!mouseDraggedListeners.contains(listener)) mouseDraggedListeners.addElement(listener);
  }
  public final void removeMouseDraggedListener(MouseDraggedListener listener){
    mouseDraggedListeners.removeElement(listener);
  }
  public final void addMouseMovedListener(MouseMovedListener listener){
    if(!mouseMovedListeners.contains(listener)) mouseMovedListeners.addElement(listener);
  }
  public final void removeMouseMovedListener(MouseMovedListener listener){
    mouseMovedListeners.removeElement(listener);
  }
  
  /**
   * Offers the press to the button listeners in registration order and stops at the first that
   * returns true, so later listeners never see a consumed press. The result says whether any
   * listener consumed it.
   */
  public final boolean mousePressed(int mouseX, int mouseY, int modifiers){
    // Vector.toArray fills the buffer from slot 0 and, when there is room, writes null just after
    // the last element. With 2 listeners, slots 0 and 1 hold them and slot 2 becomes null, which
    // is where the loop stops; stale entries from an earlier, longer list lie beyond that null and
    // are never reached.
    mouseButtonListeners.toArray(mouseButtonArray);

    for(int ii=0;ii<mouseButtonArray.length;ii++)
    {
      if(mouseButtonArray[ii]!=null){
        if(mouseButtonArray[ii].mousePressed(mouseX,mouseY,modifiers))
         {
           return true;
         }
      }else{
        break;
      }
    }

    return false;
  }
  
  /**
   * Same dispatch as mousePressed, for releases: the first listener that returns true ends it.
   */
  public final boolean mouseReleased(int mouseX, int mouseY, int modifiers){
    mouseButtonListeners.toArray(mouseButtonArray);
    
    for(int ii=0;ii<mouseButtonArray.length;ii++){
      if(mouseButtonArray[ii]!=null){
        if(mouseButtonArray[ii].mouseReleased(mouseX,mouseY,modifiers)){
          return(true);
        }
      }else{
        break;
      }
    }
    
    return(false);
  }
  
  /**
   * Records the position, then calls every moved listener, newest first because the loop runs from
   * the end of the vector. No listener can stop the others from being called.
   */
  public final void mouseMoved(int mouseX,int mouseY,int modifiers){
    this.mouseX=mouseX;
    this.mouseY=mouseY;

    for(int ii=mouseMovedListeners.size()-1;ii>=0;ii--){
      ((MouseMovedListener)mouseMovedListeners.elementAt(ii)).mouseMoved(mouseX,mouseY,modifiers);
    }
  }

  /**
   * Same as mouseMoved for drags: it updates the cached position and calls each dragged listener
   * from the last added to the first.
   */
  public final void mouseDragged(int mouseX,int mouseY,int modifiers){
    this.mouseX=mouseX;
    this.mouseY=mouseY;

    for(int ii=mouseDraggedListeners.size()-1;ii>=0;ii--){
      ((MouseDraggedListener)mouseDraggedListeners.elementAt(ii)).mouseDragged(mouseX,mouseY,modifiers);
    }
  }

  //native methods
	public final native boolean texImageJPG(String fileName,boolean dither,int filterType);
  public final native boolean texImagePNG(String fileName,int maxCompressionLevel,boolean numMipMaps,int filterType);
  public final native boolean texImageTGA(String fileName,int hasAlpha,boolean generateMipmaps,int enableCompression);
  private final native void natDoScreenShot(String fileName,int imageType);
  private final native boolean getTextureSizeJPG(String fileName,int[] dimensions,int enableCompression);
  private final native boolean getTextureSizePNG(String fileName,int[] dimensions,int enableCompression);

  //Generates a screen shot 
	//*param fileName -> the name of the bitmap file
	public final void doScreenShot(String fileName,int imageType){
    //Get rid of the ending and make just a bitmap
    int extensionIndex=fileName.lastIndexOf('.');
    // Everything from the last dot onward is replaced with .bmp, so "shots/frame.png" becomes
    // "shots/frame.bmp". A name with no dot is passed on unchanged, and imageType is forwarded
    // untouched.
    if(extensionIndex!=-1){
      fileName=fileName.substring(0,extensionIndex)+".bmp";
    }
		this.natDoScreenShot(fileName,imageType);
  }
	
  /**
   * Picks the native size reader from the extension, ignoring case, so "Tile.JPG" goes to the JPG
   * reader. Null arguments and any other extension return false with no native call; the caller's
   * array is handed to the native method as is.
   */
  public final boolean getTextureSize(String fileName,int[] dimensions,int enableCompression){
    if(fileName==null||dimensions==null) return(false);

    if(fileName.toLowerCase().endsWith(".jpg")){
      return(this.getTextureSizeJPG(fileName,dimensions,enableCompression));
    }else if(fileName.toLowerCase().endsWith(".png")){
      return(this.getTextureSizePNG(fileName,dimensions,enableCompression));
    }

    return(false);
  }

  public final native boolean areVertexShadersSupported();
  public final native boolean arePixelShadersSupported();
  public final native boolean cgInitializeVertexProgram(String vProgName,boolean forceUpdate);
  public final native boolean cgInitializePixelProgram(String pProgName,boolean forceUpdate);
  public final native boolean cgBindVertexProgram(float[] modelViewMatrix,float boundingBoxMinX,float boundingBoxMinY,float boundingBoxSizeX,float boundingBoxSizeY);
  public final native boolean cgBindPixelProgram(float[] modelViewMatrix,int colorArrayOffset,float colorArrayRed,float colorArrayGreen,float colorArrayBlue,float colorArrayAlpha);
  public final native boolean cgUnbindProgram();
  //External function to query about support of an extension
  public final native boolean isExtensionSupported(final String extensionName);
  //OpenGL function
  public final native boolean pointParameterEXT(int pname,float parameter);
  //OpenGL function
	public final boolean pointParameterEXT(int pname,float[] parameters){
    // Array form of the point-parameter call. It forwards to the private vector native, while the
    // float overload above is a separate native.
    return(pointParametervEXT(pname,parameters));
  }
  //OpenGL function
  private final native boolean pointParametervEXT(int pname,float[] parameters);
  //OpenGL function
  public final native boolean activeTextureARB(int texture);
  //OpenGL function
  public final native boolean clientActiveTextureARB(int texture);
  //OpenGL function to set global lighting
  public final native boolean globalAmbientLight(float r,float g,float b,float a);

  //OpenGL functions
  public final native void accum(int op,float value);
	public final native void alphaFunc(int func,float ref);
  public final native void begin(int type);
  public final native void bindTexture(int target,int id);
  public final native void bitmap(int width,int height,float xOrig,float yOrig,
                                  float xMove,float yMove,byte [] bytes);
  public final native void blendFunc(int sfactor,int dfactor);
  public final native void clear(int mask);
  public final native void clearAccum(float red,float green,float blue,float alpha);
  public final native void clearColor(float red,float green,float blue,float alpha);
  public final native void clearDepth(double value);
  public final native void clearIndex(float index);
  public final native void clearStencil(int value);
  public final native void clipPlane(int plane,double a,double b,double c,double d);
  /**
   * Typed colour overloads each forward to one private native whose suffix names the component
   * count and type. For example, color(1f, 0f, 0f) reaches color3f and color(1f, 0f, 0f, 1f)
   * reaches color4f.
   */
  public final void color(byte red, byte green, byte blue) { //b
    color3b(red, green, blue);
  }
  private final native void color3b(byte red, byte green, byte blue);
  private final native void color3d(double red, double green, double blue);
  private final native void color3f(float red, float green, float blue);
  private final native void color3i(int red, int green, int blue);
  public final native void texColourBlend(float r,float g,float b,float a);
  public final native void endTexColourBlend();
  public final void color(double red, double green, double blue) { //d
    color3d(red, green, blue);
  }
  public final void color(float red, float green, float blue) { //f
    color3f(red, green, blue);
  }
  public final void color(int red, int green, int blue) { //i
    color3i(red, green, blue);
  }
  public final void color(short red, short green, short blue) { //s
    color3s(red, green, blue);
  }
  private final native void color3s(short red, short green, short blue);
  public final void color(byte red, byte green, byte blue, byte alpha) { //b
    color4b(red, green, blue, alpha);
  }
  private final native void color4b(byte red, byte green, byte blue, byte alpha);
  private final native void color4d(double red, double green, double blue, double alpha);
  private final native void color4f(float red, float green, float blue, float alpha);
  private final native void color4i(int red, int green, int blue, int alpha);
  public final void color(double red, double green, double blue,
                          double alpha) { //d
    color4d(red, green, blue, alpha);
  }
  public final void color(float red, float green, float blue,
                          float alpha) { //f
    color4f(red, green, blue, alpha);
  }
  public final void color(int red, int green, int blue,
                          int alpha) { //i
    color4i(red, green, blue, alpha);
  }
  public final void color(short red, short green, short blue, short alpha) { //s
    color4s(red, green, blue, alpha);
  }
  private final native void color4s(short red, short green, short blue, short alpha);
  public final native void colorMask(boolean red,boolean green,boolean blue,
                                     boolean alpha);
  public final native int genLists(int range);
  public final native void newList(int list,int mode);
  public final native void endList();
  public final native void callList(int id);
  public final native void deleteList(int id);
  public final native void callLists(int x,int y,char[] c);
  public final native void colorMaterial(int face,int mode);
  public final native void copyPixels(int x,int y,int width,int height,int type);
  public final native void copyTexImage(int target,int level,int internalFormat,
                                        int x,int y,int width,int height,int border);
  public final native void copyTexSubImage(int target,int level,int xOffset,
                                           int yOffset,int x,int y,int width,int height);
  public final native void cullFace(int mode);
	public final native void deleteTexture(int texture);
  public final native void depthFunc(int func);
  public final native void depthMask(boolean mask);
  public final native void depthRange(double zNear,double zFar);
  public final native void drawBuffer(int mode);
  public final native void edgeFlag(boolean flag);
  public final native void disable(int capability);
  public final native void enable(int capability);
  public final native void interleavedArrayPointer(int format,float[] pointer);
  public final native void drawInterleavedElements(int type,char[] indices);
  public final native void drawPackedInterleavedElements(int type,int count,boolean useInts);
  public final native void enableClientState(int capability);
  public final native void disableClientState(int capability);
  public final native void vertexFloatPointer(int size,int type,int stride,float[] pointer);
  public final native void vertexIntPointer(int size,int type,int stride,int[] pointer);
  public final native void colorFloatPointer(int size,int type,int stride,float[] pointer);
  public final native void colorIntPointer(int size,int type,int stride,int[] pointer);
  public final native void texCoordPointer(int size,int type,int stride,float[] pointer);
  public final native void normalFloatPointer(int type,int stride,float[] pointer);
  public final native void arrayElement(int i);
  public final native void drawArrays(int type,int first,int count);
  public final native void drawPackedIntElements(int type,int count,int useInts);
  public final native void end();
  /**
   * The index array type picks the native: int[] goes to drawIntElements and char[] to
   * drawCharElements. count and offset pass through unchanged.
   */
  public final void drawElements(int type,int count,int offset,int[] indices) { //i
    drawIntElements(type, count, offset, indices);
  }
  public final void drawElements(int type,int count,int offset,char[] indices) { //c
    drawCharElements(type, count, offset, indices);
  }
  private final native void drawIntElements(int type,int count,int offset,int[] indices);
  private final native void drawCharElements(int type,int count,int offset,char[] indices);
  /**
   * evalCoord picks the one- or two-coordinate native by argument count, and the d or f variant by
   * type.
   */
  public final void evalCoord(double a) { //?d
    evalCoord1d(a);
  }
  private final native void evalCoord1d(double a);
  private final native void evalCoord1f(float a);
  private final native void evalCoord2d(double a,double b);
  private final native void evalCoord2f(float a,float b);
  public final void evalCoord(float a) { //?f
    evalCoord1f(a);
  }
  public final void evalCoord(double a,double b) { //?d
    evalCoord2d(a,b);
  }
  public final void evalCoord(float a,float b) { //?f
    evalCoord2f(a,b);
  }
  private final native void evalMesh1(int i,int j,int k);
  private final native void evalMesh2(int i,int j,int k,int l,int m);
  public final void evalMesh(int i,int j,int k) { //?1
    evalMesh1(i, j, k);
  }
  public final void evalMesh(int i,int j,int k,int l,int m) { //?2
    evalMesh2(i, j, k, l, m);
  }
  private final native void evalPoint1(int i);
  private final native void evalPoint2(int i,int j);
  public final void evalPoint(int i) { //?1
    evalPoint1(i);
  }
  public final void evalPoint(int i,int j) { //?2
    evalPoint2(i,j);
  }
  public final native void feedbackBuffer(int i,int j,float[] f);
  public final native void finish();
  public final native void flush();
  private final native void fogf(int pname,float param);
private final native void  fogi(int pname, int param);
private final native void  fogfv(int pname, float red,
                                 float green, float blue,
                                 float alpha);
private final native void  fogiv(int pname, int red,
                                 int green, int blue,
                                 int alpha);
/**
 * The scalar fog overloads choose the float or int native by argument type alone.
 */
public final void fog(int pname, float param) { //f
  fogf(pname, param);
}
public final void fog(int pname, int param) { //i
  fogi(pname, param);
}
/**
 * Both fogColour forms supply the fog colour name themselves, so callers pass only the four
 * components and cannot name another parameter.
 */
public final void fogColour(float red, float green, float blue, float alpha) { //fv
  fogfv(2918, red, green, blue, alpha); //GL_FOG_COLOR
}
public final void  fogColour(int red, int green, int blue, int alpha) { //iv
  fogiv(2918, red, green, blue, alpha); //GL_FOG_COLOR
}
public final native void  frontFace(int mode);
public final native void  frustum(double left, double right,
                                  double bottom, double top,
                                  double zNear, double zFar);
public final native int  genTextures(int n);
private final native void  getb(int pname, boolean param[]);
private final native void  getd(int pname, double param[]);
private final native void  getf(int pname, float param[]);
private final native void  geti(int pname, int param[]);
/**
 * get overloads pick the native by the array's element type. The array is passed as is, and no
 * length is checked here.
 */
public final void  get(int pname, boolean param[]) {
  getb(pname, param);
}
public final void  get(int pname, double param[]) {
  getd(pname, param);
}
public final void  get(int pname, float param[]) {
  getf(pname, param);
}
public final void get(int pname, int param[]) {
  geti(pname, param);
}
public final native int  getError();
private final native String glGetString(int nameID);
private final native String gluGetString(int nameID);
/**
 * Returns one of the cached static strings without querying the driver; the private glGetString
 * native is not called here. A field that has not been assigned returns null, as does any id other
 * than the four listed.
 */
public final String getGLString(int nameID){
  switch(nameID)
  {
    case 7936: //GL_VENDOR
      return glGetString_VENDOR;
    case 7937: //GL_RENDERER
      return glGetString_RENDERER;
    case 7938: //GL_VERSION
      return glGetString_VERSION;
    case 7939: //GL_EXTENSIONS
      return glGetString_EXTENSIONS;
    default:
      return null;
  }
}
  /**
   * Same cache lookup for the two GLU strings. Ids 7938 and 7939 also appear in getGLString, but
   * here they select the GLU fields.
   */
  public final String getGLUString(int nameID)
  {
    switch(nameID)
    {
      case 7938: //GLU_VERSION
        return gluGetString_VERSION;
      case 7939: //GLU_EXTENSIONS
        return gluGetString_EXTENSIONS;
      default:
        return null;
    }
}
public final native void  hint(int target, int mode);
private final native void  indexd(double val);
private final native void  indexf(float val);
private final native void  indexi(int val);
private final native void  indexs(short val);
/**
 * index overloads choose indexd, indexf, indexi or indexs by argument type.
 */
public final void  index(double val) { //d
  indexd(val);
}
public final void  index(float val) { //f
  indexf(val);
}
public final void  index(int val) { //i
  indexi(val);
}
public final void  index(short val) { //s
  indexs(val);
}
public final native void  indexMask(int mask);
public final native boolean  isEnabled(int capability);
public final native boolean  isTextureResident(int texture);
private final native void  lightf(int light, int pname,
                                  float param);
private final native void  lighti(int light, int pname, int param);
private final native void  lightfv(int light, int pname,
                                   float v0, float v1,
                                   float v2, float v3);
private final native void  lightiv(int light, int pname,
                                   int v0, int v1,
                                   int v2, int v3);
public final void  light(int light, int pname, float param) { //f
  lightf(light, pname, param);
}
public final void  light(int light, int pname, int param) { //i
  lighti(light, pname, param);
}
/**
 * The array is unpacked into four scalars, with the count read from pname: one value for the spot
 * and attenuation parameters, three for the spot direction, and four for colours and position,
 * padding unused slots with 0. For example, GL_SPOT_DIRECTION with {0, -1, 0} becomes
 * lightfv(light, pname, 0, -1, 0, 0).
 */
public final void  light(int light, int pname, float[] params) { //fv
  switch(pname)
  {
    case 4613: //GL_SPOT_EXPONENT
    case 4614: //GL_SPOT_CUTOFF
    case 4615: //GL_CONSTANT_ATTENUATION
    case 4616: //GL_LINEAR_ATTENUATION
    case 4617: //GL_QUADRATIC_ATTENUATION
    {
      // An array shorter than the needed count, or a pname that is not listed, makes the call do
      // nothing, with no error reported.
      if(params.length >= 1)
        lightfv(light, pname, params[0], 0, 0, 0);
    }
    break;
    case 4612: //GL_SPOT_DIRECTION
    {
      if(params.length >= 3)
        lightfv(light, pname, params[0], params[1], params[2], 0);
    }
    break;
    case 4608: //GL_AMBIENT
    case 4609: //GL_DIFFUSE
    case 4610: //GL_SPECULAR
    case 4611: //GL_POSITION
    {
      if(params.length >= 4)
        lightfv(light, pname, params[0], params[1], params[2], params[3]);
    }
    break;
  }
}
/**
 * Integer twin of the float version above, with the same per-pname counts and zero padding, going
 * to lightiv.
 */
public final void  light(int light, int pname, int[] params) { //iv
  switch(pname)
  {
    case 4613: //GL_SPOT_EXPONENT
    case 4614: //GL_SPOT_CUTOFF
    case 4615: //GL_CONSTANT_ATTENUATION
    case 4616: //GL_LINEAR_ATTENUATION
    case 4617: //GL_QUADRATIC_ATTENUATION
    {
      if(params.length >= 1)
        lightiv(light, pname, params[0], 0, 0, 0);
    }
    break;
    case 4612: //GL_SPOT_DIRECTION
    {
      if(params.length >= 3)
        lightiv(light, pname, params[0], params[1], params[2], 0);
    }
    break;
    case 4608: //GL_AMBIENT
    case 4609: //GL_DIFFUSE
    case 4610: //GL_SPECULAR
    case 4611: //GL_POSITION
    {
      if(params.length >= 4)
        lightiv(light, pname, params[0], params[1], params[2], params[3]);
    }
    break;
  }
}
private final native void  lightModeli(int pname,
                                       int param);
private final native void  lightModelf(int pname,
                                       float param);
private final native void  lightModeliv(int  pname,
                                        int[] params);
private final native void  lightModelfv(int  pname,
                                        float[] params);
public final void  lightModel(int pname, int param) { //i
  lightModeli(pname, param);
}
public final void  lightModel(int pname, float param) { //f
  lightModelf(pname, param);
}
/**
 * Unlike light, the array is passed whole with no length check. Both case groups make the same
 * call, and any pname outside the three listed is ignored.
 */
public final void  lightModel(int pname, int[] params) { //iv
  switch(pname)
  {
    case 2899: //GL_LIGHT_MODEL_AMBIENT
    {
      lightModeliv(pname, params);
    }
    break;
    case 2897: //GL_LIGHT_MODEL_LOCAL_VIEWER
    case 2898: //GL_LIGHT_MODEL_TWO_SIDE
    {
      lightModeliv(pname, params);
    }
    break;
  }
}
/**
 * Float array form: the three listed pnames reach lightModelfv with the array unchanged, and other
 * pnames are ignored.
 */
public final void  lightModel(int pname, float params[]) { //fv
  switch(pname)
  {
    case 2899: //GL_LIGHT_MODEL_AMBIENT
    case 2897: //GL_LIGHT_MODEL_LOCAL_VIEWER
    case 2898: //GL_LIGHT_MODEL_TWO_SIDE
    {
      lightModelfv(pname, params);
    }
    break;
  }
}
public final native void  lineStipple(int factor, short pattern);
public final native void  lineWidth(float width);
public final native void  listBase(int base);
public final native void  loadIdentity();
/**
 * Needs exactly 16 elements; any other length returns with no native call and no error, so a 4x4
 * matrix must be passed flattened.
 */
public final void loadMatrix(double[] m)
{
  if (m.length != 16) return;
  loadMatrixd(m);
}
private final native void  loadMatrixd(double[] m);
public final void loadMatrix(float[] m)
{
  if (m.length != 16) return;
  loadMatrixf(m);
}
public final native void  loadMatrixf(float[] m);
public final native void  loadName(int name);
public final native void  logicOp(int opcode);
/**
 * mapGrid1 and mapGrid2 pick the double or float native by argument type alone.
 */
public final void  mapGrid1(int un, double u1, double u2) {
  mapGrid1d(un, u1, u2);
}
private final native void  mapGrid1d(int un, double u1,
                                     double u2);
public final void  mapGrid1(int un, float u1, float u2) { //f
  mapGrid1f(un, u1, u2);
}
private final native void  mapGrid1f(int un, float u1,
                                     float u2);
public final void  mapGrid2(int un, double u1, double u2,
                            int vn, double v1, double v2) { //d
  mapGrid2d(un, u1, u2, vn, v1, v2);
}
private final native void  mapGrid2d(int un, double u1,
                                     double u2, int vn, double v1, double v2);
public final void  mapGrid2(int un, float u1, float u2,
                            int vn, float v1, float v2) { //f
  mapGrid2f(un, u1, u2, vn, v1, v2);
}
private final native void  mapGrid2f(int un, float u1,
                                     float u2, int vn, float v1, float v2);
private final native void  materialf(int face, int pname,
                                     float param);
private final native void  materiali(int face, int pname, int param);
private final native void  materialfv(int face, int pname,
                                      float v0, float v1,
                                      float v2, float v3);
private final native void  materialiv(int face, int pname,
                                      int v0, int v1,
                                      int v2, int v3);
public final void  material(int face, int pname, float param) { //f
  materialf(face, pname, param);
}
public final void material(int face, int pname, int param) { //i
  materiali(face, pname, param);
}
/**
 * Same unpacking as light: four values for the colour parameters, one for GL_SHININESS and three
 * for GL_COLOR_INDEXES, padded with 0.0f. For example, GL_SHININESS with {32} sends (32, 0, 0, 0);
 * short arrays and other pnames are ignored.
 */
public final void  material(int face, int pname,
                            float[] params) { //fv
  switch(pname)
  {
    case 5632: //GL_EMISSION
    case 4608: //GL_AMBIENT
    case 4609: //GL_DIFFUSE
    case 4610: //GL_SPECULAR
    case 5634: //GL_AMBIENT_AND_DIFFUSE
    {
      if(params.length >= 4)
        materialfv(face, pname, params[0], params[1], params[2], params[3]);
    }
    break;
    case 5633: //GL_SHININESS
    {
      if(params.length >= 1)
        materialfv(face, pname, params[0], 0.0f, 0.0f, 0.0f);
    }
    break;
    case 5635: //GL_COLOR_INDEXES
    {
      if(params.length >= 3)
        materialfv(face, pname, params[0], params[1], params[2], 0.0f);
    }
    break;
  }
}
/**
 * Integer form with the same counts and padding, going to materialiv.
 */
public final void  material(int face, int pname, int[] params) { //iv
  switch(pname)
  {
    case 5632: //GL_EMISSION
    case 4608: //GL_AMBIENT
    case 4609: //GL_DIFFUSE
    case 4610: //GL_SPECULAR
    case 5634: //GL_AMBIENT_AND_DIFFUSE
    {
      if(params.length >= 4)
        materialiv(face, pname, params[0], params[1], params[2], params[3]);
    }
    break;
    case 5633: //GL_SHININESS
    {
      if(params.length >= 1)
        materialiv(face, pname, params[0], 0, 0, 0);
    }
    break;
    case 5635: //GL_COLOR_INDEXES
    {
      if(params.length >= 3)
        materialiv(face, pname, params[0], params[1], params[2], 0);
    }
    break;
  }
}
public final native void  matrixMode(int mode);
/**
 * Accepts 16 or more elements, whereas loadMatrix needs exactly 16; shorter arrays are ignored
 * without an error.
 */
public final void  multMatrix(double[] m) { //d
  if (m.length >= 16) multMatrixd(m);
}
private final native void  multMatrixd(double[] m);
public final void  multMatrix(float[] m) { //f
  if (m.length >= 16) multMatrixf(m);
}
private final native void  multMatrixf(float[] m);
private final native void  normal3b(byte nx, byte ny, byte nz);
private final native void  normal3d(double nx, double ny,
                                    double nz);
private final native void  normal3f(float nx, float ny, float nz);
private final native void  normal3i(int nx, int ny, int nz);
private final native void  normal3s(short nx, short ny,
                                    short nz);
/**
 * normal overloads choose a three-component native by argument type.
 */
public final void  normal(byte nx, byte ny, byte nz) { //b
  normal3b(nx, ny, nz);
}
public final void  normal(double nx, double ny, double nz) { //d
  normal3d(nx, ny, nz);
}
public final void  normal(float nx, float ny, float nz) { //f
  normal3f(nx, ny, nz);
}
public final void  normal(short nx, short ny, short nz) { //s
  normal3s(nx, ny, nz);
}
public final void  normal(int nx, int ny, int nz) { //i
  normal3i(nx, ny, nz);
}
public final native void ortho(double left,double right,double bottom,
                               double top,double zNear,double zFar);
public final native void passThrough(float token);
private final native void pixelStorei (int pname, int param);
private final native void pixelStoref (int pname, float param);
public final void pixelStore(int pname, int param) //i
{
  pixelStorei(pname, param);
}
public final void pixelStore(int pname, float param) //f
{
  pixelStoref(pname, param);
}
public final native void pointSize(float size);
public final native void polygonMode(int face, int mode);
public final native void polygonOffset(float factor, float units);
public final native void pushAttrib (int mask);
public final native void popAttrib ();
public final native void pushMatrix();
public final native void popMatrix();
public final native void pushName(int name);
public final native void popName();
public final native void prioritizeTexture (int texture, float priority);
private final native void rasterPos2d (double x, double y);
private final native void rasterPos2f (float  x, float  y);
private final native void rasterPos2i (int    x, int    y);
private final native void rasterPos2s (short  x, short  y);
private final native void rasterPos3d (double x, double y, double z);
private final native void rasterPos3f (float  x, float  y, float  z);
private final native void rasterPos3i (int    x, int    y, int    z);
private final native void rasterPos3s (short  x, short  y, short  z);
/**
 * rasterPos overloads choose a native by coordinate count (2 or 3) and argument type.
 */
public final void rasterPos (double x, double y) //d
{
  rasterPos2d(x, y);
}
public final void rasterPos (float x, float y) //f
{
  rasterPos2f(x, y);
}
public final void rasterPos (int x, int y) //i
{
  rasterPos2i(x, y);
}
public final void rasterPos (short x, short y) //s
{
  rasterPos2s(x, y);
}
public final void rasterPos (double x, double y, double z) //d
{
  rasterPos3d(x, y, z);
}
public final void rasterPos (float x, float y, float z) //f
{
  rasterPos3f(x, y, z);
}
public final void rasterPos (int x, int y, int z) //i
{
  rasterPos3i(x, y, z);
}
public final void rasterPos (short x, short y, short z) //s
{
  rasterPos3s(x, y, z);
}
public final native void readBuffer (int mode);
public final native void readPixel(int x, int y, int[] rgba);
private final native void rectd(double x1, double y1, double x2, double y2);
private final native void rectf(float x1, float y1, float x2, float y2);
private final native void recti(int x1, int y1, int x2, int y2);

/**
 * rect picks rectd, rectf or recti by argument type; there is no short form.
 */
public final void rect (double x1, double y1, double x2, double y2) //d
{
  rectd(x1, y1, x2, y2);
}
public final void rect (float x1, float y1, float x2, float y2) //f
{
  rectf(x1, y1, x2, y2);
}
public final void rect (int x1, int y1, int x2, int y2) //i
{
  recti(x1, y1, x2, y2);
}

public final native int  renderMode (int mode);
private final native void rotated (double angle, double x, double y, double z);
private final native void rotatef (float  angle, float  x, float  y, float  z);
/**
 * rotate, scale and translate each have a double and a float form, mapped to natives ending in d
 * and f.
 */
public final void rotate (double angle, double x, double y, double z) //d
{
  rotated(angle, x, y, z);
}
public final void rotate (float angle, float x, float y, float z) //f
{
  rotatef(angle, x, y, z);
}
private final native void scaled (double x, double y, double z);
private final native void scalef (float  x, float  y, float  z);
public final void scale (double x, double y, double z) //d
{
  scaled(x, y, z);
}
public final void scale (float x, float y, float z) //f
{
  scalef(x, y, z);
}
public final native void scissor (int x, int y, int width, int height);
public final native void shadeModel (int mode);
public final native void stencilFunc (int func, int ref, int mask);
public final native void stencilMask (int mask);
public final native void stencilOp (int fail, int zfail, int zpass);
private final native void texCoord1d(double s);
private final native void texCoord1f(float s);
private final native void texCoord1i(int s);
private final native void texCoord1s(short s);
private final native void texCoord2d(double s, double t);
private final native void texCoord2f(float s, float t);
private final native void texCoord2i(int s, int t);
private final native void texCoord2s(short s, short t);
private final native void texCoord3d(double s, double t, double r);
private final native void texCoord3f(float s, float t, float r);
private final native void texCoord3i(int s, int t, int r);
private final native void texCoord3s(short s, short t, short r);
private final native void texCoord4d(double s, double t, double r, double q);
private final native void texCoord4f(float s, float t, float r, float q);
private final native void texCoord4i(int s, int t, int r, int q);
private final native void texCoord4s(short s, short t, short w, short q);
/**
 * texCoord overloads follow the same count-and-type naming; updateMouseCursor uses the int
 * two-argument form, which reaches texCoord2i.
 */
public final void texCoord (double s) //d
{
  texCoord1d(s);
}
public final void texCoord (float s) //f
{
  texCoord1f(s);
}
public final void texCoord (int s) //i
{
  texCoord1i(s);
}
public final void texCoord (short s) //s
{
  texCoord1s(s);
}
public final void texCoord (double s, double t) //d
{
  texCoord2d(s, t);
}
public final void texCoord (float s, float t) //f
{
  texCoord2f(s, t);
}
public final void texCoord (int s, int t) //i
{
  texCoord2i(s, t);
}
public final void texCoord (short s, short t) //s
{
  texCoord2s(s, t);
}
public final void texCoord (double s, double t, double r) //d
{
  texCoord3d(s, t, r);
}
public final void texCoord (float s, float t, float r) //f
{
  texCoord3f(s, t, r);
}
public final void texCoord (int s, int t, int r) //i
{
  texCoord3i(s, t, r);
}
public final void texCoord (short s, short t, short r) //s
{
  texCoord3s(s, t, r);
}
public final void texCoord (double s, double t, double r, double q) //d
{
  texCoord4d(s, t, r, q);
}
public final void texCoord (float s, float t, float r, float q) //f
{
  texCoord4f(s, t, r, q);
}
public final void texCoord (int s, int t, int r, int q) //i
{
  texCoord4i(s, t, r, q);
}
public final void texCoord (short s, short t, short r, short q) //s
{
  texCoord4s(s, t, r, q);
}
private final native void texEnvf (int target, int pname, float param);
private final native void texEnvi (int target, int pname, int param);
private final native void texEnviv (int target, int pname, int v0, int v1, int v2, int v3);
private final native void texEnvfv (int target, int pname, float v0, float v1, float v2, float v3);
public final void texEnv (int target, int pname, float param) //f
{
  texEnvf(target, pname, param);
}
public final void texEnv (int target, int pname, int param) //i
{
  texEnvi(target, pname, param);
}
/**
 * The iv and fv forms take four separate values instead of an array, and pass them to the native
 * as given.
 */
public final void texEnv (int target, int pname, int v0, int v1, int v2, int v3) //iv
{
  texEnviv(target, pname, v0, v1, v2, v3);
}
public final void texEnv (int target, int pname, float v0, float v1, float v2, float v3) //fv
{
  texEnvfv(target, pname, v0, v1, v2, v3);
}
private final native void texGend (int coord, int pname, double param);
private final native void texGenf (int coord, int pname, float param);
private final native void texGeni (int coord, int pname, int param);
private final native void texGenfv(int coord, int pname, float params[]);
public final void texGen (int coord, int pname, double param) //d
{
  texGend(coord, pname, param);
}
public final void texGen (int coord, int pname, float param) //f
{
  texGenf(coord, pname, param);
}
public final void texGen (int coord, int pname, int param) //i
{
  texGeni(coord, pname, param);
}
public final void texGen (int coord, int pname, float params[]) //fv
{
  texGenfv(coord, pname, params);
}
/**
 * The pixel array type picks the native. byte[] with only a width is the 1D form, int[] goes to
 * texImage2Db, short[] to texImage2Dc, and byte[] with a height is the public native texImage
 * declared below.
 */
private final native void texImage1D (int target, int level, int internalFormat, int width, int border, int format, int type, byte[] pixels);
private final native void texImage2Db (int target, int level, int internalFormat, int width, int height, int border, int format, int type, int[] pixels);
private final native void texImage2Dc (int target, int level, int internalFormat, int width, int height, int border, int format, int type, short[] pixels);
public final void texImage (int target, int level, int internalFormat, int width, int border, int format, int type, byte[] pixels) //b
{
  texImage1D(target, level, internalFormat, width, border, format, type, pixels);
}
public final void texImage (int target, int level, int internalFormat, int width, int height, int border, int format, int type, int[] pixels) //i
{
  texImage2Db(target, level, internalFormat, width, height, border, format, type, pixels);
}
public final void texImage (int target, int level, int internalFormat, int width, int height, int border, int format, int type, short[] pixels) //c
{
  texImage2Dc(target, level, internalFormat, width, height, border, format, type, pixels);
}
public final native void texImage (int target, int level, int internalFormat, int width, int height, int border, int format, int type, byte[] pixels);
public final native void texSubImage(int target, int level, int xOffset, int yOffset, int width, int height, int format, int type, int[] pixels);
private final native void texSubImageByte (int target, int level, int xOffset, int yOffset, int width, int height, int format, int type, byte[] pixels);
/**
 * byte[] sub-images go through the private texSubImageByte, while int[] sub-images call the public
 * native texSubImage directly.
 */
public final void texSubImage(int target, int level, int xOffset, int yOffset, int width, int height, int format, int type, byte[] pixels)
{
  texSubImageByte(target, level, xOffset, yOffset, width, height, format, type, pixels);
}
private final native void texParameterf (int target, int pname, float param);
private final native void texParameteri (int target, int pname, int param);
public final void texParameter (int target, int pname, float param) //f
{
  texParameterf(target, pname, param);
}
public final void texParameter (int target, int pname, int param) //i
{
  texParameteri(target, pname, param);
}
private final native void translated (double x, double y, double z);
private final native void translatef (float x, float y, float z);
public final void translate (double x, double y, double z) //d
{
  translated(x, y, z);
}
public final void translate (float x, float y, float z) //f
{
  translatef(x, y, z);
}
private final native void vertex2d (double x, double y);
private final native void vertex2f (float  x, float  y);
private final native void vertex2i (int    x, int    y);
private final native void vertex2s (short  x, short  y);
private final native void vertex3d (double x, double y, double z);
private final native void vertex3f (float  x, float  y, float  z);
private final native void vertex3i (int    x, int    y, int    z);
private final native void vertex3s (short  x, short  y, short  z);
private final native void vertex4d (double x, double y, double z, double w);
private final native void vertex4f (float  x, float  y, float  z, float  w);
private final native void vertex4i (int    x, int    y, int    z, int    w);
private final native void vertex4s (short  x, short  y, short  z, short  w);
/**
 * vertex overloads choose a native by argument count (2, 3 or 4) and type; updateMouseCursor uses
 * the int three-argument form.
 */
public final void vertex (double x, double y) //d
{
  vertex2d(x, y);
}
public final void vertex (float x, float y) //f
{
  vertex2f(x, y);
}
public final void vertex (int x, int y) //i
{
  vertex2i(x, y);
}
public final void vertex (short x, short y) //s
{
  vertex2s(x, y);
}
public final void vertex (double x, double y, double z) //d
{
  vertex3d(x, y, z);
}
public final void vertex (float x, float y, float z) //f
{
  vertex3f(x, y, z);
}
public final void vertex (int x, int y, int z) //i
{
  vertex3i(x, y, z);
}
public final void vertex (short x, short y, short z) //s
{
  vertex3s(x, y, z);
}
public final void vertex (double x, double y, double z, double w) //d
{
  vertex4d(x, y, z, w);
}
public final void vertex (float x, float y, float z, float w) //f
{
  vertex4f(x, y, z, w);
}
public final void vertex (int x, int y, int z, int w) //i
{
  vertex4i(x, y, z, w);
}
public final void vertex (short x, short y, short z, short w) //s
{
  vertex4s(x, y, z, w);
}
public final native void viewport (int x, int y, int width, int height);
public final native void lookAt(double ex, double ey, double ez, double lx, double ly, double lz, double ux, double uy, double uz);
public final native void ortho2D(double left, double right, double bottom, double top);
public final native void perspective(double fovy, double aspect, double zNear, double zFar);
public final native void pickMatrix(double x, double y, double deltax, double deltay, int[] viewport);
public final native int project(double objx, double objy, double objz, double[] model, double[] proj, int[] view, double[] win_pos);
public final native int unProject(double winx, double winy, double winz, double[] model, double[] proj, int[] view, double[] obj_pos);
public final native String errorString(int error);
/**
 * Image data is typed Object, so arrays of any element type compile here; nothing in Java checks
 * them against format or type.
 */
public final native int scaleImage(int format, int widthin, int heightin, int typein, Object datain, int widthout, int heightout, int typeout, Object dataout);
public final native int build1DMipmaps(int target, int components, int width, int format, int type, Object data);
public final native int build2DMipmaps(int target, int components, int width, int height, int format, int type, Object data);
//end native methods

  public static final void main(String[] args){		
	  // Standalone check: it builds an OpenGL window with no listener, which loads the library,
	  // and prints the native driver count. Any exception, including a failed load, is printed,
	  // and the final line is still printed.
	  System.out.println("DmglWindow: starting main");
    DmglWindowDX8 deviceInfo=null;

	  try{
      deviceInfo=new DmglWindowDX8("OpenGL",null);
      System.out.println(new StringBuffer().append("DmglWindow: driver count = ").append(deviceInfo.getDriverCount()).toString());
    }catch(Exception e){
		  System.out.println("DmglWindow: error openning DMglWindow");
      e.printStackTrace();
    }
    System.out.println("DmglWindow: finished");
	}
}
