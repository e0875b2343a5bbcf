/*
 * Lets a weapon lying in the world be collected by walking into it. On event type 11 with a type 5
 * target, it looks through the target's inventory for a type 256 weapon with the same projectile
 * type as this one. If that weapon is already full, it sends an ammo-full event once per target
 * and stops. Otherwise it sets that weapon's charge to the sum of both weapons' clips or ammo,
 * sends a pickup event, hides this weapon and calls onAutopickup. When isRespawnable is set,
 * respawnPending and hideStartTime hand the job to update, which unhides the weapon and sends a
 * respawn event once RESPAWN_DELAY has passed.
 */
package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.PropertyInfo;
import muse.entity.WeaponBody;
import muse.entity.WeaponMind;
import muse.entity.WorldEvent;
import muse.entity.event.Event;
import muse.entity.event.MotionEvent;
import muse.util.DebugLog;
import muse.util.Log;

public abstract class AutopickupWeaponMind extends WeaponMind {
	
	/**
	 * Compared with the difference between two values passed to update, so it is in the same units
	 * as that argument.
	 */
	private static final int RESPAWN_DELAY = 5000;
	/**
	 * -1 means the respawn delay has not started; update stores its argument here on the first
	 * call after hiding.
	 */
	private long hideStartTime = -1L;
	private boolean respawnPending = false;
	
	/**
	 * Remembers the last entity that was told its weapon is full, so repeated motion from that
	 * entity sends only one ammo-full event; any successful pickup clears it.
	 */
	Entity lastPickupTarget = null;
	
	private float[] positionBuffer4 = new float[3];

	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		PropertyInfo propertyInfo;
		
		try {
			propertyInfo = new PropertyInfo("isAutoPickup", true);
			addPropertyInfo(propertyInfo, 1, 1, 0);
			
			propertyInfo = new PropertyInfo("isRespawnable", true);
			addPropertyInfo(propertyInfo, 1, 1, 0);
			
			propertyInfo = new PropertyInfo("free", true);
			addPropertyInfo(propertyInfo, 1, 1, 16);

			propertyInfo = new PropertyInfo("initialAmmo", 0, Integer.MAX_VALUE, 0);
			addPropertyInfo(propertyInfo, 1, 1, 0);
			
			propertyInfo = new PropertyInfo("wobble", true);
			addPropertyInfo(propertyInfo, 1, 1, 0);
		} catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " + this.getEntityName(), e);
		}
	}
	
	public void coreInitialize(Locale theLocale) {
		super.coreInitialize(theLocale);
		// The type 16 tag is added only if isAutoPickup is true at this point; changing the
		// property later does not add or remove it.
		if(getPropertyBool("isAutoPickup")) {
			addEntityType(16);
		}
	}
	
	public void processEntityEvent(Event event) {
		super.processEntityEvent(event);
		switch (event.type) {
			case 11: {
				MotionEvent mevt = (MotionEvent) event;
				// hasEntityTarget is tested first, so targetEntity is only read when the event
				// names one.
				if(mevt.hasEntityTarget && getPropertyBool("isAutoPickup") &&
				   mevt.targetEntity.isType(5)) {
					int inventoryCount = mevt.targetEntity.getInventoryCount();
					for(int v=0;v<inventoryCount;v++) {
						Entity inventoryEntity = mevt.targetEntity.getInventoryItem(v);
						if(inventoryEntity != null) {
							if(inventoryEntity.isType(256)) {
								WeaponBody wb = (WeaponBody) inventoryEntity.getBody();
								WeaponBody ownWeapon = (WeaponBody) this.getBody();
								// Only a held weapon with the same projectile type takes the ammo,
								// and both branches below end in return, so at most one weapon is
								// charged per event.
								if(wb.getProjectileType()==ownWeapon.getProjectileType()) {
									if(wb.getUsesClips()) {
										// Example: with 10 max clips and 20 rounds per clip, the
										// weapon counts as full only at 10 clips and 20 current
										// rounds; any lower value falls through to charging.
										if(wb.getCurrentClips()==wb.getMaxClips() && wb.getCurrentAmmo()==wb.getRoundsPerClip()) {
											if(lastPickupTarget!=mevt.targetEntity) {
												lastPickupTarget = mevt.targetEntity;
												this.sendAmmoFullEvent(mevt.targetEntity, wb);
											}
											// no ammo to give
											return;
										} else {
											lastPickupTarget = null;
											// Example: the holder has 3 clips and this weapon has
											// 2, so charge is set to the string "5"; the sum is
											// passed on as is.
											setProperty(wb.getEntityID(), "charge", Integer.toString(wb.getCurrentClips()+ownWeapon.getCurrentClips()));
											sendAutopickupEvent(mevt.targetEntity, wb);
										}
									} else {
										if(wb.getCurrentAmmo()==wb.getMaxAmmo()) {
											if(lastPickupTarget!=mevt.targetEntity) {
												lastPickupTarget = mevt.targetEntity;
												this.sendAmmoFullEvent(mevt.targetEntity, wb);
											}
											// no ammo to give
											return;
										} else {
											lastPickupTarget = null;
											setProperty(wb.getEntityID(), "charge", Integer.toString(wb.getCurrentAmmo()+ownWeapon.getCurrentAmmo()));
											sendAutopickupEvent(mevt.targetEntity, wb);
										}
									}
									// charge established, hide weapon
									this.setProperty(this, (byte) 3, "hidden", null, 0, true, 0.0F);
									if(getPropertyBool("isRespawnable")) {
										Log.logInfo("Autopickup is set to respawn.");
										// Reset to -1 so update starts timing on its next call
										// instead of reusing an earlier start value.
										hideStartTime = -1L;
										respawnPending = true;
									}
									// Subclass hook that runs after hiding and after the respawn
									// is scheduled; it does nothing here.
									onAutopickup();
									return;
								}
							} else {
								// not a weapon
								continue;
							}
						} else {
							// empty inventory slot
							continue;
						}
					}
				}
			}
			default:
				break;
		}
	}
	
	protected void onAutopickup() { }
	
	public void update(long elapsedTime) {
		super.update(elapsedTime);
		// handle respawn
		if(respawnPending) {
			// Example: if the first update after hiding gets 12000, the weapon respawns on the
			// first update that gets 17000 or more.
			if(hideStartTime==-1L) hideStartTime = elapsedTime; // start timing on the first update after hiding
			if((elapsedTime - hideStartTime) >= RESPAWN_DELAY) {
				respawnPending = false;
				setProperty("hidden", false);
				sendRespawnEvent();
			}
		}
	}
	
	private final void sendAutopickupEvent(Entity element, WeaponBody wb) {
		// producerEID is the holder's weapon, not this one; paramA carries this weapon's
		// projectile type, paramB the target's ID, and paramG and paramH the two names.
		WorldEvent worldEvent = localeCore.getEmptyWorldEvent(25, 5);
		worldEvent.producerEID = wb.getEntityID();
		worldEvent.paramA = ((WeaponBody)this.getBody()).getProjectileType();
		worldEvent.paramB = element.getEntityID();
		worldEvent.paramG = wb.getEntityName();
		worldEvent.paramH = element.getEntityName();
		localeCore.disperseWorldEvent(worldEvent);
	}
	
	private final void sendRespawnEvent() {
		WorldEvent worldEvent = localeCore.getEmptyWorldEvent(15, 15);
		worldEvent.producerEID = this.getEntityID();
		localeCore.disperseWorldEvent(worldEvent);
	}
	
	private final void sendAmmoFullEvent(Entity element, WeaponBody wb) {
		// Carries the same fields as the pickup event, with 11 as the second code instead of 5.
		WorldEvent worldEvent = localeCore.getEmptyWorldEvent(25, 11);
		worldEvent.producerEID = wb.getEntityID();
		worldEvent.paramA = ((WeaponBody)this.getBody()).getProjectileType();
		worldEvent.paramB = element.getEntityID();
		worldEvent.paramG = wb.getEntityName();
		worldEvent.paramH = element.getEntityName();
		localeCore.disperseWorldEvent(worldEvent);
	}
}
