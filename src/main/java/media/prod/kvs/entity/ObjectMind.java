/*
 * Empty subclass of muse.entity.ObjectMind that adds no fields or behaviour.
 */
package media.prod.kvs.entity;

public class ObjectMind extends muse.entity.ObjectMind {
	
	
}
