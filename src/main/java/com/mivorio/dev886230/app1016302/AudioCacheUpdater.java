/*
 * Marks one track as downloaded and kept in a cache file other than the one in use, then saves
 * that file. It prefers the live map AudioCacheService has registered under that name, so that
 * copy stays up to date. Otherwise it reads the map from disk with AudioCacheLoader. The answer is
 * sent through AudioCacheSaver.broadcast.
 */
package com.mivorio.dev886230.app1016302;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a download that finished under another cache file than the current one into that file
 * (AUDIO_CACHE_FILENAME): the track KEY becomes pinned and DOWNLOADED at PATH in the map
 * registered under that name, so a later switch back to it adopts the record, or else in the
 * map read from the file; the file is then written. Broadcasts SAVED, or ERROR, with the
 * request's extras, which hold KEY, PATH and the autoplay flag and intent.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.KEY");
        // The answer stays ERROR unless save succeeds, so a read or write failure still sends a
        // broadcast.
        String action = "com.mivorio.dev886230.app1016302.AudioCacheUpdater.broadcast.ERROR";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

            if (map == null) {
                // A read that throws IOException goes to the catch block below, and nothing is
                // written.
                map = AudioCacheLoader.read(this, fileName);
            }

            // The path, pin flag and state are set on the same map object that is saved next, so
            // the file holds all three.
            map.setPath(uri, intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.PATH"));
            map.setPinned(uri, true);
            map.setState(uri, CacheItem.CacheState.DOWNLOADED);

            if (AudioCacheSaver.save(this, fileName, map)) {
                action = "com.mivorio.dev886230.app1016302.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs whether the try block succeeded or not, with the original request's extras.
        AudioCacheSaver.broadcast(this, action, intent);
    }
}
