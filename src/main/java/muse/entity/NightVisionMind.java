package muse.entity;

import muse.util.DebugLog;

/**
 * Night vision goggles: an inventory item of type NIGHT_VISION (2). While the player carries one,
 * the HUD can switch to the night vision view and draws this item's crosshair.
 */
public final class NightVisionMind extends EntityMind {

	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		addEntityType(2);
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			addPropertyInfo(new PropertyInfo("crosshair", 0, Integer.MAX_VALUE, "interface/crosshairs/cross.png"), 1, 1, 0);
			getPropertyInfo("inventoriable").setDefault(new Boolean(true));
		}
		catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
		}
	}
}
