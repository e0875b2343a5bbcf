/*
 * Laser trap mind that listens for type 12 hit events aimed at its own entity ID. An underwear hit
 * on an active laser sends a type 25 event, disarms the laser and hangs a paired dummy underwear
 * on its hand contact point. Other hits, except pills, set "triggered" while the laser is active.
 * The paired receiver arms and disarms it through setTwinState. Pairing with the receiver and the
 * underwear relies on the last two characters of entity names.
 */
package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.LaserGridMind;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;

/**
 * The <code>LaserMind</code> class manages
 * functionality for the laser trap.  It can be hit with various
 * objects, both with damage events and underwear events.
 */
public class LaserMind extends LaserGridMind implements KVSTrap {
	//temporary hook for connecting underwear to laser
	private ContactPoint contactPoint = null;

	/**
	 * contactPoint is only set when both a skin and a locale are present. If it stays null,
	 * attachUnderwear logs a warning instead of attaching.
	 */
	public void skinBound(Skin skin) {
		super.skinBound(skin);
		if (skin != null && theLocale != null) {
			contactPoint = skin.getContactPoint("c_hand");
		}
	}

	public void initialize() {
		super.initialize();
		// The callback makes "active" changes reach processPropertyChange. Registering for type 12
		// makes hit events reach handleWorldEvent.
		getProperty("active").setCallback(this);
		if (theLocale != null) {
			theLocale.registerForEvent(this, 12, 0);
		}
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();

		try {
			// "triggered" starts false and becomes true on a non-underwear, non-pill hit against
			// an active laser.
			addPropertyInfo(new PropertyInfo("triggered", false), 1, 1, 0);
			
			// Set default skin to standard variant
			PropertyInfo skinInfo = getPropertyInfo("skin");
			skinInfo.setDefault("hs_trap_laser_01");
			// Set default texture to standard laser texture
			PropertyInfo texPropInfo = getPropertyInfo("texture");
			texPropInfo.setDefault("effects/laser.jpg");
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property set for " + getClass().getName(), ipve);
		}
	}

	public String getBaseEntityName() {
		return "hs_trap_laser";
	}


	// ------------------------------------------------------------
	// KVSTrap interface methods
	// ------------------------------------------------------------

	/** Returns int reward for triggering trap. */
	public int triggeredPoints() {
		// A negative reward: triggering costs 400, while deactivating pays 300.
		return -400;
	}
	
	/** Returns int reward for deactivating trap. */
	public int deactivatePoints() {
		return 300;
	}

	/** Returns whether the trap is currently activated(armed). */
	public boolean isActivated() {
		return getPropertyBool("active");
	}

    public synchronized void handleWorldEvent(WorldEvent we) {
		super.handleWorldEvent(we);
		// Super sees every event, but only events whose paramB equals this laser's ID are acted on
		// here.
		if (we.paramB == getEntityID()) {
			switch (we.getType()) {
			case 12:
			{
				// Underwear is checked before "active". handleUnderwearHit applies the active test
				// itself, so underwear hitting an inactive laser does nothing.
				if (we.subType == KVSEntityConstants.WEAPONTYPE_UNDERWEAR) {
					handleUnderwearHit(we);
				} else if (getPropertyBool("active")) { 
					if (we.subType == KVSEntityConstants.WEAPONTYPE_SLINGSHOT_BLUEPILL
					|| we.subType == KVSEntityConstants.WEAPONTYPE_SLINGSHOT_BROWNPILL) {
						// pill hits do not trigger the laser
					} else {
						// Any other subtype against an active laser sets "triggered". Hits on an
						// inactive laser are ignored.
						setProperty("triggered", true);
					}
				}
			} break;
			}
		} 
	}

	protected void handleUnderwearHit(WorldEvent we) {
		if (we.subType == KVSEntityConstants.WEAPONTYPE_UNDERWEAR 
		&& getPropertyBool("active")) {
			// The twin event goes out before "active" is cleared. Then broadcastSelf is set to 500
			// and the underwear is attached.
			sendTwinEvent(we.producerEID);	
			setProperty("active", false);
			setProperty("broadcastSelf", 500);
			attachUnderwear();
		}
	}
	
	protected void processPropertyChange(Property prop, String oldValue) {
		super.processPropertyChange(prop, oldValue);
    	String propName = prop.getName();
		
   		if (propName.equals("active") && prop.getBoolean(this)) {
			// Only a change to true resets broadcastSelf to -1. Turning inactive leaves it as
			// handleUnderwearHit set it.
			setProperty("broadcastSelf", -1); 
   		}
	}

	private void attachUnderwear() {
		Entity underwear = findUnderwear();
		if (underwear != null) {
			// The underwear's "hidden" property is set before it is attached at its own "c_hand"
			// point to this laser's contact point.
			underwear.setProperty(underwear, (byte) 3, "hidden", null, 0, false, 0);
			if (contactPoint != null) {
				contactPoint.attachObject(this, underwear, underwear.getSkin().getContactPoint("c_hand"));
			} else {
				Log.logWarningException("LaserMind - Unable to find contact point on skin." 
						+ " You will not see underwear on the laser.", new Throwable());
			}
		} else {
			Log.logWarningException("LaserMind - Unable to find suitable underwear."
					+ " You will not see underwear on the laser.", new Throwable());
		}
	}

	private Entity findUnderwear() {
		// rely on dummy# naming convention to pair laser and underwear
		String id = getEntityName();
		// Example: the name "hs_trap_laser07" gives "07", so the lookup is the dummy underwear
		// base name plus "B07". Names must be at least two characters long.
		String number = id.substring(id.length() - 2, id.length());
		return localeCore.getEntityByName(
				DummyUnderwearMind.getStaticBaseName() + "B" + number);
	}

	public void setTwinState(boolean active) {
		if (active) {
			// Re-arming only happens when nothing is attached to the hand contact point, so a
			// laser holding underwear stays off. Passing false always disarms.
			if (contactPoint == null || contactPoint.attachedObject == null) {
				setProperty("active", true);
			}
		} else {
			setProperty("active", false);
		}
	}
	
	protected final void sendTwinEvent(int producerEID) {
		Entity producer = localeCore.getEntity(producerEID);
		// A type 25, subtype 2 event: paramA and paramG identify this laser, paramH names the
		// producer, and paramB is 0.
		WorldEvent we = localeCore.getEmptyWorldEvent(25, 2);
		we.producerEID = producerEID;
		we.paramA = getEntityID();
		we.paramB = 0;
		we.paramG = getEntityName();
		we.paramH = producer.getEntityName();
		localeCore.disperseWorldEvent(we);
	}
}
