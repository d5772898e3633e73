/*
 * Runs each load request on the IntentService worker thread, one at a time, so file reading stays
 * off the main thread. The outcome is announced through AudioCacheSaver.broadcast, which is passed
 * the request intent.
 */
package com.mivorio.dev886230.app1016302;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files directory and registers its map with
 * AudioCacheService.putCacheMap before it broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND and an unreadable one ERROR. Each broadcast carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file before there is any stream
        // to close.
        InputStream in = context.openFileInput(fileName);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
        // Starts as LOADED, and only the catch blocks replace it.
        String action = "com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.LOADED";

        try {
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.ERROR";
        }

        // Reached on every path, so every request ends in a broadcast whatever the outcome.
        AudioCacheSaver.broadcast(this, action, intent);
    }
}
