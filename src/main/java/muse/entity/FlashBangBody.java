package muse.entity;

import muse.client.combat.projectile.Projectile;

/**
 * A flash bang grenade that fires a flash projectile when it goes off.
 */
public final class FlashBangBody extends GrenadeBody {

	public FlashBangBody() {
		
	}
	
	public void initialize() {
		super.initialize();
		// Set after super.initialize() so it replaces the grenade's ammo type.
		ammoType = 12;
	}
	
	void bigBadaBoom() {
	    
	    // A grenade that is not stand-alone goes off only at condition 0.
	    if (!isStandAlone && getCondition() != 0)
	        return;
	    
		Projectile p;
		
		if (projectileManager != null) {
			if (isInCombatCell()) {
				p = projectileManager.getAmmunitionFactory().getProjectile(ammoType);
				
				p.originator = this;
				
				getPosition(pos);
				p.setPos(pos[0], pos[1], pos[2]);
				
				getRotation(rot);
				p.setRot(rot[0], rot[1], rot[2]);
				
				projectileManager.addProjectile(p);

				// scatter bits of wood debris
				for (int i = 0; i < numberDebris; i++)
					addPieceOfWood(p);
				
				// Does nothing without a projectile manager or outside a combat cell. Otherwise it
				// ends at condition 2 after firing.
				setCondition((byte) 2);
			}
		}
	}
}
