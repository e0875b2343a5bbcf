package muse.game.entity.spell;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.SpellMind;
import muse.util.DebugLog;

/**
 * This class represents the mind for the time warp spell.
 * It applies the time warp effect to the affected entity on the server.
 * 
 */
public final class TimeWarpMind extends SpellMind {
	
	// Target selection variables
	/** Entity that would be slowed */
	private Entity affectedEntity;

	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// Set the spell attributes
		setSpellType(512);
		setSubType((short) 3);
		spellDuration = 6000;
		spellAreaOfEffect = 1;
		spellCastTime = 200;
		spellCategory = 0;
		spellRange = 25;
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
	 * Initializes the information about configurable properties of
	 * the spell mind.
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("icon").setDefault("interface/entity/icons/i_timewarp.png");
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " +
					getEntityName(), e);
		}
	}
	
	/**
	 * Retrieves the entity to affect, and activates an effect
	 * that would slow it down, and save the affected entity
	 * in a field.
	 * 
	 * @param entityName the entity to affect
	 */
	protected void activateSpell(String entityName) {
		// Get the entity to affect
		affectedEntity = localeCore.getEntityByName(entityName);
		if (affectedEntity != null) {
			// The entity's name gets sent to the body
			setProperty("activateSpell", entityName);
			
			// Activate time warp effect on the server
			serverCombatManager.registerEntity(affectedEntity);
			
			// Call the superclass method
			super.activateSpell(entityName);
		}
		else {
			// If the entity hasn't been found
			DebugLog.warn("Entity to affect does not exist, " + entityName +
					", specified for " + getEntityName());
			cancelSpell();
			return;
		}
	}

	/**
	 * Deactivates the spell and removes the effects of the spell.
	 */
	protected void finishSpell() {
		if (spellIsActive) {
			super.finishSpell();
			
			// Remove the time warp from the affected entity
			if (affectedEntity != null) {
				serverCombatManager.unregisterEntity(affectedEntity);
				affectedEntity = null;
			}
			
			// Set the property back to false
			setProperty("activateSpell", "f");
		}
	}
	
}
