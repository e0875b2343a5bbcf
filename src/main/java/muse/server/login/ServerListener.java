/*
 * Accepts TCP connections from game servers on one port and closes those that HostsAccess refuses.
 * For each admitted socket it starts a new thread running a MuseServerConnection, and all of them
 * share one ServerHandler registry. shutdown sets stopped and closes the listening socket, so the
 * blocked accept throws and the loop ends.
 */
package muse.server.login;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import muse.server.HostsAccess;
import muse.util.DebugLog;

/**
 * Class to accept connections from MUSE servers.
 */
class ServerListener implements Runnable {
    private ServerSocket serverSocket;
    private ServerHandler registry;
    private HostsAccess adminServer;
    private int port;
    private boolean stopped;

    ServerListener(ServerHandler registry,
                   int port, String configDir) {
        this.registry = registry;
        this.port = port;
        adminServer = new HostsAccess();
    }

    public void run() {
        try {
            serverSocket = new ServerSocket(port);
        }
        catch (IOException ex) {
            DebugLog.fatalWithException(
                "Any net connections will NOT be accepted!", ex);
            return;
        }
        Thread.currentThread().setName("ServerListener");
        while (!stopped) {
            try {
                Socket socket;
                try {
                    socket = serverSocket.accept();
                }
                catch (IOException ex3) {
                    // accept fails once shutdown has closed the socket, so stopped is checked here
                    // to leave the loop instead of logging.
                    if (stopped) {
                        break;
                    }
                    DebugLog.warnWithException("accept attempt rejected", ex3);
                    continue;
                }
                if (allowConnection(socket)) {
                    MuseServerConnection server;
                    // The listener keeps no reference to these threads, so shutdown here closes
                    // only the listening socket.
                    server = new MuseServerConnection(registry, socket);
                    (new Thread(server)).start();
                }
                else {
                    socket.close();
                }
            }
            catch (Exception e) {
                // Any other error for one connection is logged, and the loop goes on to accept the
                // next.
                DebugLog.warnWithException(
                    "** Critical Loop **.  Unknown exception.  Attempting to recover...",
                    e);
            }
        }
    }

    private boolean allowConnection(Socket connection) {
        return adminServer.isAllowed(connection);
    }

    void shutdown() {
        // The flag is set before closing, so the resulting accept exception ends the loop.
        stopped = true;
        try {
            serverSocket.close();
        }
        catch (IOException ex) {
        }
        DebugLog.debugPrint("ServerListener[shutdown}: complete");
    }
}
