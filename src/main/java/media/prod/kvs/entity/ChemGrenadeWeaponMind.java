/*
 * Grenade launcher mind. The pickup behavior comes from AutopickupWeaponMind, and this class sets
 * defaults for skin, icon, inventoriable, an initial ammo of 5 and collision type. It then
 * replaces the bounding box in initialize.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class ChemGrenadeWeaponMind extends AutopickupWeaponMind {

	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			this.getPropertyInfo("skin").setDefault("wb_wpn_grenadelauncher_01");
			this.getPropertyInfo("icon").setDefault("hud/wasteball/wb_wpn_grenade.png");
			this.getPropertyInfo("inventoriable").setDefault(new Boolean(true));
			this.getPropertyInfo("initialAmmo").setDefault(new Integer(5));
			this.getPropertyInfo("collisionType").setDefault(new Integer(3));
		} catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}
	
	public String getBaseEntityName() {
		return "wb_wpn_chemgrenade";
	}

	public void initialize() {
		super.initialize();
		int[] newBoundingBox = new int[3];
		newBoundingBox[0] = 80;
		newBoundingBox[1] = 32;
		newBoundingBox[2] = 80;
		// The box is 80 by 32 by 80 and is set after the parent's initialize has run.
		this.setProperty(this, (byte) 4, "boundingBox", 3, newBoundingBox, null);
	}
	
}
