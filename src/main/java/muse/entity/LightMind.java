package muse.entity;

import muse.util.DebugLog;

/*
 * Mind for entities that emit light.
 */
public class LightMind extends EntityMind {

	public final void coreInitialize(Locale l){
		super.coreInitialize(l);
		this.addEntityType(131072);
	}

	/**
	 * Initializes property information for this entity instance.
	 */
	public void initPropertyInfo(){
		super.initPropertyInfo();
		//Define Properties and Property Info
		PropertyInfo pinfo = null;
		try {

			// The radius must be at least 1 and defaults to 100.
			pinfo = new PropertyInfo("radius",1, Integer.MAX_VALUE, 100);
			addPropertyInfo(pinfo, 1, 1, 0);
			pinfo = new PropertyInfo("isOn", true);
			addPropertyInfo(pinfo, 1, 1, 0);
			float[] color = {1.0f,1.0f,1.0f};
			pinfo = new PropertyInfo("color", color);
			addPropertyInfo(pinfo, 1, 1, 0);
	
			/** Override collision parameters */
			pinfo = getPropertyInfo("collisionType");
			// This replaces the inherited collision default for lights.
			pinfo.setDefault(new Integer(0));
		
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity "+getEntityName(), e);
		}
	}

	public final boolean isVisible()
	{
		return true;
	}
}
