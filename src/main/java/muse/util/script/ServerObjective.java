/*
 * Abstract server-side objective script that keeps its state and items-left count in an
 * ObjectiveData record. Each valid state change is sent out through the shared
 * ServerScriptController: a remote script control is prepared, the serialized record is written,
 * and the packet is sent. Registered listeners are notified afterwards.
 */
package muse.util.script;

import java.util.Vector;

import muse.util.Log;

/**
 * That class/interface has the following purpose: <br>
 * <ul>
 * <li> It provides a uniform interface for a single goal. 
 * <li> It defines how many items are left to complete the Objective
 * </ul>
 * <p>
 */

public abstract class ServerObjective extends ServerScript implements Objective, ObjectiveConstants {
  private String objectiveName;
  private Vector listeners ;
  private ObjectiveData objectiveData;

  public ServerObjective() {
    super();
    listeners = new Vector(5);
    objectiveData = new ObjectiveData();
  }

  /**
   * An invalid state is rejected entirely, with nothing sent and no listeners notified.
   */
  public void setObjectiveState(byte oStatus) {
    if(!ObjectiveData.isObjectiveStateValid(oStatus)) {
      Log.logWarning( "Objective: Trying to set an invalid state to " + getObjectiveName() + ", objective value is:" + oStatus);
      return;
    }

    objectiveData.objectiveState = oStatus;
    // The order matters: runRemoteScript prepares the output packet, writeInstance fills it, and
    // sendOutputCDU sends it.
    sc.runRemoteScript(getObjectiveName(),  2);
    sc.writeInstance(objectiveData);
    sc.sendOutputCDU();

    // now notify the listeners
    for (int i = 0; i < listeners.size(); i++) {
      ((ObjectiveListener) listeners.elementAt(i)).objectiveStateChanged(this);
    }
  }

  public byte getObjectiveState() {
    return objectiveData.objectiveState;
  }

  /**
   * Changes only the local record. The new count reaches clients with the next setObjectiveState.
   */
  public void setItemsLeft(int items) {
    objectiveData.itemsLeft = items;
  }

  public int getItemsLeft() {
    return objectiveData.itemsLeft;
  }

  public void register(ObjectiveListener o) {
    if (!listeners.contains(o)) {
      listeners.add(o);
    }
  }

  public void unregister(ObjectiveListener o) {
    listeners.remove(o);
  }

  /**
   * Maps raw values directly. Any value other than -1, 1, 2 or 3 returns UNKNOWN.
   */
  public String getStateString(byte state) {
    switch (state) {
      case -1 :
        return "NOT_ASSIGNED";

      case 1 :
        return "STARTED";

      case 2 :
        return "FAILED";

      case 3 :
        return "COMPLETED";

      default :
        return "UNKNOWN";
    }
  }

  /**
   * Computed once from the runtime class name. For example, "a.b.FindKey" gives "FindKey", the
   * same name loadSet derives from a package-qualified class.
   */
  public final String getObjectiveName() {
    if (objectiveName == null) {
      String tmp = this.getClass().getName();
      objectiveName = tmp.substring(tmp.lastIndexOf('.') + 1);
    }
    return objectiveName;
  }
}
