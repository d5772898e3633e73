/*
 * Declares the cache operations a caller invokes by a track's URI string: lookups of the record
 * and its file path, changes of state, pin and progress, and download, cancel and delete requests.
 */
package com.mivorio.dev886230.app1016302;

/**
 * What a screen's cache tasks ask of a track's cache record, by the track's URI. AudioCacheService
 * implements it.
 */
interface AudioCacheController {
    boolean hasItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);

    void setState(String fromUri, CacheItem.CacheState state);

    void setPinned(String fromUri, boolean pinned);

    void setProgress(String fromUri, int percent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteFromCache(String fromUri);
}
