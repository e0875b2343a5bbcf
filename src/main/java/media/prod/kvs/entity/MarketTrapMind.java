/*
 * Trap object that starts hidden and defines an integer "activator" (default -1) and a "ringname"
 * string. Once a skin is bound, it gets entity type 16 unless the skin ID contains "sign".
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;
import muse.util.character.Skin;

public class MarketTrapMind extends muse.entity.ObjectMind {
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
	}

	public void skinBound(Skin skin) {
		super.skinBound(skin);
		// Skins whose ID contains "sign", such as the default "mk_obj_sign_01", never receive type
		// 16.
		if (skin != null && theLocale != null &&
			skin.getID().indexOf("sign") == -1) {
			addEntityType(16);
		}
	}

	public void initialize() {
		super.initialize();

		// Starts hidden.
		setProperty("hidden", true);
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();
		PropertyInfo propInfo;
		try {
			// "activator" accepts any int and defaults to -1.
			propInfo = new PropertyInfo("activator", Integer.MIN_VALUE, Integer.MAX_VALUE, -1); 
			addPropertyInfo(propInfo, 1, 1, 0);
			propInfo = new PropertyInfo("ringname", "RING_NAME_HERE"); 
			addPropertyInfo(propInfo, 1, 1, 0);
			propInfo = getPropertyInfo("skin");
			propInfo.setDefault("mk_obj_sign_01");
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property set for " + getClass().getName(), ipve);
		}
	}

	public String getBaseEntityName() {
		return "mk_trap";
	}
}
