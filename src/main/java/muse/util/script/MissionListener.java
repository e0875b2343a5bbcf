/*
 * Callbacks a ClientMission sends after each state change and each objective added or removed,
 * passing itself.
 */
package muse.util.script;

public interface MissionListener
{
    public void missionStateChanged(Mission aMission);

    public void objectiveAdded(Mission aMission, Objective anObjective);

    public void objectiveRemoved(Mission aMission, Objective anObjective);
}
