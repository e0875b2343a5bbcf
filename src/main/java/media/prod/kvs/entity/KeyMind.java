package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

/**
 * The <code>KeyMind</code> class is used to define a KVS key card object.
 */
public class KeyMind extends muse.entity.KeyMind {

	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			PropertyInfo propInfo = getPropertyInfo("skin");
			propInfo.setDefault("hs_item_keys_01");
			// Both defaults share one try block. If the skin default is rejected, the icon default
			// below is skipped as well, and only a warning is logged.
			propInfo = getPropertyInfo("icon");
			propInfo.setDefault("hud/house/hs_icon_keysx2_01.png");
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property set for " + getClass().getName(), ipve);
		}
	}
	
	/** Returns the base name used to generate unique entity names. */
	public String getBaseEntityName() {
		return "hs_item_keys";
	}
}
