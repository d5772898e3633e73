/*
 * Drives AudioService through onStartCommand and its setters the way the screens do, with
 * Robolectric's shadow media player playing each track, and checks the local broadcasts it sends
 * together with its state getters. Timing assertions advance the paused main looper by exact
 * milliseconds, so positions are exact: 300 ms of playing gives position 300. The cache service is
 * created first and registered as the bound component, so AudioService reaches the real cache for
 * saved positions and downloads. The last test also runs, by hand, the IntentServices the two
 * services start.
 */
package com.mivorio.dev886230.app1016302;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService, bound and sent the intents the screens send, with the cache service bound as on a
 * device; every track lasts one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix of every action and extra name used below.
     */
    private static final String PKG = "com.mivorio.dev886230.app1016302.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast recorded as its last action segment plus ":" and its first extra's value,
     * e.g. "STATE_CHANGED:Playing".
     */
    private final List<String> received = new ArrayList<>();
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() {
        // A fresh broadcast manager: an earlier test's app may have left its receivers in the old one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every source is one second long and prepares with no delay; one test swaps in a
        // two-second delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the first extra's value is kept, which is enough here because each
                // broadcast of interest carries one.
                String value = intent.getExtras() == null ? "" : ":" + intent.getExtras().get(intent.getExtras().keySet().iterator().next());
                received.add(action.substring(action.lastIndexOf('.') + 1) + value);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService call for the cache service receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class).putExtra(PKG + "extra.PLAYER_TYPE", 0);
        // onBind returns a ServiceBinder, whose weak reference yields the service itself; the
        // field then holds it strongly.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get().onBind(start))
                .serviceReference.get();
        playlist = list("Audio575718");
        // Runs work posted during start-up so it does not show up in the first test's broadcasts.
        idle(0);
    }

    /** A screen's fixed list, built as the screen builds it: Tone A, Tone E, Remote Track, Stub Radio for 575718. */
    private Playlist list(String screen) {
        // Example: "Audio575718" gives path "Audio575718/playlist_1016302_886230_575718" and reads
        // the arrays named Audio575718_track_files, _titles, _descriptions and _types.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = screen + "/playlist_1016302_886230_" + screen.substring(5);
        builder.fromResources(app, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"),
                array(screen, "types"));
        builder.id = PKG + screen;
        return builder.build();
    }

    private int array(String screen, String kind) {
        // Returns 0 when no such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    /** Sends an action as the screens do and returns the broadcasts it caused. */
    private List<String> send(String action) {
        // Clears first, so the returned list holds only what this action caused and was due
        // straight away.
        received.clear();
        service.onStartCommand(new Intent(action, null, app, service.getClass()), 0, 1);
        return idle(0);
    }

    /** A row the user picks: the screen's list goes to the service, with no resume, then PLAY with the row. */
    private List<String> play(int index) {
        // Picking a row starts at its beginning even when a position is saved.
        service.setResumePlayback(false);
        return pressPlay(index);
    }

    /** The play button, which sends the list's current row. */
    private List<String> pressPlay(int index) {
        service.setPlaylist(playlist);
        // Reset on each press so a position left by an earlier call does not carry over.
        service.startPosition = 0;
        received.clear();
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, service.getClass())
                .putExtra(PKG + "extra.TRACK_INDEX", index).putExtra(PKG + "extra.PLAYER_TYPE", 0), 0, 1);
        return idle(0);
    }

    /**
     * Advances the main looper clock, firing due playback and progress events, and returns a copy
     * so later clears do not change it.
     */
    private List<String> idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return new ArrayList<>(received);
    }

    /**
     * The four broadcasts sent, in order, whenever a track starts.
     */
    private static List<String> started(String title) {
        return Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:" + title,
                "STATE_CHANGED:Playing");
    }

    /**
     * After 400 ms of looper time the position is exactly 400, and the list's player state mirrors
     * the service's.
     */
    @Test
    public void playStartsTheTrackOfTheRowAndItsPositionRuns() {
        assertEquals(started("Tone E"), play(1));
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        idle(400);
        assertEquals(400, service.getCurrentPosition());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    /**
     * The position stays at 300 through five paused seconds, then runs on from it: 200 ms more
     * gives 500.
     */
    @Test
    public void pauseHoldsThePositionAndPlayGoesOnFromIt() {
        play(0);
        idle(300);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), send(service.getPauseAction()));
        idle(5000);
        assertTrue(service.isPaused());
        assertEquals(300, service.getCurrentPosition());
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), pressPlay(0));
        idle(200);
        assertEquals(500, service.getCurrentPosition());
    }

    /**
     * With a two-second preparation, pausing early sends nothing; Paused comes once preparation
     * finishes within the next 3000 ms, at position 0.
     */
    @Test
    public void aPauseWhileTheTrackPreparesKeepsItPausedOncePrepared() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 2000));
        play(0);
        assertTrue(send(service.getPauseAction()).isEmpty());
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), idle(3000));
        assertEquals(0, service.getCurrentPosition());
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), pressPlay(0));
        idle(200);
        assertEquals(200, service.getCurrentPosition());
    }

    /**
     * Stopping unloads the player, so the position reads -1, and the cache keeps 300 for the
     * track's URI.
     */
    @Test
    public void stopUnloadsTheTrackAndKeepsItsPositionToResumeFrom() {
        play(0);
        idle(300);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), send(service.getStopAction()));
        assertTrue(service.isStopped() && !service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(300, cache.getPlaybackPosition(playlist.getItemUri(0)));

        // The play button resumes there; a row picked again starts from the beginning.
        assertTrue(pressPlay(0).contains("POSITION_CHANGED:300"));
        assertEquals(300, service.getCurrentPosition());
        send(service.getStopAction());
        play(0);
        assertEquals(0, service.getCurrentPosition());
    }

    /**
     * From row 1, Next goes to the remote row 2, which streams, and Previous returns to Tone E.
     */
    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        play(1);
        assertEquals(started("Remote Track"), send(service.getNextAction()));
        assertTrue(service.isStreaming());
        assertEquals(started("Tone E"), send(service.getPreviousAction()));

        // Shuffled, Next visits every other track once and then comes back; Previous retraces.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            send(service.getNextAction());
            visited.add(playlist.getCurrentIndex());
            assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
        }
        // The first three shuffled Next presses visit rows 0, 2 and 3 in some order; the fourth
        // comes back to row 1.
        assertEquals(new HashSet<>(Arrays.asList(0, 2, 3)), new HashSet<>(visited.subList(0, 3)));
        assertEquals(1, (int) visited.get(3));
        send(service.getPreviousAction());
        // Previous goes back to the third row visited, not to the row before it in list order.
        assertEquals(visited.get(2), (Integer) playlist.getCurrentIndex());
    }

    /**
     * Entries 0 to 3 are the first start; after one second, the track's length, entries 4 to 7 are
     * the next start.
     */
    @Test
    public void repeatPlaysTheTrackAgainOrTheListFromItsStart() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(2);
        assertEquals(started("Remote Track"), idle(1000).subList(4, 8));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last row, row 3, ALL_TRACKS wraps to row 0.
        play(3);
        assertEquals(started("Tone A"), idle(1000).subList(4, 8));
        assertEquals(0, playlist.getCurrentIndex());
    }

    /**
     * Row 2 is followed by row 3; when row 3 ends, one Stopped follows at entry 8 and the current
     * index becomes -1.
     */
    @Test
    public void withRepeatOffTheNextTrackFollowsUntilTheListEnds() {
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        play(2);
        assertEquals(started("Stub Radio"), idle(1000).subList(4, 8));
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), idle(1000).subList(8, 9));
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesThePlayerAndTellsThePosition() {
        play(0);
        service.seekTo(600);
        // Entries 0 to 3 are the start of the track, so the seek's broadcast is entry 4.
        assertEquals(Arrays.asList("POSITION_CHANGED:600"), idle(0).subList(4, 5));
        assertEquals(600, service.getCurrentPosition());
    }

    /**
     * A one-row list in the same folder whose asset file does not exist.
     */
    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = playlist.folder;
        builder.id = playlist.id;
        playlist = builder.addTracks(new String[] {"missing.wav"}, new String[] {"Lost Tone"}, new String[0], new String[0]).build();
        // After Preparing, TRACK_CHANGED and the title, the player stops and reports an error
        // naming the track.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Lost Tone"), play(0).subList(3, 5));
        assertTrue(service.isStopped() && !service.isPrepared());
    }

    /** The host's part: the next recorded start of that service. */
    private Intent take(Class<?> serviceClass) {
        // Starts of other services recorded before the wanted one are read past and dropped; such
        // a start must already have been recorded.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    /** The host's part: runs the next recorded request to that IntentService. */
    private void run(Class<? extends IntentService> serviceClass) {
        // As on a device the IntentService is created with its intent, but onHandleIntent is
        // called reflectively on the test thread and then the looper is idled.
        Intent intent = take(serviceClass);
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(serviceClass, intent).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        idle(0);
    }

    /**
     * Audio575718's "download, then play": the cache service downloads the track and then fires the
     * PLAY, which has the screen's list loaded, as the service plays another screen's list.
     */
    @Test
    public void playAfterADownloadLoadsItsListThenPlaysTheDownloadedCopy() throws Exception {
        MediaServer.ensureStarted(MediaServer.DEFAULT_PORT);
        // Android points java.io.tmpdir, where the cache keeps its files, at the app's cache directory.
        String tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The screen's list is written to file first, because the PLAY intent reloads it through
        // the playlist manager.
        new Playlist.PlaylistFile(playlist).save(app, "Audio575718_playlist.json");
        String uri = playlist.getItemUri(2);
        // The service now plays another screen's list, so the PLAY must switch lists.
        playlist = list("Audio575720");
        play(0);
        // The track was row 0 when the download began; the list on file holds it at row 2.
        Intent intent = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 0).putExtra(PKG + "extra.PLAYER_TYPE", 0)
                .putExtra(PKG + "extra.PLAYLIST_ID", PKG + "Audio575718")
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio575718_PlaylistManager.getPrefix())
                .putExtra(PKG + "extra.TITLE", "Remote Track")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(),
                        Audio575718_PlaylistManager.buildLoadIntent(app, "Audio575718_playlist.json"), 0));
        // IdGenerator gives each pending intent its own request code, so neither is taken for the
        // other.
        cache.startDownload(uri, false, true, PendingIntent.getService(app, IdGenerator.nextId(), intent, 0));
        run(FileDownloader.class);
        System.setProperty("java.io.tmpdir", tmpDir);
        received.clear();
        // This is the PLAY sent by the cache service after the download; the list is unchanged
        // until the manager has loaded the saved file.
        service.onStartCommand(take(AudioService.class), 0, 2);
        assertEquals(PKG + "Audio575720", service.getPlaylist().id);

        // Loading the saved list plays Remote Track at its row 2 from the downloaded copy, not the
        // stream.
        run(Audio575718_PlaylistManager.class);
        assertEquals(started("Remote Track"), received);
        assertEquals(PKG + "Audio575718", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying() && !service.isStreaming());
    }
}
