/*
 * Plain record that the script controller fills and ClientMission.start reads. command picks the
 * action, and missionState or objectiveName supplies its argument. The static helpers name command
 * and state bytes for logs and check that a state is one of the four mission states.
 */
package muse.util.script;

public class MissionData implements MissionConstants
{
    /**
     * REMOVE_OBJECTIVE, ADD_OBJECTIVE or CHANGE_STATE; other values make start do nothing.
     */
    public byte command;
    public byte missionState;
    public String objectiveName;

    public MissionData()
    {

    }

    public String toString()
    {
        String dataText = "MissionData:\n" +
            "command: " +
            getCommandString(command) +
            "\nmissionState: " +
            getMissionStateString(missionState) +
            "\nobjectiveName: " +
            objectiveName;

        return dataText;
    }

    public static String getCommandString(byte command)
    {
        // Unrecognised codes, including 0, print as UNKNOWN.
        String returnString = "UNKNOWN";

        switch(command)
        {
            case REMOVE_OBJECTIVE:
                returnString = "REMOVE_OBJECTIVE";
                break;
            case ADD_OBJECTIVE:
                returnString = "ADD_OBJECTIVE";
                break;
            case CHANGE_STATE:
                returnString = "CHANGE_STATE";
                break;
        }
        return returnString;
    }

    public static String getMissionStateString(byte missionState)
    {
        String returnString = "UNKNOWN";

        switch(missionState)
        {
            case NOT_ASSIGNED:
                returnString = "NOT_ASSIGNED";
                break;
            case STARTED:
                returnString = "STARTED";
                break;
            case COMPLETED:
                returnString = "COMPLETED";
                break;
            case FAILED:
                returnString = "FAILED";
                break;
        }

        return returnString;
    }

    public static boolean isMissionStateValid(byte missionState)
    {
        // True only for the four MissionConstants states 0 to 3; any other byte gives false.
        boolean returnValue = false;

        switch(missionState)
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
