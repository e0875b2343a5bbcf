package muse.game.entity.spell;

import java.util.StringTokenizer;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.SpellMind;
import muse.util.DebugLog;

/**
 * This class represents the mind for the blast spell.
 * 
 */
public final class BlastMind extends SpellMind {
	
	/** Largest horizontal and vertical extent of the blast force */
	private static final float BLAST_DISTANCE = 600.0f;
	
	/** X,Y,Z components of the blast force */
	private float[] blastForce = new float[3];
	
	/** The entity to be blasted */
	private Entity blastTarget;
	
	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// Set the spell attributes
		setSpellType(512);
		setSubType((short) 1);
		spellDuration = 0;
		spellAreaOfEffect = 1;
		spellCastTime = 100;
		spellCategory = 0;
		spellRange = 15;
	}
	
	/**
	 * Resets the blast target on destroyed.
	 */
	public void destroyed() {
		// Set it to null and let the GC take care
		blastTarget = null;
		super.destroyed();
	}

	/**
	 * Initializes the information about configurable properties of
	 * the spell mind.
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();
		try {
			getPropertyInfo("icon").setDefault("interface/entity/icons/i_blast.png");
			getPropertyInfo("emitter").setDefault("spells/blast.dpe");
		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " +
					getEntityName(), e);
		}
	}
	
	/**
	 * Retrieves the entity to blast, and applies the force to it.
	 * 
	 * @param entityName entity data gets sent in the form [entity name|x|y|z]
	 */
	protected void activateSpell(String entityName) {
		// First let's parse the data, make sure there are four arguments
		StringTokenizer stringTokenizer = new StringTokenizer(entityName, "|");
		if (stringTokenizer.countTokens() != 4) {
			// If there's a wrong number of arguments
			DebugLog.warn("You have the wrong number of arguments in " +
					entityName + " for " + getEntityName() + "\n You should " +
					"have exactly 4 arguments <entity name|x|y|z>.");
			cancelSpell();
			return;
		}

		// Get the entity to blast
		String blastTargetName = stringTokenizer.nextToken();
		Entity targetEntity = localeCore.getEntityByName(blastTargetName);
		if (targetEntity == null) {
			// If the entity hasn't been found
			DebugLog.warn("Entity to blast does not exist, " + blastTargetName +
					", specified for " + getEntityName());
			cancelSpell();
			return;
		}

		// Get the blast force components
		for (int i = 0; i < 3; i++) {
			try {
				blastForce[i] = Float.parseFloat(stringTokenizer.nextToken());
				if (Float.isNaN(blastForce[i]) || Float.isInfinite(blastForce[i])) {
					throw new NumberFormatException("Component is not a finite number");
				}
			} catch (NumberFormatException e) {
				// The blast force could not be parsed
				DebugLog.warnWithException("Invalid x, y or z component in " +
						entityName + ", specified for " + getEntityName(), e);
				cancelSpell();
				return;
			}
		}

		// Keep the force within the blast distance
		clampBlastForce();

		// At this point, we can apply the force
		localeCore.applyForce(targetEntity, blastForce, (byte) 20, currentTime);
		
		// Activate the property for the client to get
		setProperty("activateSpell", "t");
		
		// Call the superclass method
		super.activateSpell(entityName);
	}

	/**
	 * Limits the horizontal length and the height of the blast force
	 * to the blast distance.
	 */
	private void clampBlastForce() {
		float horizontal = (float) Math.sqrt(blastForce[0] * blastForce[0] +
				blastForce[2] * blastForce[2]);
		if (horizontal > BLAST_DISTANCE) {
			float scale = BLAST_DISTANCE / horizontal;
			blastForce[0] *= scale;
			blastForce[2] *= scale;
		}
		blastForce[1] = Math.max(-BLAST_DISTANCE, Math.min(BLAST_DISTANCE, blastForce[1]));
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
