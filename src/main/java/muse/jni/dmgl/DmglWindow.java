/*
 * Declares everything a rendering window offers through one type: setup and teardown, sizing and
 * window events, driver and capability queries, keyboard and mouse input with listener
 * registration, and texture and shader-program loading. It also declares an OpenGL-style set of
 * drawing, state and matrix calls with GLU-style helpers. It extends GlContext,
 * MouseButtonListener and GL, so one reference covers all four contracts. DmglWindowFactory hands
 * out its implementations under this type, so callers depend only on these declarations. Many
 * calls are overload families that differ only in numeric or array type, and Java picks among them
 * at compile time from the static argument types.
 */
package muse.jni.dmgl;

import java.awt.Canvas;

import muse.texture.GlContext;

/**
 * Every concrete class assigned to this type, including each class DmglWindowFactory constructs,
 * must implement or inherit every method declared here and in the three extended interfaces. An
 * abstract method added here stops each such class from compiling until it is supplied.
 */
public interface DmglWindow
    extends GlContext,
    MouseButtonListener, GL {
  /**
   * These values are named for the key_mode argument of setKeyMode. That method takes any int, so
   * nothing in the declaration limits a caller to 0 or 1.
   */
  public final static int RAW_KEY_MODE = 0;
  public final static int TEXT_KEY_MODE = 1;

  //////////////////////////////////////////////////////////////////////////////
  // Initialization
  //////////////////////////////////////////////////////////////////////////////
  static final int API_OPENGL_LINUX = 1;
  /**
   * Like the constant above, these API ids have no modifier but are still public static final, as
   * every interface field is. The four values 1 to 4 are distinct.
   */
  static final int API_OPENGL_WIN32 = 2;
  static final int API_DX8_WIN32 = 3;
  static final int API_DX7_WIN32 = 4;
  /**
   * Reports through a boolean result and also declares DmglNativeException. That exception extends
   * RuntimeException, so the compiler does not make callers catch it, and a caller that only
   * checks the return value lets it propagate. host_canvas is any java.awt.Canvas, for example a
   * DmglCanvas.
   */
  public boolean init(Canvas host_canvas, int width, int height,
                      int colour_depth, boolean fullscreen, String driver,
                      String frame_title, int flags) throws
      DmglNativeException;
  public void setLightmapArray(boolean b);
  public void doMessageLoop();
  public boolean isInitialized();
  public int getWindowHandle();
  public void makeCurrent(boolean current);
  public void deleteContext();
  public void destroy();
  public boolean setGamma(float red, float green, float blue);
  public int getIndex();
  public int getColourDepth();
  public int getWindowWidth();
  public int getWindowHeight();
  public int getCanvasWidth();
  public int getCanvasHeight();
  public int getAspect();
  public boolean use();
  public boolean beginFrame();
  public boolean endFrame();

  //////////////////////////////////////////////////////////////////////////////
  // initialisation/graphics infomation
  //////////////////////////////////////////////////////////////////////////////
  public float getLibraryVersion();
  public float getDmglVersion();
  public void logNativeMessage(final String msg);
  /**
   * getDriverName and isDriverValid take an int driverID. The declarations set no range for it, so
   * how ids relate to getDriverCount is up to the implementation.
   */
  public int  getDriverCount();
  public String getDriverName(int driverID);
  public boolean isFullscreenOnly();
  public void unloadDriver();
  public boolean isDriverValid(int driverID);

  //////////////////////////////////////////////////////////////////////////////
  // Keyboard
  //////////////////////////////////////////////////////////////////////////////
  public int  getKey();
  public void setKeyMode(int key_mode);
  /**
   * getKeyState and setKeyRepeat take an int key, so the int JVK_ constants from DmglKeys pass
   * directly. setKeyRepeat's second argument is a boolean, so DmglKeys.REPEAT and NO_REPEAT, being
   * ints, cannot be passed there without a comparison.
   */
  public boolean getKeyState(int jvk_key);
  public boolean setKeyRepeat(int jvk_key, boolean _do_repeat);
  public void setFrameTitle(java.lang.String title);
  public void minimizeWindow();
  public void showWindow();

  /**
   * These signatures match java.awt.Component's setBounds, setLocation and setSize. An
   * implementing class that extends Component therefore satisfies them through its inherited
   * methods unless it overrides them.
   */
  public void setBounds(int x, int y, int width, int height);
  public void setLocation(int x, int y);;
  public void setSize(int width, int height);
  public int getMaximumWidth();
  public int getMaximumHeight();
  public void windowResized();
  public void windowRestored();
  public void windowClosing();
  public void windowMinimized();
  public void setReflection(boolean set);
  public void showSystemCursor(boolean set);
  public void setOSCursor(String cursor);
  public void lockPointer(boolean set);
  public void closeWindow();
  public long getMouseButtonKey();
  public int getStencilBufferSize();
  public int getMaximumTextureSize();
  public int getMinimumTextureSize();
  public int getDepthBufferSize();
  public boolean displayNativePrompt(String title, String msg);

  // Mouse functions
  public void setMouseTextureHand(int texture_index);
  public void setMouseTextureWait(int texture_index);
  public void mouseInit(int width, int height);
  public void updateMouseCursor();
  public void setMousePosition(int x, int y);
  public int getMouseXPosition();
  public int getMouseYPosition();
  public void setMouseBusy(boolean set);
  public void hideCursor();
  public void showCursor();
  /**
   * Each listener type has an add and a remove method taking the same type. Because this interface
   * extends MouseButtonListener, a DmglWindow can itself be passed to addMouseButtonListener.
   */
  public void addMouseButtonListener(MouseButtonListener listener);
  public void removeMouseButtonListener(MouseButtonListener listener);
  public void addMouseDraggedListener(MouseDraggedListener listener);
  public void removeMouseDraggedListener(MouseDraggedListener listener);
  public void addMouseMovedListener(MouseMovedListener listener);
  public void removeMouseMovedListener(MouseMovedListener listener);
  /**
   * mousePressed and mouseReleased return boolean while mouseMoved and mouseDragged return void,
   * so only the button events give the caller a result to act on.
   */
  public boolean mousePressed(int x, int y, int button);
  public boolean mouseReleased(int x, int y, int button);
  public void mouseMoved(int x, int y, int id);
  public void mouseDragged(int x, int y, int id);

  //////////////////////////////////////////////////////////////////////////////
  // Textures
  //////////////////////////////////////////////////////////////////////////////
  public boolean texImageJPG(String filename, boolean downsample,
                             int downsampleRatio);

  /**
   * The PNG and TGA loaders take a mip level and a mipmap flag, which the JPG loader above lacks.
   * The JPG loader takes a downsample flag plus a ratio, while these take only the ratio.
   */
  public boolean texImagePNG(String filename, int level,
                             boolean mipmap_needed, int downsample_ratio);

  public boolean texImageTGA(String filename, int level,
                             boolean mipmap_needed, int downsample_ratio);

  public void doScreenShot(String name, int qual);

  public boolean getTextureSize(String list_name, int[] list_array, int offset_value);
  /**
   * Both initializers take the program as a String plus a cacheAllow flag, with identical
   * parameter lists.
   */
  public boolean cgInitializeVertexProgram(String program, boolean cacheAllow);
  public boolean cgInitializePixelProgram( String program, boolean cacheAllow);

  /**
   * The pixel variant below takes an extra int level right after the array, so it needs six
   * arguments against five here; a call written for one does not compile against the other.
   */
  public boolean cgBindVertexProgram(float[] value, float x, float y, float z,
                                     float w);

  public boolean cgBindPixelProgram(float[] value, int level, float x, float y,
                                    float z, float w);

  public boolean cgUnbindProgram();

  //return true if vertex shader extension exists
  public boolean areVertexShadersSupported();

  //return true if pixel shader extension exists
  public boolean arePixelShadersSupported();

  public boolean isExtensionSupported(String extension);

  // OpenGL functions
  public boolean  pointParameterEXT(int pname, float params);

  public boolean  pointParameterEXT(int pname, float[] params);

  /**
   * These extension calls, like pointParameterEXT and globalAmbientLight, return boolean. Most
   * calls below return void and leave getError as the declared way to query status.
   */
  public boolean  activeTextureARB(int arg0);

  public boolean  clientActiveTextureARB(int arg0);

  public boolean  globalAmbientLight(float red, float green, float blue,
                                     float alpha);

  public void  accum( int op, float value);

  public void  alphaFunc( int func, float value);
  public void  begin( int mode);
  public void  bindTexture( int target, int texture);
  public void  bitmap( int width, int height, float xorig, float yorig,
                      float xmove, float ymove,
                      byte[] bitmap);

  public void  blendFunc( int sfactor, int dfactor);
  public void  clear( int mask);
  public void  clearAccum( float red, float green, float blue,
                          float alpha);

  public void  clearColor( float red, float green, float blue,
                          float alpha);

  public void  clearDepth( double depth);
  public void  clearIndex( float c);
  public void  clearStencil( int s);
  public void  clipPlane( int plane, double a, double b, double c, double d);
  public void  texColourBlend(float red, float green, float blue,
                              float alpha);

  public void  endTexColourBlend();
  /**
   * Overloads are chosen by static argument type, so color(1, 0, 0) with int literals binds to the
   * int version, not the float one. Reaching the float version needs 1f, 0f, 0f. Java bytes are
   * signed (-128 to 127), so a byte value of 255 must be written (byte) 255, which is -1.
   */
  public void  color( byte red, byte green, byte blue);
  public void  color( double red, double green, double blue);
  public void  color( float red, float green, float blue);
  public void  color( int red, int green, int blue);
  public void  color( short red, short green, short blue);
  /**
   * The four-argument forms follow the same rule: color(1f, 0f, 0f, 0.5f) binds to the float
   * version, while mixing an int literal with float arguments widens to the float version as well.
   */
  public void  color( byte red, byte green, byte blue, byte alpha);

  public void  color( double red, double green, double blue, double alpha);

  public void  color( float red, float green, float blue, float alpha);

  public void  color( int red, int green, int blue, int alpha);

  public void  color( short red, short green, short blue, short alpha);

  public void  colorMask( boolean red, boolean green, boolean blue,
                         boolean alpha);

  /**
   * genLists returns an int, which is the type newList, callList and deleteList take as their list
   * argument.
   */
  public int   genLists( int  range);
  public void  newList( int list, int mode);
  public void  endList();
  public void  callList( int list);
  public void  deleteList( int list);
  /**
   * The list ids are a char[]. A Java char is an unsigned 16-bit value, so each entry is limited
   * to 0 to 65535, and (char) 70000 wraps to 4464.
   */
  public void  callLists( int n, int type, char[] lists);
  public void  colorMaterial( int face, int mode);
  public void  copyPixels( int x, int y, int width, int height,
                          int type);

  public void  copyTexImage( int target, int level,
                            int internalformat, int x,
                            int y, int width, int height,
                            int border);

  public void  copyTexSubImage( int target, int level,
                               int xoffset, int yoffset,
                               int x, int y, int width,
                               int height);

  public void  cullFace( int mode);
  public void  deleteTexture( int texture);
  public void  depthFunc( int func);
  public void  depthMask( boolean flag);
  public void  depthRange( double zNear, double zFar);
  public void  drawBuffer( int mode);
  public void  edgeFlag( boolean flag);
  public void  disable( int cap);
  public void  enable( int cap);
  public void  enableClientState( int cap);
  public void  disableClientState( int cap);
  /**
   * The interleaved data is a float array, so every component in it, including any colour or index
   * data, must be expressed as a float.
   */
  public void  interleavedArrayPointer( int stride, float format[]);
  /**
   * Indices here are a char[], so like callLists each index is unsigned and at most 65535.
   */
  public void  drawInterleavedElements( int cap,char[] indices);
  public void drawPackedInterleavedElements( int mode, int  length,  boolean drawElements);

  /**
   * The vertex and colour pointers come in float and int forms chosen by method name. The
   * texture-coordinate and normal pointers accept only float data, and normalFloatPointer takes no
   * size argument.
   */
  public void vertexFloatPointer(  int  size, int  type,  int  stride, float[] data);
  public void vertexIntPointer(  int  size, int  type,  int  stride, int[] data);
  public void colorFloatPointer(  int  size, int  type,  int  stride, float[] data);
  public void colorIntPointer(  int  size, int  type,  int  stride, int[] data);
  public void texCoordPointer(  int  size, int  type,  int  stride, float[] data);
  public void normalFloatPointer(  int  type,  int  stride, float[] data);

  public void  arrayElement( int i);
  public void  drawArrays( int  mode, int first, int  count);
  /**
   * Unlike the drawElements overloads, this call takes no index array, only a mode, a count and a
   * type.
   */
  public void drawPackedIntElements( int  mode, int count,  int type);
  public void  end();
  /**
   * The overload is chosen by the array type. An int[] allows any int index, while a char[] limits
   * each index to 0 to 65535, as in drawInterleavedElements.
   */
  public void  drawElements( int  mode, int count,  int type, int[] indices);
  public void  drawElements( int  mode, int count,  int type, char[] indices);
  public void  evalCoord( double u);
  public void  evalCoord( float u);
  public void  evalCoord( double u, double v);
  public void  evalCoord( float u, float v);
  public void  evalMesh( int mode, int i1, int i2);
  public void  evalMesh( int mode, int i1, int i2, int j1,                            int j2);
  public void  evalPoint( int i);
  public void  evalPoint( int i, int j);
  public void  feedbackBuffer( int size, int type, float[] buffer);
  public void  finish();
  // Warning the Gl Flush flag is the OpenGl
  // flush it is not the character flush
  //
  public void  flush();
  /**
   * fog(pname, 1) binds to the int version and fog(pname, 1f) to the float one. fogColour is split
   * the same way, into all-int and all-float forms.
   */
  public void  fog( int pname, float param);
  public void  fog( int pname, int param);
  public void  fogColour( float red, float green, float blue,                             float alpha);
  public void  fogColour( int red, int green, int blue,int alpha);
  public void  frontFace( int mode);
  public void  frustum( double left, double right,  double bottom,double top, double zNear, double zFar);
  public int   genTextures( int n);
  /**
   * The four get overloads differ only in the element type of params, so the array a caller passes
   * decides which one runs.
   */
  public void  get( int pname, boolean[] params);
  public void  get( int pname, double[] params);
  public void  get( int pname, float[] params);
  public void  get( int pname, int[] params);
  public int   getError();
  /**
   * GL and GLU strings are fetched by separate methods, both keyed by an int name.
   */
  public String getGLString( int name);
  public String getGLUString( int name);
  public void  hint( int target, int mode);
  public void  index( double c);
  public void  index( float c);
  public void  index( int c);
  public void  index( short c);
  public void  indexMask( int mask);
  public boolean  isEnabled( int cap);
  public boolean  isTextureResident( int texture);
  /**
   * Each light and lightModel parameter has scalar int, scalar float, int[] and float[] forms.
   * Passing an array selects an array version, whatever its length.
   */
  public void  light( int light, int pname, float param);
  public void  light( int light, int pname, int param);
  public void  light( int light, int pname, int[] params);
  public void  light( int light, int pname, float[] params);
  public void  lightModel( int pname, int param);
  public void  lightModel( int pname, float param);
  public void  lightModel( int pname, int[] params);
  public void  lightModel( int pname, float[] params);
  /**
   * pattern is a signed Java short, so a 16-bit pattern with its top bit set needs a cast: (short)
   * 0xF0F0 is -3856.
   */
  public void  lineStipple( int factor, short pattern);
  public void  lineWidth( float width);
  public void  listBase( int base);
  public void  loadIdentity();
  /**
   * Matrices are passed as arrays, double[] or float[]. Two methods accept a float[] here,
   * loadMatrix and loadMatrixf.
   */
  public void  loadMatrix( double m[]);
  public void  loadMatrix( float m[]);
  public void  loadMatrixf( float m[]);
  public void  loadName( int name);
  public void  logicOp( int opcode);
  public void  mapGrid1( int un, double u1, double u2);
  public void  mapGrid1( int un, float u1, float u2);
  public void  mapGrid2(int un, double u1, double u2,int vn, double v1,double v2);
  public void  mapGrid2( int un, float u1, float u2, int vn, float v1, float v2);
  public void  material( int face, int pname, float param);
  public void  material( int face, int pname, int param);
  public void  material( int face, int pname, int[] param);
  public void  material( int face, int pname, float[] param);
  public void  matrixMode( int mode);
  public void  multMatrix( double m[]);
  public void  multMatrix( float m[]);
  /**
   * normal(0, 0, 1) binds to the int version, normal(0f, 0f, 1f) to the float one, and the byte
   * and short versions need explicit casts on every argument.
   */
  public void  normal( byte nx, byte ny, byte nz);
  public void  normal( double nx, double ny, double nz);
  public void  normal( float nx, float ny, float nz);
  public void  normal( short nx, short ny, short nz);
  public void  normal( int nx, int ny, int nz);
  public void  ortho( double left, double right, double bottom,double top, double zNear, double zFar);
  public void  passThrough( float token);
  public void  pixelStore( int pname, int param);
  public void  pixelStore( int pname, float param);
  public void  pointSize( float size);
  public void  polygonMode( int face, int mode);
  public void  polygonOffset( float factor, float units);
  public void  pushAttrib( int mask);
  public void  popAttrib();
  public void  pushMatrix();
  public void  popMatrix();
  public void  pushName( int name);
  public void  popName();
  public void  prioritizeTexture( int texture, float priority);
  /**
   * rasterPos has two- and three-component forms in four types. Integer literals select the int
   * version, so the short version needs casts such as (short) 10.
   */
  public void  rasterPos( double x, double y);
  public void  rasterPos( float x, float y);
  public void  rasterPos( int x, int y);
  public void  rasterPos( short x, short y);
  public void  rasterPos( double x, double y, double z);
  public void  rasterPos( float x, float y, float z);
  public void  rasterPos( int x, int y, int z);
  public void  rasterPos( short x, short y, short z);
  public void  readBuffer( int mode);
  public void  readPixel( int x, int y,  int[] pixels);
  public void  rect( double x1, double y1, double x2, double y2);
  public void  rect( float x1, float y1, float x2, float y2);
  public void  rect( int x1, int y1, int x2, int y2);
  public int   renderMode( int mode);
  public void  rotate( double angle, double x, double y, double z);
  public void  rotate( float angle, float x, float y, float z);
  public void  scale( double x, double y, double z);
  public void  scale( float x, float y, float z);
  public void  scissor( int x, int y, int width, int height);
  public void  shadeModel( int mode);
  public void  stencilFunc( int func, int ref, int mask);
  public void  stencilMask( int mask);
  public void  stencilOp( int fail, int zfail, int zpass);
  /**
   * texCoord has sixteen overloads, one to four components in each of four types. texCoord(0, 1)
   * binds to int, texCoord(0.5f, 1f) to float and texCoord(0.5, 1.0) to double.
   */
  public void  texCoord( double s);
  public void  texCoord( float s);
  public void  texCoord( int s);
  public void  texCoord( short s);
  public void  texCoord( double s, double t);
  public void  texCoord( float s, float t);
  public void  texCoord( int s, int t);
  public void  texCoord( short s, short t);
  public void  texCoord( double s, double t,  double r);
  public void  texCoord( float s, float t, float r);
  public void  texCoord( int s, int t, int r);
  public void  texCoord( short s, short t, short r);
  public void  texCoord( double s, double t,  double r, double q);
  public void  texCoord( float s, float t, float r, float q);
  public void  texCoord( int s, int t, int r, int q);
  public void  texCoord( short s, short t, short r, short q);
  /**
   * The six-argument texEnv forms carry three extra values, p4 to p6, all int or all float to
   * match param.
   */
  public void  texEnv( int target, int pname, float param);
  public void  texEnv( int target, int pname, int param);
  public void  texEnv( int target, int pname, int param, int p4, int p5, int p6);
  public void  texEnv( int target, int pname, float param, float p4, float p5, float p6);
  public void  texGen( int coord, int pname, double param);
  public void  texGen( int coord, int pname, float param);
  public void  texGen( int coord, int pname, int param);
  public void  texGen( int coord, int pname, float[] params);
  /**
   * The texImage overloads are told apart by count and array type. Seven ints followed by a byte[]
   * select this one; eight ints followed by a byte[] select the slices version below, and an int[]
   * or short[] after eight ints selects one of the other two.
   */
  public void  texImage( int target, int level,
                        int internalformat, int width,
                        int height,  int border, int format,
                        byte b[]);

  public void  texImage( int target, int level,
                        int internalformat, int width,
                        int height,int depth,  int border, int format,
                        int ib[]);

  public void  texImage( int target, int level,
                        int internalformat, int width,
                        int height,int depth, int border,
                        int format,short sb[]);

  public void  texImage( int target, int level,
                        int internalformat, int width,
                        int height,int slices,  int border,
                        int format,byte sb[]);

  /**
   * The two texSubImage forms take the same eight ints and differ only in the pixel array type,
   * int[] or byte[].
   */
  public void  texSubImage( int target,
                           int level,
                           int xoffset,
                           int yoffset,
                           int width,
                           int height,
                           int format,
                           int type,
                           int[] pixels);

  public void  texSubImage( int target,
                           int level,
                           int xoffset,
                           int yoffset,
                           int width,
                           int height,
                           int format,
                           int type,
                           byte[] object);

  /**
   * texParameter(target, pname, 1) binds to the int version, and a float argument selects the
   * float one.
   */
  public void  texParameter( int target, int pname, float param);
  public void  texParameter( int target, int pname, int param);
  public void  translate( double x, double y, double z);
  public void  translate( float x, float y, float z);
  /**
   * vertex has twelve overloads, two to four components in each of four types. vertex(1, 2) binds
   * to the int version and vertex(1.0, 2.0) to the double one.
   */
  public void  vertex( double x, double y);
  public void  vertex( float x, float y);
  public void  vertex( int x, int y);
  public void  vertex( short x, short y);
  public void  vertex( double x, double y, double z);
  public void  vertex( float x, float y, float z);
  public void  vertex( int x, int y, int z);
  public void  vertex( short x, short y, short z);
  public void  vertex( double x, double y, double z, double w);
  public void  vertex( float x, float y, float z, float w);
  public void  vertex( int x, int y, int z, int w);
  public void  vertex( short x, short y, short z, short w);
  public void  viewport( int x, int y, int width, int height);
  /**
   * The nine doubles come in three groups of x, y, z: the eye position, then the point looked at,
   * then the up direction.
   */
  public void  lookAt( double eyeX, double eyeY, double eyeZ,                           double centerX, double centerY, double centerZ,double upX, double upY, double upZ);
  public void  ortho2D( double left, double right, double bottom,double top);
  public void  perspective( double fovy, double aspect, double zNear, double zFar);
  /**
   * The viewport is an int[], the same type project and unProject take for theirs.
   */
  public void  pickMatrix( double x, double y, double deltaX, double deltaY, int viewport[]);
  /**
   * Both take the model and projection matrices as double[] and the viewport as int[], and return
   * an int. Coordinates go in as separate doubles, while winPos and objPos are double arrays.
   */
  public int  project( double objX, double objY, double objZ, double modelMatrix[],double projMatrix[], int viewport[],double winPos[]);
  public int  unProject( double winX, double winY, double winZ,double modelMatrix[], double projMatrix[], int viewport[],
                        double objPos[]);

  /**
   * Takes an int code, the same type getError returns.
   */
  public String errorString( int errorCode);
  /**
   * datain and dataout are typed Object, so the compiler accepts any reference, including an array
   * whose type does not match typein or typeout; such a mismatch cannot be caught at compile time.
   */
  public int scaleImage( int format,int widthin,int heightin,int typein,Object datain,int widthout,int heightout,int typeout,Object dataout);

  /**
   * data is an Object in both mipmap builders, so as with scaleImage the compiler does not check
   * it against type.
   */
  public int build1DMipmaps( int target, int components, int width,  int format, int type, Object data);
  public int build2DMipmaps(  int target,  int components,  int width, int height, int format, int type, Object data);


}
