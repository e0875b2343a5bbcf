/*
 * Blue slingshot body: after the shared slingshot setup, it sets both the subtype and the ammo
 * type to 15.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;

public class SlingshotBlueWeaponBody extends SlingshotWeaponBody {
    public final void coreInitialize(Locale theLocale) {
    	super.coreInitialize(theLocale);
    	setSubType((short) 15);
    	ammoType = 15;
    }
}
