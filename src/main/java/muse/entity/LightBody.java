package muse.entity;

import muse.renderer.LightBodyState;

/**
 * LightBody 
 * This Body is used for entities that emit light.
 * @see EntityBody
 * 
 */
public class LightBody extends EntityBody {

	/** Properties  */
	private float[] color = new float[3];
	/**
	 * Only three entries are used, one per axis, matching the count of 3 passed to setValue.
	 */
	private int[] boundingBox4 = new int[3];
	private boolean on;
	private int lightRadius;

	/** State data that will be serialized to the renderer. */
	public LightBodyState rtData;

	/**
	 * Initializes the entity for the core. 
	 * @param l The locale around which you desire to perform operations. 
	 */
	public final void coreInitialize(Locale l){
		super.coreInitialize(l);	// be sure to call the parent initializer
		// register for changes to external properties
		getProperty("color").setCallback(this);
		getProperty("color").forceCallback();
		getProperty("radius").setCallback(this);
		// Forcing this callback sizes the bounding box and collision from the starting radius.
		getProperty("radius").forceCallback();
		getProperty("isOn").setCallback(this);
		getProperty("isOn").forceCallback();
	}

	// ================================================
	// Data In
	// ================================================
	public final boolean isVisible()	{
		// A light is always visible.
		return true;
	}
	
	public final int getLightRadius()	{
		return lightRadius;
	}
	
	public final boolean isOn()	{
		return on;
	}

	// ================================================
	// Update
	// ================================================
	/**
	 * Handles changes in properties that this entity type has registered
	 * for callback.
	 * @param p Property that has changed.
	 * @param oldValue old value of the property.
	 */
	protected void processPropertyChange(Property p, String oldValue){
		String name = p.getName();
		if (name.equals("color")){
			p.getFloatArray(this, color);
		}
		else if (name.equals("isOn")){
			on = p.getBoolean(this);
		}
		else if (name.equals("radius")){
			lightRadius = p.getInt(this);
			// Set the bounding box to be the same as the light radius.
			boundingBox4[0] = lightRadius;
			boundingBox4[1] = lightRadius;
			boundingBox4[2] = lightRadius;
			getProperty("boundingBox").setValue(this, boundingBox4, 3);
			// Collision is rebuilt after each radius change so it uses the new box.
			_initializeCollision();
		}
		super.processPropertyChange(p, oldValue);
	}

}
