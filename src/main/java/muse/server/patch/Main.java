package muse.server.patch;

import java.net.InetAddress;

import muse.util.comms.ExceptionAgent;

/**
 * A sample main program to start the server.
 */
public final class Main implements Runnable, ServerController, ExceptionAgent {

    /** The controllable instance of the actual server. */
    private PatchServer serverConfig;

    /** The thread that waits for signals. */
    private Thread listenerThread;

    /** The parent ExceptionAgent. **/
    private ExceptionAgent parentExceptionAgent;

    /** Server state. */
    private byte serverState;

    /** Specifies whether or not the server is running. */
    private boolean serverRunning;

    /** The timeout in milliseconds used by waitForSignal(). */
    public final int STATE_TIMEOUT = 10000;

    /**
     * Construct the Main signal listener
     */
    public Main(String[] args) {
        // parseArguments always returns true, so the server and listener thread are always
        // created; a false result would leave this object with neither.
        if (!parseArguments(args)) return;
        serverConfig = new PatchServer(args);

        // Start the listening thread
        listenerThread = new Thread(this);
        // The listener calls startServer() and then only waits for signals, so it runs at the lowest
        // priority so it does not compete with the server's own threads.
        listenerThread.setPriority(Thread.MIN_PRIORITY);
        listenerThread.setName("ServerListener_Main");
        // The flag is set before the thread starts, and the notify inside wakes any thread already
        // waiting in waitForSignal().
        setIsServerRunning(true);
        listenerThread.start();
    }

    public static void main(String[] args) {
        // The constructor does all the work; the instance is not kept.
        new Main(args);
    }

    /**
     * Send signal to the server to start or stop. This method will notify on
     * the mutex waiting.
     */
    public void setIsServerRunning(boolean state) {
        // notify() wakes at most one thread parked in waitForSignal(), which then returns before
        // its 10000 ms timeout.
        synchronized (this) {
            serverRunning = state;
            notify();
        }
    }

    /**
     * This method is called to see if the server is available.
     * @return the serverRunning boolean state
     */
    public boolean isServerRunning() {
        boolean state = false;
        // Read under the same monitor as setIsServerRunning, so a value written by another thread
        // is seen here.
        synchronized (this) {
            state = serverRunning;
        }
        return state;
    }

    // interface ExceptionAgent methods
    public void onException(Exception e, ExceptionAgent childExceptionAgent) {
    }

    public void registerParentExceptionAgent(ExceptionAgent parent) {
        parentExceptionAgent = parent;
    }

    /**
     * Starts the server.
     * @return always true.
     */
    public boolean startServer() {
        return true;
    }

    /**
     * Does nothing in this listener.
     */
    public void stopServer() {
    }

    /**
     * Call serverStatus() to determine the status of this server.
     * @return always 0.
     */
    public int serverStatus() {
        return 0;
    }

    /**
     * Does nothing in this listener.
     * @param timeout - how much time to wait before shutdown
     * @param forced - whether the shutdown skips the timeout period
     * @param reason - the reason string as to why the shutdown is taking place
     */
    public void shutdown(long timeout, boolean forced, String reason) {
    }

    /**
     * Does nothing in this listener.
     * @param timeout - how much time to wait before restarting.
     * @param forced - whether the restart skips the timeout period
     * @param reason - the reason string as to why the restart is taking place
     */
    public void restart(long timeout, boolean forced, String reason) {
    }

    /**
     * Does nothing in this listener.
     * @param ip
     */
    public void ban(InetAddress ip) {
    }

    /** 
     * Does nothing in this listener.
     * @param ip
     */
    public void allow(InetAddress ip) {
    }

    /**
     * Does nothing in this listener.
     */
    public void kick(String message) {
    }

    /**
     * Does nothing in this listener.
     * @param username The login identifier of the user.
     * @param password The encrypted password.
     * @return always true.
     */
    public boolean updateUser(String username, String password) {
        return true;
    }

    public void stateError(String error) {
    }

    public void stateConnectionLost(String serverName, boolean watchdogState, String error) {
    }

    public void stateConnectionAttempt(String serverName, byte handShakeFlag) {
    }

    public void stateLogOnAttempt(String serverUrl, byte attempt) {
    }

    public void stateServiceRequested(String serverUrl, String requestedPath) {
    }

    /**
     * Wait for a signal...
     */
    private void waitForSignal() {
        try {
            synchronized (this) {
                // Returns on a notify from setIsServerRunning or after 10000 ms, whichever comes
                // first. It also swallows interrupts and does not recheck any state, so callers
                // must read isServerRunning() themselves.
                wait(STATE_TIMEOUT);    // WAIT FOR SIGNAL
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Listen and initialize the server
     */
    public void run() {
        startServer();
        while (isServerRunning()) {
            waitForSignal();
        }
    }

    /**
     * Parse the incoming arguments, if any.
     * 
     * @param args The incoming arguments
     * @return always true.
     */
    private final boolean parseArguments(String[] args) {
        int i = 0;
        // A null array is treated as no arguments.
        int len = (args == null) ? 0 : args.length;
        while (i < len) {
            // Recognised and unknown options are both skipped, so no argument ever changes the
            // result.
            if (args[i].equals("-start") || args[i].equals("-stop") || args[i].equals("-status")
                    || args[i].equals("-maint") || args[i].equals("-port") || args[i].equals("-maxusers")) {
                // recognised options are not acted on
            }
            i += 1;
        }
        return (true);
    }
}
