/*
 * Controls a thrown skull weapon's visibility through its free and hidden properties. initialize
 * hides it when the parent entity id is 4 and makes this mind the callback of the free property.
 * When free turns false, processPropertyChange records the game time and sets an 8-unit bounding
 * box. Each update then hides the skull and sets free back to true once more than HIDE_DELAY has
 * passed since that time. Auto-pickup also sets free to true.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.Property;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.character.Skin;

public class ZombieSkullWeaponMind extends ThrowingWeaponMind {
	private static final long	HIDE_DELAY	= 30000;
	/**
	 * Game time at which free last turned false; -1 until then, and update acts only while it is
	 * positive.
	 */
	private long				lastFreeTime;
	
	private static final int[]	BOUNDING_BOX_SIZE =	{ 8, 8, 8 };
	
	public ZombieSkullWeaponMind() {
		lastFreeTime = -1;
	}
	
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
	}
	
	/**
	 * A new skin has been bound to this entity Mind
	 */
	public void skinBound(Skin skin) {
		super.skinBound(skin);
		Object contactPoint = null;
		
		if (skin != null && theLocale != null) {
			Log.logInfo("ZombieSkullWeaponMind - CONTACT POINT DETECTED");
			// Get the Contact Point we want to attach to
			skin.getContactPoint("c_bottom");
		}
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			// If one default is rejected, the defaults after it are skipped and only a warning is
			// logged.
			getPropertyInfo("skin").setDefault("ct_wpn_head_01");
			getPropertyInfo("icon").setDefault("hud/cemetery/ct_wpn_launcher.png");
			getPropertyInfo("inventoriable").setDefault(new Boolean(true));
			getPropertyInfo("initialAmmo").setDefault(new Integer(2));
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + getClass().getName(), e);
		}
	}

	/**
	 * Returns the name by which instances of the Body associated with this Mind will be referred to.
	 */
	public String getBaseEntityName() {
		return "hs_wpn_zombiegun_skull";
	}

	/**
	 * Marks the weapon as free.
	 */
	protected void onAutopickup() {
		super.onAutopickup();
		setProperty("free", true);
	}
	
	public void initialize() {
		super.initialize();
		
		if(getParentEID() == 4) {
			setProperty("hidden", true);
		}
		
		getProperty("free").setCallback(this);
	}
	
	public void update(long currentTime) {
		super.update(currentTime);
		
		// Example: a stamp of 5000 and a currentTime of 35001 give 30001 > 30000, so the skull
		// hides; the hidden check then stops this from repeating, because setting free again
		// leaves the stamp as it is.
		if(((currentTime - lastFreeTime) > HIDE_DELAY) && !getPropertyBool("hidden") && (lastFreeTime > 0)) {
			setProperty("hidden", true);
			setProperty("free", true);
		}
	}
	
	protected void processPropertyChange(Property property, String newValue) {
		super.processPropertyChange(property, newValue);
		
		// Only a change to false restarts the hide timer.
		if(property.getName().equals("free") && !getPropertyBool("free")) {
			lastFreeTime = TimeKeeper.getGameTime();
			setProperty(this, (byte) 4, "boundingBox", 3, BOUNDING_BOX_SIZE, null);
		}
	}
}
