package muse.client.combat;

import muse.client.combat.projectile.Projectile;
import muse.entity.Entity;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;

/**
 * Interface for handling the projectiles on the client.
 */
public interface ProjectileManager {

	/**
	 * CombatManager builds the implementation by reflection, so it must declare a public
	 * constructor with exactly the parameter types CombatManager asks for.
	 */
	public void drawProjectiles(float[] camRotation);

	/**
	 * Add a projectile to animate on the client
	 * 
	 * @param ammo
	 *            Projectile
	 */
	public void addProjectile(Projectile ammo);

	/**
	 * Add a slowed shooter
	 * 
	 * @param shooter
	 *            Entity
	 */
	public void addSlowedShooter(Entity shooter);

	public void removeSlowedShooter(Entity shooter);

	public void addShell(Projectile shell);

	/**
	 * Remove this projectile from the client's projectiles.
	 * 
	 * @param ammo
	 *            Projectile
	 * @param explode
	 *            boolean
	 */
	public void removeProjectile(Projectile ammo, boolean explode);

	public void setPlayer(PlayerMind player);

	public void setLocaleBody(LocaleBody bd);

	public void removeEntity(Entity explosionEntity);

	public AmmunitionFactory getAmmunitionFactory();

	public void initWeaponFX();

}
