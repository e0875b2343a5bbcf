package muse.server.patch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

import muse.net.CDUPacket;
import muse.net.CDUServerControl;
import muse.util.Log;
import muse.util.PropertiesManager;

/**
 * A DaemonPatchServer is used by the patch server to handle connections back to
 * the LoginServer. This class is used mainly to handle keep-alive calls and 
 * CDUServerControl messages coming in from the login server.
 * <p>
 * Before this class can be usefully used, a fresh connect key must be provided
 * to this server via the sendConnectKey() method.
 */
class DaemonPatchServer implements Runnable {

    private Thread thread;
    
    private String logName;

    // used for CDUServerControl (from login server) messages
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    private PatchConnection packetHandler;
    
    private PatchServer serverConfig;
    
    // properties for the login server
    private String host;
    private int port;
    // used to send CDUServerData packets
    private PacketSender2 packetSender;
    private ConnectKeyMonitor keepAliveTimer;

    private volatile boolean running = false;
    private boolean connected = false;
    // the connect key used to authenticate this resource server with the login server
    private long connectKey;
    // lock management
    private Object lock;

    /**
     * Attempts to connect to a LoginServer at the given host at given port
     * number.
     *                 
     */
    DaemonPatchServer(PatchServer serverConfig, String host, int port, PacketSender2 packetSender, String logName) {
        this.serverConfig = serverConfig;
        this.host = host;
        this.port = port;
        this.packetSender = packetSender;
        this.logName = logName;
        this.lock = new Object();

        // used for status packets (CDUServerControl)
        packetHandler = new PatchConnection(null, packetSender, null);

        // set up daemon
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.setName("DaemonPatchServer");

        // This runs before start(): up to 20 retries, 10 seconds apart.
        if (connect(20)) {
            packetHandler.onConnected(socket, input, 0, 0, null);
            packetHandler.setLogName(this.logName);
            // The same protocol version is used when queuing control packets on this output. The
            // key monitor created next gets 600000 ms, that is ten minutes.
            packetHandler.setOutput(output, CDUPacket.PROTOCOL_VERSION);
            // now start resource key timer as well
            keepAliveTimer = new ConnectKeyMonitor(this, 600000L, this.logName);
        } else {
            System.out.println("DaemonPatchServer<init>: FATAL ERROR - cannot connect to login server: " + this.host + ":" + this.port);
            Log.logWarningTagged(this.logName, "DaemonPatchServer<init>: FATAL ERROR - cannot connect to login server: " + this.host + ":" + this.port);
            // Without a login server connection the process ends with status -1.
            System.exit(-1);
        }
    }

    /**
     * Provides a connection to the specified server. Any outstanding connections
     * should be cleaned up before invoking the loginServerConnect operation.
     * @param attempts the number of retries after the first failed attempt before giving up, so
     *        attempts + 1 tries in all; an interrupted attempt after a stop ends the loop at once.
     *        A value of zero keeps retrying. This method will sleep in between attempts.
     */
    private final boolean connect(int attempts) {
        // starts below zero so that the first failure is not counted
        int retryCount = -1;
        // Reset so the loop always makes at least one attempt.
        connected = false;
        // release the previous connection, if any
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {}
        }
        // connect to the login server
        while (!connected && retryCount < attempts) {
            try {
                // create the socket to connect to the login server at configured
                socket = new Socket(host, port);
                // The 60 s timeout makes the blocking read in run() return periodically. The
                // timeout surfaces as InterruptedIOException, which the loop ignores.
                try {
                    socket.setSoTimeout(60000);
                } catch (SocketException e) {
                    Log.logWarningTaggedException(logName, "Error setting socket timeout!", e);
                }
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
                connected = true;
            } catch (InterruptedIOException e) {
                Log.logWarningTaggedException(logName, "Interrupted while attempting to connect to login server. " + "isAlive=" + running, e);
                // if not running then exit loop
                if (!running) {
                    // Pushing the count past attempts ends the loop when the daemon has been
                    // stopped.
                    retryCount = attempts + 1;
                }
            } catch (Exception e) {
                Log.logWarningTaggedException(logName, "DaemonPatchServer.loginServerConnect: " + "Exception occurred while attempting connect", e);
                System.out.println("DaemonPatchServer.loginServerConnect: " + "Exception trying to connect: " + e.getMessage());
            } finally {
                // no connection so far...
                if (!connected) {
                    // increment the loop counter if supposed to retry
                    if (attempts != 0) {
                        ++retryCount;
                    }
                    // The last failed attempt skips the sleep.
                    if (retryCount < attempts) {
                        connected = false;
                        Log.logInfoTagged(logName, "Unable to connect to LoginServer [" + host + ":" + port + "].\nRetrying in 10 seconds...");
                        try {
                            Thread.sleep(10000);
                        } catch (Exception e) {}
                    }
                }
            }
        }
        if (!connected) {
            Log.logWarningTagged(logName, "Gave up trying to connect after " + retryCount + " attempts.");
        } else {
            Log.logInfoTagged(logName, "Successfully connected to login server [" + host + ":" + port + "].");
        }
        return connected;
    }

    /**
     * Sets the fresh connection key used to re-validate (keep alive). This key is sent
     * to the login server.
     * 
     * @param key The fresh connect key used by the login server to validate this resource server.
     * 
     */
    public final void sendConnectKey(long key) {
        Log.logInfoTagged(logName, "Fresh connectKey generated. Notifying LoginServer...");
        // Shares the lock with sendUpdate, so the key and the packets queued for it are not
        // interleaved with an update.
        synchronized (lock) {
            connectKey = key;
            CDUServerControl control;
            // send over each userset
            String[] worldNames = serverConfig.getWorldNames();
            // For each world name up to two packets are queued: type 2 when patching is enabled,
            // type 3 when resources are enabled.
            for (int i = 0; i < worldNames.length; ++i) {
                // first send the patch server data, if requested
                if (PropertiesManager.getBooleanProperty("patchServer", "handlesPatching")) {
                    // get a thread safe control packet
                    control = packetSender.acquireControl();
                    // make the call
                    packetSender.setInfo(control, serverConfig.getPatchServerUrl(), serverConfig.getActiveConnections(), serverConfig.getMaxUsers(), serverConfig.getConnectionLimit(), key, serverConfig.getAdminPortNumber(), 0, worldNames[i], CDUServerControl.PATCH_INFO, serverConfig.getResourceSize("browser.cdx"));
                    // add to queue
                    packetSender.addPacket2(control, output, CDUPacket.PROTOCOL_VERSION);
                }
                // now send the resource server data, if requested
                if (PropertiesManager.getBooleanProperty("patchServer", "handlesResources")) {
                    // get a thread safe control packet
                    control = packetSender.acquireControl();
                    // make the call
                    packetSender.setInfo(control, serverConfig.getPatchServerUrl(), serverConfig.getPendingConnections(), serverConfig.getMaxUsers(), serverConfig.getConnectionLimit(), key, serverConfig.getAdminPortNumber(), 0, worldNames[i], CDUServerControl.RESOURCE_INFO, serverConfig.getResourceSize("resource.cdx"));
                    // add to queue
                    packetSender.addPacket2(control, output, CDUPacket.PROTOCOL_VERSION);
                }
            }
        }
    }

    /**
     * Provides an update on the number of maximum connections this server can have at
     * any one time. This may change over time, since the server may be busy and unable
     * to take extra connections.
     */
    public final void sendUpdate(int connectionLimit) {
        // Uses the key stored by the last sendConnectKey, which is 0 until the first one.
        synchronized (lock) {
            CDUServerControl control;
            // send over each userset
            String[] worldNames = serverConfig.getWorldNames();
            for (int i = 0; i < worldNames.length; ++i) {
                // first send the patch server data, if requested
                if (PropertiesManager.getBooleanProperty("patchServer", "handlesPatching")) {
                    // get a thread safe control packet
                    control = packetSender.acquireControl();
                    // make the call
                    packetSender.setInfo(control, serverConfig.getPatchServerUrl(), serverConfig.getActiveConnections(), serverConfig.getMaxUsers(), connectionLimit, connectKey, serverConfig.getAdminPortNumber(), 0, worldNames[i], CDUServerControl.PATCH_INFO, serverConfig.getResourceSize("browser.cdx"));
                    // add to queue
                    packetSender.addPacket2(control, output, CDUPacket.PROTOCOL_VERSION);
                }
                // now send the resource server data, if requested
                if (PropertiesManager.getBooleanProperty("patchServer", "handlesResources")) {
                    // get a thread safe control packet
                    control = packetSender.acquireControl();
                    // make the call
                    packetSender.setInfo(control, serverConfig.getPatchServerUrl(), serverConfig.getPendingConnections(), serverConfig.getMaxUsers(), connectionLimit, connectKey, serverConfig.getAdminPortNumber(), 0, worldNames[i], CDUServerControl.RESOURCE_INFO, serverConfig.getResourceSize("resource.cdx"));
                    // add to queue
                    packetSender.addPacket2(control, output, CDUPacket.PROTOCOL_VERSION);
                }
            }
        }
    }

    public final ConnectKeyMonitor getKeepAliveTimer() {
        return keepAliveTimer;
    }

    public final void start() {
        running = true;
        // The thread was built in the constructor, so this may be called only once; a second
        // Thread.start() throws IllegalThreadStateException.
        thread.start();
    }

    public final boolean isRunning() {
        return running;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void stop() {
        synchronized (this) {
            // run() notices the flag only after its blocking read returns; on every socket
            // that happens at least every 60000 ms.
            running = false;
            notify();
        }
    }

    /**
     * On success the handler is rebound to the new streams and a fresh key is sent. On failure
     * running is cleared, which ends run().
     */
    private void reconnect(int retryCount) {
        // retry connection to same server
        Log.logInfoTagged(logName, "Attempting to establish connection to LoginServer [" + host + ":" + port + "]");
        // get a new connection
        if (connect(retryCount)) {
            packetHandler.onConnected(socket, input, 0, 0, null);
            packetHandler.setLogName(logName);
            packetHandler.setOutput(output, CDUPacket.PROTOCOL_VERSION);
            // The new connection is validated again with a newly generated key.
            this.sendConnectKey(keepAliveTimer.generateKey());
        } else {
            running = false;
        }
    }

    public final void run() {
        byte packetType;
        Log.logInfoTagged(logName, "DaemonPatchServer: Started...");
        // start the keep-alive timer
        keepAliveTimer.start();
        // loop and read from the loginServer
        while (running) {
            try {
                // Read packet type from login server (blocking call)
                packetType = (byte) input.read();
                switch (packetType) {
                    // connection closed cleanly
                    case -1:
                        Log.logWarningTagged(logName, "Lost the connnection to LoginServer [" + host + "]");
                        // only reconnect if we really want to stay online
                        if (running) {
                            reconnect(0);
                        }
                        break;
                    // The rest of the packet is left to packetHandler, which was given this input
                    // stream in onConnected.
                    case 12:
                        // provide the packet handler (with caution) to manage this patch server
                        if (!packetHandler.onByteReceived(null, packetType)) {
                            Log.logWarningTagged(logName, "Error occurred handling CDUServerControl packet.");
                        }
                        break;
                    default:
                        Log.logWarningTagged(logName, "Unknown CDU packet type: " + packetType);
                }
            } catch (java.io.InterruptedIOException e) {
            // thrown on socket read timeout; keep looping
            } catch (SocketException e) {
                Log.logWarningTagged(logName, "Lost the connnection to LoginServer [" + host + "]");
                // only reconnect if running
                if (running) {
                    reconnect(0);
                }
            } catch (Exception e) {
                Log.logWarningTaggedException(logName, "Exception occurred with LoginServer [" + host + "]", e);
                // Any other error ends the loop, which then stops the timer and the server.
                running = false;
            }
        }
        // stop the keep-alive timer
        keepAliveTimer.stop();
        try {
            socket.close();
        } catch (Exception e) {}
        // Leaving the loop for any reason shuts down the whole patch server.
        serverConfig.stop();
        Log.logInfoTagged(logName, "DaemonPatchServer: Done.");
    }
}
