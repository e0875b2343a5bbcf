package muse.entity;

/**
 * Body of an entity that owns a particle system. ParticleSystem calls emitterNowAvailable once
 * its emitter can be used again.
 */
public abstract class ParticleBody extends EntityBody {

	public void emitterNowAvailable() {
	}
}
