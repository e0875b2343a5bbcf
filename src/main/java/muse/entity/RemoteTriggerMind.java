package muse.entity;

import muse.util.DebugLog;

/**
 * RemoteTrigger sends a world event to the entity named by its remoteEntity
 * property whenever it is triggered (see RemoteSoundPlayback).
 */
public class RemoteTriggerMind extends EntityMind {
	private long lastTriggerTime;

	public RemoteTriggerMind() {
		super();
		
		// last trigger time enforces maxTriggerRate
		lastTriggerTime = 0L;
	}

	public final void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		enableSound();
	}
	
	public void initPropertyInfo() {
	      super.initPropertyInfo();

	      PropertyInfo tempInfo;
	      
	      try {
		      tempInfo = new PropertyInfo("remoteEntity", 0, Integer.MAX_VALUE, "");
		      addPropertyInfo(tempInfo, 1, 1, 
		              0);
		      
		      tempInfo = new PropertyInfo("maxTriggerRate", 1, Integer.MAX_VALUE, 1);
		      addPropertyInfo(tempInfo, 1, 1, 
		              0);
		      
		      tempInfo = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "ding.wav");
		      addPropertyInfo(tempInfo, 1, 1, 
		              0);
		      
		      tempInfo = new PropertyInfo("focusInfo", "");
		      addPropertyInfo(tempInfo, 1, 1, 
		              0);
		      
		      tempInfo = new PropertyInfo("doFx", false);
		      addPropertyInfo(tempInfo, 1, 1, 
		            16);		      
		      
		      // change heavyness for this entity
		      getPropertyInfo("mass").setDefault("50");
		            
	      }
	      catch (InvalidPropertyValueException e) {
	         DebugLog.warnWithException(
	           "Invalid property information specified for entity " + getEntityName(), e);
	      }
	   }	

	/**
	 * requestTrigger uses the remoteEntity property to determine which
	 * <code>Entity</code> to trigger. The producerEID is passed directly with
	 * the world event.
	 */
	public final void requestTrigger(int producerEID, int paramB) {
		// enforce maxTriggerRate
		long now = theLocale.getWorldTime();
		// maxTriggerRate is in seconds: the default 1 allows one trigger per 1000 ms of world
		// time. Earlier triggers are dropped silently.
		if (now - lastTriggerTime < (1000 * getPropertyInt("maxTriggerRate"))) {
			return;
		}
		else {
			// The time is recorded before the target lookup, so a trigger with a missing target
			// still starts the wait.
			lastTriggerTime = now;
		}
		
		Entity target = this.localeCore.getEntityByName(
				getPropertyString("remoteEntity"));

		if (target != null) {
			WorldEvent we = localeCore.getEmptyWorldEvent(
					3, 0);
			we.producerEID = producerEID;
			// paramA carries the target's entity ID, and producerEID and paramB pass through
			// unchanged.
			we.paramA = target.getEntityID();
			we.paramB = paramB;
			localeCore.disperseWorldEvent(we);
			// Setting doFx makes the body play its trigger sound.
			setProperty("doFx", true);
		}
		else {
			DebugLog.warn("RemoveTriggerMind \"" + getEntityName() + "\" does "
					+ "not have a valid 'remoteEntity'");
		}
	}
}
