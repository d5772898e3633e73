/*
 * Callback that fills the activity's track-info fields from a TrackInfo result and the item, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev886230.app1016302;

final class ItemLoadCallback implements TrackInfoCallback {
	final Audio575725 activity;
	final AudioItem item;
        
	ItemLoadCallback(Audio575725 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
        
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.stopTimeBlink();
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, while title and description still
		// come from the item.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.endTrackInfoFetch();
		activity.showDialog(2);
	}
}
