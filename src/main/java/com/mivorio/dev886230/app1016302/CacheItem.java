/*
 * Holds one immutable record with no behaviour. The state names the stage of the download or of
 * playback, and the cached flag is separate from it.
 */
package com.mivorio.dev886230.app1016302;

/**
 * A screen's copy of one track's cache record: its state, whether its download is kept, and the
 * name of the downloaded file in the cache directory (AudioCacheService.getFilePath gives the
 * full path), "" when there is none.
 */
final class CacheItem {
    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    final CacheState state;
    final boolean cached;
    final String filename;

    CacheItem(CacheState state, boolean cached, String filename) {
        this.state = state;
        this.cached = cached;
        this.filename = filename;
    }

    static CacheItem empty() {
        // Returns a new instance on every call.
        return new CacheItem(CacheState.NONE, false, "");
    }
}
