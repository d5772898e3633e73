package com.mivorio.dev886230.app1016302;

final class Audio575718$17 implements TrackInfoCallback {

    final AudioItem val$item;
    final Audio575718 this$0;

    Audio575718$17(Audio575718 audio575718, AudioItem audioitem)
    {
        this.this$0 = audio575718;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. showDialog(2) runs only after every trackInfo field has been
        // set.
        this$0.removeDialog(3);
        Audio575718.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio575718.access$5100(this$0);
        this$0.trackInfoShowing = true;
        Audio575718.access$5500(this$0);
        this$0.showDialog(2);
    }
}
