/*
 * Mission states 0 to 3 and the command codes that MissionData carries; the two sets share numbers
 * and are told apart by the field holding them.
 */
package muse.util.script;

public interface MissionConstants
{
    public static final byte NOT_ASSIGNED    = 0;
    public static final byte STARTED         = 1;
    public static final byte COMPLETED       = 2;
    public static final byte FAILED          = 3;

    public static final byte REMOVE_OBJECTIVE    = 1;
    public static final byte ADD_OBJECTIVE       = 2;
    public static final byte CHANGE_STATE        = 3;
}
