/*
 * Configures a clip-fed rifle body with recoil, one zoom level and a laser tag: sound, scope
 * crosshair, laser tag and flare paths go in before the inherited coreInitialize, everything else
 * after.
 */
package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.WeaponBody;

public final class RifleBody extends WeaponBody
{
    public final void coreInitialize( Locale location )
    {
        fireSound = "alias/globalSfx/a_pistol_fire.wav";
        reloadSound = "alias/globalSfx/a_weap_reload.wav";
        scopeCrosshair = "apocrypha/guns/rifle/rifle_scope_crosshair.png";
        laserTag = "interface/entity/lasertag.png";
        flareTexture = "alias/guns/a_handgun_flare.jpg";
        super.coreInitialize( location );
        setSubType( (short) 7 );
        dischargeRate = 1;
        usesClips = true;
        roundsPerClip = 6;
        maxClips = 6;
        reloadDelay = 2000;
        ammoType = 6;
        doRecoilEffect = true;
        dischargeDelay = 1000;
        aperture = 0.0f;
        // A fresh one-entry array, so the rifle has exactly one zoom value, 15.
        zooms = new short[ 1 ];
        zooms[ 0 ] = 15;
        hasLaserTag = true;
    }
}
