package muse.entity;

import muse.util.character.Skin;

public class RotatingObjectBody extends EntityBody
/**
* Rotating Object for rotating entites.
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
	* Is the texture dirty.
	*/
	private boolean textureDirty;
	
	/**
	* The name of the current texture.
	*/
	private String currentTexture;
	
	/**
	* The index of the rotation sound in the entity's Sound array.
	*/
	private int soundIndex;

	/**
	 * Constructor.
	 */
	public RotatingObjectBody()
	{
		initialRotation = new float[3];
		finalRotation = new float[3];
		currentRotation = new float[3];
		
		isRotated = false;
		rotating = false;
		
		textureDirty = false;
		
		currentTexture = "misc\\white.jpg";
		soundIndex = -7;
	}

	/**
	* Initialize new dynamic object.
	*
	*/
	public void initialize()
	{		
		super.initialize();
		
		//Bind all the property handlers
		
		//Sound
		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();
		
		//Rotation properties
		getProperty("initialRot").setCallback(this);
		getProperty("initialRot").forceCallback();
		
		getProperty("finalRot").setCallback(this);
		getProperty("finalRot").forceCallback();
		
		getProperty("duration").setCallback(this);
		getProperty("duration").forceCallback();
		
		// isRotated is bound last. Its forced callback starts a rotation and plays the sound, so
		// the sound, both rotations and the duration must already be set.
		getProperty("isRotated").setCallback(this);
		getProperty("isRotated").forceCallback();
		
		//Texture
		getProperty("texture").setCallback(this);
		getProperty("texture").forceCallback();
	}

	/**
	* Update rotation.
	*/
	public void update(long ageTime)
	{
		super.update(ageTime);
		
		if (textureDirty) 
		{
			String newTexture = getPropertyString("texture");
			Skin skin = getSkin();
			if (skin != null)
			{
				if (skin.swapMaterialTexture(currentTexture, newTexture))
					currentTexture = newTexture;
			}
			// Cleared even when the swap fails, so a failed swap is retried only after the texture
			// property changes or a skin is bound again.
			this.textureDirty = false; // change this back to "false" once you've updated the texture
		}
		
		if(!rotating)
		{
			return;
		}
		
		long deltaTime = ageTime - startTime;
		// Nothing moves during the first 50 ms of a rotation.
		if (deltaTime < 50L)
		   return;
		
		// Fraction of the rotation done. For example, 500 ms into a 2 s duration gives 0.25, which
		// puts a 0 to 90 degree turn at 22.5. A duration of 0 gives infinity and snaps straight to
		// the end.
		float ratio = (float)deltaTime / (1000 * duration);
		if(isRotated)
		{
			if(ratio >= 1.0f)
			{
				currentRotation[0] = finalRotation[0];
				currentRotation[1] = finalRotation[1];
				currentRotation[2] = finalRotation[2];
				rotating = false;
			}
			else
			{
				currentRotation[0] = initialRotation[0] + (finalRotation[0] - initialRotation[0])*ratio;
				currentRotation[1] = initialRotation[1] + (finalRotation[1] - initialRotation[1])*ratio;
				currentRotation[2] = initialRotation[2] + (finalRotation[2] - initialRotation[2])*ratio;
			}
		}
		else
		{
			// Rotating back runs from finalRotation toward initialRotation.
			if(ratio >= 1.0f)
			{
				currentRotation[0] = initialRotation[0];
				currentRotation[1] = initialRotation[1];
				currentRotation[2] = initialRotation[2];
				rotating = false;
			}
			else
			{
				currentRotation[0] = finalRotation[0] - (finalRotation[0] - initialRotation[0])*ratio;
				currentRotation[1] = finalRotation[1] - (finalRotation[1] - initialRotation[1])*ratio;
				currentRotation[2] = finalRotation[2] - (finalRotation[2] - initialRotation[2])*ratio;
			}
		}
		
		setRotation(currentRotation);
	}

	/**
	* Called when the skin for this entity is set, used to change the texture.
	*/
	public void skinBound(Skin skin)
	{
		super.skinBound(skin);
		// A newly bound skin carries its starting texture again, so the tracked name is reset and
		// the swap is redone on the next update.
		currentTexture = "misc\\white.jpg";
		textureDirty = true;
	}

	/**
	 * Handle property changes
	 */
	protected void processPropertyChange(Property prop, String valString)
	{
		String name = prop.getName();
		
		if (prop.getName().equals("texture")) 
			textureDirty = true;
		
		//Sound
		else if (name.startsWith("soundname"))
		{
			// Releases the previous sound before adding its replacement. Any property whose name
			// begins with soundname lands here.
			removeSound(soundIndex);
			soundIndex = addSound(prop.getString(this).trim());
		}
		
		//Final rotation property
		else if(name.equals("finalRot"))
		{
			prop.getFloatArray(this, finalRotation);
		}
		
		//Initial rotation property
		else if(name.equals("initialRot"))
		{
			prop.getFloatArray(this, initialRotation);
		}
		
		//Is rotated property, rotate happens here too
		else if(name.equals("isRotated"))
		{
			isRotated = prop.getBoolean(this);
			// Every change of isRotated, including the forced one at startup, restarts the
			// rotation from the start of its path and plays the sound.
			rotating = true;
			startTime = currentTime;
			theLocale.playSound(soundIndex);
		}
		
		//Rotation duration
		else if(name.equals("duration"))
		{
			duration = prop.getFloat(this);
		}
		
		super.processPropertyChange(prop, valString);
	}
}
