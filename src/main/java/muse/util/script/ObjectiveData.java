/*
 * Record that the script controller fills and ClientObjective.start reads. It holds the
 * objective's new state and, for objectives that count items, how many remain. Static helpers name
 * a state and check that it is valid.
 */
package muse.util.script;

public class ObjectiveData implements ObjectiveConstants
{
    public byte objectiveState;
    public int itemsLeft;

    public ObjectiveData()
    {

    }

    public String toString()
    {
        String dataText = "ObjectiveData:\n" +
            "objectiveState: " +
            getObjectiveStateString(objectiveState) +
            "\nitemsLeft: " +
            itemsLeft;

        return dataText;
    }

    public static String getObjectiveStateString(byte objectiveState)
    {
        // Uses ObjectiveConstants numbering, so -1 prints as NOT_ASSIGNED and 0 as UNKNOWN.
        String stateString = "UNKNOWN";

        switch(objectiveState)
        {
            case NOT_ASSIGNED:
                stateString = "NOT_ASSIGNED";
                break;
            case STARTED:
                stateString = "STARTED";
                break;
            case COMPLETED:
                stateString = "COMPLETED";
                break;
            case FAILED:
                stateString = "FAILED";
                break;
        }
        return stateString;
    }

    public static boolean isObjectiveStateValid(byte objectiveState)
    {
        // Accepts exactly -1, 1, 2 and 3.
        boolean returnValue = false;

        switch(objectiveState)
        {
            case NOT_ASSIGNED:
            case STARTED:
            case COMPLETED:
            case FAILED:
                returnValue = true;
                break;
        }

        return returnValue;
    }
}
