/*
 * Configures an automatic, clip-fed machine gun body: the automatic flag and asset paths are set
 * before the inherited coreInitialize, and firing, clip and flare values after it.
 */
package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.WeaponBody;

public final class MachineGunBody extends WeaponBody
{
    public final void coreInitialize( Locale location )
    {
        // Assigned before the base initializer, like the asset paths, so it is already true while
        // that runs.
        automatic = true;
        fireSound = "alias/globalSfx/a_submachine_gun_fire.wav";
        reloadSound = "alias/globalSfx/a_weap_reload.wav";
        noAmmoSound = "alias/globalSfx/a_weap_empty.wav";
        flareTexture = "alias/guns/a_handgun_flare.jpg";
        super.coreInitialize( location );
        setSubType( (short) 0 );
        dischargeRate = 1;
        usesClips = true;
        roundsPerClip = 40;
        maxClips = 2;
        reloadDelay = 2000;
        ammoType = 0;
        dischargeDelay = 100;
        aperture = 3.0f;
        // Against the handgun body, this one holds 40 rounds per clip but only 2 clips, and uses a
        // 3.0 aperture instead of 0.0.
        flareOffsets[ 0 ] = 11;
        flareOffsets[ 1 ] = -14;
        flareOffsets[ 2 ] = -60;
        
    }
}
