/*
 * Door body that adds nothing to BasicDoorBody.
 */
package media.prod.kvs.entity;

import muse.entity.BasicDoorBody;

public class DoorBody extends BasicDoorBody {

}
