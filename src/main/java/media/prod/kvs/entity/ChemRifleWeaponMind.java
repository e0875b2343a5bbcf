/*
 * Supplies the chemical rifle's default skin, HUD icon, starting ammo and collision type, and logs
 * rather than throws if a default is rejected. After initialization it sets a fixed bounding box.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class ChemRifleWeaponMind extends AutopickupWeaponMind {

public void initPropertyInfo() {
    super.initPropertyInfo();

    try {
        getPropertyInfo("skin").setDefault("wb_wpn_chemicalrifle_01");
        getPropertyInfo("icon").setDefault("hud/wasteball/wb_wpn_chemicalrifle.png");
		getPropertyInfo("initialAmmo").setDefault(new Integer( 5 ));

        getPropertyInfo("collisionType").setDefault(new Integer(3));
		
    } catch (InvalidPropertyValueException e) {
        DebugLog.warnWithException("Invalid property set for " + getClass().getName(), e);
    }
}

public String getBaseEntityName() {
    return "wb_wpn_chemrifle";
}

public void initialize() {
    super.initialize();
    // Box extents 110, 30, 110 are set after super.initialize, so they replace any inherited box.
    setProperty(this, (byte) 4, "boundingBox", 3, new int[] { 110, 30, 110 }, null);
}

} // class
