package muse.game.entity.spell;

import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.SpellMind;
import muse.util.DebugLog;
import muse.util.character.Skin;

/**
 * This class represents the mind of the morph spell.
 * 
 */
public final class MorphMind extends SpellMind {
	/** The skin held before morphing */
	private Skin originalSkin;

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
		spellCastTime = 1000;
		spellCategory = 0;
		isCancelable = true;
		spellRange = 15;
	}
	
	/**
	 * Initializes the information about configurable properties of
	 * the spell mind.
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("icon").setDefault("interface/entity/icons/i_morph.png");
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " +
					getEntityName(), e);
		}
	}
	
	/**
	 * Retrieves the entity to morph into, and applies its skin 
	 * to the caster player.
	 *
	 * @param targetName the ID of the entity to morph into
	 */
	protected void activateSpell(String targetName)
	{
		//save the player's original skin
		originalSkin = holder.getSkin();
		// Take away the player's nickname for duration of spell
		enableNickname(false);
		
		int entityID = Integer.parseInt(targetName);
		Skin selectedSkin = theLocale.getEntitySkin(this, entityID);
		
		//the caster gets a copy of the target's skin
		theLocale.setEntitySkin(this, holder.getEntityID(), selectedSkin.createClone());
		
		// Activate the property for the client to get
		setProperty("activateSpell", "t");
		
		// Call the superclass method to set the spell timer going
		super.activateSpell(targetName);
	}
	
	// Override cancel to restore a player's original skin
	protected void cancelSpell() {
		//restore original player's skin, but do not turn nickname feature back on
		if (originalSkin != null)
		{
			//restore original skin
			theLocale.setEntitySkin(this, holder.getEntityID(), originalSkin);
			originalSkin = null;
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
			
			//restore original player's skin
			if (originalSkin != null)
			{
				//restore original skin
				theLocale.setEntitySkin(this, holder.getEntityID(), originalSkin);
				originalSkin = null;
			}
			
			// Set the property back to false
			setProperty("activateSpell", "f");
			
		}
	}

}
