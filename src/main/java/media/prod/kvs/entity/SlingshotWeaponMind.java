/*
 * Abstract slingshot mind whose action animation is ACTION1, the same sequence the slingshot body
 * plays on reload.
 */
package media.prod.kvs.entity;

public abstract class SlingshotWeaponMind extends AutopickupWeaponMind {
    protected void playActionAnimation() {
        setProperty("animation", "ACTION1");
    }
}
