/*
 * Sets the blue pill pickup's defaults: focus info, skin, content detail 15 and a quantity of 20.
 * A rejected default is logged as a warning instead of failing initialization.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class BluePillAmmoMind extends AmmoDistributorMind {

	private static final int DEFAULT_QUANTITY = 20;

	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			this.getPropertyInfo("focusInfo").setDefault("FI_BLUE_PILL");
			this.getPropertyInfo("skin").setDefault("hs_item_pillpile_02");
			this.getPropertyInfo("contentDetail").setDefault(new Integer(15));
			this.getPropertyInfo("quantity").setDefault(new Integer(DEFAULT_QUANTITY));
		} catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}
	
	public String getBaseEntityName() {
		return "hs_wpn_bluepill";
	}

	protected void onAmmoCharged() {
		// The pile hides itself once its ammo has been handed out.
		this.setProperty("hidden", true);
	}
	
}
