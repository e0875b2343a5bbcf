/*
 * Configures a slow, gravity-affected zombie flesh projectile with a femur skin, spin limits and
 * two impact sounds, and returns a fixed description key.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a 'zombie flesh' projectile.
 */
public class ProjectileZombieFlesh extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileZombieFlesh()
    {
        super();
        
        speed               = 5.0f;
        currentSpeed        = speed;
        type                = 25;
        damageType          = 25;
        damage              = 0;
        maxDistance         = 15000.0f;
        ammoClass           = 25;

        scorchMarkSize      = 0;

        skinName            = "ct_wpn_femur_01";
        
        affectedByGravity   = true;

        minimumRenderingDistance = 100;

        // Same spin limits as the grenade and the vial.
        expRotationMin      = 1.001f;
        expRotationMax      = 4.0f;

        // Each call registers one more impact sound, so this projectile ends up with two.
        addImpactSound("cemetery/zombie_impact01.wav");
        addImpactSound("cemetery/zombie_impact02.wav");
    }

    public String getDescription()
    {
        return "AMMO_ZOMBIE_FLESH";
    }
}
