/*
 * Accepts client TCP connections on one port and drops hosts that HostsAccess refuses. On the same
 * accepting thread it reads a one-byte packet code and then a login packet, and queues the filled
 * CDULogin with its socket on ClientLogon. The CDULogin objects come from LoginManager's pool
 * rather than being created for each connection. shutdown, called from another thread, sets the
 * stopped flag and then closes the listening socket, so a blocked accept throws and run can leave
 * its loop.
 */
package muse.server.login;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import muse.net.CDULogin;
import muse.server.HostsAccess;
import muse.util.DebugLog;

/**
 * Class to listen to the socket to accept connections from
 * potential clients.
 */
class ClientListener implements Runnable {
    private ServerSocket serverSocket;
    private LoginManager loginManager;
    private ClientLogon loginHandler;
    private HostsAccess clientServer;
    private int port;
    /**
     * Volatile because shutdown writes it from another thread while run reads it.
     */
    private volatile boolean stopped;

    ClientListener(LoginManager manager, ClientLogon handler, int port,
                   String configDir) {
        this.loginManager = manager;
        this.loginHandler = handler;
        this.port = port;
        clientServer = new HostsAccess();
    }

    public void run() {
        try {
            serverSocket = new ServerSocket(port);
        }
        catch (IOException ex) {
            DebugLog.fatalWithException(
                "Any net connections will NOT be accepted!", ex);
            // If the port cannot be bound, the thread ends here and no client is ever accepted.
            return;
        }
        Thread.currentThread().setName("ClientListener");
        while (!stopped) {
            try {
                Socket socket;
                try {
                    socket = serverSocket.accept();
                }
                catch (IOException ex3) {
                    // A closed listening socket also makes accept throw, and the flag separates
                    // that case from an ordinary failure.
                    if (stopped) {
                        break;
                    }
                    DebugLog.warnWithException("accept attempt rejected", ex3);
                    continue;
                }
                if (!allowConnection(socket)) {
                    socket.close();
                    continue;
                }
                handleClient(socket);
            }
            catch (Exception e) {
                DebugLog.warnWithException(
                    "** Critical Loop **.  Unknown exception.  Attempting to recover...",
                    e);
            }
        }
    }

    private void handleClient(Socket clientSocket) {
        try {
            // the login packet is read on the accept thread: a client that sends
            // none within 10 s is dropped so the next clients are served
            clientSocket.setSoTimeout(10000);
            DataInputStream inStream = new DataInputStream(clientSocket.getInputStream());
            // read returns -1 at end of stream, which casts to byte -1 and is rejected like any
            // other wrong code.
            byte code = (byte) inStream.read();
            // only client login packets are accepted on this port
            if (code != 13){
                clientSocket.close();
                DebugLog.warn("Invalid Client CDUPacket: " + code);
                return;
            }

            CDULogin login = loginManager.borrowLogin();
            login.create(inStream);
            DebugLog.debugPrint("Got a client login "+clientSocket);
            // On success the socket is not closed here, because it goes to ClientLogon together
            // with the login.
            loginHandler.queueLogin(login, clientSocket);
        }
        catch (Exception ex1) {
            try {
                clientSocket.close();
            }
            catch (IOException ioEx) {
            }
            // A reset by the peer is logged only at debug level, while other failures are logged
            // as warnings.
            if (ex1.getMessage() != null &&
                ex1.getMessage().startsWith("Connection reset by peer")) {
                DebugLog.debugPrint("Client closed connection - " +
                                    clientSocket);
                return;
            }
            DebugLog.warnWithException("Error reading CDUServerControl packet!",
                                       ex1);
        }
    }

    private boolean allowConnection(Socket connection) {
        return clientServer.isAllowed(connection);
    }

    void shutdown() {
        stopped = true;
        try {
            // Null when run has not yet bound the port.
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
        catch (IOException ioEx2) {
        }
        DebugLog.debugPrint("ClientListener[shutdown]: complete");
    }
}
