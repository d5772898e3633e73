/*
 * Relays a MetadataTask's results for one AudioItem to Audio575718. A loaded ShoutcastInfo goes to
 * showTrackInfo together with the item, and the two failure statuses record the failing URI in the
 * activity's lastBad7Html field.
 */
package com.mivorio.dev886230.app1016302;

/**
 * Listener bound to one AudioItem. It hands loaded metadata back to the outer activity together
 * with that item.
 */
final class Audio575718_StationInfoListener implements MetadataTask.ItemListener {

    final AudioItem item;
    final Audio575718 activity;

    Audio575718_StationInfoListener(Audio575718 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onStatus(String uri, int status)
    {
        // only the text for status codes -3 and -1 is kept
        switch (status)
        {
        // Any other status returns at once, so success or an unknown code never overwrites the
        // stored URI.
        default:
            return;

        case MetadataTask.STATUS_NOT_READ:
        case MetadataTask.STATUS_NOT_FETCHED:
            activity.lastBad7Html = uri;
            break;
        }
    }
}
