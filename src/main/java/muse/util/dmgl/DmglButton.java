/*
 * Draws a clickable widget in one of four visual states and turns mouse events from the frame's
 * mouse manager into actions, sound cues and pointer changes. Each state has its own texture
 * rectangle, stored as four corner pairs and rebuilt as x, y, width, height when read. A press
 * records a drag anchor, a drag moves a draggable button, and a release inside the bounds calls
 * trigger, which fires ACTION_RELEASED through fireAction. draw picks the state from the focus,
 * active and pressed flags, then paints a textured or solid quad, the label and an optional
 * border. A button given a URL also sends that URL to the client's status line on release unless
 * the frame is muted.
 */
package muse.util.dmgl;

import muse.client.ClientController;
import muse.jni.dmgl.GL;
import muse.renderer.MediaManager;
import muse.util.Color2;

public class DmglButton extends DmglWidget
{
	/**
	 * Widget type code passed to the superclass constructor by the eight-argument constructor,
	 * which the two shorter ones chain to.
	 */
	private static final int widgetType2 = 1;
	/**
	 * Visual state IDs, also passed by draw to getTextureIndex, getFontName, getFontScale and
	 * getFontColor to pick per-state resources.
	 */
	public static final int
		BUTTON_ACTIVE = 0,
		BUTTON_INACTIVE = 1,
		BUTTON_RELEASED = 2,
		BUTTON_PRESSED = 3;
	/**
	 * Sound handles indexed by the ACTION_* IDs below; -1 marks an action with no sound, which
	 * playSoundEffect skips.
	 */
	protected int soundEffects[] = { -1, -1, -1, -1 };
	/**
	 * Action IDs passed to fireAction and used as soundEffects indexes, so with four slots only
	 * IDs 0 to 3 can ever have a sound.
	 */
	public static final int
		ACTION_RELEASED = 0,
		ACTION_PRESSED = 1,
		ACTION_EXITED = 2,
		ACTION_ENTERED = 3,
		ACTION_DRAGGED = 4;
	/**
	 * One reused color that draw overwrites on each pulsing frame with the text tint.
	 */
	private Color2 tint =
		new Color2(1F, 1F, 1F, 1F);
	/**
	 * Static, so a single controller reference is shared by every button, and each setURL call
	 * replaces it.
	 */
	private static ClientController clientController;
	private String actionCommand;
	/**
	 * Set by a drag of a draggable button, cleared on the next press, and read by trigger.
	 */
	private boolean dragging;
	private boolean borderVisible = false;
	private float
		borderR = 1F,
		borderG = 1F,
		borderB = 1F,
		borderA = 1F;
	/**
	 * Per-state texture rectangles as four corners in the order (x, y), (x+w, y), (x+w, y+h), (x,
	 * y+h); every state starts as 0 to 1 on both axes, the whole texture.
	 */
	private float[][]
		activeTexCoords =
			{
				{0, 0},
				{1, 0},
				{1, 1},
				{0, 1}
			},
		inactiveTexCoords =
			{
				{0, 0},
				{1, 0},
				{1, 1},
				{0, 1}
			},
		releasedTexCoords =
			{
				{0, 0},
				{1, 0},
				{1, 1},
				{0, 1}
			},
		pressedTexCoords =
			{
				{0, 0},
				{1, 0},
				{1, 1},
				{0, 1}
			};
	/**
	 * Padding stored by setGap; this class exposes getters only for top and bottom.
	 */
	private int topGap, rightGap, bottomGap, leftGap;
	
	/**
	 * State whose font the size was last fitted to; -1 matches no state ID, so the first draw with
	 * text always refits.
	 */
	private int lastFontState = -1;
	
	public DmglButton() {
	}
	
	public DmglButton(DmglFrame frame, String name)
	{
		this(frame, 0, 0, name);
	}
	
	public DmglButton(DmglFrame frame, int x, int y, String name)
	{
		this(frame, x, y, name, 0, 0, 1, 1);
	}
	
	/**
	 * Full constructor; the button ends up registered with its frame and with one texture
	 * rectangle for all states.
	 */
	public DmglButton(
		DmglFrame frame, int x, int y, String name,
		float texX, float texY, float texW, float texH)
	{
		super(frame, widgetType2);
		setMouseMotion(true);
		setMouseSelection(true);
		setSize(x, y);
		setName(name);
		// The button adds itself to its own frame here, so construction has that side effect.
		this.frame.add(this);
		// All four states get the same rectangle; through the shorter constructors that is 0, 0,
		// 1, 1.
		setTextureCoordinates(texX, texY, texW, texH);
	}
	
	/**
	 * Gives every state the same rectangle; call the per-state overload afterwards for states that
	 * should differ.
	 */
	public void setTextureCoordinates(float texX, float texY, float texW, float texH)
	{
		setTextureCoordinates(BUTTON_ACTIVE, texX, texY, texW, texH);
		setTextureCoordinates(BUTTON_INACTIVE, texX, texY, texW, texH);
		setTextureCoordinates(BUTTON_PRESSED, texX, texY, texW, texH);
		setTextureCoordinates(BUTTON_RELEASED, texX, texY, texW, texH);
	}
	
	/**
	 * Any type outside the four BUTTON_* values is stored as the active rectangle.
	 */
	public void setTextureCoordinates(int type, float texX, float texY, float texW, float texH)
	{
		if (type == BUTTON_ACTIVE)
			setTextureCoordActive(texX, texY, texW, texH);
		else if (type == BUTTON_INACTIVE)
			setTextureCoordInactive(texX, texY, texW, texH);
		else if (type == BUTTON_PRESSED)
			setTextureCoordPressed(texX, texY, texW, texH);
		else if (type == BUTTON_RELEASED)
			setTextureCoordReleased(texX, texY, texW, texH);
		else
			setTextureCoordActive(texX, texY, texW, texH);
	}
	
	/**
	 * Stores the rectangle as corners: texX 0.25, texY 0.5, texW 0.25, texH 0.5 gives (0.25, 0.5),
	 * (0.5, 0.5), (0.5, 1.0), (0.25, 1.0).
	 */
	public void setTextureCoordActive(float texX, float texY, float texW, float texH)
	{
		activeTexCoords[0][0] = texX;
		activeTexCoords[0][1] = texY;
		
		activeTexCoords[1][0] = texX + texW;
		activeTexCoords[1][1] = texY;
		
		activeTexCoords[2][0] = texX + texW;
		activeTexCoords[2][1] = texY + texH;
		
		activeTexCoords[3][0] = texX;
		activeTexCoords[3][1] = texY + texH;
		
	}
	
	public void setTextureCoordInactive(float texX, float texY, float texW, float texH)
	{
		inactiveTexCoords[0][0] = texX;
		inactiveTexCoords[0][1] = texY;
		
		inactiveTexCoords[1][0] = texX + texW;
		inactiveTexCoords[1][1] = texY;
		
		inactiveTexCoords[2][0] = texX + texW;
		inactiveTexCoords[2][1] = texY + texH;
		
		inactiveTexCoords[3][0] = texX;
		inactiveTexCoords[3][1] = texY + texH;
	}
	
	public void setTextureCoordPressed(float texX, float texY, float texW, float texH)
	{
		pressedTexCoords[0][0] = texX;
		pressedTexCoords[0][1] = texY;
		
		pressedTexCoords[1][0] = texX + texW;
		pressedTexCoords[1][1] = texY;
		
		pressedTexCoords[2][0] = texX + texW;
		pressedTexCoords[2][1] = texY + texH;
		
		pressedTexCoords[3][0] = texX;
		pressedTexCoords[3][1] = texY + texH;
	}
	
	public void setTextureCoordReleased(float texX, float texY, float texW, float texH)
	{
		releasedTexCoords[0][0] = texX;
		releasedTexCoords[0][1] = texY;
		
		releasedTexCoords[1][0] = texX + texW;
		releasedTexCoords[1][1] = texY;
		
		releasedTexCoords[2][0] = texX + texW;
		releasedTexCoords[2][1] = texY + texH;
		
		releasedTexCoords[3][0] = texX;
		releasedTexCoords[3][1] = texY + texH;
	}
	
	public void getTextureCoordinates(float[] texCoords)
	{
		getTextureCoordinates(BUTTON_ACTIVE, texCoords);
	}
	
	/**
	 * texCoords receives x, y, width and height rebuilt from the stored corners; an unknown type
	 * reads the active rectangle.
	 */
	public void getTextureCoordinates(int type, float[] texCoords)
	{
		switch (type)
		{
			case BUTTON_ACTIVE:
				getTextureCoordActive(texCoords);
				break;
			
			case BUTTON_INACTIVE:
				getTextureCoordInactive(texCoords);
				break;
			
			case BUTTON_RELEASED:
				getTextureCoordReleased(texCoords);
				break;
			
			case BUTTON_PRESSED:
				getTextureCoordPressed(texCoords);
				break;
			
			default:
				getTextureCoordActive(texCoords);
				break;
		}
	}
	
	/**
	 * This rebuilds x, y, width, height from the corners. texCoords needs at least four elements. The
	 * corners above give back 0.25, 0.5, 0.25, 0.5.
	 */
	public void getTextureCoordActive(float[] texCoords)
	{
		texCoords[0] = activeTexCoords[0][0];
		texCoords[1] = activeTexCoords[0][1];
		texCoords[2] = activeTexCoords[1][0] - activeTexCoords[0][0];
		texCoords[3] = activeTexCoords[2][1] - activeTexCoords[0][1];
	}
	
	public void getTextureCoordInactive(float[] texCoords)
	{
		texCoords[0] = inactiveTexCoords[0][0];
		texCoords[1] = inactiveTexCoords[0][1];
		texCoords[2] = inactiveTexCoords[1][0] - inactiveTexCoords[0][0];
		texCoords[3] = inactiveTexCoords[2][1] - inactiveTexCoords[0][1];
	}
	
	public void getTextureCoordPressed(float[] texCoords)
	{
		texCoords[0] = pressedTexCoords[0][0];
		texCoords[1] = pressedTexCoords[0][1];
		texCoords[2] = pressedTexCoords[1][0] - pressedTexCoords[0][0];
		texCoords[3] = pressedTexCoords[2][1] - pressedTexCoords[0][1];
	}
	
	public void getTextureCoordReleased(float[] texCoords)
	{
		texCoords[0] = releasedTexCoords[0][0];
		texCoords[1] = releasedTexCoords[0][1];
		texCoords[2] = releasedTexCoords[1][0] - releasedTexCoords[0][0];
		texCoords[3] = releasedTexCoords[2][1] - releasedTexCoords[0][1];
	}
	
	public void processStates() {
	}
	
	/**
	 * Also overwrites the action command with the label, so setActionCommand must come after
	 * setLabel to keep a different one.
	 */
	public void setLabel(String label)
	{
		setText(label);
		actionCommand = label;

		// Buttons whose name starts with "items" keep their current size: the text is set but no
		// font is loaded and nothing is resized.
		if (name.startsWith("items"))
			return;
		
		// The active state's font is loaded into the frame's font renderer before fitSizeToText
		// sizes the button.
		frame.fontRenderer.setFont(getFontName(BUTTON_ACTIVE));
		
		// Only the button named "Scores Button" also gets the active state's font scale set before
		// sizing.
		if (getName().equals("Scores Button"))
			frame.fontRenderer.setFontScale(getFontScale(0));
		
		fitSizeToText();
	}
	
	public String getLabel()
	{
		return getText();
	}
	
	public void setGap(int top, int right, int bottom, int left)
	{
		topGap = top;
		rightGap = right;
		bottomGap = bottom;
		leftGap = left;

	}
	
	public int getTopGap() { return topGap; }
	public int getBottomGap() { return bottomGap; }
	public void setActionCommand(String actionCommand) { this.actionCommand = actionCommand; }
	public String getActionCommand() { return actionCommand; }
	public void setBorder(float r, float g, float b, float a) {
		borderR = r;
		borderG = g;
		borderB = b;
		borderA = a;
	}
	
	public void showBorder(boolean b) {
		borderVisible = b;
	}
	
	/**
	 * Indexes at or above the array length are ignored; the sound is loaded through the frame's
	 * media manager as TYPE_PERMANENT and its handle kept.
	 */
	public void addSoundEffect(int index, String soundPath)
	{
		if (index < soundEffects.length)
			soundEffects[index] = 
			frame.mediaManager.loadSoundWithType(soundPath, MediaManager.TYPE_PERMANENT, true);
	}
	
	public void shareSoundEffects(DmglButton button)
	{
		// Takes the other button's array itself, so both share one array and a later
		// addSoundEffect on either changes the sound for both.
		soundEffects = button.soundEffects;
	}
	
	// Sound effects are indexed by action ID
	private void playSoundEffect(int type)
	{
		// Plays nothing for IDs past the array or slots still at -1; otherwise hands the stored
		// handle to frame.forwardAction.
		if (type < soundEffects.length)
			if (soundEffects[type] >= 0)
				frame.forwardAction(soundEffects[type]);
	}

/*
-----------------------------------------------------------------------------------------

	Mouse manager sends events to the buttons

-----------------------------------------------------------------------------------------
*/
	
	public void entered(int mouseX, int mouseY, int modifiers) {
		// Hovering over an inactive button does nothing: no sound, no pointer change, no action.
		if (isActive()) {
			playSoundEffect(ACTION_ENTERED);
			frame.mouseManager.setPointer(2);
			fireAction(ACTION_ENTERED, this);
		}
	}
	
	public void exited(int mouseX, int mouseY, int modifiers) {
		// Unlike entered, the exit sound and the reset to pointer 0 happen even when inactive, so
		// a button that went inactive while hovered still restores the pointer.
		playSoundEffect(ACTION_EXITED);
		frame.mouseManager.setPointer(0);
		if (isActive())
			fireAction(ACTION_EXITED, this);
	}
	
	public void pressed(int mouseX, int mouseY, int modifiers) {
		// Events with either modifier mask set are dropped; released runs the same test, so such a
		// click neither starts nor completes.
		if ((modifiers & 8) != 0 || (modifiers & 0x16) != 0)
			return;
		// The press position is the anchor that dragged measures movement from.
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		dragging = false;
		// The press sound plays even on an inactive button; only the action is gated by isActive.
		playSoundEffect(ACTION_PRESSED);
		if (isActive())
			fireAction(ACTION_PRESSED, this);
	}
	
	public void released(int mouseX, int mouseY, int modifiers) {
		if ((modifiers & 8) != 0 || (modifiers & 0x16) != 0)
			return;
		// A release inside the bounds on an active button counts as a click; a release outside
		// drops focus, so moving off the button before releasing fires nothing.
		if (contains(mouseX, mouseY)) {
			if (isActive())
				trigger();
		} else {
			setFocused(false);
		}
	}

	/**
	 * Public, so code can fire a click directly; it skips the isActive check, which lives in
	 * released.
	 */
	public void trigger()
	{
		// A click ending a drag is swallowed only while debug is set; otherwise it still fires.
		if (dragging)
			if (debug)
				return;
		// BUTTON_ACTIVE and ACTION_RELEASED are both 0, so this plays the release slot of
		// soundEffects.
		playSoundEffect(BUTTON_ACTIVE);
		fireAction(ACTION_RELEASED, this);
	}

/*
-----------------------------------------------------------------------------------------

	Mouse manager sends events to the buttons

-----------------------------------------------------------------------------------------
*/
	public void dragged(int mouseX, int mouseY, int modifiers) {
		super.dragged(mouseX, mouseY, modifiers);
		if (draggable) {
			// Moves by the delta since the last event: anchor (100, 50), mouse now (110, 45),
			// location (20, 30) gives (30, 25), and the anchor becomes (110, 45).
			setLocation(locationX + mouseX - this.mouseX, locationY + mouseY - this.mouseY);
			this.mouseX = mouseX;
			this.mouseY = mouseY;
			dragging = true;
		}
		// Fired for every drag event, whether or not the button moved.
		fireAction(ACTION_DRAGGED, this);
	}
	
	private void fitSizeToText()
	{
		// Sizes to the label; the int casts truncate, so a height of 13.8 becomes 13.
		float height = getFontHeight() * getFontScale();
		super.setSize(
			(int) getStringFontWidth(),
			(int) height);
	}
	
	public void draw()
	{
		if (!isVisible())
			return;
		
		updateToolTip();
		
		// Focused and active gives PRESSED or RELEASED by the pressed flag, focused but inactive
		// gives INACTIVE, and unfocused gives ACTIVE or INACTIVE by the active flag.
		int state = -1;
		
		if (isFocused()) {
			if (isActive()) {
				if (isPressed()) {
					state = BUTTON_PRESSED;
				} else {
					state = BUTTON_RELEASED;
				}
			} else {
				state = BUTTON_INACTIVE;
			}
		} else if (isActive()) {
			state = BUTTON_ACTIVE;
		} else {
			state = BUTTON_INACTIVE;
		}
		
		// Fall back to active texture
		int textureIndex = getTextureIndex(state);
		// A state with no texture of its own draws the active texture, but still with that state's
		// texture rectangle.
		if (textureIndex == -1)
			textureIndex = getTextureIndex(BUTTON_ACTIVE);
		
		// Blending is set on every draw from this button's own flag rather than left as the
		// previous draw set it.
		if (blending)
			frame.window.enable(GL.GL_BLEND);
		else
			frame.window.disable(GL.GL_BLEND);
		
		if (sliding)
			updateSliding();
		
		if (textureIndex != -1) { // If it has valid texture data to show, show that
			if (foregroundSet)
				if (pulsating) {
					// Each channel moves linearly from the foreground toward the pulse color: red
					// 0.2, pulseRed 1.0 and pulse 0.5 give 0.6.
					float pulse = wave.getValue();
					frame.window.color(foreground.red + (pulse * (pulseRed - foreground.red)), foreground.green + (pulse * (pulseGreen - foreground.green)), foreground.blue + (pulse * (pulseBlue - foreground.blue)), foreground.alpha + (pulse * (pulseAlpha - foreground.alpha)));
				} else
					frame.window.color(foreground.red, foreground.green, foreground.blue, foreground.alpha);
			else
				if (pulsating) {
					float pulse = wave.getValue();
					// Same blend with white as the base: pulse 0 draws white, pulse 1 draws the
					// pulse color.
					frame.window.color(1F + pulse * (pulseRed - 1F), 1F + (pulse * (pulseGreen - 1F)), 1F + (pulse * (pulseBlue - 1F)), 1F + (pulse * (pulseAlpha - 1F)));
				} else
					frame.window.color(1F, 1F, 1F, 1F);
			frame.window.bindTexture(GL.GL_TEXTURE_2D, textureIndex);
			
			// Each rectangle is drawn as two triangles
			if (state == BUTTON_ACTIVE) {
				// Corners 0, 1, 2 then 2, 3, 0 map each stored texture corner onto the matching
				// corner of the scaled screen rectangle.
				frame.window.begin(GL.GL_TRIANGLES);
					frame.window.texCoord(activeTexCoords[0][0], activeTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
					frame.window.texCoord(activeTexCoords[1][0], activeTexCoords[1][1]);
					frame.window.vertex(locationX+scaledWidth, locationY, 0);
					frame.window.texCoord(activeTexCoords[2][0], activeTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(activeTexCoords[2][0], activeTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(activeTexCoords[3][0], activeTexCoords[3][1]);
					frame.window.vertex(locationX, locationY+scaledHeight, 0);
					frame.window.texCoord(activeTexCoords[0][0], activeTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
				frame.window.end();
			} else if (state == BUTTON_INACTIVE) {
				frame.window.begin(GL.GL_TRIANGLES);
					frame.window.texCoord(inactiveTexCoords[0][0], inactiveTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
					frame.window.texCoord(inactiveTexCoords[1][0], inactiveTexCoords[1][1]);
					frame.window.vertex(locationX+scaledWidth, locationY, 0);
					frame.window.texCoord(inactiveTexCoords[2][0], inactiveTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(inactiveTexCoords[2][0], inactiveTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(inactiveTexCoords[3][0], inactiveTexCoords[3][1]);
					frame.window.vertex(locationX, locationY+scaledHeight, 0);
					frame.window.texCoord(inactiveTexCoords[0][0], inactiveTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
				frame.window.end();
			} else if (state == BUTTON_PRESSED) {
				frame.window.begin(GL.GL_TRIANGLES);
					frame.window.texCoord(pressedTexCoords[0][0], pressedTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
					frame.window.texCoord(pressedTexCoords[1][0], pressedTexCoords[1][1]);
					frame.window.vertex(locationX+scaledWidth, locationY, 0);
					frame.window.texCoord(pressedTexCoords[2][0], pressedTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(pressedTexCoords[2][0], pressedTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(pressedTexCoords[3][0], pressedTexCoords[3][1]);
					frame.window.vertex(locationX, locationY+scaledHeight, 0);
					frame.window.texCoord(pressedTexCoords[0][0], pressedTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
				frame.window.end();
			} else if (state == BUTTON_RELEASED) {
				frame.window.begin(GL.GL_TRIANGLES);
					frame.window.texCoord(releasedTexCoords[0][0], releasedTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
					frame.window.texCoord(releasedTexCoords[1][0], releasedTexCoords[1][1]);
					frame.window.vertex(locationX+scaledWidth, locationY, 0);
					frame.window.texCoord(releasedTexCoords[2][0], releasedTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(releasedTexCoords[2][0], releasedTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(releasedTexCoords[3][0], releasedTexCoords[3][1]);
					frame.window.vertex(locationX, locationY+scaledHeight, 0);
					frame.window.texCoord(releasedTexCoords[0][0], releasedTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
				frame.window.end();
			} else { // use active texture as default
				frame.window.begin(GL.GL_TRIANGLES);
					frame.window.texCoord(activeTexCoords[0][0], activeTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
					frame.window.texCoord(activeTexCoords[1][0], activeTexCoords[1][1]);
					frame.window.vertex(locationX+scaledWidth, locationY, 0);
					frame.window.texCoord(activeTexCoords[2][0], activeTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(activeTexCoords[2][0], activeTexCoords[2][1]);
					frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
					frame.window.texCoord(activeTexCoords[3][0], activeTexCoords[3][1]);
					frame.window.vertex(locationX, locationY+scaledHeight, 0);
					frame.window.texCoord(activeTexCoords[0][0], activeTexCoords[0][1]);
					frame.window.vertex(locationX, locationY, 0);
				frame.window.end();
			}
		} else {
			// Without a texture, a solid quad is drawn in the background color on the white
			// texture. An inactive button halves every channel, alpha included. The blend function
			// is switched for the quad and set back to GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA after end().
			if (isActive())
				if (pulsating) {
					float pulse = wave.getValue();
					frame.window.color(background.red + (pulse * (pulseRed - background.red)), background.green + (pulse * (pulseGreen - background.green)), background.blue + (pulse * (pulseBlue - background.blue)), background.alpha + (pulse * (pulseAlpha - background.alpha)));
				} else
					frame.window.color(background.red, background.green, background.blue, background.alpha);
			else
				frame.window.color(background.red / 2, background.green / 2, background.blue / 2, background.alpha / 2);
			frame.window.blendFunc(GL.DST_COLOR, GL.ONE_MINUS_SRC_COLOR);
			frame.window.bindTexture(GL.GL_TEXTURE_2D, DmglFrame.whiteBind);
			frame.window.begin(GL.GL_TRIANGLES);
				frame.window.vertex(locationX, locationY, 0);
				frame.window.vertex(locationX+scaledWidth, locationY, 0);
				frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
				frame.window.vertex(locationX+scaledWidth, locationY+scaledHeight, 0);
				frame.window.vertex(locationX, locationY+scaledHeight, 0);
				frame.window.vertex(locationX, locationY, 0);
			frame.window.end();
			frame.window.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		// An empty label skips font setup and text drawing.
		if (!"".equals(getText())) {
			frame.fontRenderer.setFont(getFontName(state));
			
			// Names starting with "items" always draw text at scale 1 and are never refitted.
			if (name.startsWith("items")) {
					frame.fontRenderer.setFontScale(1F);
			} else {
				frame.fontRenderer.setFontScale(getFontScale(state));
				// Refits only when the state changes, so a state with a bigger font scale resizes
				// the button once rather than every frame; with slideSourceAlignment set, the size
				// is kept but the state is still recorded.
				if (lastFontState != state) {
					if (slideSourceAlignment == NOT_SET)
						fitSizeToText();
					lastFontState = state;
				}
			}
			
			if (pulsating) {
				getFontColor(state);
				float pulse = wave.getValue();
				// The tint starts at white and moves toward the pulse color by the current wave
				// value, as the untextured white case does.
				tint.red = 1F + (pulse * (pulseRed - 1F));
				tint.green = 1F + (pulse * (pulseGreen - 1F));
				tint.blue = 1F + (pulse * (pulseBlue - 1F));
				tint.alpha = 1F + (pulse * (pulseAlpha - 1F));
				frame.fontRenderer.drawStyledString(locationX, locationY, getText(), tint);
			} else
				frame.fontRenderer.drawStyledString(locationX, locationY, getText(), getFontColor(state));
			// Resets the frame's shared renderer to scale 1 so text drawn after this button isn't
			// scaled by it.
			frame.fontRenderer.setFontScale(1F);
		}
		
		if (borderVisible) {
			frame.window.bindTexture(GL.GL_TEXTURE_2D, DmglFrame.whiteBind);
			frame.window.color(borderR, borderG, borderB, borderA);
			// Four separate segments, two vertices each, trace the outline of the scaled
			// rectangle.
			frame.window.begin(GL.GL_LINES);
				frame.window.vertex(locationX, locationY, 0);
				frame.window.vertex(locationX + scaledWidth, locationY, 0);
				
				frame.window.vertex(locationX + scaledWidth, locationY, 0);
				frame.window.vertex(locationX + scaledWidth, locationY + scaledHeight, 0);
				
				frame.window.vertex(locationX + scaledWidth, locationY + scaledHeight, 0);
				frame.window.vertex(locationX, locationY + scaledHeight, 0);
				
				frame.window.vertex(locationX, locationY + scaledHeight, 0);
				frame.window.vertex(locationX, locationY, 0);
			frame.window.end();
		}
		// Leaves the window color at white for whatever draws next.
		frame.window.color(1, 1, 1, 1);
	}

/*
-----------------------------------------------------------------------------------------

	URL implementation for buttons

-----------------------------------------------------------------------------------------
*/

	private boolean hasUrl;
	private String url;

	/**
	 * Also stores the frame's client controller in the static field that actionHandler2 uses.
	 */
	public void setURL(String url) {
		hasUrl = true;
		this.url = url;
		clientController = frame.getClientController();
	}
	
	/**
	 * Only ACTION_RELEASED on a button with a URL sends the URL to the client's status line.
	 */
	private DmglActionHandler actionHandler2 =
		new DmglActionHandler() {
			public void processAction(int actionID, Object control) {
				if (hasUrl) {
					if (actionID == DmglButton.ACTION_RELEASED) {
						clientController.setStatusLine(url, true);
					}
				}
			}
		};

	protected void fireAction(int actionID, Object control) {
		// The URL handler runs before the normal listeners and is skipped while the frame is
		// muted; super.fireAction runs in every case.
		if (hasUrl && !frame.isMuted()) {
			actionHandler2.processAction(actionID, control);
		}
		super.fireAction(actionID, control);
	}


}
