/*
 * Server-side base script that queues world events received while it is STARTED and handles them
 * in arrival order from processEvents. Subclasses override processWorldEvent and the other empty
 * hooks. The controller is held in static fields, so setting it through any script sets it for all
 * of them.
 */
package muse.util.script;

import java.util.Vector;

import muse.entity.EntityConstants;
import muse.entity.WorldEvent;
import muse.entity.WorldEventConstants;
import muse.server.ServerScriptController;
import muse.util.Log;
import muse.util.WorldEventListener;

public class ServerScript extends Script implements WorldEventListener, EntityConstants, WorldEventConstants {
  /**
   * Static and shared by every ServerScript. It is set by setScriptController, which loadSet calls
   * for each script it creates.
   */
  public static ServerScriptController sc;

  // world events queued while the script is started
  private Vector pendingEvents2 = new Vector();
    
  public final void setScriptController(ScriptController scriptController) {
    // The wrong type only logs a warning. The cast two lines below then throws ClassCastException.
    if(!(scriptController instanceof ServerScriptController)) {
      Log.logWarning("A script controller MUST be of type ServerScriptController.");
    }
    Script.scriptController = scriptController;
    sc = (ServerScriptController)scriptController;
  }

  public final synchronized void handleWorldEvent(WorldEvent we) {
    // Events that arrive in any other state are dropped rather than queued.
    if (getState() == STARTED) {
      pendingEvents2.add(we);
    }
  }

  public final void processEvents() {
    super.processEvents();

    // Drains in FIFO order. Events queued while this loop runs are handled in the same pass.
    while (!pendingEvents2.isEmpty()) {
      processWorldEvent((WorldEvent) pendingEvents2.remove(0));
    }    
  }
  
  public void processWorldEvent(WorldEvent we) {
  }

  public void processScheduledEvent(int event) {
  }
    
  public int getListenerEID() {
    return 0;
  }

  public void getWorldEventListenerPosition(float[] pos){
  }
    
  /**
   * ScriptManager calls this on STOP. The base cleanup runs first, then every event registration
   * with the controller is removed.
   */
  public void cancelAllNotifications() {
    super.cancelAllNotifications();

    sc.unregisterForAllEvents(this);
  }
}
