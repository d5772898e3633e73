/*
 * Opens info dialog 2 for one AudioItem when no tags could be read. Only the item's title and
 * description are shown, and every other track-info field is blanked so values from an earlier
 * track cannot appear.
 */
package com.mivorio.dev886230.app1016302;

final class Audio575720_TrackInfoFallback implements Runnable {

    final AudioItem item;
    final Audio575720 activity;

    Audio575720_TrackInfoFallback(Audio575720 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback without track info. The title and description still come from the item, and all
        // other fields are blanked.
        activity.removeDialog(3);
        activity.stopTimeBlink();
        // The fetch is ended here, before the fields are written, while the callback version ends
        // it only after them.
        activity.endTrackInfoFetch();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
