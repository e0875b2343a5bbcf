/*
 * Turns raw keyboard and mouse events from the native window into game actions. Each key code is
 * stepped through the key map state table to get an action code, offered to the renderer config,
 * then to a GUI binding registered for that action, and finally to the built-in player movement,
 * combat, camera and debug handlers. Held keys and unconsumed mouse buttons are tracked in queues
 * so flushQueuedInput can synthesize their releases later. Mouse motion is measured against a
 * remembered position that is reset to the canvas centre after each move, and becomes a rotation
 * delta for the player or a GUI target. Enabled movement actions dereference the player and
 * locale, so setPlayer and setLocale must be called before those actions arrive.
 */
package muse.renderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import muse.client.ClientCallbacks;
import muse.client.ClientMessage;
import muse.client.ClientUiController;
import muse.client.MessageCodes;
import muse.client.MuseClientServer;
import muse.client.protocol.ProtocolCodes;
import muse.entity.Entity;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.jni.dmgl.DmglKeys;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.MouseButtonListener;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.FileNames;
import muse.util.GuiKeyHandler;
import muse.util.InputEvent;
import muse.util.IntList;
import muse.util.Log;
import muse.util.MathConstants;
import muse.util.TimeKeeper;

/**
 * Registers itself with the window as a mouse button listener, but first offers each button event
 * to its own listener list before mapping it to actions.
 */
public class InputManager implements DmglKeys, MathConstants, MouseButtonListener, MessageCodes, ClientCallbacks
{

	/**
	 * Consulted in order by mousePressed and mouseReleased; the first listener that returns true
	 * consumes the event and stops all further handling here.
	 */
	private final List mouseListeners = new ArrayList(2);

	private PlayerMind		    player;

	private LocaleBody		    locale;

	private Renderer3   	    client;

	private DmglWindow          window;

	private Renderer2   	    config;

	private ClientUiController  commandSender;

	/**
	 * Gates every action in the first switch of handleKeyAction; while false, only the second
	 * switch (actions 100, 211 and 217) can run.
	 */
	private boolean				enabled				= false;

	// FLAG VARIABLES
	private boolean				auxKeyHeld			= false;

	// Movement vars
	private boolean				leftTurnHeld		= false;

	/**
	 * The held flags are edge latches: auto-repeated key-down events start a motion only once, and
	 * a release only undoes a motion this class started.
	 */
	private boolean				rightTurnHeld		= false;

	private boolean				forwardHeld			= false;

	private boolean				backwardHeld		= false;

	private boolean				strafeLeftHeld		= false;

	private boolean				strafeRightHeld		= false;

	private boolean				jumpHeld			= false;

	/**
	 * When true, pollMouseMotion treats the pointer as relative and onMouseMove re-centres it
	 * after every move.
	 */
	private boolean				mouseGrabbed		= false;

	private boolean				mouseMoved;

	/**
	 * The last known or re-centred pointer position; onMouseMove measures deltas from it, and
	 * centerMouse resets it to the canvas centre.
	 */
	private int					lastMouse[]			= new int[2];

	private boolean				mouseMoveEnabled	= false;

	/**
	 * Absolute pointer position handed to the GUI binding when the mouse is not grabbed.
	 */
	private float				mousePos[]			= new float[2];

	// FLAG VARIABLES
	private boolean				primaryDebugToggle	= true;					// default
																			// on

	private boolean				secondaryDebugToggle	= false;

	private int					controlMode			= 0;

	// MOVEMENT
	private float				playerPos[];

	private float				playerRot[];

	/**
	 * Per-call displacement of the debug camera, added to playerPos by applyMovement and set by
	 * actions 400 to 408.
	 */
	private float				moveVelocity[];

	private float				turnVelocity[];

	/**
	 * Units added to the camera position per applyMovement call while a debug move key is down.
	 */
	private float				moveSpeed			= 20.0f;

	/**
	 * Added to the yaw (playerRot[1], in degrees) per applyMovement call while a debug turn key is
	 * down.
	 */
	private float				turnSpeed			= 4.0f;

	// TURNING
	private float				turnForce[]			= new float[3];

	/**
	 * Reused output array: index 0 carries the vertical delta and index 1 the horizontal delta,
	 * both divided by the render scale.
	 */
	private float				mouseDelta[]		= new float[3];

	// JUMPING
	private float				jumpForce[]			= new float[3];

	private byte				animationLevel;

	private byte				animationMode;

	// WALKING AND RUNNING
	public final static float	FORWARD_FORCE[]		= { 0.0f, 0.0f, 200.0f };

	/**
	 * Used as the drive force when reversing and as the brake force when forward is released while
	 * driving.
	 */
	private float				BACKWARD_FORCE[]	= { 0.0f, 0.0f, -200.0f };

	private float				savedPitch;

	private float				savedYaw;

	private boolean				runByDefault		= true;

	/**
	 * Restored to runByDefault by resetMovement; decides whether RUN or WALK resumes after
	 * crouching.
	 */
	private boolean				runToggle			= runByDefault;

	// STRAFING
	private boolean				strafeTurnMode		= false;

	// IMPULSES
	private static final byte	DIR_FORWARD			= 0x0;

	private static final byte	DIR_BACKWARD		= 0x1;

	// TURN_ANGLES
	private byte				turnLeftAngle		= -20;

	/**
	 * Magnitude written into turnForce[1]; a turn press applies one sign and the matching release
	 * applies the opposite sign, so the two cancel.
	 */
	private byte				turnAngle			= 90;

	// ZOOM

	private float				zoomFactor			= 1.0f;

	/**
	 * Default 1.5 is what setSensitivity(0.25f) would produce.
	 */
	private float				mouseSensitivity	= 1.5f;

	private int					counter				= 0;

	/**
	 * When true, every key and mouse-button code is printed and also shown as an on-screen
	 * message.
	 */
	private boolean				debugKeys			= false;

	/**
	 * Key presses reach the player controls only while this is true; releases pass regardless, so
	 * held motions can still be stopped.
	 */
	private boolean				suppressed			= false;

	private StateTable			keyMap;

	/**
	 * A single binding for action 214, which receives mouse movement; it is kept apart from the
	 * indexed bindings vector.
	 */
	private Binding				guiBinding			= new Binding();

	/**
	 * Indexed directly by action code; the initial capacity is not its size, so getBinding grows
	 * the size on first access to a high index.
	 */
	private Vector				bindings			= new Vector(1200);

	/**
	 * When set, it sees mapped keys before the key map, and arrow keys are also sent through the
	 * mapped path instead of the raw one.
	 */
	private GuiKeyHandler		guiHandler			= null;

	/**
	 * Set by a press of action 1015 and consumed by a later press of action 1016, which together
	 * toggle wizardMode.
	 */
	private boolean				wizardComboA;

	private boolean				wizardComboB;

	private boolean				wizardMode;

	/**
	 * Codes of keys currently down on the unflagged path, so flushQueuedInput can replay their
	 * releases.
	 */
	private IntList				keyQueue			= new IntList();

	/**
	 * Mouse buttons pressed without a listener consuming them, removed again on release.
	 */
	private IntList				buttonQueue			= new IntList();

	/**
	 * Package-private; needs a client whose window is already available, since the window is
	 * fetched and this instance registered on it here.
	 */
	InputManager(Renderer3 client, float[] playerPos, float[] playerRot, Renderer2 config,
			ClientUiController commandSender)
	{
		this.client = client;
		window = this.client.getWindow();
		this.config = config;
		this.playerPos = playerPos;
		this.playerRot = playerRot;
		this.commandSender = commandSender;
		moveVelocity = new float[3];
		turnVelocity = new float[3];
		window.addMouseButtonListener(this);

		// A key map file on disk overrides the bundled default
		InputStream stream = null;
		try
		{
			File file = new File(this.config.getKeyboardMapPath());
			// A readable file at the configured path takes priority; otherwise the same path is
			// looked up on the classpath.
			if (file.exists())
			{
				stream = new FileInputStream(file);
				Log.logInfoTagged("browser", "Loading CUSTOM keyboardMap.txt - " + this.config.getKeyboardMapPath());
			}
			else
			{
				stream = getClass().getClassLoader().getResourceAsStream(this.config.getKeyboardMapPath());
				Log.logInfoTagged("browser", "Loading DEFAULT keyboardMap.txt - " + this.config.getKeyboardMapPath());
			}
		}
		catch (Exception e)
		{
			// The return does not skip the finally block, so keyMap is still built from the
			// fallback stream.
			stream = getClass().getClassLoader().getResourceAsStream(this.config.getKeyboardMapPath());
			Log.logInfoTagged("browser", "Loading DEFAULT keyboardMap.txt - " + this.config.getKeyboardMapPath());
			return;
		}
		finally
		{
			// Runs on every path; getResourceAsStream returns null when no resource exists at that
			// path, so the stream handed over can be null.
			keyMap = new StateTable(stream);
		}
	}

	public StateTable getKeyMap()
	{
		return keyMap;
	}

	/**
	 * Handles at most one queued key per call; -1 from the window means nothing is pending.
	 */
	void processPendingKey()
	{
		int code;
		if ((code = window.getKey()) != -1)
		{
			handleKey(code);
		}
	}

	/**
	 * Discards every pending key without handling it, so none of the discarded presses or releases
	 * reach any handler.
	 */
	final void drainKeys()
	{
		while (window.getKey() != -1)
		{
		}
	}

	/**
	 * Replays a release for every tracked key and mouse button, so held motions stop when input is
	 * taken away from the game.
	 */
	public void flushQueuedInput()
	{
		while (!keyQueue.isEmpty())
		{
			int code = keyQueue.removeAndGet(0);
			// Setting bit 31 makes the code negative, which handleKey reads as a release; for
			// example 97 | 0x80000000 is negative and masks back to 97.
			handleKey(code | 0x80000000);
		}

		while (!buttonQueue.isEmpty())
		{
			int button = buttonQueue.removeAndGet(0);
			window.mouseReleased(0, 0, button); // Screen positions don't matter here
		}
	}

	/**
	 * Negative codes are releases whose key sits in the low 16 bits; codes with bit 30 set are
	 * treated as flagged keys.
	 */
	void handleKey(int keyCode)
	{

		boolean isDown = true;

		if (keyCode < 0)
		{
			keyCode &= 0x0000ffff;
			isDown = false;
			keyQueue.remove(keyCode);
		}
		else if ((keyCode & 0x40000000) <= 0)
		{
			keyQueue.add(keyCode);
		}

		if (debugKeys)
		{
			DebugLog.printLine("Keycode: " + keyCode + " (0x" + Integer.toHexString(keyCode));
			config.showMessage("Keycode: " + keyCode + " (0x" + Integer.toHexString(keyCode), false);
		}

		// Flagged keys, and arrow keys while no GUI handler is set, skip the
		// key map and are dispatched raw.
		if ((keyCode & 0x40000000) <= 0 && (guiHandler != null || (keyCode != 273 & keyCode != 274
                & keyCode != 276 & keyCode != 275)))
		{

			if (guiHandler != null)
			{
				// A GUI handler that accepts the key stops it before the key map is stepped, so
				// the map's state does not advance for that key.
				if (guiHandler.guiKey(keyCode, isDown) == true) { return; }
			}

			// Stepping the map can depend on earlier keys and on whether this is a press or
			// release, so every mapped event must pass through here in order.
			int action = keyMap.step(keyCode, isDown);
			// The config gets first refusal; local handling runs only when it reports the key as
			// not handled.
			boolean alreadyHandled = config.handleKey(keyCode, false, isDown, false, action);

			if (!alreadyHandled)
			{
				handleKeyAction(keyCode, false, isDown, false, action);
			}

		}
		else
		{

			// The raw path reports the press or release with action 0.
			config.handleKey(keyCode, true, isDown, false, 0);
		}

	}

	/**
	 * Mouse buttons arrive here as pseudo key codes 350 to 354 and follow the same
	 * map-then-config-then-local path as keys, marked as fake mouse input. The pointer position is
	 * read before dispatch, and the binding at action 220 is notified of every button event
	 * afterwards, whether or not an earlier stage handled it.
	 */
	private void handleMouseButtonKey(int keyAction, boolean isDown)
	{
		int mouseXPosition = window.getMouseXPosition();
		int mouseYPosition = window.getMouseYPosition();

		if (debugKeys)
		{
			DebugLog.printLine("Keycode: " + keyAction + " (0x" + Integer.toHexString(keyAction) + ")");
			config.showMessage("Keycode: " + keyAction + " (0x" + Integer.toHexString(keyAction) + ")", false);
		}

		int action = keyMap.step(keyAction, isDown);
		boolean alreadyHandled = config.handleKey(keyAction, false, isDown, true, action);

		if (!alreadyHandled)
		{
			handleKeyAction(keyAction, false, isDown, true, action);
		}

		// Binding that receives all mouse button events
		Binding binding = getBinding(220, false);
		if (binding != null)
		{
			if (binding.target != null) binding.target.guiMouseButtons(keyAction, // Action
																	// code
																isDown, // State
																mouseXPosition, // Mouse
																// X
																mouseYPosition); // Mouse
																				// Y
		}

	}

	/**
	 * Adding a listener that is already present does nothing, so each listener is called at most
	 * once per event.
	 */
	public final void addMouseButtonListener(MouseButtonListener listener)
	{
		if (!mouseListeners.contains(listener))
		{
			mouseListeners.add(listener);
		}
	}

	public final void removeMouseButtonListener(MouseButtonListener listener)
	{
		mouseListeners.remove(listener);
	}

	/**
	 * Returns true only when a binding exists for the action and has a target; a negative action
	 * or an unbound slot yields false.
	 */
	private boolean dispatchGuiAction(int action, boolean isDown)
	{
		Binding bind = getBinding(action, false);
		if (bind != null)
		{
			if (bind.target != null)
			{
				bind.target.guiAction(action, isDown);
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs two switches: the first holds player, camera and debug controls and needs enabled; the
	 * second holds actions that run whether or not input is enabled. A GUI binding on the action
	 * takes it before either switch, and the method then reports false.
	 */
	private boolean handleKeyAction(int keyCode, boolean fakeMod, boolean isDown, boolean isFakeMouse, int action)
	{
		if (dispatchGuiAction(action, isDown)) { return false; }

		// Starts as true so that any matched case counts as handled; only the default case clears
		// it.
		boolean handled = true;

		// Player controls only run while enabled; key presses additionally
		// need the suppressed flag to be set
		if ((suppressed || !isDown) && enabled)
		{
			switch (action)
			{

				// Move Forward Walking
				case 200:

					if (!isDown) // Key released
					{
						// Only undoes a forward motion this class started, so a stray release does
						// nothing.
						if (forwardHeld)
						{
							if (!player.isDriving())
								locale.moveForward(player, false);
							else
							{
								// Apply Brakes only if there is acceleration
								if (player.getPhysicsParams().accelVector[2] != 0)
								{
									locale.applyForce(player, BACKWARD_FORCE, (byte) 2);
								}
							}

							forwardHeld = false;
						}
					}

					else
					// Key pressed
					{
						if (!forwardHeld)
						{
							if (!player.isDriving())
								locale.moveForward(player, isDown);
							else
								locale.applyForce(player, FORWARD_FORCE, (byte) 2);

							forwardHeld = true;
							// Pressing forward cancels the backward latch, so a later backward
							// release will not stop the new forward motion.
							backwardHeld = false;
						}
					}
					break;

				// Jump
				case 207:
					// A jump needs floor height 0 and no crouch, and jumpHeld blocks repeats until
					// the key is released.
					if (isDown && player.getFloorHeight() == 0 && !player.isCrouched())
					{
						if (!jumpHeld)
						{
							player.doJump();
							jumpHeld = true;
						}
					}
					if (!isDown)
					{
						jumpHeld = false;
					}

					break;

				// Move Player Backward
				case 201:

					if (!isDown) // Key released
					{
						if (backwardHeld)
						{
							if (!player.isDriving())
								locale.moveBackward(player, isDown);
							else
							{
								// Apply Brakes only if there is acceleration
								if (player.getPhysicsParams().accelVector[2] != 0)
								{
									locale.applyForce(player, FORWARD_FORCE, (byte) 2);
								}
							}
							backwardHeld = false;
						}
					}
					else
					// Key pressed
					{
						if (!backwardHeld)
						{
							if (!player.isDriving())
								locale.moveBackward(player, isDown);
							else
								locale.applyForce(player, BACKWARD_FORCE, (byte) 2);

							backwardHeld = true;
							forwardHeld = false;
						}
					}
					break;

				// Turn Player Right
				case 203:

					if (!isDown)
					{
						if (rightTurnHeld)
						{
							rightTurnHeld = false;
							if (!strafeTurnMode)
							{
								if (player.isRotating())
								{
									// Cancels the rotation started on press: with turnAngle 90,
									// the press applied -90 and this applies +90, but only if the
									// player is still rotating.
									turnForce[1] = turnAngle;
									locale.applyRotation(player, turnForce);
								}
							}
							else
							{
								// In strafe-turn mode the turn key strafes instead, with 101 as
								// the right direction and 100 as the left.
								locale.moveStraffe(player, isDown, 101);
							}
						}
					}
					else
					{
						if (!rightTurnHeld)
						{
							if (!strafeTurnMode)
							{
								turnForce[1] = -turnAngle;
								locale.applyRotation(player, turnForce);
								rightTurnHeld = true;
							}
							else
							{
								player.getPhysicsParams();
								locale.moveStraffe(player, true, 101);
								rightTurnHeld = true;
							}
						}
					}
					break;

				// Turn Player Left
				case 202:

					if (isDown)
					{
						if (!leftTurnHeld)
						{
							if (strafeTurnMode)
							{
								player.getPhysicsParams();
								locale.moveStraffe(player, true, 100);
								leftTurnHeld = true;
							}
							else
							{
								// Left turn mirrors right turn: press applies +turnAngle and
								// release applies -turnAngle.
								turnForce[1] = turnAngle;
								locale.applyRotation(player, turnForce);
								leftTurnHeld = true;
							}
						}
					}
					else
					{
						if (leftTurnHeld)
						{
							leftTurnHeld = false;
							if (!strafeTurnMode)
							{
								if (player.isRotating())
								{
									turnForce[1] = -turnAngle;
									locale.applyRotation(player, turnForce);
								}
							}
							else
							{
								locale.moveStraffe(player, isDown, 100);
							}
						}
					}
					break;

				// Move Player Strafe Left
				case 205:

					if (!isDown) // Key released
					{
						if (strafeLeftHeld)
						{
							if (!player.isDriving())
								locale.moveStraffe(player, isDown, 100);
							else
								locale.applyTurn(player, 0.0f, 100);
							strafeLeftHeld = false;
						}
					}
					else
					// Key pressed
					{
						if (!strafeLeftHeld)
						{
							if (!player.isDriving())
								locale.moveStraffe(player, isDown, 100);
							else
								locale.applyTurn(player, 1.0f, 100);

							strafeLeftHeld = true;
							strafeRightHeld = false;
						}
					}
					break;

				// Move Player Strafe Right
				case 206:

					if (!isDown) // Key released
					{
						if (strafeRightHeld)
						{
							if (!player.isDriving())
								locale.moveStraffe(player, isDown, 101);
							else
								locale.applyTurn(player, 0.0f, 101);
							strafeRightHeld = false;
						}
					}
					else
					// Key pressed
					{
						if (!strafeRightHeld)
						{
							if (!player.isDriving())
								locale.moveStraffe(player, isDown, 101);
							else
								locale.applyTurn(player, 1.0f, 101);

							strafeRightHeld = true;
							strafeLeftHeld = false;
						}
					}
					break;

				// Special Move
				case 218:
					if (isDown)
					{
						if (player.isOnSurface() && !player.isCrouched())
							player.doSpecialMove();
					}
					break;

				// Punch
				case 210:
					if (isDown)
					{
						if (player.isOnSurface() && !player.isCrouched())
							player.doPunch();
					}
					break;

				// Examine target (debug)
				case 213:
					if (MuseClientServer.isDebugMode() && isDown)
					{
						Entity target = locale.getTarget().getTargetEntity();
						if (target != null)
							client
									.showLoadingText(".ex " + target.getEntityName());
					}
					break;

				// Kick
				case 215:
					if (isDown)
					{
						if (player.isOnSurface() && !player.isCrouched())
							player.doKick();
					}
					break;

				// Move Straffe Mode
				case 216:
					// Flips on both press and release, so starting from false the strafe-turn mode
					// is on only while this key is held.
					strafeTurnMode = !strafeTurnMode;

					if (isDown)
					{
						// A turn already in progress is converted: its rotation is cancelled with
						// the opposite sign and a strafe in the same direction is started; release
						// does the reverse.
						if (leftTurnHeld)
						{
							turnForce[1] = -turnAngle;
							locale.applyRotation(player, turnForce);
							player.getPhysicsParams();
							locale.moveStraffe(player, true, 100);
						}
						if (rightTurnHeld)
						{
							turnForce[1] = turnAngle;
							locale.applyRotation(player, turnForce);
							player.getPhysicsParams();
							locale.moveStraffe(player, true, 101);
						}
					}
					else
					{
						if (leftTurnHeld)
						{
							locale.moveStraffe(player, isDown, 100);
							turnForce[1] = turnAngle;
							locale.applyRotation(player, turnForce);
						}
						if (rightTurnHeld)
						{
							locale.moveStraffe(player, isDown, 101);
							turnForce[1] = -turnAngle;
							locale.applyRotation(player, turnForce);
						}
					}
					break;

				// Camera 1st person view
				case 410:
					if (isDown)
					{
						client.setUsePlayerPov(!client.isPlayerPov());
					}
					break;

				// Debug jump
				case 319:
					if (MuseClientServer.isDebugMode() && isDown)
					{
						jumpForce[0] = 0.0f;
						jumpForce[1] = 500.0f;
						jumpForce[2] = 0.0f;
						locale.applyForce(player, jumpForce, (byte) 21);
						player.setAnimation("JUMP", false, TimeKeeper.getGameTime());
					}

					break;

				// Toggle Run Mode
				case 204:
					// While crouched, the run toggle is refused and the animation is left alone.
					if (player.isCrouched())
					{ return false; }
					else
					{
						// This case flips on every event it receives, press or release, whereas
						// action 309 flips only on press.
						runToggle = !runToggle;
					}

					if (runToggle)
					{
						player.setAnimationState("RUN", TimeKeeper.getGameTime());
					}
					else
					{
						player.setAnimationState("WALK", TimeKeeper.getGameTime());
					}
					break;

				// Toggle Run Mode on key press
				case 309:
					if (player.isCrouched())
					{ return false; }

					if (isDown)
					{
						runToggle = !runToggle;
					}

					if (runToggle)
					{
						player.setAnimationState("RUN", TimeKeeper.getGameTime());
					}
					else
					{
						player.setAnimationState("WALK", TimeKeeper.getGameTime());
					}
					break;

				// Salute
				case 209:
					if (isDown)
					{
						if (player.isOnSurface() && !player.isCrouched() && !player.isInMotion())
							player.setAnimation("SALUTE", true, TimeKeeper.getGameTime());
					}
					break;

				// Move Player Crouch
				case 208:
					if (isDown)
					{
						if (player.isOnSurface())
						{
							player.setAnimationState("CROUCH", TimeKeeper.getGameTime());
							// Re-issues the held forward or backward move after the animation
							// state changes.
							if (forwardHeld)
							{
								locale.moveForward(player, true);
							}
							else if (backwardHeld)
							{
								locale.moveBackward(player, true);
							}
						}
					}

					else // resume whatever locomotion we had before you
							// crouched
					{
						// Releasing crouch restores RUN or WALK from runToggle and re-issues any
						// held move.
						if (runToggle)
						{
							player.setAnimationState("RUN", TimeKeeper.getGameTime());
						}
						else
						{
							player.setAnimationState("WALK", TimeKeeper.getGameTime());
						}

						if (forwardHeld)
						{
							locale.moveForward(player, true);
						}
						else if (backwardHeld)
						{
							locale.moveBackward(player, true);
						}
					}
					break;

				case 400:
					if (isDown && MuseClientServer.isDebugMode() && player != null)
					{
						// Switches to view slot 1, or back to the previous slot if slot 1 is
						// already the target.
						int otherSlot = client.getTargetViewMode() == 1 ? client.getPreviousViewMode()
								: 1;
						selectSlot(otherSlot, false);

						// Stops any debug camera drift before the camera is moved onto the player.
						moveVelocity[0] = 0.0f;
						moveVelocity[1] = 0.0f;
						moveVelocity[2] = 0.0f;
						turnVelocity[0] = 0.0f;
						turnVelocity[1] = 0.0f;
						turnVelocity[2] = 0.0f;

						// Move the camera to the player's eye
						float pos[] = new float[3];
						player.getPosition(pos);

						// The camera sits at the player's position raised by the eye level, keeps
						// the player's yaw, and has pitch and roll zeroed.
						playerPos[0] = pos[0];
						playerPos[1] = pos[1] + player.getEyeLevel();
						playerPos[2] = pos[2];

						pos = new float[3];
						player.getRotation(pos);
						playerRot[0] = 0.0f;
						playerRot[1] = pos[1];
						playerRot[2] = 0.0f;
					}

					break;

				// DEBUG KEYBOARD MOVEMENT!! (0.017453292f converts degrees to radians)
				case 401:
				case 402:
					if (isDown)
					{
						if (action == 401)
						{
							// Yaw is in degrees; with yaw 0 and moveSpeed 20, action 401 gives x 0
							// and z -20, and with yaw 90 it gives x 20 and z about 0.
							moveVelocity[0] = moveSpeed
									* (float) Math.sin(playerRot[1] * 0.017453292f);
							moveVelocity[2] = -moveSpeed
									* (float) Math.cos(playerRot[1] * 0.017453292f);
						}
						else
						{
							moveVelocity[0] = -moveSpeed
									* (float) Math.sin(playerRot[1] * 0.017453292f);
							moveVelocity[2] = moveSpeed
									* (float) Math.cos(playerRot[1] * 0.017453292f);
						}
					}
					else
					{
						// Releasing any debug move key clears all three axes, not just the one it
						// set.
						moveVelocity[0] = 0.0f;
						moveVelocity[1] = 0.0f;
						moveVelocity[2] = 0.0f;
					}
					break;

				case 403:
				case 404:
					if (isDown)
					{
						if (action == 403)
						{
							// Action 403 turns by -turnSpeed (yaw -4 degrees per applyMovement
							// call), action 404 by +turnSpeed.
							turnVelocity[1] = -turnSpeed;
						}
						else
						{
							turnVelocity[1] = turnSpeed;
						}
					}
					else
					{
						turnVelocity[0] = 0.0f;
						turnVelocity[1] = 0.0f;
						turnVelocity[2] = 0.0f;
					}
					break;

				case 405:
				case 406:
					if (isDown)
					{
						if (action == 405)
						{
							moveVelocity[1] = moveSpeed;
						}
						else
						{
							moveVelocity[1] = -moveSpeed;
						}
					}
					else
					{
						moveVelocity[0] = 0.0f;
						moveVelocity[1] = 0.0f;
						moveVelocity[2] = 0.0f;
					}
					break;

				// Sideways movement (1.5707964f is a quarter turn)
				case 407:
				case 408:
					if (isDown)
					{
						if (action == 407)
						{
							// Subtracting a quarter turn gives the perpendicular direction: with
							// yaw 0 and pitch 0, action 407 gives x -20 and z 0; pitch adds a term
							// to z.
							moveVelocity[0] = moveSpeed
									* (float) Math.sin(playerRot[1] * 0.017453292f
											- 1.5707964f);
							moveVelocity[2] = -moveSpeed
									* (float) Math.cos(playerRot[1] * 0.017453292f
											- 1.5707964f)
									+ moveSpeed
									* (float) Math.sin(playerRot[0] * 0.017453292f);
						}
						else
						{
							moveVelocity[0] = -moveSpeed
									* (float) Math.sin(playerRot[1] * 0.017453292f
											- 1.5707964f);
							moveVelocity[2] = moveSpeed
									* (float) Math.cos(playerRot[1] * 0.017453292f
											- 1.5707964f)
									- moveSpeed
									* (float) Math.sin(playerRot[0] * 0.017453292f);
						}
					}
					else
					{
						moveVelocity[0] = 0.0f;
						moveVelocity[1] = 0.0f;
						moveVelocity[2] = 0.0f;
					}
					break;

				// Reset camera
				case 409:
					if (isDown)
					{
						// Puts the debug camera back at a fixed pose with all rotations at zero.
						playerPos[0] = 0.0f;
						playerPos[1] = 100.0f;
						playerPos[2] = -165.0f;
						playerRot[0] = 0.0f;
						playerRot[1] = 0.0f;
						playerRot[2] = 0.0f;
					}

					break;

				case 306:
					if (isDown && MuseClientServer.isDebugMode())
					{
						secondaryDebugToggle = !secondaryDebugToggle;

						client.setSceneFlag(secondaryDebugToggle);
					}
					break;

				// Toggle Debug Overlay
				case 303:
					if (isDown)
					{
						client.toggleStats();
					}
					break;

				// DEBUG MODE
				case 308:
					if (isDown && MuseClientServer.isDebugMode())
					{
						debugKeys = !debugKeys;
					}
					break;

				case 302:
					if (isDown && MuseClientServer.isDebugMode())
					{
						primaryDebugToggle = !primaryDebugToggle;

						client.setFlag2(primaryDebugToggle);
					}
					break;

				// ChangeSlot
				case 300:
					if (isDown)
					{
						// Leaves hand-to-hand mode if active; otherwise a slot count of 1 does
						// nothing, 3 selects slot 2, and any other count selects slot 3.
						if (player.inH2Hmode())
						{
							player.activateH2Hmode(false, true, true);
						}
						else
						{
							if (getSlotCount() == 1)
							{
								// nothing to switch to
							}
							else if (getSlotCount() == 3)
							{
								selectSlot(2, true);
							}
							else
							{
								selectSlot(3, true);
							}
						}
					}
					break;

				case 305:
					if (isDown && MuseClientServer.isDebugMode())
					{
						client.inventoryOpen = !client.inventoryOpen;
					}
					break;

				// Wizard mode
				case 1015:
					if (isDown)
					{
						wizardComboA = true;
					}

					break;

				case 1016:
					if (isDown)
					{
						wizardComboB = true;
						// Completes only if action 1015 was pressed earlier; both flags are then
						// cleared so the next toggle needs the pair again.
						if (wizardComboA && wizardComboB)
						{
							wizardComboA = false;
							wizardComboB = false;
							if (!wizardMode)
							{
								commandSender.showLoadingText(".setwizard "
										+ player.getEntityID() + " true");
								// In standalone mode the loop blocks this thread until the player
								// reports wizard status, and only then raises health.
								if (Entity.isStandAlone)
								{
									while (true) // busy-wait until wizard status is granted
									{
										if (player.isWizard())
											break;
									}

									commandSender.showLoadingText(".prop "
											+ player.getEntityName() + " set health 99999");
								}
							}
							else
							{
								commandSender.showLoadingText(".prop "
										+ player.getEntityName() + " set health 100");
								commandSender.showLoadingText(".setwizard "
										+ player.getEntityID() + " false");
							}
							wizardMode = !wizardMode;
						}
					}
					break;

				default:
					handled = false;
					break;
			}
		}

		// An action handled by the first switch stops here; otherwise handled is reset and the
		// second switch, which ignores enabled and suppressed, is tried.
		if (handled && enabled) return handled;
		else
			handled = true;

		switch (action)
		{

			case 100:
			{
				// Fires on both press and release, queueing the same message each time.
				ClientMessage outgoing = new ClientMessage(2, 0);
				client.clientServerInstance.getScores().pendTransition(ProtocolCodes.codeBox113, outgoing);
				break;
			}

			// Take screenshot
			case 211:
				// The screenshot is taken on release; the file name comes from the next free
				// numbered snapshot in the working directory, BMP when API 4 or 8 is supported and
				// JPG otherwise.
				if (!isDown)
				{
					File dir = new File("").getAbsoluteFile();

					File f = null;
					if (RenderApi.supportsApi(4)
							|| RenderApi.supportsApi(8))
						f = FileNames.nextNumberedFile(dir, "snapshot", ".bmp");
					else
						f = FileNames.nextNumberedFile(dir, "snapshot", ".jpg");

					window.doScreenShot(f.getName(), 90);

				}

				break;

			case 217:
				// The message prints on press and release, but recording toggles only on release.
				DebugLog.debugPrint("Starting the recording...");
				if (!isDown)
				{
					client.toggleRecording();
				}
				break;

			default:
				handled = false;
		}

		return handled;

	}

	protected void setSuppressed(boolean isSuppressed)
	{
		this.suppressed = isSuppressed;
	}

	protected void setEnabled(boolean isEnabled)
	{
		this.enabled = isEnabled;
	}

	// Advances the debug camera by its velocities
	void applyMovement()
	{
		// MOVEMENT
		playerPos[0] += moveVelocity[0];
		playerPos[1] += moveVelocity[1];
		playerPos[2] += moveVelocity[2];

		// ROTATION
		playerRot[0] += turnVelocity[0];
		playerRot[1] += turnVelocity[1];
		playerRot[2] += turnVelocity[2];
	}

	void setPlayer(PlayerMind model)
	{
		player = model;
	}

	void setLocale(LocaleBody newLocale)
	{
		locale = newLocale;
	}

	/**
	 * onMouseMove skips rotation while the locale is null.
	 */
	void unloadLocale()
	{
		DebugLog.debugPrint("InputManager: unloading locale");
		locale = null;
	}

	/**
	 * These wrappers only forward to the client's view mode getters and setter.
	 */
	private int getActiveSlot()
	{
		return client.getPreviousViewMode();
	}

	private int getSlotCount()
	{
		return client.getEffectiveViewMode();
	}

	private int getSelectedSlot()
	{
		return client.getTargetViewMode();
	}

	private void selectSlot(int method, boolean restore)
	{
		client.setViewMode(method, restore);
	}

	/**
	 * Clears the direction latches without sending any stop command to the locale, so it suits
	 * cases where motion was already stopped elsewhere.
	 */
	void resetMovement()
	{
		auxKeyHeld = false;

		// Booleans
		leftTurnHeld = false;
		rightTurnHeld = false;
		forwardHeld = false;
		backwardHeld = false;
		strafeLeftHeld = false;
		strafeRightHeld = false;
		runToggle = runByDefault;
		if (wizardMode)
		{
			// Re-sends the raised health command so wizard mode survives the reset.
			commandSender.showLoadingText(".prop " + player.getEntityName()
					+ " set health 99999");
		}

	}

	void setMouseGrab( boolean grabbed )
	{
		this.mouseGrabbed = grabbed;
		// Centring on grab makes the first measured delta start from the canvas centre instead of
		// a stale position.
		if( mouseGrabbed ){
			centerMouse();
		}
	}

	void pollMouseMotion()
	{

		if (mouseGrabbed)
		{
			int x = window.getMouseXPosition();
			int y = window.getMouseYPosition();

			// Only a change from the stored position counts as a move; onMouseMove re-centres, so
			// the next change is again measured from the centre.
			if (x != lastMouse[0] || y != lastMouse[1]) onMouseMove(x, y, 0);

		}
		else if (mouseMoveEnabled)
		{

			mousePos[0] = window.getMouseXPosition();
			mousePos[1] = window.getMouseYPosition();

			if (guiBinding.target != null)
			{
				// In absolute mode the GUI target gets the position only when it changes, and only
				// while a target is bound.
				if ((int) mousePos[0] != lastMouse[0] || (int) mousePos[1] != lastMouse[1])
				{
					lastMouse[0] = (int) mousePos[0];
					lastMouse[1] = (int) mousePos[1];
					guiBinding.target.guiMouseMove(214, mousePos);
				}
			}
		}

	}

	/**
	 * Drains every pending mouse button event from the window, returning when it reports -1.
	 */
	void pumpMouseButtons()
	{
		do
		{
                    
			long action = window.getMouseButtonKey();
			if (action == -1) { return; }
			// Negative keys are releases; the key packs x (11 bits),
			// y (11 bits) and the button code
			boolean isDown = true;
			if (action < 0)
			{
				isDown = false;
				action *= -1;
			}
			// For button 1 at (100, 50) the packed key is 4194304 + 102400 + 100 = 4296804, which
			// decodes back to x 100, y 50 and code 1; coordinates must fit in 0 to 2047 to decode
			// correctly.
			int x = (int) (action & 0x07ff);
			int y = (int) ((action >>> 11) & 0x07ff);
			int code = (int) (action >>> 22);
			if (isDown)
			{
				window.mousePressed(x, y, code);
			}
			else
			{
				window.mouseReleased(x, y, code);
			}
		}
		while (true);

	}

	/**
	 * Maps a setting onto 0.5 plus four times the value: 0 gives 0.5, 0.25 gives the default 1.5,
	 * and 1 gives 4.5.
	 */
	protected void setSensitivity(float value)
	{
		mouseSensitivity = (value * 4.0f) + 0.5f;
	}

	public void onMouseMove(int xPos, int yPos, int code)
	{
		// Deltas are previous minus current, so moving right or down gives negative values.
		int xd = lastMouse[0] - xPos;

                int yd = lastMouse[1] - yPos;

		// generate our delta's and generate a consistent angle for all
		// resolutions
		float xMovement = (float) Math.abs(xd) * mouseSensitivity / 10.0f;
		float yMovement = (float) Math.abs(yd) * mouseSensitivity / 10.0f;

		// cap the deltas
		if (yMovement > 90.0f) yMovement = 90.0f;
		if (xMovement > 90.0f) xMovement = 90.0f;

		// When the UI is minimized the vertical sign is the opposite of the normal case, inverting
		// pitch.
		if (!commandSender.isMinimized())
		{
			if (yd < 0) yMovement = -yMovement;
		}
		else
		{
                    

			if (yd > 0){ 
                        
                            yMovement = -yMovement; 
                        
                        
                        }
		}

		if (xd < 0) xMovement = -xMovement;

        // Dividing by the render scale keeps the angle the same at every scale; a scale of 2
        // halves the delta.
        zoomFactor = client.getRenderScale();

		float right = yMovement / zoomFactor;
		float left = xMovement / zoomFactor;


		mouseDelta[0] = right;
		mouseDelta[1] = left;

		// A bound GUI target takes the delta and the player is not rotated.
		if (guiBinding.target != null)
		{
			guiBinding.target.guiMouseMove(214, mouseDelta);
                }
                 else if (client.relativeMouse && !player.isDriving())
		{
			player.isOnSurface();

			if (xPos != 0)
			{
				if (locale != null) locale.applyFixedRotation(player,mouseDelta);
				
			}
			else
			{
				// A move reported at x position 0 gets a quarter of the rotation.
				right = right / 4.0f;
				left = left / 4.0f;
				mouseDelta[0] = right;
				mouseDelta[1] = left;
				if (locale != null) locale.applyFixedRotation(player,mouseDelta);
				
			}
		}

		mouseMoved = true;
		// Re-centring resets lastMouse, so each call measures from the canvas centre.
		centerMouse();

	}

	private void centerMouse()
	{

		// Integer halves, so a canvas 1025 wide is centred at 512.
		int w = window.getCanvasWidth() / 2;
		int h = window.getCanvasHeight() / 2;
		window.setMousePosition(w, h);
		lastMouse[0] = w;
		lastMouse[1] = h;
	}

	public void onMouseWheel(int xPos, int yPos, int count)
	{
	}

	public boolean mousePressed(int xPos, int yPos, int keyCode)
	{
		for (int i = 0; i < mouseListeners.size(); i++)
		{ // scroll through listeners to
			// see if the event was
			// processed
			if (((MouseButtonListener) mouseListeners.get(i)).mousePressed(xPos, yPos, keyCode))
				return true;
		}
		// Queued before mapping so that flushQueuedInput can release it later; codes other than 1,
		// 2, 4, 8 and 16 are queued but map to no action.
		buttonQueue.add(keyCode);

		switch (keyCode)
		{

			case 1:

				handleMouseButtonKey(350, true);
				break;

			case 2:
				handleMouseButtonKey(351, true);
				break;

			case 4:
				handleMouseButtonKey(352, true);
				break;

			case 8:
				handleMouseButtonKey(353, true);
				break;

			case 16:
				handleMouseButtonKey(354, true);
				break;

		}

		// Returns false unless a listener consumed the press.
		return false;
	}

	public boolean mouseReleased(int xPos, int yPos, int keyCode)
	{

		for (int i = 0; i < mouseListeners.size(); i++)
		{ // scroll through listeners to
			// see if the event was
			// processed
			if (((MouseButtonListener) mouseListeners.get(i)).mouseReleased(xPos, yPos, keyCode))
				return true;
		}

		buttonQueue.remove(keyCode);

		switch (keyCode)
		{

			case 1:
				handleMouseButtonKey(350, false);
				break;

			case 2:
				handleMouseButtonKey(351, false);
				break;

			case 4:
				handleMouseButtonKey(352, false);
				break;

			case 8:
				handleMouseButtonKey(353, false);
				break;

			case 16:
				handleMouseButtonKey(354, false);
				break;
		}

		// Unlike mousePressed, reports true whether or not anything acted on the release.
		return true;

	}

	/**
	 * Action 214 binds the single mouse-move target; any other action gets its slot in the vector,
	 * created if needed. Binding fails only when the slot already has a different target, and
	 * rebinding the same target succeeds.
	 */
	public boolean bindAction(InputEvent target, int keyAction)
	{

		if (keyAction == 214)
		{

			if (guiBinding.target != target && guiBinding.target != null) { return false; }
			guiBinding.target = target;
			guiBinding.action = keyAction;

		}
		else
		{

			Binding binding = getBinding(keyAction, true);
			if (binding.target != target) { // If not already bound to this target
				if (binding.target != null)
				{ // If bound to something else
					return false;
				}
			}

			binding.target = target;
			binding.action = keyAction;

		}

		return true;

	}

	/**
	 * Returns null for a negative index. Vector.elementAt throws when the index is at or past the
	 * size, which is 0 at first despite the capacity of 1200; the size then grows to index + 100
	 * with null slots, for example to 450 for index 350. With force, an empty Binding is created
	 * and stored.
	 */
	private Binding getBinding(int index, boolean force)
	{

		if (index < 0) { return null; }

		Binding bind = null;
		try
		{
			bind = (Binding) bindings.elementAt(index);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			DebugLog.debugPrint("InputManager: Ensuring capacity to " + index
					+ "Vector has size: " + bindings.size());
			bindings.setSize(index + 100);
			bind = null;
		}

		if (bind == null && force)
		{
			bind = new Binding();
			bindings.setElementAt(bind, index);
		}
		return bind;

	}

	/**
	 * Returns false only when the action is bound to a different target; an unbound slot or a null
	 * target leaves things as they are and reports true.
	 */
	public boolean unbindAction(InputEvent target, int action)
	{

		if (action == 214)
		{
			if (target != null && guiBinding.target != null)
			{
				// If slot based interface, match by ID as slot bindings may come
				// from different Instances of the same Entity
				if (target instanceof Entity && guiBinding.target instanceof Entity)
				{
					if (((Entity) guiBinding.target).getEntityID() != ((Entity) target)
							.getEntityID()) { return false; }
					guiBinding.target = null;
					guiBinding.action = action;
				}
				else
				{
					if (guiBinding.target != target) { return false; }
					guiBinding.target = null;
					guiBinding.action = action;
				}
			}
		}
		else
		{
			Binding binding = getBinding(action, false);
			if (binding != null && binding.target != null && target != null)
			{
				// If slot based interface, match by ID as slot bindings may come
				// from different Instances of the same Entity
				if (target instanceof Entity && binding.target instanceof Entity)
				{
					if (((Entity) binding.target).getEntityID() != ((Entity) target).getEntityID()) { return false; }
					binding.target = null;
				}
				else
				{
					if (binding.target != target) { return false; }
					binding.target = null;
				}
			}
		}

		return true;
	}

	/**
	 * Also changes routing in handleKey: while a handler is set, arrow keys go through the key map
	 * instead of the raw path.
	 */
	public void setGuiHandler(GuiKeyHandler value)
	{
		guiHandler = value;
	}

	public void setMouseMoveEnabled(boolean enable)
	{
		mouseMoveEnabled = enable;
	}

	/**
	 * A slot in the bindings table; a null target marks it free for bindAction.
	 */
	class Binding
	{
		int keyCode;

		InputEvent target;

		int action;

	}

}
