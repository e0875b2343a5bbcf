package muse.game.entity.spell;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.SpellBody;
import muse.util.DebugLog;

/**
 * This class represents the body of the time warp spell.
 * It registers the affected entity as a slowed shooter with the
 * projectile manager.
 * 
 */
public final class TimeWarpBody extends SpellBody {
	
	// Target selection variables
	/** Entity that would be slowed */
	private Entity affectedEntity;
	
	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// Set the spell attributes
		setSubType((short) 3);
		spellDuration = 6000;
		spellAreaOfEffect = 1;
		spellCastTime = 200;
		spellCategory = 0;
		spellRange = 25;
		addTargetEntityType(4);
		addTargetEntityType(1);
	}
	
	/**
	 * Resets the affected entity on destroyed.
	 */
	public void destroyed() {
		// Set it to null and let the GC take care
		affectedEntity = null;
		super.destroyed();
	}
	
	/**
	 * Sends the cast spell query to the mind.
	 */
	protected void castSpellNow() {
		// Call the superclass method first
		super.castSpellNow();

		// Query the mind
		queryMind(new StringBuffer("t|")
				.append(selectedEntity.getEntityName())
				.toString());
	}
	
	/**
	 * Obtains the entity to affect, and registers it as a slowed shooter.
	 */
	protected void activateSpell() {
		// Call the superclass method first
		super.activateSpell();
		
		// Get the entity's name from the mind
		affectedEntity = getEntityByName(getPropertyString("activateSpell"));
		if (affectedEntity != null) {
			projectileManager.addSlowedShooter(affectedEntity);
		}
		else {
			cancelSpell();
			DebugLog.warn("Entity to affect does not exist, " +
					getPropertyString("activateSpell") + ", specified for " +
					getEntityName());
		}
	}

	/**
	 * Removes the slowing down effect from the entity it affected.
	 */
	protected void finishSpell() {
		if (spellIsActive) {
			// Call the superclass method first
			super.finishSpell();
			// Remove the affected entity from the slowed shooters
			projectileManager.removeSlowedShooter(affectedEntity);
		}
	}
	
}
