/*
 * Runs one MediaPlayer for the current playlist track and publishes every change as a local
 * broadcast (STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR).
 * Start commands drive play(), which picks a track and calls playCurrent. playCurrent releases the
 * old player, looks up the cached copy and resume position in AudioCacheService, and prepares
 * asynchronously. onPrepared seeks and starts. onCompletion advances the list and loops back into
 * playCurrent. The cache service is bound in onCreate and may still be null, so every use copies
 * it to a local and checks for null. Fields read by other threads are volatile and copied into
 * locals before use.
 */
package com.mivorio.dev886230.app1016302;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the screens' playlists. The screens bind to it in the app's own process and read the
 * service itself from the binder; they start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions and follow it through local broadcasts. At the end of a track it moves on by the list's
 * repeat and shuffle modes. Through the cache service it plays a remote track's downloaded copy and
 * keeps each track's position to resume from.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /** The names travel in the STATE extra and are read back with valueOf. */
    public enum PlayerState { Playing, Paused, Stopped, Preparing }

    /**
     * Actions, extras and broadcasts all share the package prefix. For example, ACTION + "PLAY"
     * gives the PLAY action string.
     */
    private static final String PACKAGE = "com.mivorio.dev886230.app1016302.";
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";

    /** The running service, for the playlist managers' hooks; null while none runs. */
    private static volatile AudioService instance;

    /**
     * The list a playlist manager loaded last, handed over before the manager's PLAYLIST_LOADED
     * broadcast: a PLAY that waits for a list by id takes it from here.
     */
    volatile Playlist loadedPlaylist;

    /**
     * Where the next track starts, in ms. The screens clear it, and resume with
     * setResumePlayback(false), so that track starts from its beginning.
     */
    public volatile int startPosition;
    /** Whether the next track starts from the position the cache service keeps for it; for one start. */
    private volatile boolean resumePlayback = true;

    // The screens read these on background threads as well.
    private volatile Playlist playlist;
    private volatile PlayerState playerState = PlayerState.Stopped;
    /** The track last given to the player; kept after a stop, so the screens find its row. */
    private volatile AudioItem currentItem;
    /**
     * True from onPrepared until release or completion. Position and duration are read only while
     * it holds.
     */
    private volatile boolean prepared;
    /** A PAUSE came while the track prepared: it stays paused once prepared. */
    private volatile boolean pauseWhenPrepared;
    /**
     * Set in playCurrent: true when a remote track has no cached copy and its URL goes to the
     * player directly.
     */
    private volatile boolean streaming;

    /**
     * Null whenever no track is loaded. Each track gets a new player.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;
    /** Waits for the playlist manager's answer to the load a delayed PLAY asked for. */
    private BroadcastReceiver loadReceiver;
    private volatile AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service object, so this cast works only
            // for a service in the same process.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Called on a playlist manager's worker thread with the fresh list it loaded, or null. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Read once into a local, since onDestroy may clear the field on another thread.
        AudioService service = instance;
        if (service != null) {
            service.loadedPlaylist = playlist;
        }
    }

    /**
     * Called on a playlist manager's worker thread with a list that was expanded anew: it takes
     * the place of a list loaded earlier with that id.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = instance;
        // Replaces the list only when the new one matches the list already handed over, so an
        // expansion of some other list is ignored.
        if (service != null && playlist != null && playlist.matches(service.loadedPlaylist)) {
            service.loadedPlaylist = playlist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Binding is asynchronous, so cacheService stays null for the first moments after
        // creation.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared only when the field still points to this service, so a newer instance is left
        // registered.
        if (instance == this) {
            instance = null;
        }
        // release runs before unbinding so that keepPosition can still store the position with the
        // cache service.
        release();
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that exposes this service object to the screens.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // One snapshot of the list serves the whole command, even if setPlaylist runs meanwhile.
        Playlist list = playlist;
        if (getPlayAction().equals(action)) {
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load path is taken only when both the load intent and the id are present and the
            // id differs from the list held. For example, holding list "a" and receiving id "b"
            // loads first, while id "a" plays at once.
            if (load != null && id != null && (list == null || !id.equals(list.id))) {
                loadThenPlay(intent, load);
            } else {
                play(intent);
            }
        } else if (getPauseAction().equals(action)) {
            // Pausing stores the position right away, so the track can resume there even if the
            // service is destroyed.
            if (playerState == PlayerState.Playing) {
                player.pause();
                keepPosition(player.getCurrentPosition());
                setState(PlayerState.Paused);
            } else if (playerState == PlayerState.Preparing) {
                // The player cannot be paused before it is prepared, so the flag is left for
                // onPrepared instead.
                pauseWhenPrepared = true;
            }
        } else if (getStopAction().equals(action)) {
            release();
            setState(PlayerState.Stopped);
        } else if (list != null && getPreviousAction().equals(action)) {
            // PREVIOUS and NEXT are ignored while no list is held.
            list.moveToPrevious();
            playCurrent();
        } else if (list != null && getNextAction().equals(action)) {
            list.moveToNext(Playlist.AdvanceMode.MANUAL);
            playCurrent();
        }
        // Not restarted by the system after being killed, so every command comes from a screen.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY fired after a download, when the service holds another list or none: the screen's
     * playlist manager loads the list first, then the track plays.
     */
    private void loadThenPlay(final Intent play, PendingIntent load) {
        // The playlist manager's broadcasts are named with this prefix, and the filter below is
        // built from it.
        String prefix = play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Only one load waits at a time. A newer delayed PLAY drops the receiver of the earlier
        // one.
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each receiver is used once: it unregisters on the first answer, whatever that
                // answer is.
                broadcaster.unregisterReceiver(this);
                loadReceiver = null;
                Playlist list = loadedPlaylist;
                // PLAYLIST_NOT_LOADED or ERROR drops the request.
                if (intent.getAction().endsWith(".PLAYLIST_LOADED") && list != null
                        && TextUtils.equals(list.id, play.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                    // The user's modes, as the screens give every list they load.
                    SharedPreferences prefs = getSharedPreferences(PACKAGE + "AudioActivity", MODE_PRIVATE);
                    // The stored names go back through valueOf, so a name no longer in the enum
                    // throws IllegalArgumentException.
                    list.shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", "SEQUENTIAL"));
                    list.repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", "OFF"));
                    playlist = list;
                    play(play);
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is sent, so an answer that comes back quickly
        // is not missed.
        broadcaster.registerReceiver(loadReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent brings no answer, so the receiver is removed and the PLAY
            // is dropped.
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * Plays TRACK_INDEX of the list (-1: the first in play order). The paused track goes on where
     * it was; the track already playing or preparing is left alone, but plays once prepared.
     */
    private void play(Intent intent) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // When the index is -1 or out of range and this yields null, any TITLE given still
        // triggers the search by title.
        AudioItem item = list.getItem(index);
        // A list loaded after the download began may hold the track at another row.
        if (title != null && (item == null || !title.equals(item.title))) {
            // The loop counts down and the last match wins, so the lowest row with that title is
            // chosen. For example, matches at rows 2 and 5 give 2. With no match, the index is
            // left as it was.
            for (int i = list.size() - 1; i >= 0; i--) {
                index = title.equals(list.getItem(i).title) ? i : index;
            }
        }
        list.setCurrentIndex(index);
        // An index the list rejected, or -1, falls back to the first track in play order.
        if (list.getCurrentIndex() == -1) {
            list.moveToNext(Playlist.AdvanceMode.MANUAL);
        }
        // A fresh PLAY cancels a PAUSE that arrived while the track was preparing.
        pauseWhenPrepared = false;
        // A new player is made only when stopped or when the chosen track differs. For the same
        // track, a paused player resumes and a playing or preparing one is left alone.
        if (playerState == PlayerState.Stopped || !AudioItem.areSame(list.getCurrentItem(), currentItem)) {
            playCurrent();
        } else if (playerState == PlayerState.Paused) {
            // Resumes from where the paused player stopped. No new prepare is needed.
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /** Starts the list's current track, from its kept position with resume on; stops when there is none. */
    private void playCurrent() {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getCurrentItem() : null;
        // release has to run while currentItem is still the old track, so that its position is
        // stored under the old uri before the next line switches tracks.
        release();
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        currentItem = item;
        AudioCacheService cache = cacheService;
        // With resume off, the startPosition the screens set is kept. With resume on, it is
        // replaced by the stored position, for example 42000 to start 42 seconds in.
        if (resumePlayback && cache != null) {
            startPosition = cache.getPlaybackPosition(item.uri);
        }
        // Resume applies to every start except one right after setResumePlayback(false).
        resumePlayback = true;
        setState(PlayerState.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Assets are named relative to the list's folder. For example, folder "rock" and
                // uri "a.mp3" open "rock/a.mp3", and an empty folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(list.folder) ? item.uri
                        : list.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once the player has its data source.
                fd.close();
                streaming = false;
            } else {
                // A cached copy is played only when the cache service is bound and reports the uri
                // cached. Otherwise the URL is streamed.
                String path = cache != null && cache.isCached(item.uri) ? cache.getCachePath(item.uri) : null;
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            // Returns at once. onPrepared or onError follows on the player's callback thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while opening the source, including a missing asset, ends in the stopped
            // state with an ERROR broadcast.
            fail();
        }
    }

    /**
     * Reached only after playCurrent has set currentItem, so the message always has a title.
     */
    private void fail() {
        release();
        setState(PlayerState.Stopped);
        broadcaster.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, currentItem.title)));
    }

    /** Frees the player, keeping the position of the track it played. */
    private void release() {
        // The position is read only from a prepared player, since an unprepared one has none.
        if (prepared) {
            keepPosition(player.getCurrentPosition());
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing the pause flag keeps a PAUSE meant for the old track from pausing the next one.
        prepared = false;
        pauseWhenPrepared = false;
    }

    /** Keeps where the current track stopped, so it can resume there later; live streams have no position. */
    private void keepPosition(int ms) {
        AudioCacheService cache = cacheService;
        AudioItem item = currentItem;
        // Without a bound cache service, the position is simply not kept.
        if (cache != null && item != null && !item.type.isLiveStream()) {
            cache.setPlaybackPosition(item.uri, ms);
        }
    }

    private void setState(PlayerState state) {
        playerState = state;
        Playlist list = playlist;
        if (list != null) {
            // Mirrors the state into the list, so screens reading the list see the same state as
            // the broadcast.
            list.playerState = state;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek happens before start. Clearing the value keeps it from applying to a later
        // track.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (pauseWhenPrepared) {
            // The player stays prepared but not started. A later PLAY for the same track finds it
            // Paused and starts it.
            setState(PlayerState.Paused);
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The track played to its end: it starts from the beginning next time. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Cleared first so that playCurrent's release does not overwrite the 0 stored next with
        // the end position.
        prepared = false;
        keepPosition(0);
        Playlist list = playlist;
        if (list != null) {
            // AUTOMATIC lets the list apply its repeat and shuffle modes. When the list yields no
            // current track, playCurrent stops.
            list.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        }
        // A null list also ends in playCurrent, which then stops.
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports where the player actually landed, which may differ from the requested position.
        broadcaster.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The screens give the service their list, or null; the track playing goes on. */
    public void setPlaylist(Playlist playlist) {
        // The player is not touched. The next PLAY, PREVIOUS or NEXT acts on this list.
        this.playlist = playlist;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** The current track's title, or the no_track text while stopped. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        // A track kept after a stop still shows no_track.
        return item != null && playerState != PlayerState.Stopped ? item.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    /** In ms, -1 with no track loaded. */
    public int getCurrentPosition() {
        // The duration below is -1 for the same reason.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 with no track loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** POSITION_CHANGED follows once the player is there. */
    public void seekTo(int ms) {
        if (prepared) {
            // Ignored while nothing is prepared, so no POSITION_CHANGED follows.
            player.seekTo(ms);
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** Playing from the network rather than from the app or a downloaded copy. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is loaded, so its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
