package muse.util.comms;

import muse.net.CDUPacket;
import muse.util.Log;

/**
 * This class allows threads to wait for a specified length
 * of time for a CDUPacket to be delivered. The application may choose to
 * wake the thread preemptively by calling the wakeup() method.
 */
public final class PacketWaiter {
  /**
   * Valid states run from 0 to 4; setState rejects anything outside that range and keeps the old
   * state.
   */
  public final int STATE_IDLE        = 0;
  public final int STATE_READY       = 1;
  public final int STATE_WAITING     = 2;
  public final int STATE_INTERRUPTED = 3;
  public final int STATE_CLOSED      = 4;
  private final String logTag = "patch";

  private int state;
  private CDUPacket packet;
  private byte result;
  private boolean notified;
  private Object lock = new Object();

  public PacketWaiter()
  {
    setState(STATE_IDLE);
  }

  /**
   * An out-of-range state is logged and leaves the waiter IDLE.
   */
  public PacketWaiter(int state)
  {
    setState(STATE_IDLE);
    if(state <= STATE_CLOSED && state >= STATE_IDLE) setState(state);
  }

  /**
   * Synchronously stores the given parameters and wakes a thread
   * waiting on this object. Will set the PacketWaiter state to READY.
   * 
   * @param itemToStore The CDUPacket to store as a response.
   * @param resultToStore one of PacketSender.SUCCESS, UNINITIALIZED, or ERROR.
   * @param notify  flag stored with the packet, returned by isNotified().
   */
  public void wakeup(CDUPacket itemToStore, byte resultToStore, boolean notify)
  {
    synchronized(lock) {
      if(itemToStore == null) Log.logWarningTaggedException(logTag, "wakeup() - packet is null.", new Throwable());
      packet = itemToStore;
      result = resultToStore;
      notified = notify;
      // Notify only reaches a thread that announced WAITING; otherwise the stored packet stays
      // readable through getPacket.
      if(getState() == STATE_WAITING) {
        try{lock.notify();}catch(Exception e){Log.logWarningTaggedException(logTag, "wakeup() - exception during notify()", e);}
      }
      setState(STATE_READY);
    }
  }

  /**
   * Causes the calling thread to wait on this object for the specified
   * number of milliseconds or until interrupted. Returns at once while the state is READY, as
   * wakeup() leaves it when the packet arrived before this call.
   * @param timeout  a timeout value in milliseconds.
   */
  public void waitFor(long timeout)
  {
    try {
      synchronized(lock) {
        if(getState() == STATE_READY) return;
        setState(STATE_WAITING);
        // Returns on timeout as well; a timeout leaves the state WAITING, and only wakeup() moves
        // it to READY.
        lock.wait(timeout);
      }
    } catch(InterruptedException e) {
      // On interruption the stored packet is discarded and the result reset to SUCCESS.
      setState(STATE_INTERRUPTED);
      packet = null;
      result = PacketSender.SUCCESS;
      notified = false;
    }
  }

  /** Returns the current state of this PacketWaiter. */
  public int getState()
  {
    return state;
  }

  public void setState(int newState)
  {
    synchronized(lock) {
      if(newState <= STATE_CLOSED && newState >= STATE_IDLE) {
        state = newState;
      } else {
        Log.logWarningTaggedException(logTag, "setState(): illegal value passed.", new Throwable());
      }
    }
  }

  public CDUPacket getPacket() {return packet;}
  public byte getResult() {return result;}
  public boolean isNotified() {return notified;}

}
