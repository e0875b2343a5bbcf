/*
 * Makes a zombie NPC burst into three separate part entities. Setting "explode" calls explode(),
 * which hides the zombie and claims one free dummy entity for each part by name. It then marks
 * each dummy as taken, shows it, teleports it around the zombie, sets "doFx" and pushes each part
 * with a force of random direction and size. The position buffers and forceVector are fields
 * reused from call to call.
 */
package media.prod.kvs.entity;

import java.util.Random;

import muse.entity.Entity;
import muse.entity.InvalidPropertyValueException;
import muse.entity.NPCMind;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;

public class ExplodingZombieMind extends NPCMind {
	private Random random3 = new Random();
	
	private float[] explosionPosition = new float[3];
	private float[] explosionRotation = new float[3];

	/**
	 * Rotated in place during explode, so each part's direction builds on the rotation before it,
	 * even across calls.
	 */
	Vector3 forceVector = new Vector3();
	
	
	public void initialize() {
		super.initialize();

		// The horizontal part is 300 and the vertical part is 1000. setLength later rescales the
		// whole vector while rotateY keeps this upward tilt.
		forceVector.set(300.0f, 1000.0f, 0.0f);
		
		// Register for the explosion
		getProperty("explode").setCallback(this);
	}

	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		
		PropertyInfo info;
		
		try {
			info = new PropertyInfo("explode", true);
			addPropertyInfo(info, 1, 1, 0);
			
			info = new PropertyInfo("doFx", true);
			addPropertyInfo(info, 1, 1, 16);
			
			info = new PropertyInfo("moan", false);
			addPropertyInfo(info, 1, 1, 0);						


			info = getPropertyInfo("skin");
			info.setDefault("ks_char_zombie_02");

		} catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
		}
	}

	protected void processPropertyChange(Property property, String value) {
		super.processPropertyChange(property, value);
		
		// explode hides the zombie first, so any later "explode" change does nothing until the
		// zombie is shown again.
		if (property.getName().equals("explode") && !getPropertyBool("hidden")) {
			explode();
		}
	}


	public void explode() {
		// Hide this entity
		setProperty("hidden", true);
		
		// Find some free dummies
		Entity skull = findFreeDummy("DummySkull");
		// Each part uses its own name series, so the three searches never return the same entity.
		Entity arms = findFreeDummy("DummyFlesh");
		Entity guts = findFreeDummy("DummyGuts");
		
		// If we have everything we need
		if (skull != null && arms != null && guts != null) {
			
			// Tell the dummies they're no longer free
			skull.setProperty(skull, (byte) 3, "free", null, 0, false, 0.0f);
			arms.setProperty(arms, (byte) 3, "free", null, 0, false, 0.0f);
			guts.setProperty(guts, (byte) 3, "free", null, 0, false, 0.0f);
			
			// Make the dummies visible
			skull.setProperty(skull, (byte) 3, "hidden", null, 0, false, 0.0f);
			arms.setProperty(arms, (byte) 3, "hidden", null, 0, false, 0.0f);
			guts.setProperty(guts, (byte) 3, "hidden", null, 0, false, 0.0f);
			
			// Read fresh on each call because the force step below overwrites explosionPosition.
			getPosition(explosionPosition);
			getRotation(explosionRotation);
			
			// Move them into place for the explosion
			explosionPosition[1] += 75.0f;
			localeCore._teleportEntity(skull, explosionPosition, explosionRotation, localeCore.getCellName(getCellID()), 1L);

			// Offsets add up from the zombie's Y position: the skull goes to +75, the guts to +20
			// (75 − 55) and the arms to −20 (20 − 40).
			explosionPosition[1] -= 55.0f;
			localeCore._teleportEntity(guts, explosionPosition, explosionRotation, localeCore.getCellName(getCellID()), 1L);

			explosionPosition[1] -= 40.0f;
			localeCore._teleportEntity(arms, explosionPosition, explosionRotation, localeCore.getCellName(getCellID()), 1L);
			
			// Make the explosion happen
			setProperty("doFx", true);						

			// Skull Properties
			forceVector.rotateY(360.0f * random3.nextFloat());
			// Each part gets an extra random turn of 0 to 360 degrees about Y and a length from
			// 500 to 1000. For example, a nextFloat of 0.4 gives a length of 700.
			forceVector.setLength(500.0f + 500.0f * random3.nextFloat());
			// explosionPosition now serves as the force buffer and no longer holds a position.
			forceVector.toFloats(explosionPosition);
			theLocale.applyForce(skull, explosionPosition, (byte) 20);

			// Arm Properties
			forceVector.rotateY(360.0f * random3.nextFloat());
			forceVector.setLength(500.0f + 500.0f * random3.nextFloat());
			forceVector.toFloats(explosionPosition);
			theLocale.applyForce(arms, explosionPosition, (byte) 20);
			
			// Entrails Properties
			forceVector.rotateY(360.0f * random3.nextFloat());
			forceVector.setLength(500.0f + 500.0f * random3.nextFloat());
			forceVector.toFloats(explosionPosition);
			theLocale.applyForce(guts, explosionPosition, (byte) 20);
		
		} else {
			// The zombie stays hidden here even though no pieces appear.
			Log.logWarning("ExplodingZombieMind - Missing some pieces to create a proper explosion.  Try adding more dummies.");
		}
	}


	/**
	 * Tries baseName0, baseName1 and so on in order, and returns the first entity whose "free"
	 * property is true. It returns null at the first name that has no entity. For example, if
	 * DummySkull0 is taken and DummySkull1 is free, it returns DummySkull1. If DummySkull1 does
	 * not exist, the search stops there even when DummySkull2 exists.
	 */
	private Entity findFreeDummy(String baseName) {
		int dummyNumber = 0;
		boolean needToSearch = true;
		boolean free = false;
		Entity rv = null;

		// Loop until we find a useable Dummy Body part	
		while (needToSearch) {
			Log.logInfo("KvsEntityUtil - Searching for " + baseName + dummyNumber + "...");
			String dummyName = baseName + dummyNumber;

			Entity dummy = localeCore.getEntityByName(dummyName);
			
			// If the dummy does not exist
			if (dummy == null) {
				// No more dummies of this type, return with no dummy
				Log.logInfo("KvsEntityUtil - free dummy entity with base name " + baseName + dummyNumber  + " was not found.  Try raising dummy count.");
				return rv;			
			} else {
	
				// Is the dummy free?
				free = getProperty(dummy.getEntityID(), "free").getBoolean(dummy);
	
				if (free) {
					// Got one we can use, done searching
					rv = dummy;
					needToSearch = false;
				} else {
					// Not this one, on to the next
					dummyNumber++;
				}
			}
		}
		
		// Reached only after a free dummy was found, so rv is not null here.
		return rv;
	}
}
