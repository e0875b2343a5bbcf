package muse.entity;

/**
 * Client view of the night vision item; keeps the bind number of its crosshair texture for the HUD.
 */
public final class NightVisionBody extends EntityBody {

	private int crosshairBind;

	public void initialize() {
		getProperty("crosshair").setCallback(this);
		getProperty("crosshair").forceCallback();
		super.initialize();
	}

	protected void processPropertyChange(Property property, String value) {
		if (property.getName().equals("crosshair")) {
			String name = property.getString(this).trim();
			if (name.length() > 0) {
				crosshairBind = theLocale.getBoundTexture(name, 33);
			}
		}
		super.processPropertyChange(property, value);
	}

	public final int getCrosshairBindNumber() {
		return crosshairBind;
	}
}
