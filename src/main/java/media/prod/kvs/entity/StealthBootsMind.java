/*
 * Inventory item mind for the stealth boots. It sets skin, icon, mass and mobility defaults,
 * registers a focusInfo property, and reports first-person view type 0.
 */
package media.prod.kvs.entity;

import muse.entity.EntityMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

public class StealthBootsMind extends EntityMind
{
	public int getFirstPersonViewType() {
		return 0;
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("skin").setDefault("hs_item_boots_01");
			getPropertyInfo("inventoriable").setDefault(new Boolean(true));
			// The mass default is given as the string "5".
			getPropertyInfo("mass").setDefault("5");
			getPropertyInfo("immobile").setDefault(new Boolean(false));
			// focusInfo is added as a new property rather than set as a default on an inherited
			// one.
			addPropertyInfo(new PropertyInfo("focusInfo", "FI_STEALTH_BOOTS"), 1, 1, 0);
			getPropertyInfo("icon").setDefault("hud/house/hs_icon_boots.png");
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}

	public String getBaseEntityName() {
		return "hs_item_boots";
	}
}
