/*
 * Exposes the client-side operations that shared script files call, turning each script request
 * into calls on the UI controller, the login panel manager with its renderer and GUI panel, the
 * system interface, and the bound locale body. setup has to run first: it stores the script
 * manager and controller in inherited fields, picks the player and login panels, loads the
 * localized message bundle and only then runs the inherited initialize. bindWorld has to run
 * before the methods that read the player, the locale or entities, since many of them dereference
 * localeBody, locale or systemInterface without a null check. Registered ClientScript objects sit
 * in a list that logoffScripts walks, and formatTime reuses one shared buffer on every call.
 */
package muse.client;

import java.io.File;
import java.text.MessageFormat;
import java.util.Vector;

import muse.client.panel.PanelManager;
import muse.entity.Entity;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.entity.SystemInterface;
import muse.jni.dmgl.DmglWindow;
import muse.renderer.EffectRenderer;
import muse.renderer.PulseEffect;
import muse.renderer.Shader;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.TextManager;
import muse.util.character.Skin;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglLevelIndicator;
import muse.util.script.ClientScript;
import muse.util.script.ScriptController;
import muse.util.script.ScriptManager;

//===============================================================
/**
 *	This class grants client script access to the controller methods.
 *
 *	NOTE: Be aware of the side effects of using this class!! You need to make sure
 *	each of the methods in here is implemented, but that doesn't mean that all methods
 *	MUST do something. It's pseudo-interface requires each method be implemented, even
 *	if it does nothing. This ensures a common interface between both client and server,
 *	so that the exact same script files can be used without having to recompile them.
 *	However, this DOES allow for bad coding practices in client side scripts that won't
 *	work on the server in some cases. Keep one eye on this when working with scripts.
 *
 */
public class ClientScriptController extends ScriptController
{
	/**
	 * Set only by bindWorld; the player, UI, entity lookup and packet dispatch methods all go
	 * through it, so it stays null until a world is bound.
	 */
	private LocaleBody localeBody;
	/**
	 * The login panel taken from the controller in setup; most GUI, renderer, panel and listener
	 * requests are forwarded to it or to its renderer and guiPanel members.
	 */
	private PanelManager engine;
	/**
	 * ClientScript objects registered through addScript, in insertion order; logoffScripts walks
	 * this list.
	 */
	private Vector scripts = new Vector();
	private static String scriptKey = "clientScript";
	/**
	 * Property section name passed to PropertiesManager when loadMessages reads the metaworld
	 * setting.
	 */
	private final String clientName = "client";
	/**
	 * Read once in loadMessages and then used as the bundle key by getMessage and formatMessage;
	 * it stays null if setup has not run.
	 */
	private String metaworld;
	/**
	 * One buffer shared by every formatTime call; it is emptied at the start of each call and
	 * copied out by toString before returning.
	 */
	private StringBuffer timeBuffer = new StringBuffer();
	
	//- Constants
	//---------
	public static int normalKeyMode = 0, altKeyMode = 1;
	/**
	 * Taken from EffectRenderer.getInstance() when the controller is constructed, so every
	 * controller refers to the same returned instance.
	 */
	public EffectRenderer renderState = EffectRenderer.getInstance();
	
//===============================================================
/**
 *	This initializes the controller from the ScriptManager.
 *
 *	@param		factory			The script manager.
 *	@param		controller		The controller for the world.
 */
 	public void setup( ScriptManager factory, ClientUiController controller )
 	{
 		// The script manager and controller go into inherited fields before loadMessages, because
 		// loadMessages asks the controller for the current screen name.
 		super.scriptManager = factory; 
 		super.controller = controller;
 		// The player panel becomes the inherited uiController; the isScriptRunning, startScript
 		// and window methods below fetch the player panel again from the controller instead of
 		// reading this field.
 		uiController = controller.getPlayerPanel();
 		// Every later engine call uses this login panel, so any method that touches engine needs
 		// setup to have run first.
 		engine = controller.getLoginPanel();
 		// Messages are loaded before super.initialize, so the fatal error text is already set by
 		// the time inherited initialization runs.
 		loadMessages();
 		super.initialize();
 	}//============================================================

//===============================================================
/**
 *	Runs a remote script.
 *
 *	@param		path		The script to run.
 *	@param		durationMS	The value passed on to the remote script control.
 */
 	public void runRemoteScript( String path, int durationMS )
 	{
 		// Forwards both arguments unchanged to the inherited controlRemoteScript; this method adds
 		// no checks of its own.
 		controlRemoteScript( path, durationMS );
 	}//============================================================

//===============================================================
/**
*	Binds the system interface and the locale body.
*
*	@param		host		Reference to the system interface.
*	@param		body		Reference to the locale body.
*/
	public void bindWorld( SystemInterface host, LocaleBody body )
	{	
		// The body is stored twice, as localeBody here and as the inherited locale, because some
		// methods pass locale to systemInterface lookups while others call localeBody directly.
		this.systemInterface = host;
		localeBody = body;
		locale = body;
	}//============================================================

//---------------------------------------------------------------
	protected boolean isServerSide() { return false; }

//---------------------------------------------------------------
	public LocaleBody getLocaleBody() { return localeBody; }
	
//---------------------------------------------------------------
	public void setShaderUVScrollSpeed( String key, float u, float v )
	{
		// An unknown shader key is not an error for the script: it leaves every shader unchanged
		// and only writes a warning naming the key.
		Shader shader = shaderManager.getShader( key );
		if( shader != null ) shader.setUVScrollSpeed( u, v );
		else Log.logWarning( 
			"clientScriptController: setShaderUVScrollSpeed error - There is NO shader by that name: " +key );
	}//============================================================

//---------------------------------------------------------------
	public String getPlayerName()
	{
		// Starts at null, so the method returns null when there is neither a player mind nor a
		// bound locale body.
		String playerName = null;
		
		// The name from the player mind is only a fallback and is used only when no locale body is
		// bound.
		PlayerMind playerMind = controller.getPlayerMind();
		if( playerMind != null ) {
			playerName = playerMind.getEntityName();
		}
		
		// When a locale body is bound, its player name replaces whatever the player mind supplied,
		// even when that value is null.
		if( localeBody != null ) {
			playerName = localeBody.getPlayerName();
		}
		
		return playerName;
	}//============================================================
	
//---------------------------------------------------------------
	public Entity getPlayerEntity()
	{
		// Needs bindWorld to have run; with no locale body bound this call throws a
		// NullPointerException.
		return localeBody.getPlayer();
	}//============================================================

//---------------------------------------------------------------
	public boolean setPlayerAnimation( String anim )
	{
		// The new animation state is stamped with the current world time, and the boolean from the
		// player entity is returned unchanged to the script.
		return localeBody.getPlayer().setAnimationState( anim,
			getWorldTime() );
	}//============================================================

//---------------------------------------------------------------
	public boolean setEntityAnimation( String entityName, String anim )
	{
		// The name is looked up in the inherited locale through the system interface; an unknown
		// name returns false without logging anything.
		Entity entity = systemInterface.getEntityByName( locale, entityName );
		if( entity == null ) return false;
		else return entity.setAnimationState( anim, getWorldTime() );
	}//============================================================
	
//---------------------------------------------------------------
	public void playAnimation( String anim, boolean loop )
	{
		// Both values are written as separate properties on the player entity, the loop flag first
		// and then the animation name.
		systemInterface.setProperty(
			localeBody, getPlayerEntity(), "loop", loop );	
		systemInterface.setProperty(
			localeBody, getPlayerEntity(), "animation", anim );	
	}//============================================================
	
//---------------------------------------------------------------
	public void dispatchOutputPacket()
	{
		// The outgoing CDU is stamped with this client's ID as its originating entity right before
		// dispatch, so the packet built by the script manager always leaves with the local sender
		// filled in.
		scriptManager.getOutputCDU().originatingEntity = localeBody.getClientID();
		localeBody.dispatchCDUPacket( scriptManager.getOutputCDU() );
	}//============================================================

//---------------------------------------------------------------
	public void sendResetCommand()
	{
		// The reset request is sent as the text ".reset" through showLoadingText;
		// sendLogoffCommand uses the same route with ".logoff".
		controller.showLoadingText( ".reset" );
	}//============================================================

//---------------------------------------------------------------
	public void showUI( String ui, long delayMS)
	{
		// Shows the notice through the bound locale body's UI for delayMS, passing null as the
		// third argument.
		localeBody.getUI().showNotice( ui, delayMS, null );
	}//============================================================

//---------------------------------------------------------------
	public void setInputCodes( short[] inputCodes )
	{
		// The short array goes unchanged to the login panel's setZoomLevels.
		engine.setZoomLevels( inputCodes );
	}//============================================================

//---------------------------------------------------------------
	public void setClientOption( String option )
	{
		engine.showGuiMessage( option );
	}//============================================================
	
//---------------------------------------------------------------
	public void addScript( ClientScript script )
	{
		// A script added twice appears twice in the list and is logged off twice by logoffScripts;
		// remove takes out only the first matching entry.
		scripts.add( script );
	}//============================================================
	
//---------------------------------------------------------------
	public void removeScript( ClientScript script )
	{
		scripts.remove( script );
	}//============================================================
	
//---------------------------------------------------------------
	public void logoffScripts()
	{
		// Calls logoff on each registered script in insertion order; the list itself is not
		// cleared afterwards.
		for( int i=0; i<scripts.size(); i++ )
		{
			ClientScript script = (ClientScript)scripts.elementAt(i);
			script.logoff();
		}
	}//============================================================
	
//---------------------------------------------------------------
	public void showFrame( DmglFrame frame )
	{
		// The frame is initialized with the panel renderer and the controller's render settings
		// before it is added, so the panel manager never receives an uninitialized frame.
		frame.initialize( engine.renderer, controller.getRenderSettings() );
		engine.addPanel( frame );				
	}//============================================================

//---------------------------------------------------------------
	public void setSceneVisible( boolean isVisible )
	{
		engine.setSoundWasOn(isVisible);
	}//============================================================

//---------------------------------------------------------------
	public void hideFrame( DmglFrame frame )
	{
		engine.closePanel( frame );				
	}//============================================================
	
//---------------------------------------------------------------
	public void setSoundTrack( String path )
	{
		engine.hidePanel( path );			
	}//============================================================

//---------------------------------------------------------------
	public void resetEngineView()
	{
		engine.clearPanels();				
	}//============================================================

//---------------------------------------------------------------
	public void removeFrame( DmglFrame frame )
	{
		engine.openPanel( frame );				
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraView( int viewMode )
	{
		// Shorthand for setCameraViewMode with the enabled flag fixed at true.
		setCameraViewMode( viewMode, true );			
	}//============================================================

//---------------------------------------------------------------
	public void setCameraViewMode( int viewMode, boolean isEnabled )
	{
		// Both the mode and the flag are handed on unchanged to the login panel's setAudioChannel.
		engine.setAudioChannel( viewMode, isEnabled );		
	}//============================================================
	
//---------------------------------------------------------------
	public void setEngineOption( int option, boolean flag)
	{	engine.renderer.setRenderOption( option, flag);
	}//============================================================

//---------------------------------------------------------------
	public void setEngineFlag( boolean isRendering)
	{	engine.renderer.setScriptsEnabled( isRendering);
	}//============================================================
	
//---------------------------------------------------------------
	public void setPrimaryTexture( String path )
	{
		engine.showPanel( path );			
	}//============================================================
	
//---------------------------------------------------------------
	public DmglFrame loadFrame( String path )
	{
		return engine.getPanel( path );			
	}//============================================================
	
//---------------------------------------------------------------
	public void setKeyModeFor( int mode )
	{
		// Every mode other than normalKeyMode maps to TEXT_KEY_MODE, including values that are
		// not altKeyMode. normalKeyMode is a non-final static, so the comparison uses its current
		// value.
		if( mode == normalKeyMode ) {
			// Only a mode equal to normalKeyMode gets the raw key mode on the renderer window.
			engine.renderer.getWindow().setKeyMode( DmglWindow.RAW_KEY_MODE );
		} else {
			engine.renderer.getWindow().setKeyMode( DmglWindow.TEXT_KEY_MODE );
		}
	}//============================================================

//---------------------------------------------------------------
	public void setCameraPath( 
		float x, float y, float size, float size2, 
		float size3, String compassTex )
	{
		// All six values are passed straight to the GUI panel's setRotatingOverlay, with the
		// texture name last.
		engine.guiPanel.setRotatingOverlay( x, y, size, size2, size3, compassTex );
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraSmoothing( boolean isSmooth )
	{
		engine.guiPanel.setKeyRingEnabled( isSmooth );
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraFollow( boolean doFollow )
	{
		engine.guiPanel.animateKeyRing( doFollow );
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraVideo( 
		float x, float y, float width, float height, float alpha, 
		String textureName, String blinkTextureName, String cameraEntity, long fadeTime )
	{
		// The camera entity is resolved by name in the bound locale before anything is drawn; the
		// video overlay needs a live Entity, not a name.
		Entity entity = systemInterface.getEntityByName( locale, cameraEntity );
		if( entity != null ) {
			engine.guiPanel.setCameraVideo( x, y, width, height, alpha,
							textureName, blinkTextureName, entity, fadeTime );
		} else {
			// A missing camera entity leaves the GUI panel untouched and only logs a warning that
			// names the entity.
			Log.logWarning( "ClientScriptController - setCameraVideo Error: The entity to use as a camera, "
				+cameraEntity +", does not exist." );
		}		
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraLooping( boolean isLooping )
	{
		engine.guiPanel.setVideoEnabled( isLooping );		
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraPaused( boolean isPaused )
	{
		engine.guiPanel.setCameraEnabled( isPaused );		
	}//============================================================
	
//---------------------------------------------------------------
	public void setLevelIndicator( DmglLevelIndicator indicator )
	{
		engine.guiPanel.setHealthIndicator( indicator );		
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraCollision( boolean doCollision )
	{
		engine.guiPanel.setBlinkEnabled( doCollision );
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraAutoTrack( boolean autoTrack )
	{
		engine.guiPanel.setHealthIndicatorEnabled( autoTrack );
	}//============================================================
	
//---------------------------------------------------------------
	public void setRotation( float[] value )
	{
		// The float array is handed to the system interface as the "rotation" property of the
		// player entity.
		systemInterface.setProperty(
			localeBody, getPlayerEntity(), "rotation", value );	
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraPosition( 
			float x, float y, float width, float height, String recordingTex, String pulseTex )
	{
		// Position, size and both texture names go unchanged to the GUI panel's
		// setRecordingOverlay.
		engine.guiPanel.setRecordingOverlay( x, y, width, height, recordingTex, pulseTex );
	}//============================================================						

//---------------------------------------------------------------
	public void setCameraFreeze( boolean isFrozen )
	{
		engine.guiPanel.setRecordingEnabled( isFrozen );
	}//============================================================

//---------------------------------------------------------------
	public void setCameraAnimated( boolean isAnimated )
	{
		engine.guiPanel.animateRecordingOverlay( isAnimated );
	}//============================================================

//---------------------------------------------------------------
	public void collectMissions( Vector list )
	{
		// Fills the caller's list through the script manager; this method neither clears nor
		// returns the list.
		scriptManager.getMissions( list );
	}//============================================================

//---------------------------------------------------------------
	public void collectInventory( Vector list )
	{
		// The inventory array and its count come from two separate calls on the system interface,
		// and the count decides how many array entries are copied.
		Entity[] item = systemInterface.getInventoryList( getPlayerEntity() );
		int itemCount = systemInterface.getInventoryCount( getPlayerEntity() );
		// Items are appended after whatever the list already holds; for example, a list holding 2
		// entries and an inventory count of 3 ends with 5 entries.
		for( int i=0; i<itemCount; i++ ) list.add( item[i] );
	}//============================================================

//---------------------------------------------------------------
	public void setCameraInvert( boolean isInverted )
	{
		engine.guiPanel.setRecLabelVisible( isInverted );
	}//============================================================

//---------------------------------------------------------------
	public void setCameraDamping( boolean isDamped )
	{
		engine.guiPanel.setItemIconEnabled( isDamped );
	}//============================================================

//---------------------------------------------------------------
	public void setCameraBob( boolean setBob )
	{
		engine.guiPanel.setAmmoEnabled( setBob );
	}//============================================================

//---------------------------------------------------------------
	private void loadMessages()
	{
		// Reads the metaworld name from the client properties section; it chooses both the
		// fallback string file folder and the bundle key used by TextManager.
		metaworld = PropertiesManager.getStringProperty( clientName, "metaworld" );

		//- Determine the language spec and detect any alternate file usage
		String languageSpec = getMediaDir() +"/scripts/stringList.txt";
		// The extension is removed from a copy of the base path to build the name of a
		// screen-specific file; for example, media dir "m" and screen name "en" give
		// "m/scripts/stringList_en.txt".
		String tmpLangSpec = new String( languageSpec );
		int index = tmpLangSpec.lastIndexOf( '.' );
		if( index != -1 ) tmpLangSpec = tmpLangSpec.substring( 0, index );
		String languageFile = tmpLangSpec +"_" +controller.getCurrentScreenName() +".txt";		
		File specFile = new File( languageFile );
		// When that screen-specific file exists, languageSpec keeps the shared
		// scripts/stringList.txt path; otherwise it switches to stringList.txt inside the
		// metaworld folder.
		if( specFile.exists() == false ) {
			languageSpec = getMediaDir() +"/scripts/" +metaworld +"/stringList.txt";
		}
	
		//- Now load the file into the text manager
		if( metaworld != null && metaworld.length() != 0 ) {
			// The bundle is loaded only when metaworld is non-null and non-empty; a failed load is
			// logged and loading carries on.
			if( TextManager.loadBundle( metaworld, controller.getCurrentScreenName(), languageSpec, false ) == false )  {
				Log.logWarning( "ClientScriptController.loadMessageBundle: FAILED to load: "
					+languageSpec );
			}
		}
		else {
			Log.logWarning( "ClientScriptController.loadMessageBundle: "
				+"There is NO metaworld specified!" );
		}
		
		//- Check the fatal error message
		String errorMessage = getMessage( "FATAL_ERROR" );
		if( errorMessage != null ) Log.setFatalErrorMessage( errorMessage );
	}//============================================================

//---------------------------------------------------------------
	public String getMessage( String key )
	{	return TextManager.translateInLanguage( metaworld, controller.getCurrentScreenName(), key );
	}//============================================================

//---------------------------------------------------------------
	public String formatMessage( String key, Object[] args)
	{
		// Looks the key up with the same metaworld and current screen name that getMessage uses.
		String message = TextManager.translateInLanguage( metaworld, controller.getCurrentScreenName(), key );
		
		// With null args the translated text comes back as it is; otherwise it is used as a
		// MessageFormat pattern, so "{0} items" with args {3} becomes "3 items".
		if( args != null ) {
			MessageFormat formatter = new MessageFormat("");
			formatter.applyPattern( message );           
			message = formatter.format( args );
		}
		
		return message;
	}//============================================================

//---------------------------------------------------------------
	public void removeCommand( LoginFinalListener listener )
	{
		// Login listeners and frame listeners are kept by the login panel, not by this controller;
		// add and remove calls are forwarded to it one-to-one.
		engine.removeLoginListener( listener );
	}//============================================================

//---------------------------------------------------------------
	public void addCommand( LoginFinalListener listener )
	{
		engine.addLoginListener( listener );
	}//============================================================

//---------------------------------------------------------------
	public void addPacketHandler( FrameListener listener )
	{
		engine.addFrameListener( listener );
	}//============================================================

//---------------------------------------------------------------
	public void removePacketHandler( FrameListener listener )
	{
		engine.removeFrameListener( listener );
	}//============================================================

//---------------------------------------------------------------
	public void clearCommands()
	{
		// Clears the commands held by the login panel; this controller keeps none of its own.
		engine.clearCommands();
	}//============================================================

//---------------------------------------------------------------
	public void setInputGrab( boolean doGrab )
	{
		// Passes doGrab to the controller as status flag 4.
		controller.setStatusFlag( 4,
			doGrab );
	}//============================================================

//---------------------------------------------------------------
	public void sendLogoffCommand()
	{
		controller.showLoadingText( ".logoff" );
	}//============================================================

//---------------------------------------------------------------
	public void reloadController()
	{
		// Asks the controller to stop its animations; nothing is reloaded in this method itself.
		controller.stopAnimations();
	}//============================================================

//---------------------------------------------------------------
	public void displayDatapad( String name )
	{
		// The name is first tried as an exact entity name in the bound locale; only if that fails
		// is the player's inventory searched.
		Entity entity = systemInterface.getEntityByName( locale, name );
		
		if( entity == null )
		{
			boolean success = false;
			Vector temp = new Vector();

			collectInventory( temp );
			// The search takes the first inventory item whose name starts with the given name; for
			// example, a name of "pad" matches "padBlue" before "padRed" if "padBlue" comes first
			// in the inventory.
			for( int i = 0; i < temp.size(); i++ )
			{
				entity = (Entity) temp.elementAt( i );
				if( entity.getEntityName().startsWith(name))
				{
					success = true;
					// Moving i past the end stops the loop at the first match, so entity keeps the
					// matching item.
					i = temp.size() + 1;
				}
			}

			// entity still holds the last item examined, so it must be cleared when nothing
			// matched.
			if( !success ) entity = null;
			temp.clear();
			temp = null;
		}
		
		if( entity != null )
		{
			DebugLog.debugPrint( "ClientScriptController.displayDatapad: displaying "
				+"datapad with entity ["+name +"]" );
			// Reached both for an exact locale match and for an inventory prefix match; in both
			// cases the entity is handed to the login panel's showDatapad.
			engine.showDatapad( entity );
		}
		else
		{
			// With no match anywhere, nothing is shown and only a debug warning naming the
			// requested entity is written.
			DebugLog.warn( "ClientScriptController.displayDatapad: no entity called "
				+ name );
		}
	}//============================================================

//---------------------------------------------------------------
	public void setPanelVisible( boolean isVisible )
	{
		engine.setEscapeEnabled( isVisible );
	}//============================================================

//---------------------------------------------------------------
	public void closeDialogs()
	{
		// Forwarded to the login panel's showInGame.
		engine.showInGame();
	}//============================================================

//---------------------------------------------------------------
	public void hideHud()
	{
		// hideHud and showHud are used by setPointerMode below: hideHud calls
		// showCursorResumeMouse and showHud calls hideCursorSuspendMouse.
		engine.showCursorResumeMouse();
	}//============================================================

//---------------------------------------------------------------
	public void showHud()
	{
		engine.hideCursorSuspendMouse();
	}//============================================================	
	
//---------------------------------------------------------------
	public void setPointerMode( boolean hideMouse )
	{
		// True goes through showHud, which calls hideCursorSuspendMouse, and then turns the system
		// cursor off; false goes through hideHud, which calls showCursorResumeMouse, and then
		// turns the system cursor on.
		if( hideMouse ) {
			showHud();
			engine.renderer.getWindow().showSystemCursor( !hideMouse );
		} else {
			hideHud();
			engine.renderer.getWindow().showSystemCursor( !hideMouse );
		}
	}//============================================================
	
//---------------------------------------------------------------
	public boolean isRunning()
	{
		// Reports whether the login panel's renderer is initialized, not whether any script is
		// active.
		return engine.renderer.isInitialized();
	}//============================================================
	
//---------------------------------------------------------------
	public final String formatTime( long ourTime, byte factor )
	{
	    int hun, sec, min, hr;
	    
	    // The fields are cut from one millisecond count. For 3,723,450 ms: hun = 450 / 10 = 45,
	    // sec = 3450 / 1000 = 3, min = 123,450 / 60,000 = 2, hr = 3,723,450 / 3,600,000 = 1.
	    // Factor 0 then gives "01:02:03" and factor 5 gives "02:03:45".
	    hun = (int)( ourTime % 1000L / 10L );
	    sec = (int)( ourTime % 60000L / 1000L );
	    min = (int)( ourTime % 3600000L / 60000L );
	    // Hours are taken modulo one day, so counts of 24 hours or more wrap around; 90,000,000 ms
	    // gives hr = 1.
	    hr = (int)( ourTime % 86400000L / 3600000L );
	    
		// The shared buffer is emptied first so that text from the previous call never leaks into
		// this result.
		timeBuffer.setLength( 0 );
		
	    // Factors 0 to 5 choose which fields are joined with colons; any other factor appends
	    // nothing and returns an empty string.
	    switch( factor ){
	    case 0:
			timeBuffer.append( padTwoDigits( hr ) );
			timeBuffer.append( ":" );
			timeBuffer.append( padTwoDigits( min ) );
			timeBuffer.append( ":" );
			timeBuffer.append( padTwoDigits( sec ) );
			break;
	    case 1:
			timeBuffer.append( padTwoDigits( hr ) );
			timeBuffer.append( ":" );
			timeBuffer.append( padTwoDigits( min ) );
	        break;
	    case 2:
			timeBuffer.append( padTwoDigits( min ) );
			timeBuffer.append( ":" );
			timeBuffer.append( padTwoDigits( sec ) );
	        break;
	    case 3:
			timeBuffer.append( padTwoDigits( sec ) );
	        break;
	    case 4:
			timeBuffer.append( padTwoDigits( sec ) );
			timeBuffer.append( ":" );
			timeBuffer.append( padTwoDigits( hun ) );
	        break;
	     case 5:
			timeBuffer.append( padTwoDigits( min ) );
			timeBuffer.append( ":" );
			timeBuffer.append( padTwoDigits( sec ) );
			timeBuffer.append( ":" );
			timeBuffer.append( padTwoDigits( hun ) );
	        break;
	    }
	    
	    return timeBuffer.toString();
	}//============================================================
	
//------------------------------------------------------------
	private final String padTwoDigits( int number )
	{
		// Non-negative values below 10 get one leading zero, so 7 gives "07" and 45 gives "45";
		// values of 100 or more are not cut down.
		if( number < 10 )
	    {
	        return "0" + Integer.toString( number );
	    }
	    else
	    {
	        return Integer.toString( number );
	    }
	}//============================================================

//---------------------------------------------------------------
	public void setPauseState( boolean doPause )
	{
		// Forwards the pause flag to the controller's setInputBlocked.
		controller.setInputBlocked( doPause );
	}//============================================================
	
//---------------------------------------------------------------
	public void setInputEnabled( boolean doEnable )
	{
		controller.setMenuEnabled( doEnable );
	}//============================================================
	
//---------------------------------------------------------------
	public void setExternalCamera( String entityName )
	{
		// The entity is resolved in the bound locale and, if found, handed to the controller's
		// showEntityInfo; an unknown name only logs a warning.
		Entity entity = systemInterface.getEntityByName( locale, entityName );
		if( entity != null ) {
			controller.showEntityInfo( entity );
		} else {
			Log.logWarning( "ClientScriptController - setExternalCamera Error: The entity to use as a camera, "
			+entityName +", does not exist." );
		}
	}//============================================================

//---------------------------------------------------------------
	public void setFreeRoam( boolean isFreeRoam )
	{
		// The flag goes unchanged to the controller's setKeyboardEnabled2.
		controller.setKeyboardEnabled2( isFreeRoam );
	}//============================================================

//---------------------------------------------------------------
	public ClientController getIsoController()
	{
		// The inherited controller is cast to ClientController; if the controller passed to setup
		// is of another type, this cast throws ClassCastException.
		return (ClientController)controller;
	}//============================================================

//---------------------------------------------------------------
	public boolean isScriptRunning( ClientScript script ) 
	{
		// Asks the player panel's canOpenDialog about this script; the window and script methods
		// below all query the player panel fresh from the controller.
		return controller.getPlayerPanel().canOpenDialog( script );
	}//============================================================

//---------------------------------------------------------------
	public boolean hasActiveScript( ClientScript script ) 
	{
		return controller.getPlayerPanel().canOpenDialog( null );
	}//============================================================

//---------------------------------------------------------------
	public boolean startScript( ClientScript script, int windowKey ) 
	{
		// startScript asks canOpenWindow while stopScript calls tryOpenWindow, both with the
		// script and window key.
		return controller.getPlayerPanel().canOpenWindow( script, windowKey );
	}//============================================================

//---------------------------------------------------------------
	public boolean stopScript( ClientScript script, int windowKey ) 
	{
		return controller.getPlayerPanel().tryOpenWindow( script, windowKey );
	}//============================================================

//---------------------------------------------------------------
	public boolean unloadScript( ClientScript script ) 
	{
		// The boolean from the player panel's closeWindow is passed back to the script as it is.
		return controller.getPlayerPanel().closeWindow( script );
	}//============================================================

//---------------------------------------------------------------
	public boolean isScriptReady( ClientScript script ) 
	{
		return controller.getPlayerPanel().closeWindow( script );
	}//============================================================

//---------------------------------------------------------------
	public void setChatEnabled( boolean disableChat )
	{
		// The boolean goes unchanged to the controller's setDebugMode.
		controller.setDebugMode( disableChat );
	}//============================================================

//---------------------------------------------------------------
	public void setInventoryEvents( boolean enableEvents )
	{
		 // The player entity is cast to PlayerMind; a null player passes the cast and is skipped,
		 // while a player of another type throws ClassCastException.
		 PlayerMind mind = (PlayerMind)localeBody.getPlayer();
		 if( mind != null ) mind.enableInventoryEventMessages( enableEvents );
	}//============================================================

//---------------------------------------------------------------
	public void setRenderEffect( 
		PulseEffect effect, float frequency, float offset, 
		float amplitude, float r, float g, float b, float a, boolean enable ) 
	{
		// When enable is true, the effect is added with its frequency, offset, amplitude and RGBA
		// values; when it is false, only the effect is used to remove it and the other values are
		// ignored.
		if( enable ) engine.guiPanel.addDrawable( 
			effect, frequency, offset, amplitude, r, g, b, a );
		else engine.guiPanel.removeDrawable( effect );
	}//============================================================

//---------------------------------------------------------------
	public void setEngineSmoothing( boolean isSmooth )
	{	engine.renderer.setInterpolation( isSmooth );
	}//============================================================

//---------------------------------------------------------------
	public void setIsoCameraReference( String entityName )
	{
		// This lookup goes straight to the locale body, unlike setCameraVideo and
		// setExternalCamera, which go through the system interface.
		Entity entity = localeBody.getEntityByName( entityName );
		if( entity != null ) {
			controller.getRenderer3()
				.setIsoCameraReference( entity );
		} else {
			Log.logWarning( "ClientScriptController: setIsoCameraReferenceEntity error - no such entity: "
				+entityName );
		}
	}//============================================================

//---------------------------------------------------------------
	public void setMasterVolume( float vol )
	{	engine.renderer.setCameraDistance( vol );
	}//============================================================

//---------------------------------------------------------------
	public void setRenderQuality( int renderQuality )
	{	engine.renderer.setCameraMode( renderQuality );	
	}//============================================================

//---------------------------------------------------------------
	public void setEngineGamma( float gamma )
	{	engine.renderer.getWindow().setGamma( gamma, gamma, gamma );	
	}//============================================================

//---------------------------------------------------------------
	public void resetEngine()
	{	engine.renderer.resetCamera();
	}//============================================================

//---------------------------------------------------------------
	public void setEngineKey( short key )
	{	engine.renderer.setDefaultFov( key );
	}//============================================================
	
//---------------------------------------------------------------
	public DmglWindow getWindow()
	{	return engine.renderer.getWindow();
	}//============================================================

//---------------------------------------------------------------
	public void setCameraFrame( String frameName )
	{	engine.guiPanel.setPickupFontName( frameName );	
	}//============================================================

//---------------------------------------------------------------
	public void setCameraZoom( float percent )
	{	engine.guiPanel.setPickupFontScale( percent );	
	}//============================================================
	
//---------------------------------------------------------------
	public void setCameraBounds( 
			float left, float right, float top, float bottom, 
			float max_zoom, float min_zoom )
	{
		// All six bounds go unchanged to the GUI panel's setPickupColors.
		engine.guiPanel.setPickupColors( left, right, top, bottom, max_zoom, min_zoom );
	}//============================================================
	
//---------------------------------------------------------------
	public void setLayerVisible( int layer, boolean visible )
	{
		// The layer and flag go unchanged to the login panel's setKeyRepeatForAction.
		engine.setKeyRepeatForAction( layer, visible );	
	}//============================================================	
	
//---------------------------------------------------------------
	public float getZoomLevel()
	{
		// Returns the controller's current zoom value as it is.
		return controller.getZoom();
	}//============================================================
	
//---------------------------------------------------------------
	public boolean isEntityMoving( String entityName )
	{
		Entity entity = localeBody.getEntityByName( entityName );
		if( entity != null ) {
			// An unknown entity returns false after a warning, so the script gets the same answer
			// for a missing entity as for one that is standing still.
			return entity.isInMotion();
		} else {
			Log.logWarning( "ClientScriptController: isMoving error - no such entity: "
				+entityName );
			return false;
		}
	}//============================================================
	
//---------------------------------------------------------------
	public void setEntitySkinFlags( String entityName, int flags )
	{
		Entity entity = localeBody.getEntityByName( entityName );
		if( entity != null ) {
			// Flags are applied only to an entity that exists; otherwise nothing changes and a
			// warning is logged.
			entity.setSkinFlags( flags );
		} else {
			Log.logWarning( "ClientScriptController: setSkinFlags error - no such entity: "
				+entityName );
		}
	}//============================================================
	
//---------------------------------------------------------------
	public Skin getEntitySkin( String entityName )
	{
		// Stays null when the entity is missing; unlike setEntitySkinFlags, no warning is written
		// in that case.
		Skin skin = null;
		Entity entity = localeBody.getEntityByName( entityName );
		if( entity != null ) {
			skin = entity.getSkin();
		}
		
		return skin;
	}//============================================================
	
//---------------------------------------------------------------
	public Entity getEntityByName( String name )
	{
		// Uses the locale body directly, so it needs bindWorld to have run and returns whatever
		// that lookup gives for an unknown name.
		return localeBody.getEntityByName( name );
	}//============================================================

//---------------------------------------------------------------
	public boolean isCameraActive()
	{
		// Reads the flag that setCameraPaused writes through the GUI panel's setCameraEnabled.
		return engine.guiPanel.isCameraEnabled();
	}//============================================================
	
//---------------------------------------------------------------
	public void setMouseLook( boolean isMouseLook )
	{
		controller.setRecordingEnabled( isMouseLook );
	}//============================================================
	
//---------------------------------------------------------------
	public void setZoomLevel( double value )
	{
			// The double value goes unchanged to the controller's setProgress.
			controller.setProgress( value );
	}//============================================================
	
//---------------------------------------------------------------
	public void setHandCursor( String textureName )
	{
		// The texture name is turned into an integer key by the renderer's texture manager, and
		// the window's hand cursor is set from that key; setWaitCursor does the same lookup for
		// the wait cursor.
		int texturekey = engine.renderer.getTextureManager().lookupInt( textureName, 32 );
		engine.renderer.getWindow().setMouseTextureHand( texturekey );
	}//============================================================
	
//---------------------------------------------------------------
	public void setWaitCursor( String textureName )
	{
		int texturekey = engine.renderer.getTextureManager().lookupInt( textureName, 32 );
		engine.renderer.getWindow().setMouseTextureWait( texturekey );
	}//============================================================
	
//---------------------------------------------------------------
	public void addWorldListener( WorldListener listnr )
	{
		// A single listener goes to the controller's applyTheme, while addWorldListeners passes a
		// world name array together with the listener to applyConfig.
		controller.applyTheme( listnr );
	}//============================================================

//---------------------------------------------------------------
	public void addWorldListeners( String[] worlds, WorldListener listnr )
	{
		controller.applyConfig( worlds, listnr );
	}//============================================================

//---------------------------------------------------------------
	public void registerEntityLoad( Entity script, String entityName )
	{
		// Asks the locale body to report to the given entity when an entity with that name is
		// newly loaded.
		localeBody.registerForNewlyLoadedEntities( script, entityName );
	}//============================================================
}//================================================================
