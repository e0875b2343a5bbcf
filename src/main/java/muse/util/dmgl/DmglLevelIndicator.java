/*
 * A meter that uses the texture, position and size of a hidden progress image. setValue clamps a
 * fraction to 0..1, writes its whole percent into the number label and timestamps the change.
 * drawMeter fills the band from locY to locY + height × level with the meter color and the rest
 * with the background meter color. When blinkOn is set, it also lays a blink-colored quad over the
 * whole area whose alpha fades to zero over fadeDuration after the last setValue. The label and
 * the number are separate labels that the constructor creates; setVisible, setLabelOn and
 * setNumberOn toggle them.
 */
package muse.util.dmgl;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.util.TimeKeeper;

public class DmglLevelIndicator extends DmglWidget
{
  private DmglImage frameImage;
  private DmglImage progressImage;
  private DmglLabel label;
  private DmglLabel number;
  /**
   * Cached from the frame; every GL call in drawMeter goes through it.
   */
  private DmglWindow window;

  private float meterRed,
          meterGreen,
          meterBlue,
          meterAlpha,
          backgroundMeterRed,
          backgroundMeterGreen,
          backgroundMeterBlue,
          backgroundMeterAlpha,
          level;

  private String text2;

  private int percent;

  private boolean blinkOn;
  /**
   * Time of the last setValue in TimeKeeper.getSystemTime units; the blink fade is measured from
   * it.
   */
  private long lastValueTime;
  /**
   * Fade length, in the same units as lastValueTime.
   */
  private float fadeDuration = 1000.0f;

  private float blinkRed,
          blinkGreen,
          blinkBlue,
          blinkAlpha;

  public DmglLevelIndicator(DmglFrame frame, String name)
  {
    super(frame, 1);

    setName(name);
    this.frame.add(this);


    window = this.frame.window;
    progressImage = new DmglImage("Health Indicator Background Image", frame);
    frameImage = new DmglImage("Health Indicator Frame Image", frame);
    label = new DmglLabel(frame, "Health Indicator Label");
    number = new DmglLabel(frame, "Health Indicator Number Label");
    // drawMeter binds this image's texture and draws it itself; setVisible below never changes
    // this image, so it stays hidden.
    progressImage.setVisible(false);
  }


  public DmglImage getProgressImage()
  {
    return progressImage;
  }

  public DmglImage getFrameImage()
  {
    return frameImage;
  }

  public DmglLabel getLabel()
  {
    return label;
  }


  public DmglLabel getNumber()
  {
    return number;
  }

  /**
   * A later setVisible(true) turns the label and the number back on even if setLabelOn or
   * setNumberOn had turned them off.
   */
  public void setVisible(boolean state)
  {
    frameImage.setVisible(state);
    label.setVisible(state);
    number.setVisible(state);

    visible = state;
  }

  public void setText(String text)
  {
    text2 = text;
    label.setText(text);
  }

  public void setMeterColor(float red, float green, float blue, float alpha)
  {
    meterRed = red;
    meterGreen = green;
    meterBlue = blue;
    meterAlpha = alpha;
  }

  public void setBackgroundMeterColor(float red, float green, float blue, float alpha)
  {
    backgroundMeterRed = red;
    backgroundMeterGreen = green;
    backgroundMeterBlue = blue;
    backgroundMeterAlpha = alpha;
  }

  public void setBlinkColor(float red, float green, float blue, float alpha)
  {
    blinkRed = red;
    blinkGreen = green;
    blinkBlue = blue;
    blinkAlpha = alpha;
  }

  public void setBlinkOn(boolean value)
  {
    blinkOn = value;
  }

  public void setNumberOn(boolean value)
  {
    number.setVisible(value);
  }

  public void setLabelOn(boolean value)
  {
    label.setVisible(value);
  }

  public void setFadeDuration(float value)
  {
    fadeDuration = value;
  }

  public void setValue(float value)
  {
    // Clamps, e.g. 1.3 becomes 1 and -0.2 becomes 0.
    if (value > 1)
    {
      value = 1;
    }
    else if (value < 0)
    {
      value = 0;
    }

    level = value;
    // Truncates, so 0.999 shows 99; only exactly 1 shows 100.
    percent = (int) (level * 100);
    number.setText(Integer.toString(percent));

    // Restarts the blink fade.
    lastValueTime = TimeKeeper.getSystemTime();
  }

  public void draw()
  {
    if (!visible)
    {
      return;
    }

    drawMeter();
  }

  private void drawMeter()
  {
    // Modulate mode multiplies the texture by the current color, which tints the meter.
    window.texEnv(
            GL.GL_TEXTURE_ENV,
            GL.GL_TEXTURE_ENV_MODE,
            GL.GL_MODULATE);

    window.enable(GL.GL_BLEND);

    window.bindTexture(GL.GL_TEXTURE_2D, progressImage.getActiveBindNumber());

    int locX = progressImage.getLocX(),
            locY = progressImage.getLocY(),
            width = progressImage.getWidth(),
            height = progressImage.getHeight();

    if (level > 0)
    {
      window.color(meterRed, meterGreen, meterBlue, meterAlpha);

      window.begin(GL.GL_TRIANGLES);

      // The v coordinate equals level, so the texture is cropped rather than squashed, e.g. level
      // 0.5 maps half the texture onto half the height.
      window.texCoord(0.0f, level);
      window.vertex(locX, locY + (height * level));

      window.texCoord(0, 0);
      window.vertex(locX, locY);

      window.texCoord(1.0f, level);
      window.vertex(locX + width, locY + (height * level));
      window.texCoord(0, 0);
      window.vertex(locX, locY);

      window.texCoord(1, 0);
      window.vertex(locX + width, locY);

      window.texCoord(1.0f, level);
      window.vertex(locX + width, locY + (height * level));
      window.end();
    }

    // Fills the unfilled remainder from the level line up to the full height.
    if (level < 1)
    {
      window.begin(GL.GL_TRIANGLES);
      window.color(backgroundMeterRed, backgroundMeterGreen, backgroundMeterBlue, backgroundMeterAlpha);

      window.texCoord(0, 1);
      window.vertex(locX, locY + height);

      window.texCoord(0.0f, level);
      window.vertex(locX, locY + (height * level));

      window.texCoord(1, 1);
      window.vertex(locX + width, locY + height);

      window.texCoord(0.0f, level);
      window.vertex(locX, locY + (height * level));

      window.texCoord(1.0f, level);
      window.vertex(locX + width, locY + (height * level));

      window.texCoord(1, 1);
      window.vertex(locX + width, locY + height);
      window.end();
    }

    if (blinkOn)
    {
      long now = TimeKeeper.getSystemTime();
      if (now - lastValueTime < fadeDuration)
      {
        // E.g. fadeDuration 1000 and 250 elapsed give fade 0.75, so blink alpha falls to 75%.
        float fade = 1.0f - (float) (now - lastValueTime) / fadeDuration;

        window.color(blinkRed, blinkGreen, blinkBlue, blinkAlpha * fade);

        window.begin(GL.GL_TRIANGLES);

        window.texCoord(0, 1);
        window.vertex(locX, locY + height);
        window.texCoord(0, 0);
        window.vertex(locX, locY);
        window.texCoord(1, 1);
        window.vertex(locX + width, locY + height);
        window.texCoord(0, 0);
        window.vertex(locX, locY);
        window.texCoord(1, 0);
        window.vertex(locX + width, locY);
        window.texCoord(1, 1);
        window.vertex(locX + width, locY + height);
        window.end();
      }
    }

    // Resets the color so later drawing is not tinted.
    window.color(1.0f, 1.0f, 1.0f, 1.0f);

  }

  public void processStates()
  {
  }

  protected void resized()
  {
  }
}
