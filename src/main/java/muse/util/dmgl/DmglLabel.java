/*
 * A text widget that adds itself to its frame, sizes itself to its text and draws that text
 * through the frame's font renderer. processStates sets dimDivisor, and draw divides the
 * background's RGB by it. setText picks the sizing path: resizeToText when pixelPositioned,
 * otherwise resized, which acts only when autoSize is set. When pulsating, draw blends textColor
 * toward the pulse color by the wave value. Each draw ends by resetting the window color, the
 * renderer style and the font scale to 1.
 */
package muse.util.dmgl;

import muse.jni.dmgl.GL;
import muse.util.Color2;

public class DmglLabel extends DmglWidget
{

  private float fontScale = 1.0f;
  private boolean showBackground;

  private int minWidth = 16,
          minHeight = 8,
          marginTop = 5,
          marginBottom = 5,
          marginLeft = 5,
          marginRight = 5;

  /**
   * Static, so every label shares it; an inactive label's background RGB is divided by it, e.g.
   * red 0.8 becomes 0.4, while alpha is left alone.
   */
  private static float dimFactor = 2.0f;

  private float dimDivisor;

  /**
   * resized() changes the size only when this is true; the text constructor sets it, the name-only
   * constructor leaves it false.
   */
  boolean autoSize = false;

  /**
   * animatedTextColor is scratch space that each pulsating draw overwrites, so edits to it do not
   * persist.
   */
  private Color2 textColor = new Color2(Color2.WHITE),
          animatedTextColor = new Color2(Color2.WHITE);

  public DmglLabel()
  {

  }

  public DmglLabel(DmglFrame frame, String text, String name)
  {
    super(frame, LABEL);

    setName(name);
    this.frame.add(this);

    // autoSize is still false at this point, so this call sizes the label only through
    // resizeToText when pixelPositioned.
    setText(text);
    fontScale = 1.0f;
    setBackground(0.0f, 0.0f, 1.0f, 1.0f);
    autoSize = true;
    showBackground = false;
  }

  public DmglLabel(DmglFrame frame, String name)
  {
    super(frame, LABEL);

    setName(name);
    this.frame.add(this);

    showBackground = false;
  }

  public void setFontScale(float fontScale)
  {
    this.fontScale = fontScale;
    super.setFontScale(fontScale);

    // Resizes whatever the values of pixelPositioned and autoSize.
    resizeToText();
  }

  @Override
  public void processStates()
  {
    if (isActive())
    {
      dimDivisor = 1.0f;
    }
    else
    {
      dimDivisor = dimFactor;
    }
  }

  protected void resized()
  {
    if (!autoSize)
    {
      return;
    }

    // Height is not multiplied by the font scale here, unlike resizeToText.
    setSize(
            getStringFontWidth(),
            getFontHeight()
    );
  }

  private void resizeToText()
  {
    // reset to original Coordinates if label is slideSource

    int saveLocX, saveLocY, savePixelBLX, savePixelBLY;
    // These fields are restored after super.setSize only when slideSourceAlignment is set;
    // otherwise whatever setSize leaves in them stands.
    saveLocX = locationX;
    saveLocY = locationY;
    savePixelBLX = pixelBottomLeftX;
    savePixelBLY = pixelBottomLeftY;

    // Width is truncated to int; height is scaled, e.g. font height 10 at scale 1.5 gives 15.
    super.setSize(
            (int) getStringFontWidth(),
            (int) (getFontHeight() * getFontScale())
    );

    if (slideSourceAlignment != NOT_SET)
    {
      locationX = saveLocX;
      locationY = saveLocY;
      pixelBottomLeftX = savePixelBLX;
      pixelBottomLeftY = savePixelBLY;
    }
  }

  public synchronized void setText(String text)
  {
    super.setText(text);

    if (pixelPositioned)
    {
      resizeToText();
    }
    else
    {
      resized();
    }
  }

  public void setTextColor(Color2 color)
  {
    // Copies the components, so later changes to the passed color do not reach the label.
    textColor.set(color.red, color.green, color.blue, color.alpha);
  }

  public void setTextColor(float red, float green, float blue, float alpha)
  {
    textColor.set(red, green, blue, alpha);
  }

  public Color2 getTextColor()
  {
    // Returns the live object; changing it changes the drawn color.
    return textColor;
  }

  public synchronized void clear()
  {
    setText("");
    // setText("") has already picked a sizing path; this extra call has an effect only when
    // autoSize is true.
    resized();
  }

  public String getText()
  {
    return super.getText();
  }

  /**
   * Margins are in 640x480 reference units; draw scales them to the canvas.
   */
  public void setMargins(int marginTop, int marginBottom, int marginLeft, int marginRight)
  {
    this.marginTop = marginTop;
    this.marginBottom = marginBottom;
    this.marginLeft = marginLeft;
    this.marginRight = marginRight;
  }

  public synchronized void draw()
  {
    if (!isVisible())
    {
      return;
    }

    if (sliding)
    {
      updateSliding();
    }

    if (showBackground)
    {
      frame.window.color(
              background.red / dimDivisor,
              background.green / dimDivisor,
              background.blue / dimDivisor,
              background.alpha
      );

      frame.window.enable(GL.GL_BLEND);

      float left, right, bottom, top, charWidth, charHeight;

      // Scales reference units to the canvas, e.g. margin 5 on a 1280-wide canvas gives 10.
      left = (float) marginLeft * (float) frame.window.getCanvasWidth() / 640.0f;
      right = (float) marginRight * (float) frame.window.getCanvasWidth() / 640.0f;
      bottom = (float) marginBottom * (float) frame.window.getCanvasHeight() / 480.0f;
      top = (float) marginTop * (float) frame.window.getCanvasHeight() / 480.0f;
      // The background width is charWidth times the character count, so it assumes every character
      // has the same width.
      charWidth = getFontWidth() * (float) frame.window.getCanvasWidth() / 640.0f;
      charHeight = getFontHeight() * (float) frame.window.getCanvasHeight() / 480.0f;

      frame.window.bindTexture(GL.GL_TEXTURE_2D, frame.whiteBind);

      // Two triangles, (left-bottom, right-bottom, right-top) and (right-top, left-top,
      // left-bottom), cover the padded rectangle.
      frame.window.begin(GL.GL_TRIANGLES);

      frame.window.vertex(
              locationX - left,
              locationY - bottom,
              0.0
      );

      frame.window.vertex(
              locationX + charWidth * getText().length() + right,
              locationY - bottom,
              0.0
      );

      frame.window.vertex(
              locationX + charWidth * getText().length() + right,
              locationY + charHeight + top,
              0.0
      );

      frame.window.vertex(
              locationX + charWidth * getText().length() + right,
              locationY + charHeight + top,
              0.0
      );

      frame.window.vertex(
              locationX - left,
              locationY + charHeight + top,
              0.0
      );

      frame.window.vertex(
              locationX - left,
              locationY - bottom,
              0.0
      );

      frame.window.end();
    }

    // Without a font name the renderer keeps whatever font it already had.
    if (getFontName() != null)
    {
      frame.fontRenderer.setFont(getFontName());
    }

    if (pulsating)
    {
      float amount = wave.getValue();

      // Linear blend: amount 0 gives textColor and 1 gives the pulse color, e.g. red 1.0, pulseRed
      // 0.0 and amount 0.25 give 0.75.
      animatedTextColor.red = textColor.red + (amount * (pulseRed - textColor.red));
      animatedTextColor.green = textColor.green + (amount * (pulseGreen - textColor.green));
      animatedTextColor.blue = textColor.blue + (amount * (pulseBlue - textColor.blue));
      animatedTextColor.alpha = textColor.alpha + (amount * (pulseAlpha - textColor.alpha));

      frame.fontRenderer.setFontScale(getFontScale());

      frame.fontRenderer.drawStyledString(
              locationX,
              locationY,
              getText(),
              animatedTextColor
      );
    }
    else
    {
      frame.fontRenderer.setFontScale(getFontScale());
      frame.fontRenderer.drawStyledString(
              locationX,
              locationY,
              getText(),
              textColor
      );
    }

    // Resets shared window and renderer state so widgets drawn after this one do not inherit it.
    frame.window.color(1.0f, 1.0f, 1.0f, 1.0f);
    frame.fontRenderer.resetStyle();
    frame.fontRenderer.setFontScale(1.0f);
  }
}
