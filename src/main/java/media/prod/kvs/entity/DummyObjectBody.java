/*
 * Body-side getter and setter for the boolean "free" property.
 */
package media.prod.kvs.entity;

import muse.entity.ObjectBody;

public class DummyObjectBody extends ObjectBody {

	public boolean getFreeness() {
		return getPropertyBool("free");
	}

	public void setFreeness(boolean freeness) {
		setProperty("free", freeness);
	}

}
