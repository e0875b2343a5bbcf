/*
 * Configures a railgun body without clips: active, fire and flare assets are set before the
 * inherited coreInitialize, then ammunition and timing values, then a single zoom level.
 */
package muse.game.entity.weapon;

import muse.entity.Locale;
import muse.entity.WeaponBody;

/**
 * The body for the standard railgun.
 */
public final class RailgunBody extends WeaponBody
{
    /**
    * Standard init function.
    */
    public final void coreInitialize( Locale location )
    {
        activeSound = "guns/railgun/railgun_active.wav";
        fireSound = "guns/railgun/railgun_fire.wav";
        flareTexture = "apocrypha/guns/railgun/f_railgun.jpg";
	super.coreInitialize( location );
        setSubType( (short) 1 );
	dischargeRate = 1;
	maxAmmo = 10;
	usesClips = false;
	ammoType = 1;
	dischargeDelay = 2000;
        aperture = 0.0f;
	
	// Zoom capabilities.
	zooms = new short[ 1 ];
	// The new one-entry array replaces any inherited zooms, so this weapon offers exactly one zoom
	// value, 15.
	zooms[ 0 ] = 15;
    }
    
    
}
