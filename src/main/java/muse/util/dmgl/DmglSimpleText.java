/*
 * Displays non-editable text wrapped into lines of at most maxCharsPerLine characters, stored as
 * char arrays. Changing the text, font scale, margins or line length re-wraps the text and
 * recomputes the widget size from font metrics plus margins. draw() paints a background quad, then
 * renders each line below the previous one through the frame's font renderer. When TTL is enabled,
 * showing the widget starts a timer: update() begins a 2000 ms alpha fade once ttl elapses, then
 * hides the widget.
 */
package muse.util.dmgl;

import java.util.Vector;

import muse.jni.dmgl.GL;
import muse.renderer.FontRenderer;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

public class DmglSimpleText extends DmglWidget
{

    /**
     * Width of one character and height of one line are replaced with font metrics times the font
     * scale by setText and setFontScale.
     */
    private int maxCharsPerLine = 20;
    private float lineHeight = 16;
    private float charWidth = 8;
    private int marginTop = 5;
    private int marginBottom = 5;
    private int marginLeft = 5;
    private int marginRight = 5;
    /**
     * Computed once from the initial values (20 × 8 = 160); draw uses it as the background quad's
     * width.
     */
    float textWidth = maxCharsPerLine * charWidth;
    private String text3;
    private String caption;
    /**
     * Wrapped lines, each a char[]; setMargins and draw need this set, so text must be given first
     * through setText or the three-argument constructor.
     */
    private Vector lines;

    // color
    private float colorR = 1f;
    private float colorG = 1f;
    private float colorB = 1f;

    /**
     * TTL bookkeeping: timestamp marks the start of the current phase, timing is the wait before
     * fading, and fading is the alpha ramp.
     */
    private boolean ttlEnabled;
    private long ttl;
    private long timestamp;
    private boolean timing;
    private boolean fading;

    private float alpha = 1f;

    private float fontScale = 1f;

    private static final long FADE_DURATION_MS = 2000;

    /**
     * Canvas width divided by 640, so a 1280-pixel canvas gives 2; draw uses it to space lines for
     * non-texture fonts.
     */
    private float canvasScale = 1f;
    private boolean scaleWithCanvas = true;

    public DmglSimpleText()
    {
    }

	/**
	 * Size is computed from the default metrics (8 × 16) because no font is queried here; with
	 * 5-pixel margins and 3 lines that is 170 × 58.
	 */
	public DmglSimpleText(DmglFrame frame, String text3, String name)
       {
           super(frame, NONEDITABLE_TEXT);
           setName(name);
           this.frame.add(this);
           this.text3 = text3;
           lines = wrapText(this.text3, maxCharsPerLine);
           setSize(marginLeft + (int)(charWidth * maxCharsPerLine * 1) + marginRight,
                   marginBottom + (int)(lineHeight * lines.size() * 1) + marginTop);
	}

	public DmglSimpleText(DmglFrame frame, String name)
       {
           super(frame, NONEDITABLE_TEXT);
           setName(name);
           this.frame.add(this);
	}

    public void processStates() {
	}

    protected void resized() {
    }

    /**
     * The font must be selected before the height and width are read so that the metrics match the
     * font draw will use.
     */
    public synchronized void setText(String text3)
    {
        this.text3 = text3;
           frame.fontRenderer.setFont(getFontName());
        lineHeight = getFontHeight() * getFontScale();
        charWidth = getFontWidth() * getFontScale();
        lines = wrapText(this.text3, maxCharsPerLine);
           canvasScale = frame.window.getCanvasWidth() / 640f;
        setSize(marginLeft + (int)(charWidth * maxCharsPerLine * 1) + marginRight,
                marginBottom +  (int)(lineHeight * lines.size() * 1) + marginTop);
    }
    public synchronized void setText(int value)
    {

        try {
            text3 = Integer.toString(value);
        }
        catch (NumberFormatException e) {
            DebugLog.warn("DmglSimpleText - unable to convert : " + value +
                          " into a string. Text will be set to an empty string.");
            text3 = "";
        }
           frame.fontRenderer.setFont(getFontName());
        lineHeight = getFontHeight() * getFontScale();
        charWidth = getFontWidth() * getFontScale();
        lines = wrapText(this.text3, maxCharsPerLine);
        setSize(marginLeft + (int)(charWidth * maxCharsPerLine * 1) + marginRight,
                marginBottom +  (int)(lineHeight * lines.size() * 1) + marginTop);
    }

    /**
     * Re-wraps with the current metrics; a null text yields no lines, so the height becomes the
     * margins only.
     */
    public void setMaximumCharactersPerLine(int maxCharsPerLine)
    {
        this.maxCharsPerLine = maxCharsPerLine;
        lines = wrapText(text3, this.maxCharsPerLine);
        setSize(marginLeft + (int)(charWidth * this.maxCharsPerLine * 1) + marginRight,
                marginBottom + (int)(lineHeight * lines.size() * 1) + marginTop);
    }

    public void setTTL(long ttl)
    {
        this.ttl = ttl;
    }

    public void enableTTL(boolean ttlEnabled)
    {
        this.ttlEnabled = ttlEnabled;
    }

    /**
     * Each time the widget is shown with TTL on, the countdown restarts and alpha goes back to
     * fully opaque.
     */
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        if (visible && ttlEnabled)
            {
                timestamp = TimeKeeper.getRawTime();
                timing = true;
                fading = false;
                alpha = 1f;
            }
    }

    /**
     * Expects the same raw clock as TimeKeeper.getRawTime. On the call where the wait ends,
     * timestamp is set to time, so the fade starts at alpha 1 within that same call.
     */
    public void update(long time)
    {
        if (ttlEnabled)
            {
                if (timing && time - timestamp > ttl)
                    {
                               timing = false;
                               fading = true;
                               timestamp = time;
                    }
                       if (fading)
                       {
                           if (time - timestamp > FADE_DURATION_MS)
                               {
                                   // Alpha resets to 1 before hiding, and setVisible(false) does
                                   // not restart the timer because it restarts only when
                                   // visibility is true.
                                   fading = false;
                                   alpha = 1f;
                                   setVisible(false);
                               }
                           else
                               {
                                   // Alpha falls linearly; 500 ms into the fade it is 1 - 500/2000
                                   // = 0.75.
                                   alpha = 1f - (time - timestamp) / (float)FADE_DURATION_MS;
                               }

                               }
            }
    }

    public void setTextColor(float r, float g, float b)
    {
        colorR = r;
        colorG = g;
        colorB = b;
    }

    /**
     * Also passed to the font renderer in draw, with or without canvas scaling, so it affects both
     * layout and rendering.
     */
    public void setFontScale(float fontScale)
    {
           super.setFontScale(fontScale);
           this.fontScale = fontScale;
        lineHeight = fontScale * getFontHeight();
        charWidth = fontScale * getFontWidth();
        if (text3 != null)
        {
            lines = wrapText(text3, maxCharsPerLine);
               setSize(marginLeft + (int)(charWidth * maxCharsPerLine * 1) + marginRight,
                       marginBottom + (int)(lineHeight * lines.size() * 1) + marginTop);
           }
       }

    public void setFontScaleWithCanvas(boolean scaling)
    {
           scaleWithCanvas = scaling;
       }

       public String getText()
    {
           return text3;
       }

    public void setMargins(int top, int bottom, int left, int right)
    {
        marginTop = top;
        marginBottom = bottom;
        marginLeft = left;
        marginRight = right;
        setSize(marginLeft + (int)(charWidth * maxCharsPerLine * 1) + marginRight,
                marginBottom + (int)(lineHeight * lines.size() * 1) + marginTop);
    }

    public void setFontName(String fontName)
    {
        super.setFontName(fontName);
    }

    public synchronized void draw()
    {
        if (!isVisible())
            return;

           frame.window.color(background.red, background.green, background.blue,
                                        background.alpha);

           // GL_BLEND
           if (blending)
               frame.window.enable(GL.GL_BLEND);
           else
               frame.window.disable(GL.GL_BLEND);

           // The renderer's scale is set per draw and put back to 1 at the end, so other widgets'
           // text is not affected.
           if (scaleWithCanvas)
               frame.fontRenderer.setFontScaleToWindow(fontScale);
           else
               frame.fontRenderer.setFontScale(fontScale);

           // GL_TEXTURE_2D
           frame.window.bindTexture(GL.GL_TEXTURE_2D, DmglFrame.whiteBind);

           // GL_TRIANGLES
           frame.window.begin(GL.GL_TRIANGLES);

           // The background is two triangles in the background colour over the plain white
           // texture, padded by the margins on each side.
           frame.window.vertex((float)(locationX - marginLeft), (float)(locationY - marginBottom), 0.0);
           frame.window.vertex(locationX + textWidth + marginRight,
                                         (float)(locationY - marginBottom), 0.0);
           frame.window.vertex(locationX + textWidth + marginRight,
                                         locationY + (lineHeight * lines.size()) + marginTop, 0.0);
           frame.window.vertex(locationX + textWidth + marginRight,
                                         locationY + (lineHeight * lines.size()) + marginTop, 0.0);
           frame.window.vertex((float)(locationX - marginLeft),
                                         locationY + (lineHeight * lines.size()) + marginTop, 0.0);
           frame.window.vertex((float)(locationX - marginLeft), (float)(locationY - marginBottom), 0.0);

           frame.window.end();

        if (getFontName() != null)
            frame.fontRenderer.setFont(getFontName());
        frame.fontRenderer.setColorRgba(colorR, colorG, colorB, alpha);
        int counter = 1;
        for (int i = 0; i < lines.size(); i++)
            {
                char[] chars = (char[])lines.elementAt(i);
                // Lines go downward from locationY. For non-texture fonts each step is lineHeight
                // × (1 + 0.5 × canvasScale); with lineHeight 16 on a 640-wide canvas that is 24
                // pixels, while texture fonts step by lineHeight.
                if (FontRenderer.isTextureFont(getFontName()) == false)
                {
                    frame.fontRenderer.drawCharsTextured(locationX,
                                                  locationY -
                                                  (int)((lineHeight + (lineHeight * canvasScale *
                                                                      .5)) * i), chars, chars.length);
                }
                else
                {

                    frame.fontRenderer.drawCharsTextured(locationX, locationY - (int)(lineHeight * i), chars,
                                                  chars.length);
                }
                counter++;
            }

           frame.fontRenderer.resetStyle();
           frame.fontRenderer.setFontScale(1f);
    }

    /**
     * Cuts the text at each newline, or at the last space within maxChars, or with no usable
     * space, hard at maxChars; the newline or space at a break is skipped by char_index. Null or
     * empty input gives an empty vector.
     */
    private Vector wrapText(String text3, int maxChars)
    {
        Vector result = new Vector(1);
        if (text3 == null) {
            return result;
        }
        int lines = 0;
        int w_start = 0;
        int w_end = 0;
        int char_index = 0;
        int w_size = 0;
        for (int i = 0; i < text3.length(); i += w_size + char_index)
            {

                char_index = 0;
                int new_line = 0;
                int remaining = text3.length() - i;
                new_line = text3.indexOf('\n', i);

                // A newline sets this line's length to the characters before it; a newline right
                // at i produces an empty line.
                if (new_line > -1)
                    {
                        w_size = new_line - i;
                        char_index = 1;
                    }
                else
                    {
                        w_size = remaining;
                    }

                if (w_size > maxChars)
                    {
                        // Searches back from i + maxChars, so "hello world foo" with maxChars 8
                        // yields "hello", "world", "foo"; a space at i or earlier does not count.
                        w_end = text3.lastIndexOf(' ', i + maxChars);
                        if (w_end > -1 && w_end > i)
                            {
                                w_size = w_end - i;
                                char_index = 1;
                            }
                        else
                            {
                                w_size = remaining;
                                w_end = -1;
                                char_index = 0;
                            }

                    }

                // Without a usable space the line is cut at exactly maxChars, so "abcdefghij" with
                // maxChars 4 gives "abcd", "efgh", "ij".
                if (w_size > maxChars && w_end < 0) {
                    w_size = maxChars;
                    if (w_size + i > text3.length())
                        w_size = remaining;
                }
                // A negative width stops wrapping with a warning; the lines collected so far are
                // kept.
                if (w_size < 0) {
                    DebugLog.warn("Error in DmglSimpleText: " + this.getName() +
                                        ". One of the word in the sentence is bigger than " +
                                        "the maximum number of characters per line. To fix, " +
                                        "increase that number. This is known bug.");
                    break;
                }

                char[] line = new char[w_size];

                text3.getChars(i, i + w_size, line, 0);

                result.add(line);

            }
        return result;
    }
}
