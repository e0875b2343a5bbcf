package media.prod.kvs.entity;

import muse.entity.Locale;

/**
 * Thrown skull weapon; subtype and ammo type share the value 26.
 */
public class ZombieSkullWeaponBody extends ThrowingWeaponBody {
	/**
	 * Sets up the skull weapon's sounds, flare, ammo and first person view.
	 */
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		setSubType((short) 26);
		ammoType = 26;
		reloadSound = "cemetery/load_skull.wav";
		fireSound = "cemetery/guts_gun.wav";
		flareTexture = "cemetery/ks_geo_zombiepeices_01.jpg";
		flareSkin = "ct_wpn_head_01";
		flareDuration = -1;
		flareOffsets[0] = 1;
		flareOffsets[1] = -9;
		flareOffsets[2] = -58;
		dischargeRate = 1;
		roundsPerClip = 1;
		maxAmmo = 10;
		maxClips = 10;
		lowAmmoThreshold = .1F;
		usesClips = true;
		reloadDelay = 1000;
		dischargeDelay = 1000;
		aperture = 0;
		setFirstPersonViewPosition(5, -30, -20);
		setFirstPersonViewRotation(12, 183, -5);
	}

	/**
	 * Returns true if the ammo is empty.
	 */
	public boolean isLowOnAmmo() {
		// Only an empty weapon counts as low; lowAmmoThreshold is not used here, so zero or
		// negative ammo is the sole trigger.
		if (getCurrentAmmo() <= 0) {
			return true;
		}
		return false;
	}
}
