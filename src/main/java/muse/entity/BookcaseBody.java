/*
 * Body type that adds nothing to what EntityBody already provides.
 */
package muse.entity;

public final class BookcaseBody extends EntityBody {
}
