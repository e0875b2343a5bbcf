/*
 * Configures the vial launcher body: grenade-launcher sounds, one round per clip with up to ten
 * clips and ten rounds, two-second reload and discharge delays, and a big smoke emitter once
 * initialized.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;

public class ChemVialWeaponBody extends AutopickupWeaponBody {

public void coreInitialize(Locale loc) {
    super.coreInitialize(loc);

    // Subtype and ammo type share the value 23.
    setSubType((short) 23);
    ammoType = 23;
	
	noAmmoSound   = "wasteball/out_of_ammo.wav";
	reloadSound   = "wasteball/final_reload.wav";
	fireSound	  = "wasteball/grenade_launcher.wav";

    usesClips = true;
    dischargeRate 	   	= 1;
    roundsPerClip		= 1;
    maxAmmo = 10;
    maxClips = 10;
    usesClips = true;
    reloadDelay			= 2000;
	dischargeDelay 	= 2000;
	aperture        = 2;
	
	setFirstPersonViewPosition(  6, -20, -28 );
	setFirstPersonViewRotation(  8, 186, 0 );
}

public void initialize() {
    super.initialize();
    setProperty( "emitter", "bigsmoke.dpe" );
}

} // class
