/*
 * Opens info dialog 2 for one AudioItem without tags. Title and description come from the item,
 * and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev886230.app1016302;

/**
 * Shows the same fields as a null trackInfo in Audio575723_TrackInfoCallback, but hides the panel before setting
 * them.
 */
final class Audio575723_TrackInfoFallback implements Runnable {
	final Audio575723 activity;
	final AudioItem item;

	Audio575723_TrackInfoFallback(Audio575723 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopTimeBlink();
		// The fetch state is ended before the fields are written, while the callback ends it only
		// after them.
		this.activity.endTrackInfoFetch();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
