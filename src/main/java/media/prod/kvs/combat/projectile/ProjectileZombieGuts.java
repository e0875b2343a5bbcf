/*
 * Sets up a zombie guts projectile, built like the zombie flesh one but with a ribs skin, its own
 * type and ammo class, and two guts impact sounds.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a 'zombie guts' projectile.
 */
public class ProjectileZombieGuts extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileZombieGuts()
    {
        super();
        
        speed               = 5.0f;
        currentSpeed        = speed;
        type                = 24;
        damageType          = 24;
        damage              = 0;
        maxDistance         = 15000.0f;
        ammoClass           = 24;

        scorchMarkSize      = 0;

        skinName            = "ct_wpn_ribs_01";
        
        affectedByGravity   = true;

        minimumRenderingDistance = 100;

        expRotationMin      = 1.001f;
        expRotationMax      = 4.0f;

        // One call per sound, so two impact sounds are registered, in this order.
        addImpactSound("cemetery/guts_impact.wav");
        addImpactSound("cemetery/guts_impact02.wav");
    }

    public String getDescription()
    {
        return "AMMO_ZOMBIE_GUTS";
    }
}
