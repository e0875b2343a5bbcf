package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;

/**
 * Mind for a JumpPad.
 *
 */
public final class JumpPadMind extends EntityMind {

	/** Used to store the computed impulse when jumping */
	private float[] impulse = new float[3];

	/**
	 * Initializes the mind and enables sound.
	 *
	 * @param mainLocale - The Locale which contains this Entity.
	 */
	public final void coreInitialize(Locale mainLocale) {
		super.coreInitialize(mainLocale);
		enableSound();
	}

	/**
	 * Sets up the EntityMind for a JumpPad and registers for changes of the
	 * jump direction.
	 */
	public final void initialize() {
		super.initialize();
		getProperty("jumpDirection").setCallback(this);
		// Forcing the callback copies jumpDirection into impulse before any entity can be
		// launched.
		getProperty("jumpDirection").forceCallback();
	}

	/**
	 * Initializes property information.
	 */
	public void initPropertyInfo() {

		super.initPropertyInfo();
		PropertyInfo pi = null;
		try {
			pi = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "ding.wav");
			addPropertyInfo(pi, 1, 1, 0);

			// Default impulse is 600 straight up on y, with nothing on x or z.
			float[] jumpDir = { 0, 600.0f, 0 };
			pi = new PropertyInfo("jumpDirection", jumpDir);
			addPropertyInfo(pi, 1, 258, 0);

			pi = new PropertyInfo("runningBoost", 0, 50000, 0);
			addPropertyInfo(pi, 1, 258, 0);

			pi = new PropertyInfo("jump", 0, Integer.MAX_VALUE, 0);
			addPropertyInfo(pi, 1, 258, 16);

			// Changes default value for the "immobile" property.
			getPropertyInfo("immobile").setDefault(new Boolean(true));

		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
		}
	}

	/**
	 * Launches an entity that collides with the top of the pad while on the
	 * ground. All events are then passed to the superclass.
	 *
	 * @param evt -
	 *            The Event raised by some entity.
	 */
	public void processEntityEvent(Event evt) {
		switch (evt.type) {
			case Event.MOTION:
				MotionEvent me = (MotionEvent) evt;
				// Launches only for event 11 with a non-null entity target and flag 64, and only
				// when that entity's floor height is exactly 0.
				if (me.hasEntityTarget && me.targetEntity != null && me.hasFlag(64) && me.targetEntity.getFloorHeight() == 0) {
					// Jump only if target is on the ground
					launchEntity(me.targetEntity);
				}
				break;
		}
		// Every event, including type 11, still reaches the superclass.
		super.processEntityEvent(evt);
	}

	/**
	 * Starts the jump animation of the entity and applies the impulse to it,
	 * adding the running boost to the z axis if the entity is not walking.
	 * 
	 */
	private final void launchEntity(Entity movableEntity) {
		movableEntity.setAnimation("JUMP", false, theLocale.getWorldTime());
		// Puts entity id into property for remote clients to process the event.
		setProperty("jump", movableEntity.getEntityID());

		// Walking entities get the configured jumpDirection unchanged.
		if (movableEntity.isWalking()) {
			// movableEntity is walking

			// impulse = direction
			((LocaleMind)theLocale).applyForce(movableEntity, impulse, (byte) 20);
			DebugLog
					.debugPrint("JumpPadMind - Walking entity " + this.getEntityName() + " is applying an impulse force of: " + impulse[0] + " " + impulse[1] + " " + impulse[2] + " to " + movableEntity.getEntityName());

		} else {
			// movableEntity is running

			// add a variable component to z axis if necessary (getPropertyInt(...) > 0)
			int varComponent = getPropertyInt("runningBoost");
			if (varComponent > 0) {
				// impulse is the shared copy of jumpDirection. The boost is added to z only for
				// this launch and removed afterwards, so later launches start from the configured
				// vector. Example: (0,600,0) with runningBoost 200 is applied as (0,600,200) and
				// then goes back to (0,600,0).
				final float oldZ = impulse[2];
				impulse[2] += varComponent;

				// apply variable force
				((LocaleMind)theLocale).applyForce(movableEntity, impulse, (byte) 20);
				DebugLog.debugPrint("JumpPadMind - Running entity " + this.getEntityName() + " is applying an impulse force of: " + impulse[0] + " " + impulse[1] + " " + impulse[2]
						+ " to " + movableEntity.getEntityName());

				impulse[2] = oldZ; // restore direction vector
			} else {
				// apply force with no boost

				((LocaleMind)theLocale).applyForce(movableEntity, impulse, (byte) 20);
				DebugLog.debugPrint("JumpPadMind - Running entity with no boost " + this.getEntityName() + " is applying an impulse force of: " + impulse[0] + " " + impulse[1]
						+ " " + impulse[2] + " to " + movableEntity.getEntityName());
			}
		}
	}

	/**
	 * Processes a property change.
	 *
	 * @param prop -
	 *            The property being changed.
	 * @param reason -
	 *            Reason for the change.
	 */
	protected void processPropertyChange(Property prop, String reason) {
		if (prop.getName().equals("jumpDirection")) {
			// Copies the new direction into the existing impulse array rather than replacing it.
			prop.getFloatArray(this, impulse);
		}
		super.processPropertyChange(prop, reason);
	}
}
