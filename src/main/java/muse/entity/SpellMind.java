package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;
import muse.entity.event.MessageEvent;
import muse.server.CombatManager;
import muse.util.DebugLog;

/**
 * Base mind for spell entities. It tracks the holding entity, whether the spell is active and when
 * it started. update finishes an active spell once its duration has passed.
 */
public abstract class SpellMind extends EntityMind {

	protected Entity holder;

	/**
	 * To check for spell combat.
	 */
	protected CombatManager serverCombatManager;

	/**
	 * Indicates entity's sub type.
	 */
	protected short subType;

	/**
	 * Indicates the total time allowed for the spell.
	 */
	protected long spellDuration;

	/**
	 * Indicates the spell's type.
	 */
	protected byte spellAreaOfEffect;
	public static final byte SELF = 0;
	public static final byte SINGLE = 1;
	public static final byte MULTI = 2;
	public static final byte AREA = 3;

	/**
	 * Indicates the time for spell cast.
	 */
	protected long spellCastTime;

	/**
	 * Indicates what category of spells the current spell belongs to.
	 */
	protected byte spellCategory;
	public static final byte WARP = 0;
	public static final byte SENSES = 1;

	/**
	 * Indicates the range for the spell.
	 */
	protected float spellRange;

	protected boolean requiresTarget = true;

	/**
	 * Indicates whether the spell is active.
	 */
	protected boolean spellIsActive;

	/**
	 * Indicates whether the spell is cancelable.
	 */
	protected boolean isCancelable;

	private Entity lastHolder;

	protected long spellCastStartTime;

	private boolean spellReady = false;

	private boolean spellPaused = false;

	private boolean spellLocked = false;

	/**
	 * Custom initialization code, which sets up the spell. This method adds
	 * the spell entity type, enables sound and caches the combat manager.
	 * 
	 * @param _locale
	 *            The Locale that owns the spell.
	 */
	public void coreInitialize(Locale _locale) {
		super.coreInitialize(_locale);
		this.addEntityType(512);
		enableSound();
		// Without a locale the combat manager stays null, so subclasses must check it before use.
		if (_locale != null) {
			serverCombatManager = _locale.getServerCombatManager();
		}
	}

	/**
	 * Initialize spell. This is a part of the virtual function loop, so you
	 * should be sure that subclasses are implemented to call this method before
	 * continuing.
	 */
	public void initialize() {
		super.initialize();
		// refreshHolder casts theLocale to LocaleCore, so a spell must live in a LocaleCore locale
		// or this throws ClassCastException.
		refreshHolder();
	}

	/**
	 * Destroy spell. Used internally to clean up before destruction. Should be
	 * overridden by Spell implementations to clean up data structures and
	 * references.
	 */
	public void destroyed() {
		super.destroyed();
		// Drops every reference to other objects, so a destroyed spell keeps no holder, previous
		// holder or combat manager.
		holder = null;
		lastHolder = null;
		serverCombatManager = null;
	}

	/**
	 * This method defines the custom PropertyInfo objects for instances of this
	 * class. In this case, our Spell uses properties for sounds, the crosshair
	 * and the emitter.
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();
		PropertyInfo p = null;
		try {
			p = new PropertyInfo("spellCastSound", 0, Integer.MAX_VALUE, "");
			addPropertyInfo(p, 1, 1, 0);
			p = new PropertyInfo("spellActiveSound", 0, Integer.MAX_VALUE, "");
			addPropertyInfo(p, 1, 1, 0);
			// hud(.png)
			p = new PropertyInfo("crosshair", 0, Integer.MAX_VALUE,
					"interface/entity/crosshair.png");
			addPropertyInfo(p, 1, 1, 0);
			// emitter
			p = new PropertyInfo("emitter", 0, Integer.MAX_VALUE, "");
			addPropertyInfo(p, 1, 1, 0);
			// spell property
			p = new PropertyInfo("activateSpell", 0, Integer.MAX_VALUE, "f");
			// cancelSpell writes "c" into activateSpell, and nothing in this class sets it back to
			// the default "f".
			addPropertyInfo(p, 1, 1, 16);
			// trigger
			p = new PropertyInfo("trigger", false);
			addPropertyInfo(p, 1, 1, 16);
			// Change defaults for default properties.
			getPropertyInfo("mass").setDefault("15");
			getPropertyInfo("inventoriable").setDefault(
					new Boolean(true));
		} catch (InvalidPropertyValueException ivpve) {
			DebugLog.warnWithException(
					"Invalid property information specified for entity "
							+ this.getEntityName(), ivpve);
		}
	}

	/**
	 * Instances of the Spell class process parent, message and inventory
	 * events, then pass every event on to the EntityMind.
	 * 
	 * @param e
	 *            the sent event.
	 */
	public void processEntityEvent(Event e) {
		switch (e.type) {
		case Event.CONTROL: {
			ControlEvent ce = (ControlEvent) e;
			switch (ce.primary) {
			case 4: {
				DebugLog.debugPrint("\tSpell entity " + getEntityName()
						+ " was reset.");
				// A reset of the spell or of its parent cancels the spell. That finishes it and
				// also writes "c" to activateSpell.
				cancelSpell();
				break;
			}
			case 5: {
				DebugLog.debugPrint("\tSpell parent was reset for "
						+ getEntityName());
				cancelSpell();
				break;
			}
			case 14: {
				DebugLog.debugPrint("\tSpell parent died event received for "
						+ this.getEntityName());
				// Parent death only finishes the spell, and only if it is cancelable.
				// activateSpell is left unchanged.
				if (isCancelable) {
					finishSpell();
				}
				break;
			}
			default: {
				break;
			}

			}
			break;
		}

		case Event.MESSAGE: {
			MessageEvent me = (MessageEvent) e;
			spellNotification(me.text);
			break;
		}

		case Event.INVENTORY: {
			InventoryEvent ie = (InventoryEvent) e;
			switch (ie.action) {
			case 5: {
				DebugLog.debugPrint(this.getEntityName()
						+ ": I've been picked up by: " + ie.itemEntityId);
				// Pickup and drop both re-read the holder from parentEID, so holder becomes
				// whatever entity that property names now.
				refreshHolder();
				break;
			}
			case 6: {
				DebugLog.debugPrint(this.getEntityName()
						+ ": I've been dropped by: " + ie.itemEntityId);
				refreshHolder();
				break;
			}
			default: {
				break;
			}
			}
			break;
		}

		default: {
			break;
		}

		}

		// Every event still goes to EntityMind, whether or not it was handled above.
		super.processEntityEvent(e);

	}

	/**
	 * Handles a message sent to the spell. A message starting with "t"
	 * activates the spell with the text following its two-character prefix;
	 * any other message finishes the spell.
	 * 
	 * @param message
	 *            The message's text.
	 * 
	 */
	protected void spellNotification(String message) {
		// message must not be null. A message starting with "t" needs at least two characters,
		// because the first two are skipped: "t:fire" activates with "fire". Every other message,
		// including an empty one, finishes the spell.
		if (message.startsWith("t")) {
			activateSpell(message.substring(2, message.length()));
		} else {
			finishSpell();
		}
	}

	
	/**
	 * Records the time point when the spell starts to be active and marks the
	 * spell as active.
	 * 
	 * @param message
	 *            The message's parameter.
	 * 
	 */
	protected void activateSpell(String message) {
		// update compares this start time with its wt argument, so both must come from world time.
		spellCastStartTime = theLocale.getWorldTime();
		spellIsActive = true;
		DebugLog.debugPrint("\tSpellMind: activateSpell() " + message);
	}

	/**
	 * Finishes the spell and sets the activateSpell property to "c".
	 */
	protected void cancelSpell() {
		finishSpell();
		// finishSpell runs first, so spellIsActive is already false when activateSpell changes to
		// "c".
		setProperty("activateSpell", "c");
		DebugLog.debugPrint("\tSpellMind - cancel spell() called");
	}

	/**
	 * Marks the spell as no longer active.
	 */
	protected void finishSpell() {
		spellIsActive = false;
		DebugLog.debugPrint("\tSpellMind: finishSpell() ");
	}

	/**
	 * If the spell is active, checks whether the spell duration has run out
	 * and finishes the spell if so.
	 * 
	 * @param wt
	 *            The current world time.
	 */
	public void update(long wt) {
		super.update(wt);
		if (spellIsActive) {
			// The comparison is strict. With a start of 1000 and a duration of 500, the spell
			// finishes on the first update with wt above 1500, not at 1500.
			if (wt - spellCastStartTime > spellDuration)
				finishSpell();
		}
	}

	/**
	 * Looks up the holding entity from the parentEID property.
	 */
	private final void refreshHolder() {
		holder = ((LocaleCore) theLocale)
				.getEntity(getPropertyInt("parentEID"));
	}

	public void setSpellType(int type) {
		this.addEntityType(type);
	}

	/**
	 * This function is protected so that only child classes of spell can work
	 * with it.
	 */
	protected final void setSubType(short type) {
		subType = type;
	}

	/**
	 * Spells do not use nicknames, so this method does nothing.
	 */
	protected final void enableNickname(boolean enable) {
	}

	protected final short getSubType() {
		return subType;
	}
}
