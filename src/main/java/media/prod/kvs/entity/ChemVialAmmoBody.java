/*
 * Inherits the vial launcher body unchanged, sharing its sounds, timing and subtype.
 */
package media.prod.kvs.entity;

public class ChemVialAmmoBody extends ChemVialWeaponBody {

} // class
