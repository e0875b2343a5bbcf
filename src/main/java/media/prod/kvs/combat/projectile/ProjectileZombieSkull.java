/*
 * Configures a zombie skull projectile that matches the other zombie projectiles in speed, range,
 * gravity and spin limits, with a head skin and a single impact sound; getDescription returns a
 * fixed key.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a 'zombie skull' projectile.
 */
public class ProjectileZombieSkull extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileZombieSkull()
    {
        super();
        
        speed               = 5.0f;
        currentSpeed        = speed;
        type                = 26;
        damageType          = 26;
        damage              = 0;
        maxDistance         = 15000.0f;
        ammoClass           = 26;

        scorchMarkSize      = 0;

        skinName            = "ct_wpn_head_01";
        
        affectedByGravity   = true;

        minimumRenderingDistance = 100;

        expRotationMin      = 1.001f;
        expRotationMax      = 4.0f;

        // Unlike the flesh and guts projectiles, only one impact sound is added.
        addImpactSound("cemetery/skull_impact.wav");
    }

    public String getDescription()
    {
        return "AMMO_ZOMBIE_SKULL";
    }
}
