package muse.util.comms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

import muse.net.CDUPacket;
import muse.util.Log;

/**
 * Reads bytes from a socket on its own thread and hands them to a ConnectionHandler; outgoing
 * packets go through a PacketSender.
 */
public class TCPConnection
  implements Runnable, ExceptionAgent
{
  public final byte STATE_CREATED      = 1;
  public final byte STATE_INITIALIZED  = 2;
  public final byte STATE_ACTIVE       = 3;
  public final byte STATE_WAITING      = 4;
  public final byte STATE_CLOSED       = 5;

  // networking
  private Thread thread;
  private int connectionId = -1;
  private DataInputStream inputStream;
  private DataOutputStream outputStream;
  private Socket socket;

  // messaging
  private byte state;
  private Object lock;
  private byte protocolVersion;
  private byte maxProtocolVersion;
  private ConnectionHandler handler;
  private int timeout;
  private FileInputStream fileInput;
  private String lastMessage;
  private int byteCount;

  private PacketSender sender;
  private PacketWaiter waiter;

  private boolean synchronous;
  private ExceptionAgent exceptionAgent;
  private String logTag;

  /**
   * Constructor for synchronous usage.
   * 
   * @param maxProt  the highest protocol version supported by the application.
   * @param timeout  a timeout value passed on to the ConnectionHandler.
   * @param waiter   an object that is woken when this connection is killed.
   * @param handler  an object that will handle incoming bytes read by this
   *                 connection.
   * @param sender   an object that will handle dispatching outgoing packets
   *                 sent using this connection.
   */
  public TCPConnection(byte maxProt, int timeout, PacketWaiter waiter,
                       ConnectionHandler handler, PacketSender sender,
                       String logTag)
  {
    // Synchronous connections report their end through the waiter; asynchronous ones through the
    // parent exception agent at the end of run().
    synchronous = true;
    this.logTag = logTag;
    exceptionAgent = null;
    this.waiter = waiter;
    init(maxProt, timeout, handler, sender);
  }

  /**
   * Constructor for asynchronous usage.
   */
  public TCPConnection(byte maxProt, int timeout, ConnectionHandler handler,
                       PacketSender sender, String logTag)
  {
    synchronous = false;
    this.logTag = logTag;
    exceptionAgent = null;
    waiter = null;
    init(maxProt, timeout, handler, sender);
  }

  private void init(byte maxProt, int timeout, ConnectionHandler handler,
                    PacketSender sender)
  {
    lock = new Object();
    // Created once and started by the first attach(); a Thread can only be started once, so a
    // later attach wakes it instead.
    thread = new Thread(this);
    maxProtocolVersion = maxProt;
    this.timeout = timeout;
    this.handler = handler;
    this.sender = sender;

    state = STATE_INITIALIZED;
  }

  /**
   * Assigns parameters to internal variables, notifies the
   * ConnectionHandler, then starts TCPConnection on a new Thread.
   * 
   * @param s the Socket connecting to a client.
   * @param dis the input stream providing requests from this client.
   * @param dos the output stream to which responses will be written.
   * @param id  a unique ID assigned to the connection.
   */
  public void attach(Socket s, DataInputStream dis, DataOutputStream dos, int id)
  {
    synchronized(lock) {
      inputStream = dis;
      outputStream = dos;
      connectionId = id;
      socket = s;
      lastMessage = null;
      byteCount = 0;
      fileInput = null;

      // The handler sees the socket and streams before the read thread runs.
      handler.onConnected(socket, inputStream, connectionId, timeout, this);

      try {
        state = STATE_ACTIVE;
        if(thread.isAlive()) {
          lock.notify();
        } else {
          thread.setName("TCPConnection_" + connectionId);
          thread.start();
        }
      } catch(Exception ex) {
        state = STATE_CLOSED;
        Log.logWarningTaggedException(logTag, "TCPConnection:set(): could not start thread.", ex);
        onException(ex, this);
      }
    }
  }

  /**
   * Sets the data output stream and the protocol version to be used between
   * this application and the connected client. If the given version number
   * is greater than this TCPConnection's maximum protocol number, the maximum
   * number is used instead.
   * 
   * @param protVers  the protocol version number to be used.
   */
  public void setProtocolVersion(byte protVers)
  {
    if(protVers > maxProtocolVersion)
      protocolVersion = maxProtocolVersion;
    else
      protocolVersion = protVers;
    // Hands over the output stream stored by attach(); called before attach, the sender gets a
    // null stream and reports UNINITIALIZED.
    sender.set(outputStream, protocolVersion, connectionId);
  }

  public void onException(Exception e, ExceptionAgent agent)
  {
    if(exceptionAgent != null)
      exceptionAgent.onException(e, this);
  }

  public void registerParentExceptionAgent(ExceptionAgent val)
  {
    exceptionAgent = val;
  }

  public boolean isSynchronous()
  {
    return synchronous;
  }

  public void dropConnection(String reason)
  {
    Log.logInfoTagged(logTag, "TCPConnection:dropConnection: " + reason);
    close();
  }

  public boolean isRunning()
  {
    boolean retVal = false;
    synchronized(lock) {
      if(state == STATE_ACTIVE) retVal = true;
    }
    return retVal;
  }

  public void kill(CDUPacket pack, byte result)
  {
    // tear down the thread
    synchronized(lock) {
      // Closed is set first so the read loop exits; closing the input stream also ends a blocked
      // read.
      state = STATE_CLOSED;
      try {
        if(inputStream != null) {
          inputStream.close();
          inputStream = null;
        }
        if(sender != null) {
          sender.close();
          sender = null;
        }
        // The waiter is woken with the notify flag false; lock.notify releases the loop if it is
        // waiting on the lock.
        if(waiter != null) waiter.wakeup(pack, result, false);
        lock.notify();
      } catch(Exception ex) {
        Log.logWarningTaggedException(logTag, "TCPConnection:kill(): could not notify.", ex);
      }
    }
  }

  public void close()
  {
    kill(null, PacketSender.SUCCESS);
  }

  public void sendPacket(CDUPacket pack)
  {
    PacketSender currentSender;
    synchronized(lock) {
      // A closed connection drops the packet; any other non-active state becomes active and wakes
      // the loop.
      switch(state) {
        case STATE_ACTIVE:
          break;
        case STATE_CLOSED:
          Log.logWarningTagged(logTag, "TCPConnection:sendPacket(): attempted to send through a dead connection!");
          return;
        default:
          state = STATE_ACTIVE;
          lock.notify();
          break;
      }
      currentSender = sender;
    }
    // The send runs outside the lock. Only ERROR closes the connection; UNINITIALIZED is just
    // logged.
    int result = currentSender.sendPacket(pack);
    switch(result) {
      case PacketSender.SUCCESS:      // no code needed; for clarity sake
        break;
      case PacketSender.UNINITIALIZED:
        Log.logWarningTagged(logTag, "TCPConnection:sendPacket(): PacketSender was not properly initialized.");
        break;
      case PacketSender.ERROR:
        Log.logWarningTagged(logTag, "TCPConnection:sendPacket(): ERROR occurred trying to send a packet.");
        close();
        break;
    }
  }

  /**
   * Reads bytes from the input stream in a loop and passes each of them
   * to the ConnectionHandler. Leaves the loop and terminates this Thread
   * when the state becomes closed.
   */
  public void run()
  {
    int currentByte = -1;
    Object byteBuf = new Object();
    Log.logInfoTagged(logTag, "TCPConnection: starting Connection[" + connectionId + "]...");

    while(state != STATE_CLOSED) {
      try {
        switch(state) {
          case STATE_ACTIVE:
            try {
              // A socket read timeout surfaces as InterruptedIOException and drops the connection.
              currentByte = inputStream.read();
            } catch(InterruptedIOException iioe) {
              // timeout
              dropConnection("Connection [" + connectionId + "] timed out.");
              break;
            }
            // -1 means end of stream: the remote side closed, so the connection is torn down and
            // the loop rechecks the state.
            if(currentByte == -1) {
              Log.logInfoTagged(logTag, "TCPConnection:run(): Connection[" + connectionId + "]... has been closed by remote.");
              close();
              continue;
            }
            handler.onByteReceived(byteBuf, (byte)currentByte);
            break;
          case STATE_WAITING:
            synchronized(lock) {
              try {
                // Waits until attach, sendPacket or kill notifies the lock.
                lock.wait();
              } catch(InterruptedException e) {
                continue;
              }
            }
            break;
          default:
            break;
        }
      } catch(Exception e) {
        // Exceptions after closing, such as a read on the closed input stream, are only logged.
        if(state != STATE_CLOSED)
          dropConnection("Closing Connection[" + connectionId + "] : [" + e.getMessage() + "]");
        else
          Log.logInfoTagged(logTag, "TCPConnection:run(): Connection[" + connectionId + "]... has been closed.");
        continue;
      }
    }
    if(synchronous == false) {
      onException(new Exception("TCPConnectionStop: for connection[" +
                                connectionId + "]"), this);
      Log.logInfoTagged(logTag, "Connection " + connectionId + " closed. Bandwidth (Average/Max): " +
                        handler.getStats());
    }
    Log.logInfoTagged(logTag, "TCPConnection:run(): Done.");
  }

  public final String getLogTag() { return logTag; }
}
