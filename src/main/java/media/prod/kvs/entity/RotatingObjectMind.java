/*
 * Empty subclass of muse.entity.RotatingObjectMind that adds no fields or behaviour.
 */
package media.prod.kvs.entity;

public class RotatingObjectMind extends muse.entity.RotatingObjectMind {
	
}
