package media.prod.kvs.entity;

/**
 * Provides a base implementation for animated object entities.
 */
public class AnimatedObjectMind extends muse.entity.AnimatedObjectMind
{

}
