/*
 * Keeps one TCP connection to a server, opened by the constructor; run is then meant to be started
 * on its own thread. run reads a one-byte packet type, gets the packet from PacketFactory, lets it
 * read its body, consumes some control packets itself and queues all others on server.cduHandler.
 * sendPacket writes through the same buffered stream from whichever thread calls it. Each read
 * timeout counts toward a silence limit and sends a subtype-16 control packet; lost connections go
 * to handleConnectionError, which pends a state on the server's state machine. terminateConnection
 * sets closing first so the loop and sendPacket end quietly instead of reporting errors.
 */
package muse.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import muse.entity.Entity;
import muse.jni.utility.Utility;
import muse.net.CDUControl;
import muse.net.CDUPacket;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.StateMachine;
import muse.util.pool.PacketFactory;
import muse.client.protocol.ProtocolCodes;

/**
 * Owns the TCP socket to the server: a read thread turns incoming bytes into packets,
 * and packets are written back over the same socket.
 */
class ServerTCPHandler implements Runnable,
                                  ClientCallbacks {

  /**
   * All three are set to null by terminateConnection after closing.
   */
  private Socket                  socket;
  private DataInputStream         input;
  private DataOutputStream        output;


  private MuseClientServer        server;
  private ClientWorldTime         latencyMonitor;
  private StateMachine            connectionState;
  private Thread                  readThread;

  /**
   * Checked by run, sendPacket and the catch clauses to tell a requested shutdown from a real
   * failure.
   */
  private boolean                 closing = false;
  private Object                  syncLock = new Object();

  /**
   * timeoutCount counts consecutive read timeouts, and only a subtype-17 control packet resets it.
   * With soTimeout 15000 and timeout 300000, handleConnectionError runs on the timeout that finds
   * timeoutCount at 20, which is the 21st in a row, about 315 seconds after the last reset.
   */
  private int                     timeoutCount = 0;
  private int                     timeout      = 0;
  private int                     soTimeout    = 15000;//15 sec.

  /**
   * Wall-clock time in ms when the socket was opened.
   */
  long                            connectTime;

  private InetAddress             address;             //The server we are communicating with


  /**
   * The Socket constructor connects at once and throws IOException if it cannot; no read thread
   * exists until run is started.
   */
  ServerTCPHandler( MuseClientServer server, InetAddress address, int PORT ) throws IOException {

    this.server = server;
    this.latencyMonitor = this.server.worldClock;
    this.address = address;

    DebugLog.debugPrint("ServerTCPHandler[constructor]: opening socket to = "+address+":"+PORT);

    socket = new Socket( address , PORT);

    DebugLog.debugPrint("ServerTCPHandler[constructor]  socket ="+socket );

    // Turning linger off lets close return at once, and TCP_NODELAY sends small packets without
    // waiting. The 15 s SO_TIMEOUT makes a blocked read throw SocketTimeoutException, an
    // InterruptedIOException that run counts toward the 5-minute limit.
    socket.setSoLinger(false,0);
    socket.setKeepAlive(false);
    socket.setTcpNoDelay(true);
    socket.setSoTimeout( soTimeout );
    timeout = 300000;//5 mins
    
    input  = new DataInputStream( new BufferedInputStream( socket.getInputStream()) );
    output = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream()) );

    connectTime = System.currentTimeMillis();

    // The server's state machine, which handleConnectionError uses.
    connectionState = this.server.getScores();

  } //end - constructor


  /**
   * Read loop: reads packets from the socket, answers control packets itself
   * and hands all other packets to the CDU handler of the server.
   */
  public void run() {

    CDUPacket  packet         = null;
    int        byteCode       = 0;
    int        counter        = 0;

    // readThread is only known once run has started, so terminateConnection called before then
    // cannot interrupt it.
    readThread = Thread.currentThread();
    readThread.setName("ServerTCPHandler");
    
    DebugLog.debugPrint("ServerTCPHandler.run() -  Starting new read thread listening to socket: "+socket );

    while(true) {

      packet = null;

      try{

        if(closing) return;

        //-- the packet type is read as a signed byte
        byteCode = (byte) input.read();
        
        // -1 means end of stream: a requested shutdown while closing, otherwise a lost connection.
        if(byteCode ==-1) {
          if(closing) return;
          DebugLog.warn("ServerTCPHandler.run() - Lost our connection to the server... Shutting down...");
          handleConnectionError();
          return;
        } else if( byteCode < 3 && byteCode <= 17 ) {
          System.out.println("ServerTCPHandler: Invalid Packet Type "+byteCode+" encountered.");
        } else {
          packet = PacketFactory.getPacket( (short)byteCode );
        }

        // For an unknown type, the loop dumps whatever bytes input.available() reports and reads
        // on from the next byte. Because i starts at 0, the dump breaks lines after the 17th, 33rd
        // and later values.
        if( packet == null ) {

          int available = input.available();
          String unwanted = "ServerTCPHandler.run() - Dumping Bad Packet Data: \n";
          if(available > 0) {
            for(int i = 0; i<available; i++) {
              unwanted += input.read()+" ";
              if(i>0 && i%16==0) unwanted += "\n";
            }
          } else {
            unwanted += "No Data Available.";
          }
          System.out.println(unwanted);

          continue;
        }


        if(!closing) {

          // The packet reads its own body from the stream, so a read that fails part-way ends in
          // one of the IOException catches.
          packet.create( input);

          switch( packet.PID ) {

              // Handled control subtypes end with continue, so they skip the resync check and are
              // never queued; other control subtypes break out and are queued like any packet.
              case 10:
              
                CDUControl control = (CDUControl)packet;
                
                switch( control.subType ) {
                  
                  case 8: {
                    // Answers subtype 8 with a subtype-9 control packet sent back through the
                    // server.
                    CDUControl reply = (CDUControl)PacketFactory.getPacket((short) 10);
                    reply.set(server.getPlayerId(),server.clientPort,-1,(byte) 9);
                    server.sendPacket(reply);
                    continue;
                  }
                
                  case 17:{
                    timeoutCount = 0;
                    continue;
                  }
                  
                  case 9:{
                    // The sample is now minus the packet's pingRequestTime; for example, 1000 and
                    // a time of 1080 give 80. It is passed along with the packet timestamp and
                    // now.
                    long now = Utility.getTime();
                    latencyMonitor.addSample(
                      (int)(now - control.pingRequestTime),
                      packet.timeStamp, now
                    );
                    continue;
                  }
                
                  case 25:{

                    // The entity lists are handed over before the locale is loaded.
                    server.setInitialEntities(
                      control.nVisibleEntitys,
                      control.visibleEntitys,
                      control.nPlayers,
                      control.playerEIDList
                    );
                    
                    DebugLog.debugPrint("ServerTCPHandler[run]: got a LOAD_LOCALE event!");
                    
                    if( Entity.isStandAlone ) {
                      
                      // In standalone mode the locale loads on this read thread, so no packets are
                      // read until it finishes.
                      server.loadNewLocale(
                        control.localeBody,
                        control.localeData,
                        control.startCellName,
                        control.startCellID,
                        control.pos,
                        control.rot
                      );
                      
                    } else {
                     
                      // Gives the loader a zero-filled array of cellCount entries; the loader then
                      // runs on a new thread so this loop keeps reading.
                      int[] cellIDs = new int[control.cellCount];
                      
                      LocaleLoader loader = new LocaleLoader( server );
                      loader.standAlone = false;
                      
                      loader.setup( 
                        control.localeBody.getEntityID(), control.localeBody, cellIDs
                      );
                      
                      loader.startCellName = control.startCellName;
                      loader.startCellID   = control.startCellID;
                      loader.setStartPlacement( control.pos, control.rot );
                      
                      (new Thread( loader )).start();
                      
                    }
                      
                    continue;
                    
                  }//end-case
                  
                  case 23:{
                    server.scriptManager.storeScriptControl( control );
                    continue;
                 
                  }//end-case  
                              
                }//end-case
                
                break;
            
          }//end-case

          if( packet.PID != 13 ) {
              
            // Every packet except PID 13 has its timestamp checked. The result is how many
            // subtype-8 control packets to send, each carrying the current time; 2 sends two.
            int resync = latencyMonitor.checkResync(packet.timeStamp);
            if( resync != 0 ) {
              for(int i = 0; i<resync; i++) {
                CDUControl temp =(CDUControl)PacketFactory.getPacket((short) 10);
                temp.set(server.getPlayerId(),server.clientPort,-1,(byte) 8);
                temp.pingRequestTime = Utility.getTime();
                server.sendPacket(temp);
              }
            }//endif
            
          }//endif

          //store the CDUPacket
          if(!closing) {
              // Packets the handler marks as priority go to a separate queue.
              if( server.cduHandler.isPriorityPacket( packet ) ) {
                server.cduHandler.addPriorityCDUPacket( packet );
              } else {
                server.cduHandler.addCDUPacket( packet );
              }
          }

        } else {
          return;
        }//endif

      } catch ( Error e ) {
        
         // An Error is passed to Log.logFatalExceptionExit with 1; if that call returns, the loop
         // reads on.
         Log.logFatalExceptionExit("ServerTCPHandler.run() - unhandled exception", e, 1);
         
      } catch ( InterruptedIOException e ) {
        
        // A read timeout during shutdown, or any read timeout in standalone mode, ends the loop
        // without an error report.
        if( closing ) return;
        if( Entity.isStandAlone ) return;
        
        // Otherwise the timeout is counted and a subtype-16 control packet is sent. Once the
        // counted timeouts times 15000 ms reach timeout, the connection is treated as lost.
        if( timeoutCount * soTimeout  >= timeout ){
          DebugLog.warn("ServerTCPHandler.run() - Client timedout!!!");
          handleConnectionError();
          return;
        } else {
          timeoutCount++;
          CDUControl temp =(CDUControl)PacketFactory.getPacket((short) 10);
          temp.set( server.getPlayerId(), server.clientPort, -1, (byte) 16 );
          server.sendPacket( temp );
        }
        
      } catch ( NullPointerException npe ) {
        
        // The NullPointerException and SocketException paths stay silent while closing, so closing
        // the socket from terminateConnection ends the loop quietly.
        if(!closing){ 
          DebugLog.warnWithException("ServerTCPHandler.run() - Null Pointer Exception in packet reading loop", npe);
          handleConnectionError(); 
        }
        return;
         
      } catch ( SocketException se ) {
        
        if(!closing){ 
          DebugLog.debugPrint("ServerTCPHandler.run() - Closing down TCP connection to the server...");
          handleConnectionError(); 
        }
        return;
         
      } catch ( EOFException eofe ) {
        
         // DataInputStream throws EOFException when the stream ends inside a packet body; this
         // path and the IOException path report the error even while closing.
         DebugLog.warnWithException( "ServerTCPHandler.run() - Corrupted binary stream! Exiting server..", eofe);
         handleConnectionError();
         return;
         
      } catch ( IOException e ) {

         // This clause must stay after the more specific IOException subclasses above, which Java
         // would otherwise reject as unreachable catches.
         DebugLog.debugPrint("ServerTCPHandler.run() - Closing down TCP connection to the server...");
         handleConnectionError();
         return;
         
      } catch (Exception e){

         // Any other exception also ends the loop with a connection error.
         DebugLog.warnWithException( "ServerTCPHandler.run() - ** Critical Loop **", e );
         
         handleConnectionError();
         return;

      }

    }//end-while


  }//end - run


  /**
   * Writes with the server's protocol version and flushes at once, since the buffered stream would
   * otherwise hold small packets. A null output, as after terminateConnection, only logs.
   */
  final void sendPacket( CDUPacket packet ) {

    if( output != null ) {

      try {

        packet.write( output, server.getProtocolVersion() );
        output.flush();

      } catch (InterruptedIOException iioe) {
        // During shutdown, timeouts and null pointers from closed streams return silently; a plain
        // IOException is still reported.
        if(closing) return;
        
        DebugLog.warnWithException("ServerTCPHandler.sendCDU() - Error writing CDUPacket to socket", iioe);        
        DebugLog.debugPrint("ServerTCPHandler.sendCDU() - Closing down TCP connection to the server...");
        
        handleConnectionError();

      } catch (NullPointerException npe) {
        if(closing) return;
        
        DebugLog.warnWithException("ServerTCPHandler.sendCDU() - Error writing CDUPacket to socket", npe);
        DebugLog.debugPrint("ServerTCPHandler.sendCDU() - Closing down TCP connection to the server...");
        
        handleConnectionError();

      } catch (IOException ioe) {

        DebugLog.warnWithException("ServerTCPHandler.sendCDU() - Error writing CDUPacket to socket", ioe);
        DebugLog.debugPrint("ServerTCPHandler.sendCDU() - Closing down TCP connection to the server...");
        
        handleConnectionError();

      }

    } else {

      DebugLog.debugPrint("ServerTCPHandler.run() - Not connected to a server.");
    
    }//endif


  }//end - sendCDU


  /**
   * Picks the user message from whichever transition is still possible, checking state 96
   * before state 80. It then pends state 113 unless this client is a host server. Both
   * run and sendPacket call it.
   */
  private void handleConnectionError() {

    // Stays null until one of the branches below picks a message.
    ClientMessage clientMessage = null;
    
    DebugLog.debugPrint(
      "ServerTCPHandler[connectionErrorHandler]: EXITING!!!! - "+
      connectionState.getStateName( connectionState.getCurrentState() )
    );
    
    if(connectionState.canTransitionTo( ProtocolCodes.codeBox96 )){

      //-- Show the server name on screen
      Object[] args = {server.getRemoteServerName()};

      // Only this case also shows a message in the GUI.
      server.controller.getGui().formatMessage("NETWORK_CONNECTION_SHUTDOWN_BY_SERVER",args);

      clientMessage = new ClientMessage( 1, 2, "SERVER_CLOSED_CONNECTION", null, "Network Connection Shutdown By Server!" );

    } else if(connectionState.canTransitionTo( ProtocolCodes.codeBox80 )){

      Object[] args = {server.getRemoteServerName()};

      clientMessage = new ClientMessage( 1, 0, "LOGIN_NO_RESPONSE", args, "No Response From Server!" );

    }//endif

    //-- Don't pend this transition if we are a host server
    if( !PropertiesManager.getBooleanProperty("client", "isHostServer") ){
      
      // When neither transition is possible, a generic lost-connection message is still built
      // before state 113 is pended.
      if(clientMessage == null){
        Object[] args = {server.getRemoteServerName()};

        clientMessage = new ClientMessage( 1, 0, "LOGIN_NO_RESPONSE", args, "Lost connection to login Server!" );
      }
      
      connectionState.pendTransition( ProtocolCodes.codeBox113, clientMessage );
      
    }//endif

  } //end - connectionErrorHandler

  
  /**
   * Call this to stop the TCP input loop thread.  Sets the closing flag to true.
   */
  void terminateConnection(){
    
    // A second call returns at once. closing is set before the socket closes, so the read loop
    // treats the resulting exception as a shutdown.
    if(closing) return;
    closing = true;

    //-- Interrupt the IP read thread
    if( readThread != null ) {
      DebugLog.debugPrint("ServerTCPHandler.terminateNetworkConnection() - interrupting thread");
      // An interrupt alone does not unblock a socket read; closing the socket below is what makes
      // the blocked read throw.
      readThread.interrupt();
      DebugLog.debugPrint("ServerTCPHandler.terminateNetworkConnection() -  interrupted thread");
    }//endif

    //-- Close the socket if needed
    if( socket != null ) {

      DebugLog.debugPrint("ServerTCPHandler.terminateNetworkConnection() - disconnecting from: "+address.getHostAddress() );

      try{ 
        // If any close step throws, the steps after it and the nulling of the fields are skipped,
        // and the error is only logged.
        socket.shutdownInput();
        socket.shutdownOutput();
        output.close();		      
        input.close();         
        socket.close();
        output = null;
        input = null;
        socket = null;
      } catch(Exception e){ DebugLog.debugPrint("ServerTCPHandler.terminateNetworkConnection() - error closing socket: "+e.getMessage());}

      DebugLog.debugPrint("ServerTCPHandler.terminateNetworkConnection() -  disconnected from: "+address.getHostAddress() );

    }//endif

  } // end - terminateConnection

  /**
   * Sets the server time out, in seconds.
   */
  public void setTimeout(final int aTimeoutSec){
    
    // Converts seconds to ms: 60 gives 60000, so with 15 s reads the error comes on the 5th
    // consecutive timeout. 0 ends the connection on the first timeout, and values above 2147483
    // overflow int.
    this.timeout = (1000 * aTimeoutSec);

  }//end - setTimeout

} //end - ServerTCPHandler
