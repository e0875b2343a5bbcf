/*
 * Sets the grenade launcher's stats after the parent's setup: subtype and ammo type 20, one round
 * per clip, at most 10 clips and 10 ammo, and a delay of 2000 for both reload and discharge, along
 * with its sounds and first-person placement.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;

public class ChemGrenadeWeaponBody extends AutopickupWeaponBody {

	public ChemGrenadeWeaponBody() {
		super();
	}
	
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		this.setSubType((short) 20);
		ammoType = 20;
		this.noAmmoSound = "wasteball/out_of_ammo.wav";
		this.reloadSound = "wasteball/final_reload.wav";
		this.fireSound = "wasteball/grenade_launcher.wav";
		this.usesClips = true;
		this.dischargeRate = 1;
		this.roundsPerClip = 1;
		this.maxAmmo = 10;
		this.maxClips = 10;
		this.usesClips = true;
		this.reloadDelay = 2000L;
		this.dischargeDelay = 2000L;
		this.aperture = 2f;
		this.setFirstPersonViewPosition(6, -20, -28);
		this.setFirstPersonViewRotation(5f, 184f, 0f);
	}
	
	public void initialize() {
		super.initialize();
		// The smoke emitter is set in initialize, which runs after coreInitialize.
		this.setProperty("emitter", "bigsmoke.dpe");
	}
	
}
