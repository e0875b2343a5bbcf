package muse.entity;

/**
 * A plain world object with no behaviour of its own; everything it does comes from EntityMind.
 * Its body is ObjectBody.
 */
public class ObjectMind extends EntityMind {
}
