/*
 * Empty subclass of muse.entity.ObjectBody that adds no fields or behaviour.
 */
package media.prod.kvs.entity;

public class ObjectBody extends muse.entity.ObjectBody {
	
}
