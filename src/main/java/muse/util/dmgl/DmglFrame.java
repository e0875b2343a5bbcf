/*
 * Holds a frame's widgets in a list ordered by descending locationZ and drives them: draw updates
 * every widget and draws the visible ones in list order, isOverWidget hit-tests them, and
 * dispatchKeyboard passes keys to the one widget holding keyboard focus. A frame starts suspended,
 * so it draws nothing, reports no hits and drops keys until suspend(false) is called; suspend also
 * pauses the mouse manager and notifies each registered DmglFrameListener. activateExclusive and
 * restoreWidgets work as a pair: the first deactivates the other interactive widgets and remembers
 * them, and the second reactivates them. beginOverlay and endOverlay bracket pixel-space 2D
 * drawing by pushing and popping the projection matrix.
 */
package muse.util.dmgl;

import java.util.Vector;

import muse.client.ClientController;
import muse.jni.dmgl.DmglKeys;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.renderer.FontRenderer;
import muse.renderer.MediaManager;
import muse.renderer.Renderer3;
import muse.renderer.TextureManager;
import muse.util.Clock;
import muse.util.Log;

public class DmglFrame implements DmglActionHandler, DmglKeys {
	/**
	 * Leaves window, textures and fonts unset; initialize(Renderer3, MediaManager) must be called
	 * before drawing.
	 */
	public DmglFrame() {
		mouseManager = new DmglMouseManager(this);
	}

	/**
	 * Delegates to the window/texture constructor with the renderer's window and texture manager,
	 * then keeps the renderer itself as renderSurface.
	 */
	public DmglFrame(Renderer3 renderer, FontRenderer fontRenderer, MediaManager mediaManager) {
		this(renderer.getWindow(), renderer.textureManager, fontRenderer, mediaManager);
		this.renderSurface = renderer;
	}

	/**
	 * Reaches the controller through mediaManager, so a constructor or initialize call must have
	 * set it; the cast assumes the client object is a ClientController.
	 */
	public ClientController getClientController() {
		return (ClientController) mediaManager.client.getClient();
	}

	public DmglFrame(DmglWindow window, TextureManager textureManager, FontRenderer fontRenderer, MediaManager mediaManager) {
		this.fontRenderer = fontRenderer;
		this.mediaManager = mediaManager;
		this.window = window;
		this.textureManager = textureManager;
		mouseManager = new DmglMouseManager(this);
	}

	/**
	 * Leaves mediaManager null, so forwardAction and getClientController need it supplied some
	 * other way.
	 */
	public DmglFrame(Renderer3 renderer, FontRenderer fontRenderer) {
		this.fontRenderer = fontRenderer;
		renderSurface = renderer;
		this.window = renderSurface.getWindow();
		this.textureManager = renderSurface.textureManager;
		mouseManager = new DmglMouseManager(this);
	}

	/**
	 * Leaves both renderSurface and mediaManager null; the argument order differs from the
	 * four-argument constructor, with the font renderer before the texture manager.
	 */
	public DmglFrame(DmglWindow window, FontRenderer fontRenderer,
			TextureManager textureManager) {
		this.fontRenderer = fontRenderer;
		this.window = window;
		this.textureManager = textureManager;
		mouseManager = new DmglMouseManager(this);
	}

	/**
	 * Takes every dependency from the renderer, including its font renderer, and replaces the
	 * mouse manager with a fresh one bound to this frame; this completes a frame built with the
	 * no-argument constructor.
	 */
	public void initialize(Renderer3 renderer, MediaManager mediaManager) {
		renderSurface = renderer;
		window = renderSurface.getWindow();
		textureManager = renderSurface.textureManager;
		fontRenderer = renderSurface.getFontRenderer();
		mouseManager = new DmglMouseManager(this);
		this.mediaManager = mediaManager;
	}

	public void displayed() {
		Log.logDebug("DmglFrame: displayed called on " + name);
	}

	/**
	 * Sets the shared static whiteBind that images and graphs bind for a plain fill; whiteBind
	 * stays -1 until some frame calls this.
	 */
	public void initialize() {
		whiteBind = TextureManager.getWhiteTextureId();
	}

	/**
	 * Pauses or resumes the whole frame: while suspended, draw, isOverWidget and dispatchKeyboard
	 * return early. Listeners are notified in the order they were added.
	 */
	public void suspend(boolean enabled) {
		suspended = enabled;
		mouseManager.suspend(suspended);

		for (int i = 0; i < listeners.size(); i++) {
			((DmglFrameListener) listeners.elementAt(i)).frameSuspended(this,
					suspended);
		}
	}

	public void hidden() {
	}

	/**
	 * Shares the mouse manager's suspend flag with suspend(boolean), so whichever of the two is
	 * called last decides whether mouse input is paused.
	 */
	public void suspendMouse(boolean enabled) {
		mouseSuspended = enabled;
		mouseManager.suspend(mouseSuspended);
	}

	public void mute(boolean enabled) {
		muted = enabled;
	}

	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * Gives one widget exclusive activity and always returns true. Widgets that are already
	 * inactive are not recorded, so restoreWidgets later reactivates only the ones this call
	 * turned off.
	 */
	protected boolean activateExclusive(DmglWidget widget) {
		if (deactivatedWidgets == null) {
			deactivatedWidgets = new Vector(10, 5);
		}

		DmglWidget basicWidget;

		// Deactivate every other active widget, except animated images, images, labels and backgrounds,
		// remembering them so that restoreWidgets can reactivate them.
		for (int i = 0; i < widgets.size(); i++) {
			basicWidget = (DmglWidget) widgets.elementAt(i);

			if ((basicWidget.getWidgetType() != DmglWidget.ANIMATED_IMAGE)
					&& (basicWidget.getWidgetType() != DmglWidget.IMAGE)
					&& (basicWidget.getWidgetType() != DmglWidget.LABEL)
					&& (basicWidget.getWidgetType() != DmglWidget.BACKGROUND)) {
				if (basicWidget.isActive()) {
					basicWidget.setActive(false);
					deactivatedWidgets.addElement(basicWidget);
				}
			}
		}

		// Activated after the loop, so the widget ends up active even if it was among those just
		// turned off.
		widget.setActive(true);

		return true;
	}

	/**
	 * Reactivates the recorded widgets and empties the record, so a second call reactivates
	 * nothing, then deactivates the given widget. Because the widget is deactivated last, it ends
	 * inactive even if it had been recorded.
	 */
	protected void restoreWidgets(DmglWidget widget) {
		for (int i = 0; i < deactivatedWidgets.size(); i++) {
			((DmglWidget) deactivatedWidgets.elementAt(i)).setActive(true);
		}

		deactivatedWidgets.clear();

		widget.setActive(false);
	}

	public boolean isMuted() {
		return muted;
	}

	/**
	 * Checks widgets in list order and stops at the first visible one containing the point;
	 * invisible widgets never count.
	 */
	public boolean isOverWidget(int x, int y) {
		if (suspended) {
			return false;
		}

		DmglWidget widget;

		for (int i = 0; i < widgets.size(); i++) {
			widget = (DmglWidget) widgets.elementAt(i);

			if (widget.isVisible() && widget.contains(x, y)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Passes the current Clock.now() value on as the dt argument.
	 */
	public void draw() {
		draw(Clock.now());
	}

	/**
	 * Updates every widget, visible or not, so animations advance while hidden; only visible ones
	 * are drawn. Because add keeps the list by descending locationZ, a widget with a higher
	 * locationZ is drawn before one with a lower value.
	 */
	public void draw(long dt) {
		if (suspended) {
			return;
		}

		DmglWidget widget;

		for (int i = 0; i < widgets.size(); i++) {
			widget = (DmglWidget) widgets.elementAt(i);
			widget.update(dt);

			if (widget.isVisible()) {
				widget.draw();
			}
		}
	}

	/**
	 * Must be followed by endOverlay, which pops the projection matrix pushed here. Sets a pixel
	 * projection the size of the canvas with y rising from the bottom, turns depth testing off,
	 * and sets the alpha blend function without enabling blending itself.
	 */
	protected void beginOverlay() {
		window.matrixMode(GL.GL_PROJECTION);
		window.pushMatrix();
		window.loadIdentity();

		window.ortho(0, window.getCanvasWidth(), 0, window
				.getCanvasHeight(), -1000, 1000);
		window.disable(GL.GL_DEPTH_TEST);
		window.texEnv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
		window.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Restores the projection saved by beginOverlay and leaves the matrix mode at modelview; depth
	 * testing is turned back on and blending off, whatever their state was before the overlay.
	 */
	protected void endOverlay() {
		window.popMatrix();
		window.matrixMode(GL.GL_MODELVIEW);

		window.enable(GL.GL_DEPTH_TEST);
		window.disable(GL.GL_BLEND);
	}

	/**
	 * Inserts before the first widget with a smaller locationZ, so widgets with equal depths keep
	 * their insertion order. Example: depths [5, 3] plus a widget at 4 give [5, 4, 3]; a further
	 * widget at 5 goes after the existing 5. Null entries are skipped while searching.
	 */
	public void add(DmglWidget widget) {
		boolean placed = false;
		DmglWidget zWidget;

		// Keep the list ordered by descending depth.
		for (int i = 0; (i < widgets.size()) && !placed; i++) {
			zWidget = (DmglWidget) widgets.elementAt(i);

			if (zWidget == null)
				continue;

			if (zWidget.locationZ < widget.locationZ) {
				widgets.insertElementAt(widget, i);
				placed = true;
			}
		}

		if (!placed) {
			widgets.addElement(widget);
		}
	}

	public boolean contains(DmglWidget widget) {
		return widgets.contains(widget);
	}

	/**
	 * Only shows or hides the system cursor; the mouse manager is not touched.
	 */
	public void setMouseDrawing(boolean enabled) {
		if (enabled) {
			window.showCursor();
		} else {
			window.hideCursor();
		}
	}

	public void remove(DmglWidget widget) {
		widgets.removeElement(widget);
	}

	public void removeAll() {
		if (!widgets.isEmpty()) {
			widgets.clear();
		}
	}

	/**
	 * The previous consumer loses focus only when the consumer changes, while the current one is
	 * told it has focus on every call, even a repeat. Passing null clears focus.
	 */
	public void setKeyboardConsumer(DmglWidget consumer) {
		if (consumer != keyboardConsumer) {
			if (keyboardConsumer != null) {
				keyboardConsumer.setKeyboardFocus(false);
			}

			keyboardConsumer = consumer;
		}

		if (keyboardConsumer != null) {
			keyboardConsumer.setKeyboardFocus(true);
		}
	}

	public DmglWidget getKeyboardConsumer() {
		return keyboardConsumer;
	}

	/**
	 * Keys go only to the focused widget; with no consumer, or while suspended, they are dropped.
	 */
	public void dispatchKeyboard(int ch) {
		if (suspended) {
			return;
		}

		if (keyboardConsumer != null) {
			keyboardConsumer.processKey(ch);
		}
	}

	/**
	 * Plays the sound for the action code through the media manager.
	 */
	protected void forwardAction(int actionCode) {
		mediaManager.playSound2(actionCode);
	}

	/**
	 * Forwards the resize to every widget, including invisible ones.
	 */
	public void resized() {
		for (int i = 0; i < widgets.size(); i++) {
			((DmglWidget) widgets.elementAt(i)).resized();
		}
	}

	public void repaint() {
		draw();
	}

	public void reset() {
	}

	public void processAction(int actionType, Object source) {
	}

	public void processKey(int ch) {
	}

	public String getName() {
		return name;
	}

	public void setName(String s) {
		name = s;
	}

	/**
	 * Returns the first widget whose name equals nameS; an unknown name throws a RuntimeException
	 * whose message lists every current widget name.
	 */
	public DmglWidget getWidget(String nameS) {
		DmglWidget widget;

		for (int i = 0; i < widgets.size(); i++) {
			widget = (DmglWidget) widgets.elementAt(i);

			if (widget.getName().equals(nameS)) {
				return widget;
			}
		}

		throw new RuntimeException("Widget name ( " + nameS
				+ " )  not recognized by the panel.\n"
				+ "Valid list of widget name is: ( " + widgetNameList()
				+ " ) ");
	}

	/**
	 * Builds the list for that message, e.g. "ok,cancel" for two widgets, or "EMPTY" when the
	 * frame has none.
	 */
	private String widgetNameList() {
		String names = "";

		DmglWidget widget;

		if (widgets.size() == 0) {
			names = "EMPTY";
		} else {
			for (int i = 0; i < widgets.size(); i++) {
				widget = (DmglWidget) widgets.elementAt(i);

				names += widget.getName();
				if (i < (widgets.size() - 1))
					names += ",";
			}
		}

		return names;
	}

	/**
	 * Ignores a listener that is already registered, so each listener is notified once per suspend
	 * call.
	 */
	public void addDmglFrameListener(DmglFrameListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeDmglFrameListener(DmglFrameListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Clears the caller's vector, then copies the widgets into it in draw order; a null vector is
	 * ignored.
	 */
	public void getWidgets(Vector wlist) {
		if (wlist != null) {
			wlist.clear();

			for (int i = 0; i < widgets.size(); i++) {
				wlist.add(widgets.get(i));
			}
		}
	}

	/**
	 * Static, so shared by every frame; -1 until initialize() runs.
	 */
	public static int whiteBind = -1;

	protected Renderer3 renderSurface;

	protected DmglWindow window;

	protected TextureManager textureManager;

	protected DmglMouseManager mouseManager;

	protected FontRenderer fontRenderer;

	protected MediaManager mediaManager = null;

	protected String name;

	/**
	 * Kept in descending locationZ order by add; draw and hit-testing walk it from index 0 up.
	 */
	protected Vector widgets = new Vector();

	/**
	 * Widgets turned off by activateExclusive, waiting for restoreWidgets.
	 */
	private Vector deactivatedWidgets = new Vector();

	/**
	 * Frames start suspended, so nothing is drawn until suspend(false) is called.
	 */
	protected boolean suspended = true;

	private boolean mouseSuspended = true;

	private boolean muted = true;

	/**
	 * Widget that receives dispatchKeyboard keys; set it through setKeyboardConsumer so the focus
	 * flags stay consistent.
	 */
	public DmglWidget keyboardConsumer = null;

	private Vector listeners = new Vector();
}
