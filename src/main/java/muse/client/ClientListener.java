/*
 * Text-mode client user interface that implements several UI interfaces at once, turning the few
 * calls that matter into lines of text and leaving most others as empty methods or fixed return
 * values. The constructor builds the skin manager on its own thread, a state controller and a
 * RendererLoop, registers that loop with the client and registers this object for state changes.
 * Text output goes to the loop's printLine, except prompts and game-over notices, which go to
 * standard output. Typed input reaches showLoadingText: a line starting with '.' becomes a console
 * command and any other line is sent through the client's player mind.
 */
package muse.client;

import muse.client.protocol.ProtocolCodes;
import muse.client.ClientScriptController;
import muse.client.view.test.MindController;
import muse.client.view.test.RendererLoop;
import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.entity.UIListener;
import muse.jni.dmgl.DmglWindow;
import muse.util.character.SkinCore;
import muse.util.character.SkinManager;

/** A basic text client that takes commands from the command line and shows messages through its display handler.
*/

public class ClientListener implements ClientUiController, ClientInterface, muse.util.StateListener, ClientCallbacks
{
	// command line processing
	private MuseClientServer client = null;
	/**
	 * Receives typed lines that began with '.', with the dot removed, from showLoadingText.
	 */
	private ManageCommands consoleCommands = null;
	/**
	 * Set only through setLocale, which casts to LocaleBody, and returned unchanged by getLocale.
	 */
	private LocaleBody locale = null;
	/**
	 * Built with a null first argument and exposed only through getRenderSettings, the one
	 * renderer-related getter here that returns a non-null object.
	 */
	private muse.renderer.MediaManager renderer;
	/**
	 * Prints all text output, is registered as a listener on the client, and is the Runnable
	 * handed out by getRendererLoop.
	 */
	private RendererLoop displayHandler;
	private MindController stateHandler;
	/**
	 * Starts false and becomes true only in resetView; no shown method sets it back.
	 */
	private boolean displayReady = false;
	private SkinManager skinManager;
	/**
	 * Holds the mind given to setPlayerMind; showLoadingText reads the client's player mind
	 * instead of this field.
	 */
	private PlayerMind playerMind = null;

	/**
	 * Construction order matters: the state controller must exist before the RendererLoop, which
	 * takes it as an argument, and the loop must exist before it is registered with the client.
	 */
	ClientListener( MuseClientServer mcs)
	{
		client = mcs;

		renderer = new muse.renderer.MediaManager(null,client);
		consoleCommands = new ManageCommands( client, this );
		skinManager = new SkinManager( ResourceBroker.getInstance() );
		// The skin manager runs on its own thread, started before the state and display handlers
		// are built.
		new Thread( skinManager ).start();

		stateHandler  = new MindController( client, this );
		displayHandler = new RendererLoop( client, this, stateHandler );

		// Hooks the display loop into the client so it gets the client's notifications.
		client.addListener( displayHandler );
		// Registers this object with the client's score holder so handleStateTransition is called
		// on state changes.
		client.getScores().registerListener( this, muse.util.ShortConstants.ONE_BOXED, muse.util.ShortConstants.ONE_BOXED );
	}


	// StateListener:

	public void handleStateTransition(Short newState, Short oldState, Object optionalData)	{
		// The Short is unboxed for the switch, so a null newState throws NullPointerException.
		switch( newState ){
		// On state 86 the only action is to queue a transition with codeBox87, and nothing is
		// logged; every other state is logged using the names from getStateName.
		case 86:
			client.getScores().pendTransition( ProtocolCodes.codeBox87, null );
			break;
		default:
			muse.util.DebugLog.debugPrint("STATE: from "+client.getScores().getStateName(oldState)+" to "+client.getScores().getStateName(newState));
			break;
		}
	}
	/**
	 * Class name, '@' and the hash code in hex, such as "muse.client.ClientListener@1f2a3b".
	 */
	public String listenerName(){ return this.getClass().getName()+'@'+Integer.toHexString(hashCode()); }

	/**
	 * No screen in text mode; like the empty methods around it, this returns a fixed value and has
	 * no effect.
	 */
	public ResourceBroker getScreen(){ return null; }
	public void refreshScreen() { }
	public void refreshPanels() { }
	public void refreshEntityPanel(int bodyStyle,Entity renderedObject) { }
	public void showInfo(){}
	/**
	 * Info and error text both go to the display loop as one line; warnings are dropped.
	 */
	public void showInfo(String data) { displayHandler.printLine(data); }
	/**
	 * Entity name and title are joined by " : ", e.g. "Guard : Captain".
	 */
	public void setEntityTitle(Entity entity, String title) { displayHandler.printLine(entity.getEntityName()+" : "+title); }
	/**
	 * Message and percentage are joined with a space and a '%', so "Loading" at 40 prints "Loading
	 * 40%".
	 */
	public void showProgress(String message, int percentComplete) { displayHandler.printLine(message+" "+percentComplete+"%"); }
	public void showHelp(String data){}
	public void showError(String data) { displayHandler.printLine(data); }
	public void showWarning(String data) { }
	
	/**
	 * Only the resource key is printed; messageValues are ignored and nothing is looked up.
	 */
	public void showFormattedMessage(String resourceKey, Object[] messageValues) { displayHandler.printLine(resourceKey); }
	public void showEntityMessage(Entity entity, String message) { displayHandler.printLine(entity.getEntityName()+" : "+message); }
	public void showDialogMessage(String name, String message) { displayHandler.printLine(name+" : "+message); }

	/**
	 * Two steps through the display loop: load the named skin core, then build that core's default
	 * skin and apply it to the entity.
	 */
	public void applyDefaultSkin(Entity entity, String skinName)
	{
		SkinCore core = displayHandler.loadSkinCore(skinName);
		displayHandler.loadSkin(entity, core.createDefaultSkin());
	}

	/**
	 * Enabling output means switching on the display loop's debug overlay.
	 */
	public void setOutputEnabled(boolean enabled) { displayHandler.setDebugOverlay(enabled); }

	/**
	 * Prompts of every overload bypass the display loop and go to standard output with a
	 * "DISPLAY_PROMPT: " prefix.
	 */
	public void showPrompt(String message, int type){ System.out.println("DISPLAY_PROMPT: "+message); }
	public void showPrompt(String message, boolean expired, boolean done){ System.out.println("DISPLAY_PROMPT: "+message); }
	public void showPrompt(String message, boolean expired, boolean done, float scale){ System.out.println("DISPLAY_PROMPT: "+message); }
	public void showGameOver(String message, int type){ System.out.println("GAME OVER: "+message); }

	/**
	 * Dialogs are not shown and the listener is never called back.
	 */
	public void showDialog (UIListener listener,int dialogId,String title,String resourceKey){ return; }
	public void showOptionDialog(UIListener listener,int dialogId,String title,String resourceKey){ return; }
	public void showInputDialog(UIListener listener, int referenceID, String message, String optionalPassword, String title){}
	public void showConfirmDialog(UIListener listener, String message, boolean defaultValue){}
	public void showConfirmDialog(UIListener listener, String message, boolean defaultValue, int dialogId){}
	public void setWindowVisibility(boolean visible,boolean centered) { }

	public void setTimer(long flags, boolean enable) { }
	public void setStatusFlag(int flag, boolean state) { }

	public void setBackdrop(int drawingId) { }

	public void setShadows(boolean shadows) { }
	public void setSoundEnabled(boolean enabled) { }
	public void setTagsVisible(boolean buildTag) { }
	public void setSoundMuted(boolean enabled) { }

	public void setAnimationEnabled(boolean enabled) { }
	public void setColorMap(int pid,int[] colors) { }
	public void focusEntity(Entity entity) { }
	public void setBrightness(float brightness) { }
	public void setContrast(float contrast) { }

	public void onShow() { }
	
	public void openPanel(int pid,boolean on,TerrainSource terrain) { }
	public void setInputBlocked(boolean blocked) { }
	public void setDebugMode(boolean enabled) { }
	public void setEntryScreenDuration(int entryScreenDuration) { }
	
	public void setFontSize(int size) { }
	public void setHudVisible(boolean showHUD) { }
	public void setPanelMode(boolean enabled, byte mode) { }
	
	public void setLanguage(int languageIndex) { }
	/**
	 * Any Locale that is not a LocaleBody causes ClassCastException here.
	 */
	public void setLocale(Locale locale) { this.locale = (LocaleBody)locale; }
	public LocaleBody getLocale(){ return locale; } 
	public boolean isReady(){ return displayHandler.isReady(); }
	/**
	 * Despite the name, this is where typed input arrives. Example: " .info time " is trimmed to
	 * ".info time" and "info time" is submitted as a console command, while "hello" is sent as a
	 * message through the client's player mind, or dropped if the client has no mind.
	 */
	public void showLoadingText(String status) {
		String command = status.trim();
		// Logs the untrimmed text.
		muse.util.DebugLog.debugPrint("Got input: "+status);
		// This check has to come before charAt(0), which throws on an empty string.
		if(command.equals("")) return;
		if(command.charAt(0)=='.')
		{
			command = command.substring( 1 );
			consoleCommands.submitCommand(command);
		}
		else if( client.getPlayerMind()!= null ) client.getPlayerMind().sendMessage( command );
	}

	public void setCameraPosition(float[] loc,float[] rot) { }
	public void setCursorVisible(boolean cursorExists) { }

	public void setZoomLevel(int zoomLevel){}
	public void setMouseEnabled(boolean enabled) { }
	public void setKeyboardEnabled(boolean enabled) { }
	
	public void clearScreen() { }
	public void setSubtitle(String name) { }

	public void loadLayout() { }
	public void loadCurrentLayout(){}
	public void saveLayout() { }
	public void saveCurrentLayout(){}
	public void hideAllPanels() { }
	
	public void flushRenderQueue() { }
	public void activate() { }
	
	public void showNotice(String message, long duration, Object[] values) { }

	/**
	 * Every command string is treated as known.
	 */
	public boolean isKnownCommand(String command){return true;}

	public void showMessage(String name, String text){}

	// Accessors
	public String getMessageText(int pid)	{return null;	}
	public DmglWindow getWindow() {return null;	}
	public muse.renderer.EffectRenderer getRenderer(){ return null;	}
	public muse.renderer.Renderer2 getEffectsManager(){ return null;	}
	/**
	 * Returns this object's field, which may differ from the client's player mind.
	 */
	public PlayerMind getPlayerMind() { return playerMind;	}
	/**
	 * Stores the mind, binds it to the client and copies its entity ID into client.playerEID; a
	 * null mind is stored and then throws NullPointerException.
	 */
	public void setPlayerMind( PlayerMind mind) { this.playerMind = mind; playerMind.setClientServer( client ); client.playerEID = playerMind.getEntityID();	}
	public void attachPlayerMind( PlayerMind mind) { setPlayerMind(mind); }
	public ClientScriptController getGui() {return null;	}
	/**
	 * Always "en".
	 */
	public String getCurrentScreenName(){ return "en";}

	public muse.renderer.RenderState getCamera(){ return null; }
	public muse.renderer.ParticleManager getParticleManager(){ return null; }
	/**
	 * Connection and visibility are always reported as true.
	 */
	public boolean isConnected(){return true;}
	public boolean isVisible(){return true;}
	/**
	 * The player panel is this object itself.
	 */
	public ClientInterface getPlayerPanel() {return this;}
	public muse.client.panel.PanelManager getLoginPanel(){ return null;}
	public muse.renderer.MediaManager getRenderSettings(){ return renderer;	}
	public SkinManager getSkinManager(){ return skinManager;	}
	public boolean isInventoryOpen(){ return false; }
	/**
	 * Full screen is reported as whatever client.hasStartTransition returns.
	 */
	public boolean isFullscreen(){ return client.hasStartTransition(); }
	public boolean isWindowFocused(){ return false; }
	public float getZoom() {return 0;	}
	public boolean isLoaded() {return false;	}
	/**
	 * Progress is always 15 and setProgress ignores its argument.
	 */
	public double getProgress(){ return 15; }
	public void setProgress(double p){ }

	public void setGridVisible(boolean loadingNextLocale) {}
	public void addListener(UIListener listener, String interest, boolean activate) {}
	public void addListenerWithPriority(UIListener listener, String interest, boolean activate, int priority) {}
	public void setPanelTab(String killerName, int cause) {}
	public void hideChat() {}
	public void closeAllWindows() {}
	public void updateDisplay() {}
	/**
	 * The only effect of a view reset is marking the display as ready.
	 */
	public void resetView() { displayReady = true; }
	/**
	 * A text client has no renderer; the main thread runs getRendererLoop instead.
	 */
	public muse.renderer.Renderer3 getRenderer3() { return null; }
	/**
	 * The main thread runs this loop in place of a renderer.
	 */
	public Runnable getRendererLoop() { return displayHandler; }
	public boolean isDisplayReady() { return displayReady; }
	public void setUpdateEnabled(boolean enabled) {}
	public void setVisible(boolean visible) {}
	public boolean isSkinLoaded() { return false; }
	public muse.renderer.ParticleManager getCamera2() { return null; }
	public void setTitle2(String str) {}
	public void setLoadingVisible(boolean turnOn) {}
	public void setHudVisible2(boolean turnOn) {}
	public void setUserPreference(String prop, String val) {}
	public void setKeyboardEnabled2(boolean value) {}
	public boolean isLoading() { return false; }
	public void setCameraPosition(float[] pos) {}
	public boolean isTriggerAllowed() { return true; }
	public void setTriggerRepeat(boolean flag) {}
	public boolean isH2hUiVisible() { return false; }
	public void setH2hUiVisible(boolean flag) {}
	public boolean isSelectionMode() { return false; }
	public void setSelectionMode(boolean flag) {}
	public void setActiveCamera(Entity camera) {}
	public void setWidescreen(boolean flag) {}
	public void setPictureSource(Entity camera) {}
	public void getViewport(int[] viewport) {}
	public void setAutoRun(boolean enabled) {}

	/**
	 * Numeric queries return 0 here and in the next two methods, while the port and
	 * integer-setting lookups return -1.
	 */
	public int getEntityValue(String skinName,boolean forceFullDisplayList, Entity entity) { return 0; }
	public int getIntSetting(String code, int defaultValue)	{		return 0;	}

	public int getSelectionIndex(int pid)	{		return 0;	}
	public int lookupServerPort(String skinName, boolean forceFullDisplayList)	{		return -1;	}
	public int parseIntSetting(String name) { return -1; }
	/**
	 * Text lookups report nothing found: false or null.
	 */
	public boolean hasLocalizedText(String action){ return false;}
	public String lookupText(String text, boolean forceFilter) { return null; }
	public boolean checkOption(String text, boolean forceFilter) { return false; }
	
	public void setBuildInfo(float[] buildInfo, short[] offsetIndex) { }
	public void playSound(String fileName, int type) { }
	
	public void showNotice(String search){}
	public void setMenuEnabled(boolean value){}

	public void setTitle(String title){}
	public void setCaption(String title){}
	public void setSelection(int[] selectedIds){}
	public void setState(short state){}
	public void setStatusValue(float value, String title){}
	public void setStatusLine(String url, boolean autoMinimize){}

	public void showOptionDialog(String title, String message){}
	public void showEntityInfo(Entity entity){}
	public void selectEntity(Entity entity){}
	public void removeEntity(Entity entity){}
	public void stopAnimations(){}
	public void setCameraTarget(float[] target){}
	public void showLocalizedMessage(String keyName, Object[] props, float timeout){}
	public void setPaused(boolean paused){}
	/**
	 * Authentication, window checks and dialog or window open attempts all return false.
	 */
	public boolean isAuthenticated(){return false;}
	public boolean hasWindow(muse.util.InputEvent handler){return false;}
	public boolean closeWindow(muse.util.InputEvent handler){return false;}
	public boolean canOpenDialog(muse.util.GuiKeyHandler handler){return false;}
	public boolean tryOpenDialog(muse.util.GuiKeyHandler handler){return false;}
	public boolean canOpenWindow(muse.util.InputEvent handler, int priority){return false;}
	public boolean tryOpenWindow(muse.util.InputEvent handler, int priority){return false;}
	public void renderFrame(float[] color, long duration, boolean pulsate, boolean fadeIn) { }

	public void setRecordingEnabled(boolean status) { }
	public void setSplashVisible(boolean visible){}
	public void setChatEnabled(boolean enabled){}
	public void setStatusVisible(boolean visible){}
	public void setMapVisible(boolean visible){}
	public void setToolbarVisible(boolean visible){}

	public boolean isMinimized(){return false;}
	/**
	 * Never reported as logged in.
	 */
	public boolean isLoggedIn(){ return false; }

	public void showChat(){}
	public void applyTheme(WorldListener listener){}
	public void applyConfig(String[] fileList, WorldListener listener){}
	
	/**
	 * Returns null, while formatName and formatMessage below return an empty string, so callers
	 * get different empty results.
	 */
	public String getLocalizedText( String message ){ return null; }

	public String formatName( String name ) { return ""; }
	public String formatMessage( String msgNameAndTemplate, Object[] msgArgs ) { return ""; }

}
