/*
 * Brown slingshot body: after the shared slingshot setup, it sets both the subtype and the ammo
 * type to 16.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;

public class SlingshotBrownWeaponBody extends SlingshotWeaponBody {
    public final void coreInitialize(Locale theLocale) {
    	super.coreInitialize(theLocale);
    	setSubType((short) 16);
    	ammoType = 16;
    }
}
