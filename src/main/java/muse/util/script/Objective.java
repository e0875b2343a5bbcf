/*
 * Read view of an objective, with listener registration for its state changes.
 */
package muse.util.script;

public interface Objective
{
    public byte getObjectiveState();

    public String getObjectiveName();

    public void register(ObjectiveListener anObjectiveListener);

    public void unregister(ObjectiveListener anObjectiveListener);
}
