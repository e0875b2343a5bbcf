package muse.game.entity.spell;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.SpellMind;
import muse.util.DebugLog;

/**
 * This class represents the mind for the heal spell.
 * 
 */
public final class HealMind extends SpellMind {
	
	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// Set the spell attributes
		setSpellType(512);
		setSubType((short) 2);
		spellDuration = 0;
		spellAreaOfEffect = 1;
		spellCastTime = 1000;
		spellCategory = 0;
		spellRange = 10;
	}
	
	/**
	 * Initializes the information about configurable properties of
	 * the spell mind.
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("icon").setDefault("interface/entity/icons/i_heal.png");
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " +
					getEntityName(), e);
		}
	}
	
	/**
	 * Retrieves the entity to heal, and applies the healing effect.
	 * 
	 * @param entityName the entity to heal
	 */
	protected void activateSpell(String entityName) {
		Entity healTarget = localeCore.getEntityByName(entityName);
		if (healTarget != null) {
			((LocaleMind)theLocale).doHeal(healTarget, 25);
		}
		else {
			DebugLog.warn("Entity to heal does not exist, " + entityName +
					", specified for " + getEntityName());
			cancelSpell();
			return;
		}
		
		// Activate the property for the client to get
		setProperty("activateSpell", "t");
		
		// Call the superclass method
		super.activateSpell(entityName);
	}

	/**
	 * Deactivates the spell
	 */
	protected void finishSpell() {
		if (spellIsActive){
			super.finishSpell();
			setProperty("activateSpell", "f");
		}
	}
	
}
