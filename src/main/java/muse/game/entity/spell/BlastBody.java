package muse.game.entity.spell;

import muse.entity.Locale;
import muse.entity.SpellBody;
import muse.math.Vector3;
import muse.util.DebugLog;

/**
 * Render body of the blast spell. Computes the blast trajectory for the
 * targeted entity, sends it to the spell's mind and plays the particle
 * effect towards the target.
 * 
 */
public final class BlastBody extends SpellBody {

	/** Distance of the blast */
	private static final float BLAST_DISTANCE = 600.0f;
	
	// Root spell variables
	/** The target entity's rotation */
	private float[] targetRotation = new float[3];
	/** Vector representing the blast's trajectory */
	private float[] blastVector = new float[3];
	/** Temporary 3D vector for transformations */
	private Vector3 transformer = new Vector3();
	
	// Spell effects variables	
	/** Vector of the holder's radius */
	private int[] radiusVector = {0,0,0};
	/** Offset vector from holder's center point */
	private int[] offsetVector = new int[3];
	
	/**
	 * Defines the spell's attributes.
	 */
	public final void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		// Set the spell attributes
		setSubType((short) 1);
		spellDuration = 0;
		spellAreaOfEffect = 1;
		spellCastTime = 100;
		spellCategory = 0;
		spellRange = 15;
	}
	
	/**
	 * Ensures that the target entity is valid, plus an additional
	 * check to ensure that the target is not of immobile type.
	 */
	protected boolean validateTarget() {
		return super.validateTarget() && !isTargetEntityImmobile();
	}

	/**
	 * Overrides superclass cast spell functionality to send the blast
	 * trajectory to the server, before the blast animation and effect are
	 * shown.
	 */
	protected void castSpellNow() {
		// Call superclass method first
		super.castSpellNow();
		
		// Compute the blast vector, passed to mind
		rangeVector.normalize();
		rangeVector.scale(BLAST_DISTANCE);
		
		// Rotate it around the y-axis to match the entity's
		selectedEntity.getRotation(targetRotation);
		rangeVector.rotateY(-targetRotation[1]);
		rangeVector.toFloats(blastVector);
		
		// All trajectories have the same height
		blastVector[1] = BLAST_DISTANCE;
		
		// Send the blast force to the server
		queryMind(new StringBuffer("t|")
				.append(selectedEntity.getEntityName())
				.append("|")
				.append(blastVector[0])
				.append("|")
				.append(blastVector[1])
				.append("|")
				.append(blastVector[2])
				.toString()
				);
		
		DebugLog.debugPrint("\tBlastBody - castSpellNow");
	}

	/**
	 * Starts the particle system in the direction of the target entity.
	 */
	@Override
	protected void activateSpell() {
		DebugLog.debugPrint("\tBlastBody - activateSpell");
		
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
		
		// Trigger anything else that should happen
		super.activateSpell();
	}

}
