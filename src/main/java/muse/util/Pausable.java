package muse.util;

/** Interface for an object which can be paused
 */
public interface Pausable {
    /** pause the object - true/false determines pause/unpause status
     *
     */
    public void pause (boolean onOff);
}
