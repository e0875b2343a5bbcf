package muse.game.entity.spell;

import muse.entity.Locale;
import muse.entity.RenderSound;
import muse.entity.SpellBody;

/**
 * This class represents the body of clairaudience.
 * When the spell is active, the render sound core is notified
 * that sound ranges should be multiplied by a property value.
 * 
 */
public final class ClairaudienceBody extends SpellBody {
	
	/* Clairaudience doesn't need a target, because it only works
	 * on simple on-off toggle.
	 */
	
	/** Render sound core responsible for sound range manipulation */
	private RenderSound renderSound;
	
	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// First, let's set the spell attributes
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
	 * Initializes the render sound core when the spell has been created.
	 */
	public void initialize() {
		// Get the render sound core
		if (theLocale.getMediaManager() != null) {
			renderSound = theLocale.getMediaManager().getRenderSound();
		}
		
		// Call the superclass method
		super.initialize();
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
	
	/**
	 * Activates the spell.
	 */
	protected void activateSpell() {
		// Call the superclass method
		super.activateSpell();
		
		// Notify the render that the sound ranges increase by some factor
		if (renderSound != null) {
			renderSound.setSoundRangeMultiplier(getPropertyFloat("hearingRangeMultiplier"));
		}
	}
	
	/**
	 * Deactivates the spell.
	 */
	protected void finishSpell() {
		if (spellIsActive) {
			// Remove the sound range multiplier
			if (renderSound != null) {
				renderSound.setSoundRangeMultiplier(1.0f);
			}
			
			// Call the superclass method
			super.finishSpell();
		}
	}
	
	/**
	 * Notifies the render sound core to restore all the sound ranges
	 * back to default.
	 */
	public void destroyed() {
		// Remove the sound range multiplier
		if (renderSound != null) {
			renderSound.setSoundRangeMultiplier(1.0f);
		}
		
		// Call the superclass method
		super.destroyed();
	}
}
