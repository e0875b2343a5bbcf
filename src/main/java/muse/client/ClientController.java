/*
 * Connects the client server object to the renderer, chat panel manager, skin manager and word
 * filter, and exposes them to the rest of the client through one object. The constructor builds
 * these helpers in a fixed order, reads client properties, and registers this object as a state
 * listener for two protocol states; later transitions come back through handleStateTransition, and
 * popup answers come back through replyOk. Most public methods forward straight to the renderer,
 * the panel manager or the filter. Each settings preference follows the same cycle: load reads the
 * property into a field, toggle or next changes only that field and returns a localized label,
 * reset takes the default property, and save writes the field back, so load has to run before
 * toggling. Players are kept in a Vector with a current index, stored as comma-separated entity
 * ids in the "players" and "currentPlayer" properties, and every change is reported to registered
 * Performable listeners.
 */
package muse.client;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.client.protocol.ProtocolCodes;
import muse.client.panel.PanelManager;
import muse.entity.Entity;
import muse.entity.PlayerMind;
import muse.entity.SystemInterface;
import muse.entity.UIListener;
import muse.entity.UIListenerAdapter;
import muse.jni.dmgl.DmglWindow;
import muse.jni.systeminfo.SystemInfo;
import muse.renderer.EffectRenderer;
import muse.renderer.MediaManager;
import muse.renderer.ParticleManager;
import muse.renderer.RenderState;
import muse.renderer.Renderer2;
import muse.renderer.Renderer3;
import muse.util.DebugLog;
import muse.util.EscapeUtil;
import muse.util.GuiKeyHandler;
import muse.util.InputEvent;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.ProcessExecutor;
import muse.util.PropertiesManager;
import muse.util.ShortConstants;
import muse.util.StateListener;
import muse.util.TextManager;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.character.SkinManagerListener;
import muse.util.character.Skinable;
import muse.util.profiler.Validator;
import muse.util.script.ScriptManager;

/**
 * Implements several client and UI interfaces at once, so the same instance is passed as the
 * UIListener for its own popups and is registered as a StateListener with the score/state object
 * in the constructor.
 */
public class ClientController implements ClientUiController, 
                                         ClientInterface, UIListener, ClientCallbacks,
                                         StateListener {

   private MuseClientServer clientServer;
   private ManageCommands commandHandler;
   private Renderer3 renderer;
   private DmglWindow window;
   private PropertiesManager properties;
   private PanelManager chatPanel;
   private SkinManager skinManager;
   private ResourceBroker gameContext;
   /**
    * Turns password properties to and from their stored form; setters store xorDecode of the plain
    * text and getters apply xorEncode to the stored value.
    */
   private EscapeUtil passwordCipher;
   /**
    * Created with the enableLanguageFiltering property and given its word list in the constructor;
    * the filter-related public methods and saveLanguageFiltering all go through this one instance.
    */
   private ProfanityFilter wordFilter;
   /**
    * Becomes true only in resetView and is read only by isDisplayReady; no shown code sets it back
    * to false.
    */
   private boolean initialized = false;

   private int frameCount = 0;
   private int lastFrameCount = 0;

   /**
    * Taken from the EffectRenderer singleton when the object is created; getRenderer returns it
    * and renderFrame starts flashes on it.
    */
   private EffectRenderer effectRenderer = EffectRenderer.getInstance();
   /**
    * Read once from the enableCombat property in the constructor; isSkinLoaded returns this flag.
    */
   private boolean combatEnabled = false;
   
   /**
    * Reply id given to the status popup in handleStateTransition; replyOk matches it as the
    * literal 9999, so both places must change together.
    */
   private final int popupReplyId = 9999;
   /**
    * Reply id given to the death message popup; replyOk maps id 0 to the ".reset" command.
    */
   private final int okReplyId = 0;
   /**
    * Texture scale levels, where a lower number is a higher level; nextTextureScale cycles 3 to 2
    * to 1 and back to 3.
    */
   private static final int TEXTURE_SCALE_LOW = 3;
   private static final int TEXTURE_SCALE_MEDIUM = 2;
   private static final int TEXTURE_SCALE_HIGH = 1;
   private Locale uiLocale;
   /**
    * Holds the message from the last status transition until the user dismisses its popup, then
    * replyOk forwards it and clears it. Because the field is static, every instance shares one
    * slot, so a second status popup before the first is answered overwrites the stored data.
    */
   private static Object pendingDialogData;
   private boolean selectionMode = false;
   private Entity pictureSource;

   /** Creates a player from a freshly initialized skin and stores it. */
   private SkinManagerListener skinListener = new SkinManagerListener() {
      public void skinInitialized(Skin skin, Skinable skinable) {
         // The cast requires the skinable to be a PlayerMind; setUserPreference passes the new
         // PlayerMind as that argument.
         PlayerMind player = (PlayerMind) skinable;
         // addPlayer appends the player, makes it current, saves the list and notifies the player
         // listeners before the entity is removed from the client server.
         addPlayer(player);
         clientServer.removeEntity(player);
      }
   };

   ClientController(MuseClientServer clientServer) {
      // The order of the steps below matters: the language is read before TextManager and uiLocale
      // use it, the renderer must exist before its window is fetched, and Validator and
      // initResolutionSettings both need that window.
      this.clientServer = clientServer;
      properties = PropertiesManager.getPropertiesManager();
      // uiLanguage is a static field, so each new controller replaces the language seen by every
      // instance.
      uiLanguage = PropertiesManager.getStringProperty("client", "uiLanguage");
       
      // Populate the main TextManager with the configured language
      TextManager.setLanguage(uiLanguage);
      combatEnabled = PropertiesManager.getBooleanProperty("client", "enableCombat");
      gameContext = ResourceBroker.getInstance();
      passwordCipher = new EscapeUtil();
      commandHandler = new ManageCommands(this.clientServer, this);
      chatPanel = new PanelManager(this.clientServer, this);

      // getGui returns the client server's scriptHost, which must already be set when this
      // constructor runs.
      renderer = new Renderer3(this.clientServer, this, getGui(), this.clientServer.getScriptManager());
      window = renderer.getWindow();
      // Do validation that is dependent on our runtime environment
      Validator.initialize(window, renderer.mediaManager);
      wordFilter = new ProfanityFilter(PropertiesManager.getBooleanProperty("client", "enableLanguageFiltering"));
      // The boolean result of loading the word list is ignored here; isKnownCommand exposes the
      // same call with its result.
      wordFilter.loadWordList("offWordList.txt");
      this.clientServer.setRenderer(renderer);
      
      // Set up our resolution settings
      initResolutionSettings();
      // Set up our texture quality
      renderer.setTextureQuality(PropertiesManager.getIntProperty("client", "textureQuality"));
      // Establish our uiLocale object
      uiLocale = new Locale(uiLanguage, "");
      skinManager = new SkinManager(gameContext);
      // The skin manager runs on its own thread from this point, so skin work goes on alongside
      // the caller of this constructor.
      new Thread(skinManager).start();
      
      // Registers for two protocol states; transitions for them arrive in handleStateTransition,
      // which switches on the old state value.
      clientServer.getScores().registerListener(this, ProtocolCodes.codeBox113, ShortConstants.ONE_BOXED);
      clientServer.getScores().registerListener(this, ProtocolCodes.codeBox65, ShortConstants.ONE_BOXED);
   }
   
   public boolean isSkinLoaded() {
      // Returns the enableCombat flag read in the constructor, not a skin state.
      return combatEnabled;
   }

   public void showChat() {
   }

   
   public Renderer2 getEffectsManager() {
      // The panel manager also serves as the Renderer2 returned here.
      return chatPanel;
   }
   
   public ClientScriptController getGui() {
      return clientServer.scriptHost;
   }

   public void clearScreen() {
      chatPanel.clearGuiPanel();
   }
   
   //#######################################################################
   //### Chat & Command Methods
   //#######################################################################
   
   public void setEntityTitle( Entity sender, String msg ) {
      // Prefixes the sender's entity name in angle brackets, so "hi" from an entity named guest
      // becomes "<guest> hi"; the second argument true is the same flag that showError and
      // showMessage pass, while showWarning passes false.
      String sMsg = "<" + sender.getEntityName() + "> " + msg;
      chatPanel.showMessage(sMsg,true);
   }

   public void showDialogMessage( String name, String msg ) {
      String sMsg = "<" + name + "> " + msg;
      chatPanel.showMessage(sMsg,true);
   }

   public void showError( String msg ) {
      chatPanel.showMessage(msg,true);
   }

   /**
    * Show a warning message to the player, layering an argument list on top
    * of a localized message template.
    * @param msgNameAndTemplate
    * @param msgArgs
    */
   public void showFormattedMessage( String msgNameAndTemplate, Object[] msgArgs ) {
      // On any exception, including a missing key or an invalid pattern, the raw key is shown
      // instead of a translated text.
      String msg;

      try {
         // Prepare the argument list if one is passed in. If no 
         // arguments were passed in, just grab the string from the main TextManager
         // as-is.
         if (msgArgs != null) {
            // Create a template for inserting the arguments into a localized 
            // message template pulled from the resource bundle.
            String msgTemplate = TextManager.translate ("strList", msgNameAndTemplate);
            
            // The pattern is applied after setLocale because MessageFormat builds its number and
            // date subformats in applyPattern with the locale set at that moment; reversing the
            // two lines would format with the default locale.
            MessageFormat messageFormater = new MessageFormat("");
    
            // Specify the locale to use for its formatting.
            messageFormater.setLocale(uiLocale);
            
            // Apply the arguments to the localized template with
            // language-appropriate formatting
            messageFormater.applyPattern(msgTemplate);           
            msg = messageFormater.format (msgArgs);
         
         } else {
            msg = TextManager.translate ("strList", msgNameAndTemplate);
         }
      
      } catch (Exception mme) {
         DebugLog.warnWithException ("No localized message found in resource bundle for key [" 
               + msgNameAndTemplate + "]", mme);
                  
         msg = msgNameAndTemplate;
      }
      
      showWarning(msg);
   }

   /**
    * Show a warning message to the player.
    * @param msg
    */
   public void showWarning( String msg ){
      chatPanel.showMessage(msg,false);
   }

   /**
    * Show a timed message to the player.
    * @param msg
    */
   public void showProgress(String msg, int milliSecondStepInterval) {
      // The message stays up as a timed popup stepped at the given interval in milliseconds.
      chatPanel.showTimedPopup(msg, milliSecondStepInterval);
   }

   /** Shows the death message for the given killer name and cause of death. */
   public void setPanelTab(String killerName, int cause) {
      String sMsg;
      // Cause 5 skips the self-kill check, so a fall always shows FALL_TO_DEATH; for any other
      // cause, a killer name equal to the current player's name gives YOU_KILLED_YOURSELF, so
      // cause 2 with the player as killer does not show the explosion text. This comparison needs
      // a current player from getPlayerMind.
      if(cause != 5 && killerName.equals( getPlayerMind().getEntityName() )) {
         sMsg = formatName("YOU_KILLED_YOURSELF");
      } else {
         switch(cause) {
         case 2: sMsg = formatName("DEATH_BY_EXPLOSION"); break;
         case 5: sMsg = formatName("FALL_TO_DEATH");      break;
         case 6: sMsg = formatName("BURNT_TO_DEATH");     break;
         // Unlisted causes use the DEAD template with the killer's name as argument {0}.
         default: sMsg = formatMessage("DEAD", new Object[]{killerName}); break;
         }
      }
      // Reply id 0 sends the acknowledgement to replyOk, which then submits the ".reset" command.
      chatPanel.askInfo(this, okReplyId, null, sMsg);
   }

   public void hideChat() {
      // Forwards to the panel manager's onEnter; refreshPanels forwards to onExit.
      chatPanel.onEnter();
   }
   
   public void refreshPanels() {
      chatPanel.onExit();
   }
   
   public void showInfo(String msg) {
      chatPanel.showGuiMessage(msg);
   }
   

   /** Handles a line typed by the user: commands start with '.', anything else is sent as a message. */
   public void showLoadingText( String input ){
      // Surrounding whitespace is removed before the empty check, so input made only of spaces is
      // ignored.
      String trimmedInput = input.trim();

      // The raw input is logged, not the trimmed text.
      DebugLog.debugObjectMessage(this, "handleUserInput", "Got input: " + input);

      if( trimmedInput.equals( "" ) )
         return;

      // Only the first non-space character decides: ".reset" reaches the command handler as
      // "reset", while "hello" is sent as a chat message.
      if( trimmedInput.charAt( 0 ) == '.' )
      {
         String serverCommand = trimmedInput.substring(1);
         // muse.client cmds
         commandHandler.submitCommand(serverCommand);
      }
      else
         if(getPlayerMind() != null)
            getPlayerMind().sendMessage(trimmedInput);
   }
   //#######################################################################
   //### End chat & Command Methods
   //#######################################################################
   

   public void setProgress(double zLevel) {
      // Maps the value straight to the renderer's near clip plane; getProgress reads it back.
      renderer.setNearClip( zLevel );
   }

   public double getProgress(){
      return renderer.getNearClip();
   }

   public void closeAllWindows() {
      renderer.dispose();
   }
   
   public void updateDisplay() {
   }

   
   public boolean isDisplayReady() {
      // Reports the flag that resetView sets; it is never cleared in this class.
      return initialized;
   }
   
   
   public void resetView() {
      initialized = true;
   }

   public Renderer3 getRenderer3() {
      return renderer;
   }
   
   public boolean isFullscreen() {
      // Returns the client server's start-transition flag, not a window mode.
      return clientServer.hasStartTransition();
   }

   public void setUpdateEnabled( boolean enabled ) {
      // The methods from here to focusEntity forward straight to renderer methods whose names
      // differ from their own; the renderer call is what runs.
      renderer.setScriptsEnabled(enabled);
   }
   
   public void setSoundEnabled(boolean enabled) { renderer.setEntityRenderingEnabled(enabled); }

   public void setAnimationEnabled( boolean enabled ) { renderer.setFlag2(enabled); }
   public void setPanelMode( boolean mode, byte rightState ) { renderer.setCellFlag(mode, rightState); }
   public void openPanel(int pid, boolean on, TerrainSource terrain) {renderer.setOverlayFlag(pid, on, terrain); }
   public void setWindowVisibility(boolean visible,boolean centered) { renderer.setCellFlags(visible, centered); }
   public int getSelectionIndex(int pid) { return renderer.getTriangleCount(pid); }
   public void setStatusFlag(int flag, boolean state) { renderer.setRenderOption(flag, state); }
   public void setCursorVisible(boolean visible) { renderer.setMultitexture(visible); }
   public void setFontSize(int size) { renderer.setLightmaps(size); }
   public void setTimer(long flags,boolean enable) { renderer.setFlagBits(flags,enable); }
   public void setCameraPosition(float[] where,float[] orient){ renderer.setExternalCamera(where,orient); }
   public MediaManager getRenderSettings(){ return renderer.mediaManager; }
   public int parseIntSetting(String name) { return renderer.textureManager.lookupIndex(name); }
   public int getIntSetting(String name, int d) { return renderer.textureManager.lookupInt(name, d); }
   public void setColorMap(int pid, int[] colors) { renderer.getTextureSizeById(pid, colors); }
   public String getMessageText(int pid) { return renderer.getTextureNameById(pid); }
   public void focusEntity(Entity entity){ renderer.addPendingEntity( entity ); }

   /**
    * Builds or fetches the display list for the named skin with the renderer's window and texture
    * manager, and returns the number the skin manager gives back; lookupServerPort makes the same
    * call.
    */
   public int getEntityValue(String skinName, boolean forceFullDisplayList, Entity entity) { return skinManager.loadSkinDisplayList( renderer.getWindow(), renderer.textureManager, skinName, forceFullDisplayList); }
   /**
    * Passes the entity and message to the renderer's onEntityChanged.
    */
   public void showEntityMessage(Entity entity,String msg){ renderer.onEntityChanged(entity,msg); }

   /**
    * Unloads the current locale; when no next locale is loading, the console,
    * the current player and the loaded media and particles are cleared as well.
    */
	public void setGridVisible(boolean loadingNextLocale){
		Log.logInfo("ClientController - unloadLocale - loadingNextLocale: "+loadingNextLocale);
		
		// When another locale follows, only the skin manager and renderer state are unloaded, and
		// the chat panel, player, media and particles are kept.
		if(loadingNextLocale){
			skinManager.unloadLocale(loadingNextLocale);
			renderer.unloadLocaleState(true);
		} else {
			// Un-suspends the chat panel before unloading, so input works again once the locale is
			// gone.
			chatPanel.setSuspended(false);
			skinManager.unloadLocale(loadingNextLocale);
			renderer.unloadLocaleState(false);	
   
			// The field is read directly rather than through getPlayerMind, so no player reload is
			// triggered here; in stand-alone mode the player is kept.
			if(!Entity.isStandAlone && currentPlayer != null){
				currentPlayer.destroyed();
			}
			// Sounds, videos and particles are cleared only on a full unload, after the renderer
			// state.
			renderer.mediaManager.closeAllSounds();
			renderer.mediaManager.closeAllVideos();
			renderer.getParticleManager().reset();
		}
	}
   
   public boolean isInventoryOpen() {
      // Returns the stored fullscreen property, not an inventory state; setStatusLine uses it to
      // force minimizing before a browser opens.
      return PropertiesManager.getBooleanProperty("client", "fullscreen");
   }
   
   public boolean isWindowFocused() { 
      // Returns the window's full-screen-only flag.
      return window.isFullscreenOnly();
   }

   public ParticleManager getCamera2() { return renderer.getParticleManager(); }
   /**
    * Writes the renderer's list of resident textures under the given name; setTitle2 writes the
    * list of all textures.
    */
   public void setSubtitle(String name){ renderer.textureManager.dumpResidentTextures(name); }
   public void setTitle2(String name){ renderer.textureManager.dumpAllTextures(name); }


   public void setLoadingVisible( boolean vis ) {
      renderer.setInterpolation(vis);
   }
   public void setDebugMode( boolean mode ) {
      renderer.setSceneFlag(mode);
   }
   public void setHudVisible2( boolean vis ) {
      renderer.setLodAndBones(vis);
   }

   public void setBrightness( float factor ) {
      renderer.setLodScale(factor);
   }

   public void setContrast( float factor ) {
      renderer.setCameraDistance(factor);
   }
   
   public void loadLayout() {
   }
   public void saveLayout() {
   }
   
   public void hideAllPanels() {
   }
   public void setZoomLevel( int level ) {
      // The level is passed to the renderer as a frame rate.
      renderer.setFrameRate(level);
   }
   
   public void setLocale( muse.entity.Locale locale ) {
   }

   public void showHelp(String id) {
      // The id is handed to the renderer as a shader name.
      renderer.setShader(id);
   }

   public void flushRenderQueue() {
      // Forwards to the renderer's resetInputs.
      renderer.resetInputs();
   }

   public ClientInterface getPlayerPanel()
   {
      return this;
   }

   public void showMessage( String name, String text ) {
      chatPanel.showMessage("<" + name + "> " + text, true);
   }

  public void showDialog( UIListener l, int replyId, String text, String caption ) {
      // The listener gets the answer through its reply method with the same replyId, so one
      // listener can run several dialogs by giving each its own id.
      chatPanel.askInfo(l, replyId, text, caption);
  }
  
  public void showNotice( String caption, long duration, Object[] props ) {
     // Shows the caption for the given duration, with the extra values passed on to the panel.
     chatPanel.showTimedMessage(caption, duration, props);
  }

  public void showInputDialog( UIListener l, int replyId, String text, String caption, String inputFilter ) {
     // The filter string is handed to the panel to limit what may be typed.
     chatPanel.askString(l, replyId, text, caption, inputFilter);
  }

  public void showOptionDialog( UIListener l, int replyId, String text, String caption ) {
     chatPanel.askConfirm(l, replyId, text, caption);
  }

  public void setTitle( String text ) {
  }
  
  /** Asks the user whether the given URL may be opened in a browser. */
  public void setStatusLine(String url, boolean autoMinimize) {
     // Running fullscreen overrides the caller's choice, so the client always minimizes before a
     // browser opens.
     if( isInventoryOpen() ) {
        // Always minimize when running fullscreen
        autoMinimize = true;
     }
     // The URL and minimize choice wait in fields until the user answers; calling again before the
     // answer replaces both, so only the last URL can be opened.
     pendingUrl = url;
     minimizeOnLaunch = autoMinimize;
     // Reply id 0 goes to launchUrlListener, which acts only on the yes answer.
     chatPanel.askConfirm(launchUrlListener, 0, null, formatName( "LAUNCH_BROWSER_CONFIRMATION" ) );
  }
  
  public void refreshScreen() {
     window.minimizeWindow();
  }

  public boolean canOpenWindow(InputEvent handler, int priority) {
     // canOpenWindow binds and tryOpenWindow unbinds the handler at the caller's priority;
     // hasWindow and closeWindow do the same with the fixed priority 214.
     return renderer.bindAction(handler, priority);
  }

  public boolean tryOpenWindow(InputEvent handler, int priority) {
     return renderer.unbindAction(handler, priority);
  }

  public boolean hasWindow(InputEvent handler) {
     return renderer.bindAction(handler, 214);
  }

  public boolean closeWindow(InputEvent handler) {
     return renderer.unbindAction(handler, 214);
  }

  public boolean canOpenDialog(GuiKeyHandler handler) {
     // Installs the handler as the renderer's GUI key handler and returns the renderer's result.
     return renderer.setGuiHandler(handler);
  }

  /** Clears the renderer's focus handler; the argument is not used. */
  public boolean tryOpenDialog(GuiKeyHandler handler) {
     return renderer.setGuiHandler((GuiKeyHandler) null);
  }

  public void setMouseEnabled(boolean on) {
     // The flag is inverted, so enabling the mouse unlocks it; setKeyboardEnabled below passes its
     // flag unchanged as the suspend state.
     chatPanel.setMouseLocked(!on);
  }
  
  public void playSound(String name, int a) {
    // Forwards the name and number to the window's screenshot call.
    window.doScreenShot(name, a);
  }
  public void selectEntity(Entity entity) {
    renderer.setCameraTarget(entity);
  } 
  
  /**
   * Passing true suspends the chat panel.
   */
  public void setKeyboardEnabled(boolean on) { chatPanel.setSuspended(on);} 
  
  public boolean isLoading() {
    // True only while the renderer's mode value is 3.
    return renderer.getRenderModeValue() == 3;  }
  
  public void setPaused(boolean doRun) {
     // Mode value 1 is left alone; any other mode becomes 3 when doRun is true and 2 otherwise.
     // Example: from mode 2, setPaused(true) gives 3, so isLoading then returns true.
     if (renderer.getRenderModeValue() != 1) {
        if(doRun)renderer.setRenderModeValue(3);
        else renderer.setRenderModeValue(2);
     }
  }

  public EffectRenderer getRenderer() {
     return effectRenderer;
  }
  
  public void renderFrame(float[] color, long duration, boolean pulsate, boolean fadeIn) {
     effectRenderer.startFlashDefault(color, duration, pulsate, fadeIn);
  }

  public String getLocalizedText(String message) {
    // The methods down to isKnownCommand forward to the word filter; getLocalizedText returns the
    // filtered message.
    return wordFilter.filter(message);
  }

  public String lookupText(String action, boolean forceFilter) {
     return wordFilter.filterText(action, forceFilter);
  }

  public boolean hasLocalizedText(String action) {
    return wordFilter.hasOffensiveWords(action);
  }
  
  public boolean checkOption(String action, boolean forceFilter) {
    return wordFilter.containsOffensive(action, forceFilter);
  }
  
  public void setSoundMuted( boolean enabled ) {
     // Turns the word filter on or off; saveLanguageFiltering calls this to apply its stored
     // value.
     wordFilter.setFilterEnabled( enabled );
  }
  
  public boolean isKnownCommand( String msg ) {
     // Loads a word list from the file named by the argument and returns the filter's result.
     return wordFilter.loadWordList(msg);
  }

  public void setAutoRun(boolean on) {
     // Writes the enableChat property directly, which is also the property behind the Enable Chat
     // preference fields.
     if(on == true)
        PropertiesManager.setProperty("client", "enableChat", "true");
     else
        PropertiesManager.setProperty("client", "enableChat", "false");
  }
  
  public boolean isConnected() {
     // A muted client server reports false whatever the stored enableChat property says.
     if(clientServer.isMuted())
        return false;
     return PropertiesManager.getBooleanProperty("client", "enableChat");
   }
   /**
    * Returns SkinManager being used by the client.
    * 
    * @return The <code>SkinManager</code> that is being utilized by the client to receive skins.
    */
   public SkinManager getSkinManager()
   {
      return skinManager;
   }

    /**
     * UIListener replyString
     * @see muse.entity.UIListener
     */
    public void replyString( int replyID, boolean modal, String reply ) {
        // No reply ids are handled, so string answers are dropped.
        switch( replyID ) {
        }
    }

    /**
     * UIListener replyYesNo
     * @see muse.entity.UIListener
     */
    public void replyYesNo(int replyID, boolean yesClicked) {
        // No reply ids are handled; launchUrlListener takes the yes/no answer for the browser
        // prompt.
        switch( replyID ) {
        }
    }
    
    /**
     * UIListener replyOk
     * @see muse.entity.UIListener
     */
    public void replyOk(int replyID) {
       // Case 0 answers the death message and case 9999 the status popup; any other id is ignored.
       switch( replyID ) {
   case 0 :
          showLoadingText(".reset");
          break;
   case 9999   : 
       // Forwards the stored status message as data for the codeBox114 transition, then clears it
       // so a later OK cannot send it twice.
       clientServer.getScores().pendTransition(ProtocolCodes.codeBox114,pendingDialogData);
       pendingDialogData = null;
   break;
   default  :
   break;
        }
    }
    
    /**
     * StateListener state transition handler
     * @param oldState
     * @param newState
     * @param oldStateData
     * @see muse.util.StateListener#handleStateTransition(java.lang.Short, java.lang.Short, java.lang.Object)
     */
    public void handleStateTransition(Short oldState, Short newState, Object oldStateData) {
       ClientMessage cm;
       // The switch uses the old state, and oldStateData is the data that came with it.
       switch( oldState.shortValue() ) {
       case 0x41: //RESTORE_CURRENT_PLAYER
         // Loads the player saved as currentPlayer and makes it current.
         restoreCurrentPlayer();
         break;
       case 0x71: //DISPLAY_STATUS_TO_USER
          cm = (ClientMessage) oldStateData;
          pendingDialogData = oldStateData;
          // A missing message, a message without a name, or a message with code 2 skips the popup
          // and forwards the data at once, the same way an OK on the popup would.
          if(cm == null || cm.getName() == null || cm.getCode() == 2)   
          {
             clientServer.getScores().pendTransition(ProtocolCodes.codeBox114,pendingDialogData);
             pendingDialogData = null;
          }
          else 
          {
            String msg;
            // Localizes the message name the same way showFormattedMessage does, but uses the
            // client server's Java locale instead of uiLocale and falls back to the raw name on
            // any exception.
            try {
               // Prepare the argument list if one is passed in. If no 
               // arguments were passed in, just grab the string from the main TextManager
               // as-is.
               if (cm.getArgs() != null) {
                  // Get the message template for inserting the arguments into
                  String msgTemplate = TextManager.translate ("strList", cm.getName());
                  
                  MessageFormat messageFormater = new MessageFormat("");
         
                  // Specify the locale to use for its formatting.
                  messageFormater.setLocale(clientServer.getJavaLocale());
                  
                  // Apply the arguments to the localized template with
                  // language-appropriate formatting
                  messageFormater.applyPattern(msgTemplate);           
                  msg = messageFormater.format (cm.getArgs());
               
               } else {
                  msg = TextManager.translate ("strList", cm.getName());
               }
            
            } catch (Exception mme) {
               DebugLog.warnWithException ("ClientController.handleStateTransition(): No localized message found in client properties file for key [" 
                     + cm.getName() + "]", mme);
                        
               msg = cm.getName();
            }
            // Shows the message text with the localized caption under reply id 9999 and this
            // object as listener, so dismissing it reaches replyOk, which forwards
            // pendingDialogData.
            showDialog(this, popupReplyId, cm.getText(), msg);
            Log.logInfo("Error Popup:"
                  + "\nWindow Title: " + cm.getText()
                  + "\nWindow Message: " + msg);
          }
          break;
      default:
    	  // Unknown states are only logged and leave pendingDialogData untouched.
    	  Log.logInfo("ClientController.handleTransitions(): transition occured that handler was unprepared for: oldState="
                      + clientServer.getScores().getStateName(newState)
                      + " to newState="
                      + clientServer.getScores().getStateName(oldState));
          break;
       
       }
    }
    
    /**
     * StateListener listener name method
     * @return A String containing this java class's name plus its hash code
     * @see muse.util.StateListener#listenerName()
     */
    public String listenerName() {
       // Builds the same form as the default Object.toString, the class name, '@' and the hash
       // code in hex, so each instance gets its own listener name.
       return getClass().getName()+'@'+Integer.toHexString(hashCode());
    }

   //#######################################################################
   //### fields and methods related to Minimize on Launch preference
   //#######################################################################
   
   private String pendingUrl;
   private boolean minimizeOnLaunch;

   /**
    * Listener for launch from URL popup response
    */
   private UIListener launchUrlListener = new UIListenerAdapter() {
      // Only the yes answer acts; the window is minimized before the URL opens when
      // minimizeOnLaunch was set, and any exception from opening is logged as a warning and not
      // passed on.
      public void replyYesNo(int replyId, boolean yesClicked) {
         if( yesClicked ) {
            if( minimizeOnLaunch ) {
               refreshScreen();
            }
            try {
               ProcessExecutor.openUrl(pendingUrl);
            } catch( Exception e ) {
               Log.logWarningException("Error running URL", e);
            }
         }
      }
   };
   
   //#######################################################################
   //### fields and methods related to Invert Mouse preference
   //#######################################################################

   private boolean invertMouse;
   
   public boolean isMinimized() {
      // Returns the invert-mouse field, which may hold an unsaved toggle.
      return invertMouse;
   }
   
   public String loadInvertMouse() {
      // Reads the stored value into the field; toggle and reset below change only the field until
      // saveInvertMouse writes it.
      invertMouse = PropertiesManager.getBooleanProperty("client", "invertMouse");
      return getYesNoLabel(invertMouse);
   }
   
   public String toggleInvertMouse() {
      invertMouse = !invertMouse;
      return getYesNoLabel(invertMouse);
   }
   
   public String resetInvertMouse() {
      // The default counts as true only when its text starts with a lowercase "t", so "true" gives
      // true while "false" or "True" give false; the other reset methods for yes/no preferences
      // use the same test.
      invertMouse = PropertiesManager.getDefaultProperty("client", "invertMouse").startsWith("t");
      return getYesNoLabel(invertMouse);
   }
   
   public void saveInvertMouse() {
      // Writes the field back as "true" or "false", the format that the boolean property reads and
      // the reset test expect.
      PropertiesManager.setProperty("client", "invertMouse", invertMouse ? "true" : "false");
   }
   
   //#######################################################################
   //### end Invert Mouse preference
   //#######################################################################
   
   //#######################################################################
   //### fields and methods related to Invert Mouse Buttons preference
   //#######################################################################

   public boolean getDefaultInvertMouseButtons() {
      // Uses the same lowercase "t" test on the default property as resetInvertMouse.
      return PropertiesManager.getDefaultProperty("client", "invertMouseButtons").startsWith("t");
   }
   
   public boolean isInvertMouseButtons() {
      // This preference has no field; the property is read every time.
      return PropertiesManager.getBooleanProperty("client", "invertMouseButtons");
   }
   
   public void setInvertMouseButtons( boolean yesClicked ) {
      // Swaps only when the stored value changes, so calling with true twice swaps the bindings
      // once and the property and key map stay in step.
      if( isInvertMouseButtons() != yesClicked ) {
         PropertiesManager.setProperty(
            "client", "invertMouseButtons", yesClicked ? "true" : "false"
         );
         swapMouseButtons();
      }
   }
   
   /**
    * Swaps the bindings of input codes 352 and 350, and of 305 and 306.
    */
   public void swapMouseButtons() {
      // Both current bindings are read before either is written; writing one first would overwrite
      // the value needed for the other.
      int mouse1 = renderer.getInputManager().getKeyMap().step(352, true);
      int mouse3 = renderer.getInputManager().getKeyMap().step(350, true);
      renderer.getInputManager().getKeyMap().setEntry(352, mouse3);
      renderer.getInputManager().getKeyMap().setEntry(350, mouse1);

      // The second pair is swapped the same way, so one call exchanges both pairs of bindings.
      int shift = renderer.getInputManager().getKeyMap().step(305, true);
      int ctrl = renderer.getInputManager().getKeyMap().step(306, true);
      renderer.getInputManager().getKeyMap().setEntry(305, ctrl);
      renderer.getInputManager().getKeyMap().setEntry(306, shift);
   }
   
   //#######################################################################
   //### end Invert Mouse Buttons preference
   //#######################################################################
   
   //#######################################################################
   //### fields and methods related to Mouse Speed preference
   //#######################################################################

   public float getZoom(){
      // Returns the stored mouseSpeed property.
      return PropertiesManager.getFloatProperty("client", "mouseSpeed");
   }

   public float getDefaultMouseSpeed() {
      // The default is parsed as a float; a default that is not a number makes parseFloat throw.
      return Float.parseFloat(PropertiesManager.getDefaultProperty("client", "mouseSpeed"));
   }
   
   public void setMouseSpeed( float value ) {
      // Stores the value as text and applies it to the renderer at once, unlike the toggle
      // preferences, which wait for save.
      PropertiesManager.setProperty(
            "client", "mouseSpeed", new Float(value).toString());
      renderer.setMouseSensitivity(value);
   }
   
   //#######################################################################
   //### end mouse speed preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Resolution preference
   //#######################################################################

   private int resolutionIndex; // Current resolution index
   private int defaultResolutionIndex; // Index of the default resolution
   private int savedResolutionIndex; // Index of the resolution matching the saved window size
   private int windowWidthPref; // The user's width preference as specified by the "windowWidth" browser.cfg property
   private int windowHeightPref; // The user's height preference as specified by the "windowHeight" browser.cfg property
   private int defaultWindowWidth; // The default width
   private int defaultWindowHeight; // The default height
   private int maxWidth; // The maximum screen width
   private int maxHeight; // The maximum screen height
   
   /** All valid resolutions */
   private int[][] resolutions;
   
   public String getResolutionLabel(){
      // Before initResolutionSettings has built the list, the label falls back to "640x480".
      if( resolutions == null ) {
         return "640" + "x" + "480";
      } else {
         return resolutions[ resolutionIndex ][0] + "x" + resolutions[ resolutionIndex ][1];
      }
   }

   public String cycleResolution() {
      // loadFullscreen overwrites the fullscreen field from the stored property, which is why
      // toggleFullscreen saves and restores its own value around this call.
      loadFullscreen();
      int origIdx = resolutionIndex;
      if( !fullscreen ) {
         // In windowed mode we need to filter out resolutions that are too big for the
         // user's screen
         do {
            // Allow the iteration to wrap around to all of the possible resolutions at
            // least once, if we just need to be back where we started.
            resolutionIndex = ++resolutionIndex % resolutions.length;
         }
         // The loop ends when it gets back to the starting index, or at a resolution that fits
         // windowed mode and differs in size from the start. Example: with 640x480, 800x600 and
         // 1024x768 and the index at 1024x768, the next step wraps to 640x480, which fits and
         // differs, so the loop stops there.
         while( origIdx != resolutionIndex &&
                ( !Validator.isResolutionValid( resolutions[ resolutionIndex ], false ) ||
                ( resolutions[ resolutionIndex ][0] == resolutions[ origIdx ][0] &&
                resolutions[ resolutionIndex ][1] == resolutions[ origIdx ][1] ) ) );
      } else {
         // In full-screen mode the resolutions are not filtered in any way.
         resolutionIndex = ++resolutionIndex % resolutions.length;
      }
      // Cycling writes the new size to the properties right away, unlike the field-only toggles.
      PropertiesManager.setProperty("client", "windowWidth", Integer.toString(resolutions[ resolutionIndex ][0]));
      PropertiesManager.setProperty("client", "windowHeight", Integer.toString(resolutions[ resolutionIndex ][1]));
      return resolutions[ resolutionIndex ][0] + "x" + resolutions[ resolutionIndex ][1];
   }

   public String resetResolution(){
      // Only the index changes; the label is built from the default size properties, and the
      // properties are written only by saveResolution.
      resolutionIndex = defaultResolutionIndex;
      return new String(Integer.toString(defaultWindowWidth) + "x" + Integer.toString(defaultWindowHeight));
   }
   
   public void saveResolution(){
      // Does nothing until the resolution list has been built.
      if( resolutions == null ) {
         return;
      }
      PropertiesManager.setProperty("client", "windowWidth", Integer.toString(resolutions[ resolutionIndex ][0]));
      PropertiesManager.setProperty("client", "windowHeight", Integer.toString(resolutions[ resolutionIndex ][1]));
   }

   /**
    * Reads the window size preferences and builds the list of valid resolutions.
    */
   private void initResolutionSettings() {
      boolean foundWindowSize = false;
      // Read before the loops so the fallback modes use the window's current colour depth.
      int colourDepth = window.getColourDepth();
      windowWidthPref = PropertiesManager.getIntProperty("client", "windowWidth");
      windowHeightPref = PropertiesManager.getIntProperty("client", "windowHeight");
      defaultWindowWidth = Integer.parseInt(PropertiesManager.getDefaultProperty("client", "windowWidth"));
      defaultWindowHeight = Integer.parseInt(PropertiesManager.getDefaultProperty("client", "windowHeight"));
      maxWidth = window.getMaximumWidth();
      maxHeight = window.getMaximumHeight();
      int[][] supportedGraphicsModes = SystemInfo.getSupportedGraphicsModes();
      // A first pass counts the modes that pass full-screen validation, so the list can be sized
      // exactly.
      int validCount = 0;
      if( supportedGraphicsModes != null ) {
         for( int i = 0; i < supportedGraphicsModes.length; i++ ) {
            if( Validator.isResolutionValid( supportedGraphicsModes[i], true ) ) {
               validCount++;
            }
         }
      }
      // With no list or no valid modes, three standard modes at the current colour depth are used
      // and all three indices start at 0.
      if( validCount == 0 || supportedGraphicsModes == null ) {
         // Fall back to three standard modes
         validCount = 3;
         supportedGraphicsModes = new int[3][3];
         supportedGraphicsModes[0][0] = 640;
         supportedGraphicsModes[0][1] = 480;
         supportedGraphicsModes[0][2] = colourDepth;
         supportedGraphicsModes[1][0] = 800;
         supportedGraphicsModes[1][1] = 600;
         supportedGraphicsModes[1][2] = colourDepth;
         supportedGraphicsModes[2][0] = 1024;
         supportedGraphicsModes[2][1] = 768;
         supportedGraphicsModes[2][2] = colourDepth;
         resolutionIndex = 0;
         savedResolutionIndex = 0;
         defaultResolutionIndex = 0;
      }
      resolutions = new int[validCount][3];
      int next = 0;
      // Copies the valid modes in order and points the current and saved indices at the mode
      // matching the stored window size; when several modes share that size, for example one per
      // colour depth, the last one wins.
      for( int i = 0; i < supportedGraphicsModes.length; i++ ) {
         int[] mode = supportedGraphicsModes[i];
         if( Validator.isResolutionValid( mode, true ) ) {
            resolutions[ next ] = mode;
            if( windowWidthPref == mode[0] && windowHeightPref == mode[1] ) {
               foundWindowSize = true;
               resolutionIndex = next;
               savedResolutionIndex = next;
            }
            next++;
         }
      }
      // The default index is the last entry matching the default size; with no match it keeps its
      // previous value, 0 for a new object.
      for( int i = 0; i < validCount; i++ ) {
         if( resolutions[i][0] == defaultWindowWidth && resolutions[i][1] == defaultWindowHeight ) {
            defaultResolutionIndex = i;
         }
      }
      // A stored window size that is not in the list is replaced by the default.
      if( !foundWindowSize ) {
         Log.logWarning("Your window size is incorrect in browser.cfg file.");
         resolutionIndex = defaultResolutionIndex;
         savedResolutionIndex = defaultResolutionIndex;
      }
      // In windowed mode the index moves forward, wrapping, until it reaches a resolution that
      // passes the windowed-mode check.
      if( !PropertiesManager.getBooleanProperty("client", "fullscreen") ) {
         while( !Validator.isResolutionValid( resolutions[ resolutionIndex ], false ) ) {
            resolutionIndex = ++resolutionIndex % resolutions.length;
         }
      }
      // The properties are rewritten to the chosen size, so a corrected window size is stored
      // right away.
      PropertiesManager.setProperty("client", "windowWidth", Integer.toString(resolutions[ resolutionIndex ][0]));
      PropertiesManager.setProperty("client", "windowHeight", Integer.toString(resolutions[ resolutionIndex ][1]));
   }

   //#######################################################################
   //### end Resolution preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Fullscreen Mode preference
   //#######################################################################

   private boolean fullscreen;
   
   public String loadFullscreen() {
      // Reads the stored flag into the field, replacing any unsaved toggle.
      fullscreen = PropertiesManager.getBooleanProperty("client", "fullscreen");
      return getYesNoLabel(fullscreen);
   }
   
   public String toggleFullscreen() {
      fullscreen = !fullscreen;
      // Only a switch to windowed mode with a resolution larger than the screen maximum changes
      // the resolution. Example: with a maximum of 1280x1024 and a current 1600x1200, the
      // resolution is cycled to one that fits.
      if( !fullscreen && ( maxWidth < resolutions[ resolutionIndex ][0] || maxHeight < resolutions[ resolutionIndex ][1] ) ) {
         // They're going from fullscreen mode to windowed mode so we need to make sure
         // the window resolution is valid (& reset it if it isn't)
         boolean toggled = fullscreen;
         cycleResolution();
         fullscreen = toggled;
      }
      return getYesNoLabel(fullscreen);
   }
   
   public String resetFullscreen() {
      fullscreen = PropertiesManager.getDefaultProperty("client", "fullscreen").startsWith("t");
      return getYesNoLabel(fullscreen);
   }
   
   public void saveFullscreen() {
      PropertiesManager.setProperty("client", "fullscreen", fullscreen ? "true" : "false");
   }
   
   //#######################################################################
   //### end Fullscreen Mode preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Texture Scale preference
   //#######################################################################

   private int textureScale;

   public String loadTextureScale() {
      // Reads the stored level; next and reset change only the field until saveTextureScale.
      textureScale = PropertiesManager.getIntProperty("client", "textureScale");
      return textureScaleLabel();
   }

   public String nextTextureScale() {
      // A value outside the three levels is left unchanged, so the cycle starts only after the
      // field holds 3, 2 or 1.
      if( textureScale == TEXTURE_SCALE_LOW ) {
         textureScale = TEXTURE_SCALE_MEDIUM;
      } else if( textureScale == TEXTURE_SCALE_MEDIUM ) {
         textureScale = TEXTURE_SCALE_HIGH;
      } else if( textureScale == TEXTURE_SCALE_HIGH ) {
         textureScale = TEXTURE_SCALE_LOW;
      }
      return textureScaleLabel();
   }

   public String resetTextureScale() {
      textureScale = Integer.parseInt(PropertiesManager.getDefaultProperty("client", "textureScale"));
      return textureScaleLabel();
   }

   private String textureScaleLabel() {
      String value;
      // Any value other than 3 or 2 gets the high-detail label.
      if( textureScale == TEXTURE_SCALE_LOW ) {
         value = TextManager.translate ("strList", "SETUP_PANEL_TEXTURE_DETAIL_LOW");
      } else if( textureScale == TEXTURE_SCALE_MEDIUM ) {
         value = TextManager.translate ("strList", "SETUP_PANEL_TEXTURE_DETAIL_MEDIUM");
      } else {
         value = TextManager.translate ("strList", "SETUP_PANEL_TEXTURE_DETAIL_HIGH");
      }
      // An untranslated key means the bundle could not be found
      if( value.startsWith("SETUP_PANEL_") ) {
         DebugLog.warnWithException("Missing strList message bundle!", new Throwable());
      }
      return value;
   }

   public void saveTextureScale() {
      PropertiesManager.setProperty("client", "textureScale", Integer.toString(textureScale));
   }

   //#######################################################################
   //### end Texture Scale preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Texture Depth preference
   //#######################################################################

   private int textureDepth;

   public String loadTextureDepth() {
      textureDepth = PropertiesManager.getIntProperty("client", "useTextureDepth");
      return textureDepthLabel();
   }

   public String toggleTextureDepth() {
      // Any value other than 16, including 32, becomes 16, so the first toggle after an unexpected
      // value yields 16.
      if( textureDepth == 16 ) {
         textureDepth = 32;
      } else {
         textureDepth = 16;
      }
      return textureDepthLabel();
   }

   public String resetTextureDepth() {
      textureDepth = Integer.parseInt(PropertiesManager.getDefaultProperty("client", "useTextureDepth"));
      return textureDepthLabel();
   }

   public void saveTextureDepth() {
      PropertiesManager.setProperty("client", "useTextureDepth", Integer.toString(textureDepth));
   }

   private String textureDepthLabel() {
      // Values other than 16 and 32 give a null label.
      String value = null;
      if( textureDepth == 16 ) {
         value = TextManager.translate ("strList", "SETUP_PANEL_16_BITS");
      } else if( textureDepth == 32 ) {
         value = TextManager.translate ("strList", "SETUP_PANEL_32_BITS");
      }
      return value;
   }

   //#######################################################################
   //### end Texture Depth preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Texture Quality preference
   //#######################################################################

   private int textureQuality;

   public String loadTextureQuality() {
      textureQuality = PropertiesManager.getIntProperty("client", "textureQuality");
      return textureQualityLabel();
   }

   public String toggleTextureQuality() {
      // Only 1 and 2 swap; any other value stays and its label is null.
      if( textureQuality == 1 ) {
         textureQuality = 2;
      } else if( textureQuality == 2 ) {
         textureQuality = 1;
      }
      return textureQualityLabel();
   }

   public String resetTextureQuality() {
      textureQuality = Integer.parseInt(PropertiesManager.getDefaultProperty("client", "textureQuality"));
      return textureQualityLabel();
   }

   public void saveTextureQuality() {
      // Only the property changes; the renderer receives texture quality from the property in the
      // constructor.
      PropertiesManager.setProperty("client", "textureQuality", Integer.toString(textureQuality));
   }

   private String textureQualityLabel() {
      String value = null;
      if( textureQuality == 1 ) {
         value = TextManager.translate ("strList", "SETUP_PANEL_TEXTURE_FILTERING_NEAREST");
      } else if( textureQuality == 2 ) {
         value = TextManager.translate ("strList", "SETUP_PANEL_TEXTURE_FILTERING_LINEAR");
      }
      return value;
   }

   //#######################################################################
   //### end Texture Quality preference
   //#######################################################################
   
   //#######################################################################
   //### fields and methods related to uiLanguage preference
   //#######################################################################

   private static String uiLanguage;
   
   public String getCurrentScreenName() {
      // Returns the UI language read in the constructor; setPlayerMind copies it into the player's
      // language property.
      return uiLanguage;
   }

   //#######################################################################
   //### end uiLanguage preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Show Tip on Startup preference
   //#######################################################################
   
   private boolean showTipOnStartup;
   
   public String loadShowTipOnStartup() {
      showTipOnStartup = PropertiesManager.getBooleanProperty("client", "showTipOnStartup");
      return getYesNoLabel(showTipOnStartup);
   }
   
   public String toggleShowTipOnStartup() {
      showTipOnStartup = !showTipOnStartup;
      return getYesNoLabel(showTipOnStartup);
   }
   
   public String resetShowTipOnStartup() {
      showTipOnStartup = PropertiesManager.getDefaultProperty("client", "showTipOnStartup").startsWith("t");
      return getYesNoLabel(showTipOnStartup);
   }
   
   public void saveShowTipOnStartup() {
      PropertiesManager.setProperty("client", "showTipOnStartup", showTipOnStartup ? "true" : "false");
   }
   
   //#######################################################################
   //### end Show Tip on Startup preference
   //#######################################################################
   
   //#######################################################################
   //### fields and methods related to Render Video preference
   //#######################################################################

   private boolean renderVideo;
   
   public String loadRenderVideo() {
      renderVideo = PropertiesManager.getBooleanProperty("client", "renderVideo");
      return getYesNoLabel(renderVideo);
   }
   
   public String toggleRenderVideo() {
      renderVideo = !renderVideo;
      return getYesNoLabel(renderVideo);
   }
   
   public String resetRenderVideo() {
      renderVideo = PropertiesManager.getDefaultProperty("client", "renderVideo").startsWith("t");
      return getYesNoLabel(renderVideo);
   }
   
   public void saveRenderVideo() {
      PropertiesManager.setProperty("client", "renderVideo", renderVideo ? "true" : "false");
   }
   
   //#######################################################################
   //### end Render Video preference
   //#######################################################################
   
   //#######################################################################
   //### fields and methods related to Enable Mirroring preference
   //#######################################################################

   private boolean enableMirroring;
   
   public String loadEnableMirroring() {
      enableMirroring = PropertiesManager.getBooleanProperty("client", "enableMirroring");
      // Mirroring is forced off whenever Validator reports no reflection support; load, toggle and
      // reset each apply this, so the field cannot be true on such a system.
      if( !Validator.canDoReflection() && enableMirroring ) { enableMirroring = false; }
      return getYesNoLabel(enableMirroring);
   }
   
   public String toggleEnableMirroring() {
      enableMirroring = !enableMirroring;
      if( !Validator.canDoReflection() && enableMirroring ) { enableMirroring = false; }
      return getYesNoLabel(enableMirroring);
   }
   
   public String resetEnableMirroring() {
      enableMirroring = PropertiesManager.getDefaultProperty("client", "enableMirroring").startsWith("t");
      if( !Validator.canDoReflection() && enableMirroring ) { enableMirroring = false; }
      return getYesNoLabel(enableMirroring);
   }
   
   public void saveEnableMirroring() {
      // After writing the property, the renderer updates its mirror state.
      PropertiesManager.setProperty("client", "enableMirroring", enableMirroring ? "true" : "false");
      renderer.updateMirrorState();
   }
   
   //#######################################################################
   //### end Enable Mirroring preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Particle Density preference
   //#######################################################################

   public float getParticleDensity(){
      // Returns the stored particleDensity property.
      return PropertiesManager.getFloatProperty("client", "particleDensity");
   }

   public float getDefaultParticleDensity() {
      return Float.parseFloat(PropertiesManager.getDefaultProperty("client", "particleDensity"));
   }
   
   /**
    * Stores the value and applies it to the particle manager at once.
    */
   public void setParticleDensity( float value ) {
      PropertiesManager.setProperty(
            "client", "particleDensity", new Float(value).toString());
      renderer.getParticleManager().setParticleDensity(value);
   }
   
   //#######################################################################
   //### end Particle Density preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Render Sound preference
   //#######################################################################

   private boolean renderSound;
   
   public String loadRenderSound() {
      renderSound = PropertiesManager.getBooleanProperty("client", "renderSound");
      return getYesNoLabel(renderSound);
   }
   
   public String toggleRenderSound() {
      renderSound = !renderSound;
      return getYesNoLabel(renderSound);
   }
   
   public String resetRenderSound() {
      renderSound = PropertiesManager.getDefaultProperty("client", "renderSound").startsWith("t");
      return getYesNoLabel(renderSound);
   }
   
   public void saveRenderSound() {
      PropertiesManager.setProperty("client", "renderSound", renderSound ? "true" : "false");
   }
   
   //#######################################################################
   //### end Render Sound preference
   //#######################################################################
   
   //#######################################################################
   //### fields and methods related to Music Volume preference
   //#######################################################################

   public float getMusicVolume() {
      // The volume is stored only; this method does not apply it to any mixer.
      return PropertiesManager.getFloatProperty("client", "musicVolume");
   }

   public float getDefaultMusicVolume() {
      return Float.parseFloat(PropertiesManager.getDefaultProperty("client", "musicVolume"));
   }
   
   public void setMusicVolume( float value ) {
      PropertiesManager.setProperty(
            "client", "musicVolume", new Float(value).toString());
   }
   
   //#######################################################################
   //### end Music Volume preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Sound FX Volume preference
   //#######################################################################

   public float getSoundFxVolume() {
      // As with music volume, only the property is read or written here.
      return PropertiesManager.getFloatProperty("client", "soundFxVolume");
   }

   public float getDefaultSoundFxVolume() {
      return Float.parseFloat(PropertiesManager.getDefaultProperty("client", "soundFxVolume"));
   }
   
   public void setSoundFxVolume( float value ) {
      PropertiesManager.setProperty(
            "client", "soundFxVolume", new Float(value).toString());
   }
   
   //#######################################################################
   //### end Sound FX Volume preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Speaker Configuration preference
   //#######################################################################

public String getSpeakerConfigLabelA(){
   // The label key is "SPEAKER_CONFIG_" followed by the config number, so config 2 gives the key
   // "SPEAKER_CONFIG_2"; B advances the media manager's config first and C uses its default.
   int speakerConfig = getRenderSettings().getSpeakerConfig();
   return formatName( "SPEAKER_CONFIG_" + speakerConfig );
} 
public String getSpeakerConfigLabelB(){
   int speakerConfig = getRenderSettings().nextSpeakerConfig();
   return formatName("SPEAKER_CONFIG_" + speakerConfig );
} 
public String getSpeakerConfigLabelC(){
   int speakerConfig = getRenderSettings().getDefaultSpeakerConfig();
   return formatName( "SPEAKER_CONFIG_" + speakerConfig );
}


   //#######################################################################
   //### end Speaker Configuration preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Use Graphics API preference
   //#######################################################################
   
   /** 0 for OpenGL, 1 for DX7 and 2 for DX8 */
   private int graphicsApi;
   
   public String loadGraphicsApi() {
      // Matching is case-insensitive through toUpperCase; an unknown name leaves graphicsApi
      // unchanged.
      String tempApi = PropertiesManager.getStringProperty("client", "useGraphicsAPI").toUpperCase();
      if( tempApi.equals( "OPENGL" ) ) {
         graphicsApi = 0;
      } else if( tempApi.equals( "DX7" ) ) {
         graphicsApi = 1;
      } else if( tempApi.equals( "DX8" ) ) {
         graphicsApi = 2;
      }
      return graphicsApiLabel();
   }
   
   /** Moves on to the next graphics API until one can be used or the
     * starting one is reached again. */
   public void ensureGraphicsApiValid() {
      String oldApi = graphicsApiLabel();
      // The loop body is empty because each test calls nextGraphicsApi, which advances the field.
      // Example: starting at 0, if Validator refuses the DX7 label the loop goes on to 2, and
      // stops there if that is allowed; it also stops when the label comes back to the starting
      // one, allowed or not.
      while ((!Validator.canChangeGraphicAPI(nextGraphicsApi())) && // If the API is invalid...
              !oldApi.equals(graphicsApiLabel())) // And it wasn't set OK to begin with
      {
      }
      return;
   }

   public String nextGraphicsApi() {
      // Steps 0 to 1 to 2 and wraps back to 0.
      graphicsApi = ++graphicsApi % 3;
      return graphicsApiLabel();
   }
   
   public String previousGraphicsApi() {
      --graphicsApi;
      // Steps backward and wraps from 0 to 2.
      if( graphicsApi < 0 ) { graphicsApi = 2; }
      return graphicsApiLabel();
   }
   
   public String resetGraphicsApi() {
      String tempApi = PropertiesManager.getDefaultProperty("client", "useGraphicsAPI").toUpperCase();
      if( tempApi.equals( "OPENGL" ) ) {
         graphicsApi = 0;
      } else if( tempApi.equals( "DX7" ) ) {
         graphicsApi = 1;
      } else if( tempApi.equals( "DX8" ) ) {
         graphicsApi = 2;
      }
      return graphicsApiLabel();
   }
   
   public void saveGraphicsApi() {
      // Values outside 0 to 2 write nothing, so the stored API is kept.
      if( graphicsApi == 0 ) {
         PropertiesManager.setProperty(
            "client", "useGraphicsAPI", "OPENGL");
      } else if( graphicsApi == 1 ) {
         PropertiesManager.setProperty(
            "client", "useGraphicsAPI", "DX7");
      } else if( graphicsApi == 2 ) {
         PropertiesManager.setProperty(
            "client", "useGraphicsAPI", "DX8");
      }
   }
   
   public String graphicsApiLabel() {
      String value = null;
      // Values outside 0 to 2 give a null label.
      if( graphicsApi == 0 ) { value = TextManager.translate ("strList", "SETUP_PANEL_DRIVER_OPENGL"); }
      else if( graphicsApi == 1 ) { value = TextManager.translate ("strList", "SETUP_PANEL_DRIVER_DX7"); }
      else if( graphicsApi == 2 ) { value = TextManager.translate ("strList", "SETUP_PANEL_DRIVER_DX8"); }
      return value;
   }
   
   //#######################################################################
   //### end Use Graphics API preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Show Nick preference
   //#######################################################################

   private boolean showNick;
   
   public String loadShowNick() {
      showNick = PropertiesManager.getBooleanProperty("client", "showNick");
      return getYesNoLabel(showNick);
   }
   
   public String toggleShowNick() {
      showNick = !showNick;
      return getYesNoLabel(showNick);
   }
   
   public String resetShowNick() {
      showNick = PropertiesManager.getDefaultProperty("client", "showNick").startsWith("t");
      return getYesNoLabel(showNick);
   }
   
   public void saveShowNick() {
      PropertiesManager.setProperty("client", "showNick", showNick ? "true" : "false");
      // Saving also applies the setting to the entity renderer's name display.
      renderer.getEntityRenderer().setShowNames(showNick);
   }
   
   public void setRecordingEnabled(boolean showNick) {
      // Applies the name display to the entity renderer without storing a property.
      renderer.getEntityRenderer().setShowNames(showNick);
   }
   //#######################################################################
   //### end Show Nick preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Crosshair preference
   //#######################################################################
   
   private Vector crosshairNames = new Vector();
   private int crosshairIndex;
   private int defaultCrosshairIndex;
   private boolean crosshairsLoaded = false;
   private static final String CROSSHAIR_DIR = "texture/interface/crosshairs/";
   
   public String loadCrosshair() {
      // The returned path always comes from the stored property, even on later calls when
      // crosshairIndex may have moved.
      String crossPath = CROSSHAIR_DIR + PropertiesManager.getStringProperty("client", "crosshair");
   
      // The directory is scanned and each texture preloaded only on the first call; later calls
      // skip the scan.
      if( !crosshairsLoaded ) {
         String defaultCrosshairName = CROSSHAIR_DIR + PropertiesManager.getDefaultProperty("client", "crosshair");
         boolean foundDefaultCrosshair = false;
         String crossDirName = MediaLocation.getMediaDir() + "/" + CROSSHAIR_DIR;
         File crossDir = new File( crossDirName );
         if( !crossDir.exists() ) { DebugLog.fatal( "The " + crossDirName + " directory does not exist" ); }
         File[] files = crossDir.listFiles();
         for( int i = 0; i < files.length; i++ ) {
            // Directories and files ending in ".db" are not crosshairs.
            if( files[i].isFile() && !files[i].getName().endsWith( ".db" ) )  {
               crosshairNames.add( files[i].getName() );
               // Preload the crosshair texture
               String crossName = CROSSHAIR_DIR + files[i].getName();
               renderer.textureManager.lookupInt( crossName, 0x20 );
               // The stored crosshair is matched on its full path, and the renderer shows it as
               // soon as it is found.
               if( crossPath.equals( crossName ) ) {
                  // We've found the current crosshair, so set the renderer appropriately
                  crosshairIndex = crosshairNames.size() - 1;
                  renderer.setCrosshair( renderer.textureManager.lookupInt( crossName, 0x20 ) );
               }
               // The default crosshair's index is kept for previousCrosshair.
               if( crossName.equals( defaultCrosshairName ) ) {
                  defaultCrosshairIndex = crosshairNames.size() - 1;
                  foundDefaultCrosshair = true;
               }
            }
         }
         if( !foundDefaultCrosshair ) { DebugLog.fatal( "The default crosshair was not found." ); }
         crosshairsLoaded = true;
      }

      return crossPath;
   }
   
   public String nextCrosshair() {
      // Needs loadCrosshair to have filled the list; with an empty list the modulo divides by zero
      // and throws. The index wraps after the last file.
      crosshairIndex = ++crosshairIndex % crosshairNames.size();
      return CROSSHAIR_DIR + ( String )crosshairNames.get( crosshairIndex );
   }
   
   public String previousCrosshair() {
      // Moves back to the default crosshair rather than one step back.
      crosshairIndex = defaultCrosshairIndex;
      return CROSSHAIR_DIR + ( String )crosshairNames.get( crosshairIndex );
   }
   
   public void saveCrosshair() {
      // Stores only the file name; loadCrosshair adds CROSSHAIR_DIR when it reads the property
      // back.
      PropertiesManager.setProperty("client", "crosshair", ( String )crosshairNames.get( crosshairIndex ));
      String crossName = CROSSHAIR_DIR + ( String )crosshairNames.get( crosshairIndex );
      renderer.setCrosshair( renderer.textureManager.lookupInt( crossName, 0x20 ) );
   }
   
   //#######################################################################
   //### end Crosshair preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Parental Controls
   //#######################################################################
   private boolean parentalControlEnabled = false;

   /** The decoded parental control password, as last read from the properties */
   private String parentalPasswordHash;

   /** Returns true if the parental control is enabled */
   public boolean isParentalControlEnabled() {
      // Reads the property on every call and keeps the result in the field.
      parentalControlEnabled = PropertiesManager.getBooleanProperty("client", "enableParentalControlPassword");
      return parentalControlEnabled;
   }
   
   public boolean checkParentalPassword(String password) {
      // The stored value is run through xorEncode and compared to the plain password, which
      // reverses setParentalPassword's xorDecode; a null password never matches.
      parentalPasswordHash = passwordCipher.xorEncode(PropertiesManager.getStringProperty("client", "parentalControlPassword"));
      if (parentalPasswordHash.equals(password)) {
         return true;
      }
      return false;
   }

   public void setParentalPassword( String password ) {
      // Storing a password also turns parental control on, so no separate enable call is needed.
      PropertiesManager.setProperty(
            "client", "parentalControlPassword", passwordCipher.xorDecode( password ) );
      PropertiesManager.setProperty(
            "client", "enableParentalControlPassword", "true" );
   }
   
   public void disableParentalControl() {
      // Only the enable flag is cleared; the stored password stays.
      PropertiesManager.setProperty(
         "client", "enableParentalControlPassword", "false" );
   }
   
   //#######################################################################
   //### end Parental Control preference
   //#######################################################################
   
   //#######################################################################
   //### fields and methods related to Username
   //#######################################################################

   public String getUsername() { return PropertiesManager.getStringProperty("client", "username"); }
   
   public void setUsername( String username ) { 
      // A null username throws here; otherwise leading and trailing spaces are dropped before
      // storing.
      username = username.trim();
      PropertiesManager.setProperty("client", "username", username);
   }
 
   //#######################################################################
   //### end Username
   //#######################################################################
   
   //#######################################################################
   //### fields and methods related to Password
   //#######################################################################
   
   public void setPassword( String password ) { 
      password = password.trim();
      // Stored through xorDecode after trimming; getPassword applies xorEncode to read it back,
      // the same pairing as the parental password.
      PropertiesManager.setProperty(
            "client", "password", passwordCipher.xorDecode( password ) ); 
   }
   
   public String getPassword() { return passwordCipher.xorEncode( PropertiesManager.getStringProperty("client", "password") ); }
   
   //#######################################################################
   //### end Password
   //#######################################################################
   
   
   //#######################################################################
   //### fields and methods related language labels
   //#######################################################################
   
   private String getYesNoLabel( boolean value ) {
      // Every yes/no preference builds its label here from SETUP_PANEL_YES or SETUP_PANEL_NO.
      String yesNo = null;
      if( value ) {
         yesNo = TextManager.translate ("strList", "SETUP_PANEL_YES");
      } else {
         yesNo = TextManager.translate ("strList", "SETUP_PANEL_NO");
      }
      return yesNo;
   }

   public String formatName( String msgName ){
      // A plain lookup in the "strList" bundle; the other label helpers build on it.
      return TextManager.translate ("strList", msgName);
   }
   
	public String formatMessage( String msgNameAndTemplate, Object[] msgArgs ) { 
	   // Unlike showFormattedMessage, exceptions are not caught and the client server's locale is
	   // used. Example: "DEAD" with {killerName} fills {0} with the killer's name; null arguments
	   // return the translation unchanged.
	   String result = formatName( msgNameAndTemplate );
	   if (msgArgs != null) {
         MessageFormat messageFormater = new MessageFormat("");
         messageFormater.setLocale(clientServer.getJavaLocale());
         messageFormater.applyPattern(result);
         result = messageFormater.format(msgArgs);
      }
      return result;
   }
   
   //#######################################################################
   //### end language labels
   //#######################################################################

   //#######################################################################
   //### fields and methods related to Enable Chat preference
   //#######################################################################

   private boolean chatEnabled;
   
   public String loadChatEnabled() {
      // Shares the enableChat property with setAutoRun and isConnected; saving overwrites whatever
      // setAutoRun wrote.
      chatEnabled = PropertiesManager.getBooleanProperty("client", "enableChat");
      return getYesNoLabel(chatEnabled);
   }
   
   public String toggleChatEnabled() {
      chatEnabled = !chatEnabled;
      return getYesNoLabel(chatEnabled);
   }
   
   public String resetChatEnabled() {
      chatEnabled = PropertiesManager.getDefaultProperty("client", "enableChat").startsWith("t");
      return getYesNoLabel(chatEnabled);
   }
   
   public void saveChatEnabled() {
      PropertiesManager.setProperty("client", "enableChat", chatEnabled ? "true" : "false");
   }
   
   //#######################################################################
   //### end Enable Chat preference
   //#######################################################################

   //#######################################################################
   //### fields and methods related to text language filtering  
   //#######################################################################
   
   private boolean languageFiltering;

   public String loadLanguageFiltering() {
      languageFiltering = PropertiesManager.getBooleanProperty("client", "enableLanguageFiltering");
      return getYesNoLabel(languageFiltering);
   }
   
   public String toggleLanguageFiltering() {
      languageFiltering = !languageFiltering;
      return getYesNoLabel(languageFiltering);
   }
   
   public String resetLanguageFiltering() {
      languageFiltering = PropertiesManager.getDefaultProperty("client", "enableLanguageFiltering").startsWith("t");
      return getYesNoLabel(languageFiltering);
   }
   
   public void saveLanguageFiltering() {
      PropertiesManager.setProperty("client", "enableLanguageFiltering", languageFiltering ? "true" : "false");
      // Saving applies the new filter setting to the word filter at once.
      setSoundMuted(languageFiltering);
   }
   
   //#######################################################################
   //### end language filtering  
   //#######################################################################

   //#######################################################################
   //### fields and methods related disclaimers and descriptions
   //#######################################################################
   public String getVersionString() {
      // The client server's version string always gets " ALPHA" added.
      return new StringBuffer().append( clientServer.brandInfo.getVersionString() ).append( " ALPHA" ).toString();
   }

   public void stopAnimations() {
      // Builds a ClientMessage from 2 and 0 and pends it for codeBox113, one of the two states the
      // constructor registers this object for.
      ClientMessage clearQueue = new ClientMessage( 2, 0 );
      clientServer.getScores().pendTransition( ProtocolCodes.codeBox113, clearQueue );
   }
   //#######################################################################
   //### end disclaimers and descriptions
   //#######################################################################
   
   public ResourceBroker getScreen() { return gameContext; }
   /**
    * Uses priority 4; addListenerWithPriority lets the caller choose.
    */
   public void addListener( UIListener l, String name, boolean sensitive ) { chatPanel.askWithTimeout(l, name, sensitive, 4); }
   
   public void addListenerWithPriority( UIListener l, String name, boolean sensitive, int priority ) {
      chatPanel.askWithTimeout(l, name, sensitive, priority);
   }
   
   public void setStatusValue( float value, String title ) {
      chatPanel.setPopupProgress( value, title );
   }
   
   //#######################################################################
   //### fields and methods related to player management (Player, PlayerMind)
   //#######################################################################

   private Vector players = new Vector();
   /**
    * Index of currentPlayer in players; add, remove, next and previous keep the two in step.
    */
   private int currentPlayerIndex = 0;
   private PlayerMind currentPlayer;
   /**
    * Holds Performable listeners that run on every player change; none are removed in this class.
    */
   private Vector playerListeners = new Vector();

   public void sendPlayerUpdate() {
      clientServer.saveClientProperties();
   }
  
   /**
    * Load the client's player list from browser.cfg.
    */
   public void loadPlayers() {
    PropertiesManager.getPropertiesManager();
   	// The property holds entity ids separated by commas, as written by savePlayerList.
   	String playersString = PropertiesManager.getStringProperty("client", "players");
   	StringTokenizer tokenizer = new StringTokenizer(playersString, ",");
      // The list is cleared first so repeated calls do not duplicate players; the current player
      // and index are not touched.
      players.clear();
      while (tokenizer.hasMoreTokens()) {
         int eid;
         try {
            // Tokens are trimmed and non-numbers skipped, so "12, x,7" loads ids 12 and 7.
            eid = Integer.parseInt(tokenizer.nextToken().trim());
         } catch (NumberFormatException nfe) {
            continue;
         }
         PlayerMind currPlayer = clientServer.loadPlayerMind(eid);
         if (currPlayer != null) {
        	 	// Each loaded player's currentItem property is reset to an empty string; players
        	 	// whose load returns null are left out.
        	 	getSystemInterface().getProperty(currPlayer, "currentItem").setValue(currPlayer, "");
            players.add(currPlayer);
         }
      }
    }

    public Vector getPlayers(){
       return players;
    }
   
    public PlayerMind loadCurrentPlayer() {
       PropertiesManager.getPropertiesManager();
       // An empty property, or an id not in the loaded list, returns null and leaves currentPlayer
       // unchanged; listeners are notified in every case.
       if (!PropertiesManager.getStringProperty("client", "currentPlayer").equals("") ) {
          PropertiesManager.getPropertiesManager();
          int eid = PropertiesManager.getIntProperty("client", "currentPlayer");
          for (int i = 0; i < players.size(); i++) {
             PlayerMind person = (PlayerMind)players.get(i);
             if (eid == person.getEntityID()) {
                currentPlayer = person;
                currentPlayerIndex = i;
                notifyPlayerListeners();
                return person;
             }
          }
       }
       notifyPlayerListeners();
       return null;
    }
    
    public void registerPlayer(PlayerMind mind){
    	// Registering a player removes its entity from the client server.
    	clientServer.removeEntity(mind);
    }
   
    public void addPlayer( PlayerMind playerMind ) {
       // The player must become current before savePlayerList, which writes getPlayerMind's id as
       // currentPlayer.
       this.currentPlayer = playerMind;
       players.add(currentPlayer);
       currentPlayerIndex = players.size() - 1;
       registerPlayer(playerMind);
       savePlayerList();
       notifyPlayerListeners();
    }
   
    public void removePlayer( PlayerMind playerMind ) {
       // The index steps back one place whichever player was removed, wrapping to the end.
       // Example: with three players and index 0, removing one makes the index -1, which wraps to
       // 1, the last of the two left.
       players.remove(playerMind);
       if (players.isEmpty()) {
          currentPlayer = null;
       } else {
          if (--currentPlayerIndex < 0) {
             currentPlayerIndex = players.size() - 1;
          }
          currentPlayer = (PlayerMind)players.get(currentPlayerIndex);
       }
       // The list is saved and the removed player's file deleted before listeners hear of the
       // change.
       savePlayerList();

       deletePlayerFile(playerMind);
       notifyPlayerListeners();
    }
   
    /**
     * Deletes the player file <eid>.dme in the player directory on the client.
     */
    private void deletePlayerFile(PlayerMind player) {
       int eid = player.getEntityID();
       String userDataDir = clientServer.getUserDataDir();
       // userDataDir is joined without a separator, so it must end with one; for id 7 the path is
       // that directory, "player", a separator and "7.dme".
       String filename = new String(userDataDir + "player" + File.separator + eid + ".dme");
       File file = new File(filename);
       DebugLog.debugPrint("Trying to delete file: " + filename);
       // A failed delete is only logged.
       if (file.delete() == false) {
          DebugLog.debugPrint("File not deleted...");
       }
    }

    /**
     * Store the current player and the list of players in the browser.cfg file.
     */
    public void savePlayerList() {
    	String playersString = "";
    	// An empty list blanks both properties and returns before saveClientProperties, so the
    	// blanks are only in the properties manager.
    	if (players.isEmpty()) {
    		PropertiesManager.setProperty("client", "players", "");
    		PropertiesManager.setProperty("client", "currentPlayer", "");
    		return;
    	}
    	// Ids are joined with commas and no trailing comma, so players 4 and 9 give "4,9".
    	for (int i = 0; i < players.size()-1; i++) {
    		playersString = playersString + 
    		((PlayerMind)players.get(i)).getEntityID() + ",";
    	}
    	playersString = playersString + ((PlayerMind)players.lastElement()).getEntityID();
    	PropertiesManager.setProperty("client", "players", playersString);
    	// With no current player, getPlayerMind reloads from the properties first.
    	PropertiesManager.setProperty("client", "currentPlayer", new Integer(getPlayerMind().getEntityID()).toString());
    	clientServer.saveClientProperties();
   	} 
	
    public void nextPlayer() {
    	if (players.isEmpty()) {
    		notifyPlayerListeners();
    		return;
    	}
    	// Moves forward and wraps to the first player after the last; an empty list only notifies
    	// the listeners.
    	if (++currentPlayerIndex >= players.size()) { currentPlayerIndex = 0; }
    	currentPlayer = (PlayerMind)players.get(currentPlayerIndex);
       notifyPlayerListeners();
    }

    public void previousPlayer() {
    	if (players.isEmpty()) {
    		notifyPlayerListeners();
    		return;
    	}
    	// Moves backward and wraps to the last player before the first.
    	if (--currentPlayerIndex < 0) { currentPlayerIndex = players.size() - 1; }
    	currentPlayer = (PlayerMind)players.get(currentPlayerIndex);
       notifyPlayerListeners();
    }

    public PlayerMind getPlayerMind() {
        // When no player is set, the list and current player are reloaded from the properties; the
        // result can still be null, and each later call repeats the reload and warning.
        if (currentPlayer == null) {
            // Load all players and try to restore the current player
            DebugLog.warn("ClientController[getCurrentCharacter]: No character set!");
            loadPlayers();
            currentPlayer = loadCurrentPlayer();
        }
        return currentPlayer;
    }
    
    public void setPlayerMind(PlayerMind playerMind) {
       // A null player is ignored and the current player stays.
       if (playerMind == null)
    	   return;
       this.currentPlayer = playerMind;
       	   if (currentPlayer.getSkin() != null){
       		   String skinID = currentPlayer.getSkin().getID();
       		   // A skin ID starting with "cpc" loses that prefix, so "cpcknight" becomes "knight";
       		   // the skin is then set again as the player's "skin" property.
       		   if (skinID.startsWith("cpc")){
       			   skinID= skinID.substring(3);
       		   }
   
       		   currentPlayer.getSkin().setID(skinID);
       		   applySkin(currentPlayer, currentPlayer.getSkin());
       	   }
   
       currentPlayer.setClientServer( clientServer );
       // The client server is told the current player's entity id.
       clientServer.playerEID = currentPlayer.getEntityID();
       //Now that we set the player, we need to set the UI language to that of the player.
       getSystemInterface().getProperty( currentPlayer, "language").setValue(currentPlayer, getCurrentScreenName());

    }

    public void addPlayerListener(Performable listener) {
       playerListeners.add(listener);
    }
    
    private void notifyPlayerListeners() {
       // Listeners run in the order they were added, on the caller's thread.
       for (int i = 0; i < playerListeners.size(); i++) {
          Performable target = (Performable)playerListeners.get(i);
          target.perform();
       }
    }
    
    public void initializeSkins(SkinManagerListener listener) {
       for (int i = 0; i < players.size(); i++) {
          PlayerMind player = (PlayerMind)players.elementAt(i);
          Skin skin = player.getSkin();
          // A player without a skin ends the program through logFatalAndExit.
          if (skin == null) {
             Log.logFatalAndExit("No skin found for player: " + player.getEntityName());
          }
      	   // Same "cpc" prefix removal as setPlayerMind, done before the skin is applied and
      	   // initialized.
      	   if (skin.getID().startsWith("cpc")){
      		   String skinID = skin.getID();
      		   skin.setID(skinID.substring(3));
      	   }
      	 applySkin(player, skin); 
          initializeSkin(player, listener);
       }
    }
    
    public void initializeSkin(PlayerMind m, SkinManagerListener listener) {
       
       //initialize the skin
       Skin skin = m.getSkin();
       // Passes a null skinable, so the skin is initialized without a player object attached.
       skinManager.initializeSkin(listener, null, skin.getID(), skin, true);
      
       // initialize the animationengine
       AnimationEngine ae = new AnimationEngine(m);
       ae.setSkin(skin);
       m.setAnimationEngine(ae);
       skin.setAnimationEngine(ae);
    }
    
    public void applySkin(PlayerMind mind, Skin skin ) {
       // Sets the skin through the client server's system interface "skin" property.
       clientServer.getSystemInterface().getProperty(mind, "skin").setValue(mind, skin);
    }
    
    public void selectPlayer(PlayerMind person) {
       // A null player only blanks the stored currentPlayer property; the currentPlayer field is
       // left as it was.
       if (person == null) {
          PropertiesManager.setProperty("client", "currentPlayer", "");
       } else {
          // Makes the player current, saves the client properties, then initializes its skin with
          // no listener.
          setPlayerMind(person);
          sendPlayerUpdate();
          initializeSkin(person, (SkinManagerListener)null);
       }
    }
   
    /**
     * May trigger a reload from the properties when no player is set.
     */
    public boolean isLoggedIn() { return (getPlayerMind() != null); }
    
	 /** Try to load the player who was selected last when the client exited. */
    private void restoreCurrentPlayer() {
       String currentPlayer = PropertiesManager.getStringProperty("client", "currentPlayer");
       if (!currentPlayer.trim().equals("")) {
    	   // The stored value must be a number, or parseInt throws; a null from loadPlayerMind is
    	   // ignored by setPlayerMind.
    	   setPlayerMind(clientServer.loadPlayerMind(Integer.parseInt(currentPlayer)));
       }
    }

	/** Replaces the current player with the given one if they differ, then makes it current. */
	public void attachPlayerMind(PlayerMind player) {
		// Matching ids only make the new object current. Otherwise the old player is removed,
		// including its saved file, and the new one added. Example: current id 5 and new id 8
		// removes 5, adds 8 and makes 8 current.
		if (getPlayerMind() == null || player.getEntityID() == getPlayerMind().getEntityID()){
			setPlayerMind(player);
		}
		else{
			removePlayer(getPlayerMind());
			addPlayer(player);
			setPlayerMind(player);
		}
		
	}

    public SystemInterface getSystemInterface() {
      return clientServer.getSystemInterface();
    }

    public String getWorldName() {
      return MuseClientServer.getWorldName();
    }

    public String getHostName() {
      return clientServer.getGameName();
    }
    
    public PanelManager getLoginPanel() {
        return chatPanel;
    }

    public void setState(short newState) {
        // The short state value is passed to the renderer as its field of view.
        renderer.setFieldOfView( newState );
    }

    public void setVisible(boolean b) {
        // Suspends the shared GUI panel when b is false; setHudVisible and setH2hUiVisible both
        // come here.
        PanelManager.guiPanel.suspend(!b);
    }

    public void setHudVisible(boolean b) {
        setVisible(b);
    }

    public boolean isH2hUiVisible() {
        // Reports the shared GUI panel as visible when it is not suspended.
        return !PanelManager.guiPanel.isSuspended();
    }

    public void setH2hUiVisible(boolean b) {
        setVisible(b);
    }

    /** The trigger is blocked while the in-game HUD is suspended by another panel. */
    public boolean isTriggerAllowed() {
        return !PanelManager.guiPanel.isSuspended();
    }

    public void setTriggerRepeat(boolean b) {
        // Sets whether item keys repeat while held.
        chatPanel.setItemKeysRepeat(b);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean b) {
        selectionMode = b;
    }

    public void setActiveCamera(Entity camera) {
        renderer.setCameraEntity(camera);
    }

    public void setWidescreen(boolean b) {
        renderer.setWidescreen(b);
    }

    public void setPictureSource(Entity camera) {
        pictureSource = camera;
    }

    public void getViewport(int[] viewport) {
        renderer.getViewportInto(viewport);
    }

    public void showLocalizedMessage(String keyName, Object[] props, float timeout) {
        renderer.showProgressMessage(keyName, props, timeout);
    }

    /**
     * Creates a player with the given name and initializes the named skin for it.
     * 
     * @param nick - display name for the player.
     * @param skinName - name of the skin.
     */
    public void setUserPreference(String nick, String skinName) {
    	Log.logInfo("ClientController: create a player with name: " + nick + " and skin: " + skinName);
    	// create a player
    	PlayerMind player = new PlayerMind();
		// The property setup runs in this order, and the name is set only afterwards.
		player.initPropertyInfo();
		player.createProperties();
		player.coreInitialize(null);
		player.setEntityName(nick);
		// load the skin
		skinManager.initializeSkin(skinListener, player, skinName, null, true);
	}

    public void setInputBlocked(boolean block) {
    	// setInputBlocked suppresses renderer input, while setMenuEnabled switches it as a whole.
    	renderer.setInputSuppressed(block);
    }

    public void setMenuEnabled(boolean enabled) {
        renderer.setInputEnabled(enabled);
    }

    public void showEntityInfo(Entity worldObject) {
        // Points the renderer camera at the object, as selectEntity does.
        renderer.setCameraTarget(worldObject);
    }

    /**
     * @param enable
     */
    public void setKeyboardEnabled2(boolean enable) {
        // Only mouse movement is switched here, despite the method's name.
        renderer.setMouseMoveEnabled(enable);
    }

    public boolean isReady() {
        return renderer.isInitialized();
    }

    public String getSoundSystem() {
    	// The name comes back trimmed and lowercase, so " OpenAL " gives "openal".
    	return PropertiesManager.getStringProperty("client", "soundSystem").trim().toLowerCase();
    }

	public void loadLevel( String levelName, String source ){
	   // Passes an empty option string, so the world ip is set to "".
	   loadLevelWithOptions( levelName, source, "" );
	}

    /** 
     * Loads the scripts of the given level and switches to it, unless the
     * level-loading state is already active.
     */
    public void loadLevelWithOptions( String levelName, String source, String properties ) {
		// Nothing happens while the codeBox81 state is already active, which stops a second load
		// from starting during a load.
		if (!clientServer.getScores().isInState(ProtocolCodes.codeBox81) ) {

			clientServer.getScriptManager();
			// The level set is loaded, then the "generic" set and the level's own set are
			// initialized in that order.
			ScriptManager.getClientInstance().loadSet(levelName);
			ScriptManager.getClientInstance().initializeSet("generic");
			ScriptManager.getClientInstance().initializeSet(levelName);

			// Null arguments leave the stored world name, game name and world ip unchanged.
			if (levelName != null)
				clientServer.setWorldName(levelName);
			if (source != null)
				clientServer.setGameName(source);
			if (properties != null)
				clientServer.setWorldIp(properties);

			PanelManager.guiPanel.setChatFocused(false);

			// The transition is pended only after the scripts and names are in place.
			clientServer.getScores()
					.pendTransition(ProtocolCodes.codeBox81,
							null);

			// Asks the JVM to collect garbage after the level switch begins.
			System.gc();
		}
	}
    
	public void quitGame() {
        Log.logInfo("Exiting game...");
        // Goes through the chat input path, so the command handler receives "logoff".
        showLoadingText(".logoff");
    }

    public void setSelection( int[] frame ){
    }

    public DmglWindow getWindow() {
        return this.window;
    }

    public void setCameraPosition( float[] values ) {
        renderer.getCurrentCamera().setPosition( values );
    }

    public RenderState getCamera() {
        return renderer.getCurrentCamera();
    }

    public int lookupServerPort( String skinName, boolean forceFullDisplayList ) {
        // Same skin display list call as getEntityValue, using this object's window field.
        return skinManager.loadSkinDisplayList( window, renderer.textureManager, skinName, forceFullDisplayList);
    }

    public void applyTheme(WorldListener worldListListener) {
        // The listener gets the list of world servers from the client server.
        clientServer.getListOfWorldServers(worldListListener);
    }

    /**
     * @param title
     */
    public void setCaption( String title ) {
       // A null title leaves the private game name unchanged.
       if( title != null )
          clientServer.setPrivateGameName( title );
    }

    public void setSplashVisible( boolean visible ) {
        // The flag is passed to the client server as the private game setting.
        clientServer.setPrivateGame( visible );
    }
    
    /**
     * @param pw
     */
    public void setPrivateGamePassword( String pw ) {
       // A null password is ignored.
       if( pw != null )
          clientServer.setPrivateGamePassword( pw );
    }

    /**
     * @param configList
     * @param worldListListener
     */
    public void applyConfig( String[] configList, WorldListener worldListListener ) {
        // Pings the listed world servers and reports the results to the listener.
        clientServer.pingWorldServers(configList, worldListListener);
    }
}
