/*
 * Groups three switches behind static methods, so callers ask at one point instead of reading
 * settings themselves. Each one returns a constant true, so no caller ever finds caching, trusting
 * kept files or resending queued downloads turned off.
 */
package com.mivorio.dev886230.app1016302;

/**
 * The app's caching rules. Its callers pass no Context and the app has no setting for them, so
 * downloads may be kept and deleted, kept files are trusted while they exist, and queued
 * downloads are sent again.
 */
final class CachePolicy {
    /**
     * Never instantiated. All members are static.
     */
    private CachePolicy() {
    }

    /**
     * Whether tracks may be downloaded into the cache or deleted from it.
     */
    static boolean isAllowed() {
        return true;
    }

    /**
     * Whether a kept download counts as cached; when false the screens clear the flag.
     */
    static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Whether a track left QUEUED is sent to the downloader again.
     */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
