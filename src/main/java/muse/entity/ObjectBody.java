package muse.entity;

/**
 * Client view of ObjectMind; all update logic is EntityBody's.
 */
public class ObjectBody extends EntityBody {
}
