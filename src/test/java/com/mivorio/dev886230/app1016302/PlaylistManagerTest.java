/*
 * Drives the four per-screen playlist manager services, found by reflection from a screen name,
 * through LOAD, EXPAND, SAVE and CANCEL requests. It checks the local broadcasts and stored STATUS
 * that each request leaves. setUp registers one receiver for every screen's actions and binds
 * AudioCacheService for AudioService to reach. Most requests run onHandleIntent reflectively on
 * the test thread and then idle the main looper to collect the broadcasts. The cancel test runs
 * the handler on a worker thread and sends CANCEL through onStartCommand. Playlist files are
 * stored in app-private storage as "<screen>_playlist.json".
 */
package com.mivorio.dev886230.app1016302;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The four playlist managers, sent the requests their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every manager class name, action, and preference file used here.
     */
    private static final String PKG = "com.mivorio.dev886230.app1016302.";
    /**
     * Extra names carry this one prefix for all screens, while action names include the screen.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Each name selects a manager class, its broadcast actions, its resource arrays and its
     * playlist file name.
     */
    private static final String[] SCREENS = {"Audio575718", "Audio575720", "Audio575723", "Audio575725"};
    /**
     * One day in milliseconds, 86400000, the max age given to most LOAD requests.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Entries are the action's last dot-separated segment plus ":" and the STATUS extra when
     * present, e.g. "PLAYLIST_NOT_LOADED:STALE".
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // lastIndexOf('.') + 1 keeps only the final segment; with no STATUS extra nothing
                // is appended, giving e.g. "PLAYLIST_LOADED".
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
            }
        }, filter);
        // The host's part: AudioService binds the cache service as it is created.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app,
                AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    /**
     * Looks up an array resource by name at runtime; getIdentifier yields 0 when no such array
     * exists.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** A list built the way the screens build theirs; only the template when arraysOf is null. */
    private Playlist list(String screen, String arraysOf) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // For "Audio575718", substring(5) is "575718", so the path is
        // "Audio575718/playlist_1016302_886230_575718".
        builder.path = screen + "/playlist_1016302_886230_" + screen.substring(5);
        // arraysOf may name a different screen than the one the list is built for, as the load
        // test does.
        if (arraysOf != null) {
            builder.fromResources(app, array(arraysOf + "_track_files"), array(arraysOf + "_track_titles"),
                    array(arraysOf + "_track_descriptions"), array(arraysOf + "_track_types"));
        }
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The id is the screen's full name; the expand test relies on AudioService replacing the
        // list that has this id.
        builder.id = PKG + screen;
        return builder.build();
    }

    /**
     * The class name is PKG plus screen plus "_PlaylistManager"; asSubclass throws
     * ClassCastException if it is not an IntentService.
     */
    private IntentService manager(String screen) throws Exception {
        return Robolectric.buildService(Class.forName(PKG + screen + "_PlaylistManager").asSubclass(IntentService.class))
                .create().get();
    }

    private void setCurrent(String screen, Playlist playlist) throws Exception {
        // setCurrentPlaylist is static, so it is invoked with a null receiver; passing a null
        // playlist clears the template, which EXPAND and SAVE then report as errors.
        Class.forName(PKG + screen + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                .invoke(null, playlist);
    }

    private static Intent request(Service manager, String screen, String action) {
        // Explicit intent with a per-screen action, no data URI, and the manager's own class as
        // component.
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, manager, manager.getClass());
    }

    private static void handle(Service manager, Intent intent) throws Exception {
        // getDeclaredMethod finds onHandleIntent only when the concrete manager class declares it;
        // setAccessible allows the call though it is protected, and exceptions inside come back
        // wrapped in InvocationTargetException.
        Method method = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(manager, intent);
    }

    /** Handles the request on this thread and returns the broadcasts it caused. */
    private List<String> send(Service manager, Intent intent) throws Exception {
        // Clearing first leaves only this request's broadcasts, and the returned copy is
        // unaffected by later clears.
        received.clear();
        handle(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    private Intent load(Service manager, String screen, long maxAge) {
        // LOAD names the file and a max age in milliseconds.
        return request(manager, screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(Service manager, String screen) {
        // EXPAND passes the screen's four array resource ids and the file name;
        // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        return request(manager, screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen + "_track_types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String status(String screen) {
        // STATUS as the manager stored it in its screen-named private preferences, or null if it
        // never wrote one.
        return app.getSharedPreferences(PKG + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /**
     * Reads the saved file back directly, independent of the manager, for comparison.
     */
    private Playlist saved(String screen) throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, screen + "_playlist.json");
        return file.getPlaylist(app);
    }

    @Test
    public void loadOfAFreshFileHandsTheListToTheScreenAndTheAudioService() throws Exception {
        // One AudioService serves all screens; the manager hands each loaded list to it, read back
        // through loadedPlaylist.
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        for (int i = 0; i < SCREENS.length; i++) {
            String screen = SCREENS[i];
            // Even indexes use Audio575718's arrays and odd ones Audio575720's, so i=2 stores
            // Audio575718's list under Audio575723's file; loading must not depend on the arrays
            // matching the screen.
            Playlist playlist = list(SCREENS[i % 2], SCREENS[i % 2]);
            new Playlist.PlaylistFile(playlist).save(app, screen + "_playlist.json");
            IntentService manager = manager(screen);

            assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(manager, load(manager, screen, DAY)));
            assertEquals("FRESH", status(screen));
            Playlist loaded = audioService.loadedPlaylist;
            // Equal content but a different instance, because the list comes back from the file.
            assertTrue(loaded.isEqualTo(playlist) && loaded != playlist);
            assertEquals(AudioService.PlayerState.Stopped, loaded.playerState);
            AudioItem first = loaded.getItem(0);
            assertEquals(playlist.getItem(0).title, first.title);
            assertTrue(first.isAsset());
            // The first item must be an asset under the list's folder that opens with a nonzero
            // length.
            assertTrue(app.getAssets().openFd(loaded.folder + "/" + first.uri).getLength() > 0);
            assertTrue(loaded.getItem(loaded.size() - 1).type.isLiveStream());
        }
    }

    @Test
    public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
        for (String screen : SCREENS) {
            IntentService manager = manager(screen);
            // With the file deleted, the result is NOT_FOUND; after it is saved and backdated 25
            // hours, one hour past DAY, it is STALE.
            app.deleteFile(screen + "_playlist.json");
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), send(manager, load(manager, screen, DAY)));

            new Playlist.PlaylistFile(list(screen, null)).save(app, screen + "_playlist.json");
            app.getFileStreamPath(screen + "_playlist.json").setLastModified(System.currentTimeMillis() - 25 * 3600000L);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), send(manager, load(manager, screen, DAY)));
        }
    }

    @Test
    public void freshnessWindowCountsFromTheLastWriteAndMaxAgeZeroTakesAnyAge() throws Exception {
        String screen = "Audio575718";
        IntentService manager = manager(screen);
        new Playlist.PlaylistFile(list(screen, null)).save(app, screen + "_playlist.json");
        File file = app.getFileStreamPath(screen + "_playlist.json");
        long now = System.currentTimeMillis();
        // Rows are {lastModified, maxAge}: two hours old within a day loads; a time one hour in
        // the future counts as stale; 25 hours old with maxAge 0 still loads.
        long[][] cases = {{now - 2 * 3600000L, DAY}, {now + 3600000L, DAY}, {now - 25 * 3600000L, 0}};
        String[] expected = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED"};
        for (int i = 0; i < cases.length; i++) {
            file.setLastModified(cases[i][0]);
            assertEquals(Arrays.asList(expected[i]), send(manager, load(manager, screen, cases[i][1])));
        }
    }

    @Test
    public void loadWithAnEmptyFileNameIsAnError() throws Exception {
        for (String screen : SCREENS) {
            IntentService manager = manager(screen);
            // An empty file name is reported as an ERROR with ERROR_LOADING, not as
            // PLAYLIST_NOT_LOADED.
            assertEquals(Arrays.asList("ERROR:ERROR_LOADING"),
                    send(manager, request(manager, screen, "LOAD").putExtra(EXTRA + "FILENAME", "")));
        }
    }

    @Test
    public void expandBuildsTheListFromTheScreensArraysWithTheFeedsEpisodesAndSavesIt() throws Exception {
        // Expanding the expandable screens fetches a feed over HTTP, so MediaServer must be
        // running before the first request.
        MediaServer.ensureStarted(MediaServer.DEFAULT_PORT);
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        for (String screen : SCREENS) {
            // Only names ending in 3 or 5 are expected to be expandable, and isExpandable must
            // agree from their type and file arrays.
            boolean expandable = screen.endsWith("3") || screen.endsWith("5");
            assertEquals(expandable, Playlist.isExpandable(app, array(screen + "_track_types"), array(screen + "_track_files")));
            IntentService manager = manager(screen);
            Playlist template = list(screen, null);
            // The template is set both as the manager's current list and in AudioService, so the
            // expanded list can be seen replacing it.
            setCurrent(screen, template);
            audioService.loadedPlaylist = template;

            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(manager, expand(manager, screen)));
            Playlist playlist = saved(screen);
            assertTrue(playlist.matches(template));
            // The audio service holds the expanded list in place of the one it had with that id.
            assertTrue(audioService.loadedPlaylist.isEqualTo(playlist));
            String[] files = app.getResources().getStringArray(array(screen + "_track_files"));
            // Expansion adds exactly one item overall for expandable screens, e.g. 5 files give 6
            // items, and the feed's own URI must not remain in the list.
            assertEquals(files.length + (expandable ? 1 : 0), playlist.size());
            if (expandable) {
                int episode = playlist.indexOfUri("http://localhost:8765/episodes/episode2.wav");
                assertEquals("Episode 2", playlist.getItem(episode).title);
                assertEquals("Tone number 2", playlist.getItem(episode).description);
                assertTrue(playlist.getItem(episode).isDownloadable() && !playlist.getItem(episode).type.isLiveStream());
                assertEquals(-1, playlist.indexOfUri("http://localhost:8765/feed.xml"));
            }
        }
    }

    @Test
    public void expandWithoutATemplateIsAnError() throws Exception {
        for (String screen : SCREENS) {
            IntentService manager = manager(screen);
            // Without a template, EXPAND reports ERROR_EXPANDING.
            setCurrent(screen, null);
            assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), send(manager, expand(manager, screen)));
        }
    }

    @Test
    public void saveWritesTheCurrentListOrFailsWithoutOne() throws Exception {
        for (String screen : SCREENS) {
            IntentService manager = manager(screen);
            app.deleteFile(screen + "_playlist.json");
            // Every screen saves Audio575718's list; SAVE writes whatever the current list holds.
            Playlist playlist = list(screen, SCREENS[0]);
            setCurrent(screen, playlist);
            Intent save = request(manager, screen, "SAVE").putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), send(manager, save));
            assertTrue(saved(screen).isEqualTo(playlist));

            setCurrent(screen, null);
            // The same SAVE intent fails once the current list has been cleared.
            assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), send(manager, save));
        }
    }

    @Test
    public void cancelDuringAnExpansionStopsItWithoutSaving() throws Exception {
        MediaServer.ensureStarted(MediaServer.DEFAULT_PORT);
        // Only the expandable screens are used, since only their expansion makes the feed request
        // that the cache hook can hold.
        for (String screen : new String[] {"Audio575723", "Audio575725"}) {
            IntentService manager = manager(screen);
            app.deleteFile(screen + "_playlist.json");
            setCurrent(screen, list(screen, null));
            CountDownLatch fetching = new CountDownLatch(1);
            CountDownLatch cancelled = new CountDownLatch(1);
            // The expansion's feed request waits here until CANCEL has come in on the main thread.
            ResponseCache.setDefault(new ResponseCache() {
                @Override
                public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                    fetching.countDown();
                    try {
                        cancelled.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                }

                @Override
                public CacheRequest put(URI uri, URLConnection connection) {
                    return null;
                }
            });
            // Cleared here rather than through send(), because the handler runs on the worker
            // thread.
            received.clear();
            Intent expand = expand(manager, screen);
            Thread worker = new Thread(() -> {
                try {
                    handle(manager, expand);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            try {
                worker.start();
                assertTrue(fetching.await(10, TimeUnit.SECONDS));
                // CANCEL arrives through onStartCommand on the test thread while the worker waits
                // in the cache hook, and the hook is released only afterwards.
                manager.onStartCommand(request(manager, screen, "CANCEL"), 0, 1);
                cancelled.countDown();
                worker.join(10000);
            } finally {
                ResponseCache.setDefault(null);
            }
            // Idled after the join so the broadcasts queued by the worker are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the cancel error must arrive, with no PLAYLIST_EXPANDED or PLAYLIST_SAVED; the
            // status is stored and no file is written.
            assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), received);
            assertEquals("CANCELLED_EXPANDING", status(screen));
            assertFalse(app.getFileStreamPath(screen + "_playlist.json").exists());
        }
    }
}
