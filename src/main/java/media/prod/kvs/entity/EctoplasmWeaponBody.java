package media.prod.kvs.entity;

import muse.entity.Locale;
import muse.entity.Property;
import muse.renderer.ParticleManager;
import muse.util.particle.ParticleSystem;

public class EctoplasmWeaponBody extends AutopickupWeaponBody {
	
	private static final String GHOST_EFFECT_FILE = "ghost.dpe";

	/**
	 * This stays -7, with ghostEffect left null, if no particle manager is available at
	 * initialize.
	 */
	private int ghostEffectId = -7;
	private ParticleSystem ghostEffect;

	/**
	 * Set some default values, including view positioning.
	 * 
	 * @param locale Points back to the locale where this is happening.
	 */
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		setSubType((short) 27);

		// Matches the subtype set above.
		ammoType = 27;
		reloadSound = "cemetery/load_ecto.wav";		
		fireSound = "cemetery/guts_gun2.wav";		
		
		usesClips = true;
		
		// Make the flare a glowing bit of flesh
		flareTexture = "cemetery/ks_geo_zombiepeices_01.jpg"; 
		flareSkin = "ct_wpn_ectoplasm_01";
		flareDuration = -1;
		flareOffsets[0] = 1;	
		flareOffsets[1] = -4;
		flareOffsets[2] = -58;
		
		// How many rounds are discharged per round activation?
		dischargeRate = 1;
		
		// How many rounds can each clip support?
		roundsPerClip = 1;
		
		// Ammo and clip capacity
		maxAmmo = 10;
		maxClips = 10;
		
		// What part of full ammo is considered low on ammo (0.25 = 25%)?
		lowAmmoThreshold = 0.10f;
		
		// Use a clip reload system?
		usesClips = true;

		// How long does it take to reload?
		reloadDelay = 2000;
		
		// How long does it take to discharge?
		dischargeDelay = 2000;

		// Put the beam right in the middle of the view
		aperture = 0.00f;		
		setFirstPersonViewPosition(5, -30, -20);
		setFirstPersonViewRotation(12, 183, -5);		
	}


	public void initialize() {
		super.initialize();	
		
		// Load the ghost effect
		attachGhostEffect();

		// Register to receive activation of the ghost effect
	    getProperty("doFx").setCallback(this);
	}


	private void attachGhostEffect() {
		// The effect is placed once, at the weapon's position during initialize. It is not moved
		// later.
		float[] absPosition = new float[3];
		getPosition(absPosition);

		ParticleManager particleManager = localeCore.getParticleManager();

		if (particleManager != null) {
			ghostEffectId = particleManager.openSystem(GHOST_EFFECT_FILE);
			ghostEffect = particleManager.getSystem(ghostEffectId);
			ghostEffect.setAbsolutePosition(absPosition, getCellID());
		}
	}


	protected void processPropertyChange(Property property, String value) {
		super.processPropertyChange(property, value);

		String propName = property.getName();
		
		if (propName.equals("doFx")) {
			ParticleManager particleManager = localeCore.getParticleManager();

			// Plays only when doFx is true, and only if the system was opened.
			if (particleManager != null && property.getBoolean(this)) {
				particleManager.playSystem(ghostEffectId);
			}
		}
	}


	/**
	 * Reports low ammo only at zero or below, not at lowAmmoThreshold.
	 */
	public boolean isLowOnAmmo() {
		// Try to make the call on how much ammo we have
		if (getCurrentAmmo() > 0) {
			return false;

		} else {
			return true;
		}
	}
}
