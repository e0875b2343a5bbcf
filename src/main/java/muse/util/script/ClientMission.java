/*
 * Keeps a client-side mission's state and objective set in step with commands read from the script
 * controller, and reports each change to registered listeners. start reads a MissionData record
 * through the shared controller sc and, based on its command, adds an objective, removes one or
 * sets the state. Each of those paths then walks the listener list in registration order. Mission
 * properties live in PropertiesManager under missionName, which also drives sorting by the
 * missionNumber property.
 */
package muse.util.script;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.util.Log;
import muse.util.PropertiesManager;

public abstract class ClientMission extends ClientScript implements Mission, MissionConstants, Comparable
{
    /**
     * Listeners in registration order; register skips a listener already present, so each gets one
     * call per event.
     */
    private Vector listeners;
    private Hashtable objectives;
    /**
     * Holds MissionConstants values (0 to 3); starts at NOT_ASSIGNED and changes only through a
     * CHANGE_STATE command.
     */
    private byte missionState;
    private MissionData missionData;
    protected String missionName;

    public ClientMission()
    {
        listeners = new Vector(5);
        objectives = new Hashtable(10);
        missionState = NOT_ASSIGNED;
        missionData = new MissionData();
    }

    public final void start()
    {
        // Overwrites the one reused MissionData record; a command other than the three cases below
        // changes nothing and tells no listener.
        sc.readInstance(missionData);

        switch(missionData.command)
        {
        case REMOVE_OBJECTIVE:
            removeObjective(missionData.objectiveName);
            break;
        case ADD_OBJECTIVE:
            addObjective(missionData.objectiveName);
            break;
        case CHANGE_STATE:
            changeMissionState(missionData.missionState);
            break;
        default:
            break;
        }
    }

    private void changeMissionState(byte newState)
    {
        // The state is stored as given, with no range check, and listeners are told even when it
        // equals the old state.
        missionState = newState;
        for(int i = 0; i < listeners.size(); i++)
            ((MissionListener) listeners.elementAt(i)).missionStateChanged(this);
    }

    public final byte getMissionState()
    {
        return missionState;
    }

    public final ClientObjective getObjective(String objName)
    {
        return (ClientObjective) objectives.get(objName);
    }

    public final Enumeration getObjectives()
    {
        return objectives.elements();
    }

    private final void addObjective(String objName)
    {
        ClientObjective clientObjective;
        try
        {
            // Looks the objective up among scripts the controller has loaded; a script of another
            // type fails the cast and is only logged.
            clientObjective = (ClientObjective) sc.getScript(objName);
        }
        catch(ClassCastException exc)
        {
            Log.logWarning("ClientMission: trying to add an objective that does not extend the ClientObjective class. Trying to add the class " + objName);
            return;
        }

        if(clientObjective == null)
        {
            Log.logWarning("ClientMission: the objective is not loaded in memory yet. Objective name: " + objName);
            return;
        }

        // An objective already stored under this name is replaced, and listeners are still
        // notified as for a new one.
        objectives.put(objName, clientObjective);
        for(int i = 0; i < listeners.size(); i++)
            ((MissionListener) listeners.elementAt(i)).objectiveAdded(this, clientObjective);
    }

    private final void removeObjective(String objName)
    {
        ClientObjective clientObjective;
        try
        {
            // Same lookup as in addObjective, but a null result is not rejected: the name is
            // removed and listeners receive whatever getScript returned, even for a name never
            // added.
            clientObjective = (ClientObjective) sc.getScript(objName);
        }
        catch(ClassCastException exc)
        {
            Log.logWarning("ClientMission: trying to remove an objective that does not extend the ClientObjective class. Trying to remove the class " + objName);
            return;
        }

        objectives.remove(objName);
        for(int i = 0; i < listeners.size(); i++)
            ((MissionListener) listeners.elementAt(i)).objectiveRemoved(this, clientObjective);
    }

    public final void register(MissionListener missionListener)
    {
        if(!listeners.contains(missionListener))
            listeners.add(missionListener);
    }

    public final void unregister(MissionListener missionListener)
    {
        if(listeners.contains(missionListener))
            listeners.remove(missionListener);
    }

    public final String getMissionName()
    {
        return missionName;
    }

      public void setMissionName(String missionName)
    {
        this.missionName = missionName;
    }

    public int compareTo(Object obj) throws ClassCastException
    {
         ClientMission otherMission = (ClientMission)obj;

         // Orders missions by their missionNumber property, read afresh on each comparison; e.g. 3
         // against 5 returns -1 and 5 against 5 returns 0.
         if(this.getMissionPropertyInt("missionNumber") < otherMission.getMissionPropertyInt("missionNumber"))
            return -1;
         else if(this.getMissionPropertyInt("missionNumber") == otherMission.getMissionPropertyInt("missionNumber"))
            return 0;
         else
            return 1;
    }

    public String getMissionPropertyString(String propName)
    {
        String propertyValue = null;

        // Properties are grouped under missionName, so setMissionName must run before these
        // getters and setters reach this mission's values.
        propertyValue = PropertiesManager.getStringProperty(missionName, propName);
        return propertyValue;
    }

    public int getMissionPropertyInt(String propName)
    {
        int propertyValue = -1;

        propertyValue = PropertiesManager.getIntProperty(missionName, propName);
        return propertyValue;
    }

    public boolean getMissionPropertyBoolean(String propName)
    {
        boolean propertyValue = false;

        propertyValue = PropertiesManager.getBooleanProperty(missionName, propName);
        return propertyValue;
    }

    public void setMissionProperty(String propName, String propValue)
    {
        PropertiesManager.setProperty(missionName, propName, propValue);
    }
}
