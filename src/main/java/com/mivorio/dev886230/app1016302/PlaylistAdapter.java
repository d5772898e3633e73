/*
 * Shows a Playlist in a RecyclerView and turns taps and long presses into callbacks by adapter
 * position. onBindViewHolder reads the current index and player state from the playlist, and the
 * cache record from the optional AudioCacheController, hiding each status line that has nothing to
 * show. The screen owns the playlist object and calls setPlaylist or setCacheController to rebind
 * every row after a change. Long-press menus are rebuilt from the same lookups each time they
 * open.
 */
package com.mivorio.dev886230.app1016302;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the screen's playlist: its title, the player state on the current track and
 * its cache state. A tap plays the row. A long press builds its context menu: the screen's items,
 * then the download, cache and playback items that apply to the row. Each item's group id is its
 * action and its item id the row's position, as the screens' onContextItemSelected reads them.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ItemContextListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the three text views, looked up once per inflated row.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
            cacheState = row.findViewById(R.id.row_cache_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutResId;
    /**
     * The screen's own object is kept, so its current index and player state show on the next
     * bind.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextListener contextListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the whole list may differ.
        notifyDataSetChanged();
    }

    /**
     * The bound cache service, whose records the screen's cache-state task brings in line with
     * the files and the player; null while it is not bound.
     */
    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * Null for an index with no track.
     */
    public AudioItem getItem(int position) {
        // Bounds are checked here, so a stale position such as -1 gives null instead of failing.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder and ask the holder for its position when they fire, so
        // a recycled holder reports the row it now shows.
        final RowHolder holder = new RowHolder(
                LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // getAdapterPosition is -1 while the row is being removed; addRowActions then adds
                // nothing.
                int position = holder.getAdapterPosition();
                contextListener.onItemContextMenu(menu, position);
                addRowActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");

        // 0 means no text; the current row shows one of four states, and Stopped or any other
        // state shows as current.
        int stateText = 0;
        // playlist is non-null here, because with no playlist getItemCount is 0 and no row is
        // bound.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
            case Playing:
                stateText = R.string.row_state_playing;
                break;
            case Paused:
                stateText = R.string.row_state_paused;
                break;
            case Preparing:
                stateText = R.string.row_state_preparing;
                break;
            default:
                stateText = R.string.row_state_current;
                break;
            }
        }
        setText(holder.state, stateText);

        CacheItem cacheItem = getCacheItem(item);
        int cacheText = 0;
        // A cached file wins over any queue state; records in other states, or no record at all,
        // leave the line hidden.
        if (cacheItem != null && cacheItem.cached) {
            cacheText = R.string.row_cache_downloaded;
        } else if (cacheItem != null) {
            switch (cacheItem.state) {
            case QUEUED:
                cacheText = R.string.row_cache_queued;
                break;
            case DOWNLOADING:
                cacheText = R.string.status_downloading;
                break;
            case ERROR:
                cacheText = R.string.row_cache_error;
                break;
            default:
                break;
            }
        }
        setText(holder.cacheState, cacheText);
    }

    private static void setText(TextView view, int resId) {
        // Both branches matter with recycled holders: a row with nothing to show must hide the
        // text left over from the row it showed before.
        view.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
        if (resId != 0) {
            view.setText(resId);
        }
    }

    /**
     * The cache service's record of the item, or null without one or without the service.
     */
    private CacheItem getCacheItem(AudioItem item) {
        // hasItem is asked first, so getCacheItem is only called for uris the service knows.
        return item != null && cacheController != null && cacheController.hasItem(item.uri)
                ? cacheController.getCacheItem(item.uri) : null;
    }

    /**
     * Groups 11 to 19: downloading a remote file that is not cached yet, and removing a cached
     * one; playing the row; pausing and stopping it while it is the current track; resetting its
     * position where there is one to reset.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }

        CacheItem cacheItem = getCacheItem(item);
        // Example: a cached row that is current and Paused, with the service bound, gets groups
        // 15, 13, 19, 17 and 18 in that order.
        boolean cached = cacheItem != null && cacheItem.cached;
        boolean current = playlist.isCurrentIndex(position);
        // Preparing and Stopped count as neither playing nor paused, so they get no Pause or Stop.
        boolean playing = current && playlist.playerState == AudioService.PlayerState.Playing;
        boolean paused = current && playlist.playerState == AudioService.PlayerState.Paused;

        // Live streams and items that are already cached get no download actions.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cached) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_download);
            menu.add(13, position, 0, R.string.audio_context_menu_remove_from_cache);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Pause is offered only while playing, and Stop also while paused.
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Another row's resume position is kept by the cache service.
        if (playing || paused || cacheController != null) {
            // Without a bound service, reset appears only on the current row while it is playing
            // or paused.
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }
}
