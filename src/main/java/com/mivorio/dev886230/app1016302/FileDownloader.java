package com.mivorio.dev886230.app1016302;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads one request at a time on the IntentService worker thread, reporting each stage through
 * local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Broadcast action, progress made downloading content from a URI.
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev886230.app1016302.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast action, content downloaded from a URI.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev886230.app1016302.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast action, content downloading from a URI started.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev886230.app1016302.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast action, content downloading from a URI was cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev886230.app1016302.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast action, content downloading from a URI failed.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev886230.app1016302.FileDownloader.broadcast.ERROR";

    /**
     * Listen to this action to cancel downloading a URI.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev886230.app1016302.FileDownloader.action.CANCEL";

    /**
     * The URI to download content from.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev886230.app1016302.extra.FROM_URI";

    /**
     * A timestamp, used with ACTION_CANCEL to only cancel downloading a URI.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev886230.app1016302.extra.TIMESTAMP";

    /**
     * The local filesystem path to save content to.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev886230.app1016302.extra.TO_PATH";

    /**
     * Used with EXTRA_TO_PATH. If the dest file exists, it will only be overwritten if true.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev886230.app1016302.extra.OVERWRITE";

    /**
     * The Accept header, if any, to send to the URI.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev886230.app1016302.extra.ACCEPT_HEADER";

    /**
     * The list of types of content that should not be downloaded.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev886230.app1016302.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev886230.app1016302.extra.PROGRESS_BYTES";

    /**
     * The size of the content, in bytes.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev886230.app1016302.extra.TOTAL_BYTES";

    /**
     * A message about why the download failed.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev886230.app1016302.extra.ERROR_MESSAGE";

    /**
     * Replaced for every download; cancel and destroy set its flag so the running transfer sees
     * it.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads these on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp record the current request so a cancel can be matched against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    /**
     * Download content from the Internet and save to local storage. An existing file is only
     * overwritten if overwrite is true.
     *
     * @param fromUri The URI to get content from.
     * @param toPath The file to save content to.
     * @param acceptHeader If not null, the value to send in the Accept header.
     * @param requestExtras Optional extra parameters from the request Intent, to include with any broadcasts.
     * @return The downloaded file, or null.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestExtras) {
        // Returns null without broadcasting anything.
        if (fromUri == null || toPath == null)
            return null;

        File destFile = new File(toPath);
        if (destFile.isDirectory()) {
            //Try to find out the filename
            String newFilename = URLUtil.guessFileName(fromUri, null, null);
            // Thrown outside the try, so this case sends no BROADCAST_ERROR.
            if (newFilename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            //Append new filename to existing dest path
            destFile = new File(destFile, newFilename);
        }

        //Don't bother if file exists and we aren't overwriting
        if (!overwrite && destFile.exists())
            return destFile;

        WifiManager.WifiLock wifiLock = null;
        try {
            //We'll download with the lock to ensure wifi is kept alive
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                    //Ignore and try to download anyway
                }
            }

            //Tell others that downloading has started
            String toLocalFilePath = destFile.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras go in first so the own keys put afterwards replace any with the
            // same name.
            if (requestExtras != null)
                downloadingIntent.putExtras(requestExtras.getExtras());
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            // The resolved file path, which may differ from the requested directory path.
            downloadingIntent.putExtra(EXTRA_TO_PATH, toLocalFilePath);
            broadcastManager.sendBroadcast(downloadingIntent);

            //Download it
            reporter = new ProgressReporter(fromUri, new Intent(requestExtras));
            FileTransferer.transfer(fromUri, destFile, acceptHeader, unacceptableMimeTypes, reporter);
            return destFile;
        } catch (IOException ex) {
            ex.printStackTrace();

            // The message may be null.
            broadcastError(fromUri, ex.getMessage(), requestExtras);
        } finally {
            // The finally block drops the lock on every exit, and isHeld skips it when acquire
            // failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Reached only after an IOException.
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent requestExtras) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestExtras != null)
            cancelledIntent.putExtras(requestExtras.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMsg, Intent requestExtras) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestExtras != null)
            errorIntent.putExtras(requestExtras.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a transfer still in progress stop at its next progress callback.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means the request carries no timestamp.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrites unless told otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation wins over any result, and a file kept because overwrite is false also
            // takes the success branch.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                //Success!
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // Sent when the URI or path is missing, so fromUri here may be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelledTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Either side 0 skips the check; otherwise a download started at 1000 ignores a
                // cancel stamped 999 but accepts 1000, so an older cancel cannot stop a newer
                // request.
                boolean timestampOk = (cancelledTimestamp == 0 || timestamp == 0) || cancelledTimestamp >= timestamp;
                // A null URI cancels whatever is current; an empty one never matches.
                if (cancelledUri == null || (cancelledUri.length() > 0 && cancelledUri.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    // Sent with the cancel intent's extras, not those of the original request.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
                // A cancel is not a request: queued, it would reach onHandleIntent as an ERROR.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Transfers Progress from the downloading thread to the UI thread.
     */
    private final class ProgressReporter implements FileTransferer.ProgressCallback {
        private String fromUri;
        /**
         * Set from onStartCommand and onDestroy on the main thread, read on the worker thread.
         */
        volatile boolean cancelled;
        private Intent intent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * 5% of the total size, but at least 2 MiB.
         */
        @Override
        public final int getProgressStep() {
            // 100 MiB gives 5 MiB, 10 MiB gives the 2 MiB floor, and before setTotalBytes
            // totalBytes is 0, which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * All data written to file since download started.
         */
        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, intent);
            }

            // Returns true once cancelled; no progress is broadcast after that.
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent requestExtras) {
            Intent progressIntent = new Intent();
            progressIntent.setAction(BROADCAST_PROGRESS);
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestExtras != null)
                progressIntent.putExtras(requestExtras.getExtras());
            progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
            progressIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
            progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(progressIntent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
