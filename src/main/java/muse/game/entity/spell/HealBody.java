package muse.game.entity.spell;

import muse.entity.Locale;
import muse.entity.SpellBody;
import muse.math.Vector3;

/**
 * This class represents the render body of the heal spell.
 * It runs the particle system for the healing effect.
 * 
 */
public final class HealBody extends SpellBody {
	// Particle system variables
	/** Temporary 3D vector for transformations */
	private Vector3 transformer = new Vector3();
	/** Vector of the holder's radius */
	private int[] radiusVector = {0,0,0};
	/** Offset vector from holder's center point */
	private int[] offsetVector = new int[3];

	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// First, let's set the spell attributes
		setSubType((short) 2);
		spellDuration = 0;
		spellAreaOfEffect = 1;
		spellCastTime = 1000;
		spellCategory = 0;
		spellRange = 10;
		addTargetEntityType(4);
		addTargetEntityType(1);
	}

	/**
	 * Sends the cast spell query to the mind.
	 */
	protected void castSpellNow() {
		// Call the superclass method first
		super.castSpellNow();

		// Query the mind
		queryMind(new StringBuffer("t|").append(selectedEntity.getEntityName())
				.toString());
	}

	/**
	 * Starts the particle system in the direction of the target entity.
	 */
	protected void activateSpell() {
		// Set the particle system
		if(particleSystemBind >= 0) {
			// Set the particle system location
			radiusVector[2] = holder.getRadius();
			transformer.set(radiusVector);
			holder.getRotation(rotation);
			transformer.rotateByAngles(rotation);
			transformer.toInts(offsetVector);
			holder.getPosition(position);
			position[0] += offsetVector[0];
			position[1] += offsetVector[1] + holder.getEyeLevel();
			position[2] += offsetVector[2];
			particleSystem.setPosition(position, getCellID());

			// Set the rotation
			transformer.setBetween(position, hitPositionInt);
			transformer.toAngles(rotation);
			rotation[0] += 90;
			particleSystem.setRotation(rotation);

			// Play the particle system
			particleManager.playSystem(particleSystemBind);
		}
		
		// Trigger anything else
		super.activateSpell();
	}

}
