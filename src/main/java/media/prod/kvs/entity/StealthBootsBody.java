/*
 * Plain entity body for the stealth boots, adding nothing to EntityBody.
 */
package media.prod.kvs.entity;

import muse.entity.EntityBody;

public class StealthBootsBody extends EntityBody {

}
