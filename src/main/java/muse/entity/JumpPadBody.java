package muse.entity;

/**
 * Body for a JumpPad.
 * 
 */
public final class JumpPadBody extends EntityBody {

	/** soundname prop */
	protected int soundbind = -7;

	/**
	 * Set up the EntityBody initially
	 */
	public final void initialize() {
		super.initialize();
		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();
		getProperty("jump").setCallback(this);
	}

	/**
	 * Process property changes.
	 * 
	 * @param prop -
	 *            The property being changed.
	 * @param reason -
	 *            Reason for the change.
	 */
	protected void processPropertyChange(Property prop, String reason) {
		String propName = prop.getName();

		// Any property whose name starts with "soundname" rebinds. The old bind is removed first,
		// so binds do not pile up.
		if (propName.startsWith("soundname")) {
			removeSound(soundbind);
			soundbind = addSound(prop.getString(this).trim());

		} else if (propName.equals("jump")) {
			// "jump" carries the launched entity's id from the mind, so the animation and sound
			// are replayed on this side.
			Entity ent = this.localeCore.getEntity(prop.getInt(this));
			if (ent != null) {
				ent.setAnimation("JUMP", false, theLocale.getWorldTime());
				theLocale.playSound(soundbind);
			}
		}
		super.processPropertyChange(prop, reason);
	}
}
