/*
 * Configures the chemical rifle's body once at core initialization: sounds, scope and laser
 * images, clip-based ammo, recoil, a single zoom level and first-person placement. It then
 * attaches a gunsmoke emitter on initialize.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;

public class ChemRifleWeaponBody extends AutopickupWeaponBody {

public final void coreInitialize(Locale loc) {
    super.coreInitialize(loc);

	noAmmoSound   = "wasteball/out_of_ammo.wav";
	fireSound     = "wasteball/rifle.wav";
	reloadSound   = "wasteball/final_reload.wav";

    scopeCrosshair  = "effects/rifle_scope_crosshair.png";
    laserTag		= "effects/lasertag.png";
    
    setSubType((short) 22);

    dischargeRate 	   	= 1;
    usesClips			= true;
    roundsPerClip		= 6;
    maxClips			= 6;
    reloadDelay			= 2000;
    ammoType    		= 22;

    doRecoilEffect = true;
    recoilMaxAngle = 5;
    dischargeDelay = 1000;
    aperture       = 0;
    // A one-element zoom table, so the scope offers a single zoom step of 15.
    zooms		   = new short[1];
    zooms[0]       = 15;
    hasLaserTag = true;

	setFirstPersonViewPosition( 5, -20, -28 );
    setFirstPersonViewRotation( 5, 183, 0 );
}

public void initialize() {
    super.initialize();
    setProperty( "emitter", "gunsmoke.dpe" );
}

} // class
