package media.prod.kvs.entity;

import java.util.Random;

import muse.entity.LocaleBody;
import muse.entity.NPCBody;
import muse.entity.Property;
import muse.renderer.ParticleManager;
import muse.util.particle.ParticleSystem;

public class ExplodingZombieBody extends NPCBody {
	
	private static final String ZOMBIE_EFFECT_FILE = "zombie.dpe";
	
	/**
	 * The -7 ids remain if there is no locale at initialize.
	 */
	private int explodeSoundId = -7;
	private int moanSoundId1 = -7;
	private int moanSoundId2 = -7;

	private ParticleManager particleManager;
	private int zombieEffectId = -7;
	private ParticleSystem zombieEffect;	
	
	private float[] tmpPosition = new float[3];
	private Random random = new Random();
	
	public void initialize() {
		super.initialize();

		if (theLocale != null) {
			// Get the particle manager from the locale
			particleManager = ((LocaleBody)theLocale).getParticleManager();
			
			// Open the sound file for the zombie crunch
			explodeSoundId = addSound("cemetery/zombie_explodes.wav");
			moanSoundId1 = addSound("cemetery/zombie_moan01.wav");
			moanSoundId2 = addSound("cemetery/zombie_moan02.wav");
			
			// Use the particle manager to create a zombie effect
			zombieEffectId = particleManager.openSystem(ZOMBIE_EFFECT_FILE);
			zombieEffect = particleManager.getSystem(zombieEffectId);
		}

		// Allow doFx activation
	    getProperty("doFx").setCallback(this);
	    
	    // Allow the launching of the moan fx
	    getProperty("moan").setCallback(this);
	}


	protected void processPropertyChange(Property property, String value) {
		super.processPropertyChange(property, value);
		
		// This branch runs on any doFx change, without reading its new value.
		if (property.getName().equals("doFx")) {
			
			// Play the sound for the explosion
			theLocale.playSound(explodeSoundId);

			getPosition(tmpPosition);
			
			// Set the position and play the particle system
			zombieEffect.setAbsolutePosition(tmpPosition, getCellID());
			particleManager.playSystem(zombieEffectId);
			
		} else if (getPropertyBool("moan")) {
			
			// Turn the flag off
			setProperty("moan", false);
			
			// Play one of two sounds
			if (random.nextBoolean()) {
				theLocale.playSound(moanSoundId1);
			} else {
				theLocale.playSound(moanSoundId2);
			}		
			

		}
	}

	public final void destroyed() {
		// The system is closed only if a manager was obtained in initialize.
		if (particleManager != null) {
			particleManager.closeSystem(zombieEffectId);
		}

		zombieEffect = null;
		particleManager = null;
				
		super.destroyed();
	}  	
}
