/*
 * Listens for TCP client connections. run first binds a ServerSocket, trying consecutive ports
 * from listenPort across portRange ports, and publishes the result in the volatile boundPort so
 * getBoundPort, on another thread, can poll it. It then accepts sockets until close sets stopped.
 * Each accepted socket is checked against HostsAccess; allowed ones get a ClientConnection running
 * on its own thread, and others are closed. close also closes the listening socket, which makes a
 * blocked accept throw so the loop can see stopped and return.
 */
package muse.server;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import muse.util.DebugLog;
import muse.util.Log;

public class NetTCPHandler implements Runnable {
    private ServerSocket serverSocket;

    private MuseServer server;
    private HostsAccess accessPolicy;
    private int listenPort;
    /**
     * Number of ports to try, at least 1; a non-positive argument is treated as 1.
     */
    private int portRange;
    /**
     * Zero until run binds; volatile so getBoundPort sees the write made on the listener thread.
     */
    private volatile int boundPort;
    private boolean stopped;

    NetTCPHandler(MuseServer server, int listenPort, int portRange, HostsAccess accessPolicy) {
        this.server = server;
        this.listenPort = listenPort;
        if (portRange > 0) {
            this.portRange = portRange;
        } else {
            this.portRange = 1;
        }
        this.accessPolicy = accessPolicy;
    }

    public void run() {
        boolean bound = false;
        int tryCount = 0;

        int startPort = listenPort;
        while (!bound) {
            try {
                // Ports at or below 1024 are refused without any attempt to bind; listenPort only
                // grows, so a low start fails at once.
                if (listenPort <= 1024) {
                    DebugLog.fatal("NetTCPHandler.run() - Unable to bind TCP port. Check properties 'clientTCPPort' and 'clientTCPPortRange' in worldServer properties file. Network connections will not be accepted.");
                    return;
                }
                serverSocket = new ServerSocket(listenPort);

            } catch (BindException e) {
                // Example: start 5000, range 3 tries 5000, 5001 and 5002; a bind failure on 5002
                // is fatal because 5002 is not below 5002. Port 65535 is never exceeded.
                if (listenPort < (startPort + (portRange - 1)) && listenPort < 65535) {
                    listenPort++;
                } else {
                    DebugLog.fatalWithException("NetTCPHandler.run() - Unable to bind TCP listener to any port in range " + listenPort + " to " + (listenPort + portRange - 1) + ". Network connections will not be accepted.", e);
                    return;
                }
                continue;
            } catch (Exception e) {
                DebugLog.fatalWithException("NetTCPHandler.run() -  Serious error binding TCP listener. Any net connections will NOT be accepted!", e);
                return;
            }
            boundPort = listenPort;
            DebugLog.debugPrint("NetTCPHandler.run() -  Client listener bound to " + boundPort);
            bound = true;
        }

        Thread.currentThread().setName("NetTCPHandler");

        while (!stopped) {
            try {
                Socket s = null;
                try {
                    s = serverSocket.accept();
                    // Linger is off, keep-alive is off, and TCP_NODELAY is on, so small writes are
                    // sent without Nagle batching.
                    s.setSoLinger(false, 0);
                    s.setKeepAlive(false);
                    s.setTcpNoDelay(true);

                } catch (IOException io) {
                    // s is non-null here only when accept returned and one of the option setters
                    // then threw.
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ce) {
                        }
                    }
                    if (stopped) {
                        return;
                    } else {
                        DebugLog.warnWithException("NetTCPHandler.run() - accept attempt rejected", io);
                        continue;
                    }
                }
                if (accessPolicy.isAllowed(s)) {
                    ClientConnection pc = new ClientConnection(server, s);
                    Thread t = new Thread(pc);
                    t.start();
                } else {
                    // server may already have been cleared by close on another thread.
                    if (server != null) {
                        Log.logInfoTagged("clientAccess", "NetTCPHandler.run: **** net address denied! " + s.getInetAddress());
                    }
                    s.close();
                }
            } catch (Exception e) {
                if (stopped) {
                    return;
                } else {
                    DebugLog.warnWithException("** Critical Loop **.  Unknown exception.  Attempting to recover...", e);
                }
            }
        }
    }

    private boolean allowConnection(java.net.Socket socket) {
        return true;
    }

    /**
     * Blocks until the listen port has been established.
     *
     * @return bound port number.
     */
    public int getBoundPort() {
        // Polls every 100 ms. After more than 100 polls, about ten seconds, it logs a fatal entry
        // on each further pass, but it returns only once boundPort is non-zero.
        int trycount = 0;

        while (boundPort == 0) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            if (++trycount > 100) {
                Log.logFatalException("NetTCPHandler.getBoundPort() - Unable to bind a port for the World Server", new Throwable());
            }
        }

        return boundPort;
    }

    public void close() {
        // Set before closing the socket so the accept loop treats the resulting exception as
        // shutdown rather than an error.
        stopped = true;
        accessPolicy = null;
        server = null;
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
        serverSocket = null;
    }
}
