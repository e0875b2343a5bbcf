/*
 * Keeps a monitor's screen texture in step with its texture property and looks up the camera
 * entity its camera property names. A texture change or a new skin only marks the texture dirty.
 * The next update swaps the skin's material texture from the old name to the new one, binds and
 * refreshes it, and reads its size for the width and height getters.
 */
package muse.entity;

import muse.util.character.Skin;

public class MonitorBody extends EntityBody {
	/**
	 * Stays -2, with a zero size, until a swap succeeds.
	 */
	private int textureBindNumber = -2;
	private int[] textureSize = new int[2];
	private String textureName = "misc\\default_monitor.jpg";
	private String cameraName;
	private boolean textureDirty = false;
	private boolean refreshPending = false;
	
	public void initialize() {
		super.initialize();
		getProperty("texture").setCallback(this);
		getProperty("camera").setCallback(this);
		getProperty("camera").forceCallback();
	}
	
	public void skinBound(Skin skin) {
		super.skinBound(skin);
		// A fresh skin carries the default texture, so the name is reset for the next swap to find
		// it.
		textureName = "misc\\default_monitor.jpg";
		textureDirty = true;
		skin.enableLOD(false);
	}

	public void update(long deltaT) {
		super.update(deltaT);
		// A pending refresh waits until the texture is swapped and has a valid bind number.
		if (refreshPending && !textureDirty && textureBindNumber >= 0) {
			theLocale.refreshTexture(textureBindNumber);
			refreshPending = false;
		}
		if (textureDirty) {
			String newTextureName = getPropertyString("texture").trim();
			Skin skin = getSkin();
			// With no skin or a failed swap, the old name and binding stay, yet the dirty flag is
			// still cleared, so nothing retries until the property or skin changes again.
			if (skin != null && skin.swapMaterialTexture(textureName, newTextureName)) {
				textureBindNumber = theLocale.bindTexture(newTextureName);
				if (textureBindNumber >= 0) {
					theLocale.refreshTexture(textureBindNumber);
				}
				textureName = newTextureName;
				theLocale.getTextureSize(textureBindNumber, textureSize);
			}
			textureDirty = false;
		}
	}
	
	protected void processPropertyChange(Property property, String propertyName) {
		final String lowercasePropertyName = property.getName();
		if (lowercasePropertyName.equals("camera")) {
			cameraName = property.getString(this).trim();
		} else if (lowercasePropertyName.equals("texture")) {
			textureDirty = true;
		}
		super.processPropertyChange(property, propertyName);
	}
	
	/**
	 * Looks the camera up by name on every call; cameraName comes from the forced camera callback
	 * in initialize.
	 */
	public final Entity getCamera() { return localeCore.getEntityByName(cameraName); }
	public final int getTextureBindNumber() { return textureBindNumber; }
	public final int getTextureWidth() { return textureSize[0]; }
	public final int getTextureHeight() { return textureSize[1]; }
	
	public String toString() {
		return super.toString() + "\nMonitor texture bind number: " + textureBindNumber;
	}
}
