/*
 * Maps an ammunition ID to its projectile and to its impact and in-flight sound IDs, and preloads
 * sounds and projectiles.
 */
package muse.client.combat;

import muse.client.combat.projectile.Projectile;
import muse.util.character.SkinManager;

/**
 * Supplies projectiles and sounds for ammunition types.
 */
public interface AmmunitionFactory {

	public Projectile getProjectile(short ammoID);

	public int getImpactSound(short ammoID);

	public int getInflightSound(short ammoID);

	public void preLoadSounds();

	public void preLoadProjectiles(SkinManager skinManager);

}
