/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast fields blank, after removing dialog 3.
 */
package com.mivorio.dev886230.app1016302;

final class ItemLoadRunnable implements Runnable {
	
	final Audio575725 activity;
	final AudioItem item;
        
	ItemLoadRunnable(Audio575725 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
        
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTimeBlink();
		activity.endTrackInfoFetch();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
