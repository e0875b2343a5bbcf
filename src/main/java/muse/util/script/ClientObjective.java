/*
 * Tracks one objective's state and remaining item count on the client. start copies both from an
 * ObjectiveData record read through the shared controller sc, then tells every registered
 * listener. States use ObjectiveConstants numbering, where NOT_ASSIGNED is -1.
 */
package muse.util.script;

import java.util.Vector;

public abstract class ClientObjective extends ClientScript implements Objective, ObjectiveConstants {

    private Vector listeners;
    private byte objectiveState;
    private byte priority = PRIMARY;

    private ObjectiveData objectiveData; //filled by the script controller in start()
    /**
     * Set by subclasses that count items; when false, start leaves itemsLeft unchanged.
     */
    protected boolean hasItems;
    private int itemsLeft;
    private String objectiveName;

    public ClientObjective() {
        listeners = new Vector(5);
        objectiveState = NOT_ASSIGNED;
        objectiveData = new ObjectiveData();
    }

    public abstract String getDescription();

    public final void start() {
        sc.readInstance(objectiveData);
        if (hasItems) {
            itemsLeft = objectiveData.itemsLeft;
        }
        // Listeners are told after every start call, even when the state read back equals the
        // previous one.
        objectiveState = objectiveData.objectiveState;

        for (int i = 0; i < listeners.size(); i++) {
            ((ObjectiveListener) listeners.elementAt(i)).objectiveStateChanged(this);
        }
    }

    public byte getObjectiveState() {
        return objectiveState;
    }

    public int getItemsLeft() {
        return itemsLeft;
    }

    public void register(ObjectiveListener objectiveListener) {
        if (!listeners.contains(objectiveListener)) {
            listeners.add(objectiveListener);
        }
    }

    public void unregister(ObjectiveListener objectiveListener) {
        // Removing a listener that was never registered does nothing.
        listeners.remove(objectiveListener);
    }

    public String getStateString(byte state) {
        // Bytes outside the four objective states give UNKNOWN.
        String stateString = "UNKNOWN";

        switch (state) {
            case NOT_ASSIGNED:
                stateString = "NOT_ASSIGNED";
                break;
            case ObjectiveConstants.STARTED:
                stateString = "STARTED";
                break;
            case FAILED:
                stateString = "FAILED";
                break;
            case COMPLETED:
                stateString = "COMPLETED";
                break;
        }

        return stateString;
    }

    public String toString() {
        String objectiveText = "ClientObjective:\n" +
                "Name: " + getObjectiveName() + "\n" +
                "State: " + getStateString(objectiveState) + "\n" +
                "Items Left:" + itemsLeft;

        return objectiveText;
    }

    public final String getObjectiveName()
    {
        if(objectiveName == null)
        {
            //keeps just the class name (no packages)
            objectiveName = getClass().getName();
            // Keeps the text after the last dot, e.g. pkg.FindKey becomes FindKey; with no dot,
            // lastIndexOf gives -1 and the whole name is kept. The result is cached for later
            // calls.
            objectiveName = objectiveName.substring(objectiveName.lastIndexOf('.') + 1);
        }
        return objectiveName;
    }
}
