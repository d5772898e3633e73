/*
 * Holds an immutable playlist entry and lets it cross process and Intent boundaries as a
 * Parcelable. Identity is by uri alone. Two items with equal uris count as the same track,
 * whatever their titles say.
 */
package com.mivorio.dev886230.app1016302;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset name relative to the playlist's folder or an http(s)
 * URL, and is also the key the cache uses.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared instance, so empty() allocates nothing. Its null uri makes isSameAs false even
     * against itself, but areSame(empty(), empty()) is true by reference.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", null, null, null, TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    AudioItem(String uri, String title, String description, String artist, String album, String year,
            TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** A blank item with no uri, so it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls are the same. A null against a non-null is not. Two distinct items with null uris
     * are not the same either.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Fetched over the network, so it can be cached; callers rule out live streams themselves. */
    public boolean isDownloadable() {
        return hasWebUri();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. type is written by name,
        // so a null type throws here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the six strings are read back in the
            // order they were written. An unknown type name makes valueOf throw.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
