/*
 * Callback a ClientObjective sends each time start applies a state update.
 */
package muse.util.script;

public interface ObjectiveListener
{
    public void objectiveStateChanged(Objective anObjective);
}
