package muse.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.BasketMind;
import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleBody;
import muse.entity.LocaleMind;
import muse.entity.PlayerBody;
import muse.entity.PlayerMind;
import muse.entity.Property;
import muse.locale.LocaleData;
import muse.locale.WorldEntryInfo;
import muse.net.CDUConnect;
import muse.net.CDUConstants;
import muse.net.CDUControl;
import muse.net.CDULogin;
import muse.server.catalog.EcommerceServer;
import muse.server.login.Codes;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.pool.PacketFactory;

/**
 * Takes logins queued by enqueueLogon one at a time on its own thread and matches each against a
 * login server prenotification. It then loads or creates the player and its basket and adds the
 * player to the locale.
 */
final class ClientLogonWorker implements Runnable, Codes, LocaleListener {


  /**
   * The server reference that this worker is attached to
   */
  private MuseServer server = null;

  //=================================================================================
  //     Private Variables
  //=================================================================================
  private PropertiesManager propertiesManager = null;
  private final String worldServerSection  = "worldServer";

  /**
   * The Locale's data
   */
  private LocaleData localeData;
  /**
   * 'CDUConnect' packets to be processed
   */
  private java.util.Vector pendingConnects;
  private java.util.Vector pendingRequests;

  /**
   * The EntityID of the locale
   */
  private int localeEID;

  /**
   * The EntityID of the server
   */
  private int serverEID;

  private LocaleMind localeMind;

  /**
   * Logins that have been received but we haven't heard from the login server
   * confirming them...yet
   */
  private Hashtable prenotifiedLogins;

  /**
   * The thread that my runable is running in
   */
  private Thread workerThread;

  /**
   * True if the server is shutting down
   */
  private boolean shuttingDown = false;

  /**
   * The eCommerce manager reference local cached from server
   */
  private EcommerceServer ecommManager;

  private String localeName;
  private float[] spawnPosition = new float[3];
  private float[] spawnRotation = new float[3];

  private Connection connection;
  /**
   * These statements share one connection and are used only by methods that run calls.
   */
  private PreparedStatement playerLookupStmt;
  private PreparedStatement entityByNameStmt;
  private PreparedStatement entityByIdStmt;
  private PreparedStatement entityNameCheckStmt;
  private PreparedStatement basketLookupStmt;
  private PreparedStatement clearBasketOwnerStmt;
  private PreparedStatement updateBasketOwnerStmt;
  private PreparedStatement insertBasketStmt;
  private PreparedStatement insertPlayerStmt;
  private ResultSet resultSet = null;


  /*
   * Constants used for tracking messages to the client
   */

  //Successful Login
  private final String  msgKeyOk              = "WS_100";

  //Failed Login
  private final String  msgKeyNoLogin         = "WS_101";
  private final String  msgKeyNullPlayer      = "WS_104";
  private final String  msgKeyNotOwner        = "WS_105";
  private final String  msgKeyRefused         = "WS_107";
  private final String  msgKeyServerFull      = "WS_108";
  private final String  msgKeyBadClient       = "WS_110";
  private final String  msgKeyAlreadyConnected= "WS_116";
  private final String  msgKeyInvalidVersion  = "WS_118";

  ///===========================================================================
  //   Code
  //===============

  // Guards the pending queues
  private Object queueLock  = new Object();


  private boolean skipLoginServer = false;
  private boolean hasDB = true;


  /**
   * @param server the server this worker is attached to
   */
  ClientLogonWorker(MuseServer server) {
    this.server        = server;
    propertiesManager  = PropertiesManager.getPropertiesManager();
    this.server.addLocaleChangedListener(this);

    pendingConnects    = new Vector(10);
    pendingRequests    = new Vector(10);
    prenotifiedLogins  = new Hashtable(10);

    //Get this from props
    skipLoginServer    = PropertiesManager.getBooleanProperty(worldServerSection,"_skipLoginServer" );

    // hasDB selects between the database paths and the entityIO-only paths throughout this class.
    hasDB  = PropertiesManager.getBooleanProperty(worldServerSection,"hasDB" );
    if(hasDB){
      try {

        //Get the database connection
        connection = this.server.openConnection();

        //Simple queries
        playerLookupStmt = connection.prepareStatement("SELECT eid FROM player WHERE username = ? AND name = ?");
        entityByNameStmt = connection.prepareStatement("SELECT eid FROM entity WHERE name = ?");
        entityByIdStmt   = connection.prepareStatement("SELECT eid FROM entity WHERE eid = ?");
        entityNameCheckStmt = connection.prepareStatement("SELECT eid FROM entity WHERE name = ?");

        //Basket Queries
        basketLookupStmt = connection.prepareStatement("SELECT basketEID FROM guest_detail WHERE username = ?");
        // Lists no columns, so guest_detail's order must be username, then basket eid, matching
        // the parameters set in getOrCreateBasket.
        insertBasketStmt = connection.prepareStatement("INSERT INTO guest_detail VALUES ( ?, ? )");

        //Used by several methods
        updateBasketOwnerStmt = connection.prepareStatement("UPDATE entity SET parentEID = ?, ownerEID = ? WHERE eid = ?");

        clearBasketOwnerStmt = connection.prepareStatement("UPDATE entity SET parentEID = 0, ownerEID = 0 WHERE eid = ?");

        //Is only used to store new players not yet in db
        insertPlayerStmt  = connection.prepareStatement("INSERT INTO player VALUES ( ?, ?, ? )");

      } catch (Exception e) {
        // The error is logged and construction continues. Statements not prepared before the
        // failure remain null.
        DebugLog.fatalWithException("Error loading jdbc driver", e);
      }
    }
  }

  /**
   * Queues a connection request for the logon thread and wakes it up.
   */
  final void enqueueLogon(ClientConnection pendingRequest, CDUConnect pendingConnect) {

    // Both vectors change under the same lock that run waits on, so the worker never finds one
    // queue longer than the other.
    synchronized (queueLock) {
      pendingConnects.addElement(pendingConnect);
      pendingRequests.addElement(pendingRequest);
      queueLock.notify();
    }
  }

  /**
   * Receives a prenotification of this connection from the login server. All
   * connections need to be both prenotified and then connect in order for them
   * to proceed...
   *
   * If a connection is made and no prenotification exists, then it's disallowed.
   * If a prenotification is received and no connection is made, then it is kept
   * until the connection is made.
   */
  void rememberPrenotification(CDULogin loginRequest) {

    // Remember this guy...
    prenotifiedLogins.put( Long.toString(loginRequest.worldKey), loginRequest);

    // Keyed by the decimal world key, which findLogin matches against the connect packet's key. A
    // second prenotification with the same key replaces the first. Only findLogin removes entries,
    // so unmatched ones stay.
    DebugLog.debugPrint("ClientLogon: got prenotification of client: " + loginRequest.username);
  }

  public void requestStop() {

    // Must be set before the interrupt so the woken thread finds it true in its
    // InterruptedException handler.
    shuttingDown = true;
    workerThread.interrupt();
  }

  public void releaseResources() {

    // Make sure that we release all internal referenced resources
    this.propertiesManager = null;
    this.localeData        = null;
    this.pendingConnects.clear();
    this.pendingRequests.clear();

    //Make sure that we release things
    localeMind = null;

    //Close the database connection and with it the prepared statements
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        DebugLog.warnWithException("Unable to close database connection", e);
      }
      connection = null;
    }
  }

  //LocaleListener methods
  public void setLocale2(Locale locale) {
    // Must be set before run handles a request, since every login reads localeMind. The cast
    // requires the locale to be a LocaleMind.
    this.localeMind = (LocaleMind) locale;
    this.localeData = localeMind.getLocaleData();
    this.localeEID  = localeMind.getEntityID();
    this.serverEID  = this.server.serverEID;
    this.localeName = this.localeMind.getEntityName();
  }

  /**
   * This is the main business logic. It handles the client logins, creation, retrieval
   * and loading of the players onto the server.
   */
  public void run() {

    CDULogin loginRequest    = null;
    CDUConnect pendingConnect = null;
    ClientConnection pendingRequest = null;
    CDUConnect returnConnect = null;

    int tempEntityID = 0;

    PlayerMind player = null;
    PlayerMind storedPlayer = null;

    boolean joining   = false;

    workerThread = Thread.currentThread();
    workerThread.setName("ClientLogon");

    while (true) {
      loginRequest = null;
      returnConnect = null;
      try{
        // In stand alone mode only a single request is handled
        if (Entity.isStandAlone && pendingRequest != null) {
          releaseResources();
          return;
        }

        // Wait for for a work to do
        synchronized (queueLock) {
          while (pendingConnects.isEmpty()) {
            // The wait sits in a loop, so a wake-up with both queues still empty waits again.
            // requestStop sets shuttingDown before interrupting, so an
            // interrupt seen here with the flag set ends the thread.
            try { queueLock.wait(); }
            // If anyone wants to end me, then end me
            catch (InterruptedException e) {
              if (shuttingDown) {
                DebugLog.debugPrint("ClientLogon: shutting down my thread");
                releaseResources();
                return;
              }
              DebugLog.debugPrint("New CDULoginRequest packet for us..");
            }
          }

          //Get the waiting elements
          pendingRequest = (ClientConnection) pendingRequests.remove(0);
          pendingConnect = (CDUConnect) pendingConnects.remove(0);
        }

        //Cleanup everything if shutting down
        if (shuttingDown) {
          DebugLog.debugPrint("ClientLogon: asked to shutdown");
          releaseResources();
          return;
        }

        joining = false;
        this.ecommManager = this.server.getEcommManager();

        //Setup a return packet
        returnConnect = (CDUConnect) PacketFactory.getPacket(CDUConstants.CONNECT);
        // Defaults for a refusal. ircServer and localeEID get real values only on success.
        returnConnect.set(server.serverEID,pendingConnect.originatingEntity,-1,0,MuseServer.serverVersion);
        returnConnect.clientID = pendingConnect.clientID;
        returnConnect.key = 0;
        returnConnect.ircServer = "";
        returnConnect.localeEID = 0;
        returnConnect.uiLanguage = "";

        //Establish the playerMind
        returnConnect.player = pendingConnect.player;
        player = pendingConnect.player;

        //See if the NE serer has enabled eCommerce
        returnConnect.ecommerceEnabled = this.ecommManager != null;

        //See if this connection request was prenotified by a CDU_LOGIN packet
        loginRequest = findLogin(pendingConnect);

        // With no login there is no session, so this refusal sends session ID 0 and records no
        // entity event.
        if (loginRequest == null) {

          Log.logWarning("ClientLogon: No such CDULogin packet for client: "
          + pendingConnect.clientID);

          returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(), msgKeyNoLogin);
          pendingRequest.onLoginResult(false, returnConnect, 0);

          continue;
        }

        //Get the session ID to be used at the end of this method
        long sessionID = loginRequest.sessionid;
        boolean bError = false;

        try{
          if (pendingConnect.codeVersion.isLessThan2(server.minClientVersion)) {
            bError = true;
          }

        } catch (Exception ex) {
              // A version that cannot be compared is treated the same as one older than
              // minClientVersion.
              bError = true;
        }

        if (bError){
          Log.logWarning("ClientLogon: Invalid version for client: " +
              pendingConnect.clientID + " client version=" + pendingConnect.codeVersion.getVersionString());

          returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(), msgKeyInvalidVersion);
          pendingRequest.onLoginResult(false, returnConnect, sessionID );
          this.server.notifyEntityEvent(sessionID, 2, pendingConnect.player, loginRequest.username, pendingRequest.getClientIP());

          continue;
        }

        //The user name may only be connected once
        if (server.isRegisteredName(loginRequest.username)) {
          Log.logInfo("ClientLogon: " + pendingRequest.getClientEID() + ": Refused. User " + loginRequest.username + " is already connected. " + ". IP: " + pendingRequest.getHostAddress2());

          // A different key from msgKeyAlreadyConnected, which is used when the player entity is
          // already in the locale.
          returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(), "WS_117");
          pendingRequest.onLoginResult(false, returnConnect, sessionID );
          this.server.notifyEntityEvent(sessionID, 9, pendingConnect.player, loginRequest.username, pendingRequest.getClientIP());

          continue;
        }

        // A clashing client ID is replaced rather than refused. The new ID is written both to the
        // reply and to the connection.
        if (localeMind.hasClient(pendingRequest.getClientEID()) ) {
          //Reset the clientID
          int newClientID = generateUniqueClientId();

          Log.logInfo("ClientLogon: " + pendingRequest.getClientEID() + ": Duplicate clientEID. IP: " + pendingRequest.getHostAddress2() + " Changing to : " + newClientID);
          returnConnect.clientID = newClientID;
          pendingRequest.setClientID(newClientID);
        }

        // Refuses once the count reaches the limit. For example, with maxPlayers 100 a newcomer is
        // turned away while 100 are connected.
        if (localeMind.getPlayerCount() >= server.maxPlayers) {
           Log.logInfo("ClientLogon: " + pendingRequest.getClientEID() + ": Refused. Server full. IP: " + pendingRequest.getHostAddress2());

           returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(), msgKeyServerFull);
           pendingRequest.onLoginResult(false, returnConnect, sessionID);
           this.server.notifyEntityEvent(sessionID, 3, pendingConnect.player, loginRequest.username, pendingRequest.getClientIP());

           continue;
        }

        //See if this PlayerMind has been set.
        if (pendingConnect.player == null) {
           Log.logInfo("ClientLogon: " + pendingRequest.getClientEID() + ": Refused. null PlayerMind in packet " + ". IP: " + pendingRequest.getHostAddress2());

           returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(), msgKeyNullPlayer);
           pendingRequest.onLoginResult(false, returnConnect, sessionID);
           this.server.notifyEntityEvent(sessionID, 5, pendingConnect.player, loginRequest.username, pendingRequest.getClientIP());

           continue;
        }

        //------------------------------------
        //  START: In Guest Mode
        //------------------------------------
        if (!isOwnerOfPlayer(pendingConnect.player, loginRequest.username) && hasPlayerRecord(pendingConnect.player)) {
          Log.logInfo("ClientLogon: " + pendingRequest.getClientEID() + ": Refused. User " + loginRequest.username + " is NOT owner of Player:" + pendingConnect.player.getEntityName() + ". IP: " + pendingRequest.getHostAddress2());

          //Monitoring the clients return message table
          returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(), msgKeyNotOwner);
          pendingRequest.onLoginResult(false, returnConnect, sessionID );

          //Tell the world they are a cheater (:
          this.server.notifyEntityEvent(sessionID, 6, pendingConnect.player, loginRequest.username, pendingRequest.getClientIP());
          continue;
        }

        //Check for the player being already in the game even if we
        // have not registered the account yet
        if (this.server.systemInterface.getEntity(localeMind, pendingConnect.player.getEntityID()) != null) {
           Log.logInfo("ClientLogon: " + pendingRequest.getClientEID() + ": Refused. Player already connected " + ". IP: " + pendingRequest.getHostAddress2());

           returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(), msgKeyAlreadyConnected);
           pendingRequest.onLoginResult(false, returnConnect, sessionID);
           this.server.notifyEntityEvent(sessionID, 8, pendingConnect.player, loginRequest.username, pendingRequest.getClientIP());

           continue;
        }

        this.server.entityIO.registerBasket(loginRequest.username, loginRequest.password);

        //Get the player from out side the game ( not sure if this is guest or registered )
        storedPlayer = findExistingPlayer(loginRequest.username,    pendingConnect.player);
        // With a database, null means a first login for this username and player name; a failed
        // lookup throws. Without a database findExistingPlayer returns the packet's player, so
        // storeNewPlayer's non-database branch is not reached from here.
        if(storedPlayer == null){
          //Store the new player
          player = storeNewPlayer(loginRequest.username, loginRequest.password, pendingConnect.player);

          //Delay broadcast of new player till he has finished loading
          this.server.systemInterface.setBroadcast(player, false);
        } else {

          player = storedPlayer;

          this.server.systemInterface.setBroadcast(player, false);
          // Client-side player info is merged only when the packet describes the same entity that
          // was loaded.
          if (player.getEntityID() == pendingConnect.player.getEntityID()) {
               player.mergePlayerInfo(pendingConnect.player);
          }
        }
        //================================================================================
        //
        //              Player is now in game
        //
        //================================================================================

        //Setup player
        player.initPropertyInfo();
        player.createProperties();

        // Outside stand alone mode the body is initialized

        if ( Entity.isStandAlone)
          player.coreInitialize(localeMind);
        else
          ((PlayerBody)player.getBody()).coreInitialize(localeMind);

        player._clearPropertyInfoList();


        //-----------------------------------------------------------
        //     Setup the Entitys in the game
        //-----------------------------------------------------------

        //Get a random world entry point
        WorldEntryInfo entryInfo = localeMind.getRandomWorldEntry(1);

        String skin = this.server.systemInterface.getPropertyString(player,"skin");
        entryInfo.getPosition(spawnPosition);

        //Fix the spawn height so we start on top of the mesh
        spawnPosition[1] += localeMind.getSkinHeight(skin);
        entryInfo.getRotation(spawnRotation);

        //Set the properties for the player
        Entity body = null;

        //Standalone Mode requires actual entity var
        if ( Entity.isStandAlone){
            body = player;
        }

        //Non-StandAlone Mode
        else {
            //Get the Body
            body = (PlayerBody)player.getBody();

            //Unlink the mind from the body
            this.server.systemInterface.setMind(body, null);
            // Outside stand-alone mode the body is detached from its mind, and the cell property
            // callback is pointed at the body, before the body is added to the locale.
            this.server.systemInterface.resetPropertyCallback(player, "cell", (PlayerBody)body);
        }

        // Get our cell name from the info
        String spawnCellName = entryInfo.getCell();

        //Now set our positions
        this.server.systemInterface.setPosition(player, spawnPosition);
        this.server.systemInterface.setRotation(player, spawnRotation);
        this.server.systemInterface.setProperty(this.server,player, "cell",spawnCellName);

        //Get the ID the locale thinks this cell should be
        this.server.systemInterface._setCellID(player,findCellID(spawnCellName));

        // Health is reset to maxHealth on every login.
        this.server.systemInterface.setProperty(this.server,player, "health", this.server.systemInterface.getPropertyInt(player, "maxHealth"));

        //--------------------------------------------
        //         Post Setup before joining locals
        //--------------------------------------------
        fillLocaleInfo(returnConnect);
        // Runs before addEntity, so the joining player is not yet among the locale's entities and
        // does not appear in its own lists.
        collectVisibleEntities(returnConnect,null);

        //Tell this client what localeRoom he is in
        pendingRequest.setClientInfo(localeMind, loginRequest.username);

        //Get or create the player's basket
        tempEntityID = getOrCreateBasket(player, loginRequest.username);

        //Set authorization on the basket if eCommerce is enabled
        if(this.ecommManager != null){
          Log.logInfo("ClientLogon: setting basket for " + player.getEntityName());
          updateBasketPermissions(tempEntityID,player,loginRequest.username,loginRequest.password);
        }

        //Flag the player with the special settings
        Property prop = this.server.systemInterface.getProperty(player, "entityType");

        // Sets bits 0x1 and 0x800 while keeping the others. For example, a value of 0 becomes
        // 0x801 (2049).
        int value = prop.getInt(localeMind);
        value |= 1;
        value |= 0x800;
        prop.setValue(localeMind, value);

        // Broadcast was held off from the moment the player was found or stored, so others see the
        // player only once fully set up.
        this.server.systemInterface.setBroadcast(player, true);

        if(!Entity.isStandAlone){
          //Add this player to the locale
          joining = this.server.systemInterface.addEntity(localeMind,body);

          if(!joining){
            returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(), msgKeyBadClient);

            DebugLog.fatal("ClientLogon: CLIENT FAILED BAD 2");
            pendingRequest.onLoginResult(false, returnConnect, sessionID );

            this.server.notifyEntityEvent(sessionID, 7, pendingConnect.player, loginRequest.username, pendingRequest.getClientIP());
            continue;
          }
        }

        //Register the user name as connected
        this.server.registerName(loginRequest.username);

        //========================
        //  Now Send the Packet!
        //========================

        //Assign the success returns
        returnConnect.nInvItems = player.getInventoryCount();

        // invItems must already have room for the full inventory count.
        if(returnConnect.nInvItems != 0){
          for(int i = 0; i < returnConnect.nInvItems; i++){
           returnConnect.invItems[i] = this.server.systemInterface.getInventoryItem(player,i).getEntityID();
          }
        }

        Log.logInfo("ClientLogon: " + player.getEntityName() +
                    " has " + returnConnect.nInvItems + " inventory items");
        Log.logInfo("ClientLogon: " + player.getEntityName() + " is using skin: " + skin);
        String temp = player.getEntityName() + " connected.  There ";
        int playerCount = localeMind.getPlayerCount();
        if (playerCount == 1)
           temp += "is now 1 player connected.";
        else
           temp += "are now " + playerCount + " players connected.";

        Log.logInfo("ClientLogon: " + temp);

        //--------------------------
        //    Report to the Client
        //--------------------------

        returnConnect.player = player;

        //Establish the Success Message and table variables
        returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(),msgKeyOk);
        returnConnect.ircServer = MuseServer.IrcServerHostname;
        returnConnect.localeEID = localeEID;

        //Assign us a locale body
        returnConnect.theLocale = (LocaleBody) this.localeMind.getBody();

        //Send the success packet...
        pendingRequest.onLoginResult(true,returnConnect, sessionID);
        returnConnect = null;
        this.server.lastUpdate = new java.util.Date();

        //Record the completed session
        this.server.notifyEntityEvent(sessionID, 0 ,pendingConnect.player, loginRequest.username, pendingRequest.getClientIP());

      } catch (Exception e) {

        // The notification has its own try so that a failure in it is only logged and the loop
        // still continues.
        try {
          // Notify Listeners of Error
          if (loginRequest != null)
            this.server.notifyEntityEvent(loginRequest.sessionid, 7, pendingConnect.player, loginRequest.username, pendingRequest.getClientIP());
        } catch (Exception dberror) {

         DebugLog.warnWithException("Unable to create new session log entry!", dberror);
        }

        DebugLog.warnWithException("Critical Loop - recovering... ", e);

        //Tell the client that the login failed
        if (returnConnect != null) {
          try {
            returnConnect.message = this.server.formatMessageOrNull(pendingRequest.getLanguage(), msgKeyRefused);
            pendingRequest.onLoginResult(false, returnConnect, loginRequest != null ? loginRequest.sessionid : 0);
            //Take a player that already joined back out of the locale
            if (joining)
              localeMind.removeEntity(pendingRequest, player.getBody());
          } catch (Exception sendError) {
            DebugLog.warnWithException("Unable to send login result", sendError);
          }
        }

        //Recover from this error by unregistering the name
        if(loginRequest != null && loginRequest.username != null)
          this.server.unregisterName(loginRequest.username);
      }
    }
  }

  /**
   * Finds the login request for a connection: the prenotification, or one built
   * from the credentials in the packet
   */
  private final CDULogin findLogin(CDUConnect pendingConnect) {

    //Used for the worldKey
    CDULogin pendingLogin = null;

    //Stand alone or without login server the credentials come in the packet
    if(Entity.isStandAlone || this.skipLoginServer){
        // Stand-alone and skip-login modes carry the credentials in ircServer as
        // "username:password", split at the first colon. For example, "bob:pa:ss" gives user "bob"
        // and password "pa:ss".
        int index = pendingConnect.ircServer.indexOf(":");

        if(index == -1){
            DebugLog.fatal("Username/password not in packet. Client is probably using the LoginManager!");
              return null;
        }
        String username = pendingConnect.ircServer.substring(0,index);
        String password = pendingConnect.ircServer.substring(index + 1);

        pendingLogin = (CDULogin) PacketFactory.getPacket(CDUConstants.LOGIN);
        pendingLogin.username = username;
        pendingLogin.password = password;
    } else {
        //Get the prenotification of the login or null if not prenotified
        pendingLogin = (CDULogin)prenotifiedLogins.get(Long.toString(pendingConnect.key));
        if (pendingLogin == null) {
          return null;
        }

        //Delete it since we got it, no real need to have it anymore
        prenotifiedLogins.remove(Long.toString(pendingConnect.key));
    }
    return pendingLogin;
  }

  //Copies the locale's CRC and cell IDs into the packet
  private void fillLocaleInfo(CDUConnect returnCDUConnect) {

    // The locale's createDate is what is sent as the CRC.
    returnCDUConnect.localeCRC = localeData.createDate;
    Log.logInfo("ClientLogon: Trimorph World CRC: " + returnCDUConnect.localeCRC);

    // Set the CellIDs, in order according to localeData
    int nCells = localeData.cellList.length;
    // Cell IDs go out in cellList order, which is the index space findCellID uses.
    returnCDUConnect.cellIDs = new int[nCells];
    for (int i = 0; i < nCells; i++) {
      returnCDUConnect.cellIDs[i] = localeData.cellList[i].cellID;
     }
  }

  private int findCellID(String cell) {

    for (int i = 0; i < localeData.cellList.length; i++) {
      if (cell.equals(localeData.cellList[i].name))
        return i;
    }
    DebugLog.warnWithException("ClientLogon: Unable to find cellID for cell named: " + cell, new Throwable());

    return -1;
  }

  /**
   * Attempts to load the initial server list of Entitys
   */
  final void collectVisibleEntities(CDUConnect returnCDUConnect, CDUControl returnCDUControl) {

    Vector localePlayers = new Vector(100,25);
    localeMind.getEntitys(localePlayers);

    //The Number of entitys
    short listEIDCount = 0;
    short playerEIDCount = 0;

    Entity entity_temp = null;
    if(returnCDUControl != null){
        // Arrays are sized here only for the control packet. A connect packet must already hold
        // arrays large enough for every listed entity.
        returnCDUControl.visibleEntitys = new int[localePlayers.size() + 10];
        returnCDUControl.playerEIDList  = new int[localePlayers.size() + 10];
    }
    for (int i = 0; i < localePlayers.size(); i++) {

         entity_temp = (Entity)localePlayers.elementAt(i);
         // Players go to playerEIDList only, and entities of type 8192 go to neither list. Any
         // entity's transport, a player's included, is added to visibleEntitys.
         if(entity_temp.isType(1)){

            //Add this to a player list but dont incrememt the general entity count
            if (returnCDUConnect != null){
                returnCDUConnect.playerEIDList[playerEIDCount] = entity_temp.getEntityID();
            }

            else {
                returnCDUControl.playerEIDList[playerEIDCount]  = entity_temp.getEntityID();
            }

            playerEIDCount++;
         } else if(!entity_temp.isType(8192)){

            //Assign the Entitys ID
            if (returnCDUConnect != null){
                returnCDUConnect.visibleEntitys[listEIDCount] = entity_temp.getEntityID();
            }

            else {
                returnCDUControl.visibleEntitys[listEIDCount] = entity_temp.getEntityID();
            }

            listEIDCount++;
         }

         //==================================================
         //Add transportation non-PlayerEntity EIDList
         //==================================================
         if(entity_temp.getTransportation() != null){

            //Assign the Entitys ID
            if (returnCDUConnect != null){
                returnCDUConnect.visibleEntitys[listEIDCount] =  entity_temp.getTransportation().getEntityID();
            }

            else {
                returnCDUControl.visibleEntitys[listEIDCount] =  entity_temp.getTransportation().getEntityID();
            }

            listEIDCount++;
         }
    }

    //Assign the raw
    if (returnCDUConnect != null){
        returnCDUConnect.nVisibleEntitys = listEIDCount;
        returnCDUConnect.nPlayers = playerEIDCount;
    }

    else {
        //Assign the entityCounts
        returnCDUControl.nVisibleEntitys = listEIDCount;
        returnCDUControl.nPlayers = playerEIDCount;
    }

    Log.logInfo("ClientLogon: Total number of initial entities: " +  listEIDCount);
    return;
  }

  /**
   * Attempt to get the Entitys Basket
   */
  private final int getOrCreateBasket(Entity player,String username) throws SQLException {

    int basketID = 0;
    if (hasDB){
      ResultSet rs = null;
      this.basketLookupStmt.setString(1,username);
      rs = this.basketLookupStmt.executeQuery();
      //The Basket doesn't exist create it
      if (!rs.next()){
        Log.logInfo("ClientLogon: Didn't find basket in db. Creating new basket for " + player.getEntityName());
        BasketMind basket = null;
        //Allocate and save a new basket record if there isn't one
        basket = new BasketMind();
        basketID = basket.getEntityID();

        //Establish he basket name and save
        this.server.systemInterface.setEntityName(basket,username + "'s_" + "Basket");

        //Make the Basket dbPersist
        basket.initPropertyInfo();
        basket.createProperties();
        basket.coreInitialize(localeMind);

        this.server.entityIO.saveEntityRecord(basket,0,0);

        this.insertBasketStmt.setString(1, username);
        this.insertBasketStmt.setInt(2, basketID);
        this.insertBasketStmt.execute();
      }
      //We have the rs from the lookup
      else {

        basketID = rs.getInt(1);

        Log.logInfo("ClientLogon: Found basket in db for " + player.getEntityName());
        //Cleanup our resultset
        rs.close();
        rs = null;

        //We found the basket in DB now remove the ownership value untill all ready
        this.clearBasketOwnerStmt.setInt(1, basketID);
        this.clearBasketOwnerStmt.execute();
      }
    } else {
        BasketMind basket;
        // Without a database the basket is looked up by its name, the username followed by
        // "'s_Basket". 0 is returned if none exists.
        basket = (BasketMind)this.server.entityIO.loadEntityByName(username + "'s_" + "Basket", true);
        if(basket != null ){
          basketID = basket.getEntityID();
        }else{
          DebugLog.warn("ClientLogon[unsetBasket]: This message should NEVER been seen as a non sql server should always have a basket already created");
        }
    }

    //Done
    return basketID;
  }
  /**
   * Sets the permissions on the player's basket
   */
  private final void updateBasketPermissions(int basketID, Entity player,String username,String password) throws SQLException {

    if (hasDB){
     try {
        this.updateBasketOwnerStmt.setInt(1, player.getEntityID());
        this.updateBasketOwnerStmt.setInt(2, player.getEntityID());
        this.updateBasketOwnerStmt.setInt(3, basketID);
        this.updateBasketOwnerStmt.execute();
      }
      catch (Exception e) {
        // A database failure is logged and swallowed, so the login goes on without basket
        // permissions.
        DebugLog.fatalWithException("Unable to update baskets permissions", e);
        return;
      }
    } else {
        BasketMind basket = (BasketMind)this.server.entityIO.loadEntity(basketID);
        basket.initPropertyInfo();
        basket.createProperties();
        basket.coreInitialize(localeMind);

        this.server.systemInterface.setProperty(this.server,basket,"parentEID",player.getEntityID());
        this.server.systemInterface.setProperty(this.server,basket,"ownerEID",player.getEntityID());

        this.server.entityIO.unsupported(basket.getEntityID(),username,password);
    }
  }

  /*
   * Looks for the prenotified player or creates a new one on out of game
   */
  private PlayerMind findExistingPlayer(String username, PlayerMind newPlayer){

    PlayerMind player = null;

    if(hasDB){
        try {
          ResultSet rs = null;
          this.playerLookupStmt.setString(1,username);
          this.playerLookupStmt.setString(2,newPlayer.getEntityName());
          rs = this.playerLookupStmt.executeQuery();

          if(rs.next()){
            int playerID = rs.getInt(1);

            //We need to close the resultset for this connection
            rs.close();

            //Move this player to the locale then load him
            this.updateBasketOwnerStmt.setInt(1, this.localeEID);
            this.updateBasketOwnerStmt.setInt(2, this.localeEID);
            this.updateBasketOwnerStmt.setInt(3, playerID);

            this.updateBasketOwnerStmt.execute();

            //Load this player from the server/
            player = (PlayerMind)this.server.entityIO.loadEntity(playerID);
            if (player == null)
              throw new Exception("No PlayerMind for eid " + playerID);
          }
        } catch (Exception e) {
          // Any failure is logged and rethrown, so run refuses the login rather than storing the
          // player as new.
          DebugLog.fatalWithException("Can not retrieve PlayerMind", e);
          throw new RuntimeException("Can not retrieve PlayerMind", e);
        }
    } else {
      // Without a database the packet's player is used as is and given the new-entity inventory on
      // every login.
      player = newPlayer;
      this.server.systemInterface.setProperty(this.server,player,"parentEID",localeMind.getEntityID());
      this.server.systemInterface.setProperty(this.server,player,"ownerEID",localeMind.getEntityID());
      //Make sure the user has a basket
      BasketMind basket;
      basket = (BasketMind)this.server.entityIO.loadEntityByName(username + "'s_" + "Basket", true);
      if( basket == null){
        basket = new BasketMind();
        this.server.systemInterface.setEntityName(basket,username + "'s_" + "Basket");

        //Make the Basket dbPersist
        basket.initPropertyInfo();
        basket.createProperties();
        basket.coreInitialize(localeMind);

        //Store the basket
        this.server.entityIO.saveEntity(basket);

      }
      localeMind.getNewEntityInventory(player);
    }

    //Done
    if(player == null){
      Log.logInfo("ClientLogon: New Player connecting to server");
      return null;
    }

    return player;
  }

  private int generateUniqueClientId() {
    // Keeps drawing GUIDs until one is not a client of this locale. There is no retry limit.
    for (int clientID = Entity.createGUID(); true; clientID = Entity.createGUID()){
      if (!localeMind.hasClient(clientID))
        return clientID;
    }

  }


  /*
   * Establishes a new PlayerMindEntry
   */
  private PlayerMind storeNewPlayer(String username, String password, PlayerMind newPlayer) throws SQLException {

    //No looking first we assume that when this is called, that it's called intentionally
    if (!hasDB) {
      DebugLog.fatal("ClientLogon[storeNewPlayer]: This method can NOT be called in non sql mode");
      return newPlayer;
    }

    //Make sure that we have a suitable eid
    if(!isEidUnused(newPlayer.getEntityID())){

      Log.logWarning("ClientLogon: new player without unique eid = " + newPlayer.getEntityID() + "Creating new eid for = " + newPlayer.getEntityName());

      PlayerMind oldPlayer = newPlayer;

      //Create a temp player
      newPlayer = new PlayerMind();

      //Make sure that we have a unique eid
      while(!isEidUnused(newPlayer.getEntityID())){
         newPlayer = new PlayerMind();
       }

      //Make sure that we do not broadcast the old entity
      this.server.systemInterface.setBroadcast(oldPlayer, false);

      //Carry the player info over
      newPlayer.mergePlayerInfo(oldPlayer);
      oldPlayer = null;
    }

    this.server.systemInterface.setBroadcast(newPlayer, false);

    //Make sure that we know what world they entered first!
    this.server.systemInterface.setProperty(this.server,newPlayer,"parentEID",localeMind.getEntityID());
    this.server.systemInterface.setProperty(this.server,newPlayer,"ownerEID",localeMind.getEntityID());

    newPlayer.coreInitialize(localeMind);
    // Saved with this locale as both parent and owner, matching the properties set above.
    this.server.entityIO.saveEntityRecord(newPlayer,this.localeEID,this.localeEID);
    this.server.entityIO.setEntityParam(newPlayer.getEntityName(), 1, 0);

    //Now register this guy in the database
    this.insertPlayerStmt.setInt(1, newPlayer.getEntityID());
    this.insertPlayerStmt.setString(2, newPlayer.getEntityName());
    this.insertPlayerStmt.setString(3, username);

    //Should of insert the new player
    this.insertPlayerStmt.execute();

    //Now get the inventory
    localeMind.getNewEntityInventory(newPlayer);

    return newPlayer;
  }

  /*
   * Checks that no entity uses this eid yet
   */
  private boolean isEidUnused(int eid) throws SQLException {
    ResultSet rs = null;

    //Set the params for the query
    this.entityByIdStmt.setInt(1, eid);

    //Is there an entity with this eid
    rs = this.entityByIdStmt.executeQuery();
    if(rs.next()){
      //Cleanup
      rs.close();
      rs = null;
      return false;
    }

    //Cleanup the ResultSet per progress
    rs.close();
    rs = null;

    return true;
  }

  /*
   * Checks that no other entity has this player's name
   */
  private boolean isNameAvailable(PlayerMind player) throws SQLException {
    ResultSet rs = null;

    if(hasDB){
      //Set the params for the query
      this.entityNameCheckStmt.setString(1, player.getEntityName());

      //Is there another entity with this name
      rs = this.entityNameCheckStmt.executeQuery();
      // Only the first matching row is examined. A name counts as available when no entity has it
      // or when that entity is this player. Without a database every name is available.
      if(rs.next() && rs.getInt(1) != player.getEntityID()){
        //Cleanup
        rs.close();
        rs = null;
        return false;
      }

      //Cleanup the ResultSet per progress
      rs.close();
      rs = null;
    }

    return true;
  }
  /*
   * Take a quick peek to see if this player is owned by this user
   */
  private boolean isOwnerOfPlayer(PlayerMind player, String username) throws SQLException {

    if(hasDB){
      ResultSet rs = null;

      //Set the params for the query
      this.playerLookupStmt.setString(1, username);
      this.playerLookupStmt.setString(2, player.getEntityName());

      //Do we have our new player or not
      rs = this.playerLookupStmt.executeQuery();
      // Ownership means a player row matching both username and entity name. Without a database
      // ownership cannot be checked and is always granted.
      if(rs.next()){
        //Cleanup
        rs.close();
        rs = null;
        return true;
      }

      //Cleanup the ResultSet per progress
      rs.close();
      rs = null;
    } else {
      //We have no way of showing that there is a diff
      return true;
    }
    return false;
  }

  /*
   * Checks whether an entity with this player's name exists
   */
  final private boolean hasPlayerRecord(PlayerMind player) throws SQLException {
     if(hasDB){
        ResultSet rs = null;

        //Set the params for the query
        this.entityByNameStmt.setString(1, player.getEntityName());

        //Is there an entity with this name
        rs = this.entityByNameStmt.executeQuery();
        // Matches any entity with this name, not only players. Always false without a database.
        if(rs.next()){
          return true;
        }
     }
     return false;
  }


}
