/*
 * Runs an Android service, both bound and started, that holds the current AudioCacheMap: a table
 * of audio items keyed by source URI. It reports changes to the rest of the app as local
 * broadcasts. Loading and saving a cache file are handed to the AudioCacheLoader and
 * AudioCacheSaver services, while the maps move through a static registry keyed by file name, so
 * the intents carry only the name. Downloads go to FileDownloader, and its broadcasts come back to
 * update item state, the progress notification and a foreground counter. currentFileName,
 * loadingFileName, savingFileName and pendingFileName stop a request for a name that is already
 * being loaded or saved from being repeated, and a deferred load runs once a save finishes. The
 * times of the last change and the last save decide whether a save is needed.
 */
package com.mivorio.dev886230.app1016302;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController over cacheMap. After onDestroy, cacheMap is null, and the
 * controller queries then return false, an empty string, 0 or CacheItem.empty() instead of
 * touching a map.
 */
public class AudioCacheService extends Service
        implements AudioCacheController {

    /**
     * Handles results from AudioCacheLoader. A LOADED event with MERGE_AND_DELETE folds another
     * file's map into the live one. Without that flag, a load is acted on only when it is for
     * currentFileName, and its registered map is adopted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
                
                // A missing or empty name is ignored for every kind of LOADED event.
                if (fileName != null && fileName.length() > 0) {
                    // Merge-and-delete results come from mergeAndDeleteFile. They never change
                    // currentFileName, and this branch always returns before the plain-load
                    // handling below.
                    if (intent.getBooleanExtra("com.mivorio.dev886230.app1016302.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;

                        if (fileName != null && fileName.length() > 0) {
                            // The current file is never merged into itself and never deleted.
                            if (!fileName.equals(currentFileName)) {
                                // The loaded map is looked up in the static registry under the
                                // loaded name. If there is no entry, nothing is merged, nothing is
                                // deleted and no LOADED broadcast is sent.
                                AudioCacheMap map = getCacheMap(fileName);
                                
                                if (map != null) {
                                    loaded = true;
                                    
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = cacheListener;
                                        
                                        // The other file's map takes in cacheMap's entries, so the
                                        // items of both files end up in one map. That map then
                                        // becomes the live map.
                                        if (map != cacheMap && cacheMap != null) {
                                            map.merge(cacheMap);
                                        }
                                        
                                        cacheMap = map;
                                        // The merged map is registered under currentFileName, not
                                        // under the merged file's name, so a lookup of the current
                                        // file finds the combined content.
                                        putCacheMap(currentFileName, cacheMap);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The file is removed on a background
                                    // FileDeleteTask, and that task's result is ignored.
                                    File file = AudioCacheService.this.getFileStreamPath(fileName);
                                    String absolutePath = file.getAbsolutePath();

                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public final void onResult(boolean success) {
                                            }
                                        });

                                        task.execute(absolutePath);
                                    }
                                    
                                    // The name is marked as not found whether or not its file
                                    // existed, so later mergeAndDeleteFile calls for it do
                                    // nothing.
                                    markNotFound(AudioCacheService.this, fileName);
                                    
                                    if (fileName != null && fileName.length() > 0) {
                                        if (cacheMaps != null) {
                                            // Dropping the merged file's registry entry leaves its
                                            // map reachable only as cacheMap and under
                                            // currentFileName.
                                            cacheMaps.remove(fileName);
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Stamping lastUpdateTime puts it ahead of lastSaveTime, so
                        // isChangedSinceSave reports the merge and the next saveIfChanged writes
                        // it out.
                        if (loaded) {
                            lastUpdateTime = System.currentTimeMillis();
                            sendLoadedBroadcast(fileName);
                        }
                        
                        return;
                    }
                    else if (fileName.equals(currentFileName)) {
                        // selectFile with merge set picks up the map registered under this name.
                        // If that map is a different instance from cacheMap, the items that were
                        // in cacheMap while the load ran are folded into it.
                        selectFile(fileName, true);

                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // The adopted content counts as changed, so the next saveIfChanged writes
                        // it back.
                        lastUpdateTime = System.currentTimeMillis();
                        sendLoadedBroadcast(fileName);
                        // Clearing loadingFileName lets loadFile request this name again later.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
                
                // Cancel results count only when they match the load in flight. A result for an
                // older load is dropped without a broadcast.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelledBroadcast(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");

                // A missing file during merge-and-delete is recorded so it is not requested again.
                // Listeners are not told, because this load was never the current one.
                if (intent.getBooleanExtra("com.mivorio.dev886230.app1016302.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
                
                // Errors from merge-and-delete loads are silent. Only an error for the load in
                // flight reaches listeners.
                if (!intent.getBooleanExtra("com.mivorio.dev886230.app1016302.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendErrorBroadcast();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the save in flight, named by savingFileName.
     * Success, cancel and error each clear savingFileName and then start any load that was
     * deferred into pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev886230.app1016302.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
                
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime takes the time the save started, not the current time, so
                    // changes made while the save ran still count as unsaved. Example: a save
                    // starts at 1000, an item changes at 1500 and SAVED arrives at 2000.
                    // lastSaveTime becomes 1000, and since 1500 > 1000, isChangedSinceSave stays
                    // true.
                    lastSaveTime = saveStartTime;
                    sendSavedBroadcast(fileName);
                    savingFileName = "";
                    
                    // loadFile clears pendingFileName itself when it starts that name. The reset
                    // after the call covers the case where loadFile skipped the request because
                    // the same name was already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1016302.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
                
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved and a later saveIfChanged retries.
                    sendCancelledBroadcast(fileName);
                    savingFileName = "";
                    
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1016302.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
                
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save also leaves lastSaveTime unchanged. Listeners get a generic
                    // error with an empty FILE extra.
                    sendErrorBroadcast();
                    savingFileName = "";
                    
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater. The DOWNLOADED branch of FileDownloaderReceiver asks
     * the updater to record a download into a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev886230.app1016302.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.PATH");

                    // When the updater's broadcast carries AUTOPLAY, its PendingIntent is sent. A
                    // CanceledException is caught and ignored, and the rest of the handling goes
                    // on.
                    if (intent.getBooleanExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY", false)) {
                        PendingIntent notifyIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY_INTENT");

                        if (notifyIntent != null) {
                            try {
                                notifyIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // swallow
                            }
                        }
                    }

                    // Only downloads this service still tracks lower the foreground counter. An
                    // untracked key still gets a DOWNLOADED broadcast, but the counter is left
                    // alone.
                    if (isActiveDownload(fromUri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(fromUri);

                            if (activeDownloads.isEmpty()) {
                                // activeDownloads is reset to null when it empties, so every
                                // reader has to check for null, as isActiveDownload does.
                                activeDownloads = null;
                            }
                        }

                        sendDownloadedBroadcast(fromUri, path);

                        --activeDownloadCount;

                        // When the last counted download ends, the counter is clamped at zero, any
                        // unsaved changes are saved, and stopForeground(true) leaves the
                        // foreground and removes the download notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloadedBroadcast(fromUri, path);
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1016302.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.KEY");

                // Cancel is settled like success for the tracking set and the counter, but no
                // broadcast is sent.
                if (fromUri != null && fromUri.length() > 0 && isActiveDownload(fromUri)) {
                    if (activeDownloads != null) {
                        activeDownloads.remove(fromUri);

                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }
                    }

                    --activeDownloadCount;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev886230.app1016302.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.KEY");

                // Errors are settled the same way as cancels: tracking and counting only, with no
                // broadcast.
                if (fromUri != null && fromUri.length() > 0 && isActiveDownload(fromUri)) {
                    if (activeDownloads != null) {
                        activeDownloads.remove(fromUri);

                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }
                    }

                    --activeDownloadCount;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event applies to cacheMap when it was requested under
     * the current cache file, or when cacheMap already holds the URI. The DOWNLOADED, PROGRESS,
     * CANCELLED and ERROR branches return after handling their action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isAudioCacheFileName = false;
            // startDownload and cancelDownload put the then-current file name in this extra. A
            // mismatch means the cache file was switched after the request was made.
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.AUDIO_CACHE_FILENAME");

            if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName)) {
                isAudioCacheFileName = true;
            }

            if ("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // A matching item is marked DOWNLOADING, and its URI is tracked.
                    // activeDownloads is a set, so a repeated DOWNLOADING event adds no second
                    // entry. The counter is not raised here; startDownload raises it.
                    if (isAudioCacheFileName || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addActiveDownload(fromUri);
                        sendDownloadingBroadcast(fromUri, path);
                    }
                }
            }

            if ("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean decrementCount = false;

                    // decrementCount starts as true for a matching item. It is turned off below
                    // unless the event belongs to the current file or to a tracked download.
                    if (isAudioCacheFileName || cacheMap.contains(fromUri)) {
                        decrementCount = true;
                        String path = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the live map.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY", false)) {
                            PendingIntent notifyIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY_INTENT");

                            if (notifyIntent != null) {
                                try {
                                    notifyIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // swallow
                                }
                            }
                        }

                        // only count down for the current cache file or a tracked download
                        if (!isAudioCacheFileName && !isActiveDownload(fromUri)) {
                            decrementCount = false;
                        }

                        // The URI leaves activeDownloads whether or not this event lowers the
                        // counter.
                        if (activeDownloads != null) {
                            activeDownloads.remove(fromUri);

                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        sendDownloadedBroadcast(fromUri, path);

                        if (decrementCount) {
                            --activeDownloadCount;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download requested under another cache file is also recorded in that file
                    // by AudioCacheUpdater. The updater gets all of the downloader's extras plus
                    // the file name, key and path, and it answers through
                    // AudioCacheUpdaterReceiver, which settles the counter for tracked downloads.
                    if (!isAudioCacheFileName) {
                        String path = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.TO_PATH");

                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev886230.app1016302.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.mivorio.dev886230.app1016302.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.mivorio.dev886230.app1016302.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev886230.app1016302.extra.PATH", path);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // Android O and later and startService on earlier versions. On O and
                            // later, the started service must then call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }

                    return;
                }
            }

            if ("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI");
                
                if (fromUri != null && fromUri.length() > 0) {
                    if (isAudioCacheFileName || cacheMap.contains(fromUri)) {
                        // A missing byte count reads as 0.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev886230.app1016302.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev886230.app1016302.extra.TOTAL_BYTES", 0);

                        String name = "";
                        String fullPath = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.TO_PATH");

                        if (fullPath != null) {
                            // Only the file name is shown. That is the text after the last slash,
                            // or after the last backslash if there is no slash, or the whole path
                            // if there is neither. Example: "/cache/a.mp3" shows "a.mp3".
                            int pos = fullPath.lastIndexOf('/');

                            if (pos < 0) {
                                pos = fullPath.lastIndexOf('\\');
                            }

                            if (pos >= 0) {
                                name = fullPath.substring(pos + 1);
                            }
                            else {
                                name = fullPath;
                            }
                        }

                        // The shared builder is reused, so the title and flags set in
                        // getDownloadNotificationBuilder stay and only the text and progress
                        // change. The byte counts are cast to int for setProgress.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posting under the id given to startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            if ("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isAudioCacheFileName || cacheMap.contains(fromUri)) {
                        // The item's state changes only for a matching item. The counter is
                        // settled for the current file or for any tracked download.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // A download started under another cache file is still tracked, and ends here.
                    if (isAudioCacheFileName || isActiveDownload(fromUri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(fromUri);

                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        --activeDownloadCount;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Only a matching item gets the ERROR state and an error broadcast. An event
                    // for another file is only settled for counting below.
                    if (isAudioCacheFileName || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.ERROR_MESSAGE");

                        // With an ERROR_MESSAGE, the error broadcast carries that message in its
                        // FILE extra. Without one, sendErrorBroadcast sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev886230.app1016302.extra.FILE", errorMessage);
                            localBroadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            sendErrorBroadcast();
                        }
                    }

                    // A download started under another cache file is still tracked, and ends here.
                    if (isAudioCacheFileName || isActiveDownload(fromUri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(fromUri);

                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        --activeDownloadCount;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Name of the SharedPreferences file that holds the notfound_ flags written by markNotFound.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";

    /**
     * Registers a map under a cache file name in a static registry that every instance shares. A
     * null map removes the entry, since ConcurrentHashMap cannot store null values. An empty or
     * null key is ignored. The registry is created on the first call with a valid key.
     */
    public static void putCacheMap(String key, final AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null key, before anything has been registered, or for a name
     * with no entry.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap cacheMap = null;

        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(key);
            }
        }

        return cacheMap;
    }

    /**
     * Name of the cache file that cacheMap belongs to. It stays empty until selectFile sets it.
     */
    private String currentFileName = "";
    /**
     * Name of a load waiting for the save in flight. AudioCacheSaverReceiver starts it when the
     * save ends, and loadFile clears it once that name is requested.
     */
    private String pendingFileName = "";
    LocalBroadcastManager localBroadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Live map of the current cache file. It is package-visible and becomes null in onDestroy.
     */
    AudioCacheMap cacheMap;

    /**
     * Name of the save in flight, or empty. startSave skips a second save of the same name while
     * it is set.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. loadFile skips a repeated request for it, and the
     * cancel and error results are matched against it.
     */
    private String loadingFileName;
    /**
     * Wall-clock time of the last item change, or of adopting loaded or merged content. It is
     * compared with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Start time of the most recent save that finished with SAVED.
     */
    private long lastSaveTime;
    /** When the save in flight started: changes after it are not in that save. */
    private long saveStartTime;
    /**
     * Number of downloads keeping the service in the foreground. startDownload raises it, terminal
     * download events lower it, and it never goes below zero.
     */
    private int activeDownloadCount;
    /**
     * URIs of downloads that were started here or reported as DOWNLOADING. It is null rather than
     * empty.
     */
    private Set<String> activeDownloads;

    /**
     * Built once and reused for every download notification, so settings such as the title persist
     * between updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * When set, it is told of each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalListener;
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every map this service creates or adopts. Deletion results the map reports become a
     * DELETED broadcast, or an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                sendDeletedBroadcast(fromUri, toPath);
            }
            else {
                sendErrorMessageBroadcast(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Attached as statusListener to the live map. Each change stamps lastUpdateTime, which marks
     * the cache as unsaved, then broadcasts STATUS_CHANGE and informs externalListener.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            sendStatusChangeBroadcast(fromUri, status);

            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    public AudioCacheService() {
        // A map exists from construction on. onCreate replaces it only when it is null or the
        // shared AudioCacheMap.emptyMap.
        cacheMap = new AudioCacheMap(deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every receiver and broadcast of this service goes through the in-process
        // LocalBroadcastManager.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Notification channels exist only on Android O and later. The audio_cache channel is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration; the
        // download notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // The constructor's map has no status listener, so it is attached here. Without it, item
        // changes would not be broadcast or stamped.
        cacheMap.statusListener = cacheListener;
        
        // Each receiver is registered once. The null checks pair with onDestroy, which unregisters
        // each receiver and nulls it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1016302.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
        
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016302.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev886230.app1016302.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1016302.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
        
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // The empty name means no save is in flight yet.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1016302.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
        
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // The empty name means no load is in flight yet.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016302.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev886230.app1016302.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1016302.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond keeping the service
        // started.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev886230.app1016302.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev886230.app1016302.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
            
            // SAVE_CACHE without a name falls back to currentFileName. If both are empty,
            // startSave ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                // if no filename specified, assume current filename
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED, the save is skipped unless something changed after the start
            // of the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev886230.app1016302.extra.ONLY_IF_CHANGED", false);
        
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev886230.app1016302.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FILENAME");
            
            // LOAD_CACHE falls back the same way. An empty name is ignored by loadFile.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                // if no filename specified, assume current filename
                fileName = currentFileName;
            }
            
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev886230.app1016302.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev886230.app1016302.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev886230.app1016302.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY", false);
            // DOWNLOAD passes the caller's autoplay PendingIntent through to FileDownloader.
            PendingIntent notifyIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, notifyIntent);
        }
        else if (action.equals("com.mivorio.dev886230.app1016302.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI");
            deleteFromCache(url);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance never sees that
        // save's result.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // make sure data gets saved
        saveIfChanged();

        // Detaching the listeners stops a map that may still be held in the static registry from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * STATUS carries the enum constant's name, and FILE carries the source URI.
     */
    protected final void sendStatusChangeBroadcast(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Tells listeners that the named cache file's content is now live.
     */
    final void sendLoadedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    protected final void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sends a generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as sendErrorBroadcast, plus ERROR_MESSAGE. The callers shown pass
     * the source URI as filePath.
     */
    final void sendErrorMessageBroadcast(String filePath, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FILE", filePath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a matching download reports that it has started, with its source URI and target
     * path.
     */
    protected final void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads, both from the downloader and from the updater.
     */
    final void sendDownloadedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file has been removed, with both the URI and the removed path.
     */
    final void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev886230.app1016302.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        boolean hasItem = false;
        
        if (cacheMap != null) {
            hasItem = cacheMap.contains(fromUri);
        }
        
        return hasItem;
    }
    
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() rather than null when there is no map.
        CacheItem item;
        
        if (cacheMap != null) {
            item = cacheMap.getItem(fromUri);
        }
        else {
            item = CacheItem.empty();
        }
        
        return item;
    }

    @Override
    public final boolean isCached(String fromUri) {
        boolean cached = false;
        
        if (cacheMap != null) {
            cached = cacheMap.isCached(fromUri);
        }
        
        return cached;
    }
    
    @Override
    public final String getCachePath(String fromUri) {
        // Returns an empty string rather than null when there is no map.
        String path = "";
        
        if (cacheMap != null) {
            path = cacheMap.getPath(fromUri);
        }
        
        return path;
    }
    
    @Override
    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }
    
    @Override
    public final void setPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromUri, pinned);
        }
    }
    
    @Override
    public final void setProgress(String fromUri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percent);
        }
    }
    
    /**
     * The full path of a cached file's name (CacheItem.filename) in the cache directory.
     */
    public final String getFilePath(String filename) {
        // AudioCacheMap.getDirectory() is static, so this works even when cacheMap is null.
        return new File(AudioCacheMap.getDirectory(), filename).getPath();
    }

    /**
     * The position in ms that AudioService resumes the track from.
     */
    public final void setPlaybackPosition(String uri, int ms) {
        // Does nothing when cacheMap is null, so a position set after onDestroy is dropped.
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(uri, ms);
        }
    }

    /**
     * 0 when no position is kept for the track.
     */
    public final int getPlaybackPosition(String uri) {
        int position = 0;

        if (cacheMap != null) {
            position = cacheMap.getPlaybackPosition(uri);
        }

        return position;
    }

    @Override
    public final boolean download(String fromUri) {
        // A plain download: no overwrite, no autoplay and no callback intent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file present, or
     * handed to FileDownloader. Returns false for an empty URI, a null cacheMap, or when
     * CachePolicy does not allow downloads.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent notifyIntent) {
        if (isActiveDownload(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached entry counts only if its file still exists on disk. Otherwise the
                // download goes ahead as if the item were not cached.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    File file = new File(path);

                    if (file.exists()) {
                        // Instead of downloading, the item is reset to READY and ALREADY_IN_CACHE
                        // is broadcast with the existing path.
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev886230.app1016302.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev886230.app1016302.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(intent);

                        return true;
                    }
                }

                if (CachePolicy.isAllowed()) {
                    final Notification notification = getDownloadNotificationBuilder()
                            .setContentText("")
                            .build();

                    // The foreground counter goes up for each download handed to the downloader.
                    // Terminal download events bring it back down, and leaving the foreground
                    // happens only when it reaches zero.
                    ++activeDownloadCount;
                    // Every download calls startForeground with the same id, which keeps a single
                    // notification rather than one per download.
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                    // The cache directory is created before a path inside it is assigned and
                    // stored on the item.
                    new File(AudioCacheMap.getDirectory()).mkdirs();
                    String path = cacheMap.createPath(fromUri);
                    cacheMap.setPath(fromUri, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY", autoplay);
                    // Records which cache file was current at request time. FileDownloaderReceiver
                    // compares it with currentFileName when results arrive.
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.TIMESTAMP", System.currentTimeMillis());

                    if (notifyIntent != null) {
                        intent.putExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY_INTENT", notifyIntent);
                    }

                    // The OVERWRITE extra sent to the downloader is always false. The overwrite
                    // argument only decides whether the cached-file shortcut above is skipped.
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.OVERWRITE", false);

                    ArrayList<String> badTypes = new ArrayList<>();
                    badTypes.add("text/html");
                    // Lists text/html as a content type the downloader is told not to accept.
                    intent.putStringArrayListExtra("com.mivorio.dev886230.app1016302.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                    startService(intent);
                    // Tracking the URI lets its terminal events lower the counter even if
                    // currentFileName changes before they arrive.
                    addActiveDownload(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Creates the set on first use. Adding a URI that is already present leaves the set unchanged.
     */
    private void addActiveDownload(String fromUri) {
        if (activeDownloads == null) {
            activeDownloads = new ArraySet<>();
        }

        activeDownloads.add(fromUri);
    }

    /**
     * Safe when either the set or the URI is null.
     */
    final boolean isActiveDownload(String fromUri) {
        return activeDownloads != null && fromUri != null && activeDownloads.contains(fromUri);
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once with the audio_cache channel id. It is ongoing, alerts only once, and
            // shows no timestamp, so repeated progress updates make no sound.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(fromUri);

                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev886230.app1016302.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean deleteFromCache(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0 && CachePolicy.isAllowed() && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        // The result may come after onDestroy has let go of cacheMap.
                        final AudioCacheMap map = cacheMap;
                        // On success, the captured map unpins the item and sets it to READY, then
                        // DELETED is broadcast. On failure, an error naming the path is broadcast.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    map.setPinned(fromUri, false);
                                    map.setState(fromUri, CacheItem.CacheState.READY);
                                    sendDeletedBroadcast(fromUri, path);
                                }
                                else {
                                    sendErrorMessageBroadcast(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        
                        task.execute(path);
                        return true;
                    } else {
                        // A file that is already gone still clears the pin and resets the item, so
                        // the entry no longer claims a cached copy.
                        cacheMap.setPinned(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }
        
        return false;
    }

    /**
     * Switches the live map to another cache file. The first selection, when currentFileName is
     * empty, folds the map built so far into the new file's map. A later switch registers and
     * saves the old file's map first and does not merge.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // no change, nothing to do
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectFile(fileName, true);
                    return;
                }

                // Registering the outgoing map under its name lets a later switch back find it
                // through getCacheMap instead of loading from disk.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            // This also runs when cacheMap is null, so a new empty map is created and its load is
            // requested.
            selectFile(fileName, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set.
     * AudioCacheLoaderReceiver then merges it into the live map, deletes the file and marks it not
     * found. Names that are already marked, and the current file, are skipped.
     */
    public final void mergeAndDeleteFile(String fileName) {
        if (fileName.length() > 0) {
            if (!isMarkedNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.FILENAME", fileName);
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Flags are stored under notfound_ followed by the file name. apply updates the in-memory
     * preferences at once and writes them to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty or null name and for a name that was never flagged.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }

        return result;
    }

    private void saveIfChanged() {
        // Called when the last counted download ends and from onDestroy. It saves to
        // currentFileName only.
        if (isChangedSinceSave()) {
            saveCache(currentFileName);
        }
    }

    private boolean isChangedSinceSave() {
        // The comparison is strict, so a change stamped in the same millisecond that a save
        // started counts as saved.
        return lastUpdateTime > lastSaveTime;
    }

    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver, and the intent
     * carries only the name. A second save of the name already in flight is skipped rather than
     * queued. A different name replaces savingFileName, so only the newest save's result is acted
     * on.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, map);
                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    // Stamped when the save starts, and copied into lastSaveTime only when SAVED
                    // arrives for this name.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading. A new name replaces
     * loadingFileName, so cancel and error results for the earlier load are then ignored.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev886230.app1016302.extra.FILENAME", fileName);
                this.loadingFileName = fileName;

                startService(intent);

                if (fileName.equals(this.pendingFileName)) {
                    this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * With no registered map, a fresh map becomes current and a load is requested. Otherwise the
     * registered map is adopted and wired to this service's listeners. With merge set, the
     * previous map's entries are folded into the new one.
     */
    private void selectFile(String fileName, boolean merge) {
        // Example: switching to a name that was never registered creates an empty map, carries the
        // previous items over when merge is set, registers the map and requests its load. When
        // LOADED arrives for that name, selectFile runs again with merge set and adopts whatever
        // map is then registered.
        AudioCacheMap map = getCacheMap(fileName);

        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            // Kept here until the file's own map is loaded, which then takes them in.
            if (merge && previous != null) {
                cacheMap.merge(previous);
            }
            cacheMap.statusListener = cacheListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheListener;

            // The identity check stops a map from being merged into itself when the registered map
            // is already the live one.
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        // currentFileName changes last, after cacheMap has been set, on both paths.
        currentFileName = fileName;
    }
}
