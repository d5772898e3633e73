/*
 * Launches the copy screens Audio575720 and Audio575725 through AppHost, checks the rows each one
 * shows, and checks the track-info dialog for a station whose status page answers and for one
 * whose page is missing. rows reads the recycler's laid-out children. trackInfo builds a row's
 * context menu, selects "Track info" and settles. info reads one dialog section, or null while it
 * is hidden. stationsTrackInfo runs the two stations in order, because the screen field it checks
 * is null after the first and set only after the quiet one. tearDown puts java.io.tmpdir back to
 * the value read when the test instance was made.
 */
package com.mivorio.dev886230.app1016302;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Audio575720 and Audio575725, the copies of Audio575718 and Audio575723 (whose jobs ScreensTest
 * covers): each shows its own list through its own PlaylistManager, and its track info runs
 * through its own helper files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class})
public class ScreenCopiesTest {
    // The quiet station's stream URI, which the screen is expected to store in its remembered
    // field once that station's status page turns out to be missing.
    private static final String QUIET_STREAM = "http://localhost:8766/stream";

    private final String tmpDir = System.getProperty("java.io.tmpdir");
    private AppHost host;
    private Activity screen;

    @After
    public void tearDown() {
        // Restores the system property so a change made during one test does not carry into the
        // next.
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppHost.rowText(list.getChildAt(i)));
        }
        return rows;
    }

    /** Picks the row's context-menu item "Track info", as a long press and a tap do. */
    private void trackInfo(int row) {
        // ContextMenuBuilder is the menu class a long press fills in; filling it directly through
        // createContextMenu gives the same items without a touch event.
        ContextMenu menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Track info")) {
                // Selects every item titled "Track info"; the settle that follows lets the fetch
                // and the dialog finish before the caller reads the dialog.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
            }
        }
        host.settle();
    }

    private static String info(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden section reads as null, so assertNull can check that a section is not shown at
        // all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The station's 7.html fields show (through StationInfoListener / ItemSelectionListener); the
     * quiet station's missing status page is remembered in the screen's field.
     */
    private void stationsTrackInfo(int station, int quiet, String remembered) {
        trackInfo(station);
        assertTrue(info(R.id.title_text), info(R.id.title_text).startsWith("Stub Radio"));
        String status = info(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online" + System.lineSeparator() + "Listeners: "));
        // A station whose status page answers leaves the remembered field null.
        assertNull(ReflectionHelpers.getField(screen, remembered));
        trackInfo(quiet);
        assertEquals("Quiet Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // After the quiet station the field holds its stream URI, which is where the screen keeps
        // the missing status page.
        assertEquals(QUIET_STREAM, ReflectionHelpers.getField(screen, remembered));
    }

    @Test
    public void audio575720() throws Exception {
        host = new AppHost();
        List<String> titles = Arrays.asList("Tone C", "Tone G", "Remote Track", "Stub Radio", "Quiet Radio");
        ActivityController<Audio575720> first = host.launch(Audio575720.class);
        screen = first.get();
        assertEquals(titles, rows());
        // The first screen is torn down completely and settled, so the launch below builds a new
        // screen.
        first.pause().stop().destroy();
        host.settle();

        // A load its manager runs (as a download's play request starts one) is left to the
        // manager; it finds no saved list, and the manager builds it from the screen's arrays.
        host.app.getSharedPreferences("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Because STATUS is stored as LOADING under the manager's preferences name, the new screen
        // finds a load in progress and shows no rows. The rows appear only once the load intent
        // has gone through startService and settle.
        screen = host.launch(Audio575720.class).get();
        assertEquals(Collections.emptyList(), rows());
        host.app.startService(Audio575720_PlaylistManager.createLoadIntent(host.app, "Audio575720_playlist.json"));
        host.settle();
        assertEquals(titles, rows());

        // Rows 3 and 4 of this screen are Stub Radio and Quiet Radio.
        stationsTrackInfo(3, 4, "lastBad7Html");
    }

    @Test
    public void audio575725() throws Exception {
        host = new AppHost();
        screen = host.launch(Audio575725.class).get();
        // No list saved yet: its manager expands the screen's arrays and the feed, and saves it.
        assertEquals(Arrays.asList("Stub Radio", "Episode 1", "Episode 2", "Quiet Radio"), rows());
        // After the first launch the manager reports SAVED and the JSON file exists, so a later
        // start can load that file instead of expanding the arrays and feed again.
        assertEquals(PlaylistStatus.SAVED, Audio575725_PlaylistManager.getStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Audio575725_playlist.json").exists());

        // On this screen the two stations are rows 0 and 3.
        stationsTrackInfo(0, 3, "lastBad7Html");
    }
}
