package muse.server.patch;

import java.net.InetAddress;

/**
 * Lifecycle and administration operations a controllable server exposes: start, stop, status,
 * delayed shutdown or restart with an optional client notice, address bans and user kicks. The
 * state methods report connection, log-on, service and error events for logging, and updateUser
 * returns whether a component's state update was accepted.
 */
public interface ServerController
{

    /**
     * Starts up the server if it is not already running.
     * Returns true if it successfully started.
     */
     boolean startServer();


    /**
     * Stops the server if it is running.
     */
     void stopServer();


    /**
     * Returns an integer representing the current state of the server.
     */
     int serverStatus();

    /**
     * Shuts down the server after the given wait, optionally sending a notice to clients.
     *
     * @param wait long
     * @param notice boolean
     * @param noticeMessage String
     */
    void shutdown(long wait, boolean notice, String noticeMessage);


    /**
     * Restarts the server after the given wait, optionally sending a notice to clients.
     *
     *@param wait The amount of time the server should wait.
     *@param notice A message is sent to all connected clients if true.
     *@param noticeMessage The message to send clients if 'notice' is true.
     */
    void restart(long wait, boolean notice, String noticeMessage);

    /**
     * Adds an InetAddress to the ban list.
     *
     * @param address InetAddress
     */
    void ban(InetAddress address);

    /**
     * Removes an InetAddress from the ban list.
     *
     * @param address InetAddress
     */
    void allow(InetAddress address);


    /**
     * Removes a user from the server.
     *
     * @param userName String
     */
    void kick(String userName);


    /**
     * Updates the state of a named component.
     *
     * @param componentName String
     * @param componentState String
     */
    boolean updateUser(String componentName, String componentState);


    /**
     * Logs a server error.
     *
     * @param errorText String
     */
    void stateError(String errorText);


    /**
     * Logs the loss of a connection to a user.
     *
     * @param userName String
     * @param isLogOut boolean
     * @param logMessage String
     */
    void stateConnectionLost(String userName, boolean isLogOut, String logMessage);


    /**
     * Logs the attempt of a user to connect to the server.
     *
     * @param acctUserName String
     * @param accessProtocol byte
     */
    void stateConnectionAttempt(String acctUserName, byte accessProtocol);


    /**
     * Logs a client's log on event.
     *
     * @param acctUserName String
     * @param accessProtocol byte
     */
    void stateLogOnAttempt(String acctUserName, byte accessProtocol);


    /**
     * Logs a service request.
     *
     * @param receiverName String
     * @param queuedReadyThreads String
     */
    void stateServiceRequested(String receiverName, String queuedReadyThreads);

}
