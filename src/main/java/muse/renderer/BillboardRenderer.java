/*
 * Draws an animated billboard: the current frame's texture goes on two crossed vertical quads, and
 * an optional flare quad is turned to face the viewer. render reads the billboard's frame,
 * textures, size and offset, switches to additive blending with culling and depth writes off,
 * draws, advances the frame, then restores that state. drawQuad reads the offset field that render
 * sets just before it.
 */
package muse.renderer;

import muse.entity.BillboardBody;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.util.DebugLog;

/**
 * Billboard rendering class
 */
public class BillboardRenderer {

  private DmglWindow window;

  /**
   * Replaced by the billboard's own offset array on each render call; drawQuad uses it to place
   * every vertex.
   */
  private int[] offset = new int[3];
  /**
   * Passed to getRotation before the flare is drawn; its three entries are then read as angles.
   */
  private float[] rotation = new float[3];


  public BillboardRenderer(DmglWindow window) {
    this.window = window;
  }


  /**
   * Renders the current animation frame of a billboard, and its flare if it has one.
   * 
   * @param  bb the billboard to be rendered
   * @param  solidPosition the view rotation angles
   */
  public void render(BillboardBody bb, float[] solidPosition) {
    int frame = bb.getCurrentFrame();
    int[] texArray = bb.getTextureArray();
    int width = bb.getAnimationWidth();
    int height = bb.getAnimationHeight();

    offset = bb.getOffset();

    // A null array or a frame index at or past its end only logs, so the frame is not advanced
    // then.
    if (texArray != null && frame < texArray.length) {
      window.disable(GL.GL_CULL_FACE);
      window.enable(GL.GL_BLEND);
      // Additive blending with depth writes off lets the crossed quads overlap without hiding each
      // other; culling is off so both faces show.
      window.blendFunc(GL.GL_ONE, GL.GL_ONE);
      window.depthMask(false);

      window.bindTexture(GL.GL_TEXTURE_2D, texArray[frame]);
      drawQuad(width, height);

      // A bind ID of zero means the billboard has no flare.
      if (bb.getFlareTextureBind() > 0) {
        bb.getRotation(rotation);
        window.pushMatrix();
        // The flare sits at half the quad height; integer division means a height of 5 gives 2.
        window
          .translate(offset[0], offset[1] + (height / 2), offset[2]);

        // The billboard's rotation is undone in z, x, y order.
        window.rotate(-rotation[2], 0.0f, 0.0f, 1.0f);

        window.rotate(-rotation[0], 1.0f, 0.0f, 0.0f);
        window.rotate(-rotation[1], 0.0f, 1.0f, 0.0f);

        // undo the world's rotation to get billboard angled to point at player
        window.rotate(solidPosition[1], 0.0f, 1.0f, 0.0f);
        window.rotate(solidPosition[0], 1.0f, 0.0f, 0.0f);

        window.bindTexture(GL.GL_TEXTURE_2D, bb.getFlareTextureBind());
        drawFlare(bb.getFlareSize());
        window.popMatrix();
      }


      bb.updateCurrentFrame();

      window.disable(GL.GL_BLEND);
      // Restores standard alpha blending for later drawing.
      window.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
      window.enable(GL.GL_CULL_FACE);
      window.depthMask(true);
    } else {
      DebugLog
        .debugPrint("RenderBillboard - No billboard textures specified for :" + bb.getEntityName());
    }
  }


  /**
   * Each quad spans -width to width, so width 4, height 10 and a zero offset cover x from -4 to 4
   * and y from 0 to 10.
   */
  private void drawQuad(int width, int height) {

    window.begin(GL.GL_TRIANGLES);

    // first triangle, in the x-y plane
    window.texCoord(0, -1);
    window.vertex(-width + offset[0], 0 + offset[1], 0 + offset[2]);
    window.texCoord(1, -1);
    window.vertex(width + offset[0], 0 + offset[1], 0 + offset[2]);
    window.texCoord(0, 0);
    window.vertex(-width + offset[0], height + offset[1], 0 + offset[2]);

    // second triangle, in the x-y plane
    window.texCoord(1, -1);
    window.vertex(width + offset[0], 0 + offset[1], 0 + offset[2]);
    window.texCoord(1, 0);
    window.vertex(width + offset[0], height + offset[1], 0 + offset[2]);
    window.texCoord(0, 0);
    window.vertex(-width + offset[0], height + offset[1], 0 + offset[2]);

    // third triangle, in the y-z plane
    window.texCoord(0, -1);
    window.vertex(0 + offset[0], 0 + offset[1], width + offset[2]);
    window.texCoord(1, -1);
    window.vertex(0 + offset[0], 0 + offset[1], -width + offset[2]);
    window.texCoord(0, 0);
    window.vertex(0 + offset[0], height + offset[1], width + offset[2]);

    // fourth triangle, in the y-z plane
    window.texCoord(1, -1);
    window.vertex(0 + offset[0], 0 + offset[1], -width + offset[2]);
    window.texCoord(1, 0);
    window.vertex(0 + offset[0], height + offset[1], -width + offset[2]);
    window.texCoord(0, 0);
    window.vertex(0 + offset[0], height + offset[1], width + offset[2]);

    window.end();

  }


  /**
   * The square runs from -size to size around the current origin, so its edge is twice size.
   */
  private void drawFlare(int size) {

    window.begin(GL.GL_TRIANGLES);

    // first triangle
    window.texCoord(0, -1);
    window.vertex(-size, -size, 0);
    window.texCoord(1, -1);
    window.vertex(size, -size, 0);
    window.texCoord(0, 0);
    window.vertex(-size, size, 0);

    // second triangle
    window.texCoord(1, -1);
    window.vertex(size, -size, 0);
    window.texCoord(1, 0);
    window.vertex(size, size, 0);
    window.texCoord(0, 0);
    window.vertex(-size, size, 0);

    window.end();

  }

}
