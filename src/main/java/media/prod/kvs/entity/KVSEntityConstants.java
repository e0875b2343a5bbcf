package media.prod.kvs.entity;

/**
 * The <code>KVSEntityConstants</code> class defines all of the
 * constants that are used for KVS3D entities.  These constants are
 * used to identify weapons, ammo, damage, etc.  Notable groups of
 * constants are:
 * <ul>
 * <li>slot indexes -- used to identify inventory and weapon slots
 * <li>weapon types -- weapFireX events
 * <li>ammo types
 * </ul>
 */
public class KVSEntityConstants {
	// ------------------------------------------------------------
	// Slot constants (inventory + weapons)
	// ------------------------------------------------------------

	private final static short bluePillSlot = 15;
	/**
	 * Each slot value also serves as the weapon subtype, the ammo type and the ammo class for its
	 * item, so renumbering a slot changes all three at once. Brown pill (16) and blue pill (15)
	 * are the two slingshot ammos; LaserMind lets hits with either subtype pass without setting
	 * "triggered".
	 */
	private final static short brownPillSlot = 16;
	/**
	 * LaserMind and LaserReceiverMind treat only this subtype as a disarming hit. Hits are told
	 * apart purely by equality on these numbers, so no two slots may share a value.
	 */
	private final static short underwearSlot = 17;
	private final static short baseballSlot = 18;
	/**
	 * The slots run from 15 to 27 with no gaps or repeats. A new slot should take an unused number
	 * so that an equality check on a subtype still picks out exactly one item.
	 */
	private final static short chemPelletSlot = 19;
	private final static short chemGrenadeSlot = 20;
	private final static short chemLauncherSlot = 21;
	private final static short chemRifleSlot = 22;
	private final static short chemVialSlot = 23;
	private final static short zombieGutsSlot = 24;
	private final static short zombieFleshSlot = 25;
	private final static short zombieSkullSlot = 26;
	/**
	 * The DAMAGE_ constants below are written as literals that happen to equal these slot numbers
	 * (underwear 17, baseball 18). They are not read from these fields, so renumbering a slot
	 * leaves its damage unchanged.
	 */
	private final static short ectoplasmSlot = 27;
	
	// ------------------------------------------------------------
	// Weapon types
	// ------------------------------------------------------------

	/** weapFireX.subType value for shooting underwear. */
	public final static short WEAPONTYPE_UNDERWEAR = underwearSlot;
	/** weapFireX.subType value for shooting baseball. */
	public final static short WEAPONTYPE_BASEBALL = baseballSlot;
	/** weapFireX.subType value for using slingshot with blue pill. */
	public final static short WEAPONTYPE_SLINGSHOT_BLUEPILL = bluePillSlot;
	/** weapFireX.subType value for using slingshot with brown pill. */
	public final static short WEAPONTYPE_SLINGSHOT_BROWNPILL = brownPillSlot;
	/** weapFireX.subType value for shooting a chemical pellet. */
	public final static short WEAPONTYPE_CHEM_PELLET = chemPelletSlot;
	/** weapFireX.subType value for shooting a chemical grenade. */
	public final static short WEAPONTYPE_CHEM_GRENADE = chemGrenadeSlot;
	/** weapFireX.subType value for shooting a chemical launcher. */
	public final static short WEAPONTYPE_CHEM_LAUNCHER = chemLauncherSlot;
	/** weapFireX.subType value for shooting a chemical rifle. */
	public final static short WEAPONTYPE_CHEM_RIFLE = chemRifleSlot;
	/** weapFireX.subType value for a chemical vial. */
	public final static short WEAPONTYPE_CHEM_VIAL = chemVialSlot;
	/** weapFireX.subType value zombie guts slime attack */
	public final static short WEAPONTYPE_ZOMBIE_GUTS = zombieGutsSlot;
	/** weapFireX.subType value zombie flesh grenade attack */
	public final static short WEAPONTYPE_ZOMBIE_FLESH = zombieFleshSlot;
	/** weapFireX.subType value zombie skull fireball attack */
	public final static short WEAPONTYPE_ZOMBIE_SKULL = zombieSkullSlot;
	/** weapFireX.subType value ectoplasm attack */
	public final static short WEAPONTYPE_ECTOPLASM = ectoplasmSlot;

	// ------------------------------------------------------------
	// Ammo Types
	// ------------------------------------------------------------

	/** AmmoType value for blue pills used with slingshot. */
	public final static short AMMOTYPE_BLUE_PILL = bluePillSlot;
	/** AmmoType value for brown pills used with slingshot. */
	public final static short AMMOTYPE_BROWN_PILL = brownPillSlot;
	/** AmmoType value for underwear. */
	public final static short AMMOTYPE_UNDERWEAR = underwearSlot;
	/** AmmoType value for baseballs. */
	public final static short AMMOTYPE_BASEBALL = baseballSlot;
	/** AmmoType value for pellets used with chemical pellet gun. */
	public final static short AMMOTYPE_CHEM_PELLET = chemPelletSlot;
	/** AmmoType value for grenades used with chemical grenade. */
	public final static short AMMOTYPE_CHEM_GRENADE = chemGrenadeSlot;
	/** AmmmoType value for rockets fired from the chemical launcher. */
	public final static short AMMOTYPE_CHEM_LAUNCHER = chemLauncherSlot;
	/** AmmmoType value for energy clips used in the chemical rifle. */
	public final static short AMMOTYPE_CHEM_RIFLE = chemRifleSlot;
	/** AmmmoType for the chemical vial. */
	public final static short AMMOTYPE_CHEM_VIAL = chemVialSlot;
	/** AmmmoType for the zombie guts slime */
	public final static short AMMOTYPE_ZOMBIE_GUTS = zombieGutsSlot;
	/** AmmmoType for the zombie flesh grenade */
	public final static short AMMOTYPE_ZOMBIE_FLESH = zombieFleshSlot;
	/** AmmmoType for the zombie skull fireball */
	public final static short AMMOTYPE_ZOMBIE_SKULL = zombieSkullSlot;
	/** AmmmoType for the ectoplasm attack. */
	public final static short AMMOTYPE_ECTOPLASM = ectoplasmSlot;

	// ------------------------------------------------------------
    // AmmoClass values
    // ------------------------------------------------------------

    /** AmmoClass for blue pills. */
    public final static short AMMOCLASS_BLUE_PILL = bluePillSlot;
    /** AmmoClass for brown pills. */
    public final static short AMMOCLASS_BROWN_PILL = brownPillSlot;
    /** AmmoClass for underwear. */
    public final static short AMMOCLASS_UNDERWEAR = underwearSlot;
    /** AmmoClass for baseballs. */
    public final static short AMMOCLASS_BASEBALL = baseballSlot;
    /** AmmoClass for pellets. */
    public final static short AMMOCLASS_CHEM_PELLET = chemPelletSlot;
    /** AmmoClass for grenades. */
    public final static short AMMOCLASS_CHEM_GRENADE = chemGrenadeSlot;
	/** AmmoClass for the chemical launcher rockets. */
    public final static short AMMOCLASS_CHEM_LAUNCHER = chemLauncherSlot;
	/** AmmoClass for the chemical rifle energy clips. */
    public final static short AMMOCLASS_CHEM_RIFLE = chemRifleSlot;
	/** AmmmoClass for the chemical vial. */
    public final static short AMMOCLASS_CHEM_VIAL = chemVialSlot;
	/** AmmoClass for the zombie guts slime */
	public final static short AMMOCLASS_ZOMBIE_GUTS = zombieGutsSlot;
	/** AmmoClass for the zombie flesh grenade */
	public final static short AMMOCLASS_ZOMBIE_FLESH = zombieFleshSlot;
	/** AmmoClass for the zombie skull fireball */
	public final static short AMMOCLASS_ZOMBIE_SKULL = zombieSkullSlot;
	/** AmmoClass for the ectoplasm attack. */
	public final static short AMMOCLASS_ECTOPLASM = ectoplasmSlot;
    
	// ------------------------------------------------------------
	// Weapon damage values
	// ------------------------------------------------------------

	/** Underwear weapon damage */
	public final static int DAMAGE_UNDERWEAR = 17;
	/** Blue pill slingshot damage */
	public final static int DAMAGE_BLUEPILL = 15;
	/** Brown pill slingshot damage */
	public final static int DAMAGE_BROWNPILL = 16;
	/** Baseball weapon damage */
	public final static int DAMAGE_BASEBALL = 18;
	/** Chemical pellet repeating gun */
	public final static int DAMAGE_CHEM_PELLET = 19;
	/** Chemical grenade */
	public final static int DAMAGE_CHEM_GRENADE = 20;
	/** Chemical launcher shot */
	public final static int DAMAGE_CHEM_LAUNCHER = 21;
	/** Chemical rifle blast */
	public final static int DAMAGE_CHEM_RIFLE = 22;
	/** Chemical vial shot */
	public final static int DAMAGE_CHEM_VIAL = 23;
	/** Zombie guts slime attack */
	public final static int DAMAGE_ZOMBIE_GUTS = 24;
	/** Zombie flesh grenade attack */
	public final static int DAMAGE_ZOMBIE_FLESH = 25;
	/** Zombie skull fireball attack */
	public final static int DAMAGE_ZOMBIE_SKULL = 26;
	/** Ectoplasm attack */
	public final static int DAMAGE_ECTOPLASM = 27;
	
	/**
	 * Every member is a static constant, and the private constructor keeps the class from being
	 * instantiated.
	 */
	private KVSEntityConstants() {}
}
