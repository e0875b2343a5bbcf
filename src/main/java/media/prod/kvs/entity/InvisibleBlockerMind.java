/*
 * Volume detector that sets a fixed 110 by 214 by 56 bounding box and pushes back type-1
 * intruders. The push runs against their horizontal velocity and adds a small upward force.
 */
package media.prod.kvs.entity;

import muse.entity.Entity;
import muse.entity.PhysicsParams;
import muse.entity.VolumeDetectorMind;
import muse.util.Log;

public class InvisibleBlockerMind extends VolumeDetectorMind {
	
	public void initialize() {
		super.initialize();
		
		// Set the size of the collision cube
		int[] blockerBoundingBox = new int[3];
		blockerBoundingBox[0] = 110;
		blockerBoundingBox[1] = 214;
		blockerBoundingBox[2] = 56;
		setProperty(this, (byte) 4, "boundingBox", 3, blockerBoundingBox, null);
	}


	/**
	 * Reused for each intruder instead of allocating a new array.
	 */
	float[] intruderForce = new float[3];

	/*
	 * Pushes an intruding entity back against its direction of travel.
	 */
	protected void sendWorldEvent(Entity intruder) {

		if (intruder.isType(1)) {
			
			// Set the force vector
			PhysicsParams intrPhysics = intruder.getPhysicsParams();
			
			// The push is 1000 times the velocity, reversed. For example, an X velocity of 0.5
			// gives an X force of −500. The Y force is a fixed 20, and vertical velocity is
			// ignored.
			intruderForce[0] = (-1000.0f * intrPhysics.velocity[0]);
			intruderForce[1] = 20.0f;
			intruderForce[2] = (-1000.0f * intrPhysics.velocity[2]);
			
			Log.logInfo("InvisibleBlockerMind[sendWorldEvent]: THERE WAS AN INTRUDER : " + intruder.getEntityName() + " in direction " + intruderForce[0] + ", " + intruderForce[1] + ", " + intruderForce[2]);
			theLocale.applyForce(intruder, intruderForce, (byte) 20);
		}
	}


}
