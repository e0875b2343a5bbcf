package muse.entity;

import muse.util.DebugLog;

/**
 * smoke grenade mind, sets up the smoke emitter and duration properties
 */
public final class SmokeGrenadeMind extends GrenadeMind {


	public void initPropertyInfo() {
		super.initPropertyInfo();
		// The "duration" default of 105 is in seconds. SmokeGrenadeBody multiplies it by 1000.
		try {
			// focus info for first person view
			addPropertyInfo(
				new PropertyInfo("focusInfo","FI_SMOKE_GRENADE"),
			 	1,1,0);	 

			// grenade emitter
			addPropertyInfo(new PropertyInfo("emitter",0,Integer.MAX_VALUE,"weapons/smoke_grenade.dpe"),
			 1,1,0);
				
			// grenade duration in seconds
			addPropertyInfo(
				new PropertyInfo("duration",0,Integer.MAX_VALUE,105),
			 	1,1,0);

			 
			// These defaults clear the explosion damage and debris inherited from the grenade, so
			// going off only produces smoke.
			getPropertyInfo("explosionDamage").setDefault("0");  
			getPropertyInfo("numberDebris").setDefault("0");  
			getPropertyInfo("baseDebrisSkin").setDefault("");  
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity "+getEntityName(),e);
		}
	}	
	
	void bigBadaBoom(){
		// The mind sets condition 2 directly, without the combat cell checks that SmokeGrenadeBody
		// makes.
		setCondition((byte) 2);
	}
}
