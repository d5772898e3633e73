/*
 * Checks that SetRingtoneService, given one playlist item, its folder and a ringtone type, either
 * makes a copy of the track the system default for that type and announces RINGTONE_SET, or
 * announces ERROR and leaves the default alone. A receiver on the LocalBroadcastManager records
 * each action without its prefix. setSound runs one request to the end on the test thread, and
 * each test then compares the recorded actions and the default URI.
 */
package com.mivorio.dev886230.app1016302;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService, started with the extras the screens' context menu sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and action here is this prefix plus a short name; the receiver strips the
     * prefix, so received holds names like RINGTONE_SET.
     */
    private static final String PREFIX = "com.mivorio.dev886230.app1016302.SetRingtoneService.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // With a category in the filter, a broadcast that carries the default category still
        // matches; one with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio575718/playlist_1016302_886230_575718";
        // Index 0 names tone_440.wav, which the first test also reads from the assets; index 1
        // names missing.wav, whose file cannot be read.
        playlist = builder.addTracks(new String[] {"tone_440.wav", "missing.wav"}, new String[] {"Tone A", "Lost Tone"},
                new String[0], new String[0]).build();
    }

    private void setSound(int index, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(index))
                .putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the whole request runs
        // before this returns, with no worker thread and no destroy.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so received
        // stays empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBundledTrackBecomesTheNotificationSound() throws Exception {
        // The default starts unset, so the URI read afterwards can only have come from the
        // service.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        setSound(0, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET"), received);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
                InputStream asset = app.getAssets().open(playlist.folder + "/tone_440.wav")) {
            // The bytes behind the new default must equal the bundled asset byte for byte, so the
            // service copied the whole file.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aTrackWhoseFileCannotBeReadGivesAnError() {
        setSound(1, RingtoneManager.TYPE_ALARM);
        // Only ERROR arrives, and the alarm default is left unset.
        assertEquals(List.of("ERROR"), received);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
