/*
 * Blue pill body with no behavior of its own beyond AmmoDistributorBody.
 */
package media.prod.kvs.entity;

public class BluePillAmmoBody extends AmmoDistributorBody {

}
