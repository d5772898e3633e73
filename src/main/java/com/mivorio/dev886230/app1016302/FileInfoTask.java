/*
 * Extracts three tags on AsyncTask's background thread and hands them to the callback on the main
 * thread. Subclasses choose the kind of source P and implement setDataSource for it, for example a
 * path or an asset descriptor. Every failure, and a file with none of the three tags, comes back
 * as a null result, so callers test for null rather than catch anything.
 */
package com.mivorio.dev886230.app1016302;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a file's tags (artist, album, year) with MediaMetadataRetriever. A TrackInfoCallback gets
 * them, or null when the file has none or cannot be read.
 */
abstract class FileInfoTask<P> extends InfoTask<P, TrackInfo> {
    private TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the file; throws when the file cannot be opened. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P file) throws IOException;

    @Override
    protected TrackInfo doInBackground(P... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, files[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // With artist, album and year all missing, null is returned, the same as for an
            // unreadable file.
            return info.artist != null || info.album != null || info.year != null ? info : null;
        } catch (IOException | RuntimeException e) {
            // The retriever throws a RuntimeException for a file it cannot read.
            return null;
        } finally {
            try {
                // Freed whatever happened above. release is declared to throw IOException, which
                // is ignored here.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback receives null for both missing tags and failures.
        callback.onTrackInfo(info);
    }
}
