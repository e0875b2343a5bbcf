package muse.util;

/**
 * Interface for sources of 64-bit integer, long.
 */
public interface LongSource {
	public long getValue();
}
