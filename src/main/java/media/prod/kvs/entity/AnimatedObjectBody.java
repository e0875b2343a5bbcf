package media.prod.kvs.entity;

/**
 * Provides a base implementation for animated item components.
 */
public class AnimatedObjectBody extends muse.entity.AnimatedObjectBody
{

}
