/*
 * Sensor trap mind that reuses the surveillance camera's behaviour with its own skin, base name
 * and score values. It points its facing vector straight down whenever detection is reset.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.util.DebugLog;

public class SensorMind extends SurveillanceCameraMind {
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("skin").setDefault("hs_trap_sensor_01");
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}
	}
	
	public String getBaseEntityName() {
		return "hs_trap_sensor";
	}
	
	protected void resetDetection() {
		super.resetDetection();
		// Runs after the parent's reset, so the downward vector is the one that remains.
		facingVector.set(0, -1, 0);
	}
	
	/**
	 * Returns -300 on trigger and 200 on deactivation, against the camera's -400 and 300.
	 */
	public int triggeredPoints() {
		return -300;
	}
	public int deactivatePoints() {
		return 200;
	}
	public boolean isActivated() {
		return super.isActivated();
	}
}
