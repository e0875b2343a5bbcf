/*
 * Empty subclass of muse.entity.RotatingDoorBody that adds no fields or behaviour.
 */
package media.prod.kvs.entity;

public class RotatingDoorBody extends muse.entity.RotatingDoorBody {
	
}
