/*
 * Turns the vial launcher mind into a vial ammunition pickup: a different skin and name, two
 * starting rounds, a smaller bounding box, and hiding through the hidden property.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class ChemVialAmmoMind extends ChemVialWeaponMind {

public void initPropertyInfo() {
    super.initPropertyInfo();

    try {
        // The HUD icon and inventoriable defaults stay as the launcher mind sets them.
        getPropertyInfo("skin").setDefault("wb_wpn_wastevial_01");
		getPropertyInfo("initialAmmo").setDefault(new Integer( 2 ));

        getPropertyInfo("collisionType").setDefault(new Integer(3));
		
    } catch (InvalidPropertyValueException e) {
        DebugLog.warnWithException("Invalid property set for " + getClass().getName(), e);
    }
}

public String getBaseEntityName() {
    return "wb_wpn_wastevial";
}

protected void hideEntity() {
    setProperty("hidden", true);
}

public void initialize() {
    super.initialize();
    setProperty(this, (byte) 4, "boundingBox", 3, new int[] { 25, 10, 25 }, null);
}

} // class
