package muse.game.entity.spell;

import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.PropertyInfo;
import muse.entity.SpellMind;
import muse.util.DebugLog;
import muse.util.character.Skin;

/**
 * This class represents the mind of the polymorph spell.
 * 
 */
public final class PolymorphSelfMind extends SpellMind {

	/** The skin held before morphing */
	Skin spellCasterSkin;

	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// Set the spell attributes
		setSpellType(512);
		setSubType((short) 0);
		spellDuration = 45000;
		spellAreaOfEffect = 0;
		spellCastTime = 2500;
		spellCategory = 0;
		spellRange = 0;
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
			addPropertyInfo(new PropertyInfo(
					"morphSkin", 0, Integer.MAX_VALUE, "spider"),
					1,
					1,
					0);
			
			getPropertyInfo("icon").setDefault("interface/entity/icons/i_spider.png");
			getPropertyInfo("emitter").setDefault("spells/polymorphself.dpe");
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " +
					getEntityName(), e);
		}
	}

	/**
	 * Retrieves the caster's current skin and takes away their ability
	 * to use the nickname feature. Sets the player's skin to the morph
	 * skin, held in a property inside the spell mind.
	 * 
	 * @param parameter unused
	 */
	protected void activateSpell(String parameter)
	{
		//save the player's original skin
		spellCasterSkin = theLocale.getEntitySkin(this, holder.getEntityID());
		// Take away the player's nickname for duration of spell
		enableNickname(false);
		
		//the caster gets the skin named in the morphSkin property
		theLocale.setEntitySkin(this, holder.getEntityID(), 
				getPropertyString("morphSkin"));
		
		// Activate the property for the client to get
		setProperty("activateSpell", "t");
		
		// Call the superclass method to set the spell timer going
		super.activateSpell(parameter);
	}

	// Override cancel to restore a player's original skin
	protected void cancelSpell() {
		//cancel spell before it runs full time through
		if (spellCasterSkin != null)
		{
			//restore original skin
			theLocale.setEntitySkin(this, holder.getEntityID(), spellCasterSkin);
			spellCasterSkin = null;
		}
		super.cancelSpell();
	}

	// Override finish to restore a player's original skin
	protected void finishSpell() {
		if (spellIsActive){
			//the spell has run full term, so one must clean up and turn back player's nickname feature to normal
			super.finishSpell();
			// Put the nickname back for normal use
			enableNickname(true);
			if (spellCasterSkin != null)
			{
				//restore original skin
				theLocale.setEntitySkin(this, holder.getEntityID(), spellCasterSkin);
				spellCasterSkin = null;
			}
			// Set the property back to false
			setProperty("activateSpell", "f");
		}
	}
}
