package muse.util.script;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.util.Log;

/**
 * The mission provides a uniform interface to the logic 
 * that orchestrates the story line behind each world. 
 * It provides the following services: <br>
 * <ul>
 * <li> Contains the current state of the Mission.
 * <li> Provide some objective mechanism, if some event 
 *      occurs, set the state of objective N to be success.
 * </ul>
 * <p>
 */

public abstract class ServerMission extends ServerScript implements Mission, MissionConstants, ObjectiveListener {
  /**
   * Name of the mission, derived lazily from the class name.
   */
  private String missionName;
  private Vector listeners;
  private byte missionState;

  // name of the objective, the objective
  private Hashtable objectives;
  private MissionData missionData;

    
  public ServerMission() {
    super();
    listeners = new Vector(5);
    objectives = new Hashtable(10);
    missionData = new MissionData();
  }

  public void objectiveStateChanged(Objective o) {
  }

  public final void setMissionState(byte mState) {
    // An invalid state is only logged; it is still stored and sent.
    if(!MissionData.isMissionStateValid(mState)) {
      Log.logWarning( "ServerMission: the mission " + getMissionName() + " tries to set an invalid state. The state value is " + mState);
    }
    missionState = mState;
    // send the mission data using the server script controller
    missionData.command = CHANGE_STATE;
    missionData.missionState = missionState;
    // Clients are sent the change before local listeners are notified.
    saveMissionState();

    // notify the registered listeners
    for (int i = 0; i < listeners.size(); i++) {
      ((MissionListener) listeners.elementAt(i)).missionStateChanged(this);
    }
  }

  public final byte getMissionState() {
    return missionState;
  }

  public final ServerObjective getObjective(String objectiveName) {
    return (ServerObjective) objectives.get(objectiveName);
  }

  public final Vector getObjectiveList() {
    // A new vector on each call; the order follows the Hashtable and is unspecified.
    Vector objList = new Vector(10);
    objList.clear();
    Enumeration enumer = objectives.elements();
    while (enumer.hasMoreElements()) {
      objList.add((Objective) enumer.nextElement());
    }
    return objList;
  }

  public final void addObjective(String objectiveName) {
    ServerObjective obj;
    try {
      // getScript returns null, with a warning, when no script of that name is loaded; a loaded
      // script that is not a ServerObjective throws ClassCastException.
      obj  = (ServerObjective)sc.getScript(objectiveName);        
    } catch (ClassCastException e) {
      Log.logWarning("Mission: trying to add an objective that does extend the Objective class. Trying to add the class " + objectiveName);
      return;
    }
    if (obj == null) {
      Log.logWarning("Mission: the objective is not loaded in memory yet.");
      return;
    }

    // The mission listens to its objectives, but objectiveStateChanged does nothing here.
    obj.register(this);
    objectives.put(objectiveName, obj);
    // send the data used by client to infer what objectives are there
    missionData.command = ADD_OBJECTIVE;
    missionData.objectiveName = objectiveName;
    saveMissionState();

    for (int i = 0; i < listeners.size(); i++) {
      ((MissionListener) listeners.elementAt(i)).objectiveAdded(this, obj);
    }
  }

  public final void removeObjective(String objectiveName) {
    ServerObjective obj; 
    try {
      obj  = (ServerObjective)sc.getScript(objectiveName);        
    } catch (ClassCastException e) {
      Log.logWarning("Mission: trying to remove an objective that does extend the Objective class. Trying to remove the class " + objectiveName);
      return;
    }
    if (obj == null) {
      Log.logWarning("Mission: the objective is not loaded in memory yet.");
      return;
    }
    obj.unregister(this);
    objectives.remove(objectiveName);
    missionData.command = REMOVE_OBJECTIVE;
    missionData.objectiveName = objectiveName;
    saveMissionState();

    for (int i = 0; i < listeners.size(); i++) {
      ((MissionListener) listeners.elementAt(i)).objectiveRemoved(this, obj);
    }
  }

  public final String getMissionName() {
    if (missionName == null) {
      String tmp = this.getClass().getName();
      // Simple class name, "a.b.Foo" giving "Foo", by the same rule ScriptManager.loadSet uses, so
      // the remote script is addressed by this name.
      missionName = tmp.substring(tmp.lastIndexOf('.') + 1);
    }
    return missionName;
  }

  public final void register(MissionListener m) {
    // A listener is added only once.
    if (!listeners.contains(m)) {
      listeners.add(m);
    }
  }

  public final void unregister(MissionListener m) {
    if (listeners.contains(m)) {
      listeners.remove(m);
    }
  }

  /**
   * send the mission data to the clients
   */
  private void saveMissionState() {  
    // write the data to the stream...
    sc.runRemoteScript(getMissionName(),  2);
    // runRemoteScript must come first, then the payload write, then the send.
    sc.writeInstance(missionData);
    sc.sendOutputCDU();
  }
}
