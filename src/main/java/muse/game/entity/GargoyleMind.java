/*
 * Declares the gargoyle's soundname and trigger properties and its focus and skin defaults, and
 * enables sound after core initialization. A trigger request just sets trigger to true.
 * GargoyleBody receives that as a property change and starts a talk.
 */
package muse.game.entity;

import muse.entity.AnimatedMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

/**
 * GargoyleMind type entity.
 * 
 */
public final class GargoyleMind extends AnimatedMind {

	/**
	 * Enables sound for this entity.
	 */
	public final void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		this.enableSound();
	}

	/**
	 * Init default properties for this entity.
	 */
	public void initPropertyInfo() {

		super.initPropertyInfo();

		PropertyInfo propertyInfo = null;

		try {

			propertyInfo = new PropertyInfo("soundname", 0, Integer.MAX_VALUE,
					"");
			addPropertyInfo(propertyInfo, 1,
					1, 0);

			propertyInfo = new PropertyInfo("trigger", false);
			// trigger is the only property in this block registered with 0x10 as its last
			// argument.
			addPropertyInfo(propertyInfo, 1,
					1, 0x10);

			propertyInfo = getPropertyInfo("focusInfo");
			propertyInfo.setDefault("FI_GARGOYLE");

			propertyInfo = getPropertyInfo("skin");
			propertyInfo.setDefault("Gargoyle");

		} catch (InvalidPropertyValueException ipve) {
			DebugLog
					.warnWithException(
							"Invalid property information specified for entity "
									+ getEntityName(), ipve);
		}

	} // initPropertyInfo()

	public void requestTrigger(int triggerId, int triggerArg) {
		// Starts a talk only through GargoyleBody's callback on trigger; there is no direct call.
		setProperty("trigger", true);
	}

}
