/*
 * Runs every test once for each of two screens, picked by the parameter list. Each run gets a new
 * AppHost and a launched ActivityController from setUp. The helpers act on the screen and then
 * call host.settle so the checks see the outcome: rows and row read the recycler, tap and option
 * press views and menu items, and checked reopens the options menu to read check marks.
 * contextMenu, select and choose pick a row's menu item, info and button read or press the latest
 * dialog, and shared reads the next SEND intent. The tests rely on the same row order on both
 * screens: the screen's two tracks, then the remote file at row 2 and the stream at row 3. select
 * does not settle on its own, so a test can stop between an action and its result.
 */
package com.mivorio.dev886230.app1016302;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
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

/**
 * Audio575718 (a fixed list) and Audio575723 (an expandable one), launched from their launcher
 * entries on the host stand-in and driven as a user drives them: taps, the options menu and the
 * rows' context menus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class})
public class ScreensTest {
    // The URIs carried by the remote-file row and the stream row; tests use them to key tag
    // metadata, to look up the cache and to build the expected share text.
    private static final String REMOTE = "http://localhost:8765/files/remote_track.wav";
    private static final String STREAM = "http://localhost:8765/stream";

    // "{0}" names each run after its screen class, so a failure shows which screen it came from.
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry gives the screen class and then the titles of its first two rows, which the
        // constructor takes as first and second.
        return Arrays.asList(new Object[][] {
                {Audio575718.class, "Tone A", "Tone E"}, {Audio575723.class, "Episode 1", "Episode 2"}});
    }

    private final Class<? extends Activity> screenClass;
    /** The rows: two files, then the remote file and the live stream both screens ship. */
    private final List<String> titles;
    // Read once per test instance, before any test can change it, so tearDown can put it back.
    private final String tmpDir = System.getProperty("java.io.tmpdir");
    private AppHost host;
    private ActivityController<? extends Activity> controller;

    // The runner calls this once for each entry of screens(), and the resulting titles list is
    // shared by every test of that run.
    public ScreensTest(Class<? extends Activity> screenClass, String first, String second) {
        this.screenClass = screenClass;
        titles = Arrays.asList(first, second, "Remote Track", "Stub Radio");
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The screen is launched before every test, so each test starts from the screen's first
        // full display.
        controller = host.launch(screenClass);
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private Activity screen() {
        return controller.get();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private View row(int index) {
        // A child view of the recycler is the index-th row laid out; the four rows of both screens
        // are expected to be laid out at once.
        return ((RecyclerView) screen().findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The rows that show. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen().findViewById(R.id.recycler)).getChildCount(); i++) {
            rows.add(AppHost.rowText(row(i)));
        }
        return rows;
    }

    private void tap(View view) {
        // performClick runs the view's click listener directly; settle then lets the service and
        // the screen finish reacting before anything is checked.
        view.performClick();
        host.settle();
    }

    private void tap(int id) {
        tap(screen().findViewById(id));
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private Menu menu() {
        return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        menu().performIdentifierAction(id, 0);
        host.settle();
    }

    /** Whether the options menu, as it opens, checks the item. */
    private boolean checked(int id) {
        // Invalidating and settling makes the menu be prepared again, so the check marks reflect
        // the service's current modes rather than those of an earlier opening.
        screen().invalidateOptionsMenu();
        host.settle();
        return menu().findItem(id).isChecked();
    }

    /** The row's context menu, built as a long press builds it. */
    private ContextMenu contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        row(index).createContextMenu(menu);
        return menu;
    }

    private List<String> contextItems(int index) {
        ContextMenu menu = contextMenu(index);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        return items;
    }

    /** Picks the item of the menu, as the context menu's dialog does, without letting the app settle. */
    private void select(ContextMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // Dispatches the item through the context-menu feature, the same route the
                // screen's handler receives from a real context menu.
                screen().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return;
            }
        }
        // A title with no matching item fails the test with that title as the message.
        throw new AssertionError(title);
    }

    private void choose(int index, String title) {
        select(contextMenu(index), title);
        host.settle();
    }

    private String shared() {
        // getNextStartedActivity takes the oldest started intent not yet read, so each call to
        // shared uses up one share.
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The track-info dialog's text of the section, or null while the section is hidden. */
    private static String info(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.settle();
    }

    @Test
    public void theListShowsTheScreensTracks() throws Exception {
        assertEquals(titles, rows());
        // The saved list's file name is the screen's simple name plus "_playlist.json".
        String file = screenClass.getSimpleName() + "_playlist.json";
        MenuItem refresh = menu().findItem(R.id.refresh);
        // Only the expandable screen has a refresh item, so a null item marks the fixed screen.
        if (refresh == null) {
            // A fixed list comes from the screen's arrays, with nothing to refresh or save.
            assertFalse(host.app.getFileStreamPath(file).exists());
            return;
        }
        // Loaded (none saved yet), expanded from the arrays and the feed, and saved.
        assertTrue(host.app.getFileStreamPath(file).exists());
        // The refresh is started without settling, so its action view is still set while the work
        // is pending; after settle it is cleared and the rows are the same.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(titles, rows());

        // The next start loads the saved list.
        controller.pause().stop().destroy();
        host.settle();
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder(host.app);
        // A one-track list holding a live stream; new String[1] gives that track a null
        // description. Its id is set to the screen's class name before saving.
        saved.addTracks(new String[] {STREAM}, new String[] {"Saved Radio"}, new String[1], new String[] {"live_stream"});
        saved.id = screenClass.getName();
        new Playlist.PlaylistFile(saved.build()).save(host.app, file);
        controller = host.launch(screenClass);
        // Only "Saved Radio" shows, so on start the saved file takes the place of the arrays and
        // the feed.
        assertEquals(Arrays.asList("Saved Radio"), rows());
    }

    @Test
    public void aTapOnARowPlaysIt() {
        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        // The seek bar stays disabled until a track plays.
        assertFalse(seekBar.isEnabled());
        tap(row(1));
        assertEquals(titles.get(1) + " | Playing", rows().get(1));
        assertEquals(titles.get(1), text(R.id.track_title));
        // The total reads 3:00, the duration the host's player reports, and the seek bar's maximum
        // is that same duration in milliseconds.
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.DURATION_MS, seekBar.getMax());
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
        // Advancing playback by 2000 ms gives a current time of "0:02" and a progress of 2000 /
        // 1000 = 2 seconds.
        host.play(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, seekBar.getProgress() / 1000);
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        tap(row(0));
        tap(R.id.pause);
        assertEquals(titles.get(0) + " | Paused", rows().get(0));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertEquals(titles.get(0) + " | Playing", rows().get(0));
        tap(R.id.next);
        assertEquals(titles.get(1), text(R.id.track_title));
        assertEquals(titles.get(1) + " | Playing", rows().get(1));
        tap(R.id.prev);
        assertEquals(titles.get(0) + " | Playing", rows().get(0));

        // The user drags the seek bar to 1:30.
        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        // fromUser is true, as in a drag, so the screen seeks the service: 90000 ms is 90 s, which
        // shows as "1:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        host.settle();
        assertEquals(90, audio().getCurrentPosition() / 1000);
        assertEquals("1:30", text(R.id.time_current));
    }

    @Test
    public void theShuffleButtonAndMenu() {
        tap(row(0));
        // The indicator toggles the mode, from SEQUENTIAL to SHUFFLE here; after the menu sets
        // SEQUENTIAL again, the next tap turns shuffle back on.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_off));
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
    }

    @Test
    public void theRepeatButtonsCycleAndMenu() {
        tap(row(0));
        List<String> toasts = new ArrayList<>();
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        // Three taps go ONE_TRACK, ALL_TRACKS, OFF, so the cycle starts and ends at OFF and the
        // menu then checks repeat off.
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            toasts.add(toast());
            modes.add(audio().getRepeatMode());
        }
        assertEquals(Arrays.asList("Repeating the current track", "Repeating all tracks", "Repeat is off"), toasts);
        assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), modes);
        assertTrue(checked(R.id.repeat_mode_off));
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_single));
        // The track plays again at its end.
        host.play(AppHost.DURATION_MS + 1000);
        assertEquals(titles.get(0) + " | Playing", rows().get(0));
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void stopAndGoToTheCurrentTrackFromTheMenu() {
        tap(row(1));
        // Stop keeps the row marked as the current track but clears the title and resets the time.
        // Going to the current track then finds nothing playing and shows a toast.
        option(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals(titles.get(1) + " | Current track", rows().get(1));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        option(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        // With nothing played yet, the share text names no track. After row 2 plays it carries the
        // title and URI, and a row's own Share item uses that row's item rather than the playing
        // one.
        option(R.id.share);
        assertEquals("Listening to Audio", shared());
        tap(row(2));
        option(R.id.share);
        assertEquals("Listening to Remote Track " + REMOTE, shared());
        choose(3, "Share");
        assertEquals("Listening to Stub Radio " + STREAM, shared());
    }

    @Test
    public void trackInfoOfALiveStreamAndOfOneWhoseStatusPageFails() {
        choose(3, "Track info");
        String sep = System.lineSeparator();
        // The title section of a stream starts with its title and two line separators, with more
        // text after them. The status section lists the status page's lines, and the artist
        // section stays hidden.
        assertTrue(info(R.id.title_text), info(R.id.title_text).startsWith("Stub Radio" + sep + sep));
        String status = info(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online" + sep + "Listeners: "));
        assertTrue(status, status.endsWith("Maximum listeners: 100" + sep + "Bitrate: 128 kbps"));
        assertEquals("A live stream with a SHOUTcast status page.", info(R.id.description_text));
        assertNull(info(R.id.artist_text));

        // The station's status page goes away: the failure is remembered, and not fetched again.
        List<URI> fetched = new ArrayList<>();
        // HttpURLConnection asks the default ResponseCache first. Answering every request with a
        // 404 status line (stored under the null header key) and an empty body makes each
        // status-page fetch fail without the network, and fetched records every URI asked for.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                fetched.add(uri);
                return new CacheResponse() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 404 Not Found"));
                    }

                    @Override
                    public InputStream getBody() {
                        return new ByteArrayInputStream(new byte[0]);
                    }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null stores nothing, so every request goes through get again.
                return null;
            }
        });
        try {
            // Two track-info requests lead to one fetch: the second time, the remembered failure
            // keeps the page from being fetched, and the title shows alone.
            for (int i = 0; i < 2; i++) {
                choose(3, "Track info");
                assertEquals("Stub Radio", info(R.id.title_text));
                assertNull(info(R.id.shoutcast_text));
                assertEquals(1, fetched.size());
            }
        } finally {
            // Resets the default so later tests fetch through real connections again.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void trackInfoOfATaggedFileAndOfOneWithoutTags() {
        // The tags are keyed by REMOTE, so only row 2 gets them; the shadow retriever hands them
        // back when the screen reads that URI.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        choose(2, "Track info");
        // The status section is null because a file has no status page, while the tags fill the
        // artist, album and year sections.
        assertEquals(Arrays.asList("Remote Track", "Stub Artist", "Stub Album", "2024", null, "A tone file on the media server."),
                Arrays.asList(info(R.id.title_text), info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text),
                        info(R.id.shoutcast_text), info(R.id.description_text)));
        choose(0, "Track info");
        // Row 0 has no tags, so the artist, album and year sections stay hidden, but its
        // description still shows.
        assertEquals(Arrays.asList(titles.get(0), null, null, null, null),
                Arrays.asList(info(R.id.title_text), info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text),
                        info(R.id.shoutcast_text)));
        assertNotNull(info(R.id.description_text));
    }

    @Test
    public void aProgressDialogWithNothingToFetchEndsInTheFailureToast() {
        // The stream's info arrives, and the screen is recreated before the progress dialog is
        // closed: the restored dialog has no item to fetch.
        select(contextMenu(3), "Track info");
        // Runs main-looper tasks one at a time until the screen's pendingItem field is cleared,
        // which the test takes as the info having arrived. Recreating at that point, before the
        // progress dialog is closed, leaves the restored dialog with nothing to fetch.
        while (ReflectionHelpers.getField(screen(), "pendingItem") != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        controller.recreate();
        host.settle();
        assertEquals("Unable to get track info", toast());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // No progress dialog may still be showing once the failure toast is out.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void aProgressDialogRestoredWhileTheListStillLoadsShowsTheTrack() {
        // The screen is recreated while a file's tags are fetched, and its playlist manager is
        // still loading: the new screen has no list yet when the dialog is restored.
        select(contextMenu(0), "Track info");
        // The fetch for row 0 was started without settling, and STATUS is stored as LOADING, so
        // the recreated screen has no list when the dialog comes back. After settle the dialog
        // still shows row 0's title.
        host.app.getSharedPreferences("com.mivorio.dev886230.app1016302." + screenClass.getSimpleName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        host.settle();
        assertEquals(titles.get(0), info(R.id.title_text));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmThroughWriteSettingsAndStoragePermission() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // With write-settings denied, the screen first shows an explaining dialog; its positive
        // button starts the system's write-settings page for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The user allows it there and comes back; then grants the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result code is RESULT_CANCELED, as from Back, but the app op now allows writing. The
        // screen goes on to ask for storage, which shows that it checks the permission again
        // rather than trusting the result code.
        shadowOf(screen()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission both in the shadow and in the result lets the deferred request
        // finish and set the ringtone.
        screen().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));

        // With both granted, the sound is set at once.
        choose(1, "Set as notification sound");
        choose(2, "Set as alarm sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void aRefusalDropsTheRequest() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        // Declining the write-settings dialog starts no settings page.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen()).getNextStartedActivityForResult());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With a rationale due for storage, the screen explains first; declining that dialog means
        // the permission is never requested.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, "Set as notification sound");
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen()).getLastRequestedPermission());

        choose(0, "Set as alarm sound");
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen()).getLastRequestedPermission();
        // A denied result drops the request, so none of the three default sounds is set.
        screen().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        for (int type : new int[] {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    @Test
    public void aLiveStreamNoStorageAndARingtoneWithoutAPhoneAreRefused() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A stream row is refused by type, even with storage granted.
        choose(3, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", toast());
        // Storage is mounted again so that only the missing phone refuses the next request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A menu opened before the phone went away; a new one no longer offers the ringtone.
        ContextMenu menu = contextMenu(0);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(menu, "Set as ringtone");
        host.settle();
        assertEquals("This device has no phone, so it has no ringtone", toast());
        assertFalse(contextItems(0).contains("Set as ringtone"));
        for (int type : new int[] {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    @Test
    public void downloadOnlyThenRemoveFromTheCacheOrDeleteTheDownload() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The remote row offers both download items, and the stream row offers none.
        assertTrue(contextItems(2).containsAll(Arrays.asList("Download, then play", "Download")));
        assertFalse(contextItems(3).contains("Download"));
        // A plain Download caches a non-empty file without starting playback.
        choose(2, "Download");
        File file = new File(cache.getCachePath(REMOTE));
        assertTrue(cache.isCached(REMOTE) && file.length() > 0);
        assertFalse(audio().isPlaying());
        List<String> items = contextItems(2);
        assertTrue(items.containsAll(Arrays.asList("Play the download", "Remove from the cache", "Delete the download")));
        assertFalse(items.contains("Download"));
        // Once cached, the row offers the download's own items instead of Download. Removing from
        // the cache and deleting the download each drop both the cache entry and the file.
        choose(2, "Remove from the cache");
        assertFalse(cache.isCached(REMOTE) || file.exists());

        choose(2, "Download");
        choose(2, "Delete the download");
        assertFalse(cache.isCached(REMOTE) || new File(cache.getCachePath(REMOTE)).exists());

        // A download whose file went away is no longer offered as one when the screen comes back.
        choose(2, "Download");
        // The file is deleted behind the cache's back; after recreating, the screen offers
        // Download for that row again.
        assertTrue(new File(cache.getCachePath(REMOTE)).delete());
        controller.recreate();
        host.settle();
        assertTrue(contextItems(2).contains("Download"));
    }

    @Test
    public void downloadThenPlay() {
        choose(2, "Download, then play");
        // The row shows as playing and downloaded, and isStreaming being false shows playback is
        // from the local file.
        assertEquals("Remote Track | Playing | Downloaded", rows().get(2));
        assertEquals("Remote Track", text(R.id.track_title));
        assertFalse(audio().isStreaming());
    }

    @Test
    public void resetThePositionAndPauseAndStopFromARow() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        tap(row(0));
        // The first row's URI is taken from the service's playlist, the key the cache stores
        // positions under.
        String first = audio().getPlaylist().getItemUri(0);
        host.play(5000);
        // Switching to row 1 after 5 s stores row 0's position as 5 s.
        tap(row(1));
        assertEquals(5, cache.getPlaybackPosition(first) / 1000);
        // On a row that is not playing, this clears the stored position; on the playing row 1,
        // after 3 s, it seeks back to 0:00.
        choose(0, "Start from the beginning");
        assertEquals(0, cache.getPlaybackPosition(first));
        host.play(3000);
        choose(1, "Start from the beginning");
        assertEquals(0, audio().getCurrentPosition() / 1000);
        assertEquals("0:00", text(R.id.time_current));

        // Pause is offered only on the playing row, and Stop is no longer offered once playback is
        // stopped.
        assertFalse(contextItems(0).contains("Pause"));
        choose(1, "Pause");
        assertEquals(titles.get(1) + " | Paused", rows().get(1));
        choose(1, "Stop");
        assertTrue(audio().isStopped());
        assertFalse(contextItems(1).contains("Stop"));
    }

    @Test
    public void theScreenKeepsItsStateAcrossRecreation() {
        tap(row(0));
        // A track playing and an open track-info dialog are the state that recreation has to carry
        // over.
        choose(2, "Track info");
        Dialog before = ShadowDialog.getLatestDialog();
        Activity old = screen();
        controller.recreate();
        host.settle();
        assertNotSame(old, screen());
        Dialog after = ShadowDialog.getLatestDialog();
        // Recreation shows a new dialog instance with the same content, and the playing track's
        // title is restored on the new screen.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals("Remote Track", info(R.id.title_text));
        assertEquals("A tone file on the media server.", info(R.id.description_text));
        assertEquals(titles.get(0), text(R.id.track_title));
    }
}
