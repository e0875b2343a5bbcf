/*
 * Empty subclass of muse.entity.RotatingObjectBody that adds no fields or behaviour.
 */
package media.prod.kvs.entity;

public class RotatingObjectBody extends muse.entity.RotatingObjectBody {
	
}
