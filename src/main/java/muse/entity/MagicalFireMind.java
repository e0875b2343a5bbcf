/*
 * Declares the shrink, duration and timeToRestore properties that MagicalFireBody reads, and turns
 * any trigger into setting shrink to true.
 */
package muse.entity;

import muse.util.DebugLog;

public final class MagicalFireMind extends BillboardMind
{
    public void initPropertyInfo()
    {
        super.initPropertyInfo();
        
        PropertyInfo info = null;
        
        try
        {
            info = new PropertyInfo("shrink", false);
            addPropertyInfo(info, 1, 1, 16);
            
            info = new PropertyInfo("duration", 1, Integer.MAX_VALUE, 2500);
            addPropertyInfo(info, 1, 1, 0);
            
            // The lower bound of -1 admits the negative value that makes the body skip the
            // automatic regrow.
            info = new PropertyInfo("timeToRestore", -1, Integer.MAX_VALUE, 5000);
            addPropertyInfo(info, 1, 1, 0);
        }
        catch (InvalidPropertyValueException e)
        {   
            DebugLog.warnWithException("Invalid property information specified for entity " + 
                getEntityName(), e);
        }
    }
    
    public void requestTrigger(int clientInitializingEID, int triggerTimes)
    {
        // The trigger's caller and count are ignored.
        setProperty("shrink", true);
    }
}
