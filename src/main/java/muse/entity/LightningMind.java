package muse.entity;

import muse.util.DebugLog;

/**
 * <I><B>Class LightningMind</B></I><BR>
 * Mind for lightning environmental effects.
 * 
 */
public class LightningMind extends EntityMind
{	
	/** init core.
	 *	@param l an instance of locale
	 */
	public void coreInitialize(Locale l)
	{
		super.coreInitialize(l);
		this.addEntityType(65536);
		//init sound
		enableSound();
	}

	/**
	 * Initializes property information for this entity instance.
	 */
	public void initPropertyInfo()
	{
		super.initPropertyInfo();
		//Define Properties and Property Info
		PropertyInfo pinfo = null;
		try {
			// define time delay while the sequence is repeating
			pinfo = new PropertyInfo("delay",0,Integer.MAX_VALUE,60);
			addPropertyInfo(pinfo, 1, 1, 0);
			// define time variance
			pinfo = new PropertyInfo("delayVar", 0, Integer.MAX_VALUE, 6);
			addPropertyInfo(pinfo, 1, 1, 0);
			// define sound sample
			pinfo = new PropertyInfo("soundname", 0, Integer.MAX_VALUE,"thunder.wav");
			addPropertyInfo(pinfo, 1, 1, 0);
			//initiate the Lightning Sequence
			pinfo = new PropertyInfo("trigger",false);
			// Unlike the other properties, "trigger" is registered with 16 as its last argument.
			addPropertyInfo(pinfo, 1, 1, 16);
			//whether strikes repeat on a timer
			pinfo = new PropertyInfo("timerBased",false);
			addPropertyInfo(pinfo, 1, 1, 0);					

			//Override default settings from entity base prototype
			pinfo = getPropertyInfo("immobile");
			// Lightning defaults to immobile and to the collision type 0.
			pinfo.setDefault(new Boolean(true));
			pinfo = getPropertyInfo("collisionType");
			pinfo.setDefault(new Integer(0));
		} catch (InvalidPropertyValueException e) 
		{
			DebugLog.warnWithException("Invalid property information specified for entity "+getEntityName(), e);
		}
	}
}
