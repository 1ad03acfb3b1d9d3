/*
 * Per-URI cache records keyed by the source URI string. Getters read one field of a record, and
 * each setter changes one field, or two in setProgressStatus. createFilePath only computes a
 * target path, and setPath is what records it.
 */
package com.mivorio.dev516013.app727475;

/**
 * The audio cache: one record per URI. Implemented by AudioCacheMap, and by AudioCacheService,
 * which delegates to its map.
 */
public interface CacheHolder {

    CacheItem getCacheItem(String fromUri);

    /** Absolute path of the directory that downloaded files go to. */
    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int val);

    void setProgressStatus(String fromUri, int val, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /** A target path inside getCacheDirPath() for the URI; it is not recorded. */
    String createFilePath(String fromUri);
}
