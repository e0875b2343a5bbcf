/*
 * Core side of the user target. Each change to "destination" is parsed into position, rotation and
 * cell, and on success this entity teleports there. If an entity named by "target" exists, it is
 * teleported to the same place and sent a hide event, then a show event. The "target" name is
 * filled from world events of type 46, which initialize registers for and destroyed unregisters.
 * parseDestination writes destinationPosition, destinationRotation and targetCell, and
 * teleportToDestination runs only after it returns true.
 */
package muse.entity;

import java.util.StringTokenizer;

import muse.util.DebugLog;
import muse.util.Log;

public class UserTargetMind extends AnimatedMind {

  private String targetCell;
  private float[] destinationPosition=new float[3];
  private float[] destinationRotation=new float[3];
  private static final int EVENT_SHOW=1;
  private static final int EVENT_HIDE=3;

  public void initPropertyInfo() {
    super.initPropertyInfo();
    PropertyInfo pI=null;
    try {
    // The default has the seven fields parseDestination requires: six zeros and a cell name.
    pI=new PropertyInfo("destination", 0, Integer.MAX_VALUE, "0|0|0|0|0|0|cell name");
    addPropertyInfo(pI,1,1,16);
    pI=new PropertyInfo("target", 0, 64, "");
    addPropertyInfo(pI,1,1,0);
    pI=new PropertyInfo("useSurfaceNormals", false);
    addPropertyInfo(pI,1,1,0);
    
    pI=getPropertyInfo("collisionType");
    pI.setDefault(new Integer(0));
    
    pI=getPropertyInfo("skin");
    pI.setDefault("mg_pwrup_magicwand");
    
    pI=new PropertyInfo("animation", 0, Integer.MAX_VALUE, "ACTION");
    addPropertyInfo(pI,1,1,0);
    
    // Inherited properties this entity does not use.
    pI=getPropertyInfo("volume");
    pI.setNotUsed();
    pI=getPropertyInfo("range");
    pI.setNotUsed();
    pI=getPropertyInfo("soundtype");
    pI.setNotUsed();
    pI=getPropertyInfo("generalInfo");
    pI.setNotUsed();
  } catch (InvalidPropertyValueException ex) {
        DebugLog.warnWithException(
            "Invalid property information specified "+
            "for entity "+getEntityName(),
            ex);
    }
}

public void initialize() {
	super.initialize();

  // Without this callback, processPropertyChange would never see destination changes, and no
  // teleport would happen.
  getProperty("destination").setCallback(this);
  if (theLocale != null)
		theLocale.registerForEvent(this, 46, 0);
  getProperty("target").setCallback(this);
}

protected void processPropertyChange(Property prop, String value) {
  if (prop.getName().equals("destination")) {
     if (parseDestination()) {
        teleportToDestination();
     }
  }
  super.processPropertyChange(prop,value);
}

private boolean parseDestination() {
	String dest=getPropertyString("destination");
	// Should be 7 fields, 3 for position and rotation
	// One for the cellname
	StringTokenizer tokenChopper = new StringTokenizer(dest, "|");
	// StringTokenizer treats consecutive "|" as one separator. So "1||2|0|0|0|hall" counts 6 and
	// is rejected, while "1|2|3|0|90|0|hall" counts 7.
	if (tokenChopper.countTokens()!=7) {
	  Log.logWarning("You have the wrong number of arguments in the "+
	  "destination property of "+getEntityName()+
	  "\n You should have exactly 7 arguments:  3 positions (x,y,z), "+
	  "3 rotations (x,y,z) and the cell name.");
	  return false;
	} else {
	  // A bad number returns false partway through. Elements already parsed in this call keep
	  // their new values, but no teleport runs.
	  for (int i=0;i<3;i++) {
		try {
		  // Positions may be fractional, so "10.5" is accepted. They are stored as floats.
		  destinationPosition[i]=Float.parseFloat(tokenChopper.nextToken().trim());
		} catch (NumberFormatException ex) {
		  Log.logWarning("One of the position values specified in, "+
			getProperty("destination")+", "+
			"for the entity, "+getEntityName()+", is "+
			"not a number. The destination may "+
			"be corrupt.");
		  return false;
		}
	  }
	  for (int i=0;i<3;i++) {
		try {
		  destinationRotation[i]=Float.parseFloat(tokenChopper.nextToken().trim());
		} catch (NumberFormatException ex) {
		  Log.logWarning("One of the rotation values specified in, "+
			getProperty("destination")+", "+
			"for the entity, "+getEntityName()+", is "+
			"not a number. The destination may "+
			"be corrupt.");
		  return false;
		}
	  }
	  // The seventh token is the cell name, trimmed of surrounding spaces.
	  targetCell=tokenChopper.nextToken().trim();
	  return true;
	}
}

private void teleportToDestination() {
	((LocaleCore) theLocale)._teleportEntity(this,destinationPosition,
			 destinationRotation,targetCell,2L);
    // Now we teleport the target if we can find it.
    Entity te = ((LocaleCore)theLocale).getEntityByName(getPropertyString("target"));
    if (te!=null) {
        ((LocaleCore)theLocale)._teleportEntity(te,destinationPosition,
			 destinationRotation,targetCell,2L);
        // Send a hide and then a show event for the target.
        sendTargetEvent(te,EVENT_HIDE);
        sendTargetEvent(te,EVENT_SHOW);
    }
}

public synchronized void handleWorldEvent(WorldEvent event) {
        if (event.getType()==46) {
            // A type-46 event carries the target entity's name in paramH.
            setProperty("target",event.paramH);
        }
		super.handleWorldEvent(event);
}

private void sendTargetEvent(Entity te,int show) {
        // Event type 5 with paramA set to the target's ID and paramC to the hide/show code. paramB
        // and paramG hold this entity's cell ID and cell name, and the position is zeroed.
        WorldEvent event = localeCore.getEmptyWorldEvent(5, 0);
        event.producerEID=getEntityID();
        event.paramA=te.getEntityID();
        event.paramB=getCellID();
        event.paramC=show;
        event.paramD=0.0f;
        event.paramG=theLocale.getCellName(getCellID());
        event.paramH=te.getEntityName();
        event.pos[0] = 0;event.pos[1] = 0;event.pos[2] = 0;
        localeCore.disperseWorldEvent(event);
}

/**
 * Entity specific clean-up.
 */
public void destroyed() {
	// Matches the registration in initialize, so no type-46 events arrive after teardown.
	theLocale.unregisterForEvent(this, 46);
	super.destroyed();
}
}
