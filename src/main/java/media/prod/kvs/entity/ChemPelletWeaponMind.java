/*
 * Pellet gun mind. The pickup behavior comes from AutopickupWeaponMind, and this class sets
 * defaults for skin, icon, inventoriable, collision type and an initial ammo of 2. It then
 * replaces the bounding box in initialize.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class ChemPelletWeaponMind extends AutopickupWeaponMind {

	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			this.getPropertyInfo("skin").setDefault("wb_wpn_chemlauncher_01");
			this.getPropertyInfo("icon").setDefault("hud/wasteball/wb_wpn_chempellet.png");
			this.getPropertyInfo("inventoriable").setDefault(new Boolean(true));
			this.getPropertyInfo("collisionType").setDefault(new Integer(3));
			this.getPropertyInfo("initialAmmo").setDefault(new Integer(2));
		} catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}
	
	public String getBaseEntityName() {
		return "wb_wpn_chempellet";
	}

	public void initialize() {
		super.initialize();
		int[] newBoundingBox = new int[3];
		newBoundingBox[0] = 90;
		newBoundingBox[1] = 30;
		newBoundingBox[2] = 90;
		// The box is 90 by 30 by 90 and is set after the parent's initialize has run.
		this.setProperty(this, (byte) 4, "boundingBox", 3, newBoundingBox, null);
	}
	
}
