/*
 * Holds the cache records of one file in a HashMap guarded by the object's own lock, and creates a
 * record on the first set for a URI. Readers get snapshots or defaults, never an internal Entry.
 * Files pass through read and write as one JSON object. Merge folds in a second map's records by
 * first copying them under that map's lock.
 */
package com.mivorio.dev886230.app1016302;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of one cache file, by track URI: state, pinned (the download is kept), path
 * of the downloaded file, download progress in percent and playback position in ms. Screens'
 * tasks, the service and the saver reach it on different threads, so each access holds the map's
 * lock. Every change is told to the status listener, outside the lock, with the track's state.
 */
final class AudioCacheMap {
    interface FileDeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map"; it is never given records.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * Volatile, so a listener set on one thread is seen by the others without taking the map's
     * lock.
     */
    volatile FileDeleteListener deleteListener;
    volatile StatusListener statusListener;

    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * A new record is NONE, unpinned, with an empty path and zero progress and position, which
     * matches what getState, getPath, isCached and getPlaybackPosition return for an unknown URI.
     */
    private static final class Entry {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean pinned;
        String path = "";
        int progress;
        int position;

        /**
         * Used by merge so the two maps never share a mutable record.
         */
        Entry copy() {
            Entry copy = new Entry();
            copy.state = state;
            copy.pinned = pinned;
            copy.path = path;
            copy.progress = progress;
            copy.position = position;
            return copy;
        }
    }

    AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Android sets java.io.tmpdir to the app's cache directory in every app process, so the
     * directory is found without a Context.
     */
    static String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * The URI's hash keeps apart two tracks whose URIs end in the same file name.
     */
    String createPath(String uri) {
        // Example: a URI ending in /a/song.mp3 whose hashCode is -1 gives getDirectory() plus
        // /ffffffff-song.mp3; toHexString prints negative hashes unsigned, so the prefix never has
        // a minus sign.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-"
                + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    synchronized boolean contains(String uri) {
        return entries.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        Entry entry = entries.get(uri);
        // Returns a new CacheItem that holds only the file name from the path, so callers never
        // touch the Entry; an unknown URI yields CacheItem.empty().
        return entry == null ? CacheItem.empty()
                : new CacheItem(entry.state, entry.pinned, new File(entry.path).getName());
    }

    synchronized boolean isCached(String uri) {
        Entry entry = entries.get(uri);
        // Only a pinned record counts as cached; a DOWNLOADED record that is not pinned gives
        // false.
        return entry != null && entry.pinned;
    }

    synchronized String getPath(String uri) {
        Entry entry = entries.get(uri);
        return entry == null ? "" : entry.path;
    }

    synchronized CacheItem.CacheState getState(String uri) {
        Entry entry = entries.get(uri);
        return entry == null ? CacheItem.CacheState.NONE : entry.state;
    }

    synchronized int getPlaybackPosition(String uri) {
        Entry entry = entries.get(uri);
        return entry == null ? 0 : entry.position;
    }

    // Each setter makes the record of an unknown URI.
    void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            // The record changes under the lock, but changed runs after the lock is released, so a
            // slow listener does not keep other threads out. The state it reports is read again
            // and may already include a later change from another thread.
            entry(uri).state = state;
        }
        changed(uri);
    }

    void setPinned(String uri, boolean pinned) {
        synchronized (this) {
            entry(uri).pinned = pinned;
        }
        changed(uri);
    }

    void setPath(String uri, String path) {
        synchronized (this) {
            entry(uri).path = path;
        }
        changed(uri);
    }

    void setProgress(String uri, int percent) {
        synchronized (this) {
            entry(uri).progress = percent;
        }
        changed(uri);
    }

    void setPlaybackPosition(String uri, int ms) {
        synchronized (this) {
            entry(uri).position = ms;
        }
        changed(uri);
    }

    /**
     * Takes in copies of the other map's records; the other map's record wins for a URI in both,
     * since the map merged in is always the one kept in memory, newer than a file.
     */
    void merge(AudioCacheMap other) {
        // Copies are taken while holding only other's lock and stored while holding only this one.
        // The two locks are never held together, so merges in opposite directions on two threads
        // cannot deadlock.
        Map<String, Entry> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> record : other.entries.entrySet()) {
                copies.put(record.getKey(), record.getValue().copy());
            }
        }
        synchronized (this) {
            entries.putAll(copies);
        }
        // Every merged URI is reported, even one whose record did not change.
        for (String uri : copies.keySet()) {
            changed(uri);
        }
    }

    /**
     * Callers must hold the lock, except read, which fills a map no other thread can see yet.
     */
    private Entry entry(String uri) {
        Entry entry = entries.get(uri);
        if (entry == null) {
            entry = new Entry();
            entries.put(uri, entry);
        }
        return entry;
    }

    private void changed(String uri) {
        // Copied to a local so that if another thread sets the field to null between the check and
        // the call, no NullPointerException follows.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, getState(uri));
        }
    }

    /**
     * The cache file is one line of JSON, an object with a member per URI:
     * {"uri":{"state":"DOWNLOADED","pinned":true,"path":"/.../audio/1a2b-x.mp3","progress":0,"position":0}}
     */
    void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Only building the JSON holds the lock; the bytes go to out after it is released, so
            // slow storage does not block the map.
            synchronized (this) {
                for (Map.Entry<String, Entry> record : entries.entrySet()) {
                    Entry entry = record.getValue();
                    json.put(record.getKey(), new JSONObject().put("state", entry.state.name())
                            .put("pinned", entry.pinned).put("path", entry.path)
                            .put("progress", entry.progress).put("position", entry.position));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // JSONObject.toString emits no line breaks, which lets read join lines without separators.
        out.write(json.toString().getBytes("UTF-8"));
    }

    /**
     * Throws IOException also for a file that is not a cache file.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder text = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            text.append(line);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject item = json.getJSONObject(uri);
                Entry entry = map.entry(uri);
                // A missing member or an unknown state name rejects the whole file instead of
                // defaulting that record; valueOf throws IllegalArgumentException for an unknown
                // name.
                entry.state = CacheItem.CacheState.valueOf(item.getString("state"));
                entry.pinned = item.getBoolean("pinned");
                entry.path = item.getString("path");
                entry.progress = item.getInt("progress");
                entry.position = item.getInt("position");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
