/*
 * Client-side visuals of a fire-breathing statue. The "emitter" property opens a particle system
 * from the particle manager and attaches it to the skin contact point "c_particle". Position and
 * rotation changes, and each skin binding, recompute where that contact point sits in the world
 * and move the particle system there. A "doFx" change restarts the animation and plays the system.
 * destroyed closes the system.
 */
package muse.entity;

import muse.renderer.ParticleManager;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;
import muse.util.particle.ParticleSystem;

/**
 * A statue that breathes fire through a particle emitter.
 */
public final class FireBreatherBody extends AnimatedBody {
	
	/**
	 * Both IDs start at -7; the first forced "emitter" callback closes emitterId while it still
	 * holds that starting value, before any system is opened.
	 */
	private int previousEmitterId = -7;
	private ParticleManager particleManager;
	private int emitterId = -7;
	private muse.util.particle.ParticleSystem particleSystem;
	private float[] rotation = new float[3];
	private float[] position = new float[3];

	public FireBreatherBody() {
		
	}
	
	public final void initialize() {
		super.initialize();
		
		// Must be set before the "emitter" callback is forced below, because that path calls the
		// particle manager.
		particleManager = ((LocaleBody)theLocale).getParticleManager();
		
		getProperty("emitter").setCallback(this);
		getProperty("emitter").forceCallback();
		
		getProperty("rotation").setCallback(this);
		getProperty("position").setCallback(this);
		
		getProperty("doFx").setCallback(this);
	}
	
	public void skinBound(Skin skin) {
		super.skinBound(skin);
		
		if (skin != null) {
			// loadEmitter attaches only when a skin already exists, so a skin bound later attaches
			// here instead.
			skin.attachTo(this, "c_particle", particleSystem);
			ContactPoint contact = skin.getContactPoint("c_particle");
			
			if (contact != null) contact.enableLocationComputing(true);
			
			updateEmitterPlacement();
		}
	}
	
	private void restartEffect() {
		// Restarts the configured animation at the current time, then plays the system if one is
		// loaded.
		setAnimation(getPropertyString("animation"), true, currentTime);
		
		if (particleSystem != null)
			particleManager.playSystem(emitterId);
	}
	
	protected void processPropertyChange(Property p, String s) {
		String name = p.getName();
		
		if (name.equals("doFx")) {
			restartEffect();
		}
		else if (name.equals("emitter")) {
			// The previous system is closed before a new one opens, so the entity holds one
			// emitter at a time.
			particleManager.closeSystem(emitterId);
			loadEmitter();
		}
		
		super.processPropertyChange(p, s);
	}
	
	private void loadEmitter() {
		emitterId = particleManager.openSystem(getPropertyString("emitter"));
    	particleSystem = particleManager.getSystem(emitterId);
    	
    	if (getSkin() != null) {
	    	getSkin().attachTo(this, "c_particle", particleSystem);
	    	ContactPoint contact = getSkin().getContactPoint("c_particle");
	    	
	    	if (contact != null) contact.enableLocationComputing(true);
	    	
	    	updateEmitterPlacement();
    	}
	}
	
	void processCorePropertyChange(Property p, String s) {
		// Moving or turning the statue moves the emitter with it.
		if (p.getName().equals("rotation")) updateEmitterPlacement();
		else if (p.getName().equals("position")) updateEmitterPlacement();
		
		super.processCorePropertyChange(p, s);
	}
	
	private void updateEmitterPlacement() {
		if (particleSystem != null) {			
			getPosition(position);
			getRotation(rotation);
			
			if (getSkin() != null) {
				ContactPoint contact = getSkin().getContactPoint("c_particle");
				if (contact != null) {
					// Computes the skin's contact points for the current pose, so the emitter uses
					// the world pose of "c_particle" instead of the entity origin.
					getSkin().computeContactPoints(currentTime, position, rotation, false, false);
					contact.getWorldPos(position);
					contact.getWorldRot(rotation);
				}
			}
			
			particleSystem.setAbsolutePosition(position, getCellID());
			// Adds 90 to the first rotation angle only after the position is set, so the placement
			// is unaffected.
			rotation[0] += 90.0f;
			particleSystem.setRotation(rotation);
		}
	}
	
	public final void destroyed() {	
		// particleManager is null if initialize never ran.
		if (particleManager != null)
			particleManager.closeSystem(emitterId);
		particleManager = null;
		particleSystem = null;

		super.destroyed();
	}

}
