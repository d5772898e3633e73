/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its
 * folder and the sound type from prefixed extras, then builds a media-store row for that type. It
 * streams the sound into the row, sets the row as the default for the type, and reports with a
 * local broadcast whose action uses the same prefix. Nothing is kept between requests.
 */
package com.mivorio.dev886230.app1016302;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound: copies its sound (an asset of the
 * list's folder, or a remote file, downloaded) to the public folder of that type on external
 * storage, registers the copy with the media store and makes it the default for the type. The
 * screens checked storage, permissions and the kind of track before starting it.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra keys and of both result actions, so a receiver listens for PREFIX +
     * "RINGTONE_SET" and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev886230.app1016302.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /** Broadcasts RINGTONE_SET, or ERROR when the sound cannot be read, copied or registered. */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        // Any type other than ringtone or notification is given the alarms folder.
        String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // The copy takes the last segment of the track URI as its file name, e.g.
        // "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // These three flags mirror the type: for a known type exactly one is true, and for any
        // other value all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From Android 10 the media store places the file itself; before, it takes the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        } else {
            File folderFile = Environment.getExternalStoragePublicDirectory(dir);
            // mkdirs returns false when the folder already exists, which is why its result is not
            // checked.
            folderFile.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(folderFile, name).getPath());
        }
        // An asset is opened under the list's folder when one is given, else by its bare URI; any
        // other track is downloaded from its URL. The source stream is closed on every path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            // The row is inserted only after the source has opened, so a source that cannot be
            // read leaves no row behind.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                // Copies in 8 KB chunks until read returns -1; closing the output stream before
                // setting the default makes sure every byte is written first.
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // Requires permission to write system settings; without it the SecurityException below
            // turns the result into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent after the work for success and for the caught failures alike, so a waiting screen
        // hears one of the two actions.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }
}
