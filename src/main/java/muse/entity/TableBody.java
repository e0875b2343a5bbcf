/*
 * An entity body that adds nothing to EntityBody's behaviour.
 */
package muse.entity;

public final class TableBody extends EntityBody {		
	
}
