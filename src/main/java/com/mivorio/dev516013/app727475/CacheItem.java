/*
 * A plain mutable record, read and written field by field by the cache map. copy() gives a
 * separate record with the same values.
 */
package com.mivorio.dev516013.app727475;

/**
 * The cache record of one URI: whether its file was downloaded, its last cache state, the path
 * of its file and the saved playback position. AudioCacheMap holds and parcels these records.
 */
public class CacheItem {

    public static enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;

    /**
     * A new record starts NONE with an empty path and zero progress.
     */
    public CacheState state = CacheState.NONE;

    String path = "";

    int progress;

    /** A fresh record for "no map": not downloaded, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * All fields are primitives, enums or Strings, so a field-by-field copy is independent of the
     * original, and later changes to either one do not reach the other.
     */
    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
