/*
 * Registers entity type 1024 with sound enabled during core setup, and declares an integer
 * "charge" property from zero up to Integer.MAX_VALUE, defaulting to zero.
 */
package muse.entity;

import muse.util.DebugLog;

/**
 * common functionality for shield mind
 */
public abstract class ShieldMind extends EntityMind{

	
	public void coreInitialize(Locale locale){
		super.coreInitialize(locale);
		
		addEntityType(1024);
		enableSound();
	}	
	
	public void initPropertyInfo() {
		super.initPropertyInfo();	
		
		
		 try {
		 	addPropertyInfo(
				new PropertyInfo("charge",0,Integer.MAX_VALUE,0),
				 1,1,0);	
	
		} catch (InvalidPropertyValueException e) {
			// Rejected property info is only logged as a warning, so initialization carries on.
			DebugLog.warnWithException("Invalid property information specified for entity "+getEntityName(),e);
		}	

	}

}
