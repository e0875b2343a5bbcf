/*
 * Caches a motion detector's visible and active properties through callbacks, so the two getters
 * return fields without a property lookup.
 */
package muse.entity;

public class MotionDetectorBody extends EntityBody {
	private boolean visible;
	private boolean active;
	
	public void initialize() {
		super.initialize();
		getProperty("visible").setCallback(this);
		// Forcing each callback right after registering fills both fields from the current values.
		getProperty("visible").forceCallback();
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
	}


	protected void processPropertyChange(Property property, String propertyName) {
		final String lowercasePropertyName = property.getName();
		if (lowercasePropertyName.equals("visible"))
			visible = property.getBoolean(this);
		else if (lowercasePropertyName.equals("active"))
			active = property.getBoolean(this);
		super.processPropertyChange(property, propertyName);
	}
	
	public final boolean isMotionDetectorVisible() { return visible; }
	public final boolean isMotionDetectorActive() { return active; }
}
