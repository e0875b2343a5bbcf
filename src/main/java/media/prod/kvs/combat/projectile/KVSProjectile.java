package media.prod.kvs.combat.projectile;

import muse.client.combat.projectile.Projectile;

/**
 * A collection of fields that are common to all KVS projectiles.
 */
public class KVSProjectile extends Projectile
{
    /**
     * Rotation range for a projectile in flight; stays 0 to 0 unless a subclass sets it.
     */
    public float    expRotationMin = 0.0f;
    public float    expRotationMax = 0.0f;
    public float    currentRotationSpeed = 0.0f;
}
