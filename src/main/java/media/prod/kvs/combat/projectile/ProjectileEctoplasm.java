/*
 * Sets up an ectoplasm projectile with no scorch mark, its own skin and impact sound, and a
 * shorter minimum rendering distance than the chemical projectiles; getDescription returns a fixed
 * key.
 */
package media.prod.kvs.combat.projectile;

/**
 * Represents an ectoplasm projectile.
 */
public class ProjectileEctoplasm extends KVSProjectile
{
    /**
     * Constructor.
     */
    public ProjectileEctoplasm()
    {
        super();
        
        speed               = 25.0f;
        currentSpeed        = speed;
        type                = 27;
        damageType          = 27;
        damage              = 0;
        maxDistance         = 15000.0f;
        ammoClass           = 27;

        scorchMarkSize      = 0;

        skinName            = "ct_wpn_ectoplasm_01";

        addImpactSound("cemetery/ecto_impact.wav");

        // Half the 200 used by the chemical projectiles, the same as the zombie projectiles.
        minimumRenderingDistance = 100;
    }

    public String getDescription()
    {
        return "AMMO_ECTOPLASM";
    }
}
