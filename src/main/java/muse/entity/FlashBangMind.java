/*
 * Server-side flash-bang grenade built on GrenadeMind's fuse and property handling. It sets its
 * own focus info and defaults of zero damage, no debris and no debris skin. Its explosion launches
 * one projectile from the combat manager's factory at the grenade's position, hides the grenade
 * and sets its condition to 2. reset makes the grenade visible again before the parent reset runs.
 */
package muse.entity;

import muse.client.combat.projectile.Projectile;
import muse.util.DebugLog;

public final class FlashBangMind extends GrenadeMind {
	 public void initialize() {
		super.initialize();
		// Sets the projectile type that bigBadaBoom asks the ammunition factory for.
		ammoType = 12; 
	 }

	public void initPropertyInfo(){
		super.initPropertyInfo();
		
	   	PropertyInfo info = null;
	    try {
			addPropertyInfo( new PropertyInfo("focusInfo", "FI_FLASH_BANG"), 
				1, 1, 0);		
			
			/* Flash bangs do no damage and leave no debris by default.
			 */
			
			info = getPropertyInfo("explosionDamage");
			info.setDefault("0");
			info = getPropertyInfo("numberDebris");
			info.setDefault("0");
			info = getPropertyInfo("baseDebrisSkin");
			// An empty skin path makes GrenadeBody.loadDebrisSkins skip loading any debris skins.
			info.setDefault(""); 

		}catch(InvalidPropertyValueException e){
            DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
        }
            
            
	}

	protected void reset(){
		// Make the grenade visible again.
		final boolean hidden = false;
		setProperty((Entity) theLocale, (byte) 3, "hidden", null, 
			0, hidden, 0.0F);
		super.reset();
	}
	/**
	 * Fires the flash projectile at the grenade's position and hides the grenade.
	 */
	void bigBadaBoom(){
		// The explosion runs only while the condition is 0 and the grenade is in a combat cell.
		// The last step sets the condition to 2, so a second trigger before a reset does nothing.
		if (getCondition() == 0 && isInCombatCell()){
			Projectile pb = serverCombatManager.getAmmunitionFactory().getProjectile(ammoType);
			pb.impactRange = explosionRange;
			pb.damage = explosionDamage;
			pb.originator = this;

			// Fills the three-element pos array inherited from GrenadeMind in place.
			getPosition(pos);

			pb.setPos(pos[0], pos[1], pos[2]);
      	
			serverCombatManager.addProjectile(pb);
			final boolean hidden = true;
			setProperty((Entity) theLocale, (byte) 3, "hidden", null, 
				0, hidden, 0.0F);
			setCondition((byte) 2);
		}
	}
}
