package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.util.DebugLog;
import muse.util.character.AnimationEngine;
import muse.util.character.AnimationEngineListener;
import muse.util.character.AnimationSequence;
import muse.util.character.Skin;

/**
 * Door mind that adds the closePos and openPos properties and drives a non-looping DAMAGE
 * animation.
 */
public class BasicDoorMind extends DoorMind implements AnimatedEntity, AnimationEngineListener
{
	private AnimationEngine animationEngine3;
	private long lastAnimUpdate;
	private Object animLock = new Object();

	public void destroyed()
	{
		 super.destroyed();
		 animationEngine3 = null;
	}

    public void initPropertyInfo()
    {
    	super.initPropertyInfo();
    	try
    	{
	    	// Closed position of the door.
			float zeroPosition[] = {0,0,0};
			addPropertyInfo(new PropertyInfo("closePos", zeroPosition),
				1, 1, 0);
			// Open position of the door.
			addPropertyInfo(new PropertyInfo("openPos", zeroPosition),
					1, 1, 0);
			getPropertyInfo("skin").setDefault("BasicDoor");
    	}
    	catch(InvalidPropertyValueException e)
    	{
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(),
			  e);
    	}

    }


	/**
	 * Called after a skin is applied.
	 */
	public void skinBound(Skin skin)
	{
		super.skinBound(skin);
		if(skin != null && theLocale != null)
		{
			setupAnimation();

		}
	}



    /**
     * Unlike BasicDoorBody, this throttled update runs in standalone mode too, whenever an engine
     * exists.
     */
    public void update(long currentTime)
    {
        super.update(currentTime);

        // Animate if the animation is not null and...
		// it's time to update (FPS) based upon animation real time and it's FPS
		if(null == animationEngine3 )	
			return;

		if(currentTime - lastAnimUpdate >= 1000.0F / animationEngine3.getCurrentAnimFPS())
		{
			synchronized(animLock)
			{
				animationEngine3.updateAnimation(currentTime);
				lastAnimUpdate = currentTime;
			}
		}
    }

    /**
     * Processes control events.
     */
    public void processEntityEvent(Event event)
    {
    		// super runs first. Control 4 re-obtains and reconfigures the engine, and control 6
    		// plays DAMAGE only when an engine exists.
    		super.processEntityEvent(event);

    		switch(event.type)
    		{
    		case Event.CONTROL:
            {
                switch (((ControlEvent) event).primary)
                {
                	case 4:
                	{
                		setupAnimation();
                		return;
                	}
                	case 6:
                	{
						if(null != animationEngine3 )
                			animationEngine3.setCurrentSequence("DAMAGE", false, theLocale.getWorldTime());

						return;
                	}
                }
                break;
            }
    		}
    }

    /**
	 * AnimationEngineListener.sequenceStarted
	 */
    public void sequenceStarted(AnimationSequence sequence, AnimationSequence parentSequence)
    {

	}

	/**
	 * AnimationEngineListener.sequenceEnded
	 */
    public void sequenceEnded(AnimationSequence sequence)
    {
        if(sequence.name.equals("DAMAGE"))
			animationEngine3.setCurrentSequence("NEUTRAL", false, theLocale.getWorldTime());

    }

	/**
	 * Sets up the Animation Engine
	 */
	private void setupAnimation()
	{
	    // Obtain the animation engine from the client.
		animationEngine3 = getAnimationEngine();
		if(null != animationEngine3)
		{
			// Disable looping.
			animationEngine3.setLooping(false);
			// Disable auto-idle.
			animationEngine3.enableAutoIdle(false);
			// Attach listener so that callbacks are made.
			animationEngine3.setListener(this);
		}
	}
}
