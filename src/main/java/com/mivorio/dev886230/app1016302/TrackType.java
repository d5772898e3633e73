/*
 * Classifies playlist entries. isLiveStream is the only behaviour and is true just for
 * LIVE_STREAM. Entries match by constant name, so renaming a constant changes which array entries
 * map to it.
 */
package com.mivorio.dev886230.app1016302;

/**
 * Kind of a playlist entry. In the screens' *_track_types arrays an entry is the constant's name in
 * any case ("asset", "remote_file", "live_stream", "podcast"); a blank entry is inferred from the
 * file. A PODCAST entry is a feed that the playlist manager expands into its episodes.
 */
public enum TrackType {
    ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
