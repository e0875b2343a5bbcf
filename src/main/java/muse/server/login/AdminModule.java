/*
 * Writes the current time to the debug log once a minute on its own thread. The loop keeps going
 * until shutdown sets the flag, and it ends after the sleep it is in finishes.
 */
package muse.server.login;

import java.util.Date;

import muse.util.DebugLog;

/**
 * Logs a timestamp once a minute until shut down.
 */
class AdminModule implements Runnable {
    private volatile boolean running = false;

    AdminModule(LoginManager loginManager, int port) {
    }

    public void run() {
        while (!running) {
            DebugLog.debugPrint("TimeStamp: " + new Date());
            try {
                Thread.sleep(60000);
            }
            catch (Exception ex) {
                ;
            }
        }
    }

    void shutdown() {
        running = true;
        DebugLog.debugPrint("AdminModule[shutdown]: complete");
    }
}
