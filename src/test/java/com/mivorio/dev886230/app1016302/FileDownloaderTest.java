/*
 * Exercises FileDownloader against an in-process HTTP server on a free localhost port and records
 * every local broadcast it sends. setUp fills a 100000-byte payload and serves it at two paths:
 * whole at one, and in two parts at the other, where a latch holds back the second part so a
 * cancel can arrive mid-transfer. Each test builds a request intent and calls onHandleIntent
 * directly, on a separate thread for the slow case. It then idles the main looper so queued
 * broadcasts reach the receiver before it compares the action sequence.
 */
package com.mivorio.dev886230.app1016302;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Payload for both handlers; byte i holds i cut to a byte, so index 256 wraps to 0, giving a
     * repeating pattern that exposes gaps or reordering when the written file is compared.
     */
    private static final byte[] CONTENT = new byte[100000];

    /**
     * Broadcasts in arrival order; the receiver runs on the main looper, so entries appear only
     * after actions() idles it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down by the slow handler once the first 1000 bytes are flushed, telling the test the
     * download is under way.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Releases the slow handler to send the remaining 99000 bytes; the handler waits at most 10
     * seconds and then sends them anyway.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < CONTENT.length; i++) {
            CONTENT[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back into base; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/file.mp3", exchange -> {
            // The full length is declared up front, so a client that stops reading early has
            // received a short body rather than a complete one.
            exchange.sendResponseHeaders(200, CONTENT.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CONTENT);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, CONTENT.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CONTENT, 0, 1000);
                out.flush();
                firstPartSent.countDown();
                sendRest.await(10, TimeUnit.SECONDS);
                out.write(CONTENT, 1000, CONTENT.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        dir = Files.createTempDirectory("downloads").toFile();

        // Lists every stage action the tests compare; CATEGORY_DEFAULT is added so intents
        // carrying that category still match the filter.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Start intent naming source URI and destination path; the AUTOPLAY extra is checked later to
     * be copied onto every broadcast.
     */
    private Intent request(String uri, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, path);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY", true);
        return intent;
    }

    private List<String> actions() {
        // LocalBroadcastManager delivers through the main looper, so idling it first flushes
        // pending broadcasts into received.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the shared prefix, so an action ending in "broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            actions.add(intent.getAction().replace("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.", ""));
        }
        return actions;
    }

    @Test
    public void downloadsToThePathAndBroadcastsEachStage() throws Exception {
        File dest = new File(dir, "track.mp3");
        Intent intent = request(base + "/file.mp3", dest.getPath());
        // create() runs only onCreate; onHandleIntent is then called synchronously on the test
        // thread rather than through the service's own worker queue.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();

        downloader.onHandleIntent(intent);

        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        for (Intent broadcast : received) {
            assertTrue(broadcast.getBooleanExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY", false));
            assertEquals(base + "/file.mp3", broadcast.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        }
        // The PROGRESS broadcast's total must equal the Content-Length sent in the response
        // header, 100000.
        assertEquals(CONTENT.length, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(dest.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertTrue(java.util.Arrays.equals(CONTENT, Files.readAllBytes(dest.toPath())));
    }

    @Test
    public void requestWithoutUriOrPathGivesError() {
        // A valid URI with a null path, then a null URI with a valid path; each must produce ERROR
        // and nothing else.
        Intent intent = request(base + "/file.mp3", null);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();

        downloader.onHandleIntent(intent);
        downloader.onHandleIntent(request(null, new File(dir, "x.mp3").getPath()));

        assertEquals(List.of("ERROR", "ERROR"), actions());
        assertEquals(downloader.getString(R.string.error_invalid_parameters),
                received.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelOfTheUriInProgressEndsIt() throws Exception {
        File dest = new File(dir, "slow.mp3");
        Intent intent = request(base + "/slow.mp3", dest.getPath());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // The download runs off the test thread so the test can send the cancel while the worker
        // blocks reading the held-back body.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3");
        downloader.onStartCommand(cancel, 0, 2);
        // The server is released only after the cancel, so the worker sees the cancel before the
        // body can complete.
        sendRest.countDown();
        worker.join(10000);

        List<String> actions = actions();
        // Other stage broadcasts may come before CANCELLED, so only membership is checked, and the
        // partial file must be gone.
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED") || actions.contains("ERROR"));
        assertFalse(dest.exists());
    }
}
