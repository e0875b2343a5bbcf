/*
 * Mind for the ectoplasm weapon. It adds a "doFx" property, and EctoplasmWeaponBody plays its
 * ghost particle effect when that property turns true. It also sets the skin, icon, inventory and
 * starting-ammo defaults, and enlarges the bounding box when the parent entity ID is 4.
 */
package media.prod.kvs.entity;

import muse.entity.InvalidPropertyValueException;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

public class EctoplasmWeaponMind extends AutopickupWeaponMind {
	
	/**
	 * A 30 by 30 by 30 box, applied only when the parent entity ID is 4.
	 */
	private static final int[] BOUNDING_BOX = {30, 30, 30};

	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		PropertyInfo info;

		try {
			// Starts false, so the body plays the effect only when this is set to true.
			info = new PropertyInfo("doFx", false);
			addPropertyInfo(info, 1, 1, 16);

			info = getPropertyInfo("skin");
			info.setDefault("ct_wpn_ectoplasm_01");

			info = getPropertyInfo("icon"); 
			info.setDefault("hud/cemetery/ct_wpn_launcher.png");

			info = getPropertyInfo("inventoriable"); 
			info.setDefault(new Boolean(true));

			info = getPropertyInfo("initialAmmo"); 
			// The weapon starts with 2 rounds unless another value is given.
			info.setDefault(new Integer(2));

		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property set for " + this.getClass().getName(), e);
		}

	}

	public void initialize() {
		super.initialize();

		// Enlarge the bounding box when parented to entity 4
		if (getParentEID() == 4) {
			// The parent ID is read after super.initialize(), so the parent must already be set by
			// then.
			setProperty(this, (byte) 4, "boundingBox", 3, BOUNDING_BOX, null);
		}
	}
	
	public String getBaseEntityName() {
		return "ct_wpn_ectoplasmgun";
	}

}
