/*
 * Objective states, with NOT_ASSIGNED at -1 and FAILED and COMPLETED swapped relative to
 * MissionConstants, plus priority levels.
 */
package muse.util.script;

public interface ObjectiveConstants
{
    public static final byte NOT_ASSIGNED    = -1;
    public static final byte STARTED         = 1;
    public static final byte FAILED          = 2;
    public static final byte COMPLETED       = 3;

    public static final byte PRIMARY = 1;
    public static final byte SECONDARY = 2;
}
