package com.mivorio.dev886230.app1016302;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. The screens bind to it in the app's own process and read the
 * service itself from the binder.
 */
public class AudioService extends Service {
    /** The names travel in the STATE extra and are read back with valueOf. */
    public enum PlayerState { Playing, Paused, Stopped, Preparing }

    /** The running service, for the playlist managers' hooks; null while none runs. */
    private static volatile AudioService instance;

    /**
     * The list a playlist manager loaded last, handed over before the manager's PLAYLIST_LOADED
     * broadcast: a PLAY that waits for a list by id takes it from here.
     */
    volatile Playlist loadedPlaylist;

    /** Called on a playlist manager's worker thread with the fresh list it loaded, or null. */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = instance;
        if (service != null) {
            service.loadedPlaylist = playlist;
        }
    }

    /**
     * Called on a playlist manager's worker thread with the template of a list that was expanded
     * anew: a list loaded earlier with that id no longer holds its tracks.
     */
    public static void onPlaylistExpanded(Playlist template) {
        AudioService service = instance;
        if (service != null && template != null && template.matches(service.loadedPlaylist)) {
            service.loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
