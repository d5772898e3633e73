/*
 * Tests AudioCacheService under Robolectric by calling onStartCommand and its public methods
 * directly, collecting the local broadcasts it sends and the service starts it records. Nothing
 * runs the started IntentServices on its own, so the test drains the recorded starts and calls
 * each one's onHandleIntent itself, then idles the main looper to deliver what they post. Static
 * state that would otherwise survive between tests in one JVM is reset in setUp and restored in
 * tearDown: the cache-map registry, the broadcast manager and the temp directory. Remote tracks
 * are served by a local MediaServer.
 */
package com.mivorio.dev886230.app1016302;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService driven as the screens drive it. The test plays the host: it hands the
 * services AudioCacheService starts (only recorded here) their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name the service uses.
     */
    private static final String P = "com.mivorio.dev886230.app1016302.";
    private static final String TRACK = "http://localhost:8765/files/remote_track.wav";

    /**
     * Every local broadcast received since setUp or the last clear, in order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Service starts already drained from the shadow application but not yet claimed by take.
     */
    private final List<Intent> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private String tmpDir;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Starts the local media server that serves TRACK and the other test URLs, if it is not
        // already running.
        MediaServer.ensureStarted(MediaServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        // The host's part: Android points java.io.tmpdir at the app's cache directory, and each
        // test is a new process, with no cache maps or receivers left from another.
        tmpDir = System.getProperty("java.io.tmpdir");
        // Downloads land under this directory, which is why the first test finds the file in the
        // app's cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // A map registry left by a previous test would carry its entries into this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The singleton would otherwise keep an earlier test's Application and receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask work runs inline on the calling thread; anything it posts still waits for the
        // main looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Listens for every broadcast action the cache service is expected to send.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Lets broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created fresh for each test; startCacheService is reused to mimic a
        // restart.
        startCacheService();
    }

    @After
    public void tearDown() {
        // Destroy the service before restoring the temp directory, so anything it writes on
        // destroy still goes to the app's cache.
        controller.destroy();
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Delivers one action with one string extra straight to onStartCommand, always with start id
     * 1.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    private void download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // The AUTOPLAY flag is true exactly when a pending intent is passed.
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** The next recorded start of the named service, or null. */
    private Intent take(String className) {
        // Drains every newly recorded start into the list, so starts of other services stay
        // available for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(className)) {
                // Returning straight after the removal avoids changing the list while the loop is
                // still iterating it.
                started.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** Runs the next recorded request to one of the app's IntentServices as the host would. */
    private <T extends Service> T handle(Class<T> serviceClass) {
        Intent intent = take(serviceClass.getName());
        // Builds the handler with the recorded intent and runs its onCreate.
        T handler = Robolectric.buildService(serviceClass, intent).create().get();
        // onHandleIntent is protected, hence the reflective call; it runs on the test thread, not
        // a worker thread.
        ReflectionHelpers.callInstanceMethod(handler, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Delivers the broadcasts and callbacks the handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    /** With STATUS_CHANGE the states told, a run of one state once; else the other actions. */
    private List<String> received(String action) {
        // Example: statuses QUEUED, QUEUED, DOWNLOADING, DOWNLOADED give [QUEUED, DOWNLOADING,
        // DOWNLOADED]; any other argument returns the names of all broadcasts that carry no
        // status, such as "DOWNLOADED".
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the last part of the action, e.g. "ERROR".
            String name = intent.getAction().replace(P + "AudioCache.broadcast.", "");
            String status = intent.getStringExtra(P + "extra.STATUS");
            if (!action.equals("STATUS_CHANGE") && status == null) {
                values.add(name);
            } else if (action.equals("STATUS_CHANGE") && status != null
                    && (values.isEmpty() || !values.get(values.size() - 1).equals(status))) {
                // Changes of the pin or path tell the state again.
                values.add(status);
            }
        }
        return values;
    }

    /**
     * Expects the URI to already have a cache item; the path comes from that item's file name.
     */
    private File cachedFile(String uri) {
        return new File(service.getFilePath(service.getCacheItem(uri).filename));
    }

    /**
     * The autoplay pending intent targets AudioService, so a recorded AudioService start shows the
     * service sent it once the file was kept; 48044 is the byte length the served file must have.
     */
    @Test
    public void downloadWithAutoplayKeepsTheTrackAndSendsItsPendingIntent() {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        download(TRACK, PendingIntent.getService(app, 1, play, 0));
        handle(FileDownloader.class);

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE"));
        assertTrue(service.getCacheItem(TRACK).cached);
        assertEquals(48044, cachedFile(TRACK).length());
        assertEquals(new File(app.getCacheDir(), "audio"), cachedFile(TRACK).getParentFile());
        assertNotNull(take(P + "AudioService"));
    }

    @Test
    public void trackAlreadyDownloadedIsNotDownloadedAgain() {
        download(TRACK, null);
        handle(FileDownloader.class);
        broadcasts.clear();

        download(TRACK, null);
        // The answer is a local broadcast, delivered only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        // The second request is answered from the cache: one ALREADY_IN_CACHE, and no downloader
        // start recorded.
        assertEquals(List.of("ALREADY_IN_CACHE"), received(""));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TRACK).state);
        assertNull(take(FileDownloader.class.getName()));
        // Only a download handed to the downloader holds the service in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * One URL is absent from the server and the other serves an HTML page; both must end in ERROR
     * with nothing left on disk.
     */
    @Test
    public void failingDownloadsEndInError() {
        String missing = "http://localhost:8765/files/missing.mp3";
        String page = "http://localhost:8765/7.html";
        download(missing, null);
        handle(FileDownloader.class);
        download(page, null);
        handle(FileDownloader.class);

        assertEquals(List.of("ERROR", "ERROR"), received(""));
        // The last error's FILE extra names the HTML content type, showing a non-audio answer is
        // rejected rather than stored.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.FILE").contains("text/html"));
        for (String uri : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The list is not cleared after the download, so its DOWNLOADED broadcast precedes DELETED.
     */
    @Test
    public void deleteRemovesTheDownloadedFile() {
        download(TRACK, null);
        handle(FileDownloader.class);
        File file = cachedFile(TRACK);
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", TRACK);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertEquals(List.of("DOWNLOADED", "DELETED"), received(""));
        assertFalse(service.getCacheItem(TRACK).cached);
        // After deletion the item stays, with cached false and state READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(TRACK).state);
    }

    @Test
    public void cacheFileIsSavedAndLoadedAcrossARestart() {
        // Choosing a file starts a loader, which must run before the position and state are set on
        // the loaded map.
        service.setCurrentFile("Audio575718_cache.dat");
        handle(AudioCacheLoader.class);
        service.setPlaybackPosition(TRACK, 42000);
        service.setState(TRACK, CacheItem.CacheState.PAUSED);
        // A null FILENAME is sent here, and the save still lands in the file just chosen, as the
        // reload below shows.
        send("SAVE_CACHE", "FILENAME", null);
        AudioCacheSaver saver = handle(AudioCacheSaver.class);
        // The saver runs with a foreground notification while it writes.
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertTrue(received("").contains("SAVED"));

        controller.destroy();
        // A new process: the registry of maps is empty.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        startCacheService();
        // Loading alone is not enough: the values are read after the loaded file is made current
        // again.
        send("LOAD_CACHE", "FILENAME", "Audio575718_cache.dat");
        handle(AudioCacheLoader.class);
        service.setCurrentFile("Audio575718_cache.dat");

        assertEquals(42000, service.getPlaybackPosition(TRACK));
        assertEquals(CacheItem.CacheState.PAUSED, service.getCacheItem(TRACK).state);
    }

    /**
     * The download starts while A.dat is current. The switch to B.dat saves A.dat with the track
     * QUEUED, then loads B.dat. When the downloader and updater run, the result is written into
     * A.dat on disk, and B.dat, now current, has no entry for the track.
     */
    @Test
    public void switchingCacheFilesSavesTheOldOneAndADownloadStartedThereIsRecordedInIt() throws Exception {
        service.setCurrentFile("A.dat");
        handle(AudioCacheLoader.class);
        download(TRACK, null);

        service.setCurrentFile("B.dat");
        handle(AudioCacheSaver.class);
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheLoader.read(app, "A.dat").getState(TRACK));
        handle(AudioCacheLoader.class);
        handle(FileDownloader.class);
        // The updater is the service that writes a finished download into a file that is no longer
        // current.
        handle(AudioCacheUpdater.class);

        AudioCacheMap saved = AudioCacheLoader.read(app, "A.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(TRACK));
        assertTrue(saved.isCached(TRACK) && new File(saved.getPath(TRACK)).exists());
        assertFalse(service.hasItem(TRACK));
        assertTrue(received("").contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Once the failed download ends, foreground is released and the same URL can be queued again,
     * so a second downloader start is recorded.
     */
    @Test
    public void aDownloadThatFailsAfterASwitchOfFilesEndsAndMayStartAgain() {
        String missing = "http://localhost:8765/files/missing.mp3";
        service.setCurrentFile("A.dat");
        handle(AudioCacheLoader.class);
        download(missing, null);
        service.setCurrentFile("B.dat");
        handle(AudioCacheSaver.class);
        handle(AudioCacheLoader.class);
        handle(FileDownloader.class);

        assertTrue(shadowOf(service).isForegroundStopped());
        download(missing, null);
        assertNotNull(take(FileDownloader.class.getName()));
    }

    /**
     * A position set before any file is chosen must survive loading the file and sit beside the
     * file's own entries.
     */
    @Test
    public void entriesKeptBeforeTheFirstFileIsChosenAreMergedIntoIt() throws Exception {
        String other = "http://localhost:8765/episodes/episode1.wav";
        // AudioCacheMap and AudioCacheSaver write the file directly, as an earlier run would have
        // left it.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setState(other, CacheItem.CacheState.STOPPED);
        AudioCacheSaver.save(app, "Audio575718_cache.dat", own);
        service.setPlaybackPosition(TRACK, 5000);

        service.setCurrentFile("Audio575718_cache.dat");
        handle(AudioCacheLoader.class);

        assertEquals(5000, service.getPlaybackPosition(TRACK));
        assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem(other).state);
    }

    /**
     * The shared file's position and the screen's own entry both end up in the screen's file. The
     * shared file is deleted, and a second merge call starts no loader because the file is gone.
     */
    @Test
    public void sharedCacheFileIsMergedIntoTheScreensFileOnce() throws Exception {
        String other = "http://localhost:8765/episodes/episode1.wav";
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPlaybackPosition(TRACK, 5000);
        AudioCacheSaver.save(app, "audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setState(other, CacheItem.CacheState.STOPPED);
        AudioCacheSaver.save(app, "Audio575718_cache.dat", own);

        // What a screen does when the cache service connects.
        service.mergeAndDeleteFile("audio_cache.dat");
        service.setCurrentFile("Audio575718_cache.dat");
        handle(AudioCacheLoader.class);
        handle(AudioCacheLoader.class);
        // Saving writes the merged map, so the assertions read the file rather than the in-memory
        // map.
        send("SAVE_CACHE", "FILENAME", "Audio575718_cache.dat");
        handle(AudioCacheSaver.class);

        AudioCacheMap saved = AudioCacheLoader.read(app, "Audio575718_cache.dat");
        assertEquals(5000, saved.getPlaybackPosition(TRACK));
        assertEquals(CacheItem.CacheState.STOPPED, saved.getState(other));
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        service.mergeAndDeleteFile("audio_cache.dat");
        assertNull(take(AudioCacheLoader.class.getName()));
    }
}
