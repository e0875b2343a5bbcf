/*
 * Configures a shotgun body without clips; the fire sound precedes the inherited coreInitialize,
 * and the flare texture and firing values follow it.
 */
package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.WeaponBody;

/**
 * The body for the standard shotgun.
 */
public final class ShotgunBody extends WeaponBody
{
    /**
    * Standard init function.
    */
    public final void coreInitialize( Locale location )
    {
        fireSound = "guns/shotgun/shotgun_fire.wav";
	super.coreInitialize( location );
        flareTexture = "apocrypha/guns/shotgun/f_shotgun.jpg";
        setSubType( (short) 3 );
	// The only dischargeRate above 1 among these weapon bodies, paired with the widest aperture,
	// 7.0.
	dischargeRate = 9;
	maxAmmo = 180;
	usesClips = false;
	ammoType = 3;
	dischargeDelay = 750;
        aperture = 7.0f;
    }
    
    
}
