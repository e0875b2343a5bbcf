package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

/**
 * The <code>KeyCodeMind</code> class is used to define KVS key card
 * code objects.
 */
public class KeyCodeMind extends muse.entity.KeyMind {

	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			PropertyInfo propInfo = getPropertyInfo("skin");
			// This is set after the parent's setup so it overrides the inherited skin default. A
			// rejected value is only logged and does not stop initialization.
			propInfo.setDefault("hs_item_code_01");
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property set for " + getClass().getName(), ipve);
		}
	}
	
	/** Returns the base name used to generate unique entity names. */
	public String getBaseEntityName() {
		return "hs_item_code";
	}
}
