/*
 * Object mind that registers a boolean "free" property and sets new defaults for the inherited
 * "skin" and "collisionType" properties. Its getter and setter read and write "free" directly.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.ObjectMind;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

public class DummyObjectMind extends ObjectMind {

	/* 
	 * Add the "free" property
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();
		PropertyInfo propInfo = null;
		
		try {
			// Newly placed objects start as free (true). Other code can clear the flag to claim
			// the object.
			propInfo = new PropertyInfo("free", true);
			addPropertyInfo(propInfo, 1, 1, 0);
			
			PropertyInfo info = getPropertyInfo("skin");
			info.setDefault("ct_wpn_head_01");

			// "collisionType" is inherited from ObjectMind, so only its default is replaced here.
			info = getPropertyInfo("collisionType");
			info.setDefault(new Integer(2));
			
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}

	/*
	 * Returns the "freeness" of the entity
	 */
	public boolean getFreeness() {
		return getPropertyBool("free");
	}

	/*
	 * Sets the "free" property
	 */
	public void setFreeness(boolean freeness) {
		setProperty("free", freeness);
	}
}
