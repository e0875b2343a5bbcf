/*
 * Rotates a random connection key on a background thread and pushes each new key to the registered
 * DaemonPatchServer listeners. isValidKey accepts both the current and the immediately previous
 * key, so a key handed out just before a rotation still works for one more period. The constructor
 * only builds the thread; start() sets running and launches it, and stop() clears running and
 * notifies the lock so the waiting thread wakes and exits. The key fields and the running flag are
 * shared between callers and the monitor thread and are guarded by the lock object.
 */
package muse.server.patch;

import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

import muse.util.Log;

public class ConnectKeyMonitor implements Runnable {
    /**
     * Interval between rotations, passed straight to lock.wait; with 0 the wait lasts until stop()
     * notifies, so keys rotate only once at startup.
     */
    private long timeoutMillis;
    private long currentKey;
    private long previousKey;
    private Thread monitorThread;
    private Vector listeners;
    private DaemonPatchServer defaultListener;
    /**
     * Guards currentKey, previousKey and running, and is also the object run() waits on and stop()
     * notifies.
     */
    private Object lock;

    private Random random;
    private boolean running;
    private String logName;

    public ConnectKeyMonitor(final DaemonPatchServer l, final long timeoutms, final String logname) {
        timeoutMillis = timeoutms;
        random = new SecureRandom();
        // The first generateKey makes this the previous key, so no fixed key (such as 0) is valid.
        currentKey = random.nextLong();
        listeners = new Vector();
        lock = new Object();
        logName = logname;

        addListener(l);
        monitorThread = new Thread(this);
        monitorThread.setName("ConnectKeyMonitor");
        // the thread is not started until start() is called
    }

    public void addListener(final DaemonPatchServer l) {
        listeners.addElement(l);
    }

    public long getCurrentKey() {
        synchronized (lock) {
            return currentKey;
        }
    }

    /**
     * Forces generation of a new key immediately.
     */
    public long generateKey() {
        synchronized (lock) {
            // The old key must be saved before it is overwritten. Example: keys A then B, after
            // this call both are valid; after the next call yields C, A is rejected.
            previousKey = currentKey;
            currentKey = random.nextLong();
            return currentKey;
        }
    }

    /**
     * Returns true if key is valid
     */
    public boolean isValidKey(final long test) {
        synchronized (lock) {
            if (test == currentKey || test == previousKey) {
                return true;
            }
            return false;
        }
    }

    /**
     * Start the monitor
     */
    public void start() {
        synchronized (lock) {
            running = true;
        }
        // A Thread can only be started once, so a second start() throws
        // IllegalThreadStateException.
        monitorThread.start();
    }

    public void stop() {
        synchronized (lock) {
            // setup for shutdown
            running = false;
            // Wakes run() out of its timed wait so shutdown does not have to wait out the
            // remaining timeoutMillis.
            lock.notify();
        }
    }

    /**
     * Generate a new key at set interval of timeoutMillis until stopped.
     */
    public void run() {
        // After an exception the next pass skips key generation and goes straight to the wait, so
        // an interrupt or a failing listener does not cause back-to-back rotations.
        boolean doNotSleep = false;
        Log.logInfoTagged(logName, "ConnectKeyMonitor: started...");
        while (running) {
            try {
                if (doNotSleep == false) {
                    generateKey();
                    for (int i = 0; i < listeners.size(); i++) {
                        DaemonPatchServer monitor = (DaemonPatchServer) listeners.elementAt(i);
                        // An exception from one listener ends this round, so the listeners after
                        // it miss this key until the next rotation.
                        monitor.sendConnectKey(currentKey);
                    }
                }
                doNotSleep = false;
                synchronized (lock) {
                    // Running is rechecked under the lock so a stop() that lands between the loop
                    // test and this wait is not missed; its single notify would otherwise already
                    // be spent.
                    if (running) {
                        lock.wait(timeoutMillis);
                    }
                }
            } catch (InterruptedException ie) {
                Log.logWarningTaggedException(logName, "ConnectKeyMonitor.run(): sleep interrupted...", ie);
                doNotSleep = true;
            } catch (Exception e) {
                Log.logWarningTaggedException(logName, "ConnectKeyMonitor.run(): Exception occurred while notifying listeners.", e);
                doNotSleep = true;
            }
        }
        Log.logInfoTagged(logName, "ConnectKeyMonitor: Done.");
    }
}
