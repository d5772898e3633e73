/*
 * Checks how a Playlist moves through its tracks and that an AudioItem survives a Parcel round
 * trip, under Robolectric. fixedList builds the five-track list from resource arrays the same way
 * the Audio575720 screen does. next makes one manual move and returns the index it lands on, so
 * each assertion in the first test reads as a step in the walk. That test changes sequential,
 * repeat and shuffle modes on one list in turn, so every step depends on the index the step before
 * it left.
 */
package com.mivorio.dev886230.app1016302;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application context, used to resolve the R.array resources the builder reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Audio575720's fixed list of five tracks, built as the screen builds it. */
    private Playlist fixedList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio575720/playlist_1016302_886230_575720";
        // The four arrays are parallel, one entry per track; the first test expects them to yield
        // exactly five tracks.
        builder.fromResources(app, R.array.Audio575720_track_files, R.array.Audio575720_track_titles,
                R.array.Audio575720_track_descriptions, R.array.Audio575720_track_types);
        builder.id = "com.mivorio.dev886230.app1016302.Audio575720";
        return builder.build();
    }

    private static int next(Playlist playlist) {
        // Uses MANUAL advance mode in every step, so the walk below shows how a manual Next
        // behaves under each repeat mode.
        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
        return playlist.getCurrentIndex();
    }

    @Test
    public void advanceFollowsThePlayOrderAndRunsOffTheEndOnlyWithRepeatOff() {
        Playlist playlist = fixedList();
        assertEquals(5, playlist.size());
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // The indexes run 0..4, so from 3 one Next lands on 4. With repeat OFF the next one runs
        // off the end to -1 (no current track), and a Next from -1 starts again at 0.
        playlist.setCurrentIndex(3);
        assertEquals(4, next(playlist));
        assertEquals(-1, next(playlist));
        assertEquals(0, next(playlist));
        // With repeat OFF, Previous from index 0 also leaves the list (-1). With ONE_TRACK,
        // Previous from -1 lands on the last index 4, and ALL_TRACKS then wraps Next from 4 back
        // to 0.
        playlist.moveToPrevious();
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.moveToPrevious();
        assertEquals(4, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, next(playlist));

        // Shuffled, Next visits every other track once from the current one; positions stay.
        AudioItem third = playlist.getItem(2);
        // A fresh list in sequential order, used as the unshuffled reference for hasSameOrder.
        Playlist copy = fixedList();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(copy.hasSameOrder(playlist));
        Set<Integer> visited = new HashSet<>();
        // Repeat is still ALL_TRACKS here. Four Nexts from index 2 reach each of 0, 1, 3 and 4
        // once, and the fifth comes back to 2, so the shuffled order covers all five positions
        // starting from the track that was current.
        for (int i = 0; i < 4; i++) {
            visited.add(next(playlist));
        }
        assertEquals(Set.of(0, 1, 3, 4), visited);
        assertEquals(2, next(playlist));
        assertSame(third, playlist.getItem(2));
        // Index 2 came first in the shuffled order, so with repeat OFF a Previous from it leaves
        // the list at -1.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.moveToPrevious();
        assertEquals(-1, playlist.getCurrentIndex());

        // A list given SHUFFLE mode after it was built gets a play order on its first move.
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // copy's mode was switched to SHUFFLE with no shuffle() call, so its play order is still
        // sequential until this first move creates one.
        copy.setCurrentIndex(1);
        next(copy);
        assertFalse(copy.hasSameOrder(fixedList()));
    }

    @Test
    public void audioItemCrossesAParcelWhole() {
        // A live-stream item with every text field set, so the round trip below has a value to
        // carry for each field.
        AudioItem item = new AudioItem("http://localhost:8765/stream", "Stub Radio", "Live", "Artist", "Album",
                "1999", TrackType.LIVE_STREAM);
        Parcel parcel = Parcel.obtain();
        // writeParcelable also writes the class name. setDataPosition(0) rewinds before reading,
        // and the class loader lets readParcelable find AudioItem's creator.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertNotSame(item, copy);
        // All seven fields are joined into one string, with type appended through its toString, so
        // a single assertEquals compares them all at once.
        assertEquals(item.uri + item.title + item.description + item.artist + item.album + item.year + item.type,
                copy.uri + copy.title + copy.description + copy.artist + copy.album + copy.year + copy.type);
        // The copy must still count as the same item, keep the live-stream type and still report a
        // web URI.
        assertTrue(AudioItem.areSame(item, copy) && copy.type.isLiveStream() && copy.hasWebUri());
    }
}
