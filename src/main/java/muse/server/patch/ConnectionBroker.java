package muse.server.patch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import muse.net.CDUPacket;
import muse.server.HostsAccess;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.comms.CDUPacketSender;
import muse.util.comms.ExceptionAgent;
import muse.util.comms.TCPConnection;

/**
 * The connection broker configures connections and maintains a set of
 * clients, one for each connection.  The broker listens for incoming
 * connection requests and verifies that the IP is allowed access.  The
 * broker does not execute code or deal with the clients.  They run
 * via the TCPConnection objects. The maximum number of connections is
 * set at instantiation; once it is reached further clients are refused.
 *
 */

public class ConnectionBroker implements ExceptionAgent
{

    /**
     * A marker outside the 0..100 percentage range; set only by updateLoad(true) or setLoad2, and
     * reported to the listener as 100.
     */
    public static final int FULL_LOAD = 1000;

    /**
     * Log tag
     */
    private String logTag;

    /**
     * Monitor used when waking the broker threads
     */
    private Thread monitor;

    private ServerSocket serverSocket;

    /**
     * Open connections, indexed by connection id
     */
    private TCPConnection[] connections;
    private int load;
    private int timeoutMillis;
    private boolean stopped;
    private int assignedSlot;
    private int nextSlot;
    private byte maxProtocolVersion;
    private int maxConnections;

    /**
     * Patch server (main application)
     */
    private PatchServer serverConfig;

    /**
     * Packets are supplied to handlers via this class
     */
    private ResourceManager dataHandler;

    /**
     * Sources of packets
     */
    private PacketSender2 patchSource;

    /**
     * Receives the updated load number
     */
    private DaemonPatchServer loadListener;

    /**
     * Count of the current number of open connections
     */
    private int connectionCount;

    /**
     * List of allowed hosts, based on IP
     */
    private HostsAccess accessControl;

    /**
     * The exceptionAgent registered via registerParentExceptionAgent()
     */
    private ExceptionAgent parentExceptionAgent;

    /*
     * Broker types
     */
    private final byte BROKER_TYPE_PATCH = 1;

    private final byte BROKER_TYPE_RESOURCE = 2;

    private BrokerThread patchBroker, resourceBroker;

    /**
     * Constructor
     *
     * @param   serverConfig  The patch server.
     * @param   dataHandler   Supplies packets to the handlers.
     * @param   patchSource   The source of packets to be sent to handlers
     * @param   loadListener  Receives load updates.
     * @param   logTag        Log tag.
     */
    public ConnectionBroker(PatchServer serverConfig, ResourceManager dataHandler,
     PacketSender2 patchSource, DaemonPatchServer loadListener, String logTag)
    {
        stopped = false;
        assignedSlot = 0;
        this.logTag = logTag;
        this.serverConfig = serverConfig;
        maxProtocolVersion = CDUPacket.PROTOCOL_VERSION;
        this.dataHandler = dataHandler;
        this.patchSource = patchSource;
        this.loadListener = loadListener;
        timeoutMillis = 100000;
        accessControl = new HostsAccess();
        nextSlot = 0;
        // connections is still null here, so this takes the first-call branch and sizes the array
        // to the configured user limit.
        setMaxConnections(serverConfig.getMaxUsers());

        // Each broker thread starts only if its property enables it. Both are daemon threads, so
        // they never keep the JVM alive on their own.
        if (PropertiesManager.getBooleanProperty("patchServer", "handlesPatching")) {
            patchBroker = new BrokerThread(this, "PatchBrokerThread",
                              PropertiesManager.getIntProperty("patchServer", "patchServerPort"),
                              PropertiesManager.getIntProperty("patchServer", "patchServerPortRange"),
                              BROKER_TYPE_PATCH);
            patchBroker.setDaemon(true);
            patchBroker.start();
        }
        if (PropertiesManager.getBooleanProperty("patchServer", "handlesResources")) {
            resourceBroker = new BrokerThread(this, "ResourceBrokerThread",
                                  PropertiesManager.getIntProperty("patchServer", "resourceServerPort"),
                                  PropertiesManager.getIntProperty("patchServer", "resourceServerPortRange"),
                                  BROKER_TYPE_RESOURCE);
            resourceBroker.setDaemon(true);
            resourceBroker.start();
        }
    }

    /**
     * @param e the exception that occurred
     * @param agent the agent that reported the exception
     * @see muse.util.comms.ExceptionAgent#onException(java.lang.Exception, muse.util.comms.ExceptionAgent)
     */
    public void onException(Exception e, ExceptionAgent agent) {

        // Look for TCPConnection exceptions
        String tmpStr = e.getMessage();

        // Only messages with this prefix are treated as a connection closing; all others go to the
        // parent agent, or stop the server if there is none.
        if (tmpStr != null && tmpStr.startsWith("TCPConnectionStop: ")) {
            try {
                // The id is the text between the last '[' and the last ']', so "TCPConnectionStop:
                // closed [7]" frees slot 7. A message without brackets or with a non-numeric id
                // throws here and is only logged.
                int conNum = Integer.parseInt(tmpStr.substring(tmpStr.lastIndexOf('[')+1, tmpStr.lastIndexOf(']')));
                removeConnection(conNum);
             } catch( Exception f ) {
                Log.logInfoTagged(logTag, "ConnectionBroker:OnException(): should have gotten a valid id number...");
             }
             // Otherwise just pass the exception up the chain
        } else if (parentExceptionAgent != null) {
            parentExceptionAgent.onException(e, agent);
        } else {
            Log.logWarningTaggedException(logTag, "Exception occurred:", e);
            Log.logInfoTagged(logTag, "Shutting down server...");
            // With no parent registered, any exception other than a connection stop shuts the
            // whole server down.
            serverConfig.stop();
        }
    }

    /**
     * Allows other ExceptionAgents to get exceptions from connection handlers.
     * @param parentExceptionAgent The parent ExceptionAgent.
     */
    public void registerParentExceptionAgent(ExceptionAgent parentExceptionAgent) {
        this.parentExceptionAgent = parentExceptionAgent;
    }

    /**
    *
    * This method simply increases or adds to the
    * size of the connections array.  If the array will be made smaller,
    * then this method does nothing.
    *
    * @param	maxUsers	The size for the client array
    *
    * @see														#ConnectionBroker
    */
    private final void setMaxConnections(int maxUsers)
    {
        TCPConnection[] tmpArray;
        // Attempting to set the size of an empty array
        if (connections == null) {
            maxConnections = maxUsers;
            connections = new TCPConnection[maxUsers];
            return;
        } else {
            synchronized (connections) {
                try {
                    // Downsizing the array dynamically not yet supported
                    if (maxUsers <= connections.length) {
                        Log.logInfoTagged(logTag, "Dynamic shrinking of connections array not supported.");
                        return;
                    }

                    // Use a temp array to resize the client list
                    tmpArray = new TCPConnection[maxUsers];

                    // Transfer old clients to the new array
                    synchronized (connections) {
                        for (int i = 0; i < connections.length; i++) {
                            // Old connections keep their index in the larger array, because each
                            // index is the id its connection was attached with.
                            tmpArray[i] = connections[i];
                        }

                        // GC the old clients array
                        connections = null;

                        // Switch the tmp array back to the clients array
                        connections = tmpArray;

                        // If this is a new max then save it
                        if (maxConnections < maxUsers) {
                            maxConnections = maxUsers;
                        }
                    }
                } catch (Exception e ) {
                    Log.logWarningTaggedException(logTag, "setMaxUsers", e);
                }
            }
        }
    }

    /**
    *
    * Drop a connection to a client
    *
    * @param	client	Integer id of the connection in the clients array
    *
    *
    */
    protected void dropConnection( int client )
    {
        // The count is not changed here; only removeConnection calls onConnectionClosed.
        synchronized (connections) {
            connections[client].dropConnection("Connection dropped");
            connections[client] = null;
        }
    }

    /**
    *
    * Getmaximum number of connections
    *
    * @return	Max connections for this instance
    *
    */
    public final int getMaxConnections()
    {

        return maxConnections;
    }

    /**
     * Marks the broker as stopped and closes the broker threads' server
     * sockets.
     *
     *
     */
    public final void stopServer()
    {
        stopped = true;
        // The next slot search after a stop starts again at index 0.
        nextSlot = 0;
        // Each broker thread blocks in accept() on its own socket: closing it ends the thread
        BrokerThread[] brokers = { patchBroker, resourceBroker };
        for (int i = 0; i < brokers.length; i++) {
            if (brokers[i] != null) {
                brokers[i].listening = false;
                try {
                    if (brokers[i].serverSocket != null) {
                        brokers[i].serverSocket.close();
                    }
                } catch (IOException e) {
                    Log.logWarningTaggedException(logTag, "stopHandler()", e);
                }
            }
        }
    }

    /**
     * Returns the connection count.
     *
     * @return	The number of open client connections.
     */
    public final int getConnectionCount() {

        return connectionCount;
    }

    /**
     * Receives connection opening events.
     *
     */
    public final void onConnectionOpened() {

        synchronized (connections) {
            ++connectionCount;
            String tmp = "CONNECTIONS_CHANGED: " + String.valueOf(getConnectionCount());

            serverConfig.monitorUpdate2( tmp );

            int newload = calculateLoad(); // set load value based on connectionCount
            // While the load is FULL_LOAD, connection changes never replace it; only updateLoad(false)
            // or a direct setLoad2 clears it. Otherwise an update is sent only when the count crosses
            // into another 10% step.
            if (!isFullLoad() && (newload != getLoad())) {
                setLoad2(newload);
            }
        }
    }

    /**
     * Returns true if the load is full and there are open connections.
     *
     * @return true if the load is full and the connection count is above zero, false otherwise
     */
    public final boolean hasActiveConnections() {

        if (isFullLoad() && getConnectionCount()>0) {
            return true;
        }

        return false;
    }

    /**
     * Receives connection closing events
     *
     */
    public final void onConnectionClosed()
    {
        synchronized (connections) {
            --connectionCount;

            String tmp = "CONNECTIONS_CHANGED: " + String.valueOf(getConnectionCount());
            serverConfig.monitorUpdate2( tmp );

            int newload = calculateLoad(); // set load value based on connectionCount
            if (!isFullLoad() && (newload != getLoad())) {
                setLoad2(newload);
            }
        }
    }

    /**
    *
    * Returns the current load as a percentage, rounded down to a multiple of 10.
    */
    public final int calculateLoad()
    {
        //Given the current number of connections, this method returns the load.
        int a = (int)(10.0 * (double)connectionCount / (double)maxConnections);

        // Worked example: 37 connections with a maximum of 100 gives 3.7, truncated to 3, so the
        // load is 30. 99 of 100 still gives 90, and only a full house gives 100.
        return (a * 10);
    }


    /**
    *
    * Returns current load.  Values are 0 to 100, or FULL_LOAD.
    *
    * @return	the load value.
    */
    public final int getLoad()
    {

        return load;
    }

    /**
    *
    * Returns whether the load is full
    *
    * @return true if the load is full; false If not.
    */
    public final boolean isFullLoad() {

        return getLoad() == FULL_LOAD;
    }

    /**
    *
    * Sets the current load to full, or to the load calculated from the
    * connection count.
    *
    * @param	full	true to mark the load as full
    */
    final void updateLoad( boolean full )
    {
        if (full) {
            setLoad2(FULL_LOAD);
        } else {
            setLoad2(calculateLoad());
        }
    }

    /**
    *
    * Sets the current load.  Values are 0 to 100, or FULL_LOAD.
    *
    * @param	percent	the new load
    */
    public final void setLoad2( int percent )
    {

        // First report the change
        Log.logInfoTagged(logTag, "ConnectionBroker:setLoad(): Load has changed from "
                + load + " to " + percent);

        load = percent;

        // FULL_LOAD is stored unchanged so isFullLoad() stays true, but the listener is told 100.
        // Other values are clamped to 0..100 before they are sent, e.g. -5 is sent as 0 and 140 as
        // 100.
        if ( load == FULL_LOAD ) {
            loadListener.sendUpdate(100);
            return;
        // Filter out possible out of bounds values for load
        // Valid range is 0 thru 100 inclusive
        } else if (load < 0) {
            Log.logInfoTagged(logTag, "setLoad(): WARNING: attempt to set load below zero. ["
                    + load + "]");
            load = 0;
        } if (load > 100) {
            Log.logInfoTagged(logTag, "setLoad(): WARNING: attempt to set load above 100. ["
                    + load + "]");
            load = 100;
        }

        // Send the new load data
        loadListener.sendUpdate(load);
    }

    /**
    *
    * Clears a connection
    *
    *@param	connectionId
    */
    public void removeConnection(int connectionId)
    {
        Log.logInfoTagged(logTag, "eventConnectionClosed(): connection["
         + connectionId + "] has closed.");

        // Count and load are updated before the slot is cleared, and even for an id outside the
        // array; that case is only logged by the catch below.
        onConnectionClosed();

        synchronized (connections) {
            try {
                connections[connectionId] = null;
            } catch (Exception e) {
                Log.logInfoTagged(logTag, "eventConnectionClosed(): connection["
                        + connectionId + "] does not exist!");
            }
        }
    }

    /**
    *
    * Searches for an available connection spot.  This method avoids always
    * scanning from the start of the connections array by starting the search from
    * the last added index.  A round-robin count is kept so we're always looking from
    * the oldest until the newest - if we get to the top of the array it is reset
    * to zero.
    *
    * @return         	Connection id.  Returns -1 if no slot is free.
    */
    private final int getFirstAvailableSlot2()
    {
        int id = -1;

        // Start searching from the round-robin position
        int index = nextSlot;
        int count = 0;

        synchronized (connections) {
            // At most connections.length slots are checked, so a full array (or one of length 0)
            // returns -1 instead of looping forever.
            while ((id == -1) && (count < connections.length)) {
                // we've found a hole in the array
                if (connections[index] == null) {
                    id = index;
                    break;
                }

                // count for each slot checked
                ++count;
                // increment for round robin
                ++index;
                // skip to bottom of array if at top
                if (index >= connections.length) {
                    index = 0;
                }

            }

            // Keep track of the round robin
            if (id > -1) {
                // The next search starts just after the slot handed out, so a slot freed below it
                // is reused only once the scan wraps round. Example: with 4 slots, nextSlot 3,
                // slots 3 and 0 taken and slot 1 free, this returns 1 and sets nextSlot to 2.
                nextSlot = id + 1;

                // Wrap
                if (nextSlot >= connections.length) {
                    nextSlot = 0;
                }
            }

            return (id);
        }
    }

    /** Sends the refusal code, then closes the stream and the client's socket even if the send fails. */
    private static void refuse(DataOutputStream dos, Socket serverSocket, int code) throws IOException {
        try {
            dos.writeByte(code);
        } finally {
            dos.close();
            serverSocket.close();
        }
    }

    /**
    *
    * Assigns client a resource server connection and returns an int specifying
    * this slot in the underlying data structure.
    *
    * This method is synchronized using an array-level lock.  The serversocket
    * is not syncrhonized, that is, this method is not called in a threadsafe manner
    * according to the TCP protocol.  If the value assignedSlot is made into a
    * local variable here, then the client will not get the correct result because
    * another thread will be saving to this variable as soon as the accept cycle
    * is complete.
    *
    * @param  serverSocket   the accepted client socket.
    * @param	brokerType    the type of broker that accepted the socket.
    *
    * @return	assigned connection slot
    *
    * @exception IOException If an exception is caught that
    *            the application does not handle.
    */
    private synchronized int assignConnection(Socket serverSocket, byte brokerType) throws IOException {
        // Reset the assigned slot
        assignedSlot = -1;

        // Data streams for the exchange
        DataOutputStream dos = new DataOutputStream(serverSocket.getOutputStream());
        DataInputStream dis = new DataInputStream(serverSocket.getInputStream());

        // Is server at full load or too many connections for this instance?
        if (isFullLoad() || getConnectionCount() >= getMaxConnections()) {
            Log.logInfoTagged(logTag, "setConnection(): No available connection slots.");

            refuse(dos, serverSocket, 4);
            serverSocket = null;

            return assignedSlot;
        }

        // Can client run on this host?
        if (accessControl.isAllowed( serverSocket ) == false) {
            Log.logInfoTagged(logTag, "setConnection(): Client from IP ["
                    + serverSocket.getInetAddress() + "] denied access.");

            refuse(dos, serverSocket, 3);
            serverSocket = null;

            return assignedSlot;
        }

        // Synch at the array level
        synchronized (connections) {
            // We have a valid connection and are still under the max capacity -here's a slot
            assignedSlot = getFirstAvailableSlot2();

            // If assignedSlot is -1 then no free slot was found
            // -if so something is very wrong
            if (assignedSlot >= 0) {
                switch (brokerType) {
                case BROKER_TYPE_PATCH:
                    PatchConnection conn = new PatchConnection(dataHandler, patchSource, loadListener.getKeepAliveTimer());
                    conn.setServerName(serverConfig.getPatchServerUrl());
                    CDUPacketSender patchPacketSender = new CDUPacketSender("patchserver");
                    // Create a tcpconnection for the client
                    connections[assignedSlot] = new TCPConnection(maxProtocolVersion, timeoutMillis, conn, patchPacketSender, logTag);
                    break;
                case BROKER_TYPE_RESOURCE:
                    ResourceConnectionHandler resourceHandler = new ResourceConnectionHandler(dataHandler, loadListener.getKeepAliveTimer());
                    resourceHandler.setUserName(PropertiesManager.getStringProperty("patchServer", "resourceServerUrl"));
                    CDUPacketSender resourceMasterPacketSender = new CDUPacketSender("resourceserver");
                    // Create a tcpconnection for the client
                    connections[assignedSlot] = new TCPConnection(maxProtocolVersion, timeoutMillis, resourceHandler, resourceMasterPacketSender, logTag);
                    break;
                default:
                }

                // Allow other ExceptionAgents to get exceptions from connection handlers
                connections[assignedSlot].registerParentExceptionAgent(this);

                // Read timeout of 300000 ms on the accepted socket, set before the socket is
                // handed to the connection.
                serverSocket.setSoTimeout(300000);

                // The slot index doubles as the connection id: dropConnection and removeConnection
                // use it directly as the index into connections.
                connections[assignedSlot].attach(serverSocket, dis, dos, assignedSlot);

                // This is where we tell the client he's talking to us
                dos.writeByte(79);

                // The acknowledgement byte is flushed only after attach, so the client hears it
                // once its connection is in the array.
                dos.flush();

                // Increment the connection count
                onConnectionOpened();

                // Log the assignment
                Log.logInfoTagged(logTag, "setConnection(): " + serverSocket.getInetAddress()
                        + " was assigned connectionID [" + assignedSlot + "]");

                // No free slot although the connection count allowed one -this is bad
            } else {
                // The count allowed another client but every slot is occupied; the client gets the
                // same 4 byte as a capacity refusal and the socket is closed.
                Log.logInfoTagged(logTag, "setConnection(): WARNING: current number of connections: "
                        + getConnectionCount() + " but getFirstAvailableSlot() returned -1 !!!");

                // Send non-acknowledge bit
                refuse(dos, serverSocket, 4);
                serverSocket = null;
            }
        }

        return (assignedSlot);
    }

    /**
     * True only when every configured broker thread is alive; false when neither is configured.
     */
    public final boolean isRunning() {
        if (patchBroker == null) {
            if (resourceBroker == null) {
                return false;
            } else {
                return resourceBroker.isAlive();
            }
        } else if (resourceBroker == null) {
            if (patchBroker == null) {
                return false;
            } else {
                return patchBroker.isAlive();
            }
        } else {
            return patchBroker.isAlive() && resourceBroker.isAlive();
        }
    }


    /**
     * 0 means the patch broker was not configured.
     */
    public final int getPatchPort() {
        if (patchBroker != null)
            return patchBroker.getPort();
        else
            return 0;
    }

    /**
     * 0 means the resource broker was not configured.
     */
    public final int getResourcePort() {
        if (resourceBroker != null)
            return resourceBroker.getPort();
        else
            return 0;
    }

    /**
     *   This is the primary server thread
     */
    static class BrokerThread extends Thread {
        ServerSocket serverSocket;
        int port, basePort, portRange;
        boolean listening;
        byte brokerType;
        Object attachment;
        private final ConnectionBroker broker;

        BrokerThread(ConnectionBroker broker, String name, int port, int range, byte type) {
            this.broker = broker;
            listening = false;
            brokerType = -1;
            attachment = null;
            this.setName(name);
            this.port = port;
            this.basePort = port;
            this.portRange = range;
            brokerType = type;
            Log.logInfoTagged(broker.logTag, "BrokerThread ( " + getName() + " ) instantiated");
        }

        public void run() {

            Log.logInfoTagged(broker.logTag, "BrokerThread ( " + getName()
                    + " ): Starting listening thread on port [" + this.port + "]");

            // Sanity checks
            if (portRange < 0) {
                portRange = 0;
            } else if (portRange > 60000) {
                portRange = 60000;
            }

            // Bind the server socket
            // Listening thread will block on accept() and wait for connection requests
            boolean tried = false;

            int attempts = 0;

            while (!tried) {
                try {
                    // Ports up to 1024 are not used
                    if (basePort < 1025) {
                        Log.logWarningTagged(broker.logTag, "BrokerThread.run: the requested port number must be above 1024, -setting to 1025.");
                        port = basePort = 1025;
                    }

                    // Ports above 65535 are not valid
                    if (basePort > 65535) {
                        Log.logWarningTagged(broker.logTag, "BrokerThread.run: the requested port number must be below 65535, -setting to 1025.");
                        port = basePort = 1025;
                    }

                    // The backlog is the connection limit at bind time; ServerSocket uses its
                    // default when this is zero or less, and later growth of the array does not
                    // change it.
                    serverSocket = new ServerSocket(port, broker.maxConnections);

                    tried = true;
                    listening = true;
                } catch (BindException e) {
                    // Each BindException counts as one attempt, so portRange is the number of
                    // ports tried. Example: basePort 5000 and range 3 tries 5000, 5001 and 5002,
                    // then gives up with listening false and run() ends. A range of 0 gives up
                    // after the first failure.
                    ++attempts;

                    // try another port
                    if (portRange > 0 && attempts < portRange) {
                        ++port;

                        // wrap
                        if (port > 65535) {
                            // Going past 65535 wraps back to the base port, not to 1025.
                            port = basePort;
                        }
                    } else {
                        tried = true;
                        listening = false;
                    }
                } catch (Exception e) {
                    Log.logWarningTaggedException(broker.logTag, "BrokerThread.run( " + getName()
                            + " ): could not start thread!", e);
                    tried = true;
                    listening = false;
                }
            }

            // IOExceptions and any other exception from accept or assignConnection are logged and
            // the loop keeps accepting; the loop ends only when listening is false.
            while (listening) {
                try {
                    // ********** This is the blocking call... waits until connection comes in
                    Socket newSocket = serverSocket.accept();

                    if (listening) { // if connection arrives as we shutdown
                        broker.assignConnection(newSocket, brokerType);
                    } else {

                        // Stop all connections

                        synchronized (broker.connections) {
                            for (int i = 0; i < broker.connections.length; i++) {
                                if (broker.connections[i] != null && broker.connections[i].isRunning()) {
                                    broker.connections[i].dropConnection("Server is shutting down...");
                                }
                            }
                        }
                        newSocket.close();
                    }
                } catch (IOException e) {
                    Log.logWarningTaggedException(broker.logTag,
                     "BrokerThread:run(): accept attempt rejected. Ignoring...", e);
                } catch( Exception e ) {
                    Log.logWarningTaggedException(broker.logTag,
                     "BrokerThread:run(): Unexpected error occurred. Ignoring...", e);
                }
            }

            Log.logInfoTagged(broker.logTag, "BrokerThread ( " + getName() + " ): Done.");
        }

        /**
         * After a successful bind this is the port actually bound, which can be above the
         * requested one when earlier ports were in use.
         */
        public final int getPort() {
            return port;
        }

    }

}
