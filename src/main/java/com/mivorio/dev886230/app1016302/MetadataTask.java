/*
 * Runs off the main thread to fetch a stream server's one-line status page and parse it into a
 * ShoutcastInfo, then hands either that info or a failure code to the ItemListener on the main
 * thread. doInBackground records in the uri and status fields how far it got. On failure
 * onPostExecute sees only a null result, so it reads those fields to report which stage failed.
 */
package com.mivorio.dev886230.app1016302;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's info from its SHOUTcast v1 server. Params: the stream's URI. The status
 * page is scheme://host:port/7.html of that URI; it holds one line, currentlisteners,streamstatus,
 * peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle (the title last, commas and all).
 */
final class MetadataTask extends InfoTask<String, ShoutcastInfo> {

    /** The status page could not be fetched: no connection, or an answer other than 200. */
    static final int STATUS_NOT_FETCHED = -1;

    /** The status page came but could not be read as a 7.html line. */
    static final int STATUS_NOT_READ = -3;

    /**
     * Gets the result for one item on the main thread. A failure comes as onStatus with the URI
     * given to execute and a STATUS_ code, then onLoaded(ShoutcastInfo.empty()).
     */
    interface ItemListener {
        void onLoaded(ShoutcastInfo info);

        void onStatus(String uri, int status);
    }

    private ItemListener itemListener;
    // Set in doInBackground for onPostExecute.
    private String uri;
    private int status;

    MetadataTask(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Only the first param is used; status starts at STATUS_NOT_FETCHED, so any failure before
        // a 200 arrives, including a non-HTTP URI failing the cast, reports that code.
        uri = uris[0];
        status = STATUS_NOT_FETCHED;
        HttpURLConnection connection = null;
        try {
            // Resolving an absolute path against the stream URI keeps its scheme, host and port
            // and drops its path and query.
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // A SHOUTcast v1 server sends the page only to browsers; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // From here on any failure, such as fewer than seven fields or a non-numeric count,
            // means the page came but could not be read.
            status = STATUS_NOT_READ;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                page.append(line);
            }
            // The line sits in <html><body>: the tags go, and the title keeps its commas.
            String[] fields = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
            // Example: the joined page 12,1,30,100,25,128,Song, Live gives the six counts and the
            // untrimmed title "Song, Live"; readLine drops line breaks, so a multi-line page is
            // joined without separators.
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6];
            return info;
        } catch (IOException | RuntimeException e) {
            // status says how far it got.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            itemListener.onLoaded(info);
        } else {
            itemListener.onStatus(uri, status);
            // The screen closes its progress dialog in onLoaded, so a failure ends with it too.
            itemListener.onLoaded(ShoutcastInfo.empty());
        }
    }
}
