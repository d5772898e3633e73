/*
 * Drives the three track-info tasks against the MediaServer on localhost and against the metadata
 * that Robolectric's ShadowMediaMetadataRetriever is given. MetadataTask reads a live stream's
 * status page and reports through an ItemListener. StreamMetadataTask and AssetMetadataTask read a
 * file's tags and report through a TrackInfoCallback. Every report goes through report(), which
 * keeps the order in reports and notes any report made off the main looper; the @After check then
 * fails the test. finish alternates idling the main looper with short sleeps until the task is
 * FINISHED, so that a task's result is delivered before the asserts read reports.
 */
package com.mivorio.dev886230.app1016302;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track-info tasks, driven as the screens drive them: new XTask(listener).execute(...). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Both URLs use port 8765, the port the tests expect the MediaServer started in setUp to
     * answer on.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    private static final String REMOTE = "http://localhost:8765/files/remote_track.wav";

    /** What the listeners received, in order; onStatus as "uri status". */
    private final List<Object> reports = new ArrayList<>();
    private boolean offMainThread;

    private final MetadataTask.ItemListener itemListener = new MetadataTask.ItemListener() {
        @Override
        public void onLoaded(ShoutcastInfo info) {
            report(info);
        }

        @Override
        public void onStatus(String uri, int status) {
            report(uri + " " + status);
        }
    };
    /**
     * A TrackInfoCallback can report null (no tags or an unreadable file), and reports keeps that
     * null as an entry.
     */
    private final TrackInfoCallback callback = this::report;

    private void report(Object result) {
        offMainThread |= Looper.myLooper() != Looper.getMainLooper();
        reports.add(result);
    }

    @Before
    public void setUp() throws Exception {
        // Run before every test, since each one needs the server.
        MediaServer.ensureStarted(MediaServer.DEFAULT_PORT);
    }

    @After
    public void reportsCameOnTheMainThread() {
        // Runs after each test, so a report from a background thread fails even a test whose own
        // asserts passed.
        assertFalse(offMainThread);
    }

    /** Lets the task's background work and its report on the main looper run to the end. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // A task that has not finished within 10 s fails the test through the assertTrue below,
        // rather than hanging.
        long deadline = System.currentTimeMillis() + 10000;
        // An AsyncTask becomes FINISHED only once its result or cancellation has been handled on
        // the main looper, so the looper must be idled inside the loop.
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives the task's background thread time to finish its work between idles.
            Thread.sleep(10);
        }
    }

    @Test
    public void liveStreamInfoComesFromTheStationsSevenHtml() throws Exception {
        // Two listeners from one address, so that the listener counts tell the fields apart.
        try (InputStream one = new URL(STREAM).openStream(); InputStream two = new URL(STREAM).openStream()) {
            // finish runs inside the try, so both connections stay open while the task reads the
            // status page.
            finish(new MetadataTask(itemListener).execute(STREAM));
        }
        // Exactly one report: an onLoaded with the info, and no onStatus.
        assertEquals(1, reports.size());
        for (Object report : reports) {
            ShoutcastInfo info = (ShoutcastInfo) report;
            assertEquals(1, info.status);
            assertTrue(info.currentListeners >= 2);
            assertTrue(info.peakListeners >= info.currentListeners);
            // Both connections come from the same address, so they count as one unique listener
            // while adding at least 2 to the current count.
            assertEquals(1, info.uniqueListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(128, info.bitrate);
            // Either of the two titles is accepted, whichever one the server is playing when the
            // page is read.
            assertTrue(info.getSongTitle(), Arrays.asList("Stub Radio, Live: Tones, Beeps and Hums",
                    "The Sine Waves - 440, Again").contains(info.getSongTitle()));
        }
    }

    @Test
    public void aStatusPageThatCannotBeHadIsReportedWithTheStreamsUri() throws Exception {
        // Port 0 lets the system pick a free port. The page holds only three comma-separated
        // fields, so it can be fetched but not read as a full status line.
        HttpServer unreadable = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        unreadable.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>0,1,3</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        unreadable.start();
        int closedPort;
        // The socket is closed as soon as its port is known, so nothing listens there and a
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String noPage = "http://localhost:8766/stream";
        String nobody = "http://localhost:" + closedPort + "/stream";
        // The server has only the /7.html context, so the -3 expected below shows that the task
        // took the status page from the host root and not from this stream path.
        String badPage = "http://localhost:" + unreadable.getAddress().getPort() + "/;stream.mp3";
        try {
            for (String uri : new String[] {noPage, nobody, badPage}) {
                // Each task is finished before the next one starts, so the reports come in the
                // order of the URIs.
                finish(new MetadataTask(itemListener).execute(uri));
            }
        } finally {
            // Stopped even when a task fails, so the port is not held beyond this test.
            unreadable.stop(0);
        }
        ShoutcastInfo empty = ShoutcastInfo.empty();
        // Every failure gives onStatus with the stream's URI and a negative code, then onLoaded
        // with an empty info. Here -1 comes from both a missing page and a closed port, and -3
        // from a page that could not be read. The comparison relies on ShoutcastInfo's equals.
        assertEquals(Arrays.asList(noPage + " -1", empty, nobody + " -1", empty, badPage + " -3", empty),
                reports);
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        InfoTask live = new MetadataTask(itemListener);
        live.execute(STREAM);
        InfoTask file = new StreamMetadataTask(callback);
        file.execute(REMOTE);
        // Both tasks are cancelled right after execute; neither listener may be called, not even
        // with a status or null.
        live.cancel(true);
        file.cancel(true);
        // A cancelled task still reaches FINISHED once its cancellation is handled on the main
        // looper, so finish can wait for it.
        finish(live);
        finish(file);
        assertEquals(0, reports.size());
    }

    @Test
    public void anAssetsAndARemoteFilesTagsAreRead() throws Exception {
        // An asset is a stretch of the app's package file; a temporary file stands for it here.
        File apk = File.createTempFile("package", ".apk");
        apk.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 100, 4000);
        // The key must be built from the same descriptor, offset 100 and length 4000 that the task
        // passes to the retriever; otherwise the shadow finds no tags for the asset.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 100, 4000);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Bundled Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Bundled Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        // The remote file has no album tag: any one tag makes a TrackInfo.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_YEAR, "2024");

        finish(new AssetMetadataTask(callback).execute(asset));
        finish(new StreamMetadataTask(callback).execute(REMOTE));

        // Index 0 is the asset and index 1 the remote file, because each task was finished before
        // the next one was executed.
        TrackInfo bundled = (TrackInfo) reports.get(0);
        assertEquals(Arrays.asList("Bundled Artist", "Bundled Album", "1999"),
                Arrays.asList(bundled.artist, bundled.album, bundled.year));
        TrackInfo remote = (TrackInfo) reports.get(1);
        assertEquals(Arrays.asList("Remote Artist", null, "2024"),
                Arrays.asList(remote.artist, remote.album, remote.year));
        assertEquals(2, reports.size());
        // The task owns the descriptor and has closed it.
        assertFalse(asset.getFileDescriptor().valid());
    }

    @Test
    public void aFileWithoutTagsOrUnreadableGivesNoTrackInfo() throws Exception {
        String broken = "http://localhost:8765/files/broken.wav";
        // The retriever throws for this source, which stands for a file that cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        // No tags are registered for REMOTE in this test, so here it is a file without tags.
        finish(new StreamMetadataTask(callback).execute(REMOTE));
        finish(new StreamMetadataTask(callback).execute(broken));

        // Both cases still call the callback, each time with null, and neither is skipped.
        assertEquals(2, reports.size());
        assertNull(reports.get(0));
        assertNull(reports.get(1));
    }
}
