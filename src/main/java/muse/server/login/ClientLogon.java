package muse.server.login;

import java.io.DataOutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Random;
import java.util.Vector;

import muse.net.CDULogin;
import muse.net.CDUPacket;
import muse.util.DebugLog;
import muse.util.PropertiesManager;

/**
 * Handles all aspects of client login.
 * <p>
 * Client login consist of:
 * <p>
 * 1. Authentication.<br>
 * 2. Creating an account on the server for a new guest user.<br>
 * 3. Providing the client with connect information (ip address, port) for
 * the world server the user wishes to join<br>
 */
class ClientLogon implements Runnable {

    private Vector loginQueue;
    private Vector socketQueue;
    private LoginManager loginContext;
    private ServerHandler worldManager;
    private Random random;
    private int nextSessionId = 1;
    // Are guests allowed to login to this server?
    private boolean guestsAllowed;
    // The connection to persistent storage (jdbc)
    private Connection connection;
    // For selecting information about a guest
    private PreparedStatement selectGuestStatement;
    // For creating guests
    private PreparedStatement insertGuestStatement;
    private ResultSet resultSet = null;

    // Message table keys
    private final String MSG_SUCCESS = "LM_100";
    private final String MSG_NO_WORLD = "LM_101";
    private final String MSG_NEW_ACCOUNT = "LM_102";
    private final String MSG_FAILED = "LM_103";
    private final String MSG_HAS_ACCOUNT = "LM_105";

    /** Value as returned as .authenticate result as invalid password error */
    private final int RESULT_INVALID_PASSWORD = 1;
    /** Value as returned as .authenticate result for a new account */
    private final int RESULT_NEW_ACCOUNT = 2;
    /** Value as returned as .authenticate result for existing account */
    private final int RESULT_EXISTING_ACCOUNT = 3;

    private Object lock = new Object();
    private boolean shutdown;
    // server name.
    private String serverName;
    // recent client connections to the server
    private Vector recentSockets = new Vector(5);

    /**
     * Constructs a ClientLogon object.
     *
     * @param loginContext the LoginManager this ClientLogon works for.
     * @param worldManager the ServerHandler for which this ClientLogon
     *                     will be handling logins.
     */
    ClientLogon(LoginManager loginContext, ServerHandler worldManager) {
        this.loginContext = loginContext;
        serverName = "loginServer";
        this.worldManager = worldManager;

        loginQueue = new Vector(20, 10);
        socketQueue = new Vector(20, 10);
        random = new SecureRandom();

        // does the login server allow guests client connections?
        guestsAllowed = false;
        if (PropertiesManager.getStringProperty(serverName,
                        "allowGuests").equals("1")) {
            System.out.println("ClientLogon:  Guests are allowed");
            guestsAllowed = true;
        }

        try {
            // Create a connection to the jdbc data store
            connection = loginContext.getConnection();

            // If we are not connected to a db, we don't
            // need to go any further.
            if (connection == null) {
                return;
            }

            // The statement to use for retrieving information about
            // an existing guest user.
            selectGuestStatement = connection.prepareStatement(
                "SELECT password FROM guest WHERE username = ?");

            // The statement to use for creating a new guest user.
            insertGuestStatement = connection.prepareStatement(
                "INSERT INTO guest VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,? )");

            // find out what the next session id in the db is
            Statement statement = connection.createStatement();
            ResultSet resultSet = statement.executeQuery(
                "SELECT MAX(sessionid) FROM session_log");

            if (resultSet.next()) {
                nextSessionId = resultSet.getInt(1) + 1;
            }
            resultSet.close();
            statement.close();
        } catch (Exception e) {
            DebugLog.fatalWithException("Error loading jdbc driver", e);
            System.exit(-1);
        }
    }

    /**
     * Main server processing loop.
     */
    public void run() {
        CDULogin newLogin;
        CDULogin reply;
        Socket lastSocket = null;
        Socket clientSocket;
        int selectedWorld = 0;
        byte clientProtocolVersion;
        boolean connecting = false;
        boolean authenticated;
        String mesg = MSG_FAILED;
        int result = 0;
        Object[] args = null;

        Thread.currentThread().setName("ClientLogon");

        while (!shutdown) {
            try {
                // wait for a packet from a connected client
                synchronized (lock) {
                    if (loginQueue.isEmpty()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ie) {
                            DebugLog.debugPrint(
                                       "New CDULogin packet for us..");
                        }
                    }

                    if (shutdown) {
                        // get out of the main loop
                        break;
                    }

                    // get the connection from client
                    newLogin = (CDULogin) loginQueue.remove(0);

                    if (lastSocket != null) {
                        recentSockets.add(lastSocket);
                        if (recentSockets.size() == 5) {
                            ((Socket) recentSockets.remove(0)).close();
                        }
                        lastSocket = null;
                    }

                    clientSocket = (Socket) socketQueue.remove(0);
                    lastSocket = clientSocket;
                }

                connecting = true;
                authenticated = true;
                args = null;

                int status = newLogin.status;

                // differentiate between worldlist request,
                // coord request, or a full login
                if ((status >= CDULogin.PATCH_COORDS_REQUEST) &&
                    (status <= CDULogin.RESOURCE_COORDS_REQUEST)) {
                    // TGS,PMS,RGS request special case
                    handleServerCoordsRequest(newLogin, clientSocket);
                    continue;
                }else if (newLogin.status == CDULogin.LIST_OF_WORLDS_REQUEST) {
                    handleWorldListRequest(newLogin, clientSocket);
                    continue;
                }else if (!worldManager.hasWorld(newLogin.worldName)) {
                    DebugLog.warn("No such world: " + newLogin.worldName);
                    mesg = MSG_NO_WORLD;
                    args = new Object[1];
                    args[0] = newLogin.worldName;
                    authenticated = false;
                }

                if (authenticated) {
                    DebugLog.debugObject(this, "UserName: " + 
                                                    newLogin.username);
                    DebugLog.debugObject(this, "Password: " + 
                                                    (newLogin.password == null ? "null" : "****"));
                    // Handle blank password. Since even empty passwords are
                    // inserted as some minimum length string by the client,a
                    // blank password likely indicates a client problem.
                    if ((newLogin.username == null) ||
                        (newLogin.username.trim().length() == 0) ||
                        (newLogin.password == null) ||
                        (newLogin.password.trim().length() == 0)) {

                        if (newLogin.password != null && newLogin.password.trim().length() == 0) {
                            DebugLog.warn("ClientLogon[run]: Password for " +
                                          newLogin.username + " is blank!  " +
                                          "Login will be rejected");
                        }
                        authenticated = false;
                        mesg = MSG_FAILED;
                    }
                }

                // we will authenticate the user against the db
                if (authenticated) {
                    try {
                        switch (authenticate(newLogin)) {
                        case RESULT_INVALID_PASSWORD:
                            // existing guest, yet invalid password
                            mesg = MSG_FAILED;
                            authenticated = false;
                            break;
                        case RESULT_NEW_ACCOUNT:
                            if (guestsAllowed) {
                                // doesn't have an account
                                // but are guests allowed on this server?
                                selectGuestStatement.setString(1,
                                    newLogin.username);
                                resultSet = selectGuestStatement.
                                    executeQuery();

                                if (resultSet.next()) {
                                    // This guest already has an account
                                    // he must provide the
                                    // correct password to login
                                    mesg = MSG_HAS_ACCOUNT;
                                    authenticated = false;
                                } else {
                                    // create an account for them
                                    createGuestAccount(newLogin);
                                    mesg = MSG_NEW_ACCOUNT;
                                    authenticated = true;
                                }
                            } else {
                                // Guests not allowed.
                                mesg = MSG_FAILED;
                                authenticated = false;
                            }
                            break;
                        case RESULT_EXISTING_ACCOUNT:
                            // the user has an account
                            // they provided the correct password..
                            mesg = MSG_SUCCESS;
                            authenticated = true;
                            break;
                        }
                    } catch (Exception e) {
                        DebugLog.warnWithException(
                                       "Problems with database...", e);
                        mesg = MSG_FAILED;
                        authenticated = false;
                    }
                }

                // default to English when no language is given
                if (newLogin.uiLanguage == null) {
                    DebugLog.warn("ClientLogin: Invalid login language " +
                        "setting: " + newLogin.uiLanguage);
                    newLogin.uiLanguage = "en";
                }

                // create a CDULogin packet to send back to the client
                reply = loginContext.borrowLogin();
                reply.uiLanguage = newLogin.uiLanguage;

                clientProtocolVersion = newLogin.protocolVersion;

                if (clientProtocolVersion > CDUPacket.PROTOCOL_VERSION) {
                    // we don't handle these...
                    DebugLog.debugPrint("Got connection attempt from " +
                                                "client (protocol) version " +
                                                "newer than us! " +
                                                "Rejecting it...");
                    connecting = false;
                    continue;
                } 

                if (connecting && authenticated) {
                    WorldServerInfo wsi;
                    PatchServerInfo psi;
                    ResourceServerInfo rsi;

                    wsi = worldManager.
                        findWorldServer(newLogin.worldServerIP, 
                                        newLogin.worldName);

                    DebugLog.debugPrint("ClientLogin[]: requesting " +
                                        "worldName = " + newLogin.worldName +
                                        "  IP: " + newLogin.worldServerIP);

                    // for some reason we didn't make a connection
                    // with the world server in time: wait up to five
                    // seconds for one, else refuse the login
                    for (int wait = 0; wsi == null && wait < 5; wait++) {
                        try {
                            Thread.sleep(1000); 
                        }catch (Exception e) {}

                        wsi = worldManager.
                            findWorldServer(newLogin.worldServerIP, 
                                            newLogin.worldName);
                    }

                    if (wsi == null) {
                        reply.set(0, 0, -1, 0);
                        reply.status = CDULogin.LOGIN_REJECTED;
                        reply.message = loginContext.formatMessage(
                                            newLogin.uiLanguage, 
                                            new Object[] {newLogin.worldName},
                                            MSG_NO_WORLD);
                        reply.worldName = newLogin.worldName;
                        sendReply(reply, clientSocket, clientProtocolVersion);
                        connecting = false;
                        continue;
                    }

                    DebugLog.debugPrint("ClientLogin[]: connecting to: " +
                                        "worldName = " + wsi.worldName +
                                        "  ip = " + wsi.ip + 
                                        "  gameName = " + wsi.userGameName);

                    // get an available patch server info packet (if any)
                    psi = worldManager.findPatchServer(newLogin.worldName);

                    // get an available resource server info packet (if any)
                    rsi = worldManager.findResourceServer(newLogin.worldName);

                    System.out.println("Success: " + mesg + 
                                       " clientProtocolVersion: " + 
                                       clientProtocolVersion);

                    reply.set(0, 0, -1, 0);

                    reply.status = CDULogin.LOGIN_ACCEPTED;
                    reply.message = loginContext.formatMessage(
                                            newLogin.uiLanguage, 
                                            args, mesg);
                    reply.worldName = wsi.worldName;
                    reply.username = newLogin.username;
                    reply.password = newLogin.password;

                    reply.worldURL = wsi.getIp();
                    reply.worldPort = wsi.getPort();
                    reply.worldUDPPort = wsi.getUdpPort();
                    reply.worldKey = random.nextLong();
                    reply.sessionid = nextSessionId++;

                    if (psi != null) {
                        reply.patchURL = psi.getIp();
                        reply.patchPort = psi.getPort();
                        reply.patchKey = psi.connectKey; 
                        reply.patchCodexCRC32 = psi.codexCrc;
                    }else {
                        reply.patchURL = "NONE";
                        reply.patchPort = 0;
                        reply.patchKey = 0;
                        reply.patchCodexCRC32 = 0;
                    }

                    if (rsi != null) {
                        reply.resourceURL = rsi.getIp();
                        reply.resourcePort = rsi.getPort();
                        reply.resourceKey = rsi.connectKey;
                        reply.resourceCodexCRC32 = rsi.codexCrc;

                    }else {
                        reply.resourceURL = "NONE";
                        reply.resourcePort = 0;
                        reply.resourceKey = 0;
                        reply.resourceCodexCRC32 = 0;
                    }

                    // send the login info to the world server...
                    worldManager.forwardLogin(wsi, reply);
                }else {
                    System.out.println("Failed: " + mesg);

                    reply.set(0, 0, -1, 0);

                    reply.status = CDULogin.LOGIN_REJECTED;
                    reply.message = loginContext.formatMessage(
                                            newLogin.uiLanguage, 
                                            args, mesg);
                    reply.worldName = newLogin.worldName;
                }

                sendReply(reply, clientSocket, clientProtocolVersion);

                connecting = false;
            }catch (Exception e) {
                DebugLog.warnWithException("Critical Loop - recovering... ",
                                           e);
            }
        }
    }

    /**
     * Sends a login reply to the user.
     *
     * @param packet the packet to send back to the client
     * @param socket the socket on which the client connection is established 
     * @param clientProtocolVersion the protocol version to write the packet with
     */
    private void sendReply(CDULogin packet, Socket socket, 
                           byte clientProtocolVersion) {
        try {
            packet.write(new DataOutputStream(socket.getOutputStream()),
                 clientProtocolVersion);
        }catch (Exception e) {
            DebugLog.warnWithException("Error writing to client", e);
        }
    }

    /**
     * Adds a login request packet to the queue.
     */
    public void queueLogin(CDULogin loginPacket, Socket socket) {
        synchronized (lock) {
            loginQueue.addElement(loginPacket);
            socketQueue.addElement(socket);

            lock.notify();
        }
    }

    /**
     * Authenticate a user.
     * 
     * @return RESULT_EXISTING_ACCOUNT if the user entered the correct
     * password of a guest, RESULT_INVALID_PASSWORD if the password is
     * wrong, or RESULT_NEW_ACCOUNT if this is a new user.
     */
    private int authenticate(CDULogin loginPacket) 
        throws SQLException {
        // If we don't have a db connection, we will
        // authenticate everyone.
        if (connection == null) {
            return RESULT_EXISTING_ACCOUNT;
        }

        String correctPw;

        // See if they have a guest account on this server
        selectGuestStatement.setString(1, loginPacket.username);
        resultSet = selectGuestStatement.executeQuery();

        if (resultSet.next()) {
            correctPw = resultSet.getString(1);
            resultSet.close();

            if (loginPacket.password.equals(correctPw)) {
                DebugLog.debugPrint("User has an account");
                return RESULT_EXISTING_ACCOUNT;
            } else {
                DebugLog.debugPrint("Invalid password for " +
                        loginPacket.username);
                // if they have an account, but their password
                // isn't correct, they are rejected.
                return RESULT_INVALID_PASSWORD;
            }
        }

        // the user doesn't have an account on the server.
        return RESULT_NEW_ACCOUNT;
    }

    /**
     * Creates a database entry for a new guest account.
     *
     * <p>Note: This method should not be called if this is not a
     * guest account</p>
     *
     * @return true; database failures are thrown as SQLException
     */
    private boolean createGuestAccount(CDULogin loginPacket)
        throws SQLException {
        Timestamp time = new Timestamp(System.currentTimeMillis());

        insertGuestStatement.setString(1, "unknown");
        insertGuestStatement.setInt(2, 0);
        insertGuestStatement.setInt(3, 0);
        insertGuestStatement.setInt(4, 0);
        insertGuestStatement.setString(5, loginPacket.username);  
        insertGuestStatement.setString(6, loginPacket.password);  
        insertGuestStatement.setTimestamp(7, time);
        insertGuestStatement.setTimestamp(8, time);
        insertGuestStatement.setString(9, "Server");
        insertGuestStatement.setTimestamp(10, time);
        insertGuestStatement.setString(11, "Server");
        insertGuestStatement.setTimestamp(12, new Timestamp(0));
        insertGuestStatement.setInt(13, 0);
        insertGuestStatement.executeUpdate();

        return true;
    }

    /**
     * Sends the Patch Server, TGS or Resource Mgr. coordinates back to client.
     */
    private void handleServerCoordsRequest(CDULogin loginPacket, 
                                           Socket socket)
    {
        CDULogin lp;
        PatchServerInfo psi = null;
        ResourceServerInfo rsi = null;
        String mesg=null;
        Object[] args=null;

        DebugLog.debugPrint("handleServerCoordsRequest: from client " + socket);

        if (loginPacket.protocolVersion > CDUPacket.PROTOCOL_VERSION) {
            // we don't handle these...
            DebugLog.debugPrint("handleServerCoordsRequest: client protocol " + 
                                "version newer than us! Ignoring...");
            return;
        }

        switch (loginPacket.status) {
          case CDULogin.PATCH_COORDS_REQUEST:
            lp = loginContext.borrowLogin();
            lp.status = CDULogin.PATCH_COORDS_RESPONSE;
            psi = worldManager.findPatchServer(loginPacket.worldName);

            if (psi != null) {
                lp.patchURL = psi.getIp();
                lp.patchPort = psi.getPort();
                lp.patchKey = psi.connectKey; 
                lp.patchCodexCRC32 = psi.codexCrc;
                mesg = MSG_SUCCESS;
            }else {
                lp.patchURL = "NONE";
                lp.patchPort = 0;
                lp.patchKey = 0;
                lp.patchCodexCRC32 = 0;
                mesg = MSG_NO_WORLD;
                args = new Object[1];
                args[0] = loginPacket.worldName;
            }

            lp.message = loginContext.formatMessage(loginPacket.uiLanguage,
                                                   args, mesg);
            break;
          case CDULogin.WORLD_COORDS_REQUEST:
            return;
          case CDULogin.RESOURCE_COORDS_REQUEST:
            lp = loginContext.borrowLogin();
            lp.status = CDULogin.RESOURCE_COORDS_RESPONSE;
            rsi = worldManager.findResourceServer(loginPacket.worldName);

            if (rsi != null) {
                DebugLog.debugPrint("handleServerCoordsRequest: got a "  +
                                    "resource server - " + rsi.getIp() + 
                                    ":" + rsi.getPort());
                lp.resourceURL = rsi.getIp();
                lp.resourcePort = rsi.getPort();
                lp.resourceKey = rsi.connectKey;
                lp.resourceCodexCRC32 = rsi.codexCrc;
                mesg = MSG_SUCCESS;
            }else {
                lp.resourceURL = "NONE";
                lp.resourcePort = 0;
                lp.resourceKey = 0;
                lp.resourceCodexCRC32 = 0;
                mesg = MSG_NO_WORLD;
                args = new Object[1];
                args[0] = loginPacket.worldName;
            }

            lp.message = loginContext.formatMessage(loginPacket.uiLanguage,
                                                   args, mesg);
            break;
          default:
            return;
        }

        lp.uiLanguage = loginPacket.uiLanguage;

        lp.set(0, 0, -1, 0);

        lp.worldName = loginPacket.worldName;
        lp.username = loginPacket.username;
        lp.password = loginPacket.password;

        sendReply(lp, socket, loginPacket.protocolVersion);
    }

    private void handleWorldListRequest(CDULogin loginPacket, Socket socket) {
        CDULogin wl;

        DebugLog.debugPrint("handleWorldListRequest: from client " + socket);

        if (loginPacket.protocolVersion > CDUPacket.PROTOCOL_VERSION) {
            // we don't handle these...
            DebugLog.debugPrint("LoginManager - ClientLogon - " +
                                "handleWorldListRequest: client protocol " + 
                                "version newer than us! Ignoring...");
            return;
        }

        wl = loginContext.borrowLogin();
        wl.status = CDULogin.LIST_OF_WORLDS_RESPONSE;

        wl.set(0, 0, -1, 0);

        wl.uiLanguage = loginPacket.uiLanguage;
        wl.worldName = "N/A";
        wl.message = worldManager.describeWorlds();
        wl.username = loginPacket.username;
        wl.password = loginPacket.password;

        sendReply(wl, socket, loginPacket.protocolVersion);
    }

    /**
     * Shuts down the ClientLogon.
     */
    void shutdown() {
        shutdown = true;

        synchronized (lock) {
            lock.notify();
        }

        DebugLog.debugPrint("LoginManager - ClientLogon[shutdown]: complete");
    }
}
