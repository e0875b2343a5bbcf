/*
 * Drives the player-controlled character's mind: its IRC chat connection, UI dialogs and notices,
 * sounds, camera roll and inventory panel updates. initialize binds sounds, registers property
 * callbacks and builds the IrcClient from the locale's channel. enteredCell records the channel
 * for each cell, and control event 2 starts the connection, after which ircClientConnected joins
 * whatever channel enteredCell last stored. Outgoing text goes through sendMessage, which sends
 * IRC slash commands and channel chat while connected and otherwise dispatches a local LabelEvent.
 * Incoming IRC events are logged through clientServer, and ircEchoEnabled lets a single server
 * reply through for each command. setClientServer must run before initialize because initIrc reads
 * clientServer fields.
 */
package muse.entity;

import muse.client.MuseClientServer;
import muse.client.irc.IrcClient;
import muse.client.irc.IrcClientEvent;
import muse.client.irc.IrcListener;
import muse.client.panel.BasketAccess;
import muse.client.panel.PanelManager;
import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.entity.event.LabelEvent;
import muse.entity.event.MotionEvent;
import muse.locale.Cell;
import muse.net.CDUInterEntity;
import muse.net.CDUPacket;
import muse.renderer.EffectRenderer;
import muse.renderer.ParticleManager;
import muse.renderer.Shader;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.Log;
import muse.util.PrefixMatcher;
import muse.util.PropertiesManager;
import muse.util.audio.SoundPlayer;
import muse.util.character.AnimationEngine;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;
import muse.util.pool.EntityEventFactory;

/** The mind of the player controlled character.<br><br>
  * When the player character is initialized, an IrcClient is created if the locale
  * has an IRC channel associated to it.<br><br>
  *
  * As the player enters cells, then moves from cell to cell, the player character changes channels.
  * Each cell may define its own channel; otherwise the locale channel is used.
  *
  * On shutdown, the IRC client is disconnected.
  */

public final class PlayerMind extends AnimatedMind implements IrcListener, UIListener, KeyCodes{

  static public final int SHUTDOWN = 1;
    float characterRotation [] = new float[3];

  /**
   * Static damage flash colour shared by every instance, shown for hitFlashDuration milliseconds
   * when processEntityEvent handles a control event 6 that is not secondary 7.
   */
  private static float hitFlashColor [] = {1.0f, 0.2f, 0.2f, 0.8f};
  private static long hitFlashDuration = 750;

  private MuseClientServer clientServer;
  private PropertiesManager propertiesManager = null;

  /** Panel manager receiving zoom and pending item updates.
    */
  private PanelManager panelManager;
  private ParticleManager particleManager;

  /** IRC connection handling.
    */
  private IrcClient ircClient;
  /**
   * Filled by initialize through bindSound and played for each incoming private IRC message.
   */
  private int privateMessageSound = -7;
  /**
   * Set true only by initIrc when a channel exists. It is cleared again by a disconnect or a
   * connection failure, after which joinIrcChannel, partIrcChannel and deferIrcChannel do nothing.
   */
  private boolean ircEnabled = false;

  /** True while connected to the IRC server.
    */
  private boolean ircConnected = false;
    /** flag set by sendMessage when the corresponding IRC command is going to be
    * answered by the server, so that the reply gets logged.
    */
  private boolean ircEchoEnabled = true;
    /** when false, incoming chat and private messages are ignored.
    */
  private boolean ircListening = true;
    /** the last IRC message received
    */
  private static IrcClientEvent lastIrcMessage = null;
    /** Count the number of connection failures so that we can report a net disconnect once.
    */
  private int ircFailureCount = 0;
    /** this holds the client's irc channel.  When a new channel
    * has to be joined, it'll part the channel and join another.  Gets set back to null upon shutdown.
    */
  private String ircChannel = null;

  /**
   * Single shared flash renderer used by all hit, lock and combat flashes here.
   */
  private EffectRenderer flashEffect = EffectRenderer.getInstance();

    /** Player money.
    */
  private int money = -1;

    /** Client-side ecommerce manager.
    */
  private BasketAccess clientEcommManager;

    /** stores the current basket
    */
  private BasketBody basket;
    /** this is the degree that the camera should be rotated so as to simulate a
    * rolling motion
    */
  private float roll = 0;
  /**
   * Phase of the roll sine wave in degrees, kept in the range 0 to 360 by updateRoll.
   */
  private float rollAngle = 0;
  private float rollAmplitude = 0;
  private float rollDelta = 0;
  /**
   * -1 means updateRoll has not yet seen a frame, so the first call only records the time.
   */
  private long lastRollTime = -1;
  /**
   * World time of the last damage sound, used to play at most one hit sound per 500 time units.
   */
  private long lastHitSoundTime;
  private int resetSound = -7;

    /** Reused argument array for inventory messages.
    */
  private Object inventoryMessageArgs[] = new Object[1];

    /** Id for the H2H background sound track.
   */
  private int h2hBackgroundSound = -7;

  /**
   * Index 3 is rewritten by each caller (0.7, 0.25 or 0.3) just before a flash starts, so the
   * value depends on the last flash shown.
   */
  private float[] flashColor = {1.0f, 1f, 1f, 1f};

  /** save ui state to restore it properly.
   */
  private boolean h2hSavedUiState;

  /** enable drawing of inventory related messages in the ui.
   */
  private boolean inventoryMessagesEnabled = true;

  private String movingSoundName = null;
  /**
   * -7 means no moving sound is bound. Both processPropertyChange and update test for that value
   * before touching the loop.
   */
  private int movingSoundId = -7;
  
  /**
   * Set when a jump sequence starts while driving; the next non-jump sequence start plays a
   * landing sound and clears it.
   */
  boolean playLandingSound = false;


  /** Called when entity is removed from principal array list.
   */
  public void destroyed(){
    // Calls the superclass first, then drops the manager and IRC client references. The IRC client
    // is not disconnected here.
    super.destroyed();
    propertiesManager = null;
    particleManager = null;
    panelManager = null;
    ircClient = null;
  }

   public final void coreInitialize(Locale locale){
    super.coreInitialize(locale);

    addEntityType(1);


  }

  public void initialize(){
    // propertiesManager must be set before initIrc runs at the end of this method, because initIrc
    // reads the IRC user and password from it.
    propertiesManager = PropertiesManager.getPropertiesManager();
    // The particle manager is only fetched when a locale is attached, so toString and enteredCell
    // must handle it being null.
    if(theLocale != null){
      particleManager = ((LocaleBody)localeCore.getBody()).getParticleManager();
    }
    super.initialize();
    getBody().initialize();
    setEntityCollision(false);
    privateMessageSound = ((AnimatedBody)getBody()).bindSound("private_message", (byte) 1);
    resetSound =  ((AnimatedBody)getBody()).bindSound("reset", (byte) 4);
    h2hBackgroundSound =  ((AnimatedBody)getBody()).bindSound("h2h_background", (byte) 4);

    // The callback is registered and then forced right away, so the money field and the
    // moving-sound loop take the property's current value without waiting for a change.
    getProperty("money").setCallback(this);
    getProperty("money").forceCallback();
    getProperty("movingSound").setCallback(this);
    getProperty("movingSound").forceCallback();

    // Runs last so that sounds, properties and managers are ready. It needs clientServer to be set
    // already.
    initIrc();
  }


   /** Adds the player specific properties.
     *
     * @see Property
     */
   public void initPropertyInfo(){
    super.initPropertyInfo();

    // If any addPropertyInfo below throws, the properties after it are never added; the exception
    // is only logged.
    try{
      addPropertyInfo(new PropertyInfo("look", 0, 1, ""),
        1, 1,  0);

      addPropertyInfo(new PropertyInfo("team", 0, Integer.MAX_VALUE, ""),
        1, 256,  0);

      addPropertyInfo( new PropertyInfo("movingSound", 0, Integer.MAX_VALUE, ""),
        1, 1, 0 ) ;

      // user wallet money
      addPropertyInfo( new PropertyInfo("money", -1, Integer.MAX_VALUE, -1),
        1, 256, 4) ;


      //the available options
      String[] sexes = {"MALE", "FEMALE", "N/A"};
      addPropertyInfo(new PropertyInfo("sex", sexes, "MALE"),
         1, 1, 0);

      addPropertyInfo(new PropertyInfo("language", 2, 2, "en"),
         1, 2, 4);


      // overridden
      getPropertyInfo("collisionType").setDefault(new Integer(3));
      getPropertyInfo("damageable").setDefault(new Boolean(true));
      getPropertyInfo("broadcastSelf").setDefault(new Integer(1000));


    }
    catch(InvalidPropertyValueException e) {
      DebugLog.warnWithException(
        "Invalid property information specified for entity " + getEntityName(), e);
    }
  }




  /** Called when a core property is changed.
   */
  protected void processCorePropertyChange(Property p, String oldValue) {
    Log.logInfo("PlayerMind - prop "+p.getName());
    // money is copied into the field so that getMoney and toString avoid a property lookup. When
    // frozen becomes true the locale's physics state for this entity is reset. super runs last in
    // every case.
    if( p.getName().equals("money")) {
      money = p.getInt(this);
    } else if(p.getName().equals("frozen") && p.getBoolean(this) == true) {
      getLocale().entityPhysicsEngineReset(this);
    }

    // call super
    super.processCorePropertyChange( p, oldValue ) ;
  }

  /** Called when a property changes; handles the moving sound.
   */
   protected void processPropertyChange(Property p, String oldValue){
     if( p.getName().equals( "movingSound" ) ) {
      Log.logInfo( "PlayerMind - Setting moving sound to "+p.getString(this) ) ;
      // The old loop is stopped and its sound removed before the new one is bound, so two moving
      // sounds never loop at once.
      if(movingSoundId != -7) {
        theLocale.playSoundLoop(movingSoundId, false);
        removeSound(movingSoundName);
      }

      String str_soundName = p.getString( this ) ;
      // Null or empty clears the sound. For example, changing from "a.wav" to "" stops and removes
      // a.wav and leaves the id at -7, so update stops adjusting its pitch.
      if(str_soundName == null || str_soundName.equals("")) {
        movingSoundName = null;
        movingSoundId = -7;
      } else {
        movingSoundName =  str_soundName;
        // addSound returning -7 means nothing was bound; that case is only logged and no loop
        // starts.
        movingSoundId= getBody().addSound(movingSoundName, (byte) 3);
        if(movingSoundId != -7) {
          theLocale.playSoundLoop(movingSoundId, true);
        } else {
          Log.logInfo("PROBLEM!!!");
        }
      }
     }
     super.processPropertyChange( p, oldValue ) ;
   }


  public void skinBound(Skin skin){
    super.skinBound(skin);
  }



  public int getMoney() {
     return money;
  }


  /** Creates the IRC client when the locale has an IRC channel.
    */
   private void initIrc(){
     // A second call returns at once once IRC is enabled, so the existing client is kept.
     if(ircEnabled){
     DebugLog.warn("BUG: Getting initialized twice.");
     return;
   }
  Log.logInfo("Initializing IRC module...");


   String ircChannelToJoin = ((LocaleCore)theLocale).getLocaleData().channelName;

     // With scanning on and no locale channel, IRC is disabled with a warning. When
     // clientServer.noScan is true, control falls to the final else and IRC is disabled silently.
     if(!clientServer.noScan && (ircChannelToJoin == null || ircChannelToJoin.length() == 0)){
      DebugLog.warn("IRC is enabled but the locale does not have a channel associated to it.  Please set the world IRC channel.");
      ircEnabled = false;
      return;
    }
    if(!clientServer.noScan && ircChannelToJoin != null && ircChannelToJoin.length() != 0){
      ircEnabled = true;

      /*
       * instanciate the IrcClient with all required info from properties.
       */
      ircClient = new IrcClient(clientServer.ircHostAddress, 6667, getEntityName(),
        propertiesManager.getStringProperty("client", "ircUser"),
        propertiesManager.getStringProperty("client", "ircPassword"),
                      getEntityName() + ", a 3D Trimorph Character");

           // Registering this object as listener routes every connect, disconnect, message and
           // kick callback to the methods below.
           ircClient.addListener(this);
      ircClient.setDebug(clientServer.ircDebug);

     }
     else{
      ircEnabled = false;
    }
   }

  /** Starts connecting to IRC; the channel is joined once connected.
    */
  private void deferIrcChannel(){
    // Only acts while enabled and not yet connected. The result of connect is ignored. Echo and
    // listening stay off until ircClientConnected turns listening back on and joins the stored
    // ircChannel.
    if(ircEnabled && !ircConnected){
      if(ircClient.isDebug()){
        Log.logInfo("Connecting to IRC, will join channel when connected");
      }
      if (ircClient.connect()){
      }
      ircEchoEnabled = false;
      ircListening = false;
    }
  }


  public void setIrcDebug(boolean debug) {
    if (ircClient != null) {
      ircClient.setDebug(debug);
    }
  }

  /** Called when the body moves into a new cell; switches the IRC channel.
   */
  public void enteredCell(int newCell){
    // The channel is chosen and recorded only when clientServer.noScan is false. A cell with no
    // channel of its own uses the locale's channel, and a negative cell index gives no channel,
    // which parts the current one.
    if(!clientServer.noScan){
      String newChannel = null;
      Cell [] cells = localeCore.getCellList();
      if (newCell >= 0){
        // For example, leaving a cell on "#a" for a cell with an empty channel in a locale on
        // "#lobby" parts "#a" and joins "#lobby".
        newChannel = cells[newCell].ircChannel;
        if (newChannel == null || newChannel.length() == 0){
          newChannel = ((LocaleCore)theLocale).getLocaleData().channelName;
        }
      }
      if (ircChannel != null && (newChannel == null || !newChannel.equals(ircChannel))){
        partIrcChannel(ircChannel);
      }
      // joinIrcChannel is called even when the channel is unchanged. While disconnected, that call
      // only retries the connection.
      if (newChannel != null && newChannel.length() > 0){
        joinIrcChannel(newChannel);
      }
      // The channel is stored even when not connected, so ircClientConnected can join it later.
      ircChannel = newChannel;
    }

    // Particle visibility is refreshed on each cell change, before the superclass handles the cell
    // change.
    if(particleManager != null){
      particleManager.refreshVisibility();
    }
    super.enteredCell(newCell);
  }

  protected void setFloorShader(Shader shader){
    // The movement sound is adjusted only when the shader actually changes and the new one is not
    // null. The superclass is always told.
    if (shader != getFloorShader()) {
      if (shader!=null){
        ((AnimatedBody)getBody()).adjustMouvementSound(shader.getSurfaceParam((short) 3));
      }
    }
    super.setFloorShader(shader);
  }

  /** Merges skin, name, language and general info from the given entity
    * into this entity.
    */
  public void mergePlayerInfo(Entity source){
    // The debug line shows this entity's own name, because the source name is copied afterwards.
    DebugLog.debugPrint("Merging custom info from source entity [" + getEntityName() + "]");

    // Skin, name, language and generalInfo are copied in that order from the source entity.
    getProperty("skin").setValue( this, source.getSkin() );

    setEntityName(source.getEntityName());

    getProperty("language").update(source.getProperty("language"));


    // get the master/players general info
    String generalInfo = source.getProperty("generalInfo").getString(this);
    // set the new general info
   setProperty("generalInfo",generalInfo);
  }

   /** Joins an IRC channel, or starts connecting if not connected yet.
    */
   private void joinIrcChannel(String channel){
    if(ircEnabled){
      // When not connected, the channel argument is not used. Connecting starts instead, and the
      // channel stored by enteredCell is joined later.
      if (!ircConnected){
        deferIrcChannel();
      }
      else {
        ircClient.joinChannel(channel);
        ircEchoEnabled = false;
      }
    }
  }

   /** Parts an IRC channel, or starts connecting if not connected yet.
    */
   private void partIrcChannel(String channel){
    if(ircEnabled){
      // When not connected, parting also only starts a connection attempt. After connecting,
      // ircClientConnected joins ircChannel and does not part anything.
      if (!ircConnected){
        deferIrcChannel();
      }
      else {
        ircClient.partChannel(channel);
        ircEchoEnabled = false;
      }
    }
  }


  public void ircClientDisconnected(String reason){
    if(ircClient.isDebug()){
      Log.logWarning("Disconnected from IRC Network");
    }
    // If the client was connected, the dialog shows the last IRC error text when the last message
    // was an error, and the disconnect reason otherwise. If it never connected, IRC_NO_NETWORK
    // shows the host and the reason.
    if(ircConnected) {
      if (lastIrcMessage != null && lastIrcMessage.type == IrcClientEvent.TYPE_ERROR){
        Object[] args ={lastIrcMessage.message};
        ((LocaleBody)localeCore.getBody()).getUI().showDialog(this, 1, "IRC", getString("IRC_DISCONNECTED", args));
      }
      else{
        Object[] args ={reason};
        ((LocaleBody)localeCore.getBody()).getUI().showDialog(this, 1, "IRC", getString("IRC_DISCONNECTED", args));
      }
    }
    else {
      Object[] args ={ircClient.getHost(), reason};
      LocaleBody lb = (LocaleBody) localeCore.getBody();
      lb.getUI().showDialog(this, 1, "IRC", getString("IRC_NO_NETWORK", args));
    }
    ircConnected = false;
    // After a disconnect IRC stays disabled, so later cell changes no longer try to reconnect.
    ircEnabled = false;
    ircFailureCount = 1;
    lastIrcMessage = null;
  }

  public void ircClientConnected(){
    if(ircClient.isDebug()){
      Log.logInfo("PlayerMind: Connected to IRC Network");
    }
    // Listening is turned back on here after deferIrcChannel turned it off. The pending channel
    // chosen by enteredCell is joined at once.
    ircConnected = true;
    ircListening = true;
    if(ircChannel != null) {
      ircClient.joinChannel(ircChannel);
      ircEchoEnabled = false;

    }

  }

  public void ircClientConnectionFailure(String errorMessage){
    if(ircClient.isDebug()){
      Log.logWarning("Error: "+errorMessage);
    }
    // Only the failure that brings the count to 1 shows a dialog. Later failures are counted
    // silently until shutdownIrc resets the count to 0.
    ircFailureCount++;
    if(ircFailureCount == 1) {
      if (lastIrcMessage != null && lastIrcMessage.type == IrcClientEvent.TYPE_ERROR){
        Object[] args ={ircClient.getHost(), lastIrcMessage.message};
        LocaleBody lb = (LocaleBody) localeCore.getBody();
        lb.getUI().showDialog(this, 1, "IRC", getString("IRC_NO_NETWORK", args));
      }
      else{
        Object[] args ={ircClient.getHost(), errorMessage};
        LocaleBody lb = (LocaleBody) localeCore.getBody();
                // A server error starting with "[433]" gets the nick-collision text; any other
                // error gets the generic no-network text.
                if (errorMessage.startsWith("[433]")) {
                    lb.getUI().showDialog(this, 1, "IRC", getString("IRC_NICK_COLLISION", args));
                } else {
                    lb.getUI().showDialog(this, 1, "IRC", getString("IRC_NO_NETWORK", args));
                }
      }
    }
    ircConnected = false;
    lastIrcMessage = null;
    ircEnabled = false;
  }


  public final void ircClientJoinFailure(int errorNumber, String Message){
      DebugLog.warn("IRC Channel Join failure errorNumber="+errorNumber+" Message="+Message);
  }

  public void ircClientJoinedChannel(String nick, String channel){
    if(ircClient.isDebug())
      Log.logInfo(nick+" joined channel "+channel);

    // Other users joining are only written to the debug log. A 5000 ms notice appears only when
    // this player's own nick joins.
    if(nick.equals(getEntityName())){
      Object[] args = {channel};
      LocaleBody lb = (LocaleBody) localeCore.getBody();
      lb.getUI().showNotice(getString("IRC_JOINED_CHANNEL"), 5000,  args);

    }
  }

  public void ircClientLeftChannel(String nick, String channel){
    if(ircClient.isDebug())
      Log.logInfo(nick+" left channel "+channel);

  }

  public void ircClientSendFailure(String Message){
    if(ircClient.isDebug())
      Log.logWarning("IRC Channel Send failure");

  }

  /** Called by the client's IRC connection.
    * @param event IrcClientEvent describing client-side incoming event.
    */
  public void ircClientMessage(IrcClientEvent event){
    // Every event is dropped while not connected, including replies and errors, and lastIrcMessage
    // is not updated.
    if(!ircConnected) {
      return;
    }

    if(event.type == IrcClientEvent.TYPE_OTHER){
      if(ircListening){
        // Private messages play the private-message sound and are logged as *nick*; channel
        // messages are logged as <nick>. Neither is logged while ircListening is false.
        if(event.scope == IrcClientEvent.SCOPE_PRIVATE){
          theLocale.playSound(privateMessageSound);
          clientServer.logMessage("*" + event.fromNick + "* " + event.message);
          clientServer.controllerMessage(event.fromNick);
        }
        else{
          clientServer.logMessage("<" + event.fromNick + "> " + event.message);
        }
      }
    }

    // Only the first reply after a command that set ircEchoEnabled is logged, because the flag is
    // cleared straight after.
    if(event.type == IrcClientEvent.TYPE_REPLY && ircEchoEnabled){
      if(ircClient.isDebug())
        Log.logInfo(event.rawMessage);
      clientServer.logMessage(event.message);
      ircEchoEnabled = false;
    }

    if(event.type == IrcClientEvent.TYPE_ERROR){
      if(ircClient.isDebug())
        Log.logWarning(event.rawMessage);
      clientServer.logMessage(event.message);
      ircEchoEnabled = false;
    }
    // Stored in a static field, so the last event is shared by all instances. The disconnect and
    // failure dialogs use it to show the server's error text.
    lastIrcMessage = event;
  }

  public final void ircKick(IrcClientEvent event) {
    // A kick counts as having no reason when its message equals the kicker's nick. A kick of this
    // player opens a dialog; a kick of anyone else only goes to the chat log.
    if (event.kickedNick.equals(ircClient.getNick())) {
      String message;
      if(!event.message.equals(event.fromNick)) {
        Object [] args = new Object[3];
        args[0] = event.toChannel;
        args[1] = event.fromNick;
        args[2] = event.message;
        message = getString("IRC_KICKED_REASON", args);
      } else {
         Object [] args = new Object[2];
        args[0] = event.toChannel;
        args[1] = event.fromNick;
        message = getString("IRC_KICKED_NOREASON", args);
      }

      ((LocaleBody)localeCore.getBody()).getUI().showDialog(this, 1, "IRC", message);
      if(ircClient.isDebug()){
        Log.logWarning(message);
      }
    } else {
      String message;
      if(!event.message.equals(event.fromNick)) {
        Object [] args = new Object[4];
        args[0] = event.kickedNick;
        args[1] = event.toChannel;
        args[2] = event.fromNick;
        args[3] = event.message;
        message = getString("IRC_USER_KICKED_REASON", args);
      } else {
        Object [] args = new Object[3];
        args[0] = event.kickedNick;
        args[1] = event.toChannel;
        args[2] = event.fromNick;
        message = getString("IRC_USER_KICKED_NOREASON", args);
      }
      clientServer.logMessage(message);
       if(ircClient.isDebug()){
        Log.logWarning(message);
      }
    }
  }


  public void setPanelManager(PanelManager panelManager) {
    this.panelManager = panelManager;
  }

   /** Handles the entity events received by this player.
    */
  public void processEntityEvent(Event event){
    // The superclass handles the event first; this method then adds player-only reactions per
    // event type.
    super.processEntityEvent(event);

    InventoryEvent iEvent;
    ControlEvent cEvent;
    MotionEvent mEvent;

    switch(event.type){
      case Event.CONTROL:
        cEvent = (ControlEvent)event;

        switch(cEvent.primary){
          case 2:
            // Control 2 starts the IRC connection and points the animation engine at the locale's
            // mind.
            deferIrcChannel();
            AnimationEngine engine  = getAnimationEngine();
            if(engine != null){
              engine.setLocale((Locale)localeCore.getLocaleEntity().getMind());
            }
            break;

          case 4:

            // Control 4 leaves H2H mode, resets zoom, plays the reset sound, disables the panel
            // renderer and sets a looping IDLE1 animation.
            if(inH2Hmode()) {
              activateH2Hmode(false,true,false);
            }
            resetZoom();
            theLocale.playSound(resetSound);
            if(panelManager != null){
              panelManager.setRendererEnabled(false);
            }
            setProperty("loop", true);
            setProperty("animation", "IDLE1");
            break;

          case 3:
            shutdownIrc();
            break;
          case 6:
            // With secondary 7, the flash is stronger (alpha 0.7) when the named entity exists and
            // is rendered, and weaker (alpha 0.25) otherwise.
            if (cEvent.secondary == 7) {
              Entity locked = ((LocaleCore)theLocale).getEntityByName(cEvent.label);
              if (locked != null && locked.isRendered()){
                flashColor [3] = 0.7f;
                flashEffect.startFlashDefault(flashColor, 5500, true, true);
              }
              else{
                flashColor [3] = 0.25f;
                flashEffect.startFlashDefault(flashColor, 5500, true, true);
              }
            }
            else {
              // Damage sounds are throttled. Hits at world times 1000, 1300 and 1600 play sound at
              // 1000 and 1600 only, since 1300 is not past 1500.
              if(theLocale.getWorldTime() > lastHitSoundTime + 500) {
                theLocale.playSound(((AnimatedBody) getBody()).damageSoundBind);
                lastHitSoundTime = theLocale.getWorldTime();
              }

              // The HIT animation only replaces animations whose name contains IDLE, so movement
              // animations are not cut off. The flash is shown on every hit.
              if( getBody().getCurrentAnimationName().indexOf("IDLE") != -1) {
                getBody().setAnimation("HIT" , true, theLocale.getWorldTime() );
              }
              flashEffect.startFlashDefault(hitFlashColor, hitFlashDuration, true, true);
            }

            break;
          case 13:
            resetZoom();
            if(inH2Hmode()) {
              activateH2Hmode(false,true,false);
            }
            break;
         }
        break;
      case Event.INVENTORY:
        iEvent =(InventoryEvent)event;
        Entity item;
        switch(iEvent.action){
          case InventoryEvent.ADD:
            item = ((LocaleCore)theLocale).getEntity(iEvent.itemEntityId);
            // An unknown item id ends the ADD case without a notice.
            if(item == null) break;
            if(item.getPropertyBool("inventoriable")){
              updatePanelItem();
            }
            // The notice label prefers the item body's focus info and falls back to the entity
            // name when the focus info is null or empty.
            String focusInfo = item.getBody().getFocusInfo();
            if(focusInfo != null && (focusInfo.length() > 0)){
              inventoryMessageArgs[0] = focusInfo;
            }
            else{
              inventoryMessageArgs[0] = item.getEntityName();
            }
            if(inventoryMessagesEnabled){
              ((LocaleBody)localeCore.getBody()).getUI().showNotice(
                getString("PICKED_UP_ITEM"), 3000, inventoryMessageArgs);
            }
            break;
          case InventoryEvent.REMOVE:
            item = ((LocaleCore)theLocale).getEntity(iEvent.itemEntityId);
            if(item.getPropertyBool("inventoriable")){
              updatePanelItem();
            }
            String focusInfo2 = item.getBody().getFocusInfo();
            if(focusInfo2 != null && (focusInfo2.length() > 0)){
              inventoryMessageArgs[0] = focusInfo2;
            }
            else{
              inventoryMessageArgs[0] = item.getEntityName();
            }
            if(inventoryMessagesEnabled){
              ((LocaleBody)localeCore.getBody()).getUI().showNotice(
                getString("DROPPED_ITEM"), 3000, inventoryMessageArgs);
            }
            break;

          case InventoryEvent.ALL_LOADED:
            // After the whole inventory has loaded, the player is refreshed on the client and the
            // panel shows the current item.
            clientServer.refreshPlayer(this);
            updatePanelItem();
            break;
        }
        break;
        case Event.MOTION:
          mEvent = (MotionEvent)event;
          // Floor collision events, marked by flag 8, only feed the movement sound logic and never
          // play a crash sound.
          if(mEvent.hasFlag(8)){
            ((AnimatedBody)getBody()).manageFloorCollisionEventForSound(mEvent);
            break;
          }
          // crash sound when the driven cart hits something
          if (!mEvent.hasFlag(128) && isDriving() && (mEvent.flags == 0
              && (mEvent.targetEntity == null || !mEvent.targetEntity.getEntityName().startsWith("trap_sabotage_") || !isCrouched())
              || mEvent.hasFlag(MotionEvent.FLAG_POINT_TARGET) || mEvent.hasFlag(256) && mEvent.targetEntity.isType(4))) {
            String soundName = pickCartCrashSound();
            // Each crash binds its randomly picked sound before playing it.
            int soundId = getBody().addSound(soundName, (byte) 3);
            theLocale.playSound(soundId);
          }
          break;
      }
   }


   /** This method is called to give the entity a first look at a
    * response packet.
    */
   public void processCDUPacket(CDUPacket cPacket){
     // Only inter-entity packets (PID 6) sent from this client's own port are handled here.
     // Subtype 3 prints the raw message. A type 3 event, the same code sendMessage uses to obtain
     // a LabelEvent, is logged with the speaker's name, which is looked up from the event's count.
     // Everything else goes to the superclass.
     if(cPacket.originatingEntity == clientServer.clientPort && cPacket.PID == 6) {
       CDUInterEntity iePacket = (CDUInterEntity) cPacket;
       Event event = iePacket.getEvent();
       if(iePacket.subType == 3) {
          clientServer.printLine(iePacket.message);
          return;
        }
       if(event.type == 3) {
          clientServer.logTwoStrings(localeCore.getEntity(((LabelEvent)event).count).getEntityName(), ((LabelEvent)event).label);
          return;
        }
     }

     super.processCDUPacket(cPacket);
  }


   /** Sends a private message to the given entity.
    */
  public void sendPrivateMessage(String toEntity, String message){
    // When connected, the text goes out as a /msg command. Otherwise the recipient is dropped, and
    // sendMessage takes its local LabelEvent path because ircConnected is false.
    if(this.ircEnabled && ircConnected){
      sendMessage("/msg " + toEntity + " " + message, true);
    }
    else{
      sendMessage(message, this.ircEnabled);
    }
  }

  public void sendMessage(String message){
    sendMessage(message, this.ircEnabled);
  }

  public void sendMessage(String message, boolean sendIrc){
    // The IRC path is taken only when asked for and connected. Otherwise the text becomes a local
    // label event even if IRC is enabled.
    if(sendIrc && ircConnected) {
      //the messages starting with / have to be parsed accordingly.
      if(message.startsWith("/")){
        try{
          // Example: "/MSG bob hi there" gives cmd "msg" and arg1 "bob hi there". That splits into
          // dest "bob" and msg "hi there", which are logged as "-> *bob* hi there" and sent.
          int spaceOffset = message.indexOf(' ');
          String cmd;
          String arg1;
          if(spaceOffset != -1) {
            cmd = message.substring(1, spaceOffset).toLowerCase();
            arg1 = message.substring(spaceOffset +1);
          }
          else{
            cmd = message.substring(1).toLowerCase();
            arg1 = null;
          }
          if(cmd.equals("msg")){
            int j = arg1.trim().indexOf(' ');
            if(j != -1) {
              String dest = arg1.trim().substring(0, j);
              String msg = arg1.trim().substring(j + 1);
              clientServer.logMessage("-> *" + dest + "* " + msg);
              ircClient.sendMessage(dest,msg);
              clientServer.controllerMessage(dest);
              // Each recognised command sets ircEchoEnabled, so the server's next reply is written
              // to the chat log by ircClientMessage.
              ircEchoEnabled = true;
            }
          }

          else if(cmd.equals("names")){
            clientServer.logMessage(message);
            if(ircChannel != null){
              ircClient.requestNames(ircChannel);
              ircEchoEnabled = true;
            }
          }
          else if(cmd.equals("ison")){
            ircClient.checkOnline(arg1);
            ircEchoEnabled = true;
            clientServer.logMessage(message);
          }
          else if(cmd.equals("whois")){
            ircClient.whois(arg1);
            ircEchoEnabled = true;
            clientServer.logMessage(message);
          }
          else{
            Object [] args = new Object[1];
            args[0] = cmd;
            clientServer.logMessage(getString("IRC_INVALID_COMMAND", args));
          }
        }
        catch(Exception ex){
          // Any exception while parsing, such as "/msg" with no argument leaving arg1 null, is
          // reported as an invalid command together with the whole message.
          Object [] args = new Object[1];
          args[0] = message;
          clientServer.logMessage(getString("IRC_INVALID_COMMAND", args));
          ex.printStackTrace();
        }
      }
      else{
        // Plain chat is logged locally first and sent only when a channel has been recorded.
        clientServer.logMessage("> "+message);
        if(ircChannel != null)
          ircClient.sendChannelMessage(ircChannel, message);
      }
    }
    else{
      // The offline path takes a pooled type 3 event, fills it with the text and this entity's id,
      // dispatches it through the body and logs it under this player's name.
      LabelEvent labelEvent = (LabelEvent)EntityEventFactory.getEvent((short) 3);
      labelEvent.set(message, getEntityID());
      dispatchBodyEvent(labelEvent);
      clientServer.logTwoStrings(getEntityName(), message);
    }
  }


  public void setClientServer(MuseClientServer clientServer){
    this.clientServer = clientServer;
  }


  public PrefixMatcher getEntityNameCompletion(){
    return ((LocaleBody)localeCore.getBody()).entityNameCompletion;
  }

  public String toString(){
    // "n/a" is shown when no skin is bound, and both particle counts are 0 without a particle
    // manager.
    String aLook = "n/a";
    if(getSkin() != null){
      aLook = getSkin().getLook();
    }
    
    int activePS = particleManager != null ? particleManager.getActiveCount() : 0;
    int loadedPS = particleManager != null ? particleManager.getLoadedCount() : 0;

    return super.toString() + 
      "\nMoney: " + money +" Look number: "+aLook +
      "\nNumber of visible particle systems: " + activePS + "  Total number of particle systems: " + loadedPS;
  }

   private void shutdownIrc(){
    // Zoom is reset even when IRC is off. When IRC is on, disconnecting clears the channel and the
    // failure count but leaves ircEnabled true, so a later join can reconnect.
    resetZoom();
    if(ircEnabled && ircClient.isDebug()){
      Log.logInfo("Logoff called.");

    }
    if(ircEnabled){
      if(ircClient.isDebug()){
        Log.logInfo("Shutting down IRC.");
      }
      ircClient.disconnect();
      ircConnected = false;
      ircChannel = null;
      ircFailureCount = 0;
    }
   }

  public void resetZoom() {
    // The current zoomable item's zoom is checked first. Only when there is no such item does the
    // panel's own zoom get cancelled and reset. Either one is reset only when its zoom is not -1.
    if(hasItem() && (_getCurrentItem()) instanceof ZoomInterface){
      if(((ZoomInterface)_getCurrentItem()).getZoom() != -1){
        panelManager.cancelZoom();
        ((ZoomInterface)_getCurrentItem()).resetZoom();
      }
    } else if(panelManager.getZoom() != -1) {
      panelManager.cancelZoom();
      panelManager.resetZoom();
    }
  }

  public void triggerItem(){
    // Triggering needs the UI to allow it, a held item and an unfrozen player. This entity's id is
    // passed as both arguments.
    if( ((LocaleBody)localeCore.getBody()).getUI().isTriggerAllowed() &&
        hasItem() && isFrozen() == false){
      _getCurrentItem().getBody().requestTrigger(getEntityID(), getEntityID());
    }
  }

  public void mouseReleased()
  {
              if(hasItem()){
                  _getCurrentItem().getBody().mouseReleased();
              }
  }


  public void setCurrentItem(Entity item){
    // Before switching, any zoom on the old item is cancelled. If the new item is zoomable, an
    // active panel zoom is also cleared so the two zooms do not overlap.
    if(hasItem()){
      if((_getCurrentItem()) instanceof ZoomInterface && ((ZoomInterface)_getCurrentItem()).getZoom() != -1){
        if(panelManager != null) {
          panelManager.cancelZoom();
        }
        ((ZoomInterface)_getCurrentItem()).resetZoom();
      }
      if(item instanceof ZoomInterface && panelManager.getZoom() != -1){
        panelManager.cancelZoom();
        panelManager.resetZoom();
      }
    }
    super.setCurrentItem(item);
  }

  public void currentItemChanged(Entity currentItem){
    super.currentItemChanged(currentItem);

    // no ui? forget it
    if( ((LocaleBody)localeCore.getBody()).getUI() == null){
      return;
    }

    // keep track of repeatability
    if(currentItem != null){
      ((LocaleBody)localeCore.getBody()).getUI().setTriggerRepeat(currentItem.getTriggerRepeat());
    }
    else{
      ((LocaleBody)localeCore.getBody()).getUI().setTriggerRepeat(false);
    }
    updatePanelItem();
  }

  private void updatePanelItem() {
    // The panel's pending message is the current item's name, or null when no item is held.
    // Nothing happens without a panel manager.
    Entity item = _getCurrentItem();
    if(panelManager != null){
      if(item != null){
        panelManager.setPendingMessage(item.getEntityName());
      }
      else{
        panelManager.setPendingMessage(null);
      }
    }
  }

  public void update(long timeOfFrame){
    // Order per frame: superclass update, roll, an extra body update when the body asks for a
    // swap, then the sector check in standalone mode.
    super.update(timeOfFrame);
    updateRoll(timeOfFrame);

    if( ((PlayerBody)getBody()).doSwap)
      getBody().update(timeOfFrame);
    if(Entity.isStandAlone)
      getBody().checkSector(timeOfFrame);

    // pitch of the moving sound follows the speed
    if(movingSoundId != -7 && !movingSoundName.equals("supermarket/cart_curse_loop.wav")) {
      float baseFreq = 11025.0f;
      float freq = (baseFreq) + baseFreq * (getSpeed()/getMaxVelocity());
      SoundPlayer player = ((LocaleBody)localeCore.getBody()).getMediaManager().getSound(movingSoundId);
      if(player != null) {
        player.setFrequency((int)freq);
      }
    }
  }


  public float getRoll() {
    return roll;
  }

  /** udates the current amount of roll
  */
  private void updateRoll(long timeOfFrame){
    // The first call only stores the time, so the roll starts on the next frame.
    if(lastRollTime == -1) {
      lastRollTime = timeOfFrame;
      return;
    }

    // The roll snaps back to 0 when the player is not moving and roll is below 0.05, which
    // includes any negative value. lastRollTime is not updated then, so the first moving frame
    // afterwards advances by the whole pause.
    if(!isInMotion() && roll < 0.05f){
      roll = 0;
      rollAngle = 0;
      return;
    }
    // The angle advances 0.3 degrees per time unit. A 100-unit frame adds 30, and at an angle of
    // 90 the roll is 0.2, the maximum, so the roll stays between -0.2 and 0.2.
    rollDelta = .3f * (timeOfFrame - lastRollTime);
    rollAmplitude = .2f;
    
    rollAngle += rollDelta;

    if(rollAngle > 360){
      rollAngle -= 360;
    }

    roll = (float) (rollAmplitude * Math.sin(Math.toRadians(rollAngle)));

    lastRollTime = timeOfFrame;
  }

  public void setClientEcommManager(BasketAccess clientEcommManager) {
    this.clientEcommManager = clientEcommManager;
  }

  public void setBasket(BasketBody basket) {
    this.basket = basket;
    // update basket panel
    if (clientEcommManager != null) {
      clientEcommManager.setBasket(basket);
    }
  }

  public BasketBody getBasket() {
    return basket;
  }

  public String _getLanguage() {
    return getPropertyString("language");
  }



  public void _setProperty(Entity requester, String key, String value) {
    // The change is recorded under the requester's id, not this entity's.
    setProperty(requester.getEntityID(), key, value);
  }

  public void replyString(int commandCode, boolean status, String value) {
  }

  public void replyYesNo(int commandCode, boolean status) {
  }

  public void replyOk(int commandCode) {
    // Commands 1 and 2 both show the logoff loading text; other codes do nothing.
    if (commandCode == 1) {
      ((LocaleBody)localeCore.getBody()).getUI().showLoadingText(".logoff");
    } else if (commandCode == 2) {
      ((LocaleBody)localeCore.getBody()).getUI().showLoadingText(".logoff");
    }
  }

   /**
   * Set h2h mode.
   * @param h2hmode Activate or deactivate h2hmode
   */
  public void activateH2Hmode(boolean h2hmode, boolean switchCameraImmediately, boolean immediateControlChange){
    if(h2hmode) {
      // The UI state is saved and the background loop started only on a real switch into H2H, so
      // calling again while in H2H does not overwrite the saved state.
      if(!inH2Hmode()) {
        h2hSavedUiState = ((LocaleBody)localeCore.getBody()).getUI().isH2hUiVisible();
        ((LocaleBody)localeCore.getBody()).getUI().setH2hUiVisible(false);
        theLocale.playSoundLoop(h2hBackgroundSound, true);
        theLocale.setSoundVolume(h2hBackgroundSound, .5f);
      }

    } else {
      // Leaving always stops the loop. The H2H UI is shown again when it was visible on entry or
      // when an immediate control change is requested.
      theLocale.playSoundLoop(h2hBackgroundSound, false);
      if(h2hSavedUiState || immediateControlChange) {
        ((LocaleBody)localeCore.getBody()).getUI().setH2hUiVisible(true);
      }
    }
    // The superclass runs last so that inH2Hmode above still sees the state from before the
    // change.
    super.activateH2Hmode(h2hmode, switchCameraImmediately, immediateControlChange);
  }

    protected void doCombatDamage(Entity target, int damage){
      super.doCombatDamage(target, damage);
      // Only damage dealt to type 5 targets shows a short 200 ms flash at alpha 0.3.
      if(target.isType(5)){
        flashColor[3] = 0.3f;
        flashEffect.startFlashDefault(flashColor, 200, true, true);
      }
    }

    public void enableInventoryEventMessages(boolean enable){
      this.inventoryMessagesEnabled = enable;
    }
    
    private String pickCartCrashSound() {
      String soundName;
      // Each of the two crash sounds is picked with roughly even odds; pickCartLandingSound below
      // picks between its two landing sounds the same way.
      if (Math.random() > 0.5) {
        soundName = "supermarket/cart_crash01.wav";
      } else {
        soundName = "supermarket/cart_crash02.wav";
      }
      return soundName;
    }
    private String pickCartLandingSound() {
      String soundName;
      if (Math.random() > 0.5) {
        soundName = "supermarket/cart_landing.wav";
      } else {
        soundName = "supermarket/cart_landing02.wav";
      }
      return soundName;
    }

    public void restore() {
      // Each inventory item's body is restored, in inventory order.
      for(int i = 0; i < getInventoryCount(); i++) {
        getInventoryItem(i).getBody().restore();
      }
    }

    public void sequenceStarted(AnimationSequence sequence, AnimationSequence last){
        super.sequenceStarted(sequence, last);
        if (isDriving()) {
          // cart landing sound after a jump

          if (sequence.name.equals("JMP") || sequence.name.equals("JMPM") || sequence.name.equals("JUMP")) {
            playLandingSound = true;
          } else {
            if(playLandingSound){
              String soundName = pickCartLandingSound();
              int soundId = getBody().addSound(soundName, (byte) 3);
              theLocale.playSound(soundId);
            }
            playLandingSound = false;
          }


        }
    }

    public void sequenceEnded(AnimationSequence sequence){
        super.sequenceEnded(sequence);
      DebugLog.debugPrint("PLAYER END ANIM " + sequence.name);
        if (isDriving()) {
          // cart landing sound at the end of a jump
          if (sequence.name.equals("JMP") || sequence.name.equals("JMPM") || sequence.name.equals("JUMP")) {
            String soundName = pickCartLandingSound();
            int soundId = getBody().addSound(soundName, (byte) 3);
            theLocale.playSound(soundId);
          }
        }
    }

}
