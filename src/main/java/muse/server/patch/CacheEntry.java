package muse.server.patch;

import java.sql.Date;
import java.util.Comparator;

/**
 *  An entry in the cache index file. Contains all information about a file
 *  in the cache. Cache entries are sorted in the lastAccess ascending order.
 *
 */
public final class CacheEntry implements Comparator {

    // real file information
    long realCrc;
    // compressed file information
    long compressedCrc;
    // sorting by this value yields a FIFO list
    long lastAccess;
    long normalLength;
    long compressedLength;
    // this cache entry contains the data if the entry is valid
    byte[] cachedData;

    // creates an empty entry
    CacheEntry() {
        // All zero with null data, which toString reports as not cached.
        realCrc = 0;
        compressedCrc = 0;
        lastAccess = 0;
        normalLength = 0;
        compressedLength = 0;
        cachedData = null;
    }

    /**
     * Creates a new entry in the cache index file.
     * @param realLength the length of the entry (normal) 
     * @param realCrc the CRC32 of the entry (normal)
     * @param compressedLength the length of the compressed entry
     * @param compressedCrc the CRC32 of the compressed entry
     * @param lastAccess the last time this entry was requested/accessed
     * @param cachedData the cached data, in its raw form
     */
    public CacheEntry(long realLength, long realCrc, long compressedLength, long compressedCrc, long lastAccess, byte[] cachedData) {
        this.realCrc = realCrc;
        this.compressedCrc = compressedCrc;
        this.lastAccess = lastAccess;
        this.normalLength = realLength;
        this.compressedLength = compressedLength;
        this.cachedData = cachedData;
    }

    /**
     * Gets the CRC32 of a binary file.
     * @return the CRC32 value
     */
    public long getRealCrc() {
        return realCrc;
    }

    /**
     * Sets a CRC32 value for a the given binary file input.
     * @param realCrc the CRC32 of a file
     */
    public void setRealCrc(long realCrc) {
        this.realCrc = realCrc;
    }

    /**
     * @return the compressed CRC32 value
     */
    public long getCompressedCrc() {
        return compressedCrc;
    }

    /**
     * @param compressedCrc
     */
    public void setCompressedCrc(long compressedCrc) {
        this.compressedCrc = compressedCrc;
    }

    /**
     * @return the last access of a file in the cache
     */
    public long getLastAccess() {
        return lastAccess;
    }

    /**
     * @param lastAccess
     */
    public void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    /**
     * @return the original resource file length
     */
    public long getNormalLength() {
        return normalLength;
    }

    public void setNormalLength(long normalLength) {
        this.normalLength = normalLength;
    }

    /**
     * @return the length of compressed data.
     */
    public long getCompressedLength() {
        return compressedLength;
    }

    /**
     * @param compressedLength
     */
    public void setCompressedLength(long compressedLength) {
        this.compressedLength = compressedLength;
    }

    /**
     * Used for getting the data if it is cached.
     * @return the data if it is cached
     */
    public byte[] getCachedData() {
        return cachedData;
    }

    /**
     * @param cachedData
     */
    public void setCachedData(byte[] cachedData) {
        this.cachedData = cachedData;
    }

    /**
     * Generates a descriptive string from attributes of this CacheEntry object.
     * @return a descriptive string made of member values
     */
    public String toString() {
        // java.sql.Date.toString prints only the date part, so the time of day of lastAccess is
        // not shown.
        return "\n************" + "\nNormal File Length    : " + getNormalLength() + "\nLast Access           : " + new Date(getLastAccess()).toString() + "\nReal CRC32            : " + Long.toHexString(getRealCrc()) + "\nCompressed File Length: " + getCompressedLength() + "\nCompressed CRC32      : " + Long.toHexString(getCompressedCrc()) + "\nCached                : " + ((cachedData != null) ? "true" : "false");
    }

    /**
     * Compares two cache entries by their last access time.
     */
    public int compare(Object obj1, Object obj2) {
        // Both arguments must be CacheEntry objects, or the cast throws ClassCastException.
        CacheEntry e1 = (CacheEntry) obj1;
        CacheEntry e2 = (CacheEntry) obj2;
        // Ascending by lastAccess, so the oldest entry comes first. Comparing avoids subtracting
        // two longs into an int, which could overflow.
        if (e1.lastAccess < e2.lastAccess) {
            return -1;
        }
        return (e1.lastAccess == e2.lastAccess) ? 0 : 1;
    }

    /** the lastAccess attribute is the only one that really counts*/
    public boolean equals(Object obj) {
        // Equality uses only lastAccess, which matches compare() returning 0. A null argument
        // throws NullPointerException, and any other type throws ClassCastException.
        if (((CacheEntry) obj).lastAccess == lastAccess) {
            return true;
        }
        return false;
    }
}
