/*
 * Receives the tag result of a metadata task for one AudioItem and fills Audio575718's track-info
 * fields from it, then swaps the progress dialog for the info dialog. Artist, album and year come
 * from the result when there is one, and blanks replace them when there is none.
 */
package com.mivorio.dev886230.app1016302;

final class Audio575718_TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio575718 activity;

    Audio575718_TrackInfoCallback(Audio575718 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed first. showDialog(2) runs only after every trackInfo field has been
        // set.
        activity.removeDialog(3);
        activity.stopTimeBlink();
        // Title and description are taken from the item on both branches below, so a null tag
        // result still leaves them filled.
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.trackInfoShowing = true;
        activity.endTrackInfoFetch();
        activity.showDialog(2);
    }
}
