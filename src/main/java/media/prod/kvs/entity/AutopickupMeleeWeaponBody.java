package media.prod.kvs.entity;

import muse.entity.Locale;

/**
 * This class represents an auto-pickup melee weapon.
 */
public class AutopickupMeleeWeaponBody extends AutopickupWeaponBody
{
    /**
     * Core initialize this object.
     */
    public final void coreInitialize(Locale in_locale)
    {
        fireSound               = "guns/melee/melee_fire.wav";

        super.coreInitialize(in_locale);

        setSubType((short)6);

        // Assigned after super.coreInitialize, so these override whatever the base sets.
        dischargeRate = 1;
        usesClips = false;
        ammoType = 7;
        dischargeDelay = 500L;
        aperture = 0.0f;
    }
}
