/*
 * Declares the ammo distributor's body type, adding nothing to muse.entity.ObjectBody.
 */
package media.prod.kvs.entity;

public class AmmoDistributorBody extends muse.entity.ObjectBody
{

}
