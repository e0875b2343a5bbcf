/*
 * Boots a world server as an entity and serves one locale at a time to connected clients. The
 * constructor reads the namespace properties and command-line options, then builds the pieces in a
 * fixed order: logging, media lookups, storage (SQL or file based), command processors, the CDU
 * handler and dispatcher threads, the locale, the logon worker, the network handlers, IRC,
 * scripts, and finally an optional wait for a login-server ack. loadLocale swaps the active locale
 * and moves any connected players into it with LOAD_LOCALE control packets. loadResource returns
 * media bytes, gzip-compressed locale data and per-cell data, using the compressedCells cache that
 * loadLocale resizes. serverShutdown releases the same pieces roughly in reverse.
 */
package muse.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import muse.client.ClientMessage;
import muse.client.MuseClientServer;
import muse.client.protocol.ProtocolCodes;
import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleBody;
import muse.entity.LocaleMind;
import muse.entity.NPCMind;
import muse.entity.PlayerBody;
import muse.entity.PlayerMind;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.SystemInterface;
import muse.entity.WorldEventManager;
import muse.texture.RenderApi;
import muse.jni.utility.Utility;
import muse.locale.LocaleData;
import muse.locale.WorldEntryInfo;
import muse.net.CDUConnect;
import muse.net.CDUConstants;
import muse.net.CDUControl;
import muse.net.CDUEntity;
import muse.net.StandAloneNetworkable;
import muse.util.PropertiesManager;
import muse.util.EntityTable;
import muse.util.VersionTag;
import muse.util.FileLookup;
import muse.util.FileNameFilter;
import muse.util.Instantiator;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.StateMachine;
import muse.util.TimeKeeper;
import muse.util.character.ContactPoint;
import muse.util.character.SkinManager;
import muse.util.pool.DatagramPool;
import muse.util.pool.PacketFactory;
import muse.util.script.ScriptManager;

/** World server entity: loads a locale and serves it to connected clients. */
public class MuseServer extends Entity
implements muse.client.ClientCallbacks {

	private static final String buildKey = "749373212267";
	/**
	 * Version sent in the CDUConnect packet built by saLoginClient and printed in the startup
	 * banner and log.
	 */
	static final VersionTag serverVersion = new VersionTag("worldServer", "2.5.0");
	
	/** Values for the dbType variable */
	public static final int DB_NONE = 0;
	/**
	 * The constructor picks one of these only when hasDB is true, from a lower-cased substring
	 * match on the JDBC driver class name.
	 */
	public static final int DB_GENERIC = 1;
	public static final int DB_SYBASE = 2;
	public static final int DB_POSTGRESQL = 3;
		
	private String worldName; // the world we are hosting
	/**
	 * Stays DB_NONE unless the database is enabled and the driver class loads; a failed driver
	 * load exits the process before this is changed.
	 */
	int dbType = DB_NONE;
	
	/**
	 * Static, so shared by every instance: either the ServerClassLoader that loaded this class or
	 * a new one, and in the latter case getResourceStream reads resources through it. loadLocale
	 * tells it which world's scripts to use.
	 */
	private static ServerClassLoader classLoader;
	/**
	 * Runs on cduHandlerThread and is given clientCDUDispatcher as its sender right after both
	 * threads start; serverShutdown unloads it and clears it.
	 */
	public ServerCduHandler oCDUHandler;
	Thread cduHandlerThread;
	/**
	 * Null until setEventListener is called; notifyEvent and notifyEntityEvent do nothing while it
	 * is null.
	 */
	private LoginServerLink eventListener;
	
	/**
	 * Read from the "EID" property (default 256); reported to the login server by fillServerInfo
	 * and used as the server side of the standalone CDUConnect.
	 */
	public int serverEID; // this server's entity ID
	
	/**
	 * Reassigned by loadLocale; loadResource uses it to pick the lightmap folder for textures
	 * whose names start with "lm".
	 */
	private int localeID; // currently hosting localeID
	private NetTCPHandler tcpHandler;
	Thread tcpThread;
	protected NetUDPHandler udpHandler;
	Thread udpThread;
	/**
	 * Receives logons through dispatchConnect and runs them on localeThread; serverShutdown asks
	 * it to stop.
	 */
	private ClientLogonWorker localeLoader;
	Thread localeThread;
	public CduDispatcher clientCDUDispatcher;
	Thread cduDispatchThread;
	/**
	 * Static; created near the end of the constructor with the ecommerce manager, which is null
	 * when ecommerce is disabled, and cleared by serverShutdown.
	 */
	public static muse.server.nlp.NlpProcessor theNLP;
	private DaemonMaster daemonMaster;
	
    /**
     * Replaced by a new SessionContext in the constructor before it is installed as the TimeKeeper
     * time source, so this first instance is never the one TimeKeeper uses.
     */
    muse.server.worldtime.SessionContext worldTime = new muse.server.worldtime.SessionContext(true);
    /**
     * Created only when not standalone; every use in this class is guarded by the same check.
     */
    CentralTimer localeSync;
	
	// packet pool for datagrams
	public static DatagramPool datagramPacketFactory = new DatagramPool();
	
	public final static byte serverMajorVer = 0;
	public final static byte serverMinorVer = 2;
	public final static byte serverMicroVer = 7;
	/**
	 * Evaluates to "0.2.7" from the three byte fields above.
	 */
	public final static String SERVER_VERSION = "" + serverMajorVer + "." +
		serverMinorVer + "." + serverMicroVer;
	/**
	 * Parsed from "minimumClientVersion" (default 1.9.7); sent as codeVersion in the standalone
	 * CDUConnect.
	 */
	public final VersionTag minClientVersion;

	/**
	 * The local host address packed by calcIP; also used as the IRC server IP when the configured
	 * IRC host does not resolve.
	 */
	public static int museServerIP;
	public static String IrcServerHostname;
	public static int    IrcServerIP; 
	/**
	 * The constructor resets this to true and clears it only when hasIRC is true; the -noirc
	 * option forces hasIRC to false first.
	 */
	public static boolean noIRC = true;	//set to true if you dont want IRC connections
	
	/**
	 * Set by -noent; doLoadLocaleInitialEntitys returns its inverse.
	 */
	boolean noEntities = false;
	
	static int defaultTileSize = 48;
	
	/** The maximum number of players this server can support at a time */
	int maxPlayers;
	
	Date lastUpdate = new Date(0);
	SystemInterface systemInterface; // an API to the entitys of the world
	private EntityRegistrar cduEntityHandler;
	private CoreCommands coreCommands; // global commands for the entity classes of this world
	private AdminCommands commandProcessor;  // admin commands
	private SkinManager skinManager; // our skins loaded for the current locale
	/**
	 * Looked up by fully qualified class name in getClassLoader2; a name never stored yields null.
	 */
	private Hashtable classLoaders;
	ShaderManager shaderManager;
	private muse.server.catalog.EcommerceServer ecommManager;
	private boolean ecommerceEnabled;
	
	private CombatManager combatManager;
	
	// pool sizes for objects
	private int largePoolSize;
	/**
	 * The three pool sizes are fixed at 1000, 4000 and 8000 in the constructor and handed to
	 * PacketFactory only when not standalone.
	 */
	private int mediumPoolSize;
	private int smallPoolSize;
	
	private static final int defaultFlags = 0;
	
	private Locale locale; // the locale I'm serving right now
	private LocaleMind activeLocale; // my LocaleMind
	private LocaleData localeData;
	
	// these hashtables are used for language strings
	private Hashtable langStrings;
	/**
	 * Maps the same language codes to the java.util.Locale used to format words and numbers.
	 */
	private Hashtable langLocales;
	
	// arguments handed to MessageFormat
	private Object[] formatArgs = new Object[5];
	
	private PropertiesManager properties;
	public final String NAMESPACE = "worldServer";
	
	/**
	 * Relative path, joined with dataDir to configure logging and passed to PropertiesManager
	 * under the data folder name.
	 */
	private static String worldConfigPath = "server/world.cfg";
	
	boolean dbEnabled;
	/**
	 * SqlEntityIO when the database is enabled, otherwise FileEntityIO for the world name;
	 * loadLocale reads the locale entity through it.
	 */
	public EntityStore entityIO; // objects doing save/load of the entitys of the world
	
	/**
	 * Chooses between the class loader and the file system in getResourceStream; set to true only
	 * when this class was not loaded by a ServerClassLoader.
	 */
	private static boolean useClassLoaderResources = false;
	
	private InetAddress localAddress;
	
    /**
     * Static media root ending with a file separator; skinsPath, texturePath and resolveMediaFile
     * all build on it.
     */
    private static String mediaPath;
    private static String skinsPath;
    private FileLookup skinLoader;
    private FileNameFilter skinFilter;
    private static String texturePath;
    private FileLookup textureLoader;
    private FileNameFilter textureFilter;
	
	private String dataDir;
	/**
	 * Set by -db; openConnection uses it instead of the dbDatabase property when present.
	 */
	private String dbNameOverride;
	private IrcBot ircBot;
	private HostsAccess packetBufferPool;
	Object cduLock = new Object();
	
	/**
	 * Starts with room for 20 names and grows by 10; duplicates are allowed and unregisterName
	 * removes only the first match.
	 */
	private Vector registeredNames = new Vector(20, 10);
	
	Object ackLock = new Object();
	
	// compressed cell data, one entry per cell
	private byte[][] compressedCells;
	
	/**
	 * Defaults to true; the constructor replaces it with the "_netLODDisabled" property, using the
	 * current value as the fallback.
	 */
	private static boolean netLODDisabled = true;
	
	/**
	 * Read from properties before parseArgs runs, so -startRS can still turn this on afterwards.
	 */
	private static boolean startResourceServer = false;
	private static boolean startLoginServer = false;
	private muse.server.login.LoginManager loginServer;
	
	/**
	 * These three are set only by command-line options and reported to the login server by
	 * fillServerInfo.
	 */
	private String gameName = "";
	private boolean gamePrivate = false;
	private String gamePassword = "";
	ServerScriptController serverScriptController = new ServerScriptController();
	ScriptManager scriptManager = new ScriptManager();
	

	StandAloneNetworkable standAloneInterface = null;
	
	private muse.renderer.Renderer3 renderer = null;

	/**
	 * Accumulates in standalone mode: the constructor steps add 0.21 in all and loadLocale adds
	 * 0.08, so the bar reaches about 0.29 by the time the server is ready.
	 */
	private float progress = 0.0f;
	/**
	 * One-element params array passed to updateUIprogress; its single message is overwritten at
	 * each step.
	 */
	private String[] progressMessage = new String[1];
	
	private ClientConnection standaloneClient;
    private Vector localeListeners = new Vector(10);
    
    /**
     * Scratch arrays reused for each player in loadLocale, so their values are overwritten on the
     * next pass of the loop.
     */
    private float[] tempPos = new float[3];
    private float[] tempRotation = new float[3];
	
	/**
	 * Set from another thread through setAckReceived; the end of the constructor polls it while
	 * waiting for the login manager.
	 */
	private boolean ackReceived = false;
    private int ackWaitCount = 0;
    /**
     * With the 500 ms sleep in the constructor, 30 checks give a wait of about 15 seconds.
     */
    private final int maxAckWaits = 30;
    /**
     * May be null; getFSM and getSI both return null in that case.
     */
    private MuseClientServer clientServer = null;

    /**
     * Constructor
     * @param eid the entity ID for the server
     * @param args arguments for the server
     * @param skinManager the skin manager for the server
     * @param userInterface the user interface for the server
     * @param clientServer the client side that hosts this server, may be null
     */
    public MuseServer(int eid, String[] args, SkinManager skinManager, muse.renderer.Renderer3 userInterface, MuseClientServer clientServer){
        super(eid);

        this.renderer = userInterface;
        this.clientServer = clientServer;

        if (!isStandAlone) {            
            RenderApi.setApi(64);
        }        
		// The data folder sits under the user's home directory; the logging configuration is read
		// from here.
		this.dataDir = new String(System.getProperty("user.home")+File.separator+"Trimorph");
                
		// set up entity names and load defaults from properties file
        String[] propertyDefaults = {
        		"clientTCPPort", "5250",
				"clientTCPPortRange", "16",
				"clientUDPPort", "0",
				"clientUDPPortRange", "16",
        		"debugFile", "logs/serverdbg.log",
        		"EID", "256",
        		"enableCombat", "false",
        		"locale", "2001",
        		"ircServer", "127.0.0.1",
        		"hasDB", "false", 
        		"hasIRC", "false", 
            	"IRCBotNick", "xDream",
            	"IRCBotUser", "user",
            	"IRCBotPassword", "password",
            	"IRCBotIdentifyString", "",
            	"IRCReconnectDelay", "30",

				"dbDriverClass", "org.postgresql.Driver",
				"dbConnect", "jdbc:postgresql",
				"dbHostname", "localhost",
				"dbUser", "postgres",
				"dbPassword", "postgres",
				"dbDatabase", "musedb",

				"maxPlayers", "64",
				"enableEcommerce", "false",
				"loginServerIP", "127.0.0.1",
				"loginServerPort", "5500",
				"startResourceServer", "false",
				"startLoginServer", "false", 
				"uiLanguages", "en;fr",
				"worldName", "Default", 
				"minimumClientVersion","1.9.7",
				"adminPort", "5600",
				"adminPortRange", "16",
				"enableAI", "true",
				"metaworld", ""
		};
        
		this.properties = PropertiesManager.addNamespace(NAMESPACE,
				"Trimorph/" + worldConfigPath, propertyDefaults);
		// Built before logging is configured, so a bad version string fails before any startup
		// lines are written.
		minClientVersion  = new VersionTag (
				"browser", properties.getStringProperty(NAMESPACE, "minimumClientVersion"),
				"Minimum Client Version Accepted");
		
		// In standalone mode neither logging setup runs; otherwise the metaworld value decides
		// whether DebugLog is configured from the namespace properties or loaded from the config
		// file.
		if (!isStandAlone) {
			Log.configure(dataDir + File.separator + worldConfigPath, "server");
			String metaworld = properties.getStringProperty(NAMESPACE, "metaworld");
			if (metaworld != null && metaworld.equals("minigolf")) {
				muse.util.DebugLog.configure(properties.getProperties(NAMESPACE, this));
			} else {
				muse.util.DebugLog.loadConfig(dataDir + File.separator + worldConfigPath);
			}
		}

		muse.util.DebugLog.debugPrint("************************************************");
		muse.util.DebugLog.debugPrint("**** Starting Muse Server version "+serverVersion.getVersionString()+" ... ****");
		muse.util.DebugLog.debugPrint("************************************************");
		
		Log.logInfo("Started (version "+serverVersion.getVersionString() + ")");		
		Log.logInfo("Minimum client version: " + minClientVersion.getVersionString());		
		
		// init progress
		if (isStandAlone) {
			progress += 0.01f;
			progressMessage[0] = "Starting server";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}
		
		new Utility();
		
		System.out.println("MuseServer: server class loader: " + getClass().getClassLoader());
		// Reuse the loader that loaded this class when it is already a ServerClassLoader;
		// otherwise create one and read resources through it.
		if (getClass().getClassLoader() instanceof ServerClassLoader) {
			
			classLoader = (ServerClassLoader)getClass().getClassLoader();
			
		} else {
			
			classLoader = new ServerClassLoader(true);
			useClassLoaderResources = true;
			
		}
		
		// Read before parseArgs, so -startRS on the command line can override the property;
		// startLoginServer has no such option.
		startLoginServer = properties.getBooleanProperty(NAMESPACE, "startLoginServer");
		startResourceServer = properties.getBooleanProperty(NAMESPACE, "startResourceServer");
		
		// Must run after the namespace exists, since options write properties, and before hasDB,
		// hasIRC, locale and worldName are read below.
		parseArgs(args);
		
		if (startLoginServer) {
			loginServer = new muse.server.login.LoginManager(false);
		}
		// The loop waits on this object for up to 2 s at a time and rechecks isReady; it has no
		// overall time limit, so startup stays here until the patch server reports it has started.
		if (startResourceServer) {
			
			muse.util.DebugLog.debugPrint("MuseServer<init>: starting a Resource Server...");
			ResourceServerThread resourceThread = new ResourceServerThread(this);
			resourceThread.start();

			// wait until the resource server is started:
			while (!resourceThread.isReady()) {
				try {
					muse.util.DebugLog.debugPrint("MuseServer<init>: waiting for ResourceServer to initialize...");
					synchronized (this) {
						wait(2000); // wait for 2s
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		}


		// Without _mediaLocation (and -Dmedia) MediaLocation uses muse/media, else media/prod.
		String mediaLocation = properties.getStringProperty(NAMESPACE, "_mediaLocation");
		// Must run before MediaLocation.getMediaDir is read for mediaPath below.
		if (mediaLocation != null) {
			MediaLocation.configure(mediaLocation);
		}

		// the skinmanager enables access to the various world / locale skins aka bodyparts
		if (skinManager == null) {
			// A null skinManager argument means this server builds its own from a new
			// ResourceBroker; otherwise the caller's manager is shared.
			this.skinManager = new SkinManager(new muse.client.ResourceBroker(true, true, 0, "", ""));
		}else{
			this.skinManager = skinManager;
		}

		// class loaders by class name
		classLoaders = new Hashtable(100);
		
		// initialize language strings
		loadLanguageStrings();
		
		// Sets the name from worldName, which -wn may have replaced; FileEntityIO and the script
		// sets are later keyed by this name.
		setEntityName(properties.getStringProperty(NAMESPACE, "worldName"));
	    
	    // Initialize the TimeKeeper: 
	    worldTime = new muse.server.worldtime.SessionContext(true);
	    TimeKeeper.init();
	    TimeKeeper.setTimeSource(worldTime);
		
		if (isStandAlone) {
			progress += 0.01f;
			progressMessage[0] = "Initializing media";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}

		// Set the following variables:
		mediaPath = MediaLocation.getMediaDir() + File.separator;
		muse.util.DebugLog.debugPrint("MuseServer: Media location: " + mediaPath);
        // Skins and textures are looked up under subfolders of the media root; the two FileLookup
        // trees are indexed here and searched by loadResource.
        skinsPath = mediaPath + "skins" + File.separator;
        texturePath = mediaPath + "texture" + File.separator;

        skinFilter = new FileNameFilter ();
    	// Only .dma files are indexed as skins, with case-insensitive suffix matching, so ".DMA"
    	// matches too.
    	skinFilter.addSuffix(".dma");
    	skinFilter.setCaseSensitive(false);
        skinLoader = new FileLookup ();
        skinLoader.addTree(skinsPath, skinFilter);

        textureFilter = new FileNameFilter ();
        String[] imageSuffixes = new String[] {
            ".jpg", 
            ".png", 
        };
        // Textures are limited to .jpg and .png files, also matched without regard to case.
        textureFilter.setSuffixes(imageSuffixes);
        textureFilter.setCaseSensitive(false);
        textureLoader = new FileLookup ();
        textureLoader.addTree(texturePath, textureFilter);
        
		if (isStandAlone) {
			progress += 0.02f;
			progressMessage[0] = "Initializing factories";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}


		ecommerceEnabled = properties.getBooleanProperty(NAMESPACE, "enableEcommerce");
		Log.logInfo("Ecommerce is enabled: " + ecommerceEnabled);
		
		try {
			// Falls back to the loopback address when the local host name does not resolve.
			localAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException ex) {
			muse.util.DebugLog.debugTrace(this, "MuseServer", ex, "Setting to 127.0.0.1");
			try {
				localAddress = InetAddress.getByName("127.0.0.1");
			} catch (UnknownHostException ex2) {
				muse.util.DebugLog.debugTrace(this, "MuseServer", ex2, "Error with getByName");
			}
		}
		museServerIP = calcIP(localAddress);

		serverEID = properties.getIntProperty(NAMESPACE, "EID");
		muse.util.DebugLog.debugPrint("SERVER EID: " + serverEID);
		
		maxPlayers = properties.getIntProperty(NAMESPACE, "maxPlayers");
		muse.util.DebugLog.debugPrint("MuseServer: The maximum number of allowed players is: " + maxPlayers);
		
		smallPoolSize = 1000;
		mediumPoolSize = 4000;
		largePoolSize = 8000;
		
		// The event and packet pools are created only for a non-standalone server.
		if (!isStandAlone) {		
			// init object factory // this will setup all different kinds of packets for recycleing
			new muse.util.pool.EntityEventFactory(2000);
			new muse.util.pool.PacketFactory(smallPoolSize, mediumPoolSize, largePoolSize); 
		}
		dbEnabled = false;
		if (properties.getBooleanProperty(NAMESPACE, "hasDB") == true) {
			dbEnabled = true;
		}

		// Check to see if we do NOT want an IRC bot (e.g. IRC server down)
		noIRC = true;
		// The delay is configured in seconds and stored in milliseconds: the default 30 becomes
		// 30000 for both NPC minds and the IRC bot.
		if (properties.getBooleanProperty(NAMESPACE, "hasIRC") == true) {
			noIRC = false;
			
			int reconnectDelay = properties.getIntProperty(NAMESPACE, "IRCReconnectDelay") * 1000;
			NPCMind.RECONNECT_DELAY = reconnectDelay;
			IrcBot.reconnectDelay = reconnectDelay;	
		}
		
		defaultTileSize = 48;
		
		// Any exception here ends the process with status 1.
		try {
			systemInterface = SystemInterface.getInstance();
			ContactPoint.systemInterface = systemInterface;
		} catch (Exception se) {
			muse.util.DebugLog.debugObjectMessage(this, "MuseServer", "We don't have exclusive access to SystemInterface.  Exiting...");
			System.exit(1);
		}
		
		if (dbEnabled) {
			try {
				String driverClass = properties.getStringProperty(NAMESPACE, "dbDriverClass");
				Class.forName(driverClass);
				
				// Lower-casing makes the match case-insensitive, and the first branch that matches
				// wins; any other driver class gives DB_GENERIC.
				if (driverClass.toLowerCase().indexOf("sybase") != -1) {
					dbType = DB_SYBASE;
				} else if (driverClass.toLowerCase().indexOf("postgres") != -1) {
					dbType = DB_POSTGRESQL;
				} else {
					dbType = DB_GENERIC;
				}
			} catch (ClassNotFoundException e) {
				muse.util.DebugLog.fatalWithException("Can't load the JDBC driver. Exiting...", e);
				System.exit(1);
			}
			entityIO = new SqlEntityIO(this);
		} else {
			entityIO = new FileEntityIO(getEntityName(), this, systemInterface, true);
		}
		
		coreCommands = new CoreCommands(this, entityIO, systemInterface);
		// If the configured IRC host cannot be resolved, the host name and IP fall back to this
		// server's own address.
		if (!noIRC) {
			try {
				IrcServerHostname = properties.getStringProperty(NAMESPACE, "ircServer");			
				IrcServerIP  = calcIP(InetAddress.getByName(properties.getStringProperty(NAMESPACE, "ircServer")));
			} catch(Exception e) {
				muse.util.DebugLog.debugTrace(this, "MuseServer", e, "Setting IRC server to muse server.");
				IrcServerHostname = localAddress.getHostName();
				IrcServerIP = museServerIP;				 
			}
		} else {
			IrcServerHostname = new String("");
		}
		
		muse.util.DebugLog.debugPrint("IRC Server IP is: "+IrcServerIP+":"+IrcServerHostname+":");

		// Only a database-backed server creates the registrar, so handleEntity needs dbEnabled.
		if (dbEnabled) {
			cduEntityHandler = new EntityRegistrar(this);
		}
		
		if (!isStandAlone) {
			localeSync = new CentralTimer();
		}
		packetBufferPool = new HostsAccess();
		
		// The current value, true by default, is the fallback when "_netLODDisabled" is not set.
		netLODDisabled = properties.getBooleanProperty(NAMESPACE, "_netLODDisabled", netLODDisabled);

		// AdminCommands must exist before the CDU handler, which is built with it.
		commandProcessor = new AdminCommands(this, systemInterface, coreCommands);
		
		// this class does CDU packet workings for us
		oCDUHandler = new ServerCduHandler(this, commandProcessor);
		cduHandlerThread = new Thread(oCDUHandler);
		cduHandlerThread.start();
		
		// this class dispatches packets to the clients
		clientCDUDispatcher = new CduDispatcher();
		cduDispatchThread = new Thread(clientCDUDispatcher);
		cduDispatchThread.start();
		
		// The dispatcher thread is already running when the handler gets it as its client sender.
		oCDUHandler.setClientSender(clientCDUDispatcher);
		
		if (ecommerceEnabled) {
			ecommManager = new muse.server.catalog.EcommerceServer (this, systemInterface);
		}
		
		if (isStandAlone) {
			progress += 0.01f;
			progressMessage[0] = "Initializing combat manager";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}

		// The class name is built from the metaworld property: a metaworld of "demo" gives
		// "media.prod.demo.combat.ServerCombatManager", created through a constructor taking the
		// runtime classes of this server and the system interface.
		if (properties.getBooleanProperty(NAMESPACE, "enableCombat", false)) {
			// Gather the metaworld's name:
			PropertiesManager.getPropertiesManager();
			String metaworld = properties.getStringProperty(NAMESPACE, "metaworld");
			String className = "media.prod." + metaworld + ".combat.ServerCombatManager";
    		Class[] paramTypes = {this.getClass(), systemInterface.getClass()};
    		Object[] params = {this, systemInterface};

    		Object temp = Instantiator.create(className, paramTypes, params);
    		combatManager = (CombatManager) temp;
		}
		
		theNLP = new muse.server.nlp.NlpProcessor (this, ecommManager, systemInterface, worldTime);
		
		if (isStandAlone) {
			progress += 0.13f;
			progressMessage[0] = "Loading locale";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}
		// A locale that fails to load ends the process with status -1.
		localeID = properties.getIntProperty(NAMESPACE, "locale");
		if (!loadLocale(localeID, getEntityName())) {
			muse.util.DebugLog.fatal("MuseServer[]: Unable to load localeID: " + localeID);
			System.exit(-1);
		}
		
		if (isStandAlone) {
			progress += 0.01f;
			progressMessage[0] = "Initializing locale";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}
		
		// dispatches a client back into the static world:
		localeLoader = new ClientLogonWorker(this);
		localeThread = new Thread(localeLoader);
		localeThread.start();
		
		// UDP is optional: a port of 0 disables it
		int udpPort = properties.getIntProperty(NAMESPACE, "clientUDPPort");
		int udpPortRange = properties.getIntProperty(NAMESPACE, "clientUDPPortRange");
		// A UDP port of 0 skips the handler, and fillServerInfo then reports UDP port 0.
		if (udpPort != 0) {
			// create UDP handler
			muse.util.DebugLog.debugPrint("MuseServer: Starting NetUDPHandler...");
			udpHandler = new NetUDPHandler(this, udpPort, udpPortRange, packetBufferPool);
			udpThread = new Thread(udpHandler);
			udpThread.start();
		}

		muse.util.DebugLog.debugPrint("MuseServer: Starting NetTCPHandler...");
		// create TCP handler
		int tcpPort = properties.getIntProperty(NAMESPACE, "clientTCPPort");
		int tcpPortRange = properties.getIntProperty(NAMESPACE, "clientTCPPortRange");
		// A standalone server has no TCP handler, so fillServerInfo reports port 0 for it.
		if (!isStandAlone) {
			tcpHandler = new NetTCPHandler(this, tcpPort, tcpPortRange, packetBufferPool);
			tcpThread = new Thread(tcpHandler);
			tcpThread.start();
		}

		// if we are not in 'noIRC' mode, then try and start the IrcBot.
		if (!noIRC) {
			// IRC needs the locale's channel name; a null or empty name ends the process through
			// logFatalAndExit.
			if (localeData.channelName == null || localeData.channelName.length() == 0) {
	    		Log.logFatalAndExit("The locale does not have a default IRC channel set.  The NPCs and the IRC bot will not be able to connect.  Please use the World Assembler to set the channel name");
	    	}
			ircBot = new IrcBot(systemInterface);
			ircBot.start(this);
		}else{
			muse.util.DebugLog.debugPrint("MuseServer: Not starting the IRC bot.");
		}
		
        if (isStandAlone) {
        	progress += 0.02f;
			progressMessage[0] = "Initializing scripts";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}
        // The generic set is initialised before the world's own set, and only then is the main
        // script started; resetScripts repeats the same order.
        scriptManager.initializeSet("generic");     
        scriptManager.initializeSet(properties.getStringProperty(NAMESPACE, "worldName"));    
        scriptManager.startMainScript();
		
		if (!isStandAlone) {
			muse.util.DebugLog.debugPrint("MuseServer: Starting DaemonMaster...");
			daemonMaster = new DaemonMaster(this, commandProcessor, localeLoader);
		}
		// The ack wait only happens when not standalone and a client server is present that does
		// not skip the login server.
		if (!isStandAlone && clientServer != null &&
		    !clientServer.isSkipLoginServer()) {
		  
			while (!ackReceived && ackWaitCount < maxAckWaits) {
				try {
					Thread.sleep(500);
					ackWaitCount += 1;
				} catch (Exception ex) {
					// doesn't matter
				}
			}
			
			// The count equals 30 only when the loop ran out without an ack; the FSM, if present,
			// is then told there was no reply.
			if (ackWaitCount == maxAckWaits) {
				Log.logWarning("MuseServer - did not receive ack packet back from login manager.");
				if (getFSM() != null) {
					ClientMessage msg = new ClientMessage(1,
							0, "LOGIN_NO_RESPONSE", null, "No reply from Login Server!");
					getFSM().pendTransition(ProtocolCodes.codeBox113, msg);
				}
			}

			// Reset so a later wait would start from zero.
			ackWaitCount = 0;
		}
		muse.util.DebugLog.debugPrint("MuseServer: Ready to accept clients.");
	}
	
	/**
	 * Called from outside the constructor to end the ack wait loop early.
	 */
	void setAckReceived() {
		ackReceived = true;
	}

	/**
	 * The name is trimmed before use, so "Default " is stored as "Default".
	 */
	public final void setEntityName(String name) {
		// strip off trailing white space since this name is used in creating
		// filenames
		worldName = name.trim();
	}

	public final String getEntityName() {
		return worldName;
	}

	/**
	 * Load (or reload) the given locale.
	 * 
	 * @param localeID
	 *            the entity id of the locale to load
	 * @param entityName
	 *            the name of the locale to load
	 * @return true iff the load was successful
	 */
	final boolean loadLocale(int localeID, String entityName) {
		// Captured before the rename below, so the old world's script set can be unreferenced
		// later.
		String previousName = getEntityName();
		this.localeID = localeID;
		
		// update the locale server and locale server log names
		if (entityIO instanceof FileEntityIO) {
			((FileEntityIO)entityIO).setFolder(entityName);
		}
		
		
		EntityTable pastPlayers = null;
		WorldEventManager worldEventManager = null;
		int pastID = 0;
		// Client list, world event manager and entity ID are taken from the old locale before it
		// is unloaded; with no previous locale all three stay null or 0.
		if (activeLocale != null) {
			pastPlayers = activeLocale.getClientList();
			worldEventManager = activeLocale.getWorldEventManager();
			pastID = activeLocale.getEntityID();
			
			// unlink my clientserver
			if (!isStandAlone) {
				localeSync.setLocaleTarget(null);
			}
			activeLocale.unloadLocale(true);
			
		}
		// a locale is new when there were no players to carry over
		boolean newLocale = (pastPlayers == null ? true : false);
		
		muse.util.DebugLog.debugPrint("MuseServer: Loading locale: "+entityName+":"+this.localeID);
		
		// this the world name to a set string now.
		properties.setProperty(NAMESPACE, "worldName", entityName);
		setEntityName(entityName);
		locale = (Locale) entityIO.loadEntity(localeID);
		if (isStandAlone) {
			progress += 0.05f;
			progressMessage[0] = "Loading shaders";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}
		// Returning false leaves activeLocale pointing at the previous locale, which has already
		// been unloaded.
		if (locale == null) {
			muse.util.DebugLog.warnWithException("Unable to load the Locale.  Exiting...", new Throwable());
			return false;
		}
		muse.util.DebugLog.debugPrint("MuseServer[loadLocale]: Locale loaded.");		
		activeLocale = (LocaleMind) locale;
		localeData = activeLocale.getLocaleData();
		
		// Set the server representative
		locale.setSkinManager(skinManager);
		activeLocale.setClientCDUDispatcher(clientCDUDispatcher);
		activeLocale.setEntityReader(entityIO);
		// Carries the old locale's event manager across; on a first load this passes null.
		activeLocale.setWorldEventManager(worldEventManager);
		
		activeLocale.setCoreCommands(coreCommands);
		
		// Core initialisation is given this server before the locale's own initialize runs.
		activeLocale.coreInitialize(this);
		activeLocale.initialize();
		
		if (!newLocale) {
			activeLocale.setClientList(pastPlayers);
		}
		
		// Every registered listener is told about the new locale; addLocaleChangedListener also
		// covers listeners added later.
		for (int i = 0; i < localeListeners.size(); i++) {
			
			LocaleListener curListener = (LocaleListener) localeListeners.elementAt(i);
			
			// set the locale of the listener
			curListener.setLocale2(locale);
			
		}

		if (isStandAlone) {
			progress += 0.02f;
			progressMessage[0] = "Loading scripts";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}
		
		// tell the class loader which world's scripts to use
		classLoader.setScriptName(properties.getStringProperty(NAMESPACE, "worldName"));
        					
        muse.util.DebugLog.debugPrint("MuseServer: Entity Commands loaded, locale set, skin manager set.");
        
		muse.util.DebugLog.debugPrint("MuseServer: Loading shaders...");
		// A new ShaderManager is built on every load from the metaworld and world names.
		shaderManager = new ShaderManager ();
		shaderManager.loadShaders(properties.getStringProperty(NAMESPACE, "metaworld"),
			properties.getStringProperty(NAMESPACE, "worldName"));
		muse.util.DebugLog.debugPrint("MuseServer: Loaded " + shaderManager.getShaderCount() + " shaders.");

        if (isStandAlone) {
			progress += 0.01f;
			progressMessage[0] = "Loading AI";
			updateUIprogress("LOGIN_LOADING", progressMessage, progress);
		}
    	// build each cell's shader list now that the shaders are loaded
        for (int i = 0; i < localeData.cellList.length; i++) {
        	localeData.cellList[i].buildShaderList(shaderManager);
        }
		
		// compressedCells is resized to the new cell count. All entries are null until a client
		// first asks for the cell (loadResource).
		compressedCells = new byte[localeData.cellList.length][];
		if (!isStandAlone) {
			// Only after the cells are ready is the central timer pointed at the new locale; the
			// old target was cleared before unloading.
			localeSync.setLocaleTarget(activeLocale);
		}
			
		// Start up the AI:
		if (properties.getBooleanProperty(NAMESPACE, "enableAI")) {
			muse.server.ai.AIManager.getInstance().startAI();
		}
			
		// initialize scripts
		muse.util.DebugLog.debugPrint("MuseServer[loadLocale]: initializing scripts");
		
		// The controller must be set up before the script manager is initialised with it.
		serverScriptController.setup(this, scriptManager, systemInterface, coreCommands, shaderManager);

		scriptManager.initialize(NAMESPACE, serverScriptController);
				
		// A first load also loads the generic set; a reload keeps it and drops the previous
		// world's set by its old name instead.
		if (newLocale) {
			scriptManager.loadSet("generic");
		} else {
			scriptManager.unreferenceSet(previousName);
		}
		
		// load the world's own script set
		scriptManager.loadSet(properties.getStringProperty(NAMESPACE, "worldName"));

		// set the server representative
		activeLocale.setScriptManager(scriptManager);
		activeLocale.setServerScriptController(serverScriptController);
		
		// Players move in two passes: the first collects every body ID so each LOAD_LOCALE packet
		// in the second pass can list all carried-over players.
		if (!newLocale) {

			// transition existing players to the new locale

			// backup the playerids
			Vector playerIDs = new Vector(10);
			EntityTable.EntityEnumerator e = pastPlayers.getEnumerator();		
			while (e.hasMoreElements()) {			
				ClientConnection cur = (ClientConnection)e.nextEntity();
				if (cur == null) {
					continue;
				}
				Entity body = cur.getPlayerBody();
				playerIDs.add(new Integer(body.getEntityID()));
			}
			
			// move all players to the new arena
			e = pastPlayers.getEnumerator();		
			while (e.hasMoreElements()) {			
				ClientConnection cur = (ClientConnection)e.nextEntity();
				if (cur == null) {					
					continue;
				}
				// get direct handles to the pairs
				cur.setLocaleMind(activeLocale);
				Entity mind = cur.getPlayerBody().getMind();
				if (mind.isType(1)) {
		        	// Broadcasts from the mind, and further down from the locale, stay off while
		        	// cell, position and inventory change, and are turned back on before the
		        	// packet goes out.
		        	systemInterface.setBroadcast(mind, false);
					mind._setLocale(activeLocale);
				
					muse.util.DebugLog.debugPrint("MuseServer[loadLocale]: dispatching load locale event to Player: " + mind.getEntityName());
				
					// pick a start point for this player
					LocaleMind em = activeLocale;
					// Each relocated player gets its own random entry point, so players from one
					// locale can land in different cells.
					WorldEntryInfo startInfo = em.getRandomWorldEntry(1);

					
					// populate the CDU with all the information the client
					// needs and dispatch it
					CDUControl cduLM = (CDUControl)PacketFactory.getPacket(CDUConstants.CONTROL);
					
					// The previous locale's entity ID goes in the second slot of the control
					// packet.
					cduLM.set(getEntityID(), pastID, 0, CDUControl.LOAD_LOCALE);
					cduLM.intVar1  = em.getEntityID(); // our locale entity id
					cduLM.entityName = entityName;
					cduLM.startCellName = startInfo.getCell();
					// also the index into the cellName list data (LocationInfo array) needs set
					cduLM.startCellID   = localeData.getCellID(cduLM.startCellName);
					cduLM.cellCount = localeData.cellList.length;
					// Fill me up with the players that are visible:
					localeLoader.collectVisibleEntities(null, cduLM);

					cduLM.localeBody = (LocaleBody)em.getBody();
					
					// locale data
					cduLM.localeData = localeData;

					// populate the PlayerID list
					cduLM.nPlayers = (short)playerIDs.size();
					for (int i = 0; i < cduLM.nPlayers; i++) {
						cduLM.playerEIDList[i] = ((Integer)playerIDs.elementAt(i)).intValue();
					}

					muse.util.DebugLog.debugPrint("MuseServer[loadLocale]: ******  setting player cellName to "+cduLM.startCellName+":"+cduLM.startCellID);

					// set the player brain's cell property
					Property cp;
					cp = systemInterface.getProperty(mind, "cell");
					// set the cell name before we set the entity's ID:
					cp.enableCallbacks(false);
					cp.setValue(activeLocale, cduLM.startCellName);
					systemInterface._setCellID(mind, cduLM.startCellID);
					
					// get player position and set to start position in new arena
					String avatarType = systemInterface.getPropertyString(mind, "skin"); // get the avatar type
					startInfo.getPosition(tempPos); // get the spawn point
					// raise the position by the height of the skin
					tempPos[1] += activeLocale.getSkinHeight(avatarType);
					startInfo.getRotation(tempRotation);
					// set and forget
					cduLM.setPositionRotation(tempPos, tempRotation);
					systemInterface.setPosition(mind, tempPos);
					systemInterface.setRotation(mind, tempRotation);
					
					// move the inventory items too
					int kk = 0;
					// Each inventory item gets the same cell name and cell ID as its owner and is
					// added to the locale; its cell callbacks are turned back on right after.
					for (kk = 0; kk < mind.getInventoryCount(); kk++) {
						Entity item = mind.getInventoryItem(kk);
						item._setLocale(activeLocale);
						// set the item's cellName
						cp = systemInterface.getProperty(item, "cell");
						// set the cell name before we set the entity's ID:
						cp.enableCallbacks(false);
						cp.setValue(activeLocale, cduLM.startCellName);
						systemInterface._setCellID(item, cduLM.startCellID);
						
						muse.util.DebugLog.debugPrint("MuseServer[loadLocale]: adding inventory item: " + item.getEntityName());
						systemInterface.addEntity(activeLocale, item);
						cp.enableCallbacks(true);
					}
					systemInterface.setBroadcast(activeLocale, false);
					// A standalone server adds the player's mind to the locale; otherwise it adds
					// the player's body.
					if (isStandAlone) {
						// add the player's brain
						systemInterface.addEntity(activeLocale, mind);
					} else {
						// add the player's body
						systemInterface.addEntity(activeLocale, mind.getBody());
					}
					// cp was reused for the inventory items, so the mind's cell property is
					// fetched again before its callbacks are turned back on.
					cp = systemInterface.getProperty(mind, "cell");
					cp.enableCallbacks(true);
					
					// re-enable broadcasts
                    systemInterface.setBroadcast(activeLocale, true);
                    systemInterface.setBroadcast(mind, true);
					
					// send the load event to this client
					activeLocale.dispatchClientCDU(cur, cduLM);
				}
			}
		}
		return true;
	}
	
    public void initPropertyInfo() {}
    
	public void createProperties() {

	}
    
    protected void addPropertyInfo(PropertyInfo pi, int category, int perspective,
		int locale) {
	}

	protected PropertyInfo getPropertyInfo(String name) {
		return null;
	} 

	public Enumeration getPropertyInfoList() {
		return null;
	}
	
	public NetUDPHandler getNetUDPHandler() {
		return udpHandler;
	}
	
	public LocaleData getLocaleData() {
		return localeData;
	}

	public LocaleMind getLocaleMind() {
		return activeLocale;
	}
	
	/**
	 * Only queues the logon; the ClientLogonWorker thread processes it later.
	 */
	void dispatchConnect(ClientConnection netPlayer, CDUConnect cdu) {
		localeLoader.enqueueLogon(netPlayer, cdu);
	}

	void shutdownWorld(String message) {
		if (dbEnabled) {
		}
	}

	/**
	 * The command is rebuilt as "data name" and tokenised, so data "kick" and name "bob" give the
	 * tokens "kick" and "bob" to AdminCommands.kick.
	 */
	void sendCommand(String data, String name) {
		String cmd = new String(data+" "+name);
		StringTokenizer tk = new StringTokenizer(cmd);
		commandProcessor.kick(tk); // hook into AdminCommand's kick function for now
	}
	
	/**
	 * Needs dbEnabled, since cduEntityHandler is only created for a database-backed server.
	 */
	void handleEntity(CDUEntity cdu) {
		cduEntityHandler.addEntity(cdu);
	}
	
	public CoreCommands getCoreCommands() {
		return coreCommands;
	}

	/**
	 * The search is handed to the storage layer, SQL or file based.
	 */
	Vector findEntities(String searchString) {
		return entityIO.getEntityNames(searchString);
	}

	/** get the ClassLoader based ona qualified class name */
	ClassLoader getClassLoader2(String className) { 
		return (ClassLoader)classLoaders.get(className);
	}
	
	void registerClassLoader(String className, ClassLoader cur) {
	}	

    public boolean doLoadLocaleInitialEntitys() {
		return !noEntities;
	}
    
	/**
	 * Fills the login-server record: missing handlers report port 0, load is always 0 and
	 * currentUsers is read from the locale, so a locale must be loaded first.
	 */
	void fillServerInfo(muse.server.login.WorldServerInfo info) {
		info.worldName = getEntityName();
		info.ip = localAddress.getHostAddress();
		if (tcpHandler != null) {
			info.port = tcpHandler.getBoundPort();
		} else {
			info.port = 0;
		}
		if (udpHandler != null) {
			info.udpPort = udpHandler.getBoundPort();
			Log.logInfo("MuseServer.getWorldServerInfo() - fetched bound port " + info.udpPort + " for UDP");
		} else {
			info.udpPort = 0;
		}
		info.maxUsers = maxPlayers;
		info.load = 0;
		info.currentUsers = locale.getPlayerCount();
		info.eid = serverEID;
		info.userGameName = gameName;
		info.isPrivate = gamePrivate;
		info.privatePassword = gamePassword;
		muse.util.DebugLog.debugPrint("\n\nINFO______________________ " + info.worldName);
	}
	
	/** return a connection to the database or null */
	Connection openConnection() {		
		try {
			if (!dbEnabled) {
				return null;
			}

			String connectURL = properties.getStringProperty(NAMESPACE, "dbConnect").trim();
			if (!connectURL.endsWith(":")) {
				connectURL += ":";
			}
			connectURL += "//"
					+ properties.getStringProperty(NAMESPACE, "dbHostname")
					+ "/";
			connectURL += (dbNameOverride != null ? dbNameOverride : properties.getStringProperty(NAMESPACE, "dbDatabase"));

			String user = properties.getStringProperty(NAMESPACE, "dbUser");
			String passwd = properties.getStringProperty(NAMESPACE, "dbPassword");

			muse.util.DebugLog.printLine("MuseServer: Database connect URL: "+connectURL);
			return DriverManager.getConnection(connectURL, user, passwd);
		} catch (SQLException e) {
			muse.util.DebugLog.fatalWithException("Can't establish a database connection!", e);
			muse.util.DebugLog.fatal("Since this is a server REQUIREMENT, the server will exit...");
			System.exit(1);
		}
		return null;
	}

	/**
	 * Walks the options left to right; value options consume two entries and flags one, and any
	 * unknown option, -h included, prints the usage text and exits with status 0.
	 */
	private void parseArgs(String[] args) {
		int i = 0;

		if (args.length == 0) {
			return;
		}
		int numArgs = args.length;

		while (i < numArgs) {
			if (args[i] == null) {
				i += 1;
				continue;
			}
			// The value for -dml is expected in the next entry and becomes the "locale" property
			// read later by the constructor.
			if (args[i].equals("-dml")) {
				i += 1;
				if (args[i] == null) {
					Log.logFatalAndExit("No locale ID specified ! Use the -dml option.");
				}
				properties.setProperty(NAMESPACE, "locale", args[i]);
				i += 1;
				continue;
			}
			if (args[i].equals("-noent")) {
				i += 1;
				noEntities = true;
				continue;
			}
			if (args[i].equals("-noirc")) {
				i += 1;
				properties.setProperty(NAMESPACE, "hasIRC", "false");
				continue;
			}
			if (args[i].equals("-sql")) {
				i += 1;
				properties.setProperty(NAMESPACE, "hasDB", "true");
				continue;
			}
			if (args[i].equals("-nosql")) {
				i += 1;
				properties.setProperty(NAMESPACE, "hasDB", "false");
				continue;
			}
			if (args[i].equals("-wn")) {
				// World Name:
				i += 1;
				properties.setProperty(NAMESPACE, "worldName", args[i]);
				i += 1;
				continue;
			}
			if (args[i].equals("-db")) {
				// Override the database name that is found in the properties:
				i += 1;
				dbNameOverride = args[i];
				i += 1;
				continue;
			}
			if (args[i].equals("-pwd")) {
				i += 1;
				// Sets useAccount to "1" and takes no value.
				properties.setProperty(NAMESPACE, "useAccount", "1");
				continue;
			}
			if (args[i].equals("-nodebug")) {
				i += 1;
				muse.util.DebugLog.setMuted(true);
				continue;
			}
			if (args[i].equals("-nowarn")) {
				i += 1;
				muse.util.DebugLog.setWarnEnabled(false);
				continue;
			}
			if (args[i].equals("-fixme")) {
				i += 1;
				muse.util.DebugLog.setFixmeEnabled(true);
				continue;
			}
			if (args[i].equals("-noerror")) {
				i += 1;
				muse.util.DebugLog.setFatalEnabled(false);
				continue;
			}
            // This option and the three after it are matched without regard to case; the options
            // above need an exact match.
            if (args[i].equalsIgnoreCase("-startRS")) {
            	i += 1;
            	startResourceServer = true;
            	continue;
            }
            if (args[i].equalsIgnoreCase("-userGameName")) {
            	i += 1;
            	gameName = args[i];
            	i += 1;
            	continue;
            }
            if (args[i].equalsIgnoreCase("-isGamePrivate")) {
            	i += 1;
            	// Any value starting with "t" or "T", such as "True" or "t", makes the game
            	// private; anything else, such as "yes", makes it public.
            	if (args[i].toLowerCase().startsWith("t")) {
            		gamePrivate = true;
            	} else {
            		gamePrivate = false;
            	}
            	i += 1;
            	continue;
            }
            if (args[i].equalsIgnoreCase("-privateGamePassword")) {
            	i += 1;
            	gamePassword = args[i];
            	i += 1;
            	continue;
            }
			System.out.println("Unknown option: \"" + args[i] + "\"");
			System.out.println("Options:\n"
					+ "  -h                     This help menu\n"
					+ "  -dml                   Load a specific locale\n"
					+ "  -noirc                 Do not connect to IRC\n"
					+ "  -noent                 DO not load any entitys\n"
					+ "  -sql                   Use a SQL Database\n"
					+ "  -nodebug               Debug messages not printed\n"
					+ "  -nowarn                Warning debug messages not printed\n"
					+ "  -fixme                 Fixme debug messages printed\n"
					+ "  -noerror               Error debug messages not printed\n"
					+ "  -nosql                 Do not use a SQL Database\n"
					+ "  -startRS               Also start a Resource Server\n"
					+ "  -userGameName          User selected game name\n"
					+ "  -isGamePrivate         True if game is private\n"
					+ "  -privateGamePassword   Password to connect to a private game\n"
					+ "");
			System.exit(0);
		}
	}

	// -----------------------------------------------------------------------
	// Data access methods
	// -----------------------------------------------------------------------
	
	byte[] loadResource(byte resourceClass, String name) {
		// Unknown resource classes return null. The file cases each read the whole file into one
		// array sized by its length with a single read call.
		switch(resourceClass) {
		case 2: // skin file
			try {
				// If the lookup finds no skin, new File throws, and the catch below logs a warning
				// and returns null.
				String resourceName = skinLoader.find(name + ".dma");
		    	File file = new File(resourceName);
				if (!file.exists()) {
					muse.util.DebugLog.warn("There is no skin by the name of = " + name);
					return null;
				}
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
				byte[] data = new byte[(int)file.length()];
				input.read(data);
				input.close();
				return data;
			} catch(Exception e) {
				muse.util.DebugLog.warn("Error loading Skin resource");
				return null;
			}
		case 11: // emitter file
			try {
				// resolveMediaFile returns null for names that resolve outside the emitter folder,
				// and that is handled like a file that does not exist.
				File file = resolveMediaFile("emitter", name);
				if (file == null || !file.exists()) {
					muse.util.DebugLog.warn("There is no emitter by the name of = " + name);
					return null;
				}
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
				byte[] data = new byte[(int)file.length()];
				input.read(data);
				input.close();
				return data;
			} catch(Exception e) {
				muse.util.DebugLog.warnWithException("Error loading Emitter resource", e);
				return null;
			}
		case 3: // single texture file
			try {
				String s = new String(name);
				int pos;

				// Only the last path component is kept, for either separator: "a/b\\lm12.png"
				// becomes "lm12.png".
				pos = s.lastIndexOf('/');
				if (pos != -1) {
					s = s.substring(pos + 1);
				}
				pos = s.lastIndexOf('\\');
				if (pos != -1) {
					s = s.substring(pos + 1);
				}

		    	File file;
		    	
                // Names starting with "lm" are read from the lightmaps folder of the current
                // localeID; other textures are searched in the indexed texture tree by the full
                // name as given.
                if (s.startsWith("lm")) {
                	file = new File(texturePath + "lightmaps" + File.separator + localeID + File.separator + s);
                	muse.util.DebugLog.printLine("Server: getting lightmap: "+file);
                } else {
                	String temp = textureLoader.find(name);
                	if (temp != null) {
                    	file = new File(temp);
                    } else {
                    	file = null;
                    }

                }
		    	
		    	
				if (file == null || !file.exists()) {
					muse.util.DebugLog.warn("There is no texture by the name of = " + name);
					return null;
				}
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
				byte[] data = new byte[(int)file.length()];
				input.read(data);
				input.close();
				return data;
			} catch(Exception e) {
				muse.util.DebugLog.warnWithException("Error loading Texture resource", e);
				return null;
			}
		case 7: // single sound file
			try {
				File file = resolveMediaFile("sounds", name);
				if (file == null || !file.exists()) {
					muse.util.DebugLog.warn("There is no sound by the name of = " + name);
					return null;
				}
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
				byte[] data = new byte[(int)file.length()];
				input.read(data);
				input.close();
				return data;
			} catch(Exception e) {
				muse.util.DebugLog.warnWithException("Error loading Sound resource", e);
				return null;
			}
		case 14: // single video file
			try {
				File file = resolveMediaFile("video", name);
				if (file == null || !file.exists()) {
					muse.util.DebugLog.warn("There is no video by the name of = " + name);
					return null;
				}
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
				byte[] data = new byte[(int)file.length()];
				input.read(data);
				input.close();
				return data;
			} catch(Exception e) {
				muse.util.DebugLog.warnWithException("Error loading video resource", e);
				return null;
			}
		case 8: // locale data, gzip-compressed without the cells
			// The static flag makes the locale write skip its cells, which are served one at a
			// time through class 9; it is set back to true on both the success and the failure
			// path.
			LocaleData.saveCells = false;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(5000);
				DataOutputStream os = new DataOutputStream(new GZIPOutputStream(baos));
				localeData.write(os);
				os.flush();
				os.close();
				LocaleData.saveCells = true;
				muse.util.DebugLog.debugPrint("MuseServer: Size of LocaleData : " + baos.size());
				return baos.toByteArray();
			} catch(Exception e) {
				LocaleData.saveCells = true;
				muse.util.DebugLog.warnWithException("Error loading LocaleData resource", e);
				return null;
			}

		case 9: // compressed cell
			// The name is parsed as a cell index into compressedCells, for example "3" for the
			// fourth cell. A name that is not a decimal integer throws NumberFormatException out
			// of this method, unlike the other cases, which return null. The entry is filled on
			// the first request, gzip-compressed like a cell file, and kept for later requests.
			int cellIndex = Integer.parseInt(name);
			// An index outside 0 to cellCount-1 throws ArrayIndexOutOfBoundsException out of this
			// method.
			if (compressedCells[cellIndex] == null) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream(5000);
					DataOutputStream os = new DataOutputStream(new GZIPOutputStream(baos));
					localeData.cellList[cellIndex].write(os);
					os.close();
					compressedCells[cellIndex] = baos.toByteArray();
				} catch(IOException e) {
					muse.util.DebugLog.warnWithException("Error compressing Cell resource", e);
					return null;
				}
			}
			muse.util.DebugLog.debugPrint("MuseServer.loadResource(): Size of Compressed Cell "+cellIndex+" to returned: " + compressedCells[cellIndex].length);
			return compressedCells[cellIndex];
		default:
			return null;
		}
	}

	/** Resolves a file below the given media folder, or returns null if the name points outside it. */
	private static File resolveMediaFile(String folder, String name) throws IOException {
		File base = new File(mediaPath + folder);
		File file = new File(mediaPath + folder + File.separator + name);
		// The separator is appended so that a sibling such as "sounds2" does not match the prefix
		// "sounds"; a name like "../x" resolves above the folder and yields null.
		String basePath = base.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			return null;
		}
		return file;
	}

	/**
	 * The bundle name picks both the java.util.Locale and the pattern; params are copied into the
	 * shared formatArgs, which is what gets formatted.
	 */
	final String formatMessage(String bundleName, Object[] params, String id) {

		MessageFormat mf = new MessageFormat("");
		mf.setLocale((java.util.Locale) langLocales.get(bundleName));
		mf.applyPattern(getLanguageString(bundleName, id));
		for (int i = 0; i < params.length; i++) {
			formatArgs[i] = params[i];
		}

		return mf.format(formatArgs);
	}

	final String formatSingleMessage(String bundleName, Object param,
			String id) {
		// Only slot 0 of the shared buffer is overwritten, so a pattern that refers to {1} or
		// higher sees values left by earlier calls.
		MessageFormat mf = new MessageFormat("");
		mf.setLocale((java.util.Locale) langLocales.get(bundleName));
		mf.applyPattern(getLanguageString(bundleName, id));
		formatArgs[0] = param;
		return mf.format(formatArgs);
	}

	/**
	 * Unlike the other two, an absent pattern is logged and returns null; the pattern is formatted
	 * without arguments.
	 */
	final String formatMessageOrNull(String bundleName, String id) {
		MessageFormat mf = new MessageFormat("");
		mf.setLocale((java.util.Locale) langLocales.get(bundleName));
		String pattern = getLanguageString(bundleName, id);
		if (pattern == null) {
			muse.util.DebugLog.warn("No such bundle string message: "
					+ bundleName + " : " + id);
			return null;
		}
		mf.applyPattern(pattern);

		return mf.format(null);
	}

	/**
	 * Each code in uiLanguages gets a Locale and a string list: "en;fr" loads
	 * muse/server/strList_en.properties and strList_fr.properties. An absent file only logs a
	 * warning and leaves no strings for that code; any exception exits with status -2.
	 */
	private void loadLanguageStrings() {
		String dirName;

		String pathPrefix = "muse" + File.separator + "server"
				+ File.separator;

		langStrings = new Hashtable(4);
		langLocales = new Hashtable(4);
		try {
			StringTokenizer st = new StringTokenizer(properties.getStringProperty(
					NAMESPACE, "uiLanguages"), ";");
			int limit = st.countTokens();

			for (; limit > 0; limit--) {
				// get the locale we'll need to correctly format the
				// WORDs and NUMBERs
				String ll = st.nextToken();
				langLocales.put(ll, new java.util.Locale(ll, ""));

				// get the strings
				dirName = new String(pathPrefix + "strList_" + ll + ".properties");
				InputStream input = getResourceStream(dirName);
				if (input != null) {
					Properties props = new Properties();
					props.load(input);
					input.close();
					langStrings.put(ll, props);					
				} else {
					muse.util.DebugLog.warn("No such language string list: " + dirName);
				}
			}

		} catch (Exception e) {
			muse.util.DebugLog.fatalWithException("Error loading language files", e);
			System.exit(-2);
		}
	}
	
	/**
	 * Through the class loader, backslashes become forward slashes; through the file system, a
	 * missing file returns null and other failures are logged and return null.
	 */
	public static InputStream getResourceStream(String resourceName) {
		if (useClassLoaderResources == true) {
			resourceName = resourceName.replace('\\', '/');
			return classLoader.getResourceAsStream(resourceName);
		} else {
			try {
				File f = new File(resourceName);
				if (!f.exists()) {
					return null;
				}
				return new FileInputStream(resourceName);
			} catch (Exception e) {
				muse.util.DebugLog.warnWithException("Unable to get resource: " + resourceName, e);
				return null;
			}
		}
	}

	/**
	 * The bundle name must have a loaded Properties entry, since the lookup result is used without
	 * a check.
	 */
	private final String getLanguageString(String bundleName, String id) {
		Properties props = (Properties) langStrings.get(bundleName);
		return props.getProperty(id);
	}

	/**
	 * A non-null client gets the shared SystemInterface; a null client gets null.
	 */
	public SystemInterface getSI(MuseClientServer client) {
		if (client != null) {
			return systemInterface;
		} else {
			return null;			
		}
	}

	/** Packs the four bytes of an IPv4 address into an int, most significant byte first. */
	public static int calcIP(InetAddress addr) {
		int laddr = 0;
		byte[] bytes = addr.getAddress();

		return (laddr |= (0xff000000 & (bytes[0] << 24))
				| (0x00ff0000 & (bytes[1] << 16))
				| (0x0000ff00 & (bytes[2] << 8)) | (0x000000ff & (bytes[3])));
	}

	/**
	 * Returns null when ecommerce is disabled, even if a manager object exists.
	 */
	public muse.server.catalog.EcommerceServer getEcommManager() {
        if (ecommerceEnabled) {
        	return ecommManager;
        }
        return null;
	}
	
	public boolean isEcommerceEnabled() {
		return ecommerceEnabled;
	}
	
	public CombatManager getServerCombatManager() {
		return combatManager;
	}

    //returns the worldTime object 
    public muse.util.LongSource getWorldTime(){
	return worldTime;
    }
    
    void registerName(String name) {
    	registeredNames.addElement(name);
    }
   
    void unregisterName(String name) {
    	registeredNames.removeElement(name);
    }
    
    /**
     * A null name counts as registered.
     */
    boolean isRegisteredName(String name) {
    	
    	if (name != null) {
    		return registeredNames.contains(name);
    	} else {
    		return true;
    	}
    	
    }
    
    /**
     * Passes the table to the ecommerce manager when enabled; otherwise returns the literal
     * "WS_113".
     */
    public String reload_db(String table) {
    	if (ecommerceEnabled) {    
    		return ecommManager.reloadTable(table);
    	}
    	return "WS_113";
    }
    
    /**
     * Without ecommerce the table name itself is returned unchanged.
     */
    public final String getEcommDatabaseName(String table) {
    	if (!ecommerceEnabled) {
    		return table;
    	}
    	return ecommManager.getStorageLocation(table);
    }

    void setEventListener(LoginServerLink listener) {
		eventListener = listener;
	}

	/**
	 * Both notify methods forward to the login-server link only when one has been set.
	 */
	void notifyEvent(long sessionID, int eventType) {
		if (eventListener != null) {
			eventListener.sendDisconnect(sessionID, eventType);
		}
	}
	
	void notifyEntityEvent(long sessionID, int eventType, Entity player, String username, int userIP) {
		if (eventListener != null) {
			eventListener.sendConnect(sessionID, eventType, player, username, userIP);
		}
	}
	
	// ***** ENTITY PROPERTY STUFF ***** 
	protected final Property getProperty(String name) {
		return null;
	}
	
	/**
	 * "wiz" is answered true without any lookup; every other name is passed to getProperty(name).
	 */
	protected final boolean getPropertyBool(String name) {
		// the server always reports "wiz" as true
		if (name.equals("wiz")) return true;		
		return getProperty(name).getBoolean(this);
	}

	protected final int getPropertyInt(String name) {
		return getProperty(name).getInt(this);
	}

	protected final float getPropertyFloat(String name) {
		return getProperty(name).getFloat(this);
	}
	
	protected final String getPropertyString(String name) {
		return getProperty(name).getString(this);
	}
	
	protected final Property getProperty(int type, String propertyName) {
		muse.util.DebugLog.fatalWithException("NOT SUPPORTED", new Throwable());
		return null;
	}
	
	// convenience overloads
	protected final void setProperty(String name, String val) {
		
	}
	
	protected final void setProperty(String name, boolean val) {
		
	}

	protected final void setProperty(String name, int val) {
		
	}
	
	protected final void setProperty(String name, float val) {
		
	}

	protected final void setProperty(int type, String name, String val) {
		muse.util.DebugLog.fatalWithException("Not SUPPORTED", new Throwable());
	}

	final void updateEntityProperty(Entity target, byte mindType, String instanceStr, String name, int val, boolean localeChanged) {
		
	}

	public final String[][] _getPropertyNames(Entity target) {
		return null;
	}
	// end entity property stuff *****
	
	public final void addLocaleChangedListener(LocaleListener listener) {
		// put the listener in our list
		localeListeners.add(listener);
		
		if (this.locale != null) {
			
			// set the current locale
			listener.setLocale2(this.locale);
			
		}
		
	}

	/**
	 * Stops both script sets, then initialises them again in the same order as the constructor
	 * before starting the main script.
	 */
	public void resetScripts() {
		
		muse.util.DebugLog.debugPrint("MuserServer: resetting scripts");
		String name = properties.getStringProperty(NAMESPACE, "worldName");
		scriptManager.stopSet("generic");
		scriptManager.stopSet(name);
		scriptManager.initializeSet("generic");     
		scriptManager.initializeSet(name);    
		scriptManager.startMainScript();
		
	}
	
	public static final boolean isNetLODDisabled() {
		return netLODDisabled;
	}

	/**
	 * Builds a ClientConnection for the standalone player, wraps the mind in a CDUConnect, and
	 * queues it with the logon worker like a network logon.
	 */
	public void saLoginClient(StandAloneNetworkable handler, PlayerMind mind, int raddr, long sessionKey, 
					String chatName, String uiLanguage) {
		// connect the cduHandler -> client -> mind -> body layers to each other
		// the cduHandler is already set.
		ClientConnection netClient = new ClientConnection(this, null);
		// Kept so serverShutdown can release its references in standalone mode.
		standaloneClient = netClient;
		
		netClient.setNetworkHandler(handler);
	
		netClient.setLanguage("en");
	    long time = System.currentTimeMillis();
	    netClient.setConnectTime(time);
	    netClient.setClientID(raddr);
	    netClient.setPlayerBody((PlayerBody)mind.getBody());
    
	    // create a new CDUConnect byte packet
		CDUConnect cdu = (CDUConnect)PacketFactory.getPacket(CDUConstants.CONNECT);

		// raddr is used as both the source and the client ID in the packet; the destination is
		// this server's EID.
		cdu.set(raddr, serverEID, -1, raddr, serverVersion);
		// fill out items needing populated

		cdu.player = mind;
        cdu.key = sessionKey;

		cdu.localeEID = 0;
		cdu.ircServer = "";
		cdu.message = "HI";
		cdu.uiLanguage = "en";
        // the minimum client version we accept
        cdu.codeVersion = minClientVersion;
    	// Replaces the empty value set above with the chat name and UI language joined by a colon,
    	// such as "bob:fr"; the uiLanguage field itself stays "en".
    	cdu.ircServer = (chatName + ":" + uiLanguage);

    	
    	// hand the connection to the logon worker
        dispatchConnect(netClient, cdu);
        
	}
	
	public StandAloneNetworkable getStandAloneInterface() {
		
		// Returns null in both modes; only the log message differs.
		if (!isStandAlone) {
			Log.logInfo("MuseServer.getStandAloneInterface() - request for stand alone interface while not in stand alone mode!");
			return null;
		} else {
			muse.util.DebugLog.warn("MuseServer[getStandAloneInterface]: INVALID");
			return null;
		}
		
	}
	
	/**
	 * Forwards to the renderer only in standalone mode, where the renderer is expected to be set.
	 */
	public void updateUIprogress(String message, Object[] params, float progress) {
		if (isStandAlone) {
			this.renderer.showProgressMessage(message, params, progress);
		}
	}
	
	protected muse.renderer.Renderer3 getRenderer() {
		return this.renderer;
	}
	
	/**
	 * Order matters: scripts are stopped while scriptManager is still set, the timer stops before
	 * the locale unloads, and the network handlers close before the logon worker is asked to stop.
	 * In standalone mode saLoginClient must have run first, since standaloneClient is released
	 * without a null check.
	 */
	public void serverShutdown() {
		muse.util.DebugLog.debugPrint("MuseServer: shutting down the server because we are either in standalone or host server mode.");
		coreCommands = null;
		entityIO = null;
		commandProcessor = null;
		ircBot = null;
		// Scripts are stopped while scriptManager is still set. It is cleared further down.
		scriptManager.stopSet("generic");
		scriptManager.stopSet(properties.getStringProperty(NAMESPACE, "worldName"));
		
		if (!isStandAlone) {
			localeSync.setLocaleTarget(null);
			localeSync.stopTimer();
			localeSync = null;
		}

		if (activeLocale != null) {
			activeLocale.unloadLocale(false);
			activeLocale = null;			
		}
		theNLP = null;
		localeData = null;
		
		locale = null;
		
		if (combatManager != null) {
			combatManager.releaseAmmunitionFactory();
		}
		combatManager = null;
		if (skinManager != null) {
			skinManager.unloadLocale(false);
			skinManager = null;
		}
		
		if (clientCDUDispatcher != null) {
			clientCDUDispatcher.stop();
		}
			
		if (oCDUHandler != null) {
			oCDUHandler.unloadLocale();
			oCDUHandler = null;			
		}
		
    	if (tcpHandler != null) {
    		tcpHandler.close();
    		tcpHandler = null;
    	}
    	if (udpHandler != null) {
    		udpHandler.close();
    		udpHandler = null;
    	}
		
		localeLoader.requestStop();
				
		scriptManager = null;
		if (serverScriptController != null) {
			serverScriptController.unloadLocale();
			serverScriptController = null;
		}
		
		if (isStandAlone) {
			standaloneClient.releaseReferences();
			standaloneClient = null;
		}
		if (daemonMaster != null) {
			// Gets one last update before the reference is cleared.
			daemonMaster.update();
			daemonMaster = null;
		}
		
		eventListener = null;
		localeListeners.clear();

	}
	
    
    public SkinManager getSkinManager() {
    	return skinManager;
    }

	/**
	 * The state machine comes from the hosting client server's getScores; with no client server
	 * there is none.
	 */
	public StateMachine getFSM() {
		if (clientServer != null) {
			return clientServer.getScores();
		}
		return null;
	}

	/**
	 * Runs a patch server in its own thread so the constructor can poll isReady while it starts.
	 */
	static class ResourceServerThread extends Thread {
    	
    	private muse.server.patch.PatchServer patchServer;
    	private final MuseServer outer;
    	
    	ResourceServerThread( MuseServer outerWorldServer ) {
    		outer = outerWorldServer;
    	}
    	
    	public void run() {
    		// The patch server is built with the single option "-child", and its constructor runs
    		// on this thread.
    		String args[] = {"-child"};
    		patchServer = new muse.server.patch.PatchServer( args );
    	}
    	
    	/**
    	 * False until the patch server constructor has returned and assigned the field, and then
    	 * false again while isStarted is false.
    	 */
    	public boolean isReady() {
    		if (patchServer != null) {
    			return patchServer.isStarted();
    		} else {
    			return false;
    		}
    	}
    	
    	
    }
}
