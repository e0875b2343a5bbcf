/*
 * Holds one shared pause flag. setPaused records each real change and forwards it to every
 * registered Pausable in registration order. addListener ignores a listener that is already
 * registered.
 */
package muse.util;

import java.util.Vector;

public class PauseController
{
    private static PauseController INSTANCE = new PauseController();

    private PauseController()
    {
    }

    public static PauseController getInstance()
    {
        return INSTANCE;
    }

    private Vector listeners = new Vector();
    private boolean paused;

    public void setPaused(boolean shouldPause)
    {
        // Repeating the current state returns early, so listeners only hear about actual changes.
        if (paused == shouldPause)
        {
            return;
        }

        paused = shouldPause;

        for (int i = 0; i < listeners.size(); i++)
        {
            ((Pausable)listeners.elementAt(i)).pause(paused);
        }
    }


    public boolean isPaused()
    {
        return paused;
    }


    public void addListener(Pausable l)
    {
        if (!listeners.contains(l))
        {
            listeners.add(l);
        }
    }


    public void removeListener(Pausable l)
    {
        listeners.remove(l);
    }

}
