/*
 * Runs the UDP side of client networking. run binds a DatagramSocket over a port range the same
 * way as the TCP listener, then receives datagrams into pooled packets. Each packet is parsed by
 * its first byte into a CDUPacket: ping requests are answered straight away, and other packets are
 * matched to a client by sender address and port. Retransmit requests are served from that
 * client's retransmit list, and everything else goes to the client. writeUDP and handlePingRequest
 * share packetBuffer, which is why both are synchronized. The constructor also starts a
 * UDPTimeoutHandler on the world timer, and the locale that supplies the client list arrives
 * through setLocale2.
 */
package muse.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Vector;

import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.net.CDUConstants;
import muse.net.CDUControl;
import muse.net.CDUPacket;
import muse.net.UDPTimeoutHandler;
import muse.util.BufferedBytes;
import muse.util.Clock;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.ResettableByteStream;
import muse.util.TimeKeeper;
import muse.util.pool.DatagramPool;
import muse.util.pool.PacketFactory;

public class NetUDPHandler implements Runnable, LocaleListener {
    /**
     * Sentinel meaning "not bound yet" for getBoundPort.
     */
    static final int UNBOUND_PORT = 32767;
    private BufferedBytes packetBuffer;
    private ResettableByteStream receiveBuffer;
    private DatagramSocket socket;
    private MuseServer server;
    private HostsAccess accessPolicy;
    private int listenPort;
    private int portRange;
    private Clock timer;
    private UDPTimeoutHandler timeoutHandler;
    private int timerIntervalMs;
    /**
     * A listenPort of 0 sets this to 0 in the constructor, so getBoundPort returns 0 at once,
     * while run refuses that port because it is not above 1024.
     */
    private int boundPort = UNBOUND_PORT;
    private LocaleMind localeMind;
    private boolean stopped;

    NetUDPHandler(MuseServer server, int listenPort, int portRange, HostsAccess accessPolicy) {
        this.server = server;
        server.addLocaleChangedListener(this);
        this.listenPort = listenPort;
        // Makes getBoundPort return immediately for a port of 0 instead of waiting for a bind that
        // run never makes.
        if (listenPort == 0) {
            boundPort = 0;
        }
        if (portRange > 0) {
            this.portRange = portRange;
        } else {
            this.portRange = 1;
        }
        this.accessPolicy = accessPolicy;

        // Initialize the timer/timeout handling members
        timer = TimeKeeper.getRawWorldTimer(true);
        timeoutHandler = new UDPTimeoutHandler();
        timerIntervalMs = 500;
        // The timeout handler first runs after 500 ms and then every timerIntervalMs,
        // independently of whether run is ever started.
        timer.schedule(timeoutHandler, 500L, timerIntervalMs);

        packetBuffer = new BufferedBytes();
        receiveBuffer = new ResettableByteStream();
        Log.logInfo("NetUDPHandler.run() - timer task scheduled every " + timerIntervalMs + " ms.");
    }

    @Override
    public void setLocale2(Locale locale) {
        this.localeMind = (LocaleMind) locale;
    }

    public void run() {
        boolean bound = false;
        int tryCount = 0;
        Thread.currentThread().setName("NetUDPHandler");

        int startPort = listenPort;
        while (!bound) {
            try {
                if (listenPort <= 1024) {
                    DebugLog.fatal("NetUDPHandler.run() - Unable to bind UDP listen port. Check properties 'clientUDPPort' and 'clientUDPPortRange' in worldServer properties file. Network connections will not be accepted.");
                    return;
                }
                socket = new DatagramSocket(listenPort);
            } catch (BindException e) {
                // Example: start 6000, range 2 tries 6000, then 6001; a failure on 6001 is fatal.
                if (listenPort < (startPort + (portRange - 1)) && listenPort < 65535) {
                    listenPort++;
                } else {
                    DebugLog.fatalWithException("NetUDPHandler.run() - Unable to bind UDP listener to any port in range " + listenPort + " to " + (listenPort + portRange - 1) + ". Network connections will not be accepted.", e);
                    return;
                }
                continue;
            } catch (Exception e) {
                DebugLog.fatalWithException("NetUDPHandler.run() -  Serious error binding UDP listener. Any net connections will NOT be accepted!", e);
                return;
            }
            boundPort = listenPort;
            DebugLog.debugPrint("NetUDPHandler.run() -  UDP listener bound to " + boundPort);
            bound = true;
        }

        CDUPacket incoming = null;
        DatagramPacket packet = null;
        DataInputStream reader = null;
        Vector clientList = new Vector();
        while (!stopped) {
            try {
                // Every acquired packet is returned to the pool on each path below, including the
                // exception path.
                packet = DatagramPool.acquire();

                try {
                    socket.receive(packet);
                } catch (IOException io) {
                    DatagramPool.release(packet);
                    if (stopped) {
                        packet = null;
                        break;
                    } else {
                        Log.logWarning("NetUDPHandler::run() - IOException from receive on UDP Socket.");
                        continue;
                    }
                }

                // wrap packet contents into a stream
                receiveBuffer.setBuffer(packet.getData(), packet.getLength());
                reader = new DataInputStream(receiveBuffer);
                // read first byte of packet and construct the correct type of packet
                byte pid = (byte) reader.read();
                incoming = null;
                incoming = PacketFactory.getPacket((short) pid);
                // build the cduPacket
                incoming.create(reader);
                // close filters and stream
                reader.close();

                // Ping requests are answered directly and are not routed to a client.
                if (incoming.PID == CDUConstants.CONTROL && incoming.subType == CDUControl.SERVER_PING) {
                    handlePingRequest(packet, (CDUControl) incoming);
                    DatagramPool.release(packet);
                } else {
                    clientList.clear();
                    ClientConnection pc = null;
                    // The client list is refilled from the locale for every packet, so it reflects
                    // connections current at receive time.
                    localeMind.getClientList(clientList);
                    for (int i = 0; i < clientList.size(); i++) {
                        // A client matches only when both the sender address and the sender UDP
                        // port equal that client's.
                        if (packet.getAddress().equals(((ClientConnection) clientList.get(i)).getInetAddress())
                                && packet.getPort() == ((ClientConnection) clientList.get(i)).getUdpPort()) {
                            pc = (ClientConnection) clientList.get(i);
                            break;
                        }
                    }
                    if (incoming.PID == CDUConstants.CONTROL && incoming.subType == CDUControl.RETRANSMIT_UDP) {
                        // resend a packet from the client's retransmit list
                        CDUControl ctl = (CDUControl) incoming;
                        // intVar1 carries the sequence number to resend. The stored packet is sent
                        // as is and stays owned by the retransmit list, so it is not released
                        // here.
                        DatagramPacket p = pc.getRetransmitList().fetchPacket(ctl.intVar1);
                        if (p != null) {
                            socket.send(p);
                        }

                    } else {
                        // pass the packet to the client connection
                        pc.receiveUdpPacket(incoming);
                    }
                    DatagramPool.release(packet);
                }
            } catch (Exception e) {
                Log.logWarningException("NetUDPHandler::run() - ** Critical Loop **.  Unknown exception.  Attempting to recover...", e);
                DatagramPool.release(packet);
            }
        }
    }

    private synchronized void handlePingRequest(DatagramPacket datagram, CDUControl udpPing) {
        // The received packet is reused as the reply: only its subtype changes, and it is written
        // back at the protocol version it arrived with.
        udpPing.subType = CDUControl.SERVER_PONG;
        DatagramPacket pingPong = null;
        try {
            packetBuffer.reset();
            DataOutputStream dataPacket = new DataOutputStream(packetBuffer);
            udpPing.write(dataPacket, udpPing.protocolVersion);
            dataPacket.flush();

            pingPong = DatagramPool.acquire();
            // Only the bytes written for this reply are copied, and the datagram length is set to
            // match.
            System.arraycopy(packetBuffer.getBuffer(), 0, pingPong.getData(), 0, packetBuffer.size());
            pingPong.setLength(packetBuffer.size());
            pingPong.setAddress(datagram.getAddress());
            pingPong.setPort(datagram.getPort());

            //put packet on the wire
            socket.send(pingPong);
        } catch (IOException io) {
            DebugLog.warnWithException("NetUDPHandler.handlePingRequest() - Error writing CDUPacket ", io);
            DebugLog.debugPrint("NetUDPHandler.handlePingRequest() - Size of UDP Packet: " + packetBuffer.size());
        } finally {
            if (pingPong != null) {
                // Unlike writeUDP, the reply is not kept for retransmission, so its datagram goes
                // back to the pool right after sending.
                DatagramPool.release(pingPong);
            }
        }

    }

    private boolean allowConnection(java.net.Socket socket) {
        return true;
    }

    /**
     * Returns the port the listener is bound to. Blocks until the listen port
     * has been established.
     *
     * @return bound port number.
     */
    public int getBoundPort() {
        int trycount = 0;

        // Polls every 100 ms until run stores the bound port, logging a fatal entry on each pass
        // after the first 100 polls.
        while (boundPort == UNBOUND_PORT) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            if (++trycount > 100) {
                Log.logFatalException("NetUDPHandler: Unable to bind UDP port for the World Server", new Throwable());
            }
        }
        return boundPort;
    }

    /**
     * Serialises cduPacket for one client with the client's next send sequence number and protocol
     * version, records it for retransmission, and sends it to the client's address and UDP port.
     * It always returns 0.
     */
    synchronized int writeUDP(ClientConnection client, CDUPacket cduPacket) {
        DatagramPacket pingPong = null;
        try {
            packetBuffer.reset();
            DataOutputStream dataPacket = new DataOutputStream(packetBuffer);
            // The sequence number is assigned before write so that it is part of the serialised
            // bytes and is the key in the retransmit list.
            cduPacket.UDPSeqNum = (client.getNextSendSeq());
            cduPacket.write(dataPacket, client.getProtocolVersion());
            dataPacket.flush();

            pingPong = DatagramPool.acquire();
            pingPong.getData();
            System.arraycopy(packetBuffer.getBuffer(), 0, pingPong.getData(), 0, packetBuffer.size());
            pingPong.setLength(packetBuffer.size());
            pingPong.setAddress(client.getInetAddress());
            pingPong.setPort(client.getUdpPort());

            //  Add response to the retransmit list
            client.getRetransmitList().addPacket(pingPong, cduPacket.UDPSeqNum);

            //put packet on the wire
            socket.send(pingPong);
            // The sequence advances only after a successful send; when send throws, the next call
            // reuses the same number.
            client.incrementSendSeq();
        } catch (IOException e) {
            DebugLog.warnWithException("NetUDPHandler.writeUDP() - Error writing CDUPacket ", e);
            DebugLog.debugPrint("NetUDPHandler.writeUDP() - Error in UDP message handling  for Client : " + client.getPlayerBody().getEntityName());
            DebugLog.debugPrint("NetUDPHandler.writeUDP() - Sending to: " + client.getHostAddress2());
            DebugLog.debugPrint("NetUDPHandler.writeUDP() - Sending to port: " + client.getUdpPort());
            DebugLog.debugPrint("NetUDPHandler.writeUDP() - Size of UDP Packet: " + packetBuffer.size());
        }

        return 0;
    }

    public UDPTimeoutHandler getTimeoutHandler() {
        return timeoutHandler;
    }

    public void close() {
        // Set before closing the socket so the receive loop breaks on the resulting IOException
        // instead of logging it.
        stopped = true;
        server = null;
        accessPolicy = null;
        localeMind = null;
        try {
            socket.close();
        } catch (Exception e) {
        }
        socket = null;
    }
}
