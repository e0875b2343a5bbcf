/*
 * Configures a slow, gravity-affected chemical vial with a scorch mark of 12, a vial skin, spin
 * limits and the grenade impact sound; getDescription returns a fixed key.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents a chemical vial projectile.
 */
public class ProjectileChemVial extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileChemVial()
    {
        super();
        
        // At 16 it is slower than the grenade's 20 and, like the grenade, falls under gravity.
        speed               = 16.0f;
        currentSpeed        = speed;
        type                = 23;
        damageType          = 23;
        damage              = 0;
        maxDistance         = 20000.0f;
        ammoClass           = 23;

        scorchMarkSize      = 12;
        minimumRenderingDistance = 200;

        affectedByGravity   = true;

        skinName            = "wb_wpn_wastevial_01";

        expRotationMin      = 1.001f;
        expRotationMax      = 4.0f;

        addImpactSound("wasteball/grenade.wav");
    }

    public String getDescription()
    {
        return "AMMO_CHEMVIAL";
    }
}
