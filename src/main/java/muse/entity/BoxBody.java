package muse.entity;

import java.util.Random;

import muse.client.combat.ProjectileManager;
import muse.client.combat.projectile.Projectile;
import muse.math.Vector3;
import muse.util.DebugLog;

/**
 * When broken, plays its sound and throws debrisCount debris projectiles from its own position.
 */
public class BoxBody extends EntityBody {

	protected ProjectileManager projectileManager;
	private float[] spawnPosition = new float[3];
	/**
	 * A fixed seed gives every box the same sequence of launch angles, spins and skins.
	 */
	private Random random = new Random(469);
	private Vector3 launchTransform = new Vector3();
	private float[] ambientLight2 = new float[4];
	private int[] debrisSkins = new int[2];
	private boolean debrisSkinDirty;
	/**
	 * -7 marks that no sound has been added yet. The first soundname callback removes it before
	 * adding the real sound.
	 */
	private int soundId = -7;
	private short debrisCount = 0;

	@Override
	public void initialize() {
		super.initialize();
		projectileManager = theLocale.getProjectileManager();

		(getProperty("numberDebris")).setCallback(this);
		(getProperty("numberDebris")).forceCallback();
		(getProperty("baseDebrisSkin")).setCallback(this);
		(getProperty("baseDebrisSkin")).forceCallback();
		(getProperty("soundname")).setCallback(this);
		(getProperty("soundname")).forceCallback();
	}

	public void destroyed() {
		super.destroyed();
		projectileManager = null;
	}

	/**
	 * When damaged, call this to check if broken and respond accordingly
	 */
	@Override
	protected void damaged() {
		this.broken();
	}

	@Override
	protected void broken() {

		// No explosion happens before initialize or after destroyed, because projectileManager is
		// null then.
		if (projectileManager != null) {
			// Explode if not already broken AND health has dropped below 90%.
			// ONLY explode if eligible to send projectiles.
			if (getCondition() == 0) {
				// The float cast avoids integer division. Example: health 89 of maxHealth 100
				// gives 0.89, so the box explodes.
				if (((float) getHealth() / getPropertyInt("maxHealth")) < 0.9f) {

					this.explode();

					super.broken();

				}
			}
		}
	}

	@Override
	protected void processPropertyChange(Property prop, String oldValue) {
		//
		// Do something about this property specifically.
		//
		String name = prop.getName();

		if (name.equals("numberDebris")) {

			// Narrowed to short, the type explode loops against.
			debrisCount = (short) prop.getInt(this);
		} else if (name.equals("baseDebrisSkin")) {
			// The skins are loaded on the next update.
			debrisSkinDirty = true;
		} else if (name.startsWith("soundname")) {
			this.removeSound(soundId);
			String soundName = prop.getString(this).trim();
			soundId = this.addSound(soundName);
		}
		//
		// Now have this property processed by super.
		//
		super.processPropertyChange(prop, oldValue);
	}

	@Override
	public void update(long timeDelta) {
		super.update(timeDelta);

		// Skins are loaded on the next update rather than inside the property callback.
		if (debrisSkinDirty) {
			this.loadDebrisSkins();
			debrisSkinDirty = false;
		}

	}

	/**
	 * Loads the two debris piece skins named after the base debris skin.
	 */
	private void loadDebrisSkins() {
		// Two skins are expected, the base name plus "0" and "1". For example "wood_piece" gives
		// "wood_piece0" and "wood_piece1".
		String baseSkin = this.getPropertyString("baseDebrisSkin");

		debrisSkins[0] = ((LocaleCore) theLocale)
		                         .loadSkinDisplayList(baseSkin + "0", true, this);

		debrisSkins[1] = ((LocaleCore) theLocale)
		                         .loadSkinDisplayList(baseSkin + "1", true, this);

	}

	private final void explode() {

		if (getCondition() == 0) {

			getPosition(spawnPosition);

			theLocale.playSound(soundId);

			for (int i = 0; i < debrisCount; i++) {

				this.launchDebris();
			}

		} else {
			DebugLog.debugPrint("Box " + this.getEntityName()
					+ " is not operational.");
		}
	}

	/**
	 * Fires the projectiles
	 */
	private final void launchDebris() {

		Projectile projectile = projectileManager.getAmmunitionFactory()
		                                         .getProjectile(EntityConstants.WOOD_PIECE_1);

		projectile.originator = this;

		// The position must be set before setStartPos. prevPos is set equal to it, so the
		// projectile shows no travel on its first step.
		projectile.pos[0] = spawnPosition[0];
		projectile.pos[1] = spawnPosition[1];
		projectile.pos[2] = spawnPosition[2];

		// Set the start position once the position has been set.
		projectile.setStartPos(projectile.pos);

		projectile.prevPos[0] = projectile.pos[0];
		projectile.prevPos[1] = projectile.pos[1];
		projectile.prevPos[2] = projectile.pos[2];

		// Launch mostly upward with a random tilt and heading.
		launchTransform.set(0, 0, 1);

		// Tilts the up vector by 15 to 85 degrees and turns it to a random heading from 0 to 360.
		launchTransform.rotateByAngles(random.nextFloat() * 70 + 15, random
				.nextFloat() * 360, 0);

		// The launch direction is added to the projectile's existing delta.
		launchTransform.addTo(projectile.delta);

		projectile.rot[0] = random.nextFloat() * 20;
		projectile.rot[1] = random.nextFloat() * 180;
		projectile.rot[2] = random.nextFloat() * 35;

		// Each of the two debris skins is picked with equal chance.
		if (random.nextFloat() < .5f) {
			projectile.special = debrisSkins[0];
		} else {
			projectile.special = debrisSkins[1];
		}

		this.getAmbientLight(ambientLight2);
		projectile.lighting[0] = ambientLight2[0];
		projectile.lighting[1] = ambientLight2[1];
		projectile.lighting[2] = ambientLight2[2];
		
		projectile.setLaunchTime(theLocale.getWorldTime());
		
		projectileManager.addShell(projectile);
	}

	/**
	 * First person view type used for boxes.
	 */
	@Override
	public int getFirstPersonViewType() {
		return EntityConstants.FPV_STANDARD;
	}

}
