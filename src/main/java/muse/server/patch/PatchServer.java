package muse.server.patch;

import java.io.File;
import java.net.InetAddress;
import java.util.StringTokenizer;

import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.VersionTag;
import muse.util.pool.PacketFactory;

/**
 * Boots the patch/resource server in its constructor: it loads config, builds the resource codex
 * and manager, starts the sender, then connects to the login server. The server only counts as
 * started when that login connection succeeds.
 */
public final class PatchServer
{
    private static final VersionTag versionInfo = new VersionTag("updateServer", "2.5.0");

    private final String defaultRepositoryDir = "builds/server/images";
    private final String defaultCodexName = "browser.cdx";

    private String patchServerUrl;
    private int maxUsers;
    private int adminPortNumber;
    private int adminPortRange;
    private String[] worldNames;
    private String loginServerUrl;
    private int loginServerPort;

    // Handles client connections coming from the login server.
    private ConnectionBroker connectionHandler;

    private PatchAdminPort adminPortServer = null;
    private AdminCommands adminCommands;

    /**
     * These sizes are used only to build the PacketFactory, and only when not running in child
     * mode.
     */
    private int threadPoolMaxSize = 2;
    private int threadPoolMinSize = 2;
    private int threadPoolCoreSize = 2;

    String fileSeparator;

    private PropertiesManager propertiesManager;
    protected final String namespaceName = "patchServer";
    private final String configFilePath = "Trimorph/server/patch.cfg";


    private ResourceManager resourceManager;
    private PacketSender2 updateManager;
    private DaemonPatchServer loginClient;


    // Use this handle with all LOG calls. Default is "patchServer".
    private String logName = "patchServer";

    private String repositoryDirectory;
    private boolean monitorEnabled;
    private boolean refreshResourceCodex = true;
	private boolean started;
    private boolean childMode = false;
	private String baseDirectory;

    /**
     * Order matters here. Config is read first, then command-line arguments override it, and only
     * then are the packet factory, resources, sender, login client and connection broker created,
     * each using the values before it.
     */
    public PatchServer(String[] args)
    {
        started = false;

        // This runs before the "_logName" override is read, so this call always logs under the
        // default "patchServer" handle.
        setMonitor2(false);

        try
        {
            DebugLog.printLine("*********************************************************");
            DebugLog.printLine("**** Starting Patch/Resource Server version " + versionInfo.getVersionString() + " ... ***");
            DebugLog.printLine("*********************************************************");
        }
        catch (Exception e)
        {
            DebugLog.printLine("Unable to retrieve Patch Server version");
        }

        fileSeparator = System.getProperty("file.separator");

        // Attempt to set a reasonable default in case the config file is empty.
        String localhostAddress = "localhost";
        try
        {
            // If the lookup fails, "localhost" stays as the default for the three server URL keys
            // below.
            localhostAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("Could not determine InetAddress of localhost", e);
        }

        // Defaults are given as key/value pairs and apply only to keys absent from the config
        // file.
        propertiesManager = PropertiesManager.addNamespace(
                                                    namespaceName,
                                                    configFilePath,
                                                    new String[] { "codexName",               "builds/server/images/browser.cdx",
                                                                    "handlesPatching",        "true",
                                                                    "handlesResources",       "true",
                                                                    "loginServerUrl",         localhostAddress,
                                                                    "loginServerPort",        "5500",
                                                                    "maxUsers",               "128",
                                                                    "patchServerUrl",         localhostAddress,
                                                                    "patchServerPort",        "5566",
                                                                    "patchServerPortRange",   "8",
                                                                    "refreshResourceCodex",    "true",
                                                                    "repositoryDirectory",    "builds/server/images",
                                                                    "resCacheSize",           "64",
                                                                    "resourceServerUrl",      localhostAddress,
                                                                    "resourceServerPort",     "5577",
                                                                    "resourceServerPortRange",        "8",
                                                                    "worldName",              "Default",
                                                                    "allowAdmin",             "false",
                                                                    "adminPort",              "5590",
                                                                    "adminPortRange",         "8",
                                                                    "hasDB",                  "false",
                                                                    "dbDriverClass",          "org.postgresql.Driver",
                                                                    "dbConnect",              "jdbc:postgresql",
                                                                    "dbHostname",             "localhost",
                                                                    "dbDatabase",             "musedb",
                                                                    "dbUser",                 "postgres",
                                                                    "dbPassword",             "postgres",
                                                                  });

        // If we have an override, use that, otherwise just
        // use the default name.
        if (propertiesManager.getStringProperty(namespaceName, "_logName") != null)
        {
            logName = propertiesManager.getStringProperty(namespaceName, "_logName");
        }

        // Created after logName is resolved so the sender logs under the override, if one is set.
        updateManager = new PacketSender2(logName);

        // These are read before parseArguments runs, so -maxusers and -noRefresh on the command
        // line win over the config file.
        patchServerUrl = propertiesManager.getStringProperty(namespaceName, "patchServerUrl");
        maxUsers = propertiesManager.getIntProperty(namespaceName, "maxUsers");
        loginServerUrl = propertiesManager.getStringProperty(namespaceName, "loginServerUrl");
        loginServerPort = propertiesManager.getIntProperty(namespaceName, "loginServerPort");
        repositoryDirectory = propertiesManager.getStringProperty(namespaceName, "repositoryDirectory");
        refreshResourceCodex = propertiesManager.getBooleanProperty(namespaceName, "refreshResourceCodex");
        adminPortNumber = propertiesManager.getIntProperty(namespaceName, "adminPort");
        adminPortRange = propertiesManager.getIntProperty(namespaceName, "adminPortRange");

        //
        // START Server Setup
        //

        baseDirectory = MediaLocation.getMediaDir() + "/";
        
		// Try and parse
		// any of the incoming arguments.
		parseArguments(args);


        //
        // Unless we are a child, we create the PacketFactory...
        //
        if (!childMode)
        {
            // A child process skips this, so the packet factory is only built by a non-child
            // server.
            new PacketFactory(threadPoolCoreSize, threadPoolMinSize, threadPoolMaxSize);
        }

        //
        // Initialize/open any resources that will manage content
        // for the patch server.
        //

        // Check if PatchServer handles Patches/Resources
        boolean handlesPatching = propertiesManager.getBooleanProperty(namespaceName, "handlesPatching");
		DebugLog.debugPrint("**** handlesPatching:  "+handlesPatching);

        boolean handlesRes = propertiesManager.getBooleanProperty(namespaceName, "handlesResources");
 		DebugLog.debugPrint("**** handlesResources: "+handlesRes);

        // Turn on timestamps for this log.
        Log.setShowTimestamp(logName, true);

        Log.logInfoTagged(logName, "************************************************");
        Log.logInfoTagged(logName, "**** Starting Patch Server version " + versionInfo.getVersionString() + " ... ***");
        Log.logInfoTagged(logName, "************************************************");
        Log.logInfoTagged(logName, "Server(s) will accept ["+maxUsers+"] simultaneous connections...");

        String worldNames_string = propertiesManager.getStringProperty(namespaceName, "worldName");
        // Names are split on commas, and StringTokenizer skips empty tokens. For example,
        // "Alpha,,Beta" gives two worlds.
        StringTokenizer worldTokens = new StringTokenizer(propertiesManager.getStringProperty(namespaceName, "worldName"), ",");
        worldNames = new String[worldTokens.countTokens()];
        
        // No token has been consumed yet, so countTokens still equals the array length.
        Log.logInfoTagged(logName, "Supporting the following " + worldTokens.countTokens() + " worlds:");
 
        int i = 0;
        while(worldTokens.hasMoreTokens())
        {
        	worldNames[i] = worldTokens.nextToken();
        	Log.logInfoTagged(logName, "["+worldNames[i]+"]");
            i++;
        }

        // If we have no repository directory, warn and
        // take the default.
        if (repositoryDirectory == null)
        {
            Log.logInfoTagged(logName, "WARNING: no repository directory was specified. Using default: " + defaultRepositoryDir);
            repositoryDirectory = defaultRepositoryDir;
        }

        String codexName = defaultCodexName;
        ResourceCodex codex = null;

        // Default Resource Provider Chunk Size
        int currentChunkSize = 500;

        if (handlesRes)
        {
            codex = new ResourceCodex();

            // create resource.cdx 
            String codexFilename = baseDirectory + "resource.cdx";
            
            File resourceIndex = new File(codexFilename);
            
            // An existing index is reused only when refresh is off (config or -noRefresh). A
            // missing file always forces regeneration.
            if (resourceIndex.exists() && refreshResourceCodex == false)
            {
                codex.readIndex(resourceIndex, false);
            }
            else
            {
    			DebugLog.debugPrint("PatchServer<init>: refreshing resource codex - "+resourceIndex.getPath()+" not found="+(!resourceIndex.exists())+" or refreshResourceCodex="+refreshResourceCodex);
                codex.generate(true, false);
            }
            
			// Chunk size is 3000 when this server handles resources and stays 500 otherwise.
			currentChunkSize = 3000;
            codex.addResourceFile();
        }

        // Setup the resource manager. It governs access to server resources.
        int cacheQuality = propertiesManager.getIntProperty(namespaceName, "resCacheSize");
        // Values outside 1..1024 fall back to 64. For example, 0 or 2000 both become 64.
        if (cacheQuality < 1 || cacheQuality > 1024)
        {
            // Fall back to the default cache size.
            cacheQuality = 64;
        }


        resourceManager = new ResourceManager(repositoryDirectory, handlesPatching, codex, cacheQuality, logName, currentChunkSize);

        codexName = propertiesManager.getStringProperty(namespaceName, "codexName");
        
        if (codexName == null)
        {
            codexName = defaultCodexName;
        }

        // The codex is registered with the resource manager only when this server handles
        // patching.
        if (handlesPatching)
        {
            resourceManager.registerCodex2(codexName);
        }

        // Start the sender...
        updateManager.start();

        // The sender is already started here, so the login client and broker receive a running
        // sender.
        loginClient = new DaemonPatchServer(this, loginServerUrl, loginServerPort, updateManager, logName);
        
        // Create connection handler which handles client requests coming from the login server...
        connectionHandler = new ConnectionBroker(this, resourceManager, updateManager, loginClient, logName);
        adminPortServer = startAdminPort();

        // Without a login connection, no shutdown hook is added, the login client is not started,
        // and started stays false. The constructor still returns normally.
        if (loginClient.isConnected())
        {
        	DebugLog.debugPrint("Adding shutdown hook");
        	
            // Add ShutdownHook so we have an organized "clean exit" functionality.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

            loginClient.start();

	        // Now we are all set to accept clients from login.
	        started = true;
	
	        // All ready...
	        Log.logInfoTagged(logName, "Server ready to accept clients...");
	        DebugLog.printLine("Server ready to accept clients...");
        }        
    }

	/**
	 * Private method used to parse any incoming arguments sent 
	 * to the server.
	 * 
	 * @param args				Arguments passed from the invoker
	 */
	private void parseArguments(String[] args)
	{

		// Each pass consumes one argument, or two for -maxusers plus its value.
		int totalArgs = args.length;
		int currentPos = 0;

		if (totalArgs == 0)
		{
			return;
		}
		
		do
		{

			// Check if we're trying to have a new max-user
			// override.
			if (args[currentPos].equals("-maxusers"))
			{
				currentPos++;
				try
				{
					maxUsers = Integer.parseInt(args[currentPos]);
				}
				catch (Exception e)
				{
					// A non-numeric -maxusers value falls back to 1 connection.
					maxUsers = 1;
					DebugLog.printLine("Invalid -maxusers value passed ["+(currentPos < totalArgs ? args[currentPos] : "")+"] - using "+maxUsers);
				}
				currentPos++;
				continue;
			}
			if (args[currentPos].equalsIgnoreCase("-noRefresh"))
			{
				refreshResourceCodex = false;
				currentPos++;
				continue;
			}
            if (args[currentPos].equalsIgnoreCase("-child"))
            {
               childMode = true;
               currentPos++;
               continue;
            }

			// Unknown option?
			try
			{
				DebugLog.printLine("currentPos="+currentPos+" arg=["+args[currentPos]+"]");
			}
			catch(Exception e)
			{}

				// Any argument not matched above, including -h, prints this help and ends the
				// process with status 0.
				DebugLog.printLine("Options:\n" +
			 "  -h                     This help menu\n" +
			 "  -maxusers <#>          Allow up to # simultaneous connections.\n"+
			 "  -noRefresh             Will not refresh the resource codex\n");
			System.exit(0);

		}
		while (currentPos < totalArgs);
	}

	
	/**
	 * Each component is null-checked because it may not have been created. Inbound connection
	 * handling stops first, then the sender, then the admin port.
	 */
	public final void stop()
	{
		if (connectionHandler != null)
		{
			connectionHandler.stopServer();
		}

		if (updateManager != null)
		{
			updateManager.stop();
		}

		if (adminPortServer != null)
		{
			adminPortServer.stop();
		}
	}

	/**
	 * @return the maxUsers
	 */
	public int getMaxUsers()
	{
		return maxUsers;
	}

	/**
	 * @return the patchServer active connections
	 */
	public int getActiveConnections()
	{
		// Returns 0 until the connection handler exists.
		if (connectionHandler != null)
		{
			return connectionHandler.getPatchPort();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Returns the number of clients currently waiting for
	 * server resources.
	 * @return the pending resource connections
	*/
	public final int getPendingConnections()
	{

		if (connectionHandler != null)
		{
			return connectionHandler.getResourcePort();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * @return the adminPortNumber
	 */
	public int getAdminPortNumber()
	{
		return adminPortNumber;
	}
	
	/**
	 * @return the patchServerUrl
	 */
	public String getPatchServerUrl()
	{
		return patchServerUrl;
	}
	
	public String [] getWorldNames() {
		return worldNames;
	}
	
	/**
	 * Joins names with commas and no trailing separator. For example, {"Alpha","Beta"} gives
	 * "Alpha,Beta", and an empty array gives "".
	 */
	public String getWorldNameList() {
		StringBuffer nameList = new StringBuffer("");
		for (int i = 0; i < worldNames.length; i++) {
			nameList.append(worldNames[i]);
			if (i < (worldNames.length-1)) nameList.append(",");
		}
		return nameList.toString();
	}

	/**
	 * @return the loginserver connection limit
	 */
	public int getConnectionLimit()
	{
		// Without a handler, this reports 100 and logs a warning.
		if (connectionHandler != null)
		{
			return connectionHandler.getLoad();
		}
		else
		{
			Log.logWarningTagged(logName, "connectionHandler has not been set!");
			return 100;
		}
	}


	/**
	 * @return The AdminPort server
	 */

	private PatchAdminPort startAdminPort()
	{
		// Enabled only when "allowAdmin" is true. If the admin port fails to run, the server is
		// stopped and the process exits with -1. When disabled, this returns null.
		boolean adminEnabled = propertiesManager.getBooleanProperty(namespaceName, "allowAdmin");
		PatchAdminPort adminPortServer = null;

		if (adminEnabled)
		{
			adminCommands = new AdminCommands(this);
			adminPortServer = new PatchAdminPort(this, adminPortNumber, adminPortRange, adminCommands);
			if (adminPortServer != null && adminPortServer.isRunning())
			{
				Log.logInfoTagged(logName, "PatchAdminPort successfully initialized");
			}
			else
			{
				Log.logWarningTagged(logName, "PatchAdminPort did not initialize correctly.");
				stop();
				adminPortServer = null;
				System.exit(-1);
			}
		}
		else
		{
			Log.logInfoTagged(logName, "Patch Server Admin Port has been disabled.");
		}

		return adminPortServer;
	}


	/**
	 * Returns the version number for this patch server build.
	 * @return The current server version
	 */
	public final String getVersion()
	{
		if (versionInfo != null)
		{
			return (versionInfo.getVersionString());
		}
		else
		{
			return ("UNKNOWN");
		}
	}


	/**
	 * Returns the total number of active connections.
	 * @return The current number of connections
	 */
	public final int getConnectionCount()
	{
		if (connectionHandler != null)
		{
			return (connectionHandler.getConnectionCount());
		}
		else
		{
			return (0);
		}
	}

	/**
	 * Returns the value of the maintenance flag currently set on the connection handler.
	 * @return true if the server is getting ready to go offline
	 */
	public final boolean isMaintenanceMode()
	{
		if (connectionHandler != null)
		{
			return(connectionHandler.isFullLoad());
		}
		else
		{
			return(false);
		}
	}

	/**
	 * Returns the intermediate value of the maintenance flag currently set on the connection handler.
	 * A true value represents the period between the time the maintenance command is sent
	 * and when the maintenance command is actually evoked (clients are disconnected).
	 * @return true if the maintenance command has been issued, but not evoked yet
	 */
	public final boolean isMaintenancePending()
	{
		if (connectionHandler != null)
		{
			return(connectionHandler.hasActiveConnections());
		}
		else
		{
			return(false);
		}
	}
	
	/**
	 * Sets the maintenance flag on the connection handler.
	 */
	public final void setMaintenanceMode2(boolean toOffline)
	{
		if (connectionHandler != null)
		{
			connectionHandler.updateLoad(toOffline);
		}
		else
		{
			Log.logWarningTagged(logName, "setMaintenanceMode(): There is no connection handler initialized!");
		}
	}


	/**
	 * Will return the health of the patch server threads.
	 *
	 * @return boolean True if all threads are alive.
	 */
	public final boolean isReady()
	{
		// True only when the connection handler, login client and sender all exist and report
		// running.
		if (connectionHandler != null && connectionHandler.isRunning())
		{
			if (loginClient != null && loginClient.isRunning())
			{
				if (updateManager != null && updateManager.isRunning())
				{
					return (true);
				}
				return (false);
			}
			return (false);
		}

		return (false);
	}



	/**
	 * Returns the codex names held by the resource manager.
	 * @return the codex names, or null if there is no resource manager
	 */
	public final String getCodexStatus()
	{
		if (resourceManager == null)
		{
			return (null);
		}
		else
		{
			return (resourceManager.getCodexNames());
		}
	}


	/**
	 * Returns the total size of the codex index and all resources currently
	 * under management.
	 * @return the total bytes of resource memory
	 */
	public final long getResourceBytes()
	{
		if (resourceManager != null)
		{
			return(resourceManager.getMemoryUsed());
		}
		else
		{
			return(0);
		}
	}


	/**
	 * Returns the size of the passed resource.
	 * @return the total bytes of the requested resource
	 */
	public final long getResourceSize(String resourceName)
	{
		if (resourceManager != null)
		{
			// Only the default codex name, matched case-insensitively, is answered from the codex
			// itself.
			if (resourceName.equalsIgnoreCase(defaultCodexName) == true)
			{
				return(resourceManager.getCodexSize(resourceName));
			}
			else
			{
				CacheEntry ce = resourceManager.fetchFromProvider(resourceName, 0, 0);
				if (ce != null)
				{
					return (ce.getRealCrc());
				}
			}
		}

		// Returns 0 when there is no resource manager or the provider yields no entry.
		return (0);
	}



	/**
	 * Toggles the internal monitoring flag for this object.
	 * @param newState the state to set the monitor flag to
	 */
	public final void setMonitor2(boolean newState)
	{
		Log.logInfoTagged(logName, "setMonitor( "+String.valueOf(newState)+" )");
		monitorEnabled = newState;
	}


	/**
	 * Send a message, in the PatchAdminPort protocol, to the admin port client.
	 * @param newMessage the message to send to the client
	 */
	public final void monitorUpdate2(String newMessage)
	{
		// Every call is logged, but a message is forwarded only when monitoring is on and both the
		// admin port and admin commands exist.
		Log.logInfoTagged(logName, "monitorUpdate( "+newMessage+" )");

		if (monitorEnabled == true)
		{
			if (adminPortServer != null && adminCommands != null)
			{
				if (newMessage.startsWith("CONNECTIONS_CHANGED:") == true)
				{
					if (isMaintenancePending() == true)
					{
						try
						{
							// The prefix ends in ':', so the count is everything after it. For
							// example, "CONNECTIONS_CHANGED:3" gives "3", and then the summary
							// "Entering MAINTENANCE mode. 3 Users still connected." is sent.
							int digitIndex = newMessage.indexOf(':');
							String newCount = newMessage.substring(digitIndex+1);
							int curConnections = Integer.parseInt(newCount);
							String summary;

							if (curConnections == 0)
							{
								summary = "Now in MAINTENANCE mode, -there are 0 Users connected.";
							}
							else
							{
								summary = "Entering MAINTENANCE mode. " + newCount + " Users still connected.";
							}

							adminPortServer.sendMessage2(summary);
						}
						catch(Exception e)
						{
							// A count that does not parse is logged and the update is dropped.
							Log.logWarningTaggedException(logName, "Invalid monitorUpdate() String sent: "+newMessage, e);
							return;
						}
					}
					else
					{
						// Outside a pending maintenance, a connection change sends the full status
						// line instead of the raw message.
						String summary = adminCommands.status(new StringTokenizer("all"));
						adminPortServer.sendMessage2(summary);
					}

				}
				else
				{
					adminPortServer.sendMessage2(newMessage);
				}
			}
		}        
    }
    

	/**
	 * Checks if the server was started.
	 * @return true if the server was started.
	 */
	public final boolean isStarted()
	{
		return (started);
	}



	/**
	 *  Shutdown hook class used to bring the server down
	 *  gracefully.
	 */
	protected static class ShutdownHook extends Thread
	{

		/**
		 * Registered only after the connection broker is assigned, so connectionHandler is
		 * non-null when this runs.
		 */
		private final PatchServer server;

		protected ShutdownHook(PatchServer newServer)
		{
			server = newServer;
		}


		public void run()
		{

			DebugLog.printLine("PatchServer Shutdown hook: Entering MAINTENANCE mode.");
			Log.logWarningTagged(server.logName, "PatchServer Shutdown hook: Entering MAINTENANCE mode.");
			// This sets the same load flag as setMaintenanceMode2(true).
			server.connectionHandler.updateLoad(true);

			DebugLog.printLine("Patch server exiting...");
			Log.logWarningTagged(server.logName, "Patch server exiting...");

		}
	}


}
