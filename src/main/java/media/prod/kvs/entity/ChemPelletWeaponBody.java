/*
 * Automatic weapon with ammo type 19, 20-round clips, at most 10 clips and 200 ammo, and a
 * discharge delay of 150. It starts with 20 rounds and 3 clips. Each shot runs the parent's fire
 * logic and then moves the first-person view along its third axis by a random recoil driven by
 * recoilAngle.
 */
package media.prod.kvs.entity;

import java.util.Random;

import muse.entity.Locale;
import muse.util.Log;

public class ChemPelletWeaponBody extends AutopickupWeaponBody {
	
	private static final float DEFAULT_RECOIL_ANGLE = 6;
	private static final float DEFAULT_RECOIL_OFFSET = 0;
	
	private Random random2 = new Random();
	private float recoilAngle = DEFAULT_RECOIL_ANGLE;

	public ChemPelletWeaponBody() {
		super();
	}
	
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		this.setSubType((short) 19);
		ammoType = 19;
		this.noAmmoSound = "wasteball/out_of_ammo.wav";
		this.reloadSound = "wasteball/reload_chamber.wav";
		this.fireSound = "wasteball/automatic_rifle_loop.wav";
		this.usesClips = true;
		this.dischargeRate = 1;
		this.roundsPerClip = 20;
		this.maxAmmo = 200;
		this.maxClips = 10;
		this.usesClips = true;
		this.reloadDelay = 2000L;
		this.dischargeDelay = 150L;
		this.aperture = 2.0f;
		this.automatic = true;
		this.setFirstPersonViewPosition(7, -20, -28);
		this.setFirstPersonViewRotation(6f, 184f, 0f);
		Log.logInfo("ChemPelletWeaponBody - coreInit");
		// set charge...
		currentAmmo = 20;
		currentClips = 3;
	}
	
	public void initialize() {
		super.initialize();
		this.setProperty("emitter", "gunsmoke.dpe");
	}
	
	public void fireWeapon() {
		super.fireWeapon();
		// apply recoil
		this.setFirstPersonViewPosition(7f, -20f, -28f + (1f+random2.nextFloat())*(float) Math.sin(recoilAngle/360f*2f*Math.PI));
		// The angle advances by 150 to 249 on each shot, so the recoil changes in size and sign
		// from shot to shot.
		recoilAngle += (float) (150 + random2.nextInt(100));
	}
	
}
