/*
 * Door mind that keeps BasicDoorMind behaviour and changes only the default "skin" value and the
 * base entity name it reports.
 */
package media.prod.kvs.entity;

import muse.entity.BasicDoorMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

public class DoorMind extends BasicDoorMind {
	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		try {
			// The "skin" property comes from the superclass, so only its default changes here.
			PropertyInfo info = getPropertyInfo("skin");
			info.setDefault("hs_act_door_01");
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}
	
	public String getBaseEntityName() {
		return "hs_act_door";
	}
}
