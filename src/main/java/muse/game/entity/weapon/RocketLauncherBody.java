/*
 * Configures a rocket launcher body without clips, holding a maxAmmo of 10.
 */
package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.WeaponBody;

/**
 * The body for the standard rocket launcher.
 */
public final class RocketLauncherBody extends WeaponBody
{
    /**
    * Standard init function.
    */
    public final void coreInitialize( Locale location )
    {
        fireSound = "guns/rocketlauncher/rocket_fire.wav";
	super.coreInitialize( location );
        // Like the shotgun body, the flare texture is assigned after the inherited coreInitialize,
        // so it is not set while that runs.
        flareTexture = "apocrypha/guns/rocketlauncher/f_rocketlauncher.jpg";
        setSubType( (short) 2 );
	dischargeRate = 1;
	maxAmmo = 10;
	usesClips = false;
	ammoType = 2;
	dischargeDelay = 2000;
        aperture = 0.0f;
    }
    
    
    
}
