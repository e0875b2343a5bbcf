package muse.util.dmgl;

import java.util.Locale;

import muse.jni.dmgl.DmglKeys;
import muse.jni.ttfont.TextureCoord;
import muse.renderer.FontRenderer;
import muse.renderer.PulseEffect;
import muse.renderer.Slidable;
import muse.renderer.TextureFont;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.Oscillator;
import muse.util.Point4;
import muse.util.TimeKeeper;

/**
 * DmglWidget is an abstract class from which all widgets are derived.
 *
 */
public abstract class DmglWidget implements DmglKeys, PulseEffect, Slidable {

  //----------------------------------------------------
  // constant members
  private int widgetType;

  public static final long DEFAULT_TOOL_TIP_DELAY = 300L; // time it takes for the tool tip to show up

  // constants used to determine which interface type we are dealing with
  public static final int BUTTON = 1;
  public static final int IMAGE = 2;
  public static final int TEXT = 3;
  public static final int TOGGLE = 4;
  public static final int PROMPT = 5;
  public static final int HOTSPOT = 6;
  public static final int SLIDER = 7;
  public static final int ITEMSELECTOR = 8;
  public static final int POPUPMENU = 9;
  public static final int LABEL = 10;
  public static final int ANIMATED_IMAGE = 11;
  public static final int BACKGROUND = 12;
  public static final int INFOBOX = 13;
  public static final int INPUTDIALOG = 14;
  public static final int NONEDITABLE_TEXT = 15;

  //----------------------------------------------------
  // resources

  // reference to the frame
  protected DmglFrame frame;

  //----------------------------------------------------
  // general members
  protected boolean active = true;               // enable / disable
  protected boolean visible = true;              // show / hide
  protected boolean debug = true;
  protected boolean draggable = false;

  protected boolean selected = false;
  protected boolean mouseMotion = false;
  protected boolean mouseSelection = false;
  protected boolean focused = false;
  private float focusScale = 1f;
  private int focusOffsetX = 0;     // used to
  private int focusOffsetY = 0;    // emulate scaling
  //tool tips
  private String toolTip = null;
  private long toolTipDelay = DEFAULT_TOOL_TIP_DELAY;
  /**
   * This time must come from TimeKeeper.getRawTime, which updateToolTip compares it against.
   */
  private long toolTipStartTime;  // time at which focus was gained
  private int toolTipX;  // true x location where tool tip was invoked
  private int toolTipY; // true y location ...
  private DmglLabel toolTipLabel;
  private boolean toolTipShown = false; // tool tip hasnt been shown yet

  protected boolean pressed = false;

  // location and offset related
  protected Locale locale;
  protected DmglWidget origin = null;
  protected int locationX;             // x
  protected int locationY;             // y
  protected int locationZ;             // z

  protected int mouseX;           // mouse last recorded x
  protected int mouseY;           // mouse last recorded y

  //----------------------------------------------------
  // type / graphics related ...
  protected int width;     // width
  protected int height;    // height
  protected int scaledWidth;
  protected int scaledHeight;
  protected float scaleX = 1f; // 1 is original size
  protected float scaleY = 1f;
  protected boolean scaleFontToCanvas = true; // scale font width with the canvas width
  public float relativeWidth;  // width relative to the canvas
  public float relativeHeight; // height relative to the canvas
  public float relativeCenterX; // center x
  public float relativeCenterY; // center y
  public float relativeBottomLeftX; // bottom left x
  public float relativeBottomLeftY; // bottom left y
  protected int pixelWidth;  // widget width in pixels
  protected int pixelHeight; // height in pixels

  public int pixelCenterX; // center x
  public int pixelCenterY;  // center y
  public int pixelBottomLeftX; // bottom left x
  public int pixelBottomLeftY; // bottom left y
  public static final byte NOT_SET = -1; // alignment not set
  public static final byte CENTER = 0;   // alignement code for center
  public static final byte BOTTOM_LEFT = 1; // alignment code for bottom left
  /**
   * The int setLocation forces BOTTOM_LEFT. The float setLocation with a byte alignment sets
   * CENTER or BOTTOM_LEFT.
   */
  private byte alignment = NOT_SET; // positioning not set until set (CENTER or BOTTOM_LEFT are the alt.

  protected boolean pixelPositioned = false; // pixel positioned (alignment is...)

  protected boolean foregroundSet = false;
  protected boolean backgroundSet = false;
  protected String name;

  protected static final int MAX_TEXTURE_SLOTS = 10;
  protected int[] textures;
  protected int[] textureIndices;

  protected Color2 foreground = new Color2(1f, 1f, 1f, 1f);
  protected Color2 background = new Color2(0f, 0f, 0f, 0f);

  protected boolean blending = false;

  //----------------------------------------------------
  // fonts 
  private TextureFont fonts[]; // texture font
  private Color2 fontColors[]; // font color per index
  private float fontScales[] = {1f, 1f, 1f, 1f}; // font scale per index
  private String text = "";

  //----------------------------------------------------
  // action handler and associated data
  private DmglActionHandler actionHandler = null;
  private Object actionData;

  //----------------------------------------------------
  // animation
  private int[] animationTextures; // texture indices
  /**
   * -2 marks that no animation has been added. The getters return -1 before reading this index in
   * that state.
   */
  private int animationIndex = -2; // current texture index either -1 or set
  private long animationDelay = 100; // delay between animation frames
  private long currentTime = 0;
  private long lastFrameTime = 0;

  //----------------------------------------------------
  // pulse effect
  protected Oscillator wave = new Oscillator();
  protected float pulseRed;
  protected float pulseGreen;
  protected float pulseBlue;
  protected float pulseAlpha;

  protected boolean pulsating;

  //----------------------------------------------------
  // sliding
  protected boolean sliding = false;  // is sliding enabled
  protected int slideDirection;       // which direction
  protected long slideStartTime;
  protected long slideSpeed;  // time it takes to slide in msecs

  // resolution independent sliding
  protected byte slideSourceAlignment = NOT_SET;
  protected byte slideDestAlignment = NOT_SET;
  protected int slideSourcePixelX;
  protected int slideSourcePixelY;
  protected int slideDestPixelX;
  protected int slideDestPixelY;
  protected float slideSourceX = 0f;
  protected float slideSourceY = 0f;
  protected float slideDestX = 0f;
  protected float slideDestY = 0f;

  //----------------------------------------------------
  // constructors

  /**
   * Creates a DmglWidget with no parent
   */
  public DmglWidget() {}


  /**
   * Sets the name for this widget.
   */

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Sets the DmglFrame the widget belongs to and uses it as the action handler.
   */
  public void setFrame(DmglFrame frame) {
    // Attaching a frame also re-enables the widget and replaces any custom action handler with the
    // frame. setActionHandler must be called after this to keep a custom handler.
    this.frame = frame;

    this.active = true;

    // register action handler
    this.setActionHandler(this.frame);
  }

  /**
   * Returns the DmglFrame the the widget is registered on
   */
  public DmglFrame getFrame() {
    return frame;
  }

  /**
   * Creates a DmglWidget with a parent
   */
  public DmglWidget(DmglFrame frame) {
    this.frame = frame;
    this.active = true;

    // register action handler
    this.setActionHandler(this.frame);
  }

  /**
   * Creates a DmglWidget with a parent and the given widget type.
   * The <code>DmglWidget</code> constants can be used
   * to check the widget type.
   * @param frame parent of the widget
   * @param widgetType type of the widget as defined in this class
   */

  public DmglWidget(DmglFrame frame, int widgetType) {
    this.frame = frame;
    this.active = true;

    // The widget type is stored only by this constructor. The others leave it at 0, which matches
    // none of the type constants.
    this.widgetType = widgetType;

    // register action handler
    this.setActionHandler(this.frame);
  }

  /**
   * Returns the widget type that can be compared with one of the integer constants defined in
   * <code>DmglWidget</code>.
   * @return widget type id
   */
  public int getWidgetType() {
    return widgetType;
  }

  //----------------------------------------------------
  // set state
  /**
   * Sets this widget's origin, meaning all position updates will be relative to
   * the origin
   */
  public void setOrigin(DmglWidget origin) {
    this.origin = origin;
  }

  /**
   * Sets debug mode on or off.
   */
  public void setDebug(boolean debug) {
    this.debug = debug;

    processStates();
  }

  /**
   * Shows or hides the widget.
   */
  public void setVisible(boolean visible) {
    this.visible = visible;

    // turn off tooltip
    if ((toolTip != null) && (visible == false)) {
      hideToolTip();
    }

    processStates();
  }

  /**
   * Sets the widget enabled or disabled.
   */
  public void setActive(boolean active) {
    this.active = active;

    processStates();
  }

  /**
   * Returns whether the widget is active or not.
   */
  public boolean getActive() {
    return this.active;
  }

  /**
   * Sets the widget selected or not.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
    processStates();
  }

  /**
   * Sets the widget pressed down or not.
   */
  public void setPressed(boolean pressed) {
    this.pressed = pressed;
    processStates();
  }

  /**
   * Sets the widget focused or not.
   */
  public void setFocused(boolean focused) {
    this.focused = focused;
    processStates();
  }

  /**
   * Sets the widget draggable flag to true or false.
   */
  public void setDraggable(boolean draggable) {
    this.draggable = draggable;
  }

  /**
   * Returns True if the widget is visible; otherwise False.
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * Returns True if the widget is ready for user interaction; otherwise False.
   */
  public boolean isActive() {
    return active;
  }

  /**
   * Returns True if the widget is selected; otherwise False.
   */
  public boolean isSelected() {
    return selected;
  }

  /**
   * Returns True if the widget is pressed; otherwise False.
   */
  public boolean isPressed() {
    return pressed;
  }

  /**
   * Returns whether the widget has the focus or not.
   */
  public boolean isFocused() {
    return focused;
  }

  /**
   * Subclasses MUST implement this method and update any state changes invoked by
   * any state modifying methods.
   */
  abstract public void processStates();

  //----------------------------------------------------
  // position
  public void setLocation(float x, float y) {
    setLocation((int) x, (int) y, 0);
  }

  public void setLocation(int x, int y) {
    setLocation(x, y, 0);
  }

  public void setLocation(float x, float y, float z) {
    setLocation((int) x, (int) y, (int) z);
  }

  /**
   * Changing Z removes the widget from the frame and adds it back so it is re-sorted. This
   * requires a frame. Only X and Y are recorded here: relative fields and pixelPositioned are not
   * touched, so a later resized() moves the widget back to its stored pixelBottomLeft.
   */
  public void setLocation(int x, int y, int z) {
    int oldLocZ = locationZ;
    locationX = x;
    locationY = y;
    locationZ = z;

    // rearrange if Z changed
    if (locationZ != oldLocZ) {
      frame.remove(this);
      frame.add(this);
    }

    onMoved();
    // The alignment switches to BOTTOM_LEFT only after onMoved() runs, so subclasses still see the
    // previous alignment there.
    alignment = BOTTOM_LEFT;
  }

  /**
   * Returns the location of the widget. If the widget has an origin, the origin's
   * location offset will be added to the widget's.
   */
  public Point4 getLocation() {
    if (origin == null) {
      return new Point4(locationX, locationY, locationZ);
    }

    return new Point4(getLocX(), getLocY(), getLocZ());
  }

  /**
   * Returns the x location of the widget. If the widget has an origin, the origin's
   * location offset will be added to the widget's.
   */
  public int getLocX() {
    if (origin == null) {
      return locationX;
    }

    // Offsets add up along the whole origin chain. An origin at 100 plus a local x of 20 gives
    // 120. The origins must not form a cycle, or the recursion never ends.
    return origin.getLocX() + locationX;
  }

  /**
   * Returns the y location of the widget. If the widget has an origin, the origin's
   * location offset will be added to the widget's.
   */
  public int getLocY() {
    if (origin == null) {
      return locationY;
    }

    return origin.getLocY() + locationY;
  }

  /**
   * Returns the z location of the widget. If the widget has an origin, the origin's
   * location offset will be added to the widget's.
   */
  public int getLocZ() {
    if (origin == null) {
      return locationZ;
    }

    return origin.getLocZ() + locationZ;
  }

  //----------------------------------------------------
  // size related

  /**
   * Scales a widget's size by the given scaleing values.
   */
  public void setScale(float scaleX, float scaleY) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;

    DebugLog.warn("DmglWidget( " + name + " ).setScale( " + scaleX + ", " + scaleY + " )");

    // Scaling multiplies the base size: width 100 at scale 1.5 gives 150. For pixel-positioned
    // widgets, the resized() call that follows overwrites the scaled size with pixelWidth and
    // pixelHeight.
    scaledWidth = Math.round(width * this.scaleX);
    scaledHeight = Math.round(height * this.scaleY);

    resized();
  }

  /**
   * Subclasses can override this method to update any location related values whenever the
   * widget moves.
   */
  protected void onMoved() {

  }

  /**
   * Returns the width of the widget in pixels.
   */
  public int getWidth() {
    return width;
  }

  /**
   * Returns the scaled width of this widget in pixels. The scaled width is the width affected by the
   * scaling the widget has (see setScale()).
   */
  public int getScaledWidth() {
    return scaledWidth;
  }

  /**
   * Returns the height of the widget in pixels.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Returns the scaled height of this widget in pixels. The scaled height is the height affected by the
   * scaling the widget has (see setScale()).
   */
  public int getScaledHeight() {
    return scaledHeight;
  }

  /**
   * Sets the widget's scale the value the widget will grow when it has the focus.
   * <p>Setting this to 1 turns off scaling. Default is 1.
   */
  public void setFocusScale(float focusScale) {
    this.focusScale = focusScale;
    // The offsets use pixelWidth and pixelHeight at the moment of this call. Later setSize or
    // resized calls leave them unchanged, so the size should be final first. A scale of 1 gives
    // offset 0.
    this.focusOffsetX = Math.round((1 - focusScale) * pixelWidth / 2F);
    this.focusOffsetY = Math.round((1 - focusScale) * pixelHeight / 2F);
  }

  //----------------------------------------------------
  // bounds and location related
  /**
   * Returns whether a point is inside the widget's bounding box.
   */
  public boolean contains(int x, int y) {
    if (pixelPositioned == true) {
      // For pixel-positioned widgets, each side is moved inward by the focus offset. With
      // focusScale 1.2 and pixelWidth 100, the offset is -10, so the hit box grows to 120 px wide.
      // Right and top edges are excluded.
      if ((x >= this.pixelBottomLeftX + this.focusOffsetX) && (x < this.pixelBottomLeftX + this.pixelWidth - this.focusOffsetX )) {
        if ((y >= this.pixelBottomLeftY + this.focusOffsetY) && (y < this.pixelBottomLeftY + this.pixelHeight - this.focusOffsetY)) {
          return true;
        }
      }
    } else {
      // This branch ignores the origin and focus scaling. It tests the raw location against the
      // scaled size.
      if ((x >= this.locationX) && (x < this.locationX + scaledWidth )) {
        if ((y >= this.locationY) && (y < this.locationY + scaledHeight)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Sets the text for the tool tip, and creates the tool tip label if necessary.
   */
  public void setToolTip(String toolTipText) {
    // Null or empty text clears only the tip text. An existing label is kept and reused by the
    // next non-empty call.
    if (toolTipText == null || toolTipText.equals("")) {
      toolTip = null;
    } else {
      if (toolTipLabel == null) {
        toolTipLabel = new DmglLabel(frame, "toolTip");
      }

      toolTip = new String(toolTipText);
      toolTipLabel.setText(toolTipText);
      toolTipLabel.setVisible(false);
    }
  }

  /**
   * Sets the name of the font to use for the tool tip.
   */
  public void setToolTipFont(String fontName) {
    // The label is used without a null check, so setToolTip must have been called with non-empty
    // text first. The background setter below has a guard for this.
    toolTipLabel.setFontName(fontName);
  }

  /**
   * Sets the RGBA color to use for the tool tip font.
   */
  public void setToolTipFontColor(float r, float g, float b, float a) {
    toolTipLabel.setTextColor(r, g, b, a);
  }

  /**
   * Returns the text for this widget's tool tip.
   */
  public String getToolTip() {
    return toolTip;
  }

  /**
   * Sets the tool tip's bg color if the tool tip label was created.
   * @see setToolTip(String toolTipText)
   */
  public void setToolTipBgColor(float r, float g, float b, float a) {
    if (toolTipLabel != null) {
      toolTipLabel.setBackground(r, g, b, a);
    }
  }

  /**
   * Sets this widget's tool tip delay time in msecs.
   */
  public void setToolTipDelay(int delay) {
    // The int delay is widened to long, in milliseconds.
    toolTipDelay = delay;
  }

  /**
   * Returns this widget's tool tip delay time in msecs.
   */
  public long getToolTipDelay() {
    return toolTipDelay;
  }

  /**
   * Causes the tool tip to be updated and shown if the correct amount of
   * time has elapsed.
   */
  protected void updateToolTip() {
    if (focused && (toolTip != null) && !toolTip.equals("")) {
      int x,
              y;

      // keep tool tip on the screen and below the mouse cursor
      x = ((toolTipLabel.getWidth() + toolTipX) > frame.window.getCanvasWidth()) ? (toolTipX - toolTipLabel.getWidth()) : toolTipX;
      // The label goes 10% of the canvas height below the anchor if it still fits above 0,
      // otherwise 2% above it. On a 480 canvas with a 20 px label, anchor 300 gives 252 and anchor
      // 50 gives 59.
      y = (((toolTipY - (int) (0.1f * frame.window.getCanvasHeight()) - toolTipLabel.getHeight())) > 0) ? (toolTipY - (int) (0.1f * frame.window.getCanvasHeight())) : toolTipY + (int) (0.02f * frame.window.getCanvasHeight());

      // check how long we have had the focus to determine whether we should show
      // tool tip
      if ((toolTipStartTime + toolTipDelay) < TimeKeeper.getRawTime()) {

        toolTipLabel.setLocation(x, y);

        toolTipLabel.setVisible(true);

        toolTipShown = true;
      }
    }
  }

  /**
   * Returns True if the tool tip for this widget is being shown, False otherwise.
   */
  protected boolean isToolTipShown() {
    return toolTipShown;
  }

  /**
   * Sets the anchor for the tool tip, including the start time for it to appear,
   * and where on the screen the tool tip should appear (can change as needed as
   * long as its being shown).
   */
  protected void setToolTipAnchor(long startTime, int xAnchor, int yAnchor) {
    toolTipStartTime = startTime;
    toolTipX = xAnchor;
    toolTipY = yAnchor;
  }

  /**
   * Hides this widget's tool tip and clears the focus.
   */
  protected void hideToolTip() {
    // This also clears focus without calling processStates. It requires setToolTip to have created
    // the label first.
    toolTipLabel.setVisible(false);
    toolTipShown = false;
    focused = false;
  }

  /**
   * Sets the background color.
   */
  public void setBackground(Color2 c) {
    setBackground(c.red, c.green, c.blue, c.alpha);
  }

  /**
   * Sets the background color.
   */
  public void setBackground(float red, float green, float blue, float alpha) {
    background.set(red, green, blue, alpha);
    backgroundSet = true;
  }

  /**
   * Returns the background color.
   */
  public Color2 getBackground() {
    // This returns the widget's own Color2, so changes through it affect drawing without setting
    // backgroundSet.
    return background;
  }

  /**
   * Sets the foreground color.
   */
  public void setForeground(Color2 c) {
    setForeground(c.red, c.green, c.blue, c.alpha);
  }

  /**
   * Sets the foreground color.
   */
  public void setForeground(float red, float green, float blue, float alpha) {
    foreground.set(red, green, blue, alpha);
    foregroundSet = true;
  }

  /**
   * Returns the foreground color.
   */
  public Color2 getForeground() {
    return foreground;
  }

  /**
   * Sets the blending state.
   */
  public void setBlending(boolean blending) {
    this.blending = blending;
  }

  /**
   * animation methods
   * Folder structure interface/animations/<animation_name>/<animation_name><id>.<extension>
   */

  public void addAnimation(String fileName, int startIndex, int endIndex, int frameRate) {
    // fileName must contain a '.'. The extension keeps the dot, so "walk.png" with indices 1 to 3
    // loads interface/animations/walk/walk1.png up to walk3.png. endIndex is inclusive.
    if (!fileName.equals("")) {
      String fileExt = fileName.substring(fileName.lastIndexOf("."));
      String animationName = fileName.substring(0, fileName.lastIndexOf("."));

      // calculate delay between frames
      animationDelay = 1000L / frameRate;

      // set up array
      animationTextures = new int[endIndex - startIndex + 1];
      resetAnimation();

      // load all the textures
      for (int i = 0; i < animationTextures.length; i++) {
        animationTextures[i] = frame.textureManager.lookupInt("interface/animations/" +
                animationName + "/" +
                animationName + (startIndex + i) +
                fileExt, 32);

        // A frame that fails to load stays -1 in the array and is only logged.
        if (animationTextures[i] == -1) {
          DebugLog.warn("Cannot find animated GUI texture: " + "interface/animations/" +
                  animationName + "/" +
                  animationName + (startIndex + i) +
                  fileExt);
        }
      }
    }
  }

  /**
   * Returns the texture index of the next frame in the animation, or the current frame
   * if not enough time has passed between frame updates.
   * @return texture index or -1 if this widget doesnt have an animation
   */

  public int getNextTextureIndex() {
    // no designated animation, return -1
    if (animationTextures == null) {
      return -1;
    }

    // After addAnimation or resetAnimation the index is -1 and lastFrameTime is 0. The first call
    // therefore always advances straight to frame 0.
    currentTime = TimeKeeper.getRawTime();

    // enough time has passed, increment to next frame and return index
    if ((currentTime - lastFrameTime) > animationDelay) {
      lastFrameTime = currentTime;
      animationIndex++;

      // The index wraps back to frame 0 after the last one.
      if (animationIndex == animationTextures.length) {
        animationIndex = 0;
      }
    }

    return animationTextures[animationIndex];
  }

  /**
   * Returns the index of the texture in the designated animation, or -1 if there isnt one.
   * @return texture index or -1 if no animation is specified
   */

  public int getFirstFrameTextureIndex() {
    // no designated animation, return -1
    if (animationTextures == null) {
      return -1;
    }

    return animationTextures[0];
  }

  /**
   * Resets the current frame to be -1.
   */

  public void resetAnimation() {
    // Zeroing lastFrameTime makes the next getNextTextureIndex call show frame 0 at once.
    this.animationIndex = -1;
    this.lastFrameTime = 0;
  }

  /**
   * Imports and adds a texture to the cache at given position.
   * @param index Index position to place the texture into.
   * @param fileName Name of the file to import
   */

  public void addTexture(int index, String fileName) {
    addTexture(index,
            frame.textureManager.lookupInt(fileName,
                    32));

  }

  public void setTexture(int index, int textureId) {
    // This does not create the arrays, so addTexture must have run first.
    textures[index] = textureId;
    textureIndices[index] = textureId;
  }

  /**
   * Adds a pre-imported texture to the cache at given position.
   * @param index Index position to place the texture into.
   * @param textureId ID of the texture returned after import.
   */

  public void addTexture(int index, int textureId) {
    // initialize arrays
    if (textureIndices == null) {
      // Both arrays are created lazily with ten slots, so indices 0 to 9 are valid. Only textures
      // starts filled with -1; textureIndices starts at 0.
      textures = new int[MAX_TEXTURE_SLOTS];
      textureIndices = new int[MAX_TEXTURE_SLOTS];

      // initialize texture indices to -1
      for (int i = 0; i < textures.length; i++) {
        textures[i] = -1;
      }
    }

    textures[index] = textureId;

    // set for multi-texture
    textureIndices[index] = textureId;
  }

  /**
   * Returns the texture id for the given index.
   * <p>If no textures were added, -1 is returned.
   * @param index Returns the texture id of the given index.
   * @return texture id or -1 if no textures were added.
   */

  public int getTextureIndex(int index) {

    // uninitialized, return -1
    if (textures == null) {
      // -1 is returned only before any texture was added. Afterwards, empty slots read -1 from the
      // array.
      return -1;
    }

    return textures[index];
  }

  /**
   * Remove a texture from cache, if requested.
   * @param index Index of texture
   */

  public void removeTexture(int index) {
  }

  /**
   * Sets the Priority of all textures in cache.
   * @param priority Texture Priority
   */

  public void setTexturesPriority(float priority) {
    // check uninitialized
    if (textures == null) {
      return;
    }

    for (int i = 0; i < textures.length; i++) {
      if (textures[i] != -1) {
      }
    }
  }


  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }

  public String getName() {
    return name;
  }

  /**
   * Sets the widget to receive or stop receiving mouse motion events.
   * <p>Example: Call <i>widget.setMouseMotion(true);</i> to receive all mouse
   * motion events.
   */
  public void setMouseMotion(boolean mouseMotion) {
    // add to mouse manager widget motion list
    if (mouseMotion != this.mouseMotion) {
      this.mouseMotion = mouseMotion;

      if (this.mouseMotion) {
        frame.mouseManager.addMotionWidget(this);
      } else {
        frame.mouseManager.removeMotionWidget(this);
      }
    }
  }

  /**
   * Sets the widget to receive or stop receiving mouse events.
   * <p>Example: Call <i>widget.setMouseSelection(true);</i> to receive all mouse
   * events.
   */
  public void setMouseSelection(boolean mouseSelection) {
    // add to mouse manager widget selection list
    if (frame.renderSurface != null) {
      try {
        if (mouseSelection != this.mouseSelection) {
          this.mouseSelection = mouseSelection;

          if (this.mouseSelection) {
            frame.mouseManager.addWidget(this);
          } else {
            frame.mouseManager.removeWidget(this);
          }
        }
      } catch (Exception e) {
        DebugLog.debugPrint("dmglWidgetException : " + e.toString());
        e.printStackTrace();
      }
    }
  }

  //----------------------------------------------------
  // handle events
  /**
   * Called when a MouseEnter event was fired.
   */
  public void entered(int mouseX, int mouseY, int button) {
  }

  /**
   * Called when a MouseExit event was fired.
   */
  public void exited(int mouseX, int mouseY, int button) {
  }

  /**
   * Called when a MousePressed event was fired.
   */
  public void pressed(int mouseX, int mouseY, int button) {
  }

  /**
   * Called when a MouseReleased event was fired.
   */
  public void released(int mouseX, int mouseY, int button) {
  }

  /**
   * Called when a MouseDragged event was fired.
   */
  public void dragged(int mouseX, int mouseY, int button) {
    this.mouseX = mouseX;
    this.mouseY = mouseY;
  }

  /**
   * Called when a KeyPressed event was fired.
   */
  public void keyPressed(int keyCode) {
  }

  /**
   * Called when a KeyReleased event was fired.
   */
  public void keyReleased(int keyCode) {
  }

  // keyboard focus callback method
  protected void setKeyboardFocus(boolean focused) {
  }

  // key actions
  protected void processKey(int key) {
  }

  //----------------------------------------------------
  // graphics and updates
  /**
   * Draws the widget.
   */
  abstract public void draw();

  /**
   * Called when the widget must be updated.
   */
  public void update(long delta) {


  }

  /**
   * Triggers the widget's main function.
   */
  public void trigger() {
  }

  //----------------------------------------------------
  // action handler
  /**
   * Sets the handler for widget actions.
   */
  public void setActionHandler(DmglActionHandler actionHandler) {
    this.actionHandler = actionHandler;
  }

  /**
   * Sets data to be used with widget actions.
   */
  public void setActionData(Object data) {
    this.actionData = data;
  }

  /**
   * Returns data that was set by calling setActionData.
   */
  public Object getActionData() {
    return this.actionData;
  }

  /**
   * Fires the set handler for widget actions unless the frame is muted.
   */
  protected void fireAction(int id, Object data) {
    // Actions go nowhere while the frame is muted or when no handler is set.
    if ((actionHandler != null) && (!frame.isMuted())) {
      actionHandler.processAction(id, data);
    }
  }

  //----------------------------------------------------
  // id
  public String toString() {
    return getName();
  }

  //----------------------------------------------------
  // fonts
  /**
   * Sets font to be used for given index.
   * @param index Index of font to set
   * @param fontName Name of the font to use.
   */

  public void setFontName(int index, String fontName) {
    if (fonts == null) {
      // Font slots are created on first use, with ten entries.
      fonts = new TextureFont[MAX_TEXTURE_SLOTS];
    }

    this.fonts[index] = frame.fontRenderer.getFont(fontName);

    // resize to fit the text with the base font
    if ((index == 0) && !(this instanceof DmglText)) {
      setSize(Math.round(getStringFontWidth()), Math.round(getFontHeight() * getFontScale()));
    }
  }

  /**
   * Sets font to be used.
   * <p>Calls <code>(0, fontName)</code>
   * @param fontName Name of the font to use.
   */

  public void setFontName(String fontName) {
    setFontName(0, fontName);
  }

  /**
   * Returns the name of the font index.
   */

  public String getFontName(int index) {
    if ((fonts == null) || (fonts[index] == null)) {
      return "";
    }

    return fonts[index].getFontName();
  }

  /**
   * Returns the name of the font.
   * <p>Calls <code>(0)</code>
   */

  public String getFontName() {
    return getFontName(0);
  }

  /**
   * Sets text to string.
   * @param text Text to display
   */
  public void setText(String text) {
    // Setting text resizes the widget to the text width at the base font and scale. The text must
    // be non-null because the width is measured from text.length().
    this.text = text;

    float height = getFontHeight() * getFontScale();
    setSize(Math.round(getStringFontWidth()), Math.round(height));
  }

  /**
   * Returns the text string.
   * @return text string
   */
  public String getText() {
    return text;
  }

  /**
   * Sets font scale to be used for given index.
   * @param index Index of font to set
   * @param fontScale Scale value at index.
   */

  public void setFontScale(int index, float fontScale) {
    // fontScales starts with four entries, so this null check never grows it. Indices above 3
    // throw.
    if (fontScales == null) {
      fontScales = new float[MAX_TEXTURE_SLOTS];
    }

    this.fontScales[index] = fontScale;

    float height = getFontHeight() * fontScale;

    // set base font scale
    if (index == 0) {
      // Only the base scale (index 0) resizes the widget, using the new scale for its height.
      setSize(Math.round(getStringFontWidth()), Math.round(height));
    }
  }

  /**
   * Sets the first four font scales to fontScale.
   * @param fontScale Font scale
   */
  public void setFontScale(float fontScale) {
    for (int i = 0; i < 4; i++) {
      setFontScale(i, fontScale);
    }
  }

  /**
   * Returns the multiplication for the base font scale at given index.
   * <p>Returns 1 if non found.
   * @param index Index of font scale
   * @return float values
   */

  public float getFontScale(int index) {
    // A stored scale of 0 is reported as 1.
    return (fontScales == null || fontScales[index] == 0) ? 1 : fontScales[index];
  }

  /**
   * Returns the multiplication for the base font scale at given index.
   * <p>Calls <code>(0)</code>
   * @return float values
   */

  public float getFontScale() {
    return getFontScale(0);
  }

  /**
   * Returns the font height in pixels for the font number.
   * @param index Number of font in font array.
   * @return font height in pixels
   */

  public float getFontHeight(int index) {
    // use default height if no texture font is found

    if ((fonts == null) || (fonts[index] == null)) {
      // Without a font at this index, the height defaults to 16 px and the width to 8 px.
      return (float) 16;
    }

    return fonts[index].getHeight();
  }

  /**
   * Returns the font height in pixels for number 0
   * @return font height in pixels
   */

  public float getFontHeight() {

    return getFontHeight(0);
  }

  /**
   * Returns font width in pixels.
   * <p>Will return 8 if there is no font at the index.
   * @param index font index to
   * @return font width in pixels
   */

  public float getFontWidth(int index) {
    return (fonts == null || fonts[index] == null) ? 8 : fonts[index].getWidth();
  }

  /**
   * Returns the first index font's width in pixels.
   * <p>Calls getFontWidth(0)
   * @see #getFontWidth(int)
   * @return font width in pixels
   */

  public float getFontWidth() {
    return getFontWidth(0);
  }

  /**
   * Sets the font color for given index.
   */

  public void setFontColor(int index, Color2 color) {
    // create new array
    if (fontColors == null) {
      fontColors = new Color2[MAX_TEXTURE_SLOTS];
    }

    // new color
    fontColors[index] = new Color2(color);
  }

  /**
   * Returns the font color for given index. If there is no such index, the
   * WHITE color is returned.
   * @param index Index of the font color to return.
   * @return Color or WHITE if error.
   */

  public Color2 getFontColor(int index) {
    final Color2 theDefaultColor = Color2.WHITE;

    // This returns the stored instance, so changing the returned color changes the widget.
    return (fontColors != null && fontColors[index] != null) ? fontColors[index] : Color2.WHITE;
  }

  /**
   * Returns the font color for index zero. If there is no such index, the
   * {@link Color2#WHITE} is returned.
   * @return Color or {@link Color2#WHITE} if not found.
   */

  public Color2 getFontColor() {
    return getFontColor(0);
  }

  /**
   * Sizes are fractions of the canvas. A relativeWidth of 0.25 on a 640 px canvas gives 160 px.
   * Width, height and scaled size are all overwritten, which drops any setScale factor.
   */
  public void setSize(float relativeWidth, float relativeHeight) {
    int canvasWidth = frame.window.getCanvasWidth();
    int canvasHeight = frame.window.getCanvasHeight();
    this.relativeWidth = relativeWidth;
    this.relativeHeight = relativeHeight;
    pixelWidth = Math.round(this.relativeWidth * canvasWidth);
    pixelHeight = Math.round(this.relativeHeight * canvasHeight);
    width = pixelWidth;
    height = pixelHeight;
    scaledWidth = pixelWidth;
    scaledHeight = pixelHeight;

    // adjust center or bottom left as needed
    if (alignment == DmglWidget.CENTER) {
      // adjust bottom left                                  
      this.relativeBottomLeftX = this.relativeCenterX - (this.relativeWidth / 2);
      this.relativeBottomLeftY = this.relativeCenterY - (this.relativeHeight / 2);
      this.pixelBottomLeftX = Math.round(this.relativeBottomLeftX * canvasWidth);
      this.pixelBottomLeftY = Math.round(this.relativeBottomLeftY * canvasHeight);
      locationX = this.pixelBottomLeftX;
      locationY = this.pixelBottomLeftY;
    } else if (alignment == DmglWidget.BOTTOM_LEFT) {
      // adjust center
      this.relativeCenterX = this.relativeBottomLeftX + (this.relativeWidth / 2);
      this.relativeCenterY = this.relativeBottomLeftY + (this.relativeHeight / 2);
      this.pixelCenterX = Math.round(this.relativeCenterX * canvasWidth);
      this.pixelCenterY = Math.round(this.relativeCenterY * canvasHeight);
    }
    this.pixelPositioned = true;

    // adjust sliding source & dest pixel locations if a slide has been set up
    if ((slideSourceX != slideDestX) || (slideSourceY != slideDestY)) {
      setSlidingSourcePos(slideSourceX, slideSourceY, alignment);
      setSlidingDestPos(slideDestX, slideDestY, alignment);
    }

  }

  /**
   * The parameters are a centre for CENTER and a bottom-left corner for BOTTOM_LEFT. Any other
   * value keeps the previous relative position and alignment but still recomputes the pixels. For
   * example, centre 0.5 with relativeWidth 0.25 gives bottom-left 0.375, which is 240 px on a
   * 640-wide canvas.
   */
  public void setLocation(float relativeCenterX, float relativeCenterY, byte alignment) {
    int canvasWidth = frame.window.getCanvasWidth();
    int canvasHeight = frame.window.getCanvasHeight();
    switch (alignment) {
      case CENTER:
        this.alignment = CENTER;
        this.relativeCenterX = relativeCenterX;
        this.relativeCenterY = relativeCenterY;
        this.relativeBottomLeftX = this.relativeCenterX - this.relativeWidth / 2;
        this.relativeBottomLeftY = this.relativeCenterY - this.relativeHeight / 2;
        break;
      case BOTTOM_LEFT:
        this.alignment = BOTTOM_LEFT;
        this.relativeBottomLeftX = relativeCenterX;
        this.relativeBottomLeftY = relativeCenterY;
        this.relativeCenterX = this.relativeBottomLeftX + this.relativeWidth / 2;
        this.relativeCenterY = this.relativeBottomLeftY + this.relativeHeight / 2;
        break;

    }
    // The pixel positions are rounded from the fractions of the current canvas size.
    this.pixelCenterX = Math.round(this.relativeCenterX * canvasWidth);
    this.pixelCenterY = Math.round(this.relativeCenterY * canvasHeight);
    this.pixelBottomLeftX = Math.round(this.relativeBottomLeftX * canvasWidth);
    this.pixelBottomLeftY = Math.round(this.relativeBottomLeftY * canvasHeight);

    this.width = this.pixelWidth;
    this.height = this.pixelHeight;
    this.scaledWidth = this.pixelWidth;
    this.scaledHeight = this.pixelHeight;

    this.locationX = this.pixelBottomLeftX;
    this.locationY = this.pixelBottomLeftY;

    this.pixelPositioned = true;
  }

  public void setZLocation(int z) {
    int oldLocZ = locationZ;
    locationZ = z;

    // rearrange if Z changed; the widget loader sets Z before it adds the widget to the frame
    if (locationZ != oldLocZ && frame.contains(this)) {
      frame.remove(this);
      frame.add(this);
    }

    onMoved();
  }

  public void setSize(int width, int height) {

    int canvasWidth = frame.window.getCanvasWidth();
    int canvasHeight = frame.window.getCanvasHeight();
    // The pixels are converted to canvas fractions, so 160 px on a 640 px canvas is 0.25. This
    // float division gives an infinite or NaN fraction on a zero canvas rather than throwing.
    this.relativeWidth = (float) width / (float) canvasWidth;
    this.relativeHeight = (float) height / (float) canvasHeight;

    this.pixelWidth = width;
    this.pixelHeight = height;

    // adjust center or bottom left as needed
    if (alignment == DmglWidget.CENTER) {
      // adjust bottom left                                  
      this.relativeBottomLeftX = this.relativeCenterX - (this.relativeWidth / 2);
      this.relativeBottomLeftY = this.relativeCenterY - (this.relativeHeight / 2);
      this.pixelBottomLeftX = Math.round(this.relativeBottomLeftX * canvasWidth);
      this.pixelBottomLeftY = Math.round(this.relativeBottomLeftY * canvasHeight);
      locationX = this.pixelBottomLeftX;
      locationY = this.pixelBottomLeftY;
    } else {
      // adjust center
      this.relativeCenterX = this.relativeBottomLeftX + (this.relativeWidth / 2);
      this.relativeCenterY = this.relativeBottomLeftY + (this.relativeHeight / 2);
      this.pixelCenterX = Math.round(this.relativeCenterX * canvasWidth);
      this.pixelCenterY = Math.round(this.relativeCenterY * canvasHeight);
    }
    this.width = this.pixelWidth;
    this.height = this.pixelHeight;
    this.scaledWidth = this.pixelWidth;
    this.scaledHeight = this.pixelHeight;

    // adjust sliding source & dest pixel locations if a slide has been set up
    if ((slideSourceX != slideDestX) || (slideSourceY != slideDestY)) {
      setSlidingSourcePos(slideSourceX, slideSourceY, alignment);
      setSlidingDestPos(slideDestX, slideDestY, alignment);
    }

  }

  /**
   * This rebuilds every pixel field from the stored fractions after a canvas change, for example
   * 0.25 of an 800 px canvas becomes 200. Widgets that are not pixel positioned keep their raw
   * pixels.
   */
  protected void resized() {

    // adjust position and size only if pixel-positioned
    if (pixelPositioned == true) {
      int canvasWidth = frame.window.getCanvasWidth();
      int canvasHeight = frame.window.getCanvasHeight();

      // update pixel positions
      this.pixelWidth = Math.round(this.relativeWidth * canvasWidth);
      this.pixelHeight = Math.round(this.relativeHeight * canvasHeight);
      this.pixelCenterX = Math.round(this.relativeCenterX * canvasWidth);
      this.pixelCenterY = Math.round(this.relativeCenterY * canvasHeight);
      this.pixelBottomLeftX = Math.round(this.relativeBottomLeftX * canvasWidth);
      this.pixelBottomLeftY = Math.round(this.relativeBottomLeftY * canvasHeight);

      // update old pixel fields
      this.width = this.pixelWidth;
      this.height = this.pixelHeight;
      this.scaledWidth = this.pixelWidth;
      this.scaledHeight = this.pixelHeight;

      // Location is reset to the bottom-left pixel, replacing any position set through the int
      // setLocation.
      this.locationX = this.pixelBottomLeftX;
      this.locationY = this.pixelBottomLeftY;
    }
  }

  /**
   * Retrieves the last mouse position recorded while dragging.
   */
  public void getMousePosition(int[] position) {
    // The array needs at least two slots. The values are updated only by dragged().
    position[ 0] = mouseX;
    position[ 1] = mouseY;
  }

  //----------------------------------------------------
  // pulse
  public void pulsatingStarted() {
    pulsating = true;
  }

  public void pulsatingStopped() {
    pulsating = false;
  }

  public Oscillator getWave() {
    return wave;
  }

  public void setPulseColor(float red, float green, float blue, float alpha) {
    pulseRed = red;
    pulseGreen = green;
    pulseBlue = blue;
    pulseAlpha = alpha;
  }

  //----------------------------------------------------
  // sliding (canvas relative)
  public void startSliding(int direction) {
    switch (direction) {
      // Only -1 (slide out) and 1 (slide in) are accepted. Other values are logged and leave the
      // slide state unchanged.
      case -1:
        slideDirection = direction;
        this.slideStartTime = TimeKeeper.getRawTime();
        sliding = true;
        break;

      case 1:
        slideDirection = direction;
        this.slideStartTime = TimeKeeper.getRawTime();
        sliding = true;
        break;

      default:
        // ERROR - no direction
        DebugLog.warn("DmglWidget.startSliding: invalid direction specified " + direction);
        break;
    }
  }

  public void stopSliding() {
    this.sliding = false;
  }

  public void setSlidingSourcePos(float x, float y, byte alignment) {
    slideSourceX = x;
    slideSourceY = y;

    int canvasWidth = frame.window.getCanvasWidth();
    int canvasHeight = frame.window.getCanvasHeight();
    float adjustedX = 0f;
    float adjustedY = 0f;

    switch (alignment) {
      case DmglWidget.CENTER:
        slideSourceAlignment = DmglWidget.CENTER;
        // A CENTER position is converted to a bottom-left position using the current
        // relativeWidth. Centre 0.5 with width 0.25 gives 0.375, or 240 px on a 640 canvas. Any
        // other alignment leaves the adjusted position at 0 and the stored alignment unchanged.
        adjustedX = slideSourceX - (this.relativeWidth / 2);
        adjustedY = slideSourceY - (this.relativeHeight / 2);
        break;
      case DmglWidget.BOTTOM_LEFT:
        slideSourceAlignment = DmglWidget.BOTTOM_LEFT;
        adjustedX = slideSourceX;
        adjustedY = slideSourceY;
        break;

    }
    this.slideSourcePixelX = Math.round(adjustedX * canvasWidth);
    this.slideSourcePixelY = Math.round(adjustedY * canvasHeight);

    // Setting a slide endpoint makes the widget pixel positioned, so contains() switches to the
    // pixel bounds.
    this.pixelPositioned = true;
  }

  public void setSlidingDestPos(float x, float y, byte alignment) {
    slideDestX = x;
    slideDestY = y;
    int canvasWidth = frame.window.getCanvasWidth();
    int canvasHeight = frame.window.getCanvasHeight();
    float adjustedX = 0f;
    float adjustedY = 0f;

    switch (alignment) {
      case DmglWidget.CENTER:
        slideDestAlignment = DmglWidget.CENTER;
        adjustedX = slideDestX - (this.relativeWidth / 2);
        adjustedY = slideDestY - (this.relativeHeight / 2);
        break;
      case DmglWidget.BOTTOM_LEFT:
        slideDestAlignment = DmglWidget.BOTTOM_LEFT;
        adjustedX = slideDestX;
        adjustedY = slideDestY;
        break;

    }

    this.slideDestPixelX = Math.round(adjustedX * canvasWidth);
    this.slideDestPixelY = Math.round(adjustedY * canvasHeight);
    this.pixelPositioned = true;
  }

  /**
   * Sets the sliding time for this widget.
   */
  public void setSlidingSpeed(long speed) {
    this.slideSpeed = speed;
  }

  /**
   * Internal update method.
   */
  protected void updateSliding() {
    // account for zero speed
    float step = 1;
    // step is the fraction of slideSpeed that has passed. 250 ms into a 1000 ms slide gives 0.25.
    // A zero or negative speed leaves step at 1, so the widget jumps straight to the end.
    if (slideSpeed > 0) {
      // update step according to time elapsed
      step = (float) (TimeKeeper.getRawTime() - slideStartTime) / slideSpeed;
    }

    // check if done sliding
    if (step >= 1) {
      // step is clamped to 1 and sliding switches itself off, so calls after the slide has
      // finished hold the final position.
      step = 1;
      sliding = false;
    }

    // invert if sliding out
    switch (slideDirection) {
      case -1: // sliding out
        // Sliding out (-1) runs the same interpolation backwards. Any direction other than -1 is
        // treated as sliding in.
        step = 1 - step;
        break;

      case 1:
      default:
    }

    // set location according to time passed, interpolating between source and dest
    if (slideSourcePixelX > slideDestPixelX) {
      // Both spans are taken as larger minus smaller, so the int cast always rounds the offset
      // down. For example, source 100, dest 300 and step 0.25 give 100 + (int) 50.0 = 150.
      this.locationX = slideSourcePixelX - (int) ((slideSourcePixelX - slideDestPixelX) * step);
    } else {
      this.locationX = slideSourcePixelX + (int) ((slideDestPixelX - slideSourcePixelX) * step);
    }
    if (slideSourcePixelY > slideDestPixelY) {
      this.locationY = (slideSourcePixelY) - (int) ((slideSourcePixelY - slideDestPixelY) * step);
    } else {
      this.locationY = (slideSourcePixelY) + (int) ((slideDestPixelY - slideSourcePixelY) * step);
    }

    // The bottom-left pixel position follows the slid location, so contains() hit-tests the widget
    // where it is drawn.
    pixelBottomLeftX = this.locationX;
    pixelBottomLeftY = this.locationY;

  }

  /**
   * Returns the width of the string drawn for the characters of
   * <code>text</code> from <code>startIndex</code> up to
   * <code>endIndex</code> (exclusive) with the base font.
   */
  public float getStringFontWidth(String text, int startIndex, int endIndex) {
    TextureFont font;

    if ((fonts != null) && (fonts[0] != null)) {
      font = fonts[0];
    } else {
      // With no base font set, the width is measured with the "lcd" font.
      font = frame.fontRenderer.getFont("lcd");
    }



    // Widths scale with the canvas against a 640 px base. On a 1280 canvas at font scale 1, a 10
    // px glyph counts as 20 px.
    float scale = (scaleFontToCanvas == true) ? (getFontScale() * frame.window.getCanvasWidth() / 640f) : getFontScale();

    TextureCoord coords;
    double width = 0;

    if (text != null) {

      for (int i = startIndex; i < endIndex; i++) {

        coords = font.getChar(text.charAt(i));

        // Characters the font has no coordinates for add no width.
        if (coords != null) {
          // if the font is being used is not a texture font then
          // we account for the kerning, if it is the case then there is no space
          // between letters for the most part
          if (getFontName() == null || FontRenderer.isTextureFont(getFontName())) {
            width += coords.getCharWidth() * scale;
          } else {
            // Fonts that are not texture fonts add 15% per glyph for spacing, so a 10 px glyph
            // counts as 11.5 px before scaling.
            width += (coords.getCharWidth() + (coords.getCharWidth() * .15f)) * scale;
          }

        }
      }
    }

    return (float) width;
  }

  public float getStringFontWidth() {
    return getStringFontWidth(text, 0, text.length());
  }

  public float getStringFontWidth(String str) {
    // str must be non-null, because length() is read before the null check inside the measuring
    // overload.
    return getStringFontWidth(str, 0, str.length());
  }

  public byte getAlignment() {
    return alignment;
  }

  public void setAlignment(byte alignment) {
    // This stores the code without recomputing any position. It takes effect on the next setSize
    // or slide setup.
    this.alignment = alignment;
  }
}
