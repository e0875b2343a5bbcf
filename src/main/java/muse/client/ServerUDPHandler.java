package muse.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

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

/**
 * The ServerUDPHandler handles reading and writing 
 * from a UDP Socket.
 */
class ServerUDPHandler implements Runnable {

  /** True while the client's connection thread is running. */
  boolean running;

  /** The network MuseClientServer object used to displatch Packets. */
  private MuseClientServer server;
  
  private DatagramSocket       socket;
  private int                  port;           // UDP port of this server
  private int                  clientPort;	   // UDP Port of client to send packets to
  private InetAddress          address;        // Address of client to send packets to
  private DataInputStream      inputStream;
  private DataOutputStream     outputStream;
  private BufferedBytes        buffer;  

  /** The time of the ServerUDPHandler started. */
  long startTime;

  /** The way to use the Clock object to schedule timers. */
  private Clock scheduler;
  
  /** Handles packet timeouts. */
  private UDPTimeoutHandler timeoutHandler;

  private int timeoutMillis;
  
  /** When set, stops retrying to bind the socket. */
  boolean stopRequested = false;

  /**
   * Sets up a UDP connection thread.
   *
   * @param   server    The network MuseClientServer object used to displatch Packets.
   * @param   address   The Internet address of this client (for responding directly).
   * @param   port      The port value of this client's UDP servicing thread.
   * @param   clientPort  The port of this client's UDP server to send packets to.
   */
  ServerUDPHandler(MuseClientServer server, 
                         InetAddress address, int port, int clientPort) {

    this.server   = server;
    this.port     = port;
    this.clientPort = clientPort;
    this.address  = address;

    // remember time of creation
    this.startTime = System.currentTimeMillis();

    this.buffer = new BufferedBytes();

    /* Initialize packet timeout handler. */
    this.scheduler      = TimeKeeper.getRawWorldTimer(true);
    this.timeoutHandler = new UDPTimeoutHandler(true);
    
    timeoutMillis = 1000;
    this.scheduler.schedule(this.timeoutHandler, 500l, timeoutMillis);

  }

  

  /**
   * Runs this thread. 
   *
   * Listens on a specified UDP port for an incoming UDP packets.
   * When a UDP packet is received, dispatches it to server; and
   * continues listening on port until close method of class called.
   *
   * @see muse.client.MuseClientServer#handleIncomingMessage
   */
  public void run() {
    Thread.currentThread().setName("ServerUDPHandler");
    
    int numAttempts = 0;
    
    ResettableByteStream bs = new ResettableByteStream();
    
    while (true) {
      numAttempts++;
    	try {
    
        /* Attempt to setup a datagram socket on this client's desired port */
        socket = new DatagramSocket(port);

        Log.logInfo("ServerUDPHandler.run() - socket bound to port " + port );

      } catch (Error ex1) {
        Log.logFatalExceptionExit("ServerUDPHandler.run() - unhandled exception on listen", ex1, 1);
        break;

      } catch (IOException ex1) {
        DebugLog.warnWithException("ServerUDPHandler.run() - Any net connections will NOT be accepted! port=" + port, ex1); 
        if (numAttempts > 5) break;
        try {
          Thread.sleep(1000L);
          if (stopRequested) break;
        } catch (Exception ex2) { }
        continue;
      }

      /* ============================================================ */
      /* loop receiving in packets from server and dispatch to handler */
      /* ============================================================ */
      DatagramPacket recvPacket = null;
      
      /* Flag telling connection thread to continue operation, or shut down. */
      running = true;

      while (running) {
        try {

          /* Receive an incoming UDP packet at the specified port 
           * and dispatch it to server.
           */
          recvPacket = DatagramPool.acquire();
          
          try {
            
            /* Wait and Receive a Datagram packet. */
            socket.receive(recvPacket);

          } catch (IOException ex2 ) {
            DatagramPool.release(recvPacket);

            if (running != true) { 
              break; 
            } else {
              DebugLog.warnWithException("ServerUDPHandler.run() - error receiving a UDP packet", ex2);
            }
            continue;
          }

          /* reset incoming so we can wrap it in a DataInputStream */
          bs.setBuffer(recvPacket.getData(), recvPacket.getLength());
          DataInputStream inputStream = new DataInputStream(bs);
          /* Get the PID of the packet */
          byte pNum = (byte) inputStream.read();

          /* Now create cdu using the PID from a pool */   
          CDUPacket cdu = PacketFactory.getPacket((short) pNum);
          cdu.create(inputStream);
          inputStream.close();

          if (running) {
            if (cdu.PID == 10 && cdu.subType == 24) {
              CDUControl control = (CDUControl) cdu;
              DatagramPacket pkt = server.getRetransmitList().fetchPacket(control.intVar1);
              if (pkt != null) {
                socket.send(pkt);
              }
              
            } else if (cdu.PID == 10 && cdu.subType == 27) {
              CDUControl c2 = (CDUControl) cdu;
              int t = (int) (System.currentTimeMillis() - c2.pingRequestTime) / 2;
              server.onPingReply(recvPacket.getAddress().getHostAddress(), t);
            } else {
              server.handleIncomingMessage(cdu);
            }
          }
          /* Release pooled packet. */
          DatagramPool.release(recvPacket);

        } catch (Error e) {
          Log.logFatalExceptionExit("ServerUDPHandler: unhandled exception", e, 1);
          DatagramPool.release(recvPacket);
        } catch (SocketException se) {
          DebugLog.warnWithException("SocketException. Server closed socket.", se);
          // socket was closed on the server side so exit.
          DebugLog.debugPrint("Closing down UDP connection to the server...");
          DatagramPool.release(recvPacket);
          close();
          return;
        } catch (EOFException eof) {
          DebugLog.warn("Corrupted binary stream! Exiting server..");
          DatagramPool.release(recvPacket);
          close();
          return;          
        } catch (Exception ex2) {
          if(running != true) {
            close(); 
            return; 
          }
          DatagramPool.release(recvPacket);
          DebugLog.warnWithException("** Critical Loop **", ex2);
          DebugLog.debugPrint("Unhandled Exception. Attempting to recover...");
        }
      } // while running
      return;
    }
  }

  
  /**
   * Stops the handler and closes the socket.
   */
  void close() {
    running = false;
    server = null;
    if (socket != null) socket.close();

    socket = null;
    clientPort = 0;
    port = 0;
  }


  /**
   * Send the specified UDP packet. 
   * @param cdu The UDP packet to send in game server
   */
  public synchronized void sendCDU(CDUPacket cdu) {

    if (running) {
      try {
        /* cdu -> outputStream -> buffer. */
        buffer.reset();
        DataOutputStream outputStream = new DataOutputStream(buffer);

        cdu.UDPSeqNum = server.nextSequenceNumber();
        cdu.write(outputStream, server.getProtocolVersion());


        /* Flush the stream. */
        outputStream.flush();

        /* Get a pooled Packet. */
        DatagramPacket out = DatagramPool.acquire();
        
        /* Copy the outbound byte[] */
        System.arraycopy(buffer.getBuffer(), 0, out.getData(), 0, buffer.size());
        
        /* Set the outbound packet size */
        out.setLength(buffer.size());

        /* Set the outbound packet IP */
        out.setAddress(this.address);

        /* Set the port on the outbound packet. */
        out.setPort(this.clientPort);

        // store the packet for possible retransmission
        server.getRetransmitList().addPacket(out, cdu.UDPSeqNum);

        // Use the socket to send the packet.
        this.socket.send(out);
        server.incrementSequence();

      } catch (IOException bug) {
        DebugLog.warnWithException("ServerUDPHandler.sendCDU() - Error writing CDUPacket to socket", bug); 
        DebugLog.debugPrint("ServerUDPHandler.sendCDU() - Sending to port: " + 
                            server.getUdpPortValue());
        DebugLog.debugPrint("ServerUDPHandler.sendCDU() - Size of UDP Packet: " + buffer.size()); 
      }

    } else {
      DebugLog.debugPrint("ServerUDPHandler.sendCDU() -  UDP currently not available."); 
    }
  }


  /**
   * Ping list of world servers to get roundtrip time.
   */
  public void pingWorldServers(String[] ips) {
    InetAddress address = null;
    
    for (int i = 0; i < ips.length; i++) {
      try {
        address = InetAddress.getByName(ips[i]);
      } catch (UnknownHostException e) {
        DebugLog.warn("ServerUDPHandler.pingWorldServers(): Could not resolve following ip address: " + ips[i]);
        continue;
      }
      
      try {  
        CDUControl control = (CDUControl) PacketFactory.getPacket((short) 10);

        control.set(server.getPlayerId(), 256, -1, (byte) 26);
        control.pingRequestTime = System.currentTimeMillis();

        synchronized (this) {
        /* cdu -> outputStream -> buffer. */
        buffer.reset();
        DataOutputStream outputStream = new DataOutputStream(buffer);

        control.write(outputStream, server.getProtocolVersion());
        outputStream.flush();

        DatagramPacket out = DatagramPool.acquire();
        /* Copy the outbound byte[] */
        System.arraycopy(buffer.getBuffer(), 0, out.getData(), 0, buffer.size());
        out.setLength(buffer.size());
        out.setAddress(address);
        out.setPort(5701);
        socket.send(out);
        DatagramPool.release(out);
        }
      } /* Catch any read or write errors. */
      catch (IOException bug) {
        DebugLog.warnWithException("ServerUDPHandler.sendCDU() - Error writing CDUPacket to socket", bug); 
        DebugLog.debugPrint("ServerUDPHandler.sendCDU() - Sending to port: " + 
                            server.getUdpPortValue());
        DebugLog.debugPrint("ServerUDPHandler.sendCDU() - Size of UDP Packet: " + buffer.size()); 
      }
    }
  }

  
  /**
   * Return the packet timeout manager associated with this handler.
   */
  public UDPTimeoutHandler getTimeoutHandler() {
    return this.timeoutHandler;
  }
}
