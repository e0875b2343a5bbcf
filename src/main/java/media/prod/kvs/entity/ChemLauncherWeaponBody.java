/*
 * Sets the rocket launcher's stats after the parent's setup: subtype and ammo type 21, 8 rounds
 * per clip, up to 10 clips, and a delay of 2000 for both reload and discharge, along with its
 * sounds and first-person placement.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;

public class ChemLauncherWeaponBody extends AutopickupWeaponBody {

	public ChemLauncherWeaponBody() {
		super();
	}
	
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		this.setSubType((short) 21);
		ammoType = 21;
		this.noAmmoSound = "wasteball/out_of_ammo.wav";
		this.reloadSound = "wasteball/final_reload.wav";
		this.fireSound = "wasteball/rocketlauncher.wav";
		this.usesClips = true;
		this.dischargeRate = 1;
		this.roundsPerClip = 8;
		this.maxClips = 10;
		// Derived from the two lines above: 8 rounds per clip times 10 clips gives 80.
		this.maxAmmo = this.roundsPerClip * this.maxClips;
		this.usesClips = true;
		this.reloadDelay = 2000L;
		this.dischargeDelay = 2000L;
		this.aperture = 0f;
		this.setFirstPersonViewPosition(9, -37, -28);
		this.setFirstPersonViewRotation(5f, 185f, 0f);
	}
	
	public void initialize() {
		super.initialize();
		this.setProperty("emitter", "bigsmoke.dpe");
	}
	
}
