package com.mivorio.dev886230.app1016302;

/**
 * Listener bound to one AudioItem. It hands loaded metadata back to the outer activity together
 * with that item.
 */
final class Audio575720$16 implements com.mivorio.dev886230.app1016302.MetadataTask.ItemListener {

    final AudioItem val$item;
    final Audio575720 this$0;

    Audio575720$16(Audio575720 audio575720, AudioItem audioitem)
    {
        this.this$0 = audio575720;
        this.val$item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo loadresult)
    {
        Audio575720.access$3300(this.this$0, val$item, loadresult);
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
