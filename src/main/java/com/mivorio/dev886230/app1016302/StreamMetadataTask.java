/*
 * Supplies only the data-source step for FileInfoTask with String params: the URI string goes to
 * MediaMetadataRetriever with an empty header map, and the reading and callback are left to
 * FileInfoTask.
 */
package com.mivorio.dev886230.app1016302;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote or downloaded file. Params: the file's URI. */
final class StreamMetadataTask extends FileInfoTask<String> {

    StreamMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The form with headers takes http URIs as well as paths; the one without takes paths only.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
