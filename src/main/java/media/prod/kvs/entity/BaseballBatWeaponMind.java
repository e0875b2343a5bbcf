/*
 * Melee mind for the bat: it sets the skin and icon defaults, logs a warning instead of failing if
 * one is rejected, and reports its base entity name.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.game.entity.weapon.MeleeMind;
import muse.util.DebugLog;

public class BaseballBatWeaponMind extends MeleeMind {

	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		try {
			this.getPropertyInfo("skin").setDefault("hs_wpn_bat_01");
			this.getPropertyInfo("icon").setDefault("hud/house/hs_wpn_bat.png");
		} catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for BaseballBatMind", e);
		}
	}
	
	public String getBaseEntityName() {
		return "hs_wpn_bat";
	}	
	
}
