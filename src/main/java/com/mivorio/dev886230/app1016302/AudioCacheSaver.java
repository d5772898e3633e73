/*
 * Saves one cache map to its private file in the background and reports the outcome through a
 * local broadcast. The service enters the foreground in onCreate, before any request runs. Each
 * request then reads FILENAME, asks AudioCacheService for the map registered under that name,
 * writes it and broadcasts. save and broadcast are shared with AudioCacheUpdater, which calls them
 * in the same way, so the two report through the same path.
 */
package com.mivorio.dev886230.app1016302;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that cache file in the app's
 * files directory, then broadcasts SAVED, or ERROR when there is no such map or the file cannot
 * be written. Each broadcast carries the request's extras (FILENAME).
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The name labels the IntentService's worker thread, on which onHandleIntent runs one request
     * at a time.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * For a service started with startForegroundService: it must enter the foreground at once.
     * The channel is the one AudioCacheService creates.
     */
    static void enterForeground(Service service) {
        // Both services use the same notification id, so a second one in the foreground replaces
        // the notification rather than adding another.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
    }

    /**
     * MODE_PRIVATE replaces any earlier contents. The stream is closed in the finally block even
     * when write throws. Any IOException from opening, writing or closing is logged and turns into
     * false.
     */
    static boolean save(Context context, String fileName, AudioCacheMap map) {
        try {
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager delivers an intent only to filters that list every category it
        // carries, so receivers must add CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so receivers can match the answer to their own
        // FILENAME.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the first onHandleIntent, so the service is already in the foreground while
        // it writes.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        // The && short-circuits: with no registered map, save is never called and the answer is
        // ERROR.
        broadcast(this, map != null && save(this, fileName, map)
                ? "com.mivorio.dev886230.app1016302.AudioCacheSaver.broadcast.SAVED"
                : "com.mivorio.dev886230.app1016302.AudioCacheSaver.broadcast.ERROR", intent);
    }
}
