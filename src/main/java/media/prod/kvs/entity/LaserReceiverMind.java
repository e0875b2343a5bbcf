package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.LocaleCore;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.util.DebugLog;
import muse.util.character.ContactPoint;
import muse.util.character.Skin;

/**
 * The <code>LaserReceiverMind</code> class manages the laser receiver
 * object at the end of the laser.  The LaserMind class manages
 * functionality for the laser in between; changes of the receiver's
 * active state are passed on to its twin laser.
 */
public class LaserReceiverMind extends muse.entity.ObjectMind implements KVSTrap {
	//temporary hook for connecting underwear to laser receiver
	private ContactPoint contactPoint = null;

	public void initPropertyInfo() {
		super.initPropertyInfo();

		try {
			// "active" starts true. Every change is forwarded to the twin laser in
			// processPropertyChange.
			addPropertyInfo(new PropertyInfo("active", true), 1, 1, 0);
			
			// Set default skin to standard variant
			PropertyInfo skinInfo = getPropertyInfo("skin");
			skinInfo.setDefault("hs_trap_laser_01");
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property set for " + getClass().getName(), ipve);
		}
	}

	protected void processPropertyChange(Property prop, String oldValue) {
		super.processPropertyChange(prop, oldValue);
    	String propName = prop.getName();
		
   		// The receiver drives its laser: true asks the laser to re-arm, which succeeds only with
   		// nothing attached to it, and false always disarms it.
   		if (propName.equals("active")) {
			if (prop.getBoolean(this)) {
				((LaserMind)findTwinLaser().getMind()).setTwinState(true);
			} else {
				((LaserMind)findTwinLaser().getMind()).setTwinState(false);
			}
		}
	}

	private Entity findTwinLaser() {
		String id = getEntityName();
		// The two-character suffix pairs the receiver with its laser. For example,
		// "hs_trap_laserrx07" pairs with "hs_trap_laser07".
		String number = id.substring(id.length() - 2, id.length());
		return ((LocaleCore)theLocale).getEntityByName(
				"hs_trap_laser" + number);
	}

	public void skinBound(Skin skin) {
		super.skinBound(skin);
		if (skin != null && theLocale != null) {
			contactPoint = skin.getContactPoint("c_hand");
		}
	}

	public void initialize() {
		super.initialize();
		getProperty("active").setCallback(this);
		if (theLocale != null) {
			// The receiver listens for type 12 events; handleWorldEvent reacts only when paramB is
			// this entity.
			theLocale.registerForEvent(this, 12, 0);
		}
	}

	public String getBaseEntityName() {
		return "hs_trap_laserrx";
	}

    public synchronized void handleWorldEvent(WorldEvent we) {
		super.handleWorldEvent(we);
		if (we.paramB == getEntityID()) {
			switch (we.getType()) {
			case 12:
			{
				handleHitEvent(we);
			} break;
			}
		} 
	}

	protected void handleHitEvent(WorldEvent we) {
		// Only underwear hits matter here, and "active" is not checked first. Every underwear hit
		// sends the event, clears "active" (which also disarms the twin laser) and attaches
		// underwear again.
		if (we.subType == KVSEntityConstants.WEAPONTYPE_UNDERWEAR) {
			sendReceiverEvent(we.producerEID);	
			setProperty("active", false);
			setProperty("broadcastSelf", 500);
			attachUnderwearToReceiver();
		}
	}

	/** Attach a piece of underwear to the laser receiver. */
	private void attachUnderwearToReceiver() {
		Entity underwear = findReceiverUnderwear();
		if (underwear != null) {
			underwear.setProperty(this, (byte) 3, "hidden", null, 0, false, 0);
			if (contactPoint != null) {
				contactPoint.attachObject(this, underwear, underwear.getSkin().getContactPoint("c_hand"));
			}
		}
	}

	private Entity findReceiverUnderwear() {
		// rely on dummy# naming convention to pair receiver and underwear
		String id = getEntityName();
		String number = id.substring(id.length() - 2, id.length());
		// The receiver's underwear uses the "C" infix, where the laser's uses "B". For example,
		// suffix 07 gives base name + "C07".
		return ((LocaleCore)theLocale).getEntityByName(
				DummyUnderwearMind.getStaticBaseName() + "C" + number);
	}

	protected final void sendReceiverEvent(int producerEID) {
		Entity producer = localeCore.getEntity(producerEID);
		WorldEvent we = localeCore.getEmptyWorldEvent(25, 2);
		we.producerEID = producerEID;
		we.paramA = getEntityID();
		we.paramB = 0;
		we.paramG = getEntityName();
		we.paramH = producer.getEntityName();
		localeCore.disperseWorldEvent(we);
	}

	/** Returns int reward for triggering trap. */
	public int triggeredPoints() {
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
}
