package muse.util.dmgl;

import java.util.Vector;

import muse.jni.dmgl.GL;
import muse.jni.utility.Utility;
import muse.renderer.FontRenderer;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.Point4;
import muse.util.RingBuffer;
import muse.util.TimeKeeper;

/**
   A text field that wraps its text into rows of the window width.

   <P>Supports scrolling through a viewport, text selection with the
   mouse and the keyboard, an optional history of entries and an
   optional time-to-live after which the oldest text is removed.
*/

public class DmglText extends DmglWidget 
{
    //---------------------------------------------------------
    //			ACTION
    //---------------------------------------------------------

    public static final int TEXT_ACTIVE = 0;
    public static final int TEXT_INACTIVE = 1;
    public static final int TEXT_FOCUSED = 2;

    public static final int ACTION_ENTER = 0;
    public static final int ACTION_TAB = 1;
    public static final int ACTION_CLICKED = 2;
    public static final int ACTION_ESCAPE = 3;

    public static final int ACTION_ENTERED = 4;
    
    private static final int ZERO_UNUSED = 0;
    private static final int ONE_UNUSED = 1;
    

    //---------------------------------------------------------

    private static final long MAX_TTL_MS = 10000;  // 10 sec

    // padding, recomputed in layoutText using the scale factor.
    private static final int DEFAULT_PAD_X = 5;
    private static final int DEFAULT_PAD_Y = 10;
    private int padX = DEFAULT_PAD_X;
    private int padY = DEFAULT_PAD_Y;

    private static final int BLINK_PERIOD_MS = 500;

    //---------------------------------------------------------

    private float rowHeight;
    private float columnWidth;

    private Color2 foregroundColor = new Color2(1,1,1, 1);

    private boolean editable = false;
    private boolean shadow = false;     // not used when drawing

    private boolean focused2 = false;
    private boolean password = false;

    private boolean drawBackgroundPoly = true;

    private boolean showCaret = false;
    private TextPosition caret = new TextPosition();
    private long blinkStartTime = Utility.getTime();

    private StringBuffer textBuffer = new StringBuffer();
    private int maxLength=0;      // set to 0 for no max len.
    private boolean blocking = true;

    private RingBuffer rows;

    // windowHeight/Width, and viewHeight/Width are typically the same.
    // If not, a larger windowHeight/Width will enable you to scroll.
    private boolean autoSize = true;
    private int windowWidth;
    private int windowHeight;
    private int unusedX = ZERO_UNUSED;
    private int unusedY = ZERO_UNUSED;
    private Viewport viewport = new Viewport();

    private TextPosition selectionStart = new TextPosition();
    private TextPosition selectionEnd = new TextPosition();
    private TextPosition dragAnchor = new TextPosition();
    private int unusedA;
    private int unusedB;
    private int unusedC;

    // font
    private String fontName=null;

    private static int DEFAULT_FONT_HEIGHT = 16;
    private static int DEFAULT_FONT_WIDTH = 8;
    private static int DEFAULT_DESCENT = 2;
    
    public static final int DEFAULT_ROW_HEIGHT = DEFAULT_FONT_HEIGHT + DEFAULT_DESCENT;
    public static final int DEFAULT_COLUMN_WIDTH = DEFAULT_FONT_WIDTH;

    private float fontHeight = DEFAULT_FONT_HEIGHT;
    private float fontWidth = DEFAULT_FONT_WIDTH;
    private int fontDescent = DEFAULT_DESCENT;
    private int marginTop = 0;
    private int marginBottom = 0;
    private int marginLeft = 0;
    private int marginRight = 0;
    private int insetLeft = 0;
    private int insetRight = 0;
    private int insetTop = 0;
    private int insetBottom = 0;

    // the text color used when drawing the characters.  it is white by default. 
    private float textRed = 1f;
    private float textGreen = 1f;
    private float textBlue = 1f;

    private float fontScale = 1f;

	private static final float TRIM_FACTOR = 1.25f;
	private long maxBufferLength;

	private static float inactiveShade = 2f;
	private float colorScale;
	
	int textureIndex = -1;
	boolean ready = false;

	/** for use if users of this text want to store additional time-to-live information. */
	private long ttlMs;
	private Vector ttlTimestamps;
	private boolean ttlEnabled;
	
	/** for storing and retrieving history of the widget. */
	private Vector history;
	private boolean historyEnabled;
	private boolean historyUnique;
	private int historyIndex;
	private int historySize;
	private boolean historyNavigating;
	private boolean historyActive;
	
	//---------------------------------------------------------

	private char[] rowBuffer = new char[255];
	private long currentTime3;
	private Color2 caretColor = Color2.WHITE;
	private boolean selectionEnable = true;
	/** use this to center each row horizontally inside of the bounds of the DmglText */
	public static final int CENTER = 0;
	private int alignment2 = -1;

	//---------------------------------------------------------
	//			PUBLIC INTERFACE:  DmglText CONSTRUCTION
	//---------------------------------------------------------

    /** Constructs a DmglText without a frame. */
    public DmglText() 
    {
		rows = new RingBuffer(1, false);
		setCaret(0);
		selectionStart.copyFrom(caret);
		selectionEnd.copyFrom(caret);
		scaleFontToCanvas = false;
		ttlMs = 0;
		ttlEnabled = false;
		historyEnabled = false;
		ready = true;
    }
    
    public DmglText(DmglFrame aFrame, int width, int height, String name) {
    	super(aFrame, TEXT);
    	
		setSize(width, height);
		setName(name);
		
		frame.add(this);
		
		rows = new RingBuffer(1, false);
		setCaret(0);
		selectionStart.copyFrom(caret);
		selectionEnd.copyFrom(caret);
		scaleFontToCanvas = false;
		ttlMs = 0;
		ttlEnabled = false;
		historyEnabled = false;
		ready = true;
		resized();
    }
    
    public DmglText(DmglFrame aFrame, String name) {
    	super(aFrame, TEXT);
    	
		setName(name);
		
		frame.add(this);
		
		rows = new RingBuffer(1, false);
		setCaret(0);
		selectionStart.copyFrom(caret);
		selectionEnd.copyFrom(caret);
		scaleFontToCanvas = false;
		ttlMs = 0;
		ttlEnabled = false;
		historyEnabled = false;
		ready = true;
		setSize(1, 1);
    }
    
    public void processStates() {
    	// An inactive field divides its colors by inactiveShade, which is 2, so it is drawn at
    	// half brightness.
    	if (isActive()) {
        	colorScale = 1f;
    		if (isFocused()) {
    			textureIndex = getTextureIndex(TEXT_FOCUSED);
    		}
    		else {
    			textureIndex = getTextureIndex(TEXT_ACTIVE);
    		}
    	}
    	else {
        	colorScale = inactiveShade;
    		textureIndex = getTextureIndex(TEXT_INACTIVE);
    	}
    	
    	// A state without its own texture falls back to the active texture.
    	if (textureIndex == -1) {
    		textureIndex = getTextureIndex(TEXT_ACTIVE);
    	}
    }
    
    public void setAlignment(int alignment) {
    	alignment2 = alignment;
    }

   /**
      Recomputes the insets, the padding and the view size from the
      margins and the scale.
   */
    private void layoutText() {
    	// update row height and column width
    	updateMetrics();

    	// recompute insets
    	insetLeft = (int) (marginLeft * scaleX);
    	insetRight = (int) (marginRight * scaleX);
    	insetBottom = (int) (marginBottom * scaleY);
    	insetTop = (int) (marginTop * scaleY);
    	
    	int w = scaledWidth - insetLeft - insetRight;
    	int h = scaledHeight - insetTop - insetBottom;

    	padX = (int) (DEFAULT_PAD_X * scaleX);
    	padY = (int) (DEFAULT_PAD_Y * scaleY);

    	// recalculate view size
    	viewport.setViewSize2((int)(w / columnWidth), (int)(h / rowHeight));
    }

    /** called each time the DmglText is resized. */
    protected void resized() {
    	// this ensures that we will not execute bad code before things are set up
        if (!ready) {
        	return;
        }
        
        if (width == 0) {
        	return;
        }
        
    	layoutText();

        // With autoSize the window follows the view. resizeWindow replaces the rows, so the text
        // is rewrapped below.
        if (autoSize) {
        	resizeWindow(viewport.width, viewport.height);
        }

    	if (textBuffer.length() > 0) {
    		// A view pinned to the bottom stays pinned after the rewrap. Otherwise the top row
    		// index is kept, which may show different text once the rows change.
    		if (isScrolledToBottom()) {
    			rows.clear();
        		wrapText(textBuffer.toString(), rows, 0);
    	    	scrollToBottom();
    	    	setCaret(caret.offset);
    		}
    		else {
    			int offset = viewport.topLeft.row;
    			rows.clear();
        		wrapText(textBuffer.toString(), rows, 0);
        		viewport.scrollToRow(offset);
    	    	setCaret(caret.offset);
    		}
    	}
    	else {
        	viewport.setBounds(0, 0, viewport.height,  viewport.width);
    	}
	}
	
    /**
       If we're going to use a time to live in this DmglText, we need
       to keep a container of timestamps associated with this
       DmglText.  Use this to set up the container and enable it.
       
       @param ttlMilliseconds the time to live in milliseconds.
     */
	public void setTTL(long ttlMilliseconds) {
		// Times above 10 seconds are clamped, so 15000 becomes 10000. A new timestamp list is
		// created, dropping any earlier stamps.
		if (ttlMilliseconds > MAX_TTL_MS) {
			ttlMilliseconds = MAX_TTL_MS;
		}
		ttlMs = ttlMilliseconds;
		ttlTimestamps = new Vector(10, 5);
		ttlEnabled = true;
	}
	
	public void setTTLEnable(boolean enable) {
		ttlEnabled = enable;
	}
	
	/**
	   enables history of the DmglText widget, up to a specified
	   element size.
	   @param enable enable the history mechanism
	   @param maxElements the maximum size of the history mechanism
	   @param unique when false, an earlier copy of a new entry is removed
	*/
	public void enableHistory(boolean enable, int maxElements, boolean unique) {
		if (enable) {
			history = new Vector(maxElements);
			historyEnabled = enable;
			historyUnique = unique;
			historyIndex = -1;
			historySize = maxElements;
			historyNavigating = false;
			
			historyActive = true;
		}
		else {
			history = null;
			historyEnabled = enable;
			historyUnique = false;
			historyIndex = 0;
			historySize = 0;
		}
	}

	/** returns the string for the next history entry forwards or
	 * backwards, stopping at the start or end of the history.  An empty
	 * string is returned before the first entry.
	 * @param forward step forward in the history instead of backward. */
	public String getHistory(boolean forward) {
		// Index -1 is the position before the newest entry and gives "". Entries are stored newest
		// first, so forward steps toward older ones. The index is clamped to [-1, size-1], and a
		// step past either end repeats the end value.
		String entry = "";
		if (history != null) {
			if (forward) {
				historyIndex++;
			}
			else {
				historyIndex--;
			}

			if (historyIndex >= history.size()) {
				historyIndex = history.size()-1;
			}
			else if (historyIndex < -1) {
				historyIndex = -1;
			}
			
			if (historyIndex >= 0) {
				entry = (String) history.elementAt(historyIndex);
			}
		}
		return entry;
	}
	
	/** adds a history entry */
	public void addHistoryEntry(String string) {
		if (history != null) {
			history.insertElementAt(string, 0);
			
			// remove the first earlier copy of the new entry
			if (!historyUnique) {
				String fromVector;
				String test = (String) history.elementAt(0);
				for (int i = 1; i < history.size(); i++) {
					fromVector = (String) history.elementAt(i);
					if (fromVector.equals(test)) {
						history.removeElementAt(i);
						break;
					}
				}
			}
			
			// At most one entry is dropped per add, so historySize holds as long as entries arrive
			// one at a time.
			if(history.size() > historySize) {
				history.removeElementAt(history.size() - 1);
			}
		}
		// Any new entry restarts navigation before the newest entry.
		historyIndex = -1;
	}

	/** Sets the shadow flag. */
	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	public void setDrawBackgroundPoly(boolean draw) {
		this.drawBackgroundPoly =  draw;
	}
	
	public boolean getDrawBackgroundPoly() {
		return this.drawBackgroundPoly;
	}
	
	/** Sets the text color for the DmglText widget. */
	public void setTextColor(float red, float green, float blue) {
		this.textRed = red;
		this.textGreen = green;
		this.textBlue = blue;
	}

	/** Returns the current height of the font. */
	public float getFontHeight() {
		return fontHeight;
	}

	/** Returns the current width of a character of the font. */
	public float getFontWidth() {
		return fontWidth;
	}

	/** returns the current font scale. */
	public float getFontScale() {
		return fontScale;
	}
	
	/**
	   sets the font scale for this instance of DmglText.
	   @param scale the scale factor
	*/
	public void setFontScale(float scale) {
		this.fontScale = scale;
		// The height is truncated to whole pixels and the width keeps its fraction. Both are
		// derived from the base font of the widget, not from the current scaled values.
		fontHeight = (int) (scale * super.getFontHeight());
		fontWidth = scale * super.getFontWidth();
		fontDescent = (int) (scale * DEFAULT_DESCENT);
		
		resized();
	}

	public void setFontName(String str) {
		this.fontName = str;
		super.setFontName(str);
	}
	
	public void setFontScaleWithCanvas(float scale) {
		// Scales against a 640x480 reference canvas. On a 1280x960 canvas with scale 1, the font
		// width and height double.
		float ratioX = frame.window.getCanvasWidth() / 640f;
		float ratioY = frame.window.getCanvasHeight() / 480f;
		scaleX = ratioX;
		scaleY = ratioY;
		fontScale = scale * ratioX;
		fontWidth = super.getFontWidth() * scale * ratioX;
		fontHeight = (int) (super.getFontHeight() * scale * ratioY);
		fontDescent = 1;
		resized();
	}
	
	// call this whenever the size or scale changes 
	private void updateMetrics() {
		// The row height includes the descent. With the defaults, 16 + 2 gives 18 pixels per row.
		rowHeight = fontHeight + fontDescent;
		columnWidth = fontWidth;
	}

	/**
	   returns the intended font decent for this font
	*/
	public int getFontDescent() {
		return fontDescent;
	}

    /**
       Sets this to be a password field, in which case every
       character is drawn as an asterisk.
    */
	public void setPassword(boolean password) {
		this.password = password;
	}

	/** 
	    Returns whether the field is a password field.
	    @see #setPassword(boolean)
	*/
	public boolean getPassword() {
		return password;
	}


	/**
	   Set the foreground color of the DmglText.  This is the color
	   that fills the selection highlight.
	*/
    public void setTextForeground(float red, float green, float blue, float alpha) {
    	foregroundColor = new Color2(red, green, blue, alpha);
    }

    /** Set the background color of the DmglText. */
    public void setTextBackground(float red, float green, float blue, float alpha) {
		setBackground(red, green, blue, alpha);
    }

	/**
	   Sets the width and height of the viewport.  If the window is
	   bigger than the viewport, this allows horizontal and vertical
	   scrolling.
	*/
    public void setViewSize(int width, int height) {
    	viewport.setViewSize2(width, height);
    }

	/** Stores the new state; when it is false, the selection is cleared and the caret hidden. */
    protected void setKeyboardFocus(boolean focused) {
		focused2 = focused;

		if (focused2 && isPressed() && !isFocused()) {
		}

		// Losing the state collapses the selection to offset 0 and hides the caret.
		if (!focused2) {
			selectText(0, 0);
			showCaret(false);
		}
    }

    /** Sets the changeable state of the DmglText.  A changeable
        DmglText allows you to type characters into it. */
    public void setEditable(boolean changeable) {
		editable = changeable;
    }

    private void resizeWindow(int width, int height) {
		// The ring buffer holds one row more than the window. Replacing it discards the current
		// rows, so the text must be rewrapped before rows are read again.
		windowHeight = height;
		windowWidth = width;
		
        updateBufferLimit();

        // The limit is updated first so that non-blocking trimming matches the new window area.
        rows = new RingBuffer(windowHeight+1, false);
    }
    
    /**
       Resizes the text window to the new size and turns off automatic
       sizing of the window to the view.
    */
    public void setWindowSize(int width, int height) {
    	resizeWindow(width, height);
		autoSize = false;
		
		resized();
    }

    /**
       Resizes this DmglText so that it can display all its text.
    */
    public void resizeToText() {
		setViewSize(getViewWidth(), getNumLines());
		setSize(
			getWidth(), 
			(int) (marginTop + getViewHeight()*(fontHeight+fontDescent) + marginBottom)
		);
    }

    /** 
		Resizes the DmglText to fit the text window.

		@param horizontally true if you want to fit the window
		horizontally, false if you want to keep the DmglText's width

		@param vertically true if you want to fit the window
		vertically, false if you want to keep the DmglText's height
	*/
    public void resizeToWindow(boolean horizontally, boolean vertically) {
		float w = width;
		float h = height;
		if (horizontally) {
			w = (windowWidth * columnWidth) + marginLeft + marginRight;
		}
		if (vertically) {
			h = (windowHeight * rowHeight) + marginTop + marginBottom;
		}
		setSize(w, h);
    }

    /**
       Returns whether or not this DmglText allows one to insert
       characters.
    */
    public boolean isEditable() {
    	return editable;
    }

    /**
       Deletes the last character from the buffer.  This doesn't
       synchronize with the caret.
    */
    public synchronized void backspace() {
    	textBuffer.setLength(textBuffer.length()-1);
    }

	/** 
	    Sets whether insertions that would overflow the text are
	    refused.  When not blocking, the oldest text is dropped once the
	    buffer grows beyond its limit.  The default value is
	    <code>true</code>.
	*/
    public void setBlocking(boolean blocking) {
		this.blocking = blocking;
    }

	/**
	   Sets the maximum character length of the text.  When inserting
	   strings, if their length exceeds the maximum length, they will
	   not be inserted at all.  If unlimited text is desired, set to
	   zero.  The default maximum length in unlimited.

	   @param maxLength the maximum length of the string.
	*/
    public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
    }

	/** Sets the text of this DmglText. */
    public synchronized void setText(String text) {
		textBuffer.setLength(0);
		textBuffer.append(text);
		rows.clear();
		wrapText(text, rows, 0);
		// After the rewrap the caret goes to the end of the last row, which is the end of the
		// text, and the selection collapses there.
		setCaret(getRow(rows.lastIndex()).end);
		syncSelectionToCaret();
		viewport.ensureCaretVisible(caret);
        super.setText(text);
    }

    /** Clears the text in this DmglText. */
    public synchronized void clear() {
		textBuffer.setLength(0);
		rows.clear();
		wrapText(textBuffer.toString(), rows, 0);
		syncSelectionToCaret();
		setCaret(0);
		viewport.ensureCaretVisible(caret);
    }

    /**
	   Deletes part of the text from the DmglText.  All text from
	   <code>startIndex</code> to <code>endIndex-1</code> will be
	   cut from the text.  The rows are not rewrapped.
	
	   @param startIndex the start character's position
	
	   @param endIndex the 1st character's position <i>not</i> to cut 
	*/
    public synchronized void deleteChar(int startIndex, int endIndex) {
		// Rebuilds the buffer without [startIndex, endIndex). For example, "abcdef" with 1 and 3
		// gives "adef". Rows and caret are left as they were, so callers rewrap and reposition
		// afterward.
		char[] ch = new char[textBuffer.length() - (endIndex-startIndex)];
		textBuffer.getChars(0, startIndex, ch, 0);
		if (endIndex < textBuffer.length()) {
			textBuffer.getChars(endIndex, textBuffer.length(), ch, startIndex);
		}
		textBuffer = new StringBuffer(ch.length);
		textBuffer.append(ch);
    }

    /**
       Inserts character <code>ch</code> into in the text at char
       position <code>pos</code>.
    */
    public synchronized void insertChar(int pos, char ch) {
    	int row = findRow(pos);

		// check for overflow
		if (wouldOverflowAt(1, row)) 
		{
			return;
		}
		
		textBuffer.insert(pos, ch);

		wrapText(textBuffer.toString(), rows, row);
		
		trimIfOverflow();
    }

    /**
       Inserts text <code>str</code> into in the text at char position
       <code>pos</code>.
    */
    public synchronized void insertText(int pos, String str) {
    	int row = findRow(pos);
		// check for overflow
		if (wouldOverflowAt(str.length(), row)) 
		{
			return;
		}

		textBuffer.insert(pos, str);

		wrapText(textBuffer.toString(), rows, row);
		
		trimIfOverflow();
    }

    /**
       Appends a character at the end of the text.
    */
    public synchronized void appendChar(char ch) {
		if (wouldOverflow(1)) {
			return;
		}
    	
		textBuffer.append(ch);
		// Rewraps from the row before the caret, since the appended text may join the previous
		// row. wrapText clamps -1 to 0.
		wrapText(textBuffer.toString(), rows, caret.row-1);
		
		trimIfOverflow();

		setCaret(getRow(rows.lastIndex()).end);
    }

    /**
       Appends text <code>str</code> to the end of the text in the
       DmglText.
    */
    public synchronized void appendText(String str) {
		if (wouldOverflow(str.length())) {
			return;
		}
    	
		textBuffer.append(str);
		wrapText(textBuffer.toString(), rows, rows.lastIndex());
		
		trimIfOverflow();

		setCaret(getRow(rows.lastIndex()).end);
    }

    /**
       Gets the text of this DmglText.

       @return the text buffer, converted into a String.
    */
    public String getText() {
		return textBuffer.toString();
    }

    /**
       Gets the number of characters in the DmglText.
     */
    public int getTextLength() {
        return textBuffer.length();
    }

	/**
	   Gets the number of line rows that this DmglText contains.
	*/
    public int getNumLines() {
		return rows.size();
    }

    /** 
        Sets the interior margins for the DmglText.  It immediately
        affects where the text gets drawn.
    */
    public void setMargins(int marginTop, int marginBottom, int marginLeft, int marginRight) {
    	this.marginTop = marginTop;
    	this.marginBottom = marginBottom;
    	this.marginLeft = marginLeft;
    	this.marginRight = marginRight;
    	
    	layoutText();
    }
  
    /** Returns a copy of the whole text inside the DmglText. */
    public String getSelectedText() {
		return new String(textBuffer);
    }

    /** Gets the view width of the DmglText. */
    public int getViewWidth() {
		return viewport.width;
    }
    
    /** Gets the view height of the DmglText. */
    public int getViewHeight() {
		return viewport.height;
    }

    /** Gets the window width of the DmglText. */
    public int getWindowWidth() {
		return windowWidth;
    }
    
    /** Gets the window height of the DmglText. */
    public int getWindowHeight() {
		return windowHeight;
    }    

	/**
	   Sets the caret at the new text offset.
	   
	   @param pos
	*/
    public void setCaret(int pos) {
		// offset 0 is set directly
		if (pos == 0) {
			caret.row = 0;
			caret.column = 0;
			caret.offset = 0;
		}
		else {
			caret.row = findRow(pos);
			caret.column = columnAt(caret.row, pos);
			// The offset is rebuilt from row and column, so a position past the text clamps to the
			// end of its row.
			caret.offset = getRow(caret.row).start + caret.column;
		}
    }
    
    public void setCaretColor(Color2 color) {
    	caretColor = color;
    }
    
    public void setSelectionEnable(boolean b) {
    	selectionEnable = b;
    }

	/**
	   Sets the caret at the new text offset, and ensures that the caret is visible.
	   
	   @param offset the offset to goto
	*/
    public void goTo(int offset) {
		setCaret(offset);
		viewport.ensureCaretVisible(caret);
		showCaret(true);
    }
    
    /** go to the end of the text */
    public void goToEnd() {
    	setCaret(getTextLength());
		viewport.ensureCaretVisible(caret);
		showCaret(true);
    }
    
    /** go to the beginning of the text */
    public void goToHome() {
    	setCaret(0);
		viewport.ensureCaretVisible(caret);
		showCaret(true);
    }
    
	/** 
	    select all the text
	*/
    public void selectText() {
		selectText(0, textBuffer.length());
    }

	/**
	   Selects the text from the given position to the end of the text.
	*/
    public void selectText(int pos) {
		selectText(pos, textBuffer.length());
    }

	/**
	   Selects text on the text.

	   @param startPos the text position at which to start selecting
	
	   @param endPos the text position at which to end selecting.
	*/
    public synchronized void selectText(int startPos, int endPos) {
		if (rows.size() == 0) {
			return;
		}

		// Both ends are clamped to [0, text length]. The caret is shown only when the selection is
		// empty.
		if (startPos < 0) {
			startPos = 0;
		}
		if (startPos > textBuffer.length()) {
			startPos = textBuffer.length();
		}
	    	
		if (endPos < 0) {
			endPos = 0;
		}
		if (endPos > textBuffer.length()) {
			endPos = textBuffer.length();
		}

		selectionStart.row = findRow(startPos);
		selectionStart.column = columnAt(selectionStart.row, startPos);
		selectionStart.offset = getRow(selectionStart.row).start+selectionStart.column;

		selectionEnd.row = findRow(endPos);
		selectionEnd.column = columnAt(selectionEnd.row, endPos);
		selectionEnd.offset = getRow(selectionEnd.row).start+selectionEnd.column;

		if (selectionEnd.samePosition(selectionStart)) {
			showCaret(true);
		}
		else {
			showCaret(false);
		}
    }

    private void setPosition(TextPosition coord, int offset) {
		if (offset < 0) 
			offset = 0;
    	coord.row = findRow(offset);
		coord.column = columnAt(coord.row, offset);
		coord.offset = offset;
	}	

    public void adjustSpaceCoord(TextPosition coord, int offsetChange) {
    	// Moves the position by offsetChange characters across row breaks. Stepping over a break
    	// costs one character: at column 5 of a row of width 5, one step right lands on column 0
    	// of the next row. Movement stops at the ends of the first and last rows, and offset is
    	// recomputed from row and column at the end.
    	int offsetRemaining = offsetChange;
    	while (offsetRemaining > 0) {
    		int spaceAfter = getRow(coord.row).width - coord.column;
    		if (offsetRemaining > spaceAfter) {
    			if (coord.row < rows.lastIndex()) {
    				coord.row++;
    				coord.column=0;
    				offsetRemaining -= spaceAfter + 1;
    			} else 
    				offsetRemaining = 0;
    		} else {
    			coord.column += offsetRemaining;
    			offsetRemaining = 0;
    		}
    	}

    	while (offsetRemaining < 0) {
    		// A row past the last one, or a position already at its row start, is resolved through
    		// the text offset instead of column arithmetic.
    		if (coord.row > rows.lastIndex()) {
				coord.offset += offsetRemaining;
				coord.row = findRow(coord.offset);
				coord.column = columnAt(coord.row, coord.offset);
				offsetRemaining = 0;
    		} else if (coord.offset <= getRow(coord.row).start) {
				coord.offset += offsetRemaining;
				coord.row = findRow(coord.offset);
				coord.column= columnAt(coord.row, coord.offset);
				offsetRemaining = 0;
    		} else {
    			int spaceBefore = coord.column;
    			if (offsetRemaining * -1 > spaceBefore){
    				if (coord.row > 0) {
						coord.row--;
						coord.column = getRow(coord.row).width;
						offsetRemaining += spaceBefore + 1;
					} else
						offsetRemaining = 0;
    			} else {
    				coord.column += offsetRemaining;
    				offsetRemaining = 0;
    			}
    		}
    	}

    	coord.offset = getRow(coord.row).start + coord.column;
    }

	/**
	   deletes the text between the start and end of the current
	   selection.
	*/
    public void deleteSelection() {
		deleteChar(selectionStart.offset, selectionEnd.offset);
		syncSelectionToCaret();
    }

	/** toggle whether the caret is shown or not */
    public void showCaret(boolean show) {
		showCaret = show;
    }
    
    /** scroll up  one page*/
    public void scrollUp() {
    	// A page moves one line less than the view height. With 10 visible rows, 9 lines scroll
    	// and one stays in view.
    	scrollUp(getViewHeight()-1);
    }

    /** scroll up by the given number of lines */
    public void scrollUp(int nLines) {
		viewport.scrollBy(-nLines, 0);
    }

    /** scroll down one page */
    public void scrollDown() {
    	scrollDown(getViewHeight()-1);
    }

    /** scroll down by the given number of lines */
    public void scrollDown(int nLines) {
		viewport.scrollBy(nLines, 0);
    }

	/** scroll left by the given number of columns */
	public void scrollLeft(int columns) {
		viewport.scrollBy(0, -columns);
	}

    /** scroll right by the given number of columns */
	public void scrollRight(int columns) {
		viewport.scrollBy(0, columns);
	}

    public void scrollToTop() {
		viewport.scrollBy(-viewport.topLeft.row, 0);
    }

	/** scroll to bottom of the DmglText widget */
    public void scrollToBottom() {
		viewport.scrollBy(rows.lastIndex() - viewport.bottomRight.row, 0);
    }

	/** return whether this text is scrolled to the bottom */
	public boolean isScrolledToBottom() {
		 return viewport.bottomRight.row >= rows.lastIndex();
	}

	/** return whether this text is scrolled to the top */
	public boolean isScrolledToTop() {
		 return viewport.topLeft.row == 0;
	}

		// --------------------------------------------------
		// MouseListener Interface Methods
		// --------------------------------------------------
		public void entered(int mx, int my, int mb) {
			frame.mouseManager.setPointer(3);
			
			fireAction(ACTION_ENTERED, this);
		}

		public void exited(int mx, int my, int mb) {
			frame.mouseManager.setPointer(0);
		}

		public void pressed(int mx, int my, int mb) {
			TextPosition coord = positionAt(mx, my);

			selectionStart.copyFrom(coord);
			selectionEnd.copyFrom(coord);
			dragAnchor.copyFrom(coord);
			caret.copyFrom(selectionStart);
			showCaret(true);
			fireAction(ACTION_CLICKED, this);
		}

		public void dragged(int mx, int my, int mb) {
			TextPosition coord = positionAt(mx, my);
			if (coord.isBefore(dragAnchor)) {
				selectionEnd.copyFrom(dragAnchor);		
				selectionStart.copyFrom(coord);
				showCaret(false);
			}
			if (coord.isAfter(dragAnchor)) {
				selectionStart.copyFrom(dragAnchor);
				selectionEnd.copyFrom(coord);
				showCaret(false);
			}
			if (coord.samePosition(dragAnchor)) {
				selectionStart.copyFrom(dragAnchor);
				selectionEnd.copyFrom(dragAnchor);
				showCaret(true);
			}
		}

		public void released(int mx, int my, int mb) {
			TextPosition coord = positionAt(mx, my);
			dragged(mx, my, mb);
			caret.copyFrom(selectionStart);	

			if (selectionStart.offset == selectionEnd.offset) {
				syncSelectionToCaret();
				showCaret(true);
			}
		}

		public void processKey(int keyCode) {
			if (isPressed()) {
				return;
			}

			if (keyCode < 0) { 
				return;
			}

			// characters flagged with bit 30 are inserted as text
			if ((keyCode & isChar) > 0) {
				int value = keyCode & CHAR_MASK;

				switch (Character.getType((char)value)) {
					// Control characters are dropped, so only enter (13) can insert a newline,
					// through the branch below.
					case Character.CONTROL: {
						break;
					}
					default: {
						insertKeyChar(value);
						break;
					}
				}
			}

			else {
				// non-printable keys
				switch (keyCode) {
					case JVK_ENTER:
					{
						// A one-row window treats enter as submitting the field. Taller windows
						// insert a newline.
						if (windowHeight == 1) {
							fireAction(ACTION_ENTER, this);
						}
						else {
							insertKeyChar(keyCode);
						}
						break;
					}
					case JVK_TAB:
					{
						fireAction(ACTION_TAB, this);
						break;
					}
					case JVK_ESCAPE:
					{
						fireAction(ACTION_ESCAPE, this);
						break;
					}
					case JVK_BACK_SPACE:
					{
						if (selectionStart.offset != selectionEnd.offset) {
							caret.copyFrom(selectionStart);
							showCaret(true);
							deleteSelection();
							wrapText(textBuffer.toString(), rows, caret.row-1);
							setPosition(caret, caret.offset);
							viewport.ensureCaretVisible(caret);
						}
						else {
							if (caret.offset > 0) {
								deleteChar(caret.offset-1, caret.offset);
								wrapText(textBuffer.toString(), rows, caret.row-1);
								setPosition(caret, caret.offset-1);
								viewport.ensureCaretVisible(caret);
							}
						}
						showCaret(true);
						break;
					}
					case JVK_DELETE:
					{
						if (selectionStart.offset != selectionEnd.offset) {
							caret.copyFrom(selectionStart);
							deleteSelection();
							wrapText(textBuffer.toString(), rows, caret.row-1);
							setPosition(caret, caret.offset);
							viewport.ensureCaretVisible(caret);
						}
						else {
							if (caret.offset >= 0 && caret.offset  < textBuffer.length()) {
								deleteChar(caret.offset, caret.offset+1);
								wrapText(textBuffer.toString(), rows, caret.row-1);
								setPosition(caret, caret.offset);
								viewport.ensureCaretVisible(caret);
							}
						}
						showCaret(true);
						break;
					}
					case JVK_UP:
					{
						syncSelectionToCaret();
						if (caret.row > 0) {
							caret.row--;
							if (caret.column > getRow(caret.row).width) {
								caret.column = getRow(caret.row).width;
							}
							caret.offset = getRow(caret.row).start+caret.column;
						}
						viewport.ensureCaretVisible(caret);
						showCaret(true);
						break;
					}
					case JVK_DOWN:
					{
						syncSelectionToCaret();
						// Down is limited both by the last wrapped row and by the last row of the
						// window.
						if ((caret.row < windowHeight - 1) && (caret.row != rows.lastIndex()))  {
							caret.row++;
							if (caret.column > getRow(caret.row).width) {
								caret.column = getRow(caret.row).width;
							}
							caret.offset = getRow(caret.row).start+caret.column;
						}
						viewport.ensureCaretVisible(caret);
						showCaret(true);
						break;
					}
					case JVK_PAGE_DOWN:
					{
						syncSelectionToCaret();

						// When already at the bottom, page down jumps to the end of the text.
						// Otherwise it moves by one view height, clamped to the last row and to
						// that row's width.
						if (isScrolledToBottom()) {
							setCaret(textBuffer.length());
						}
						else {
							caret.row += getViewHeight();
							if (caret.row > rows.lastIndex()) {
								caret.row = rows.lastIndex();
							}
							if (caret.column > getRow(caret.row).width) {
								caret.column = getRow(caret.row).width;
							}
							caret.offset = getRow(caret.row).start+caret.column;
						}
						viewport.ensureCaretVisible(caret);
						showCaret(true);
						break;
					}
					case JVK_PAGE_UP:
					{
						syncSelectionToCaret();

						// When already at the top, page up jumps to offset 0. Otherwise it moves
						// by one view height, clamped to row 0.
						if (isScrolledToTop()) {
							setCaret(0);
						}
						else {
							caret.row -= getViewHeight();
							if (caret.row < 0) {
								caret.row = 0;
							}
							if (caret.column > getRow(caret.row).width) {
								caret.column = getRow(caret.row).width;
							}
							caret.offset = getRow(caret.row).start+caret.column;
						}
						viewport.ensureCaretVisible(caret);
						showCaret(true);
						break;
					}
					case JVK_LEFT:
					{
						// With a selection, left only collapses it to its start and does not move
						// a further character. Right below does the same at the end.
						if (selectionStart.offset != selectionEnd.offset) {
							caret.copyFrom(selectionStart);
						} else {
							adjustSpaceCoord(caret, -1);
						}
						syncSelectionToCaret();
						viewport.ensureCaretVisible(caret);
						showCaret(true);
						break;
					}
					case JVK_RIGHT:
					{
						if (selectionStart.offset != selectionEnd.offset) {
							caret.copyFrom(selectionEnd);
						} else {
							adjustSpaceCoord(caret, 1);
						}
						syncSelectionToCaret();
						viewport.ensureCaretVisible(caret);
						showCaret(true);
						break;
					}
					case JVK_END:
					{
						caret.offset = getRow(caret.row).end;
						caret.column = columnAt(caret.row, caret.offset);
						syncSelectionToCaret();
						viewport.ensureCaretVisible(caret);
						showCaret(true);
						break;
					}
					case JVK_HOME:
					{
						setCaret(getRow(caret.row).start);
						syncSelectionToCaret();
						viewport.ensureCaretVisible(caret);
						showCaret(true);
						break;
					}
					case SHIFT_MASK | JVK_LEFT:		// shift-left
						// Shift-left starts a selection at the caret when there is none, then
						// grows it leftward by moving its start along with the caret. The end
						// stays where the selection began.
						if (selectionEnd.offset == selectionStart.offset) {
							selectionEnd.copyFrom(caret);
							selectionStart.copyFrom(caret);
						}
						adjustSpaceCoord(selectionStart, -1);
						adjustSpaceCoord(caret, -1);
						viewport.ensureCaretVisible(caret);
						showCaret(false);

						break;
				}
			}
		}

		private synchronized void insertKeyChar(int keyCode) {		
			char inChar;
			if (keyCode == JVK_ENTER) inChar = '\n';
			else inChar = (char) keyCode;
			
			// Typing over a selection replaces it: the selection is deleted first and the
			// character goes in at its start.
			if (selectionStart.offset != selectionEnd.offset) {
				caret.copyFrom(selectionStart);
				deleteSelection();
				
				insertChar(caret.offset, inChar);
				setPosition(caret, caret.offset + 1);
				viewport.ensureCaretVisible(caret);
			}
			else {
				// an enter on the bottom line of the window is not inserted
				if (keyCode != JVK_ENTER || rows.lastIndex() != windowHeight-1) {
					try {
						// Adding at the end goes through appendChar, which rewraps from the caret
						// row. Adding inside the text goes through insertChar, which checks room
						// on the caret row.
						if (caret.offset == textBuffer.length()) {
							if (!wouldOverflow(1)) {
								appendChar(inChar);
								setPosition(caret, caret.offset);
								viewport.ensureCaretVisible(caret);
							}
						}
						else
							if (!wouldOverflowAt(1, caret.row)) {
								insertChar(caret.offset, inChar);
								setCaret(caret.offset + 1);
								setPosition(caret, caret.offset);
								viewport.ensureCaretVisible(caret);
							}
					} catch (Exception e) {}
				}
			}
			syncSelectionToCaret();
			showCaret(true);
		}

		public void update(long currentTime)
		{
			currentTime3 = currentTime;
			if (ttlEnabled) {
				if (ttlTimestamps != null && ttlTimestamps.size() > 0) {
					long[] timestamp = (long[]) ttlTimestamps.firstElement();
					
					// Expires only the oldest row per call. Its text is cut from offset 0 to its
					// stored end offset, so older rows must always come first in ttlTimestamps.
					if (currentTime > timestamp[0] + ttlMs) {
						// remove text
						int removed = (int)timestamp[1];
						textBuffer = textBuffer.replace(0, (int)timestamp[1], "");
						ttlTimestamps.removeElementAt(0);

						// set next delete time
						if (ttlTimestamps.size() > 0) {
							((long[]) ttlTimestamps.firstElement())[0] = currentTime;
						}
						
						// Rewraps from row 0, which also rebuilds the timestamp list from the
						// shortened text.
						wrapText(textBuffer.toString(), rows, 0);
						setPosition(caret, caret.offset - removed);
						setPosition(selectionStart, selectionStart.offset - removed);
						setPosition(selectionEnd, selectionEnd.offset - removed);
					}
				}
			}
		}

  		/**
        Draws the DmglText.  This is called while rendering the canvas.
     */
		public synchronized void draw() {
			if (!isVisible()) {
				return;
			}

			frame.window.color(
				background.red / colorScale, 
				background.green / colorScale, 
				background.blue / colorScale, 
				background.alpha
			);
			
			if (blending) {
				frame.window.enable(GL.GL_BLEND);
			}
			else {
				frame.window.disable(GL.GL_BLEND);
			}
			
			if (textureIndex != -1) {
				frame.window.bindTexture(GL.GL_TEXTURE_2D, textureIndex);
				
				// two triangles
				frame.window.begin(GL.GL_TRIANGLES);
					frame.window.texCoord(0.0, 0.0);
					frame.window.vertex((float) locationX, (float) locationY, 0.0);
	
					frame.window.texCoord(1.0, 0.0);
					frame.window.vertex((float) locationX + scaledWidth, (float) locationY, 0.0);
	
					frame.window.texCoord(1.0, 1.0);
					frame.window.vertex((float) locationX + scaledWidth, (float) locationY + scaledHeight, 0.0);
	
					frame.window.texCoord(1.0, 1.0);
					frame.window.vertex((float) locationX + scaledWidth, (float) locationY + scaledHeight, 0.0);
	
					frame.window.texCoord(0.0, 1.0);
					frame.window.vertex((float) locationX, (float) locationY + scaledHeight, 0.0);
	
					frame.window.texCoord(0.0, 0.0);
					frame.window.vertex((float) locationX, (float) locationY, 0.0);
				frame.window.end();
			}
			else 
				if (drawBackgroundPoly) {
					frame.window.disable(GL.GL_TEXTURE_2D);
					frame.window.begin(GL.GL_TRIANGLES);
						frame.window.vertex((float) locationX, (float) locationY, 0.0);
						frame.window.vertex((float) locationX + scaledWidth, (float) locationY, 0.0);
						frame.window.vertex((float) locationX + scaledWidth, (float) locationY + scaledHeight, 0.0);
						frame.window.vertex((float) locationX + scaledWidth, (float) locationY + scaledHeight, 0.0);
						frame.window.vertex((float) locationX, (float) locationY + scaledHeight, 0.0);
						frame.window.vertex((float) locationX, (float) locationY, 0.0);
					frame.window.end();
					frame.window.enable(GL.GL_TEXTURE_2D);
				}

			// The y axis points up: drawing starts at the top row, one row height below the top
			// inset, and moves down one row height per row.
			int py = (int) (scaledHeight - insetTop - rowHeight);

			int row;
			int x = 0;
			int skip = 0, count = 0;
			// check if there's a selection
			boolean selected = !selectionStart.samePosition(selectionEnd);
			char[] ch = rowBuffer;	// for efficiency

			frame.fontRenderer.setFontScale(fontScale);
			if (fontName != null) 
			{
				frame.fontRenderer.setFont(fontName);
			}
			frame.fontRenderer.setColor(textRed, textGreen, textBlue);

			for (row = viewport.topLeft.row; row <= viewport.bottomRight.row && row <= rows.lastIndex(); row++) {
				x = insetLeft;
				// check if row in selection range
					
				if (selected && selectionEnable) {
					// draw row before selection range
					if (row < selectionStart.row) {
						ch = rowBuffer;
						skip = 0;
						count = viewport.copyRowChars(ch, row, skip, windowWidth);

						drawChars(ZERO_UNUSED, x, py, ch, count);
						x += count * fontWidth;
					}
	
					if (selectionStart.row == row && selectionStart.column > 0) {
						ch = rowBuffer;
						skip = 0;
						count = viewport.copyRowChars(ch, row, skip, selectionStart.column);

						drawChars(ZERO_UNUSED, x, py, ch, count);
						x += count * fontWidth;
					}
	
					if (row >= selectionStart.row && row <= selectionEnd.row && !selectionStart.samePosition(selectionEnd)) {
						int firstCol = 0;
						int lastCol = getRow(row).width;
						if (row == selectionStart.row) {
							firstCol = selectionStart.column;
						}
						
						if (row == selectionEnd.row) {
							lastCol = selectionEnd.column;
						}
						
						int begin = firstCol;
						int end = lastCol;
						if (row != selectionEnd.row) {
							end = viewport.width;
						}
						
						if (end > viewport.bottomRight.column) {
							end = viewport.bottomRight.column;
						}
						
						if (begin < viewport.topLeft.column) {
							begin = viewport.topLeft.column;
						}
						
						if (end < begin) {
							end = begin;
						}
						
						ch = rowBuffer;
						skip = 0;
						count = viewport.copyRowChars(ch, row, firstCol, lastCol);
						fillRect(x, py, (end-begin)*fontWidth, fontHeight + fontDescent);
						
						drawChars(ONE_UNUSED, x, py, ch, count);

						x += count * fontWidth;
					}
	
					// draw row(s) after selection range
					if (selectionEnd.row == row && selectionEnd.column >= 0) {
						ch = rowBuffer;
						skip = 0;
						count = viewport.copyRowChars(ch, row, selectionEnd.column, windowWidth);
						
						drawChars(ZERO_UNUSED, x, py, ch, count);
						x += count * fontWidth;
					}
	
					if (row > selectionEnd.row) {
						ch = rowBuffer;
						skip = 0;
						count = viewport.copyRowChars(ch, row, skip, windowWidth);
						
						drawChars(ZERO_UNUSED, x, py, ch, count);
						x += count * fontWidth;
					}
				}
				else {
					// When the view is as wide as the window, the row's cached characters are
					// drawn as they are. Otherwise only the visible columns are copied.
					if (viewport.width == windowWidth) {
						ch = getRow(row).getChars();
						count = getRow(row).width;
					} else {
						ch = rowBuffer;
						skip = 0;
						count = viewport.copyRowChars(ch, row, skip, windowWidth);
					}
					
					if (alignment2 == CENTER) {
						// Centering adds half the unused window width. With a window 20 columns
						// wide, a 10-character row and 8-pixel columns, the row moves right by 40
						// pixels.
						x += (windowWidth - count) * fontWidth / 2.0f;
					}
					
					drawChars(ZERO_UNUSED, x, py, ch, count);
					
					x += count * fontWidth;
				}

				py -= rowHeight;
			}
			frame.fontRenderer.resetStyle();
			frame.fontRenderer.setFontScale(1f);

			// The caret is drawn only while there is no selection.
			if (selectionStart.offset == selectionEnd.offset) {
				drawCaret();
			}

			frame.window.color(1.0f, 1.0f, 1.0f, 1.0f);
		}

		private void drawChars(int type, int x, int y, char[] ch, int count)
		{
			// Selected text is drawn with the blend override enabled.
			if (type == ONE_UNUSED)  {
				frame.fontRenderer.enableBlendOverride();
			}
			if (!password) {
				frame.fontRenderer.drawCharsTextured(locationX + x, locationY + y + fontDescent, ch, count);
			}
			else {
				// overwrite characters with asterisks
				for (int i=0; i<count; i++) {
					ch[i] = '*';
				}
				frame.fontRenderer.drawCharsTextured(locationX + x, locationY + y + fontDescent, ch, count);
			}
		}

		/** Fills a rectangle with the foreground color. */
		private void fillRect(float x, float y, float width, float height) {
			Color2 color = foregroundColor;
			
			frame.window.disable(GL.GL_BLEND);
			frame.window.disable(GL.GL_TEXTURE_2D);
			
			frame.window.color(color.red / colorScale, color.green / colorScale, color.blue / colorScale, color.alpha);
			
			// two triangles
			frame.window.begin(GL.GL_TRIANGLES);
				frame.window.vertex(locationX + x + 1, locationY + y, 0.0);
				
				frame.window.vertex(locationX + x + 1 + width, locationY + y, 0.0);
				
				frame.window.vertex(locationX + x + 1 + width, locationY + y + height, 0.0);
				
				frame.window.vertex(locationX + x + 1 + width, locationY + y + height, 0.0);
				
				frame.window.vertex(locationX + x + 1, locationY + y + height, 0.0);
				
				frame.window.vertex(locationX + x + 1, locationY + y, 0.0);
			frame.window.end();
			
			frame.window.enable(GL.GL_TEXTURE_2D);
		}
		
		/** Renders the blinking caret when it is shown and inside the viewport. */
		private void drawCaret() {
			this.frame.window.disable(GL.GL_BLEND);
			this.frame.window.bindTexture(GL.GL_TEXTURE_2D, DmglFrame.whiteBind);
			
			if (showCaret && viewport.containsPosition(caret)) {
				float s = getStringFontWidth(textBuffer.substring(getRow(caret.row).start + viewport.topLeft.column), 0, caret.column - viewport.topLeft.column);
				float px;
				float py;
				
				if (getFontName() != null && !FontRenderer.isTextureFont(getFontName())) {
					px = s;
					py = scaledHeight - insetTop - ((caret.row - viewport.topLeft.row + 1) * rowHeight);
				}
				else {
					px = (s * fontScale) + insetLeft + 2.0f;
					py = scaledHeight - insetTop - ((caret.row - viewport.topLeft.row + 1) * rowHeight);
				}
				
				long currentTime = currentTime3;

				// Blink cycle of two periods: hidden for the first 500 ms, drawn from 500 to 999
				// ms, restarted at 1000 ms or later. The time is the one last passed to update(),
				// so the caret only blinks while update() is called.
				if ((currentTime - blinkStartTime) / BLINK_PERIOD_MS >= 1) {
					this.frame.window.color(caretColor.red, caretColor.green, caretColor.blue, caretColor.alpha);
					
					// two triangles
					this.frame.window.begin(GL.GL_TRIANGLES);
						this.frame.window.texCoord(0, -1);
						this.frame.window.vertex(locationX + px, locationY + py);
						
						this.frame.window.texCoord(1, -1);
						this.frame.window.vertex(locationX + px + 1, locationY + py);
						
						this.frame.window.texCoord(0, 0);
						this.frame.window.vertex(locationX + px + 1, locationY + py + fontHeight);
						
						this.frame.window.texCoord(1, -1);
						this.frame.window.vertex(locationX + px, locationY + py);
						
						this.frame.window.texCoord(1, 0);
						this.frame.window.vertex(locationX + px + 1, locationY + py + fontHeight);
						
						this.frame.window.texCoord(0, 0);
						this.frame.window.vertex(locationX + px, locationY + py + fontHeight);
					this.frame.window.end();
				}

				if ((currentTime - blinkStartTime) / BLINK_PERIOD_MS >= 2) {
	    			blinkStartTime = currentTime;
				}
			}
		}

		//---------------------------------------------------------
		//			INTERNAL WIDGET COORDINATE HELPERS
		//---------------------------------------------------------

		private TextPosition positionAt(int mx, int my) {
			// Adding half a column rounds a click to the nearest character boundary. A click on
			// the right half of a character puts the position after it.
			float fx = (mx - insetLeft - locationX) + (columnWidth / 2);
			float fy = my - insetBottom - locationY;
			// fy grows upward from the bottom inset, so rows are counted down from the top of the
			// view. With height 10 and rowHeight 18, fy 5 gives row 9 and fy 175 gives row 0, plus
			// the top row of the viewport.
			int row = (int) (viewport.height - (fy / rowHeight) + viewport.topLeft.row);
			int column = (int) ((fx / columnWidth) + viewport.topLeft.column);
			TextPosition coord = new TextPosition();

			if (row > rows.lastIndex()) {
				row = rows.lastIndex();
			}
			if (row < 0) {
				row = 0;
			}
			
			TextRow r = getRow(row);
			
			if (r != null) {
				if (column > getRow(row).width) {
					column = getRow(row).width;
				}
			}
			else {
				column = 0;
			}
			
			if (column < 0) {
				column = 0;
			}
			
			coord.row = row;
			coord.column = column;
			
			if (r != null) {
				coord.offset = getRow(row).start + column;
			}
			else {
				coord.offset = 0;
			}
			
			coord.extent.x = mx;
			coord.extent.y = my;
			return coord;
		}

		/**
	       internal routine to find the row index that contains the char
	       position "offset".
	    */
		private int findRow(int offset) {
			// Returns the first row whose end lies past offset. An offset equal to a row's end
			// therefore belongs to the next row. Anything at or past the end of the last row maps
			// to the last row. With rows [0,6), [6,12), [12,17), offset 6 gives row 1 and offset
			// 17 gives row 2.
			for (int i=0; i<=rows.lastIndex(); i++) {
				if (offset < getRow(i).end) {
					return i;
				}
			}
			return rows.lastIndex();
		}

	   /**
	       internal routine to find column for the row
	    */
		private int columnAt(int row, int offset) {
			// Clamps the result to the row's range: 0 before the row start, the row width past its
			// end, and 0 when the row does not exist.
			if (row < 0) row = 0;
			if (rows.size() <= row) return 0;
			if (offset > getRow(row).end) {
				return getRow(row).end - getRow(row).start;
			}
			
			if (offset < getRow(row).start) return 0;
			return offset - getRow(row).start;
		}

		//---------------------------------------------------------

		/** Wraps the text into rows, starting at row <code>startIndex</code>, and returns the last row index. */
		private int wrapText(String text, RingBuffer rows, int startIndex) {
			// Rewraps the text from row startIndex onward, reusing row objects and adding new ones
			// as needed. Rows end at a newline, at the last space that fits, or hard at
			// windowWidth when no space fits. For example, with windowWidth 10, "hello world
			// again" gives rows [0,6) "hello ", [6,12) "world " and [12,17) "again". Empty text
			// still yields one row of width 0, so getRow(rows.lastIndex()) has a row after any
			// wrap.
			int row = -1;
			int start = 0;
			boolean last = false;
			row = startIndex;

			if (row < 0) {
				row = 0;
			}
			// we need to clear the TTL stamps from this point forward
			if (ttlTimestamps != null && startIndex == 0) {
				ttlTimestamps.removeAllElements();
			}
			
			if (row > rows.size() - 1) {
				row = rows.size() - 1;
			}
			if (row < 0) {
				row = 0;
			}

			// Wrapping resumes at the start offset of the first rewrapped row, so rows before it
			// keep their offsets. When that row does not exist, wrapping starts at offset 0.
			TextRow firstRow = (TextRow) rows.get(row);
			start = (firstRow == null) ? 0 : firstRow.start;
			
			int charsRemaining;
			do {
				charsRemaining = text.length()-start;
				if (row > rows.lastIndex()) {
					row = rows.add(new TextRow());
				}
				TextRow r = (TextRow) rows.get(row);
				int nextCR = text.indexOf("\n", start);
				// A newline more than windowWidth characters away does not end this row, so the
				// row is first broken by width.
				if (nextCR == -1 || nextCR-start > windowWidth) {
					if (charsRemaining <= windowWidth) { //word fits on rest of line
						r.start = start;
						r.end = start+charsRemaining;
						last = true;
						start += charsRemaining;
						
						// TTL test
						if (ttlTimestamps != null) {
							if (r.start < r.end) {
								// Each stamp holds the wrap time and the text offset just past
								// this row. update() later cuts the text up to that offset.
								long[] timestamp = {TimeKeeper.getRawTime(), r.end};
								ttlTimestamps.addElement(timestamp);
							}
						}
					} else {
						// Searches back from the last column that fits. A space found there stays
						// on this row, so the next row starts on a non-space.
						int lastSpace = text.lastIndexOf(" ", start+windowWidth-1);
						// No space inside this row: break hard after exactly windowWidth
						// characters.
						if (lastSpace == -1 || lastSpace < start) {
							lastSpace = start+windowWidth;
						} else {
							lastSpace += 1;// the space goes on this line
						}

						r.start = start;
						r.end = lastSpace;
						start = lastSpace;

						// TTL test
						if (ttlTimestamps != null) {
							if (r.start < r.end) {
								long[] timestamp = {TimeKeeper.getRawTime(), r.end};
								ttlTimestamps.addElement(timestamp);
							}
						}
					}
				} else {
					// The newline itself belongs to no row: this row ends before it and the next
					// row starts after it. The TTL stamp below uses end+1 so that expiring this
					// row also removes its newline.
					r.start = start;
					r.end = nextCR;
					start = nextCR+1;
						
					// TTL test
					if (ttlTimestamps != null) {
						if (r.start < r.end) {
							long[] timestamp = {TimeKeeper.getRawTime(), r.end+1};
							ttlTimestamps.addElement(timestamp);
						}
					}
				}

				r.width = (r.end-r.start);
				r.dirty = true;
				++row;
				if (charsRemaining <= 0) {
					last = true;
				}
				
			} while (!last && charsRemaining > 0);
	   		
			// Removes rows left over from a longer previous wrap, so every row after this point is
			// one written by this pass.
			rows.truncate(row);			// delete rows we didn't use
			return rows.lastIndex();
	    }

		private void syncSelectionToCaret() {
			selectionStart.copyFrom(caret);
			selectionEnd.copyFrom(caret);
		}

		TextRow getRow(int i) {
			return (TextRow) rows.get(i);
		}

		private boolean wouldOverflowAt(int len, int row) {
			// Overflow checks apply only while blocking. With a maximum length, only the total
			// length counts. Without one, an insertion is refused only when it does not fit the
			// row and every window row is already used.
			if (!blocking) return false;

			if (maxLength != 0) 
			{ 
				// if we have a max length, see if it's exceeded
				if (textBuffer.length() + len > maxLength) 
				{
					return true;
				}
			} 
			else 
			{
				// otherwise, see if the row has room left
				if (getRow(row).width + len <= windowWidth) 
				{
					return false;
				} 
				else 
				{
					// are all rows of the window used?
					if (rows.lastIndex() == windowHeight-1) 
					{
						return true;
					}
				}
			}
			
			return false;
		}

		/**
		 * Same rule for appending. Without a maximum length, it is refused only when the last
		 * window row is in use and the addition does not fit on it.
		 */
		private boolean wouldOverflow(int len) {
			if (!blocking) return false;

			if (maxLength != 0) { // if we have a max length, see if it's
				// exceeded
				if (textBuffer.length() + len > maxLength) { 
					return true;
				}
			} else { // see if we are at the end of the last line
				if (rows.lastIndex() == windowHeight-1 && getRow(rows.lastIndex()).width + len > windowWidth) {
					return true;
				}
			}
			
			return false;
		}

   	 //---------------------------------------------------------

		private void updateBufferLimit() {
			// The non-blocking limit is 1.25 times the maximum length, or 1.25 times the window
			// area when there is none. A 40x10 window gives 500 characters. It is only computed
			// while not blocking and never shrinks.
			if (!blocking) {
				long newLimit;
				
				if(maxLength != 0) {
					newLimit = (long) (maxLength*TRIM_FACTOR);
				} else {
					newLimit = (long) (windowWidth*windowHeight*TRIM_FACTOR);
				}
				
				if(newLimit > maxBufferLength) {
					maxBufferLength = newLimit;
				}
			}
		}

		private void trimIfOverflow() {
			if (!blocking) {
				if (textBuffer.length() > maxBufferLength) {
					dropOldText();
					wrapText(textBuffer.toString(), rows, 0);
				}
			}
		}

		/**
		 * Drops all text before the start of row 0 and shifts selection offsets to match. If row 0
		 * started at 30, a selection offset of 45 becomes 15.
		 */
		private void dropOldText() {
			if (!blocking) {
				String text = textBuffer.toString();
				// Row 0 is moved to offset 0 here, but the other rows are corrected only by the
				// full rewrap that trimIfOverflow runs next.
				int offset = DmglText.this.getRow(0).start;
				textBuffer = new StringBuffer(text.substring(DmglText.this.getRow(0).start));
				DmglText.this.getRow(0).start = 0;
				
				selectionStart.shiftOffset(-offset);
				selectionEnd.shiftOffset(-offset);
			}
		}

		//---------------------------------------------------------
		//			INTERNAL CLASSES
		//---------------------------------------------------------

		/** A class to represent the rendering viewport. */
		class Viewport {	
			TextPosition topLeft = new TextPosition();
			TextPosition bottomRight = new TextPosition();
			
			/** viewport width */
			int width;
			
			/** viewport height */
			int height;

			/**
			   Scrolls the view by the changes in row and column pointed to by the
			   arguments deltaRow and deltaColumn.
			*/
			public void scrollBy(int deltaRow, int deltaColumn) {
				int top = topLeft.row + deltaRow;
				int bot = bottomRight.row + deltaRow;
				int left = topLeft.column + deltaColumn;
				int right = bottomRight.column + deltaColumn;

				// The bottom is clamped first and the top second, so when there are fewer rows
				// than the view the top stays at row 0. With height 10 and 5 rows, this gives rows
				// 0 to 9.
				if (bot > rows.lastIndex()) {              	// off bottom?
					bot = rows.lastIndex();
					top = bot - height + 1;
				}
				
				if (top < 0) {                          	// off top?
					top = 0;
					bot = top + height - 1;
				}
				
				// The right edge is clamped to windowWidth first, then the left edge to 0, keeping
				// the view width when possible.
				if (right > windowWidth) {                	// off right?
					right = windowWidth;
					left = right - width;
				}
				
				if (left < 0) {                         	// off left?
					left = 0;
					right = left + width;
				}

				topLeft.setRowColumn(top, left);
				bottomRight.setRowColumn(bot, right);
			}
				
			/**
			   Scrolls view to a given row.
			*/
			public void scrollToRow(int row) {
				topLeft.setRowColumn(row, 0);
				bottomRight.setRowColumn(row + height - 1, width);
			}

			/**
			   Ensures the viewport is showing all the rows up to, and
			   ending with, this row.
			*/
			public void showRowsEnding(int row) {
				bottomRight.setRowColumn(row, width);
				topLeft.setRowColumn(row - height + 1, 0);
			}

				
			/**
			    Sets the viewport size, given a width and height.
			*/
			public void setViewSize2(int width, int height) {
				this.width = width;
				this.height = height;
				setBounds(topLeft.row, topLeft.column, topLeft.row + height - 1, topLeft.column + this.width);
			}
				
					
			/**
		       Sets the top, left, bottom and right values.
			*/
			public void setBounds(int top, int left, int bottom, int right) {
				topLeft.setRowColumn(top, left);
				bottomRight.setRowColumn(bottom, right);
			}
				
				
			/**
			   Make sure coordinate is still in the viewport.
			*/
			public void ensureCaretVisible(TextPosition coord) {
				// auto-scroll to be visible
				if (coord.row < topLeft.row) {
					topLeft.row = coord.row;
					bottomRight.row = topLeft.row + height - 1;
				}
					
				if (coord.row > bottomRight.row) {
					bottomRight.row = coord.row;
					topLeft.row = coord.row - height + 1;
				}
					
				if (coord.column < topLeft.column) {
					topLeft.column = coord.column;
					bottomRight.column = topLeft.column + width;
				}
					
				if (coord.column > bottomRight.column) {
					bottomRight.column = coord.column;
					topLeft.column = bottomRight.column - width;
				}

				if (topLeft.column < 0) {
					topLeft.column = 0; 
					bottomRight.column = topLeft.column + width;
				}
			}

			/**
			   Copies row chars from buffer into Array ch.

			   @return number of chars copied
			*/
			public int copyRowChars(char[] ch, int row, int fromColumn, int toColumn) 
			{
				// Copies the part of the row that lies inside both [fromColumn, toColumn) and the
				// viewport columns into ch starting at index 0. The result is the character count,
				// 0 when nothing overlaps.
				if (row > rows.lastIndex()) {
					return 0;
				}
				
				if (toColumn < topLeft.column) {
					return 0;
				}
				
				if (fromColumn > bottomRight.column) {
					return 0;
				}
				
				int begin;
				
				if (fromColumn < topLeft.column) {
					begin = DmglText.this.getRow(row).start + topLeft.column;
				} else {
					begin = DmglText.this.getRow(row).start + fromColumn;
				}
				
				if (begin > DmglText.this.getRow(row).end) {
					return 0;
				}
				
				int end;
				
				if (toColumn > bottomRight.column) {
					end = DmglText.this.getRow(row).start + bottomRight.column;
				} else {
					end = DmglText.this.getRow(row).start + toColumn;
				}
				
				if (end > DmglText.this.getRow(row).end) {
					end = DmglText.this.getRow(row).end;
				}
				
				if (begin > end) {
					begin = end;
				}

				if (begin == end) {
					return 0;
				}
				
				int len = end - begin;
				if (DmglText.this.textBuffer.length() > 0) 
					DmglText.this.textBuffer.getChars(begin, end, ch, 0);

				return len;
			}

				
			/**
			   Return true if the position lies inside the viewport.
			*/
			private boolean containsPosition(TextPosition coord) {
				// isBefore and isAfter compare row and column only, so the offset is not
				// consulted.
				if (coord.isBefore(topLeft)) return false;
				if (coord.isAfter(bottomRight)) return false;
				if (coord.column < topLeft.column) return false;
				if (coord.column > bottomRight.column) return false;
				return true;
			}
				
				
			/** Makes a string representing this text viewport. */
			public String toString() {
				return 
					"w=" + width 
					+ " h=" + height 
					+ " FROM=" + topLeft 
					+ " TO=" + bottomRight;
			}
				
		}

   	 //---------------------------------------------------------
		/**
		   Internal class which represents a row to be drawn on the screen.
		*/
		class TextRow {
			/**
			 * start and end are text offsets with end exclusive, and width is end - start.
			 */
			int start = 0; // textBuffer offset
			int end = 0;
			int width = 0;
			char[] chars;
	        boolean dirty = true;

			/** converts TextRow to a String. */
			public String toString() {
				return "ROW "+start+"->"+end+","+width + " textLength=" + textBuffer.length();
			}

			/** returns the chars in the TextRow. */
			public char[] getChars() {
				// The cached characters are refreshed only after wrapText marks the row dirty, and
				// the array is reallocated only when the row length changes.
				if (dirty) {
					if (this.chars == null || end-start != this.chars.length) {
						this.chars = new char[end-start];
					}
					if (textBuffer.length() > 0 && start != end) {
						try {
							textBuffer.getChars(start, end, this.chars, 0);
						} catch (StringIndexOutOfBoundsException e) {
							DebugLog.warnWithException(toString(), e);
	                			    if(start >= textBuffer.length()) {
								 start = textBuffer.length() - 1;
	                			    }
	                			    if(end >= textBuffer.length()) {
								end = textBuffer.length() - 1;
	                			    }
						}
					}
					dirty = false;
				}
	
	            return this.chars;
	        }
		}
 	   

	//---------------------------------------------------------
	//                   INTERNAL CLASSES
	//---------------------------------------------------------

	/**
	   Class to represent a text position:
	   
	   <ul>
	   <li> textbuffer char pos
	   <li> row, column
	   <li> a pixel position (extent)
	   </ul>
	*/
	class TextPosition {
	
	    public int row;
	    public int column;
	    public int offset;
	    public Point4 extent = new Point4(0, 0);
	    
	    public TextPosition() {
	    }
	    
	    /** converts this TextPosition to a String. */
	    public String toString() {
			return 
				row + "-" + column +
				"," + offset +
				"," + extent.x + "-" + extent.y;
	    }
	    
	    /** sets the row and column and resets the rest */
	    public void setRowColumn(int newRow, int newColumn) {
			setAll(newRow, newColumn, 0, 0, 0);
	    }
	    
	    /** sets all fields of this position */
	    public void setAll(int newRow, int newColumn, int newOffset, int newX, int newY) {
			row = newRow;
			column = newColumn;
			offset = newOffset;
			extent.x = newX;
			extent.y = newY;
	    }
	    
	    /** returns true if this position is before the tested one */
		public boolean isBefore(TextPosition tested) {
			if (row < tested.row) {
				return true;
			}
			if (row > tested.row) {
				return false;
			}
			if (column < tested.column) {
				return true;
			}
			return false;
		}
	
	    /** returns true if this position is after the tested one */
		public boolean isAfter(TextPosition tested) {
			if (row > tested.row) {
				return true;
			}
			if (row < tested.row) {
				return false;
			}
			if (column > tested.column) {
				return true;
			}
			return false;
		}
	    
	    /** returns whether row and column are the same. */
	    public boolean samePosition(TextPosition tested) {
			if (row != tested.row) return false;
			if (column != tested.column) return false;
			return true;
	    }
	
		/**
		   Copies the state of the other TextPosition object into our
		   own state fields.
		*/
	    public void copyFrom(TextPosition otherCoord) {
			row = otherCoord.row;
			column = otherCoord.column;
			offset = otherCoord.offset;
			extent.x = otherCoord.extent.x;
			extent.y = otherCoord.extent.y;
	    }
	
	    /**resets the variables to 0. */
	    public void reset() {
			row = 0;
			column = 0;
			offset = 0;
			extent.x = 0;
			extent.y = 0;
	    }
	
		/**
		   Shifts the offset by a given amount.
		*/
	    public void shiftOffset(int delta) {
			offset += delta;
		}
	}

}
