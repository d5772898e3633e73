/*
 * Single-method callback that receives a TrackInfo or null.
 */
package com.mivorio.dev886230.app1016302;

/** Gets a file's tags on the main thread: null when the file has none or cannot be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
