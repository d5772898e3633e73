/*
 * Callback interface with one method, passed the track's source URI and its new cache state.
 */
package com.mivorio.dev886230.app1016302;

/**
 * Told of every change to a track's cache record, with the track's state after the change.
 */
interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
