/*
 * Configures a tranquilizer gun body without clips: sound paths are set before the inherited
 * coreInitialize, and ammunition, timing and aperture values after it.
 */
package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.WeaponBody;

/**
 * The body for the standard tranquilizer gun.
 */
public final class TranquilizerGunBody extends WeaponBody
{
    /**
    * Standard init function.
    */
    public final void coreInitialize( Locale location )
    {
        fireSound = "alias/globalSfx/a_tranq_fire.wav";
        reloadSound = "alias/globalSfx/a_weap_reload.wav";
        noAmmoSound = "alias/globalSfx/a_weap_empty.wav";
        weaponChangeSound = "";
        super.coreInitialize( location );
        setSubType( (short) 9 );
        dischargeRate = 1;
        // Holds at most 6 rounds, with a 2.0 aperture between the handgun's 0.0 and the machine
        // gun's 3.0.
        maxAmmo = 6;
        usesClips = false;
        reloadDelay = 1000;
        ammoType = 14;
        dischargeDelay = 500;
        aperture = 2.0f;
    }
    
    
}
