package muse.client;

import java.util.Vector;

import muse.entity.Entity;
import muse.jni.utility.Utility;
import muse.net.CDUControl;
import muse.net.CDUPacket;
import muse.net.StandAloneNetworkable;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.StateMachine;
import muse.util.pool.PacketFactory;

/**
 * Handles packets incoming from a locally running game server.
 */
public class ServerStandAloneHandler 
  implements Runnable, ClientCallbacks, StandAloneNetworkable {

  /** The regular MUSE network MuseClientServer. */
  private MuseClientServer server;
  private ClientWorldTime latencyMonitor;

  /** Score state taken from the server. */
  private StateMachine stateMachine;


  /** Thread reading. */
  private Thread readerThread;

  /** Connection terminated flag. */
  private boolean terminated = false;

  private Object waitLock = new Object();

  private Object syncLock = new Object();

  /** Object to forward packets handled by this class to. */
  private StandAloneNetworkable networkable;

  /** The time of the ServerStandAloneHandler started. */
  long startTime;
  
  Vector incomingPackets = null;

  /**
   * Sets up a new stand alone connection to the server.
   *
   * @param   server    The network MuseClientServer object used to coordinate communications.
   */
  ServerStandAloneHandler(MuseClientServer server) {
    this.server = server;

    this.latencyMonitor = server.worldClock;

    // remember time of creation
    this.startTime = System.currentTimeMillis();
    this.incomingPackets = new Vector(100, 50);
    this.stateMachine = server.getScores();
  }



  /**
   * Read and process incoming CDUPacket traffic from the server.
   */
  public void run() {
    /* ============================================================ */
    /* wait for server messages. */
    /* ============================================================ */
    this.readerThread = Thread.currentThread();
    readerThread.setName("ServerStandAloneHandler");
    DebugLog.debugPrint("ServerStandAloneHandler[run]  Starting new read thread");

    while (true) {
      CDUPacket cdu = null;
      try {
        if (terminated) {
          DebugLog.debugPrint("ServerStandAloneHandler: shutting down my thread");
          break;
        }

        try {
          synchronized(waitLock) {
            if (incomingPackets.size() == 0) {
              waitLock.wait();
            }
          }
        } catch (InterruptedException ie) {
        }

        if (incomingPackets.size() > 0) {
          try {
            cdu = (CDUPacket) incomingPackets.remove(0);
          } catch (ClassCastException cce) {
            Log.logFatalExit("ServerStandAloneHandler.run() - "
                             + "incomingCDUList contains something that is NOT a CDU!", 199);
          }

          if(cdu.PID < 3 || cdu.PID > 17) {
            System.out.println("ServerStandAloneHandler: Invalid Packet Type " + cdu.PID + " encountered.");
            cdu.unlock();
            continue;
          }

          if (cdu == null) {
            Log.logInfo("ServerStandAloneHandler.run() - cdu is null after attempting to remove first element from incomingCDUList.");
            continue;
          }
        } else {
          Log.logInfo("ServerStandAloneHandler.run() - standAloneThread came out of wait() but no traffic waiting.");
          continue;
        }

        if (terminated) {
          DebugLog.debugPrint("ServerStandAloneHandler[run]: shutting down");
          break;
        }

          switch (cdu.PID) {
          case 10:
            CDUControl c = (CDUControl) cdu;
            switch (c.subType) {
            // answer a ping sent by the server
            case 8: 
              CDUControl control2 = (CDUControl) PacketFactory.getPacket((short) 10);
              control2.set(server.getPlayerId(), server.clientPort, -1, (byte) 9);
              server.sendPacket(control2);
              continue;
            case 9:
              // record the round trip time
              long t = Utility.getTime();
              latencyMonitor.addSample((int) (t - c.pingRequestTime), c.timeStamp, t);
              continue;
            case 17:
              continue;
            case 23:
              server.scriptManager.storeScriptControl(c);
              continue;
            case 25:
              networkable.setFullyLoggedIn(false);
              server.setInitialEntities(c.nVisibleEntitys, c.visibleEntitys, c.nPlayers, c.playerEIDList);

              // load the locale (load the terrain and then the entities)
              DebugLog.debugPrint("ServerStandAloneHandler[}: got a LOAD_LOCALE event!");
              server.loadNewLocale(c.localeBody, server.getLocaleData(),
                                c.startCellName, 
                                c.startCellID, 
                                c.pos, c.rot);
              continue;
            default :
              break;
            }
            break;
          default:
            break;
          }

          // request resync pings when the latency monitor asks for them
          if (cdu.PID != 13 && !Entity.isStandAlone) {
            int pollCount = latencyMonitor.checkResync(cdu.timeStamp);
            if (pollCount != 0) {
              for (int i = 0; i < pollCount; i++) {
                CDUControl control = (CDUControl) PacketFactory.getPacket((short) 10);
                control.set(server.getPlayerId(), server.clientPort, -1, (byte) 8);
                control.pingRequestTime = Utility.getTime();
                server.sendPacket(control);
              }
            }
          }
          if (!terminated) {
              if (server.cduHandler.isPriorityPacket(cdu)) {
                server.cduHandler.addPriorityCDUPacket(cdu);
              } else {
                server.cduHandler.addCDUPacket(cdu);
              }
          }
        
      } catch (Error e) {
          Log.logFatalExceptionExit("ServerStandAloneHandler.run() - unhandled exception", e, 1);
        } catch (Exception ex2) {
          DebugLog.warnWithException("ServerStandAloneHandler.run() - ** Critical Loop **", ex2);
          break;
        }
      }
  }


  /**
   * Pass a packet on to the networkable object.
   */
  final void forwardPacket(CDUPacket cdu) {
    try {
      // Pass down to the StandAloneNetworkable object for delivery.
      this.networkable.deliverCDU(cdu);
    } catch (NullPointerException bug) {

      // if we're not terminated then this is a real exception.
      if (terminated) {
        return;
      } 
      DebugLog.warnWithException("ServerStandAloneHandler.sendCDU() - Error writing CDUPacket to server", bug); 
    } 
  }


  /**
   * Set the networkable we expect the data to go to.
   * @param networkable Some object that will accept our data.
   */
  public void setNetworkable(StandAloneNetworkable networkable) {
    this.networkable = networkable;
  }

  /**
   * Terminate the network connection such that the client thread closes.
   */
  void terminateNetworkConnection() {
    if (!terminated) {
      terminated = true;

      if(readerThread != null) {
        DebugLog.debugPrint("ServerStandAloneHandler.terminateNetworkConnection() - interrupting thread");
        synchronized (waitLock) {
          waitLock.notify();
         }
        DebugLog.debugPrint("ServerStandAloneHandler.terminateNetworkConnection() -  interrupted thread");
      }

      CDUPacket pckt = null;
      while(incomingPackets.size() > 0) {
        try {
          pckt = (CDUPacket) incomingPackets.remove(0);
        } catch (ClassCastException cce) { }
      }

    }
  }

  /**
   * Queues an incoming packet and wakes the reader thread.
   */
  public void deliverCDU(CDUPacket cdu) {
    if (incomingPackets != null) {
      incomingPackets.add(cdu);
      synchronized(waitLock) {
        waitLock.notify();
      }
    }
  }


  public final void setFullyLoggedIn(boolean  flag) {
    return;
  }

} // class ServerStandAloneHandler
