/*
 * Rotates an entity between an initial and a final rotation, each three floats, over a set
 * duration in seconds, and can rotate it back by itself after a delay. Property callbacks copy the
 * property values into the fields, requestTrigger flips isRotated and starts timing, and update
 * interpolates a step on each tick until the motion ends. The rotation fields are only valid after
 * coreInitialize has forced each callback once.
 */
package muse.entity;

import muse.util.DebugLog;

public class RotatingObjectMind extends EntityMind
/**
* Rotating Object base mind for rotating entites.
*/

{	
	/**
	* Initial Rotation.
	*/
	private float[] initialRotation;
	
	/**
	* Final Rotation.
	*/
	private float[] finalRotation;
	
	/**
	* Current Rotation.
	*/
	private float[] currentRotation;
	
	/**
	* Is rotated.
	*/
	private boolean isRotated;
	
	/**
	* Currently rotating.
	*/
	private boolean rotating;
	
	/**
	* Rotation duration.
	*/
	private float duration;
	
	/**
	* Time that rotation was activated.
	*/
	private long startTime;
	
	    /**
     * Time at which the self close was scheduled.
     */
    private long closeTriggerTime;

    /**
     * Delay in milliseconds before the object rotates back by itself.
     */
    private long closeDelay;

    /**
     * Is a close pending?
     */
    private boolean closePending;
	
	/**
	* Constructor.
	*/
	public RotatingObjectMind()
	{
		initialRotation = new float[3];
		finalRotation = new float[3];
		currentRotation = new float[3];
		
		isRotated = false;
		rotating = false;
	}
	
	/**
	* Init entity.
	*/
	public void coreInitialize(Locale locale)
	{
		super.coreInitialize(locale);
		
		// Sound is enabled before the callbacks run.
		enableSound();
		
		//Start properity callbacks
		getProperty("finalRot").setCallback(this);
		// forceCallback passes the current value straight through processPropertyChange, so the
		// fields start out in step with the properties.
		getProperty("finalRot").forceCallback();
		
		getProperty("initialRot").setCallback(this);
		getProperty("initialRot").forceCallback();
		
		getProperty("duration").setCallback(this);
		getProperty("duration").forceCallback();
		
		getProperty("isRotated").setCallback(this);
		getProperty("isRotated").forceCallback();
		
		getProperty("closeDelay").setCallback(this);
		getProperty("closeDelay").forceCallback();
	}

	/**
	 * Init properties of entity
	 */
	public void initPropertyInfo()
	{
		super.initPropertyInfo();

		PropertyInfo prop;

		// Setup Entity specific properties
		try
		{
			prop = new PropertyInfo("focusInfo", "FI_ROTATINGOBJECT");
			addPropertyInfo(prop, 1, 1,
				0);
				
			float defRot[] = {0.0f, 0.0f, 0.0f};
			prop = new PropertyInfo("initialRot", defRot);
			addPropertyInfo(prop, 1, 1,
				0);
	
			float defRotFinal[] = {0.0f, 0.0f, 0.0f};
			prop = new PropertyInfo("finalRot", defRotFinal);
			addPropertyInfo(prop, 1, 1,
				0);
				
			// Duration defaults to 1 second. At 0, the 1000 * duration divisor is 0.0f, so any
			// positive delta gives an infinite ratio and the rotation snaps straight to its end.
			prop = new PropertyInfo("duration", 0.0f, Float.MAX_VALUE, 1.0f);
			addPropertyInfo(prop, 1, 1,
				0);
				
			prop = new PropertyInfo("isRotated", false);
			addPropertyInfo(prop, 1, 1,
				0);          

			prop = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "doorslid.wav");
			addPropertyInfo(prop, 1, 1,
				0);
				
			//Texture swaping...
			prop = new PropertyInfo("texture", 0, Integer.MAX_VALUE,
					"misc/white.jpg");
			addPropertyInfo(prop, 1, 1, 0);

			// Given in whole seconds; processPropertyChange stores it in milliseconds.
			prop = new PropertyInfo("closeDelay", 0, Integer.MAX_VALUE, 0);
			addPropertyInfo(prop, 1, 1, 0);
		}
		catch(InvalidPropertyValueException e)
		{
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
		}
	}

	//To update the objects rotation
	public void update(long ageTime)
	{
		super.update(ageTime);
		
		if(rotating)
		{
			long deltaTime = ageTime - startTime;
			// The first 50 ms after a start are skipped and the rotation is not touched until
			// then.
			if (deltaTime < 50L)
				   return;
			
			// For example, with a duration of 2.0 and 500 ms elapsed, the ratio is 500 / 2000 =
			// 0.25, so an axis going from 0 to 90 sits at 22.5.
			float ratio = (float)deltaTime / (1000 * duration);
			if(isRotated)
			{
				if(ratio >= 1.0f)
				{
					// The last step snaps exactly to the target, so float error does not leave the
					// object short of it.
					currentRotation[0] = finalRotation[0];
					currentRotation[1] = finalRotation[1];
					currentRotation[2] = finalRotation[2];
					rotating = false;
					
					//Set to self close
	                if (closeDelay > 0)
	                {
	                    // The delay is timed from the tick on which the opening finished.
	                    closePending = true;
	                    closeTriggerTime = ageTime;
	                }
				}
				else
				{
					currentRotation[0] = initialRotation[0] + 
						(finalRotation[0] - initialRotation[0])*ratio;
					currentRotation[1] = initialRotation[1] + 
						(finalRotation[1] - initialRotation[1])*ratio;
					currentRotation[2] = initialRotation[2] + 
						(finalRotation[2] - initialRotation[2])*ratio;
				}
			}
			else
			{
				// Mirror of the forward path: it runs from finalRotation back toward
				// initialRotation as the ratio grows.
				if(ratio >= 1.0f)
				{
					currentRotation[0] = initialRotation[0];
					currentRotation[1] = initialRotation[1];
					currentRotation[2] = initialRotation[2];
					rotating = false;
				}
				else
				{
					currentRotation[0] = finalRotation[0] - 
						(finalRotation[0] - initialRotation[0])*ratio;
					currentRotation[1] = finalRotation[1] - 
						(finalRotation[1] - initialRotation[1])*ratio;
					currentRotation[2] = finalRotation[2] - 
						(finalRotation[2] - initialRotation[2])*ratio;
				}
			}
			
			setRotation(currentRotation);
		}
		
		if(closePending)
        {
            // For example, with closeDelay 3000 the trigger fires on the first tick more than 3000
            // ms after closeTriggerTime. toggleRotation then clears closePending, so it fires only
            // once.
            if (ageTime - closeTriggerTime > closeDelay)
            {
                requestTrigger(this.getEntityID(), this.getEntityID()); 
            }
        }
	}
	
	//For setting properties
	protected void processPropertyChange(Property prop, String valString)
	{
		String name = prop.getName();
		
		//Initial Rotation
		if(name.equals("initialRot"))
		{
			prop.getFloatArray(this, initialRotation);
		}
		
		//Final Rotation
		else if(name.equals("finalRot"))
		{
			prop.getFloatArray(this, finalRotation);
		}
		
		//Is Rotated Boolean
		else if(name.equals("isRotated"))
		{
			isRotated = prop.getBoolean(this);
		}
		
		//Duration Float
		else if(name.equals("duration"))
		{
			duration = prop.getFloat(this);
		}

		else if(name.equals("closeDelay"))
        {
            // Seconds become milliseconds, for example 3 becomes 3000.
            closeDelay = prop.getInt(this) * 1000;
        }
        
		
		super.processPropertyChange(prop, valString);
	}
	
	/**
	 * Request a trigger
	 */
	public void requestTrigger(int sourceID, int targetID)
	{
		// Both ids are ignored, so any trigger simply toggles.
		toggleRotation();
	}
	
	//Rotates the entity
	private void toggleRotation()
	{
		// Triggers that arrive mid-rotation are dropped, not queued.
		if(rotating)
		{
			return;
		}
		
		// The isRotated field is only assigned in processPropertyChange, so the flip reaches
		// update through the property callback.
		if(isRotated)
			setProperty("isRotated", false);
		else
			setProperty("isRotated", true);
		
		// Timing uses the inherited currentTime. This toggle also clears any pending self close.
		startTime = currentTime;
		rotating = true;
		
		//Cancel any pending self close
        closePending = false;
	}
}
