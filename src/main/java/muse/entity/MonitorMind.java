/*
 * Declares a monitor's camera and texture properties, read by MonitorBody, sets skin and immobile
 * defaults and hides the sound properties.
 */
package muse.entity;

import muse.util.DebugLog;

public class MonitorMind extends EntityMind {
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		// Added after the base initialisation, on top of the types it sets.
		addEntityType(16777216);
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		PropertyInfo pi = null;
		try {
			pi = new PropertyInfo("camera", (byte)10, this, "");
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("texture", 0, Integer.MAX_VALUE, "misc/default_monitor.jpg");
			addPropertyInfo(pi, 1, 1, 0);
			getPropertyInfo("skin").setDefault("a_sur_monitor");
			getPropertyInfo("immobile").setDefault(new Boolean(true));
			getPropertyInfo("volume").setNotUsed();
			getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
		}
	}
}
