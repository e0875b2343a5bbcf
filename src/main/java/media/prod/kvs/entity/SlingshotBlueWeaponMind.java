/*
 * Blue slingshot mind that sets skin, HUD icon and inventoriable defaults. It shares the skin with
 * the brown slingshot and differs from it only by icon and base name.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class SlingshotBlueWeaponMind extends SlingshotWeaponMind {
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("skin").setDefault("hs_wpn_slingshot_01");
			getPropertyInfo("icon").setDefault("hud/house/hs_wpn_slingshot_02.png");
			getPropertyInfo("inventoriable").setDefault(new Boolean(true));
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}
	public String getBaseEntityName() {
		return "hs_wpn_slingshot_blue";
	}
}
