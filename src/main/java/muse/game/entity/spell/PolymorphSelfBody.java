package muse.game.entity.spell;

import muse.entity.Locale;
import muse.entity.SpellBody;
import muse.util.DebugLog;
import muse.util.character.Skin;

/**
 * This class represents the render body of the polymorph self spell.
 * It switches the skins of the client instance.
 * 
 */
public final class PolymorphSelfBody extends SpellBody {
	/** Whether the UI mode still has to be reset */
	private boolean uiRestorePending = false;
	
	/** The skin held before morphing */
	Skin spellCasterSkin;
	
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
		spellCastTime = 2500;
		spellCategory = 0;
		spellRange = 0;
		requiresTarget = false;
		isCancelable = true;
	}
	
	public void update(long elapsedTime) {		
		// If the particle system is currently playing on the client
		// side, make it move along with the holder
		if (particleSystem != null && particleSystem.getShouldBePlaying()) {
			if (particleSystemBind >= 0) {
				holder.getPosition(position);
				position[1] -= holder.getHalfHeight();
				particleSystem.setAbsolutePosition(position, getCellID());
			}
		}
		
		// If the UI mode needs to be reset
		if (uiRestorePending) {
			// Take the UI out of selection mode
			if (theLocale.getUI().isSelectionMode()) {
				theLocale.getUI().setSelectionMode(false);
			}
			uiRestorePending = false;
		}
		
		// Check to see if a skin swap is indicated
		if(swapNewSkin) {
			// Set the skin to the morph skin property
			theLocale.setEntitySkin(this, holder.getEntityID(), 
					getPropertyString("morphSkin"));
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
	 * Starts the spell, taking care of the nuances in the morph spell.
	 */
	protected void startSpell() {
		String newSkinName = getPropertyString("morphSkin");
		
		if (newSkinName == null || newSkinName.length() <= 0) {
			// Desired morphed skin property is not valid
			DebugLog.warn("The morphSkin property specified for " + getEntityName() +
					" is either null or an empty string. Spell is cancelled.");
			return;
		}
		
		// Start all the other render effects
		super.startSpell();
		
		// Set the flag so the UI mode is reset on the next update
		uiRestorePending = true;
		
		if (holder != null) {
			// For debugging purposes
			DebugLog.debugPrint("\tPolymorphSelfBody - holder is: " + holder.getEntityName() +
					" bind is " + particleSystemBind);
			
			// Set the particle system, if it's defined
			if(particleSystemBind >= 0) {
				// Set the location
				holder.getPosition(position);
				position[1] -= holder.getHalfHeight();
				particleSystem.setPosition(position, getCellID());
				
				// Set the particle system size to approx. that of the holder
				particleSystem.setSourceSize(holder.getRadius());
				
				// Play it
				particleManager.playSystem(particleSystemBind);
			}
		}
		else {
			// For testing purposes
			DebugLog.debugPrint("\tPolymorphSelfBody - holder is NULL and bind is " +
					particleSystemBind);
		}
	}
	
	/**
	 * Sends the cast spell query to the mind
	 */
	protected void castSpellNow() {
		// Call the superclass method
		super.castSpellNow();

		// Query the mind
		queryMind("t|");
	}
	
	// Set the skin
	protected void activateSpell() {
		super.activateSpell();
		//save the player's original skin
		spellCasterSkin = theLocale.getEntitySkin(this, holder.getEntityID());
		
		//the skin swap is done on the next update
		swapNewSkin = true;
	}

	// Override cancel to turn off the morph
	protected void cancelSpell() {
		particleManager.stopSystem(particleSystemBind);
		swapOldSkin = true;
		super.cancelSpell();
	}
	
	// Override finish to turn off the morph
	protected void finishSpell() {
		particleManager.stopSystem(particleSystemBind);
		swapOldSkin = true;
		super.finishSpell();
	}
	
	/**
	 * Prints out debug information about the polymorph body.
	 *
	 * @return The object in string form.
	 */
	public String toString() {
		if (particleSystem != null) {
			DebugLog.debugPrint("PolymorphSelfBody " + getEntityName() + " " + 
					particleSystem.toString());
		}
		return super.toString();
	}
}
