/*
 * Makes a breakable item that fires an explosion projectile at its own position and scatters
 * debris shells when it is damaged, broken or its explode property changes. Property callbacks
 * cache arming and the debris count. A change to the base debris skin is only flagged, and the two
 * skin display lists are loaded on the next update. Triggering is refused with a notice unless the
 * item is in a combat cell and the current target's surface matches its shader. All explosion work
 * goes through the locale's projectile manager, which initialize fetches and destroyed clears.
 */
package muse.entity;

import java.util.Random;

import muse.client.combat.ProjectileManager;
import muse.client.combat.projectile.Projectile;
import muse.math.Vector3;

public class ExplosiveBody extends EntityBody {

	protected ProjectileManager projectileManager;
	private TargetFinder targetFinder;

	private float position[] = new float[3];
	protected short ammoType = EntityConstants.TNT_AMMO_1;

	/**
	 * The seed is fixed, so every instance draws the same sequence of debris angles, spins and
	 * skins.
	 */
	private Random random = new Random(469L);
	private Vector3 orientation = new Vector3();

	private float lighting[] = new float[4];

	/**
	 * These hold the display lists for base+"0" and base+"1". A value of -1 means not loaded,
	 * which suppresses debris in explode.
	 */
	private int debrisSkins[] = new int[]{-1, -1};
	private boolean debrisSkinChanged;
	private short debrisCount = 0;

	private Object messageArgs[] = new Object[1];

    /**
     * Whether the body explodes when triggered.
     */
    private boolean armed;

	public void initialize() {
		super.initialize();

		projectileManager = theLocale.getProjectileManager();

		getProperty("numberDebris").setCallback(this);
		getProperty("numberDebris").forceCallback();

		getProperty("baseDebrisSkin").setCallback(this);
		getProperty("baseDebrisSkin").forceCallback();

		getProperty("armed").setCallback(this);
		getProperty("armed").forceCallback();
        // explode gets a callback but no forceCallback, so an explosion happens only on a later
        // change, not during initialize.
        getProperty("explode").setCallback(this);

		targetFinder = ((LocaleBody)theLocale).getTarget();
	}

    public void destroyed() {
    	super.destroyed();
		projectileManager = null;
		targetFinder = null;
    }


	protected void processPropertyChange(Property prop, String oldValue) {

		String name = prop.getName();
		if (name.equals("explode")) {
			explode();
		} else if (name.equals("armed")) {
			armed = prop.getBoolean(this);
		} else if (name.equals("numberDebris")) {
			debrisCount = (short) prop.getInt(this);
		} else if (name.equals("baseDebrisSkin")) {
			// Loading is deferred to update, which clears the flag only after loadDebrisSkins has
			// run.
			debrisSkinChanged = true;
		}
		super.processPropertyChange(prop, oldValue);
	}

	public void update(long dt) {
		super.update(dt);
		if (debrisSkinChanged) {
			loadDebrisSkins();
			debrisSkinChanged = false;
		}
	}


    /**
	 * @see EntityBody#requestTrigger(int, int)
	 */
	public void requestTrigger(int eventId, int eventData) {
		// Only allowed with a valid target whose surface matches this item's shader.
		if (projectileManager == null ||
			!isInCombatCell() ||
			!targetFinder.isTargetValid() ||
			!targetFinder.getTargetShader().getSurfaceParam((short) 3).equals(getPropertyString("shader")))
		{
			messageArgs[0] = getEntityName();
			theLocale.getUI().showNotice(getString("CANNOT_PLACE_ITEM_HERE"), 3000L, messageArgs);
			return;
		}

		super.requestTrigger(eventId, eventData);
	}

	private void loadDebrisSkins() {
		debrisSkins[0] = -1;
		debrisSkins[1] = -1;

		String baseDebrisSkin = getPropertyString("baseDebrisSkin");
		if (baseDebrisSkin.length() > 0) {
			debrisSkins[0] = ((LocaleCore)theLocale).loadSkinDisplayList(baseDebrisSkin + "0", true,
																		 this);
			debrisSkins[1] = ((LocaleCore)theLocale).loadSkinDisplayList(baseDebrisSkin + "1", true,
																		 this);
		}
	}

    /**
     * Tells whether this breakable body is armed.
     * @return  if the body is armed.
     */
    public boolean isArmed() {
        return armed;
    }

	protected void damaged() {
		// Any damage is routed through broken, so the item explodes on the first hit.
		broken(); // always explode automatically
	}

	protected void broken() {
        // explode runs before the base class handling, because it returns early for a
        // non-standalone body whose condition is not OPERATIONAL.
        explode();
  		super.broken();
	}

	private final void explode() {
		if (!isStandAlone && getCondition() != EntityConstants.OPERATIONAL) {
			return;
		}

		// Reads the armed property directly rather than the cached field. All three conditions
		// must hold, or nothing is fired.
		if (projectileManager != null &&
			isInCombatCell() &&
            getPropertyBool("armed"))
		{

			Projectile p = projectileManager.getAmmunitionFactory().getProjectile(ammoType);
			p.originator = this;
			// Any explosionType other than BILLBOARD, including an empty one, gets explosionType
			// 2.
			if (getPropertyString("explosionType").equals("BILLBOARD")) {
				p.explosionType = 1;
			} else {
				p.explosionType = 2;
			}

			p.hasParticles = getPropertyBool("hasParticles");
			if (p.hasParticles) {
				p.emitter = getPropertyString("emitter");
			}

			getPosition(position);
			p.setPos(position[0], position[1], position[2]);

			projectileManager.addProjectile(p);

			// Scatter debris pieces if debris skins are loaded.
			if (debrisSkins[0] >= 0) {
				for (int i=0; i<debrisCount; i++) {
					spawnDebris(p);
				}	 // for (int i=0; i<n; i++)
			}
		}
	}

	private final void spawnDebris(Projectile parentShell) {
		// Spawn a debris 'shell' projectile
		Projectile debris = projectileManager.getAmmunitionFactory().getProjectile(EntityConstants.WOOD_PIECE_1);
		debris.originator = this;
		debris.pos[0] = parentShell.pos[0];
		debris.pos[1] = parentShell.pos[1];
		debris.pos[2] = parentShell.pos[2];

		debris.setStartPos(debris.pos);
		debris.prevPos[0] = debris.pos[0];
		debris.prevPos[1] = debris.pos[1];
		debris.prevPos[2] = debris.pos[2];

		// Random launch direction: 15 to 85 degrees pitch, any heading
		orientation.set(0, 0, 1);
		// Pitch is 15 + nextFloat*70; for example, a draw of 0.5 gives 50 degrees. The rotated
		// unit vector is added to the shell's existing delta rather than replacing it.
		orientation.rotateByAngles(random.nextFloat()* 70 + 15, random.nextFloat()*360, 0);
		orientation.addTo(debris.delta);

		debris.rot[0] = random.nextFloat()*20;
		debris.rot[1] = random.nextFloat()*180;
		debris.rot[2] = random.nextFloat()*35;

		// Set a debris skin:
		if (random.nextFloat() < 0.5f) {
			debris.special = debrisSkins[0];
		} else {
			debris.special = debrisSkins[1];
		}

		getAmbientLight(lighting);
		debris.lighting[0] = lighting[0];
		debris.lighting[1] = lighting[1];
		debris.lighting[2] = lighting[2];
		debris.setLaunchTime(theLocale.getWorldTime());
		projectileManager.addShell(debris);
	}

	public int getFirstPersonViewType() {
		return EntityConstants.FPV_STANDARD;
	}

}
