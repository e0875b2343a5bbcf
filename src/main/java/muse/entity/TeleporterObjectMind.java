/*
 * Moves another entity to the location named by the "destination" property, in one of two ways. As
 * a portal ("isPortal" true), a motion event whose target is of type 5 sends that target at once.
 * Otherwise, requestTrigger looks up an entity by ID, records the world time and arms a pending
 * teleport, and update performs it once more than "teleportDelay" has passed. Both paths set
 * teleportEntity and "doFx" before teleportToDestination reads teleportEntity.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;
import muse.util.Log;

public class TeleporterObjectMind extends EntityMind {

  /**
   * Entity to be moved, set by the motion or trigger path just before a teleport. It is cleared in
   * destroyed, so teleportToDestination must not run after that.
   */
  private Entity teleportEntity;
  private long triggerTime;
  /**
   * True from a successful requestTrigger until update fires the teleport. While true, further
   * triggers are ignored.
   */
  private boolean teleportPending;

  public void coreInitialize(Locale locale) {
      super.coreInitialize(locale);
      enableSound();
		if (getPropertyBool("isPortal"))
			addEntityType(16);
  }

  /**
   * Entity specific clean-up.
   */
  public void destroyed() {
	  super.destroyed();
	  teleportEntity = null;
  }

  public void initPropertyInfo() {
    super.initPropertyInfo();
    PropertyInfo pI=null;

    try {
      pI=new PropertyInfo("teleportDelay",0.0f,Float.MAX_VALUE,1.0f);
      addPropertyInfo(pI,1,1,0);

      pI=new PropertyInfo("focusInfo","FI_TELEPORTER");
      addPropertyInfo(pI,1,1,0);

      pI=new PropertyInfo("destination",0,Integer.MAX_VALUE,"StartPosition0");
		addPropertyInfo(pI, 1,
							 1,
							 0);

      pI=new PropertyInfo("soundname",0,Integer.MAX_VALUE,"ding.wav");
      addPropertyInfo(pI,1,1,0);

      pI=new PropertyInfo("isPortal",false);
		addPropertyInfo(pI, 1,
						 1,
						 0);

      pI=new PropertyInfo("doFx",false);
      addPropertyInfo(pI,1,1,16);

      pI=getPropertyInfo("immobile");
      pI.setDefault(new Boolean(true));
    } catch (InvalidPropertyValueException ex) {
      DebugLog.warnWithException(
          "Invalid property information specified "+
          "for entity "+getEntityName(),
          ex);
    }
  }

  public void processEntityEvent(Event ev) {
    MotionEvent mEv;
    
    switch(ev.type) {
    case Event.MOTION:
        mEv=(MotionEvent)ev;
        // Reacts only when this entity is a portal and the motion event names a target entity of
        // type 5.
        if (mEv.hasEntityTarget && getPropertyBool("isPortal") &&
               (mEv.targetEntity.isType(5))){
            if (!teleportPending) {
                teleportEntity=mEv.targetEntity;
                setProperty("doFx",true);
                teleportToDestination();
            }
        }
        break;
    }
    super.processEntityEvent(ev);
  }

  public void update(long worldTime) {
      // Raw world-time difference against the float delay. For example, triggerTime 1000 and delay
      // 1.0 fire at the first update with worldTime 1002 or more.
      if (teleportPending && 
            (worldTime-triggerTime) >
            getPropertyFloat("teleportDelay")) {
            // Cleared before teleporting so that each trigger moves the entity only once.
            teleportPending=false;
            teleportToDestination();
      }
  }

  public void requestTrigger(int triggerReason,int entityID) {
      // Only works for objects, not for portals
      if (!getPropertyBool("isPortal") && teleportPending==false) {
            teleportEntity=((LocaleMind) theLocale).getEntity(entityID);
            if (teleportEntity != null) {
                setProperty("doFx",true);
                teleportPending=true;
                triggerTime=theLocale.getWorldTime();
            } else {
                Log.logWarning("The entity to teleport with the ID, "+entityID+
                    ", specified in the "+getEntityName()+
                    " TeleporterObject, does not exist.");
            }
      }
  }

  private void teleportToDestination() {
        DebugLog.debugPrint("\tTeleporterObjectMind - teleporting  "+
            teleportEntity.getEntityName());
        localeCore._teleportEntity(teleportEntity,
                              getPropertyString("destination"),
                              2L);
  }

}
