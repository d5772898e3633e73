package com.mivorio.dev886230.app1016302;

/**
 * Listener bound to one AudioItem. It hands loaded metadata back to the outer activity together
 * with that item.
 */
final class Audio575718$16 implements com.mivorio.dev886230.app1016302.MetadataTask.ItemListener {

    final AudioItem val$item;
    final Audio575718 this$0;

    Audio575718$16(Audio575718 audio575718, AudioItem audioitem)
    {
        this.this$0 = audio575718;
        this.val$item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo loadresult)
    {
        Audio575718.access$3300(this.this$0, val$item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // only the text for status codes -3 and -1 is kept
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastHtml = s;
            break;
        }
    }
}
