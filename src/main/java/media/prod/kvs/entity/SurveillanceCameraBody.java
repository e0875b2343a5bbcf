/*
 * Camera trap body that, once its smash property turns true, plays the smash sound and swaps the
 * camera texture for an off texture. Subclasses change the off texture by overriding the two
 * getters, as SensorBody does.
 */
package media.prod.kvs.entity;

import muse.entity.Property;

public class SurveillanceCameraBody extends DetectionTrapBody {
	protected static final String SMASH_PROPERTY = "smash";
	/**
	 * Placeholder until initialize replaces it with the id returned by addSound.
	 */
	private int smashSoundId = -7;
	
	private static final String texturePathBackslash = "house\\hs_trap_camera_01.jpg";

	private static final String texturePathSlash = "house/hs_trap_camera_02.jpg";

	public void initialize() {
		super.initialize();
		smashSoundId = addSound("residence/smash_power_down.wav");
		// This callback is what routes smash changes into processPropertyChange.
		getProperty(SMASH_PROPERTY).setCallback(this);
	}
	protected void processPropertyChange(Property property, java.lang.String propertyValue) {
		// Acts only when smash is true, and before the parent handles the change; the first path
		// names the texture to replace and the second names its replacement.
		if (property.getName().equals(SMASH_PROPERTY) && property.getBoolean(this)) {
			theLocale.playSound(smashSoundId);
			// change texture to a dead texture
			getSkin().swapMaterialTexture(getOffTexturePathBackslash(), getOffTexturePath());
		}
		
		super.processPropertyChange(property, propertyValue);
	}
	protected String getOffTexturePathBackslash() 
	{
		return texturePathBackslash;
	}

	protected String getOffTexturePath() 
	{
		return texturePathSlash;
	}
}
