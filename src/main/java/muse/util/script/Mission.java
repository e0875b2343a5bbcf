/*
 * Read-only view of a mission that listeners receive: its state byte and name.
 */
package muse.util.script;

public interface Mission
{
    public byte getMissionState();

    public String getMissionName();
}
