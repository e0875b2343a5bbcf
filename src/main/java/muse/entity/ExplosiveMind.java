/*
 * Server-side behaviour of an explosive crate. It declares the crate's properties and copies
 * explosionDamage and explosionRange into fields through property callbacks. It detonates by
 * adding a projectile of ammo type 10 at its own position to the server combat manager, then
 * respawning. Detonation comes from setting "explode", from damage (damaged forwards to broken),
 * or from a trigger with no parent entity. A trigger with a parent instead finds a surface target,
 * throws the crate from the parent's inventory and teleports it onto that surface. combatManager
 * and targetFinder exist only between initialize and destroyed.
 */
package muse.entity;

import muse.client.combat.projectile.Projectile;
import muse.math.Vector3;
import muse.server.CombatManager;
import muse.util.DebugLog;

/**
 * An explosive that detonates when it is damaged, broken or told to explode.
 */
public class ExplosiveMind extends EntityMind {
	
	/**
	 * Set in initialize and cleared in destroyed; explodeIfArmed calls through it, so detonation
	 * must happen between those two calls.
	 */
	private CombatManager combatManager;
	private TargetFinder targetFinder;
	
	private int explosionRange;
	private short explosionDamage;
	
	/**
	 * Scratch buffer that getPosition fills on each detonation before the projectile is placed.
	 */
	private float[] projectilePos = new float[3];
	/**
	 * Projectile kind requested from the ammunition factory for every detonation of this entity.
	 */
	private short ammoType = 10;
	
	/**
	 * targetNormal, targetPos, aimRotation and aimVector are scratch values reused by
	 * requestTrigger to place and orient the crate on the target surface.
	 */
	private float[] targetNormal = new float[3];
	private float[] targetPos = new float[3];
	private float[] aimRotation = new float[3];
	private Vector3 aimVector = new Vector3();
	
	public ExplosiveMind() {
		
	}
	
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
        addEntityType(134217728);
	}
	
	public void initPropertyInfo() {
		super.initPropertyInfo();
		String[] list = null;
        
		try {
			addPropertyInfo(new PropertyInfo("focusInfo", "FI_EXPLOSIVE"), 1, 1, 0);
			// Allowed up to Integer.MAX_VALUE, but processPropertyChange clamps it into the short
			// field.
			addPropertyInfo(new PropertyInfo("explosionDamage", 0, Integer.MAX_VALUE, 50), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("shader", "metal"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("explosionRange", 0, Integer.MAX_VALUE, 15), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("explode", false), 1, 1, 16);	
			
			list = new String[]{"BILLBOARD", "SPHERICAL"};
			addPropertyInfo(new PropertyInfo("explosionType", list, "BILLBOARD"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("hasParticles", false), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("emitter", "explosion.dpe"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("armed", true), 1, 1, 0);
			
			addPropertyInfo(new PropertyInfo("enableRespawn", true), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("hideDelay", 0, Integer.MAX_VALUE, 0), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("minRespawnDelay", 0, Integer.MAX_VALUE, 10), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("maxRespawnDelay", 0, Integer.MAX_VALUE, 10), 1, 1, 0);
			
			list = new String[] { "RS_CURRENT", "RS_ENTRY_POS", "RS_RESPAWN_POS" };
            addPropertyInfo(new PropertyInfo("rs_location", list, "RS_CURRENT"), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("rs_respawn_pos", 0, Integer.MAX_VALUE, "0|0|0|UniVolume"), 1, 1, 0);
            
            addPropertyInfo(new PropertyInfo("numberDebris", 0, Integer.MAX_VALUE, 5), 1, 1, 0);
            addPropertyInfo(new PropertyInfo("baseDebrisSkin", 0, Integer.MAX_VALUE, "tnt_piece"), 1, 1, 0);
			
			// Overrides inherited defaults so the entity looks like a crate and can be damaged;
			// damage is what reaches damaged() and so the detonation check.
			getPropertyInfo("skin").setDefault("tnt_crate");
			getPropertyInfo("damageable").setDefault(new Boolean(true));
			
			getPropertyInfo("volume").setNotUsed();
			getPropertyInfo("range").setNotUsed();
			getPropertyInfo("soundtype").setNotUsed();
        }
        catch(InvalidPropertyValueException ipve) {
        	DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
        }
	}
	
	public void initialize() {
		super.initialize();
		
		targetFinder = new TargetFinder((LocaleCore)theLocale);
		combatManager = theLocale.getServerCombatManager();
		
		// forceCallback runs the change handler at once, so the fields start with the current
		// values (defaults 50 and 15). "explode" is only subscribed, so a later change to it is
		// what fires explodeIfArmed.
		getProperty("explosionDamage").setCallback(this);
		getProperty("explosionDamage").forceCallback();
		
		getProperty("explosionRange").setCallback(this);
		getProperty("explosionRange").forceCallback();
		
		getProperty("explode").setCallback(this);
	}
	
	protected void processPropertyChange(Property prop, String propInfo) {	
		String propName = prop.getName();
		
		if (propName.equals("explode")) {
			explodeIfArmed();
		}
		else if (propName.equals("explosionDamage")) {
			// Clamped before the narrowing cast: 40000 becomes 32767, whereas a bare (short) cast
			// would wrap it to -25536. The property's minimum of 0 keeps the result non-negative.
			explosionDamage = (short)Math.min(prop.getInt(this), Short.MAX_VALUE);
		}
		else if (propName.equals("explosionRange")) {
			explosionRange = prop.getInt(this);
		}
		
		super.processPropertyChange(prop, propInfo);
	}
	
	public void requestTrigger(int triggererID, int controllerID) {		
		// With no parent entity there is nobody to throw the crate, so the else branch detonates
		// it through the "explode" property.
		Entity player = localeCore.getEntity(getPropertyInt("parentEID"));
		
		if (player != null) {
			targetFinder.setPlayer(player);
			targetFinder.findTarget();
			
			if (targetFinder.isTargetValid()) {
				targetFinder.getPositionNormals(targetNormal);
				targetFinder.getPositionFloat(targetPos);

				// translate yourself to ground level (or at least sort of)
				targetPos[0] = targetPos[0] + (int)(getHalfHeight() * targetNormal[0]);
				// Moves the target point off the surface by half the entity height along the
				// normal. The product is truncated to int before adding, e.g. half height 12.5
				// with normal (0,1,0) adds 12.
				targetPos[1] = targetPos[1] + (int)(getHalfHeight() * targetNormal[1]);
				targetPos[2] = targetPos[2] + (int)(getHalfHeight() * targetNormal[2]);
				
				aimVector.set(targetNormal);
				// The surface normal becomes Euler angles, and 90 is added to the first angle to
				// tilt the crate relative to the normal's direction.
				aimVector.toAngles(aimRotation);			
				aimRotation[0] += 90.0f;

				// explosive's thrown item
				((LocaleMind)theLocale).throwInventoryItem(player, getEntityID(), null);
				
				// Places the crate at the adjusted point in the target finder's cell, using the
				// aim rotation just computed.
				localeCore._teleportEntity(this, targetPos, aimRotation, targetFinder.getTargetCellName(), 4L);
			}
		}
		else {
			setProperty("explode", true);
		}
	}
	
	protected void damaged() {
		// Any damage takes the same path as breaking, so the armed and condition checks in
		// explodeIfArmed decide whether it goes off.
		broken();
	}
	
	protected void broken() {	
		explodeIfArmed();
		
		super.broken();
	}
	
	private final void explodeIfArmed() {
		Projectile p;
		
		// All three must hold: condition 0, inside a combat cell, and "armed" true. Otherwise
		// setting "explode" or damaging the crate does nothing here.
		if (getCondition() == 0 &&
			isInCombatCell() &&
			getPropertyBool("armed"))
		{
			
			// The projectile's range, damage and originator are filled in before it is handed to
			// the combat manager.
			p = combatManager.getAmmunitionFactory().getProjectile(ammoType);
			
			p.impactRange = explosionRange;
			p.damage = explosionDamage;
			p.originator = this;
			
			getPosition(projectilePos);
			p.setPos(projectilePos[0], projectilePos[1], projectilePos[2]);
			
			combatManager.addProjectile(p);
			
			// Respawn follows only a detonation that actually launched a projectile.
			localeCore.respawnEntity(this);
		}		
	}
	
	public void destroyed() {	
		super.destroyed();
		
		// References are dropped after the superclass teardown; any later detonation attempt would
		// find combatManager null.
		combatManager = null;
		targetFinder = null;
	}
}
