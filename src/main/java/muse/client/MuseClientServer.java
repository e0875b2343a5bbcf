package muse.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import muse.client.event.ClientEntityEvent;
import muse.client.event.ClientEventListener;
import muse.client.event.ClientStatusEvent;
import muse.client.patch.PatchClient;
import muse.client.protocol.ProtocolCodes;
import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.entity.Property;
import muse.entity.SystemInterface;
import muse.texture.RenderApi;
import muse.jni.systeminfo.SystemInfo;
import muse.jni.utility.Utility;
import muse.locale.LocaleData;
import muse.net.CDUBrainEntity;
import muse.net.CDUControl;
import muse.net.CDUHandler;
import muse.net.CDULogin;
import muse.net.CDUPacket;
import muse.net.CDUPropertyChange;
import muse.net.CDUResourceRequest;
import muse.net.RetransmitList;
import muse.net.StandAloneNetworkable;
import muse.server.MuseServer;
import muse.util.AppInfo;
import muse.util.DebugLog;
import muse.util.EscapeUtil;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.ProcessStatusFile;
import muse.util.PropertiesManager;
import muse.util.ShortConstants;
import muse.util.TextManager;
import muse.util.TimeKeeper;
import muse.util.character.ContactPoint;
import muse.util.pool.DatagramPool;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;
import muse.util.script.ClientScript;
import muse.util.script.ScriptManager;

/********************************************************************************************
* Main client class which handles all non-interface/drawing tasks.
* Initializes the network connection to the login server, loads system settings
* and manages packet processing.
*******************************************************************************************/
public class MuseClientServer implements muse.util.GameContext, muse.client.patch.PatchListener, ClientCallbacks, muse.util.StateListener
{
    private static final String EMPTY = "";

    //main state machine
    private final ClientStateMachine fsm = new ClientStateMachine();

    //** network component
    private String remoteServerName;//name of the login server
    private String uiLanguage;
    ServerTCPHandler serverTcpHandler;
    private ServerUDPHandler serverUdpHandler;
    private ServerStandAloneHandler standAloneHandler;
    private Thread serverTcpThread,serverUdpThread, standAloneThread;
    CDUHandler cduHandler;

    //exit codes
    public static final byte EXIT_CODE_ERROR=2;
    public static final byte EXIT_CODE_RESTART=5;
    public static final byte EXIT_CODE_NORMAL=0;

    public static final String VERSION=new String("2.5.0");//Muse Client Version
    static final muse.util.VersionTag brandInfo = new muse.util.VersionTag("browser", VERSION);
    private muse.util.VersionTag versionInfo;
    private static byte protocolVersion=21;

    static boolean loggingEnabled=false; //local text logging

    private static DatagramPool datagramPool=new DatagramPool();

    //** interface component
    ClientUiController controller;
    ClientScriptController scriptHost = new ClientScriptController();//script host for client (graphical) scripts
    ScriptManager scriptManager=ScriptManager.getClientInstance();//reference to script manager
    private muse.renderer.Renderer3 renderer;
    public String graphicsApi;
    private String fullscreenArg;//passed on commandline

    //** client world state
    private Locale locale;
    private LocaleData localeData=null;

    /*storage for next locale data, used when transitioning from one locale to another...*/
    private LocaleBody newLocaleBody;
    private LocaleData newLocaleData;
    private String newCellName;
    private int newCellID;
    private float[] newPosition = new float[3];
    private float[] newRotation = new float[3];

    private static String worldName;
    private String worldIp = "";
    private PropertiesManager properties;//configuration and settings

    private final String clientFolderName = "client";

    //** negotiation state variables
    private boolean activeFlag;
    private boolean controlFlag=false;
    boolean patchPending=false;//forces the restart exit status while set
    private int clientEID;//client ID
    int controlEID;//controlling entity ID
    public int playerEID = -1;//entity ID of the current player
    public int clientPort;

    private InetAddress serverAddress;//login server address
    public static String ircHost;
    public static int ircHostAddress;

    //client configuration status bits
    public static boolean noScan=false;
    public static boolean noScanOption=false;
    public static boolean ircDebug=false;

    private static boolean debugMode=false;

    //collection of directory locations and other output prefs
    private String userDataDir;//location on per user basis
    private static String lineSeparator;
    private static String mediaDir;
    private static String textureDir=mediaDir+"texture"+File.separator;
    private ProcessStatusFile processStatus;//status file written at startup and exit

    private PatchClient patchClient=null;
    public static byte patchState=-1;
    private String patchMessage;
    private Object[] patchMessageArgs;
    private float patchProgress;

    //server details
    private String ircServerName;
    private int ircPort, ircChannelId;
    private long ircTimestamp;

    private int udpPort;

    //client text and log output control
    private boolean fileLogging;
    private FileWriter logWriter;
    private File logFile;

    public static boolean autoLogin=false;
    private boolean autoLoginReady;

    private boolean testClient=false;
    private boolean patchMode=false;
    private boolean ecommController=true;

    private String playerName=new StringBuffer().append("Test_").append((int)(Math.random()*10000)).toString();
    private String skinId="34";

    private java.util.Locale javaLocale;
    private int[] initialCellIds;
    private int[] initialEntityIds;
    private int[] ignoredEntityIds;

    private SystemInterface systemInterface;

    private Vector listeners=new Vector(5);

    public static AppInfo appInfo=new AppInfo(true);
    public static boolean startedFlag;
    public static boolean jarMode=true;

    ClientWorldTime worldClock=new ClientWorldTime();

    private boolean restartOnExit=false;
    private String[] restartCommand;
    private String restartDir;
    private String[] commandLineArgs;

    private byte networkVisibility=7;

    /** list of messages that we have received and need to retransmit*/
    private RetransmitList retransmitList=new RetransmitList(50,"RetransmitList");

    /** packets we have received but are queued as looking for missing packets*/
    private Vector queuedPackets=new Vector(100, 50);

    /** retransmit states*/
    private static final int STATE_LOADING = 1;
    private static final int STATE_IDLE = 0;
    private int retransmitState=STATE_IDLE;
    private short lastUdpSeqNum=0;
    private short sequenceCounter=0;
    private int lastCheckedSeqNum=0;

    /** used to avoid problems in the thread accessing the queuedPackets vector*/
    private Integer queueLock = new Integer(0);
    private int stallCounter, stallLimit;

    private String mediaPath;
    private String  homePath;

    StandAloneNetworkable networkable = null;
    private String gameName;
    private boolean noEntities=false;

    private MuseServer standAloneServer;

    private PacketFactory packetPool;
    private EntityEventFactory entityCache;

    private WorldListener worldListListener;

    private String privateGameName = "";
    private boolean privateGame = false;
    private String privateGamePassword = "";

    public MuseClientServer () { }

    /*******************************************************************************************
    * Registers the state handlers, starts the startup transition and runs the renderer.
    * @param args the argv from the command line
    *******************************************************************************************/
    public MuseClientServer(String[] args)
    {
        fsm.registerListener(this, ProtocolCodes.codeBox33,ProtocolCodes.codeBox17); //startup init
        fsm.registerListener(this, ProtocolCodes.codeBox35,ProtocolCodes.codeBox34);  //client init
        fsm.registerListener(this, ProtocolCodes.codeBox87,ProtocolCodes.codeBox86); //login script
        fsm.registerListener(this, ProtocolCodes.codeBox82,ShortConstants.ONE_BOXED); //network ready
        fsm.registerListener(this, ProtocolCodes.codeBox85,ShortConstants.ONE_BOXED); //connect command
        fsm.registerListener(this, ProtocolCodes.codeBox81,ShortConstants.ONE_BOXED); //entering world
        fsm.registerListener(this, ProtocolCodes.codeBox114,ProtocolCodes.codeBox113); //logoff
        fsm.registerListener(this, ProtocolCodes.codeBox115,ProtocolCodes.codeBox114); //cleanup post network close
        fsm.registerListener(this, ProtocolCodes.codeBox116,ProtocolCodes.codeBox115); //logoff cleanup
        fsm.registerListener(this, ProtocolCodes.codeBox118,ShortConstants.ONE_BOXED); //exit

        /******System settings and other configurations********/
        commandLineArgs = new String[args.length];
        for (int i = 0; i < args.length; ++i)
            commandLineArgs[i] = args[i];

        //retransmit stall limit
        stallLimit=5;

        fsm.pendTransition(ProtocolCodes.codeBox33,null);

        /***Thread wait for controller***/
        while (controller==null)
        {
            try
            {
                Thread.sleep(500);
            } catch (Exception e)
            {
                DebugLog.warnWithException("MuseClientServer[]: controller wait exception", e);
            }
        }
        while (!controller.isDisplayReady())
        {
            try
            {
                Thread.sleep(500);
            } catch (Exception e)
            {
                DebugLog.warnWithException("MuseClientServer[]: doStartRenderer wait exception", e);
            }
        }

        //main thread is reused as renderer thread (the text client's loop when there is no renderer)
        if (controller.getRenderer3() != null)
            controller.getRenderer3().run();
        else
            ((ClientListener) controller).getRendererLoop().run();
    }

    /******Client Init********/
     private synchronized void initializeClient()
     {
         //** load init Locale specific **/
         javaLocale=new java.util.Locale(uiLanguage, "");
         loadStringList();

         /** status file **/
         processStatus=new ProcessStatusFile(ProcessStatusFile.childLogPath);
         processStatus.writeStatus(1);

        /** Controller Type **/
        if (ecommController)
        {
            controller=new ClientController(this);
        }
        else if(testClient)
        {
            controller=new ClientListener(this);
            clientEID = Entity.createGUID();
        }
        else if (patchMode)
        {
            Log.logInfo("Patch System invoked, -bypassing ecomm controller...");
            controller=new ClientListener(this);
        }
        else//Unknown client or unsupported type
        {
            DebugLog.fatal("Unknown Client Selected!");
            System.exit(1);
        }

        /**Attach script Controller and load scripts**/
        scriptHost.setup(scriptManager,controller);
        scriptManager.initialize("client",scriptHost);
        //load basic useful scripts
        scriptManager.loadSet("gui");
        scriptManager.loadSet("generic");
        fsm.suspendProcessing();
        controller.resetView();


        //** network component
        cduHandler=new ClientCDUHandler(this);

        /**load user SYSTEM data**/
        try
        {
            systemInterface = SystemInterface.getInstance();
            ContactPoint.systemInterface = systemInterface;
        } catch (Exception e)
        {
             Log.logFatalExit("Another instance of SystemInterface is running.  Exiting...",1);
        }

        /********setup current player********/
        if (PropertiesManager.getStringProperty("client", "currentPlayer").equals(EMPTY)) //first time users
        {
            String startingPlayerName=PropertiesManager.getStringProperty("client", "autocreatePlayerName");
            String startingPlayerSkin=PropertiesManager.getStringProperty("client", "autocreatePlayerSkin");
            controller.setUserPreference(startingPlayerName,startingPlayerSkin);
        }

        if (testClient)
        {
            //set the username and password to override default platform account
            PropertiesManager.setProperty("client", "username", playerName);
            PropertiesManager.setProperty("client", "password", playerName);
            //create a new mind
            PlayerMind mind=new PlayerMind();
            mind.initPropertyInfo();
            mind.createProperties();
            mind.setEntityName(playerName);
            controller.showEntityMessage(mind, "kether");

            DebugLog.debugPrint("MuseClientServer: Setting test player: "+mind.getEntityName());

            setPlayer(mind);

            //login to server
            controller.showLoadingText(".login");
            controller.showError("Logging to server...");
        }

        /**display login prompt**/
        controller.showError("Please type '.login' to access the server.");
        if (patchMode)
        {
            if (!jarMode)
                controller.showError("PATCH_FOR_PACKAGE_ONLY");
            else
            {
                controller.showLoadingText(".login");
            }
        }

        //if autologin option, send the controller login command once the renderer is initialized;
        //waited for on its own thread, since the renderer's start needs the state machine this
        //transition handler holds
        if (autoLogin)
        {
            new Thread("AutoLogin")
            {
                public void run()
                {
                    int maxWait=600;
                    int waitCount=0;
                    while (waitCount<maxWait && !renderer.isInitialized())
                    {
                        try
                        {
                            Thread.sleep(100);
                        } catch (Exception e)
                        {
                        }
                        finally
                        {
                            waitCount++;//max 1 minute wait
                        }
                    }

                    if (renderer.isInitialized())
                    {
                        Log.logInfo("-autologin passed, so directly logging on to server...\n");
                        controller.showError("Logging to server...");
                        controller.showLoadingText(".login");
                    }
                }
            }.start();
        }
    }


     /*************************************************************************
      * Load string list object for use in localizing input and outputs
     ************************************************************************/
     private void loadStringList()
    {
        TextManager.loadBundle("strList",uiLanguage,"muse/client/strList.txt",false);
    }


    /*******************************************************************************************
    * Decides whether a packet is to be sent over UDP instead of TCP.
    * @param packet the packet to be examined
    * @return currently always false
    *******************************************************************************************/
    public boolean shouldDispatchToServer(CDUPacket packet)
    {
        if (serverUdpHandler!=null)
        {
            switch (packet.PID)
            {
                case 4:
                    if (packet.subType==2)
                        return false;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

   /*******************************************************************************************
   * Accessor to return the language code from configuration file
   * @return user interface language code
   *******************************************************************************************/
   public String getUiLanguage()
    {
        return uiLanguage;
    }


    /*************************************************************************
    * Send a CDUPacket to the server. The 'clientEID' value gets inserted
    * into the packet before sending.
    * @param packet CDUPacket object to send
    *************************************************************************/
    public synchronized void sendPacket(CDUPacket packet)
    {
        switch(packet.PID)
        {
            case 4:
                ((CDUBrainEntity)packet).clientEID = clientEID;
                break;
            case 8:
                ((CDUPropertyChange)packet).clientEID = clientEID;
                break;
            default:
                break;
        }

        if (Entity.isStandAlone)
        {
            ((ServerStandAloneHandler)getStandAloneInterface()).forwardPacket(packet);
        }
        else if (shouldDispatchToServer(packet) && serverUdpHandler!=null)
        {
            serverUdpHandler.sendCDU(packet);
        }
        else if (serverTcpHandler!=null)//default operation
        {
            serverTcpHandler.sendPacket(packet);
        }
        else
            DebugLog.warnWithException("Server TCP Handler not present and dispatchCDU invoked! ", new Throwable());
    }

  /*************************************************************************
  * Saves the entity to disk.
  * @param entity Entity object to save
  *************************************************************************/
    public void removeEntity(Entity entity)
    {
        String entityIdText = new String(entity.getEntityID()+"");
        FileOutputStream fileOut = null;
        DataOutputStream dataOut = null;
        String soulFilePath=null;

        if (entity instanceof PlayerMind)
        {
            DebugLog.debugPrint("MuseClientServer: Saving player soul for "+entityIdText);
            soulFilePath = new String(userDataDir + "player" + File.separator + entityIdText);
        }
        else
        {
            soulFilePath = new String(mediaDir + "souls"+File.separator + entityIdText);
        }

        try
        {
            File f = new File(new File(soulFilePath).getParent());
            if (!f.isDirectory())
                f.mkdirs();

            // Open a stream to the file.
            fileOut = new FileOutputStream(soulFilePath);
            dataOut = new DataOutputStream(new BufferedOutputStream(fileOut));

            // Save the entity.
            entity.writeEntity(dataOut);

            dataOut.flush();
            fileOut.close();
        } catch (IOException e)
        {
            Log.logFatalException("ERROR writing Entity to disk.", e);
        }
    }


  /*************************************************************************
  * Loads an entity from local storage.
  * @param entityId
  * @return entity loaded by local content storage
  *************************************************************************/
    public Entity getEntity(int entityId)
    {
        //if stand alone use soul server
        if (Entity.isStandAlone)
            return standAloneServer.entityIO.loadEntity(entityId);


        Entity entity = null;
        FileInputStream fileIn = null;
        DataInputStream dataIn = null;
        String className = "";

        try
        {
            File f = new File(mediaDir + "souls" + File.separator + entityId + "");
            if (!f.exists())
            {
                f = new File(userDataDir + "player" + File.separator + entityId + "");
                if (!f.exists())
                    return null;
            }

            // Open a stream to the file.
            fileIn = new FileInputStream(f);
            dataIn = new DataInputStream(new BufferedInputStream(fileIn));

            // Read the entity from disk.
            className = dataIn.readUTF();

            entity = (Entity) Class.forName(className).newInstance();
            entity.readEntity(dataIn);

            fileIn.close();
        } catch (ClassNotFoundException e)
        {
            DebugLog.fatalWithException("Entity class not found: " + className, e);
        } catch (Exception e)
        {
            Log.logFatalException("Error loading Entity with EID of " + entityId, e);
        }
        return entity;
    }

    /*************************************************************************
    * Load a PlayerMind object from storage
    * @param playerEID EID of PlayerMind to load
    * @return PlayerMind object
    *************************************************************************/
    public PlayerMind loadPlayerMind(int playerEID)
    {
        PlayerMind mind = null;
        FileInputStream fileIn = null;
        DataInputStream dataIn = null;

        try
        {
            File f = new File(userDataDir+ "player"+File.separator + playerEID + "");
            if (!f.exists())
            {
                DebugLog.debugPrint("MuseClientServer: file does not exist !!!!! " +f);
                return null;
            }

            // Open a stream to the file.
            fileIn = new FileInputStream(f);
            dataIn = new DataInputStream(new BufferedInputStream(fileIn));

            // Read the entity from disk.
            mind = (PlayerMind)Class.forName(dataIn.readUTF()).newInstance();
            mind.readEntity(dataIn);

            fileIn.close();
        } catch (ClassNotFoundException e)
        {
            DebugLog.fatalWithException( "PlayerMind class not found", e);
        } catch (Exception e)
        {
            DebugLog.warnWithException( "Error loading saved Player", e);
        }
        return mind;
    }

    /**
     * Notifies listeners of an entity state change.
     *   @param  entity Entity which has changed
     *   @param  changeType
     */
    public void setEntityState(Entity  entity, int changeType)
    {
        fireEvent(new ClientEntityEvent(changeType, entity, this));

        if ((changeType == 0) && (entity.isType(1)) && (entity.getEntityID() != controller.getPlayerMind().getEntityID()))
        {
            int id = entity.getEntityID();
            boolean ignore = false;

            for (int i = 0; i < ignoredEntityIds.length; i++)
            {
                if (id == ignoredEntityIds[i])
                {
                    ignore = true;
                    break;
                }
            }

            if (ignore)
                return;
        }
    }

    /**
    * Notifies listeners that an entity was added to the current locale.
    * @param entity object added
    */
    public void addEntity(Entity entity)
    {
        if (entity != null && locale != null)
        {
            if (entity.isType(5))
            {
                log("LOCALE_ENTITY_LEFT", new Object[]{entity.getEntityName(), new Integer(locale.getPlayerCount())});
            }

            fireEvent(new ClientEntityEvent(1, entity, this));
        }
    }

    /**
     * Sets the list of initial cells and entitys for this world.
     * @param numOfCells Number of cells in the world
     * @param cellList Array of cell ids in order
     * @param numOfEntities Number of entitys in the world
     * @param entityList Array of entity ids in order
     */
    public void setInitialEntities(int numOfCells, int[] cellList, int numOfEntities, int[] entityList)
    {
        initialCellIds = new int[numOfCells];
        for (int i = 0; i < numOfCells; i++)
            initialCellIds[i] = cellList[i];

        initialEntityIds = new int[numOfEntities];
        ignoredEntityIds = new int[numOfEntities];
        for (int i = 0; i < numOfEntities; i++)  //from the server
        {
            initialEntityIds[i] = entityList[i];
            ignoredEntityIds[i] = entityList[i];
        }
    }

    /*******************************************************************************************
    * @return int array of initial cell ids
    *******************************************************************************************/
    private int[] getInitialCellIds()
    {
        return initialCellIds;
    }

    /**  Return the list of initial entities to the caller */
    public int[] getInitialEntityIds()
    {
        return initialEntityIds;
    }

    /** Returns an integer indicating the udp port to the caller. */
    public int getUdpPort()
    {
        return ircChannelId;
    }

    /** Returns an integer indicating the udp port to the caller. */
    public int getUdpPortValue()
    {
        return udpPort;
    }

    /*******************************************************************************************
    * Accessor for the renderer.
    * @return instance of muse.renderer.Renderer3
    *******************************************************************************************/
    public muse.renderer.Renderer3 getRenderer2()
    {
        return controller.getRenderer3();
    }



    /** Accessor for the debug mode read from the configuration */
    public static boolean isDebugMode()
    {
        return debugMode;
    }


    //entity lookup by name in the current locale
    Entity getEntityByName(String whisperName)
    {
        return systemInterface.getEntityByName(locale, whisperName);
    }

    /**
     * Get the name of an entity with an Entity ID.
     *
     * @param entityID  The entityID of the Entity for which the name is requested
     * @return Returns the Entity name for this entityID.
     */
    String getEntityName2(int entityID)
    {
        return systemInterface.getEntity(locale, entityID).getEntityName();
    }

    /*******************************************************************************************
    * Getter for the world name
    * @return world name
    *******************************************************************************************/
    public static String getWorldName()
    {
        return worldName;
    }


    public void setWorldName(String worldName)
    {
        this.worldName = worldName;
    }

    public void setGameName(String gameName)
    {
        this.gameName=gameName;
    }

    public void setWorldIp(String worldIp)
    {
        this.worldIp = worldIp;
    }

    public String getWorldIp()
    {
        return worldIp;
    }

    /** Accessor for game name.
     * @return Game name.
     */
    public String getGameName()
    {
        return (gameName);
    }

    /** Informs the client that this player is valid and the focused player.
     *@param mind  The player mind of the player to be used.
     */
    public void setPlayer(PlayerMind mind)
    {
        if (mind==null)
            return;

        //set player avatar
        controller.attachPlayerMind(mind);
        playerEID = mind.getEntityID();

        //notify listeners of player activation
        if (mind != null)
            fireEvent(new ClientEntityEvent(2, mind, this));

        renderer = controller.getRenderer3();
    }

    public void setRenderer(muse.renderer.Renderer3 renderer)
    {
        this.renderer = renderer;
    }

    public void setIrcHost(String ircHost)
    {
        Log.logInfo("IRC Server host is "+ircHost);

        if (ircHost == null || ircHost.length() == 0)
        {
            this.ircHost = EMPTY;
            ircHostAddress=0;
        }
        else
        {
            this.ircHost = ircHost;

         try
         {
            InetAddress inetIp=InetAddress.getByName(this.ircHost);
            ircHostAddress=ipToInt(inetIp);
         }
         catch(Exception e)
         {
            ircHostAddress=0;
            Log.logWarning("Cannot resolve "+ircHost+"");
         }
        }
    }

    public void setIrcDebug(boolean flag)
    {
        ircDebug = flag;
    }


    /*************************************************************************
    * Stores the data of the next locale and asks the renderer to reload.
    * @param newLocale next locale
    * @param newLocaleData data of the next locale
    * @param cellName starting cellName
    * @param cellId starting cell id
    * @param position starting position
    * @param rotation starting rotation
    *************************************************************************/
    final void loadNewLocale(LocaleBody newLocale, LocaleData newLocaleData, String cellName, int cellId, float[] position, float[] rotation)
    {
       DebugLog.debugPrint("\n\nMuseClientServer[loadNewLocale]: unloading previous locale: "+((LocaleBody)locale).getEntityName());

        //store new values
        this.newLocaleBody=newLocale;
        this.newLocaleData=newLocaleData;
        this.newCellName=cellName;
        this.newCellID=cellId;
        this.newPosition[0]=position[0];
        this.newPosition[1]=position[1];
        this.newPosition[2]=position[2];
        this.newRotation[0]=rotation[0];
        this.newRotation[1]=rotation[1];
        this.newRotation[2]=rotation[2];

        renderer.requestReset();
    }

    /**
     * Set a new locale previously assigned to this object.
     */
    public void setNewLocale()
    {
        DebugLog.debugPrint("\n\nMuseClientServer[setNewLocale]: begin load new locale: "+newLocaleBody.getEntityName());

        PlayerMind mind = getPlayerMind();
        mind._setLocale(newLocaleBody);

        //load the new locale information
        setLocale(newLocaleBody, newLocaleData);
        //initialize in new physical location
        DebugLog.debugPrint("MuseClientServer[loadNewLocale]: ******  setting player cellID to: "+newCellName+" : "+newCellID);

        systemInterface.setBroadcast(mind,false);
        Property property = systemInterface.getProperty(mind, "cell");
        property.enableCallbacks(false);
        property.setValue(newLocaleBody, newCellName);
        property.enableCallbacks(true);
        systemInterface._setCellID(mind,newCellID);
        systemInterface.setPosition(mind,newPosition);
        systemInterface.setRotation(mind,newRotation);
        systemInterface.setBroadcast(mind,true);

        //release instance pointers
        newLocaleBody = null;
        newLocaleData = null;
    }

    /**
     * Sets the locale and its LocaleData for this client.
     * @param localeBody  Locale object to be used.
     * @param localeData LocaleData describing the locale.
     * @see muse.client.MuseClientServer#getLocale
     */
    public void setLocale(Locale localeBody, LocaleData localeData)
    {
        locale = localeBody;
        this.localeData = localeData;
        setWorldName(((Entity) locale).getEntityName());

        systemInterface.setLocaleData(localeBody, localeData);
        systemInterface.setLocaleAccessable(localeBody,this);
        cduHandler.setLocale(localeBody);
        controller.setLocale(localeBody);
        ((Entity) locale).initPropertyInfo();
        ((Entity) locale).createProperties();
        if (!Entity.isStandAlone)
            ((Entity) locale).coreInitialize(null);
        else
            ((Entity) locale).coreInitialize(standAloneServer.getLocaleMind());

        ((LocaleBody) locale).setInitialEntitys(getInitialCellIds(), getInitialEntityIds());
        initialCellIds = null;

        // Bind the world to the scripting host.
        scriptHost.bindWorld(systemInterface, (LocaleBody) locale);

        setEntityState((Entity) locale,3);
    }

    /*************************************************************************
     * Returns the locale data of the stand alone server.
     *************************************************************************/
    final LocaleData getLocaleData()
    {
       return standAloneServer.getLocaleData();
    }

    /**
     * Unloads the locale currently loaded by this client.
     */
    private void unloadLocale()
    {
        DebugLog.debugPrint("MuseClientServer: unloading locale");

        cduHandler.setLocale(null);
        cduHandler.purgePacketStack();
        scriptHost.bindWorld(null, null);

        controller.setGridVisible(false);

        standAloneHandler = null;
        localeData = null;
        locale = null;
    }

    /** Get the Locale the client is currently using.
     *  @return Locale for the world that the user is in.
     */
    public Locale getLocale()
    {
        return locale;
    }

    public int getCellId(String cellName)
    {
        return ((LocaleBody)locale).getCellID(cellName);
    }

    /**
     * Minimizes the renderer window, if there is a renderer.
     */
    public void tick()
    {
       if (renderer!=null)
            renderer.getWindow().minimizeWindow();
    }

    /** return the player mind to be used.
     * @return PlayerMind player mind
    */
    public PlayerMind getPlayerMind()
    {
        return controller.getPlayerMind();
    }

    /** Get the ScriptManager used by the system.
     * @return ScriptManager.
     */
    public ScriptManager getScriptManager()
    {
        return scriptManager;
    }

    /**
     * Get the id of this client.
     * @return clientID
     */
    public int getPlayerId()
    {
        return clientEID;
    }
    //setter
    void setClientEID(int clientEID)
    {
        this.clientEID = clientEID;
    }


    /**
     * Returns the game's current version
     */
    public static String getVersion()
    {
        return VERSION;
    }


    /** Get whether or not text logging is enabled. */
    public static boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }


    /** Request from the client to the server that a list of valid worlds be returned.
     * When the information is returned, callback listOfWorldsNowAvailable() is invoked.
     * @param worldListListener listener for the callback.
     */
    public void getListOfWorldServers(WorldListener worldListListener)
    {
        this.worldListListener = worldListListener;

        CDULogin toSend = (CDULogin) PacketFactory.getPacket((short) 13);
        toSend.set(getPlayerId(), clientPort, -1, getPlayerId());
        toSend.status = 22;
        toSend.worldName = "";
        toSend.message = "";
        toSend.uiLanguage = getUiLanguage();

        EscapeUtil eu = new EscapeUtil();
        toSend.username = PropertiesManager.getPropertiesManager().getStringProperty("client", "username");
        toSend.password = eu.xorEncode(PropertiesManager.getPropertiesManager().getStringProperty("client", "password"));

        // Connect to the login server first.
        String address = setRemoteServer(null, 0);
        if (address != null)
            sendPacket(toSend);
        else
            Log.logWarning("MuseCLientServer - getListOfWorldServers: Unable to send LIST_OF_WORLDS_REQUEST packet.");
    }


    /** Called when a list of available world servers is returned from the login server.
     * @param worldList  A string List of available worlds.
     */
    public void listOfWorldsReady(String worldList)
    {
        worldListListener.listOfWorldsNowAvailable(worldList);
    }


    /**
     * Request a ping of a list of world servers.
     * @param worlds The names of the world servers.
     * @param worldListListener listener for the callback
     */
    public void pingWorldServers(String[] worlds, WorldListener worldListListener)
    {
        this.worldListListener = worldListListener;

        // Open a UDP socket.
        if (serverUdpHandler == null)
        {
            udpPort=PropertiesManager.getIntProperty("client", "clientUDPPort");
            serverUdpHandler=new ServerUDPHandler(this,serverAddress, udpPort,getUdpPort());
            serverUdpThread = new Thread(serverUdpHandler);
            serverUdpThread.start();

            int tries = 0;
            while (!serverUdpHandler.running)
            {
                try
                {
                    synchronized (this)
                    {
                        wait(100);
                        tries++;

                        // Try to open the port for 3 seconds.
                        if (tries > 30)
                        {
                            serverUdpHandler.stopRequested = true;
                            DebugLog.debugPrint("MuseCLientServer[pingWorldServers]: Unable to create a UDP socket on port " + udpPort + ".  Giving up...");
                            return;
                        }
                    }
                } catch (Exception e) {}
            }
        }

        serverUdpHandler.pingWorldServers(worlds);
    }

    /**
     *@param  pingResponse The world name that responded.
     *@param timeDelta time associated with the world that responded to the client ping
     */
    void onPingReply(String pingResponse, int timeDelta)
    {
        worldListListener.pingReplyReceived(pingResponse, timeDelta);
    }


    /** Sets the name of the private game; null is ignored.
     *@param gameName The game name.
     */
    public void setPrivateGameName(String gameName)
    {
        if (gameName != null)
            privateGameName = gameName;
    }

    public void setPrivateGame(boolean privateGame)
    {
        this.privateGame = privateGame;
    }

    /** Sets this user's private game password
     * @param privateGamePassword  Password.
     */
    public void setPrivateGamePassword(String privateGamePassword)
    {
        if (privateGamePassword != null)
            this.privateGamePassword = privateGamePassword;
    }


    /**
    *@return true if the controller reports the user as logged in.
    */
    public boolean isLoginReady()
    {
        return controller.isLoggedIn();
    }

    public void sendControlByte(byte subParam)
    {
        CDUControl toSend = (CDUControl) PacketFactory.getPacket((short) 10);
        toSend.set(clientEID, clientPort, -1, (byte) 1);
        toSend.subParam=subParam;
        networkVisibility = subParam;
        sendPacket(toSend);

    }

    /** Sends a request for a texture to the backend server.
     * @param textureName  Full path name of the texture needed.
     */
    public void requestTexture(String textureName)
    {
        DebugLog.printLine("MuseClientServer: requesting texture: "+textureName);

        CDUResourceRequest toSend=(CDUResourceRequest)PacketFactory.getPacket((short) 5);
        toSend.set(clientEID,clientPort,-1,(byte) 3,textureName);
        sendPacket(toSend);
    }

    /** Request a skin file from the server.
     * @param skinName  Full path of the skin requested.*/
    public void remove(String skinName)
    {
        DebugLog.debugPrint("MuseClientServer: Requesting skin: "+skinName);

        CDUResourceRequest toSend = (CDUResourceRequest) PacketFactory.getPacket((short) 5);
        toSend.set(clientEID, clientPort, -1, (byte) 2, skinName);
        sendPacket(toSend);
    }

    /**
    * This gets called to handle when a resource for the client is sent.
    * This results in either a skin or a texture being written to the
    * hard disk.
    *@param resourceType
    *@param resourceName   the location to save the resource to
    *@param resourceData   the resource in bytes.
    *@param resourceSize  the number of valid entries in the byte blob
    */
    void saveResource(byte resourceType, String resourceName, byte[] resourceData, int resourceSize)
    {
        boolean success = false;
        int type;

        String filepath;
        FileOutputStream out;

        switch (resourceType)
        {
            case 2:
                type = 3;

                try
                {
                    if (resourceSize == 0)//nothing to save
                        break;

                    filepath = mediaDir+"skins/"+resourceName+"";
                    File pFile = new File(filepath);

                    if (!isWithinFolder(new File(mediaDir+"skins"), pFile))
                        throw new IOException("Resource path outside of skins folder: " + resourceName);

                    if (!pFile.getParentFile().exists())
                        pFile.getParentFile().mkdirs();


                    out = new FileOutputStream(filepath);
                    out.write(resourceData, 0, resourceSize);
                    out.close();

                    success = true;
                } catch (Exception e)
                {
                    DebugLog.warn("Unable to save resource : " + resourceName + " to the filesystem");
                }
                break;
            case 3:
                type = 1;

                try
                {
                    if (resourceSize == 0)//nothing to save
                        break;

                    filepath = mediaDir+"texture/"+resourceName;
                    File textFile = new File(filepath);
                    File textDir = new File(filepath.substring(0, filepath.lastIndexOf('/')));

                    if (!isWithinFolder(new File(mediaDir+"texture"), textFile))
                        throw new IOException("Resource path outside of texture folder: " + resourceName);

                    DebugLog.debugPrint("textFile: " + textFile + ":::" + textDir);
                    if (!textDir.exists())
                        textDir.mkdirs();

                    out = new FileOutputStream(textFile);
                    out.write(resourceData, 0, resourceSize);
                    out.close();

                    success = true;
                } catch (Exception e)
                {
                    DebugLog.warnWithException("Unable to save resource : " + resourceName + " to the filesystem", e);
                }
                break;
            default:
                DebugLog.warn("Unknown CDU resource received. Type=" + resourceType);
                return;
        }
        if (success)
            DebugLog.debugPrint("MuseClientServer: Saved resource : " + resourceName);
        fireEvent(new ClientStatusEvent(type, resourceName, success, this));
    }

    //checks that a file lies below the given folder
    private static boolean isWithinFolder(File folder, File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator))
            folderPath = folderPath + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    //sets the title of an entity
    public void setEntityName(Entity entity, String entityName)
    {
        controller.setEntityTitle(entity, entityName);

        if (fileLogging)
        {
            try
            {
                logWriter.write(entity.getEntityName() + " : " + entityName + lineSeparator);
                logWriter.flush();
            } catch (IOException ioE)
            {
                DebugLog.warnWithException( "Error writing to log file", ioE);
            }
        }
    }


    /**
     * Requests that the controller updates the display.
     */
    public void updateDisplay()
    {
        controller.updateDisplay();
    }

    /*
    *  Write the non-localized message to the controller and the log file
    */
    public void logMessage(String message)
    {
        controller.showError(message);

        if (fileLogging)
        {
            try
            {
                logWriter.write(message + lineSeparator);
                logWriter.flush();
            } catch (IOException ioE)
            {
                DebugLog.warnWithException( "Error writing to log file", ioE);
            }
        }
    }


    /**
      * Write two strings to the controller and the log file.
      **/
     public void logTwoStrings(String string, String blueColoredString)
     {
       controller.showDialogMessage(string, blueColoredString);
       if (fileLogging)
       {
         try
         {
             logWriter.write(string+ " : "+blueColoredString+lineSeparator);
             logWriter.flush();
         }
         catch (IOException ioE)
         {
             DebugLog.warnWithException( "Error writing to log file", ioE);
         }
       }
     }


    /*************************************************************************
     * Returns the controller's media manager
     *************************************************************************/
    public muse.renderer.MediaManager getWorld()
    {
        return controller.getRenderSettings();
    }

    //returns the interface controller
    public ClientUiController getClient()
    {
        return controller;
    }

    /*************************************************************************
     * Returns the controller's particle manager
     *************************************************************************/
    public muse.renderer.ParticleManager getRenderer()
    {
        return controller.getCamera2();
    }

    /**
     * This method returns the world clock to be used by the client.
     *@return world clock object.
     */
    public ClientWorldTime getWorldClock()
    {
        return worldClock;
    }


   /**
    * Resets the controller's key handling state.
    */
    public void clearState()
    {
        DebugLog.debugPrint("MuseClientServer: "+this.getClass()+" RESETTING KEYHANDLER");
        controller.flushRenderQueue();
    }

    /**
    * Gets the global time in milliseconds.
    */
    public long getTimeMillis()
    {
        return TimeKeeper.getGameTime();
    }

    /*************************************************************************
    * Lookup of an int value by name through the controller
    *************************************************************************/
    public int lookupId(String s)
    {
        return controller.parseIntSetting(s);
    }

    /*************************************************************************
     * Lookup of an int setting through the controller, with a default value
     *************************************************************************/
    public int setIntValue(String fieldString, int defaultValue)
    {
        return controller.getIntSetting(fieldString,defaultValue);
    }

    /*************************************************************************
     * Passes an int array to the controller
     *************************************************************************/
    public void setIntArray(int id, int[] values)
    {
        controller.setColorMap(id,values);
    }

    /*************************************************************************
     * Lookup of a message text by id through the controller
     *************************************************************************/
    public String getString(int i)
    {
        return controller.getMessageText(i);
    }

    /**
     * Tells the controller to focus on the entity.
     * @param entity  Entity to be focused on.
     */
    public void updateEntity(Entity entity)
    {
            controller.focusEntity(entity);
    }

    /**
     * Get the Entity ID belonging to a user with a certain name.
     * @param entityName  Name of the entity whose id is requested.
     * @param usePlayer
     * @param entity
     */
    public int findEntityId(String entityName, boolean usePlayer, Entity entity)
    {
        return controller.getEntityValue(entityName,usePlayer,entity);
    }

    /**
     * Send a message to be displayed on the interface.
     * @param entityRef  entity sending the message
     * @param messageText  Message to be displayed.
     */
    public void sendEntityMessage(Entity entityRef, String messageText)
    {
        controller.showEntityMessage(entityRef, messageText);
    }

    /*************************************************************************
    * Low level method to allow any message to be displayed from controller
    *************************************************************************/
    void controllerByte(String s)
    {
        controller.showProgress(s,0);
    }


    /**
    * logs a localized message using a format specifier array
    * @param key Message key from properties
    * @param args Object array of substitutes
    */
     public void logLocalizedWithFlags(String key, boolean flag1, Object[] args, boolean flag2)
    {
        String message;

        try
        {
            if (args != null)
            {
                String originalMessage = TextManager.translate("strList", key);
                MessageFormat formatMessage=new MessageFormat("");
                formatMessage.setLocale(javaLocale);
                formatMessage.applyPattern(originalMessage);
                message=formatMessage.format(args);
            }
            else
            {
                message = TextManager.translate("strList", key);
            }
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("No localized message found in client properties file for key [" + key + "]", e);
            message = key;
        }

        controller.showProgress(message,0);

        if (fileLogging)
        {
            try
            {
                logWriter.write(message + lineSeparator);
                logWriter.flush();
            } catch (IOException ioE)
            {
                DebugLog.warnWithException("Error writing to log file", ioE);
            }
        }
    }

    public void showMessageFlags(String message, boolean flagVisibleText, boolean flagWriteToLog)
    {
        logLocalizedWithFlags(message,flagVisibleText, null,flagWriteToLog);
    }

    /**
    * logs a localized message using a format specifier array
    * @param key Message key from properties
    * @param args Object array of substitutes
    * @param level kind of message
    */
     public void logWithLevel(String key, Object[] args, int level)
    {
        String message;

        try
        {
            if (args != null)
            {
                String originalMessage = TextManager.translate("strList", key);
                MessageFormat formatMessage=new MessageFormat("");
                formatMessage.setLocale(javaLocale);
                formatMessage.applyPattern(originalMessage);
                message=formatMessage.format(args);
            }
            else
            {
                message = TextManager.translate("strList", key);
            }
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("No localized message found in client properties file for key [" + key + "]", e);
            message = key;
        }

        controller.showProgress(message,level);

        if (fileLogging)
        {
            try
            {
                logWriter.write(message + lineSeparator);
                logWriter.flush();
            } catch (IOException ioE)
            {
                DebugLog.warnWithException("Error writing to log file", ioE);
            }
        }
    }


       /**
        * Displays the localized string corresponding to the given key.
        * @param key  The key-name for the desired string
        * @param level kind of message
        */
        public void logKeyWithLevel(String key, int level)
       {
        String message = TextManager.translate("strList", key);

         if(message.equals(key))
             DebugLog.warnWithException("No localized message found in client properties file for key [" + key + "]", new Throwable());

        controller.showProgress(message,level);

        if (fileLogging)
        {
            try
            {
                logWriter.write(message + lineSeparator);
                logWriter.flush();
            } catch (IOException ioE)
            {
                DebugLog.warnWithException("Error writing to log file", ioE);
            }
        }
      }

    public void clearScreen()
    {
        controller.clearScreen();
     }

    //logs a localized message as a warning
    public void log(String key, Object[] args)
    {
        String message;

        try
        {
            if (args != null)
            {
                String originalMessage = TextManager.translate("strList", key);
                MessageFormat formatMessage=new MessageFormat("");
                formatMessage.setLocale(javaLocale);
                formatMessage.applyPattern(originalMessage);
                message=formatMessage.format(args);
            }
            else
            {
                message = TextManager.translate("strList", key);
            }
        } catch (Exception e)
        {
            DebugLog.warnWithException("No localized message found in client property file for key [" + key + "]", e);
            message = key;
        }

        if (message == null)
            message = "null";

        controller.showWarning(message);

        if (fileLogging)
        {
            try
            {
                logWriter.write(message + lineSeparator);
                logWriter.flush();
            } catch (IOException ioE)
            {
                DebugLog.warnWithException("Error writing to log file", ioE);
            }
        }
    }

    /** Prints a line to the terminal window.
     * @param line  Line to be printed.
     */
    public void printLine(String line)
    {
        controller.showWarning(line);


        if (fileLogging)
        {
            try
            {
                logWriter.write(line + lineSeparator);
                logWriter.flush();
            } catch (IOException ioE)
            {
                DebugLog.warnWithException( "Error writing to log file", ioE);
            }
        }
    }

    public void showChat()
    {
        controller.showChat();
    }

    public void hideChat()
    {
        controller.hideChat();
    }

    public void logoffScripts()
    {
        //reset gui components
        controller.refreshPanels();
    }

    /**
     * Gives a message to the client controller that is not localized or put in the log file.
     * @param message  Message to be displayed on the interface.
     */
    public void controllerMessage(String message)
    {
        controller.showInfo(message);
    }

    /** Tells the client to set the activeFlag to the value of the parameter.
     * @param status  Boolean value to set the flag.
     */
    public void setActiveFlag(boolean status)
    {
        activeFlag = status;
    }

    public boolean hasStartTransition()
    {
        if (fsm.canTransitionTo(ProtocolCodes.codeBox96))
            return true;
        else
            return false;
    }

    /** Set the controlFlag.
     * @param controlFlag  Sets the controlFlag to the value of the boolean.
     */
    public void setControlFlag(boolean controlFlag)
    {
        this.controlFlag = controlFlag;
    }

    /** Returns the controlFlag.
     */
    public boolean isMuted()
    {
        return controlFlag;
    }

    /**
     * Signals that the player or the environment have changed.
     *@param mind  Reference to the PlayerMind in use.
     */
    public void refreshPlayer(PlayerMind mind)
    {
        if (renderer != null && mind != null)
        {
            renderer.requestRender();
        }
    }

    /** Tells the client to write its text output to a file specified.
     * @param logging  True if we want logging, false otherwise.
     * @param logFileName  Name of log file that we write to.
     */
    public void setLogFile(boolean logging, String logFileName)
    {
        try
        {
            if (logging)
            {
                if (logFile != null)
                    logWriter.close();

                logFile = new File(logFileName);
                fileLogging = true;

                logWriter = new FileWriter(logFile);
            } else
            {
                if (logFile != null)
                    logWriter.close();

                logFile = null;
                fileLogging = false;
            }
        } catch (IOException ioE)
        {
            DebugLog.warnWithException("Error with log file", ioE);
        }
    }

    /**================================================================================
     * private support method for StandAlone operation
     ================================================================================*/
    final boolean buildStandAloneServerArgs()
    {
        String[] args = new String[13];
        int index = 0;

        // Seed the args
        args[index++] = "";
        args[index++] = "";
        args[index++] = "";
        args[index++] = getWorldName();
        args[index++] = "";
        args[index++] = gameName;
        args[index++] = "-userGameName";
        args[index++] = privateGameName;
        args[index++] = "-isGamePrivate";
        if(privateGame)
            args[index++] = "true";
        else
            args[index++] =  "false";

        args[index++] = "-privateGamePassword";
        args[index++] = privateGamePassword;
        if (noEntities)
        {
            args[index++] = "-noent";
        }

        standAloneServer = new MuseServer(256, args, null,null,this);



        return true;
    }

    /**================================================================================
     * private support method for StandAlone operation
     ================================================================================*/
    final boolean buildServerArgs()
    {
        String[] args = new String[10];
        int index = 0;

        // Seed the args
        args[index++] = "";
        args[index++] = "";
        args[index++] = "";
        args[index++] = getWorldName();
        args[index++] = "";
        args[index++] = gameName;

        if (noEntities)
        {
            args[index++] = "-noent";
        }

        standAloneServer = new MuseServer(256, args, controller.getSkinManager(),controller.getRenderer3(),this);
        return true;
    }

    /**================================================================================
     * private support method for StandAlone operation
     ================================================================================*/
    void loginClient(PlayerMind mind,int clientEID, long timestamp, String worldFile, String title)
    {
       standAloneServer.saLoginClient(getStandAloneInterface(),mind, clientEID, timestamp, worldFile, title);
    }

    /** Make a network connection to the server.
     * @param serverAddressString  IP address or name of Server, null for the configured login server.
     * @param connectToPort  port, 0 for the configured login server port.
     * @return  If no error occurs, we return the server name used for the connection.  Null otherwise.
     */
    String setRemoteServer(String serverAddressString, int connectToPort)
    {
        remoteServerName = serverAddressString;

        if (Entity.isStandAlone)
        {
            DebugLog.fatal("MuseClientServer[setRemoteServer]: Not used for StandAlone!");
            return null;
        }

        if (remoteServerName == null)
            remoteServerName = PropertiesManager.getStringProperty("client", "loginServerName");

        if (connectToPort == 0)
            connectToPort = PropertiesManager.getIntProperty("client", "loginServerPort");


        DebugLog.debugPrint("MuseClientServer: setRemoteServer = " + remoteServerName + ":" + connectToPort);

        try
        {
            serverAddress = InetAddress.getByName(remoteServerName);
        } catch (UnknownHostException u)
        {
            DebugLog.warn("MuseClientServer: Couldn't resolve " + remoteServerName + "'s IP Address.");
            Object[] args = new Object[1];
            args[0] = remoteServerName;

            ClientMessage message = new ClientMessage(1, 8,
                    "LOGIN_UNKNOWN_HOST", args,
                    "Unknown Host!");

            fsm.pendTransition(ProtocolCodes.codeBox113,message);
            return null;
        }

        // Open a socket connection to the server.
        try
        {
            //disconnect from any preexisting remote location
            if (serverTcpHandler!=null)
            {
                DebugLog.debugPrint("MuseClientServer: Disconnecting from remote server...");
                serverTcpHandler.terminateConnection();
                if (serverTcpThread!=null)
                {
                    try
                    {
                        serverTcpThread.join(2000);
                    }
                    catch (InterruptedException iE)
                    {
                        //continue on anyway
                    }
                    serverTcpThread=null;
                }
            }

            DebugLog.debugPrint("MuseClientServer[setRemoteServer] creating new ServerTCPHandler instance.");
            setProtocolVersion((byte) 21);
            serverTcpHandler = new ServerTCPHandler(this, serverAddress, connectToPort);
        } catch (ConnectException e)
        {
            DebugLog.warn("MuseClientServer: Couldn't open a connection to : " + remoteServerName + " : " + e.getMessage());
            Object[] args = new Object[1];
            args[0] = remoteServerName;

            ClientMessage message = new ClientMessage(1, 4,
                    "LOGIN_NO_RESPONSE", args,
                    "No Response From Login Server!");
            fsm.pendTransition(ProtocolCodes.codeBox113,message);
            return null;
        } catch (IOException e)
        {
            DebugLog.warn("MuseClientServer: Got a IOException. Couldn't open a connection to : " + remoteServerName + " : " + e.getMessage());
            Object[] args = new Object[1];
            args[0] = remoteServerName;

            ClientMessage message = new ClientMessage(1, 0,
                    "LOGIN_NO_RESPONSE", args,
                    "No Response From Login Server!");
            fsm.pendTransition(ProtocolCodes.codeBox113,message);
            return null;
        }
        Log.logInfo("MuseClientServer[setRemoteServer]: starting ServerTCPHandler read thread...");

            serverTcpThread = new Thread(serverTcpHandler);
            serverTcpThread.start();

        Log.logInfo("MuseClientServer[setRemoteServer]: started ServerTCPHandler read thread");

        //start the UDP handler
        if ((getUdpPort() != 0) && (serverUdpThread == null))
        {
            try
            {
                udpPort=PropertiesManager.getIntProperty("client", "clientUDPPort");
            }
            catch (RuntimeException e)
            {
                udpPort=5700;
            }
            if (udpPort == 0)
                udpPort=5700;

            serverUdpHandler=new ServerUDPHandler(this,serverAddress, udpPort,getUdpPort());
            Log.logInfo("MuseClientServer.setRemoteServer() - starting ServerUDPHandler read thread");
            serverUdpThread = new Thread(serverUdpHandler);
            serverUdpThread.start();
        }

        return remoteServerName;
    }

    /*************************************************************************
    * Dumps the contents of the state machine and runs the "login" script, if any.
    *************************************************************************/
    public void dumpFsm()
    {
        DebugLog.debugPrint("MuseClientServer: Dumping FSM content...");
        fsm.dumpState();

        BufferedReader input = null;

        try
        {
            input = new BufferedReader(new FileReader(userDataDir+"scripts/login"));
            DebugLog.debugPrint("MuseClientServer: Excuting commands in \"login\" script");
            executeCommands(input);
        }
        catch (Exception e)
        {
            // No file.  Just move on.
        }
    }

    /*************************************************************************
    * Runs a list of commands from the input stream
    *************************************************************************/
    void executeCommands(BufferedReader in)
    {
        String inputLine = null;

        try
        {
            inputLine = in.readLine();

            while (inputLine != null)
            {
                inputLine = inputLine.trim();

                if (inputLine.length() != 0 && inputLine.charAt(0) != '#')
                    controller.showLoadingText(inputLine);

                inputLine = in.readLine();
            }
        } catch (Exception e)
        {
            DebugLog.warnWithException( "MCS: Error executing command: " + inputLine, e);
        }
    }


   /*************************************************************************
    * Sends a flush control packet for the current player.
    *************************************************************************/
    public void flush()
    {
        if(controller.getPlayerMind()!=null)
        {

            CDUControl toSend = (CDUControl) PacketFactory.getPacket((short) 10);
            toSend.set(clientEID, controlEID, -1, (byte) 19);
            toSend.intVar2 = controller.getPlayerMind().getEntityID();
            sendPacket(toSend);
        }
    }


    /**
     * Checks for the network ready transition.
     */
    public void checkNetworkReady()
    {
        if (fsm.canTransitionTo(ProtocolCodes.codeBox80) && serverTcpHandler != null)
        {
            ClientMessage errorInfoMessage=new ClientMessage(1,0);
            fsm.pendTransition(ProtocolCodes.codeBox113,errorInfoMessage);
        }
    }


    /**
     * Prints a stack trace.
     */
    public void printStackTrace2()
    {
        new Throwable().printStackTrace();
    }

    /**
     * Prints a stack trace.
     * @param fillToFitDebugWindow
     */
    public void printStackTraceInt(int fillToFitDebugWindow)
    {
        new Throwable().printStackTrace();
    }

    /** Processes commandline options for session launch.
     */
    private void processCommandLine(String[] args)
    {
            // process commandline
        int numArgs = args.length;

        if (numArgs == 0)
            return;

        for (int i = 0; i < numArgs; i++)
        {
            if (args[i].equals(""))
            {
                System.out.println("Options:\n"+
                                   "  -h           This help menu\n"+
                                   "  -gl          (Graphics Library) OpenGL, DX7, DX8, DX9 (BETA)\n"+
                                   "  -fullscreen  true/false to enable/disable fullscreen"+
                                   "  -noirc       Do not connect to IRC\n"+
                                   "  -nodebug     Debug messages not printed\n"+
                                   "  -nosplash    Do not display splash screen\n"+
                                   "  -media <location>    To set the media location (default is muse/media)\n"+
                                   "  -home <location>    To set the user.home location (default is $HOME)\n"+
                                   "  -sa          Enable Stand Alone Mode.\n"+
                                   "  -dml <id>    Specify localeID when in stand alone, no script\n"+
                                   "  -noent       Stand Alone - don't load entitys\n");
                System.exit(0);
            } else if (args[i].equals("-testhelp"))
            {
                System.out.println("Test Client Options:\n"+
                                   "  -name              set the test Players name ( default: Tester??? )\n"+
                                   "  -skinid            set the test Players skin ( default: 34 )\n");
                System.exit(0);
            } else if (args[i].equals("-fullscreen"))
            {
                fullscreenArg = args[++i].toLowerCase();
            } else if (args[i].equals(""))
            {
                String api = args[++i];
                if (api.toLowerCase().equals("opengl"))
                    graphicsApi = "OpenGL";
                else if (api.toLowerCase().equals(""))
                    graphicsApi = "";
                else if (api.toLowerCase().equals(""))
                    graphicsApi = "";
                else if (api.toLowerCase().equals(""))
                    graphicsApi = "";
                else
                    DebugLog.warn("MuseClientServer: Invalid '-gl' option specified");
            } else if (args[i].equals("-media"))
            {
                mediaPath = args[++i];
            } else if (args[i].equals("-home"))
            {
                homePath = args[++i];
            } 
            else if (args[i].equals(""))
            {
                worldName = args[++i];
            } 
            else if (args[i].equals("-nojar"))
            {
                jarMode = false;
            }

            else if (args[i].equals("-nosplash"))
            {
                // accepted, nothing to do
            }
            else if (args[i].equalsIgnoreCase("-noscan"))
            {
                noScanOption=true;
            }
            else if (args[i].equals(""))
            {
                noScan=true;
            }
            else if (args[i].equals("-ircdebug"))
            {
                ircDebug = true;
            } else if (args[i].equals("-autologin"))
            {
                autoLogin = true;
            } else if (args[i].equals("-nodebug"))
            {
                DebugLog.setMuted(true);
            } else if (args[i].equals("-nowarn"))
            {
                DebugLog.setWarnEnabled(false);
            } else if (args[i].equals("-fixme"))
            {
                DebugLog.setFixmeEnabled(true);
            } else if (args[i].equals("-noerror"))
            {
                DebugLog.setFatalEnabled(false);
            }
            else if (args[i].equals("-testclient"))
            {
                testClient=true;
                ecommController=false;
                patchMode=false;
            } else if (args[i].equals("-patch"))
            {
                patchMode=true;
                ecommController=false;
            } else if (args[i].equals("-name"))
            {
                playerName = args[++i];
            } else if (args[i].equals("-skinid"))
            {
                skinId = args[++i];
            } else if (args[i].equals(""))
            {
                Entity.isStandAlone=true;
                noScan=true;
            }else if (args[i].equals(""))
            {
                gameName=args[++i];
            }  else if (args[i].equals("-noent"))
            {
                noEntities = true;
            }  else
            {
                DebugLog.fatal("Unknown commandline option: " + args[i]);
                System.exit(-1);
            }
        }

        if(Entity.isStandAlone && worldName!=null && gameName!=null && autoLogin)
                autoLoginReady=true;
    }

    /**	Test -autologin's success. */
    public final boolean isAutoLoginFlag()
   {
       return autoLoginReady;
   }

    /** Runs the auto login of the main menu script, if auto login is ready. */
    public final boolean doAutoLogin()
    {
        if(autoLoginReady)
        {
            ClientScript mainMenu=null;
            if((mainMenu=(ClientScript)scriptHost.getScript("MainMenu"))!=null)
            {
                if (!mainMenu.doAutoLogin(worldName,gameName))
                    getScores().pendTransition(ProtocolCodes.codeBox81, null);
            }
            else
            {
                DebugLog.fatal("MuseClientServer[doAutoLogin]: Unable to find main script! Aborting...");
            }
        }

    return autoLoginReady;
   }


    /** Provide a method by which to add ClientEventListeners to the Client */
    public void addListener(ClientEventListener cl)
    {
        listeners.addElement(cl);
    }


    /** Fire an event that has been created to all of the ClientEventListeners.
    * @param cEvent  ClientEvent to be fired.
    */
    public void fireEvent(EventObject cEvent)
    {
        int size = listeners.size();

        for (int i = 0; i < size; i++)
        {
            ((ClientEventListener) listeners.elementAt(i)).handleEvent(cEvent);
        }
    }


    /** Make sure that the player directory has been created.  If not, create it. */
    private void ensurePlayerDirectory()
    {
        File playerDir = new File(userDataDir + "player");
        if (!playerDir.exists())
            playerDir.mkdirs();
    }


    /** Save all of the Client's properties.  Not done for the test client.
    */
    public void saveClientProperties()
    {
         if (testClient)
            return;

        String cfgHeaderStr = TextManager.translate("strList", "BROWSER_CFG_WARNING");

        if (cfgHeaderStr.equals("BROWSER_CFG_WARNING"))  // In case the translation fails, default to English.
            cfgHeaderStr = "### DO NOT MODIFY THIS FILE ####";

        PropertiesManager.saveProperties("client", cfgHeaderStr);
    }


    /**
     * do nothing - just return true
     * @return true
     */
    public boolean returnTrue()
    {
        return (true);
    }


   /***************************************************************************************
   * convert IP address to number
   ***************************************************************************************/
   public static int ipToInt(InetAddress addr)
   {
      int iIpaddr=0;
      byte[] baddr = addr.getAddress();
      iIpaddr |= (baddr[0]<<24) & 0xFF000000;
      iIpaddr |= (baddr[1]<<16) & 0x00FF0000;
      iIpaddr |= (baddr[2]<<8)  & 0x0000FF00;
      iIpaddr |= baddr[3]       & 0x000000FF;
      return iIpaddr;
   }


    public void setVersionInfo(muse.util.VersionTag info)
    {
        this.versionInfo = info;
    }

    /*******************************************************************************************
    * @return a new empty vector
    *******************************************************************************************/
    public Vector newVector()
    {
       return new Vector();
    }

    public byte getProtocolVersion()
    {
        return protocolVersion;
    }

    public void setProtocolVersion(byte protocolVersion)
    {
        DebugLog.debugPrint("MuseClientServer: setting protocol version to : ["+protocolVersion+"]");
        MuseClientServer.protocolVersion = protocolVersion;
    }

    public void onPatchStarted(String host, int port, long id)
    {
        String[] args ={ "",
                "\"" + host + "\"",
                "",
                Integer.toString(port),
                "",
                Long.toString(id),
                "",
                "\"" + brandInfo.getIdentifier() + "\"",
                "",
                "\"" + brandInfo.getVersionString() + "\""
              };

        patchProgress = 0;

        patchClient=new PatchClient(args);
        patchClient.addListener(this);
        patchClient.startPatching2();
    }

    public void onPatchFinished()
    {
        patchClient.logOff((byte) 15);
        //clear the main reference
        releasePatchClient();
        patchPending=false;
        MuseClientServer.patchState=1;
        processStatus.writeStatus(5);
    }

    public void onStatus(String status, Object[] args, byte state)
    {
        DebugLog.debugPrint("MuseClientServer: " + status + " ["+state+"]");
        MuseClientServer.patchState = state;
        this.patchMessage = status;
        this.patchMessageArgs = args;
        ClientMessage message=null;
        Object[] errorArgs = {worldName};
        releasePatchClient();

        switch (state)
        {
            case 14:
            patchPending=false;
            if(!patchMode)
            {
                message=new ClientMessage(2, 0,"PATCH_RESTART",args,"");
                fsm.pendTransition(ProtocolCodes.codeBox113,message);
            }
            else
            {
                processStatus.writeStatus(1);
                logLocalizedWithFlags("PATCH_COMPLETE", false, null,true);
            }
            break;
            case 15:
            patchPending=false;
            if(!patchMode)
            {
                DebugLog.debugPrint("MuseClientServer: Done: attempting to connect to world server...");
                onMessage("LOGIN_LOADING_WORLD", errorArgs, 0.0F);
                fsm.pendTransition(ProtocolCodes.codeBox81,null);
            }
            else
            logLocalizedWithFlags("PATCH_COMPLETE", false, null,true);
            break;
            case 20:
            patchPending=false;
            if(!patchMode)
            {
                DebugLog.debugPrint("MuseClientServer: No patch required: attempting to connect to world server...");
                fsm.pendTransition(ProtocolCodes.codeBox81,null);
            }
            else
            logLocalizedWithFlags("PATCH_NOT_REQUIRED", false, null,true);
            break;
            case 21:
            case 22:
            patchPending=false;
            if (args != null)
            {
                DebugLog.debugPrint("Patching was interrupted/cancelled:\n");
                for (int i = 0; i < args.length; i++)
                    DebugLog.debugPrint(args[i].toString());
            }
            message=new ClientMessage(2, 0,"PATCH_WARNING",args,"");
            fsm.pendTransition(ProtocolCodes.codeBox113,message);
            break;
            case 1:
            patchPending=false;
            if (args != null)
            {
                DebugLog.debugPrint("Error during patching:\n");
                for (int i = 0; i < args.length; i++)
                    DebugLog.debugPrint(args[i].toString());
            }
            message=new ClientMessage(2, 0,"PATCH_ERROR",args,"");
            fsm.pendTransition(ProtocolCodes.codeBox113,message);
            break;
            case 19:
            patchPending=false;
            message=new ClientMessage(2, 0,"PATCH_WARNING",args,"");
            fsm.pendTransition(ProtocolCodes.codeBox113,message);
            break;
            default:
            DebugLog.warn("Unsupported response from PatchClient:\n"+state+"\n"+status);
            MuseClientServer.patchState = 1;
            patchPending=false;
            message=new ClientMessage(2, 0,"PATCH_ERROR",args,"");
            fsm.pendTransition(ProtocolCodes.codeBox113,message);
            break;
        }
    }

    /*******************************************************************************************
    * Drops the reference to the patch client and runs the garbage collector
    *******************************************************************************************/
    public void releasePatchClient()
    {
        patchClient =null;
        System.gc();
    }


    public void onMessage(String message, Object[] args, float percent)
    {
        message = controller.getGui().formatMessage(message, args);

        if (percent>patchProgress)
            patchProgress=percent;

        if (percent == 0)
            controller.addListener(null, message, true);
        else if (percent >= 1 && patchClient != null)
            logLocalizedWithFlags("PATCH_FINISHUP", false, null, true);
        else if (percent > 0)
            controller.setStatusValue(percent, message);
    }


    /** Called to set the ircServerName, ircPort, ircChannelId and ircTimestamp parameters.
    * @param _ircServerName  Name of IRC Server
    * @param _ircPort  IRC server port
    * @param _ircChannelId  ID of IRC channel
    * @param _ircTimestamp  IRC server timestamp
    */
    public void setIrcInfo(String _ircServerName, int _ircPort, int _ircChannelId, long _ircTimestamp)
    {
        ircServerName = _ircServerName;
        ircPort = _ircPort;
        ircChannelId = _ircChannelId;
        ircTimestamp = _ircTimestamp;
    }

   /** Returns the brand info for this application.
   * @return muse.util.VersionTag object describing the version.
   * @see muse.util.VersionTag
   */
   public final muse.util.VersionTag getBrandInfo()
   {
      return brandInfo;
   }


    /**
    * This method returns the SystemInterface object.
    */
    public SystemInterface getSystemInterface()
    {
        return systemInterface;
    }

    /**
    * Finds a registered ClassLoader; always null
    * @param id
    * @return null
    */
    ClassLoader findClassLoader(String id)
    {
       return null;
    }

   /**
   * Registers a class loader; not implemented
   */
    void registerClassLoader(String classLoaderId, ClassLoader classLoader)
   {
   }

    /**
     * This method returns the user dir used on this system.
     */
    public String getUserDataDir()
    {
        return userDataDir;
    }

    /**
     * This method returns a connect command to the client.
     */
    public String buildConnectCommand()
    {
        if (!Entity.isStandAlone)
        {
            if (!PropertiesManager.getBooleanProperty("client", "_skipLoginServer"))
            {
                return new StringBuffer().append(".connect ").append(ircServerName)
                                         .append(" ").append(ircPort)
                                         .append(" ").append(ircTimestamp).toString();
            }
        }

        return new StringBuffer().append(".connect ").append(ircServerName)
                                 .append(" ").append(ircPort)
                                 .append(" ").append(ircTimestamp)
                                 .append(" ").append(PropertiesManager.getStringProperty("client", "username"))
                                 .append(" ").append(EscapeUtil.xorEncode(PropertiesManager.getStringProperty("client", "password")))
                                 .toString();
    }

    /**
     * This method returns true if the client is in patch mode.
     */
    public boolean isPatchMode()
    {
        return patchMode;
    }

    /**
     * This method returns true if the client is in test mode.
     */
    public boolean isTestClient()
    {
        return testClient;
    }

    /**
     * This method returns true if the client is to skip the login server.
     */
    public boolean isSkipLoginServer()
    {
        return PropertiesManager.getBooleanProperty("client", "_skipLoginServer");
    }


   /**
   * Checks whether the system info key exists
   * @return true if the key exists
   */
    public boolean hasKey(String key)
    {
       return SystemInfo.existsKey(key);
    }

    /**
     * Gets the system info for the specified key
     * @return the systemInfo value, or the default
     */
     public String getStringValue(String key, String defaultValue)
     {
        return SystemInfo.valueKey(key, defaultValue);
     }

    /**
     * Returns the CD-Rom drives on the system.
     * @return or null if not found.
     */
    public String[] getNames()
    {
        return (SystemInfo.cdRomNames());
    }

    /**
     * @return false
     */
    public final boolean isNotStandAlone()
    {
        return false;
    }

    /**
     * @return false
     */
    public final boolean isFalseFlag() {
        return false;
    }

    /**
     * This method returns a java.util.Locale object that is based upon the ui language.
     * @return java.util.Locale
     */
    public java.util.Locale getJavaLocale()
    {
        return javaLocale;
    }

    public muse.util.StateMachine getScores()
    {
        return fsm;
    }

    /**
    * get the current remote server specified for login
    */
    public String getRemoteServerName()
    {
        return remoteServerName;
    }

    /**
    * get the network event visibility from the configuration
    */
    public byte getNetworkVisibility()
    {
        byte returnValue = 2;
        String visibility = PropertiesManager.getStringProperty("client", "_networkEventVisibility");
        if (visibility != null)
        {
            if (visibility.equalsIgnoreCase("EV_ALL"))
                returnValue = 2;
            else if (visibility.equalsIgnoreCase("EV_VISIBLE_CELLS"))
                returnValue = 3;
            else if (visibility.equalsIgnoreCase("EV_CURRENT_CELL"))
                returnValue = 4;
            else if (visibility.equalsIgnoreCase("EV_STOP"))
                returnValue = 6;
            else if (visibility.equalsIgnoreCase("EV_ENTITY_COUNT"))
                returnValue = 5;
            else if (visibility.equalsIgnoreCase("EV_QUIET_CONNECT"))
                returnValue = 7;
            else
                returnValue = 2;
        }

        return returnValue;
    }

    /**
     * @return Returns the networkVisibility.
     */
    public byte getNetworkVisibilityCode()
    {
        return networkVisibility;
    }
    /**
     * @param networkVisibility The networkVisibility to set.
     */
    public void setNetworkVisibility(byte networkVisibility)
    {
        this.networkVisibility = networkVisibility;
    }


    /**
     * Handles an incoming UDP packet, keeping packets in sequence and
     * requesting retransmits of missing ones.
     * @param event      the incoming packet
     */
    public void handleIncomingMessage(CDUPacket event)
    {
        if (retransmitState != STATE_LOADING)
        {
            if (event.UDPSeqNum == (short) (lastUdpSeqNum + 1))
            {
                lastUdpSeqNum = event.UDPSeqNum;
                cduHandler.addCDUPacket(event);
            }else if ((short) (event.UDPSeqNum - lastUdpSeqNum) > 0)
            {
                synchronized (queueLock)
                {
                    System.out.println("MuseClientServer.handleIncomingMessage() - queueing up message " + event.getUDPSeqNum());
                    queueIncomingMessage(event);
                }

                retransmitState = STATE_LOADING;
                serverUdpHandler.getTimeoutHandler().registerMuseClientServer(this);

                sendRetransmitRequest((short) (lastUdpSeqNum + 1));
            }
        } else//in retransmit mode already
        {
            if (event.UDPSeqNum == (short) (lastUdpSeqNum + 1))
            {
                lastUdpSeqNum = event.UDPSeqNum;
                cduHandler.addCDUPacket(event);

                //handle any queued up messages
                synchronized (queueLock)
                {
                    extractQueuedMessages();
                }

                //there are no more queued up messages-we have recovered all lost messages
                if (queuedPackets.size() == 0)
                    retransmitState = STATE_IDLE;
                else
                {
                    //we are missing a few more messages - retransmit the next one
                    System.out.println("MuseClientServer.handleIncomingMessage() - requesting retransmit of packet " + (lastUdpSeqNum+1) + " as we have another gap ");
                    sendRetransmitRequest((short) (lastUdpSeqNum + 1));
                }
            }
            else if ((short) (event.UDPSeqNum - lastUdpSeqNum) > 0)
            {
                synchronized (queueLock)
                {
                    queueIncomingMessage(event);
                }
            }
        }
    }


    /**
    * A helper method in order to queue up incoming messages, ordered by sequence number.
    */
    private void queueIncomingMessage(CDUPacket queueEvent)
    {
        System.out.println("MuseClientServer.queueIncomingMessage() - queueing message ");
        if(queuedPackets.size() > 0)
        {
            CDUPacket checkEvent = null;
            boolean queued = false;
            int i = 0;
            while(!queued)
            {
                try
                {
                    checkEvent = (CDUPacket)queuedPackets.elementAt(i);
                }catch(ArrayIndexOutOfBoundsException e)
                {
                    queuedPackets.add(queueEvent);
                    queued = true;
                }

                if(checkEvent != null)
                {
                    if ((short) (checkEvent.getUDPSeqNum() - queueEvent.getUDPSeqNum()) > 0)
                    {
                        queuedPackets.insertElementAt(queueEvent, i);
                        queued = true;
                    }
                }
                else
                {
                    queuedPackets.add(queueEvent);
                    queued = true;
                }

                i++;
            }
        }
        else
        {
            //the queue is empty so just put it there.
            queuedPackets.add(queueEvent);
        }
    }


    /**
    * A helper method to extract all queued messages that are next in sequence.
    * This method should always be called when holding the queueLock lock.
    */
    private void extractQueuedMessages()
    {
        while (queuedPackets.size() > 0)
        {
            CDUPacket checkEvent;
            try
            {
                checkEvent = (CDUPacket)queuedPackets.elementAt(0);
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                System.out.println("MuseClientServer.extractQueuedMessages() - there should be a message queued and is not");
                return;
            }

            if (checkEvent == null || checkEvent.getUDPSeqNum() != (short) (lastUdpSeqNum + 1))
                return;//next packet still missing

            lastUdpSeqNum = checkEvent.getUDPSeqNum();
            queuedPackets.remove(checkEvent);
            cduHandler.addCDUPacket(checkEvent);
        }
    }


    /**
    * Requests the retransmit of the given packet.
    */
    private void sendRetransmitRequest(int number)
    {
        CDUControl toSend = (CDUControl) PacketFactory.getPacket((short) 10);

        if (toSend!=null)
        {
            toSend.set(clientEID, clientPort, -1, (byte) 24);
            toSend.intVar1 = number;
            sendPacket(toSend);
            System.out.println("MuseClientServer.sendRetransmitRequest() - requesting message " + number);
        }
    }


    /**
    * Returns the next send sequence number without advancing it.
    */
    public short nextSequenceNumber()
    {
        return (short)(sequenceCounter+1);
    }


    /**
    * Advances the send sequence number.
    */
    public void incrementSequence()
    {
        sequenceCounter++;
    }

    /**
    * Checks whether the retransmit is stalled and leaves retransmit mode if no packets are queued.
    */
    public void checkRetransmitStall()
    {
        if (lastCheckedSeqNum == lastUdpSeqNum)
        {
            stallCounter++;

            if (stallCounter >= stallLimit)
            {
                synchronized (queueLock)
                {
                    if (queuedPackets.size() > 0)
                        extractQueuedMessages();
                }

                if (queuedPackets.size() == 0)
                {
                     retransmitState = STATE_IDLE;
                    serverUdpHandler.getTimeoutHandler().deregisterMuseClientServer(this);
                }

                stallCounter = 0;
            }
        }
        lastCheckedSeqNum = lastUdpSeqNum;
    }

    /**
    * Getter for the object which handles outstanding retransmit packet requests.
    * @return  List of retransmitted network packets (muse.net.CDUPacket.java)
    * @see muse.net.CDUPacket
    */
    public RetransmitList getRetransmitList()
    {
        return retransmitList;
    }

    public final StandAloneNetworkable getStandAloneInterface()
    {
        if(!Entity.isStandAlone)
        {
            Log.logInfo ("MuseClientServer.getStandAloneInterface() - request for stand alone interface while not in stand alone mode!");
            return null;
        }

        if (standAloneHandler!=null)
            return standAloneHandler;

        DebugLog.debugPrint("MuseClientServer[getStandAloneInterface] creating new ServerStandAloneHandler instance.");
        standAloneHandler=new ServerStandAloneHandler(this);
        standAloneThread = new Thread(standAloneHandler);
        standAloneThread.start();

        return standAloneHandler;
    }

    /**
    * Sets the retransmit time out of the TCP handler.
    */
    public void setServerRetransmit(int milliseconds)
    {
        if (serverTcpHandler!=null) serverTcpHandler.setTimeout (milliseconds);
    }


    public String listenerName()
    {
        return getClass().getName()+'@'+Integer.toHexString(hashCode());
    }


    void initializeClientStartup()
    {
            startedFlag=true;

            try{Class.forName("muse.client.LocaleLoader");}catch(Exception e){}

            /******System settings and other configurations********/
            lineSeparator=System.getProperty("line.separator");//Grab new line string for later use

            //Process command line arguments variables
            try
            {
                processCommandLine(commandLineArgs);
            } catch (Exception e)
            {
                DebugLog.warnWithException("MuseClientServer: Error processing command line options.  Exiting...", e);
                System.exit(-1);
            }

            //Set new home directory for player stats
            if (homePath != null)
                System.setProperty("user.home", homePath);

            if (mediaPath != null)
                System.setProperty("media", mediaPath);

            userDataDir=new String(System.getProperty("user.home") + File.separator
                                    + "Arborlight" + File.separator + clientFolderName + File.separator);

            //initialize logger
            Log.configure(userDataDir + "browser.cfg", "browser");
            DebugLog.loadConfig(userDataDir + "browser.cfg");
            DebugLog.debugPrint("*************************************************");
            DebugLog.debugPrint("*** Starting Muse Client Server version " + brandInfo.getVersionString() + " ***");
            DebugLog.debugPrint("*************************************************");

            Log.logInfo("Browser started (version " + brandInfo.getVersionString() + "" + System.getProperty("os.name"));

            if (System.getProperty("os.name").toLowerCase().startsWith("win"))
            {
                try
                {
                    Log.logInfo("OS Version: " + SystemInfo.getOSVersion());
                    Log.logInfo("CPU Vendor: " + SystemInfo.getCpuVendor());
                    Log.logInfo("CPU Name: " + SystemInfo.getCpuName());
                    Log.logInfo("CPU Family: " + SystemInfo.getCpuFamily());
                    Log.logInfo("CPU Model: " + SystemInfo.getCpuModel());
                    Log.logInfo("CPU Stepping: " + SystemInfo.getCpuStepping());
                    Log.logInfo("CPU Speed: " + SystemInfo.getCpuSpeed());
                    Log.logInfo("MMX Extension: " + SystemInfo.hasMMX());
                    Log.logInfo("DirectX Installed: " + SystemInfo.directXInstalled());
                    Log.logInfo("DirectX Version: " + SystemInfo.directXVersionString());
                    Log.logInfo("3D Accelerated: " + SystemInfo.has3DHardwareAcceleration());
                    Log.logInfo("Video Memory: " + SystemInfo.totalVideoCardMemory());
                    Log.logInfo("Physical Memory: " + SystemInfo.getPhysicalMemory());
                    Log.logInfo("Page File Size: " + SystemInfo.getAvailablePageFileSize());
                    Log.logInfo("Windows Directory: " + SystemInfo.getWindowsDirectory());
                    Log.logInfo("System Directory: " + SystemInfo.getSystemDirectory());
                    Log.logInfo("Vertex Shader Version: " + SystemInfo.getVertexShaderVersionMajor() + "." + SystemInfo.getVertexShaderVersionMinor());
                    Log.logInfo("Maximum Vertex Instructions: " + (SystemInfo.getMaxVertexShaderInstructions()==-1?"not supported (DX9 only)":String.valueOf(SystemInfo.getMaxVertexShaderInstructions())));
                    Log.logInfo("Pixel Shader Version: " + SystemInfo.getPixelShaderVersionMajor() + "." + SystemInfo.getPixelShaderVersionMinor());
                    Log.logInfo("Maximum Pixel Instructions: " + (SystemInfo.getMaxPixelShaderInstructions()==-1?"not supported (DX9 only)":String.valueOf(SystemInfo.getMaxPixelShaderInstructions())));

                    String[] cdNames=SystemInfo.cdRomNames();
                    if(cdNames!=null)
                    {
                        for (int i=0;i<cdNames.length;i++)
                            Log.logInfo("CDROM Drive: " + cdNames[i]);
                    }

                    String[] drives = SystemInfo.getHarddrives();
                    if(drives!=null)
                    {
                        for (int i=0;i<drives.length;i++)
                        {
                            Log.logInfo("Hard Drive: " + drives[i]+" Capacity=" +SystemInfo.getTotalDriveSpace(drives[i])+"MB Free="+SystemInfo.getAvailableDriveSpace(drives[i]) +"");
                        }
                    }

                    int[][] gfxModes = SystemInfo.getSupportedGraphicsModes();

                    if(gfxModes != null)
                    {
                        Map temp = new HashMap();

                        //get the list of supported modes
                        Log.logInfo("Supported Graphics Modes:");
                        for (int i = 0; i < gfxModes.length; i++)
                        {
                            String entry = gfxModes[i][0] + "" + gfxModes[i][1];

                            if(!temp.containsKey(entry))
                                temp.put(entry, new HashSet());

                            Set rr = (Set)temp.get(entry);

                            String rate = String.valueOf(gfxModes[i][3]);
                            if(!rr.contains(rate))
                                rr.add(rate);
                        }

                        //display the list of supported modes
                        Iterator it = temp.entrySet().iterator();
                        while(it.hasNext())
                        {
                            Map.Entry entry = (Map.Entry)it.next();

                            Set rrSet = (Set)entry.getValue();
                            String rr = "\tRefresh rates: ";
                            Iterator rrIt = rrSet.iterator();

                            rr += (String) rrIt.next();
                            while(rrIt.hasNext())
                            {
                                rr += ", " + (String) rrIt.next();
                            }

                            Log.logInfo(" " + (String) entry.getKey() + rr);
                        }


                    }
                    else
                        Log.logInfo("\nSupported Graphics Modes : null");

                } catch (Exception e)
                {
                    DebugLog.warnWithException( "Problems while capturing the system infos.", e);
                }
            }

            //Set local config init values and override defaults
            String[] titleDefaults = new String[] { "currentPlayer", "", "players", "", "username", "Guest", "password", 
                "", "loginServerName", "localhost", "loginServerPort", "5200", "debugFile", "logs/debug.log", "textureQuality", "2", "particleDensity", "1", "renderSound", "true", "renderVideo", "false", "renderMusic", "false", "musicVolume", "0.5", "soundFxVolume", "0.975", "windowWidth", "800", "windowHeight", "600", "uiLanguage", "", "", "user", "ircPassword", "password", "fullscreen", "true", "interpolation", "true", "textureScale", "1", "soundSystem", "directx", "speakerConfig", "4", "videoSystem", "quicktime", "musicSystem", "quicktime", "showNick", "true", "invertMouse", "false", "invertMouseButtons", "false", "worldName", "", "mouseSpeed", "0.4", "showTipOnStartup", "false", "useTextureDepth", "32", "enableParentalControlPassword", "false", "enableTextureCompression", "false", "enableMipmapCompression", "false", "parentalControlPassword", "", "enableLanguageFiltering", "true", "enableChat", "true", "enableCombat", "true", "disableHostServer", "true", "useGraphicsAPI", "opengl", "enableMultitexture", "true", "crosshair", "circle.png", "enableMirroring", "false", "clientUDPPort", "5700", "metaworld", "", "autocreatePlayerName", "", "autocreatePlayerSkin", "", "autoSwitchWeapon", "true", "enableNormals", "false" };
            properties = PropertiesManager.addNamespace("client", "Arborlight" + File.separator + clientFolderName + File.separator + "browser.cfg", titleDefaults);

            if (!System.getProperty("os.name").toLowerCase().startsWith("mac"))
                properties.loadPackageProperties("client", "lib" + File.separator + "package.cfg");
            else
                properties.loadPackageProperties("client", System.getProperty("libraryFolder") + File.separator + "package.cfg");

            //Check for direct world server connect properties
            if (PropertiesManager.getBooleanProperty("client", "_skipLoginServer"))
            {
                if (PropertiesManager.getStringProperty("client", "_worldServerName") == null
                    || PropertiesManager.getStringProperty("client", "_worldServerPort") == null)
                    DebugLog.fatal("\"_worldServerName\" and \"_worldServerPort\" MUST also be specified \nwhen \"_skipLoginServer\" is used.  Aborting...");
            }

            new Utility();
            //Set world clock up for timing to use
            TimeKeeper.init();
            TimeKeeper.setTimeSource(worldClock);

            //Other pools
            entityCache = new EntityEventFactory(500);
            packetPool = new PacketFactory(600);

            ensurePlayerDirectory();



            clientPort = 0x100;
            clientEID = Integer.parseInt(PropertiesManager.getStringProperty("client", "_clientID", Integer.toString(Entity.createGUID())));
            DebugLog.debugPrint("MuseClientServer: clientID : " + clientEID);

            //Check for API override, from input params
            if (graphicsApi == null)
            {
                String configApi = PropertiesManager.getStringProperty("client", "useGraphicsAPI").toUpperCase();

                if (configApi.equals("OPENGL"))
                    graphicsApi = "OpenGL";
                else if (configApi.equals(""))
                    graphicsApi = "";
                else if (configApi.equals(""))
                    graphicsApi = "";
                else if (configApi.equals(""))
                    graphicsApi = "";
                else
                {
                    DebugLog.warn("MuseClientServer: Unknown Graphics API requested.  Defaulting to OpenGL");
                    graphicsApi = "OpenGL";
                }
            }


            //Set fullscreen from arguments
            if (fullscreenArg != null)
            {
                Boolean fs = new Boolean(fullscreenArg);
                PropertiesManager.setProperty("client", "fullscreen", fs.toString());
            }


            /** Read debug mode from the configuration **/
            debugMode = PropertiesManager.getBooleanProperty("client", "_debugMode");

            RenderApi.enabled = PropertiesManager.getBooleanProperty("client", "enableNormals");

            /** Set IRC debug output from the configuration **/
            setIrcDebug(PropertiesManager.getBooleanProperty("client", "_ircDebug"));

            if (debugMode)
                DebugLog.debugPrint("MuseClientServer: Debug mode enabled.");

            uiLanguage = PropertiesManager.getStringProperty("client", "uiLanguage");

            //config
            if(worldName==null)
                worldName = PropertiesManager.getStringProperty("client", "worldName", "Default");

            //media location from the configuration
            MediaLocation.configure(PropertiesManager.getStringProperty("client", "_mediaLocation"));
            mediaDir=MediaLocation.getMediaDir()+File.separator;

            Log.logInfo("Media location: " +mediaDir);

            /**Load Resource Broker for Auto Resource downloads**/
            if (noScanOption)
              new ResourceBroker(Entity.isStandAlone, true, clientEID, worldName, uiLanguage);
            else
                new ResourceBroker(Entity.isStandAlone, PropertiesManager.getBooleanProperty("client", "_noScan"), clientEID,  worldName, uiLanguage);

            new TextManager(fsm, worldName);

            fsm.pendTransition(ProtocolCodes.codeBox34, null);
    }

   void startupInitializeTransitionHandler2()
    {
        initializeClient();
        Log.logInfo("MuseClientServer::startupInitializeTransitionHandler() - Initialized.");
    }

/**
* Cleanup method to reset/clear fields and references
* Called by the state machine on logout
*/
 private void logoffCleanup(Object transitionData)
 {
     ClientMessage message=(ClientMessage)transitionData;
     Log.logInfo("MuseClientServer.logoffCleanup() - Resetting Fields.");
     serverTcpHandler = null;
     if(standAloneServer!=null)
     {
        standAloneServer.serverShutdown();
        DebugLog.debugPrint("MuseClientServer.logoffCleanup() - Resetting Fields.");
        standAloneServer=null;
     }

     packetPool.reinitialize();
     entityCache.reset();

     Log.logInfo("MuseClientServer.logoffCleanup() - Setting next state.");

     switch(message.getType())
     {
         case 1:
                 ResourceBroker.getInstance().resetQueue(false);
                 Log.logInfo("MuseClientServer.logoffCleanup() - invoking screen change.");
                 fsm.pendTransition(ProtocolCodes.codeBox117,transitionData);
         break;
         case 2:
                 ResourceBroker.getInstance().resetQueue(true);
                 Log.logInfo("MuseClientServer.logoffCleanup() - invoking app exit.");
                 fsm.pendTransition(ProtocolCodes.codeBox118,transitionData);
         break;
         default:
         break;
     }
     Log.logInfo("MuseClientServer.logoffCleanup() - Notifying script listeners.");
     scriptHost.logoffScripts();
     System.gc();
 }

    /***
     * Stops the world and generic script sets
     */
    public void stopScriptSets()
    {
        scriptManager.stopSet(worldName);
        scriptManager.stopSet("generic");
        scriptManager.unreferenceSet(worldName);
    }


/******Pre exit, saves the configuration, writes the exit status and exits********/
private void handleExit(Object transitionData)
{
    int exitStatus;

    switch(patchState)
    {
        case 1:
        case 21:
        exitStatus=5;
        break;
        case 14:
        if(patchMode)
            exitStatus=2;
        else
            exitStatus=4;
        break;
        default:
        exitStatus=2;
        break;
    }

     if (patchPending)
         exitStatus=5;

     Log.logInfo("Exiting...");
     /**Save all changes to config**/
    DebugLog.debugPrint("MuseClientServer: (exit) Saving client properties");

    saveClientProperties();

    /**Close text log file if open **/
    if (fileLogging)
    {
        try
        {
            logWriter.close();
            logFile = null;
        }
        catch (IOException ioE)
        {
            DebugLog.warnWithException("Error closing text logging file", ioE);
        }
    }
    DebugLog.debugPrint("MuseClientServer: (exit) Closing all players");

    if(controller.getRenderSettings()!=null)
        controller.getRenderSettings().closeAllSessions();

    DebugLog.debugPrint("MuseClientServer: (exit) Asking controller to exit game");

    controller.closeAllWindows();

    DebugLog.debugPrint("MuseClientServer: (exit) Set exit status");

    processStatus.writeStatus(exitStatus);

    //run restart program
    if(restartOnExit)
    {
        DebugLog.debugPrint("MuseClientServer: Starting program " + restartCommand + " ... ");

        try
        {
            Thread.sleep(2000);
            Runtime.getRuntime().exec(restartCommand, null, new File(restartDir));
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("Exception while starting " + restartCommand, e);
        }
    }

    DebugLog.debugPrint("MuseClientServer: (exit) System.exit");

    if(transitionData!=null)
        System.exit(((ClientMessage)transitionData).getCode());
    else
    {
        DebugLog.debugPrint("MuseClientServer - transitionData is null!");
        System.exit(0);
    }
}


  public void handleStateTransition(Short newState, Short oldState, Object transitionData)
   {
       switch (newState.intValue())
       {
           case 33:
                initializeClientStartup();
           break;
           case 35:
                startupInitializeTransitionHandler2();
           break;

           case 81:
           break;

           case 82:
                if(!testClient)
                    fsm.pendTransition(ProtocolCodes.codeBox83,null);
                else
                    fsm.pendTransition(ProtocolCodes.codeBox85,null);
           break;

          case 85:
               controller.showLoadingText(buildConnectCommand());
          break;

          case 87:
               dumpFsm();
               fsm.pendTransition(ProtocolCodes.codeBox88,null);
          break;

          case 114:
               if(serverTcpHandler!=null)
               {
                   Log.logInfo ("MuseClientServer.handleStateTransition() - Shutting down network connections.");
                   serverTcpHandler.terminateConnection();
               }

               if(serverUdpHandler != null)
               {
                   Log.logInfo("MuseClientServer.handleStateTransition() - Shutting down udp network connections.");
                   serverUdpHandler.close();
                   serverUdpHandler=null;
               }

               if(standAloneHandler!=null)
               {
                   Log.logInfo("MuseClientServer.handleStateTransition() - Shutting down stand alone network connections.");
                   standAloneHandler.terminateNetworkConnection();
               }

               fsm.pendTransition(ProtocolCodes.codeBox115,transitionData);
          break;

          case 115:
               if(localeData!=null)
               {
                   Log.logInfo ("MuseClientServer.handleStateTransiiton() - Unloading Locale.");
                   unloadLocale();
               }

               fsm.pendTransition(ProtocolCodes.codeBox116,transitionData);
          break;
          case 116:
               logoffCleanup(transitionData);
          break;
          case 118:
               handleExit(transitionData);
          break;
          default:
               Log.logInfo ("MuseClientServer.handleTransitions(): transition occured that handler was unprepared for: oldState="+fsm.getStateName(oldState)+" to newState="+fsm.getStateName(newState));
          break;
       }
   }


    public void processStack()
    {
        cduHandler.processStack();
    }
}
