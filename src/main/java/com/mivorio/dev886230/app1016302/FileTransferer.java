/*
 * Downloads one URI to a file in a single blocking call: transfer opens the connection, refuses
 * HTTP error codes and listed MIME types before reading any body, and tells the ProgressCallback
 * the expected length. It then streams 8 KB reads into a sibling .part file, asking the callback
 * whether to stop every getProgressStep() bytes and once at the end. Only a complete copy that was
 * not stopped is renamed over the destination.
 */
package com.mivorio.dev886230.app1016302;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies the content of a URI into a file, reporting progress to a callback that can stop it.
 */
final class FileTransferer {

    /**
     * Told the size before the transfer and the bytes written as it goes; returning true from
     * onProgress stops the transfer.
     */
    interface ProgressCallback {
        int getProgressStep();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileTransferer() {
    }

    /**
     * The content goes to a ".part" file beside destFile, which replaces destFile only once the
     * whole content is written, so a stopped or failed transfer leaves destFile as it was.
     *
     * @throws IOException when the URI cannot be read, answers with an error or with a type in
     *                     unacceptableMimeTypes, or the file cannot be written.
     */
    static void transfer(String fromUri, File destFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        // Request properties must be set before getResponseCode below opens the connection,
        // because URLConnection refuses them once it is connected.
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + fromUri);
            }
        }
        String contentType = connection.getContentType();
        if (contentType != null && unacceptableMimeTypes != null) {
            // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
            // looked up as "audio/mpeg"; the lookup is exact and case-sensitive.
            String mimeType = contentType.split(";")[0].trim();
            if (unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
            }
        }
        // getContentLength gives -1 when the server sends no length or the length exceeds int
        // range, so the callback must accept -1.
        callback.setTotalBytes(connection.getContentLength());

        File parent = destFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File partFile = new File(destFile.getPath() + ".part");
        boolean stopped = false;
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                long reported = 0;
                int count;
                // Progress is reported every getProgressStep() bytes and once at the end.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    // With a step of 65536 and full 8192-byte reads, reports come at 65536, 131072
                    // and so on; a step of zero or less reports after every read.
                    if (written - reported >= callback.getProgressStep()) {
                        reported = written;
                        stopped = callback.onProgress(written);
                    }
                }
                // Skipped when a mid-loop report already stopped the copy; this final report can
                // itself still stop it, which discards a complete .part file.
                if (!stopped) {
                    stopped = callback.onProgress(written);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        if (stopped) {
            partFile.delete();
            return;
        }
        // renameTo can fail when destFile already exists, so the old file is removed and the
        // rename is tried once more.
        if (!partFile.renameTo(destFile)) {
            destFile.delete();
            if (!partFile.renameTo(destFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + destFile);
            }
        }
    }
}
