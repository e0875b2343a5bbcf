package muse.game.entity.spell;

import muse.entity.Locale;
import muse.entity.SpellBody;
import muse.util.character.Skin;

/**
 * This class represents the render body of the morph spell.
 * It switches the skins of the client instance.
 * 
 */
public final class MorphBody extends SpellBody {
	/** The skin held before morphing */
	Skin spellCasterSkin;
	
	/** The skin to swap to */
	Skin selectedSkin;
	
	/** Whether it's time to swap the skin */
	boolean swapNewSkin = false;
	
	/** Whether it's time to swap back to the original skin */
	boolean swapOldSkin = false;

	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// Set the spell attributes
		setSubType((short) 0);
		spellDuration = 45000;
		spellAreaOfEffect = 0;
		spellCastTime = 1000;
		spellCategory = 0;
		isCancelable = true;
		spellRange = 15;
		// Entity types that can be targeted
		addTargetEntityType(4);
		addTargetEntityType(1);
	}
	
	public void update(long elapsedTime) {
		// Check to see if a skin swap is indicated
		if(swapNewSkin) {
			if(selectedSkin != null) {
				// Set the skin to a copy of the target's skin
				theLocale.setEntitySkin(this, holder.getEntityID(), 
						selectedSkin.createClone());
				selectedSkin = null;
			}
			swapNewSkin = false;
		}
		
		// Check to see if a skin swap reversal is indicated
		if(swapOldSkin) {
			if (spellCasterSkin != null)
			{
				// Set the skin back to the caster's own one
				theLocale.setEntitySkin(this, holder.getEntityID(), spellCasterSkin);
				spellCasterSkin = null;
			}
			swapOldSkin = false;
		}
		super.update(elapsedTime);
	}

	/**
	 * Sends the cast spell query to the mind
	 */
	protected void castSpellNow() {
		// Call the superclass method
		super.castSpellNow();

		// Query the mind
		queryMind(new StringBuffer("t|").append(selectedEntity.getEntityID())
				.toString());
	}
	
	// Set the skin
	protected void activateSpell() {
		super.activateSpell();
		//save the player's original skin and the target's skin
		spellCasterSkin = theLocale.getEntitySkin(this, holder.getEntityID());
		selectedSkin = selectedEntity.getSkin();
		//the skin swap is done on the next update
		swapNewSkin = true;
	}

	// Override cancel to turn off the morph
	protected void cancelSpell() {
		swapOldSkin = true;
		super.cancelSpell();
	}
	
	// Override finish to turn off the morph
	protected void finishSpell() {
		swapOldSkin = true;
		super.finishSpell();
	}

}
