/*
 * Animates a billboard that shrinks away and grows back. When the shrink property changes, update
 * scales the drawn height and the sound volume linearly over fadeDuration. After a full shrink it
 * can wait timeToRestore and then grow again on its own. The phase is one of shrinking, growing or
 * waitingToRestore, checked in that order, and phaseStartTime marks when the phase began.
 */
package muse.entity;

import muse.jni.utility.Utility;
import muse.util.TimeKeeper;

public final class MagicalFireBody extends BillboardBody
{
    private float fadeDuration;
    private long timeToRestore;
    
    private long phaseStartTime;
    private boolean shrinking, growing, waitingToRestore;
    
    public void initialize()
    {
        super.initialize();
        
        // shrink is not forced, so its current value is not applied at initialization and only
        // later changes start a phase.
        getProperty("shrink").setCallback(this);
        
        getProperty("duration").setCallback(this);
        getProperty("duration").forceCallback();
        
        getProperty("timeToRestore").setCallback(this);
        getProperty("timeToRestore").forceCallback();
    }

    public void update(long time)
    {
        super.update(time);
        
        if(shrinking)
        {
            // k is the fraction of height left; for example, a fadeDuration of 2500 with 1000
            // elapsed gives k = 0.6, so a height of 200 draws at 120, and k is clamped at 0 once
            // the time has run out.
            float k = (fadeDuration - (TimeKeeper.getRawTime()-phaseStartTime))/fadeDuration;
            
            if(k < 0.0f)
                k = 0.0f;
            
            setAnimationHeight((int)(getPropertyInt("height") * k));
            
            adjustSoundVolume(soundbind, k);
            
            if(getAnimationHeight() <= 0)
            {
                shrinking = false;
                setAnimationHeight(0);
                
                // A negative timeToRestore leaves the fire shrunk until shrink is set back to
                // false.
                if(timeToRestore >= 0)
                {
                    waitingToRestore = true;
                    phaseStartTime = TimeKeeper.getRawTime();
                }
            }
        }
        else if(growing)
        {
            final int height = getPropertyInt("height");
            // k is the complement of the shrink fraction; for example, 1000 of 2500 elapsed gives
            // k = 0.4, and clamping at 1 keeps the height from overshooting.
            float k = 1.0f - ((fadeDuration - (TimeKeeper.getRawTime()-phaseStartTime))/fadeDuration);
            
            if(k > 1.0f)
                k = 1.0f;
            
            setAnimationHeight((int)(height*k));
            
            adjustSoundVolume(soundbind, k);
            
            if(getAnimationHeight() >= height)
            {
                growing = false;
                setAnimationHeight(height);
            }
        }
        else if(waitingToRestore)
        {
            // The elapsed time must be strictly greater than timeToRestore before growing starts
            // and the phase clock resets.
            if((TimeKeeper.getRawTime() - phaseStartTime) > timeToRestore)
            {
                waitingToRestore = false;
                growing = true;
                phaseStartTime = TimeKeeper.getRawTime();
            }
        }
    }    
    
    protected void processPropertyChange(Property p, String detail)
    {
        final String name = p.getName();
        
        if(name.equals("shrink"))
            applyShrink(p.getBoolean(this));
        else if(name.equals("duration"))
        {
            final int value = p.getInt(this);
            
            // Durations below 1 become 1, so fadeDuration is never zero as a divisor in update.
            if(value < 1)
                fadeDuration = 1f;
            else
                fadeDuration = value;
        }
        else if(name.equals("timeToRestore"))
            timeToRestore = p.getInt(this); 
        
        super.processPropertyChange(p, detail);
    }

    /**
     * Shrinking starts only from full height and growing only from zero height, so a change in the
     * middle of a phase is ignored, and growing also cancels a pending restore.
     */
    private void applyShrink(boolean shrink)
    {
        if(shrink)
        {
            if(getAnimationHeight() == getPropertyInt("height"))
            {
                phaseStartTime = Utility.getTime();
                shrinking = true;
            }
        }
        else
        {
            if(getAnimationHeight() == 0)
            {
                phaseStartTime = Utility.getTime();
                growing = true;
                waitingToRestore = false;
            }
        }        
    }    
}
