/*
 * Declares a musical instrument's properties and defaults, read by MusicalInstrumentBody:
 * instrument 1 to 128 starting at 1, note and velocity 0 to 127, a note duration of 1500 by
 * default, a global switch, and the notes and instruments mapping strings, empty by default.
 */
package muse.entity;

import muse.util.DebugLog;

public class MusicalInstrumentMind extends EntityMind {
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		enableSound();
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		PropertyInfo pi = null;
		try {
			pi = new PropertyInfo("instrument", 1, 128, 1);
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("noteDuration", 0, Integer.MAX_VALUE, 1500);
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("noteVelocity", 0, 127, 100);
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("global", false);
			addPropertyInfo(pi, 1, 1, 0);
			// note is the only property here registered with 1 << 4; the body sets it to play
			// notes when global is on.
			pi = new PropertyInfo("note", 0, 127, 60);
			addPropertyInfo(pi, 1, 1, 1 << 4);
			pi = new PropertyInfo("notes", "");
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("instruments", "");
			addPropertyInfo(pi, 1, 1, 0);
			pi = new PropertyInfo("focusInfo", "FI_INSTRUMENT");
			addPropertyInfo(pi, 1, 1, 0);
			getPropertyInfo("skin").setDefault("musicbox");
		} catch (InvalidPropertyValueException ipve) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
		}
	}
}
