package muse.renderer;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.util.character.AnimationEngine;
import muse.util.character.ShapeSkin;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.character.Skinable;

/**
 * Renders the animated minigolf flag in the HUD.
 * 
 */
public class FlagRenderer implements FrameListener, Skinable {

  private DmglWindow gl;
  private Renderer3 world;
  private EntityRenderer renderSystem;
  private SkinManager skinManager;
  private TextureManager textureManager;

  private boolean visible = false;
  private long lastTime = 0;
  private float scale = 5f;
  private float[] position = new float[3];
  private float[] rotation = new float[3];

  private ShapeSkin flagSkin = null;
  private AnimationEngine animation;

  private int pendingFlagIndex = 0;

  private float[] colorPrimary = new float[] {1, 1, 1, 1};
  private float[] colorSecondary = new float[] {1, 1, 1, 1};

  /**
   * Creates the renderer and its window, and selects the first flag.
   */
  public FlagRenderer() {
    this.world = Renderer3.getInstance();
    renderSystem = world.getEntityRenderer();
    textureManager = world.getTextureManager();
    skinManager = world.getSkinManager();
    flagSkin = null;
    animation = null;
    visible = false;
    gl = world.addFrameListener(this);

    // The skin is not loaded yet, so index 1 is kept as pending and applied in setSkin.
    setFlagIndex(1);
  }

  /**
   * Starts loading the flag skin on the first call, afterwards advances the flag animation.
   * 
   * @param time the current world time
   */
  public void update(long time) {
    // Setting lastTime stops later calls from requesting the skin again while flagSkin is still
    // null. A time of 0 leaves lastTime at 0, so the request repeats.
    if (flagSkin == null && lastTime == 0) {
      lastTime = time;
      skinManager.initializeSkin(gl, textureManager, this, "flag_interface", null);
    } else {
      // Animation exists only after setSkin has run.
      if (animation != null) {
        animation.update(time);
        lastTime = time;
      }
    }
  }

  /**
   * Draws the flag in screen space if it is visible and its skin is loaded.
   */
  public void reset() {
    // get out now if either this renderer or the skin are not yet ready.
    if (visible == false || flagSkin == null) {
      return;
    }

    // rebind the skin if it is no longer bound
    if (!flagSkin.isBound()) {
      flagSkin.bind(gl, textureManager, true);
    }
    
    gl.matrixMode(GL.GL_PROJECTION);
    gl.pushMatrix();
    gl.loadIdentity();
    // Sets up pixel coordinates. The translate and scale below also go into the projection matrix,
    // so popping it discards them.
    gl.ortho(0, gl.getCanvasWidth(), 0, gl.getCanvasHeight(), -1000, 1000);

    // Positions are given for an 800x600 screen. On a 1600x1200 canvas xMod is 2, so x 36 maps to
    // 72.
    float xMod = gl.getCanvasWidth() / 800f;
    float yMod = gl.getCanvasHeight() / 600f;

    gl.translate(position[0] * xMod, position[1] * yMod, -30);
    gl.scale(scale * xMod, scale * yMod, scale);

    // Draws the flag over the scene regardless of depth.
    gl.disable(GL.GL_DEPTH_TEST);

    renderSystem.getSkinRenderer().setAmbientLight(colorPrimary);
    renderSystem.getSkinRenderer().renderSkinWithPose(flagSkin, position, rotation, true);

    gl.enable(GL.GL_DEPTH_TEST);
    gl.popMatrix();
    gl.matrixMode(GL.GL_MODELVIEW);

    // Resets the current colour for whatever is drawn next.
    gl.color(1, 1, 1, 1);
  }

  /**
   * Sets the visible flag.
   */
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * @return the visible flag
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * Starts the WAVE sequence looping from the time of the load request, and places the flag at
   * 36,124 in 800x600 units.
   */
  public void setSkin(Skin skin, String basePath) {
    flagSkin = (ShapeSkin) skin;
    animation = new AnimationEngine(flagSkin);
    animation.enableAutoIdle(false);
    animation.setCurrentSequence("WAVE", false, lastTime);
    animation.setLooping(true);
    flagSkin.setAnimationEngine(animation);

    position[0] = 36f;
    position[1] = 124f;
    position[2] = 0;

    // 0 means nothing is pending, so an index of 0 or less stored earlier is never applied.
    if (pendingFlagIndex > 0) {
      setFlagIndex(pendingFlagIndex);
      pendingFlagIndex = 0;
    }

  }

  public Skin getSkin() {
    return flagSkin;
  }

  /**
   * true clears the skin and time so that the next update requests the skin again; false tears the
   * renderer down.
   */
  public void setEnabled(boolean b) {
    if (b) {
      flagSkin = null;
      lastTime = 0;
      pendingFlagIndex = 0;
    } else {
      dispose();
    }
  }

  /**
   * Afterwards reset returns at once, because visible is false.
   */
  private void dispose() {
    setVisible(false);
    
    if(world != null) {
      world.removeFrameListener(this);
    }
    
    position = null;
    rotation = null;
    flagSkin = null;
    animation = null;
    gl = null;
    world = null;
    renderSystem = null;
    skinManager = null;
    textureManager = null;
  }

  /**
   * Flag 3 selects "minigolf/gui/hud/flag_3.jpg" for material slot 1. Before the skin is loaded,
   * the number is only stored.
   */
  public void setFlagIndex(int flagNumber) {
    if (flagSkin == null) {
      pendingFlagIndex = flagNumber;
    } else {
      String flagMaterial = "minigolf/gui/hud/flag_" + flagNumber + ".jpg";
      flagSkin.setMaterialTexture(1, flagMaterial);
    }
  }

}
