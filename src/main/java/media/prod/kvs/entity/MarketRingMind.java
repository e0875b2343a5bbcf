/*
 * Ring entity that adds entity type 16 and stays visible. It defines an integer "cost" (default
 * 200) and a "trapname" string, uses the blue circle skin, and logs when an entity event of type
 * 11 reaches it.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.PropertyInfo;
import muse.entity.event.Event;
import muse.util.DebugLog;
import muse.util.Log;

public class MarketRingMind extends muse.entity.ObjectMind {
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		// Type 16 is added during core initialization, before initialize runs.
		addEntityType(16);
	}

	public void initialize() {
		super.initialize();

		// Rings start visible, unlike MarketTrapMind objects, which start hidden.
		setProperty("hidden", false);
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();
		PropertyInfo propInfo;
		try {
			// "cost" accepts the full int range and defaults to 200.
			propInfo = new PropertyInfo("cost", Integer.MIN_VALUE, Integer.MAX_VALUE, 200); 
			addPropertyInfo(propInfo , 1, 1, 0);
			propInfo = new PropertyInfo("trapname", "TRAP_NAME_HERE"); 
			addPropertyInfo(propInfo, 1, 1, 0);
			propInfo = getPropertyInfo("skin");
			propInfo.setDefault("mk_trap_bluecircle_01");
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property set for " + getClass().getName(), ipve);
		}
	}

	public void processEntityEvent(Event event) {
		super.processEntityEvent(event);

		switch (event.type) {
			// Type 11 events are only logged; every event still reaches super.processEntityEvent
			// first.
			case 11:
				Log.logInfo("MarketRing - Collision with ring " + getEntityName() + " has occured.");
				break;
		}
	}

	public String getBaseEntityName() {
		return "mk_ring";
	}
}
