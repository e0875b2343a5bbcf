package muse.util;

/**
 * Interface holds constants useful when working with <code>Short</code> objects.
 * Some things want a <code>short</code> and others want a boxed
 * <code>Short</code>; a shared boxed instance is provided for the latter.
 */
public interface ShortConstants {
	public static final short ZERO = 0;
	public static final short ONE = 1;
	
	public static final Short ONE_BOXED = new Short(ONE);
}
