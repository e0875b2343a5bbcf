/*
 * Callback receiving an int action code plus an associated object.
 */
package muse.util.dmgl;

public interface DmglActionHandler
{
   public void processAction(int action, Object object);
}
