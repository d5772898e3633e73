/*
 * Supplies the data-source step of FileInfoTask for a bundled asset: a MediaMetadataRetriever gets
 * the asset's descriptor together with its start offset and length, and the callback passes
 * straight to FileInfoTask.
 */
package com.mivorio.dev886230.app1016302;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's tags. Params: the asset's descriptor, which this task closes. */
final class AssetMetadataTask extends FileInfoTask<AssetFileDescriptor> {

    AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        // The retriever keeps its own copy of the descriptor, so ours can be closed at once.
        try {
            // Offset and length limit the read to this asset's bytes inside the package file
            // rather than reading from the start of that file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
