package muse.game.entity.spell;

import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.PropertyInfo;
import muse.entity.SpellMind;
import muse.util.DebugLog;

/**
 * This class represents the mind of the clairaudience spell.
 * All statuses of the spell get communicated to the spell's body,
 * which notifies the render sound core to apply the sound range
 * multiplier, in order to increase the sound hearing range.
 * 
 */
public final class ClairaudienceMind extends SpellMind {

	/* Clairaudience doesn't need a target, because it only works
	 * on simple on-off toggle.
	 */
	
	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// First, let's set the spell attributes
		setSpellType(512);
		setSubType((short) 0);
		spellDuration = 60000;
		spellAreaOfEffect = 0;
		spellCastTime = 500;
		spellCategory = 0;
		spellRange = 0.0f;
		requiresTarget = false;
		isCancelable = true;
	}
	
	/**
	 * Initializes the information about configurable properties of
	 * the spell mind.
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			
			addPropertyInfo(new PropertyInfo("hearingRangeMultiplier",
     				0.0f, Float.MAX_VALUE, 2.0f),
     			1, 
     			1,
     			0);
			
			getPropertyInfo("icon").setDefault("interface/entity/icons/i_clairaudience.png");
			
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " +
					getEntityName(), e);
		}
	}
	
	/**
	 * Activate the spell, which sets its body's property to true
	 */
	protected void activateSpell(String entityName) {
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
			// Call superclass method, then set the property to false
			super.finishSpell();
			setProperty("activateSpell", "f");
		}
	}
}
