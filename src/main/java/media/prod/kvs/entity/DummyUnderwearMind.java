/*
 * Animated mind that defaults to a looping "STICK" animation with its own skin. It starts hidden
 * and reports a fixed base entity name through a static method.
 */
package media.prod.kvs.entity;

import muse.entity.AnimatedMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.Log;

public class DummyUnderwearMind extends AnimatedMind {

	public void initialize() {
		super.initialize();
	
		// The default is already true, but setting it here leaves the entity hidden after
		// initialization whatever value "hidden" held before.
		setProperty("hidden", true);
	}

	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		try {
			PropertyInfo info = getPropertyInfo("skin");
			info.setDefault("hs_wpn_underwear_01");
			
			info = getPropertyInfo("loop");
			info.setDefault(new Boolean(true));

			info = getPropertyInfo("hidden");
			info.setDefault(new Boolean(true));
			
			info = getPropertyInfo("animation");
			info.setDefault("STICK");
			
		} catch (InvalidPropertyValueException e) {
			Log.logWarningException("Invalid property set for " + this.getClass().getName(), e);
		}
	}
	
	public String getBaseEntityName() {
		return getStaticBaseName();
	}
	
	/**
	 * Static, so callers can get the base name without an instance; getBaseEntityName returns this
	 * same string.
	 */
	public static String getStaticBaseName() {
		return "DummyUnderwear";
	}

}
