/*
 * Rotating door mind that changes only the default skin and the base entity name of
 * muse.entity.RotatingDoorMind. A rejected default is logged with its exception rather than
 * thrown.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class RotatingDoorMind extends muse.entity.RotatingDoorMind {
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("skin").setDefault("hs_act_door_01");
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}
	public String getBaseEntityName() {
		return "hs_act_door";
	}
}
