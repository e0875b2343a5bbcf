/*
 * Hamper body with no behaviour beyond AmmoDistributorBody.
 */
package media.prod.kvs.entity;

public class HamperBody extends AmmoDistributorBody {

}
