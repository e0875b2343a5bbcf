package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.renderer.ParticleManager;
import muse.util.Color2;
import muse.util.particle.ParticleSystem;

/**
 * On motion events aimed at an entity of collision type 2, plays an animation, emitter and sound,
 * and scales that entity's velocity.
 */
public final class BumperBody extends AnimatedBody {

	/**
	 * -7 marks that no sound or emitter exists yet. updateEmitterPosition returns early while
	 * emitterId is negative.
	 */
	private int soundId = -7;

	private static Color2 pulseColor2 = new Color2(0.7f, 1.0f, 0.7f, 1.0f);
	private float[] position = new float[3];
	private float[] rotation = new float[3];
	private Entity pulseTarget;

	private ParticleManager particleManager;

	private int emitterId = -7;

	private ParticleSystem emitter;

	/**
	 * Looks up the particle manager and registers the sound and emitter
	 * callbacks.
	 */
	@Override
	public final void initialize() {
		super.initialize();

		particleManager = ( (LocaleBody) theLocale).getParticleManager();

		(getProperty("soundname")).setCallback(this);
		(getProperty("soundname")).forceCallback();
		(getProperty("emitter")).setCallback(this);
		(getProperty("emitter")).forceCallback();
	}

	/**
	 * Plays the bump animation, emitter and sound, and scales the velocity
	 * of the bumped entity by the configured force.
	 */
	private void applyBump(Entity bumpedEntity) {
		// Make sure we have an animation
		setAnimation(getPropertyString("animation"), true,
		             currentTime);

		// Skipped when there is no emitter. The source size follows the bumper's radius.
		if (emitter != null) {
			emitter.setSourceSize(getRadius());
			updateEmitterPosition();
			particleManager.playSystem(emitterId);
		}
		theLocale.playSound(soundId);

		// Access the motion properties
		PhysicsParams physicsParams = bumpedEntity.getPhysicsParams();
		// Apply appropriate force
		String forceType = getPropertyString("forceType");
		// forceType is matched case-insensitively. Values other than ADDITIVE and ATTENUATION
		// leave the velocity unchanged.
		if (!forceType.equalsIgnoreCase("NONE")) {
			if (forceType.equalsIgnoreCase("ADDITIVE")) {
				float modifier = 1;

				// For additive, bounce is proportional to speed (times factor)
				modifier += (bumpedEntity.getSpeed() * getPropertyFloat("force"));

				physicsParams.fVelocity[0] *= modifier;
				physicsParams.fVelocity[1] *= modifier;
				physicsParams.fVelocity[2] *= modifier;
			} else if (forceType.equalsIgnoreCase("ATTENUATION")) {
				// The velocity is scaled by force directly. Example: 0.5 halves it.
				float modifier = getPropertyFloat("force");
				physicsParams.fVelocity[0] *= modifier;
				physicsParams.fVelocity[1] *= modifier;
				physicsParams.fVelocity[2] *= modifier;
			}
		}
	}

	@Override
	protected void processPropertyChange(Property prop, String oldValue) {
		String name = prop.getName();

		if (name.equals("doFx")) {
			boolean doFx = prop.getBoolean(this);
			// Turning doFx off stops any running pulse and forgets its target.
			if (!doFx && pulseTarget != null) {
				if (theLocale.getUI() != null) {
					theLocale.getUI().getRenderer().removeWave(
							pulseTarget);
				}
				pulseTarget = null;
			}
		} else if (name.equals("soundname")) {
			this.removeSound(soundId);
			String soundName = prop.getString(this).trim();
			soundId = this.addSound(soundName);
		} else if (name.equals("emitter")) {
			// The previous emitter is closed before a new one is opened, so only one is held.
			particleManager.closeSystem(emitterId);
			createEmitter();
		}

		// Super will do the work
		super.processPropertyChange(prop, oldValue);
	}

	private final void updateEmitterPosition() {
		// if something invalid, nevermind
		if (emitterId < 0)
			return;

		// Otherwise just update from our own position
		getPosition(position);
		getRotation(rotation);
		emitter.setAbsolutePosition(position, getCellID());
		emitter.setRotation(rotation);
	}

	private void createEmitter() {
		emitterId = particleManager.openSystem(getPropertyString("emitter"));
		emitter = particleManager.getSystem(emitterId);
	}

	@Override
	public void processEntityEvent(Event event) {
		int eventType = event.type;

		switch (eventType) {
		case Event.MOTION:
			// Motion event.
			MotionEvent motionEvent = (MotionEvent) event;
			// Only when active
			if (getPropertyBool("active")) {
				// Make sure it has a target, and not just heading
				// to a coordinate
				if (motionEvent.hasEntityTarget
						&& motionEvent.targetEntity != null
						&& motionEvent.targetEntity.getCollisionType() == 2) {
					// Apply the magic
					applyBump(motionEvent.targetEntity);
					// The pulse needs a UI. The target is remembered even without one, so that
					// doFx can stop the pulse later.
					if (getPropertyBool("pulsateTarget")) {
						pulseTarget = motionEvent.targetEntity;
						if (theLocale.getUI() != null) {
							theLocale.getUI().getRenderer().addWaveFull(
									pulseTarget,
									0.5f,
									.2f,
									0.5f,// pulse speed
									pulseColor2.red, pulseColor2.green,
									pulseColor2.blue, pulseColor2.alpha);
						}
					} else {
						pulseTarget = null;
					}
				}

			}

			break;
		}
		// Super handles everything else, eventually
		super.processEntityEvent(event);
	}

	@Override
	public final void destroyed() {
		// The emitter is closed while the manager is still referenced, before the fields are
		// cleared.
		if (particleManager != null) {
			particleManager.closeSystem(emitterId);
		}
		particleManager = null;
		emitter = null;
		pulseTarget = null;
		super.destroyed();
	}

}
