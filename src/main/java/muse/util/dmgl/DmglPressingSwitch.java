/*
 * A two-position switch drawn from images the caller supplies. Each press fires PRESSED, flips
 * state between POSITION1 and POSITION2, then fires the event for the new position. In POSITION1
 * it draws the optional red highlight, the background and switchImage. In the other state it draws
 * the optional green highlight, the background, and then either invertSwitchImage or, when that
 * image has the same name as switchImage, switchImage turned 180 degrees.
 */
package muse.util.dmgl;

import muse.jni.dmgl.GL;

public class DmglPressingSwitch extends DmglSwitch
{
  private float
          offsetX,
          offsetY;

  private DmglImage
          greenHighLight,
          redHighLight,
          backgroundImage,
          switchImage,
          invertSwitchImage;

  /**
   * Set only by setInvertSwitchImage; when true, draw rotates switchImage instead of drawing
   * invertSwitchImage.
   */
  private boolean invertSwitch;

  public DmglPressingSwitch()
  {

  }

  public DmglPressingSwitch(DmglFrame frame, String s)
  {
    super(frame, s);

  }

  public void setGreenHighLight(DmglImage image)
  {
    greenHighLight = image;
  }

  public void setRedHighLight(DmglImage image)
  {
    redHighLight = image;
  }

  public void setBackgroundImage(DmglImage image)
  {
    backgroundImage = image;
  }

  public void setSwitchImage(DmglImage image)
  {
    switchImage = image;
  }

  public void setInvertSwitchImage(DmglImage image)
  {
    // switchImage must already be set, since its name is read here.
    if (image.getName().equals(switchImage.getName()))
    {
      invertSwitch = true;
    }

    invertSwitchImage = image;
  }

  public void draw()
  {
    if (state == POSITION1)
    {
      if (redHighLight != null)
      {
        redHighLight.draw();
      }
      backgroundImage.draw();
      switchImage.draw();
    }
    else
    {
      if (greenHighLight != null)
      {
        greenHighLight.draw();
      }
      // Unlike the highlights, the background, switch and invert images are not null-checked and
      // must be set.
      backgroundImage.draw();
      // Turns around the image's horizontal centre and bottom edge, shifted by 0.5% of the canvas
      // width. It leaves matrix mode GL_PROJECTION selected.
      if (invertSwitch)
      {
        // draw the switch image rotated by 180 degrees
        frame.window.matrixMode(GL.GL_MODELVIEW);
        // The push/pop pair confines the rotation to this image; loadIdentity drops any existing
        // modelview transform.
        frame.window.pushMatrix();
        frame.window.loadIdentity();
        frame.window.translate(switchImage.pixelCenterX, switchImage.pixelBottomLeftY, 0.0f);
        frame.window.translate(-0.005f * frame.window.getCanvasWidth(), 0.0f, 0.0f);
        frame.window.rotate(180.0f, 0.0f, 0.0f, 1.0f);
        // Read bottom-up: move the pivot to the origin, rotate, then move it back shifted left.
        frame.window.translate(-switchImage.pixelCenterX, -switchImage.pixelBottomLeftY, 0.0f);
        switchImage.draw();
        frame.window.popMatrix();
        frame.window.matrixMode(GL.GL_PROJECTION);
      }
      else
      {
        invertSwitchImage.draw();
      }
    }
  }

  public void pressed(int locX, int locY, int button)
  {
    // Fired before the state flips, so listeners still see the old state.
    fireAction(PRESSED, this);

    if (state == POSITION1)
    {
      state = POSITION2;
      fireAction(IN_POSITION2, this);
    }
    else
    {
      state = POSITION1;
      fireAction(IN_POSITION1, this);
    }
  }
}
