package muse.client.combat.projectile;

import java.util.ArrayList;
import java.util.List;

import muse.entity.Entity;
import muse.util.character.Skin;
import muse.util.character.Skinable;

/**
 * Base missile/projectile object from which all projectile's must inherit
 */
public abstract class Projectile implements Skinable {

	/**
	 * Owner of the weapon the projectile was fired from.
	 */
	public Entity originator;

	/**
	 * Target entity of the projectile.
	 */
	public Entity victim;

	public int cellID;

	/**
	 * Current position of the projectile
	 */
	public float pos[] = new float[3];

	/**
	 * Previous position of the projectile
	 */
	public float prevPos[] = new float[3];

	/**
	 * Current rotation of the projectile
	 */
	public float rot[] = new float[3];

	/**
	 * Position delta of the projectile
	 */
	public double[] delta = new double[3];

	/**
	 * Start position of the projectile
	 */
	public float[] startPos = new float[3];

	/**
	 * Projectile type
	 */
	public short type = 0;

	/**
	 * Launch time of the projectile
	 */
	public long launchTime;

	public long lastTime;

	/**
	 * Fixed speed of the missile
	 */
	public float speed;

    /**
     * Current speed of the missile
     */
    public float currentSpeed;

	public float distance = 0f;

	public float lastDistance = 0f;

	/**
	 * Indicates whether the projectile shows an explosion effect
	 */
	public boolean doExplosion = false;

	public int cf = 0;

	/**
	 * Width of the projectile's explosion effect
	 */
	public int explosionWidth = 50;

	/**
	 * Height of the projectile's explosion effect
	 */
	public int explosionHeight = 50;

	/**
	 * Duration of the projectiles effect explosion
	 */
	public long explosionDuration = 1000;

	/**
	 * Whether the projectile uses particles
	 */
	public boolean hasParticles = false;

	/**
	 * Name of the emitter particle effect
	 */
	public String emitter;

	/**
	 * Explosion orientation type, BILLBOARD or SPHERICAL
	 */
	public int explosionType = BILLBOARD;

	public static final int BILLBOARD = 1;

	public static final int SPHERICAL = 2;

	/**
	 * Maximum distance of the projectile
	 */
	public float maxDistance = 10000f;

	/**
	 * The damage this projectile causes on impact
	 */
	public short damage = 0;

	/**
	 * The impact range of the projectile
	 */
	public int impactRange;

	/**
	 * The ammunition class this projectile falls into
	 */
	public byte ammoClass;

	/**
	 * The scorch mark for this projectile at impact
	 */
	public int scorchMarkSize = 30;
	
	public int impactSound = -1;
	
	public int inflightSound = -1;
	
	public float soundRange = 3000f;

	public boolean drawFlare = false;

	public static final int STANDARD = 10;

	public static final int SLOWED = 11;

	/**
	 * STANDARD or SLOWED
	 */
	public int special = STANDARD;

	/**
	 * Whether the projectile is affected by gravity
	 */
	public boolean affectedByGravity = false;

	public float[] lighting = new float[3];

	/**
	 * Indicates if the projectile is within the combat cell.
	 */
	public boolean isInCombatCell = true;

	public int damageType = 1;

	public int minimumRenderingDistance = 0;

	/* Appearance variables */
    protected String listName = null;

    /**
     * The DMGL display list
     */
    private int list = -1;

	/**
	 * Current skin which should be displayed by its associated projectile.
	 */
	protected Skin skin = null;

	/**
	 * The name of the skin.
	 */
	protected String skinName = null;

	/**
	 * The name of the skin animation.
	 */
	protected String skinAnimName = null;

	/**
	 * The time of the last frame of an animation.
	 */
	protected long animLastTime = 0L;

	public List inflightSounds = null;

	public List impactSounds = null;

	/**
	 * set the projectile position
	 * 
	 * @param x
	 *            float
	 * @param y
	 *            float
	 * @param z
	 *            float
	 */
	public void setPos(final float x, final float y, final float z) {
		// The array objects are never replaced, only refilled, so outside references to pos stay
		// valid.
		pos[0] = x;
		pos[1] = y;
		pos[2] = z;
	}

	/**
	 * set the projectile positions
	 * 
	 * @param newPos
	 *            float[]
	 */
	public void setPos(final float[] newPos) {
		// Copies only indexes 0 to 2; longer arrays are cut short, and shorter ones throw
		// ArrayIndexOutOfBoundsException.
		pos[0] = newPos[0];
		pos[1] = newPos[1];
		pos[2] = newPos[2];
	}

	/**
	 * set the projectile transform rotations
	 * 
	 * @param newRot
	 *            float[]
	 */
	public void setRot(final float[] newRot) {
		// Same copying rule as setPos: exactly three values are read.
		rot[0] = newRot[0];
		rot[1] = newRot[1];
		rot[2] = newRot[2];
	}

	public void setRot(float x, float y, float z) {
		rot[0] = x;
		rot[1] = y;
		rot[2] = z;
	}

	/**
	 * set the differential for this projectile
	 * 
	 * @param dif
	 *            double[]
	 */
	public void setDelta(final double[] dif) {
		// delta is held as double while the positions are float.
		delta[0] = dif[0];
		delta[1] = dif[1];
		delta[2] = dif[2];
	}

	/**
	 * set the originating position for this projectile
	 * 
	 * @param pos
	 *            float[]
	 */
	public void setStartPos(final float[] pos) {
		startPos[0] = pos[0];
		startPos[1] = pos[1];
		startPos[2] = pos[2];
	}

	/**
	 * set the launching time for this projectile
	 * 
	 * @param time
	 *            long
	 */
	public void setLaunchTime(final long time) {
		launchTime = time;
	}

	/**
	 * Copies position, start position, delta, rotation, originator and current
	 * speed from the given projectile
	 * @param source Projectile
	 */
	public void cloneForServer(final Projectile source) {
		// Values are copied element by element, so the two projectiles do not share arrays
		// afterwards. originator is shared by reference. Speed, type, launch time and distances
		// are not copied.
		setPos(source.pos);
		setStartPos(source.startPos);
		setDelta(source.delta);

        setRot(source.rot);

		originator = source.originator;

        currentSpeed = source.currentSpeed;
    }

	/**
	 * Returns an empty string unless a subclass overrides it.
	 */
	public String getDescription() {
		return "";
	}

	public void addInflightSound(String value) {

		// The list is created on first use, so null means no sound has been added yet.
		if (inflightSounds == null) {
			inflightSounds = new ArrayList();
		}

		inflightSounds.add(value);
	}

	public void addImpactSound(String value) {

		// Same lazy creation as the in-flight sounds.
		if (impactSounds == null) {
			impactSounds = new ArrayList();
		}

		impactSounds.add(value);
	}

	/*
	 * Appearance tracking methods
	 */

	/**
	 * Whether a skin name is set
	 * 
	 * @return boolean
	 */
	public boolean hasSkin() {

		// Tests skinName, not skin. setSkin never sets the name, so a projectile can have a skin
		// and still report false.
		if (skinName != null) {
			return true;
		}

		return false;
	}

	/**
	 * Get the skinable's current skin object.
	 * 
	 * @return Skin the Skin this skinable is currently using
	 */
	public Skin getSkin() {
		return skin;
	}

	/**
	 * Get the skinable's current skin name.
	 * 
	 * @return String the name of the skin
	 */
	public String getSkinName() {
		return skinName;
	}

	/**
	 * Get the skinable's current skin animation name.
	 * 
	 * @return String the name of the skin animation
	 */
	public String getSkinAnimName() {
		return skinAnimName;
	}

	/**
	 * Mark that this skinable is currently appearing using the given skin.
	 * The skin name is not used.
	 * 
	 * @param newSkin
	 *            Skin the new Skin that this skinable would like to wear.
	 */
	public void setSkin(Skin newSkin, String newSkinName) {
		// newSkinName is ignored, so skinName keeps whatever value it had.
		setSkin(newSkin);
	}

	public void setSkin(Skin newSkin) {
		skin = newSkin;
	}

	/**
	 * Return the time at which the last animation frame of an animation
	 * completed.
	 * 
	 * @return long The time.
	 */
	public long getAnimLastTime() {
		return animLastTime;
	}

	/**
	 * Set the time at which the last animation frame of an animation completed.
	 * 
	 * @param time
	 *            long The time.
	 */
	public void setAnimLastTime(long time) {
		animLastTime = time;
	}

	/**
	 * Whether a display list name is set.
	 * 
	 * @return boolean
	 */
	public boolean hasList() {
		// Tests listName, not list. list stays -1 until setList is called.
		return listName != null;
	}

	/**
	 * Return the DMGL display list object for this skin model.
	 * 
	 * @return int the DMGL display list
	 */
	public int getList() {
		return list;
	}

	/**
	 * Return the name of the display list object for this skin model.
	 * 
	 * @return String the name of the display list
	 */
	public String getListName() {
		return listName;
	}

	/**
	 * Sets the DMGL display list object for this skin model.
	 * 
	 * @param object
	 *            the DMGL display list
	 */
	public void setList(int object) {
		list = object;
	}
}
