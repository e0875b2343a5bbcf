/*
 * Sets the vial launcher's default skin, icon and inventory flag, and leaves it empty by default.
 * A rejected default is logged, not thrown.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class ChemVialWeaponMind extends AutopickupWeaponMind {

public void initPropertyInfo() {
    super.initPropertyInfo();

    try {
        getPropertyInfo("skin").setDefault("wb_wpn_wasteviallauncher_01");
        getPropertyInfo("icon").setDefault("hud/wasteball/wb_wpn_wastevial.png");
		getPropertyInfo("inventoriable").setDefault( new Boolean(true) );
		
		// Starts empty; the ammo subclass overrides this default to 2.
		getPropertyInfo("initialAmmo").setDefault(new Integer( 0 ));
		
    } catch (InvalidPropertyValueException e) {
        DebugLog.warnWithException("Invalid property set for " + getClass().getName(), e);
    }
}

public String getBaseEntityName() {
    return "wb_wpn_vial";
}


} // class
