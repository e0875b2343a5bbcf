/*
 * Shows a prompt panel with an optional password field and an OK button whose two scroll images
 * animate while the button has focus. initialize must run first: it binds the widgets named in the
 * XML layout and captures the animation's width and texture range. setPopup resets the per-use
 * state, sets visibility for the popup type and opens the panel. draw runs each frame and drives
 * the animation. processKey and processAction send enter, escape and button presses to
 * submitPassword or cancelPopup, which close the panel and reply to the UIListener and the
 * password listeners.
 */
package media.prod.kvs.gui;

import java.util.Vector;

import muse.client.ClientController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.entity.UIListener;
import muse.renderer.MediaManager;
import muse.texture.RenderApi;
import muse.util.Color2;
import muse.util.Point4;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglSimpleText;
import muse.util.dmgl.DmglText;
import muse.util.dmgl.DmglWidget;

public class PasswordPopup extends DmglFrame {
	// Constants
	private static final float DEFAULT_FRACTION = 0.25f;
	private static final String ELLIPSIS = "...";
	private static final int MODE_NONE = 0;
	private static final int MODE_DEFAULT = 1;
	private PanelManager popupManager;
	private ClientController clientContext;
	// Fields
	private DmglFrame parentFrame;
	private UIListener listener;
	private int popupId;
	private DmglButton okButton;
	private DmglLabel okLabel;
	private DmglImage background;
	private DmglSimpleText messageText;
	private DmglImage ripUp = null;
	private DmglImage ripDown = null;
	private DmglImage frameImage = null;
	private DmglImage passwordBox = null;
	private DmglText passwordField = null;
	private int initialMode = CANCEL_ONLY;
	private DmglImage okScrollLeft;
	private DmglImage okScrollRight;
	private DmglImage okStatic;
	/**
	* Popup Types
	*/
	public static final int YES_NO = 0;
	/**
	 * Only OK_ONLY makes the OK button visible, and CANCEL_ONLY only changes how enter and escape
	 * behave; AUTO_HIDE makes processKey ignore every key.
	 */
	public static final int OK_CANCEL = 1;
	public static final int OK_ONLY = 2;
	public static final int CANCEL_ONLY = 3;
	public static final int AUTO_HIDE = 4;

    // Actions
	public static final int ACTION_VALUE = 1;
	public static final int ACTION_OK = 2;
	public static final int ACTION_CANCEL = 3;
	public static final int ACTION_YES = 4;
	public static final int ACTION_NO = 5;

	private int popupType;
	private static final String TITLE = "Application Popup";
	private int inputCount;

	private int inputX;
	private int inputY;
	private int textOffset;
	private int maskWidth;
	private int maskHeight;

	private int fieldWidth;
	private int boxOffset;
	private int boxWidth;
	private int boxHeight;
	private int caretIndex;
	private int selectionStart;
	private int clickCount = 0;

	private int hoverState = 0;
	private int pressState = 0;
	private int focusState = 0;
	private int scrollOffset = 0;
	private int dragOffset = 0;
	private int layoutOffset = 0;
	private int trackId;
	private int soundId;

	private boolean visibleFlag = false;
	private boolean enabledFlag = false;
	private boolean noPassword = false;
    private Vector listeners2 = new Vector();

	private static final long NO_TIME = -1;
	/**
	 * Length of one sweep of the OK button's scroll images, in the same units as the time passed
	 * to draw.
	 */
	private static final long LOOP_PERIOD = 10000;
	/**
	 * NO_TIME means the sweep has not started; the first animation update sets it to the frame
	 * time.
	 */
	private long animationStart = NO_TIME;
	private int buttonWidth;
	private float uvStart;
	private float uvEnd;
	/**
	 * Scratch buffer filled by getTextureCoordinates; entries 0 and 2 of the left scroll image are
	 * kept as uvStart and uvEnd.
	 */
	private float[] uvCoords = new float[4];

	// ================================= CONSTRUCTION ================================= //
	
	// Looks up the panel manager and the client context
	public PasswordPopup() {
		// PanelManager must already have its client context, since the prompt and button text are
		// read from it.
		popupManager = PanelManager.getInstance();
		clientContext = popupManager.getClientContext();
	}

	/**
	 * Initialize implementation
	 */
	public void initialize(WidgetLoader widgetLoader) {
		new WidgetLoader();

		// The layout must define every widget looked up below except Ripup and Ripdown; the casts
		// fail on a widget of the wrong type.
		widgetLoader.loadFrame(this, "/gui/PasswordPopupPanel.xml");
		okLabel = (DmglLabel) getWidget("Label Ok");
		messageText = (DmglSimpleText) getWidget("Message");
		okButton = (DmglButton) getWidget("button_custom_Ok");
		okScrollLeft = (DmglImage) getWidget("button_ok_scroll_01");
		okScrollRight = (DmglImage) getWidget("button_ok_scroll_02");
		okStatic = (DmglImage) getWidget("button_ok_static");

		passwordBox = (DmglImage) getWidget("password_box");
		passwordField = (DmglText) getWidget("password");
		passwordField.setCaretColor(new Color2(0.1f, 0.1f, 0.1f, 1.f));
		// Input is capped at 15 characters.
		passwordField.setMaxLength(15);
		passwordField.setText("");
		passwordField.showCaret(true);
		
		background = (DmglImage) getWidget("Background");

		okLabel.setText(clientContext.getGui().getMessage("POPUP_OK"));
				
		if (getWidget("Ripup") != null) {
			ripUp = (DmglImage) getWidget("Ripup");
		}
		if (getWidget("Ripdown") != null) {
			ripDown = (DmglImage) getWidget("Ripdown");
		}
		//Animation constants
		buttonWidth = okScrollLeft.getScaledWidth();
		okScrollLeft.getTextureCoordinates(uvCoords);
		uvStart = uvCoords[0];
		uvEnd = uvCoords[2];
		
		alignWidget(okScrollLeft);
		alignWidget(okScrollRight);
		
	}

	/**
	 * Adds a listener that is told when the popup is confirmed
	 */
    public void addPasswordPopupListener(PasswordPopupListener l) {
        // Listeners are kept in insertion order and are all called on each submit.
        listeners2.add(l);
    }

	/**
	 * Sets up the popup and opens the panel
	 */
	public void setPopup(UIListener listener, int popupId, boolean noPassword, String promptKey, String key,
			int popupType, boolean isLimitedInput, boolean focusFirst, int maxChars) {
		// Clears the state of an earlier use so a reused popup starts fresh.
		clickCount = 0;
		hoverState = 0;
		pressState = 0;
		focusState = 0;
		scrollOffset = 0;
		dragOffset = 0;
		layoutOffset = 0;

		// Every OK visual starts hidden; only OK_ONLY turns the button back on below, so other
		// types are closed by keys alone.
		okLabel.setVisible(false);
		okScrollLeft.setVisible(false);
		okScrollRight.setVisible(false);
		okStatic.setVisible(false);
		okButton.setActive(false);
		okButton.setVisible(false);

		messageText.setText(clientContext.getGui().getMessage(promptKey));

		passwordBox.setVisible(true);
		passwordField.setVisible(true);
		passwordField.setActive(true);
		this.noPassword = noPassword;
		// With no password the field is hidden and inactive, and submitPassword hands the
		// listeners null.
		if(noPassword) {
			passwordBox.setVisible(false);
			passwordField.setVisible(false);
			passwordField.setActive(false);
		}

		this.listener = listener;
		this.popupId = popupId;
		this.popupType = popupType;
		switch (popupType) {
		case OK_ONLY:
			okButton.setActive(true);
			okButton.setVisible(true);
			okStatic.setVisible(true);
			okLabel.setVisible(true);
			break;
		}
		layoutOffset = fieldWidth;
		int typedCount = 0;
		// The panel is opened only after all widgets are configured.
		popupManager.openPanel(this);
	}

	/**
	 * Paint implementation Called by the frame
	 */
	public void draw(long updateTime) {
		
		if ( isSuspended() ) {
		    return;
		}
		window.enable(3042);
		
		// Background and rips are drawn first; updateAnimation must run before the scroll images
		// are drawn so this frame's sizes and texture ranges apply.
		background.draw();
		
		if (ripUp != null) {
			ripUp.draw();
		}
		if (ripDown != null) {
			ripDown.draw();
		}

		updateAnimation(updateTime);

		okButton.draw();

		okScrollLeft.draw();
		okScrollRight.draw();
		okStatic.draw();

		okLabel.draw();
		messageText.draw();
		passwordField.showCaret(true);
		passwordBox.draw();
		// The field is updated before it is drawn.
		passwordField.update(updateTime);
		passwordField.draw();
	}

	/**
	 * Called when the ok button or enter is pushed. Closes the panel and passes the password to the listeners
	 */
	private void submitPassword() {
		// The panel closes before any reply. Only YES_NO (true), OK_CANCEL (true, with the typed
		// text) and OK_ONLY get a UIListener reply, but password listeners are told for every type.
		// The field is cleared only after they have read it.
		popupManager.closePanel(this);
		if (listener != null) {
			
			switch (popupType) {
			    case PasswordPopup.YES_NO:
				    listener.replyYesNo(popupId, true);
				    break;
			    case PasswordPopup.OK_CANCEL:
				    listener.replyString(popupId, true, passwordField.getText());
				    break;
			    case PasswordPopup.OK_ONLY:
				    listener.replyOk(popupId);
				    break;
			}
		}
		//Tell passwordListeners
		for(int i=0; i<listeners2.size(); i++) {
			if(noPassword) {
				((PasswordPopupListener)listeners2.get(i)).doPasswordPopupOk(null);
		    } else {
				((PasswordPopupListener)listeners2.get(i)).doPasswordPopupOk(passwordField.getText());
		    }
		}
		//Reset password after submitting
		passwordField.setText("");
	}

	/**
	 * Closes the popup without passing on the password
	 */
	private void cancelPopup() {
		// Only YES_NO (false), CANCEL_ONLY and OK_CANCEL (false, with empty text) get a reply.
		// Password listeners are not called here.
		popupManager.closePanel(this);
		if (listener != null) {
			switch (popupType) {
			case PasswordPopup.YES_NO:
				listener.replyYesNo(popupId, false);
				break;
			case PasswordPopup.CANCEL_ONLY:
			case PasswordPopup.OK_CANCEL:
				listener.replyString(popupId, false, "");
				break;
			}
		}
	}

	/**
	 * Process Action Implementation. Handles presses of the ok button and switches the ok button images.
	 */
	public void processAction(int eventAction, Object source) {
		// Only button events are handled; event 0 submits only when it comes from okButton, and
		// events 3 and 2 change which OK images are shown.
		if (source instanceof DmglButton) {
			DmglButton button = (DmglButton) source;
			switch (eventAction) {
			case 0:
				if (button == okButton)
					submitPassword();
				break;
			case 3:
				hideOkStatic(button);
				break;
			case 2:
				showOkScroll(button);
				break;
			}
		}
	}

	/**
	 * Processes key actions: enter and escape close the popup, and every key is passed on to the password field.
	 */
	public void processKey(int keyAction) {
		// AUTO_HIDE ignores all keys, so nothing reaches the password field either.
		if (popupType == AUTO_HIDE) {
			return;
		}

		if (keyAction < 0) {
			return;
		}
		// A key with bit 0x40000000 set skips the enter and escape handling but is still passed to
		// the field; for example 13 submits, while 13 with that bit set only reaches the field.
		if ((keyAction & 0x40000000) == 0) {
			switch (keyAction) {
			//Enter///////////////////////////////////////////////////////
			case 13:
				// Enter cancels a CANCEL_ONLY popup and submits every other type.
				if (popupType == CANCEL_ONLY) {
					cancelPopup();
					break;
				} else {
					submitPassword();
				}
				break;
			//Escape//////////////////////////////////////////////////////
			case 27:
				// Escape submits an OK_ONLY popup and cancels every other type.
				if (popupType == OK_ONLY) {
					submitPassword();
					break;
				} else {
					cancelPopup();
				}
			    break;
			default:
				break;
			}
		}
		// Runs even after enter or escape closed the panel; by then submitPassword has already
		// read and cleared the text.
		passwordField.processKey(keyAction);
	}

	/**
	 * Sets the sound id.
	 */
	public void setSound(String fileName) {
		MediaManager mediaManager = popupManager.getClientContext().getRenderSettings();
		// playSound treats -1 as no sound loaded.
		soundId = mediaManager.loadSoundWithType(fileName, (byte) 1, true);
	}

	/**
	 * Plays the sound.
	 */
	public void playSound() {
		if (soundId != -1) {
			forwardAction(soundId);
		}
	}

	/**
	 * Hides the static ok image
	 */
	private void hideOkStatic(DmglButton button) {
		if (button == okButton) {
			okStatic.setVisible(false);
		}

	}

	/**
	 * swaps out the buttons so only the static one is showing
	 */
	private void showOkScroll(DmglButton button) {
		if (button == okButton) {
			// The next frame shows the scroll images again while the button is focused and active,
			// because animateButtons makes both visible.
			okStatic.setVisible(true);
			okScrollLeft.setVisible(false);
			okScrollRight.setVisible(false);
		}

	}

	private void updateAnimation(long updateTime) {
		if (animationStart == NO_TIME) {
			animationStart = updateTime;
		}
		// Moves the start forward by whole periods so the elapsed time stays within one period;
		// with start 0 and time 25000 the start becomes 20000 and the mark is 0.5.
		while (((updateTime - animationStart) > LOOP_PERIOD)) {
			animationStart += LOOP_PERIOD;
		}
		float mark = (updateTime - animationStart) / (LOOP_PERIOD * 1.0f);
		// Outside focus the scroll images keep the size and texture range of the last animated
		// frame.
		if (okButton.isFocused() && okButton.isActive()) {
			animateButtons(0, mark);
		} 
	}

	/**
	 * Animates the scrolling images of the ok button
	 */
	private void animateButtons(int button, float fade) {
		// Only button 0 is known; any other index throws.
		switch (button) {
		case 0:
			DmglImage left = okScrollLeft;
			DmglImage right = okScrollRight;
			
			int totalWidth = buttonWidth;
			int scrollHeight = left.getScaledHeight();
			
			// Example: buttonWidth 100 and fade 0.25 give leftWidth 25 and rightWidth 75.
			int leftWidth = Math.round((totalWidth * fade));
			int rightWidth = totalWidth - leftWidth;
			
			left.setVisible(true);
			right.setVisible(true);
			
			left.setForeground(1, 1, 1, 1);
			left.setBackground(1, 1, 1, 1);
			right.setForeground(1, 1, 1, 1);
			right.setBackground(1, 1, 1, 1);			 
			
			// Example: uvStart 0, uvEnd 1 and fade 0.25 give leftUVWidth 0.25, rightUVX 0.75 and
			// rightUVWidth 0.75, so the left image shows the last quarter of the texture and the
			// right image the first three quarters, and the seam moves as fade grows.
			float leftUVWidth = uvEnd * fade;
			float rightUVX = uvStart + (uvEnd - leftUVWidth);
			float rightUVWidth = uvEnd - leftUVWidth;
			
			short rollX;
			if (RenderApi.supportsApi(1)) {
				rollX = 0;
			} else {
				rollX = 1;
			}
			
			left.setSize(leftWidth, scrollHeight);
			right.setSize(rightWidth, scrollHeight - 1);
			// The right image starts one unit inside the left one's right edge and is one unit
			// shorter.
			right.setLocation(left.getLocX() + leftWidth - 1, left.getLocY(), left.getLocZ());

			left.getTextureCoordinates(uvCoords);
			left.setTextureCoordinates(rightUVX, uvCoords[1], leftUVWidth, uvCoords[3]);
			right.getTextureCoordinates(uvCoords);
			right.setTextureCoordinates(uvCoords[0], uvCoords[1], rightUVWidth, uvCoords[3]);
			break;
		default:
			throw new IllegalStateException("Unknown button");
		}
	}

	/**
	 * Centers a widget that has no alignment yet, keeping its location
	 */
	private void alignWidget(DmglWidget target) {
		// Widgets whose alignment is already nonzero are left alone; the location is read and
		// written back unchanged after the alignment becomes 1.
		if (target.getAlignment() == 0) {
			target.setAlignment((byte) 1);
			Point4 location = target.getLocation();
			target.setLocation(location.x, location.y, location.z);
		}
	}
}
