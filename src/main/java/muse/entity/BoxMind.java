package muse.entity;

import muse.server.CombatManager;
import muse.util.DebugLog;

/**
 * A breakable box that drops its inventory when broken and then respawns
 * or hides.
 */
public class BoxMind extends EntityMind {

	// ========================================
	// PRIVATE
	// ========================================
	private CombatManager combatManager;

	/**
	 * Initialize the box and enable its sound.
	 * @param locale a reference to the locale for this box.
	 */
	@Override
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		enableSound();
	}

	public void destroyed() {
		super.destroyed();
		combatManager = null;
	}

	/**
	 * Initialize property info.
	 */
	@Override
	public void initPropertyInfo() {
		super.initPropertyInfo();

		PropertyInfo pi;

		final String MIN_RESPAWN_DELAY = "minRespawnDelay";
		final String MAX_RESPAWN_DELAY = "maxRespawnDelay";

		final String RS_LOCATION = "rs_location";
		final String RS_RESPAWN_POSITION = "rs_respawn_pos";

		final String SOUND_NAME = "soundname";

		// "minRespawnDelay" and "maxRespawnDelay" both default to 10.
		try {
			pi = new PropertyInfo("focusInfo", "");
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo("enableRespawn", true);
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo("hideDelay", 0, Integer.MAX_VALUE, 0);
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo(MIN_RESPAWN_DELAY, 0, Integer.MAX_VALUE,
			                      10);
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo(MAX_RESPAWN_DELAY, 0, Integer.MAX_VALUE,
			                      10);
			addPropertyInfo(pi, 1, 1, 0);

			String[] popTypes = { "RS_CURRENT", "RS_ENTRY_POS", "RS_RESPAWN_POS" };

			pi = new PropertyInfo(RS_LOCATION, popTypes,
					"RS_CURRENT");
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo(RS_RESPAWN_POSITION, 0, Integer.MAX_VALUE,
					"0|0|0|UniVolume");
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo("numberDebris", 0, Integer.MAX_VALUE,
			                      5);
			addPropertyInfo(pi, 1, 1, 0);

			pi = new PropertyInfo("baseDebrisSkin", 0, Integer.MAX_VALUE,
			                      "wood_piece");
			addPropertyInfo(pi, 1, 1, 0);

			// Give these box specific defaults.
			pi = getPropertyInfo("skin");
			pi.setDefault("box_wood");

			pi = getPropertyInfo("damageable");
			pi.setDefault(new Boolean(true));

			pi = new PropertyInfo(SOUND_NAME, 0, Integer.MAX_VALUE,
			                      "");
			addPropertyInfo(pi, 1, 1, 0);

		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information "
					+ "specified for entity " + getEntityName(), e);
		}

	}

	/**
	 * Looks up the server combat manager.
	 */
	@Override
	public void initialize() {
		super.initialize();
		combatManager = theLocale.getServerCombatManager();
	}

	/**
	 * Drops all inventory items, then respawns or hides the box.
	 */
	private final void emptyBox() {

		// Acts only while getCondition() is 0.
		if (this.getCondition() == 0) {
			DebugLog.debugPrint("\tBox - This box contains "
					+ this.getInventoryCount() + " items.");

			// Always drops index 0. The loop ends only when each drop removes that item from this
			// inventory and the count reaches 0.
			while (getInventoryCount() > 0) {

				( (LocaleMind) theLocale).dropInventoryItem(this,
				                                            this.getInventoryItem(0).getEntityID(),
				                                            1);

			}

			// With respawn enabled the box respawns. Otherwise it is hidden through the "hidden"
			// property.
			if (getPropertyBool("enableRespawn")) {
				localeCore.respawnEntity(this);
			} else {
				setProperty((Entity) theLocale, (byte) 3,
				            "hidden", null, 0, true, 0f);
			}
		}
	}

	@Override
	protected void reset() {
		super.reset();

		// Clears "hidden" on reset, so a box hidden because respawn is disabled shows again.
		if (!getPropertyBool("enableRespawn")) {
			setProperty((Entity) theLocale,
					(byte) 3, "hidden", null, 0,
					false, 0f);
		}
	}

	/**
	 * When damaged, call this to check if broken and respond accordingly
	 */
	@Override
	protected void damaged() {
		this.broken();
	}

	@Override
	protected void broken() {
		// If this thing is toast make sure to empty it
		if (this.getCondition() == 0) {
			// Same threshold as the body: below 90% of maxHealth, e.g. health 89 of 100. The float
			// cast avoids integer division.
			if ( ((float) getHealth() / getPropertyInt("maxHealth")) < 0.9f) {

				this.emptyBox();

				super.broken();
			}
		}
	}

}
