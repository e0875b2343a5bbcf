/*
 * Configures a clip-fed handgun body: sound and flare paths are assigned before the inherited
 * coreInitialize runs, and firing, clip and flare values after it, so those replace anything the
 * base initializer set.
 */
package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.WeaponBody;

public final class HandgunBody extends WeaponBody
{
    public final void coreInitialize( Locale location )
    {
        fireSound = "alias/globalSfx/a_pistol_fire.wav";
        reloadSound = "alias/globalSfx/a_weap_reload.wav";
        noAmmoSound = "alias/globalSfx/a_weap_empty.wav";
        weaponChangeSound = "";
        flareTexture = "alias/guns/a_handgun_flare.jpg";
        super.coreInitialize( location );
        setSubType( (short) 5 );
        dischargeRate = 1;
        usesClips = true;
        roundsPerClip = 8;
        maxClips = 6;
        reloadDelay = 1000;
        ammoType = 5;
        dischargeDelay = 200;
        aperture = 0.0f;
        // Writes into the inherited flareOffsets array, which must already hold at least three
        // entries.
        flareOffsets[ 0 ] = 10;
        flareOffsets[ 1 ] = -17;
        flareOffsets[ 2 ] = -42;
    }
}
