/*
 * Shared slingshot body setup: one round per clip, at most ten clips and ten ammo, a delay of 2000
 * for both reload and discharge, and a start with no ammo or clips. Reloading plays ACTION1 once;
 * when it ends, sequenceEnded returns the weapon to a looping NEUTRAL before the parent sees the
 * sequence.
 */
package media.prod.kvs.entity;

import muse.entity.Locale;
import muse.util.character.AnimationSequence;

public abstract class SlingshotWeaponBody extends AutopickupWeaponBody {
    public void initialize() {
    	super.initialize();
    	
    	// Zeroed here as well as in coreInitialize, so both setup paths leave the weapon empty.
    	currentAmmo = 0;
    	currentClips = 0;
    }
    
    public void coreInitialize(Locale theLocale) {
        super.coreInitialize(theLocale);
        
        reloadSound = "residence/slingshot.wav";
        fireSound = "residence/projectile_fired.wav";
        usesClips = true;
        
        dischargeRate = 1;
        roundsPerClip = 1;
        maxAmmo = maxClips = 10;
        
        usesClips = true;
        
        reloadDelay = dischargeDelay = 2 * 1000;
        
        aperture = 2.0f;
        currentAmmo = 0;
        currentClips = 0;
    }
    
    protected void reloadAnimationStart() {
    	// Loop is turned off so ACTION1 ends and reaches sequenceEnded.
    	setProperty("loop", false);
    	setProperty("animation", "ACTION1");
    }
    
    protected void reloadAnimationEnd() {
    }
    public void sequenceEnded(AnimationSequence theSequence) {
    	if (theSequence.name.equalsIgnoreCase("ACTION1")) {
    		setProperty("loop", true);
    		setProperty("animation", "NEUTRAL");
    	}
    	super.sequenceEnded(theSequence);
    }
}
