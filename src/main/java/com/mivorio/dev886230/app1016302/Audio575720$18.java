package com.mivorio.dev886230.app1016302;

final class Audio575720$18 implements Runnable {

    final AudioItem val$item;
    final Audio575720 this$0;

    Audio575720$18(Audio575720 audio575720, AudioItem audioitem)
    {
        this.this$0 = audio575720;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback without track info. The title and description still come from the item, and all
        // other fields are blanked.
        this$0.removeDialog(3);
        Audio575720.access$5300(this$0);
        Audio575720.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio575720.access$5100(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
