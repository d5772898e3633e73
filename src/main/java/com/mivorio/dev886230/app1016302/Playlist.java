/*
 * Holds a screen's audio tracks, its current track and its playback modes, and moves through them.
 * A PlaylistBuilder gathers the tracks, either from resource arrays or, for podcast entries, from
 * fetched RSS feeds, and build copies them into a Playlist whose item list never changes
 * afterwards. moveToNext and moveToPrevious go through move, which walks either the item positions
 * or the shuffled order. PlaylistFile saves the id, name, folder and tracks as JSON and rebuilds a
 * Playlist from them, leaving modes, defaults and the current track at fresh values. The builder
 * and the file each carry a state that a main-thread cancel pins.
 */
package com.mivorio.dev886230.app1016302;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's tracks, the current one and the shuffle and repeat modes. Item positions never
 * change, since they travel as track indexes, menu ids and saved preferences: shuffling makes a
 * separate play order that moveToNext and moveToPrevious follow.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user pressed Next; AUTOMATIC: the current track played to its end. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public final String id;
    public final String name;
    /** Asset folder the ASSET items' uris are relative to; null in expanded lists. */
    public final String folder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String defaultArtist;
    public String defaultImageUrl;
    public String defaultAlbum;
    public TrackType defaultTrackType;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; every setter leaves it either -1 or a valid position.
     */
    private int currentIndex = -1;
    /** Item positions in play order; null until the first shuffle. */
    private Integer[] order;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        folder = builder.path;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        defaultArtist = builder.defaultArtist;
        defaultImageUrl = builder.defaultImageUrl;
        defaultAlbum = builder.defaultAlbum;
        defaultTrackType = builder.defaultTrackType;
        // Copied, so tracks the builder adds after build do not change this list.
        items = new ArrayList<>(builder.items);
    }

    /** True when an entry of the arrays is a podcast feed, which only a playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // The null fallback means a blank type is guessed from the file, whatever
            // defaultTrackType a builder would use.
            if (typeOf(types, i, files[i], null) == TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** The entry's type by name, any case; a blank one is the fallback or inferred from the file. */
    private static TrackType typeOf(String[] types, int i, String file, TrackType fallback) {
        String name = entry(types, i).trim();
        if (!name.isEmpty()) {
            // A non-blank name that matches no TrackType makes valueOf throw
            // IllegalArgumentException; " podcast " becomes PODCAST.
            return TrackType.valueOf(name.toUpperCase(Locale.US));
        }
        if (fallback != null) {
            return fallback;
        }
        return file.startsWith("http://") || file.startsWith("https://") ? TrackType.REMOTE_FILE : TrackType.ASSET;
    }

    /** Titles, descriptions and types may be shorter than the files. */
    private static String entry(String[] values, int i) {
        return i < values.length ? values[i] : "";
    }

    public static void clearMatchCache() {
        // matches and isEqualTo compare afresh on every call, so no result is kept to clear.
    }

    public boolean matches(Playlist other) {
        // Two lists with null ids match each other; the tracks are not compared here.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Same id and the same tracks in the same positions. */
    public boolean isEqualTo(Playlist other) {
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Two lists that were never shuffled both have a null order, so they count as having the
        // same order.
        return other == this || (other != null && Arrays.equals(order, other.order));
    }

    /** A new play order in which the current track comes first, so all others follow it. */
    public void shuffle() {
        Integer[] shuffled = new Integer[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = i;
        }
        // Arrays.asList is backed by shuffled, so Collections.shuffle on positions reorders the
        // array itself.
        List<Integer> positions = Arrays.asList(shuffled);
        Collections.shuffle(positions);
        if (isValidIndex(currentIndex)) {
            // Example: with four items and current track 2, a shuffle to [3,0,2,1] finds 2 at
            // position 2, and the swap gives [2,0,3,1].
            Collections.swap(positions, 0, positions.indexOf(currentIndex));
        }
        // Replaces any earlier order; with no valid current track the order stays fully random.
        order = shuffled;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index with no item selects none (-1). */
    public void setCurrentIndex(int index) {
        // Setting 5 on a three-track list, or setting -1, clears the selection rather than
        // failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        // The index must be valid, because getItem gives null otherwise and reading uri from null
        // throws.
        return getItem(index).uri;
    }

    /** Position of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds the first item whose uri is null.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public void moveToPrevious() {
        move(-1);
    }

    /** A manual move always leaves the track, under ONE_TRACK as well; a track that ended stays under it. */
    public void moveToNext(AdvanceMode mode) {
        // So under ONE_TRACK an AUTOMATIC advance leaves currentIndex unchanged, keeping the same
        // track current.
        if (mode == AdvanceMode.MANUAL || repeatMode != RepeatMode.ONE_TRACK) {
            move(1);
        }
    }

    /**
     * Steps through the play order. Off either end a repeating list wraps round and one with
     * repeat OFF selects none; from none, Next takes the first track and Previous the last.
     */
    private void move(int step) {
        int size = items.size();
        // A list can be given SHUFFLE mode after it was built or loaded without a play order.
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        List<Integer> playOrder = shuffleMode == ShuffleMode.SHUFFLE ? Arrays.asList(order) : null;
        int position;
        if (currentIndex < 0) {
            // Starting from outside the list makes the single step land on 0 going forward, or on
            // size - 1 going back.
            position = step > 0 ? -1 : size;
        } else {
            // In shuffle mode position is where the current item sits in the order: with order
            // [2,0,3,1] and current 3 it is 2, and a step of 1 then selects order[3], which is 1.
            position = playOrder == null ? currentIndex : playOrder.indexOf(currentIndex);
        }
        position += step;
        if (position < 0 || position >= size) {
            // An empty list also ends at -1, which keeps the modulo below from dividing by zero.
            if (repeatMode == RepeatMode.OFF || size == 0) {
                currentIndex = -1;
                return;
            }
            // Wraps round: with size 3, position 3 becomes 0 and -1 becomes 2; ONE_TRACK wraps
            // like ALL_TRACKS, since only OFF stops at the ends.
            position = (position + size) % size;
        }
        currentIndex = playOrder == null ? position : playOrder.get(position);
    }

    /**
     * Builds a list from a screen's resource arrays (fromResources, on the UI thread) or, in a
     * playlist manager, from a template's id and name (addTracks, on the worker thread, which
     * fetches podcast feeds and can be cancelled from the main thread).
     */
    public static class PlaylistBuilder {
        /** The asset folder of the list's ASSET tracks. */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        /** Given to the tracks added later. */
        public String defaultArtist;
        public String defaultImageUrl;
        public String defaultAlbum;
        public TrackType defaultTrackType;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.PENDING;

        /**
         * The context is not used, and id and name stay null.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of fixed lists, which have no feed to fetch; returns this builder. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // All four arrays are read now; missing trailing titles, descriptions or types count
            // as blank.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Adds one track per entry, and a podcast feed's episodes in place of its entry. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The state goes to RUNNING and then to FINISHED or FAILED, unless cancel has already
            // run, in which case it stays CANCELLED.
            setState(PlaylistFile.PlaylistFileState.RUNNING);
            try {
                // The cancel check runs once per entry, so a feed that is being fetched is stopped
                // by addEpisodes' own check.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = typeOf(types, i, files[i], defaultTrackType);
                    if (type == TrackType.PODCAST) {
                        addEpisodes(files[i], entry(titles, i));
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                                defaultArtist, defaultAlbum, null, type));
                    }
                }
                setState(PlaylistFile.PlaylistFileState.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                setState(PlaylistFile.PlaylistFileState.FAILED);
            }
            return this;
        }

        /** The feed's items with an enclosure become remote files, the feed's title their album. */
        private void addEpisodes(String feedUrl, String feedTitle) throws IOException, XmlPullParserException {
            InputStream in = new URL(feedUrl).openStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the feed itself.
                parser.setInput(in, null);
                String title = null;
                String description = null;
                String enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    // getName is null for text events, which none of the branches below use.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            // Resetting at each item start keeps a channel title, or the previous
                            // episode's fields, from leaking into this episode.
                            title = null;
                            description = null;
                            enclosure = null;
                        } else if ("title".equals(tag)) {
                            // nextText leaves the parser on the matching end tag, which next()
                            // then passes.
                            title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null) {
                        // Items without an enclosure url are dropped; an episode's album is
                        // defaultAlbum when that is set, and otherwise the entry's title from the
                        // titles array.
                        items.add(new AudioItem(enclosure, title, description, defaultArtist,
                                defaultAlbum != null ? defaultAlbum : feedTitle, null, TrackType.REMOTE_FILE));
                    }
                }
            } finally {
                in.close();
            }
        }

        /** Null after a cancel or a failed feed; a builder that never added tracks gives an empty list. */
        public Playlist build() {
            // A PENDING, RUNNING or FINISHED builder builds alike; the copy takes the items
            // present at that moment.
            return isCancelled() || state == PlaylistFile.PlaylistFileState.FAILED ? null : new Playlist(this);
        }

        public boolean isPending() {
            return state == PlaylistFile.PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.PlaylistFileState.CANCELLED;
        }

        /** Called on the main thread while addTracks runs on the worker thread. */
        public synchronized void cancel() {
            state = PlaylistFile.PlaylistFileState.CANCELLED;
        }

        /**
         * Synchronized with cancel, so a cancel cannot land between the check and the write and be
         * overwritten.
         */
        private synchronized void setState(PlaylistFile.PlaylistFileState next) {
            if (!isCancelled()) {
                state = next;
            }
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, named by the caller. Its timestamp is
     * the file's last write, which the managers compare with a maximum age.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load on the worker thread. */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * The file's modification time in milliseconds since the epoch, set by load even when the
         * load is then cancelled.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            setState(PlaylistFileState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory before parsing, and a cancel stops the read
            // between 8 KB chunks.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
            // A cancelled load keeps the previous playlist and leaves the file unparsed.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null fallback gives null for absent keys, which matches save,
                // because put with a null value leaves the key out.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.path = json.optString("folder", null);
                // A missing items array, item object or type throws JSONException, which becomes
                // FAILED and an IOException.
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // type must be exactly a TrackType constant name, as save writes it; any other
                    // value throws IllegalArgumentException, not JSONException.
                    builder.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null),
                            TrackType.valueOf(item.getString("type"))));
                }
                // This local builder is never cancelled or failed, so build always returns a list
                // here, with defaults, modes and current track starting fresh.
                playlist = builder.build();
                // Stays CANCELLED if a cancel arrived during parsing, even though playlist has
                // already been replaced.
                setState(PlaylistFileState.FINISHED);
            } catch (JSONException e) {
                setState(PlaylistFileState.FAILED);
                throw new IOException(e);
            }
        }

        /** The list last loaded; its player state is Stopped whatever it was when saved. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(PlaylistFileState.RUNNING);
            String text;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // Only id, name, folder and the tracks are written; modes, defaults and the
                // current track are not saved.
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("items", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name with this content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            setState(PlaylistFileState.FINISHED);
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** A cancel from the main thread is never overwritten. */
        private void setState(PlaylistFileState next) {
            if (!isCancelled()) {
                state = next;
            }
        }
    }
}
